/*
 * Checks how TaskScheduler sorts schedule patterns and how long its stop call waits. The first
 * test expects isValidPattern to classify a plain millisecond count, a five-field cron expression
 * and free text, and expects schedule to refuse the free text. The second test builds a scheduler
 * whose callback always reports a running task, then times stop against the 500 passed to the
 * constructor.
 */
package com.solnolix.scheduler;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class TaskSchedulerTest {
  @Test
  public void patternsAreTimersCronOrRefused() {
    assertEquals(TaskScheduler.TaskType.Timer, TaskScheduler.isValidPattern("5000"));
    assertEquals(TaskScheduler.TaskType.Cron, TaskScheduler.isValidPattern("*/5 * * * *"));
    assertEquals(TaskScheduler.TaskType.Invalid, TaskScheduler.isValidPattern("every minute"));
    // A pattern that isValidPattern calls Invalid is expected to make schedule return false rather
    // than throw, even though the scheduler was built from nulls and 0.
    assertFalse(new TaskScheduler(null, null, 0).schedule("every minute", () -> { }));
  }

  @Test
  public void stopWaitsForRunningTasksAtMostTheTimeout() {
    // A one-element array lets the anonymous callback set the flag, because locals it captures
    // must be effectively final.
    final boolean[] stopping = {false};
    final TaskScheduler scheduler = new TaskScheduler(new SchedulerCallback() {
      @Override
      public long getNumberOfRunningTasks() {
        // The callback reports one running task on every call, so the tasks never look finished
        // and stop can only return by giving up after its limit.
        return 1;
      }

      @Override
      public void stopping() {
        stopping[0] = true;
      }
    }, null, 500);
    scheduler.start();

    final long start = System.currentTimeMillis();
    scheduler.stop();
    final long waited = System.currentTimeMillis() - start;

    assertTrue(stopping[0]);
    // With a limit of 500, waited must lie in 500 to 1899 ms. The upper bound allows for thread
    // scheduling delay, but still fails if stop waits far beyond the limit.
    assertTrue(waited >= 500 && waited < 1900, "waited " + waited);
  }
}
