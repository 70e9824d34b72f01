/*
 * Launches the app's launcher activity under Robolectric and drives it the way a user and the game
 * page would: key events, web view client callbacks, lifecycle steps through the controller, and
 * the page's JavaScript interface called by reflection. The setup fills the shared fields that
 * every test reads: the activity, its web view, the object registered as "FantasyVengeance", and
 * the most recently created MediaPlayer. The helper call invokes interface methods directly, and
 * callFromPage invokes them from a separate thread. The helper waitFor advances the main looper in
 * 10 ms steps until a condition holds, because music and battle endings are timed.
 */
package com.ralvedor.fantasyvengeancedonate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import java.lang.reflect.Method;
import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FantasyVengeanceActivityTest {

	/**
	 * The page URL the activity must load after the splash; it also counts as "on the game" when
	 * links are filtered.
	 */
	private static final String GAME = "https://game.example/play";

	private ActivityController<? extends Activity> controller;
	private FantasyVengeanceActivity activity;
	private WebView webView;
	/**
	 * Held as Object because its methods are reached only by reflection through call.
	 */
	private Object page;
	/**
	 * Replaced by the create listener each time a player is built, so tests always see the newest
	 * player.
	 */
	private MediaPlayer player;

	/** Starts the app from the manifest's launcher entry, as the launcher does */
	@Before
	public void launch() throws Exception {
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
		// Every data source reports 60000 ms of length and takes 100 ms to prepare, so playback
		// starts only after the looper has advanced.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
		// Asset descriptors become data sources keyed by their start offset; isPlaying relies on
		// this to tell the theme files apart.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The activity class comes from the manifest's launch intent, not from a hard-coded class;
		// setup() runs create, start and resume.
		controller = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
		activity = (FantasyVengeanceActivity) controller.get();
		webView = activity.appView;
		page = shadowOf(webView).getJavascriptInterface("FantasyVengeance");
	}

	@Test
	public void launchShowsTheSplashThenTheGame() {
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Child 0 is the web view, and child 1 is the splash image added on top of it.
		assertEquals(R.drawable.splash, shadowOf(((ImageView) content.getChildAt(1)).getDrawable()).getCreatedFromResId());
		// Running 3000 ms of delayed tasks removes the splash, which leaves only the web view.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(1, content.getChildCount());
		assertEquals(GAME, shadowOf(webView).getLastLoadedUrl());
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// The suffix carries the screen size in scaled units, rounded up; for example 480 px at a
		// scaledDensity of 1.5 gives 320.
		assertTrue(webView.getSettings().getUserAgentString().endsWith(" - FantasyVengeance/1.6b - "
				+ (int) Math.ceil(metrics.widthPixels / metrics.scaledDensity) + "x" + (int) Math.ceil(metrics.heightPixels / metrics.scaledDensity)));
		assertNotNull(page);
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		// The same instance survives the rotation, so the activity handles the change instead of
		// being recreated.
		assertSame(activity, controller.get());
	}

	@Test
	public void linksOffTheGameOpenInTheBrowser() {
		// Returning false lets the web view load these itself: blank, phone, map and game pages
		// stay inside the app.
		for (String url : new String[] { "about:blank", "tel:5550100", "geo:0,0", GAME + "/village" }) {
			assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
		}
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Any other http address is claimed, and a VIEW intent is sent to the browser instead.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://elsewhere.example/"));
		assertBrowserOpened("http://elsewhere.example/");
	}

	@Test
	public void loadErrorShowsTheOfflinePage() throws Exception {
		// -2 is WebViewClient.ERROR_HOST_LOOKUP; the client hands it on to the activity's
		// onReceivedError.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", GAME);
		assertEquals("file:///android_asset/www/nonetwork.htm", shadowOf(webView).getLastLoadedUrl());
		// Opening the asset throws if the offline page is not packaged.
		activity.getAssets().open("www/nonetwork.htm").close();
	}

	@Test
	public void backKeyAsksBeforeQuitting() throws Exception {
		// Music and a notification are started first so the test can check that quitting tears
		// both down.
		call("play", FantasyVengeanceMediaPlayer.INTRO);
		waitFor(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
		call("newMessageAlert");
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you really want to quit?", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		// The same quit dialog, this time requested by the page from a bridge thread.
		callFromPage("wantToQuit");
		SecurityManager before = System.getSecurityManager();
		// Turns System.exit into a SecurityException so the test JVM survives; the empty
		// checkPermission allows everything else.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling runs onDestroy, which is expected to end in System.exit(0).
			shadowOf(Looper.getMainLooper()).idle();
			fail("onDestroy should end in System.exit(0)");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		assertTrue(activity.isFinishing());
		assertEquals(0, shadowOf(notifications()).size());
		// END means the player was released.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void menuKeyTogglesMute() {
		call("play", FantasyVengeanceMediaPlayer.INTRO);
		waitFor(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals("Muted", ShadowToast.getTextOfLatestToast());
		assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals("Unmuted", ShadowToast.getTextOfLatestToast());
		// 0.6 is the volume the app uses for unmuted playback.
		assertEquals(0.6f, shadowOf(player).getLeftVolume(), 0f);
	}

	@Test
	public void pageInterfaceOpensLoadsAlertsAndLogs() throws Exception {
		assertEquals(true, call("isCapableOfAmazingStuff"));
		call("open", "http://forum.example/");
		assertBrowserOpened("http://forum.example/");
		call("loadUrl", GAME + "/village");
		assertEquals(GAME + "/village", shadowOf(webView).getLastLoadedUrl());
		callFromPage("alert", "Your village is under attack");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your village is under attack", shadowOf(dialog).getMessage());
		assertEquals("Ok", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		// Page log messages go out under the tag "JS-FV-LOG".
		call("log", "from the page");
		assertEquals("from the page", ShadowLog.getLogsForTag("JS-FV-LOG").get(0).msg);
	}

	@Test
	public void timersStartWithTheirComputedValues() {
		// 1 h 2 min 3 s becomes 3600 + 120 + 3 = 3723 seconds, and the result is passed to a
		// loaded script together with 12.
		call("serverTimerStart", 12, 1, 2, 3);
		assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("serverTimer.start(e,i)})(12,3723);"));
		// 2 min 5 s becomes 125 seconds.
		call("battleTimerStart", true, 2, 5);
		assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("battleTimer.start(e,g)})(true,125);"));
		// The name is written out as a JavaScript string literal with its quotes and backslashes
		// escaped; 3 min 1 s becomes 181 seconds.
		call("constructionTimerStart", "Mage \"Tower\" \\ 2", 3, 1);
		assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("constructionTimer.start(e,g)})(\"Mage \\\"Tower\\\" \\\\ 2\",181);"));
	}

	@Test
	public void newMessageNotificationBringsTheGameBack() {
		call("newMessageAlert");
		// New-message notifications use id 1, and tapping one reopens this activity.
		Notification notification = shadowOf(notifications()).getNotification(1);
		assertEquals(R.drawable.mail, notification.icon);
		assertEquals("New Message", notification.tickerText);
		assertEquals(FantasyVengeanceActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		call("stopMessageAlert");
		assertNull(shadowOf(notifications()).getNotification(1));
	}

	@Test
	public void battleEndNotifiesOnlyWhilePaused() throws Exception {
		call("battleTimerStart", false, 0, 1);
		// The sleep runs past the 1 s timer in real time while the activity is resumed, so no id 3
		// notification may appear.
		Thread.sleep(1300);
		assertNull(shadowOf(notifications()).getNotification(3));
		call("battleTimerStart", false, 0, 1);
		controller.pause();
		waitFor(() -> shadowOf(notifications()).getNotification(3) != null);
		assertEquals(R.drawable.icon, shadowOf(notifications()).getNotification(3).icon);
		assertEquals("The Fight is Over", shadowOf(notifications()).getNotification(3).tickerText);
		// Resuming clears the battle notification.
		controller.resume();
		assertNull(shadowOf(notifications()).getNotification(3));
	}

	@Test
	public void playsEachThemeAndFadesBetweenThem() throws Exception {
		call("play", FantasyVengeanceMediaPlayer.INTRO);
		waitFor(() -> isPlaying("Irish"));
		call("play", FantasyVengeanceMediaPlayer.GENERIC, FantasyVengeanceMediaPlayer.NOEFFECT);
		waitFor(() -> isPlaying("Gregorian"));
		call("play", FantasyVengeanceMediaPlayer.BATTLE, FantasyVengeanceMediaPlayer.FADEOUTIN);
		// During FADEOUTIN the old theme keeps playing while its volume drops below 0.6, before
		// the switch.
		waitFor(() -> shadowOf(player).getLeftVolume() > 0f && shadowOf(player).getLeftVolume() < 0.6f);
		assertTrue(isPlaying("Gregorian"));
		waitFor(() -> isPlaying("Battle") && shadowOf(player).getLeftVolume() == 0.6f);
		// Theme 7 is not handled, and the current theme keeps playing.
		call("play", 7);
		Thread.sleep(200);
		assertTrue(isPlaying("Battle"));
		call("play", FantasyVengeanceMediaPlayer.MUTE);
		// MUTE resets the player back to IDLE.
		waitFor(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.IDLE);
	}

	@Test
	public void ringerModeMutesAndUnmutes() {
		call("play", FantasyVengeanceMediaPlayer.INTRO, FantasyVengeanceMediaPlayer.FADEOUTIN);
		waitFor(() -> isPlaying("Irish") && shadowOf(player).getLeftVolume() == 0.6f);
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// The vibrate ringer mode silences the music, and NORMAL brings it back to 0.6.
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		waitFor(() -> shadowOf(player).getLeftVolume() == 0f);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		waitFor(() -> shadowOf(player).getLeftVolume() == 0.6f);
	}

	@Test
	public void pauseAndResumeTheMusic() {
		call("play", FantasyVengeanceMediaPlayer.INTRO);
		waitFor(() -> isPlaying("Irish"));
		controller.pause();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
		controller.resume();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		call("play", FantasyVengeanceMediaPlayer.MUTE);
		waitFor(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.IDLE);
		// Once muted, a pause and resume must not restart anything.
		controller.pause().resume();
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());
	}

	/** Calls the page's interface by name, as the page's script does */
	private Object call(String name, Object... args) {
		// Picks the first public method that matches on name and argument count only; invoke
		// unboxes the arguments, and an exception thrown inside the method surfaces as an
		// AssertionError.
		try {
			for (Method method : page.getClass().getMethods()) {
				if (method.getName().equals(name) && method.getParameterCount() == args.length) {
					return method.invoke(page, args);
				}
			}
			throw new AssertionError("no " + name);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls the page's interface from another thread, as the web view's bridge does, then idles the main looper */
	private void callFromPage(String name, Object... args) throws Exception {
		// FutureTask lets get() wait for the other thread and rethrow its failure.
		FutureTask<Object> bridge = new FutureTask<>(() -> call(name, args));
		new Thread(bridge).start();
		bridge.get();
		// Dialogs and other UI work posted by the interface run only when the main looper idles.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean isPlaying(String theme) throws Exception {
		// Theme names map to asset files, for example "Irish" to "music/Fantasy Vengeance - Irish
		// Theme.ogg".
		AssetFileDescriptor afd = activity.getAssets().openFd("music/Fantasy Vengeance - " + theme + " Theme.ogg");
		return shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED
				&& DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()).equals(shadowOf(player).getDataSource());
	}

	/** The music and the battle's end run on timers: idles the main looper until the condition holds */
	private void waitFor(Callable<Boolean> condition) {
		try {
			// Gives up after 5000 ms of real time; each round sleeps 10 ms and advances the looper
			// clock by 10 ms.
			for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
				if (condition.call()) {
					return;
				}
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("timed out");
	}

	private NotificationManager notifications() {
		return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void assertBrowserOpened(String url) {
		// getNextStartedActivity consumes the intent, so each opened browser can be asserted only
		// once.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());
	}
}
