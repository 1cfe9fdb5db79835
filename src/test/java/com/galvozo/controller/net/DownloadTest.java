/*
 * Tests Download and PostDownload against a local HTTP server under Robolectric. Each test queues
 * work on a Tasker, then polls with await until the expected callback events appear. The server
 * handler logs every request in requests, the anonymous download subclasses log their callbacks in
 * events, and the assertions read both lists and the written files. setNetwork fakes connectivity
 * through the shadow ConnectivityManager.
 */
package com.galvozo.controller.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.galvozo.controller.tasker.Tasker;
import com.galvozo.utils.LoggerTest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final Tasker tasker = new Tasker(1);
    /**
     * Thread-safe lists, because server handler threads and download callbacks write to them while
     * the test thread reads.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * 300 KiB (307200 bytes), filled in setUp with seeded random bytes.
     */
    private final byte[] data = new byte[300 * 1024];
    private HttpServer server;

    /** Serves `data` with ranges at /files/, a named file without ranges, a redirect to it, a 404, a POST echo,
     *  at /stall a POST of `data` that stops midway on its first request, and at /hang a body that always stops midway. */
    private HttpServer serve(int port) throws IOException {
        // Port 0 lets the system choose a free port; url() reads the chosen one back.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Logged as method, decoded path, Range header (null when absent) and body: a resume
            // with an empty body gives "GET /files/a b.bin bytes=1000- ".
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + range + " " + body);
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                // Accepts "bytes=from-" and "bytes=from-to"; without a match, the whole array is
                // sent with 200.
                Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
                int from = 0, to = data.length - 1;
                if (m.matches()) {
                    from = Integer.parseInt(m.group(1));
                    // An open end runs to the last byte: "bytes=1000-" gives to 307199,
                    // Content-Range "bytes 1000-307199/307200" and 306200 bytes with 206.
                    if (!m.group(2).isEmpty()) to = Integer.parseInt(m.group(2));
                    ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                }
                send(ex, m.matches() ? 206 : 200, Arrays.copyOfRange(data, from, to + 1));
            } else if (path.equals("/export")) {
                // This path ignores Range; the download can only take the file name from
                // Content-Disposition.
                ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report.txt\"");
                send(ex, 200, "report".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/go")) {
                // A relative Location, which the download has to resolve against the server to
                // reach /export.
                ex.getResponseHeaders().add("Location", "/export");
                send(ex, 302, new byte[0]);
            } else if (path.equals("/stall")) {
                ex.sendResponseHeaders(200, data.length);
                try (OutputStream out = ex.getResponseBody()) {
                    // requests.size() is 1 only on the first request of a test. That request gets
                    // 20000 of the declared bytes and then a 3 s stall, and a later request gets
                    // everything.
                    out.write(data, 0, requests.size() == 1 ? 20000 : data.length);
                    out.flush();
                    if (requests.size() == 1) Thread.sleep(3000);
                } catch (InterruptedException ignored) {
                }
            } else if (path.equals("/hang")) {
                ex.sendResponseHeaders(200, data.length);
                // Declares the full length but sends 20000 bytes, then closes after 3 s, so every
                // request breaks off midway.
                ex.getResponseBody().write(data, 0, 20000);
                ex.getResponseBody().flush();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ignored) {
                }
                ex.close();
            } else if (path.equals("/echo")) {
                send(ex, 200, ("got " + body).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "nope".getBytes(StandardCharsets.UTF_8));
            }
        });
        // A cached pool lets a stalling handler run beside the next request instead of blocking
        // it.
        s.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        s.start();
        return s;
    }

    /**
     * Sends the body with its exact length, and closing the stream ends the exchange.
     */
    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A download that records its callbacks in `events`. */
    private Download download(String url, File target, int retryLimit, int waitForConnection) throws Exception {
        return new Download(context, url, target, 1, retryLimit, 10, 0, false, waitForConnection) {
            @Override protected void onStart(int runCount) { events.add("start" + runCount); }
            @Override protected void onSuccess() { events.add("success"); }
            @Override protected void onFailure(Throwable e) { events.add("failure " + e.getMessage()); }
            // A progress with a status string logs that status as it is, so tests can match status
            // names exactly; otherwise it logs "progress" and the done count.
            @Override protected void onProgress(Progress... p) { events.add(p[0].status == null ? "progress " + p[0].done : p[0].status); }
        };
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 10 s, then fails with "timed out". Each pass idles the main looper so
        // that callbacks posted there run.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private void setNetwork(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with a Wi-Fi one whose state and connected flag follow up.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, up));
    }

    @Before
    public void setUp() throws IOException {
        // Seed 7 gives the same data in every run.
        new java.util.Random(7).nextBytes(data);
        server = serve(0);
    }

    @After
    public void tearDown() {
        tasker.release();
        if (server != null) server.stop(0);
    }

    @Test
    public void resumesAPartFileNamedFromTheUrlWithProgress() throws Exception {
        File dir = tmp.newFolder("downloads");
        // A 1000-byte prefix is already on disk under the decoded name, so the download has to
        // resume from there.
        Files.write(new File(dir, "a b.bin").toPath(), Arrays.copyOf(data, 1000));
        tasker.add(download(url("/files/a%20b.bin"), dir, 0, 0));
        await(() -> events.contains("success"));

        assertArrayEquals(data, Files.readAllBytes(new File(dir, "a b.bin").toPath()));
        // The second logged request must be a GET of the decoded path that asks for the bytes from
        // 1000 on.
        assertEquals("GET /files/a b.bin bytes=1000- ", requests.get(1));
        assertTrue(events.toString(), events.contains(Download.STATUS_EXTRACTING_INFO)
                && events.stream().anyMatch(e -> e.startsWith("progress")));
    }

    @Test
    public void followsARedirectAndNamesFromContentDisposition() throws Exception {
        File dir = tmp.newFolder("downloads");
        tasker.add(download(url("/go"), dir, 1, 0));
        await(() -> events.contains("success"));
        assertEquals("report", new String(Files.readAllBytes(new File(dir, "report.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void retriesOnANetworkErrorButNotOnA404() throws Exception {
        Download missing = download(url("/missing.bin"), tmp.newFolder(), 2, 0);
        tasker.add(missing);
        // A 404 ends the download without counting an error.
        await(() -> events.contains("failure Download code: 404"));
        assertEquals(0, missing.getErrorCount());

        events.clear();
        // freePort returns a port that was just closed, so nothing listens and the connection is
        // refused.
        Download refused = download("http://127.0.0.1:" + freePort() + "/x.bin", tmp.newFolder(), 2, 0);
        tasker.add(refused);
        await(() -> events.stream().anyMatch(e -> e.startsWith("failure")));
        // With retryLimit 2: one first run plus two retries, so three errors and three start
        // events.
        assertEquals(3, refused.getErrorCount());
        assertEquals(3, events.stream().filter(e -> e.startsWith("start")).count());
    }

    @Test
    public void waitsForTheNetworkThenGoesOn() throws Exception {
        // The network is down and the server is stopped before the download, which is given
        // waitForConnection -1, is queued.
        setNetwork(false);
        server.stop(0);
        int port = freePort();
        File dir = tmp.newFolder();
        tasker.add(download("http://127.0.0.1:" + port + "/files/x.bin", dir, 0, -1));
        await(() -> events.contains(Download.STATUS_WAITING_FOR_CONNECTION));

        server = serve(port);
        setNetwork(true);
        // The network is up and the server is back, yet after 1.1 s there must be no request: the
        // download has to wait for the broadcast.
        Thread.sleep(1100);
        assertEquals(0, requests.size());

        // The connectivity broadcast is what lets the waiting download go on.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> events.contains("success"));
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "x.bin").toPath()));
    }

    @Test
    public void waitsAgainOnASecondDropThenGivesUp() throws Exception {
        setNetwork(false);
        // Nothing listens on this port, so an attempt fails even once the network is up;
        // waitForConnection is 1500.
        Download d = download("http://127.0.0.1:" + freePort() + "/x.bin", tmp.newFolder(), 0, 1500);
        tasker.add(d);
        await(() -> events.contains(Download.STATUS_WAITING_FOR_CONNECTION));
        setNetwork(true);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers the broadcast on the main looper before the network drops again.
        shadowOf(Looper.getMainLooper()).idle();
        setNetwork(false);
        await(() -> events.stream().anyMatch(e -> e.startsWith("failure")));
        // Expects two waiting statuses and exactly one counted error before the failure.
        assertEquals(2, events.stream().filter(Download.STATUS_WAITING_FOR_CONNECTION::equals).count());
        assertEquals(1, d.getErrorCount());
    }

    @Test
    public void postDownloadPostsItsParams() throws Exception {
        File dir = tmp.newFolder();
        PostDownload post = new PostDownload(context, url("/echo"), "a=1&b=two", dir) {
            @Override protected void onSuccess() { events.add("success"); }
        };
        tasker.add(post);
        await(() -> events.contains("success"));
        // With a directory target and no Content-Disposition, the file is expected to be named
        // after the last path segment, "echo".
        assertEquals("got a=1&b=two", new String(Files.readAllBytes(new File(dir, "echo").toPath()), StandardCharsets.UTF_8));
        assertTrue(requests.get(0).startsWith("POST /echo"));
    }

    @Test
    public void postDownloadRetriesABrokenTransferFromTheStart() throws Exception {
        File target = tmp.newFile("body.bin");
        // The target here is a file rather than a folder, and the fifth argument (2) sits where
        // Download takes retryLimit.
        tasker.add(new PostDownload(context, url("/stall"), "a=1", target, 1, 2, 200, 0, false, 0) {
            // A 1000 ms read timeout makes the first /stall request, which stalls 3 s, fail.
            @Override public int getReadTimeOut() { return 1000; }
            @Override protected void onSuccess() { events.add("success"); }
            @Override protected void onFailure(Throwable e) { events.add("failure " + e.getMessage()); }
        });
        await(() -> events.size() > 0);
        // Only one callback, success, after exactly two requests; the full file shows that the
        // retry wrote from the start rather than appending.
        assertEquals("[success]", events.toString());
        assertEquals(2, requests.size());
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        // The target is expected to have no handle left open after the retry.
        assertEquals(0, LoggerTest.openHandles(target));
    }

    @Test
    public void aFailedTransferClosesItsFile() throws Exception {
        File target = tmp.newFile("part.bin");
        tasker.add(new Download(context, url("/hang"), target, 1, 0, 10, 0, false, 0) {
            @Override public int getReadTimeOut() { return 1000; }
            @Override protected void onFailure(Throwable e) { events.add("failure"); }
        });
        await(() -> events.contains("failure"));
        // The 20000 bytes that arrived before the timeout stay on disk.
        assertEquals(20000, target.length());
        assertEquals(0, LoggerTest.openHandles(target));
    }

    @Test
    public void aLongerOldCopyIsRewrittenFromTheStart() throws Exception {
        File dir = tmp.newFolder();
        // Old copies are longer than the new bodies, so any text left past the new end would show
        // in the asserts below.
        Files.writeString(new File(dir, "report.txt").toPath(), "old report, longer");
        Files.writeString(new File(dir, "echo").toPath(), "old echo, longer");
        tasker.add(download(url("/export"), dir, 0, 0));
        tasker.add(new PostDownload(context, url("/echo"), "a=1", dir) {
            @Override protected void onSuccess() { events.add("success"); }
        });
        // Waits for both successes; the two downloads write different names in the same folder.
        await(() -> events.stream().filter("success"::equals).count() == 2);
        assertEquals("report", Files.readString(new File(dir, "report.txt").toPath()));
        assertEquals("got a=1", Files.readString(new File(dir, "echo").toPath()));
    }

    private static int freePort() throws IOException {
        // Binds a port on loopback with port 0, then closes it so the caller can reuse the number.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }
}
