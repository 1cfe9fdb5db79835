/*
 * Downloads one URL into a local file as a prioritised Task, reporting Progress snapshots as it
 * goes. A run first optionally refreshes the URL through the overridable refresh hook, then probes
 * the server once with a one-byte Range request (falling back to a plain request) to learn the
 * length, resumability and file name, then picks the output file and streams the body into it,
 * resuming from the existing file size when the server allows ranges. Failures come back through
 * onError, which retries network errors up to retryLimit (optionally waiting for connectivity via
 * a NetworkMonitor) and otherwise refreshes the URL up to refreshLimit times. State lives in
 * atomics and volatiles because the monitor callback writes connected while the download thread
 * polls it.
 */
package com.galvozo.controller.net;

import android.content.Context;
import android.net.NetworkInfo;

import com.galvozo.controller.monitors.NetworkMonitor;
import com.galvozo.controller.tasker.Task;
import com.galvozo.macros.Files;
import com.galvozo.macros.StopWatch;
import com.galvozo.macros.Strings;
import com.galvozo.macros.net.Request;
import com.galvozo.utils.Logger;
import com.galvozo.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Download extends Task<Download.Progress> {

    public static final String STATUS_WAITING_FOR_CONNECTION = "Waiting for connection";
    public static final String STATUS_EXTRACTING_INFO = "Extracting info";
    public static final String STATUS_REFRESHING_URL = "Refreshing url";

    /**
     * Set once extractInfo has probed the server; refreshSource clears it so the next run probes
     * the refreshed URL again.
     */
    protected final AtomicBoolean info = new AtomicBoolean(false);
    /**
     * URL actually requested: starts as source, is replaced by redirects and refresh results, and
     * is restored to source when a refresh fails.
     */
    private final AtomicReference<URL> activeSource = new AtomicReference<URL>();
    private final AtomicReference<File> target = new AtomicReference<File>();
    /**
     * Integer.MAX_VALUE stands for an unknown length, so percentages stay near zero instead of
     * dividing by an unknown total.
     */
    private final AtomicLong length = new AtomicLong(Integer.MAX_VALUE);
    private final AtomicBoolean resumable = new AtomicBoolean(false);
    private final AtomicLong done = new AtomicLong();
    /**
     * Value of done at the last published Progress, used to throttle notifications in setDone.
     */
    private final AtomicLong lastNotifiedDone = new AtomicLong();
    /**
     * Network errors counted against retryLimit; reset whenever the URL is refreshed.
     */
    private final AtomicInteger errorCount = new AtomicInteger();
    /**
     * Refresh attempts counted against refreshLimit; never reset. Once non-zero, fetchTarget stops
     * picking numbered file names.
     */
    private final AtomicInteger failureCount = new AtomicInteger();
    private volatile double speed = 0;
    private volatile long timeRemaining = Long.MAX_VALUE;
    private volatile String contentType;
    private volatile String contentFileName;
    /**
     * Written by the NetworkMonitor callback and polled by continueOnError while waiting for a
     * connection.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);

    protected final Context context;
    private NetworkMonitor monitor;
    private final boolean newFile;
    /**
     * 0 means do not wait, -1 means wait without limit, any other value is a wait in milliseconds.
     */
    private final int waitForConn;
    private final URL source;

    protected final int refreshLimit;
    protected final int retryLimit;
    protected final int retryDelay;

    /**
     * Resolves where bytes go: a missing path is used as the file itself, an existing
     * non-directory is reused as is, and a directory gets a file named after Content-Disposition
     * or the last URL path segment, URL-decoded.
     */
    private File fetchTarget(File target) throws IOException {
        if (!target.exists()) {
            return Files.forceGetFileOnly(target);
        }
        if (target.isDirectory()) {
            String fName = (contentFileName != null) ? contentFileName : new File(getSource().getPath()).getName();
            fName = URLDecoder.decode(fName, "UTF-8");
            // Only the last path component is used so the file stays inside the target directory.
            File fFile = new File(fName),
                    outSrc = new File(target, fFile.getName());
            String noExt = Files.getNameWithoutExt(fFile), ext = Files.getExtension(fFile);
            int index = 1;
            // With newFile set, an existing file at least as long as the download counts as taken,
            // so "a.zip" becomes "a (1).zip", then "a (2).zip"; a shorter existing file is kept so
            // it can be resumed.
            while ((refreshLimit <= 0 || failureCount.get() <= 0) && newFile && (outSrc.exists() && (Files.sizeOf(outSrc) >= length.get()))) {
                outSrc = new File(target, noExt + " (" + index + ")." + ext);
                index++;
            }
            return Files.forceGetFileOnly(outSrc);
        }
        return target;
    }



    public Download(String url, File target) throws MalformedURLException {
        this(null, url, target);
    }

    public Download(Context context, String url, File target)
            throws MalformedURLException {
        // Defaults: priority 1, five retries, 10000 ms retry delay, no URL refresh, reuse existing
        // files, no waiting for connection.
        this(context, url, target, 1, 5, 10000, 0, false, 0);
    }

    public Download(Context context, String url, File target, int priority, int retryLimit, int retryDelay, int refreshLimit, boolean newFile, int waitForConnection)
            throws MalformedURLException {
        super(priority);
        this.context = context;
        this.refreshLimit = refreshLimit;
        this.target.set(target);
        this.retryLimit = retryLimit;
        this.retryDelay = retryDelay;
        this.newFile = newFile;
        this.waitForConn = waitForConnection;
        source = Request.parseURL(url);
        activeSource.set(source);
        // The monitor exists only with a context; continueOnError touches it only when context is
        // non-null.
        if (context != null) {
            monitor = new NetworkMonitor(context) {

                @Override
                public void onConnectivityChanged(NetworkInfo info) {
                    connected.set(Utils.isNetworkAvailable(context));
                    Logger.e("connectivity changed:%s", connected);
                }

                @Override
                public void airplaneModeOn() {

                }

                @Override
                public void airplaneModeOff() {

                }
            };
        }
    }

    /**
     * The input is read as kB/sec; digitGroups is the floor of log base 1024, so 2048 gives 1 and
     * formats as "2 MB/sec".
     */
    public static String getPrettySpeed(double speed) {
        if (speed <= 0) {
            return "0 kB/sec";
        }
        String[] units = new String[]{"kB", "MB", "GB", "TB", "PB", "EB"};
        int digitGroups = (int) (Math.log10(speed) / Math.log10(1024));
        return new DecimalFormat("#,##0.##").format(speed / Math.pow(1024, digitGroups)) + " " + units[digitGroups] + "/sec";
    }

    /**
     * At most two decimals: 50.5 gives "50.5%", 100.0 gives "100%".
     */
    public static String getPrettyPercentDone(double percentDone) {
        return new DecimalFormat("#.##").format(percentDone) + "%";
    }

    public static String getPrettyTimeRemaining(long timeRemaining) {
        return "TODO";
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
    protected void onFailure(Throwable exc) {
        Logger.e(exc, "Download failed");
    }

    /**
     * Runs at most once per info cycle. A redirect surfaces from either probe as
     * UnknownHostException, not IllegalArgumentException, so it escapes here with info still false
     * and the next run probes the new activeSource.
     */
    protected void extractInfo() throws IOException {
        if (info.get()) {
            return;
        }
        publishProgress(new Progress(done.get(), speed, timeRemaining, getPercentDone(), length.get(), STATUS_EXTRACTING_INFO));
        try {
            fetchRange();
        } catch (IllegalArgumentException e) {
            fetchNormal();
        }
        // Prepare the output file system, possibly modify target.
        target.set(fetchTarget(target.get()));
        Files.checkWritable(target.get());
        info.set(true);
    }

    private void fetchRange() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) getSource().openConnection();
        applyRequestHeaders(conn);
        conn.setRequestProperty("Range", "bytes=0-0");
        checkResponse(conn);
        // Read Content-Range to determine stream length and resumability:
        String cRange = conn.getHeaderField("Content-Range");
        if (cRange == null) {
            throw new IllegalArgumentException(); // Not resumable.
        }
        Matcher m = Pattern.compile("bytes \\d+-\\d+/(\\d+)").matcher(cRange);
        if (!m.find()) {
            throw new IllegalArgumentException(); // Not resumable.
        }
        try {
            length.set(Long.parseLong(m.group(1)));
        } catch (NumberFormatException e) {
            // Digits too large for a long end up here and the length is treated as unknown.
            length.set(Integer.MAX_VALUE);//unknown length
        }
        resumable.set(true);
        readResponseHeaders(conn);
        conn.disconnect();
    }

    private void fetchNormal() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) getSource().openConnection();
        applyRequestHeaders(conn);
        checkResponse(conn);
        int cLength = conn.getContentLength();
        // getContentLength returns -1 when the header is absent, which maps to the unknown-length
        // sentinel.
        length.set(cLength >= 0 ? cLength : Integer.MAX_VALUE);
        resumable.set(false);
        readResponseHeaders(conn);
        conn.disconnect();
    }

    /**
     * All settings come from overridable getters, so subclasses can change timeouts, user agent
     * and referer for every request.
     */
    private void applyRequestHeaders(HttpURLConnection conn) {
        conn.setConnectTimeout(getConnectionTimeOut());
        conn.setReadTimeout(getReadTimeOut());
        conn.setRequestProperty("User-Agent", getUserAgent());
        if (getReferer() != null) {
            conn.setRequestProperty("Referer", getReferer().toExternalForm());
        }
    }

    private void checkResponse(HttpURLConnection conn) throws IOException {
        // Must precede getResponseCode, which opens the connection; otherwise redirects would be
        // followed silently and activeSource would keep the old URL.
        conn.setInstanceFollowRedirects(false);
        int code = conn.getResponseCode();
        if ((code != HttpURLConnection.HTTP_OK) && (code != HttpURLConnection.HTTP_PARTIAL)) {
            switch (code) {
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:// Redirects are followed manually.
                    // Location is resolved against the current source, so a relative "/file.bin"
                    // keeps the current host. The UnknownHostException sends the redirect through
                    // the normal error path so the retry uses the new URL. Codes other than 301
                    // and 302 fall to the default branch.
                    activeSource.set(new URL(new URL(getSource().toExternalForm()), conn.getHeaderField("Location")));
                    Logger.e("Redirecting to %s", activeSource.get().toExternalForm());
                    throw new UnknownHostException();
                default:
                    throw new IOException("Download code: " + code);
            }
        } // Otherwise continue.
    }

    private void readResponseHeaders(HttpURLConnection conn) {
        contentType = conn.getContentType();
        String cDisp = conn.getHeaderField("Content-Disposition");
        // A name already supplied by refresh() wins over the header; for attachment;
        // filename="report.pdf" the group captures report.pdf.
        if (Strings.isEmpty(contentFileName) && (cDisp != null)) {
            String fileGroup = "filename=[\"]*([^\"]*)[\"]*";
            Matcher m = Pattern.compile(fileGroup).matcher(cDisp);
            if (m.find()) {
                contentFileName = m.group(1);
            }
        } // Otherwise continue.
        // You can add more interesting headers here, e.g. Content-MD5 and ETag.

    }

    /**
     * Throws instead of returning false, so as the transfer loop guard it aborts the stream with
     * an IOException once the task is finished. Its "interrupted" message is what onError checks
     * to skip refreshing.
     */
    private boolean ok() throws IOException {
        if (isFinished()) {
            throw new IOException("Download was either already finished or was interrupted.");
        }
        if (length.get() == 0) {
            throw new IOException("Download length is zero.");
        }
        if (done.get() >= length.get()) {
            throw new IOException("Overflow!!!"); // possibly trying
        } // to resume an already finished download?
        return true;
    }

    @Override
    public void run() throws Throwable {
        // Only the first run refreshes up front; later refreshes happen from onError.
        if ((refreshLimit > 0) && (getRunCount() == 0)) {
            refreshSource();
        }
        extractInfo();
        ok();
        if (resumable.get()) {
            // Resume the in-progress download, if any.
            long progress = Files.sizeOf(target.get());
            setDone(progress, 0d);
            if (progress == length.get()) {
                return; // File is already fully downloaded, skip further processing.
            } // Otherwise continue.
        } // Otherwise continue.
        HttpURLConnection conn = (HttpURLConnection) getSource().openConnection();
        applyRequestHeaders(conn);
        if (resumable.get() && (done.get() > 0)) {
            // Set range header if already in-progress and resumable:
            conn.setRequestProperty("Range", "bytes=" + done.get() + "-");
        } else { // Otherwise reset to 0:
            // A non-resumable download always restarts from zero, and setLength below then
            // truncates the file.
            setDone(0, 0d);
        }
        checkResponse(conn);
        // Prepare input & output, closed however the transfer ends:
        try (InputStream in = conn.getInputStream();
             RandomAccessFile out = new RandomAccessFile(target.get(), "rw")) {
            // Discards anything past the resume point before writing, so the file never mixes old
            // trailing bytes with new ones.
            out.setLength(done.get());
            out.seek(done.get());
            // Download parts:
            byte[] buffer = new byte[4096];
            int read;
            StopWatch w = new StopWatch();
            w.start();
            // read returns -1 at end of stream, ending the loop without calling ok(); ok() runs
            // only after a successful read.
            while (((read = in.read(buffer)) > 0) && ok()) {
                long t = w.getTime();
                w.reset();
                out.write(buffer, 0, read);
                // A zero interval would divide by zero, so speed is pinned to 1.0 for that chunk.
                setDone(done.get() + read, (t == 0) ? 1.0d : (read / t));
                w.start();
            }
        } finally { // Release streams, close channels:
            conn.disconnect();
        }
    }

    /**
     * Subclass hook: element 0 is the URL to download, an optional element 1 overrides the file
     * name. The default keeps the primary URL.
     */
    protected String[] refresh(URL source) throws Throwable {
        return new String[]{source.toString()};
    }

    /**
     * Clears errorCount and info so the refreshed URL gets a fresh retry budget and a new probe.
     */
    private void refreshSource() throws Throwable {
        errorCount.set(0);
        info.set(false);
        publishProgress(new Progress(done.get(), speed, timeRemaining, getPercentDone(), length.get(), STATUS_REFRESHING_URL));
        do {
            try {
                //refresh the url (might change contentFileName)
                String[] newInfo = refresh(source);
                activeSource.set(Request.parseURL(newInfo[0]));
                if (newInfo.length > 1) {
                    contentFileName = newInfo[1];
                }
                errorCount.set(0);
                return;
            } catch (Throwable e) {
                Logger.e(e, "Error while refreshing url");
                // Network errors retry the refresh while continueOnError allows it; any other
                // failure restores the primary URL and fails.
                if (!isFinished() && continueOnError(e)) {
                    continue;
                }
                activeSource.set(source);
                errorCount.set(0);
                throw new IOException("Failed to refresh url");
            }
        } while (true);
    }

    /**
     * Network errors within budget retry after retryDelay; other errors trigger a URL refresh and
     * a 1000 ms retry; otherwise -1.
     */
    @Override
    protected int onError(Throwable error, int runCount) {
        error.printStackTrace();
        Logger.e(error, "Error while downloading, runCount: %s", runCount);
        if (continueOnError(error)) {
            return retryDelay;
        }
        // With refreshLimit 2, failures 1 and 2 refresh and the third does not; errors whose
        // message contains "interrupted", such as the one from ok(), never refresh.
        if ((!(error.getMessage() != null && error.getMessage().contains("interrupted"))) && ((refreshLimit > 0) && (failureCount.incrementAndGet() < refreshLimit + 1))) {
            try {
                refreshSource();
                return 1000;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Returns true either when connectivity returns during the wait, without spending a retry, or
     * while errorCount stays within retryLimit.
     */
    private boolean continueOnError(Throwable error) {
        //if its not caused by a network error.
        if (!Request.isNetError(error)) {
            return false;
        }
        //if context is specified and the user chose to wait for connection
        if ((waitForConn != 0) && (context != null) && (!Utils.isNetworkAvailable(context))) {
            connected.set(false);
            monitor.start();
            //if so, wait for connection to be established before resuming the download
            publishProgress(new Progress(done.get(), speed, timeRemaining, getPercentDone(), length.get(), STATUS_WAITING_FOR_CONNECTION));
            long time = System.currentTimeMillis();
            // Polls once a second; after a positive timeout the loop ends and the normal retry
            // count decides.
            while ((waitForConn == -1) || ((System.currentTimeMillis() - time) <= waitForConn)) {
                try {
                    if (connected.get()) {
                        Logger.e("released. now starting");
                        monitor.stop();
                        return true;
                    }
                    if (isFinished()) {
                        monitor.stop();
                        return false;
                    }
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                    monitor.stop();
                    return false;
                }
            } //If timeout then try to reconnect
        }
        //Finally check the errorCount before restarting this download
        return errorCount.incrementAndGet() < (retryLimit + 1);
    }

    @Override
    protected void onProgress(Progress... params) {
    }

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
     * For done 2500 of length 5000 this gives 50.0; an unknown length gives a value near zero.
     */
    public final double getPercentDone() {
        return (((double) done.get()) / ((double) length.get())) * 100;
    }

    /**
     * timeRemaining is the bytes left divided by speed, or Long.MAX_VALUE while speed is zero.
     */
    private void setDone(long done, double speed) {
        this.done.set(done);
        this.speed = speed;
        timeRemaining = (speed == 0) ? Long.MAX_VALUE : ((long) (((double) (length.get() - done)) / speed));//TODO improve time estimation by calculating mean
        double percent = 100d * ((double) done / ((double) length.get()));
        // notify only if there was enough progress since the last notification
        if (((done - lastNotifiedDone.get()) > 1024 * 100)) {
            lastNotifiedDone.set(done);
            publishProgress(new Progress(done, speed, timeRemaining, percent, length.get(), null));
        }
    }

    public int getConnectionTimeOut() {
        return 60000;
    }

    public int getReadTimeOut() {
        // Zero means an infinite read timeout for HttpURLConnection.
        return 0;
    }

    /**
     * Null means no Referer header is sent.
     */
    public URL getReferer() {
        return null;
    }

    public String getUserAgent() {
        return "Mozilla/5.0 (Linux; Android 4.1.2) AppleWebKit/537.36";
    }

    /**
     * Immutable snapshot passed to publishProgress; status is null for byte updates and one of the
     * STATUS constants for phase changes.
     */
    public static class Progress {
        public final long done, timeRemaining, total;
        public final double speed, percent;
        public final String status;

        public Progress(long done, double speed, long timeRemaining, double percent, long total, String status) {
            this.done = done;
            this.speed = speed;
            this.timeRemaining = timeRemaining;
            this.percent = percent;
            this.total = total;
            this.status = status;
        }
    }
}
