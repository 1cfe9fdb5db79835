package com.galvozo.macros.net;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An HTTP request and, once RequestBuilder has run it, its response.
 */
public class Request {

	public final URL source;
	public final String method;

	public int code = -1;
	public String message;
	public String contentType;
	public long contentLength = -1;
	public String charset;
	public String userAgent;
	public String referer;
	public String encoding;
	public String server;
	public long date = -1;
	public long expires = -1;
	public long lastModified = -1;
	public String location;
	public Map<String, List<String>> headers;
	public byte[] body;

	public Request(URL source, String method) {
		this.source = source;
		this.method = method;
	}

	public static URL parseURL(String url) throws MalformedURLException {
		return new URL(url);
	}

	/**
	 * Appends the params to the url as a query string, keys and values URL-encoded (UTF-8).
	 */
	public static String makeURL(String url, Map<?, ?> params) {
		StringBuilder sb = new StringBuilder(url);
		char sep = url.indexOf('?') == -1 ? '?' : '&';
		for(Map.Entry<?, ?> param : params.entrySet()) {
			sb.append(sep).append(encode(param.getKey())).append('=').append(encode(param.getValue()));
			sep = '&';
		}
		return sb.toString();
	}

	/**
	 * keysAndValues alternate: key1, value1, key2, value2...
	 */
	public static String makeURL(String url, Object... keysAndValues) {
		Map<Object, Object> params = new LinkedHashMap<Object, Object>();
		for(int i = 0;i + 1 < keysAndValues.length;i += 2)
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		return makeURL(url, params);
	}

	private static String encode(Object value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * True when t, or a cause of it, is a network failure (no host, no route, refused,
	 * reset or timed out), and not some other IOException.
	 */
	public static boolean isNetError(Throwable t) {
		for(;t != null;t = t.getCause()) {
			if(t instanceof UnknownHostException || t instanceof SocketException || t instanceof SocketTimeoutException)
				return true;
		}
		return false;
	}

	/**
	 * Reads a parameter out of a header value: ("text/html; charset=UTF-8", "charset") gives
	 * "UTF-8". Null when the header or the parameter is missing.
	 */
	public static String getParamFromHeader(String header, String param) {
		if(header == null)
			return null;
		for(String part : header.split(";")) {
			int eq = part.indexOf('=');
			if(eq != -1 && part.substring(0, eq).trim().equalsIgnoreCase(param))
				return part.substring(eq + 1).trim().replace("\"", "");
		}
		return null;
	}

}
