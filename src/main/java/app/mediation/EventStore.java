/*
 * Tracks one StatRecord per ad request through the states created, loaded, shown and finished.
 * Shown and finished records are persisted as JSON in the "ab_mediation_evs" preferences file and
 * uploaded to the "stat" endpoint in batches of up to 32. getInstance creates the store once and
 * loads the saved records, which also triggers a first flush. Callers get an id from createRecord
 * and pass it to the other update methods. Each of those changes the protobuf through the record's
 * builder and calls saveRecord, which persists the record and starts a flush when it finishes. The
 * uploading and pendingReload flags stop a second upload from starting while one runs, and replay
 * a flush requested meanwhile.
 */
package app.mediation;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import app.ads.AdConfig;
import app.ads.api.ApiException;
import app.ads.backend.ApiClient;
import app.core.BackgroundTask;
import app.ads.proto.AdList;
import app.ads.proto.EventStatus;
import app.ads.proto.StatBatch;
import app.ads.proto.StatEvent;
import app.ads.proto.StatRecord;
import ads.sdk.proto.AdFormat;
import ads.sdk.proto.AdRequest;
import app.res.context.AppContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps ad lifecycle records in shared preferences and uploads them in batches.
 */
public class EventStore {
	/**
	 * Lazily creates the single store under the class lock and loads the persisted records before
	 * returning it.
	 */
	public static synchronized EventStore getInstance() {
		if (instance == null) {
			(instance = new EventStore()).load();
		}
		return instance;
	}

	public final List records = new ArrayList<>();
	public final SharedPreferences prefs = AppContext.getContext().getSharedPreferences("ab_mediation_evs", Context.MODE_PRIVATE);
	public final ApiClient client = ApiClient.getInstance();

	/**
	 * Returns null when no request can be built for the pair; otherwise it returns the new
	 * record's id, which later calls use to find the record.
	 */
	public final synchronized String createRecord(AdConfig config, AdFormat format) {
		AdRequest request = AdapterFactory.buildRequest(config, format);
		if (request == null) {
			return null;
		}

		// keep at most 256 records, dropping the oldest one
		if (records.size() == 256) {
			prefs.edit().remove(((EventRecord) records.remove(0)).id).apply();
		}

		EventRecord record = EventRecord.create(request);
		records.add(record);
		saveRecord(record);
		return record.id;
	}

	public final synchronized void markLoaded(String recordId) {
		EventRecord record = findRecord(recordId);
		if (record == null)
			return;

		// Measures the time since creation, e.g. a record created at 1 000 and marked at 3 500
		// gets loadMillis 2 500. Bit 4 of presentFields is set for the field. The state becomes
		// SHOWN, which makes saveRecord persist the record.
		int loadMillis = (int) (System.currentTimeMillis() - record.builder.getCreatedAt());
		record.builder.copyOnWrite();
		StatRecord proto = (StatRecord) record.builder.instance;
		proto.presentFields |= 4;
		proto.loadMillis = loadMillis;
		record.state = State.SHOWN;
		saveRecord(record);
	}

	public final synchronized void recordFillTime(String recordId) {
		EventRecord record = findRecord(recordId);
		if (record == null)
			return;

		// Starts from createdAt plus loadMillis: with createdAt 1 000 and loadMillis 2 500, a call
		// at 4 000 gives fillMillis 500.
		long timeRequestSent = record.builder.getCreatedAt() + ((StatRecord) record.builder.instance).loadMillis;
		int fillMillis = (int) (System.currentTimeMillis() - timeRequestSent);
		record.builder.copyOnWrite();
		StatRecord proto = (StatRecord) record.builder.instance;
		proto.presentFields |= 0x10;
		proto.fillMillis = fillMillis;
		saveRecord(record);
	}

	public final synchronized void markCompleted(String recordId) {
		EventRecord record = findRecord(recordId);
		if (record == null)
			return;

		long timeRequestSent = record.builder.getCreatedAt() + ((StatRecord) record.builder.instance).loadMillis;
		// Uses the same start point as recordFillTime, truncated to whole seconds, so a gap of 12
		// 900 ms becomes 12. Moving to FINISHED makes saveRecord start an upload.
		int completeSeconds = (int) ((System.currentTimeMillis() - timeRequestSent) / 1000L);
		record.builder.copyOnWrite();
		StatRecord proto = (StatRecord) record.builder.instance;
		proto.presentFields |= 8;
		proto.completeSeconds = completeSeconds;
		record.state = State.FINISHED;
		saveRecord(record);
	}

