/*
 * Sends form-encoded parameters by HTTP POST and writes the response body into a file, as a
 * retryable Task that publishes Download.Progress. On the first run, run() may refresh the source.
 * extractInfo() then opens the connection once to read the length, content type and file name and
 * to resolve the target file. After that, run() copies the stream from byte 0 and updates the
 * progress fields. onError() decides how a failed run goes on: network errors are retried up to
 * retryLimit, other failures refresh the source up to refreshLimit times, and anything else ends
 * with -1. The Task's run and error callbacks share the progress and counter state through atomic
 * and volatile fields.
 */
package com.galvozo.controller.net;

import android.content.Context;

import com.galvozo.controller.tasker.Task;
import com.galvozo.macros.Files;
import com.galvozo.macros.StopWatch;
import com.galvozo.macros.net.Request;
import com.galvozo.utils.Logger;
import com.galvozo.utils.Utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Nothing is resumed: resumable is only ever set to false, and each run writes the file again from
 * its start.
 */
public class PostDownload extends Task<Download.Progress> {
    public static final String STATUS_EXTRACTING_INFO = "Extracting info";

    public static final String STATUS_REFRESHING_URL = "Refreshing url";

    public static final String STATUS_WAITING_FOR_CONNECTION = "Waiting for connection";

    /**
     * retryLimit caps the network-error retries counted in errorCount, refreshLimit caps the
     * source refreshes counted in failureCount, and retryDelay is what onError returns for a
     * retryable network error.
     */
    protected final int retryLimit;
    protected final int refreshLimit;
    protected final int retryDelay;

    protected final Context context;
    private final String encodedParams;

    /**
     * Set once the headers have been read and the target resolved; refreshSource clears it so the
     * next run reads them again.
     */
    protected final AtomicBoolean info = new AtomicBoolean(false);

    /**
     * When the target is a directory, a file of the same name that is already complete makes
     * fetchTarget pick "name (n).ext" instead.
     */
    private final boolean newFile;

    /**
     * 0 means no waiting, -1 means wait until the network comes back, and any other value is a
     * wait window in milliseconds.
     */
    private final int waitForConn;

    private final URL source;

    /**
     * The URL actually connected to; it starts as source and refreshSource replaces it with
     * refreshUrl's result.
     */
    private final AtomicReference<URL> activeSource = new AtomicReference<URL>();

    /**
     * May change from a directory to the file chosen inside it by fetchTarget.
     */
    private final AtomicReference<File> target = new AtomicReference<File>();

    /**
     * Integer.MAX_VALUE stands for an unknown length, so the done >= length check in ok() does not
     * fire early.
     */
    private final AtomicLong length = new AtomicLong(Integer.MAX_VALUE);
    private final AtomicBoolean resumable = new AtomicBoolean(false);

    /**
     * The content type of the resource as reported by the response headers (if
     * any).
     */
    private volatile String contentType;

    /**
     * The name of the resource as reported by the response headers (if any).
     */
    private volatile String contentFileName;

    /**
     * The number of bytes downloaded.
     */
    private final AtomicLong done = new AtomicLong();

    /**
     * The error count that is used to determine whether a retry is necessary.
     */
    private final AtomicInteger errorCount = new AtomicInteger();

    /**
     * Counts failures that are not network errors; onError uses it to stop refreshing after
     * refreshLimit refreshes.
     */
    private final AtomicInteger failureCount = new AtomicInteger();

    /**
     * speed is in bytes per millisecond (n / ms in run), and timeRemaining is the remaining bytes
     * divided by it, so it is in milliseconds.
     */
    private volatile double speed = 0;
    private volatile long timeRemaining = Long.MAX_VALUE;

    /**
     * With a null context, continueOnError never waits for connectivity.
     */
    public PostDownload(final String source, final String encodedParams, final File target) throws MalformedURLException {
        this(null, source, encodedParams, target);
    }

    public PostDownload(final Context context, final String source, final String encodedParams, final File target)
            throws MalformedURLException
    {
        // Defaults: priority 1, five network retries 10 s apart, no refreshing, no renaming and no
        // waiting for a connection.
        this(context, source, encodedParams, target, 1, 5, 10 * 1000, 0, false, 0);
    }

