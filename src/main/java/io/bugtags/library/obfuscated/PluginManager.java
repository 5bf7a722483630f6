/*
 * Keeps the plugins in a copy-on-write list, so dispatching can iterate while other threads
 * register or unregister plugins, each pass seeing a fixed snapshot.
 */
package io.bugtags.library.obfuscated;

import io.bugtags.platform.IPlugin;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every log line, with its source's type, and every config listener entry to the host's
 * plugins.
 */
public class PluginManager implements LogDispatcher {
    private final CopyOnWriteArrayList<IPlugin> plugins = new CopyOnWriteArrayList<IPlugin>();

    /**
     * Nothing to prepare; plugins come through registerPlugin.
     */
    public void onStart(PlatformConfiguration configuration) {
    }

    public boolean registerPlugin(IPlugin plugin) {
        // Null plugins and plugins already registered are refused; the result tells the caller
        // whether the plugin was added.
        return plugin != null && plugins.addIfAbsent(plugin);
    }

    public void unregisterPlugin(IPlugin plugin) {
        plugins.remove(plugin);
    }

    @Override
    public void dispatch(LogSource source, String message) {
        for (IPlugin plugin : plugins) {
            // Plugins receive only the source's type, never the source object itself.
            plugin.dispatch(source.type(), message);
        }
    }

    public void addListener(JsonObject listener) {
        for (IPlugin plugin : plugins) {
            plugin.addListener(listener);
        }
    }
}
