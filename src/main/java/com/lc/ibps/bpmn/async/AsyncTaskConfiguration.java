package com.lc.ibps.bpmn.async;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.codec.JsonJacksonCodec;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/** Async support: the executor of {@code @Async("repeatBpmExecExecutor")}, and the Redis client of the async pipeline. */
@Configuration
@EnableAsync(proxyTargetClass = true)
public class AsyncTaskConfiguration {

	/** Runs the retries of exec-error records asked for together. */
	@Bean
	public ThreadPoolTaskExecutor repeatBpmExecExecutor() {
		ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
		executor.setCorePoolSize(2);
		executor.setMaxPoolSize(4);
		executor.setQueueCapacity(200);
		executor.setThreadNamePrefix("repeat-bpm-exec-");
		return executor;
	}

	/** The Redis client, only with the pipeline on; batches are stored as JSON. */
	@Bean(destroyMethod = "shutdown")
	@ConditionalOnProperty(name = "auto.async.task.open", havingValue = "true")
	public RedissonClient redissonClient(@Value("${ibps.redis.address:redis://127.0.0.1:6379}") String address) {
		Config config = new Config();
		config.setCodec(new JsonJacksonCodec());
		config.useSingleServer().setAddress(address);
		return Redisson.create(config);
	}
}
