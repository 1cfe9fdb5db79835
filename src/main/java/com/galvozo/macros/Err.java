/*
 * Writes to standard error with or without a newline. Calls whose first argument is a String pick
 * the format overloads, so that text is read as a format string.
 */
package com.galvozo.macros;

public class Err {

    public static void print(Object... args) {
        System.err.print(Strings.join(" ", args));
    }

    public static void print(String format, Object... args) {
        System.err.print(String.format(format, args));
    }

    public static void println(Object... args) {
        System.err.println(Strings.join(" ", args));
    }

    public static void println(String format, Object... args) {
        System.err.println(String.format(format, args));
    }
}
