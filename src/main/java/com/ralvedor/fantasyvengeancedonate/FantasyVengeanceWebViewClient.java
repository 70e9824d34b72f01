/*
 * A web view client that keeps about:blank, tel: and geo: URLs in the web view. Every other URL
 * goes to an external viewer through ACTION_VIEW and returns true, so the web view does not load
 * it.
 */
package com.ralvedor.fantasyvengeancedonate;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class FantasyVengeanceWebViewClient extends WebViewClient {
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
	}
	
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.e("URL", url);
		boolean result = false;
		if ((url.equals("about:blank")) || (url.startsWith("tel:")) || url.startsWith("geo:")) {
			result = false;
		} else {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			view.getContext().startActivity(i);
			result = true;
		}
		return result;
	}
}
