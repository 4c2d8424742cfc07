package com.garnorio.core.exception;

import com.garnorio.core.message.MessageValue;

/**
 * Base class for exceptions related to business logic. Classes extending from
 * this should be used for domain specific services exceptions.
 *
 */
public class BlackDuckServiceException extends GarnoRioException {

	/**
	 * Adds no state. Every constructor passes its arguments unchanged to
	 * GarnoRioException, so message and cause handling live there.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Create an exception associated with Throwable t.
	 *
	 * @param t
	 *            Throwable associated with this exception.
	 */
	public BlackDuckServiceException(Throwable t) {
		super(t);
	}

	/**
	 * Create an exception with a message value.
	 *
	 * @param messageValue
	 *            message of this exception.
	 */
	public BlackDuckServiceException(MessageValue messageValue) {
		super(messageValue);
	}

	/**
	 * Create an exception associated with {@code Throwable}.
	 *
	 * @param messageValue
	 *            message of this exception.
	 * @param throwable
	 *            Throwable associated with this exception.
	 */
	public BlackDuckServiceException(MessageValue messageValue, Throwable throwable) {
		super(messageValue, throwable);
	}

}
