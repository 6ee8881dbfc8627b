/*
 * Checks through Robolectric how MainActivity sets itself up. Covered are the top page, both
 * JavaScript bridges, the full-screen window, the hidden action bar and the options menu. Further
 * tests cover how its WebViewClient routes links and API 15 query pages, and how the media bridge
 * plays, toggles pause, stops and reacts to a track's end. Each test launches a fresh activity
 * through Start.launch, whose media shadow reports every source as Start.TRACK_MILLIS long.
 */
package jp.co.quadano.nihongonouryokukenteishiken2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.Menu;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import jp.co.quadano.minnnanonihongosyokyuu1choukakutasuku25.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Start's media info provider answers every source alike, so this path needs no real audio
	 * data.
	 */
	private static final String TRACK = "file:///android_asset/www/track1.wav";

	/**
	 * Kept so a test can drive the activity's lifecycle, as pausingTheActivityStopsTheTrack does.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebView webView;
	private ShadowWebView page;

	@Before
	public void setUp() throws Exception {
		controller = Start.launch(Start.catalogue());
		activity = controller.get();
		webView = activity.findViewById(R.id.webView);
		page = shadowOf(webView);
	}

	@Test
	public void startLoadsTheTopPageFullScreenWithBothBridges() throws Exception {
		assertEquals("file:///android_asset/www/top.html", page.getLastLoadedUrl());
		// Opening the asset throws if top.html is not packaged, failing the test.
		activity.getAssets().open("www/top.html").close();
		assertTrue(page.getJavascriptInterface("_billing") instanceof BillingBridge);
		assertTrue(page.getJavascriptInterface("_androidMediaPlayer") instanceof MediaPlayerBridge);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertFalse(activity.getActionBar().isShowing());
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.action_settings));
	}

	@Test
	public void assetLinksStayInsideAndOtherLinksOpenOutside() {
		WebViewClient client = page.getWebViewClient();
		// False means the WebView loads the asset page itself.
		assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/www/top.html"));
		// True means the app handled the link, here by starting a VIEW activity checked below.
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/page"));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.parse("https://example.com/page"), opened.getData());
	}

	@Test
	public void onApi15APageQueryLoadsTheFileNamedByItsValue() {
		// Forcing SDK_INT to 15 selects the branch where a q.html?id=3 request is turned into
		// loading q3.html.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 15);
		page.getWebViewClient().shouldInterceptRequest(webView, "file:///android_asset/www/q.html?id=3");
		assertEquals("file:///android_asset/www/q3.html", page.getLastLoadedUrl());
	}

	@Test
	public void audioPlaysPausesResumesAndStops() {
		MediaPlayerBridge player = (MediaPlayerBridge) page.getJavascriptInterface("_androidMediaPlayer");
		player.play(TRACK);
		assertTrue(player.isPlaying());
		player.pause();
		assertFalse(player.isPlaying());
		// A second pause resumes, so pause toggles between paused and playing.
		player.pause();
		assertTrue(player.isPlaying());
		player.stop();
		assertFalse(player.isPlaying());
		// Pausing a stopped track neither restarts it nor moves the page on.
		player.pause();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(player.isPlaying());
		assertEquals("file:///android_asset/www/top.html", page.getLastLoadedUrl());
	}

	@Test
	public void aFinishedTrackClicksNext() {
		((MediaPlayerBridge) page.getJavascriptInterface("_androidMediaPlayer")).play(TRACK);
		// Idling past the track's fake length, plus a margin, lets the completion callback run and
		// click the page's next button.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Start.TRACK_MILLIS + 100));
		assertEquals("javascript:$('#next').trigger('click');", page.getLastLoadedUrl());
	}

	@Test
	public void pausingTheActivityStopsTheTrack() {
		MediaPlayerBridge player = (MediaPlayerBridge) page.getJavascriptInterface("_androidMediaPlayer");
		player.play(TRACK);
		// Pausing the activity, not just the player, must stop playback.
		controller.pause();
		assertFalse(player.isPlaying());
	}
}
