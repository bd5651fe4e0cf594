package app.core;

import java.util.LinkedHashMap;
import java.util.Map;

/** A linked hash map in access order that trims to a maximum size */
@SuppressWarnings("AccessStaticViaInstance")
public final class LruMap extends LinkedHashMap {
	
	public final int maxEntries;

	public LruMap(LruMemoryCache cache, int capacity) {
		
		// The final true sets access order, so a get moves the entry to the end and the eldest
		// entry is the least recently used.
		super(capacity, 0.75f, true);
		// The limit is always 100, whatever capacity is passed in.
		this.maxEntries = 100;
	}
	
	@Override
	public final boolean removeEldestEntry(Map.Entry eldest) {
		
		// Drops the least recently used entry once an insertion takes the map past 100 entries.
		return size() > maxEntries;
	}
}
