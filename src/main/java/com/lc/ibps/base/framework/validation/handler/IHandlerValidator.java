package com.lc.ibps.base.framework.validation.handler;

/**
 * A check made before a piece of work runs, which may hold something (a lock) until
 * {@link #afterInvoke()} releases it.
 *
 * @param <T> the kind of validation
 */
public interface IHandlerValidator<T> {

	/** Checks the given keys; the errors found (none when the work may go on). */
	HandlerValidationErrors validate(String... keys);

	/** Releases what {@link #validate(String...)} acquired; called when the work is over. */
	void afterInvoke();
}