    public PostDownload(final Context context, final String source, final String encodedParams, final File target,
                    final int priority, final int retryLimit, final int retryDelay, final int refreshLimit,
                    final boolean newFile, final int waitForConn)
            throws MalformedURLException
    {
        super(priority);
        this.context = context;
        this.encodedParams = encodedParams;
        this.refreshLimit = refreshLimit;
        this.target.set(target);
        this.retryLimit = retryLimit;
        this.retryDelay = retryDelay;
        this.newFile = newFile;
        this.waitForConn = waitForConn;
        this.source = Request.parseURL(source);
        this.activeSource.set(this.source);
    }

    /*---------------------------------------------------------------------------*/

    public static String getPrettySpeed(double speed) {
        if (speed <= 0)
            return "0 kB/sec";
        final String[] units = new String[] { "kB", "MB", "GB", "TB", "PB", "EB" };
        int digitGroups = (int) (Math.log10(speed) / Math.log10(1024));
        return new DecimalFormat("#,##0.##").format(speed / Math.pow(1024, digitGroups)) + " "
                + units[digitGroups] + "/sec";
    }

    /**
     * Shows at most two decimals, for example 42.5 gives "42.5%".
     */
    public static String getPrettyPercentDone(double percentDone) {
        return new DecimalFormat("#.##").format(percentDone) + "%";
    }

    public static String getPrettyTimeRemaining(long timeRemaining) {
        return "TODO";
    }

    /*---------------------------------------------------------------------------*/

    /**
     * This method is called before the download is actually started.
     *
     * @return The HttpURLConnection if there was one, null otherwise.
     * @throws java.io.IOException If any exception or error happens.
     */
    private HttpURLConnection extractInfo() throws IOException {
        // Returns null on later runs, so run() must open and configure its own connection.
        if (info.get()) {
            return null;
        }
        publishProgress(new Download.Progress(done.get(), speed, timeRemaining, getPercentDone(), length.get(),
                STATUS_EXTRACTING_INFO));
        // The connection is returned so that run() can read this response body without sending the
        // POST a second time.
        final HttpURLConnection conn = fetchNormal();
        // Resolved after the headers so that contentFileName and length are known when a file name
        // is chosen inside a directory.
        target.set(fetchTarget(target.get()));
        Files.checkWritable(target.get());
        info.set(true);
        return conn;
    }

    private HttpURLConnection fetchNormal()
            throws IOException
    {
        final HttpURLConnection conn = (HttpURLConnection) getSource()
                .openConnection();
        configureConnection(conn);
        checkResponseCode(conn);
        final int cl = conn.getContentLength();
        // A missing Content-Length gives -1, which is stored as Integer.MAX_VALUE.
        length.set(cl >= 0 ? cl : Integer.MAX_VALUE);
        resumable.set(false);
        readResponseInfo(conn);
        return conn;
    }

    /**
     * getOutputStream opens the connection, so every request property must be set before it; each
     * connection therefore carries the parameters. DataOutputStream.writeBytes keeps only the low
     * byte of each char, so the parameters are expected to be URL-encoded ASCII.
     */
    private void configureConnection(HttpURLConnection conn)
            throws IOException
    {
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(getConnectionTimeOut());
        conn.setReadTimeout(getReadTimeOut());
        conn.setRequestProperty("User-Agent", getUserAgent());
        if (getReferer() != null) {
            conn.setRequestProperty("Referer", getReferer().toExternalForm());
        }
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
        wr.writeBytes(encodedParams);
        wr.flush();
        wr.close();
    }

    private void checkResponseCode(HttpURLConnection conn)
            throws IOException
    {
        final int code = conn.getResponseCode();
        // Only 200 and 206 pass; for example, a 404 becomes an IOException that onError then
        // handles.
        if (!(code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL)) {
            throw new IOException("Download code: " + code);
        }
    }

    private void readResponseInfo(HttpURLConnection conn) {
        contentType = conn.getContentType();
        final String contentFileNameHeader = conn.getHeaderField("Content-Disposition");
        if (contentFileNameHeader != null) {
            // For example, attachment; filename="report.pdf" yields report.pdf, with the quotes
            // dropped.
            final Matcher m = Pattern.compile("filename=[\"]*([^\"]*)[\"]*").matcher(contentFileNameHeader);
            if (m.find()) {
                contentFileName = m.group(1);
            }
        }
    }

