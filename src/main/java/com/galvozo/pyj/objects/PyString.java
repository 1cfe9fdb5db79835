/*
 * Wraps a Java string as an interpreter string value: the three-argument constructor runs the text
 * through format, which turns backslash escapes into characters, while the one-argument
 * constructor stores the text unchanged. Python-style string methods arrive by name in __exec__,
 * which checks the argument count, hands most of the work to Strings helpers and wraps results
 * with Str, Int or Bool; names it does not match go to the superclass. Indexing, slicing,
 * iteration and length all work on UTF-16 chars of the stored value. The % operator and the format
 * methods pass the stored string to String.format as a pattern.
 */
package com.galvozo.pyj.objects;

import com.galvozo.macros.Strings;
import com.galvozo.pyj.errors.FormatError;
import com.galvozo.pyj.errors.IndexError;
import com.galvozo.pyj.errors.ValueError;

import java.util.ArrayList;
import java.util.List;

public class PyString extends PyObject {
	
	/**
     * <b>Constructeur</b><br>
     * Cree un objet PyString
     * @param val valeur initiale de l'objet
     * @param raw si la chaine est brute
     * @param unicode si les echappements unicode sont acceptes
     */
	public PyString(String val, boolean raw, boolean unicode) {
		// Escapes are decoded once, here; a malformed escape throws IllegalArgumentException
		// before the object exists.
		super(format(val, raw, unicode));
	}
	
	/**
	 * Stores the text as given with no escape processing; clone, slicing and the operators build
	 * results this way, so text that is already decoded is not decoded twice.
	 */
	public PyString(String val) {
		super(val);
	}

