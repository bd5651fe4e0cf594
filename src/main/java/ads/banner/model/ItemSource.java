/*
 * Stores item data by column: orders and floats hold numbers as primitive IntList and FloatList,
 * and the other columns are Lists. enabled and type apply to the whole source. Nothing in the
 * class keeps the columns the same length, so adding an item means appending to each column in the
 * same order.
 */
package ads.banner.model;

import java.util.ArrayList;
import java.util.List;

import ads.banner.collections.FloatList;
import ads.banner.collections.IntList;

/** Parallel lists of item columns, one row per index. */
public final class ItemSource {
	public final List<String> titles = new ArrayList<String>();
	public final List<String> subtitles = new ArrayList<String>();
	public final List<String> descriptions = new ArrayList<String>();
	public final List<String> imageUrls = new ArrayList<String>();
	public final List<String> links = new ArrayList<String>();
	public final List<String> badges = new ArrayList<String>();
	public final IntList orders = new IntList();
	public boolean enabled;
	public String type;
	public final List<Group> groups = new ArrayList<Group>();
	public final List<String> extras = new ArrayList<String>();
	public final FloatList floats = new FloatList();
	public final List<String> tags = new ArrayList<String>();
	public final List<String> notes = new ArrayList<String>();
}
