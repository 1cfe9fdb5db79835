/*
 * Runs the Pyj interpreter end to end by feeding it source lines one at a time, as a console
 * would. Each test works on its own interpreter, so names, `_`, imports and definitions made by
 * earlier lines stay visible to later lines of the same test. Blocks are written with tab
 * indentation and closed by an empty string. Each check compares the string form of the last
 * line's result, or expects a particular error type to be thrown. The embedding test drives put,
 * get, remove, executeScript, Import and ImportAll directly.
 */
package com.galvozo.pyj;

import com.galvozo.pyj.errors.IndexError;
import com.galvozo.pyj.errors.NameError;
import com.galvozo.pyj.errors.PyError;
import com.galvozo.pyj.errors.RuntimeError;
import com.galvozo.pyj.errors.SyntaxError;
import com.galvozo.pyj.errors.TypeError;
import com.galvozo.pyj.errors.ZeroDivisionError;
import com.galvozo.pyj.objects.JClass;
import com.galvozo.pyj.objects.PyExcept;
import com.galvozo.pyj.objects.PyNumber;
import com.galvozo.pyj.objects.PyObject;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Feeds lines to Pyj one at a time, as Main does; a block runs at the empty line after it.
 */
public class PyjTest {

    /**
     * JUnit 4 builds a new PyjTest for each test method, so this interpreter's state lasts only
     * through the run calls of one test.
     */
    private final Pyj pyj = new Pyj();

    /**
     * Only the last line's result is returned, converted with toString, and earlier results are
     * dropped. An exception from any line leaves run at once, which is what the assertThrows
     * checks rely on.
     */
    private String run(String... lines) {
        String last = null;
        for (String line : lines) last = pyj.execute(line).toString();
        return last;
    }

    @Test
    public void expressions() {
        assertEquals("7", run("1 + 2 * 3"));
        // `_` holds the previous result, 7 from the line above, so this gives 14.
        assertEquals("14", run("_ * 2"));
        assertEquals("ABC", run("\"abc\".upper()"));
        assertEquals("(1, 2)", run("(1, 2)"));
        assertEquals("1", run("d = {\"a\": 1}", "d[\"a\"]"));
        // range(4) yields 0 to 3, the filter keeps 2 and 3, and their squares give [4, 9].
        assertEquals("[4, 9]", run("[x * x for x in range(4) if x > 1]"));
        // The for clauses nest left to right, so the inner lists are flattened.
        assertEquals("[1, 2, 3]", run("[y for x in [[1, 2], [3]] for y in x]"));
        assertEquals("[[1, 2], [3]]", run("[[1, 2], [3]]"));
        // Only the start "(-1+" is compared, so the text of the imaginary part is left unchecked.
        assertTrue(run("1j ** 2").startsWith("(-1+"));
        assertThrows(NameError.class, () -> run("nothing"));
        assertThrows(IndexError.class, () -> run("[1][3]"));
        assertThrows(SyntaxError.class, () -> run("1 +"));
    }

    @Test
    public void statements() {
        assertEquals("[3, 7]", run("a, b = 1, 2", "x = [5, 6, 7]", "x[0] = a + b", "del x[1]", "x"));
        // Trace: i=0 adds 0, i=1 skips, i=2 gives s=2, i=3 gives s=5, and i=4 breaks. The loop's
        // else runs only when no break happens, so s stays 5.
        run("s = 0", "for i in range(6):", "\tif i == 1:", "\t\tcontinue", "\tif i == 4:", "\t\tbreak",
                "\ts += i", "else:", "\ts = -1", "");
        assertEquals("5", run("s"));
        // This loop ends without a break once n reaches 3, so its else runs and gives 3 * 10 = 30.
        assertEquals("30", run("n = 0", "while n < 3:", "\tn += 1", "else:", "\tn = n * 10", "", "n"));
        // n is still 30 here, so the elif branch is taken and r is 2.
        assertEquals("2", run("if n > 100:", "\tr = 1", "elif n > 10:", "\tr = 2", "else:", "\tr = 3", "", "r"));
        // [][1] raises IndexError, which the second handler catches (r=1). The else branch is
        // skipped because an exception occurred, and finally still sets f.
        run("try:", "\t[][1]", "except NameError:", "\tr = 0", "except IndexError:", "\tr = 1", "else:", "\tr = 2", "finally:",
                "\tf = 1", "");
        assertEquals("(1, 1)", run("(r, f)"));
    }

