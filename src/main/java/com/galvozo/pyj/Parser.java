/*
 * Evaluates Python-like source while parsing it: tokens come from a Scanner, and each rule
 * computes its PyObject at once instead of building a tree. reparse starts at parseExpr, which
 * climbs operator strengths over parseFactor (literals, names, calls, keywords, brackets) and
 * expectDeep (conditional, between, tuple, assignment, subscript, attribute). Block keywords such
 * as if, for, def and class return block objects from expectLoop instead of values. Names are read
 * and written in the PyModule given at construction. The comma and eq flags are shared across the
 * recursion, and rules that switch one off for their items set it back before returning normally.
 */
package com.galvozo.pyj;

import com.galvozo.pyj.errors.NameError;
import com.galvozo.pyj.errors.PyError;
import com.galvozo.pyj.errors.SyntaxError;
import com.galvozo.pyj.errors.TypeError;
import com.galvozo.pyj.objects.JClass;
import com.galvozo.pyj.objects.PyBool;
import com.galvozo.pyj.objects.PyBox;
import com.galvozo.pyj.objects.PyBreak;
import com.galvozo.pyj.objects.PyClass;
import com.galvozo.pyj.objects.PyClassLp;
import com.galvozo.pyj.objects.PyComplex;
import com.galvozo.pyj.objects.PyCont;
import com.galvozo.pyj.objects.PyDict;
import com.galvozo.pyj.objects.PyExcept;
import com.galvozo.pyj.objects.PyFor;
import com.galvozo.pyj.objects.PyIf;
import com.galvozo.pyj.objects.PyList;
import com.galvozo.pyj.objects.PyLoop;
import com.galvozo.pyj.objects.PyMod;
import com.galvozo.pyj.objects.PyModule;
import com.galvozo.pyj.objects.PyNull;
import com.galvozo.pyj.objects.PyNumber;
import com.galvozo.pyj.objects.PyObject;
import com.galvozo.pyj.objects.PyReturn;
import com.galvozo.pyj.objects.PyString;
import com.galvozo.pyj.objects.PyTry;
import com.galvozo.pyj.objects.PyTuple;
import com.galvozo.pyj.objects.PyWhile;

import java.util.ArrayList;
import java.util.List;

public class Parser {
	public static final String opChars = "%*\\/+-<>=,!()|&[]{}:.^~";

	/**
	 * The token stream being read; its index field points at the current token, which is why
	 * tryFor, hasAssign and fetch scan sc.v from sc.index and reparse sets it to -1 before the
	 * first nextToken.
	 */
	Scanner sc = null;
	/**
	 * When true, a comma after an expression makes expectDeep build a tuple; calls, print, def,
	 * brackets and tuple items switch it off so commas there separate items.
	 */
	private boolean comma = true;
	/**
	 * When true, '=' after an expression makes expectDeep assign; tuple items and del switch it
	 * off.
	 */
	private boolean eq = true;
	/**
	 * The current token, read ahead of the rule that consumes it.
	 */
	private Token token = null;

	/**
	 * Scope for name lookups, PyBox assignment targets, calls and imports.
	 */
	private final PyModule mdl;

	public Parser(final PyModule mdl) {
		this.mdl = mdl;
	}

	/**
	 * Each call builds a new Parser, so separate parses share no token or flag state.
	 */
	public static PyObject parse(final Scanner in, final PyModule mdl) {
		return new Parser(mdl).parse(in);
	}

	/**
	 * Stores right through a PyBox target: a list or dict gets __set__ with the key object, any
	 * other holder gets put under the key's string, such as a module name or attribute. A left
	 * side that is not a PyBox stores nothing, yet right is still returned, so an assignment's
	 * value is its right side.
	 */
	private PyObject assign(final PyObject left, final PyObject right) {
		try {
			final PyBox box = (PyBox) left;
			if (box.obj2 instanceof PyList || box.obj2 instanceof PyDict) {
				box.obj2.__set__(box.obj1, right);
			} else {
				box.obj2.put(box.obj1.toString(), right);
			}
		} catch (final ClassCastException e) {
		}
		return right;
	}

	/**
	 * Removes the entry a PyBox target names, by key object for a list or dict and by string name
	 * otherwise, and yields PyNull.
	 */
	private PyObject del(final PyObject left) {
		final PyBox box = (PyBox) left;
		if (box.obj2 instanceof PyList || box.obj2 instanceof PyDict) {
			box.obj2.__remove__(box.obj1);
		} else {
			box.obj2.remove(box.obj1.toString());
		}
		return new PyNull();
	}

