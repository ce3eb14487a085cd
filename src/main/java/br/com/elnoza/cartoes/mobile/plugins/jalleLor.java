/*
 * Handles a "setToken" call from the WebView. With camera permission granted, it stores a
 * non-empty token, registers itself with MainActivity's plugin manager and starts face
 * verification; without it, it requests the permission, and executeDeniedCallBack reports a
 * refusal. Errors reach the page as JSON strings with errorCode 9 (empty token), 3 (exception
 * while starting) or 1 (camera permission).
 */
package br.com.elnoza.cartoes.mobile.plugins;

import android.content.Context;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import br.com.elnoza.cartoes.MainActivity;

import app.plugin.PluginPermissions;
import app.plugin.PluginService;

public class jalleLor extends PluginService {
	String token = "YOUR_JALLELOR_TOKEN";

	public jalleLor(Context context, WebView w, String serviceName) {
		super(context, w, serviceName);
	}

	@Override
	public boolean execute(@NonNull String action, String[] args) {
		if (action.equals("setToken")) {
			if (PluginPermissions.hasPermission(this, android.Manifest.permission.CAMERA)) {
				token = args[0];
				// The token field is already overwritten before this check, so a rejected empty or
				// null value stays stored.
				if (token == null || token.length() < 1) {
					callBackController.sendErrorMessage("{ \"errorCode\" : 9, \"messageError\" : \"token Invalid.\", \"errorType\" : \"tokenInvalid\", }");
					return false;
				}
				// Requires the plugin's context to be a MainActivity; this cast sits outside the
				// try, so a mismatch is not reported as errorCode 3.
				MainActivity context = ((MainActivity) this.context);
				try {
					context.pluginManager.setPlugin(this);
					context.startFaceVerification(token);
				} catch (Exception e) {
					callBackController.sendErrorMessage("{ \"messageTitle\" : \"Network error\", \"errorCode\" : 3, \"messageError\" : \"An error occurred with the video streaming process.\", \"errorType\" : \"networkError\", \"messageDescription\" : \"Network error.\"}");
				}
			} else {
				boolean mustrequest = PluginPermissions.requestPermissionUnlessDenied(this, 0,android.Manifest.permission.CAMERA);
				if (!mustrequest)
					callBackController.sendErrorMessage("{ \"messageTitle\" : \"cameraPermissionDenied\", \"errorCode\" : 1, \"messageError\" : \"no permission.\",\"errorType\" : \"cameraPermissionDenied\", \"messageDescription\" : \"cameraPermissionDenied.\"}");
				startPermissionRequest(this.context, args, action);
			}
		}
		// Every path returns false, even after verification starts; outcomes reach the page only
		// through callBackController.
		return false;
	}
	@Override
	public void executeDeniedCallBack() {
		callBackController.sendErrorMessage("{ \"messageTitle\" : \"cameraPermissionDenied\", \"errorCode\" : 1, \"messageError\" : \"no permission.\",\"errorType\" : \"cameraPermissionDenied\", \"messageDescription\" : \"cameraPermissionDenied.\"}");
	}
}
