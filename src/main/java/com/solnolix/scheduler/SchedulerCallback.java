/*
 * Hooks letting a scheduler count running tasks and announce that it is stopping.
 */
package com.solnolix.scheduler;

public interface SchedulerCallback {
  long getNumberOfRunningTasks();

  void stopping();

}