	/**
	 * Carries the scanner position and what was expected; several rules catch it to try another
	 * form, so it also serves as backtracking.
	 */
	private void error(final String ecpt) throws SyntaxError {
		throw new SyntaxError(sc.index, ecpt);
	}

	/**
	 * Precedence climbing: a factor with its postfix forms, then while the next operator's
	 * strength is at least prior, its right operand is parsed with mprior and combined at once by
	 * exec. Example: 1 + 2 * 3 reads 1, sees + (80 >= 0) and parses the right side with prior 81,
	 * which takes 2 * 3 = 6 since 90 >= 81, giving 7.
	 */
	private PyObject parseExpr(final int prior) throws SyntaxError {
		PyObject o = expectDeep(parseFactor());
		while (true) {
			// rator selects the operation in exec, curPrior is the binding strength of the
			// operator and mprior the minimum strength passed on to the right operand
			int rator;
			int curPrior = 80;
			int mprior = 81;
			switch (token.ttype) {
			case '*':
				rator = 3;
				curPrior = 90;
				mprior = 91;
				break;
			case '/':
				rator = 2;
				curPrior = 90;
				mprior = 91;
				break;
			case '%':
				rator = 4;
				curPrior = 90;
				mprior = 91;
				break;
			case '&':
				rator = 10;
				curPrior = 40;
				mprior = 41;
				break;
			case '|':
				rator = 11;
				curPrior = 30;
				mprior = 31;
				break;
			case '^':
				rator = 12;
				curPrior = 30;
				mprior = 31;
				break;
			case '+':
				rator = 6;
				curPrior = 80;
				mprior = 81;
				break;
			case '-':
				rator = 7;
				curPrior = 80;
				mprior = 81;
				break;
			case '>':
				rator = 15;
				curPrior = 60;
				mprior = 61;
				break;
			case '<':
				rator = 14;
				curPrior = 60;
				mprior = 61;
				break;
			case Token.TT_POW:
				rator = 1;
				curPrior = 100;
				mprior = 100;
				break;
			case Token.TT_GE:
				rator = 16;
				curPrior = 60;
				mprior = 61;
				break;
			case Token.TT_NE:
				rator = 17;
				curPrior = 50;
				mprior = 51;
				break;
			case Token.TT_LE:
				rator = 13;
				curPrior = 60;
				mprior = 61;
				break;
			case Token.TT_EQ:
				rator = 18;
				curPrior = 50;
				mprior = 51;
				break;
			case Token.TT_FDIV:
				rator = 5;
				curPrior = 90;
				mprior = 91;
				break;
			case Token.TT_LSHIFT:
				rator = 8;
				curPrior = 70;
				mprior = 71;
				break;
			case Token.TT_RSHIFT:
				rator = 9;
				curPrior = 70;
				mprior = 71;
				break;
			default:
				if (token.ttype == Token.TT_WORD && token.sval.equals("and")) {
					rator = 10;
					mprior = 41;
					curPrior = 40;
				} else if (token.ttype == Token.TT_WORD && token.sval.equals("or")) {
					rator = 11;
					mprior = 31;
					curPrior = 30;
				} else if (token.ttype == Token.TT_WORD && token.sval.equals("in")) {
					rator = 19;
					mprior = 51;
					curPrior = 50;
				} else if (token.ttype == Token.TT_WORD && token.sval.equals("not")) {
					final Token t = sc.lookNextToken();
					if (t.ttype == Token.TT_WORD && t.sval.equals("in")) {
						rator = 20;
						mprior = 51;
						curPrior = 50;
						// "not" is skipped only when this loop takes the operator; a stronger
						// left side returns first and leaves "not in" to its caller.
						if (curPrior >= prior) {
							nextToken();
						}
					} else {
						// A lone not is no binary operator here, so the expression ends.
						return o;
					}
				} else if (token.ttype == Token.TT_WORD && token.sval.equals("is")) {
					// is compares with equals like ==, and is not with its negation; the not is
					// skipped only when this operator will be taken.
					rator = 18;
					mprior = 51;
					curPrior = 50;
					final Token t = sc.lookNextToken();
					if (t.ttype == Token.TT_WORD && t.sval.equals("not") && curPrior >= prior) {
						rator = 17;
						nextToken();
					}
				} else {
					// Any other token ends the expression and is left for the caller.
					return o;
				}
			}
			// Each operator parses its right side with mprior = curPrior + 1, so equal strengths
			// group to the left: a - b - c is (a - b) - c. Only ** (strength 100) passes its own
			// strength, so it groups to the right: a ** b ** c is a ** (b ** c). Strengths: * / %
			// and // are 90, + - 80, << and >> 70, comparisons 60, equality and in 50, & and
			// "and" 40, | ^ and "or" 30.
			if (curPrior < prior) {
				return o;
			}
			nextToken();
			o = exec(rator, o, parseExpr(mprior));
		}
	}

