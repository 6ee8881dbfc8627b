/*
 * Exposes billing and store actions to page JavaScript. Each method only posts a call onto the
 * activity's main-thread handler, so the billing service and WebView are used from the main thread
 * rather than from the thread that delivers JavaScript calls. Results reach the page later through
 * its onMessageReceive callback, keyed by the callbackId passed in.
 */
package jp.co.quadano.nihongonouryokukenteishiken2014;

import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.Arrays;

public class BillingBridge {

	public MainActivity activity;
	
	@JavascriptInterface
	public void canAppPurchase(final String callbackId) {
		// メインスレッドで課金システムを呼び出す
		activity.getHandler().post(new Runnable() {
			@Override
			public void run() {
				activity.checkBillingSupported(callbackId);
			}
		});
	}
	
	@JavascriptInterface
	public void getProducts(String[] products, final String callbackId) {
		
		// The array is copied into an ArrayList before posting, because getProductDetails takes a
		// list.
		ArrayList<String> productList = new ArrayList<String>(Arrays.asList(products));
	
		// メインスレッドで課金システムを呼び出す
		activity.getHandler().post(new Runnable() {
			@Override
			public void run() {
				activity.getProductDetails(productList, callbackId);
			}
		});
	}
	
	@JavascriptInterface
	public void getPurchases(final String callbackId) {
		
		activity.getHandler().post(new Runnable() {
			@Override
			public void run() {
				activity.restorePurchases(callbackId);
			}
		});
	}
	
	@JavascriptInterface
	public void payment(final String productId, final String callbackId) {
		
		activity.getHandler().post(new Runnable() {
			@Override
			public void run() {
				// 1001 becomes the pending request code once the purchase is confirmed, and
				// onActivityResult only handles results carrying that same code.
				final int requestCode = 1001;
                activity.purchaseProduct(productId, requestCode, callbackId);
			}
		});
	}
	
	@JavascriptInterface
	public void showReview() {
		
		activity.getHandler().post(new Runnable() {
			@Override
			public void run() {
				activity.openStorePage();
			}
		});
	}
	
}
