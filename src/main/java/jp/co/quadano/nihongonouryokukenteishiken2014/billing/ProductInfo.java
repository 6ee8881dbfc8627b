/*
 * Reads the four display fields of one product from a JSON object string. A key that is missing
 * leaves its field as an empty string, because optString is used, and text that is not a JSON
 * object makes the constructor throw JSONException.
 */
package jp.co.quadano.nihongonouryokukenteishiken2014.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product's details, read from a SKU-detail JSON string as the store sends it in DETAILS_LIST.
 */
public class ProductInfo {

	private final String productId;
	private final String title;
	private final String price;
	private final String description;

	public ProductInfo(String itemType, String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		productId = object.optString("productId");
		title = object.optString("title");
		price = object.optString("price");
		description = object.optString("description");
	}

	public String getProductId() {
		return productId;
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}

	public String getDescription() {
		return description;
	}
}