	/**
	 * Maps an operator code from parseExpr to a PyObject operation, after PyObject.order has
	 * chosen which operand is left and which is right. Comparisons and membership give PyBool; for
	 * in and not in the right operand is the container, so x in xs asks xs.__contains__(x). An
	 * unknown code yields PyNull.
	 */
	private PyObject exec(final int rator, final PyObject o, final PyObject operand) throws SyntaxError {
		final PyObject[] pair = PyObject.order(o, operand, rator);
		final PyObject left = pair[0];
		final PyObject right = pair[1];
		switch (rator) {
		case 14: {
			return new PyBool(left.compareTo(right) < 0);
		}
		case 16: {
			return new PyBool(left.compareTo(right) >= 0);
		}
		case 18: {
			return new PyBool(left.equals(right));
		}
		case 17: {
			return new PyBool(!left.equals(right));
		}
		case 13: {
			return new PyBool(left.compareTo(right) <= 0);
		}
		case 15: {
			return new PyBool(left.compareTo(right) > 0);
		}
		case 6: {
			return left.__add__(right);
		}
		case 7: {
			return left.__subtract__(right);
		}
		case 8: {
			return left.__lshift__(right);
		}
		case 9: {
			return left.__rshift__(right);
		}
		case 3: {
			return left.__multiply__(right);
		}
		case 2: {
			return left.__divide__(right);
		}
		case 4: {
			return left.__mod__(right);
		}
		case 5: {
			return left.__fdiv__(right);
		}
		case 10: {
			return left.__and__(right);
		}
		case 11: {
			return left.__or__(right);
		}
		case 12: {
			return left.__xor__(right);
		}
		case 1: {
			return left.__pow__(right);
		}
		case 19: {
			return new PyBool(right.__contains__(left));
		}
		case 20: {
			return new PyBool(!right.__contains__(left));
		}
		default: {
			return new PyNull();
		}
		}
	}

	/**
	 * Calls name on mdl, a module or an object, with no arguments, with keyword arguments when the
	 * token after the first one is '=', as in f(a=1, b=2), or with positional ones. Comma is off
	 * until the closing parenthesis so commas split arguments. Once the first argument is written
	 * name=value, each one must be.
	 */
	private PyObject execMod(final String name, final PyObject mdl) throws SyntaxError {
		nextToken();
		final List<PyObject> al = new ArrayList<PyObject>();
		expect('(');
		// Succeeds only for an empty list; its failure selects the argument-reading path.
		try {
			expect(')');
		} catch (final Exception e) {
			final boolean c = comma;
			comma = false;
			if (sc.lookNextToken().ttype == '=') {
				final Vars vars = new Vars();
				while (true) {
					final String n = token.sval;
					expect(Token.TT_WORD);
					expect('=');
					vars.put(n, parseExpr(0));
					try {
						expect(',');
					} catch (final Exception e2) {
						comma = c;
						expect(')');
						return mdl.__exec__(name, vars);
					}
				}
			}
			while (true) {
				al.add(parseExpr(0));
				try {
					expect(',');
				} catch (final Exception e2) {
					comma = c;
					expect(')');
					break;
				}
			}
		}
		return mdl.__exec__(name, al.size(), al);
	}

	private void expect(final int tc) throws SyntaxError {
		if (token.ttype != tc) {
			error("" + (char) tc);
		}
		nextToken();
	}

	private void expect(final String ecpt) throws SyntaxError {
		if (token.ttype != Token.TT_WORD || !token.sval.equals(ecpt)) {
			error("" + ecpt);
		}
		nextToken();
	}

