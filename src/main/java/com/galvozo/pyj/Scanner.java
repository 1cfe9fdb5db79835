/*
 * Splits one source line into a Vector of Tokens and then acts as a cursor over them. The
 * three-argument constructor repeatedly calls scanToken, which sends the work to the operator,
 * symbol, number and quote scanners. The constructor takes par and sttype in and leaves them set
 * to describe a string still open at the end of the line. Augmented assignments are rewritten into
 * plain ones during the scan. The cursor starts at -1, so the first nextToken returns token 0, and
 * reads past the end give a TT_EOF token.
 */
package com.galvozo.pyj;

import com.galvozo.pyj.errors.SyntaxError;
import com.galvozo.pyj.objects.PyNumber;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class Scanner {
	/**
	 * Open string kind: 0 none, 1 single quote, 2 double quote, 3 triple quote. It stays non-zero
	 * when the line ends inside a string.
	 */
	public int par = 0;
	/**
	 * Set once a ';' is scanned, marking a line with more than one statement.
	 */
	public boolean more = false;
	public Vector<Token> v = new Vector<Token>();
	/**
	 * -1 means the cursor is before the first token.
	 */
	public int index = -1;
	/**
	 * Kind given to the next string token. A prefix changes it in comCheck, and a closing quote
	 * resets it to TT_TXT.
	 */
	public int sttype = Token.TT_TXT;
	/**
	 * Kind of the last quote met on this line, compared with par once scanning ends.
	 */
	private int pare = 0;
	public String s;

	public Scanner() {
		s = "";
		v = new Vector<Token>();
		index = -1;
	}

	/**
	 * The token list is a new Vector holding the same tokens. more and pare start fresh, and the
	 * cursor is rewound.
	 */
	public Scanner(Scanner tk) {
		s = tk.s;
		v = new Vector<Token>(tk.v);
		index = -1;
		par = tk.par;
		sttype = tk.sttype;
	}

	public Scanner(String s, int par, int sttype) {
		this.par = par;
		this.s = s;
		int pos = 0;
		this.sttype = sttype;
		SyntaxError ex = null;
		// Stops at the first SyntaxError and keeps it in ex, so a continuation line can still be
		// accepted below.
		while (true) {
			try {
				pos = scanToken(pos);
			} catch (SyntaxError e) {
				ex = e;
				break;
			}
			if (pos >= this.s.length()) {
				break;
			}
		}
		// an unterminated string continues from a previous line
		if (par != 0 && pare != par) {
			// scanToken may have changed par, so the caller's value is put back and the scanner
			// still reports the open string.
			this.par = par;
			// The whole line is text of the open string, so the tokens read from it are dropped
			// and replaced by one token spanning s.
			v.clear();
			if (par != 3) {
				// Single- and double-quoted strings continue only across a trailing backslash,
				// which is cut off. Triple-quoted text needs no backslash.
				if (!this.s.endsWith("\\")) {
					System.err.println("error");
					throw new SyntaxError(pos, par == 1 ? "'" : "\"");
				}
				this.s = this.s.substring(0, this.s.length() - 1);
			}
			Token t = new Token(sttype, null, this.s, 0, this.s.length());
			v.add(t);
		} else if (ex != null) {
			// When there is no continuation, the first scanning error is thrown on.
			throw ex;
		}
	}

	public Scanner(List<Token> v) {
		// s is empty, so EOF tokens from this scanner report position 0.
		s = "";
		this.v = new Vector<Token>(v);
		index = -1;
	}

	public boolean isEmpty() {
		return v.size() == 0;
	}

	public boolean atStart() {
		return index <= 0;
	}

	public boolean atEnd() {
		return v.size() <= index;
	}

	public Token getLast() {
		if (isEmpty()) {
			// An empty scanner answers with a TT_EOF token at the end of the source.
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

	public Token nextToken() {
		index++;
		return getCurrentToken();
	}

	public Token lookNextToken() {
		try {
			// An index past the end, or any other failure, returns a TT_EOF token.
			return v.elementAt(index + 1);
		} catch (Exception e) {
			return new Token(Token.TT_EOF, null, s.length(), s);
		}
	}

	public List<Token> getRemaining() {
		// Returns a view of v starting at the current token and moves the cursor to the last
		// token. With 5 tokens and index 2, it returns tokens 2 to 4 and index becomes 4. index
		// must be at least 0.
		List<Token> list = v.subList(index, v.size());
		index = v.size() - 1;
		return list;
	}

	public int size() {
		return v.size();
	}

	public Token remove(int index) {
		return v.remove(index);
	}

	public Token get(int index) {
		return v.elementAt(index);
	}

	/**
	 * Gathers tokens up to, not including, the first one of type tillTkVal outside brackets opened
	 * on the way. The cursor stops just before it, so nextToken returns it. Without a match, a
	 * SyntaxError names the expected character.
	 */
	public List<Token> till(int tillTkVal) {
		List<Token> vec = new ArrayList<Token>();
		boolean found = false;
		int depth = 0;
		// The scan starts at the current token, so that token is included unless it is the match.
		for (; index < v.size(); index++) {
			Token tk = v.elementAt(index);
			if (tk.ttype == tillTkVal && depth == 0) {
				index--;
				found = true;
				break;
			} else {
				// Single-character tokens carry their character as ttype, so brackets are matched
				// by char code. till(',') over f ( a , b ) , c keeps f ( a , b ).
				if ("([{".indexOf(tk.ttype) >= 0) depth++;
				else if (")]}".indexOf(tk.ttype) >= 0) depth--;
				vec.add(tk);
			}
		}
		if (!found) {
			// Here index equals the list size.
			throw new SyntaxError(index, String.valueOf((char) tillTkVal));
		}
		return vec;

	}

	public Token getCurrentToken() {
		if (atEnd()) {
			return new Token(Token.TT_EOF, null, s.length(), s);
		}
		return v.elementAt(index);
	}

	private int scanToken(int pos) {
		// Tabs become TT_TAB indent tokens only at the start of the line or right after another
		// tab token, so two leading tabs give two tokens. Other whitespace is dropped.
		while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
			if ((isEmpty() || getLast().sval.equals("\t"))
					&& s.charAt(pos) == '\t') {
				v.addElement(new Token(Token.TT_TAB, null, s, pos, pos + 1));
			}
			pos++;
		}
		// Trailing whitespace ends the scan without adding a token.
		if (pos == s.length())
			return pos;
		if (Parser.opChars.indexOf(s.charAt(pos)) >= 0) {
			// "x **= 2" is rewritten as x = x ** 2 by appending '=', a copy of the whole target
			// (see copyTarget) and the operator.
			if ((pos + 2) < s.length()) {
				String cor = s.substring(pos, pos + 3);
				if (cor.equals("**=") || cor.equals("//=")) {

					String sub = cor.substring(0, 2);

					int tp = sub.equals("**") ? Token.TT_POW : Token.TT_FDIV;
					copyTarget();
					v.addElement(new Token(tp, null, sub, 0, sub.length()));
					return pos + 3;
				}
			}

			// A two-character operator needs one more character. At the last character of the
			// line, control falls through to the single-character case below.
			if ((pos + 1) < s.length()) {
				int tp = 0;
				String sub = s.substring(pos, pos + 2);
				if (sub.equals("<=")) {
					tp = Token.TT_LE;
				} else if (sub.equals(">=")) {
					tp = Token.TT_GE;
				} else if (sub.equals("==")) {
					tp = Token.TT_EQ;
				} else if (sub.equals("<>") || sub.equals("!=")) {
					tp = Token.TT_NE;
				} else if (sub.equals("**")) {
					tp = Token.TT_POW;
				} else if (sub.equals("//")) {
					tp = Token.TT_FDIV;
				} else if (sub.equals("<<")) {
					tp = Token.TT_LSHIFT;
				} else if (sub.equals(">>")) {
					tp = Token.TT_RSHIFT;
				} else if (sub.matches("[+-/*%]=")) {
					char c = sub.charAt(0);
					copyTarget();
					v.addElement(
							new Token(c, null, String.valueOf(c), 0, 1));
					return pos + 2;
				}
				if (tp != 0) {
					v.addElement(new Token(tp, null, s, pos, pos + 2));
					return pos + 2;
				} else {
					// No pair matched, so only the first character is emitted, with its char as
					// ttype.
					v.addElement(new Token(s.charAt(pos), null, s, pos, pos + 1));
					return pos + 1;
				}
			}

			v.addElement(new Token(s.charAt(pos), null, s, pos, pos + 1));
			return pos + 1;
		} else if (Character.isLetter(s.charAt(pos))
				|| s.charAt(pos) == '_') {
			return scanSymbol(pos);
		} else if (Character.isDigit(s.charAt(pos))
				|| ('.' == s.charAt(pos))) {
			return scanNumber(pos);
		} else if (s.charAt(pos) == '\'') {
			pare = 1;
			// This quote closes a string carried over from the previous line. Everything scanned
			// before it becomes one string token for s from 0 to pos, and scanning resumes after
			// the quote as code.
			if (par == 1) {
				par = 0;
				v.clear();
				v.addElement(new Token(sttype, null, s, 0, pos));
				return pos + 1;
			}
			// A preceding r, u, ru or ur word becomes the string's kind instead of a name.
			comCheck();
			return scanTxtSingle(pos + 1);
		} else if (s.charAt(pos) == '"' && (pos + 2) < s.length()
				&& s.charAt(pos + 1) == '"' && s.charAt(pos + 2) == '"') {
			pare = 3;
			if (par == 3) {
				par = 0;
				v.clear();
				v.addElement(new Token(sttype, null, s, 0, pos));
				return pos + 3;
			}
			comCheck();
			return scanTxtTriple(pos + 3);
		} else if (s.charAt(pos) == '"') {
			pare = 2;
			if (par == 2) {
				par = 0;
				v.clear();
				v.addElement(new Token(sttype, null, s, 0, pos));
				return pos + 1;
			}
			comCheck();
			return scanTxtDouble(pos + 1);
		} else if (s.charAt(pos) == '#') {
			// A comment takes up the rest of the line.
			return s.length();
		} else if (s.charAt(pos) == ';') {
			v.addElement(
					new Token(s.charAt(pos), null, s, pos, pos + 1));
			more = true;
			return pos + 1;
		} else {
			// An unknown character becomes a TT_ERROR token, and scanning goes on.
			v.addElement(makeErrorToken(pos, pos + 1));
			return pos + 1;
		}
	}

	/**
	 * Appends '=' and a copy of the target: the tokens after the last tab, or ':' or ';' outside
	 * brackets, so "self.n", "nums[0]" and "d[\"a\"]" are copied whole.
	 */
	private void copyTarget() {
		int from = v.size();
		// Walks backward through the tokens. Closing brackets raise depth and opening ones lower
		// it, so a ':' inside d[a:b] does not end the target.
		for (int depth = 0; from > 0; from--) {
			int t = v.get(from - 1).ttype;
			if (depth == 0 && (t == ':' || t == ';' || t == Token.TT_TAB)) break;
			if (")]}".indexOf(t) >= 0) depth++;
			else if ("([{".indexOf(t) >= 0) depth--;
		}
		// The target is copied before anything is appended, because adding to v would invalidate a
		// subList view.
		List<Token> target = new ArrayList<Token>(v.subList(from, v.size()));
		v.addElement(new Token('=', null, "=", 0, 1));
		for (Token tk : target) v.addElement(new Token(tk));
	}

	private void comCheck() {
		// Only the token directly before the quote is checked, so a word separated from the quote
		// by a space is also taken as a prefix.
		Token tk = getLast();
		if (tk.ttype == Token.TT_WORD) {
			boolean f = false;
			if (tk.sval.equals("r")) {
				f = true;
				sttype = Token.TT_TXTR;
			} else if (tk.sval.equals("u")) {
				f = true;
				sttype = Token.TT_TXTU;
			} else if (tk.sval.equals("ru") || tk.sval.equals("ur")) {
				f = true;
				sttype = Token.TT_TXTRU;
			}
			if (f) {
				remove(size() - 1);
			}
		}
	}

	private int scanTxtSingle(int pos) {

		int pos2 = pos;
		boolean fl = false;
		for (; pos2 < s.length(); pos2++) {
			// A backslash escapes the next character, so \' stays in the string and \\' ends it.
			// A backslash that ends the line is kept for the continuation below.
			if (s.charAt(pos2) == '\\' && pos2 + 1 < s.length()) {
				pos2++;
			} else if (s.charAt(pos2) == '\'') {
				fl = true;
				break;
			}
		}
		// The token holds the text between the quotes, without the quotes.
		Token nTk = new Token(sttype, null, s, pos, pos2);
		if (!fl) {
			// An unclosed string continues only when it ends in a backslash: the backslash is cut
			// and par is set to 1. Otherwise it is an error, unless par already marks an open
			// single-quoted string.
			if (nTk.sval.endsWith("\\")) {
				nTk = new Token(sttype, null, s, pos, pos2 - 1);
				par = 1;
			} else {
				if (par != 1) {
					throw new SyntaxError(pos2, "'");
				}
			}
		} else {
			// A closed string resets par and the string kind, so a prefix applies to this string
			// alone.
			par = 0;
			sttype = Token.TT_TXT;
		}
		v.addElement(nTk);
		// Skips the closing quote. For an unclosed string this goes past the end of s, which ends
		// the constructor loop.
		return pos2 + 1;

	}

	private int scanTxtDouble(int pos) {
		int pos2 = pos;
		boolean fl = false;
		for (; pos2 < s.length(); pos2++) {
			if (s.charAt(pos2) == '\\' && pos2 + 1 < s.length()) {
				pos2++;
			} else if (s.charAt(pos2) == '"') {
				fl = true;
				break;
			}
		}
		Token nTk = new Token(sttype, null, s, pos, pos2);
		// Follows the same rules as scanTxtSingle, using par 2 for a double-quoted string.
		if (!fl) {
			if (nTk.sval.endsWith("\\")) {
				nTk = new Token(sttype, null, s, pos, pos2 - 1);
				par = 2;
			} else {
				if (par != 2) {
					throw new SyntaxError(pos2, "\"");
				}
			}
		} else {
			par = 0;
			sttype = Token.TT_TXT;
		}
		v.addElement(nTk);
		return pos2 + 1;
	}

	private int scanTxtTriple(int pos) {
		// par stays 3 unless the closing triple quote is found. There are no escapes, and unclosed
		// text runs to the end of the line.
		par = 3;
		int pos2 = pos;
		for (; pos2 < s.length(); pos2++) {
			if (s.charAt(pos2) == '"' && pos2 + 2 < s.length()) {
				if (s.charAt(pos2 + 1) == '"' && s.charAt(pos2 + 2) == '"') {
					par = 0;
					sttype = Token.TT_TXT;
					break;
				}
			}
		}
		v.addElement(new Token(sttype, null, s, pos, pos2));
		return pos2 + 3;
	}

	private int scanSymbol(int pos) {
		int pos2 = pos;
		for (; pos2 < s.length(); pos2++) {
			if (!(Character.isLetter(s.charAt(pos2))
					|| Character.isDigit(s.charAt(pos2))
					|| s.charAt(pos2) == '_'))
				break;
		}
		v.addElement(new Token(Token.TT_WORD, null, s, pos, pos2));
		return pos2;
	}

	private int scanNumber(int pos) {
		int pos2 = pos;
		for (; pos2 < s.length(); pos2++) {
			// Takes dots, digits, letters and a sign right after 'e', so 1e-5 and 2.5j are one
			// lexeme. "12ab" is also one lexeme, and since parseDouble rejects it, it becomes an
			// error token.
			if ('.' == s.charAt(pos2) || (pos2 > 0
					&& s.charAt(pos2 - 1) == 'e'
					&& ('-' == s.charAt(pos2) || '+' == s.charAt(pos2)))
					|| Character.isDigit(s.charAt(pos2))
					|| Character.isLetter(s.charAt(pos2))) {
				continue;
			}
			break;
		}
		String sub = s.substring(pos, pos2);
		boolean img = false;
		// Kind 4 means no suffix was given, and getT then narrows the kind from the value.
		int t = 4;
		String srg = sub;
		// The j is cut off first, so "2j" becomes a TT_COMPLEX token with value 2.0. A following
		// L, f or d then sets the kind, so "5L" gives kind 3.
		if (srg.endsWith("j") || srg.endsWith("J")) {
			srg = srg.substring(0, srg.length() - 1);
			img = true;
		}
		if (srg.endsWith("l") || srg.endsWith("L")) {
			srg = srg.substring(0, srg.length() - 1);
			t = 3;
		} else if (srg.endsWith("f") || srg.endsWith("F")) {
			srg = srg.substring(0, srg.length() - 1);
			t = 2;
		} else if (srg.endsWith("d") || srg.endsWith("D")) {
			srg = srg.substring(0, srg.length() - 1);
			t = 1;
		}
		try {
			double temp = Double.parseDouble(srg);
			Token tk = new Token(img ? Token.TT_COMPLEX : Token.TT_NUM,
					new PyNumber(temp, getT(temp, t, srg)), s, pos, pos2);
			v.addElement(tk);
		} catch (Exception ex) {
			v.addElement(makeErrorToken(pos, pos2));
		}
		return pos2;

	}

	/**
	 * Picks the narrowest kind: "7" gives 4, "3000000000" gives 3, "0.5" gives 2 (exact as float),
	 * "0.1" gives 1. A ".0" ending skips the integral kinds. A suffix gives its own kind: "2f" is
	 * 2 and "0.5d" is 1.
	 */
	private int getT(double d, int t, String sub) {
		if (t == 4 && d == (int) d && !sub.endsWith(".0"))
			return 4;
		if (t == 3 || (t == 4 && d == (long) d && !sub.endsWith(".0")))
			return 3;
		// "2.0" skips kinds 4 and 3 because of its ending, but it is exact as a float, so it gets
		// 2.
		if (t == 2 || (t == 4 && d == (float) d))
			return 2;
		return 1;
	}

	private Token makeErrorToken(int pos, int pos2) {
		return new Token(Token.TT_ERROR, null, s, pos, pos2);
	}

}
