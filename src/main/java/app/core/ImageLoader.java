/*
 * Loads images by URL on the UI thread, serving from a soft-reference memory cache when it can and
 * otherwise enqueuing one download per URL through ResourceLoader. display records which URL each
 * view currently wants and collects waiting views and callbacks per URL; DecodeCallback later
 * calls onImageLoaded, which caches the result and delivers it only to views whose latest
 * requested URL still matches. Failed URLs are remembered as a shared 1x1 marker bitmap so later
 * requests fail at once.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Downloads all images asynchronously and displays them in an imageview. They
 * get cached in a memory cache.
 */
public final class ImageLoader {

	/**
	 * Asynchronously loads the given image url and displays it in the given
	 * imageview.
	 */
	public final synchronized void display(ImageView v, String imageUrl, boolean hideOnFail, ResultCallback c) {

		// Checked first so every map access and view change happens on the UI thread.
		if (!UiThread.isOnUiThread()) {
			throw new IllegalStateException("Call imagedownloader on the UI thread only.");
		}
		if (v != null) {
			// Recorded before any early return, so a view reused for a new URL ignores later
			// deliveries for its old one.
			viewUrls.put(v, imageUrl);
		}

		// Null or empty URL: the callback gets null, and the view is neither changed nor hidden.
		if (TextUtils.isEmpty(imageUrl)) {
			if (c != null) {
				c.onResult(null);
			}
			return;
		}

		LruMemoryCache cache = (LruMemoryCache) memoryCache;
		// A cleared soft reference counts as a miss and its key is dropped.
		SoftReference ref = (SoftReference) cache.entries.get(imageUrl);
		Object cached;
		if (ref == null) {
			cached = null;
		} else {
			cached = ref.get();
			if (cached == null) {
				cache.entries.remove(imageUrl);
			}
		}
		Bitmap bm = (Bitmap) cached;
		if (bm != null) {
			// Compared by identity: the shared emptyBitmap marks a URL whose earlier load failed.
			if (bm != emptyBitmap) {
				if (v != null) {
					v.setVisibility(View.VISIBLE);
					v.setImageBitmap(bm);
				}
				if (c != null) {
					c.onResult(bm);
				}
			} else { // special value for failed load
				if (hideOnFail && v != null) {
					v.setVisibility(View.GONE);
				}
				if (c != null) {
					c.onResult(null);
				}
			}
			if (v != null) {
				// Served from cache, so no in-flight delivery for another URL should override this
				// view.
				viewUrls.remove(v);
			}
			return;
		}

		// Callbacks are collected even when the download is already running, so each caller is
		// told of the result.
		if (c != null) {
			// Register callback to new or existing list
			List<ResultCallback> cList = pendingCallbacks.get(imageUrl);
			if (cList == null) {
				cList = new ArrayList<>();
				pendingCallbacks.put(imageUrl, cList);
			}
			cList.add(c);
		}

		List<ImageView> vList = pendingViews.get(imageUrl);
		// An existing view list means a download for this URL is in flight; join it instead of
		// enqueueing another.
		if (vList != null) {
			// Already downloading
			if (v != null) {
				vList.add(v);
			}
			return;
		}

		// Register the view list and enqueue the download
		vList = new ArrayList<>();
		if (v != null) {
			vList.add(v);
		}
		// The list is stored even when empty, since its presence is what marks the download as in
		// flight.
		pendingViews.put(imageUrl, vList);
		downloader.enqueue(imageUrl, new DecodeCallback(this, imageUrl, hideOnFail));
	}

	/**
	 * Defaults hideOnFail to true.
	 */
	public final synchronized void display(ImageView v, String imageUrl, ResultCallback c) {
		display(v, imageUrl, true, c);
	}

	public final synchronized void display(ImageView v, String imageUrl) {
		display(v, imageUrl, true, null);
	}

