/*
 * Splits one line of script text into Tokens: operators, words, numbers, quoted strings, backtick
 * element selectors, leading tabs and ';', with '#' comments skipped. The constructor drives
 * scanToken across the text, and each scan helper returns the index after what it consumed. par
 * and sttype record an unclosed quote and its string prefix, so the next line can be scanned as
 * its continuation. Readers move index with nextToken, and lookNextToken, till and getRemaining
 * peek ahead or take runs of tokens.
 */
package com.galvozo.scraper;

import com.galvozo.scraper.errors.SyntaxError;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The whole line is scanned in the constructor. index is a cursor starting at -1, and reads past
 * the end give a new end token (TT_EOF).
 */
public class Scanner {
    /**
     * Quote kind left open at the end of the line: 0 none, 1 single quote or backtick, 2 double, 3
     * triple. The three-argument constructor takes it from the previous line to scan the next one
     * as a continuation.
     */
    public int par = 0;
    /**
     * Set once a ';' is scanned and never cleared here.
     */
    public boolean more = false;
    /**
     * Every token of the line in order; index points into this list.
     */
    public Vector<Token> v = new Vector<>();
    public int index = -1;
    /**
     * Type for the next string token: TT_TXT plain, TT_TXTR r, TT_TXTU u, TT_TXTRU ru or ur. It is
     * reset to TT_TXT when a quote closes.
     */
    public int sttype = Token.TT_TXT;

    // quote kind that closed the one left open from the previous line: 1 single quote or backtick,
    // 2 double, 3 triple
    private int pare = 0;
    /**
     * Text being scanned. The end tokens are built from it and its length, and a continued line
     * has its trailing backslash removed.
     */
    public String s;

    public Scanner() {
        s = "";
        v = new Vector<>();
        index = -1;
    }

    public Scanner(final String string) {
        this(string, 0, Token.TT_TXT);
    }

    /**
     * Copies the text, token list, par and sttype, but not pare or more. The cursor restarts at -1
     * and the Vector is new, though both lists hold the same Token objects.
     */
    public Scanner(Scanner sc) {
        this.s = sc.s;
        v = new Vector<>(sc.v);
        index = -1;
        this.par = sc.par;
        this.sttype = sc.sttype;
    }

    /**
     * Scans the whole text first, then checks the quote carried in. The parameter par shadows the
     * field here: the check below compares the kind open before this line with pare, the kind this
     * line closed.
     */
    public Scanner(String string, int par, int sttype) {
        this.par = par;
        this.s = string;
        this.sttype = sttype;
        // A SyntaxError from scanning is held back so that the open-quote check below can replace
        // it.
        SyntaxError e = null;
        int i = 0;
        try {
            do {
                // String scanners may return an index past the end, and that also ends this loop.
                i = scanToken(i);
            } while (i < s.length());
        } catch (SyntaxError ex) {
            e = ex;
        }
        // If the line did not close the quote carried in, the whole line becomes one string token.
        // A single or double quote needs a trailing backslash, which is dropped, while a triple
        // quote runs on without one. With par 2, the line abc\ gives one token for abc, and par
        // stays 2.
        if (par != 0 && pare != par) {
            this.par = par;
            v.clear();
            if (par != 3) {
                if (!s.endsWith("\\")) {
                    System.err.println("error");
                    throw new SyntaxError(i, par == 1 ? "'" : "\"");
                }
                s = s.substring(0, s.length() - 1);
            }
            Token t = new Token(sttype, null, s, 0, s.length());
            v.add(t);
        } else if (e != null) {
            throw e;
        }
    }

    /**
     * Wraps tokens that already exist without scanning; s is empty.
     */
    public Scanner(List<Token> tokens) {
        s = "";
        v = new Vector<>(tokens);
        index = -1;
    }

    public boolean isEmpty() {
        return v.size() == 0;
    }

    public boolean atStart() {
        return index <= 0;
    }

    /**
     * True once the cursor has passed the last token; getCurrentToken then returns a new end
     * token.
     */
    public boolean atEnd() {
        return v.size() <= index;
    }

    /**
     * An empty list gives an end token, so scanToken and comCheck can test its ttype without a
     * size check.
     */
    public Token getLast() {
        if (isEmpty()) {
            return new Token(Token.TT_EOF, null, s.length(), s);
        }
        return v.get(v.size() - 1);
    }

    public Token getFirst() {
        if (isEmpty()) {
            return new Token(Token.TT_EOF, null, s.length(), s);
        }
        return v.get(0);
    }

    /**
     * The cursor moves first, so from -1 the first call gives token 0. Calling getCurrentToken
     * before any nextToken reads index -1, which elementAt rejects with an exception.
     */
    public Token nextToken() {
        index++;
        return getCurrentToken();
    }

