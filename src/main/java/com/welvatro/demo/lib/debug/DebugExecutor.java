/*
 * A ThreadPoolExecutor that records, for each task, the stack of the submitting code and when the
 * task started. execute saves a Throwable per task, beforeExecute moves it into a RunnableInfo
 * with start times, and afterExecute drops that record and logs the run time. A once-a-minute
 * time-tick receiver calls onTick, which warns once about any task running past an hour and
 * attaches the saved stack. The static init builds one instance and makes it AsyncTask's default
 * executor through reflection. The two maps are shared by pool threads and the receiver, and are
 * touched only under the executor's lock.
 */
package com.welvatro.demo.lib.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.welvatro.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Enhanced {@link ThreadPoolExecutor} that provides more verbose logging.
 */
public class DebugExecutor extends ThreadPoolExecutor {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    // We want the pool to scale to at least one more thread than there are CPUs
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    /**
     * With 4 processors the core is 5 threads and the maximum 9. ThreadPoolExecutor adds threads
     * beyond the core only when the queue is full, so the maximum is reached only with 128 tasks
     * waiting.
     */
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    /**
     * Paired with TimeUnit.SECONDS in init, so threads above the core end after one idle second.
     */
    private static final int KEEP_ALIVE = 1;

    /**
     * Set before the reflective injection, so a later call returns early even if that injection
     * failed.
     */
    private static boolean didInit = false;

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            // The counter starts at 1, so threads are named CMAsyncTask #1, #2 and so on.
            return new Thread(r, "CMAsyncTask #" + mCount.getAndIncrement());
        }
    };

    /**
     * Holds at most 128 waiting tasks. Once it is full and all maximum threads are busy, further
     * execute calls throw RejectedExecutionException under the default abort policy.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(128);
    private static final String LOG_ID = DebugExecutor.class.getSimpleName();

    //Log a warning if a runnable stays open over this amount of ms
    private static final long TASK_TIME_WARNING_THRESHOLD = 60 * 60 * 1000;

    /**
     * Holds each task's submitter stack from execute until beforeExecute. Weak keys let an entry
     * vanish once its Runnable is no longer referenced elsewhere.
     */
    private final WeakHashMap<Runnable, Throwable> runnableSources =
            new WeakHashMap<Runnable, Throwable>();
    /**
     * Holds a record for each running task from beforeExecute until afterExecute; onTick scans it.
     */
    private final WeakHashMap<Runnable, RunnableInfo> runnableInfo =
            new WeakHashMap<Runnable, RunnableInfo>();

    private class RunnableInfo {
        public final Throwable source;
        public final long startTimeMT;
        public final Date startDate;
        public final String threadName;
        /**
         * Set when the long-running warning is logged, so later ticks do not repeat it.
         */
        public boolean flagged;

        public RunnableInfo(Throwable source, long startTimeMT, Date startDate, String threadName) {
            this.source = source;
            this.startTimeMT = startTimeMT;
            this.startDate = startDate;
            this.threadName = threadName;
        }
    }

    public DebugExecutor(int corePoolSize,
                         int maximumPoolSize,
                         long keepAliveTime,
                         TimeUnit unit,
                         BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    public DebugExecutor(int corePoolSize,
                         int maximumPoolSize,
                         long keepAliveTime,
                         TimeUnit unit,
                         BlockingQueue<Runnable> workQueue,
                         RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
    }

    public DebugExecutor(int corePoolSize,
                         int maximumPoolSize,
                         long keepAliveTime,
                         TimeUnit unit,
                         BlockingQueue<Runnable> workQueue,
                         ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }

    public DebugExecutor(int corePoolSize,
                         int maximumPoolSize,
                         long keepAliveTime,
                         TimeUnit unit,
                         BlockingQueue<Runnable> workQueue,
                         ThreadFactory threadFactory,
                         RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
    }

    public static void init(Context context) {
        if (didInit) {
            return;
        }
        didInit = true;
        try {
            // setDefaultExecutor is reached by reflection, so failing to find or call it is only
            // logged, and the executor is then not installed.
            Method setDefaultExecutorMethod =
                    AsyncTask.class.getMethod("setDefaultExecutor", Executor.class);
            DebugExecutor executor =
                    new DebugExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
                            sPoolWorkQueue, sThreadFactory);
            // The tick receiver is registered before installation and stays registered even if
            // installation then fails.
            executor.initInstance(context);
            setDefaultExecutorMethod.invoke(null, executor);
        } catch (NoSuchMethodException e) {
            Log.e(LOG_ID, "Cannot inject: setDefaultExecutor does not exist.");
        } catch (IllegalAccessException e) {
            Log.e(LOG_ID, "Cannot inject: setDefaultExecutor is not accessible?");
        } catch (InvocationTargetException e) {
            Log.e(LOG_ID, "Failed to inject: ", e);
        } catch (IllegalArgumentException e) {
            Log.e(LOG_ID, "Failed to inject: ", e);
        }
    }

    private void initInstance(Context context) {
        // ACTION_TIME_TICK is broadcast once a minute, so long runs are detected with minute
        // granularity.
        context.registerReceiver(tickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    private final BroadcastReceiver tickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onTick();
        }
    };

    @Override
    public void execute(Runnable command) {
        // Save the stack trace from the creator for logging in onTick, before a worker can start
        // the task; the lock is the one beforeExecute holds.
        synchronized (this) {
            // Creating the Throwable here captures the stack of the thread calling execute, which
            // is the stack onTick later prints.
            runnableSources.put(command, new Throwable());
        }
        super.execute(command);
    }

    @Override
    protected synchronized void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        Log.d(LOG_ID, "Running " + r + " on thread " + t);
        // elapsedRealtime gives a monotonic start for measuring duration, while the Date only
        // supplies the readable start in the warning.
        runnableInfo.put(r, new RunnableInfo(runnableSources.get(r),
                SystemClock.elapsedRealtime(),
                new Date(),
                t.getName()));
        // After this the source Throwable is reachable only through RunnableInfo.
        runnableSources.remove(r);
    }

    @Override
    protected synchronized void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // Removing the record ends tracking, so onTick no longer sees this task.
        RunnableInfo info = runnableInfo.remove(r);
        if (info != null) {
            // For example, a start at elapsed 10000 ms and a finish at 12500 ms logs 2500ms. t
            // holds the exception that escaped the Runnable, if any.
            long executionTime = SystemClock.elapsedRealtime() - info.startTimeMT;
            Log.d(LOG_ID,
                    "Runnable " + r + " finished after " + executionTime + "ms, " +
                            "with exception? " + (t != null));
        } else {
            Log.w(LOG_ID, "RunnableInfo is null");
        }
    }

    /**
     * Runs on each time tick. It is synchronized so the scan never overlaps beforeExecute or
     * afterExecute changing runnableInfo during iteration.
     */
    protected synchronized void onTick() {
        for (Runnable runnable : runnableInfo.keySet()) {
            RunnableInfo info = runnableInfo.get(runnable);
            if (info.flagged) {
                continue;
            }
            long executionTime = SystemClock.elapsedRealtime() - info.startTimeMT;
            // The threshold is 3,600,000 ms. A task started at elapsed 0 is flagged on the first
            // tick after that, say at 3,640,000, and the logged source shows where it was
            // submitted.
            if (executionTime > TASK_TIME_WARNING_THRESHOLD) {
                info.flagged = true;
                Log.w(LOG_ID,
                        "Runnable " + runnable + " has been running on "
                                + info.threadName
                                + " for " + executionTime + "ms"
                                + " since " + info.startDate + ", created at: ",
                        info.source);
            }
        }
    }
}
