package br.com.elnoza.cartoes.mobile.plugins;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import br.com.elnoza.cartoes.activities.BradescoLikeActivity;

import app.plugin.PluginService;

public class VisaSSOPlugin extends PluginService {

	public VisaSSOPlugin(Context context, WebView w, String serviceName) {
		super(context, w, serviceName);
	}

	private void openNewActivity(Context context, Class<?> cls, String msg) {
		Intent intent = new Intent(context, cls);
		intent.putExtra("pagecontent", msg);
		// Needed because the context here is the application context, not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.context.startActivity(intent);
	}

	/**
	 * Executes the request.
	 *
	 * @param action
	 *            The action to execute.
	 * @param args
	 *            Arguments for the plugin.
	 * @return True if the action was valid, or false if not.
	 */
	@Override
	public boolean execute(String action,String[] args) {
		// Replaces the stored context with the application context, so it stays that way for later
		// calls and for openNewActivity.
		context = context.getApplicationContext();
		if (action.equals("sendData")) {
			try {
				// Empty or null args throw here and are reported through the catch below.
				String data = args[0];
				openNewActivity(context, BradescoLikeActivity.class, data);
			} catch (Exception e) {
				callBackController.sendErrorMessage("BradescoLike Plugin Failed: " + e.getMessage());
				return false;
			}
			callBackController.sendSuccessMessage("OK");
			return true;
		}
		// Action not recognized
		callBackController.sendErrorMessage("command not recognized");
		return false;
	}
}