    /**
     * Peeks at the token after the current one without moving; when there is none, an end token is
     * returned.
     */
    public Token lookNextToken() {
        try {
            return v.elementAt(index + 1);
        } catch (Exception e) {
            return new Token(Token.TT_EOF, null, s.length(), s);
        }
    }

    /**
     * Returns the current token and all after it as a view backed by v, and parks the cursor on
     * the last token so the next nextToken gives the end token. index must be at least 0.
     */
    public List<Token> getRemaining() {
        List<Token> l = v.subList(index, v.size());
        index = v.size() - 1;
        return l;
    }

    public int size() {
        return v.size();
    }

    public Token remove(final int index) {
        return v.remove(index);
    }

    public Token get(final int index) {
        return v.elementAt(index);
    }

    /**
     * Collects tokens from the current one up to, but not including, the first token of type c,
     * and leaves the cursor just before it. With a , b ) and the cursor on a, till(')') gives [a,
     * ',', b], and nextToken then gives ')'. Without a match the cursor ends at size() and a
     * SyntaxError naming c is thrown.
     */
    public List<Token> till(final int c) {
        List<Token> v2 = new ArrayList<>();
        boolean success = false;
        while (index < v.size()) {
            final Token t = v.elementAt(index);
            if (t.ttype == c) {
                index--;
                success = true;
                break;
            } else {
                v2.add(t);
            }
            index++;
        }
        if (!success) {
            throw new SyntaxError(index, String.valueOf((char) c));
        }
        return v2;
    }

    public Token getCurrentToken() {
        if (this.atEnd()) {
            return new Token(Token.TT_EOF, null, s.length(), s);
        }
        return v.elementAt(index);
    }

    /**
     * Skips whitespace, scans one token at i and returns the index after it. Operator characters
     * are tested first, so a '.' is scanned as an operator even before a digit. A quote closes a
     * continued string only when par already records that kind.
     */
    private int scanToken(int i) {
        while ((i < s.length()) && (Character.isWhitespace(s.charAt(i)))) {
            // Tabs give indentation tokens (TT_TAB) only at line start or right after another one:
            // two leading tabs give two, and spaces give none.
            if (((isEmpty()) || (getLast().sval.equals("\t"))) && (s.charAt(i) == '\t')) {
                // indentation token
                v.addElement(new Token(Token.TT_TAB, null, s, i, i + 1));
            }
            i++;
        }
        // Trailing whitespace adds no token.
        if (i == s.length()) {
            return i;
        }
        if (Parser.opChars.indexOf(s.charAt(i)) >= 0) {
            // The augmented forms **= and //= are rewritten as '=', a copy of the token before
            // them, and the operator, so x **= 2 scans as x = x ** 2. The new '=' and operator
            // tokens are built from their own text rather than from s.
            if (i + 2 < s.length()) {
                final String str = s.substring(i, i + 3);
                if (str.equals("**=") || str.equals("//=")) {
                    final String st = str.substring(0, 2);
                    final int tt = st.equals("**") ? Token.TT_POW : Token.TT_FDIV;
                    final Token last = getLast();
                    v.addElement(new Token('=', null, "=", 0, 1));
                    v.addElement(new Token(last));
                    v.addElement(new Token(tt, null, st, 0, 2));
                    return i + 3;
                }
            }
            // Two-character operators are tried next; i now points at the second character.
            if (++i < s.length()) {
                final String st = s.substring(i - 1, i + 1);
                int tt = 0;
                if (st.equals("<=")) {
                    tt = Token.TT_LE;
                } else if (st.equals(">=")) {
                    tt = Token.TT_GE;
                } else if (st.equals("==")) {
                    tt = Token.TT_EQ;
                } else if (st.equals("<>") || st.equals("!=")) {
                    tt = Token.TT_NE;
                } else if (st.equals("**")) {
                    tt = Token.TT_POW;
                } else if (st.equals("//")) {
                    tt = Token.TT_FDIV;
                } else if (st.equals("<<")) {
                    tt = Token.TT_LSHIFT;
                } else if (st.equals(">>")) {
                    tt = Token.TT_RSHIFT;
                } else if (st.matches("[+-/*%]=")) {
                    final char ch = st.charAt(0);
                    final Token last = getLast();
                    v.addElement(new Token('=', null, "=", 0, 1));
                    v.addElement(new Token(last));
                    v.addElement(new Token(ch, null, String.valueOf(ch), 0, 1));
                    return i + 1;
                }
                if (tt != 0) {
                    v.addElement(new Token(tt, null, s, i - 1, i + 1));
                    return i + 1;
                }
            }
            // Any other operator character, or one at the very end of the text, becomes a
            // one-character token whose ttype is the character itself.
            v.addElement(new Token(s.charAt(i - 1), null, s, i - 1, i));
            return i;
        } else if ((Character.isLetter(s.charAt(i))) || (s.charAt(i) == '_')) {
            return scanSymbol(i);
        } else if ((Character.isDigit(s.charAt(i))) || ('.' == s.charAt(i))) {
            return scanNumber(i);
        } else if (s.charAt(i) == '`') {
            // With par 1 a backtick closes the continued selector. The text from the line start up
            // to it replaces all tokens scanned so far on this line, and scanning resumes after
            // the backtick.
            if (par == 1) {
                pare = 1;
                par = 0;
                v.clear();
                v.addElement(new Token(Token.TT_ELEM, null, s, 0, i));
            } else {
                comCheck();
                return scanElemSingle(i + 1);
            }
        } else if (s.charAt(i) == '\'') {
            if (par == 1) {
                pare = 1;
                par = 0;
                v.clear();
                v.addElement(new Token(sttype, null, s, 0, i));
                sttype = Token.TT_TXT;
            } else {
                comCheck();
                return scanTxtSingle(i + 1);
            }
        } else if (s.charAt(i) == '\"') {
            if ((i + 2 < s.length()) && (s.charAt(i + 1) == '\"') && (s.charAt(i + 2) == '\"')) {
                if (par == 3) {
                    pare = 3;
                    par = 0;
                    v.clear();
                    v.addElement(new Token(sttype, null, s, 0, i));
                    sttype = Token.TT_TXT;
                } else {
                    comCheck();
                    return scanTxtTriple(i + 3);
                }
                return i + 3;
            }
            if (par == 2) {
                pare = 2;
                par = 0;
                v.clear();
                v.addElement(new Token(sttype, null, s, 0, i));
                sttype = Token.TT_TXT;
            } else {
                comCheck();
                return scanTxtDouble(i + 1);
            }
        } else if (s.charAt(i) == '#') {
            // '#' starts a comment that runs to the newline, which the next call skips as
            // whitespace, or to the end of the text.
            return s.indexOf('\n', i) < 0 ? s.length() : s.indexOf('\n', i);
        } else if (s.charAt(i) == ';') {
            v.addElement(new Token(s.charAt(i), null, s, i, i + 1));
            more = true;
            return i + 1;
        } else {
            // Unknown characters become TT_ERROR tokens instead of failing the scan, so scanning
            // goes on past them.
            v.addElement(makeErrorToken(i, i + 1));
            return i + 1;
        }
        return i + 1;
    }