	/**
	 * Interprete les sequences d'echappement de la chaine.
	 */
	private static String format(String s, boolean raw, boolean unicode) {
		// Builds the letters that count as escapes after a backslash: the double quote is in every
		// set, raw strings add only the digit, x, u and U forms when unicode is on, and non-raw
		// strings also get the control letters. A doubled backslash is handled before this set is
		// consulted, so it collapses to one backslash in every mode.
		String escapes = "\""+(unicode ? (raw ? "0123456789xuU" : "rnfbtaec0123456789xuU") : (raw ? "" : "rnfbtaec"));
		StringBuilder result = new StringBuilder(s.length());
		boolean escape = false;
		for (int i = 0; i < s.length(); i++) {
			int c = s.codePointAt(i);
			// A code point above U+FFFF takes two chars, so the extra step skips the low surrogate
			// and the pair is handled once.
			if (c > 0xffff) i++;
			// escape is true only for the character right after a backslash, which is then read as
			// the escape letter.
			if (escape) {
				escape = false;
				int j, len, saveI, value;
				if (c == '\\'){
					result.append('\\');
				} 
				else if(escapes.indexOf(c) >= 0) {
					// Each case starts with i on the escape letter, and each branch that consumes
					// more characters leaves i on the last one it used, because the for loop's i++
					// then moves past it.
					switch (c) {
					case '"':           result.append("\""); break;
					case 'a':           result.append('\007'); break;
                    case 'b':           result.append('\b'); break;
                    case 'e': 			result.append('\u001b'); break;
                    case 'f':           result.append('\f'); break;
                    case 'n':           result.append('\n'); break;
                    case 'r':           result.append('\r'); break;
                    case 't':           result.append('\t'); break;
                    case 'u':
                    	if (i + 4 > s.length()) error("string too short for \\u escape");
                    	i++;
                    	for (j = 0; j < 4; j++) {
                    		// Only ASCII is allowed because Integer.parseInt also accepts
                    		// non-ASCII Unicode digits; ASCII letters that are not hex are left
                    		// for parseInt to reject.
                    		if (s.charAt(i + j) > 127) {
                    			error("Illegal non-ASCII hex digit in \\u escape");
                    		}
                    	}
                    	saveI = i;
                    	i += j;
                    	try {
                    		value =  Integer.parseInt(s.substring(saveI, i), 16);
                    	} catch (NumberFormatException e) {
                    		error("invalid hex value for \\u escape");
                    		value = 0;
                    	}
                    	result.append(Character.toChars(value));
                    	// Steps back onto the last digit so the loop's i++ lands on the character
                    	// after the escape.
                    	i--;
                    	break;
                    case 'U':
                    	// Same steps as the u case, but with exactly eight digits.
                    	if (i + 8 > s.length()) error("string too short for \\U escape");
                    	i++;
                    	for (j = 0; j < 8; j++){
                    		if (s.charAt(i + j) > 127) error("Illegal non-ASCII hex digit in \\U escape");
                    	}
                    	saveI = i;
                    	i += j;
                    	try {
                    		value =  Integer.parseInt(s.substring(saveI, i), 16);
                    	} catch (NumberFormatException e){
                    		error("invalid hex value for \\U escape");
                    		value = 0;
                    	}
                    	// Character.toChars throws IllegalArgumentException for a value that is
                    	// not a valid code point, the same exception type that error throws.
                    	result.append(Character.toChars(value));
                    	i--;
                    	break;
                    // Accepts either exactly two hex digits, or one to eight digits inside braces.
                    case 'x':
                    	if (i + 2 > s.length()) error("string too short for \\x escape");
                    	i++;
                    	boolean isBraced = false;
                    	if (s.charAt(i) == '{') {
                    		isBraced = true;
                    		i++;
                    	}
                    	// Without braces the loop stops after two digits, and with braces it stops
                    	// at the closing brace, so j ends as the digit count.
                    	for (j = 0; j < 8; j++) {
                    		if (!isBraced && j == 2) break;
                    		
                    		char chr = s.charAt(i + j);
                    		if (chr > 127) error("Illegal non-ASCII hex digit in \\x escape");
                    		if (isBraced && chr == '}') break;
                    		if ((chr < '0' || chr > '9') && (chr < 'a' || chr > 'f') && (chr < 'A' || chr > 'F')) {
                    			error(String.format("Illegal hex digit #%d '%c' in \\x", (int) chr, (int) chr));
                    		}
                    	}
                    	// Only the braced form can end with j at 0, since the unbraced loop
                    	// reaches two digits or throws first.
                    	if (j == 0) error("empty braces in \\x{} escape");
                    	saveI = i;
                    	i += j;
                    	try {
                    		value = Integer.parseInt(s.substring(saveI, i), 16);
                    	} catch (NumberFormatException e ) {
                    		error("invalid hex value for \\x escape");
                    		value = 0;
                    	}
                    	result.append(Character.toChars(value));
                    	// For \x{41} the x is at index 1, the brace moves i to 3, j stops at 2 on
                    	// the '}' at index 5, i becomes 5, this step skips the brace to 6, and the
                    	// i-- leaves 5, so decoding resumes at 6.
                    	if (isBraced) i++;
                    	i--;
                    	break;
                    // Control-character escape: the next character's code is XORed with 64, so \cA
                    // gives 65 ^ 64 = 1.
                    case 'c':
                    	i++;
                    	// i now points past the c; reaching the end means nothing follows it.
                    	if (i == s.length()) error("trailing \\c");
                    	c = s.codePointAt(i);
                    	if (c > 127) error("expected ASCII after \\c");
                    	// No i-- is needed here because i already sits on the character that was
                    	// consumed.
                    	result.append(Character.toChars(c ^ 64));
                    	break;
                    // error throws, so these digits never fall through into the octal case.
                    case '8': case '9':
                    	error("Illegal octal digit");
                    case '0': case '1': case '2': case '3': case '4': case '5': case '6': case '7': 
                    	// apres \1 a \7 le premier chiffre fait partie de la valeur octale
                    	if (c != '0') i--;
                    	
                    	// saveI is where the octal digits begin: the digit itself for \1 to \7,
                    	// and the character after the 0 for \0.
                    	saveI = i + 1;
                    	// A \0 at the very end of the text decodes to NUL.
                    	if (saveI == s.length()) {
                    		result.append(Character.toChars(0));
                    		break;
                    	}
                    	len = 0;
                    	// Reads up to three octal digits, stopping at the end of the text or at
                    	// the first character that is not octal.
                    	for (j = 0; j <= 2; j++) {
                    		if (saveI + j == s.length()) break;
                    		char chr = s.charAt(saveI + j);
                    		if (chr < '0' || chr > '7') break;
                    		len++;
                    	}
                    	// Only \0 followed by a character that is not octal gets here; it decodes
                    	// to NUL and leaves that character for the loop.
                    	if (len == 0) {
                    		result.append('\0');
                    		break;
                    	}
                    	try {
                    		value = Integer.parseInt(s.substring(saveI, saveI + len), 8);
                    	} catch (NumberFormatException e) {
                    		error("invalid octal value for \\0 escape");
                    		value = 0;
                    	}
                    	result.append(Character.toChars(value));
                    	// For \101 the 1 at index 1 moves i back to 0, saveI is 1, the three
                    	// digits give octal 101 = 65, and i = 1 + 3 - 1 = 3 is the last digit
                    	// used; \0101 decodes the same way with saveI at 2.
                    	i = saveI + len - 1;
                    	break;
					}
				}
				else {
					// Letters outside the escape set keep their backslash, so \q stays as a
					// backslash followed by q.
					result.append('\\');
					result.append(Character.toChars(c));
				}
			}
			else if (c == '\\') {
				// The backslash itself is not copied; the next character decides what it becomes.
				escape = true;
			}
			else {
				result.append(Character.toChars(c));
			}
		}
		// A lone backslash at the end is kept as a literal backslash.
		if (escape) result.append('\\'); 
		return  result.toString();
	}

