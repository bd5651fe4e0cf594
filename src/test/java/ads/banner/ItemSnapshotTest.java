package ads.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ads.banner.model.Group;
import ads.banner.model.ItemSource;
import java.util.List;
import org.junit.Test;

public class ItemSnapshotTest {

	/**
	 * Rows 0 and 1 exist in the six per-row lists. Orders, extras, floats, tags and notes hold one
	 * entry each, so row 1 reads past their end.
	 */
	static ItemSource source() {
		ItemSource s = new ItemSource();
		for (int i = 0; i < 2; i++) {
			s.titles.add("title" + i);
			s.subtitles.add("sub" + i);
			s.descriptions.add("desc" + i);
			s.imageUrls.add("img" + i);
			s.links.add("link" + i);
			s.badges.add("badge" + i);
		}
		s.orders.add(7);
		s.extras.add("extra0");
		s.floats.add(1.5f);
		s.tags.add("tag0");
		s.notes.add("note0");
		s.enabled = true;
		s.type = "apps";
		return s;
	}

	@Test
	public void copiesARowAndDefaultsWhatShortListsLack() {
		ItemSource s = source();
		ItemSnapshot first = new ItemSnapshot(s, 0);
		assertEquals(List.of("title0", "sub0", "desc0", "img0", "link0", "badge0", "extra0", "apps", ""),
				List.of(first.title, first.subtitle, first.description, first.imageUrl, first.link, first.badge,
						first.extra, first.type, first.group));
		assertEquals(7, first.order);
		assertTrue(first.enabled);

		// Row 1 is past the end of orders, extras and groups, so the snapshot takes 0, null and
		// the default group's name instead of failing.
		ItemSnapshot second = new ItemSnapshot(s, 1);
		assertEquals("title1", second.title);
		assertEquals("badge1", second.badge);
		assertEquals(0, second.order);
		assertNull(second.extra);
		assertEquals(Group.DEFAULT.name, second.group);

		// Two groups and a second extra let row 1 read its own entries.
		s.groups.add(new Group("top"));
		s.groups.add(new Group("more"));
		s.extras.add("extra1");
		ItemSnapshot full = new ItemSnapshot(s, 1);
		assertEquals("more", full.group);
		assertEquals("extra1", full.extra);
	}
}
