/*
 * Tests the static Logger writing to a file under Robolectric. Each test calls init with a file, a
 * flag and an optional error listener, logs, then reads the entries back and checks their value,
 * level, tag and file name. It also checks that reading leaves only one descriptor open on the
 * file, and that StringUtils.unescapeUrl reports a bad escape both to the listener and to the log.
 * tearDown closes the Logger so each test's init starts over.
 */
package com.galvozo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Logger state is static, so without this the next test would find the previous file still
        // open.
        Logger.close();
    }

    @Test
    public void logsToFileAndReadsBack() throws Exception {
        // The logs directory does not exist yet under the temporary root, so init must cope with a
        // missing parent.
        File file = new File(tmp.getRoot(), "logs/app.log");
        Logger.init(file, true, null);
        Logger.e("hello %s", 5);

        List<Logger.Entry> entries = Logger.read();
        assertEquals(1, entries.size());
        Logger.Entry entry = entries.get(0);
        assertEquals("hello 5", entry.value);
        assertEquals(Logger.LEVEL.E, entry.level);
        // The tag names the calling class and method.
        assertEquals("LoggerTest.logsToFileAndReadsBack() -> ", entry.getTag());
        assertEquals("LoggerTest.java", entry.fileName);
        // Counted after read, this shows that reading leaves no extra handle on the file.
        assertEquals("only the writer holds the file open", 1, openHandles(file));
    }

    @Test
    public void anEmptyMessageReadsBackAsAnEmptyValue() throws Exception {
        Logger.init(tmp.newFile("app.log"), false, null);
        Logger.w("");
        assertEquals("", Logger.read().get(0).value);
    }

    @Test
    public void badUrlIsKeptAndItsErrorReachesTheListener() throws Exception {
        final List<Throwable> heard = new ArrayList<>();
        Logger.init(tmp.newFile("app.log"), false, heard::add);

        // Valid escapes decode without reporting anything.
        assertEquals("a b/c", StringUtils.unescapeUrl("a%20b%2Fc"));
        assertEquals(0, heard.size());
        // A % without hex digits returns the input unchanged, and the error goes to the listener
        // and to the log, whose first entry names the exception class.
        assertEquals("100%", StringUtils.unescapeUrl("100%"));
        assertEquals(1, heard.size());
        assertTrue(Logger.read().get(0).value.contains(heard.get(0).getClass().getName()));
    }

    /** How many of this process's file descriptors are open on `file` (Linux /proc). */
    public static long openHandles(File file) throws IOException {
        // toRealPath resolves links so it compares equal to descriptor targets; it throws if the
        // file is missing.
        Path real = file.toPath().toRealPath();
        // Each entry under /proc/self/fd is a link to what that descriptor has open.
        // try-with-resources closes the listing's own handle.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                // A descriptor that closes or cannot be read during the scan counts as no match.
                try { return Files.readSymbolicLink(fd).equals(real); } catch (IOException e) { return false; }
            }).count();
        }
    }
}
