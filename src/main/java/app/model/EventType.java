package app.model;

/** The kinds of app event; the ordinal is the wire number. */
public enum EventType {
	/**
	 * Append new kinds only: reordering changes the numbers of queued and sent events.
	 */
	CLICK, CANCELED_CLICK, INSTALL, UNINSTALL, FINAL_CHECK
}
