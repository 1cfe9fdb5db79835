/*
 * Holds one lexical token: its type code, its text, a numeric value and its start offset in the
 * source. Named types are negative constants. A token is built from a slice of the source, from
 * given text, or as a copy of another token.
 */
package com.galvozo.pyj;

import com.galvozo.pyj.objects.PyNumber;

/**
 * A lexical token. All named types are negative, so they cannot collide with any non-negative type
 * value (a single character's own code).
 */
public class Token {

    public static final int TT_ERROR = -1;
    public static final int TT_EOF = -2;
    public static final int TT_NUM = -3;
    public static final int TT_WORD = -4;
    public static final int TT_EQ = -5;
    public static final int TT_LE = -6;
    public static final int TT_NE = -7;
    public static final int TT_GE = -8;
    public static final int TT_POW = -9;
    public static final int TT_TXT = -10;
    public static final int TT_TAB = -11;
    public static final int TT_FDIV = -12;
    public static final int TT_LSHIFT = -13;
    public static final int TT_RSHIFT = -14;
    public static final int TT_COMPLEX = -15;
    public static final int TT_TXTR = -16;
    public static final int TT_TXTU = -17;
    public static final int TT_TXTRU = -18;

    public final int ttype;
    public final String sval;
    public final PyNumber nval;
    public final int location;

    /**
     * substring throws when start exceeds end or end exceeds the source length: start 2 and end 5
     * on "abcd" throws.
     */
    public Token(int ttype, PyNumber nval, String original, int start, int end) {
        this.ttype = ttype;
        // sval is original[start, end) at location start.
        this.sval = original.substring(start, end);
        this.nval = nval;
        this.location = start;
    }

    /**
     * The text is taken as given, so it need not match any slice of the source at loc.
     */
    public Token(int ttype, PyNumber nval, int loc, String sval) {
        this.ttype = ttype;
        this.sval = sval;
        this.nval = nval;
        this.location = loc;
    }

    public Token(Token that) {
        // Copies keep the source location.
        this(that.ttype, that.nval, that.location, that.sval);
    }

    @Override
    public String toString() {
        return "Token{" +
                "ttype=" + ttype +
                ", sval='" + sval + '\'' +
                ", nval=" + nval +
                ", location=" + location +
                '}';
    }
}