	/**
	 * Every decoding error surfaces as IllegalArgumentException with the given message.
	 */
	private static void error(String string) {
		throw new IllegalArgumentException(string);
	}

	/**
	 * Dispatches on methodName, with length as the argument count. Optional start and end
	 * arguments cut a substring through Strings.lslice or Strings.slice before searching; at
	 * turns a position found in it back into one in the whole string.
	 */
	@Override
	public PyObject __exec__(String methodName, int length, List<PyObject> args) {
		
		// Names are tested in turn and the first match returns; the branches with a fixed arity
		// check args through ensureLength, while the others choose their variant from length.
		if (methodName.equals("capitalize")) {
			ensureLength(0, args);
			return Str(Strings.capitalize(this.get()));
		}
		else if (methodName.equals("center")) {
			if (length == 1) {
				// Without a fill argument, null goes to Strings.center.
				return Str(Strings.center(get(), fetchInt(args.get(0)), null));
			}
			else if (length == 2) {
				return Str(Strings.center(get(), fetchInt(args.get(0)), args.get(1).toString()));
			}
			else  error();
		}
		else if (methodName.equals("count")) {
			if (length == 1) {
				return Int(Strings.count(get(), args.get(0).toString()));
			}
			else if (length == 2) {
				// count, endswith and startswith report no position, so start and end only narrow
				// the text and need no mapping through at.
				return Int(Strings.count(Strings.lslice(get(), fetchInt(args.get(1))), args.get(0).toString()));
			}
			else if (length == 3) {
				return Int(Strings.count(Strings.slice(get(), fetchInt(args.get(1)), fetchInt(args.get(2))), args.get(0).toString()));
			}
			else error();
		}
		else if (methodName.equals("decode")) {
			ensureLength(0, args);
			return Str(Strings.decode(get()));
		}
		else if (methodName.equals("encode")) {
			ensureLength(0, args);
			return Str(Strings.encode(get()));
		}
		else if (methodName.equals("endswith")) {
			if (length == 1) {
				return Bool(this.get().endsWith(args.get(0).toString()));
			}
			else if (length == 2) {
				return Bool(Strings.lslice(this.get(), fetchInt(args.get(1))).endsWith(args.get(0).toString()));
			}
			else if (length == 3) {
				return Bool(Strings.slice(this.get(), fetchInt(args.get(1)), fetchInt(args.get(2))).endsWith(args.get(0).toString()));
			}
			else error();
		}
		else if (methodName.equals("expandtabs")) {
			if (length == 0) {
				// Tab width defaults to 8.
				return Str(Strings.expandTabs(get(), 8));
			}
			else if (length == 1) {
				return Str(Strings.expandTabs(get(), fetchInt(args.get(0))));
			}
			else error();
		}
		else if (methodName.equals("find")) {
			if (length == 1) {
				// Without a start, indexOf already gives a position in the whole string, or -1 on
				// a miss.
				return Int(get().indexOf(args.get(0).toString()));
			}
			else if (length == 2) {
				// at adds back the start offset, so for "abcabc".find("c", 2) a hit at 0 in the
				// slice "cabc" becomes 2.
				return Int(at(Strings.lslice(this.get(), fetchInt(args.get(1))).indexOf(args.get(0).toString()), args.get(1)));
			}
			else if (length == 3) {
				return Int(at(Strings.slice(this.get(), fetchInt(args.get(1)), fetchInt(args.get(2))).indexOf(args.get(0).toString()), args.get(1)));
			}
			else error();
		}
		else if (methodName.equals("format")) {
			// A PyObject[] goes to format(PyObject...), which unwraps each argument as __mod__ does.
			return Str(format(args.toArray(new PyObject[0])));
		}
		else if (methodName.equals("index")) {
			int result;
			if (length == 1) {
				result = get().indexOf(args.get(0).toString());
			}
			else if (length == 2) {
				result = at(Strings.lslice(this.get(), fetchInt(args.get(1))).indexOf(args.get(0).toString()), args.get(1));
			}
			else if (length == 3) {
				result = at(Strings.slice(this.get(), fetchInt(args.get(1)), fetchInt(args.get(2))).indexOf(args.get(0).toString()), args.get(1));
			}
			else {
				// Assigned so that result has a value on every path; -1 would also raise
				// ValueError below.
				result = -1;
				error();
			}
			// Unlike find, a miss raises ValueError instead of returning -1.
			if (result == -1) {
				throw new ValueError();
			}
			return Int(result);
		}
		else if (methodName.equals("isalnum")) {
			ensureLength(0, args);
			return Bool(Strings.isAlnum(get()));
		}
		else if (methodName.equals("isalpha")) {
			ensureLength(0, args);
			return Bool(Strings.isAlpha(get()));
		}
		else if (methodName.equals("isdigit")) {
			ensureLength(0, args);
			return Bool(Strings.isDigit(get()));
		}
		else if (methodName.equals("islower")) {
			ensureLength(0, args);
			return Bool(Strings.isLower(get()));
		}
		else if (methodName.equals("isspace")) {
			ensureLength(0, args);
			return Bool(Strings.isSpace(get()));
		}
		else if (methodName.equals("istitle")) {
			ensureLength(0, args);
			return Bool(Strings.isTitle(get()));
		}
		else if (methodName.equals("isupper")) {
			ensureLength(0, args);
			return Bool(Strings.isUpper(get()));
		}
		else if (methodName.equals("join")) {
			ensureLength(1, args);
			// The argument is cast to PyList, which PyTuple extends, so both lists and tuples can
			// be joined; any other type throws ClassCastException.
			return Str(Strings.join(get(), ((PyList)args.get(0)).toArray()));
		}
		else if (methodName.equals("ljust")) {
			if (length == 1) {
				return Str(Strings.ljust(get(), fetchInt(args.get(0)), null));
			}
			else if (length == 2) {
				return Str(Strings.ljust(get(), fetchInt(args.get(0)), args.get(1).toString()));
			}
			else error();
		}
		else if (methodName.equals("lower")) {
			ensureLength(0, args);
			// toLowerCase and toUpperCase use the default locale's case rules.
			return Str(get().toLowerCase());
		}
		else if (methodName.equals("lstrip")) {
			if (length == 0) {
				return Str(Strings.lstrip(get(), null));
			}
			else if (length == 1) {
				return Str(Strings.lstrip(get(), args.get(0).toString()));
			}
			else error();
		}
		else if (methodName.equals("replace")) {
			if(length == 2) {
				// With no count given, Integer.MAX_VALUE is passed as the replacement limit.
				return Str(Strings.replace(this.get(), args.get(0).toString(), args.get(1).toString(), Integer.MAX_VALUE));
			}
			else if (length == 3) {
				return Str(Strings.replace(this.get(), args.get(0).toString(), args.get(1).toString(), fetchInt(args.get(2))));
			}
			else error();
		}
		else if (methodName.equals("rfind")) {
			if (length == 1) {
				return Int(this.get().lastIndexOf(args.get(0).toString()));
			}
			else if (length == 2) {
				// at shifts the last match in the slice by the start offset, just as it does for
				// find.
				return Int(at(Strings.lslice(get(), fetchInt(args.get(1))).lastIndexOf(args.get(0).toString()), args.get(1)));
			}
			else if (length == 3) {
				return Int(at(Strings.slice(get(), fetchInt(args.get(1)), fetchInt(args.get(2))).lastIndexOf(args.get(0).toString()), args.get(1)));
			}
			else error();
		}
		else if (methodName.equals("rindex")) {
			int result;
			if (length == 1) {
				result = get().lastIndexOf(args.get(0).toString());
			}
			else if (length == 2) {
				result = at(Strings.lslice(this.get(), fetchInt(args.get(1))).lastIndexOf(args.get(0).toString()), args.get(1));
			}
			else if (length == 3) {
				result = at(Strings.slice(this.get(), fetchInt(args.get(1)), fetchInt(args.get(2))).lastIndexOf(args.get(0).toString()), args.get(1));
			}
			else {
				result = -1;
				error();
			}
			if (result == -1) {
				throw new ValueError();
			}
			return Int(result);
		}
		else if (methodName.equals("rjust")) {
			if (length == 1) {
				return Str(Strings.rjust(get(), fetchInt(args.get(0)), null));
			}
			else if (length == 2) {
				return Str(Strings.rjust(get(), fetchInt(args.get(0)), args.get(1).toString()));
			}
			else error();
		}
		else if (methodName.equals("rsplit")) {
			// Starts as an empty array so result is definitely assigned on the path through
			// error().
			String[] result = new String[0];
			if (length == 0) {
				result = Strings.rsplit(get(), null, Integer.MAX_VALUE);
			}
			else if (length == 1) {
				result = Strings.rsplit(get(), args.get(0).toString(), Integer.MAX_VALUE);
			}
			else if (length == 2) {
				result = Strings.rsplit(get(), args.get(0).toString(), fetchInt(args.get(1)));
			}
			else error();
			// Each piece is wrapped with Str, and the pieces are returned as a new PyList.
			List<PyObject> resultList = new ArrayList<>();
			for (String str : result) {
				resultList.add(Str(str));
			}
			return new PyList(resultList);
		}
		else if (methodName.equals("rstrip")) {
			if (length == 0) {
				return Str(Strings.rstrip(get(), null));
			}
			else if (length == 1) {
				return Str(Strings.rstrip(get(), args.get(0).toString()));
			}
			else error();
		}
		else if (methodName.equals("split")) {
			String[] result = new String[0];
			if (length == 0) {
				result = Strings.split(get(), null, Integer.MAX_VALUE);
			}
			else if (length == 1) {
				result = Strings.split(get(), args.get(0).toString(), Integer.MAX_VALUE);
			}
			else if (length == 2) {
				result = Strings.split(get(), args.get(0).toString(), fetchInt(args.get(1)));
			}
			else error();
			List<PyObject> resultList = new ArrayList<>();
			for (String str : result) {
				resultList.add(Str(str));
			}
			return new PyList(resultList);
		}
		else if (methodName.equals("splitlines")) {
			String[] result = new String[0];
			if (length == 0) {
				// keepends defaults to false.
				result = Strings.splitLines(this.get(), false);
			}
			else if (length == 1) {
				result = Strings.splitLines(get(), fetchBool(args.get(0)));
			}
			else error();
			List<PyObject> resultList = new ArrayList<>();
			for (String str : result) {
				resultList.add(Str(str));
			}
			return new PyList(resultList);
		}
		else if (methodName.equals("startswith")) {
			if (length == 1) {
				return Bool(this.get().startsWith(args.get(0).toString()));
			}
			else if (length == 2) {
				return Bool(Strings.lslice(get(), fetchInt(args.get(1))).startsWith(args.get(0).toString()));
			}
			else if (length == 3) {
				return Bool(Strings.slice(get(), fetchInt(args.get(1)), fetchInt(args.get(2))).startsWith(args.get(0).toString()));
			}
			else error();
		}
		else if (methodName.equals("strip")) {
			if (length == 0) {
				return Str(Strings.strip(get(), null));
			}
			else if (length == 1) {
				return Str(Strings.strip(get(), args.get(0).toString()));
			}
			else error();
		}
		else if (methodName.equals("swapcase")) {
			ensureLength(0, args);
			return Str(Strings.swapCase(get()));
		}
		else if (methodName.equals("title")) {
			ensureLength(0, args);
			return Str(Strings.title(get()));
		}
		else if (methodName.equals("upper")) {
			ensureLength(0, args);
			return Str(get().toUpperCase());
		}
		else if (methodName.equals("reverse")) {
			ensureLength(0, args);
			return Str(Strings.reverse(get()));
		}
		else if (methodName.equals("encrypt")) {
			ensureLength(1, args);
			return Str(Strings.encrypt(get(), args.get(0).toString()));
		}
		else if (methodName.equals("decrypt")) {
			ensureLength(1, args);
			return Str(Strings.decrypt(get(), args.get(0).toString()));
		}
		else if (methodName.equals("compress")) {
			ensureLength(0, args);
			return Str(Strings.compress(get()));
		}
		else if (methodName.equals("extract")) {
			ensureLength(0, args);
			return Str(Strings.extract(get()));
		}
		else if (methodName.equals("checksum")) {
			ensureLength(1, args);
			String m = args.get(0).toString();
			// The algorithm name matches without regard to case; names other than md5 and sha1
			// reach error().
			if (m.equalsIgnoreCase("md5")) {
				return Str(Strings.checksumMD5(get()));
			}
			else if (m.equalsIgnoreCase("sha1")) {
				return Str(Strings.checksumSHA1(get()));
			}
			error();
		}
		// Names not matched above are passed to the superclass.
		return super.__exec__(methodName, length, args);
	}
	
