package app.model;

/** Metrics the SDK logs; the ordinal is the wire number. */
public enum Metric {
	/**
	 * Append new metrics only: the ordinal is what goes on the wire.
	 */
	REFERRER_DEP_PRESENT, REFERRER_DEP_NOT_PRESENT
}
