/*
 * Keeps ints in an array that doubles when full, with size counting the used slots. get checks the
 * index against size, not against the array length. copy clones the array, so the copy and the
 * original grow apart.
 */
package ads.banner.collections;

import java.util.Arrays;

/** A growable list of primitive ints. */
public final class IntList {
	public int[] values = new int[4];
	public int size;

	public int size() {
		return size;
	}

	public int get(int i) {
		checkIndex(i);
		return values[i];
	}

	public void add(int value) {
		if (size == values.length) {
			// Grows only when full; e.g. a full array of 4 becomes 8, keeping the first 4 values.
			values = Arrays.copyOf(values, size * 2);
		}
		values[size++] = value;
	}

	public void checkIndex(int i) {
		if (i < 0 || i >= size) {
			throw new IndexOutOfBoundsException("Index " + i + ", size " + size);
		}
	}

	public IntList copy() {
		IntList copy = new IntList();
		copy.values = values.clone();
		copy.size = size;
		return copy;
	}
}