    /**
     * A path that does not exist is created as a file, an existing directory gets a file chosen
     * inside it, and an existing file is used as given.
     */
    private File fetchTarget(final File base) throws IOException {
        if (!base.exists())
            return Files.forceGetFileOnly(base);
        else if (base.isDirectory())
        {
            // The name comes from the header, or else from the last segment of the URL path; it is
            // URL-decoded, and getName drops any directory part.
            final String fileName = new File(URLDecoder.decode(contentFileName != null ? contentFileName : new File(
                    getSource().getPath()).getName(), "UTF-8")).getName();
            final File asFile = new File(fileName);
            final String name = Files.getNameWithoutExt(asFile);
            final String ext = Files.getExtension(asFile);
            File f = new File(base, fileName);
            int copy = 1;
            // For example, if base/a.zip already holds length bytes, base/a (1).zip is tried next,
            // then a (2).zip. Once a failure has occurred with refreshing enabled, no renaming is
            // done, so the run after a refresh reuses the same file.
            while ((refreshLimit <= 0 || failureCount.get() <= 0) && newFile && f.exists() && Files.sizeOf(f) >= length.get())
            {
                f = new File(base, name + " (" + copy++ + ")." + ext);
            }
            // Rejects names that resolve outside base, such as "..".
            if (!isInside(base, f))
                throw new IOException("Invalid file name: " + fileName);
            return Files.forceGetFileOnly(f);
        } else
            return base;
    }

