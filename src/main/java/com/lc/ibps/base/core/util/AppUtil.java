package com.lc.ibps.base.core.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Static access to the Spring application context, for code that is not a bean itself (jobs, executions,
 * static utilities). Before the context is up every lookup answers as if nothing were there.
 */
@Component
public class AppUtil implements ApplicationContextAware {

	private static volatile ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}

	/** The application context, or null before it is set. */
	public static ApplicationContext getApplicationContext() {
		return context;
	}

	/**
	 * The bean of the given type, or null when there is none (or the context is not up yet). Several
	 * candidates without a primary one are an error, as in Spring.
	 */
	public static <T> T getBean(Class<T> type) {
		ApplicationContext ctx = context;
		if (ctx == null) {
			return null;
		}
		return ctx.getBeanProvider(type).getIfAvailable();
	}

	/** The setting converted to the given type, or the default when it is not set. */
	public static <T> T getProperty(String key, Class<T> type, T defaultValue) {
		ApplicationContext ctx = context;
		if (ctx == null) {
			return defaultValue;
		}
		return EnvUtil.getProperty(ctx.getEnvironment(), key, type, defaultValue);
	}

	/** The setting {@code spring.application.name}, or null when it is not set. */
	public static String getApplicationName() {
		return getProperty("spring.application.name", String.class, null);
	}
}
