package app.ads.backend;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import app.ads.api.ApiException;
import app.core.HttpFetcher;
import app.core.ProtoMessage;
import app.core.RotatingIndex;
import app.core.UrlConfig;

/**
 * Posts gzipped messages to the ad server. The server's URL prefixes come from the ext store
 * under "api_url" (comma separated), in place of the placeholder host.
 */
public final class ApiClient {

	public static ApiClient instance;

	public final UrlConfig urlConfig;
	public final RotatingIndex urlIndex;

	public ApiClient() {
		UrlConfig.Builder builder = UrlConfig.builder("https://ads.example.invalid/api/");
		builder.hostKey = "api_url";
		urlConfig = builder.build();
		urlIndex = new RotatingIndex(urlConfig);
	}

	public static synchronized ApiClient getInstance() {
		if (instance == null) {
			instance = new ApiClient();
		}
		return instance;
	}

	public byte[] send(ProtoMessage message, String path) throws IOException, ApiException {
		return send(message.toByteArray(), path);
	}

	/**
	 * A body that does not parse raises InvalidProtocolBufferException, which is an IOException.
	 */
	public ProtoMessage send(ProtoMessage message, String path, ProtoMessage.Parser parser)
			throws IOException, ApiException {
		return parser.parseFrom(send(message, path));
	}

	/**
	 * Tries each URL prefix once, starting at the current one; a prefix that fails with an
	 * IOException moves the index on to the next.
	 */
	public byte[] send(byte[] body, String path) throws IOException, ApiException {
		List<String> prefixes = urlConfig.getUrls();
		IOException failure = null;
		// At most one attempt per prefix, so a round where every prefix fails ends after
		// prefixes.size() tries.
		for (int i = 0; i < prefixes.size(); i++) {
			String url = urlIndex.pick(prefixes, path);
			HttpFetcher.Response response;
			try {
				response = HttpFetcher.getInstance().fetch(url, body, true);
			} catch (IOException e) {
				failure = e;
				// The index lives in the client, so later calls also start at the next prefix.
				urlIndex.advance(prefixes.size());
				continue;
			}
			// The server was reached, so a non-200 status throws at once without trying the other
			// prefixes.
			if (response.statusCode != HttpURLConnection.HTTP_OK) {
				throw new ApiException(response.statusCode);
			}
			return response.body;
		}
		// Reached only when every prefix threw; with no prefixes failure is still null, and
		// throwing null raises NullPointerException.
		throw failure;
	}
}