    private static boolean isInside(final File base, final File file) throws IOException {
        final String basePath = base.getCanonicalPath();
        final String path = file.getCanonicalPath();
        // Appending the separator keeps /data/dl from matching /data/dl2.
        return path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * Reports problems by throwing, so the copy loop in run() ends with an exception that onError
     * handles.
     */
    private boolean ok() throws IOException {
        if (isFinished())
            throw new IOException("Download was either already finished or was interrupted.");
        if (length.get() == 0)
            throw new IOException("Download length is zero.");
        if (done.get() >= length.get())
            throw new IOException("Overflow!!!");
        return true;
    }

    @Override
    protected void onStart(int runCount) {
        Logger.e("starting #%s", runCount);
    }

    @Override
    protected void onSuccess() {
        Logger.e("download finished");
    }

    @Override
    protected void onFailure(final Throwable e) {
        Logger.e(e, "Download failed");
    }

    @Override
    protected void onProgress(final Download.Progress... values) {
    }

    @Override
    public void run() throws Throwable {
        // Refreshing happens only before the first run; later refreshes come from onError.
        if (refreshLimit > 0 && getRunCount() == 0) refreshSource();
        HttpURLConnection conn = extractInfo();
        ok();
        // A file that already has the full length ends the run with nothing written.
        if (Files.sizeOf(target.get()) == length.get()) return;
        if (conn == null) {
            conn = (HttpURLConnection) getSource().openConnection();
            configureConnection(conn);
            checkResponseCode(conn);
        }
        // The stream, the file and the connection are closed however the transfer ends.
        try (final InputStream in = conn.getInputStream();
             final RandomAccessFile out = new RandomAccessFile(target.get(), "rw"))
        {
            // A POST body always starts at byte 0, so each attempt cuts the file and writes it
            // from 0.
            setDone(0, 0d);
            out.setLength(done.get());
            out.seek(done.get());
            byte[] buffer = new byte[4096];
            int n;
            final StopWatch watch = new StopWatch();
            watch.start();
            // A read of -1 ends the loop before ok() is evaluated, so the check runs only when
            // bytes are pending.
            while ((n = in.read(buffer)) > 0 && ok())
            {
                final long ms = watch.getTime();
                watch.reset();
                out.write(buffer, 0, n);
                // For example, 4096 bytes in 8 ms gives a speed of 512 (integer division); 0 ms is
                // treated as a speed of 1.
                setDone(done.get() + n, ms == 0 ? 1 : n / ms);
                watch.start();
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Resets errorCount so that the refresh gets its own retry budget, and clears info so that the
     * next run reposts, reads the headers again and resolves the target again. If the refresh
     * gives up, the primary source is restored before the exception is thrown.
     */
    private void refreshSource() throws Throwable {
        errorCount.set(0);
        info.set(false);
        publishProgress(new Download.Progress(done.get(), speed, timeRemaining, getPercentDone(), length.get(),
                STATUS_REFRESHING_URL));
        while (true) {
            try {
                activeSource.set(refreshUrl(source));
                break;
            } catch (Throwable t) {
                Logger.e(t, "Error while refreshing url");
                if (!continueOnError(t)) {
                    activeSource.set(source);
                    errorCount.set(0);
                    throw new IOException("Failed to refresh url");
                }
            }
        }
        errorCount.set(0);
    }

    /**
     * Network errors are checked first and do not count as failures. Otherwise the task gives up
     * on an "interrupted" message, when refreshing is off, or once the limit is reached;
     * failureCount is incremented only when the first two checks pass. With refreshLimit 2,
     * failures 1 and 2 refresh and failure 3 returns -1.
     */
    @Override
    final protected int onError(final Throwable t, final int runCount) {
        Logger.e(t, "Error while downloading, runCount: %s", runCount);
        if (continueOnError(t)) return retryDelay;
        if ((t.getMessage() != null && t.getMessage().contains("interrupted")) || refreshLimit <= 0
                || failureCount.incrementAndGet() >= refreshLimit + 1)
        {
            return -1;
        }
        try {
            refreshSource();
            return 1000;
        } catch (Throwable e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Errors that are not network errors return false at once. While offline, connectivity is
     * polled every 3 s, and a restored connection returns true without using the retry budget.
     * With retryLimit 5, errors 1 to 5 are retried and the 6th is not. An interrupted sleep
     * returns false.
     */
    private boolean continueOnError(final Throwable t) {
        if (!Request.isNetError(t)) return false;
        if (waitForConn != 0 && context != null && !Utils.isNetworkAvailable(context)) {
            publishProgress(new Download.Progress(done.get(), speed, timeRemaining, getPercentDone(), length.get(),
                    STATUS_WAITING_FOR_CONNECTION));
            final long time = System.currentTimeMillis();
            while (waitForConn == -1 || System.currentTimeMillis() - time <= waitForConn) {
                try {
                    if (Utils.isNetworkAvailable(context))
                        return true;
                    Thread.sleep(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return errorCount.incrementAndGet() < retryLimit + 1;
    }

    /*---------------------------------------------------------------------------*/

    public final int getErrorCount() {
        return errorCount.get();
    }

    public final int getFailureCount() {
        return failureCount.get();
    }

    public final int getRetryLimit() {
        return retryLimit;
    }

    public final int getRefreshLimit() {
        return refreshLimit;
    }

    public final int getRetryDelay() {
        return retryDelay;
    }

    public final Context getContext() {
        return context;
    }

    public final int getWaitForConnection() {
        return waitForConn;
    }

    public final URL getPrimarySource() {
        return source;
    }

    public final URL getSource() {
        return activeSource.get();
    }

    public final long getLength() {
        return length.get();
    }

    public final boolean isResumable() {
        return resumable.get();
    }

    public final String getContentType() {
        return contentType;
    }

    public final String getContentFileName() {
        return contentFileName;
    }

    public final File getTarget() {
        return target.get();
    }

    public final long getDone() {
        return done.get();
    }

    public final long getTimeRemaining() {
        return timeRemaining;
    }

    public final double getSpeed() {
        return speed;
    }

    /**
     * With an unknown length (Integer.MAX_VALUE), this stays near zero.
     */
    public final double getPercentDone() {
        return ((double) done.get()) / length.get() * 100;
    }

    /**
     * For example, a length of 10000, done at 4000 and a speed of 2 give 3000 ms remaining;
     * progress is published with a null status.
     */
    private void setDone(final long done, final double downSpeed) {
        this.done.set(done);
        this.speed = downSpeed;
        timeRemaining = downSpeed == 0 ? Long.MAX_VALUE : (long) ((length.get() - done) / downSpeed);
        publishProgress(new Download.Progress(done, speed, timeRemaining, ((double) done) / length.get() * 100, length.get(),
                null));
    }

    /*---------------------------------------------------------------------------*/

    private URL refreshUrl(final URL old) throws Throwable {
        return old;
    }


    /**
     * The 60 s connect timeout applies to every connection opened here.
     */
    public int getConnectionTimeOut() {
        return 60 * 1000;
    }

    /**
     * With HttpURLConnection, 0 means reads never time out.
     */
    public int getReadTimeOut() {
        return 0;
    }

    /**
     * Returning null leaves out the Referer header.
     */
    public URL getReferer() {
        return null;
    }

    /**
     * Sent as the User-Agent on every POST.
     */
    public String getUserAgent() {
        return "Mozilla/5.0 (Linux; Android 4.1.2) AppleWebKit/537.36";
    }
}
