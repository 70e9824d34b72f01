/*
 * Stand-in for Apache Cordova 2.x's DroidGap, which no registry serves: only the members that the app calls.
 * It puts the web view on screen with its clients, shows the splash screen and loads pages into the web view.
 */
package org.apache.cordova;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageView;

public class DroidGap extends Activity {

	public CordovaWebView appView;

	private final Bundle properties = new Bundle();

	public void init(CordovaWebView webView, CordovaWebViewClient webViewClient, CordovaChromeClient chromeClient) {
		appView = webView;
		appView.setWebViewClient(webViewClient);
		appView.setWebChromeClient(chromeClient);
		appView.getSettings().setJavaScriptEnabled(true);
		setContentView(appView);
	}

	public void setIntegerProperty(String name, int value) {
		properties.putInt(name, value);
	}

	public void loadUrl(String url) {
		appView.loadUrl(url);
	}

	/** Loads url behind the "splashscreen" drawable, which is shown for time ms */
	public void loadUrl(String url, int time) {
		final ImageView splash = new ImageView(this);
		splash.setImageResource(properties.getInt("splashscreen"));
		addContentView(splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		new Handler().postDelayed(new Runnable() {
			public void run() {
				((ViewGroup) splash.getParent()).removeView(splash);
			}
		}, time);
		loadUrl(url);
	}

	public void onReceivedError(int errorCode, String description, String failingUrl) {
	}
}
