package com.lc.ibps.cloud.utils;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts background jobs on scheduled executors with daemon threads (they do not keep the JVM alive).
 * A job is a {@code Function<Void, Void>} called with null; a failure of one run is logged and does not
 * stop later runs.
 */
public class ScheduledUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(ScheduledUtil.class);

	private static final String DEFAULT_THREAD_NAME = "scheduled-once";

	private ScheduledUtil() {
	}

	/** Runs the job once after the delay, on threads named "scheduled-once-N". */
	public static ScheduledExecutorService createAndRunningOnceThreadPoolExecutor(int corePoolSize, long delay, TimeUnit unit,
			Function<Void, Void> execution) {
		return createAndRunningOnceThreadPoolExecutor(corePoolSize, DEFAULT_THREAD_NAME, delay, unit, execution);
	}

	/**
	 * Runs the job once after the delay, on threads named "{threadName}-N". The executor shuts down by
	 * itself once the run is over.
	 */
	public static ScheduledExecutorService createAndRunningOnceThreadPoolExecutor(int corePoolSize, String threadName, long delay,
			TimeUnit unit, Function<Void, Void> execution) {
		ScheduledThreadPoolExecutor executor = newExecutor(corePoolSize, threadName);
		executor.schedule(guarded(threadName, execution), delay, unit);
		// the delayed run still happens; the threads end after it
		executor.shutdown();
		return executor;
	}

	/**
	 * Runs the job at a fixed rate: first after the initial delay, then every period (both in the unit),
	 * on threads named "{threadName}-N". {@code corePoolSize} copies of the job are scheduled, so that many
	 * runs may go on at the same time (a single copy never overlaps itself: a run that outlasts the period
	 * delays the next one).
	 */
	public static ScheduledExecutorService createAndRunningScheduledThreadPoolExecutor(int corePoolSize, String threadName,
			long initialDelay, long period, TimeUnit unit, Function<Void, Void> execution) {
		ScheduledThreadPoolExecutor executor = newExecutor(corePoolSize, threadName);
		Runnable job = guarded(threadName, execution);
		for (int i = 0; i < executor.getCorePoolSize(); i++) {
			executor.scheduleAtFixedRate(job, initialDelay, period, unit);
		}
		return executor;
	}

	private static ScheduledThreadPoolExecutor newExecutor(int corePoolSize, String threadName) {
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(Math.max(corePoolSize, 1),
				new DaemonThreadFactory(threadName == null ? DEFAULT_THREAD_NAME : threadName));
		executor.setRemoveOnCancelPolicy(true);
		return executor;
	}

	/** The job as a task that logs, rather than throws, a failure (a thrown failure would cancel a periodic task). */
	private static Runnable guarded(String threadName, Function<Void, Void> execution) {
		return () -> {
			try {
				execution.apply(null);
			} catch (Throwable e) {
				LOGGER.error("Scheduled job {} failed: {}", threadName, e.getMessage(), e);
			}
		};
	}

	private static class DaemonThreadFactory implements ThreadFactory {
		private final String prefix;
		private final AtomicInteger count = new AtomicInteger();

		DaemonThreadFactory(String prefix) {
			this.prefix = prefix;
		}

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, prefix + "-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		}
	}
}
