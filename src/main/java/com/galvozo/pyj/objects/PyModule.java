package com.galvozo.pyj.objects;

import com.galvozo.pyj.Mod;
import com.galvozo.pyj.Mods;
import com.galvozo.pyj.Parser;
import com.galvozo.pyj.Scanner;
import com.galvozo.pyj.State;
import com.galvozo.pyj.Token;
import com.galvozo.pyj.Vars;
import com.galvozo.pyj.errors.PyError;
import com.galvozo.pyj.errors.RuntimeError;
import com.galvozo.pyj.errors.SyntaxError;
import com.galvozo.pyj.errors.TypeError;

import java.util.ArrayList;
import java.util.List;

/**
 * Interactive module that takes source one line at a time. Indented lines are buffered into open
 * blocks, and those blocks only run once a line at indent zero, or an empty line, arrives.
 */
public abstract class PyModule extends PyBase {
	private final String name;

	/**
	 * Open blocks waiting to run. The first entry is the block head; later entries are chained
	 * branches that execIf or execTry cast to PyIf or PyExcept.
	 */
	private final List<PyLoop> stack = new ArrayList<>();
	private int tabs = 0;
	private int depth = 1;

	/**
	 * pending holds the tokens of a statement spread over several lines. parState carries the
	 * scanner's open state into the next line, and pendingType is TT_TXT when nothing is pending.
	 */
	private Scanner pending = new Scanner();
	private int parState = 0;
	private int pendingType = Token.TT_TXT;

	public PyModule(String name) {
		super(name);
		this.name = name;
	}

	public void Import(PyObject val, String name) {
		if (val instanceof PyClass)
			((PyClass) val).pushConstructors(this);
		put(name, val);
	}

	/**
	 * Only PyBase sources have names to copy; any other object is ignored. Mods are added by
	 * reference.
	 */
	public void ImportAll(PyObject obj) {
		if (obj instanceof PyBase) {
			final PyBase base = (PyBase) obj;
			for (String key : base.vars.keys())
				Import(base.get(key), key);
			for (Mod mod : base.mods.mods())
				mods.add(mod);
		}
	}


	@Override
	public PyModule clone() {
		return new PyModule(name) {};
	}

	@Override
	public String get() {
		return name;
	}

	/**
	 * getTc counts every tab token in the line, not only leading ones. A PyLoop result means the
	 * line was buffered and more input is expected.
	 */
	public PyObject push(Scanner tks) {
		Scanner tc_tks = new Scanner(tks);
		int tc = getTc(tc_tks);

		if (tabs < 0) tabs = 0;
		if (depth < 1) depth = 1;
		calc(tc_tks, tabs, tc);

		// An indented line inside an open block loses one tab and joins the last open block's
		// body.
		if (!stack.isEmpty() && tc > 0) {
			tc_tks.v.remove(0);
			stack.get(stack.size() - 1).push(tc_tks);
			return new PyLoop();
		} else {
			final String first;
			if (tks.isEmpty()) first = "";
			else first = tks.getFirst().sval;
			// Branch keywords extend the open block instead of flushing it.
			if (!first.equals("elif") && !first.equals("else") && !first.equals("except") && !first.equals("finally")) {
				final PyObject py = execStack();
				// An empty line, or a control-flow result from the flushed block, ends here
				// without parsing the line.
				if (tks.isEmpty() || py instanceof PyCont || py instanceof PyBreak || py instanceof PyReturn || py instanceof PyGo) return py;
			}

			final PyObject py = parse(tks);
			if (py instanceof PyLoop) {
				stack.add((PyLoop) py);
				return new PyLoop();
			}
			return py;
		}
	}

	/**
	 * Example: tabs 1, tc 3, depth 1 gives r 2, then 1 after subtracting depth. No token is
	 * removed, since moveBack needs r > depth, and tabs and depth both become 2.
	 */
	private void calc(Scanner tks, int openTabs, int lineTabs) {
		int r = lineTabs - openTabs;
		if (r < 0) {
			moveForth(stack.get(stack.size() - 1).getStack(), r);
			tabs += r;
		} else if (r > 0) {
			r -= depth;
			moveBack(tks, r);
			tabs++;
			depth += r;
		} else depth = 1;
	}

