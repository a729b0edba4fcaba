/*
 * Each call to apply writes the given Date's epoch milliseconds into the Redisson atomic long,
 * replacing its value; the argument is ignored and null is returned.
 */
package com.lc.ibps.executions;

import java.util.Date;
import java.util.function.Function;

import org.redisson.api.RAtomicLong;

/**
 * @Description 通过方法表达式实现简单的定时设置执行器
 *        			直接指定时间戳
 */
public class SetTimeExecution implements Function<Void, Void> {

	private final RAtomicLong readTimestamp;
	private final Date current;

	/**
     * 定时设置执行器
     * @param readTimestamp
     * @param current
     */
	public SetTimeExecution(RAtomicLong readTimestamp, Date current) {
		this.readTimestamp = readTimestamp;
		this.current = current;
	}

	@Override
	public Void apply(Void t) {
		readTimestamp.set(current.getTime());
		return null;
	}
}
