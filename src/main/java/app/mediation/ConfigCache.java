/*
 * Caches mediation ad lists per format and config key, both in memory and in the shared
 * preferences file "ab_mediation_cfg". The constructor loads the stored entries that are still
 * fresh. When fetchConfig finds a fresh entry, it serves that entry at once. Otherwise it sends a
 * request to the "conf" endpoint on a background task, adding the cached revision if there is one.
 * On the result path it stores the reply with an expiry and rewrites the whole preferences file
 * from the map. Both paths pass the list through applyConfig before calling the callback.
 */
package app.mediation;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.ads.AdConfig;
import app.ads.api.ApiException;
import app.ads.backend.ApiClient;
import app.core.BackgroundTask;
import app.core.ResultCallback;
import app.ads.proto.AdList;
import app.ads.model.MediatedAd;
import app.ads.proto.ConfigRequest;
import ads.banner.collections.FloatList;
import ads.sdk.proto.AdFormat;
import ads.sdk.proto.AdRequest;
import app.core.AppFlags;
import app.core.SdkPrefs;
import app.res.context.AppContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Mediation settings cache
 */
public class ConfigCache {
	public static final long DAY_MILLIS = TimeUnit.DAYS.toMillis(1);
	public static final long SHORT_TTL_MILLIS = TimeUnit.SECONDS.toMillis(30);

	public final ApiClient client = ApiClient.getInstance();
	public final Map entries;
	public final SharedPreferences prefs;

	public final void fetchConfig(
		final AdConfig config,
		final AdFormat format,
		final ResultCallback callback) {
		final AdRequest request = AdapterFactory.buildRequest(config, format);
		// A null request means no config can be fetched for this format and config pair, so the
		// callback gets null synchronously and no task starts.
		if (request == null) {
			callback.onResult(null);
		} else {
			// obtain the cache entry
			final String key = format.name() + '/' + config.key;
			final CacheEntry entry = (CacheEntry) entries.get(key);
			if (entry == null || !isFresh(entry.expiry)) {
				new BackgroundTask() {
					@Override
					public final Object doInBackground() {
						try {
							ConfigRequest.Builder builder = ConfigRequest.DEFAULT_INSTANCE.toBuilder();
							builder.copyOnWrite();
							ConfigRequest.setRequest((ConfigRequest) builder.instance, request);
							// A stale entry still adds its revision to the request; without an
							// entry the request carries only the ad request.
							if (entry != null) {
								String revision = entry.config.revision;
								builder.copyOnWrite();
								ConfigRequest.setRevision((ConfigRequest) builder.instance, revision);
							}

							byte[] responseBytes = client.send(builder.build(), "conf");
							// Network or API errors and a null response all end in a null result,
							// which onPostExecute passes to the callback without changing the
							// cache.
							if (responseBytes != null)
								return AdList.parseFrom(responseBytes);
						} catch (IOException | ApiException ignored) {
						}

						return null;
					}

					@Override
					public final void onPostExecute(Object result) {
						AdList config = (AdList) result;
						applyConfig(config);
						if (config != null) {
							// The expiry is now plus the smaller of the local cap and the server
							// TTL. With ttlSeconds 600 and the flag off, min(86 400 000, 600 000)
							// gives ten minutes. A ttlSeconds of zero yields an expiry that
							// isFresh rejects, so the entry is neither persisted nor served again.
							long ttl = AppFlags.enabled ? SHORT_TTL_MILLIS : DAY_MILLIS;
							entries.put(key,
								new CacheEntry(config, System.currentTimeMillis() + Math.min(ttl, config.ttlSeconds * 1000L)));

							// rewrite the stored entries, keeping only the fresh ones
							SharedPreferences.Editor editor = prefs.edit();
							// Clearing first drops stored keys whose entries have expired, so the
							// file mirrors only the fresh part of the map. Each value is the
							// expiry, an underscore, then the Base64 protobuf bytes.
							editor.clear();
							for (Map.Entry e : (Set<Map.Entry>) entries.entrySet()) {
								CacheEntry cached = (CacheEntry) e.getValue();
								if (isFresh(cached.expiry)) {
									editor.putString((String)e.getKey(), cached.expiry + "_" + Base64.encodeToString(cached.config.toByteArray(), Base64.DEFAULT));
								}
							}
							SdkPrefs.applyEditor(editor);
						}
						callback.onResult(config);
					}
				}.execute(new Void[0]);
			} else {
				applyConfig(entry.config);
				callback.onResult(entry.config);
			}
		}
	}

	public ConfigCache() {
		this.entries = new HashMap<>();
		this.prefs = AppContext.getContext().getSharedPreferences("ab_mediation_cfg", Context.MODE_PRIVATE);

		for (Map.Entry e : prefs.getAll().entrySet()) {
			try {
				// Split limit 2 cuts only at the first underscore. A malformed value, a bad number
				// or unparsable bytes is caught, and that key is skipped.
				String[] tokens = ((String)e.getValue()).split("_", 2);
				long expiryMillis = Long.parseLong(tokens[0]);
				if (isFresh(expiryMillis)) {
					AdList parsedConfig = AdList.parseFrom(Base64.decode(tokens[1], Base64.DEFAULT));
					entries.put(e.getKey(), new CacheEntry(parsedConfig, expiryMillis));
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Fresh means the expiry lies in the future but at most one TTL away; an expiry further out,
	 * e.g. after a clock change, counts as stale.
	 */
	public static boolean isFresh(long expiryMillis) {
		// With the flag off, an expiry two days ahead gives 172 800 000 ms, which is above 86 400
		// 000 ms, so the result is false.
		long validInterval = expiryMillis - System.currentTimeMillis();
		return (validInterval > 0) && (validInterval <= (AppFlags.enabled ? SHORT_TTL_MILLIS : DAY_MILLIS));
	}

	public static void applyConfig(AdList config) {
		if (config != null) {
			for (int i = 0; i < config.getAdapterCount(); ++i) {
				// reads each adapter with its weight; the values are not used further
				MediatedAd adapter = config.adapters.get(i);
				FloatList weights = config.weights;
				weights.checkIndex(i);
				float weight = weights.values[i];
			}
		}
	}

	public static ConfigCache instance;

	/**
	 * Pairs a parsed ad list with its absolute expiry in epoch milliseconds, the same value that
	 * is written before the underscore in preferences.
	 */
	public static final class CacheEntry {

		public final AdList config;
		public final long expiry;

		public CacheEntry(AdList config, long expiry) {
			this.config = config;
			this.expiry = expiry;
		}
	}
}
