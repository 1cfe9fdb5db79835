/*
 * Checks Files on real disk inside a JUnit temporary folder. It covers line and text writes, zip
 * and unzip, and encrypt and decrypt of single files and folders. One test works in the process's
 * working directory and deletes what it made in a finally block.
 */
package com.galvozo.macros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writeZipEncryptAndReadBack() throws IOException {
        // The "ö" checks that text survives writing and reading as more than ASCII.
        List<String> lines = Arrays.asList("one", "twö");
        File notes = new File(tmp.getRoot(), "in/notes.txt");
        // The "in" folder does not exist yet, so writing must create the parent folders.
        Files.writeLines(notes, lines, false);
        assertEquals(lines, Files.readLines(notes));

        File other = new File(tmp.getRoot(), "in/other.txt");
        Files.write(other, "three", false);
        File zip = Files.zip(null, new File(tmp.getRoot(), "zips"), notes, other);
        // With a null first argument, the zip is named after the first file's folder ("in") and
        // placed in the given folder.
        assertEquals(new File(tmp.getRoot(), "zips/in.zip"), zip);
        // Entries unzip flat into "out", with no "in" folder kept.
        Files.unzip(zip, new File(tmp.getRoot(), "out"));
        assertEquals(lines, Files.readLines(new File(tmp.getRoot(), "out/notes.txt")));
        assertEquals("three", Files.read(new File(tmp.getRoot(), "out/other.txt")));

        Files.encrypt(notes, "key", true);
        assertFalse(notes.exists());
        Files.decrypt(new File(notes.getParentFile(), "notes.crypt"), "key", false);
        assertEquals(lines, Files.readLines(notes));
    }

    @Test
    public void folderKeepsSameBaseNamesAndSkipsPlainFiles() throws IOException {
        File dir = tmp.newFolder("box"), plain = new File(dir, "plain.txt");
        Files.write(new File(dir, "notes.txt"), "one", false);
        Files.write(new File(dir, "notes.md"), "two", false);
        Files.encrypt(dir, "key", true);
        // Two files sharing the base name "notes" still give two encrypted entries.
        assertEquals(2, dir.list().length);
        Files.write(plain, "öö", false);
        Files.decrypt(dir, "key", true);
        assertEquals("one", Files.read(new File(dir, "notes.txt")));
        assertEquals("two", Files.read(new File(dir, "notes.md")));
        // The plain file written after encryption is left alone by the folder decrypt, giving
        // three entries.
        assertEquals(3, dir.list().length);
        try {
            Files.decrypt(plain, "key", false);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void zipsRelativeNamesWithoutParent() throws IOException {
        // Relative names with no parent, so null destinations mean the working directory.
        File a = new File("FilesTest-a.txt"), b = new File("FilesTest-b.txt"), zip = new File("FilesTest-a.zip");
        try {
            Files.write(a, "a", false);
            Files.write(b, "b", false);
            // With no parent folder, the zip takes the first file's base name: FilesTest-a.zip.
            assertEquals(zip, Files.zip(null, null, a));
            a.delete();
            Files.unzip(zip, null);
            assertEquals("a", Files.read(a));
            assertTrue(Files.zip(null, tmp.getRoot(), a, b).exists());
        } finally {
            a.delete();
            b.delete();
            zip.delete();
        }
    }

    @Test(expected = IOException.class)
    public void wrongKeyThrows() throws IOException {
        File notes = new File(tmp.getRoot(), "notes.txt");
        Files.write(notes, "secret text", false);
        Files.encrypt(notes, "key", true);
        Files.decrypt(new File(tmp.getRoot(), "notes.crypt"), "other", false);
    }

    @Test(expected = FileNotFoundException.class)
    public void missingFileThrows() throws IOException {
        Files.read(new File(tmp.getRoot(), "missing.txt"));
    }
}
