package app.core;

import java.util.Random;

public final class RandomUtil {
	
	/** Provides a random number generator shared by other components */
	public static final Random random = new Random();
	
	/** Returns an int from 0 to the given limit, exclusive, from the shared random
	 * generator
	 * @param limit The end point of the range of possible integer values
	 * @return an integer from 0 to the given number exclusive
	 */
	public static int randomInt(int limit) {
		
		// Throws IllegalArgumentException when the limit is zero or negative.
		return random.nextInt(limit);
	}
}
