package com.lc.ibps.base.framework.validation.handler.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;

/**
 * A unique-run guard within this process. {@link #validate(String...)} acquires each given key under this
 * guard's key and action; a key already held by another run (another guard with the same key and action)
 * gives an error and nothing is acquired. Guards with the same key and different actions do not block
 * each other. {@link #afterInvoke()} releases what this guard acquired.
 */
public class UniqueHandlerValidation implements IHandlerValidator<UniqueHandlerValidation> {

	private static final String MESSAGE = "'%2$s' is already being handled (%1$s, %3$s)";

	/** Held names, each mapped to the guard that holds it. */
	private static final ConcurrentMap<String, UniqueHandlerValidation> HELD = new ConcurrentHashMap<String, UniqueHandlerValidation>();

	private final String key;
	private final String action;
	private final List<String> acquired = new ArrayList<String>();

	public UniqueHandlerValidation(String key, String action) {
		this.key = key;
		this.action = action;
	}

	/**
	 * Acquires the given keys (the guard's own key when none is given). Either all are acquired, or none
	 * and the errors name those held by another run. Keys this guard already holds pass again.
	 */
	@Override
	public synchronized HandlerValidationErrors validate(String... keys) {
		HandlerValidationErrors errors = new HandlerValidationErrors();
		String[] wanted = keys == null || keys.length == 0 ? new String[] { key } : keys;
		List<String> acquiredNow = new ArrayList<String>();
		for (String k : wanted) {
			String name = name(k);
			UniqueHandlerValidation holder = HELD.putIfAbsent(name, this);
			if (holder == null) {
				acquiredNow.add(name);
			} else if (holder != this) {
				errors.addError(String.format(MESSAGE, key, k, action));
			}
		}
		if (errors.hasError()) {
			for (String name : acquiredNow) {
				HELD.remove(name, this);
			}
		} else {
			acquired.addAll(acquiredNow);
		}
		return errors;
	}

	@Override
	public synchronized void afterInvoke() {
		for (String name : acquired) {
			HELD.remove(name, this);
		}
		acquired.clear();
	}

	private String name(String k) {
		return key + '\u0000' + k + '\u0000' + action;
	}
}
