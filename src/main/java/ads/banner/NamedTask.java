/*
 * A TaskRunner.Callable that passes its name to the superclass constructor.
 */
package ads.banner;

public final class NamedTask extends TaskRunner.Callable {

	public NamedTask(String taskName) {
		super(taskName);
	}
}
