/*
 * Tests HttpFetcher and ImageLoader against an in-process HttpServer. Its handler answers by path
 * and records each request as "METHOD path" in seen. The fetch test covers GET, gzipped POST,
 * redirects and 404. The image test uses counts in seen to check what the loader fetches again and
 * what it serves from cache.
 */
package app.core;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import app.res.context.AppContext;
import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.zip.*;
import javax.imageio.ImageIO;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testutil.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
	HttpServer server;
	String base;
	/**
	 * Synchronized because the server thread adds entries while the test reads them.
	 */
	final List<String> seen = Collections.synchronizedList(new ArrayList<>());

	@Before
	public void setUp() throws IOException {
		TestSdk.start();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	void handle(HttpExchange e) throws IOException {
		byte[] in = e.getRequestBody().readAllBytes();
		String path = e.getRequestURI().getPath();
		seen.add(e.getRequestMethod() + " " + path);
		int code = 200;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (path.equals("/post")) {
			// /post gunzips the request body and answers with a gzipped "got <body>", so
			// compression is checked in both directions.
			try (GZIPOutputStream z = new GZIPOutputStream(out)) {
				z.write(("got " + new String(new GZIPInputStream(new ByteArrayInputStream(in)).readAllBytes())).getBytes());
			}
		} else if (path.equals("/gz")) {
			try (GZIPOutputStream z = new GZIPOutputStream(out)) {
				// Echoes the Accept-Encoding header in a gzipped body.
				z.write(("accepts " + e.getRequestHeaders().getFirst("Accept-Encoding")).getBytes());
			}
		} else if (path.endsWith(".png")) {
			// /big.png is 403x402; other PNGs are 3x2.
			int side = path.equals("/big.png") ? 400 : 0;
			ImageIO.write(new BufferedImage(3 + side, 2 + side, BufferedImage.TYPE_INT_RGB), "png", out);
		} else if (path.equals("/get")) {
			out.write(("hello " + e.getRequestMethod()).getBytes());
		} else if (path.equals("/moved")) {
			// The query is the target path, so /moved?/get answers with a 302 to /get.
			e.getResponseHeaders().add("Location", base + e.getRequestURI().getQuery());
			code = 302;
		} else {
			code = 404;
		}
		// -1 tells HttpServer there is no body, which covers the redirect and the 404.
		e.sendResponseHeaders(code, out.size() == 0 ? -1 : out.size());
		out.writeTo(e.getResponseBody());
		e.close();
	}

	@Test
	public void fetchesGetGzippedPostAndRedirects() throws Exception {
		HttpFetcher f = HttpFetcher.getInstance();
		assertEquals("hello GET", new String(f.fetch(base + "/get", null, false).body));
		assertEquals("got abc", new String(f.fetch(base + "/post", "abc".getBytes(), true).body));
		assertEquals("hello GET", new String(f.fetch(base + "/moved?/get", null, false).body));
		// The redirected POST keeps its method and body: seen holds POST /moved and then POST
		// /post.
		assertEquals("got xyz", new String(f.fetch(base + "/moved?/post", "xyz".getBytes(), true).body));
		// A gzipped GET asks for the body as sent, which it gunzips itself.
		assertEquals("accepts identity", new String(f.fetch(base + "/gz", null, true).body));
		HttpFetcher.Response missing = f.fetch(base + "/missing", null, false);
		assertEquals(404, missing.statusCode);
		// A 404 still returns a Response with its status, but with no body.
		assertNull(missing.body);
		assertEquals(Arrays.asList("GET /get", "POST /post", "GET /moved", "GET /get", "POST /moved", "POST /post", "GET /gz", "GET /missing"), seen);
	}

	static Bitmap shown(ImageView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	@Test
	public void imageLoaderShowsCachesAndHidesFailures() {
		ImageLoader loader = ImageLoader.getInstance();
		ImageView a = new ImageView(AppContext.context);
		ImageView b = new ImageView(AppContext.context);
		ImageView bad = new ImageView(AppContext.context);
		ImageView moved = new ImageView(AppContext.context);
		loader.display(a, base + "/a.png");
		loader.display(moved, base + "/b.png");
		// The later /none call wins for this view: it ends GONE with no drawable.
		loader.display(moved, base + "/none");
		TestSdk.waitFor(() -> a.getDrawable() != null && moved.getVisibility() == View.GONE);
		assertEquals(3, shown(a).getWidth());
		assertEquals(2, shown(a).getHeight());
		assertNull(moved.getDrawable());
		loader.display(b, base + "/a.png");
		// Served from cache: the same Bitmap object, with only one GET for a.png.
		assertSame(shown(a), shown(b));
		loader.display(bad, base + "/none");
		// The failed URL hides the view at once without a second request, as the count of GET
		// /none shows.
		assertEquals(View.GONE, bad.getVisibility());
		assertEquals(1, Collections.frequency(seen, "GET /a.png"));
		assertEquals(1, Collections.frequency(seen, "GET /none"));
		// A callback that asks for its own key again gets a fresh fetch.
		List<byte[]> got = new ArrayList<>();
		loader.downloader.enqueue(base + "/get", r -> {
			got.add(((ResourceLoader.FetchResult) r).data);
			// Enqueueing the same key again from inside its own callback makes a second GET
			// instead of being merged into the finished one.
			if (got.size() == 1) loader.downloader.enqueue(base + "/get", again -> got.add(((ResourceLoader.FetchResult) again).data));
		});
		TestSdk.waitFor(() -> got.size() == 2);
		assertEquals("hello GET", new String(got.get(1)));
		assertEquals(2, Collections.frequency(seen, "GET /get"));
		// Too big for the cache, an image that a callback shows in another view is loaded again.
		ImageView big = new ImageView(AppContext.context);
		// The callback of the first big load shows the same URL in another view. Since the image
		// is not kept in cache, /big.png is fetched twice.
		loader.display(a, base + "/big.png", bm -> loader.display(big, base + "/big.png", again -> {}));
		TestSdk.waitFor(() -> big.getDrawable() != null);
		assertEquals(403, shown(big).getWidth());
		assertEquals(2, Collections.frequency(seen, "GET /big.png"));
	}
}
