package com.lc.ibps.base.disruptor.model;

import java.util.Map;
import java.util.function.Function;

/**
 * One piece of work for the {@link com.lc.ibps.base.disruptor.engine.DisruptorEngine}: the function to run,
 * its input, and the logging context (MDC) to run it under.
 *
 * @param <T> the type of the input
 */
public class DisruptorModel<T> {

	private Map<String, String> context;
	private Function<T, ?> execution;
	private T executionInput;

	public Map<String, String> getContext() {
		return context;
	}

	public void setContext(Map<String, String> context) {
		this.context = context;
	}

	public Function<T, ?> getExecution() {
		return execution;
	}

	public void setExecution(Function<T, ?> execution) {
		this.execution = execution;
	}

	public T getExecutionInput() {
		return executionInput;
	}

	public void setExecutionInput(T executionInput) {
		this.executionInput = executionInput;
	}
}
