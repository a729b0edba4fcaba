package com.lc.ibps.base.core.util.time;

import java.util.Date;

/**
 * Date arithmetic; the given date is not changed, a new one is returned.
 */
public class DateUtil {

	private DateUtil() {
	}

	/** The date moved by the given number of milliseconds (negative moves back). */
	public static Date addMilliseconds(Date date, int amount) {
		return new Date(date.getTime() + amount);
	}

	/** The date moved by the given number of minutes (negative moves back). */
	public static Date addMinutes(Date date, int amount) {
		return new Date(date.getTime() + amount * 60_000L);
	}
}
