/*
 * Stand-in for the jd asyncTool library (com.jd.platform.async), which is not served from Maven Central:
 * how a worker's run ended.
 */
package com.jd.platform.async.worker;

/** How a worker's run ended. */
public enum ResultState {
	SUCCESS, TIMEOUT, EXCEPTION
}
