package com.galvozo.macros;

/**
 * Measures elapsed time in milliseconds: start, read with getTime, reset to stop and clear.
 */
public class StopWatch {

    private long startTime;
    private boolean running;

    public void start() {
        startTime = System.nanoTime();
        running = true;
    }

    public void reset() {
        running = false;
        startTime = 0;
    }

    /**
     * Milliseconds since start, or 0 when not started.
     */
    public long getTime() {
        return running ? (System.nanoTime() - startTime) / 1000000L : 0L;
    }
}
