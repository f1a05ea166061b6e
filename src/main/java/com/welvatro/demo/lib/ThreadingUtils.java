/*
 * Schedules a thread interrupt on the main looper after a delay and returns a task the caller can
 * cancel before it fires. By default the firing task interrupts the thread and schedules one more
 * plain interrupt after the same delay, so the thread is interrupted twice. run, cancel and
 * didFire synchronize on the task, so cancelling and firing cannot interleave.
 */
package com.welvatro.demo.lib;

import android.os.Handler;
import android.os.Looper;

import com.welvatro.util.Log;

public class ThreadingUtils {
    
    private static final String LOG_ID = "ThreadingUtils";
    
    public static InterruptTask interruptIn(Thread t, long ms) {
        return interruptIn(t, ms, true);
    }
    
    protected static InterruptTask interruptIn(Thread t, long ms, boolean twice) {
        InterruptTask task = new InterruptTask(t, ms, twice);
        // Each call makes its own main-looper Handler, so the caller needs no looper.
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(task, ms);
        return task;
    }
    
    public static class InterruptTask implements Runnable {
        
        protected final Thread threadToInterrupt;
        protected final long originalDelay;
        protected final boolean doTwice;
        protected boolean didFire, isCancelled;
        
        protected InterruptTask(Thread t, long ms, boolean twice) {
            threadToInterrupt = t;
            originalDelay = ms;
            doTwice = twice;
        }
        
        @Override
        public synchronized void run() {
            Log.i(LOG_ID, "Time's up for " + threadToInterrupt.getName() +"! Shall we interrupt? " + !isCancelled);
            if (!isCancelled) {
                threadToInterrupt.interrupt();
                didFire = true;
                Log.w(LOG_ID, "Interrupted thread" + (doTwice ? " again!" : ".") );
                // The follow-up is a new task that is not returned, so cancel on the original
                // handle does not reach it.
                if(doTwice) {
                    interruptIn(threadToInterrupt, originalDelay, false);
                }
            }
        }
        
        /**
         * Cancelling works only before firing; returns true if cancelled, false if the interrupt
         * already happened.
         */
        public synchronized boolean cancel() {
            if (!didFire) {
                isCancelled = true;
            }
            return isCancelled;
        }
        
        public synchronized boolean didFire() {
            return didFire;
        }
        
    }

}
