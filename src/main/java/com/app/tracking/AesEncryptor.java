/*
 * Encrypts a tracking query with AES/CBC/PKCS5Padding, using the key last stored in AdIdStore and
 * the shared iv array, and returns the result as Base64 text.
 */
package com.app.tracking;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryptor {
    public static byte[] iv = new byte[16];
    private static String key = "";

    /**
     * AES/CBC로 암호화한 뒤 Base64 문자열로 반환. 실패 시 빈 문자열.
     */
    public static String encrypt(String str){
		try {
			// Read on every call, so a key stored after startup is used. AES needs the key's UTF-8
			// bytes to number 16, 24 or 32. Any other length, or a null key, throws and the method
			// returns "".
			key = AdIdStore.getAesKey();
			byte[] textBytes = str.getBytes("UTF-8");
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
		    SecretKeySpec newKey = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
		    
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	        cipher.init(Cipher.ENCRYPT_MODE, newKey, ivSpec);
			// Base64.DEFAULT inserts line breaks, which RequestTask strips.
			return Base64.encodeToString(cipher.doFinal(textBytes), Base64.DEFAULT);
		}catch (Exception e){
			return "";
		}
		
    }
}
