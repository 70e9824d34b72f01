/*
 * Stand-in for Apache Cordova 2.x's CordovaWebViewClient, which no registry serves: only the members that the app calls.
 * It hands the web view's load errors to its DroidGap.
 */
package org.apache.cordova;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CordovaWebViewClient extends WebViewClient {

	private final DroidGap ctx;

	public CordovaWebViewClient(DroidGap ctx) {
		this.ctx = ctx;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		ctx.onReceivedError(errorCode, description, failingUrl);
	}
}
