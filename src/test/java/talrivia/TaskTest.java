/*
 * Tests the Task lifecycle with Counter, which steps up to a limit while honouring pause and stop,
 * and Recorder, which logs listener events. The tests cover starting on the caller thread or a new
 * one, pause and resume, stopping in each phase, listener order and removal, and the timing
 * getters. Counter(Integer.MAX_VALUE) never finishes on its own, so those tests must stop it and
 * join its thread.
 */
package talrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class TaskTest {
	/**
	 * Counts up to limit, calling tryPause() and shouldStop() on each step.
	 */
	static class Counter extends Task {
		final int limit;
		volatile int count;
		/**
		 * Set from run() so a test can tell which thread ran the task. It is volatile, like count,
		 * because the test reads it from another thread.
		 */
		volatile Thread thread;

		Counter(int limit) {
			this.limit = limit;
		}

		@Override
		protected void run() {
			thread = Thread.currentThread();
			// shouldStop() is checked before each step, so a task that is stopped before it runs
			// leaves count at 0, and a full run leaves count equal to limit.
			for (count = 0; count < limit && !shouldStop(); count++) {
				tryPause();
				sleep(1);
			}
		}
	}

	/**
	 * Records the name of each event it hears.
	 */
	static class Recorder implements TaskListener {
		/**
		 * A copy-on-write list lets events be added and read from different threads without a
		 * lock.
		 */
		final List<String> events = new CopyOnWriteArrayList<>();

		@Override
		public void onTaskStarted() {
			events.add("started");
		}

		@Override
		public void onTaskPausing() {
			events.add("pausing");
		}

		@Override
		public void onTaskPaused() {
			events.add("paused");
		}

		@Override
		public void onTaskResuming() {
			events.add("resuming");
		}

		@Override
		public void onTaskResumed() {
			events.add("resumed");
		}

		@Override
		public void onTaskStopping() {
			events.add("stopping");
		}

		@Override
		public void onTaskStopped() {
			events.add("stopped");
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag instead of swallowing it, so a later check or blocking
			// call in the caller still sees the interrupt.
			Thread.currentThread().interrupt();
		}
	}

	@Test(timeout = 10000)
	public void startRunsOnCallerThreadAndOnlyOnce() {
		Counter task = new Counter(3);
		Recorder recorder = new Recorder();
		task.addTaskListener(recorder);
		task.start();
		assertSame(Thread.currentThread(), task.thread);
		assertEquals(3, task.count);
		// A run that ends by itself fires only started and stopped, never stopping.
		assertEquals(Arrays.asList("started", "stopped"), recorder.events);
		assertEquals(Task.State.STOPPED, task.getState());
		// Counter never sets progress, so the 1.0 here is what a task reports once it has
		// finished.
		assertEquals(1.0f, task.getProgress(), 0);
		try {
			task.start();
			fail("a second start() must throw");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("Cannot start a task that was already started!"));
		}
	}

	@Test(timeout = 10000)
	public void startOnNewThread() throws InterruptedException {
		Counter task = new Counter(3);
		Thread thread = task.startOnNewThread();
		thread.join();
		assertSame(thread, task.thread);
		assertEquals(Task.State.STOPPED, task.getState());

		Counter waited = new Counter(Integer.MAX_VALUE);
		Thread waitedThread = waited.startOnNewThreadAndWait();
		// startOnNewThreadAndWait() returns only once the task is RUNNING, unlike
		// startOnNewThread(), whose state after return is not checked.
		assertEquals(Task.State.RUNNING, waited.getState());
		waited.stopAndWait();
		waitedThread.join();
	}

	@Test(timeout = 10000)
	public void pauseAndResumeRunningTask() throws InterruptedException {
		Counter task = new Counter(Integer.MAX_VALUE);
		Thread thread = task.startOnNewThreadAndWait();
		task.pauseAndWait();
		assertEquals(Task.State.PAUSED, task.getState());
		int count = task.count;
		task.resumeAndWait();
		assertEquals(Task.State.RUNNING, task.getState());
		// Spinning until count changes proves that the loop really moved on after resume, not just
		// that the state changed.
		while (task.count == count) {
			Thread.yield();
		}
		task.stopAndWait();
		thread.join();
	}

	@Test(timeout = 10000)
	public void pauseBeforeRunningIsActedOnOnceRunning() throws InterruptedException {
		Counter task = new Counter(20);
		Thread thread = task.startOnNewThread();
		// The pause may arrive before run() starts. It must hold until the task is running, and
		// after resume the task must finish all 20 steps.
		task.pauseAndWait();
		assertEquals(Task.State.PAUSED, task.getState());
		task.resumeAndWait();
		thread.join();
		assertEquals(20, task.count);
		assertEquals(Task.State.STOPPED, task.getState());
	}

	@Test(timeout = 10000)
	public void stopRunningPausedStartingAndNotStartedTask() throws InterruptedException {
		Counter running = new Counter(Integer.MAX_VALUE);
		Thread thread = running.startOnNewThreadAndWait();
		running.stopAndWait();
		assertEquals(Task.State.STOPPED, running.getState());
		thread.join();

		Counter paused = new Counter(Integer.MAX_VALUE);
		thread = paused.startOnNewThreadAndWait();
		paused.pauseAndWait();
		paused.stopAndWait();
		assertEquals(Task.State.STOPPED, paused.getState());
		thread.join();

		Counter starting = new Counter(Integer.MAX_VALUE);
		thread = starting.startOnNewThread();
		starting.stop();
		thread.join();
		assertEquals(Task.State.STOPPED, starting.getState());

		Counter notStarted = new Counter(Integer.MAX_VALUE);
		// Stopping a task that was never started makes the later start() end at once: shouldStop()
		// is already true on the first check, so count stays 0.
		notStarted.stop();
		notStarted.start();
		assertEquals(0, notStarted.count);
	}

	@Test(timeout = 10000)
	public void listenersHearEventsInOrderUntilRemoved() throws InterruptedException {
		Counter task = new Counter(Integer.MAX_VALUE);
		Recorder recorder = new Recorder();
		Recorder removed = new Recorder();
		task.addTaskListener(recorder);
		task.addTaskListener(removed);
		Thread thread = task.startOnNewThreadAndWait();
		task.pauseAndWait();
		// Removed while the task is paused, this listener hears only the events up to paused.
		assertTrue(task.removeTaskListener(removed));
		task.resumeAndWait();
		task.stopAndWait();
		thread.join();
		assertEquals(Arrays.asList("started", "pausing", "paused", "resuming", "resumed", "stopping", "stopped"), recorder.events);
		assertEquals(Arrays.asList("started", "pausing", "paused"), removed.events);
	}

	@Test(timeout = 10000)
	public void elapsedTimeLeavesPauseOutAndEstimateFollowsProgress() throws InterruptedException {
		Counter task = new Counter(Integer.MAX_VALUE);
		Thread thread = task.startOnNewThreadAndWait();
		// Counter has not set any progress yet, so -1 stands for no estimate.
		assertEquals(-1, task.getEstimatedTimeRemaining());
		task.setProgress(0.5f);
		task.pauseAndWait();
		long elapsed = task.getElapsedTime();
		long pauseStart = System.currentTimeMillis();
		sleep(50);
		// Elapsed time stays fixed through the 50 ms pause because it leaves paused time out.
		assertEquals(elapsed, task.getElapsedTime());
		long slept = System.currentTimeMillis() - pauseStart;
		task.resumeAndWait();
		assertTrue(task.getEstimatedTimeRemaining() >= 0);
		task.stopAndWait();
		thread.join();
		assertTrue(task.getTotalPauseTime() >= slept);
		// Elapsed time is end minus start minus total pause. For example, start 1000, end 1300 and
		// pause 60 give 240.
		assertEquals(task.getEndTime() - task.getStartTime() - task.getTotalPauseTime(), task.getElapsedTime());
		// A stopped task has no time left, so the estimate is 0.
		assertEquals(0, task.getEstimatedTimeRemaining());
	}
}
