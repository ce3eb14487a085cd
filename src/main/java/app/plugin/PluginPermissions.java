package app.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

public class PluginPermissions {

    public static boolean hasPermission(PluginService plugin, String permission) {
        // Only PERMISSION_GRANTED counts as granted; plugin.context must be non-null.
        return plugin.context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(PluginService plugin, int requestCode, String permission) {
        requestPermissions(plugin, requestCode, new String[]{permission});
    }

    public static void requestPermissionWithRationale(PluginService plugin, int requestCode,
                                                      String permission, Context context,
                                                      String action, String[] args) {
        // The pending request (the action and its arguments) is recorded through the activity
        // before the prompt for the permission is started.
        plugin.startPermissionRequest(context, args, action);
        requestPermission(plugin, requestCode, permission);
    }

    public static boolean requestPermissionUnlessDenied(PluginService plugin, int requestCode, String permission) {
        // Returns false without prompting when a rationale should be shown; plugin.context must be
        // an Activity, or the cast throws.
        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) plugin.context, permission)) {
            return false;
        }
        requestPermission(plugin, requestCode, permission);
        return true;
    }

    /**
     * permissions needs at least one entry, and only the first decides whether to prompt.
     */
    public static void requestPermissions(PluginService plugin, int requestCode, String[] permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) plugin.context,permissions[0])) {
                // When a rationale is due no prompt is made and an error goes back through the
                // callback instead, its form chosen by the plugin's service name.
                if(plugin.getServiceName().equals("jalleLor"))
                    plugin.callBackController.sendErrorMessage("{ 'messageTitle' : 'cameraPermissionDenied', 'errorCode' : 1, 'messageError' : 'no permission.','errorType' : 'cameraPermissionDenied', 'messageDescription' : 'cameraPermissionDenied.'}");
                else
                    plugin.callBackController.sendErrorStatus(CallbackController.CallbackStatus.PERMISSION_DENIED);
            }else{
                ((Activity) plugin.context).requestPermissions(permissions, requestCode);
            }
    }
}
