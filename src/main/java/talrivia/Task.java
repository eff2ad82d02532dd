package talrivia;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Represents a task that can be run on its own thread and can be paused and
 * stopped. Within run(), the following methods should be called regularly:
 *
 * <ul>
 * <li>tryPause()</li>
 * <li>shouldStop()</li>
 * </ul>
 */
public abstract class Task {
	/**
	 * States advance through dispatch* methods; STOPPED is terminal and start() accepts only
	 * NOT_STARTED or STARTING.
	 */
	public static enum State {
		NOT_STARTED, STARTING, RUNNING, PAUSING, PAUSED, RESUMING, STOPPING, STOPPED
	}

	private final UUID id;
	private final CopyOnWriteArrayList<TaskListener> taskListeners;
	protected volatile State state;
	private float progress;
	private long startTime;
	private long lastPauseTime;
	private long totalPauseTime;
	private long endTime;

	protected final Object LISTENER_LOCK = new Object();
	/**
	 * Holds what callers asked for, separate from state, so a request made mid-transition is
	 * replayed once the transition lands.
	 */
	protected volatile State requestedState;
	protected final Object STATE_LOCK = new Object();

	public Task() {
		id = UUID.randomUUID();
		taskListeners = new CopyOnWriteArrayList<>();
		state = State.NOT_STARTED;
		requestedState = State.NOT_STARTED;
		progress = 0.0f;
	}

	/**
	 * Marks the task as paused, waits while a pause is still requested, then
	 * marks the task as resumed.
	 * @throws InterruptedException
	 */
	private void pauseThread() throws InterruptedException {
		synchronized (STATE_LOCK) {
			dispatchPaused();
			if (requestedState == State.PAUSED) {
				// Single wait with no loop: any notifyAll on STATE_LOCK, including the one from
				// stop() or a dispatch, ends the pause and the task is marked resumed.
				STATE_LOCK.wait();
			}
			dispatchResumed();
		}
	}

	/**
	 * Pauses the task if pause() has been called.<br>
	 * <br>
	 * This function must be called frequently for pause() to work properly.
	 */
	protected void tryPause() {
		// Only the PAUSING state triggers a pause; a pause() made before RUNNING sets only
		// requestedState and is acted on later.
		if (state == State.PAUSING) {
			try {
				pauseThread();
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restores the interrupt flag so run() can see it after the pause is cut short.
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Returns true if stop() has been called. This method is intended for
	 * use within run().<br>
	 * <br>
	 * This function must be called frequently for stop() to work properly.
	 *
	 * @return Returns true if stop() has been called.
	 */
	protected boolean shouldStop() {
		if (requestedState == State.STOPPED) {
			return true;
		}
		return false;
	}

	/**
	 * Runs the task on the current thread.
	 *
	 * @throws RuntimeException
	 *             if the task was already started.
	 */
	public void start() {
		synchronized (STATE_LOCK) {
			if (state == State.NOT_STARTED || state == State.STARTING) {
				dispatchStarted();
			} else {
				throw new RuntimeException("Cannot start a task that was already started! " + this + " State: " + state);
			}
		}

		try {
			run();
		} finally {
			// STOPPED and progress 1.0 are set also when run() throws.
			dispatchStopped();
		}
	}

	/**
	 * Starts this task on a new thread.
	 *
	 * @return The thread the task was started on.
	 */
	public Thread startOnNewThread() {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				start();
			}
		});
		// Sets STARTING before the thread runs so start() on that thread accepts the state.
		dispatchStarting();

		thread.start();
		return thread;
	}

