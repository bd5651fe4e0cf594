package app.core;

public final class DensityUtil {

	public static float scale = 1;
	
	/** Scales the given size according to the current scaling factor set on the
	 * utility. Will never scale a nonzero value to zero.
	 * @param sizeInPixels The size before scaling
	 * @return the size after scaling.
	 */
	public static int scale(float sizeInPixels) {
		
		// With scale 0.3, a size of 1 rounds to 0 and is then forced to 1; negative sizes are
		// forced to -1.
		int scaledSize = Math.round(sizeInPixels * scale);
		
		if (scaledSize == 0) {
			
			// A zero size stays zero.
			if (sizeInPixels > 0) scaledSize = 1;
			else if (sizeInPixels < 0) scaledSize = -1;
		}
		
		return scaledSize;
	}
}
