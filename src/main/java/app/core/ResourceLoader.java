package app.core;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A class that fetches resources and handles duplicates */
@SuppressWarnings("WeakerAccess")
public class ResourceLoader {
	
	/**
	 * Maps each key to the list of callbacks waiting on its fetch; the map object is also the lock
	 * for enqueue and delivery.
	 */
	public final Map pending = new HashMap();

    /** Enqueues the given callback for the provided key, and fetches it
	 * in the background if it is not already pending
	 */
	public final void enqueue(String key, ResultCallback callback) {

		synchronized (pending) {
			
			List calls = (List) pending.get(key);

			// A key already present means a fetch is in flight, so the new callback joins its list
			// and no second fetch starts.
			boolean isPending = calls != null;

			if (isPending) {
				
				calls.add(callback);
			} else {
				
				calls = new ArrayList();
				calls.add(callback);
				pending.put(key, calls);
			}
			
			// Started inside the lock, so a delivery cannot remove the key between the list being
			// added and the task starting.
			if (!isPending) new FetchTask(this, key).execute(new Void[]{null});
		}
	}

	/** An immutable record holding the data of a fetch, or null if the fetch failed */
	public static final class FetchResult {

		public final byte[] data;
		
		/**
		 * The error is accepted but not kept; a failed fetch is seen only as null data.
		 */
		public FetchResult(byte[] data, Throwable error) {

			this.data = data;
		}
	}

	/** A task that downloads data asynchronously and sends it to the calls waiting on
	 * it
	 */
	public static final class FetchTask extends BackgroundTask<FetchResult> {
		
		public final ResourceLoader owner;
		public final String key;
		
		@Override
		public final FetchResult doInBackground() {

			FetchResult fetchResult;
			try {
                HttpFetcher fetcher = HttpFetcher.getInstance();
                HttpFetcher.Response loaded;
                try {
                    // An IOException is described through describeRequest and then rethrown, so the
                    // outer catch turns it into a null-data result.
                    loaded = fetcher.fetch(key, null, false);
                } catch (IOException e) {
                    HttpFetcher.describeRequest(key, null, false);
                    throw e;
                }
                // A 404 becomes a null-data result; any other status passes its body through, even
                // when that body is an error page.
                if (loaded.statusCode == HttpURLConnection.HTTP_NOT_FOUND) fetchResult = new FetchResult(null, new IOException("Http 404"));
				else {
					byte[] data = loaded.body;
					fetchResult = new FetchResult(data, null);
				}
			} catch (Throwable e) {
				
				fetchResult = new FetchResult(null, e);
			}
			
			return fetchResult;
		}
		
		@Override
		public final void onPostExecute(FetchResult fetchResult) {

			
			// Callbacks run while the lock is held, so a callback that calls enqueue on the same
			// thread re-enters the lock, and other threads wait until every callback returns.
			synchronized (owner.pending) {

				// Removed before delivery, so an enqueue for this key, even from a callback below,
				// starts a fresh fetch.
				List calls = (List) owner.pending.remove(key);
				
				if (calls != null) {
					
					for (ResultCallback call : (List<ResultCallback>) calls) call.onResult(fetchResult);
				}
			}
		}

		public FetchTask(ResourceLoader owner, String key) {

			this.owner = owner;
			this.key = key;
		}
	}
}
