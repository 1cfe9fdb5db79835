/*
 * Turns a Scanner's tokens into values and node trees (Assign, Op, Funct, Slice, Mod, Var, Elem)
 * by precedence climbing. parse makes a fresh Parser, and reparse rewinds the scanner and reads
 * expressions until the end token. parseExpr reads one operand through parseFactor and its
 * suffixes through expectDeep, then joins binary operators by binding power and lets exec fold
 * pairs of Numbers. The current token lives in token and moves only through nextToken. Because
 * expect throws without moving, several branches try one form inside a try and fall back to
 * another when the SyntaxError is caught.
 */
package com.galvozo.scraper;

import com.galvozo.scraper.errors.SyntaxError;
import com.galvozo.scraper.types.Assign;
import com.galvozo.scraper.types.Elem;
import com.galvozo.scraper.types.Funct;
import com.galvozo.scraper.types.Mod;
import com.galvozo.scraper.types.Op;
import com.galvozo.scraper.types.Slice;
import com.galvozo.scraper.types.Var;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Parser {
    /**
     * Scanner.scanToken tests this set before words and numbers, so any character listed here, '.'
     * included, starts an operator token.
     */
    public static final String opChars = "%*\\/+-<>=,!()|&[]{}:.^~";

    Scanner sc = null;

    private boolean comma = true;
    /**
     * Lookahead shared by every method: each expects it to hold the first token of what it reads,
     * and leaves it on the first token after.
     */
    private Token token = null;

    private Parser() {
    }

    /**
     * A new Parser per call keeps token and comma from carrying over between parses.
     */
    public static Object parse(Scanner in) {
        Parser p = new Parser();
        return p.parse2(in);
    }

    /**
     * The position is the scanner's token index, which is the index of the token held in token,
     * not a character offset.
     */
    private void error(String msg) {
        throw new SyntaxError(sc.index, msg);
    }

    /**
     * Each operator has a left binding power lp and a right one rp = lp + 1. The loop stops when
     * lp is below pre, and the right operand is parsed with pre = rp, so equal operators group to
     * the left: 8-2-1 folds 8-2 to 6.0, then gives 5.0, and 2**3**2 gives 64.0.
     */
    private Object parseExpr(int pre) {
        Object exp = parseFactor();
        // Suffixes such as calls, members, indexes and assignment are applied to the factor before
        // the loop, so they bind tighter than any binary operator.
        Object x = expectDeep(exp);
        while (true) {
            int oper;
            int lp, rp;
            // oper is the exec code; lp ranks the operators from tightest: ** 100, then * / % //
            // 90, + - 80, << >> 70, < > <= >= 60, == != 50, & 40, and | ^ 30.
            switch (token.ttype) {
                case '%' -> {
                    oper = 4;
                    lp = 90;
                    rp = 91;
                }
                case '*' -> {
                    oper = 3;
                    lp = 90;
                    rp = 91;
                }
                case '+' -> {
                    oper = 6;
                    lp = 80;
                    rp = 81;
                }
                case '-' -> {
                    oper = 7;
                    lp = 80;
                    rp = 81;
                }
                case '/' -> {
                    oper = 2;
                    lp = 90;
                    rp = 91;
                }
                case '>' -> {
                    oper = 15;
                    lp = 60;
                    rp = 61;
                }
                case '<' -> {
                    oper = 14;
                    lp = 60;
                    rp = 61;
                }
                case '^' -> {
                    oper = 12;
                    lp = 30;
                    rp = 31;
                }
                case '|' -> {
                    oper = 11;
                    lp = 30;
                    rp = 31;
                }
                case '&' -> {
                    oper = 10;
                    lp = 40;
                    rp = 41;
                }
                // Operators of two characters arrive as TT_ constants rather than characters. Any
                // other token, such as ')', ',', ':', '}' or the end token, ends the expression.
                default -> {
                    switch (token.ttype) {
                        case Token.TT_POW -> { // **
                            oper = 1;
                            lp = 100;
                            rp = 101;
                        }
                        case Token.TT_RSHIFT -> { // >>
                            oper = 9;
                            lp = 70;
                            rp = 71;
                        }
                        case Token.TT_LSHIFT -> { // <<
                            oper = 8;
                            lp = 70;
                            rp = 71;
                        }
                        case Token.TT_EQ -> { // ==
                            oper = 18;
                            lp = 50;
                            rp = 51;
                        }
                        case Token.TT_LE -> { // <=
                            oper = 13;
                            lp = 60;
                            rp = 61;
                        }
                        case Token.TT_FDIV -> { // //
                            oper = 5;
                            lp = 90;
                            rp = 91;
                        }
                        case Token.TT_GE -> { // >=
                            oper = 16;
                            lp = 60;
                            rp = 61;
                        }
                        case Token.TT_NE -> { // != or <>
                            oper = 17;
                            lp = 50;
                            rp = 51;
                        }
                        default -> {
                            return x;
                        }
                    }
                }
            }
            // In 1+2*3 the '*' (lp 90) is taken inside the right operand of '+' (pre 81), giving
            // 1+6.0 = 7.0. In 1*2+3 the '+' (lp 80) is below 91, returns to the outer loop and
            // gives 5.0.
            if (lp < pre) {
                return x;
            }
            nextToken();
            Object t2 = parseExpr(rp);
            // A comparison folds to a Boolean, not a Number, so in 1<2<3 the 1<2 becomes true and
            // true<3 stays an Op node.
            x = exec(oper, x, t2);
        }
    }

    /**
     * Two Number operands are folded at parse time; any other pair becomes an Op node carrying
     * oper. Codes 1-7 yield Double, 8-12 work on intValue and 13-18 compare, giving Boolean: 7//2
     * gives 3.0, 5.9&3 gives 1, and 1<2 gives true.
     */
    private Object exec(int oper, Object o1, Object o2) {
        // Folding needs both sides to be Numbers already; a Var, Elem or any node on either side
        // keeps the operation as an Op.
        if (o1 instanceof final Number n1) {
            if (o2 instanceof final Number n2) {
                return switch (oper) {
                    case 1 -> Math.pow(n1.doubleValue(), n2.doubleValue());
                    case 2 -> n1.doubleValue() / n2.doubleValue();
                    case 3 -> n1.doubleValue() * n2.doubleValue();
                    case 4 -> n1.doubleValue() % n2.doubleValue();
                    case 5 -> Math.floor(n1.doubleValue() / n2.doubleValue());
                    case 6 -> n1.doubleValue() + n2.doubleValue();
                    case 7 -> n1.doubleValue() - n2.doubleValue();
                    case 8 -> n1.intValue() << n2.intValue();
                    case 9 -> n1.intValue() >> n2.intValue();
                    case 10 -> n1.intValue() & n2.intValue();
                    case 11 -> n1.intValue() | n2.intValue();
                    case 12 -> n1.intValue() ^ n2.intValue();
                    case 13 -> n1.doubleValue() <= n2.doubleValue();
                    case 14 -> n1.doubleValue() < n2.doubleValue();
                    case 15 -> n1.doubleValue() > n2.doubleValue();
                    case 16 -> n1.doubleValue() >= n2.doubleValue();
                    case 17 -> n1.doubleValue() != n2.doubleValue();
                    case 18 -> n1.doubleValue() == n2.doubleValue();
                    default -> 0;
                };
            }
        }
        return new Op(o1, o2, oper);
    }

    /**
     * The token is consumed only on a match. On a mismatch the throw comes before nextToken and
     * leaves token unchanged, so callers can catch the SyntaxError and try another form.
     */
    private void expect(int t) {
        if (token.ttype != t) {
            error("" + (char) t);
        }
        nextToken();
    }

    /**
     * Parses what may follow a factor: adjacent strings, assignment,
     * member access, slicing and calls.
     */
    private Object expectDeep(Object var) {
        System.out.println("tt: " + token + ";;var: " + var);
        // string token types; only a string joins the next one, so a=1 'x' is two expressions
        if (var instanceof String && (token.ttype == Token.TT_TXT || token.ttype == Token.TT_TXTR || token.ttype == Token.TT_TXTU || token.ttype == Token.TT_TXTRU)) {
            return expectDeep("" + var + parseFactor());
        } else if (token.ttype == '=' && (var instanceof Var || var instanceof String)) {
            nextToken();
            // Only a name is assigned: after a member, element or other left side the '=' is left
            // unread, and the caller reports it as a SyntaxError. The right side is parsed at 0 and
            // takes every remaining operator.
            return new Assign(var instanceof Var v ? v.name : (String) var, parseExpr(0));
        } else if (token.ttype == '.') {
            nextToken();
            // A failure after the '.' is thrown to the caller.
            String op = token.sval;
            expect(Token.TT_WORD);
            // With a '(' next, the call is read on the String name, and that branch returns the
            // Funct without reading further. Here its target becomes var and the suffixes
            // continue, so a.b(x).c ends as a Mod of that Funct and "c", and a.b alone gives
            // Mod(a, "b").
            Object exp = token.ttype == '(' ? expectDeep(op) : op;
            if (exp instanceof Funct) {
                ((Funct) exp).target = var;
                return expectDeep(exp);
            } else if (exp instanceof Slice) {
                ((Slice) exp).target = new Mod(var, op);
                return expectDeep(exp);
            } else {
                return expectDeep(new Mod(var, op));
            }
        } else if (token.ttype == '[') {
            nextToken();
            Object a = null;
            boolean isSlice = false;
            Object b = null;
            // The forms are [i] giving slice i, [i:j] giving {i, j}, [:j] giving {null, j}, [i:]
            // giving {i, null} and [:] giving {null, null}. The first try succeeds only when ':'
            // follows '[' at once; otherwise the start is parsed and a second ':' is tried.
            try {
                expect(':');
                isSlice = true;
                if (token.ttype != ']') {
                    b = parseExpr(0);
                }
            } catch (Exception e) {
                a = parseExpr(0);
                try {
                    expect(':');
                    isSlice = true;
                    if (token.ttype != ']') {
                        b = parseExpr(0);
                    }
                } catch (Exception ignored) {
                }
            }
            expect(']');
            // Main's test[_index - 1] gives a Slice on Var test whose slice is the Op for _index -
            // 1, and the following .age wraps it in a Mod.
            final Slice s = new Slice(var);
            s.slice = isSlice ? new Object[]{a, b} : a;
            return expectDeep(s);
        } else if (token.ttype == '(') {
            nextToken();

            Object fa;
            // The arguments take four shapes. f() gives an empty list, f(x) the bare x, f(x, y) a
            // list, and f(x,) the one-item list [x]. A trailing comma after two or more arguments
            // is a SyntaxError.
            try {
                expect(')');
                fa = new ArrayList<>();
            } catch (SyntaxError e) {
                boolean last = false;
                final boolean oc = comma;
                comma = false;
                List<Object> l = new ArrayList<>();
                try {
                    l.add(parseExpr(0));
                } catch (Exception ignored) {
                }
                try {
                    while (true) {
                        // The loop ends when expect(',') throws on the first token that is not a
                        // comma, and expect(')') then requires the closing parenthesis.
                        expect(',');
                        if (token.ttype != ')') {
                            l.add(parseExpr(0));
                        } else {
                            last = true;
                            break;
                        }
                    }
                } catch (Exception ignored) {
                }
                comma = oc;
                expect(')');
                if (last && l.size() != 1) {
                    error(")");
                }
                fa = l.size() == 1 && !last ? l.get(0) : l;
            }

            // After a '.' the name comes as a String, and the '.' branch sets the target before it
            // reads what follows; any other call reads it here, so f(x)[0] is a Slice of the call.
            Funct f = new Funct(null, var instanceof Var v ? v.name : var, fa);
            return var instanceof String ? f : expectDeep(f);
        }
        return var;
    }

    private void nextToken() {
        token = sc.nextToken();
    }

    /**
     * This must run before any other method, because every other method reads sc and token.
     */
    private Object parse2(Scanner in) {
        sc = in;
        token = null;
        return reparse();
    }

    /**
     * Reads one operand at token and leaves token on the next one. An unusable token, the end
     * token included, is a SyntaxError with a null message.
     */
    private Object parseFactor() {
        Object s = null;
        switch (token.ttype) {
            case '+' -> {
                nextToken();
                return parseFactor();
            }
            case '-' -> {
                nextToken();
                Object n = parseFactor();
                // -5 folds at once to the Double -5.0, while -x becomes the Op for 0.0 - x.
                return n instanceof Number num ? -num.doubleValue() : exec(7, 0d, n);
            }
            case Token.TT_NUM -> { // number
                Number n = token.nval;
                nextToken();
                return n;
            }
            case Token.TT_TXT, Token.TT_TXTR, Token.TT_TXTU, Token.TT_TXTRU -> { // strings
                String str = token.sval;
                nextToken();
                return str;
            }
            case Token.TT_ELEM -> { // element selector
                String str = token.sval;
                nextToken();
                return new Elem(str);
            }
            case Token.TT_WORD -> { // word
                String str = token.sval;
                nextToken();
                return new Var(str);
            }
            case '(' -> {
                nextToken();
                // Empty parentheses give null: parsing ')' throws, that is caught, and expect(')')
                // then succeeds. (1+2)*3 gives 9.0.
                try {
                    s = parseExpr(0);
                } catch (Exception e) {
                }
                expect(')');
                return s;
            }
            case '{' -> {
                nextToken();
                // Keys are full expressions, and a bare word key becomes its name, so {name: 1}
                // and {'name': 1} both use the key "name". Entries continue while a ',' follows,
                // and then '}' must come. A repeated key replaces the value but keeps its first
                // place in the LinkedHashMap.
                try {
                    expect('}');
                    return new LinkedHashMap<>();
                } catch (Exception e) {
                    final boolean oc = comma;
                    comma = false;
                    Map<Object, Object> l = new LinkedHashMap<>();
                    try {
                        s = parseExpr(0);
                        if (s instanceof Var v) {
                            s = v.name;
                        }
                        expect(':');
                        l.put(s, parseExpr(0));
                    } catch (Exception ignored) {
                    }
                    try {
                        while (true) {
                            expect(',');
                            s = parseExpr(0);
                            if (s instanceof Var v) {
                                s = v.name;
                            }
                            expect(':');
                            l.put(s, parseExpr(0));
                        }
                    } catch (Exception ignored) {
                    }
                    comma = oc;
                    expect('}');
                    return l;
                }
            }
            case '~' -> { // ~x is x ^ -1 on intValue, so ~5 gives -6
                nextToken();
                return exec(12, parseFactor(), -1);
            }
            default -> {
                error(null);
            }
        }
        return s;
    }

    /**
     * With the cursor at -1, the first nextToken returns token 0. Expressions are read back to
     * back until the end token (TT_EOF). One expression is returned alone, several as a list, and
     * none as an empty list. The script in Main gives two Assign nodes.
     */
    private Object reparse() throws SyntaxError {
        // Resetting the cursor to -1 lets the same Scanner be parsed again from its first token.
        sc.index = -1;
        nextToken();
        List<Object> exprs = new ArrayList<>();
        // No separator is needed between expressions: the newline in Main's script is whitespace,
        // so the two assignments are simply read one after the other.
        while (token.ttype != Token.TT_EOF) {
            exprs.add(parseExpr(0));
        }
        if (exprs.size() == 1) {
            return exprs.get(0);
        }
        return exprs;
    }

}
