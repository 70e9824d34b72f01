package com.ralvedor.fantasyvengeancedonate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FantasyVengeanceActivityTest {

	private static final String GAME = "http://game.example/play";

	private ActivityController<? extends Activity> controller;
	private FantasyVengeanceActivity activity;
	private WebView webView;
	private Object page;

	/** Starts the app from the manifest's launcher entry, as the launcher does */
	@Before
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		controller = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
		activity = (FantasyVengeanceActivity) controller.get();
		webView = activity.appView;
		page = shadowOf(webView).getJavascriptInterface("FantasyVengeance");
	}

	@Test
	public void launchShowsTheSplashThenTheGame() {
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertEquals(R.drawable.splash, shadowOf(((ImageView) content.getChildAt(1)).getDrawable()).getCreatedFromResId());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(1, content.getChildCount());
		assertEquals(GAME, shadowOf(webView).getLastLoadedUrl());
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		assertTrue(webView.getSettings().getUserAgentString().endsWith(" - FantasyVengeance/1.6b - "
				+ (int) Math.ceil(metrics.widthPixels / metrics.scaledDensity) + "x" + (int) Math.ceil(metrics.heightPixels / metrics.scaledDensity)));
		assertNotNull(page);
	}
}
