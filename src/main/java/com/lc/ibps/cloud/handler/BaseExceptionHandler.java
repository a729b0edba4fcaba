package com.lc.ibps.cloud.handler;

import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * Answers a {@link BaseException} that a provider throws outside its own try with an {@link APIResult}
 * carrying the exception's state and message.
 */
@RestControllerAdvice
public class BaseExceptionHandler {

	@ExceptionHandler(BaseException.class)
	public APIResult<Void> handle(BaseException e) {
		APIResult<Void> result = new APIResult<Void>();
		result.setState(e.getState());
		result.setMessage(e.getMessage());
		return result;
	}
}
