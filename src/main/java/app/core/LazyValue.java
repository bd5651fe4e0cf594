package app.core;

/**
 * Lazily initialized value. The value will be initialized only when it's used
 * the first time after creating this object. The provider will guarantee to be
 * called at most once as long as Provider.get always returns a non-null value.
 */
public final class LazyValue implements Provider {
	
	public final Provider valueProvider;
	public volatile boolean hasBeenChecked = false;
	public volatile Object value;

	/**
	 * @param valueProvider
	 *            Will be called the first time get is called on this
	 *            object. The return value from the Provider will be used as the
	 *            initialized value.
	 */
	public LazyValue(Provider valueProvider) {
		this.valueProvider = valueProvider;
	}

	@Override
	public final Object get() {
		Object current = this.value;
		// The fast path reads the volatile field once, without locking.
		if (current == null) {
			synchronized (this) {
				// Re-read under the lock so a racing thread reuses the stored value instead of
				// calling the provider again.
				current = this.value;
				if (current == null) {
					// A null result is not stored, so the provider runs again on the next get.
					current = this.valueProvider.get();
					this.value = current;
					this.hasBeenChecked = true;
				}
			}
		}
		return current;
	}
}
