/*
 * Caches ad responses for each combination of format, slot and query, and picks one entry from a
 * cached response by weight. fetch answers at once from an unexpired entry. Otherwise it queues
 * the callback under the key, and only the first caller for that key starts a background request;
 * the result is stored and then handed to every queued callback. entries and pendingCallbacks are
 * plain HashMaps shared across calls, and onPostExecute removes the key's queue, so a later fetch
 * starts a new request. CachedResponse is an inner class because selectIndex reads and writes the
 * cache's lastChosenPackage.
 */
package ads.banner;

import android.os.SystemClock;
import android.text.TextUtils;

import ads.banner.collections.IntList;
import app.core.BackgroundTask;
import app.core.PackageUtils;
import app.core.RandomUtil;
import app.core.ResultCallback;
import ads.sdk.proto.AdFormat;
import ads.sdk.proto.AdRequest;
import ads.sdk.proto.AdResponse;
import app.ads.backend.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdCache {
  /**
   * Shared instance that callers create lazily; nothing in this class assigns it.
   */
  public static AdCache instance;

  public final Map<CacheKey, CacheEntry> entries = new HashMap<>();
  public final Map<CacheKey, List<ResultCallback<CachedResponse>>> pendingCallbacks =
      new HashMap<>();
  /**
   * Slot string of the last entry selectIndex picked. It is shared by every CachedResponse of this
   * cache, so the skip applies across responses.
   */
  public String lastChosenPackage;

  /**
   * Key of both maps. Any field may be null, and equals and hashCode treat two nulls as equal, so
   * (BANNER, null, null) matches another (BANNER, null, null).
   */
  public static final class CacheKey {
    public final AdFormat type;
    public final Integer slot;
    public final String query;

    public CacheKey(AdFormat type, Integer slot, String query) {
      this.type = type;
      this.slot = slot;
      this.query = query;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || CacheKey.class != o.getClass()) {
        return false;
      }

      CacheKey other = (CacheKey) o;

      if (type != other.type) {
        return false;
      }
      if (slot != null ? !slot.equals(other.slot) : other.slot != null) {
        return false;
      }
      return !(query != null ? !query.equals(other.query) : other.query != null);
    }

    @Override
    public int hashCode() {
      int result = type != null ? type.hashCode() : 0;
      result = 31 * result + (slot != null ? slot.hashCode() : 0);
      result = 31 * result + (query != null ? query.hashCode() : 0);
      return result;
    }
  }

  public final class CachedResponse {
    public final AdResponse adResponse;

    public CachedResponse(AdResponse adResponse) {
      this.adResponse = adResponse;
    }

    /**
     * Returns the index of a weighted random entry among the eligible ones, or -1 when none
     * qualifies. It collects the eligible indices, sums their weights, rolls in [0, total), then
     * walks the same list subtracting weights until the roll goes negative.
     */
    public int selectIndex() {
      ArrayList<Integer> indices = new ArrayList<>();
      for (int i = 0; i < adResponse.getCount(); i++) {
        String slot = adResponse.getSlot(i);
        // Skips the slot chosen last time and installed packages that getPackageInfo finds, so the same
        // entry is not picked twice running.
        if (slot.equals(lastChosenPackage) || PackageUtils.getPackageInfo(slot) != null) {
          continue;
        }
        indices.add(i);
      }
      if (indices.isEmpty()) {
        return -1;
      }

      int totalChances = 0;
      for (Integer idx : indices) {
        IntList weights = adResponse.weights;
        weights.checkIndex(idx);
        totalChances += weights.values[idx];
      }
      // Weighted pick: with weights 3 and 1, a roll of 0 to 2 picks the first index and 3 picks
      // the second. With all weights zero there is nothing to roll, and nothing is picked.
      int r = totalChances > 0 ? RandomUtil.randomInt(totalChances) : 0;
      for (Integer idx : indices) {
        IntList weights = adResponse.weights;
        weights.checkIndex(idx);
        r -= weights.values[idx];
        if (r < 0) {
          // Remembered so that the next call, on this response or any other response of the same
          // cache, skips this slot.
          lastChosenPackage = adResponse.getSlot(idx);
          return idx;
        }
      }
      return -1;
    }
  }

  public static final class CacheEntry {
    public final CachedResponse response;
    public final long expiresAt;

    public CacheEntry(CachedResponse response) {
      this.response = response;
      // A failed fetch, stored as a null response, expires after two minutes so a retry comes
      // soon; a real response lives seven minutes. elapsedRealtime is monotonic, so wall-clock
      // changes do not move the deadline.
      long expiresInMs = response == null ? 2 * 60 * 1000L : 7 * 60 * 1000L;
      expiresAt = SystemClock.elapsedRealtime() + expiresInMs;
    }
  }

  public void fetch(AdFormat type, Integer slot, String query, ResultCallback<CachedResponse> callback) {
    final CacheKey key = new CacheKey(type, slot, query);

    CacheEntry entry = entries.get(key);
    // An unexpired entry holding a null response still counts as a hit, so the callback gets null
    // without a new request.
    if (entry != null && entry.expiresAt > SystemClock.elapsedRealtime()) {
      if (callback != null) {
        callback.onResult(entry.response);
      }
      return;
    }

    // Read before the list is created below, so only the first caller for a key starts the request
    // and later callers just join the queue.
    boolean alreadyLoading = pendingCallbacks.containsKey(key);
    List<ResultCallback<CachedResponse>> listeners = pendingCallbacks.get(key);
    if (listeners == null) {
      listeners = new ArrayList<>();
      pendingCallbacks.put(key, listeners);
    }
    // A null callback still creates the queue, which marks the key as loading.
    if (callback != null) {
      listeners.add(callback);
    }

    if (!alreadyLoading) {
      long startTime = SystemClock.elapsedRealtime();

      new BackgroundTask<AdResponse>() {
        @Override
        public AdResponse doInBackground() {
          AdRequest.Builder builder = AdRequest.DEFAULT_INSTANCE.toBuilder();
          // Only fields that have a value are written into the request; absent fields keep the
          // defaults of DEFAULT_INSTANCE.
          if (key.type != null) {
            builder.copyOnWrite();
            AdRequest.setFormat((AdRequest) builder.instance, key.type);
          }
          if (key.slot != null) {
            int id = key.slot;
            builder.copyOnWrite();
            AdRequest request = (AdRequest) builder.instance;
            // Set the id together with its presence bit
            request.bitField |= 0x40;
            request.id = id;
          }
          if (!TextUtils.isEmpty(key.query)) {
            builder.setSlotId(key.query);
          }
          AdResponse response;
          // Any exception from send becomes a null response, which onPostExecute caches as a
          // short-lived failure.
          try {
            response =
                (AdResponse) ApiClient.getInstance().send(
                    builder.build(),
                    "ba",
                    AdResponse.DEFAULT_INSTANCE.getParserForType());
          } catch (Exception e) {
            response = null;
          }
          return response;
        }

        @Override
        public void onPostExecute(AdResponse fetchedResponse) {
          CachedResponse response =
              fetchedResponse == null ? null : new CachedResponse(fetchedResponse);

          // If we got a response, cache it for a while. Otherwise, cache it for a short time. Also,
          // empty responses should not be stored.
          if (response == null || !response.adResponse.isEmpty()) {
            entries.put(key, new CacheEntry(response));
          }

          // Removing the queue ends the loading state for the key. Callbacks run after the entry
          // is stored, so a callback that fetches the same key again gets the stored entry when
          // there is one.
          List<ResultCallback<CachedResponse>> listeners = pendingCallbacks.remove(key);
          for (ResultCallback<CachedResponse> listener : listeners) {
            listener.onResult(response);
          }
        }
      }.execute();
    }
  }
}
