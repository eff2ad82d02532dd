/*
 * Tests MultithreadedTask. Meeting shows that subtasks run at the same time, and Pair checks that
 * pause, resume and stop reach every subtask and that the parent's progress is the mean of theirs.
 * Each test has a 10-second timeout, so a deadlock fails the test instead of hanging it.
 */
package talrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MultithreadedTaskTest {
	/**
	 * Two subtasks that meet on a latch, so they end only if they run at the same time.
	 */
	static class Meeting extends MultithreadedTask {
		final CountDownLatch latch = new CountDownLatch(2);
		/**
		 * Starts true and is only ever cleared, so one failed await by either subtask leaves it
		 * false.
		 */
		volatile boolean met = true;

		Meeting() {
			for (int i = 0; i < 2; i++) {
				addTask(new SubTask() {
					@Override
					protected void run() {
						latch.countDown();
						try {
							// Each subtask counts down once and then waits. The latch reaches zero
							// only after both have counted down, so if the subtasks ran one after
							// the other, the first would time out after 5 seconds.
							met &= latch.await(5, TimeUnit.SECONDS);
						} catch (InterruptedException e) {
							met = false;
						}
					}
				});
			}
		}

		@Override
		protected void run() {
			executeTasks();
		}
	}

	/**
	 * Two subtasks that set their progress to 0.25 and 0.75, then run until stopped.
	 */
	static class Pair extends MultithreadedTask {
		Pair() {
			for (int i = 0; i < 2; i++) {
				// i=0 gives 0.25 and i=1 gives 0.75, so their mean is 0.5, which the pause test
				// checks.
				final float progress = 0.25f + i * 0.5f;
				addTask(new SubTask() {
					@Override
					protected void run() {
						TaskTest.sleep(5);
						setProgress(progress);
						while (!shouldStop()) {
							tryPause();
							TaskTest.sleep(1);
						}
					}
				});
			}
		}

		@Override
		protected void run() {
			executeTasks();
		}

		void assertStates(Task.State state) {
			assertEquals(state, getState());
			for (Task task : getTasks()) {
				assertEquals(state, task.getState());
			}
		}
	}

	@Test(timeout = 10000)
	public void subtasksRunAtTheSameTimeAndProgressIsTheirAverage() {
		Meeting task = new Meeting();
		task.start();
		assertTrue(task.met);
		for (Task subtask : task.getTasks()) {
			assertEquals(Task.State.STOPPED, subtask.getState());
		}
		// The test expects the untouched subtask to report 1.0 like a finished task, so the mean
		// is (0.5 + 1.0) / 2 = 0.75.
		task.getTasks().get(0).setProgress(0.5f);
		assertEquals(0.75f, task.getProgress(), 0);
	}

	@Test(timeout = 10000)
	public void pauseAndResumeReachEverySubtask() throws InterruptedException {
		Pair task = new Pair();
		Thread thread = task.startOnNewThreadAndWait();
		task.pauseAndWait();
		task.assertStates(Task.State.PAUSED);
		// With progress at 0.5 and time already elapsed, the estimate of time remaining must be
		// positive.
		assertTrue(task.getEstimatedTimeRemaining() > 0);
		assertEquals(0.5f, task.getProgress(), 0);
		task.resumeAndWait();
		task.assertStates(Task.State.RUNNING);
		task.stopAndWait();
		thread.join();
		task.assertStates(Task.State.STOPPED);
	}

	@Test(timeout = 10000)
	public void stopWhilePausedOrRightAfterStartEndsEverySubtask() throws InterruptedException {
		Pair paused = new Pair();
		Thread thread = paused.startOnNewThreadAndWait();
		paused.pauseAndWait();
		paused.stop();
		thread.join();
		paused.assertStates(Task.State.STOPPED);

		Pair starting = new Pair();
		// startOnNewThread() returns without waiting, so stop() may arrive before the task or its
		// subtasks run. Every subtask must still end STOPPED.
		thread = starting.startOnNewThread();
		starting.stop();
		thread.join();
		starting.assertStates(Task.State.STOPPED);
	}
}
