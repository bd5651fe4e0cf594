package app.core;

import android.os.SystemClock;

/** A value recomputed from a supplier at most once per interval */
public final class ThrottledValue implements RefreshableValue {

	public final long intervalMillis;
	public final Provider supplier;
	/**
	 * Starts at the minimum value so the first refresh always runs.
	 */
	public long lastRefresh = Long.MIN_VALUE;
	public Object value;
	
	@Override
	public final synchronized Object get() {
		
		// Returns null until refresh has been called at least once.
		return value;
	}
	
	@Override
	public final synchronized void refresh() {
		
		// Uses elapsed real time, so changing the wall clock does not affect throttling.
		long checkTime = SystemClock.elapsedRealtime();
		
		if (lastRefresh < checkTime - intervalMillis) {
			
			lastRefresh = checkTime;
			// The supplier runs while the lock is held, so get blocks until it returns.
			value = supplier.get();
		}
	}

	/** Creates a refreshable value from the given supplier
	 * 
	 * @param intervalMillis The minimum time between two refresh calls
	 * @param supplier The value supplier
	 */
	public ThrottledValue(long intervalMillis, Provider supplier) {

		this.intervalMillis = intervalMillis;
		this.supplier = supplier;
	}
}
