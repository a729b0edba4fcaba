package com.lc.ibps.bpmn.async;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.redisson.api.RAtomicLong;
import org.redisson.api.RBoundedBlockingQueue;
import org.redisson.api.RRateLimiter;
import org.redisson.api.RateIntervalUnit;
import org.redisson.api.RateType;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.Codec;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/** The async pipeline's Redis objects by name (a limiter and a queue of one name get distinct keys); only with the pipeline on. */
@Component
@ConditionalOnProperty(name = "auto.async.task.open", havingValue = "true")
public class AsyncRedissonManager {

	private RedissonClient redissonClient;
	private final Map<String, RBoundedBlockingQueue<Object>> queues = new ConcurrentHashMap<String, RBoundedBlockingQueue<Object>>();

	@Autowired
	public void setRedissonClient(RedissonClient redissonClient) {
		this.redissonClient = redissonClient;
	}

	/** Sets the limiter's rate unless it has one. */
	public boolean initRateLimiter(String name, long rate, long rateIntervalSeconds) {
		return getRateLimiter(name).trySetRate(RateType.OVERALL, rate, rateIntervalSeconds, RateIntervalUnit.SECONDS);
	}

	public RRateLimiter getRateLimiter(String name) {
		return redissonClient.getRateLimiter("async:limiter:" + name);
	}

	/** Sets the queue's capacity unless it has one; a null codec is the client's. */
	public boolean initBoundedQueue(String name, int capacity, Codec codec) {
		String key = "async:queue:" + name;
		RBoundedBlockingQueue<Object> queue = codec == null ? redissonClient.getBoundedBlockingQueue(key) : redissonClient.getBoundedBlockingQueue(key, codec);
		queues.put(name, queue);
		return queue.trySetCapacity(capacity);
	}

	private RBoundedBlockingQueue<Object> queue(String name) {
		return queues.computeIfAbsent(name, key -> redissonClient.getBoundedBlockingQueue("async:queue:" + key));
	}

	/** Queues the data, waiting up to the timeout for room; else it goes to onFailure. */
	public boolean publishBounded(String name, Object data, long timeout, TimeUnit unit, Function<Object, Void> onFailure) {
		boolean published = false;
		try {
			published = queue(name).offer(data, timeout, unit);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (!published && onFailure != null) {
			onFailure.apply(data);
		}
		return published;
	}

	/** The next queued data, or null when none comes within the timeout. */
	public Object consumeBounded(String name, long timeout, TimeUnit unit) throws InterruptedException {
		return queue(name).poll(timeout, unit);
	}

	public RAtomicLong getSize(String name) {
		return redissonClient.getAtomicLong(name);
	}
}
