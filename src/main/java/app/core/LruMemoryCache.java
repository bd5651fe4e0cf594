package app.core;

import java.util.LinkedHashMap;

/**
 * In-memory cache.
 * 
 */
public final class LruMemoryCache implements Cache {

	public final LinkedHashMap entries;

	public LruMemoryCache() {
		// Initial capacity for 100 entries at the default load factor
		int maxEntries = (int) Math.ceil(100 / 0.75f);
		// Capacity 134 plus one, so the map holds 100 entries without rehashing.
		this.entries = new LruMap(this, maxEntries + 1);
	}
}
