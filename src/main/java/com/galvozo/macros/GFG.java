/*
 * Spells a signed integer string in English words. It splits the magnitude into groups of three
 * digits, names each group with hundreds and adds the group's scale word.
 */
package com.galvozo.macros;

import java.io.PrintWriter;

/**
 * Writes a number, given as its digits with an optional leading '-', in English words:
 * "-1234" gives "minus one thousand two hundred thirty four".
 */
class GFG {

    private static final String[] ONES = {"zero", "one", "two", "three", "four", "five", "six",
            "seven", "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen",
            "sixteen", "seventeen", "eighteen", "nineteen"};
    private static final String[] TENS = {"", "", "twenty", "thirty", "forty", "fifty", "sixty",
            "seventy", "eighty", "ninety"};
    private static final String[] SCALES = {"", " thousand", " million", " billion"};

    static void convert_to_words(char[] num, PrintWriter out) {
        String digits = new String(num);
        boolean negative = digits.startsWith("-");
        long n = Long.parseLong(negative ? digits.substring(1) : digits);
        String words = n == 0 ? ONES[0] : "";
        // Works from the lowest group up, prepending each one: 1000005 gives "five", skips the
        // empty thousands group, then adds "one million", yielding "one million five".
        for (int scale = 0; n > 0; scale++, n /= 1000) {
            if (n % 1000 != 0)
                words = (hundreds((int) (n % 1000)) + SCALES[scale] + " " + words).trim();
        }
        out.print(negative ? "minus " + words : words);
        out.flush();
    }

    private static String hundreds(int n) {
        String words = n >= 100 ? ONES[n / 100] + " hundred " : "";
        n %= 100;
        // From 20 up this gives a tens word plus an optional ones word, so 40 is "forty", while
        // below 20 the ONES table covers it directly and 115 gives "one hundred fifteen".
        if (n >= 20) words += TENS[n / 10] + (n % 10 != 0 ? " " + ONES[n % 10] : "");
        else if (n > 0) words += ONES[n];
        return words.trim();
    }
}