	/**
	 * Starts this task on a new thread and waits until it has started.
	 *
	 * @return The new thread.
	 */
	public Thread startOnNewThreadAndWait() {
		final Object LOCK = new Object();
		addTaskListener(new TaskAdapter() {

			@Override
			public void onTaskStarted() {
				synchronized (LOCK) {
					LOCK.notify();
				}
			}
		});

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				start();
			}
		});
		thread.start();

		synchronized (LOCK) {
			try {
				// Checked under LOCK so a start that already fired onTaskStarted is not waited
				// for; read without STATE_LOCK, which start() holds while it fires that event.
				// The listener added here is never removed.
				if (state == State.NOT_STARTED) {
					LOCK.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return thread;
	}

	/**
	 * <b>Does not block.</b><br>
	 * <br>
	 * Note: The task will NOT pause until tryPause() is called.
	 */
	public void pause() {
		synchronized (STATE_LOCK) {
			requestedState = State.PAUSED;

			if (state == State.RUNNING) {
				dispatchPausing();
			}
		}
	}

	/**
	 * Blocks until the task is paused or stopped.<br>
	 * <br>
	 * Note: The task will NOT pause until tryPause() is called.
	 * @throws InterruptedException when an interrupt is received while in a wait state.
	 */
	public void pauseAndWait() throws InterruptedException {
		synchronized (STATE_LOCK) {
			// Returns at once if already PAUSED or STOPPED; otherwise waits for a pause or stop
			// event, whichever comes first.
			if (state != State.STOPPED && state != State.PAUSED) {

				addTaskListener(new TaskAdapter() {

					@Override
					public void onTaskPaused() {
						synchronized (STATE_LOCK) {
							STATE_LOCK.notify();
						}
						removeTaskListener(this);
					}

					@Override
					public void onTaskStopped() {
						synchronized (STATE_LOCK) {
							STATE_LOCK.notify();
						}
						removeTaskListener(this);
					}
				});

				pause();

				// Loop guards against notifies from other state changes sharing STATE_LOCK.
				while (state != State.PAUSED && state != State.STOPPED) {
					STATE_LOCK.wait();
				}
			}
		}
	}

	/**
	 * Resumes a task if this task is paused and pause() was called.
	 */
	public void resume() {
		synchronized (STATE_LOCK) {
			requestedState = State.RUNNING;

			if (state == State.PAUSED) {
				dispatchResuming();
			}
		}
	}

	/**
	 * Blocks until the task is resumed or stopped. Should not be called from
	 * the thread this task is running on.
	 */
	public void resumeAndWait() throws InterruptedException {
		synchronized (STATE_LOCK) {
			addTaskListener(new TaskAdapter() {

				@Override
				public void onTaskResumed() {
					synchronized (STATE_LOCK) {
						STATE_LOCK.notify();
					}
					removeTaskListener(this);
				}

				@Override
				public void onTaskStopped() {
					synchronized (STATE_LOCK) {
						STATE_LOCK.notify();
					}
					removeTaskListener(this);
				}
			});

			resume();

			// Unlike pauseAndWait there is no early return, so on a task that never reaches
			// RUNNING or STOPPED this blocks.
			while (state != State.RUNNING && state != State.STOPPED) {
				STATE_LOCK.wait();
			}
		}
	}

	/**
	 * <b>Does not block.</b><br>
	 * Note: The task will NOT stop until run() returns, so run() should check
	 * shouldStop().
	 */
	public void stop() {
		synchronized (STATE_LOCK) {
			requestedState = State.STOPPED;

			// A task not yet RUNNING keeps only the request, which dispatchStarted() replays.
			if (state != State.NOT_STARTED && state != State.STARTING && state != State.STOPPING && state != State.STOPPED) {
				// Wakes a thread parked in pauseThread so run() can return and see shouldStop().
				STATE_LOCK.notifyAll();
				dispatchStopping();
			}
		}
	}

	/**
	 * Blocks until the task is stopped. A paused task is woken to stop.<br>
	 * <br>
	 * Note: The task will NOT stop until run() returns, so run() should check
	 * shouldStop().
	 * @throws InterruptedException when an interrupt is received while waiting.
	 */
	public void stopAndWait() throws InterruptedException {
		synchronized (STATE_LOCK) {
			if (state != State.STOPPED) {
				addTaskListener(new TaskAdapter() {

					@Override
					public void onTaskStopped() {
						synchronized (STATE_LOCK) {
							STATE_LOCK.notify();
						}
						removeTaskListener(this);
					}
				});

				stop();

				while (state != State.STOPPED) {
					STATE_LOCK.wait();
				}
			}
		}
	}

	private void dispatchStarting() {
		synchronized (STATE_LOCK) {
			state = State.STARTING;
			STATE_LOCK.notifyAll();
		}
	}

	private void dispatchStarted() {
		synchronized (STATE_LOCK) {
			startTime = System.currentTimeMillis();
			state = State.RUNNING;
			STATE_LOCK.notifyAll();
		}

		sendOnTaskStarted();
		replayRequest();
	}

	protected void dispatchPausing() {
		synchronized (STATE_LOCK) {
			state = State.PAUSING;
			STATE_LOCK.notifyAll();
		}

		sendOnTaskPausing();
	}

	protected void dispatchPaused() {
		synchronized (STATE_LOCK) {
			lastPauseTime = System.currentTimeMillis();
			state = State.PAUSED;
			STATE_LOCK.notifyAll();
		}

		sendOnTaskPaused();

		synchronized (STATE_LOCK) {
			// Replays a request made while pausing: a resume or stop asked for during PAUSING is
			// applied now.
			switch (requestedState) {
			case RUNNING:
				resume();
				break;
			case STOPPED:
				stop();
				break;
			default:
				break;
			}
		}
	}

	protected void dispatchResuming() {
		synchronized (STATE_LOCK) {
			state = State.RESUMING;
			STATE_LOCK.notifyAll();
		}

		sendOnTaskResuming();
	}

	protected void dispatchResumed() {
		synchronized (STATE_LOCK) {
			totalPauseTime += System.currentTimeMillis() - lastPauseTime;
			state = State.RUNNING;
			STATE_LOCK.notifyAll();
		}

		sendOnTaskResumed();
		replayRequest();
	}

	/**
	 * Replays a pause or stop requested while the task was not yet RUNNING or was RESUMING.
	 */
	private void replayRequest() {
		synchronized (STATE_LOCK) {
			switch (requestedState) {
			case PAUSED:
				pause();
				break;
			case STOPPED:
				stop();
				break;
			default:
				break;
			}
		}
	}

	protected void dispatchStopping() {
		synchronized (STATE_LOCK) {
			state = State.STOPPING;
			STATE_LOCK.notifyAll();
		}

		sendOnTaskStopping();
	}

	private void dispatchStopped() {
		synchronized (STATE_LOCK) {
			endTime = System.currentTimeMillis();
			setProgress(1.0f);
			state = State.STOPPED;
			STATE_LOCK.notifyAll();
			sendOnTaskStopped();
		}
	}

	public void addTaskListener(TaskListener taskListener) {
		if (!taskListeners.contains(taskListener)) {
			taskListeners.add(taskListener);
		}
	}

	public boolean removeTaskListener(TaskListener taskListener) {
		return taskListeners.remove(taskListener);
	}

	public final long getElapsedTime() {
		switch (state) {
		case STOPPED:
			return endTime - startTime - totalPauseTime;
		case NOT_STARTED:
			return 0;
		case PAUSED:
		case RESUMING:
			// Subtracts the ongoing pause; e.g. start at 1000, paused at 5000 with 500 already
			// paused, now 8000: 8000-1000-3000-500 = 3500.
			return System.currentTimeMillis() - startTime - (System.currentTimeMillis() - lastPauseTime) - totalPauseTime;
		default:
			return System.currentTimeMillis() - startTime - totalPauseTime;
		}
	}

	/**
	 * Method for subclasses to control progress. Progress is simply a multiplier to how much of the task is complete.
	 * <b>Multiply proportion by 100 to get percent done.</b>
	 */
	public void setProgress(float progress) {
		this.progress = progress;
	}

	/**
	 * Returns a value ranging from 0.0f-1.0f.
	 */
	public float getProgress() {
		return progress;
	}

	public State getState() {
		synchronized (STATE_LOCK) {
			return state;
		}
	}

	/**
	 * Does not include time paused for the current pause (This period does not have a set end time).
	 */
	protected long getTotalPauseTime() {
		return totalPauseTime;
	}

	/**
	 * Returns the estimated time remaining based on the elapsed time and progress.
	 * Returns -1 if progress is 0.
	 * Returns 0 if task is stopped.
	 */
	public long getEstimatedTimeRemaining() {
		if (state == State.STOPPED) {
			return 0;
		} else if (progress == 0) {
			return -1;
		}

		// Scales elapsed time by remaining fraction; e.g. 4000 ms at progress 0.25 gives
		// 4000/0.25*0.75 = 12000 ms.
		return (long) (((double) getElapsedTime() / progress) * (1 - progress));
	}

	private void sendOnTaskStarted() {
		// Listeners run on the thread causing the change, while it holds STATE_LOCK, so
		// they may call back into the task.
		synchronized (LISTENER_LOCK) {
			for (TaskListener taskListener : taskListeners) {
				taskListener.onTaskStarted();
			}
		}
	}

	private void sendOnTaskPausing() {
		synchronized (LISTENER_LOCK) {
			for (TaskListener taskListener : taskListeners) {
				taskListener.onTaskPausing();
			}
		}
	}

	private void sendOnTaskPaused() {
		synchronized (LISTENER_LOCK) {
			for (TaskListener taskListener : taskListeners) {
				taskListener.onTaskPaused();
			}
		}
	}

	private void sendOnTaskResuming() {
		synchronized (LISTENER_LOCK) {
			for (TaskListener taskListener : taskListeners) {
				taskListener.onTaskResuming();
			}
		}
	}

	private void sendOnTaskResumed() {
		synchronized (LISTENER_LOCK) {
			for (TaskListener taskListener : taskListeners) {
				taskListener.onTaskResumed();
			}
		}
	}

	private void sendOnTaskStopping() {
		synchronized (LISTENER_LOCK) {
			for (TaskListener taskListener : taskListeners) {
				taskListener.onTaskStopping();
			}
		}
	}

	private void sendOnTaskStopped() {
		synchronized (LISTENER_LOCK) {
			for (TaskListener taskListener : taskListeners) {
				taskListener.onTaskStopped();
			}
		}
	}

	/**
	 * Run on the execution thread when start() is called. When run() returns,
	 * the task is marked as stopped.
	 */
	protected abstract void run();

	public UUID getId() {
		return id;
	}

	public List<TaskListener> getTaskListeners() {
		return taskListeners;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}
}
