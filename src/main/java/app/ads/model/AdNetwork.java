package app.ads.model;

/** The networks an ad can be mediated through; the ordinal is the wire number. */
public enum AdNetwork {
	/**
	 * Reordering or inserting constants changes their wire numbers; add new ones at the end.
	 */
	HOUSE, ADMOB, MOPUB, INMOBI, FACEBOOK, CHARTBOOST
}
