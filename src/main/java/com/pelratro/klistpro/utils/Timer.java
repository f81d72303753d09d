/*
 * Abstract repeating timer: subclasses implement onTick, which runs on a single scheduled thread
 * at a fixed rate. The first tick comes immediately, and the default interval is 1000 ms. start
 * and pause flip isRunning so repeated calls have no effect. resume reschedules from scratch, so
 * its first tick is also immediate.
 */
package com.pelratro.klistpro.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class Timer {
    private volatile boolean isRunning = false;
    private ScheduledExecutorService execService;
    private Future<?> future;
    protected abstract void onTick();
    private long interval;

    public Timer(long interval) {
        execService = Executors.newSingleThreadScheduledExecutor();
        future = null;
        this.interval = interval;
    }

    public Timer() {
        this(1000);
    }

    public void start() {
        if (!isRunning) {
            isRunning = true;

            // At a fixed rate, ticks never overlap; if onTick runs longer than the interval, later
            // ticks start late.
            future = execService.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    onTick();
                }
            }, 0, interval, TimeUnit.MILLISECONDS);
        }
    }

    public void pause() {
        if (isRunning) {
            // cancel(false) lets a tick already running finish instead of interrupting it.
            future.cancel(false);
            isRunning = false;
        }
    }

    public void resume() {
        this.start();
    }

    /**
     * Ends the timer for good: its thread stops, and it can't be started again.
     */
    public void cancel() {
        this.pause();
        // After shutdown the executor refuses new schedules, so a later start would throw
        // RejectedExecutionException.
        execService.shutdown();
    }
}
