package com.galdalin.common.cli.scheduling;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs recurring background tasks of the process on daemon threads, so they never keep the process alive.
 */
public class Scheduler {

    private static final Scheduler INSTANCE = new Scheduler();

    protected final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {

        Thread thread = new Thread(runnable, "scheduler");
        thread.setDaemon(true);
        return thread;

    });

    /**
     * Only the one instance.
     */
    private Scheduler() {

    }

    /**
     * Get the scheduler of this process.
     *
     * @return The scheduler.
     */
    public static Scheduler getInstance() {

        return INSTANCE;

    }

    /**
     * Run a task after a delay and then again each period.
     *
     * @param task The task.
     * @param initialDelay The delay before the first run.
     * @param period The time between the starts of two runs.
     * @param unit The unit of the delay and period.
     * @return The future, to cancel the task.
     */
    public ScheduledFuture<?> scheduleTask(Runnable task, long initialDelay, long period, TimeUnit unit) {

        return executor.scheduleAtFixedRate(task, initialDelay, period, unit);

    }
}
