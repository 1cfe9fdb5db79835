/*
 * Checks Scraper by registering each script under one name and scraping a fixed HTML page with it.
 * Results are compared through String.valueOf, so the text form of the returned lists and maps is
 * what the tests pin down. A script yields one element per line, and an assignment contributes the
 * value it assigned. The tests cover Main's demo output, selections, maps over matches, null for
 * empty selections, operators, slices, and the positions reported in errors.
 */
package com.galvozo.scraper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvozo.scraper.errors.SliceError;
import com.galvozo.scraper.errors.SyntaxError;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ScraperTest {

    /**
     * Three li elements, of which the first and third have class a.
     */
    private static final String PAGE = "<html><body><h1>Title</h1><ul><li class='a'>one</li><li>two</li>"
            + "<li class='a'>three</li></ul></body></html>";

    /**
     * Each call builds a new Scraper, so no state passes from one script to another.
     */
    private static String run(String html, String script) {
        Scraper s = new Scraper();
        s.add("test", script);
        return String.valueOf(s.scrape(html, "test"));
    }

    @Test
    public void mainPrintsTheDemoResult() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Standard output is captured and restored in finally, even if main throws.
        System.setOut(new PrintStream(buf));
        try {
            Main.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString().trim().endsWith("[[{name=jane, age=why?}, {name=jane, age=why not?}], {filtered=why not?}]"));
    }

    @Test
    public void scriptsRunEachFeature() {
        // m gives one map per li.a match, with its _index. m[-1].t is "three", and [1:] gives
        // "hree". 2+2**3 gives 10.0. Adjacent string literals join into "xy".
        assertEquals("[Title, 5, h1, 10.0, [{i=0, t=one}, {i=1, t=three}], hree, xy]", run(PAGE,
                "t=`h1`.text # a comment\nn=t.len\ng=`h1`.tag\nv=2+2**3\nm={i:_index, t:`li.a`.text}\nf=m[-1].t[1:]\ns='x' \"y\""));
        assertEquals("[1.0, x, Title, y]", run(PAGE, "a=1\n'x'\n`h1`.text\n'y'"));
    }

    @Test
    public void mapsLoopOverMatchesAndReadEarlierKeys() {
        // The li key binds each matched element, and later keys read it by name; n is the text
        // length, 3 for "one" and 5 for "three".
        assertEquals("[{li=<li class=\"a\">one</li>, t=one, n=3}, {li=<li>two</li>, t=two, n=3}, "
                + "{li=<li class=\"a\">three</li>, t=three, n=5}]", run(PAGE, "r={li:`li`, t:li.text, n:li.text.len}"));
        // Successive selections in one map take successive matches, so each row uses two li
        // elements. The second row's u finds none and is null.
        assertEquals("[{i=0, t=one, u=two}, {i=1, t=three, u=null}]", run(PAGE, "{i:_index, t:`li`.text, u:`li`.text}"));
        // Inside the map, the key h hides the earlier h=1.
        assertEquals("[1.0, {h=<h1>Title</h1>, t=Title}]", run(PAGE, "h=1\n{h:`h1`, t:h.text}"));
    }

    @Test
    public void emptySelectionsGiveNull() {
        assertEquals("null", run(PAGE, "r=`span`.text"));
        assertEquals("{x=null}", run(PAGE, "r={x:`span`.text}"));
        // Joining with null gives "anull", while indexing or slicing null gives null.
        assertEquals("[anull, null, null]", run(PAGE, "'a'+x\nx[0]\n`span`[1:]"));
    }

    @Test
    public void operatorsFoldAndRunAlike() {
        // Results match whether operands are literals or variables. Bit shifts and bitwise
        // operators give whole numbers, and 7-2-1 groups from the left to give 4.0.
        assertEquals("[7.0, 3.0, 3.0, 1.0, 8, 2, 7, 5, 4.0, -1.5, -2.0]",
                run(PAGE, "a=7\nb=a//2\nc=7//2\nd=a%3\n1<<3\n6&3\n6|3\n6^3\ne=a-2-1\nf=-1.5\ng=-(a-5)"));
        // ~ gives -(n+1): ~5 = -6 and ~1 = -2.
        assertEquals("[1.0, true, false, true, true, false, true, -6, -2]",
                run(PAGE, "a=1\n1<2\na<=0\n2>=a\na==1\na!=1\n3>a\n~5\n~a"));
    }

    @Test
    public void slicesCountFromTheEnd() {
        // Negative indices count from the end. Slicing a map result drops whole rows.
        assertEquals("[hello, e, o, el, ello, lo, he, [{a=two}, {a=three}]]",
                run(PAGE, "s='hello'\ns[1]\ns[-1]\ns[1:3]\ns[1:]\ns[-2:]\ns[:2]\n{a:`li`.text}[1:]"));
        assertEquals("Slice{target=Funct{target=null, funct='f', args=1.0}, slice=0.0}", run(PAGE, "f(1)[0]"));
    }

    @Test
    public void errorsTellWhere() {
        // at is the character position where parsing stopped, and expected is the token wanted
        // there or null; "a=(1" fails at its end, position 4.
        assertSyntaxError("a=(1", 4, ")");
        assertSyntaxError("x=)", 2, null);
        assertSyntaxError("x=`h1", 5, "`");
        assertSyntaxError("a.b=5", 3, null);
        assertSyntaxError("a[0]=5", 4, null);
        assertSyntaxError("a.5", 2, String.valueOf((char) -4));
        try {
            // Indexing 5 into a three-row result raises SliceError; its message gives the slice
            // bounds and the target.
            run(PAGE, "m={a:`li`.text}\nm[5]");
            fail();
        } catch (SliceError e) {
            assertEquals(0, e.at());
            assertEquals("Invalid slice [5, null] for target [{a=one}, {a=two}, {a=three}].", e.expected());
        }
    }

    private static void assertSyntaxError(String script, int at, String expected) {
        try {
            run(PAGE, script);
            // fail throws AssertionError, which the SyntaxError catch does not take, so a script
            // that parses still fails the test.
            fail(script);
        } catch (SyntaxError e) {
            assertEquals(at, e.at());
            assertEquals(expected, e.expected());
        }
    }
}