    // A preceding r, u, ru or ur word turns into a string prefix.
    private void comCheck() {
        // The prefix word is taken out of v, so r'x' gives one string token of type TT_TXTR; any
        // other word before a quote stays a separate token.
        final Token t = this.getLast();
        if (t.ttype == Token.TT_WORD) {
            boolean b = false;
            if (t.sval.equals("r")) {
                sttype = Token.TT_TXTR;
                b = true;
            } else if (t.sval.equals("u")) {
                sttype = Token.TT_TXTU;
                b = true;
            } else if (t.sval.equals("ru") || t.sval.equals("ur")) {
                sttype = Token.TT_TXTRU;
                b = true;
            }
            if (b) {
                remove(size() - 1);
            }
        }
    }

    /**
     * Scans to the first backtick not preceded by a backslash and returns the index after it. If
     * none is found, a trailing backslash marks the selector as continuing (par 1, backslash
     * dropped); otherwise the unclosed backtick is a SyntaxError at the end of the text. `div` at
     * index 0 gives a token over 1 to 4 and returns 5.
     */
    private int scanElemSingle(int begin) {
        int end = begin;

        boolean b = false;
        while (end < s.length()) {
            if ((s.charAt(end) == '`') && (s.charAt(end - 1) != '\\')) {
                b = true;
                break;
            }
            end++;
        }

        Token t = new Token(Token.TT_ELEM, null, s, begin, end);

        if (!b) {
            if (t.sval.endsWith("\\")) {
                par = 1;
                t = new Token(Token.TT_ELEM, null, s, begin, end - 1);
            } else if (par != 1) {
                throw new SyntaxError(end, "`");
            }
        } else {
            par = 0;
            sttype = Token.TT_TXT;
        }
        v.addElement(t);
        return end + 1;
    }

    /**
     * The same search as scanElemSingle with a single quote, typed by sttype; \' inside does not
     * end the string.
     */
    private int scanTxtSingle(int begin) {
        int end = begin;

        boolean b = false;
        while (end < s.length()) {
            if ((s.charAt(end) == '\'') && (s.charAt(end - 1) != '\\')) {
                b = true;
                break;
            }
            end++;
        }

        Token t = new Token(sttype, null, s, begin, end);

        if (!b) {
            if (t.sval.endsWith("\\")) {
                par = 1;
                t = new Token(sttype, null, s, begin, end - 1);
            } else if (par != 1) {
                throw new SyntaxError(end, "'");
            }
        } else {
            par = 0;
            sttype = Token.TT_TXT;
        }
        v.addElement(t);

        return end + 1;
    }

