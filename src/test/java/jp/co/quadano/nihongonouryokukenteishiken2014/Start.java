package jp.co.quadano.nihongonouryokukenteishiken2014;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.android.vending.billing.PlayStoreStandIn;

import java.lang.reflect.Method;
import java.time.Duration;

import jp.co.quadano.minnnanonihongosyokyuu1choukakutasuku25.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity in Robolectric, the app's host here, with the Play Store stand-in bound, and
 * prints what it loaded. -Dcalls="name arg arg; ..." then makes the page's bridge calls in turn
 * (getProducts takes its ids comma-separated); "ok" clicks the open dialog's positive button and
 * "wait" lets a track play to its end.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * Length in milliseconds that every fake track reports; MainActivityTest waits this plus 100,
	 * and the wait command waits twice this.
	 */
	static final int TRACK_MILLIS = 300;

	/** Binds the store where MainActivity looks for it and starts MainActivity as the launcher would. */
	static ActivityController<MainActivity> launch(PlayStoreStandIn store) {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				bind, new ComponentName("com.android.vending", "InAppBillingService"), store);
		// Every source gets a duration of TRACK_MILLIS and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		// EMULATE makes a call in the wrong player state behave as on a device instead of being
		// silently ignored.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		// setup() takes the activity through create, start and resume.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Lets posted work such as the service connection and the first page load finish before
		// any caller inspects the activity.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	static PlayStoreStandIn catalogue() throws Exception {
		PlayStoreStandIn store = new PlayStoreStandIn(RuntimeEnvironment.getApplication());
		store.addProduct("lesson1", "レッスン1", "¥120", "第1課の音声");
		store.addProduct("lesson2", "レッスン2", "¥240", "第2課の音声");
		return store;
	}

	@Test
	public void start() throws Exception {
		MainActivity activity = launch(catalogue()).get();
		ShadowWebView page = shadowOf((WebView) activity.findViewById(R.id.webView));
		System.out.println("loaded: " + page.getLastLoadedUrl());
		System.out.println("bridges: _billing=" + page.getJavascriptInterface("_billing")
				+ " _androidMediaPlayer=" + page.getJavascriptInterface("_androidMediaPlayer"));
		// An unset property gives one empty call, which the blank check skips.
		for (String call : System.getProperty("calls", "").split(";")) {
			if (!call.isBlank()) {
				run(activity, page, call.trim().split("\\s+"));
			}
		}
	}

	private static void run(MainActivity activity, ShadowWebView page, String[] words) throws Exception {
		System.out.println("> " + String.join(" ", words));
		ShadowActivity shadow = shadowOf(activity);
		// The dialog and URL from before the call let run print only what the call changed.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String url = page.getLastLoadedUrl();
		if (words[0].equals("ok")) {
			// Remembering the earlier request means only a purchase screen opened by this click
			// gets answered.
			ShadowActivity.IntentSenderRequest before = shadow.getLastIntentSenderRequest();
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
			if (request != null && request != before) {
				System.out.println("purchase screen: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
				// The stand-in completes no payment.
				activity.onActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
			}
		} else if (words[0].equals("wait")) {
			// Twice the track length covers the whole track plus its completion callback.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * TRACK_MILLIS));
		} else {
			call(page, words);
		}
		if (!page.getLastLoadedUrl().equals(url)) {
			System.out.println("page: " + page.getLastLoadedUrl());
		}
		System.out.println("playing: " + ((MediaPlayerBridge) page.getJavascriptInterface("_androidMediaPlayer")).isPlaying());
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		if (latest != null && latest != dialog) {
			System.out.println("dialog: " + shadowOf(latest).getTitle() + " / " + shadowOf(latest).getMessage());
		}
		// getNextStartedActivity removes the Intent it returns, so each started activity is
		// printed once.
		Intent started = shadow.getNextStartedActivity();
		if (started != null) {
			System.out.println("started: " + started);
		}
	}

	/**
	 * Searches _billing first, then _androidMediaPlayer; the first public method whose name
	 * matches and whose parameter count is one less than the word count is invoked. A String[]
	 * parameter gets its word split on commas and any other gets the word itself. For example,
	 * "getProducts lesson1,lesson2 g1" has three words, so it matches the two-parameter
	 * getProducts with {"lesson1","lesson2"} and "g1".
	 */
	private static void call(ShadowWebView page, String[] words) throws Exception {
		for (String name : new String[] {"_billing", "_androidMediaPlayer"}) {
			Object bridge = page.getJavascriptInterface(name);
			for (Method method : bridge.getClass().getMethods()) {
				Class<?>[] types = method.getParameterTypes();
				if (method.getName().equals(words[0]) && types.length == words.length - 1) {
					Object[] args = new Object[types.length];
					for (int i = 0; i < types.length; ++i) {
						args[i] = types[i] == String[].class ? words[i + 1].split(",") : words[i + 1];
					}
					method.invoke(bridge, args);
					shadowOf(Looper.getMainLooper()).idle();
					return;
				}
			}
		}
		// Reached when neither bridge has a method of that name taking that many arguments.
		System.out.println("no such bridge call");
	}
}
