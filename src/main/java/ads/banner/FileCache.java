/*
 * Keeps a local copy of a file whose download URL comes from remote config under a key, and
 * records the last fetched URL in preferences under the same key. refresh compares the configured
 * URL with the recorded one. It deletes the file and the record when no URL is configured, and
 * otherwise downloads the file and stores it through writeFile. readFile returns the stored bytes,
 * and both file methods are synchronized on the instance.
 */
package ads.banner;

import app.core.HttpFetcher;
import app.core.IoUtils;
import app.core.SdkPrefs;
import app.res.context.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileCache {

	public final AtomicBoolean running = new AtomicBoolean(false);
	public final String fileName;
	public final String key;
	public final String query;
	public final String defaultValue;

	public FileCache(String fileName, String key, String query) {
		this.fileName = fileName;
		this.key = key;
		this.query = query;
		this.defaultValue = null;
	}

	public final void refresh() {
		// Only one refresh runs at a time: if the flag is already set, the body is skipped and the
		// call returns. The loop repeats only when the configured URL changed during a download.
		while (running.compareAndSet(false, true)) {
			String url = RemoteConfig.getString(key, null);
			if (url != null && defaultValue != null)
				url = defaultValue;

			String haveUrl = SdkPrefs.INSTANCE.getIntPrefs().getString(key, null);
			File f = new File(AppContext.getContext().getFilesDir(), fileName);

			if (url == null) {
				if (haveUrl != null)
					SdkPrefs.INSTANCE.getIntPrefs().edit().remove(key).apply();
				if (f.exists()) {
					boolean ok = f.delete();
					if (!ok) {
						AppContext.logWarning("Couldn't delete file");
					}
				}
			} else if (!url.equals(haveUrl) || !f.isFile()) {
				StringBuilder sb = new StringBuilder(url);
				// The query is joined with & when the URL already has one, so a.com/x?a=1 plus q=2
				// gives a.com/x?a=1&q=2; otherwise it is joined with ?.
				if (query != null) sb.append(url.contains("?") ? '&':'?').append(query);
				String uri = sb.toString();
				byte[] bs = null;
				try {
					HttpFetcher client = HttpFetcher.getInstance();
					HttpFetcher.Response response;
					try {
						response = client.fetch(uri, null, false);
					} catch (IOException e) {
						HttpFetcher.describeRequest(uri, null, false);
						throw e;
					}
					bs = response.body;
				} catch (IOException e) {
					// a failed download leaves bs null, which removes the cached file
				}

				String latest = RemoteConfig.getString(key, null);
				if (latest != null && defaultValue != null) latest = defaultValue;
				// the configured URL changed during the download: start over
				if (!url.equals(latest)) {
					running.set(false);
					continue;
				}
				// After a failed download writeFile deletes the file but the URL is still
				// recorded, so a later refresh retries only because the file is missing.
				writeFile(f, bs);
				SdkPrefs.INSTANCE.getIntPrefs().edit().putString(key, url).apply();
			}
			running.set(false);
			break;
		}
	}

	public final synchronized byte[] readFile() {
		byte[] bs = null;
		File f = new File(AppContext.getContext().getFilesDir(), fileName);
		if (f.isFile()) {
			// One read call must fill the whole buffer; a short read counts as a failure and the
			// method returns null.
			int sz = (int) f.length();
			bs = new byte[sz];
			FileInputStream fis = null;

			try {
				fis = new FileInputStream(f);
				int r = fis.read(bs);
				if (r != sz)
					throw new IOException();
			} catch (IOException e) {
				bs = null;
				AppContext.logError("reading LocalUS", e);
			}

			IoUtils.closeQuietly(fis);
		}

		return bs;
	}

	public final synchronized void writeFile(File file, byte[] bs) {
		// Null, from a failed download, or more than 10 MiB removes any existing file instead of
		// writing.
		boolean tooBig = bs == null || bs.length > 10 * 1024 * 1024;
		if (tooBig) {
			if (file.exists()) {
				boolean ok = file.delete();
				if (!ok) {
					AppContext.logWarning("Couldn't delete file");
				}
			}
			return;
		}

		File d = file.getParentFile();
		if (!d.isDirectory() && !d.mkdirs()) {
			AppContext.logWarning("Couldn't create directory");
			return;
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			fos.write(bs);
		} catch (IOException e) {
			AppContext.logError("writing localUS", e);
			// A partly written file is removed, so it is neither served nor kept as fetched.
			file.delete();
		}
		IoUtils.closeQuietly(fos);
	}
}
