package app.core;

/** A callback receiving a result */
public interface ResultCallback {

	/**
	 * The result type depends on the caller and may be null.
	 */
	void onResult(Object result);
}
