/*
 * Checks a base64 SHA256withRSA signature over the UTF-8 text of an md5 hex string against one
 * embedded public key, and returns false instead of throwing.
 */
package com.welvaren.net;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * 校验配置中 md5 的签名（SHA256withRSA，签名为 base64）
 */
public class SignVerifier {
	/**
	 * Base64 of an X.509-encoded RSA public key, the form X509EncodedKeySpec expects.
	 */
	private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1OLy772SehzMe45VpdikDEXH75UDsTlFj5kUtR/NUT5RRfrb+/eGfVQAUy/PxpqF3D+wtpi72KNvryG6oG+PBavEJ9DB3qRz7c4vtxVYlTLQLiB2aJOc3C8nV/MzIMNP1zIDXO670Mx7GfMs36Jf8a2tyBjj6fIV6zD2tahqSSwCJY3FUhmkY+Aipwc728W0tmXTPhosLKu1aC1YW6UWzvf+2bM/5BAI6aETUyCK/qKedzBX6zqHcdQMAfryU21HJ58Nim4ZedKNQMFwEg6of6T5mPNWsL/cyWLNxPQC5JYAZNA/soelb4HB83QzfKjgACNqTKHpK4Q6gdngsY4TwwIDAQAB";

	public static boolean verify(String md5, String sign) {
		try {
			// The key is decoded again on every call. Any failure, such as null input, malformed
			// base64 or a wrong key format, lands in the catch and gives false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(key);
			verifier.update(md5.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(sign, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}
}
