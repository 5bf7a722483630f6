/*
 * Holds one immutable flag. Agent.onStart reads it to decide whether the network log is installed.
 */
package io.bugtags.agent;

/**
 * Whether the host's network connections are logged.
 */
public class AgentConfiguration {
    private final boolean trackingNetwork;

    public AgentConfiguration(boolean trackingNetwork) {
        this.trackingNetwork = trackingNetwork;
    }

    public boolean isTrackingNetwork() {
        return trackingNetwork;
    }
}