	/**
	 * Receives a null bitmap when the fetch or decode failed.
	 */
	public final synchronized void onImageLoaded(Bitmap bm, String imageUrl, boolean hideOnFail, boolean displayTransition) {
		if (bm == null) {
			LruMemoryCache cache = (LruMemoryCache) memoryCache;
			if (emptyBitmap == null) {
				cache.entries.put(imageUrl, null);
			} else {
				// Caching the marker makes later display calls for this URL fail without
				// downloading again.
				cache.entries.put(imageUrl, new SoftReference<>(emptyBitmap));
			}
			List<ImageView> vList = pendingViews.get(imageUrl);
			if (vList != null) {
				for (ImageView v : vList) {
					if (v != null) {
						// Views since rebound to another URL are skipped and keep their current
						// state.
						if (imageUrl.equals(viewUrls.get(v))) {
							if (hideOnFail) {
								v.setVisibility(View.GONE);
							}
							viewUrls.remove(v);
						}
					}
				}
			}
			// Each callback's exception is printed and does not stop the remaining callbacks.
			List<ResultCallback> cList = pendingCallbacks.get(imageUrl);
			if (cList != null) {
				for (ResultCallback c : cList) {
					try {
						c.onResult(null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			pendingViews.remove(imageUrl);
			pendingCallbacks.remove(imageUrl);
			return;
		}
		if (maxPixels == 0) {
			// The cache limit is the square of 160 scaled by DensityUtil; if that scales to 320,
			// bitmaps up to 102400 pixels are cached, and larger ones are delivered but not kept.
			maxPixels = DensityUtil.scale(160.0F) * DensityUtil.scale(160.0F);
		}
		// Check whether this bitmap will go into the memory cache
		if (bm.getWidth() * bm.getHeight() <= maxPixels) {
			((LruMemoryCache) memoryCache).entries.put(imageUrl, new SoftReference<>(bm));
		}
		// Removed before delivery, so a later request for the URL, even from a callback below, starts
		// a fresh download.
		List<ImageView> vList = pendingViews.remove(imageUrl);
		if (vList != null) {
			for (ImageView v : vList) {
				if (v != null) {
					if (imageUrl.equals(viewUrls.get(v))) {
						viewUrls.remove(v);
						v.setVisibility(View.VISIBLE);
						if (!displayTransition) {
							v.setImageBitmap(bm);
						} else {
							// One transparent placeholder is shared by all transitions, each
							// fading into the bitmap over 200 ms.
							if (placeholder == null) {
								placeholder = new ColorDrawable(Color.TRANSPARENT);
							}
							TransitionDrawable tdl =
									new TransitionDrawable(new Drawable[] { placeholder, new BitmapDrawable(v
											.getResources(), bm) });
							v.setImageDrawable(tdl);
							tdl.startTransition(200);
						}
					}
				}
			}
		}
		// Removed before the loop, like the view list, and each callback's exception is printed
		// without stopping the others.
		List<ResultCallback> cList = pendingCallbacks.remove(imageUrl);
		if (cList != null) {
			for (ResultCallback c : cList) {
				try {
					c.onResult(bm);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static synchronized ImageLoader getInstance() {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	/**
	 * URL to views waiting on its download; a key present means a download is in flight.
	 */
	public final Map<String, List<ImageView>> pendingViews = new HashMap<>();
	public final Map<String, List<ResultCallback>> pendingCallbacks = new HashMap<>();
	/**
	 * Weak keys, so this map does not keep views reachable; each value is the view's latest
	 * requested URL.
	 */
	public final Map<ImageView, String> viewUrls = new WeakHashMap<>();
	/**
	 * Read as LruMemoryCache throughout, so assigning another Cache type makes the casts fail.
	 */
	public Cache memoryCache = new LruMemoryCache();
	public final ResourceLoader downloader = new ResourceLoader();
	/**
	 * Identity marker for failed URLs; it is never displayed.
	 */
	public final Bitmap emptyBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
	/**
	 * Computed on the first successful load; 0 means not yet computed.
	 */
	public int maxPixels;

	public Drawable placeholder;

	public static ImageLoader instance;

}
