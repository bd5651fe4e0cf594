package ads.banner;

/** Runs named tasks. */
public final class TaskRunner {

	/** A task known by its name. */
	public static class Callable {
		public final String name;

		/**
		 * The name is all a task carries.
		 */
		public Callable(String name) {
			this.name = name;
		}
	}
}
