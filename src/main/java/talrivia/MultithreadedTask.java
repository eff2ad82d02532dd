package talrivia;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its subtasks in parallel and forwards pause, resume and stop to each of them.
 */
public abstract class MultithreadedTask extends Task {
	private final List<Task> tasks;

	public MultithreadedTask() {
		tasks = new ArrayList<>();
	}

	/**
	 * Starts every task in the task list on its own thread using startOnNewThread().
	 * Blocks until all threads return.
	 */
	protected final void executeTasks() {
		List<Thread> threads = new ArrayList<>();

		for (Task task : tasks) {
			// All threads are started before any join, so subtasks run concurrently.
			threads.add(task.startOnNewThread());
		}

		try {
			for (Thread thread : threads) {
				thread.join();
			}
		} catch (InterruptedException e) {
			// An interrupt abandons waiting for the remaining threads; they keep running.
			e.printStackTrace();
		}
	}

	@Override
	public void pause() {
		synchronized (STATE_LOCK) {
			requestedState = State.PAUSED;

			if (state == State.RUNNING) {
				dispatchPausing();
				// Subtasks are paused one after another on a helper thread so pause() does not
				// block; PAUSED is set only after all have paused or stopped.
				new Thread(new Runnable() {

					@Override
					public void run() {
						for (Task task : tasks) {
							try {
								task.pauseAndWait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// Under STATE_LOCK, as in Task, so listeners that take it cannot deadlock. A task
						// whose run() returned meanwhile stays STOPPED.
						synchronized (STATE_LOCK) {
							if (state != State.STOPPED) {
								dispatchPaused();
							}
						}
					}
				}).start();
			}
		}
	}

	@Override
	public void resume() {
		synchronized (STATE_LOCK) {
			requestedState = State.RUNNING;

			if (state == State.PAUSED) {
				dispatchResuming();
				new Thread(new Runnable() {

					@Override
					public void run() {
						for (Task task : tasks) {
							try {
								task.resumeAndWait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						synchronized (STATE_LOCK) {
							if (state != State.STOPPED) {
								dispatchResumed();
							}
						}
					}
				}).start();
			}
		}
	}

	@Override
	public void stop() {
		synchronized (STATE_LOCK) {
			requestedState = State.STOPPED;

			if (state != State.NOT_STARTED && state != State.STARTING && state != State.STOPPING && state != State.STOPPED) {
				dispatchStopping();
				// No dispatchStopped here; this task becomes STOPPED only when its own run()
				// returns.
				new Thread(new Runnable() {

					@Override
					public void run() {
						for (Task task : tasks) {
							try {
								task.stopAndWait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

					}

				}).start();
			}
		}
	}

	/**
	 * Returns the list of subtasks itself, not a copy.
	 */
	protected final List<Task> getTasks() {
		return tasks;
	}

	protected void addTask(SubTask task) {
		tasks.add(task);
	}

	@Override
	public long getEstimatedTimeRemaining() {
		setProgress(getCombinedProgress());
		return super.getEstimatedTimeRemaining();
	}

	@Override
	public float getProgress() {
		// Overwrites stored progress with the subtask average on every read.
		setProgress(getCombinedProgress());
		return super.getProgress();
	}

	protected float getCombinedProgress() {
		float totalProgress = 0;
		int taskCount = tasks.size();

		for (int i = 0; i < taskCount; i++) {
			totalProgress += tasks.get(i).getProgress();
		}
		// Plain average; e.g. subtasks at 0.5 and 1.0 give 0.75. With no subtasks this is 0/0,
		// which is NaN.
		return totalProgress / taskCount;
	}

	/**
	 * A task that can be added to this task with addTask().
	 */
	protected abstract class SubTask extends Task {}
}
