/*
 * A provider whose value is updated by a separate refresh call.
 */
package app.core;

public interface RefreshableValue extends Provider {

	@Override
	public abstract Object get();

	public abstract void refresh();

}
