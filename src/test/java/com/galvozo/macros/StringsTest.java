/*
 * Checks Strings' Python-style text operations, its round trips through encode, encrypt and
 * compress, and its error results: null for a wrong key and an exception for bad Base64.
 */
package com.galvozo.macros;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StringsTest {

    @Test
    public void pythonStyleOperationsAndRoundTrips() throws Exception {
        assertEquals("Hello World", Strings.title("hello world"));
        // Width 6 minus 2 characters leaves 4 fill characters, split two on each side.
        assertEquals("**hi**", Strings.center("hi", 6, "*"));
        // The count limits the number of parts: 2 gives "a" and "b,c". rsplit splits from the
        // right, and 0 means no limit.
        assertArrayEquals(new String[]{"a", "b,c"}, Strings.split("a,b,c", ",", 2));
        assertArrayEquals(new String[]{"a,b", "c"}, Strings.rsplit("a,b,c", ",", 2));
        assertArrayEquals(new String[]{"a", "b", "c"}, Strings.rsplit("a, b, c", ", ", 0));
        // A null character set strips whitespace.
        assertEquals("x", Strings.strip("  x  ", null));
        String s = "héllo wörld";
        assertEquals(s, Strings.decode(Strings.encode(s)));
        assertEquals(s, Strings.decrypt(Strings.encrypt(s, "key"), "key"));
        assertEquals(s, Strings.extract(Strings.compress(s)));
        assertEquals(s, Strings.extract64(Strings.compress64(s)));
        assertEquals("5eb63bbbe01eeed093cb22bb8f5acdc3", Strings.checksumMD5("hello world"));
        assertEquals("one thousand two hundred thirty four", Strings.toWords(1234));
        // The empty thousands group is skipped, so -2000015 reads "minus two million fifteen".
        assertEquals("minus two million fifteen", Strings.toWords(-2000015));
        assertEquals("zero", Strings.toWords(0));
    }

    @Test
    public void sameTextEncryptsDifferentlyAndArraysPrint() {
        String a = Strings.encrypt("hello world", "key"), b = Strings.encrypt("hello world", "key");
        // Encrypting the same text twice gives different output, yet each decrypts with the key.
        assertNotEquals(a, b);
        assertEquals("hello world", Strings.decrypt(b, "key"));
        assertEquals("[1, 2]", Strings.toString(new int[]{1, 2}));
        assertEquals("[a, null]", Strings.toString(new Object[]{"a", null}));
    }

    @Test
    public void wrongKeyGivesNull() {
        // A wrong key gives null here instead of the exception that Files.decrypt throws.
        assertNull(Strings.decrypt(Strings.encrypt("hello world", "secret"), "other"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void badBase64Throws() {
        Strings.decode("not base64!");
    }
}