    @Test
    public void defsAndClasses() {
        // add(1) falls back to the default b=10 and gives 11.
        run("def add(a, b=10):", "\treturn a + b", "");
        assertEquals("(11, 3)", run("(add(1), add(1, 2))"));
        // *nums gathers all positional arguments into one sequence that the loop walks.
        run("def total(*nums):", "\ts = 0", "\tfor n in nums:", "\t\ts += n", "\treturn s", "");
        assertEquals("6", run("total(1, 2, 3)"));
        // A one-line def still needs the empty line to close it. Keyword arguments bind by name,
        // so the result is 5 - 1 = 4.
        assertEquals("4", run("def sub(a, b): return a - b", "", "sub(b=1, a=5)"));
        // Defining sub again replaces the earlier version, so the result is 6 - 1 = 5.
        assertEquals("5", run("def sub(a, b): return b - a", "", "sub(1, 6)"));
        // kind is a class attribute read through self, while name is set on each instance by
        // __init__.
        run("class Dog():", "\tkind = \"dog\"", "\tdef __init__(self, name):", "\t\tself.name = name",
                "\tdef speak(self):", "\t\treturn self.name + \" is a \" + self.kind", "");
        assertEquals("Rex is a dog", run("d = Dog(\"Rex\")", "d.speak()"));
        // Changing the instance attribute changes what speak reads later.
        assertEquals("Max is a dog", run("d.name = \"Max\"", "d.speak()"));
    }

    @Test
    public void recursionMethodsKeywordsAndComprehensions() {
        // The return nested inside the if block must end the call early; otherwise fib would never
        // reach its base case.
        assertEquals("55", run("def fib(k):", "\tif k < 2:", "\t\treturn k", "\treturn fib(k - 1) + fib(k - 2)", "", "fib(10)"));
        run("class Robot():", "\tdef __init__(self, name):", "\t\tself.name = name", "\t\tself.power = 1",
                "\tdef charge(self, amount):", "\t\tself.power = self.power + amount", "\t\treturn self.power",
                "\tdef boost(self):", "\t\treturn self.charge(len(self.name))", "");
        // A method calls another through self: len("Bob") = 3 is added to the starting power 1,
        // giving 4.
        assertEquals("4", run("Robot(\"Bob\").boost()"));
        assertEquals("18", run("def price(qty, unit=5):", "\treturn qty * unit", "", "price(unit=2, qty=9)"));
        // unit falls back to its default of 5: 6 * 5 = 30.
        assertEquals("30", run("price(6)"));
        assertEquals("[[1, 2, 3], [2, 4, 6]]", run("[[r * c for c in range(1, 4)] for r in range(1, 3)]"));
        // The first for clause varies slowest: 0+10, 0+20, 1+10, 1+20.
        assertEquals("[10, 20, 11, 21]", run("[a + b for a in range(2) for b in [10, 20]]"));
        assertEquals("[2, 3]", run("[n for n in [2, 3, 5, 7] if n in [2, 3]]"));
    }

