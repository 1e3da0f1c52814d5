/*
 * Turns a Base64 text key into a PKCS#8 RSA private key with KeyFactory and signs the content's
 * UTF-8 bytes. Bad Base64, a key that is not PKCS#8 RSA, or any other exception is caught and
 * printed, and null is returned, so every caller must check for null. The encoded result uses
 * Base64.DEFAULT, which wraps lines, so it can contain newline characters.
 */
package com.telralor.game.ui.pay;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 用私钥对内容进行 SHA1WithRSA 签名, 返回 Base64 编码的签名, 失败时返回 null.
 */
public class RsaSigner {

    private static final String KEY_ALGORITHM = "RSA";
    private static final String SIGN_ALGORITHM = "SHA1WithRSA";
    
    private static final String CHARSET_UTF8 = "UTF-8";
 
    public static String sign(String content, String privateKey) {
        try {
        	// The key string must hold the Base64 of a DER-encoded PKCS#8 key; a PKCS#1 key is
        	// rejected by generatePrivate and the method ends in the catch block.
        	PKCS8EncodedKeySpec priPKCS8 	= new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)); 
            KeyFactory keyFactory 			= KeyFactory.getInstance(KEY_ALGORITHM);
            PrivateKey priKey 				= keyFactory.generatePrivate(priPKCS8);

            java.security.Signature signature = java.security.Signature.getInstance(SIGN_ALGORITHM);

            signature.initSign(priKey);
            signature.update(content.getBytes(CHARSET_UTF8));

            byte[] signature_raw = signature.sign();
            
            // The signature bytes are encoded with the same DEFAULT flags that are used for
            // decoding the key.
            return new String(Base64.encode(signature_raw, Base64.DEFAULT), CHARSET_UTF8);
			
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
}
