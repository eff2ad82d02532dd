/*
 * Shows the task lifecycle. A Counter runs on its own thread while main pauses, resumes and stops
 * it, printing the state, elapsed time and progress, and a listener prints each event. Then a
 * MultithreadedTask with two subtasks is started on the caller thread.
 */
import talrivia.MultithreadedTask;
import talrivia.Task;
import talrivia.TaskAdapter;

/**
 * Counts on a new thread, pauses, resumes and stops it, then runs two subtasks in parallel.
 */
public class Example {
	static class Counter extends Task {
		@Override
		protected void run() {
			// shouldStop() is checked before each step and tryPause() is called inside the step,
			// so a stop ends the loop at the next check and a pause takes hold only here. Progress
			// goes from 0.001 at i=1 to 1.0 at i=1000.
			for (int i = 1; i <= 1000 && !shouldStop(); i++) {
				tryPause();
				setProgress(i / 1000f);
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					// An interrupt ends run() early, leaving progress where the last step set it.
					return;
				}
			}
		}
	}

	static class TwoCounters extends MultithreadedTask {
		TwoCounters() {
			for (int n = 0; n < 2; n++) {
				// Subtasks are added in the constructor, so executeTasks() already has both when
				// run() starts. Each one sets its own progress from 0.01 up to 1.0.
				addTask(new SubTask() {
					@Override
					protected void run() {
						for (int i = 1; i <= 100; i++) {
							setProgress(i / 100f);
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

	public static void main(String[] args) throws InterruptedException {
		final Counter counter = new Counter();
		counter.addTaskListener(new TaskAdapter() {
			@Override
			public void onTaskStarted() {
				System.out.println("event: started");
			}

			@Override
			public void onTaskPaused() {
				System.out.println("event: paused at progress " + counter.getProgress());
			}

			@Override
			public void onTaskResumed() {
				System.out.println("event: resumed");
			}

			@Override
			public void onTaskStopped() {
				System.out.println("event: stopped");
			}
		});
		counter.startOnNewThreadAndWait();
		Thread.sleep(200);
		// Each ...AndWait call returns once the task has reached the matching state, so the print
		// after it shows that state.
		counter.pauseAndWait();
		System.out.println(counter.getState() + ", elapsed " + counter.getElapsedTime() + " ms");
		counter.resumeAndWait();
		System.out.println(counter.getState() + ", progress " + counter.getProgress());
		Thread.sleep(200);
		counter.stopAndWait();
		System.out.println(counter.getState() + ", progress " + counter.getProgress());

		TwoCounters both = new TwoCounters();
		both.start();
		System.out.println("subtasks done: " + both.getState() + ", combined progress " + both.getProgress());
	}
}
