/*
 * Performs blocking HTTP GET or POST requests through HttpURLConnection, with optional gzip of the
 * request body and response, and returns the status with the body bytes. fetch loops up to five
 * attempts, each on a fresh connection: 301 or 302 replaces the URL with the Location header and
 * loops, 200 reads the body and stops, and any other status stops with a null body. Checked
 * exceptions escape unwrapped through rethrow.
 */
package app.core;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class HttpFetcher {

	/**
	 * body is null unless the last attempt returned 200.
	 */
	public static final class Response {

		public Response(int status, byte[] body) {
			this.statusCode = status;
			this.body = body;
		}

		public final int statusCode;
		public final byte[] body;
	}

	/**
	 * Synchronized so concurrent first calls create only one shared instance.
	 */
	public static synchronized HttpFetcher getInstance() {
		if (instance == null) {
			instance = new HttpFetcher();
		}
		return instance;
	}

	public final Response fetch(String url, byte[] body, boolean isGzip) throws IOException {
		try {
			if (url != null && url.startsWith("//")) {
				url = "https:" + url;
			}

			InputStream inputStream = null;
			HttpURLConnection urlConnection = null;
			int attempts = 0;
			int status = 0;
			byte[] result = null;
			// Five attempts allow at most four redirect hops; a fifth redirect ends the loop with
			// that redirect status and a null body.
			while (attempts++ < 5) {
				URL converted = new URL(url);
				urlConnection = (HttpURLConnection) converted.openConnection();
				int timeoutMillis = 30000; // 30 seconds
				try {
					urlConnection.setConnectTimeout(timeoutMillis);
					urlConnection.setReadTimeout(timeoutMillis);
					urlConnection.setInstanceFollowRedirects(true);
					urlConnection.setRequestProperty("User-Agent", (String) AppEnvironment.userAgent.get());

					if (isGzip) {
						// Stops the connection from decoding the response itself, since it is
						// gunzipped explicitly below, for GET and POST alike.
						urlConnection.setRequestProperty("Accept-Encoding", "identity");
					}
					if (body != null) {
						byte[] payload = body;
						if (isGzip) {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							GZIPOutputStream gzos = new GZIPOutputStream(baos, 8192);
							gzos.write(body);
							gzos.close();
							payload = baos.toByteArray();
						}
						urlConnection.setRequestMethod("POST");
						urlConnection.setUseCaches(false);
						urlConnection.setDoOutput(true);
						// Fixed-length streaming needs the size of what is actually written, so
						// the gzipped payload length is used, not the original body length.
						urlConnection.setFixedLengthStreamingMode(payload.length);
						urlConnection.setRequestProperty("Content-Length", Integer.toString(payload.length));
						urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
						OutputStream outputStream = urlConnection.getOutputStream();
						outputStream.write(payload);
						outputStream.close();
					} else {
						urlConnection.setRequestMethod("GET");
					}
					status = urlConnection.getResponseCode();
					if (status == HttpURLConnection.HTTP_OK) {
						inputStream = urlConnection.getInputStream();
						if (isGzip) {
							inputStream = new GZIPInputStream(inputStream, 8192);
						} else {
							inputStream = new BufferedInputStream(inputStream, 8192);
						}
						result = IoUtils.readFully(inputStream);
						break;
					} else if (status == HttpURLConnection.HTTP_MOVED_TEMP
							|| status == HttpURLConnection.HTTP_MOVED_PERM) {
						url = urlConnection.getHeaderField("Location");
					} else {
						describeRequest(url, body, isGzip);
						break;
					}
				} catch (IllegalStateException e) {
					// Only this closed-cache message becomes an IOException; other
					// IllegalStateExceptions propagate unchanged.
					if (e.getMessage() != null && e.getMessage().contains("cache is closed")) {
						throw new IOException("Temporary Android 'cache is closed' problem");
					}
					throw e;
				} catch (SecurityException e) {
					throw new IOException(e);
				} finally {
					// Runs after every attempt, redirects included, so each connection is released
					// before the next one opens.
					IoUtils.closeQuietly(inputStream);
					urlConnection.disconnect();
				}
			}
			return new Response(status, result);
		} catch (Throwable t) {
			// Any Throwable, checked or not, leaves unwrapped through rethrow.
			throw rethrow(t);
		}
	}

	/**
	 * For a gzipped POST to u this returns "HTTP POST (gzipped): u".
	 */
	public static String describeRequest(String url, byte[] body, boolean isGzip) {
		return "HTTP " + (body == null ? "GET" : "POST") + (isGzip ? " (gzipped)" : "") + ": " + url;
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is erased, so any throwable passes through unwrapped.
		throw (T) thrown;
	}

	/**
	 * Created on first use by getInstance.
	 */
	public static HttpFetcher instance;
}
