/*
 * Runs RequestBuilder against a local com.sun.net.httpserver server and a closed port. The tests
 * check status codes, body, charset, listener calls, parameter encoding, and which failures use up
 * the retries.
 */
package com.galvozo.macros.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class RequestBuilderTest {

    @Test
    public void answers200With404AndParams() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = (ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Test")).getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            // Only the /ok path answers 200, so /nope gets 404 with the same echoed body.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/ok") ? 200 : 404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // seen[0] holds the length given to onExtractInfo and seen[1] counts onProgress calls.
            final long[] seen = {-1, 0};
            Request ok = new RequestBuilder(base + "/ok").addParam("q", "a b&c").setHeader("X-Test", "yes")
                    .setListener(new RequestBuilder.Listener() {
                        public boolean onExtractInfo(long contentLength) { seen[0] = contentLength; return true; }
                        public void onProgress(long readBytes, long totalBytes) { seen[1]++; }
                    }).execute();
            assertEquals(200, ok.code);
            // The space is sent as "+" and "&" as "%26", so the value stays one parameter.
            assertEquals("/ok?q=a+b%26c yes", new String(ok.body, "UTF-8"));
            assertEquals("UTF-8", ok.charset);
            assertEquals(ok.body.length, seen[0]);
            assertTrue(seen[1] > 0);

            Request missing = new RequestBuilder(base + "/nope").execute();
            assertEquals(404, missing.code);
            // A 404 leaves the body null even though the server sent one.
            assertNull(missing.body);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void retriesNetworkErrorsOnly() throws IOException {
        try {
            // An unknown scheme fails with MalformedURLException even with three retries allowed.
            new RequestBuilder("nope://127.0.0.1/").setMaxRetries(3).execute();
            fail();
        } catch (MalformedURLException expected) {
        }
        int port;
        // The socket is closed right after its port is read, so connecting to that port is
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        long start = System.currentTimeMillis();
        try {
            new RequestBuilder("http://127.0.0.1:" + port + "/").setMaxRetries(1).setRetryDelay(0).execute();
            fail();
        } catch (ConnectException expected) {
            // Even with a retry delay of 0, at least one second passes before the ConnectException
            // surfaces.
            assertTrue(System.currentTimeMillis() - start >= 1000);
        }
    }

    @Test(timeout = 10000)
    public void bodyFailuresUseUpTheRetries() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            calls.incrementAndGet();
            // The server promises 10 bytes, sends none, and stalls 600 ms, which is past the 200
            // ms read timeout.
            ex.sendResponseHeaders(200, 10);
            ex.getResponseBody().flush();
            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {
            }
            ex.close();
        });
        server.start();
        try {
            new RequestBuilder("http://127.0.0.1:" + server.getAddress().getPort() + "/")
                    .setReadTimeout(200).setMaxRetries(1).setRetryDelay(0).execute();
            fail();
        } catch (SocketTimeoutException expected) {
            // Two calls mean the first try plus the single retry, each ending in a read timeout.
            assertEquals(2, calls.get());
        } finally {
            server.stop(0);
        }
    }
}
