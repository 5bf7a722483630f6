/*
 * Records every URI for which java.net asks the default ProxySelector for a proxy. When tracking
 * is on, it wraps the current selector. onStart installs the wrapper at most once per process,
 * guarded by a lock on the class. The wrapper passes proxy choice and connection failures on to
 * the selector it replaced.
 */
package io.bugtags.agent;

import io.bugtags.agent.network.TransactionQueue;
import io.bugtags.library.obfuscated.PlatformConfiguration;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * The network log: while tracking is on, each connection the host opens through java.net is
 * recorded in TransactionQueue by a ProxySelector that then hands on to the previous one. It is
 * installed once per process.
 */
public class Agent {
    /**
     * Shared by all Agent instances, so a second agent or a second onStart never stacks another
     * wrapper.
     */
    private static boolean installed = false;
    private final AgentConfiguration configuration;

    public Agent(AgentConfiguration configuration) {
        this.configuration = configuration;
    }

    public void onStart(PlatformConfiguration platformConfiguration) {
        synchronized (Agent.class) {
            // With tracking off the flag stays false, so a later agent created with tracking on
            // can still install.
            if (!configuration.isTrackingNetwork() || installed) return;
            installed = true;
        }
        final ProxySelector previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                TransactionQueue.getInstance().append(uri.toString());
                // When there was no earlier default selector, every URI gets a direct connection.
                return previous == null ? Collections.singletonList(Proxy.NO_PROXY) : previous.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                if (previous != null) {
                    previous.connectFailed(uri, address, e);
                }
            }
        });
    }
}
