/*
 * Static helpers for filesystem work: getting or creating files and directories, whole-file UTF-8
 * text, byte and line input and output, recursive sizing, listing, deleting and copying,
 * checksums, name and extension parsing, zip archives and per-file encryption. The read, write,
 * copy, checksum, zip and crypt methods open streams through openInputStream and openOutputStream.
 * These first run checkReadable or checkWritable, so a missing output file is created with its
 * parents and a directory is refused. Recursive walks go through the private list, which turns an
 * unlistable directory into an empty array. They do not descend into directories that isSymlink
 * reports as links. No state is shared; every method is static.
 */
package com.galvozo.macros;

import com.galvozo.macros.util.Crypt;
import com.galvozo.macros.util.IO;
import com.galvozo.macros.util.internal.Charsets;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@SuppressWarnings({"WeakerAccess", "ResultOfMethodCallIgnored", "UnusedReturnValue", "unused"})
public class Files {

    // Binary units, each 1024 times the previous one: ONE_MB is 1,048,576 bytes and ONE_TB is 2^40
    // bytes; copyFile uses ONE_MB to size its transfer chunks.
    public static final long ONE_KB = 1024;
    public static final long ONE_MB = ONE_KB * ONE_KB;
    public static final long ONE_GB = ONE_KB * ONE_MB;
    public static final long ONE_TB = ONE_KB * ONE_GB;

    /**
     * Forces the given file to be returned.
     * Forced file can be a dir, or a non-existing file
     *
     * @param file the file to force
     * @return the forced file
     * @throws IOException if the file can be accessed neither as a file nor as a dir
     */
    public static File forceGetFile(File file) throws IOException {
        // Because the file attempt runs first, a path that does not exist is created as an empty
        // file, never as a directory; the directory attempt only rescues cases such as an existing
        // directory, and both original exceptions are dropped in favour of one generic message.
        try {
            return forceGetFileOnly(file);
        } catch (IOException e) {
            try {
                return forceGetDirOnly(file);
            } catch (IOException e2) {
                throw new IOException("Unable to access " + file + ".");
            }
        }
    }

