/*
 * Dispatches app-level web view commands by action name: registering this plugin for later
 * callbacks, setting text zoom, detaching, exiting, and handing over a pending app link.
 */
package br.com.elnoza.cartoes.mobile.plugins;

import android.content.Context;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import br.com.elnoza.cartoes.MainActivity;

import app.plugin.PluginService;

public class nativeEvents extends PluginService
{
	public nativeEvents(Context context, WebView webView, String serviceName)
	{
		super(context, webView, serviceName);
	}

	@Override
	public boolean execute(@NonNull final String action, String[] args)
	{
		PluginService service;
		this.action = action;

		final MainActivity context = (MainActivity)this.context;
		switch(action)
		{
			// Both actions only register this plugin with the activity's plugin manager, so later
			// key or background-return events can be delivered through it.
			case "onKeyPress":
			case "onBackgroundReturn":
				context.pluginManager.setPlugin(this);
				break;
			case "setZoom":
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Text zoom is a percentage parsed from args[0], so "150" enlarges text by
						// half.
						callBackController
								.getWebView()
								.getSettings()
								.setTextZoom(Integer.parseInt(args[0]));
						callBackController.dispose();
					}
				});
				break;
			case "dettachEvents":
				callBackController.dispose();
				// The plugin registered under this service name gets the "dettached" reply and is
				// then removed from the manager.
				service = context.pluginManager.findPlugin(this.getServiceName());
				service.callBackController.sendSuccessMessage("dettached");
				context.pluginManager.removePlugin(service);
				break;
			case "systemExit":
				System.exit(0);
				break;
			case "getAppLink":
				// An absent or empty link leaves this plugin registered, so the link can be
				// delivered once it arrives.
				String appLink = context.consumeAppLink();
				if(appLink != null && !appLink.isEmpty())
					callBackController.sendSuccessMessage(appLink);
				else
					// no link yet: register so the link can be delivered later
					context.pluginManager.setPlugin(this);
				break;
			default:
				return false;

		}
		return true;
	}
}
