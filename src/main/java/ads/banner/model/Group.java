package ads.banner.model;

/** A named group of items. */
public final class Group {
	/**
	 * One shared group with the empty name.
	 */
	public static final Group DEFAULT = new Group("");

	public final String name;

	public Group(String name) {
		this.name = name;
	}
}
