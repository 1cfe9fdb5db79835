/*
 * Runs a Tasker built with argument 1 under Robolectric, using Job as a Task that records its own
 * behaviour. Each run stamps its time and thread, can block on a latch, and throws for as many
 * runs as its `failures` count. Callbacks append to the shared log and add " off main" when they
 * are not on the main looper, so each expected log string also checks which thread each callback
 * ran on. await idles the main looper while polling, because the callbacks are posted there and
 * run only when the shadow looper is idled.
 */
package com.galvozo.controller.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TaskerTest {

    /**
     * Written by every Job's callbacks and read by the test thread, hence a copy-on-write list.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Tasker tasker = new Tasker(1);

    /** Records its calls; fails its first `failures` runs, asking onError for `retryDelay`. */
    private class Job extends Task<Void> {
        final String name;
        final CountDownLatch gate;
        final int retryDelay;
        final List<Long> runs = new CopyOnWriteArrayList<>();
        /**
         * Set on the worker thread in run and read by the test thread, so it is volatile.
         */
        volatile Thread thread;
        int failures;

        Job(String name, int priority, CountDownLatch gate, int failures, int retryDelay) {
            super(priority);
            this.name = name;
            this.gate = gate;
            this.failures = failures;
            this.retryDelay = retryDelay;
        }

        @Override protected void run() throws Throwable {
            runs.add(System.currentTimeMillis());
            thread = Thread.currentThread();
            // A null gate means no wait. The 5 s bound keeps a job from blocking forever if the
            // latch is never counted down.
            if (gate != null) gate.await(5, TimeUnit.SECONDS);
            // Post-decrement: with failures = 1 the first run sees 1 > 0 and throws, leaving 0, so
            // the second run succeeds.
            if (failures-- > 0) throw new IllegalStateException("boom");
        }

        @Override protected int onError(Throwable t, int runCount) {
            // The tests show that -1 gives a single start and then failure, while 150 gives a
            // second start at least 150 ms later.
            return retryDelay;
        }

        private void onMain(String what) {
            log.add(what + " " + name + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main"));
        }

        @Override protected void onStart(int runCount) { onMain("start" + runCount); }
        @Override protected void onProgress(Void... progress) { }
        @Override protected void onSuccess() { onMain("success"); }
        @Override protected void onFailure(Throwable throwable) { onMain("failure " + throwable.getMessage()); }
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // A 10 s deadline, after which the final assert reports the timeout.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A last idle flushes callbacks posted just as the condition turned true, so later asserts
        // see them in the log.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out: " + done, done.getAsBoolean());
    }

    @After
    public void tearDown() {
        tasker.release();
    }

    @Test
    public void runsHighestPriorityFirstWithStatusCallbacksAndCancel() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // The blocker holds its worker on the gate, so the jobs added next all queue behind it.
        Job blocker = new Job("blocker", 1, gate, 0, -1);
        int blockerId = tasker.add(blocker);
        // Waiting for RUNNING makes sure the blocker was picked before the higher-priority jobs
        // arrive.
        await(() -> tasker.query(blockerId) == Task.Status.RUNNING);

        Job low = new Job("low", 1, null, 0, -1);
        Job high = new Job("high", 5, null, 0, -1);
        Job failing = new Job("failing", 3, null, 1, -1);
        Job cancelled = new Job("cancelled", 9, null, 0, -1);
        int lowId = tasker.add(low);
        tasker.add(high);
        tasker.add(failing);
        int cancelledId = tasker.add(cancelled);
        assertEquals(Task.Status.WAITING, tasker.query(lowId));
        assertTrue(tasker.containsTask(Task.class));
        // Task.class matches the queued Jobs. A fresh anonymous Job subclass has no queued
        // instance, so it gives false.
        assertFalse(tasker.containsTask(new Job("sub", 1, null, 0, -1) { }.getClass()));
        assertTrue(tasker.cancel(cancelledId));
        assertEquals(Task.Status.FAILED, tasker.query(cancelledId));

        gate.countDown();
        await(tasker::isEmpty);
        assertEquals(Task.Status.SUCCEEDED, low.getStatus());
        assertEquals(Task.Status.FAILED, failing.getStatus());
        // Once the queue is empty the tasker no longer knows the id, though the Job keeps its own
        // status.
        assertEquals(Task.Status.UNKNOWN, tasker.query(lowId));
        // After the blocker, jobs run by priority: high (5), failing (3), low (1). Failing starts
        // once and fails, because onError returns -1. Cancelled (9) is absent.
        assertEquals("[start0 blocker, success blocker, start0 high, success high, start0 failing, "
                + "failure boom failing, start0 low, success low]", log.toString());
        assertEquals(0, cancelled.runs.size());
    }

    @Test
    public void retriesAfterTheDelayOnErrorAsks() throws Exception {
        Job job = new Job("flaky", 1, null, 1, 150);
        tasker.add(job);
        await(() -> log.contains("success flaky"));

        assertEquals("[start0 flaky, start1 flaky, success flaky]", log.toString());
        // The second run starts no sooner than the 150 ms that onError asked for.
        assertTrue(job.runs.get(1) - job.runs.get(0) >= 150);

        tasker.release();
        // The sleep and idle give any late callbacks time to arrive, so the checks that follow
        // show release added none.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Task.Status.SUCCEEDED, job.getStatus());
        assertEquals(3, log.size());
    }

    @Test
    public void quittingDuringARetryDelayFailsTheTaskAndEndsItsDispatcher() throws Exception {
        Job job = new Job("sleeper", 1, null, 1, 60000);
        tasker.add(job);
        // The worker enters the timed waiting state once onError has asked for the 60 s delay.
        await(() -> job.thread != null && job.thread.getState() == Thread.State.TIMED_WAITING);

        tasker.release();
        // Release must end the worker long before the 60 s delay runs out, and the job then
        // reports its last error.
        job.thread.join(5000);
        assertFalse(job.thread.isAlive());
        await(() -> log.contains("failure boom sleeper"));
    }
}
