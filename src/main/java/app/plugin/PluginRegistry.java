/*
 * Keeps registered plugins in insertion order, keyed by each plugin's service name, so a later
 * plugin with the same name replaces the earlier one. Lookups scan the values and compare current
 * service names, and saveState gathers each plugin's own state bundle under its name. Both scans
 * swallow ConcurrentModificationException, so a lookup then yields null and a save keeps only the
 * bundles collected before the error.
 */
package app.plugin;

import android.os.Bundle;
import android.util.Log;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class PluginRegistry {

    private final LinkedHashMap<String, PluginService> plugins;

    public PluginRegistry() {
    this.plugins = new LinkedHashMap<>();
    }

    public void register(PluginService plugin) {
    // A null plugin is ignored rather than stored.
    if (plugin != null) {
            this.plugins.put(plugin.getServiceName(), plugin);
        }
    }

    public PluginService getPlugin(String serviceName) {
        try {
            Iterator<PluginService> iterator = this.plugins.values().iterator();

            while (iterator.hasNext()) {
                PluginService plugin = iterator.next();
                // serviceName must not be null while any plugin is registered, since equals is
                // called on it.
                if (plugin != null && serviceName.equals(plugin.getServiceName())) {
                    return plugin;
                }
            }
        } catch (ConcurrentModificationException ignored) {
        }

        return null;
    }

    public Bundle saveState() {
        Bundle state = new Bundle();

        try {
            if (this.plugins != null && !this.plugins.isEmpty()) {
                Iterator<PluginService> iterator = this.plugins.values().iterator();

                while (iterator.hasNext()) {
                    PluginService plugin = iterator.next();
                    if (plugin != null) {
                        Bundle pluginState = plugin.onSaveInstanceState();
                        if (pluginState != null) {
                            state.putBundle(plugin.getServiceName(), pluginState);
                        }
                    }
                }
            }
        } catch (ConcurrentModificationException ignored) {
        }

        return state;
    }

    public void unregister(String serviceName) {
        PluginService removed = plugins.remove(serviceName);
        // Logs "removed: null" when no plugin had that name.
        Log.d("PluginManager: ", "removed: " + String.valueOf(removed));
    }
}
