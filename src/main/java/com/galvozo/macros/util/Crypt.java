/*
 * Encrypts and decrypts bytes, strings and streams with AES in CBC mode, under a key derived from
 * a passphrase. Every encrypt form emits the random head followed by the ciphertext. Every decrypt
 * form reads that head back to rebuild the same key and IV. The String forms add UTF-8 and Base64
 * conversion, and the stream forms push data through the cipher in chunks.
 */
package com.galvozo.macros.util;

import com.galvozo.macros.util.internal.Base64;
import com.galvozo.macros.util.internal.Charsets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypt {

	// Every output starts with a head of a random 16-byte salt and a random 16-byte IV, so the same
	// data encrypts differently each time. The key comes from the passphrase and the salt by PBKDF2.
	private static final int HEAD = 32;
	private static final SecureRandom random = new SecureRandom();

	private static byte[] head() {
		byte[] head = new byte[HEAD];
		random.nextBytes(head);
		return head;
	}

	/**
	 * The salt is head[0..16) and the IV is head[16..32). The 65536-round PBKDF2 run happens on
	 * every call, so each encrypt or decrypt pays that cost once.
	 */
	private static Cipher cipher(String key, int mode, byte[] head) throws IOException {
		try {
			PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), Arrays.copyOf(head, 16), 65536, 256);
			byte[] bkey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			SecretKeySpec skey = new SecretKeySpec(bkey, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, skey, new IvParameterSpec(head, 16, 16));
			return cipher;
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
			byte[] head = head();
			byte[] body = cipher(key, Cipher.ENCRYPT_MODE, head).doFinal(data);
			// Example: 5 bytes of data pad to one 16-byte block, so the output is 32 + 16 = 48
			// bytes, head first.
			byte[] out = Arrays.copyOf(head, HEAD + body.length);
			System.arraycopy(body, 0, out, HEAD, body.length);
			return out;
		}
		catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	public static byte[] decrypt(String key, byte[] data) throws IOException {
		try {
			if(data.length < HEAD)
				throw new IOException("Data too short");
			// A wrong passphrase or an altered body usually fails the padding check and surfaces
			// as a wrapped GeneralSecurityException.
			return cipher(key, Cipher.DECRYPT_MODE, Arrays.copyOf(data, HEAD)).doFinal(data, HEAD, data.length - HEAD);
		}
		catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/**
	 * The streams are neither flushed nor closed here; the caller owns them.
	 */
	public static void encrypt(String key, InputStream is, OutputStream os) throws IOException {
		byte[] head = head();
		os.write(head);
		write(is, os, cipher(key, Cipher.ENCRYPT_MODE, head));
	}

	public static void decrypt(String key, InputStream is, OutputStream os) throws IOException {
		byte[] head = new byte[HEAD];
		// readNBytes keeps reading until it has 32 bytes or the stream ends, so a short count
		// means the input ended inside the head.
		if(is.readNBytes(head, 0, HEAD) < HEAD)
			throw new IOException("Data too short");
		write(is, os, cipher(key, Cipher.DECRYPT_MODE, head));
	}

	private static void write(InputStream is, OutputStream os, Cipher cipher) throws IOException {
		try {
			byte[] buffer = new byte[64];
			int len = 0;
			while(-1 != (len = is.read(buffer))) {
				// update may return null or nothing while less than a block is buffered. doFinal
				// then writes the last padded block when encrypting, or strips the padding when
				// decrypting.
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