    @Test
    public void subclassesAndAugmentedTargets() {
        run("class Shape():", "\tsides = 0", "\tdef __init__(self, name):", "\t\tself.name = name", "\t\tself.moves = 0",
                "\tdef label(self):", "\t\treturn self.name + \"/\" + \"%d\" % self.sides",
                "\tdef move(self):", "\t\tself.moves += 1", "\t\treturn self.moves", "");
        // Square inherits __init__, label and move from Shape and replaces only sides.
        run("class Square(Shape):", "\tsides = 4", "\tdef area(self, k):", "\t\treturn k * k", "");
        // label reads sides through self, so the subclass value 4 is used. The tuple elements are
        // evaluated left to right, so the two move calls return 1 and then 2.
        assertEquals("(sq/4, 9, 4, 1, 2)", run("sq = Square(\"sq\")", "(sq.label(), sq.area(3), Square.sides, sq.move(), sq.move())"));
        // Augmented assignment on an attribute: moves goes from 2 to 12.
        assertEquals("12", run("sq.moves += 10", "sq.moves"));
        assertEquals("tri/0", run("tri = Shape(\"tri\")", "tri.label()"));
        // area exists only on Square, and looking it up on a Shape raises NameError.
        assertThrows(NameError.class, () -> run("tri.area(2)"));
        // Augmented assignment is checked on a list item, a dict item and a plain name inside a
        // one-line for body; total is 0+1+2+3 = 6.
        assertEquals("([5, 2], 3, 6)", run("nums = [1, 2]", "nums[0] += 4", "d = {\"a\": 1}", "d[\"a\"] += 2",
                "total = 0", "for i in range(4): total += i", "", "(nums, d[\"a\"], total)"));
    }

    @Test
    public void bracketsRaiseTheirElementsErrors() {
        // An error inside a list, a tuple, a dict value or a slice bound must come out as the
        // element's own NameError.
        assertThrows(NameError.class, () -> run("[nothing]"));
        assertThrows(NameError.class, () -> run("[1, nothing]"));
        assertThrows(NameError.class, () -> run("(nothing)"));
        assertThrows(NameError.class, () -> run("(1, nothing)"));
        assertThrows(NameError.class, () -> run("{\"a\": nothing}"));
        assertThrows(NameError.class, () -> run("{\"a\": 1, \"b\": nothing}"));
        assertThrows(NameError.class, () -> run("[1, 2, 3][1:nothing]"));
        assertEquals("(1, 2)", run("(1, 2,)"));
    }

    @Test
    public void operatorsStringsAndUnpacking() {
        // ** groups from the right, so 3**2 = 9 and 2**9 = 512. + binds tighter than `not in` and
        // `is not`, and `not` applies to the whole comparison after it. Booleans print in
        // lowercase.
        assertEquals("(512, false, true, true, true)", run("(2 ** 3 ** 2, 1 + 2 not in [3], 1 + 2 is not 4, not 1 == 2, not 0)"));
        // After Java unescaping, the Pyj source reads "a\\", a two-character string of a and a
        // backslash.
        assertEquals("(2, a\\b)", run("(len(\"a\\\\\"), 'a\\\\' + 'b')"));
        assertEquals("[3, 7]", run("[a + b for a, b in [(1, 2), (3, 4)]]"));
        assertEquals("14", run("t = 0", "for a, b in [(1, 2), (3, 4)]:", "\tt += a * b", "", "t"));
        assertEquals("4", run("class P():", "\tdef __init__(self, x):", "\t\tself.x = x", "", "p = P(x=4)", "p.x"));
        // The Mods registry is tested directly: remove, given the same name and number passed to
        // Mod, reports true and leaves the registry empty.
        Mods mods = new Mods();
        mods.add(new Mod("f", 1) {
            @Override
            public PyObject exec(List<PyObject> objs) {
                return objs.get(0);
            }
        });
        assertTrue(mods.remove("f", 1));
        assertTrue(mods.isEmpty());
    }

    @Test
    public void javaInterop() {
        // Importing a Java class binds its simple name, so Sample can be used bare on the
        // following lines.
        run("import com.galvozo.pyj.Sample");
        // A static setter and a static getter share state between two separate lines.
        assertEquals("hi", run("Sample.setA(\"hi\")", "Sample.getA()"));
        assertEquals("5", run("s = Sample(5)", "s.y"));
        assertEquals("s", run("Sample(\"s\").getS()"));
        assertEquals("(1, z)", run("t = Sample(1, \"z\")", "(t.y, t.s)"));
        // A Java array returned from a method prints as a tuple.
        assertEquals("(1, 2, 3, 4)", run("t.getArray()"));
        assertEquals("9", run("import java.lang.Math", "Math.max(3, 9)"));
        // A trailing .* imports the class's static members as bare names.
        assertEquals("4", run("import java.lang.Math.*", "abs(-4)"));
    }

