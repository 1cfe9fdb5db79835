/*
 * Decodes percent-encoded URL text as UTF-8. On any failure it logs through Logger and returns the
 * input unchanged.
 */
package com.galvozo.utils;

import java.net.URLDecoder;

public class StringUtils {

    private static final String TAG = "StringUtils";

    public static String unescapeUrl(String input) {
        try {
            return URLDecoder.decode(input, "UTF-8");
        } catch (Throwable throwable) {
            Logger.e(throwable, "");
            return input;
        }
    }

}
