package app.ads.proto;

/** What happened to a mediated ad; the ordinal is the wire number. */
public enum EventStatus {
	/**
	 * Reordering changes the wire numbers; append new statuses at the end.
	 */
	ADAPTER_NOT_FOUND, NO_FILL, ERROR, TIMEOUT, LOADED, SHOWN
}