	/**
	 * A dedent of more than depth appends placeholder lines of tab tokens to the last open block's
	 * body.
	 */
	private void moveForth(List<Scanner> scanner, int r) {
		r = -r;
		int indent = tabs - depth * 2;

		while (r > depth) {
			Scanner p = new Scanner();
			for (int i = 0; i < indent; ++i) p.v.add(0, new Token(Token.TT_TAB, null, "\t", 0, 1));
			scanner.add(p);

			tabs -= depth;
			r -= depth;
			indent -= depth;
		}
	}

	private void moveBack(Scanner tks, int r) {
		while (r > depth) {
			tks.v.remove(0);
			r -= depth;
		}
	}

	private int getTc(Scanner tks) {
		int n = 0;
		for (Token t : tks.v)
			if (t.sval.equals("\t")) n++;
		return n;
	}

	/**
	 * On a PyError, the later entries in stack are tried in order as PyExcept handlers, and the
	 * first whose has() matches runs. Otherwise the error propagates.
	 */
	private PyObject execTry(PyLoop head, List<PyLoop> stack) {
		// A trailing empty line makes push flush a block still open at the end of the body.
		head.getStack().add(new Scanner());
		for (Scanner tks : head.getStack()) {
			try {
				PyObject py = push(tks);
				if (py instanceof PyReturn || py instanceof PyBreak || py instanceof PyCont)
					return py;
			} catch (PyError e) {
				if (head instanceof PyExcept)
					for (Class<?> cls : ((PyExcept) head).getCls()) {
						if (cls.isAssignableFrom(e.getClass())) throw e;
					}
				for (PyLoop lp : stack) {
					// else and finally are no handlers; a handled error skips else (no PyGo).
					if (lp instanceof PyExcept && ((PyExcept) lp).has(e.getClass())) {
						final PyObject py = execTry(lp, stack);
						return py instanceof PyGo ? new PyNull() : py;
					}
				}
				throw e;
			}
		}
		// PyGo means the body finished normally, so the caller may go on to chained branches.
		return new PyGo();
	}

	/**
	 * Example: three parameters with one default gives lb 2 and ub 3. With varargs, lb is 2 and ub
	 * is unbounded.
	 */
	private PyObject execMod(PyLoop head) {
		PyMod mod = (PyMod) head;
		String name = mod.getName();
		final List<String> vars = mod.getLs();
		final List<Scanner> stack = mod.getStack();
		// A trailing empty line makes push flush any block still open at the end of the body.
		if (!stack.isEmpty() && !stack.get(stack.size() - 1).isEmpty())
			stack.add(new Scanner());
		final Vars outVars = mod.getVars();
		boolean isVarArgs = mod.isVarArgs;
		int lb = vars.size();
		if (isVarArgs) lb--;
		else lb -= outVars.size();
		final int ub = isVarArgs ? Integer.MAX_VALUE : vars.size();
		DefMod defMod = new DefMod(name, lb, ub, vars, outVars, stack, isVarArgs) {
			@Override
			public PyObject exec(List<PyObject> args) {
				// Calls run in this module's scope: defaults and then arguments are bound over it,
				// and the saved state is put back on return or error. Each line is pushed as a copy,
				// so a recursive call can't move the cursor of a line still being parsed.
				State state = PyModule.this.save();
				PyModule.this.vars.putAll(this.getVars());
				for (int i = 0; i < args.size(); i++)
					PyModule.this.vars.put(this.vars().get(i), args.get(i));
				try {
					for (Scanner scanner : this.stack()) {
						PyObject py = PyModule.this.push(new Scanner(scanner));
						if (py instanceof PyReturn) {
							PyModule.this.restore(state);
							return ((PyReturn) py).get();
						}
					}
				} catch (RuntimeException | StackOverflowError e) {
					// An error leaving the call puts the saved state back too.
					PyModule.this.restore(state);
					throw e;
				}
				PyModule.this.restore(state);
				return new PyNull();
			}
		};
		mods.add(defMod);
		return new PyNull();
	}

	/**
	 * Every loop name gets the same element. continue moves to the next element, and break or
	 * return ends the loop.
	 */
	private PyObject execFor(PyLoop head) {
		PyFor pf = (PyFor) head;
		final List<String> names = pf.getVars();
		// A trailing empty line makes push flush a block still open at the end of the body, in
		// the same iteration.
		pf.getStack().add(new Scanner());
		for (PyObject var : pf.getList().getList()) {
			// One name takes the whole item; several unpack it by position, as in a comprehension.
			for (int i = 0; i < names.size(); i++) this.vars.put(names.get(i), names.size() > 1 ? ((PyList) var).get(i) : var);
			for (Scanner scanner : pf.getStack()) {
				PyObject py = push(scanner);
				if (py instanceof PyReturn || py instanceof PyBreak) return py;
				else if (py instanceof PyCont) break;
			}
		}
		return new PyGo();
	}

