package com.lc.ibps.base.core.util;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.MDC;

/**
 * Logging helpers.
 */
public class LogUtil {

	private LogUtil() {
	}

	/** A copy of this thread's MDC (diagnostic context), to install on another thread; empty when there is none. */
	public static Map<String, String> getMDC() {
		Map<String, String> mdc = MDC.getCopyOfContextMap();
		return mdc == null ? new HashMap<String, String>() : mdc;
	}
}
