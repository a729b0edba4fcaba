/*
 * Binds five auto.async.task properties, each with a default for when the property is unset, and
 * exposes them through read-only getters, with no range or zero checks.
 */
package com.lc.ibps.bpmn.async;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** Settings of the async task pipeline: its rate limiter (permits per interval) and bounded queue of batches. */
@Component
public class AsyncConfig {

	/**
	 * Default 10 permits; with the default 1-second interval below, that allows 10 per second.
	 */
	@Value("${auto.async.task.rate:10}")
	private long rate;

	@Value("${auto.async.task.rate-interval-seconds:1}")
	private long rateIntervalSeconds;

	/**
	 * This is an int, matching the int capacity that AsyncRedissonManager.initBoundedQueue takes;
	 * the default is 1000.
	 */
	@Value("${auto.async.task.bounded.capacity:1000}")
	private int boundedCapacity;

	@Value("${auto.async.task.bounded.timeout-seconds:5}")
	private long boundedTimeoutSeconds;

	@Value("${auto.async.task.try-acquire-timeout-seconds:1}")
	private long tryAcquireTimeoutSeconds;

	public long getRate() {
		return rate;
	}

	public long getRateIntervalSeconds() {
		return rateIntervalSeconds;
	}

	public int getBoundedCapacity() {
		return boundedCapacity;
	}

	public long getBoundedTimeoutSeconds() {
		return boundedTimeoutSeconds;
	}

	public long getTryAcquireTimeoutSeconds() {
		return tryAcquireTimeoutSeconds;
	}
}