	/**
	 * Adds an error event but keeps the state, so the record is persisted or uploaded only if it
	 * is already shown or finished.
	 */
	public final synchronized void recordError(String recordId, ByteString eventCase, ErrorMapping errorMapping) {
		EventRecord record = findRecord(recordId);
		if (record == null) {
			return;
		}

		record.addEvent(eventCase, errorMapping.adapterCode);
		saveRecord(record);
	}

	/**
	 * Unlike recordError, this also finishes the record, so the save triggers a flush.
	 */
	public final synchronized void failWith(String recordId, ByteString eventCase, ErrorMapping errorMapping) {
		EventRecord record = findRecord(recordId);
		if (record == null) {
			return;
		}

		record.addEvent(eventCase, errorMapping.adapterCode);
		record.state = State.FINISHED;
		saveRecord(record);
	}

	public final synchronized void setDetails(String recordId, String details) {
		EventRecord record = findRecord(recordId);
		if (record == null) {
			return;
		}

		record.builder.copyOnWrite();
		StatRecord.setDetails((StatRecord) record.builder.instance, details);
		saveRecord(record);
	}

	/**
	 * LOADED records stay in memory only; if one remains LOADED for over two days, isExpired drops
	 * it.
	 */
	public final synchronized void markReady(String recordId, ByteString eventCase) {
		EventRecord record = findRecord(recordId);
		if (record == null)
			return;

		record.state = State.LOADED;
		record.addEvent(eventCase, EventStatus.LOADED);
		saveRecord(record);
	}

	public final synchronized void markShown(String recordId, ByteString eventCase) {
		EventRecord record = findRecord(recordId);
		if (record == null)
			return;

		record.addEvent(eventCase, EventStatus.SHOWN);
		saveRecord(record);
	}

	public final synchronized void markTimedOut(String recordId, ByteString eventCase) {
		EventRecord record = findRecord(recordId);
		if (record == null)
			return;

		record.addEvent(eventCase, EventStatus.TIMEOUT);
		saveRecord(record);
	}

	/**
	 * Finishing without an event still persists the record and starts a flush.
	 */
	public final synchronized void markDismissed(String recordId) {
		EventRecord record = findRecord(recordId);
		if (record == null) {
			return;
		}

		record.state = State.FINISHED;
		saveRecord(record);
	}

	/**
	 * Wraps a mutable StatRecord builder with the id used as its preferences key and an in-memory
	 * state; records sort by createdAt.
	 */
	public static final class EventRecord implements Comparable {
		/**
		 * Shared random source for id suffixes; two records created in the same millisecond differ
		 * only by this suffix.
		 */
		public static Random random = new Random();

		public static EventRecord create(AdRequest request) {
			long now = System.currentTimeMillis();
			StatRecord.Builder builder = StatRecord.DEFAULT_INSTANCE.toBuilder();
			builder.copyOnWrite();
			StatRecord.setRequest((StatRecord) builder.instance, request);
			builder.copyOnWrite();
			StatRecord proto = (StatRecord) builder.instance;
			proto.presentFields |= 2;
			proto.createdAt = now;

			// the id is the creation time followed by a random int in hex
			String id = now + "_" + Integer.toHexString(random.nextInt());
			return new EventRecord(builder, id);
		}

		@SuppressWarnings("ConstantConditions")
		public static EventRecord fromJson(String key, String json) {
			try {
				JSONObject object = new JSONObject(json);
				StatRecord.Builder builder = StatRecord.DEFAULT_INSTANCE.toBuilder();
				builder.mergeFrom(Base64.decode(object.getString("proto"), Base64.DEFAULT));
				EventRecord record = new EventRecord(builder, key);
				// The state is stored zero-based, so a stored 0 maps back to CREATED and a stored
				// 3 to FINISHED.
				record.state = State.VALUES[object.getInt("state")];
				return record;
			} catch (JSONException | InvalidProtocolBufferException e) {
				// Malformed JSON or protobuf bytes give null, which load treats as an entry to
				// delete.
				return null;
			}
		}

