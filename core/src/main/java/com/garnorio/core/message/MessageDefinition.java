package com.garnorio.core.message;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A message's code (a bundle key in braces) and the names of the arguments it takes.
 */
public final class MessageDefinition {

    private final String code;

    private final List<String> argumentNames;

    public MessageDefinition(String code, String... argumentNames) {
        this.code = code;
        this.argumentNames = Collections.unmodifiableList(Arrays.asList(argumentNames));
    }

    public String getCode() {
        return code;
    }
}
