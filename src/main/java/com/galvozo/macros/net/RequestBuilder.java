/*
 * Gathers request settings through chainable setters, then execute sends one HTTP request with
 * HttpURLConnection. Each attempt builds a fresh Request from url and params, applies method,
 * timeouts and headers, writes data when doOutput is set and reads the status code. process then
 * copies header values into the Request. On a 200 or 206 it buffers the body through copy, which
 * reads the shared contentLength field to report progress. Failures that Request.isNetError
 * accepts are retried up to maxRetries times.
 */
package com.galvozo.macros.net;

import com.galvozo.macros.util.IO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class RequestBuilder {

	public interface Listener {

		/**
		 * This will be called before downloading (if any) or after fetching headers
		 * 
		 * @param contentLength The length of the content to be downloaded
		 * @return false to cancel download; true to go on
		 */
		boolean onExtractInfo(long contentLength);

		/**
		 * This will be triggered after every chunk (up to 4kb) read
		 * 
		 * @param readBytes The amount of bytes downloaded before this chunk
		 * @param totalBytes The total size to be downloaded (if known, otherwise -1)
		 */
		void onProgress(long readBytes, long totalBytes);
	}

	private final String url;

	private Listener listener;
	/**
	 * Written by process and read by copy; getContentLength gives -1 when the server sends no
	 * length.
	 */
	private long contentLength;

	private String method = "GET";

	private Map<Object, Object> params = new HashMap<Object, Object>();
	private Map<String, String> headers = new HashMap<String, String>();

	private int connectionTimeout = 60000;
	private int readTimeout = 0;
	/**
	 * 0 means a single attempt; with 2 a request is tried at most 3 times.
	 */
	private int maxRetries = 0;
	/**
	 * Seconds per retry pause; the wait loop sleeps retryDelay + 1 times, so the default pauses
	 * about 11 seconds.
	 */
	private int retryDelay = 10;

	private boolean doOutput = false;
	private byte[] data = new byte[0];
	private boolean fetchBody = true;

	public RequestBuilder(String url) {
		this.url = url;
	}

	public RequestBuilder setListener(Listener listener) {
		this.listener = listener;
		return this;
	}

	public RequestBuilder setMethod(String method) {
		this.method = method;
		return this;
	}

	public RequestBuilder setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
		return this;
	}

	public RequestBuilder setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
		return this;
	}

	public RequestBuilder setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
		return this;
	}

	public RequestBuilder setRetryDelay(int retryDelay) {
		this.retryDelay = retryDelay;
		return this;
	}

	public RequestBuilder setDoOutput(boolean doOutput) {
		this.doOutput = doOutput;
		return this;
	}

	public RequestBuilder setData(byte[] data) {
		this.data = data;
		return this;
	}

	public RequestBuilder setFetchBody(boolean fetchBody) {
		this.fetchBody = fetchBody;
		return this;
	}

	/**
	 * Goes through setHeader, whose map keeps one value per name, so whichever of the two calls
	 * comes last wins for Content-Type.
	 */
	public RequestBuilder setContentType(String type, String charset) {
		setHeader("Content-Type", type + ";charset=" + charset);
		return this;
	}

	public RequestBuilder setHeader(String header, String value) {
		headers.put(header, value);
		return this;
	}

	public RequestBuilder addParam(Object key, Object value) {
		params.put(key, value);
		return this;
	}

	public Request execute() throws IOException {
		int retries = 0;
		while(true) {
			try {
				// The Request and connection are rebuilt on every attempt, so each retry starts
				// over from the URL.
				Request request = new Request(Request.parseURL(Request.makeURL(url, params)), method);
				HttpURLConnection conn = (HttpURLConnection) request.source.openConnection();
				conn.setRequestMethod(request.method);
				conn.setConnectTimeout(connectionTimeout);
				conn.setReadTimeout(readTimeout);
				conn.setDoOutput(doOutput);
				for(String key : headers.keySet())
					conn.setRequestProperty(key, headers.get(key));
				if(doOutput) {
					conn.connect();
					OutputStream os = conn.getOutputStream();
					IO.write(data, os);
					os.flush();
					os.close();
				}
				request.code = conn.getResponseCode();
				process(request, conn, fetchBody);
				conn.disconnect();
				return request;
			}
			catch (Throwable t) {
				// Only errors that Request.isNetError accepts are retried. Any other failure, or a
				// net error once maxRetries retries are used, falls through to the throw below.
				if(Request.isNetError(t)) {
					retries++;
					if(retries <= maxRetries) {
						for(int i = retryDelay;i >= 0;i--) {
							try {
								Thread.sleep(1000);
							}
							catch (InterruptedException e) {
								// Restores the interrupt flag before giving up, so callers still
								// see the interrupt.
								Thread.currentThread().interrupt();
								throw new IOException(e);
							}
						}
						continue;
					}
				}
				// Wraps non-IOException throwables, runtime exceptions and errors included, so
				// callers handle one checked type.
				throw (t instanceof IOException) ? (IOException) t : new IOException(t);
			}
		}
	}

	/**
	 * fetchBody is a parameter copy, so the listener's veto affects only this response and leaves
	 * the builder's own setting as it was.
	 */
	private void process(Request request, HttpURLConnection conn, boolean fetchBody) throws Throwable {
		request.contentType = conn.getContentType();
		request.contentLength = contentLength = conn.getContentLength();
		request.message = conn.getResponseMessage();
		request.charset = Request.getParamFromHeader(conn.getHeaderField("Content-Type"), "charset");
		request.userAgent = conn.getHeaderField("User-Agent");
		request.referer = conn.getHeaderField("Referer");
		request.encoding = conn.getHeaderField("Content-Encoding");
		request.server = conn.getHeaderField("Server");
		request.date = conn.getHeaderFieldDate("Date", -1);
		request.expires = conn.getHeaderFieldDate("Expires", -1);
		request.lastModified = conn.getHeaderFieldDate("Last-Modified", -1);
		request.location = conn.getHeaderField("Location");
		request.headers = conn.getHeaderFields();

		if(listener != null)
			fetchBody &= listener.onExtractInfo(contentLength);

		// The body is read only for 200 or 206; other statuses leave request.body untouched.
		if((request.code == HttpURLConnection.HTTP_OK || request.code == HttpURLConnection.HTTP_PARTIAL) && fetchBody) {
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			copy(is, os);
			os.flush();
			os.close();
			is.close();

			request.body = os.toByteArray();
		}
	}

	/**
	 * Returns the byte count. onProgress gets the total from before each chunk is added: if every
	 * read fills the 4096-byte buffer, a 10000-byte body reports 0, 4096 and 8192.
	 */
	private long copy(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[4096];
		long total = 0;
		int read;
		while(-1 != (read = is.read(buffer))) {
			os.write(buffer, 0, read);
			if(listener != null)
				listener.onProgress(total, contentLength);
			total += read;
		}
		return total;
	}

}
