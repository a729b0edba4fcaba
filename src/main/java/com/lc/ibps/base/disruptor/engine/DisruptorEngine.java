package com.lc.ibps.base.disruptor.engine;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.disruptor.model.DisruptorModel;
import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.EventTranslatorOneArg;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;

/**
 * Runs {@link DisruptorModel}s in the background, one after the other, on a ring buffer. Each model runs
 * under its own logging context (MDC); a failure is logged and does not stop later models. Shut down,
 * after the published work is done, when the bean is destroyed.
 */
@Component
public class DisruptorEngine implements InitializingBean, DisposableBean {

	private static final Logger LOGGER = LoggerFactory.getLogger(DisruptorEngine.class);

	private static final EventTranslatorOneArg<ModelEvent, DisruptorModel<?>> TRANSLATOR =
			(event, sequence, model) -> event.model = model;

	/** Size of the ring buffer (a power of two); a full buffer makes publishing wait. */
	private static final int BUFFER_SIZE = 1024;

	private Disruptor<ModelEvent> disruptor;
	private RingBuffer<ModelEvent> ringBuffer;

	@Override
	public void afterPropertiesSet() {
		disruptor = new Disruptor<ModelEvent>(ModelEvent::new, BUFFER_SIZE, new DaemonThreadFactory(), ProducerType.MULTI,
				new BlockingWaitStrategy());
		disruptor.handleEventsWith(new ModelEventHandler());
		ringBuffer = disruptor.start();
	}

	/** Queues the model to run in the background. */
	public <T> void publishEvent(DisruptorModel<T> model) {
		if (model == null) {
			return;
		}
		if (ringBuffer == null) {
			throw new BaseException(StateEnum.ERROR.getCode(), "The disruptor engine is not running");
		}
		ringBuffer.publishEvent(TRANSLATOR, model);
	}

	@Override
	public void destroy() {
		if (disruptor != null) {
			disruptor.shutdown();
			disruptor = null;
			ringBuffer = null;
		}
	}

	/** Runs one model under its MDC context. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	static void run(DisruptorModel model) {
		try {
			if (model.getContext() != null) {
				MDC.setContextMap(model.getContext());
			}
			if (model.getExecution() != null) {
				model.getExecution().apply(model.getExecutionInput());
			}
		} catch (Throwable e) {
			LOGGER.error("Disruptor execution failed: {}", e.getMessage(), e);
		} finally {
			MDC.clear();
		}
	}

	/** A slot of the ring buffer. */
	private static class ModelEvent {
		private DisruptorModel<?> model;
	}

	private static class ModelEventHandler implements EventHandler<ModelEvent> {
		@Override
		public void onEvent(ModelEvent event, long sequence, boolean endOfBatch) {
			DisruptorModel<?> model = event.model;
			event.model = null;
			if (model != null) {
				run(model);
			}
		}
	}

	private static class DaemonThreadFactory implements ThreadFactory {
		private final AtomicInteger count = new AtomicInteger();

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "disruptor-engine-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		}
	}
}
