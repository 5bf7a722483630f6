package io.bugtags.library.obfuscated;

/**
 * Process-wide holder for the current agent. The field never holds null, because setAgent maps
 * null to NULL_AGENT.
 */
public class AgentHolder {

    public static final BugtagsAgent NULL_AGENT = new NullAgent();
    private static final Object agentLock = new Object();
    private static BugtagsAgent agent = NULL_AGENT;

    /**
     * Set the agent that is accessed via getAgent(). If agent is null, the null agent is used instead.
     */
    public static void setAgent(BugtagsAgent newAgent) {
        synchronized (agentLock) {
            if (newAgent == null) {
                agent = NULL_AGENT;
            } else {
                agent = newAgent;
            }
        }
    }

    /**
     * Returns the agent for Bugtags. If no agent is set an error is logged; if the agent failed to start,
     * an error is logged and the null agent is returned.
     *
     * @return the current agent, or NULL_AGENT
     */
    public static BugtagsAgent getAgent() {
        synchronized (agentLock) {
            // NullAgent is identified by type here, not by isStarted, which it always reports as
            // true.
            if (agent instanceof NullAgent) {
                Logger.error("Bugtags Agent is not started yet, NullAgentImpl");
            }
            // An agent that is set but has not finished starting, or whose start failed, is hidden
            // behind NULL_AGENT. During async start this lasts until the background start
            // completes.
            if ((!(agent instanceof NullAgent)) && (!agent.isStarted())) {
                Logger.error("Bugtags Agent started failed, NullAgentImpl");
                return NULL_AGENT;
            }
            return agent;
        }
    }
}
