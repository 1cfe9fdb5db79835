package com.galvozo.macros.util.internal;

/**
 * Base64 in the standard alphabet with padding, handed on to java.util.Base64. The callers pass
 * 0 as flags (the default). Bad input throws IllegalArgumentException.
 */
public class Base64 {

	public static String encodeToString(byte[] input, int flags) {
		return java.util.Base64.getEncoder().encodeToString(input);
	}

	public static byte[] decode(String str, int flags) {
		return java.util.Base64.getDecoder().decode(str);
	}

}