	/**
	 * The class body runs in a scratch module with a placeholder self. Defs whose first parameter
	 * is self become instance mods; all other mods and vars stay class-level. Every mod must be a
	 * DefMod. Names and calls the scratch module lacks go to this module, so methods see
	 * built-ins and top-level names as they are at the call. A base that is a script class gives
	 * its instance mods, class mods and vars first; the body's own of the same name and arity
	 * replace them.
	 */
	private PyObject execClass(PyLoop head) {
		PyClassLp lp = (PyClassLp) head;
		PyModule module = new PyModule("") {
			@Override
			public PyObject get(String name) {
				PyObject own = super.get(name);
				return own != null ? own : PyModule.this.get(name);
			}

			@Override
			public PyObject __exec__(String name, int size, List<PyObject> ls) {
				return mods.contains(name) ? super.__exec__(name, size, ls) : PyModule.this.__exec__(name, size, ls);
			}

			@Override
			public PyObject __exec__(String name, Vars vars) {
				return mods.contains(name) ? super.__exec__(name, vars) : PyModule.this.__exec__(name, vars);
			}
		};
		PyObject base = lp.getBase() == null ? null : get(lp.getBase());
		PyBase self = base instanceof DefClass ? ((DefClass) base).self.clone() : new PyBase(null);
		module.put("self", self);
		// A trailing empty line makes push flush a def still open at the end of the body.
		lp.getStack().add(new Scanner());
		for (Scanner scanner : lp.getStack()) module.push(scanner);
		module.remove("self");
		Mods modsLeft = new Mods();
		for (Mod mod : module.mods.mods()) {
			DefMod defMod = (DefMod) mod;
			if (defMod.vars().size() > 0 && defMod.vars().get(0).equals("self")) self.mods.add(mod);
			else modsLeft.add(mod);
		}
		DefClass c = new DefClass(lp.getName(), self);
		if (base instanceof DefClass) c.cloneFrom((DefClass) base);
		for (Mod mod : modsLeft.mods()) c.mods.add(mod);
		c.vars.putAll(module.vars);
		Import(c, lp.getName());
		return c;
	}

	private PyObject execWhile(PyLoop head) {
		PyWhile whi = (PyWhile) head;
		final Scanner cd = whi.getCd();
		// As in execFor, a trailing empty line flushes a block left open by each pass.
		whi.getStack().add(new Scanner());
		try {
			while (fetchBool(parse(cd))) {
				for (Scanner scanner : whi.getStack()) {
					PyObject py = push(scanner);
					if (py instanceof PyReturn || py instanceof PyBreak) return py;
					else if (py instanceof PyCont) break;
				}
			}
		} catch (ClassCastException e) {
			throw new TypeError();
		}
		return new PyGo();
	}

	/**
	 * The buffer and indent state are taken and reset before running, because bodies re-enter
	 * push; they are put back afterwards.
	 */
	private PyObject execStack() {
		List<PyLoop> stack = new ArrayList<>(this.stack);
		this.stack.clear();
		int depth = this.depth;
		int tabs = this.tabs;
		this.depth = 1;
		this.tabs = 0;
		PyObject last = new PyNull();

		if (stack.isEmpty()) return last;
		PyLoop head = stack.get(0);
		if (head instanceof PyClassLp) {
			stack.remove(0);
			last = execClass(head);
		} else if (head instanceof PyFor) {
			stack.remove(0);
			last = execFor(head);
			// A loop that finishes normally passes on to the chained branches. A break consumes
			// them and yields PyNull.
			if (last instanceof PyGo) last = execIf(stack);
			else if (last instanceof PyBreak) last = new PyNull();
		} else if (head instanceof PyWhile) {
			stack.remove(0);
			last = execWhile(head);
			if (last instanceof PyGo) last = execIf(stack);
			else if (last instanceof PyBreak) last = new PyNull();
		} else if (head instanceof PyTry) {
			stack.remove(0);
			try {
				last = execTry(head, stack);
				if (last instanceof PyGo) last = execIf(stack);
			} finally {
				final PyLoop fin = stack.isEmpty() ? null : stack.get(stack.size() - 1);
				if (fin != null && fin.getClass() == PyTry.class) for (Scanner s : fin.getStack()) push(s);
			}
		} else if (head instanceof PyIf) {
			last = execIf(stack);
		} else if (head instanceof PyMod) {
			last = execMod(head);
		}
		this.depth = depth;
		this.tabs = tabs;
		return last;
	}

