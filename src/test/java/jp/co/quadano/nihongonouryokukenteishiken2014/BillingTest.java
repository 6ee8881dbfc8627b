package jp.co.quadano.nihongonouryokukenteishiken2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.android.vending.billing.PlayStoreStandIn;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import jp.co.quadano.minnnanonihongosyokyuu1choukakutasuku25.R;
import jp.co.quadano.nihongonouryokukenteishiken2014.billing.SignatureVerifier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	private static final String PURCHASE = "{\"productId\":\"lesson1\",\"purchaseState\":0}";
	/**
	 * Well-formed Base64, but far too short to be an RSA signature, so it exercises the path where
	 * verification returns false rather than a decode error.
	 */
	private static final String BAD_SIGNATURE = "c2lnbmF0dXJl";

	private PlayStoreStandIn store;
	private MainActivity activity;
	private ShadowWebView page;
	private BillingBridge billing;

	@Before
	public void setUp() throws Exception {
		store = Start.catalogue();
		activity = Start.launch(store).get();
		page = shadowOf((WebView) activity.findViewById(R.id.webView));
		// This is the object the page reaches as _billing; calling it directly stands in for the
		// page's JavaScript.
		billing = (BillingBridge) page.getJavascriptInterface("_billing");
	}

	/**
	 * Runs every task posted to the main looper, so a bridge call's posted work and its dialog are
	 * finished before anything is asserted.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Pays for lesson1 as the page does and clicks the dialog's buy button. */
	private void buyLesson1() {
		billing.payment("lesson1", "p1");
		idle();
		// The confirmation text is built from the catalogue's title and price for lesson1, as
		// filled by Start.catalogue.
		assertEquals("レッスン1を¥120購入しますか", latestMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void assertPurchaseRefused() {
		// A refusal sets the error flag true and sends an empty payload.
		assertEquals("javascript:window.onMessageReceive('p1', true, '')", page.getLastLoadedUrl());
		assertEquals("購入が失敗しました", latestMessage());
	}

	@Test
	public void canAppPurchaseAnswersTrue() {
		billing.canAppPurchase("c1");
		idle();
		// On success the error flag is false and the payload is the bare boolean true.
		assertEquals("javascript:window.onMessageReceive('c1', false, true)", page.getLastLoadedUrl());
	}

	@Test
	public void getProductsSendsTheCatalogueEntries() {
		billing.getProducts(new String[] {"lesson1", "lesson2"}, "g1");
		idle();
		// Entries come back in the order asked for, with the store's title sent as name.
		assertEquals("javascript:window.onMessageReceive('g1', false, ["
				+ "{productId: \"lesson1\",name: \"レッスン1\",price: \"¥120\",description: \"第1課の音声\"},"
				+ "{productId: \"lesson2\",name: \"レッスン2\",price: \"¥240\",description: \"第2課の音声\"}])",
				page.getLastLoadedUrl());
	}

	@Test
	public void aCanceledPurchaseIsReportedAsFailed() {
		buyLesson1();
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals(1001, request.requestCode);
		// A cancelled purchase screen returns no data Intent, so the result handler must cope with
		// null.
		activity.onActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
		assertPurchaseRefused();
	}

	@Test
	public void paymentForAnIdTheStoreDoesNotKnowReportsAFailedList() {
		billing.payment("lesson9", "p9");
		idle();
		assertEquals("javascript:window.onMessageReceive('p9', true, 'リストの取得に失敗しました')", page.getLastLoadedUrl());
		assertEquals("リストの取得に失敗しました", latestMessage());
	}

	@Test
	public void aResultWhoseSignatureDoesNotVerifyIsRefused() {
		buyLesson1();
		// 1001 is the request code the app used for the purchase screen, checked in
		// aCanceledPurchaseIsReportedAsFailed.
		activity.onActivityResult(1001, Activity.RESULT_OK, new Intent()
				.putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", BAD_SIGNATURE));
		assertPurchaseRefused();
	}

	@Test
	public void anOwnedItemWhoseSignatureDoesNotVerifyIsRefused() {
		store.addOwnedPurchase("lesson1", PURCHASE, BAD_SIGNATURE);
		buyLesson1();
		assertPurchaseRefused();
	}

	@Test
	public void getPurchasesRestoresOnlyVerifiedPurchases() {
		store.addOwnedPurchase("lesson1", PURCHASE, BAD_SIGNATURE);
		billing.getPurchases("r1");
		idle();
		// The unverified purchase is dropped, leaving the quoted empty list '[]', yet the restore
		// message is still shown.
		assertEquals("javascript:window.onMessageReceive('r1', false, '[]')", page.getLastLoadedUrl());
		assertEquals("購入済みのコンテンツを復元しました。", latestMessage());
	}

	@Test
	public void showReviewOpensTheStorePage() {
		billing.showReview();
		idle();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(),
				opened.getDataString());
	}

	@Test
	public void offlineCallsShowTheNetworkErrorAndSendNothing() {
		// No active network info is how the app sees being offline.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		billing.getProducts(new String[] {"lesson1"}, "g1");
		billing.payment("lesson1", "p1");
		billing.getPurchases("r1");
		idle();
		// Each of the three calls shows its own dialog, and none of them loads a javascript URL,
		// so the page stays on top.html.
		assertEquals(3, ShadowAlertDialog.getShownDialogs().size());
		assertEquals("接続が切れています\r\n接続を確認してください", latestMessage());
		assertEquals("file:///android_asset/www/top.html", page.getLastLoadedUrl());
	}

	@Test
	public void getResponseCodeReadsIntAndLongAndRejectsOtherTypes() {
		Bundle bundle = new Bundle();
		// An empty bundle gives 0, a long is read as an int, and a String under RESPONSE_CODE
		// makes the call throw.
		assertEquals(0, activity.getResponseCode(bundle));
		bundle.putLong("RESPONSE_CODE", 7L);
		assertEquals(7, activity.getResponseCode(bundle));
		bundle.putString("RESPONSE_CODE", "7");
		assertThrows(RuntimeException.class, () -> activity.getResponseCode(bundle));
	}

	@Test
	public void signatureVerifierAcceptsOnlyAMatchingSignature() throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(PURCHASE.getBytes("UTF-8"));
		String signature = Base64.getEncoder().encodeToString(signer.sign());
		String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());

		assertTrue(SignatureVerifier.verify(key, PURCHASE, signature));
		// Changing one byte of the signed data must break verification.
		assertFalse(SignatureVerifier.verify(key, PURCHASE.replace("lesson1", "lesson2"), signature));
		assertFalse(SignatureVerifier.verify(key, PURCHASE, "not base64!"));
		// A Base64 value that is no X.509 RSA key is refused rather than thrown.
		assertFalse(SignatureVerifier.verify("bm90IGEga2V5", PURCHASE, signature));
	}
}
