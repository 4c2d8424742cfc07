/*
 * Pairs a message definition with its text and the values of its named arguments. valueOf builds a
 * value for a code that takes no arguments.
 */
package com.garnorio.core.message;

import java.util.Collections;
import java.util.Map;

/**
 * A message definition with its text and the values of its named arguments.
 */
public final class MessageValue {

    private final MessageDefinition definition;

    private final String message;

    private final Map<String, ?> arguments;

    public MessageValue(MessageDefinition definition, String message, Map<String, ?> arguments) {
        this.definition = definition;
        this.message = message;
        this.arguments = arguments;
    }

    public static MessageValue valueOf(String code, String message) {
        // The empty map makes getArgument return null for any name instead of failing.
        return new MessageValue(new MessageDefinition(code), message, Collections.<String, Object> emptyMap());
    }

    public MessageDefinition getDefinition() {
        return definition;
    }

    public String getMessage() {
        return message;
    }

    public <T> T getArgument(String name, Class<T> type) {
        // A missing name gives null. A value of another type makes Class.cast throw
        // ClassCastException.
        return type.cast(arguments.get(name));
    }
}
