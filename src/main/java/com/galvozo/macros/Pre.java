package com.galvozo.macros;

public class Pre {

    /**
     * Puts each argument, in order, in place of each %s. Extra arguments are dropped and a %s
     * without an argument stays as it is; never throws.
     */
    public static String format(String fmt, Object... args) {
        if (fmt == null || args == null || args.length == 0) return fmt;
        StringBuilder sb = new StringBuilder();
        int from = 0, arg = 0, at;
        while (arg < args.length && (at = fmt.indexOf("%s", from)) != -1) {
            sb.append(fmt, from, at).append(args[arg++]);
            from = at + 2;
        }
        return sb.append(fmt.substring(from)).toString();
    }
}
