/*
 * Tests ApiClient against an AdServerStub. A request sent under the "ba" name gets its answer
 * parsed, a non-200 status surfaces as ApiException, and a comma-separated "api_url" list fails
 * over from one URL to the next. setUp keeps the client's current URL so the tests can put it back
 * into such lists.
 */
package app.ads.backend;

import static org.junit.Assert.*;

import ads.sdk.proto.*;
import adserver.AdServerStub;
import app.ads.api.ApiException;
import java.io.IOException;
import java.net.*;
import java.util.Arrays;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testutil.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
	AdServerStub server;
	String live;

	@Before
	public void setUp() throws Exception {
		TestSdk.start();
		server = TestSdk.server(null);
		live = ApiClient.getInstance().urlConfig.toString();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static AdRequest request(AdFormat format) {
		// The app id is read back from the request's id field, as the first test checks.
		return (AdRequest) AdRequest.DEFAULT_INSTANCE.toBuilder().setFormat(format).setAppId(7).build();
	}

	static final AdRequest BANNER = request(AdFormat.BANNER);

	@Test
	public void sendsAdRequestAndParsesTheAnswer() throws Exception {
		AdResponse r = (AdResponse) ApiClient.getInstance().send(BANNER, "ba", AdResponse.DEFAULT_INSTANCE.getParserForType());
		assertEquals(Arrays.asList("com.example.puzzle", "com.example.weather"), r.slots);
		assertEquals(2, r.weights.size());
		assertEquals(3, r.weights.get(0));
		assertEquals(1, r.weights.get(1));
		AdRequest got = (AdRequest) server.received("ba").get(0);
		assertEquals(AdFormat.BANNER.number, got.format);
		assertEquals(7, got.id);
		// The parser comes from the first answer, and the same endpoint returns a different slot
		// list for an interstitial request.
		r = (AdResponse) ApiClient.getInstance().send(request(AdFormat.INTERSTITIAL), "ba", r.getParserForType());
		assertEquals(Arrays.asList("com.example.racing"), r.slots);
	}

	@Test
	public void statusOtherThan200IsApiException() {
		server.status = 503;
		assertEquals(503, assertThrows(ApiException.class, () -> ApiClient.getInstance().send(BANNER, "ba")).statusCode);
	}

	@Test
	public void failedPrefixMovesToTheNextAndTheNextCallStartsThere() throws Exception {
		// Binding port 0 and then closing the socket gives a loopback port that refuses
		// connections.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String refused = "http://127.0.0.1:" + closed.getLocalPort() + "/api/";
		closed.close();
		ApiClient c = ApiClient.getInstance();
		TestSdk.setExt("api_url", refused + "," + live);
		// Starting at the refused URL, one call moves the index to 1. The next call uses a new
		// list whose first URL is a fresh stub, starts at index 1 and reaches only the live
		// server.
		c.urlIndex.index = 0;
		c.send(BANNER, "ba");
		assertEquals(1, c.urlIndex.index);
		AdServerStub other = new AdServerStub("");
		TestSdk.setExt("api_url", other.start() + "," + live);
		c.send(BANNER, "ba");
		other.stop();
		assertTrue(other.received("ba").isEmpty());
		assertEquals(2, server.received("ba").size());
		TestSdk.setExt("api_url", refused);
		// With a single URL that fails there is nothing to move on to, so the IOException reaches
		// the caller.
		assertThrows(IOException.class, () -> c.send(BANNER, "ba"));
	}
}
