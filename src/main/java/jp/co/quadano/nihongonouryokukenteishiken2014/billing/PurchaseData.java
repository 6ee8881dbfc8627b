package jp.co.quadano.nihongonouryokukenteishiken2014.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, as the store sends it in INAPP_PURCHASE_DATA.
 */
public class PurchaseData {

	private final String json;

	/**
	 * The text is kept as given rather than re-serialized, so toJson returns it byte for byte.
	 */
	public PurchaseData(String itemType, String json, String signature) throws JSONException {
		// Throws on text that is not a JSON object.
		new JSONObject(json);
		this.json = json;
	}

	public String toJson() {
		return json;
	}
}