    /**
     * The same as scanTxtSingle with a double quote; a line that continues sets par to 2.
     */
    private int scanTxtDouble(int begin) {
        int end = begin;

        boolean b = false;
        while (end < s.length()) {
            if ((s.charAt(end) == '\"') && (s.charAt(end - 1) != '\\')) {
                b = true;
                break;
            }
            end++;
        }

        Token t = new Token(sttype, null, s, begin, end);

        if (!b) {
            if (t.sval.endsWith("\\")) {
                par = 2;
                t = new Token(sttype, null, s, begin, end - 1);
            } else if (par != 2) {
                throw new SyntaxError(end, "\"");
            }
        } else {
            par = 0;
            sttype = Token.TT_TXT;
        }
        v.addElement(t);
        return end + 1;
    }

    /**
     * par is set to 3 before the search and cleared only when closing quotes are found. An
     * unclosed triple string therefore leaves par at 3 without a backslash, and its return lies
     * past the end of the text.
     */
    private int scanTxtTriple(int begin) {
        int end = begin;
        //Mark an open triple-quoted string
        this.par = 3;
        //Find end
        while (end < s.length()) {
            if ((s.charAt(end) == '\"') && (end + 2 < s.length()) && (s.charAt(end + 1) == '\"') && (s.charAt(end + 2) == '\"')) {
                par = 0;
                break;
            }
            end++;
        }
        Token t = new Token(sttype, null, s, begin, end);
        // reset once the token has its type
        if (par == 0) {
            sttype = Token.TT_TXT;
        }
        //Add token
        v.addElement(t);
        //Skip the closing quotes
        return end + 3;
    }

    /**
     * A word runs over letters, digits and underscores; scanToken calls this only on a letter or
     * underscore.
     */
    private int scanSymbol(int begin) {
        int end = begin;
        while (end < s.length()) {
            if ((Character.isLetter(s.charAt(end))) || (Character.isDigit(s.charAt(end))) || (s.charAt(end) == '_')) {
                end++;
            } else {
                break;
            }
        }
        v.addElement(new Token(Token.TT_WORD, null, s, begin, end));
        return end;
    }

    /**
     * Takes digits, '.', letters, and a sign only after a lowercase e, so 1E-5 stops before '-'. A
     * j suffix gives type TT_COMPLEX, then one l, f or d suffix is dropped: 5Lj parses, but 5jL and
     * 0x1F become error tokens.
     */
    private int scanNumber(int begin) {
        int end = begin;
        while (end < s.length()) {
            if ((('.' == s.charAt(end)) || ((end > 0) && (s.charAt(end - 1) == 'e') && (('-' == s.charAt(end)) || ('+' == s.charAt(end)))) || (Character.isDigit(s.charAt(end))) || (Character.isLetter(s.charAt(end))))) {
                end++;
            } else {
                break;
            }
        }
        String st = s.substring(begin, end);
        boolean imaginary = false;
        if ((st.endsWith("j")) || (st.endsWith("J"))) {
            st = st.substring(0, st.length() - 1);
            imaginary = true;
        }
        if ((st.endsWith("l")) || (st.endsWith("L"))) {
            st = st.substring(0, st.length() - 1);
        } else if ((st.endsWith("f")) || (st.endsWith("F"))) {
            st = st.substring(0, st.length() - 1);
        } else if ((st.endsWith("d")) || (st.endsWith("D"))) {
            st = st.substring(0, st.length() - 1);
        }
        // What remains must parse as a double. Otherwise the whole run becomes one TT_ERROR token,
        // so 12abc is one error token rather than a number and a word.
        try {
            final double v2 = Double.parseDouble(st);
            v.addElement(new Token(imaginary ? Token.TT_COMPLEX : Token.TT_NUM, v2, s, begin, end));
        } catch (Exception e) {
            v.addElement(makeErrorToken(begin, end));
        }
        return end;
    }

    /**
     * Classifies a value v against num and its source text t. With num 0, 0.1 gives 1 because it
     * is not exact as a float, 0.5 gives 2, 3 from "3" gives 3, and 3.0 from "3.0" gives 2. With
     * num 4, an integral value whose text lacks ".0" gives 4.
     */
    private int getT(final double v, final int num, final String t) {
        if (num == 4 && v == (int) v && !t.endsWith(".0")) {
            return 4;
        }
        if (num != 3 && (v != (long) v || t.endsWith(".0"))) {
            if (num != 2 && v != (float) v) {
                return 1;
            }
            return 2;
        }
        return 3;
    }

    private Token makeErrorToken(final int begin, final int end) {
        return new Token(Token.TT_ERROR, null, s, begin, end);
    }
}
