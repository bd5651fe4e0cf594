/*
 * Runs banner mediation for one slot. It fetches the ad list, then takes one mediated ad at a time
 * from a WeightedPicker, creates its adapter, and waits for a callback or a timeout before trying
 * the next. BannerAdapterCallback, the per-load timeout task and BannerNoFillTask all reenter
 * through loadBanner or onLoadFailed, sharing currentBanner, adapters and each holder's state.
 * Once a banner loads, currentBanner blocks further loads and restartTask runs after the refresh
 * interval; an empty picker leads to a no-fill report, delayed while timed-out loads may still
 * finish.
 */
package app.mediation;

import android.content.Context;
import android.util.Log;
import android.view.View;

import app.ads.AdConfig;
import ads.banner.RemoteConfig;
import app.core.ResultCallback;
import app.core.UiThread;
import app.ads.model.MediatedAd;
import app.ads.proto.AdList;
import ads.sdk.proto.AdFormat;

import java.util.ArrayList;
import java.util.List;

/** Loads mediated banners from the configured ad networks, one network at a time. */
public class BannerController {
  /**
   * Int constants for BannerHolder.state. A holder starts LOADING, becomes TIMED_OUT when its
   * timeout fires, LOADED on success, or DESTROYED.
   */
  public static final class BannerState {
    /** We are waiting for the adapter to load the ad */
    public static final int LOADING = 1;
    /** The adapter timed out loading the ad. */
    public static final int TIMED_OUT = 2;
    /** The ad has been loaded. */
    public static final int LOADED = 3;
    /** The adapter has been destroyed */
    public static final int DESTROYED = 4;

    protected BannerState() {}
  }

  /** Internal wrapper for an adapter. */
  public static final class BannerHolder {
    public final AdapterFactory.BannerAdapterWrapper wrapper;
    /**
     * Starts as LOADING because a holder is created only just before its adapter's load call.
     */
    public int state = BannerState.LOADING;

    private BannerHolder(final AdapterFactory.BannerAdapterWrapper wrapper) {
      this.wrapper = wrapper;
    }

    /**
     * Destroys the adapter whatever its state and marks it DESTROYED, so later callbacks for this
     * holder are ignored.
     */
    public static void destroy(final BannerHolder holder) {
      holder.wrapper.destroy();
      holder.state = BannerState.DESTROYED;
    }
  }

  public final Context context;
  public final AdConfig config;
  public final String slotId;
  public final BannerListener listener;
  /**
   * pick() returning null is what loadBanner treats as all candidates used up.
   */
  public final WeightedPicker requestQueue = new WeightedPicker();
  public final List<BannerHolder> adapters = new ArrayList<BannerHolder>();

  /**
   * Non-null once a banner loaded; loadBanner then returns at once and BannerNoFillTask skips its
   * report.
   */
  public AdapterFactory.BannerAdapterWrapper currentBanner;
  public final long loadTimeoutMs;
  public final long refreshIntervalMs;
  public boolean destroyed;
  /**
   * Keeps at most one delayed no-fill task pending; this class never resets it.
   */
  public boolean retryScheduled;
  /**
   * Passed to getAdUnitId; not changed in this class, so banners use the live ad unit id.
   */
  public boolean useDefaultId = true;

  /** Stops and restarts the banner mediation, unless this controller is destroyed. */
  public final Runnable restartTask = new Runnable() {
    @Override
    public void run() {
      if (!destroyed) {
        listener.restart();
      }
    }
  };

  public BannerController(final Context context, final AdConfig config, final String slotId,
      final BannerListener listener) {
    this.context = context;
    this.config = config;
    this.slotId = slotId;
    this.listener = listener;
    // Read once per controller from remote config, with defaults of 5000 ms for the load timeout
    // and 60000 ms for the refresh interval.
    final RemoteConfig rc = RemoteConfig.Holder.INSTANCE;
    loadTimeoutMs = rc.getLong("medbaloti", 5000L);
    refreshIntervalMs = rc.getLong("medbarefti", 60000L);
  }

  public final void destroyAdapters() {
    for (BannerHolder holder : adapters) {
      // Only LOADING or TIMED_OUT holders own an unfinished attempt. A LOADED holder is kept as
      // the shown banner, and DESTROYED ones were already released.
      if (holder.state != BannerState.LOADING && holder.state != BannerState.TIMED_OUT) {
        continue;
      }
      holder.wrapper.destroy();
      holder.state = BannerState.DESTROYED;
    }
    // After clearing, a callback from a destroyed holder finds DESTROYED and does nothing.
    adapters.clear();
  }

  public final void onLoadFailed(final MediatedAd m, final ErrorMapping errorCode) {
    Log.println(Log.DEBUG, "AppBrain",
        "Failed to load mediated banner from " + m.getNetwork() + ": " + errorCode);
    EventStore.getInstance().recordError(slotId, m.mediationId, errorCode);
    // Each failure moves straight on to the next network.
    loadBanner();
  }

