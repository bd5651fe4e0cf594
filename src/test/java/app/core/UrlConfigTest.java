/*
 * Checks that UrlConfig reads its URLs from the ext store at each call, with an override, a host
 * list, a suffix and an https rule, that RotatingIndex wraps around such a list, and that
 * AutoSizeTextView shrinks only text that does not fit.
 */
package app.core;

import static org.junit.Assert.*;

import android.util.TypedValue;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import app.res.context.AppContext;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import testutil.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class UrlConfigTest {
	@Before
	public void setUp() {
		TestSdk.start();
	}

	@Test
	public void urlsComeFromTheExtStoreWithSuffixHttpsCheckAndRotation() {
		UrlConfig.Builder b = UrlConfig.builder("https://h/");
		b.hostKey = "u_host";
		b.fallbackKey = "u_suffix";
		b.fallbackHost = "v1/";
		b.overrideUrl = "u_over";
		b.requireHttps = true;
		UrlConfig c = b.build();
		assertEquals(Arrays.asList("https://h/v1/"), c.getUrls());
		// A comma-separated host value gives one URL per host, each joined with the u_suffix
		// value; the config built above sees values set after build.
		TestSdk.setExt("u_host", "https://a/,https://b/");
		TestSdk.setExt("u_suffix", "v2/");
		assertEquals(Arrays.asList("https://a/v2/", "https://b/v2/"), c.getUrls());
		TestSdk.setExt("u_over", "https://o/");
		assertEquals("https://o/", c.toString());
		TestSdk.setExt("u_over", "https://o/, https://p/");
		// Two override URLs, or an http one while requireHttps is set, make getUrls throw instead
		// of returning a list.
		assertThrows(IllegalStateException.class, c::getUrls);
		TestSdk.setExt("u_over", "http://o/");
		assertThrows(IllegalStateException.class, c::getUrls);
		b = c.toBuilder();
		b.requireHttps = false;
		assertEquals(Arrays.asList("http://o/"), b.build().getUrls());
		// A provider wins over the stored override.
		b.provider = () -> "http://given/";
		assertEquals(Arrays.asList("http://given/"), b.build().getUrls());
		RotatingIndex r = new RotatingIndex(c);
		List<String> urls = Arrays.asList("a/", "b/", "c/");
		// Index 2 picks "c/" and appends "x"; after advance(3) from the last URL the pick wraps to
		// the first.
		r.index = 2;
		assertEquals("c/x", r.pick(urls, "x"));
		r.advance(3);
		assertEquals("a/x", r.pick(urls, "x"));
		// Indexes outside a list of two still give one of its two URLs; which one is not checked.
		for (int i : new int[] {-1, 2}) {
			r.index = i;
			assertTrue(r.pick(urls.subList(0, 2), "x").matches("[ab]/x"));
		}
	}

	static void measure(AutoSizeTextView v, String text, int height) {
		v.setText(text);
		v.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // lays text out in lines of real widths
	public void autoSizeShrinksOnlyTextThatDoesNotFit() {
		AutoSizeTextView v = new AutoSizeTextView(AppContext.context);
		v.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
		v.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
		measure(v, "fits", 100);
		assertEquals(40, v.getTextSize(), 0);
		// At 40 px this text cannot fit 30 px of height, so the size drops, but not below
		// DensityUtil.scale(8).
		measure(v, "does not fit", 30);
		float small = v.getTextSize();
		assertTrue(small + "", small < 40 && small >= DensityUtil.scale(8));
		measure(v, "fits", 100);
		assertEquals(40, v.getTextSize(), 0);
		// A new preferred size or line limit counts at the next measure, with width and text unchanged.
		v.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
		measure(v, "fits", 100);
		assertEquals(20, v.getTextSize(), 0);
		// Allowing nine lines must let the eighty words fit at a larger size than the view's own
		// line limit did.
		String words = String.join(" ", Collections.nCopies(80, "word"));
		measure(v, words, 1000);
		float oneLine = v.getTextSize();
		v.setMaxLines(9);
		measure(v, words, 1000);
		assertTrue(oneLine + " " + v.getTextSize(), oneLine < v.getTextSize());
	}
}
