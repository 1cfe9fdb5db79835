/*
 * Console printing helpers: Object forms join arguments through Strings.join with a space,
 * String-first forms use String.format.
 */
package com.galvozo.macros;

public class Out {
    public static void print(Object...args) {
        System.out.print(Strings.join(" ",args));
    }
    public static void print(String fmt, Object...args) {
        System.out.print(String.format(fmt,args));
    }

    /**
     * A String first argument selects the format overload, so println("a", "b") prints only "a".
     */
    public static void println(Object...args) {
        System.out.println(Strings.join(" ",args));
    }
    public static void println(String fmt, Object...args) {
        System.out.println(String.format(fmt,args));
    }
}
