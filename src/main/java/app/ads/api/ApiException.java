package app.ads.api;

/** The server answered with a status other than 200. */
public final class ApiException extends Exception {
	/**
	 * Any status other than 200, e.g. 404 or 500.
	 */
	public final int statusCode;

	public ApiException(int statusCode) {
		super("HTTP status " + statusCode);
		this.statusCode = statusCode;
	}
}
