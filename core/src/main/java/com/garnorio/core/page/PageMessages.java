/*
 * Defines message codes and their MessageDefinition pairs for rejecting bad page request offsets,
 * limits and order fields.
 */
package com.garnorio.core.page;

import com.garnorio.core.message.MessageDefinition;

/**
 * See {@link com.garnorio.core.message.MessageValue} and {@link MessageDefinition}.
 *
 */
public interface PageMessages {

	public static final String PAGEREQUEST_OFFSET_NEGATIVE_CODE = "{core.validation.pagerequest.offset.negative}";

	/**
	 * All three definitions declare the same argument names, type, fieldName and invalidValue,
	 * each paired with the brace-wrapped code string declared just above it.
	 */
	public static final MessageDefinition PAGEREQUEST_OFFSET_NEGATIVE = new MessageDefinition(
			PAGEREQUEST_OFFSET_NEGATIVE_CODE, "type", "fieldName", "invalidValue");

	public static final String PAGEREQUEST_LIMIT_NEGATIVE_CODE = "{core.validation.pagerequest.limit.negative}";

	public static final MessageDefinition PAGEREQUEST_LIMIT_NEGATIVE = new MessageDefinition(
			PAGEREQUEST_LIMIT_NEGATIVE_CODE, "type", "fieldName", "invalidValue");

	public static final String PAGEREQUEST_ORDERFIELD_INVALID_CODE = "{core.validation.pagerequest.orderfield.invalid}";

	public static final MessageDefinition PAGEREQUEST_ORDERFIELD_INVALID = new MessageDefinition(
			PAGEREQUEST_ORDERFIELD_INVALID_CODE, "type", "fieldName", "invalidValue");

}
