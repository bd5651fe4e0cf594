/*
 * Holds two int connection-state constants and nothing else but a protected constructor.
 */
package app.core;

public final class ConnectionState {

	public static final int CONNECTING = 2;
	public static final int CONNECTED = 3;

	protected ConnectionState() {
	}
}
