/*
 * Base class for background work that a dispatcher thread runs, with every callback posted to the
 * main looper through one Handler-backed executor. Status, run count, run time and id are atomics
 * because the dispatcher thread writes them while other threads read them. Tasker.add sets the id,
 * WAITING status and a run count of -1 before queuing. The dispatcher then calls postStart, run,
 * and postSuccess or postFailure, asking onError whether to retry.
 */
package com.galvozo.controller.tasker;

import android.os.Handler;
import android.os.Looper;

import com.galvozo.utils.Logger;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("unused")
public abstract class Task<T> implements Comparable<Task> {

    private final int priority;

    private final Handler handler;
    private final Executor executor;

    public Task(int priority) {
        this.priority = priority;
        // The handler is bound to the main looper, so callbacks run on the main thread whichever
        // thread builds the task.
        handler = new Handler(Looper.getMainLooper());
        executor = new Executor() {
            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        };
    }

    /**
     * Starts at -1 because the dispatcher adds one before each attempt: the first onStart gets 0
     * and a first retry gets 1.
     */
    private final AtomicInteger runCount = new AtomicInteger(-1);
    /**
     * Only an attempt whose run returns normally is timed and added here, in milliseconds; failed
     * attempts add nothing.
     */
    private final AtomicLong runTime = new AtomicLong(0);
    private final AtomicInteger id = new AtomicInteger();
    private final AtomicReference<Status> status = new AtomicReference<>(Status.UNKNOWN);

    protected abstract void run() throws Throwable;

    protected abstract void onStart(int runCount);

    protected abstract void onProgress(T... progress);

    protected abstract void onSuccess();

    protected abstract void onFailure(Throwable throwable);

    /**
     * Returns the milliseconds to sleep before running again, or -1 for no retry. Returning 500
     * makes the dispatcher sleep 500 ms and call run again with the run count one higher.
     */
    protected int onError(Throwable throwable, int runCount) {
        return -1;
    }

    void postStart() {
        setStatus(Status.RUNNING);
        // Read now on the dispatcher thread, so the posted onStart sees this attempt's number even
        // if a retry raises the count before it runs.
        final int runCount = getRunCount();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    onStart(runCount);
                } catch (Exception e) {
                    Logger.wrap(e);
                }
            }
        });
    }

    void postSuccess() {
        // Status is set before posting, so publishProgress calls made from now on are dropped.
        setFinished(true);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    onSuccess();
                } catch (Exception e) {
                    Logger.wrap(e);
                }
            }
        });
    }

    void postFailure(final Throwable throwable) {
        setFinished(false);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    onFailure(throwable);
                } catch (Exception e) {
                    Logger.wrap(e);
                }
            }
        });
    }

    protected final void publishProgress(final T... progress) {
        // Posts share one main-thread handler in order, so progress posted before the finish still
        // arrives before onSuccess or onFailure.
        if (isFinished()) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    onProgress(progress);
                } catch (Exception e) {
                    Logger.wrap(e);
                }
            }
        });
    }

    protected final void runOnUiThread(Runnable runnable) {
        executor.execute(runnable);
    }

    protected final int getRunCount() {
        return runCount.get();
    }

    void setRunCount(int newRunCount) {
        runCount.set(newRunCount);
    }

    protected final long getRunTime() {
        return runTime.get();
    }

    void setRunTime(long newRunTime) {
        runTime.set(newRunTime);
    }

    protected final boolean isFinished() {
        return status.get() == Status.SUCCEEDED || status.get() == Status.FAILED;
    }

    void setFinished(boolean success) {
        status.set(success ? Status.SUCCEEDED : Status.FAILED);
    }

    public final int getId() {
        return id.get();
    }

    void setId(int newId) {
        id.set(newId);
    }

    public final int getPriority() {
        return priority;
    }

    public final Status getStatus() {
        return status.get();
    }

    void setStatus(Status newStatus) {
        status.set(newStatus);
    }

    @Override
    public int compareTo(Task another) {
        final int myPriority = getPriority();
        final int hisPriority = another.getPriority();
        // PriorityBlockingQueue takes the smallest first. Priorities 5 and 3 give 3 - 5 = -2, so
        // higher priority runs first. Equal priorities with ids 2 and 7 give -5, so the
        // earlier-added task runs first.
        return myPriority == hisPriority ? getId() - another.getId() : hisPriority - myPriority;
    }

    public static enum Status {
        WAITING,
        RUNNING,
        SUCCEEDED,
        FAILED,
        UNKNOWN
    }
}
