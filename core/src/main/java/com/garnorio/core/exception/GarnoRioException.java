package com.garnorio.core.exception;

import com.garnorio.core.message.MessageValue;

/**
 * Base of the product's unchecked exceptions. An exception built from a message value carries its
 * code; one built from text alone has none.
 */
public class GarnoRioException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final MessageValue messageValue;

    public GarnoRioException(String message) {
        super(message);
        messageValue = null;
    }

    public GarnoRioException(String message, Throwable cause) {
        super(message, cause);
        messageValue = null;
    }

    public GarnoRioException(Throwable cause) {
        super(cause);
        messageValue = null;
    }

    public GarnoRioException(MessageValue messageValue) {
        this(messageValue, null);
    }

    public GarnoRioException(MessageValue messageValue, Throwable cause) {
        super(messageValue.getMessage(), cause);
        this.messageValue = messageValue;
    }

    public String getErrorCode() {
        return messageValue != null ? messageValue.getDefinition().getCode() : null;
    }
}