  public final void loadBanner() {
    // Only one banner per cycle; a new cycle starts through restartTask.
    if (currentBanner != null) {
      return;
    }
    // Only one network loads at a time; a TIMED_OUT holder does not block the next pick.
    for (BannerHolder holder : adapters) {
      if (holder.state == BannerState.LOADING) {
        return;
      }
    }
    final MediatedAd m = requestQueue.pick();
    if (m == null) {
      boolean anyTimedOut = false;
      for (BannerHolder holder : adapters) {
        if (holder.state == BannerState.TIMED_OUT) {
          anyTimedOut = true;
          break;
        }
      }
      if (anyTimedOut) {
        // A timed-out banner may still load, so wait before reporting that nothing was found.
        if (!retryScheduled) {
          retryScheduled = true;
          final long retryInterval =
              RemoteConfig.Holder.INSTANCE.getLong("medbawati", 5000L);
          UiThread.mainHandler.postDelayed(new BannerNoFillTask(this), retryInterval);
        }
      } else {
        // No candidates left and nothing timed out, so no fill is reported with a null view.
        EventStore.getInstance().markDismissed(slotId);
        listener.onView(null);
      }
      return;
    }
    Log.println(Log.DEBUG, "AppBrain", "Loading mediated banner from " + m.getNetwork());
    final AdapterFactory.BannerAdapterWrapper adapter = AdapterFactory.createBannerAdapter(m);
    if (adapter == null) {
      // A missing adapter counts as a failure and, through onLoadFailed, goes on to the next ad.
      onLoadFailed(m, ErrorMapping.ADAPTER_NOT_FOUND);
      return;
    }
    final String adUnitId = AdapterFactory.getAdUnitId(m, useDefaultId);
    final BannerHolder holder = new BannerHolder(adapter);
    // Added before the load call so that a callback arriving during loadBanner finds the holder
    // tracked and LOADING.
    adapters.add(holder);
    boolean success = false;
    try {
      success = adapter.adapter.loadBanner(context, adUnitId,
          new BannerAdapterCallback(this, holder, m));
    } catch (Throwable t) {
      Log.println(Log.INFO, "AppBrain", "Error creating banner: " + adapter.network + ", "
          + t);
    }
    // A false return or a thrown error destroys the holder and reports ERROR; only a started load
    // gets a timeout.
    if (success) {
      final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
          // If a callback came first the state is no longer LOADING and this does nothing.
          // Example: with 5000 ms and no callback, the holder becomes TIMED_OUT and the next
          // network starts, yet a load arriving at 6000 ms is still accepted by
          // BannerAdapterCallback.
          if (holder.state == BannerState.LOADING) {
            holder.state = BannerState.TIMED_OUT;
            onLoadFailed(m, ErrorMapping.TIMEOUT);
          }
        }
      };
      UiThread.mainHandler.postDelayed(timeoutTask, loadTimeoutMs);
    } else {
      BannerHolder.destroy(holder);
      onLoadFailed(m, ErrorMapping.ERROR);
    }
  }

  /**
   * Creates the tracking record and controller and fetches the banner ad list asynchronously, so
   * the controller is returned before any ad is known.
   */
  public static BannerController create(final Context context, final AdConfig adConfig,
      final BannerListener bannerListener) {
    final String slotId =
        EventStore.getInstance().createRecord(adConfig, AdFormat.BANNER);
    final BannerController result = new BannerController(context, adConfig, slotId, bannerListener);

    // The shared config cache is created on first use.
    if (ConfigCache.instance == null) {
      ConfigCache.instance = new ConfigCache();
    }
    ConfigCache.instance.fetchConfig(result.config, AdFormat.BANNER,
        new ResultCallback<AdList>() {
      @Override
      public void onResult(final AdList ads) {
        // A result arriving after the controller was destroyed is dropped.
        if (result.destroyed) {
          return;
        }
        if (ads == null || ads.getAdapterCount() == 0) {
          // No mediated ads: stop the mediation and present the banner's own content.
          result.listener.showOwnBanner();
          return;
        }
        // The picker must be filled before loadBanner, which otherwise finds no candidate and
        // reports no fill.
        EventStore.getInstance().markReady(result.slotId, ads.requestId);
        result.requestQueue.load(ads);
        result.loadBanner();
      }
    });
    return result;
  }

  /** Receives the result of the banner mediation. */
  public interface BannerListener {
    /** The loaded banner, or null when no network had one. */
    void onView(View view);

    /** Stops the mediation and starts it again. */
    void restart();

    /** Shows the banner's own content in place of mediated ads. */
    void showOwnBanner();
  }
}
