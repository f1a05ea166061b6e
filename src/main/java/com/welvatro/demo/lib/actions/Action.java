package com.welvatro.demo.lib.actions;

import android.os.AsyncTask;

/**
 * Provides some abstraction to actions that need to be run in a thread.
 *
 * Extend this and implement the run() method.
 *
 * Be sure to create the action with the "new" operator, and then it can
 * be run synchronously by calling run() or asynchronously by calling
 * runAsync().
 *
 * Be sure to appreciate that, in asynchronous mode, by the time the action
 * is executed, the instance may have lost state. Assume nothing, and if a
 * member could theoretically be null, check for null before use.
 */
public abstract class Action implements Runnable {
  /**
   * Runs the action on a threadpool.
   */
  public final void runAsync() {
    AsyncTask.THREAD_POOL_EXECUTOR.execute(this);
  }
}
