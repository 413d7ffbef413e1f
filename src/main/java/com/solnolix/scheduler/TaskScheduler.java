/*
 * Runs tasks on one of two engines: a cron4j scheduler for cron patterns and a thread pool for
 * fixed-rate periods given in milliseconds. The string overload of schedule classifies the pattern
 * through isValidPattern and routes the task to the matching engine. Timer tasks run as soon as
 * they are scheduled, while cron tasks wait for start(). stop() notifies the callback, shuts down
 * both engines, then polls the callback's running-task count until it reaches zero, handing
 * shutDownTimeOut to WaitUntil.
 */
package com.solnolix.scheduler;

import com.solnolix.agent.IntegrationAgent;
import com.solnolix.util.Utils;
import com.solnolix.util.concurrent.WaitUntil;
import com.solnolix.util.log.Logger;

import it.sauronsoftware.cron4j.Scheduler;
import it.sauronsoftware.cron4j.SchedulingPattern;
import it.sauronsoftware.cron4j.Task;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskScheduler {
  private Scheduler scheduler;
  private ScheduledThreadPoolExecutor timer;
  private SchedulerCallback schedulerCallback;
  private Long delay;
  private long shutDownTimeOut;

  public static enum TaskType {
    Cron, Timer, Invalid
  }

  /**
   * Numeric strings are classed as Timer before any cron parsing, so "5000" is Timer; any
   * exception from SchedulingPattern yields Invalid.
   */
  public static TaskType isValidPattern(String pattern) {
    if (Utils.isNumber(pattern))
      return TaskType.Timer;

    try {
      new SchedulingPattern(pattern); // this line will throw exception if the pattern is invalid
      return TaskType.Cron;
    } catch (Exception ex) {
      return TaskType.Invalid;
    }
  } 

  public TaskScheduler(SchedulerCallback schedulerCallback, Long delay, long shutDownTimeOut) {
    this.schedulerCallback = schedulerCallback;
    this.delay = delay;
    this.shutDownTimeOut = shutDownTimeOut;

    scheduler = new Scheduler();
    // Non-daemon threads keep the JVM alive while cron tasks are scheduled.
    scheduler.setDaemon(false);
    // Timer tasks share 10 core threads, and cancelled tasks are dropped from the queue at once.
    timer = new ScheduledThreadPoolExecutor(10);
    timer.setKeepAliveTime(6000, TimeUnit.MILLISECONDS);
    timer.setRemoveOnCancelPolicy(true);
  }

  /**
   * Reflects only the cron scheduler; timer tasks may already be running when this is false.
   */
  public boolean isStarted() {
    return scheduler.isStarted();
  }

  /**
   * The first run comes after delay ms, then one every pattern ms, whether or not start() was
   * called.
   */
  public void schedule(long pattern, long delay, Runnable task) {
    timer.scheduleAtFixedRate(task, delay, pattern, TimeUnit.MILLISECONDS);
  }

  public boolean schedule(String pattern, Runnable task) {

    TaskType taskType = isValidPattern(pattern);
    if (taskType == TaskType.Cron) {
      scheduler.schedule(pattern, task);
      return true;
    } else if (taskType == TaskType.Timer) {
      long period = Long.parseLong(pattern);
      // With no configured delay, the first run waits one full period: "60000" with a null delay
      // fires at 60000 ms, then every 60000 ms.
      schedule(period, delay != null ? delay.longValue() : period, task);
      return true;
    }

    return false;
  }

  public void schedule(String pattern, Task task) {
    scheduler.schedule(pattern, task);
  }

  /**
   * Starts only the cron engine; timer tasks already run from the moment they were scheduled.
   */
  public void start() {
    scheduler.start();
  }

  public void stop() {
    // The callback is told first, before either engine is shut down.
    schedulerCallback.stopping();

    timer.shutdown();
    scheduler.stop();
    Logger.log(0, IntegrationAgent.class, "Scheduler stopped. Number of running tasks: " + schedulerCallback.getNumberOfRunningTasks());
    if (schedulerCallback.getNumberOfRunningTasks() > 0) {
      Logger.log(0, IntegrationAgent.class, "Waiting for tasks to stop");

      // Polls every 2 seconds until no tasks remain; an interruption is only logged and polling
      // goes on.
      WaitUntil.waitUntilDone(new Runnable() {
        @Override
        public void run() {
          while (schedulerCallback.getNumberOfRunningTasks() > 0) {
            try {
              Thread.sleep(2000);
            } catch (Exception ex) {
              Logger.log(0, this, "Thread was interrupted");
            }
          }
        }
      }, shutDownTimeOut);
    }
  }
}
