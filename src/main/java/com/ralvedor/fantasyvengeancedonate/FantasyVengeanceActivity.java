/*
 * Hosts the game's web page in a full-screen Cordova web view and gives that page native hooks.
 * onCreate sets up a URL filter, the music player and a JavaScript bridge named FantasyVengeance,
 * clears cookies, adds the screen size to the user agent and loads the game. The page calls back
 * through the inner class, which moves UI work onto the UI thread: dialogs, injected timer
 * overlays, notifications and music requests for the media player. Lifecycle callbacks pause and
 * resume the music and keep the paused flag, which the battle timer reads to decide whether to
 * notify.
 */
package com.ralvedor.fantasyvengeancedonate;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.DroidGap;

public class FantasyVengeanceActivity extends DroidGap {

	private FantasyVengeanceMediaPlayer fvmp;
	/**
	 * Notification ids. Posting or cancelling under one id replaces or removes that notification,
	 * so each kind shows at most one entry in the status bar.
	 */
	private final int NEW_MESSAGE = 1, UNDER_ATTACK = 2, ATTACK_END = 3;
	/**
	 * Set in onPause and cleared in onResume. It is read from the battle timer's own thread when a
	 * fight ends.
	 */
	private boolean paused;
	NotificationManager notificationManager;
	Context context;
	private FantasyVengeangeJSInterface fvjsi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The client override keeps about:blank, tel: and geo: URLs in the web view. Every URL
		// outside the game's host prefix goes to an external viewer and returns true, so the web
		// view does not load it. Game URLs go to Cordova's own handling.
		super.init(new CordovaWebView(this), new CordovaWebViewClient(this) {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean result = false;
				Log.e("URL", url);
				if (url.equals("about:blank")	|| (url.startsWith("tel:")) || (url.startsWith("geo:")))
					result = false;
				else {
					if (!url.startsWith("https://game.example/")) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						result = true;
					} else
						result = super.shouldOverrideUrlLoading(view, url);
				}
				return result;
			}
		}, new CordovaChromeClient(this));
		context = getApplicationContext();
		notificationManager = (NotificationManager) context
				.getSystemService(NOTIFICATION_SERVICE);

		// The force-not-fullscreen flag is cleared before FULLSCREEN is set, so the window hides
		// the status bar.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		fvmp = new FantasyVengeanceMediaPlayer(this);
		fvjsi = new FantasyVengeangeJSInterface();
		// The page reaches the inner class's public methods through the global object
		// FantasyVengeance. The battle and construction scripts below call back into it by that
		// name.
		appView.addJavascriptInterface(fvjsi, "FantasyVengeance");
		appView.setBackgroundColor(Color.BLACK);
		appView.bindButton(true);

		// The sync manager instance is created before CookieManager is used. Removing all cookies
		// means each launch starts with no earlier session.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();

		// Delete All Cookies
		cookieManager.removeAllCookie();

		WebSettings ws = appView.getSettings();
		
		Display display = getWindowManager().getDefaultDisplay(); 
	    DisplayMetrics metrics = new DisplayMetrics();
	    display.getMetrics(metrics);
	    // Screen size in scaled pixels, rounded up. For example, 720x1280 pixels at scaledDensity
	    // 2.0 gives 360x640, which is added to the user agent below.
	    int width = (int) FloatMath.ceil(metrics.widthPixels / metrics.scaledDensity);
	    int height = (int) FloatMath.ceil(metrics.heightPixels / metrics.scaledDensity);
	    
		String userAgent = ws.getUserAgentString() + " - FantasyVengeance/1.6b - " + width + "x" + height;
		ws.setUserAgentString(userAgent);
		
		// The splash drawable is shown while the first page loads. 3000 is the delay in
		// milliseconds passed to Cordova's loadUrl.
		super.setIntegerProperty("splashscreen", R.drawable.splash);
		super.loadUrl("https://game.example/play", 3000);
	}

	/**
	 * Any load error logs the code, description and URL, then replaces the current page with the
	 * bundled offline page.
	 */
	@Override
	public void onReceivedError(int errorCode, String description,
			String failingUrl) {
		Log.e("FV-ERR", "" + errorCode);
		Log.e("FV-ERR", description);
		Log.e("FV-ERR", failingUrl);
		super.loadUrl("file:///android_asset/www/nonetwork.htm");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		// Back never leaves directly: it asks for confirmation, and returning true consumes the
		// key.
		case KeyEvent.KEYCODE_BACK:
			fvjsi.wantToQuit();
			result = true;
			break;
		case KeyEvent.KEYCODE_MENU:
			// Menu flips mute on the player and shows the new state in a toast.
			boolean mute = fvmp.toggleMute();
			Toast.makeText(getApplicationContext(), mute ? "Muted" : "Unmuted",
					750).show();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	/**
	 * Stops the music, finishes the activity and runs onDestroy at once, which releases the player
	 * and ends the process.
	 */
	protected void quit() {
		fvmp.stop();
		finish();
		onDestroy();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("VENGEANCE", "onDestroy()");
		// release cancels the player's timer as well as freeing the MediaPlayer. System.exit then
		// ends the whole process.
		fvmp.release();
		System.exit(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("VENGEANCE", "onResume()");
		// Coming back to the activity removes any "fight is over" notification.
		notificationManager.cancel(ATTACK_END);
		paused = false;
		// restart resumes playback only if a track has finished preparing.
		fvmp.restart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e("VENGEANCE", "onPause()");
		paused = true;
		fvmp.pause();
	}

	/** Methods exposed to the page's JavaScript as "FantasyVengeance" */
	private class FantasyVengeangeJSInterface {

		/**
		 * The outer activity, used as the dialog context and to start activities.
		 */
		final FantasyVengeanceActivity fva = FantasyVengeanceActivity.this;

		public FantasyVengeangeJSInterface() {}
		
		/**
		 * Cancels all three notification ids before quitting, so none remain after the process
		 * ends.
		 */
		private void jsQuit() {
			notificationManager.cancel(NEW_MESSAGE);
			notificationManager.cancel(UNDER_ATTACK);
			notificationManager.cancel(ATTACK_END);
			quit();
		}
		
		/**
		 * Called from the back key and also callable from page script, so the dialog is built
		 * inside runOnUiThread. Only Yes quits; No just closes the dialog.
		 */
		public void wantToQuit() {
			// add the buttons
			final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						jsQuit();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						break;
					}
				}
			};

			FantasyVengeanceActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(fva).setMessage("Do you really want to quit?")
							.setPositiveButton("Yes", dialogClickListener)
							.setNegativeButton("No", dialogClickListener).show();
				}
			});
		}

		/* JS INTERFACES */
		public boolean isCapableOfAmazingStuff() {
			// Always returns true.
			Log.d("FV-JS", "Yeah, I'm Capable of Amazing Stuff xD");
			return true;
		}
		
		/**
		 * Hands the URL to whatever app handles ACTION_VIEW for it. The web view stays on its
		 * current page.
		 */
		public void open(final String url) {
			Log.d("FV-JS","open: "+url);
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
			fva.startActivity(browserIntent);
		}
		
		/**
		 * Navigates the web view itself. The injected battle and construction timers call this
		 * when their countdown reaches zero.
		 */
		public void loadUrl(final String url) {			
			fva.appView.loadUrl(url);
		}
		
		/**
		 * Shows a native dialog with one button. Its listener does nothing, so Ok only closes the
		 * dialog.
		 */
		public void alert(final String message) {
			final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			};
			FantasyVengeanceActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(fva);
					builder.setMessage(message).setPositiveButton("Ok",
							dialogClickListener).show();
				}
			});
		}

		/**
		 * Injects a script that adds a bar at the bottom of the page. The bar counts server time
		 * upward once a second from the given start and shows the player count and HH:MM:SS.
		 */
		public void serverTimerStart(int playersCount, int hours,
				int minutes, int seconds) {
			Log.d("JS-FV", "serverTimerStart");
			final class MyRunnable implements Runnable {
				private final String js;
		
				public MyRunnable(int playersCount, int hours, int minutes,
						int seconds) {
					// The script's second argument is the start in seconds. For example, 1 h 2 min
					// 3 s gives 3 + 3600 + 120 = 3723, shown as 01:02:03 and then counting up.
					// Each call adds another bar element to the body.
					js = "javascript:(function(e,i){var a=document.createElement(\"div\");a.style.cssText=\"position:fixed; height:10%; width:80%; bottom:1%; left:10%; right:10%; top:89%; color: white; opacity:0.9; background-color:black; border:ridge 2px blue; display:none; text-align: center; vertical-align:middle;\";document.getElementsByTagName(\"body\")[0].appendChild(a);serverTimer={d:a,a:0,c:0,startTime:0,b:!1,e:function(){if(this.b){this.a++;var b=Math.floor(this.a/3600),c=Math.floor(this.a/60%60),d=this.a%60;this.d.innerHTML= \"<p style='text-align:center; display:table-cell; vertical-align:middle;'>Players: \"+this.c+\" - Server Time: \"+((10>b?\"0\":\"\")+b)+\":\"+((10>c?\"0\":\"\")+c)+\":\"+((10>d?\"0\":\"\")+d+\"</p>\");setTimeout(\"serverTimer.e();\",1E3)}},start:function(b,a){this.d.style.display=\"table\";var e=!this.b;this.b=!0;this.c=b;this.a=a;e&&this.e()}};serverTimer.start(e,i)})("
							+ playersCount
							+ ","
							+ (seconds + (hours * 60 * 60 + minutes * 60))
							+ ");";
				}

				public void run() {
					// Loading a javascript: URL runs the script in the current page. It goes
					// through the outer class's loadUrl on the UI thread.
					FantasyVengeanceActivity.super.loadUrl(js);
				}
			}
			FantasyVengeanceActivity.this.runOnUiThread(new MyRunnable(
					playersCount, hours, minutes, seconds));
		}

		/**
		 * Only logs; the bar and the count on the page are left as they are.
		 */
		public void serverTimerReset() {
			Log.d("JS-FV", "serverTimerReset");
		}

		/**
		 * Starts a native end-of-fight alarm and injects a countdown overlay for the same length
		 * of time.
		 */
		public void battleTimerStart(boolean defender, int minutes, int seconds) {
			Log.d("JS-FV", "battleTimerStart");
			final class MyRunnable implements Runnable {
				private final String js;

				/**
				 * The injected countdown subtracts the wall-clock seconds since its last tick, not
				 * one per tick, so late timeouts do not slow it. At zero or below it stops and
				 * asks the bridge to load the battle-end page. Defenders get a small box in the
				 * top-left corner; attackers get a large centred box with 40px text. defender is
				 * joined into the script as the JS literal true or false.
				 */
				public MyRunnable(boolean defender, int minutes, int seconds) {
					// For example, 2 min 30 s gives 150 seconds, so the alarm fires after 150000
					// ms.
					int totalSeconds = seconds + minutes * 60;
					// One Timer per call. Its task cancels the timer after running once, which
					// ends that timer's thread.
					final Timer updateTimer = new Timer();
					TimerTask tt = new TimerTask() {
						@Override
						public void run() {
							// Notifies only when the activity is in the background. onResume
							// clears this notification id.
							if (paused) {
								Notification notification = new Notification(
										R.drawable.icon, "The Fight is Over",
										System.currentTimeMillis());

								notification.setLatestEventInfo(context,
										"Fantasy Vengeance",
										"The Fight is Over",
										getBringMeBackIntent());

								notificationManager.notify(ATTACK_END,
										notification);
							}
							updateTimer.cancel();
						}
					};
					updateTimer.schedule(tt, totalSeconds * 1000);

					/**
					 * Semantics:
					 *    z = defending
					 *    a = remaining seconds
					 *    b = started
					 *    c = timer div
					 *    startTime = start time ms
					 */
					js = "javascript:(function(e,g){var b=document.createElement(\"div\");b.style.cssText=\"text-align: center;display: none;vertical-align:middle;position:fixed;opacity:0.9;color: #FFF;background-color:#000;\"+(e?\"top: 0;left: 0;width: 50px;height: 35px;border-right: ridge 2px red;border-bottom: ridge 2px red;border-left:none;border-top:none;\":\"top:20%;bottom:20%;left:20%;right:20%;width:60%;height:60%;border: ridge 2px blue;background-color:black;\");document.getElementsByTagName(\"body\")[0].appendChild(b); battleTimer={z:!1,c:b,a:0,startTime:0,b:!1,e:function(){if(this.b){0>=this.a&&(this.b=!1,FantasyVengeance.loadUrl(\"https://game.example/play/battle-end\"));this.a-=Math.round(((new Date).getTime()-this.startTime)/1E3);this.startTime=(new Date).getTime();var a=Math.floor(this.a/60),c=this.a%60;this.c.innerHTML=\"<p style='text-align:center; display:table-cell; vertical-align:middle;\"+(this.z?'':'font-size: 40px;')+\"'>\"+(10>a?\"0\":\"\")+a+\":\"+((10>c?\"0\":\"\")+c+\"</p>\");0>=this.a?(this.b=!1,FantasyVengeance.loadUrl(\"https://game.example/play/battle-end\")): setTimeout(\"battleTimer.e();\",1E3)}},start:function(a,b){this.startTime=(new Date).getTime();this.z=a;this.c.className=a?\"defender\":\"attacker\";this.c.style.display=\"table\";a=!this.b;this.b=!0;this.a=b;a&&this.e()}};battleTimer.start(e,g)})("
							+ defender + "," + totalSeconds + ");";
				}

				public void run() {
					FantasyVengeanceActivity.super.loadUrl(js);
				}
			}
			FantasyVengeanceActivity.this.runOnUiThread(new MyRunnable(
					defender, minutes, seconds));
		}

		/**
		 * Only logs; the page's countdown keeps running.
		 */
		public void battleTimerReset() {
			Log.d("JS-FV", "battleTimerReset");
		}

		/**
		 * Injects a countdown bar at the bottom of the page that names the building under
		 * construction.
		 */
		public void constructionTimerStart(String name, int minutes,
				int seconds) {
			Log.d("JS-FV", "constructionTimerStart");
			final class MyRunnable implements Runnable {
				private final String js;

				/**
				 * Backslashes and double quotes in the name are escaped because the name is placed
				 * inside a double-quoted JS string. A null name reaches the page as the text null.
				 * At zero the script calls constructionTimerReset, which only logs, and reloads
				 * the village view through the bridge.
				 */
				public MyRunnable(String name, int minutes, int seconds) {
					// escape the name so it stays inside the JS string literal
					String safeName = name == null ? null : name.replace("\\", "\\\\").replace("\"", "\\\"");
					/**
					 * Semantics:
					 *    c = construction name
					 *    a = remaining seconds
					 *    b = started
					 *    d = timer div
					 *    startTime = start time ms
					 */
					js = "javascript:(function(e,g){var a=document.createElement(\"div\");a.style.cssText=\"position:fixed;height:10%; width:80%; bottom:1%; left:10%; right:10%; top:89%; color: #FFF; opacity:0.9; background-color:black; border:ridge 2px #FC0; display:none; text-align: center; vertical-align:middle;\";document.getElementsByTagName(\"body\")[0].appendChild(a);constructionTimer={d:a,a:0,c:\"\",startTime:0,b:!1,e:function(){if(this.b){0>=this.a&&(this.b=!1,FantasyVengeance.constructionTimerReset(),frame.src=\"https://game.example/play/village?updateVillage=1\"); this.a-=Math.round(((new Date).getTime()-this.startTime)/1E3);this.startTime=(new Date).getTime();var c=Math.floor(this.a/60),d=this.a%60;this.d.innerHTML=\"<p style='text-align:center; display:table-cell; vertical-align:middle;'>Building: \"+this.c+\". Completed in: \"+(10>c?\"0\":\"\")+c+\":\"+((10>d?\"0\":\"\")+d+\"</p>\");0>=this.a?(this.b=!1,FantasyVengeance.loadUrl(\"https://game.example/play/village?updateVillage=1\")):setTimeout(\"constructionTimer.e();\",1E3)}},start:function(c,a){this.startTime=(new Date).getTime();this.d.style.display=\"table\";var e=!this.b;this.b=!0;this.c=c;this.a=a;e&&this.e()}};constructionTimer.start(e,g)})(\""
							+ safeName + "\"," + (seconds + minutes * 60) + ");";
				}

				public void run() {
					FantasyVengeanceActivity.super.loadUrl(js);
				}
			}
			FantasyVengeanceActivity.this.runOnUiThread(new MyRunnable(name,
					minutes, seconds));
		}

		public void constructionTimerReset() {
			Log.d("JS-FV", "constructionTimerReset");
		}

		public void stopMessageAlert() {
			Log.d("JS-FV", "newMessageAlert");
			// Removes the new-message notification on the UI thread. The log line above uses the
			// newMessageAlert text.
			FantasyVengeanceActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					notificationManager.cancel(NEW_MESSAGE);
				}
			});
		}

		/**
		 * Builds the tap action for notifications: it reopens this activity, and SINGLE_TOP reuses
		 * an instance already on top instead of stacking a new one. Request code 0 with
		 * FLAG_UPDATE_CURRENT makes every call return the same PendingIntent, with its data
		 * updated.
		 */
		private PendingIntent getBringMeBackIntent() {
			Intent intent = new Intent(context, FantasyVengeanceActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			return PendingIntent.getActivity(context, 0,
					intent,
					PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_PACKAGE);
		}

		public void newMessageAlert() {
			Log.d("JS-FV", "newMessageAlert");
			FantasyVengeanceActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					// Honeycomb and later get a status-bar notification under NEW_MESSAGE, which
					// replaces any earlier one. Older versions instead get a mail icon injected at
					// the page's top right, which hides after 1250 ms.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						Notification notification = new Notification(
								R.drawable.mail, "New Message",
								System.currentTimeMillis());

						notification.setLatestEventInfo(context,
								"Fantasy Vengeance",
								"You've got a new message",
								getBringMeBackIntent());

						notificationManager.notify(NEW_MESSAGE, notification);
					} else
						FantasyVengeanceActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								FantasyVengeanceActivity.super
										.loadUrl("javascript:(function(){var a=document.createElement('div');a.id='nma';a.innerHTML=\"<p style='text-align:center; display:table-cell; vertical-align:middle;'><img src='http://static.example/play/images/mail.png'/></p>\";a.style.cssText='text-align: center; display: table; vertical-align:middle; position: fixed; top: 0; width: 50px; height: 35px; left: 100%; margin-left:-50px; background-color:black; border-left: ridge 2px green; border-bottom: ridge 2px green; border-right:none; border-top:none; color: white; opacity:0.9;';document.getElementsByTagName('body')[0].appendChild(a);setTimeout(\"document.getElementById('nma').style.display='none';\",1250);})();");
							}
						});
				}
			});
		}

		public void log(String m) {
			Log.e("JS-FV-LOG", m);
		}

		/**
		 * Sets the effect to 0, the player's NOEFFECT.
		 */
		public void play(int music) {
			play(music, 0);
		}

		public void play(int music, int effect) {
			Log.d("JS-FV", "play music: " + music + " effect: " + effect);
			// Only records the request. The player's timer picks it up within one 40 ms tick.
			fvmp.play(music, effect);
		}
	}
}
