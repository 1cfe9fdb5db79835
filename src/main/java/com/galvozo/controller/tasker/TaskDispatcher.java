/*
 * Worker thread that repeatedly takes the highest-ordered task from the queue shared with Tasker,
 * runs it with retries, then removes it from Tasker's set of current tasks. Retries follow the
 * delay that the task's onError returns. quit sets a flag and then interrupts, and only an
 * interrupt seen with that flag set ends the loop.
 */
package com.galvozo.controller.tasker;

import android.os.Process;

import com.galvozo.utils.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class TaskDispatcher extends Thread {

    /**
     * Holds the task taken and not yet finished, so the interrupt handler can report it; it is
     * null between tasks.
     */
    private volatile Task task;

    private final AtomicBoolean quit = new AtomicBoolean(false);

    private final BlockingQueue<Task> queue;
    private final Tasker tasker;

    public TaskDispatcher(BlockingQueue<Task> queue, Tasker tasker) {
        this.queue = queue;
        this.tasker = tasker;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        while (true) {
            try {
                task = queue.take();
                if (task == null) {
                    continue;
                }
                // A task cancelled while queued is dropped without running.
                if (!task.isFinished()) execute(task);
                // Called whether the task ran or was dropped, so it always leaves Tasker's current
                // set.
                tasker.finish(task);
                task = null;
            } catch (InterruptedException e) {
                // Interrupts without quit set are ignored and the loop keeps taking. On quit, a
                // task taken and not yet finished is removed and reported failed.
                if (quit.get()) {
                    if (task != null) {
                        tasker.finish(task);
                        task.postFailure(e);
                    }

                    return;
                }
            }
        }
    }

    private void execute(Task task) {
        while (true) {
            try {
                // Raised before postStart, so a first attempt goes from -1 to 0.
                task.setRunCount(task.getRunCount() + 1);
                task.postStart();
                long startTime = System.currentTimeMillis();
                task.run();
                long endTime = System.currentTimeMillis();
                task.setRunTime(task.getRunTime() + endTime - startTime);

                task.postSuccess();
                return;
            } catch (Throwable throwable) {
                int runCount = task.getRunCount();
                int sleepTime;

                try {
                    // Gets the run count of the failed attempt: a third attempt passes 2. An
                    // exception thrown by onError is treated like -1.
                    sleepTime = task.onError(throwable, runCount);
                } catch (Exception e) {
                    Logger.wrap(e);
                    sleepTime = -1;
                }

                // Any other value retries, and 0 retries without waiting.
                if (sleepTime == -1) {
                    task.postFailure(throwable);

                    return;
                }

                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ie) {
                    Logger.wrap(ie);
                    task.postFailure(throwable);
                    // The interrupt is kept, so that a quit also ends the next take.
                    interrupt();

                    return;
                }
            }
        }
    }

    /**
     * The flag is set before the interrupt so the interrupted loop already sees it.
     */
    public void quit() {
        quit.set(true);
        interrupt();
    }
}