    @Test
    public void embedding() throws Exception {
        // put binds a Java-side value. executeScript runs a newline-separated script and returns
        // its last result.
        pyj.put("n", new PyNumber(4));
        assertEquals("8", pyj.executeScript("m = n * 2\nm").toString());
        assertEquals("8", pyj.get("m").toString());
        // After remove, the name is unbound, so the next lookup raises NameError.
        pyj.remove("m");
        assertThrows(NameError.class, () -> run("m"));
        // Import binds a class under a chosen name. ImportAll exposes its static methods as bare
        // names.
        pyj.Import(new JClass(Math.class), "M");
        assertEquals("3", run("M.abs(-3)"));
        pyj.ImportAll(new JClass(Math.class));
        assertEquals("2", run("min(2, 7)"));
    }

    @Test
    public void numbersListsStringsAndJavaErrors() {
        // / returns a float (3.5). % takes the sign of the divisor: -7 % 3 = 2 and 7 % -3 = -2.
        // Repeating a sequence by zero or a negative count gives an empty one.
        assertEquals("(3.5, true, 2, -2, [], ())", run("(7 / 2, 6 / 2 == 3, -7 % 3, 7 % -3, [1] * 0, (1, 2) * -1)"));
        assertThrows(ZeroDivisionError.class, () -> run("1 / 0"));
        // On "abcabc": find c from 3 gives 5; index from -2 (position 4) gives 5; rfind a from 1
        // gives 3; rindex b within 1 to 5 gives 4.
        assertEquals("(5, 5, 3, 4)", run("s = \"abcabc\"", "(s.find(\"c\", 3), s.index(\"c\", -2), s.rfind(\"a\", 1), s.rindex(\"b\", 1, 5))"));
        assertEquals("3 items", run("\"%d items\".format(3)"));
        run("import java.lang.Integer", "import java.lang.Math");
        // An exception thrown inside a called Java method surfaces as RuntimeError, whereas an
        // argument no overload accepts gives TypeError.
        assertThrows(RuntimeError.class, () -> run("Integer.parseInt(\"x\")"));
        assertThrows(RuntimeError.class, () -> run("Integer(\"x\")"));
        assertThrows(TypeError.class, () -> run("Math.abs(\"x\")"));
        // has matches subclasses of the listed type, here an anonymous one, but not its
        // superclass.
        assertTrue(new PyExcept(IndexError.class).has(new IndexError(0, 0) {}.getClass()));
        assertFalse(new PyExcept(IndexError.class).has(PyError.class));
    }

    @Test
    public void openBlocksAtBodyEndsAndErrorsInCalls() {
        run("class E():", "\tdef __init__(self):", "\t\tself.n = 1", "\tdef g(self): return self.n + 6", "");
        assertEquals("7", run("E().g()"));
        // The nested one-line if adds only when i is 1, so s ends as 1.
        assertEquals("1", run("s = 0", "for i in range(3):", "\tif i == 1: s += i", "", "s"));
        assertEquals("1", run("def f(x):", "\tif x:", "\t\tif x: return 1", "\treturn 2", "", "f(1)"));
        assertEquals("1", run("try:", "\tif True: x = [][1]", "except IndexError:", "\tr = 1", "", "r"));
        // An error raised inside an except handler propagates out of the try.
        assertThrows(NameError.class, () -> run("try:", "\t[][1]", "except Exception:", "\tr = nothing", ""));
        run("v = 1", "def h(v):", "\tw = 9", "\treturn [][v]", "");
        // h(5) raises IndexError inside the call. The global v stays 1, and h's local w does not
        // leak out, as the next line checks.
        assertEquals("(1, 2)", run("try:", "\th(5)", "except IndexError:", "\tr = 2", "", "(v, r)"));
        assertThrows(NameError.class, () -> run("w"));
        assertThrows(IndexError.class, () -> run("h(v=5)"));
        // The failed keyword call changed nothing: v is still 1 and r is still 2.
        assertEquals("(1, 2)", run("(v, r)"));
    }
}