    /**
     * Gets the given file only if it exists
     *
     * @param file the file
     * @return the file if exists
     * @throws IOException if file doesn't exist
     */
    public static File getFile(File file) throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException("File " + file + " not found.");
        }
        return file;
    }

    /**
     * Forces the given file to be returned, but only if it is a file and not a dir
     *
     * @param file the file to get. If it doesn't exist one will be created
     * @return the forced file
     * @throws IOException if the file can't be accessed as a file
     */
    public static File forceGetFileOnly(File file) throws IOException {
        if (file.exists()) {
            if (file.isDirectory()) {
                throw new IOException("File " + file + " exists but is a directory.");
            }
        } else {
            // The wrapper turns an IOException, such as the one for a missing parent directory,
            // into false, which sends control to the fallback below.
            if (!createNewFile(file)) {
                // create the missing parent dirs by making the whole path a dir, then replace it with a file
                if (!(file.mkdirs() && file.delete() && createNewFile(file))) {
                    throw new IOException("Unable to access " + file + " as a file.");
                }
            }
        }
        return file;
    }

    /**
     * gets the given file only if it exists and it is not a dir
     *
     * @param file the file
     * @return the file if exists and is not a dir
     * @throws IOException if the file doesn't exist or if it is a dir
     */
    public static File getFileOnly(File file) throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException("File " + file + " not found.");
        }
        if (file.isDirectory()) {
            throw new IOException("File " + file + " exists but is a directory.");
        }
        return file;
    }

    // Reports failure as false instead of throwing, so forceGetFileOnly can chain its fallback
    // steps with boolean operators.
    private static boolean createNewFile(File file) {
        try {
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Forces the given file to be a dir. Missing parent dirs are created as with <code>file.mkdirs();</code>
     *
     * @param file the dir to get. if it doesn't exist it will be created
     * @return the file
     * @throws IOException if the file can't be accessed as a directory
     */
    public static File forceGetDirOnly(File file) throws IOException {
        if (file.exists()) {
            if (!file.isDirectory()) {
                throw new IOException("File " + file + " exists but is not a directory.");
            }
        } else {
            // mkdirs creates missing parents too; a false result or a path that is still not a
            // directory afterwards both end in the same exception.
            if (!file.mkdirs() || !file.isDirectory()) {
                throw new IOException("Unable to access " + file + " as a directory.");
            }
        }
        return file;
    }

    /**
     * gets the given file only if it exists and is a dir
     * @param file the dir to get, if it doesn't exist, or it is a file, it will be thrown and exception
     * @return tthe dir
     * @throws IOException if dir doesn't exist or it is a file
     */
    public static File getDirOnly(File file) throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException("File " + file + " not found.");
        }
        if (!file.isDirectory()) {
            throw new IOException("File " + file + " exists but is not a directory.");
        }
        return file;
    }

    // READ / WRITE
    public static void rename(File file, String newName) throws IOException {
        // A missing source fails with FileNotFoundException; newName is resolved against the
        // source's parent, so the file stays in its directory, and a name containing separators is
        // taken as a path below that parent.
        getFile(file);
        File to = new File(file.getParentFile(), newName);
        if (!file.renameTo(to)) {
            throw new IOException("Cannot rename file " + file);
        }
    }

    public static String read(File inputFile) throws IOException {
        FileInputStream in = null;
        try {
            in = openInputStream(inputFile);
            // Opening goes through checkReadable, so a missing path or a directory is reported
            // before anything is read.
            return IO.toString(in, Charsets.UTF_8);
        } finally {
            IO.closeQuietly(in);
        }
    }

    public static byte[] readBytes(File inputFile) throws IOException {
        FileInputStream in = null;
        try {
            in = openInputStream(inputFile);
            return IO.toByteArray(in, inputFile.length());
        } finally {
            IO.closeQuietly(in);
        }
    }

    public static List<String> readLines(File inputFile) throws IOException {
        FileInputStream in = null;
        try {
            in = openInputStream(inputFile);
            return IO.readLines(in, Charsets.UTF_8);
        } finally {
            IO.closeQuietly(in);
        }
    }

    public static void write(File file, String data, boolean append) throws IOException {
        OutputStream out = null;
        try {
            // openOutputStream creates the file and any missing parent directories first; with
            // append false, existing content is truncated.
            out = new BufferedOutputStream(openOutputStream(file, append));
            IO.write(data, out, Charsets.UTF_8);
            // The flush sits inside the try so an error while writing out the buffered bytes is
            // thrown to the caller before the close in finally.
            out.flush();
        } finally {
            IO.closeQuietly(out);
        }
    }

    public static void writeBytes(File file, byte[] data, boolean append) throws IOException {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(openOutputStream(file, append));
            out.write(data);
            out.flush();
        } finally {
            IO.closeQuietly(out);
        }
    }

    public static void writeLines(File file, Collection<String> lines, boolean append) throws IOException {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(openOutputStream(file, append));
            IO.writeLines(lines, null, out, Charsets.UTF_8);
            out.flush();
        } finally {
            IO.closeQuietly(out);
        }
    }

    // ---------------------------------------------------------------------------

    /**
     * Returns the size of this file or the total size if it is a directory and not a symbolic link
     */
    public static long sizeOf(File file) throws IOException {
        getFile(file);

        // Only a real directory is walked; a symbolic link to a directory counts as the link's own
        // length.
        if ((file.isDirectory()) && (!isSymlink(file))) {
            return sizeOfDirectory(file);
        }
        return file.length();
    }

    // Sums file lengths depth-first; a directory that cannot be listed contributes 0 because list
    // returns an empty array for it.
    private static long sizeOfDirectory(File directory) throws IOException {
        long size = 0L;
        File[] files = list(directory);
        for (File file : files) {
            if (file.isDirectory() && (!isSymlink(file))) {
                size += sizeOfDirectory(file);
            } else {
                size += file.length();
            }
        }
        return size;
    }

    // A missing file is created empty, with parents, by opening and closing an output stream; an
    // existing file keeps its contents and only has its timestamp moved to now.
    public static void touch(File file) throws IOException {
        if (!file.exists()) {
            IO.closeQuietly(openOutputStream(file, false));
        }
        if (!file.setLastModified(System.currentTimeMillis())) {
            throw new IOException("Unable to set the last modification time for " + file);
        }
    }

    // Throws unless dir is an existing directory. With recursive set, real subdirectories are
    // replaced by their contents, so empty ones leave nothing in the result, while symbolic links
    // to directories are listed as entries. Without it, the direct children, directories included,
    // are returned.
    public static List<File> listFiles(File dir, boolean recursive) throws IOException {
        getDirOnly(dir);
        List<File> files = new ArrayList<File>();
        listFilesFromDirectory(dir, recursive, files);
        return files;
    }

    private static void listFilesFromDirectory(File dir, boolean recursive, List<File> files) throws IOException {
        for (File file : list(dir)) {
            if (recursive && file.isDirectory() && (!isSymlink(file))) {
                listFilesFromDirectory(file, true, files);
            } else {
                files.add(file);
            }
        }
    }

    // File.listFiles gives null when the path cannot be listed as a directory, and any exception
    // is swallowed as well, so every caller gets an empty array instead and the recursive walks
    // simply stop there.
    private static File[] list(File directory) {
        try {
            File[] files = directory.listFiles();
            return files == null ? new File[0] : files;
        } catch (Exception e) {
            return new File[0];
        }
    }


    public static void delete(File file) throws IOException {
        getFile(file);
        // A directory is emptied first because File.delete only removes an empty one; a symbolic
        // link is removed as a link, leaving its target alone.
        if ((file.isDirectory()) && (!isSymlink(file))) {
            cleanDirectory(file);
        }
        if (!file.delete()) {
            throw new IOException("Cannot delete file " + file);
        }
    }

    // Deletes children depth-first and stops at the first entry that cannot be removed, leaving
    // the rest in place; the directory itself is kept.
    private static void cleanDirectory(File directory) throws IOException {
        for (File file : list(directory)) {
            if (file.isDirectory() && (!isSymlink(file))) {
                cleanDirectory(file);
            }
            if (!file.delete()) {
                throw new IOException("Cannot delete file " + file);
            }
        }
    }

    // Keeps the path itself: a directory loses its contents, while a plain file is truncated to
    // zero bytes.
    public static void clean(File file) throws IOException {
        getFile(file);
        if ((file.isDirectory()) && (!isSymlink(file))) {
            cleanDirectory(file);
        } else {
            write(file, "", false);
        }
    }

    public static boolean isSymlink(File file) throws IOException {
        // On platforms whose separator is a backslash the check is skipped and every file is
        // reported as not a link.
        if (File.separatorChar == '\\') {
            return false;
        }

        // Resolving the parent first means links higher up the path are ignored and only the last
        // name is tested. Example: with /a/link pointing at /b/t, the rebuilt /a/link has
        // canonical form /b/t, which differs from its absolute form, so the result is true.
        if (file.getParent() != null) {
            File canonicalDir = file.getParentFile().getCanonicalFile();
            file = new File(canonicalDir, file.getName());
        }
        return !file.getCanonicalFile().equals(file.getAbsoluteFile());
    }

    public static void copyDirectory(File srcDir, File destDir) throws IOException {
        // Comparing canonical paths catches the same directory named two ways, such as through a
        // relative path or a link.
        if (srcDir.getCanonicalPath().equals(destDir.getCanonicalPath())) {
            throw new IOException("Source " + srcDir + " and destination " + destDir + " are the same");
        }
        getDirOnly(srcDir);
        forceGetDirOnly(destDir);

        List<String> exclusionList = null;
        // When the destination lies inside the source, the walk would reach the new copies. Before
        // copying, this records the canonical paths of destination entries named after the
        // source's top-level entries; the recursive copy skips any source entry with one of those
        // paths. Example: copying /a into /a/b, where /a holds b and c, records /a/b/b and /a/b/c.
        if (destDir.getCanonicalPath().startsWith(srcDir.getCanonicalPath())) {
            File[] srcFiles = list(srcDir);
            if (srcFiles.length > 0) {
                exclusionList = new ArrayList<String>(srcFiles.length);
                for (File srcFile : srcFiles) {
                    File copiedFile = new File(destDir, srcFile.getName());
                    exclusionList.add(copiedFile.getCanonicalPath());
                }
            }
        }
        copyDirectory(srcDir, destDir, exclusionList);
    }

    // The exclusion list is passed unchanged down the recursion. Destination subdirectories are
    // not made here; they appear when copyFile's output opening creates a file's missing parents,
    // so only directories that contain files show up at the destination.
    private static void copyDirectory(File srcDir, File destDir, List<String> exclusionList) throws IOException {
        for (File srcFile : list(srcDir)) {
            File dstFile = new File(destDir, srcFile.getName());
            if ((exclusionList == null) || (!exclusionList.contains(srcFile.getCanonicalPath()))) {
                if (srcFile.isDirectory()  && !isSymlink(srcFile)) {
                    copyDirectory(srcFile, dstFile, exclusionList);
                } else {
                    copyFile(srcFile, dstFile);
                }
            }
        }
    }

    public static void copyFileToDirectory(File srcFile, File destDir) throws IOException {
        // The destination directory need not exist, since copyFile creates it while opening the
        // output.
        copyFile(srcFile, new File(destDir, srcFile.getName()));
    }

    public static void copyFile(File srcFile, File destFile) throws IOException {
        // A source that is missing or is a directory is rejected by openInputStream, and an
        // existing destination file is overwritten.
        if (srcFile.getCanonicalPath().equals(destFile.getCanonicalPath())) {
            throw new IOException("Source " + srcFile + " and destination " + destFile + " are the same");
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel input = null;
        FileChannel output = null;
        try {
            fis = openInputStream(srcFile);
            fos = openOutputStream(destFile, false);
            input  = fis.getChannel();
            output = fos.getChannel();
            long size = input.size();
            long pos = 0L;
            long count = 0L;
            // Copies in chunks of at most 30 MB, advancing by the count transferFrom reports.
            // Example: a 70 MB file takes chunks of 30, 30 and 10 MB. transferFrom reads from the
            // source channel's current position, which moves with each call, while pos is the
            // write position in the destination.
            while (pos < size) {
                long remain = size - pos;
                count = (remain > 30 * ONE_MB) ? 30 * ONE_MB : remain;
                long bytesCopied = output.transferFrom(input, pos, count);
                pos += bytesCopied;
            }
        } finally {
            IO.closeQuietly(output);
            IO.closeQuietly(fos);
            IO.closeQuietly(input);
            IO.closeQuietly(fis);
        }

        // Lengths are compared only after all handles are closed, so a short copy surfaces as an
        // exception instead of a silently truncated file.
        if (srcFile.length() != destFile.length()) {
            throw new IOException("Failed to copy full contents from " + srcFile + " to " + destFile);
        }
    }

    public static FileInputStream openInputStream(File file) throws IOException {
        // Requires an existing, readable file that is not a directory.
        checkReadable(file);
        return new FileInputStream(file);
    }

    public static FileOutputStream openOutputStream(File file, boolean append) throws IOException {
        // Unlike reading, writing creates a missing file and its parent directories first; an
        // existing directory is refused.
        checkWritable(file);
        return new FileOutputStream(file, append);
    }

    public static File checkWritable(File file) throws IOException {
        forceGetFileOnly(file);
        if (!file.canWrite()) {
            throw new IOException("File " + file + " cannot be written to.");
        }
        return file;
    }

    public static File checkReadable(File file) throws IOException {
        getFileOnly(file);
        if (!file.canRead()) {
            throw new IOException("File " + file + " cannot be read.");
        }
        return file;
    }


    // pow is the integer part of the logarithm base 1024 and picks the unit. Example: 5000 bytes
    // gives about 1.23, so pow is 1 and the result is "4.88 kB"; the format groups thousands and
    // keeps up to two decimals. Zero and negative sizes return "0 bytes", and the largest long
    // stays within "EB".
    public static String prettySize(long bytes) {
        if (bytes <= 0) {
            return "0 bytes";
        }
        String[] unit = new String[]{"bytes", "kB", "MB", "GB", "TB", "PB", "EB"};
        double size = bytes;
        int pow = (int) (Math.log10(size) / Math.log10(1024));
        DecimalFormat format = new DecimalFormat("#,##0.##");
        return format.format(size / Math.pow(1024, pow)) + " " + unit[pow];
    }

    private static String checksum(File file, MessageDigest digest) throws IOException {
        // Reads in 1 KB blocks so memory use does not grow with file size; the digest passed in is
        // finished and reset by the digest() call below.
        FileInputStream in = openInputStream(file);
        try {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } finally {
            IO.closeQuietly(in);
        }

        byte[] result = digest.digest();

        StringBuilder strb = new StringBuilder("");
        // Example: byte 0x0A becomes 0x10A, printed "10a" and cut to "0a", and byte -1 becomes
        // 0x1FF, cut to "ff", so the result is lowercase hex with exactly two digits per byte.
        for (byte b : result) {
            // Unsigned byte value plus 0x100, so every byte gives three hex digits
            int b16 = (b & 0xFF) + 0x100;
            // Skip the 1st place (it will always be 1, since we added 0x100)
            strb.append(Integer.toString(b16, 16).substring(1));
        }
        return strb.toString();
    }

    public static String checksumMD5(File file) throws IOException {
        try {
            return checksum(file, MessageDigest.getInstance("MD5"));
        } catch (NoSuchAlgorithmException e) {
            // Rethrown as IOException so callers of both checksum methods handle a single checked
            // exception type.
            throw new IOException(e);
        }
    }

    public static String checksumSHA1(File file) throws IOException {
        try {
            return checksum(file, MessageDigest.getInstance("SHA1"));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    // Returns "" when the last name part has no dot. Examples: "a.tar.gz" gives "gz",
    // "dir.v2/file" gives "", and ".bashrc" gives "bashrc", for which getNameWithoutExt returns
    // "".
    public static String getExtension(String fileName) {
        int i = indexOfExt(fileName);
        return i == -1 ? "" : fileName.substring(i + 1);
    }

    public static String getNameWithoutExt(String fileName) {
        int i = indexOfExt(fileName);
        return i == -1 ? fileName : fileName.substring(0, i);
    }

    public static String getExtension(File file) {
        return getExtension(file.getName());
    }

    public static String getNameWithoutExt(File file) {
        return getNameWithoutExt(file.getName());
    }

    public static int indexOfExt(String fileName) {
        // Both slash kinds count as separators on every platform, so a dot in a directory name is
        // never taken for the extension's dot.
        int i = fileName.lastIndexOf('.');
        int j = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        return j > i ? -1 : i;
    }

    // One input gives its name plus ".zip". Several inputs sharing one parent give the parent's name
    // without extension plus ".zip". Otherwise the result is the given name, or "archive.zip" when
    // that is null.
    private static String getArchiveName(String name, File... files) throws IOException {
        if (files.length == 1) {
            return getNameWithoutExt(files[0]) + ".zip";
        }
        // Parents are compared by canonical path, so one directory written two ways still counts
        // as shared. Example: /x/a and /x/b share /x and give "x.zip"; a shared parent named
        // "docs.v2" gives "docs.zip".
        String parentDir = files[0].getAbsoluteFile().getParentFile().getCanonicalPath();
        for (int n = 1; n < files.length; n++) {
            if (!parentDir.equals(files[n].getAbsoluteFile().getParentFile().getCanonicalPath())) {
                return name == null ? "archive.zip" : name;
            }
        }
        return getNameWithoutExt(new File(parentDir)) + ".zip";
    }

    public static File zip(String archiveName, File destinationDirectory, File... toZIP) throws IOException {
        // Null or empty input returns null and writes nothing.
        if (toZIP == null || toZIP.length == 0) return null;

        String name = getArchiveName(archiveName, toZIP);
        File zipFile;

        if (destinationDirectory == null) {
            // Without a destination the archive is placed beside the single input; several inputs
            // need an explicit destination.
            if (toZIP.length != 1) {
                throw new NullPointerException("destDir cannot be null");
            }
            zipFile = new File(toZIP[0].getParentFile(), name);
        } else {
            zipFile = new File(forceGetDirOnly(destinationDirectory), name);
        }
        // Opening through openOutputStream creates the archive file and its parents, truncating an
        // existing archive.
        ZipOutputStream zipOutputStream = new ZipOutputStream(openOutputStream(zipFile, false));

        for (File file : toZIP) {
            getFile(file);
            List<File> filesToZip = new ArrayList<File>();
            if (file.isDirectory()) {
                // Only files are stored, never directory entries, so empty directories do not
                // appear in the archive.
                filesToZip = listFiles(file, true);
            } else {
                filesToZip.add(file);
            }

            // Entry names are taken relative to the input's parent, so a directory keeps its own
            // name as the top folder. Example: zipping /x/docs stores /x/docs/a.txt as
            // "docs/a.txt".
            String absolutePath = file.getAbsoluteFile().getParentFile().getAbsolutePath();

            for (File zipFileToZip : filesToZip) {
                String zipFilePath = zipFileToZip.getAbsolutePath().substring(absolutePath.length() + 1);
                zipOutputStream.putNextEntry(new ZipEntry(zipFilePath));

                FileInputStream inputStream = openInputStream(zipFileToZip);

                IO.copy(inputStream, zipOutputStream);

                zipOutputStream.closeEntry();
                inputStream.close();
            }
        }
        zipOutputStream.close();

        return zipFile;
    }

    public static void unzip(File zipFile, File destinationDirectory) throws IOException {
        if (destinationDirectory == null) {
            // Without a destination, entries are extracted beside the archive.
            destinationDirectory = zipFile.getAbsoluteFile().getParentFile();
        }
        forceGetDirOnly(destinationDirectory);
        String destinationPath = destinationDirectory.getCanonicalPath();

        ZipInputStream zipInputStream = new ZipInputStream(openInputStream(zipFile));
        ZipEntry zipEntry = zipInputStream.getNextEntry();

        while (zipEntry != null) {
            File newFile = new File(destinationDirectory.getAbsolutePath() + File.separator + zipEntry.getName());
            // reject entries that would end up outside the destination directory
            String newPath = newFile.getCanonicalPath();
            // Each entry's resolved path must equal the destination or start with it plus a
            // separator. Example with destination /out: "a/../b" resolves to /out/b and is kept,
            // "../etc/x" resolves to /etc/x and is rejected, and the separator suffix stops
            // /outside/x passing as inside /out.
            if (!newPath.equals(destinationPath) && !newPath.startsWith(destinationPath + File.separator)) {
                zipInputStream.close();
                throw new IOException("Entry " + zipEntry.getName() + " is outside of " + destinationDirectory);
            }
            if (!zipEntry.isDirectory()) {
                // openOutputStream creates missing parent folders, so a file entry extracts even
                // when its directory entry comes later or is absent; an existing file at that path
                // is overwritten.
                FileOutputStream outputStream = openOutputStream(newFile, false);
                // ZipInputStream signals end of stream at the end of the current entry, so this
                // copy stops at the entry boundary.
                IO.copy(zipInputStream, outputStream);
                outputStream.close();
            } else {
                newFile.mkdir();
            }
            zipInputStream.closeEntry();
            zipEntry = zipInputStream.getNextEntry();
        }
        zipInputStream.close();
    }

    // Each file gets a sibling with its base name plus ".crypt". The layout is a 4-byte big-endian
    // length, the encrypted original name, then the encrypted contents. "report.pdf" becomes
    // "report.crypt", and decrypt restores the full name from that header. A name already held by
    // an input or an earlier output gets a number, so "report.txt" then becomes "report (1).crypt".
    public static void encrypt(File toEncrypt, String key, boolean eraseOriginal) throws IOException {
        getFile(toEncrypt);

        List<File> files = new ArrayList<File>();
        if (toEncrypt.isDirectory()) {
            // The list is taken before any output is written, so the new .crypt files are not
            // themselves encrypted in this call.
            files = listFiles(toEncrypt, true);
        } else {
            files.add(toEncrypt);
        }

        // Seeding the set with the inputs keeps an output name from matching any listed input;
        // taken.add returns false for a name already used, which moves the loop to the next
        // number.
        Set<File> taken = new HashSet<File>(files);
        for (File file : files) {
            File output = new File(file.getParentFile(), getNameWithoutExt(file) + ".crypt");
            for (int n = 1; !taken.add(output); n++) {
                output = new File(file.getParentFile(), getNameWithoutExt(file) + " (" + n + ").crypt");
            }
            FileInputStream inputStream = openInputStream(file);
            DataOutputStream outputStream = new DataOutputStream(openOutputStream(output, false));
            // The header holds the original full name, UTF-8 encoded and encrypted with the same
            // key, preceded by its encrypted length written by writeInt as a big-endian int.
            byte[] encryptedName = Crypt.encrypt(key, file.getName().getBytes(Charsets.UTF_8));
            outputStream.writeInt(encryptedName.length);
            outputStream.write(encryptedName);

            Crypt.encrypt(key, inputStream, outputStream);

            outputStream.close();
            inputStream.close();

            // The original is removed only after its encrypted copy has been closed; a failed
            // delete is not reported.
            if (eraseOriginal) {
                file.delete();
            }
        }
    }

    // Accepts only a single name component: non-empty, not "." or "..", free of both separator
    // kinds and unchanged by File.getName, so the decrypted output stays in the encrypted file's
    // own directory.
    private static boolean isPlainFileName(String name) {
        return name.length() > 0
                && !name.equals(".")
                && !name.equals("..")
                && name.indexOf('/') == -1
                && name.indexOf('\\') == -1
                && name.equals(new File(name).getName());
    }

    public static void decrypt(File toDecrypt, String key, boolean eraseOriginal) throws IOException {
        getFile(toDecrypt);

        List<File> files = new ArrayList<File>();
        if (toDecrypt.isDirectory()) {
            files = listFiles(toDecrypt, true);
        } else {
            files.add(toDecrypt);
        }

        for (File file : files) {
            // In a directory only what encrypt wrote is read; originals and other files stay.
            if (toDecrypt.isDirectory() && !getExtension(file).equals("crypt")) {
                continue;
            }
            DataInputStream inputStream = new DataInputStream(openInputStream(file));
            // readInt reads the 4-byte big-endian length written by encrypt and throws
            // EOFException for a file shorter than that.
            int length = inputStream.readInt();
            // The length must be positive and no larger than the whole file, so a damaged header
            // cannot request a huge array. Example: a 100-byte file announcing 5000 name bytes is
            // rejected.
            if (length <= 0 || length > file.length()) {
                throw new IOException("Invalid encrypted file " + file);
            }
            byte[] encryptedName = new byte[length];
            if (inputStream.read(encryptedName) == -1) {
                throw new IOException("Invalid encrypted file " + file);
            }
            // The name is decrypted with the same key as the contents, then decoded as UTF-8.
            byte[] decryptedName = Crypt.decrypt(key, encryptedName);

            String outputName = new String(decryptedName, Charsets.UTF_8);
            if (!isPlainFileName(outputName)) {
                throw new IOException("Invalid encrypted file " + file);
            }
            // The output goes beside the encrypted file under the stored name, truncating any file
            // already there, such as a kept original.
            File output = new File(file.getParentFile(), outputName);

            FileOutputStream outputStream = openOutputStream(output, false);

            // Decrypts the rest of the stream, which now starts just after the name header.
            Crypt.decrypt(key, inputStream, outputStream);

            outputStream.close();
            inputStream.close();

            // The .crypt file is removed only after the decrypted output is closed; a failed
            // delete is not reported.
            if (eraseOriginal) {
                file.delete();
            }
        }
    }

}
