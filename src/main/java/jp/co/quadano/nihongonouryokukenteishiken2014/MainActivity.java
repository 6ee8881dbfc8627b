/*
 * Hosts the app as a full-screen WebView over bundled asset pages and connects those pages to
 * audio playback and in-app billing. onCreate binds the billing service, sets up the WebView
 * clients, and registers MediaPlayerBridge as _androidMediaPlayer and BillingBridge as _billing
 * before loading top.html. Billing requests arrive from the bridge on the main handler and call
 * the bound IInAppBillingService. Their answers go back to the page by loading
 * javascript:window.onMessageReceive(callbackId, isError, payload). A purchase spans two steps:
 * confirming the dialog records the request code, callback id and product id in the pending
 * fields, and onActivityResult reads them back to verify and report the result.
 */
package jp.co.quadano.nihongonouryokukenteishiken2014;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.android.vending.billing.IInAppBillingService;

import jp.co.quadano.minnnanonihongosyokyuu1choukakutasuku25.R;
import jp.co.quadano.nihongonouryokukenteishiken2014.billing.ProductInfo;
import jp.co.quadano.nihongonouryokukenteishiken2014.billing.PurchaseData;
import jp.co.quadano.nihongonouryokukenteishiken2014.billing.SignatureVerifier;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	private WebView webView;
	private MediaPlayerBridge mediaBridge;
	private BillingBridge billingBridge;
	
	/**
	 * Created when the activity is constructed, so runnables posted by the bridges run on the main
	 * looper.
	 */
	private Handler mainHandler = new Handler();
	/**
	 * Set by serviceConnection when the bind completes, and reset to null when the service
	 * disconnects.
	 */
	IInAppBillingService billingService;
	
	/**
	 * The pending fields hold only one purchase at a time; a newer confirmation overwrites them
	 * before its result arrives. pendingRequestCode stays 0 until the first confirmation.
	 */
	int pendingRequestCode;
	private String pendingCallbackId;
	private String pendingProductId;

	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setTheme(R.style.AppTheme);
		setContentView(R.layout.activity_main);

		// init billing client
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Binding is asynchronous, so billingService is still null when onCreate returns and is
		// filled in later by onServiceConnected.
		this.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		    WebView.setWebContentsDebuggingEnabled(true);
		}
		
		// フルスクリーン
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getActionBar().hide();

		webView = findViewById(R.id.webView);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);

        // Enable HTML5 features
        webView.getSettings().setDomStorageEnabled(true);

		webView.setWebChromeClient(new WebChromeClient() {
		
		    @Override
		    public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
		        // The alert is confirmed at once without showing anything, so the page's alert
		        // call returns immediately.
		        result.confirm();
		        return false;
		    }
		});
		
		// The request handler extends ExternalLinkClient, so links keep its handling too.
		webView.setWebViewClient(new ExternalLinkClient() {
			@Override
			public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				Pattern p = Pattern.compile("^http://");
				Matcher m = p.matcher(url);
				if(m.find()) {
					Uri linkUri = Uri.parse(url);
					// ブラウザの呼び出し
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, linkUri);
					startActivity(browserIntent);
					
					view.loadUrl("file:///android_asset/www/player.html");
					return null;
				}
				
				// API 14-15: rebuild the page path from the query value
				int buildVersion = Build.VERSION.SDK_INT;
				if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= buildVersion
						&& buildVersion <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					int questionIndex = url.indexOf('?');
					// A '?' is needed after index 0; without one the request is left unchanged.
					if (questionIndex > 0) {
						String parameters = url.substring(questionIndex + 1, url.length());
						String[] pairs = parameters.split("=");
						String path = url.substring(0,  questionIndex);
						Pattern htmlFileName = Pattern.compile("(.+)\\.html");
						Matcher matcher = htmlFileName.matcher(path);
						StringBuilder resultPath = new StringBuilder();
						if (matcher.find()) {
							resultPath.append(matcher.group(1))
								.append(pairs[1])
								.append(".html");
						} else {
							resultPath.append(path);
						}
						
						view.loadUrl(resultPath.toString());
						
					}
				}

				// Returning null lets the WebView load the request itself.
				return null;
			}
		});
	
		// メディアプレイヤーのブリッジ設定
		mediaBridge = new MediaPlayerBridge();
		mediaBridge.activity = this;
		// The page reaches this object as window._androidMediaPlayer; the bridge needs activity
		// set first to open assets and advance pages.
		webView.addJavascriptInterface(mediaBridge, "_androidMediaPlayer");
		
		// 課金システムのブリッジ設定
		billingBridge = new BillingBridge();
		billingBridge.activity = this;
		webView.addJavascriptInterface(billingBridge, "_billing");

		// Loaded only after both bridges are registered, so the first page can already call them.
		webView.loadUrl("file:///android_asset/www/top.html");
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		webView.stopLoading();
		webView.setWebChromeClient(null);
		// The clients are detached before destroy, which comes after loading is stopped.
		webView.setWebViewClient(null);
		webView.destroy();

		// A null billingService means the connection never completed or was lost, and unbinding is
		// skipped.
		if (billingService != null) {
			unbindService(serviceConnection);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// activityが中断された場合、オーディオは停止
		mediaBridge.stop();
		if (mediaBridge.isPlaying()) {
			// Triggers the page's next button when the player still reports playing after stop.
			clickNextButton();
		}
		
	}

	private class ExternalLinkClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Anything outside the bundled asset tree opens externally; returning true keeps the
			// WebView from loading it, while false lets asset pages load in place.
			if(!url.startsWith("file:///android_asset/")){
				//リンクがファイルURI以外であれば外部ブラウザで開く
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				return true;
			}else{
				//ファイルURIであれば通常通り内部でロード
				return false;
			}
		}
	}

	// ###################################################################
	// 課金システム
	// ###################################################################
	
	ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			billingService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			billingService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	// public key
	private String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiHewniFQGwPPlZWFJZQ1o082wTF1GES1tgWapvmxFpc2j+wLLw3Kct2f6l8F6GIy8+z50q2NncEvaPlTAQ2VjMLv8EDL4y38aNJzgDibOlayBqV9tjw2AurFOl69+GAbq9SsWB4PLQxgG+TlUiSKd56h+TAafI3QCbKtyP8MMERtpzSNg+SfQ8IJONSSD4zrlLRdnOgsf8Vdbumice4oOs7H4UfvFktlhoL5HqBsXdrNnGg/6j/9BTQw3+xcbbFzDmCTG9/l3zFZVzNGcFz1VV84tudazW6paa/2fIA1CIicQtX2/OWsULlrapZeoZMPIxbPg4idkF/Z/UeJ+Bzi+wIDAQAB";

    /**
     * Builds a titled message dialog with a single OK button; callers decide when to show it.
     */
    private AlertDialog.Builder buildMessageDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        return builder;
    }

	/**
	 * Lets the bridges post work onto the main thread.
	 */
	protected Handler getHandler() {
		return mainHandler;
	}

	/**
	 * Returns the raw SKU detail JSON strings. The response code is not checked, so the list can be
	 * null on failure.
	 */
	private ArrayList<String> querySkuDetails(ArrayList<String> skuList) throws RemoteException {
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		// Uses billing API version 3 and the "inapp" item type, the same as every other billing
		// call in this class.
		Bundle skuDetailsBundle = billingService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
		return skuDetailsBundle.getStringArrayList("DETAILS_LIST");
	}
	
	private static boolean isNetworkConnected (Context context) {
	    ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
	    // No active network at all counts as not connected.
	    if (mNetworkInfo != null) {
	        return mNetworkInfo.isConnected();
	    }
	    return false;
	}
	
	private AlertDialog.Builder buildNetworkErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("ネットワーク");
		builder.setMessage("接続が切れています\r\n接続を確認してください");
		builder.setPositiveButton("OK", null);
		return builder;
	}
	
	private AlertDialog.Builder buildPurchaseCompleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("コンテンツの購入");
		builder.setMessage("完了しました。");
		builder.setPositiveButton("OK", null);
		return builder;
	}

	// 課金の復元
	public void restorePurchases(String callbackId) {
		
		// When offline only the dialog is shown, and the page's callback is never called.
		if (!MainActivity.isNetworkConnected(MainActivity.this)) {
			AlertDialog.Builder builder = this.buildNetworkErrorDialog();
            builder.show();
			return;
		}
		
		
		ArrayList<String> ownedSkus = new ArrayList<String>();
		ArrayList<String> purchaseDataList = new ArrayList<String>();
		ArrayList<String> signatureList = new ArrayList<String>();
		ArrayList<String> obtainedPurchaseList = new ArrayList<String>();
		Bundle ownedItems;
		 try {
			 ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
			 
			 int response = ownedItems.getInt("RESPONSE_CODE");
			 // 0 is the success response; any other code reports a failure to the page.
			 if (0 == response) {

			      ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			      purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			      signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			      
			      // The three lists are parallel by index. Only entries whose signature verifies
			      // against publicKey are kept.
			      for (int i = 0; i < purchaseDataList.size(); ++i) {
			    	  String purchaseData = purchaseDataList.get(i);
					  String signature = signatureList.get(i);
					  String sku = ownedSkus.get(i);
					  boolean verified = SignatureVerifier.verify(publicKey, purchaseData, signature);
					  
					   // 購入したproductidの署名認証
					  boolean verifyResult = SignatureVerifier.verify(publicKey, purchaseData, signature);
					  if (verifyResult) {
						  obtainedPurchaseList.add(purchaseData);
					  }
			      }
			      
			 } else {
				 // Error form of the callback: the second argument true marks failure and the
				 // third carries the message.
				 webView.loadUrl("javascript:window.onMessageReceive('" + callbackId + "', true, 'リストの取得に失敗しました')");

				 AlertDialog.Builder builder = buildMessageDialog("", "リストの取得に失敗しました");
				 builder.show();
				 return;
			 }
		 	 
		} catch (RemoteException e) {
			e.printStackTrace();
			webView.loadUrl("javascript:window.onMessageReceive('" + callbackId + "', true, 'リストの取得に失敗しました')");

			AlertDialog.Builder builder = buildMessageDialog("", "リストの取得に失敗しました");
			builder.show();
			return;
		}
		
		// 結果をjsonへ
		StringBuilder purchasedSkusJson = new StringBuilder();
		purchasedSkusJson.append("[");
		for (int i = 0; i < obtainedPurchaseList.size(); ++i) {
			String purchaseDataString = obtainedPurchaseList.get(i);
			
			purchasedSkusJson.append("\"");
			try {
				PurchaseData purchase = new PurchaseData("inapp", purchaseDataString, "");
				purchasedSkusJson.append(purchase.toJson());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			purchasedSkusJson.append("\"");
			
			if (i < obtainedPurchaseList.size() - 1) {
				purchasedSkusJson.append(",");
			}
		}
		purchasedSkusJson.append("]");
		// The array is passed inside single quotes, so the page receives it as a string rather
		// than an array.
		webView.loadUrl("javascript:window.onMessageReceive('" + callbackId + "', false, '" + purchasedSkusJson.toString() + "')");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("課金情報の復元");
		builder.setMessage("購入済みのコンテンツを復元しました。");
		builder.setPositiveButton("OK", null);
		builder.show();

	}

	// 購入確認
	public void purchaseProduct(String productId, int requestCode, String callbackId) {
		
		// Offline, the purchase stops with a dialog only, and the page gets no callback.
		if (!MainActivity.isNetworkConnected(MainActivity.this)) {
			this.buildNetworkErrorDialog().show();
			return;
		}
		
		ArrayList<String> skuList = new ArrayList<String>();
		ArrayList<String> skuDetails;
		// Details are fetched for this single id so the confirmation can show its title and price.
		skuList.add(productId);
		final ProductInfo productDetails;

		try {
			skuDetails = querySkuDetails(skuList);
		} catch (RemoteException e1) {
			e1.printStackTrace();

			webView.loadUrl("javascript:window.onMessageReceive('" + callbackId + "', true, 'リストの取得に失敗しました')");

			AlertDialog.Builder builder = buildMessageDialog("", "リストの取得に失敗しました");
			builder.show();
			return;
		}

		try {
			// Only the first returned detail is used. The list is empty for an id the store
			// doesn't know, which is reported as a failed list.
			productDetails = new ProductInfo("inapp", skuDetails.get(0));
		} catch (JSONException | IndexOutOfBoundsException e) {
			e.printStackTrace();

			webView.loadUrl("javascript:window.onMessageReceive('" + callbackId + "', true, 'リストの取得に失敗しました')");

			AlertDialog.Builder builder = buildMessageDialog("", "リストの取得に失敗しました");
			builder.show();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("コンテンツの購入");
		// The prompt joins the store title and formatted price, for example
		// "<title>を<price>購入しますか".
		builder.setMessage(productDetails.getTitle() + "を" + productDetails.getPrice() + "購入しますか");
		builder.setPositiveButton("購入する", new AlertDialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				try {
					// The pending fields are set before getBuyIntent, because onActivityResult
					// reads them even when it is called directly below.
					pendingRequestCode = requestCode;
					pendingCallbackId = callbackId;
					pendingProductId = productId;
					Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), productId, "inapp", "you need write this developerPayload");
					
					int response = getResponseCode(buyIntentBundle);
					
					
					// A nonzero code skips the store UI and goes straight to onActivityResult as
					// the result code; 7 (already owned) therefore reaches the owned-item branch
					// there.
					if (response != 0) {
						onActivityResult(requestCode, response, new Intent());
						return;
					}
					
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					// The store's purchase screen returns to onActivityResult with this
					// requestCode.
					startIntentSenderForResult(pendingIntent.getIntentSender(),
                        requestCode, new Intent(),
                        0, 0, 0);
					
				} catch (RemoteException e) {
					// On either exception the method returns without calling the page back.
					e.printStackTrace();
					return;
				} catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
					return;
				}

			}

		});
		// Cancelling closes the dialog without calling the page back.
		builder.setNegativeButton("キャンセル", null);
		builder.show();
	}

	// 課金情報の取得
	public void getProductDetails(ArrayList<String> productsList, final String callbackId) {
		// Offline, only the dialog is shown and the callback is not called.
		if (!MainActivity.isNetworkConnected(MainActivity.this)) {
			this.buildNetworkErrorDialog().show();
			return;
		}
		
		ArrayList<String> skuDetails;
		try {
			skuDetails = querySkuDetails(productsList);
		} catch (RemoteException e1) {
			e1.printStackTrace();

			webView.loadUrl("javascript:window.onMessageReceive('" + callbackId + "', true, 'リストの取得に失敗しました')");

			AlertDialog.Builder builder = buildMessageDialog("", "リストの取得に失敗しました");
			builder.show();
			return;
		}
		
		// プロダクトの詳細をjsonへ
		StringBuilder productDetailJson = new StringBuilder();

		// Builds a JavaScript array literal with unquoted keys, for example [{productId: "a",
		// name: "…", price: "…", description: "…"}]. A detail that fails to parse adds no object.
		productDetailJson.append("[");
		for (int i = 0; i < skuDetails.size(); ++i) {
			try {
				ProductInfo productDetails = new ProductInfo("inapp", skuDetails.get(i));
				productDetailJson.append("{");
				productDetailJson.append("productId: \"").append(productDetails.getProductId()).append("\",");
				productDetailJson.append("name: \"").append(productDetails.getTitle()).append("\",");
				productDetailJson.append("price: \"").append(productDetails.getPrice()).append("\",");
				productDetailJson.append("description: \"").append(productDetails.getDescription()).append("\"");
				productDetailJson.append("}");

			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (i < skuDetails.size() - 1) {
				productDetailJson.append(",");
			}
		}
		productDetailJson.append("]");

		// Unlike the other callbacks, the payload is inserted without quotes, so the page
		// evaluates it as an array of objects.
		webView.loadUrl("javascript:window.onMessageReceive('" + callbackId + "', false, " + productDetailJson.toString() + ")");
	}
	
	/**
	 * A missing RESPONSE_CODE counts as 0 (success), and a Long is narrowed to int. Any other type
	 * throws a RuntimeException.
	 */
	public int getResponseCode(Bundle bundle)
	{
	    Object response = bundle.get("RESPONSE_CODE");
	    if (response == null) {
	        return 0;
	    } else if (response instanceof Integer) {
	        return ((Integer)response).intValue();
	    } else if (response instanceof Long) {
	        return (int)((Long)response).longValue();
	    } else {
	        throw new RuntimeException("Unexpected type for bundle response code: " + response.getClass().getName());
	    }
	}

	/**
	 * A purchase result counts only when the intent carries both the purchase data and its
	 * signature and the signature verifies against publicKey.
	 */
	private boolean isVerifiedPurchase(Intent data) {
		if (data == null) {
			return false;
		}
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (purchaseData == null || signature == null) {
			return false;
		}
		return SignatureVerifier.verify(publicKey, purchaseData, signature);
	}

	/**
	 * Queries the owned items again and returns true only if some entry both verifies and has a
	 * productId equal to productId. Unsigned, unverifiable or unparsable entries are skipped.
	 */
	private boolean isOwnedAndVerified(String productId) {
		if (billingService == null || productId == null) {
			return false;
		}
		try {
			Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
			if (getResponseCode(ownedItems) != 0) {
				return false;
			}
			ArrayList<String> dataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> sigList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (dataList == null || sigList == null) {
				return false;
			}
			// Only indices present in both lists are checked when their lengths differ.
			int count = Math.min(dataList.size(), sigList.size());
			for (int i = 0; i < count; ++i) {
				String purchaseData = dataList.get(i);
				String signature = sigList.get(i);
				if (purchaseData == null || signature == null) {
					continue;
				}
				if (!SignatureVerifier.verify(publicKey, purchaseData, signature)) {
					continue;
				}
				try {
					if (productId.equals(new JSONObject(purchaseData).optString("productId"))) {
						return true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void openStorePage() {
		// Opens this app's own store listing, built from the package name.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
	}

	public void checkBillingSupported(String callbackId) {
		try {
		
			int result = billingService.isBillingSupported(3, this.getPackageName(), "inapp");
			// Payload false means billing is not supported; true in the second argument is
			// reserved for a failed service call.
			if (result != 0) {
				webView.loadUrl("javascript:window.onMessageReceive('" + callbackId + "', false, false)");
			} else {
				webView.loadUrl("javascript:window.onMessageReceive('" + callbackId + "', false, true)");
			}
			
		} catch (android.os.RemoteException e) {
			e.printStackTrace();
			webView.loadUrl("javascript:window.onMessageReceive('" + callbackId + "', true, false)");
		} 
	}
	
	// ###################################################################
	// コントロール
	// ###################################################################

	// 次へボタンの呼び出し
	public void clickNextButton() {
	  	// Runs jQuery in the page to click the element with id next; MediaPlayerBridge also calls
	  	// this when a track finishes.
	  	webView.loadUrl("javascript:$('#next').trigger('click');");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with any other request code are ignored.
		if (requestCode == pendingRequestCode) {
			AlertDialog.Builder builder;
			// Success requires RESULT_OK and a verified signature on the returned data; the page
			// then gets an empty, non-error payload.
			if (resultCode == Activity.RESULT_OK && isVerifiedPurchase(data)) {
				webView.loadUrl("javascript:window.onMessageReceive('" + pendingCallbackId + "', false, '')");

				builder = buildPurchaseCompleteDialog();
						
			} else if(resultCode == 7 && isOwnedAndVerified(pendingProductId)){
				// 7: item already owned
				builder = new AlertDialog.Builder(this);
				builder.setTitle("コンテンツの購入");
				builder.setMessage("このアイテムは購入済みです。\r\n無料で再入手しますか？");
				builder.setPositiveButton("OK", new AlertDialog.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						webView.loadUrl("javascript:window.onMessageReceive('" + pendingCallbackId + "', false, '')");
						buildPurchaseCompleteDialog().show();
					}
				});
				builder.setNegativeButton("キャンセル", null);
			} else {
				// All other outcomes report an error to the page, including user cancellation and
				// an unverified result.
				webView.loadUrl("javascript:window.onMessageReceive('" + pendingCallbackId + "', true, '')");
				builder = new AlertDialog.Builder(this);
				builder.setTitle("コンテンツの購入");
				builder.setMessage("購入が失敗しました");
			}
			
			builder.show();
	
		}
	}
}
