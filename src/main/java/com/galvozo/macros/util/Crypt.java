package com.galvozo.macros.util;

import com.galvozo.macros.util.internal.Base64;
import com.galvozo.macros.util.internal.Charsets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypt {

	private static final byte[] ivs = new byte[] {1, 2, 1, 3, 1, 1, 4, 1, 1, 1, 5, 1, 1, 1, 1, 6};

	private static Cipher cipher(String key, int mode) throws IOException {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] bytes = key.getBytes(Charsets.UTF_8);
			md.update(bytes, 0, bytes.length);
			byte[] bkey = md.digest();
			SecretKeySpec skey = new SecretKeySpec(bkey, "AES");
			Cipher encrypt = Cipher.getInstance("AES/CBC/PKCS5Padding");
			encrypt.init(mode, skey, new IvParameterSpec(ivs));
			return encrypt;
		}
		catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	public static String encrypt(String key, String data) throws IOException {
		return Base64.encodeToString(encrypt(key, data.getBytes(Charsets.UTF_8)), 0);
	}

	public static String decrypt(String key, String data) throws IOException {
		return new String(decrypt(key, Base64.decode(data, 0)), Charsets.UTF_8);
	}

	public static byte[] encrypt(String key, byte[] data) throws IOException {
		try {
			return cipher(key, Cipher.ENCRYPT_MODE).doFinal(data);
		}
		catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	public static byte[] decrypt(String key, byte[] data) throws IOException {
		try {
			return cipher(key, Cipher.DECRYPT_MODE).doFinal(data);
		}
		catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	public static void encrypt(String key, InputStream is, OutputStream os) throws IOException {
		write(is, os, cipher(key, Cipher.ENCRYPT_MODE));
	}

	public static void decrypt(String key, InputStream is, OutputStream os) throws IOException {
		write(is, os, cipher(key, Cipher.DECRYPT_MODE));
	}

	private static void write(InputStream is, OutputStream os, Cipher cipher) throws IOException {
		try {
			byte[] buffer = new byte[64];
			int len = 0;
			while(-1 != (len = is.read(buffer))) {
				byte[] b = cipher.update(buffer, 0, len);
				if(b != null)
					os.write(b);
			}
			byte[] b = cipher.doFinal();
			if(b != null)
				os.write(b);
		}
		catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

}
