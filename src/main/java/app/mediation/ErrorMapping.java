package app.mediation;

import app.ads.proto.EventStatus;

/**
 * Error mapping from adapters to event record format
 */
public enum ErrorMapping {
	/**
	 * Each constant carries the event status written to the record when an adapter reports this
	 * outcome.
	 */
	ADAPTER_NOT_FOUND(EventStatus.ADAPTER_NOT_FOUND),
	NO_FILL(EventStatus.NO_FILL),
	ERROR(EventStatus.ERROR),
	TIMEOUT(EventStatus.TIMEOUT);

	public final EventStatus adapterCode;

	private ErrorMapping(EventStatus adapterCode) {
		this.adapterCode = adapterCode;
	}
}