	/**
	 * Applies whatever may follow a parsed value, recursing so forms chain, as in a[0].b = 1: a
	 * conditional, between, adjacent strings, a tuple, an assignment, a subscript, or an attribute
	 * or method call. A conditional gives o when the test holds, else the else value, or PyNull
	 * when there is no else.
	 */
	private PyObject expectDeep(final PyObject o) throws SyntaxError {
		if (token.ttype == Token.TT_WORD && token.sval.equals("if")) {
			try {
				nextToken();
				final boolean b = PyObject.fetchBool(parseExpr(0));
				PyObject other = new PyNull();
				if (token.sval.equals("else")) {
					nextToken();
					other = parseExpr(0);
				}
				return b ? o : other;
			} catch (final ClassCastException e) {
				throw new TypeError();
			}
		}
		PyObject result = null;
		// Strict on both ends: 5 between 1 and 5 is false because compareTo with 5 gives 0.
		if (token.ttype == Token.TT_WORD && token.sval.equals("between")) {
			nextToken();
			final PyObject start = parseFactor();
			expect("and");
			final PyObject end = parseFactor();
			return new PyBool(o.compareTo(start) > 0 && o.compareTo(end) < 0);
		}
		// A string literal right after a value is appended to its text, so 'a' 'b' becomes 'ab'.
		if (token.ttype == Token.TT_TXT || token.ttype == Token.TT_TXTR || token.ttype == Token.TT_TXTU || token.ttype == Token.TT_TXTRU) {
			return expectDeep(new PyString(o + "" + parseFactor()));
		}
		// A comma here makes a tuple of o and the following items, parsed with comma and eq off so
		// items neither nest tuples nor assign; the tuple goes through expectDeep again so a, b =
		// ... can unpack.
		if (token.ttype == ',' && comma) {
			comma = false;
			final boolean e = eq;
			eq = false;
			nextToken();
			final List<PyObject> al = new ArrayList<PyObject>();
			al.add(o);
			while (true) {
				al.add(parseExpr(0));
				try {
					expect(',');
				} catch (final Exception e2) {
					eq = e;
					comma = true;
					return expectDeep(new PyTuple(al));
				}
			}
		}
		// o is a PyBox target or a tuple of them; for a tuple the right side is read as a PyList
		// and item i goes to target i, so a, b = [1, 2] sets a to 1 and b to 2.
		if (token.ttype == '=' && eq) {
			nextToken();
			final PyObject right = parseExpr(0);
			if (!(o instanceof PyTuple)) {
				return assign(o, right);
			}
			final PyTuple tuple = (PyTuple) o;
			final PyList t = (PyList) right;
			for (int i = 0; i < tuple.size(); ++i) {
				assign(tuple.get(i), t.get(i));
			}
			return right;
		} else {
			if (token.ttype != '.') {
				// x[i] uses i as the key; a slice x[a:b] uses a two-item tuple of both bounds, a
				// missing bound left null, so x[:2] has key (null, 2). A leading ':' is tried
				// first, then an expression with an optional ':' after it.
				if (token.ttype == '[') {
					nextToken();
					boolean slice = false;
					PyObject first = null;
					PyObject second = null;
					try {
						expect(':');
						slice = true;
						if (token.ttype != ']') {
							second = parseExpr(0);
						}
					} catch (final SyntaxError e) {
						first = parseExpr(0);
						try {
							expect(':');
							slice = true;
							if (token.ttype != ']') {
								second = parseExpr(0);
							}
						} catch (final SyntaxError e2) {
							second = null;
						}
					}
					expect(']');
					PyObject key = first;
					if (slice) {
						key = new PyTuple(first, second);
					}
					// With an assignment ahead the subscript becomes a PyBox target instead of a
					// read.
					if (hasAssign()) {
						return expectDeep(new PyBox(key, o));
					}
					return expectDeep(o.__get__(key));
				}
				return o;
			}
			nextToken();
			final String id = token.sval;
			String attr = null;
			final Token peek = sc.lookNextToken();
			// A name followed by '(' is a method call on o through execMod; otherwise it is an
			// attribute read, which may become a PyBox target.
			if (peek.ttype == '(') {
				result = execMod(id, o);
			} else {
				result = o.get(id);
				nextToken();
				attr = id;
			}
			if (hasAssign() && attr != null) {
				return expectDeep(new PyBox(new PyString(attr), o));
			}
			if (result != null) {
				return expectDeep(result);
			}
			throw new NameError(attr);
		}
	}

	/**
	 * Every block header ends here: the scanner's remaining tokens are copied, the parser
	 * advances, and a non-empty copy is pushed onto the block.
	 */
	private PyLoop expectLoop(final PyLoop l) {
		final Scanner sc2 = new Scanner(sc.getRemaining());
		nextToken();
		if (!sc2.isEmpty()) {
			l.push(sc2);
		}
		return l;
	}

