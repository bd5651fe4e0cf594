/*
 * Gives each install a persistent random value, expBits, and derives one seed per experiment id
 * from it, which bucket reduces to 0 to 3. init must run first: it fills the seeds and releases
 * the latch getExpBits waits on, while bucket reads seeds without waiting.
 */
package app.core;

import java.security.SecureRandom;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.res.context.AppContext;
import base.shared.util.SdkUtil;

/** Per-install experiment bits and the bucket derived from them for each experiment */
public final class Experiments {

	public static long expBits;
	public static long[] bucketSeeds;

	/** Init-complete marker */
	public static CountDownLatch isInited = new CountDownLatch(1);

	public static void init(PrefsStore prefs, String packageId) {
		
		boolean contains = prefs.contains("expbits");
		
		if (!contains) {

			StringBuilder builder = new StringBuilder();
			builder.append(packageId);
			builder.append(Long.toHexString(new SecureRandom().nextLong()));
			// Hashing the package id with a random hex suffix gives a per-install value, written
			// once and read back on later starts.
			expBits = SdkUtil.packageHash(builder.toString());

			PrefsEditor editor = new PrefsEditor(prefs);
			editor.putLong("expbits", expBits);
			editor.commit();
		} else expBits = prefs.getLong("expbits", -1);
		
		bucketSeeds = new long[Experiments.BucketConfig.BUCKET_IDS.length];
		String expHash = Long.toHexString(expBits);
		
		for (int i = 0; i < bucketSeeds.length; i++) {
			
			StringBuilder builder = new StringBuilder();
			builder.append(expHash);
			builder.append(Integer.toString(i));
			// The seed hashes the hex of expBits plus the index, so seeds differ per experiment
			// but stay fixed per install.
			bucketSeeds[i] = SdkUtil.packageHash(builder.toString());
		}

		isInited.countDown();
	}
	
	public static int bucket(int bucketId) {
		
		// Ids start at 1, so id 5 reads index 4.
		long seed = bucketSeeds[bucketId - 1];
		
		if (seed < 0) {			
			
			// Clearing the sign bit keeps the remainder non-negative: a seed of -7 becomes
			// 9223372036854775801, giving bucket 1.
			seed = seed ^ Long.MIN_VALUE;
		}
			
		return (int) (seed % 4);
	}

	public static long getExpBits() {
		
		boolean inited = false;
        
		try {
			
			// Wait for init for no more than five seconds
			inited = isInited.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException interrupt) {
			
		}
		
		// expBits is returned even on timeout or interrupt, so it may still be 0.
		if (!inited) {

			AppContext.logWarning("Experiments not inited after 5s or interrupted!");
		}
		
		return expBits;
	}

	/** The experiment identifiers */
	public static final class BucketConfig {
		
		public static final int LOW_BUCKET = 5, HIGH_BUCKET = 6;
		
		/** All experiment identifiers, each with its own bucket seed */
		public static final int[] BUCKET_IDS = { 1, 2, 3, 4, LOW_BUCKET, HIGH_BUCKET };
	}
}
