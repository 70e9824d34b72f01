/*
 * Stand-in for Apache Cordova 2.x's CordovaWebView, which no registry serves: only the members that the app calls.
 */
package org.apache.cordova;

import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebView;

public class CordovaWebView extends WebView {

	private boolean bound;

	public CordovaWebView(Context context) {
		super(context);
	}

	/** Bound, the back key is left to the activity; not bound, it goes back in the web view's history */
	public void bindButton(boolean override) {
		bound = override;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && !bound && canGoBack()) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