	/**
	 * Handles import: the text of all tokens from the current one to the end is joined, e.g.
	 * java.util.List, the scanner moves to its end, and each dotted part is looked up in turn
	 * starting from the module. If any lookup throws, the joined path is loaded as a Java class
	 * and wrapped in JClass, with NameError when no such class exists. A * imports everything from
	 * the result; otherwise it is bound under the last part, List here.
	 */
	private void fetch() {
		final int index = sc.index;
		final int last = sc.v.size();
		String name = "";
		String sval = "";
		for (int i = index; i < last; ++i) {
			name += sc.v.elementAt(i).sval;
		}
		sc.index = last - 1;
		nextToken();
		boolean result = true;
		PyObject mdl = this.mdl;
		final String[] parts = name.split("\\.");
		boolean importAll = false;
		for (final String part : parts) {
			if (part.equals("*")) {
				importAll = true;
				break;
			}
			try {
				mdl = mdl.get(part);
			} catch (final Exception e) {
				result = false;
			}
			// sval rebuilds the path with a leading dot, removed below; a * and anything after it
			// are never added.
			sval = sval + "." + part;
		}
		sval = sval.substring(1);
		JClass cls = null;
		if (!result) {
			try {
				cls = new JClass(Class.forName(sval));
			} catch (final ClassNotFoundException e) {
				throw new NameError(sval);
			}
		}
		if (importAll) {
			this.mdl.ImportAll(!result ? cls : mdl);
		} else {
			this.mdl.Import(!result ? cls : mdl, parts[parts.length - 1]);
		}
	}

	/**
	 * Looks ahead without moving: true when the current token is '=', or when it is ',' and an '='
	 * comes later. So in a, b = 1, 2, after a the lookahead sees a comma and then '=', and a
	 * becomes a PyBox target; a name followed by + gives false.
	 */
	private boolean hasAssign() {
		// a comma only counts when it starts the remaining tokens or follows one that did
		boolean comma = false;
		final int index = sc.index;
		for (int i = index; i < sc.v.size(); ++i) {
			final char tc = (char) sc.v.elementAt(i).ttype;
			switch (tc) {
			case ',':
				comma = comma || index == i;
				break;
			case '=':
				return index == i || comma;
			default:
				if (!comma) {
					return false;
				}
				break;
			}
		}
		return false;
	}

	/**
	 * Copies the tokens of a bracket body up to a top-level "for" so they can be parsed once per
	 * item. Returns null, meaning a plain list, when a comma at depth 0, its own closing bracket or
	 * the end comes first, so "[a, b for ...]" is a list. The scanner moves to the for only when
	 * some tokens came before it.
	 */
	private Scanner tryFor() {
		final Scanner r = new Scanner();
		final int index = sc.index;
		int depth = 0;
		for (int i = index; i < sc.v.size(); ++i) {
			final Token t = sc.v.elementAt(i);
			// depth keeps a for inside nested brackets, as in an inner comprehension, from being
			// taken as this one's.
			if (t.ttype == '(' || t.ttype == '[' || t.ttype == '{') {
				++depth;
			} else if (t.ttype == ')' || t.ttype == ']' || t.ttype == '}') {
				if (--depth < 0) {
					return null;
				}
			} else if (t.ttype == ',') {
				if (depth == 0) {
					return null;
				}
			} else if (depth == 0 && t.ttype == Token.TT_WORD && t.sval.equals("for")) {
				if (!r.isEmpty()) {
					sc.index = i;
				}
				return r;
			}
			r.v.add(t);
		}
		return null;
	}

	private void nextToken() {
		token = sc.nextToken();
	}

	/**
	 * Clears the current token so each parse starts from a fresh read.
	 */
	private PyObject parse(final Scanner in) {
		sc = in;
		token = null;
		return reparse();
	}

