package ads.banner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.SdkPrefs;
import app.res.context.AppContext;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testutil.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class FileCacheTest {
	/**
	 * 10 MiB is the largest file that is kept; /big serves one byte more.
	 */
	static final int MAX = 10 * 1024 * 1024;
	final List<String> requests = new CopyOnWriteArrayList<>();
	HttpServer http;
	String base;

	@After
	public void tearDown() {
		http.stop(0);
	}

	/**
	 * Serves "path query" as the file; /fail answers 500, /max and /big serve 10 MiB and one byte more,
	 * /moving points the setting at /b while it answers.
	 */
	void serve() throws Exception {
		// Port 0 picks any free loopback port.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String request = path + " " + exchange.getRequestURI().getQuery();
			requests.add(request);
			if (path.equals("/moving")) {
				TestSdk.setExt("cache_url", base + "/b");
			}
			byte[] body = path.equals("/max") ? new byte[MAX] : path.equals("/big") ? new byte[MAX + 1]
					: request.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	public void cachesTheConfiguredFileAndDropsItWhenItCannotBeKept() throws Exception {
		TestSdk.start();
		serve();
		// q=1 is appended to the configured URL's query; the body echoes the path and query, as in
		// "/a x=1&q=1".
		FileCache cache = new FileCache("cached.bin", "cache_url", "q=1");
		File file = new File(AppContext.context.getFilesDir(), "cached.bin");

		TestSdk.setExt("cache_url", base + "/a?x=1");
		cache.refresh();
		assertArrayEquals(bytes("/a x=1&q=1"), cache.readFile());
		// The URL that produced the file is stored.
		assertEquals(base + "/a?x=1", SdkPrefs.INSTANCE.getIntPrefs().getString("cache_url", null));
		cache.refresh();
		// An unchanged URL with the file present makes no request.
		assertEquals(1, requests.size());
		// A missing file is fetched again even though the URL has not changed.
		file.delete();
		cache.refresh();
		assertArrayEquals(bytes("/a x=1&q=1"), cache.readFile());

		// The setting moves while /moving answers, so the cache keeps the file from /b and stores
		// /b's URL.
		TestSdk.setExt("cache_url", base + "/moving");
		cache.refresh();
		assertArrayEquals(bytes("/b q=1"), cache.readFile());
		assertEquals(base + "/b", SdkPrefs.INSTANCE.getIntPrefs().getString("cache_url", null));
		assertEquals(4, requests.size());

		TestSdk.setExt("cache_url", base + "/max");
		cache.refresh();
		// A file of exactly 10 MiB is kept.
		assertEquals(MAX, file.length());
		TestSdk.setExt("cache_url", base + "/big");
		cache.refresh();
		// One byte over the limit removes the file.
		assertNull(cache.readFile());

		TestSdk.setExt("cache_url", base + "/b");
		cache.refresh();
		// A 500 answer also removes the file.
		TestSdk.setExt("cache_url", base + "/fail");
		cache.refresh();
		assertNull(cache.readFile());

		TestSdk.setExt("cache_url", base + "/b");
		cache.refresh();
		assertArrayEquals(bytes("/b q=1"), cache.readFile());
		// Clearing the setting removes the file and the stored URL without making a request.
		TestSdk.setExt("cache_url", null);
		cache.refresh();
		assertNull(cache.readFile());
		assertNull(SdkPrefs.INSTANCE.getIntPrefs().getString("cache_url", null));
		// Nine requests: /a, /a again, /moving, /b, /max, /big, /b, /fail and /b.
		assertEquals(9, requests.size());
	}
}
