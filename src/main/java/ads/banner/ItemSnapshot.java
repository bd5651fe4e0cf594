/*
 * Copies the entries at one index of an item source's parallel lists into immutable fields, along
 * with the source's shared type and enabled flag.
 */
package ads.banner;

import ads.banner.collections.FloatList;
import ads.banner.collections.IntList;
import ads.banner.model.Group;
import ads.banner.model.ItemSource;

public final class ItemSnapshot {

	public ItemSnapshot(ItemSource s, int idx) {
		title = s.titles.get(idx);
		subtitle = s.subtitles.get(idx);
		description = s.descriptions.get(idx);
		imageUrl = s.imageUrls.get(idx);
		link = s.links.get(idx);
		badge = s.badges.get(idx);
		int order;
		// The order list may be shorter than the required lists; a missing order becomes 0, just
		// as a missing extra becomes null.
		if (s.orders.size() > idx) {
			IntList orders = s.orders;
			orders.checkIndex(idx);
			order = orders.values[idx];
		} else {
			order = 0;
		}
		this.order = order;
		enabled = s.enabled;

		this.type = s.type;
		// An empty groups list yields the default group's name for every index.
		this.group = (s.groups.size() == 0 ? Group.DEFAULT : s.groups.get(idx)).name;

		extra = s.extras.size() > idx ? s.extras.get(idx) : null;
		// the values read below are not kept
		if (s.floats.size() > idx) {
			FloatList floats = s.floats;
			floats.checkIndex(idx);
			float f = floats.values[idx];
		}
		if (s.tags.size() > idx) {
			String tag = s.tags.get(idx);
		}
		if (s.notes.size() > idx) {
			String note = s.notes.get(idx);
		}
	}

	public final String type;

	public final String group;

	public final String title;

	public final String subtitle;

	public final String badge;

	public final String description;

	public final String imageUrl;

	public final String link;

	public final int order;

	public final boolean enabled;

	public final String extra;

}
