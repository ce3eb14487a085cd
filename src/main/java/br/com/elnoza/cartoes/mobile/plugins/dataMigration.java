/*
 * Answers every action with a deprecation error through callBackController and returns false,
 * doing nothing else.
 */
package br.com.elnoza.cartoes.mobile.plugins;

import android.content.Context;
import android.webkit.WebView;

import app.plugin.PluginService;

public class dataMigration extends PluginService {

	public dataMigration(Context context, WebView w, String serviceName) {
		super(context, w, serviceName);
	}

	@Override
	public boolean execute(String action, String[] args) {
		callBackController.sendErrorMessage("deprecated, please remove this call");
		return false;
	}

}
