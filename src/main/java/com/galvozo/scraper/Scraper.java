/*
 * Runs small scraping scripts against HTML. add parses a script once and stores the tree under a
 * name, and scrape parses the page with Jsoup and walks that tree through exec. exec dispatches on
 * node type and evaluates maps, element selectors, variables, assignments, slices, binary
 * operators and modifiers recursively. Variables live in a stack of scopes: each map evaluation
 * pushes a scope for each pass and pops it afterwards, and execute resets the stack before every
 * run. A map repeats its passes while the element lists its selectors match still have unvisited
 * items, producing one result map per row.
 */
package com.galvozo.scraper;

import com.google.android.gms.common.internal.Preconditions;
import com.galvozo.macros.Strings;
import com.galvozo.scraper.errors.SliceError;
import com.galvozo.scraper.types.Assign;
import com.galvozo.scraper.types.Elem;
import com.galvozo.scraper.types.Funct;
import com.galvozo.scraper.types.Mod;
import com.galvozo.scraper.types.Op;
import com.galvozo.scraper.types.Slice;
import com.galvozo.scraper.types.Var;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Scraper {

    /**
     * Keys under which a map pass stores its pass number, its selector-to-matches cache and its
     * selector-to-position cache in the pass scope. Elem evaluation looks for ELEMS in the top
     * scope to decide whether to iterate, and a Var named _index resolves to the pass number.
     */
    private static final String ELEMS = "_elems";
    private static final String ELEM_INDICES = "_elem_indices";
    private static final String INDEX = "_index";

    /**
     * Parsed scripts keyed by name. The map is static, so every Scraper instance sees the same
     * scripts, and adding an existing name replaces its tree.
     */
    private static final HashMap<String, Object> MAP = new HashMap<>();

    /**
     * stackSearch reads it from the top, so an inner scope's binding shadows an outer one with the
     * same name.
     */
    private final Stack<HashMap<String, Object>> stack = new Stack<>();
    /**
     * Result of the most recent Elem evaluation. stackSearch falls back to it for the name "last"
     * when no scope binds that name.
     */
    private Element last = null;

    /**
     * Parses the script once here, so scrape only evaluates the stored tree. An empty name or
     * script is rejected before parsing.
     */
    public void add(String name, String script) {
        Preconditions.checkNotEmpty(name);
        Preconditions.checkNotEmpty(script);

        Object parsed = Parser.parse(new Scanner(script));
        MAP.put(name, parsed);
    }

    /**
     * Looks up the tree added under name and times its evaluation; name is also handed to Jsoup as
     * the base URI. An unknown name gives a null tree, which exec returns unchanged, so the result
     * is null.
     */
    public Object scrape(String html, String name) {
        Preconditions.checkNotEmpty(html);
        Preconditions.checkNotEmpty(name);

        Object parsed = MAP.get(name);
        System.out.println("\nExecuting parse:");
        System.out.println(parsed);
        long start = System.currentTimeMillis();
        Object ret = execute(parsed, html, name);
        long stop = System.currentTimeMillis();
        System.out.println(String.format("Took %s ms.\n", stop - start));
        return ret;
    }

    /**
     * Walks scopes from top to bottom, so the innermost binding wins. A key present with a null
     * value still stops the search and yields null.
     */
    private Object stackSearch(String name) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            HashMap<String, Object> m = stack.get(i);
            if (m.containsKey(name))
                return m.get(name);
        }
        return name.equals("last") ? last : null;
    }

    /**
     * True when the object's text parses as a double, such as "3" or "-2.5". Slice uses it to tell
     * a map key from a numeric index.
     */
    private boolean isNum(Object obj) {
        if (obj == null) return false;
        try {
            Double.parseDouble(obj.toString());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Converts through the object's text, so null becomes 0.0 and any non-numeric text throws
     * NumberFormatException.
     */
    private Number parseNum(Object obj) {
        return obj == null ? 0d : Double.parseDouble(obj.toString());
    }

    /**
     * Evaluates a node without a name to bind an element result to.
     */
    private Object exec(Document page, Object par) {
        return exec(page, par, null);
    }

    /**
     * Recursive evaluator. deflt is the key name of the enclosing map entry; when an element
     * selector is evaluated under it, the matched element is also bound to that name in the
     * current scope. Node types it does not handle, and cases within a branch that do not return,
     * come back as the node itself.
     */
    private Object exec(Document page, Object par, String deflt) {
        if (par instanceof Map) {
            Map m = (Map) par;

            List<Object> ret = new ArrayList<>();
            boolean exit = false;
            HashMap<String, Elements> elemCache = null;
            HashMap<String, Integer> indexCache = null;
            int pass = 0;
            // Each pass builds one row map. The caches are created on the first pass and then
            // reused, so each selector advances one position per use per pass. Example: a selector
            // matching three items is read at index 0, 1 and 2 on passes 0, 1 and 2, and the check
            // below ends the loop after pass 2, giving three rows.
            do {
                HashMap<Object, Object> map = new LinkedHashMap<>(m.size());
                ret.add(map);
                stack.push(new HashMap<String, Object>(2));

                if (elemCache == null) {
                    elemCache = new HashMap<>();
                    indexCache = new HashMap<>();
                }
                // A fresh scope per pass keeps one row's bindings out of the next, while the
                // shared caches carry positions across passes.
                stack.peek().put(INDEX, pass);
                stack.peek().put(ELEMS, elemCache);
                stack.peek().put(ELEM_INDICES, indexCache);

                for (Object key : m.keySet()) {
                    // Keys are evaluated too, so a key may be an expression. A string key is
                    // passed on so that an element value gets bound under it.
                    Object keyLhs = exec(page, key);
                    Object keyRhs = exec(page, m.get(key), keyLhs instanceof String ? (String) keyLhs : null);

                    map.put(keyLhs, keyRhs);
                }

                // stop once any selected element list is exhausted
                for (String keyLhs : elemCache.keySet()) {
                    Elements elems = elemCache.get(keyLhs);
                    if (elems == null || elems.isEmpty()) {
                        exit = true;
                        break;
                    }
                    int index = indexCache.get(keyLhs);
                    // This is the index just read; once it reaches the last position, another pass
                    // would read past the end, so the loop stops.
                    if (index >= elems.size() - 1) { // at max index
                        exit = true;
                        break;
                    }
                }

                // A map that selected no elements runs exactly one pass.
                if (elemCache.isEmpty() || indexCache.isEmpty())
                    exit = true;

                stack.pop();
                pass++;
            } while (!exit);

            // A single pass yields the map itself rather than a one-item list.
            return ret.size() == 1 ? ret.get(0) : ret;
        } else if (par instanceof Elem) {
            Elem elem = (Elem) par;
            Element result;

            // Inside a map pass the selector steps through its matches; outside one, where the top
            // scope lacks the caches, it only takes the first match.
            if (stack.peek().containsKey(ELEMS)) {
                HashMap<String, Elements> elemCache = (HashMap<String, Elements>) stack.peek().get(ELEMS);
                HashMap<String, Integer> indexCache = (HashMap<String, Integer>) stack.peek().get(ELEM_INDICES);

                // Selections are cached per selector text, so the page is queried once per
                // selector for the whole map.
                Elements elems = elemCache.get(elem.target);
                if (elems == null) {
                    elems = page.select(elem.target);
                    elemCache.put(elem.target, elems);
                }

                // The position starts at -1, so the first read uses index 0; past the end the
                // result is null.
                int index = indexCache.containsKey(elem.target) ? indexCache.get(elem.target) : -1;
                indexCache.put(elem.target, ++index);

                result = index < elems.size() ? elems.get(index) : null;
            } else {
                result = page.selectFirst(elem.target);
            }

            // Binding under the map key lets entries evaluated later in the same pass refer to
            // this element by name.
            if (!Strings.isEmpty(deflt))
                stack.peek().put(deflt, result);
            return last = result;
        } else if (par instanceof Var) {
            // Unbound names resolve to null.
            return stackSearch(((Var) par).name);
        } else if (par instanceof Assign) {
            Assign assign = (Assign) par;
            Object obj = exec(page, assign.rhs);
            // The binding goes into the top scope, which inside a map is the current pass's scope
            // and is discarded when the pass ends.
            stack.peek().put(assign.lhs, obj);
            return obj;
        } else if (par instanceof Slice) {
            Slice sl = (Slice) par;
            Object sl1;
            Object sl2;

            // An array slice holds two bounds, start and end; anything else is a single index that
            // takes one item.
            if (sl.slice.getClass().isArray()) {
                sl1 = Array.get(sl.slice, 0);
                sl2 = Array.get(sl.slice, 1);
            } else {
                sl1 = sl.slice;
                sl2 = null;
            }

            Object i1 = exec(page, sl1);
            Object i2 = sl2 == null ? null : exec(page, sl2);

            System.out.println("::debug::");
            System.out.println("in1: " + sl1);
            System.out.println("in2: " + sl2);
            System.out.println("out1: " + i1);
            System.out.println("out2: " + i2);
            System.out.println("::debug_end::");

            Object target = exec(page, sl.target);
            // A null target, such as an empty selection, gives null as a modifier does.
            if (target == null) return null;

            boolean scalar = !sl.slice.getClass().isArray();

            int from;
            int to;

            // A non-numeric string index on a map reads that key instead of slicing.
            if (i1 instanceof String && !isNum(i1) && target instanceof Map) {
               return ((Map) target).get(i1);
            } else {
                // Missing or null bounds become 0, and an end of 0 or below counts back from the
                // length, so 0 means the end. Example: on "hello", bounds 1 and 0 become 1 and 5
                // and give "ello"; a single index -1 becomes 4 and gives "o".
                from = parseNum(i1).intValue();
                to = parseNum(i2).intValue();
            }

            if (target instanceof String) {
                if (from < 0) from = ((String) target).length() + from;
                if (to <= 0) to = ((String) target).length() + to;
                return scalar ? String.valueOf(((String) target).charAt(from)) : ((String) target).substring(from, to);
            } else if (target instanceof Collection) {
                // Collections use the same bound rules as strings. The loop skips items before
                // first and stops at end, or after one item for a single index.
                int first = from < 0 ? ((Collection) target).size() + from : from;
                int end = to <= 0 ? ((Collection) target).size() + to : to;
                Collection ret = new ArrayList(Math.abs(end - first));

                int pt = 0;
                for (Object val : (Collection) target) {
                    if (pt < first) {
                        pt++;
                        continue;
                    }
                    if (pt >= end) break;
                    ret.add(val);
                    if (scalar) break;
                    pt++;
                }

                // An empty result, such as a start at or beyond the size, is an error rather than
                // an empty list.
                if (ret.isEmpty()) {
                    throw new SliceError(0, String.format("Invalid slice [%s, %s] for target %s.", from, i2 == null ? "null" : to, target));
                }

                // One item is returned unwrapped.
                return ret.size() == 1 ? ret.iterator().next() : ret;
            } else if (target.getClass().isArray()) {
                int len = Array.getLength(target);

                if (from < 0) from = len + from;
                if (to <= 0) to = len + to;
                Collection ret = new ArrayList(len);

                for (int i = from; i < to; i++) {
                    ret.add(Array.get(target, i));
                    if (scalar) break;
                }

                // Arrays follow the same bound rules; the result is an Object array, or the lone
                // item unwrapped.
                return ret.size() == 1 ? ret.iterator().next() : ret.toArray(new Object[ret.size()]);
            }
        } else if (par instanceof Op) {
            Op op = (Op) par;
            Object a1 = exec(page, op.par1);
            Object a2 = exec(page, op.par2);

            // Code 6 concatenates when either side is a string, a null side reading "null".
            // Otherwise all codes work on numbers, and non-numeric text throws.
            if ((a1 instanceof String || a2 instanceof String) && op.op == 6) {
                return String.valueOf(a1) + String.valueOf(a2);
            } else {
                Number n1 = parseNum(a1);
                Number n2 = parseNum(a2);

                // Codes 8 to 12 truncate both operands to int first, and codes 13 to 18 return a
                // Boolean; any unknown code gives 0.
                switch (op.op) {
                    case 6:
                        return n1.doubleValue() + n2.doubleValue();
                    case 7:
                        return n1.doubleValue() - n2.doubleValue();
                    case 3:
                        return n1.doubleValue() * n2.doubleValue();
                    case 2:
                        return n1.doubleValue() / n2.doubleValue();
                    case 1:
                        return Math.pow(n1.doubleValue(), n2.doubleValue());
                    case 4:
                        return n1.doubleValue() % n2.doubleValue();
                    case 5:
                        // Floor division: 7 and 2 give 3.0, and -7 and 2 give -4.0.
                        return Math.floor(n1.doubleValue() / n2.doubleValue());
                    case 8:
                        return n1.intValue() << n2.intValue();
                    case 9:
                        return n1.intValue() >> n2.intValue();
                    case 10:
                        return n1.intValue() & n2.intValue();
                    case 11:
                        return n1.intValue() | n2.intValue();
                    case 12:
                        return n1.intValue() ^ n2.intValue();
                    case 13:
                        return n1.doubleValue() <= n2.doubleValue();
                    case 14:
                        return n1.doubleValue() < n2.doubleValue();
                    case 15:
                        return n1.doubleValue() > n2.doubleValue();
                    case 16:
                        return n1.doubleValue() >= n2.doubleValue();
                    case 17:
                        return n1.doubleValue() != n2.doubleValue();
                    case 18:
                        return n1.doubleValue() == n2.doubleValue();
                    default:
                        return 0;
                }
            }
        } else if (par instanceof Mod) {
            Mod mod = (Mod) par;
            // The modifier name picks the operation according to the target's type, and a null
            // target short-circuits to null.
            String type = (String) mod.mod;
            Object arg = exec(page, mod.target);
            if (arg == null) return null;

            // Type and name pairs not matched in this chain fall through to the final return,
            // which gives the Mod node itself rather than a value.
            if (arg instanceof String) {
                switch (type) {
                    case "length":
                    case "len":
                        return ((String) arg).length();
                }
            } else if (arg.getClass().isArray()) {
                switch (type) {
                    case "length":
                    case "len":
                        return Array.getLength(arg);
                }
            } else if (arg instanceof Element) {
                switch (type) {
                    case "tag":
                        return ((Element) arg).tagName();
                    case "text":
                        return ((Element) arg).text();
                }
            } else if (arg instanceof Map) {
                // On a map, the modifier name acts as a key, so a row's field can be read by name.
                if (((Map) arg).containsKey(type)) {
                    return ((Map) arg).get(type);
                }
            }
        } else if (par instanceof Funct) {
            // functions are not evaluated; returned as they are
        }

        return par;
    }

    /**
     * Gives the top scope, or a new detached map when no scope exists, so any writes to it are
     * then lost.
     */
    private Map<String, Object> getStack() {
        return stack.isEmpty() ? new HashMap<>() : stack.peek();
    }

    /**
     * Parses the page with url as base URI, then resets the scopes to a single root scope so that
     * bindings from an earlier run are gone.
     */
    private Object execute(Object instruct, String html, String url) {
        Document page = Jsoup.parse(html, url);
        stack.clear();
        stack.push(new HashMap<String, Object>(2));

        Object ret;
        // A list script is a sequence of statements evaluated in order against the same root
        // scope, so an assignment is visible to later statements. A single result is unwrapped.
        if (instruct instanceof List) {
            List l = (List) instruct;
            ret = new ArrayList<>();
            for (Object o : l)
                ((List) ret).add(exec(page, o));
            ret = ((List) ret).size() == 1 ? ((List) ret).get(0) : ret;
        } else
            ret = exec(page, instruct);

        System.out.println("\nStack contents:");
        System.out.println(stack);
        System.out.println();

        return ret;
    }
}
