package talrivia;

/**
 * Callbacks run on whichever thread changed the state, and each is invoked on a copy-on-write
 * snapshot, so a listener may remove itself.
 */
public interface TaskListener {
	/**
	 * Fired when start() begins running the task.
	 */
	public void onTaskStarted();
	/**
	 * Fired when the task begins pausing.
	 */
	public void onTaskPausing();
	/**
	 * Fired when the task is paused.
	 */
	public void onTaskPaused();
	/**
	 * Fired when resume() is called on a paused task.
	 */
	public void onTaskResuming();
	/**
	 * Fired when the task is completely resumed.
	 */
	public void onTaskResumed();
	/**
	 * Fired when stop() is called.
	 */
	public void onTaskStopping();
	/**
	 * Fired when the task is completely stopped.
	 */
	public void onTaskStopped();
}