	/**
	 * A found position in the slice from start plus start as slice clamps it; -1 stays -1.
	 */
	private int at(int found, PyObject start) {
		return found < 0 ? found : found + getI(start, 0, get().length());
	}

	@Override
	public String get() {
		// Both constructors pass a String to super, which this cast relies on.
		return (String)val;
	}
	
	@Override
	public PyString __get__(PyObject index) {
		String s = get();
		// A tuple index is read as a slice whose bounds getIJ resolves; chars are copied one by
		// one, and the loop stops at the first index charAt rejects, so an end past the text
		// shortens the result instead of failing.
		if (index instanceof PyTuple) {
			PyTuple tuple = (PyTuple) index;
			int[] ij = getIJ(tuple.get(0), tuple.get(1), s.length());
			String value = "";
			for (int i = ij[0]; i < ij[1]; i++) {
				try {
					value += s.charAt(i);
				} catch (Exception e ) {
					break;
				}
			}
			return new PyString(value);
		}
		// A single index is resolved by getI against the length; if charAt fails, an IndexError
		// carrying that index and the length is raised.
		int i = this.getI(index, 0, s.length());
		try {
			char c = s.charAt(i);
			return new PyString(String.valueOf(c));
		} catch (Exception e) {
			throw new IndexError(i, s.length());
		}
	}
	
