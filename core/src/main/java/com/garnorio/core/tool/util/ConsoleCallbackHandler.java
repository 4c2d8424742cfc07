/*
 * Overrides the text, password and choice callbacks so that they talk to the user. Output and
 * input use System.console() when it exists and fall back to System.out and System.in otherwise;
 * this check is made again on each call. The single shared instance keeps one buffered reader over
 * System.in across calls, and readLine is synchronized so that callers do not interleave reads on
 * it.
 */
package com.garnorio.core.tool.util;

import com.google.common.primitives.Ints;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import javax.annotation.Nullable;
import javax.security.auth.callback.ChoiceCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;

/**
 * Asks the user on the console, or on standard input and output when there is no console. Empty
 * input or the end of input picks the callback's default.
 */
public final class ConsoleCallbackHandler extends AbstractCallbackHandler {

    /**
     * The only instance, handed out by getInstance, so every caller shares the same reader state.
     */
    private static final ConsoleCallbackHandler INSTANCE = new ConsoleCallbackHandler();

    /**
     * The System.in stream the reader was built on, compared by identity so that a later
     * System.setIn gets a new reader.
     */
    private InputStream readerSource;

    private BufferedReader reader;

    private ConsoleCallbackHandler() {
    }

    public static ConsoleCallbackHandler getInstance() {
        return INSTANCE;
    }

    @Override
    protected void handleTextOutput(TextOutputCallback callback) {
        // ERROR and WARNING messages get a prefix; INFORMATION and any other type is printed bare.
        String prefix = callback.getMessageType() == TextOutputCallback.ERROR ? "ERROR: "
                : callback.getMessageType() == TextOutputCallback.WARNING ? "WARNING: " : "";
        println(prefix + callback.getMessage());
    }

    @Override
    protected void handlePassword(PasswordCallback callback) throws IOException {
        Console console = System.console();
        char[] password;
        // Console.readPassword hides the typed text. When there is no console, or echo is on, the
        // password is read as an ordinary visible line.
        if (console != null && !callback.isEchoOn()) {
            password = console.readPassword("%s", callback.getPrompt());
        } else {
            String line = readLine(callback.getPrompt());
            // At the end of input the password stays null.
            password = line == null ? null : line.toCharArray();
        }
        callback.setPassword(password);
        if (password != null) {
            // PasswordCallback.setPassword stores a copy, so only this local array is overwritten
            // with spaces.
            Arrays.fill(password, ' ');
        }
    }

    @Override
    protected void handleChoice(ChoiceCallback callback) throws IOException {
        callback.setSelectedIndex(choose(callback.getPrompt(), callback.getChoices(), callback.getDefaultChoice()));
    }

    /**
     * Lists the choices numbered from 1 and reads a number or a choice's name until one matches.
     */
    private int choose(@Nullable String prompt, String[] choices, int defaultIndex) throws IOException {
        if (prompt != null) {
            println(prompt);
        }
        for (int i = 0; i < choices.length; i++) {
            println("  " + (i + 1) + ") " + choices[i]);
        }
        while (true) {
            // The prompt shows the default as a 1-based number: default index 0 shows "Choice
            // [1]".
            String line = readLine("Choice [" + (defaultIndex + 1) + "]: ");
            if (line == null || line.trim().isEmpty()) {
                return defaultIndex;
            }
            Integer number = Ints.tryParse(line.trim());
            // With three choices, "2" gives index 1; "0" or "4" fall through to matching by name.
            if (number != null && number >= 1 && number <= choices.length) {
                return number - 1;
            }
            for (int i = 0; i < choices.length; i++) {
                // A name matches its choice regardless of case after the input is trimmed.
                if (choices[i].equalsIgnoreCase(line.trim())) {
                    return i;
                }
            }
            // The loop asks again. Only a valid answer, an empty line or the end of input leaves
            // it.
            println("Please enter a number from 1 to " + choices.length + ".");
        }
    }

    private static void println(String line) {
        Console console = System.console();
        if (console != null) {
            // Passing the line through "%s" keeps any percent sign in it from being read as a
            // format directive.
            console.printf("%s%n", line);
        } else {
            System.out.println(line);
        }
    }

    /**
     * The next line, or null at the end of input.
     */
    @Nullable
    private synchronized String readLine(String prompt) throws IOException {
        Console console = System.console();
        if (console != null) {
            return console.readLine("%s", prompt);
        }
        System.out.print(prompt);
        System.out.flush();
        // One reader per input stream, so input read ahead into its buffer is not lost.
        if (reader == null || readerSource != System.in) {
            readerSource = System.in;
            reader = new BufferedReader(new InputStreamReader(System.in));
        }
        return reader.readLine();
    }
}