	/**
	 * Only the first branch whose ok() holds runs; the rest are skipped.
	 */
	private PyObject execIf(List<PyLoop> stack) {
		PyObject last = new PyNull();

		for (PyLoop head : stack) {
			PyIf pif = (PyIf) head;
			boolean b = pif.ok();
			List<Scanner> scanners = pif.getStack();
			if (b) {
				for (Scanner s : scanners) {
					last = push(s);
					if (last instanceof PyReturn || last instanceof PyBreak || last instanceof PyCont) return last;
				}
				// A block still open at the end of the body runs before the next line.
				if (!this.stack.isEmpty()) last = push(new Scanner());
				break;
			}
		}
		return last;
	}

	//----------------- Push Line-----------------//

	public PyObject push(String code) {
		// A scanner syntax error drops all pending multi-line state, so the next line starts
		// fresh.
		final Scanner tks;
		try {
			tks = new Scanner(code, parState, pendingType);
		} catch (SyntaxError e) {
			parState = 0;
			pendingType = Token.TT_TXT;
			pending = new Scanner();
			throw e;
		}
		// Parts separated by ';' are pushed in order and the last result is returned. An empty
		// line still yields one empty statement, but a trailing ';' adds none.
		if (tks.more) {
			List<Scanner> list = new ArrayList<>();
			Scanner tks1 = new Scanner(tks);
			boolean empty = tks1.isEmpty();
			tks1.v.clear();
			for (Token t : tks.v) {
				// ';' separates statements on one line
				if (t.ttype == ';') {
					list.add(new Scanner(tks1));
					tks1.v.clear();
				} else tks1.v.add(t);
			}
			if (empty || !tks1.isEmpty()) {
				list.add(new Scanner(tks1));
			}
			PyObject last = new PyNull();
			for (Scanner tks2 : list) last = push1(tks2);
			return last;
		} else return push1(tks);
	}

	public PyObject push1(Scanner tks) {
		PyObject py;
		try {
			// An unclosed construct starts a continuation; its tokens are held until it closes.
			if (parState == 0 && tks.par != 0) {
				parState = tks.par;
				pendingType = tks.sttype;
				pending = new Scanner();
				pending.v.addAll(tks.v);
				return new PyLoop();
			}

			// The last pending token and the first new token are joined into one, with a newline
			// or backslash-newline between them depending on the states.
			if (parState != 0) {
				String add = "";
				if (parState == 3) add = "\n";
				else if (tks.sttype == Token.TT_TXTR || tks.sttype == Token.TT_TXTRU) add = "\\\n";
				parState = tks.par;
				pendingType = tks.sttype;

				final Token last = pending.v.remove(pending.size() - 1);
				final Token first = tks.v.remove(0);
				final String sval = last.sval + add + first.sval;
				tks.v.add(0, new Token(pendingType, null, sval, 0, sval.length()));

				pending.v.addAll(tks.v);
				if (tks.par != 0) return new PyLoop();
				else {
					parState = 0;
					pendingType = Token.TT_TXT;
					tks = new Scanner(pending);
					pending = new Scanner();
				}
			}

			// a trailing backslash continues the line
			if (tks.getLast().ttype == '\\') {
				tks.remove(tks.size() - 1);
				pending.v.addAll(tks.v);
				return new PyLoop();
			}

			if (!pending.isEmpty()) {
				pending.v.addAll(tks.v);
				tks = new Scanner(pending);
				pending = new Scanner();
			}

			try {
				py = push(tks);
			} catch (SyntaxError e) {
				final String ex = e.expected();
				// A missing closing bracket means the statement continues on the next line.
				if (ex != null && (ex.equals(")") || ex.equals("]") || ex.equals("}"))) {
					pending.v.addAll(tks.v);
					return new PyLoop();
				} else throw e;
			}
		} catch (StackOverflowError e) {
			throw new RuntimeError("maximum recursion depth exceeded");
		}
		// Control flow reaching top level was used outside any block.
		if (py instanceof PyCont || py instanceof PyBreak || py instanceof PyReturn || py instanceof PyGo)
			throw new SyntaxError(0, null);
		return py;
	}

	public PyObject parse(Scanner tks) {
		return Parser.parse(tks, this);
	}
}
