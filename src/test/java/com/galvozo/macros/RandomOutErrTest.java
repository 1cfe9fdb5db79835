/*
 * Samples Random 100 times to check ranges and alphabet, and captures System.out and System.err to
 * check how Out and Err join their arguments.
 */
package com.galvozo.macros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

public class RandomOutErrTest {

    @Test
    public void randomStaysInRange() {
        for (int i = 0; i < 100; i++) {
            // The upper bound is exclusive: values 1 to 6.
            int n = Random.nextInt(1, 7);
            assertTrue(n >= 1 && n < 7);
            assertTrue(Random.nextString(8).matches("[a-zA-Z0-9]{8}"));
            assertTrue(Arrays.asList("a", "b").contains(Random.next("a", "b")));
        }
    }

    @Test
    public void outAndErrPrint() {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream bout = new ByteArrayOutputStream(), berr = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(bout, true));
            System.setErr(new PrintStream(berr, true));
            Out.print(1, 2);
            // A first argument holding format specifiers is used as a format string.
            Out.println("%s-%s", "a", "b");
            // The null argument is left out of the output: "3 4".
            Err.println(3, null, 4);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        assertEquals("1 2a-b" + System.lineSeparator(), bout.toString());
        assertEquals("3 4" + System.lineSeparator(), berr.toString());
    }
}
