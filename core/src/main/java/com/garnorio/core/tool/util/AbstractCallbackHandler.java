package com.garnorio.core.tool.util;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.ChoiceCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatches each callback to the method for its type. Every method answers with the callback's
 * default without asking anybody; subclasses override the ones they can ask about.
 */
public abstract class AbstractCallbackHandler implements CallbackHandler {

    private static final Logger logger = LoggerFactory.getLogger(AbstractCallbackHandler.class);

    /**
     * Answers every callback with its default, never prompting.
     */
    public static class DefaultCallbackHandler extends AbstractCallbackHandler {
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof TextOutputCallback) {
                handleTextOutput((TextOutputCallback) callback);
            } else if (callback instanceof PasswordCallback) {
                handlePassword((PasswordCallback) callback);
            } else if (callback instanceof ChoiceCallback) {
                handleChoice((ChoiceCallback) callback);
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }

    protected void handleTextOutput(TextOutputCallback callback) throws IOException {
        switch (callback.getMessageType()) {
        case TextOutputCallback.ERROR:
            logger.error(callback.getMessage());
            break;
        case TextOutputCallback.WARNING:
            logger.warn(callback.getMessage());
            break;
        default:
            logger.info(callback.getMessage());
        }
    }

    /**
     * There is no default password: the password stays unset.
     */
    protected void handlePassword(PasswordCallback callback) throws IOException {
    }

    protected void handleChoice(ChoiceCallback callback) throws IOException {
        callback.setSelectedIndex(callback.getDefaultChoice());
    }
}
