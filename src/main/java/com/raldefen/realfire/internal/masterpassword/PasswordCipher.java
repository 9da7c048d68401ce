/*
 * Encrypts and decrypts with a key bound to a master password. The constructor derives an AES key
 * from the password and salt and prepares one encrypting and one decrypting Cipher, which every
 * later call reuses. The string methods convert through UTF-8 and hex, while the byte methods pass
 * raw arrays. Every failure is thrown as an unchecked exception.
 */
package com.raldefen.realfire.internal.masterpassword;

import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PasswordCipher {
	private Cipher encryptCipher;
	private Cipher decryptCipher;

	public PasswordCipher(String password, String salt) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			// PBKDF2 runs 1024 iterations and yields a 128-bit key. The same password and salt
			// always give the same key, which is what lets a stored ciphertext be decrypted in a
			// later session.
			KeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(), 1024, 128);
			SecretKey tmp = factory.generateSecret(spec);
			SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");

			encryptCipher = Cipher.getInstance("AES");
			decryptCipher = Cipher.getInstance("AES");
			encryptCipher.init(Cipher.ENCRYPT_MODE, secret);
			decryptCipher.init(Cipher.DECRYPT_MODE, secret);
		} catch(Exception ex){
			throw SysEx.handle(ex);
		}
	}
	
	/**
	 * Encrypts and return hex string
	 */
	public String encrypt(String plainText) {
		try {
			byte[] encrypted = encryptCipher.doFinal(plainText.getBytes("UTF-8"));
			return Dtils.bytesToHex(encrypted);
		} catch(Exception ex){
			throw new SystemException(ex.getMessage(), ex);
		}
	} 
	
	public byte[] encryptBytes(byte[] bytes) {
		try {
			return encryptCipher.doFinal(bytes);
		} catch(Exception ex){
			throw new SystemException(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Decrypts the hex string and returns plain text
	 */
	public String decrypt(String encryptedStr) {
		try {
			byte[] encrypted = Dtils.hexToBytes(encryptedStr);
			// The hex input must come from encrypt with the same password and salt. Otherwise
			// doFinal or the hex conversion may throw, which surfaces as SystemException.
			return new String(decryptCipher.doFinal(encrypted), "UTF-8");
		} catch(Exception ex){
			throw new SystemException(ex.getMessage(), ex);
		}
	}

	public byte[] decryptBytes(byte[] bytes) {
		try {
			return decryptCipher.doFinal(bytes);
		} catch(Exception ex){
			throw new SystemException(ex.getMessage(), ex);
		}
	}
}