	/**
	 * Reads one operand: literals, keywords acting as statements or block headers, names and
	 * calls, unary operators and bracketed forms.
	 */
	private PyObject parseFactor() throws SyntaxError {
		PyObject o = null;
		switch (token.ttype) {
		case Token.TT_TXT: {
			final String str = token.sval;
			nextToken();
			return new PyString(str, false, false);
		}
		case Token.TT_NUM: {
			final PyNumber num = token.nval;
			nextToken();
			return num;
		}
		case Token.TT_COMPLEX: {
			final PyNumber num = token.nval;
			nextToken();
			// A TT_COMPLEX number becomes the imaginary part of a complex whose real part
			// is 0.
			return new PyComplex(0.0, num.getDouble());
		}
		case Token.TT_TXTR: {
			final String str = token.sval;
			nextToken();
			return new PyString(str, true, false);
		}
		case Token.TT_TXTU: {
			final String str = token.sval;
			nextToken();
			return new PyString(str, false, true);
		}
		case Token.TT_TXTRU: {
			final String str = token.sval;
			nextToken();
			return new PyString(str, true, true);
		}
		case Token.TT_WORD: {
			final String var = token.sval;
			// null matches in any case but pass only in lower case; both give PyNull.
			if (var.equalsIgnoreCase("null") || var.equals("pass")) {
				nextToken();
				return new PyNull();
			}
			if (var.equalsIgnoreCase("true")) {
				nextToken();
				return new PyBool(true);
			}
			if (var.equalsIgnoreCase("false")) {
				nextToken();
				return new PyBool(false);
			}
			if (var.equals("del")) {
				nextToken();
				// The appended token is '=', so hasAssign sees an assignment ahead
				// and names or subscripts come back as PyBox targets instead of values. eq is off
				// so expectDeep never assigns to them. The token is removed again once the targets
				// are deleted.
				sc.v.addElement(new Token('=', null, "=", 0, 1));
				final boolean e = eq;
				eq = false;
				final PyObject list = parseExpr(0);
				PyObject ret = new PyNull();
				if (list instanceof PyList) {
					for (final PyObject item : ((PyList) list).getList()) {
						ret = del(item);
					}
				} else {
					ret = del(list);
				}
				sc.remove(sc.size() - 1);
				nextToken();
				eq = e;
				return ret;
			}
			// Joins comma-separated values with spaces into one string, prints it with a newline
			// and returns it, so print 1, 2 prints 1 2. A trailing comma prints a space instead of
			// the newline. A single value is printed and returned as it is.
			if (var.equals("print")) {
				nextToken();
				final boolean c = comma;
				comma = false;
				boolean newline = true;
				PyObject result = parseExpr(0);
				try {
					while (true) {
						expect(',');
						if (sc.atEnd()) {
							newline = false;
							break;
						}
						result = new PyString(result + " " + parseExpr(0));
					}
				} catch (final SyntaxError e) {
				}
				if (newline) {
					System.out.println(result);
				} else {
					System.out.print(result + " ");
				}
				comma = c;
				return result;
			}
			if (var.equals("while")) {
				nextToken();
				if (sc.atEnd()) {
					error(null);
				}
				// The condition tokens up to ':' are copied into their own scanner, not evaluated
				// here, so PyWhile can test them again.
				final Scanner loop = new Scanner(sc.till(':'));
				nextToken();
				nextToken();
				return expectLoop(new PyWhile(loop));
			}
			if (var.equals("return")) {
				// A bare return carries PyNull.
				PyObject ret = new PyNull();
				nextToken();
				if (sc.atEnd()) {
					return new PyReturn(ret);
				}
				ret = parseExpr(0);
				return new PyReturn(ret);
			}
			if (var.equals("import")) {
				nextToken();
				fetch();
				return new PyNull();
			}
			if (var.equals("try")) {
				nextToken();
				expect(':');
				return expectLoop(new PyTry());
			}
			if (var.equals("except")) {
				// A bare except: catches PyError; otherwise the next factor must be exactly a
				// PyClass, whose wrapped class is caught.
				Class cls = null;
				nextToken();
				try {
					expect(':');
					return expectLoop(new PyExcept(PyError.class));
				} catch (final SyntaxError e) {
					cls = expect(PyClass.class).get();
					expect(':');
					return expectLoop(new PyExcept(cls));
				}
			}
			if (var.equals("break")) {
				nextToken();
				// Nothing may follow: the next token must be TT_EOF, the type reparse requires
				// after a whole expression.
				expect(Token.TT_EOF);
				return new PyBreak();
			}
			if (var.equals("continue")) {
				nextToken();
				expect(Token.TT_EOF);
				return new PyCont();
			}
			if (var.equals("def")) {
				nextToken();
				final String fn = token.sval;
				if (token.ttype != Token.TT_WORD) {
					error(null);
				}
				nextToken();
				final List<String> args = new ArrayList<String>();
				// Each parameter is a name with an optional leading * that sets ellipse and an
				// optional default after '='; defaults are evaluated here, once, when def runs.
				boolean ellipse = false;
				final Vars defaultArgs = new Vars();
				expect('(');
				try {
					expect(')');
				} catch (final Exception e) {
					final boolean c2 = comma;
					comma = false;
					while (true) {
						try {
							expect('*');
							ellipse = true;
						} catch (final Exception e2) {
						}
						final String argName = token.sval;
						args.add(argName);
						expect(Token.TT_WORD);
						try {
							expect('=');
							defaultArgs.put(argName, parseExpr(0));
						} catch (final SyntaxError e2) {
						}
						try {
							expect(',');
						} catch (final Exception e2) {
							expect(')');
							comma = c2;
							break;
						}
					}
				}
				expect(':');
				return expectLoop(new PyMod(fn, args, defaultArgs, ellipse));
			}
			if (var.equals("if") || var.equals("elif")) {
				// The condition is evaluated now; a value fetchBool cannot read as a bool raises
				// TypeError.
				boolean b;
				nextToken();
				try {
					b = PyObject.fetchBool(parseExpr(0));
				} catch (final ClassCastException e) {
					throw new TypeError();
				}
				expect(':');
				return expectLoop(new PyIf(b));
			}
			if (var.equals("else") || var.equals("finally")) {
				nextToken();
				expect(':');
				// finally is a bare PyTry, which no branch test takes: the try block runs it last.
				return expectLoop(var.equals("else") ? new PyIf(true) : new PyTry());
			}
			if (var.equals("for")) {
				// Loop names are read up to in; the iterable is evaluated now and turned into a
				// PyList by __iter__, so PyFor holds the items, not the expression.
				final List<String> syms = new ArrayList<String>();
				nextToken();
				if (token.ttype != Token.TT_WORD) {
					error(null);
				}
				while (true) {
					syms.add(token.sval);
					nextToken();
					try {
						expect(',');
					} catch (final Exception e) {
						expect("in");
						final PyList l = parseExpr(0).__iter__();
						expect(':');
						return expectLoop(new PyFor(syms, l));
					}
				}
			}
			if (var.equals("not")) {
				nextToken();
				// "not" takes everything stronger than "and", so not a == b is not (a == b), and
				// gives a bool as if does.
				return new PyBool(!PyObject.fetchBool(parseExpr(41)));
			}
			if (var.equals("class")) {
				// The parent, if any, is taken as a bare word and passed by name, not evaluated.
				String type = null;
				nextToken();
				final String cls = token.sval;
				nextToken();
				expect('(');
				try {
					expect(')');
				} catch (final SyntaxError e) {
					type = token.sval;
					nextToken();
					expect(')');
				}
				expect(':');
				return expectLoop(new PyClassLp(cls, type));
			}
			// A plain name followed by '(' is called on the module; with an assignment ahead it
			// becomes a PyBox target in the module, so a new name can be bound; otherwise its
			// value, or NameError when the lookup gives null.
			final Token peek = sc.lookNextToken();
			if (peek.ttype == '(') {
				o = execMod(var, mdl);
			} else {
				final PyObject result = mdl.get(var);
				nextToken();
				if (hasAssign()) {
					return new PyBox(new PyString(var), mdl);
				}
				if (result != null) {
					return result;
				}
				throw new NameError(var);
			}
			break;
		}
		// Unary signs apply to one factor before any binary operator, so -2 ** 2 is (-2) ** 2.
		case '+':
			nextToken();
			return parseFactor();
		case '-':
			nextToken();
			return parseFactor().__negate__();
		case '~': {
			nextToken();
			return parseFactor().__not__();
		}
		case '{': {
			// Empty braces give an empty dict; otherwise key: value pairs are read with comma off.
			// A pair that fails to parse ends the loop, so a trailing comma as in {1: 2,} is
			// accepted.
			nextToken();
			try {
				expect('}');
				o = new PyDict();
			} catch (final Exception e) {
				final PyDict dict = new PyDict();
				final boolean c2 = comma;
				comma = false;
				try {
					final PyObject key = parseExpr(0);
					expect(':');
					dict.put(key, parseExpr(0));
				} catch (final SyntaxError e2) {
				}
				while (true) {
					try {
						expect(',');
						final PyObject key = parseExpr(0);
						expect(':');
						dict.put(key, parseExpr(0));
					} catch (final SyntaxError e2) {
						comma = c2;
						expect('}');
						return dict;
					}
				}
			}
			break;
		}
		case '[': {
			// Empty brackets give an empty list; a comprehension is tried next, then
			// comma-separated items, where a trailing comma is accepted as in dicts.
			nextToken();
			final List<PyObject> list = new ArrayList<PyObject>();
			try {
				expect(']');
				o = new PyList(list);
			} catch (final SyntaxError e) {
				final boolean c2 = comma;
				comma = false;
				boolean formula = false;
				final Scanner exec = tryFor();
				if (exec != null) {
					// The copied expression tokens are evaluated once per item of the iterable,
					// which is one factor such as a name, call or bracket. A following if wraps
					// them as (expr) if cond, whose false case gives PyNull; a following for wraps
					// them as [expr for ...] so each item yields a list that is flattened.
					nextToken();
					final List<String> iters = new ArrayList<String>();
					while (true) {
						iters.add(token.sval);
						nextToken();
						try {
							expect(',');
						} catch (final Exception e2) {
							expect("in");
							final PyList curList = parseFactor().__iter__();
							if (!sc.atEnd()) {
								if (token.ttype == Token.TT_WORD && token.sval.equals("if")) {
									exec.v.add(0, new Token('(', null, "(", 0, 1));
									exec.v.add(new Token(')', null, ")", 0, 1));
								} else if (token.ttype == Token.TT_WORD && token.sval.equals("for")) {
									exec.v.add(0, new Token('[', null, "[", 0, 1));
									formula = true;
								}
								exec.v.addAll(sc.till(']'));
								nextToken();
								if (formula) {
									exec.v.add(new Token(']', null, "]", 0, 1));
								}
							}
							// Loop names are bound in the module itself, so its state is saved and
							// restored and the names do not outlast the comprehension. Example: [x
							// * 2 for x in [1, 2, 3] if x > 1] evaluates (x * 2) if x > 1 three
							// times: PyNull, 4, 6, giving [4, 6].
							final State s = mdl.save();
							for (final PyObject tmp : curList.getList()) {
								// One name is bound to the whole item; several names unpack it by
								// position, as in "for a, b in pairs".
								for (int i = 0; i < iters.size(); ++i) {
									mdl.put(iters.get(i), iters.size() > 1 ? ((PyList) tmp).get(i) : tmp);
								}
								final PyObject obj = parse(exec, mdl);
								// Any item whose value is PyNull is left out, whether it came from
								// a false filter or not.
								if (!(obj instanceof PyNull)) {
									if (obj instanceof PyList && formula) {
										for (final PyObject ret2 : ((PyList) obj).getList()) {
											list.add(ret2);
										}
									} else {
										list.add(obj);
									}
								}
							}
							mdl.restore(s);
							comma = c2;
							expect(']');
							return new PyList(list);
						}
					}
				}
				try {
					list.add(parseExpr(0));
				} catch (final SyntaxError e2) {
				}
				try {
					while (true) {
						expect(',');
						list.add(parseExpr(0));
					}
				} catch (final SyntaxError e2) {
				}
				comma = c2;
				expect(']');
				o = new PyList(list);
			}
			break;
		}
		case '(': {
			// Empty parentheses give an empty tuple; comeToEnd records a comma directly before
			// ')'.
			nextToken();
			try {
				expect(')');
				o = new PyTuple();
			} catch (final SyntaxError e) {
				final List<PyObject> tuple = new ArrayList<PyObject>();
				final boolean c2 = comma;
				comma = false;
				boolean comeToEnd = false;
				try {
					tuple.add(parseExpr(0));
				} catch (final SyntaxError e2) {
				}
				try {
					while (true) {
						expect(',');
						if (token.ttype == ')') {
							comeToEnd = true;
							break;
						}
						tuple.add(parseExpr(0));
					}
				} catch (final SyntaxError e2) {
				}
				comma = c2;
				expect(')');
				// "(x)" is just x, "(x,)" is a one-element tuple and "(a, b,)" is (a, b). A comma
				// with no item before it, as in "(,)", is a syntax error.
				if (comeToEnd && tuple.isEmpty()) {
					error(")");
				}
				if (tuple.size() == 1 && !comeToEnd) {
					o = tuple.get(0);
				} else {
					o = new PyTuple(tuple);
				}
				break;
			}
			break;
		}
		case Token.TT_EOF:
		default: {
			error(null);
			return null;
		}
		}
		return o;
	}

	@SuppressWarnings("unchecked")
	private <T> T expect(final Class<T> tc) throws SyntaxError {
		T o = (T) parseFactor();
		if (!o.getClass().equals(tc)) {
			error(tc.getName());
		}
		return o;
	}

	private PyObject reparse() throws SyntaxError {
		// Rewinds the scanner and reads its first token. The whole input must be one expression
		// followed by a TT_EOF token.
		sc.index = -1;
		nextToken();
		final PyObject result = parseExpr(0);
		if (token.ttype != Token.TT_EOF) {
			error(null);
		}
		return result;
	}
}
