package app.core;

import java.util.ArrayList;
import java.util.List;

/** A description of URL parameters relevant to providing access to a particular resource,
 * such as the application server 
 */
@SuppressWarnings("WeakerAccess")
public final class UrlConfig {
	
	public interface UrlProvider {
		
		String getUrl();
	}
	
	public final String host;
	public final String fallbackHost;
	public final int port;
	public final boolean debug;
	public final String hostKey;
	public final String fallbackKey;
	public final String overrideUrl;
	public final UrlProvider provider;
	public final boolean requireHttps;

	/** Returns a builder with all parameters initialized to those of this one */
	public final Builder toBuilder() {
		
		Builder builder = builder(host);
		
		builder.fallbackHost = fallbackHost;
		builder.port = port;
		builder.debug = debug;
		builder.hostKey = hostKey;
		builder.fallbackKey = fallbackKey;
		builder.overrideUrl = overrideUrl;
		builder.provider = provider;
		builder.requireHttps = requireHttps;
		
		return builder;
	}

    /** Returns a builder for a configuration with the given host */
	public static Builder builder(String host) {
		
		return new Builder(host);
	}
	
	public final String resolve(String key, String defaultValue) {
		
		// A null key skips the lookup entirely and yields the default.
		if (key == null) return defaultValue;
		// When a provider is set, it supplies the URL for every non-null key and the stored
		// override is ignored.
		return provider != null ? provider.getUrl() : SdkPrefs.INSTANCE.getExtPrefs().getString(key, defaultValue);
	}
	
	/**
	 * Splits on commas without trimming, so a space after a comma makes that entry fail the https
	 * check.
	 */
	public final List splitUrls(String urls, String suffix) {		
		
		String[] split = urls.split(",");
		List result = new ArrayList(split.length);
		
		for (String s : split) {
			
			// The check runs before the suffix is appended, so it looks only at the raw prefix.
			if (requireHttps && !s.startsWith("https")) {
				
				throw new IllegalStateException("TestableUrl does not use https: " + s);
			}
			
			if (suffix != null) s += suffix;
			result.add(s);
		}
		
		return result;
	}
	
	/** The set of URL prefixes for this service */
	public final List getUrls() {
		
		String suffix = null;
		// An override key that resolves to a value replaces the host and fallback lookups, and
		// then no suffix is applied.
		String rawUrls = resolve(overrideUrl, null);
		
		if (rawUrls == null) {
			
			rawUrls = resolve(hostKey, host);
			// The resolved fallback value is appended to every URL as a suffix, not used as a
			// second host.
			suffix = resolve(fallbackKey, fallbackHost);
		}
		
		return splitUrls(rawUrls, suffix);
	}
	
	@Override
	public final String toString() {
		
		// Builds the full list on every call and returns the first entry; the https check can
		// throw here too.
		return (String) getUrls().get(0);
	}	

	@SuppressWarnings("unused")
	public static final class Builder {
		
		public final String host;
		public String fallbackHost;
		public int port;
		public boolean debug;
		public String hostKey;
		public String fallbackKey;
		public String overrideUrl;
		public UrlConfig.UrlProvider provider;
		public boolean requireHttps;

        private Builder(String host) {

            this.host = host;
        }
		
		/** Build the config object from the current parameter values */
		public final UrlConfig build() {
			
			return new UrlConfig(this);
		}
	}
	
    /** Private constructor copying the configuration data from the builder */
    private UrlConfig(Builder builder) {
        
        host = builder.host;
        fallbackHost = builder.fallbackHost;
        port = builder.port;
		debug = builder.debug;
        hostKey = builder.hostKey;
        fallbackKey = builder.fallbackKey;
        overrideUrl = builder.overrideUrl;
        provider = builder.provider;
        requireHttps = builder.requireHttps;
    }
}
