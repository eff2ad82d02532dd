package talrivia;

/**
 * A TaskListener whose events do nothing, so a subclass overrides only those it needs.
 */
public class TaskAdapter implements TaskListener {
	@Override
	public void onTaskStarted() {}

	/**
	 * Pausing, resuming and stopping come just before paused, resumed and stopped.
	 */
	@Override
	public void onTaskPausing() {}

	@Override
	public void onTaskPaused() {}

	@Override
	public void onTaskResuming() {}

	@Override
	public void onTaskResumed() {}

	@Override
	public void onTaskStopping() {}

	@Override
	public void onTaskStopped() {}
}
