/*
 * Stand-in for Apache Cordova 2.x's CordovaChromeClient, which no registry serves: only the members that the app calls.
 */
package org.apache.cordova;

import android.webkit.WebChromeClient;

public class CordovaChromeClient extends WebChromeClient {

	public CordovaChromeClient(DroidGap ctx) {
	}
}