		public final StatRecord.Builder builder;
		public final String id;
		public int state = State.CREATED;

		public EventRecord(StatRecord.Builder builder, String id) {
			this.builder = builder;
			this.id = id;
		}

		public final long ageMillis() {
			long now = System.currentTimeMillis();
			long age = now - builder.getCreatedAt();
			// A createdAt in the future, e.g. after the clock moved back, is reset to now and
			// reported as age 0, so the age restarts from zero instead of going negative.
			if (age < 0) {
				builder.copyOnWrite();
				StatRecord proto = (StatRecord) builder.instance;
				proto.presentFields |= 2;
				proto.createdAt = now;
				return 0;
			}

			return age;
		}

		public final boolean isExpired() {
			// Only CREATED records older than an hour and LOADED records older than two days
			// expire. SHOWN and FINISHED records leave the list only through upload or the
			// 256-record cap.
			return (state == State.CREATED && ageMillis() > TimeUnit.HOURS.toMillis(1)) ||
				(state == State.LOADED && ageMillis() > TimeUnit.DAYS.toMillis(2));
		}

		public final void addEvent(ByteString eventCase, EventStatus statusCode) {
			StatEvent.Builder eventBuilder = StatEvent.DEFAULT_INSTANCE.toBuilder();
			eventBuilder.copyOnWrite();
			StatEvent.setEventCase((StatEvent) eventBuilder.instance, eventCase);
			eventBuilder.copyOnWrite();
			StatEvent.setStatus((StatEvent) eventBuilder.instance, statusCode);
			builder.copyOnWrite();
			StatRecord proto = (StatRecord) builder.instance;
			// copyOnWrite gave this record its own event list
			proto.events.add((StatEvent) eventBuilder.build());
		}

		@Override
		public final int compareTo(Object other) {
			// Compares by the sign of the long difference rather than casting it to int, which
			// could overflow for timestamps far apart.
			long diff = this.builder.getCreatedAt() - ((EventRecord)other).builder.getCreatedAt();
			if (diff < 0)
				return -1;
			else if (diff > 0)
				return 1;
			else
				return 0;
		}
	}

	/**
	 * Integer state constants 1 to 4; VALUES maps the zero-based stored index back to them.
	 */
	public static final class State {
		public static final int
			CREATED = 1,
			LOADED = 2,
			SHOWN = 3,
			FINISHED = 4;

		public static final int[] VALUES = new int[] {
			CREATED, LOADED, SHOWN, FINISHED
		};

		protected State() {
		}
	}

	public final void saveRecord(EventRecord record) {
		// only shown and finished records are persisted
		if (record.state == State.SHOWN || record.state == State.FINISHED) {
			String jsonContent = null;
			try {
				JSONObject object = new JSONObject();
				object.put("proto", Base64.encodeToString(record.builder.build().toByteArray(), Base64.DEFAULT));
				// Written zero-based: FINISHED (4) is stored as 3, which fromJson reads back as an
				// index into VALUES.
				object.put("state", record.state - 1);
				jsonContent = object.toString();
			} catch (JSONException ignored) {
			}

			// store the record under its id
			if (jsonContent != null) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(record.id, jsonContent);
				editor.apply();
			}
		}

