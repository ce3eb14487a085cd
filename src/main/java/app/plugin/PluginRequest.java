/*
 * Holds one pending plugin request (the plugin, its action and its arguments) together with its
 * own registry of plugins. This lets an activity result or a permission answer reach the right
 * plugin, also after state is saved and restored. saveState writes the plugin name, the callback
 * name and every plugin's state into a bundle. restoreState reads them back and keeps the plugin
 * states until onActivityResult hands the plugin its own bundle. Plugins go through setPlugin,
 * which re-registers them so that they replace a same-named entry.
 */
package app.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import log.AppLog;

public class PluginRequest {

    protected String action;
    protected String[] args;
    protected PluginService plugin;
    protected boolean restored = false;
    protected PluginRegistry pluginManager = new PluginRegistry();
    private Bundle savedState;

    public PluginRequest() {
    }

    public void execute() {
        // Runs only when plugin, action and args are all set; requests recorded by
        // startActivityForResultFrom carry null action and args, so they are never executed here.
        if (plugin != null && action != null && args != null)
            try {
                plugin.execute(action, args);
            } catch (Exception e) {
                // Any failure reaches the page as an error text made of the first stack frame, "
                // ### " and the exception message.
                plugin.callBackError(e.getStackTrace()[0] + " ### " + e.getMessage());
            }
    }

    public void sendPermissionDenied() {
        if (plugin != null)
            plugin.executeDeniedCallBack();
    }

    public String getCallbackServiceName() {
        if (plugin != null && plugin.callBackController != null)
            return plugin.callBackController.getServiceName();
        else return "";
    }

    public String getPluginName() {
        if (plugin == null)
            return "";
        else return plugin.toString();
    }

    public PluginService findPlugin(String serviceName) {
        return pluginManager.getPlugin(serviceName);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent intent, Activity act, final WebView webView) {
        if (plugin == null)
        {
            AppLog.log("Plugin onActivityResult", " no plugin is assigned to receive data");
            // false tells the caller that no plugin received the result.
            return false;
        }
        plugin.callBackController.setServiceName(getCallbackServiceName());
        //if a saved bundle exists, hand it back to this plugin before delivering the result
        //the bundle was created by the plugin itself in onSaveInstanceState
        if(savedState != null)
            plugin.onRestoreStateForActivityResult(savedState.getBundle(plugin.getServiceName()));
        plugin.onActivityResult(requestCode, resultCode, intent);
        return true;
    }

    public void saveState(Bundle obj, String pluginName, String callBackService) {
        if (obj != null) {
            // These keys are the ones restoreState reads back, so both sides must change together.
            obj.putString("callbackService", callBackService);
            obj.putString("plugin", pluginName);
        }
        if (pluginManager != null && obj != null)
            obj.putBundle("pluginState", pluginManager.saveState());
    }

    public void removePlugin(PluginService pluginToBeRemoved) {
        pluginManager.unregister(pluginToBeRemoved.getServiceName());
    }

    /**
     * restoredBundle must be non-null. setPlugin runs first, so the saved callback service goes to
     * the restored plugin.
     */
    public void restoreState(Bundle restoredBundle){
        setPlugin(pluginManager.getPlugin(restoredBundle.getString("plugin")));
        setCallbackService(restoredBundle.getString("callbackService"));
        savedState = restoredBundle.getBundle("pluginState");
        restored = true;
    }

    void setCallbackService(String serviceName){
        if (serviceName != null && !serviceName.isEmpty() && plugin != null)
            plugin.callBackController.setServiceName(serviceName);
    }

    public void setPlugin(PluginService plugin) {
        this.plugin = plugin;
        // Unregistering first moves the entry to the end of the insertion order; register skips
        // null, so setPlugin(null) only clears the field.
        if(plugin!=null)
            pluginManager.unregister(plugin.getServiceName());
        pluginManager.register(plugin);
    }

    public void setRequest(PluginService plugin, String[] args, String action) {
        // Registered, so that its state is saved with the activity's and found again on restore.
        setPlugin(plugin);
        this.action = action;
        this.args = args;
    }

    public void restorePlugin(String serviceName, String callbackServiceName) {
        // The plugin field is replaced even when nothing is found, which leaves the request
        // without a plugin.
        plugin = pluginManager.getPlugin(serviceName);
        if(plugin != null){
            plugin.callBackController.setServiceName(callbackServiceName);
            pluginManager.unregister(serviceName);
        }
        pluginManager.register(plugin);
    }
}
