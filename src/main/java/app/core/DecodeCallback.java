/*
 * Turns a fetched resource's bytes into a Bitmap and hands it back to ImageLoader.onImageLoaded
 * with the URL and hide option captured at construction. A missing resource, missing data or any
 * decode failure is reported as a null bitmap.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;

public final class DecodeCallback implements ResultCallback {

	public DecodeCallback(ImageLoader outer, String url, boolean hideOnFail) {
		this.outer = outer;
		this.url = url;
		this.hideOnFail = hideOnFail;
		// Transitions are always off for loads started through this callback, so onImageLoaded
		// sets the bitmap directly.
		this.useTransition = false;
	}

	@Override
	public final void onResult(Object o) {
		ResourceLoader.FetchResult resource = (ResourceLoader.FetchResult) o;
		Bitmap bitmap = null;
		if (resource != null && resource.data != null) {
			try {
				bitmap =
						BitmapFactory.decodeStream(new ByteArrayInputStream(resource.data));
			} catch (OutOfMemoryError e) {
				// Running out of memory leaves bitmap null, so the load is reported as failed.
				System.gc();
			} catch (Exception e) {
				bitmap = null;
			}
		}
		outer.onImageLoaded(bitmap, url, hideOnFail, useTransition);
	}

	public final boolean hideOnFail;
	public final ImageLoader outer;
	public final String url;
	public final boolean useTransition;
}
