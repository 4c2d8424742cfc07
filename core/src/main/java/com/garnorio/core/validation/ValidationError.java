/*
 * Wraps a single MessageValue and exposes a validation failure through it: the code comes from the
 * value's definition, the message from the value itself, and the object type and field name are
 * read back as String arguments under the TYPE and FIELD_NAME keys.
 */
package com.garnorio.core.validation;

import com.garnorio.core.message.MessageValue;

import javax.annotation.concurrent.Immutable;

/**
 * Message value for validation errors.
 */
@Immutable
public class ValidationError {

    /**
     * Argument key under which getObjectType reads the type of the object that failed validation.
     */
    public static final String TYPE = "type";

    public static final String FIELD_NAME = "fieldName";

    public static final String INVALID_VALUE = "invalidValue";

    ////////////////////////////////////////////////////////////
    // Variables
    ////////////////////////////////////////////////////////////

    private final MessageValue messageValue;

    ////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////

    /**
     * Constructor.
     */
    public ValidationError(MessageValue messageValue) {
        // Every getter dereferences messageValue, so passing null here makes each of them throw
        // NullPointerException.
        this.messageValue = messageValue;
    }

    ////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////

    public String getCode() {
        return messageValue.getDefinition().getCode();
    }

    public String getMessage() {
        return messageValue.getMessage();
    }

    public String getObjectType() {
        return messageValue.getArgument(TYPE, String.class);
    }

    public String getFieldName() {
        return messageValue.getArgument(FIELD_NAME, String.class);
    }

    public MessageValue getMessageValue() {
        return messageValue;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // Produces one line such as "Code: C | Object type: T | Field name: F"; if getArgument
        // returns null, StringBuilder appends the text null in that slot.
        stringBuilder.append("Code: ").append(getCode())
                .append(" | ");
        stringBuilder.append("Object type: ").append(getObjectType())
                .append(" | ");
        stringBuilder.append("Field name: ").append(getFieldName());
        return stringBuilder.toString();
    }
}