		// Every finish starts a flush, even when the JSON write above produced nothing.
		if (record.state == State.FINISHED) {
			flushStats();
		}
	}

	public static final class PendingStat {
		public final StatRecord proto;
		public final String id;

		public PendingStat(StatRecord proto, String id) {
			this.proto = proto;
			this.id = id;
		}
	}

	public boolean uploading;
	public boolean pendingReload;

	public final void flushStats() {
		// While an upload runs, the request is only remembered; removeUploaded replays it after
		// the upload ends.
		if (uploading) {
			pendingReload = true;
			return;
		}

		// prepare batch
		final List pending = new ArrayList<>();
		for (EventRecord r: (List<EventRecord>) records) {
			// FINISHED records always go, and CREATED or LOADED records never do. SHOWN records go
			// only once older than one hour for interstitials, which is also the fallback for an
			// unknown format number, or four hours for other formats. For example, a
			// non-interstitial shown two hours ago is kept.
			if (r.state != State.FINISHED) {
				if (r.state != State.SHOWN)
					continue;

				long age = r.ageMillis();
				AdFormat format = AdFormat.forNumber(((StatRecord) r.builder.instance).getRequest().format);
				if (format == null)
					format = AdFormat.INTERSTITIAL;
				if (age <= TimeUnit.HOURS.toMillis(format == AdFormat.INTERSTITIAL ? 1 : 4))
					continue;
			}
			pending.add(new PendingStat((StatRecord) r.builder.build(), r.id));
		}

		if (!pending.isEmpty()) {
			uploading = true;
			new BackgroundTask() {
				@Override
				public final Object doInBackground() {
					Set removeList = new HashSet<>();
					while (pending.size() > 0) {
						StatBatch.Builder builder = StatBatch.DEFAULT_INSTANCE.toBuilder();

						// Pending records are drained 32 at a time, so 70 records go out as 32, 32
						// and 6. A failed batch is left out of the returned ids, so those records
						// stay stored and go out in a later flush.
						int batchSize = Math.min(pending.size(), 32);
						List uploadedIds = new ArrayList<>();
						for (int i = 0; i < batchSize; ++i) {
							PendingStat next = (PendingStat) pending.remove(0);
							builder.copyOnWrite();
							StatBatch.addRecord((StatBatch) builder.instance, next.proto);

							uploadedIds.add(next.id);
						}

						try {
							byte[] response = client.send(builder.build(), "stat");

							// A reply that fails to parse throws an IOException subtype, so that
							// batch is treated as failed too.
							if (response != null)
								AdList.parseFrom(response);

							// the batch counts as uploaded once the request did not throw
							removeList.addAll(uploadedIds);
						} catch (IOException | ApiException ignored) {
						}
					}
					return removeList;
				}

				@Override
				public final void onPostExecute(Object uploadedIds) {
					// Delivers the uploaded ids to removeUploaded, which also clears the uploading
					// flag.
					removeUploaded((Set) uploadedIds);
				}
			}.execute(new Void[0]);
		}
	}

	/**
	 * Resets uploading first so the replayed flush at the end can start. It then deletes the
	 * stored copies of uploaded ids and prunes both uploaded and expired records from memory.
	 */
	public final synchronized void removeUploaded(Set uploadedIds) {
		uploading = false;

		SharedPreferences.Editor editor = prefs.edit();
		for (String recordId: (Set<String>) uploadedIds) {
			editor.remove(recordId);
		}
		editor.apply();

		Iterator i = records.iterator();
		while (i.hasNext()) {
			EventRecord record = (EventRecord) i.next();
			if (record.isExpired() || uploadedIds.contains(record.id))
				i.remove();
		}

		if (pendingReload) {
			pendingReload = false;
			flushStats();
		}
	}
	/**
	 * Deletes stored entries that fail to parse or have expired, and sorts the rest oldest first.
	 * It then trims the list to the 256 newest, removing the dropped ones in the same editor
	 * before applying it.
	 */
	public final synchronized void load() {
		SharedPreferences.Editor editor = prefs.edit();
		for (Map.Entry e : prefs.getAll().entrySet()) {
			EventRecord parsedRecord = EventRecord.fromJson((String) e.getKey(), (String)e.getValue());

			if (parsedRecord == null || parsedRecord.isExpired()) {
				editor.remove((String) e.getKey());
			} else {
				records.add(parsedRecord);
			}
		}
		Collections.sort(records);

		// check storage limits
		if (records.size() > 256) {
			// The overflow is subList(0, size - 256), the oldest records; with 300 records, the
			// first 44 are removed.
			for (EventRecord extraRecord: (List<EventRecord>) records.subList(0, records.size() - 256)) {
				editor.remove(extraRecord.id);
			}
			records.subList(0, records.size() - 256).clear();
		}

		editor.apply();

		// Uploads anything finished, or shown long enough ago, that is left over from earlier
		// runs.
		flushStats();
	}

	/**
	 * Scans newest first. An unknown, evicted or already-uploaded id gives null, and each caller
	 * then returns without change.
	 */
	public final EventRecord findRecord(String recordId) {
		for (int i = records.size() - 1; i >= 0; --i) {
			if (((EventRecord) records.get(i)).id.equals(recordId)) {
				return (EventRecord) records.get(i);
			}
		}

		return null;
	}

	/**
	 * Assigned by getInstance together with the load that follows it.
	 */
	public static EventStore instance;
}
