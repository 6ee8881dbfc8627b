package jp.co.quadano.nihongonouryokukenteishiken2014.billing;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the store's signature of a purchase: an RSA key in X.509 form, and SHA1withRSA over the
 * purchase data.
 */
public class SignatureVerifier {

	/**
	 * True only when the signature matches. Any failure ends in the catch as false, including null
	 * arguments and unreadable Base64.
	 */
	public static boolean verify(String base64PublicKey, String signedData, String base64Signature) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(key);
			// The signature covers the UTF-8 bytes of the text, so another charset would change
			// non-ASCII bytes and fail the check.
			signature.update(signedData.getBytes("UTF-8"));
			return signature.verify(Base64.decode(base64Signature, Base64.DEFAULT));
		} catch (Exception e) {
			// A key or signature that can't be read is refused like a mismatch.
			return false;
		}
	}
}
