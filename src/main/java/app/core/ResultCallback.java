package app.core;

/** A callback receiving a result */
public interface ResultCallback<T> {

	/**
	 * The result type depends on the caller and may be null.
	 */
	void onResult(T result);
}