	@Override
	public PyList __iter__() {
		List<PyObject> list = new ArrayList<>();
		String s = get();
		// Splits into UTF-16 chars, so a supplementary character yields two one-char strings.
		for (int i = 0; i < s.length(); i++) {
			String c = String.valueOf(s.charAt(i));
			list.add(new PyString(c));
		}
		return new PyList(list);
	}

	@Override
	public long __len__() {
		return get().length();
	}

	@Override
	public int compareTo(PyObject pyobj) {
		// Compares against the other object's string form, so non-string values are ordered by
		// their text.
		return get().compareTo(pyobj.toString());
	}

	@Override
	public PyString clone() {
		return new PyString(get());
	}
	
	@Override
	public boolean __contains__(Object obj) {
		return get().contains(obj.toString());
	}
	
	@Override
	public PyString __add__(PyObject obj) {
		// Concatenation uses obj's string form, so an object of any type can be appended.
		return new PyString(get()+obj);
	}

	@Override
	public PyString __multiply__(PyObject obj) {
		// The count is truncated to a long; a count of zero or less gives an empty string.
		long i = (long) fetchNum(obj);
		String s = get();
		String r = "";
		for (long x = 0; x < i; x++) {
			r += s;
		}
		return new PyString(r);
	}
	
	public String format(Object... args) {
		try {
			// The stored text serves as the java.util.Formatter pattern; any exception, such as a
			// bad specifier or a missing argument, becomes FormatError.
			return String.format(get(), args);
		} catch(Exception e) {
			throw new FormatError();
		} 
	}
	
	public String format(PyObject... args) {
		List<Object> list = new ArrayList<Object>(args.length);
		for (PyObject arg : args) {
			// Each argument is unwrapped to its Java value, so Formatter sees plain numbers and
			// strings instead of PyObjects.
			list.add(arg.get());
		}
		return format(list.toArray());
	}

	@Override
	public PyString __mod__(PyObject obj) {
		// A list, or a tuple since PyTuple extends PyList, supplies one pattern argument per
		// element; any other object supplies a single argument.
		if (obj instanceof PyList) {
			PyList pyls = (PyList) obj;
			return new PyString(format(pyls.getList().toArray(new PyObject[pyls.size()])));
		}
		return new PyString(format(obj.get()));
	}
	
}
