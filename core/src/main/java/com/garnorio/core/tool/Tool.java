package com.garnorio.core.tool;

import com.garnorio.core.tool.util.ExitStatus;
import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.PatternLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base of a command-line program: {@link #run(Tool, String[])} parses the arguments against
 * {@link #options()}, then calls {@link #initialize(CommandLine)} and {@link #execute()}; every
 * failure goes to {@link #handleException(Exception)}, which picks the exit status.
 */
public abstract class Tool implements Closeable {

    private static final int WIDTH = 80;

    /**
     * Prints lines for the end of the help text, wrapped at the help width.
     */
    public static final class ExtendedUsageFormatter {

        private final PrintWriter out;

        private int tab;

        ExtendedUsageFormatter(PrintWriter out) {
            this.out = out;
        }

        /**
         * The column where wrapped continuation lines start.
         */
        public void setTab(int tab) {
            this.tab = tab;
        }

        /**
         * Prints {@code String.format(pattern, args)} as one line, wrapped at spaces when too wide.
         */
        public void format(String pattern, Object... args) {
            String text = String.format(pattern, args);
            String indent = "";
            while (indent.length() + text.length() > WIDTH) {
                int cut = text.lastIndexOf(' ', WIDTH - indent.length());
                if (cut <= 0) {
                    break;
                }
                out.println(indent + text.substring(0, cut));
                text = CharMatcher.is(' ').trimLeadingFrom(text.substring(cut));
                indent = Strings.repeat(" ", tab);
            }
            out.println(indent + text);
        }
    }

    private Options options;

    /**
     * Runs the tool; {@code --help} prints the help and succeeds without executing.
     */
    public static ExitStatus run(Tool tool, String[] args) {
        try {
            tool.options = tool.options();
            CommandLine commandLine = new GnuParser().parse(tool.options, args);
            if (commandLine.hasOption("help")) {
                tool.usage(System.out);
                return ExitStatus.SUCCESS;
            }
            tool.initialize(commandLine);
            return tool.execute();
        } catch (Exception e) {
            return tool.handleException(e);
        }
    }

    /**
     * The bundle named after the class with "Messages" appended, e.g. {@code a.b.FooMessages} for
     * {@code a.b.Foo}.
     */
    protected static ResourceBundle messagesFor(Class<?> type) {
        return ResourceBundle.getBundle(type.getName() + "Messages", Locale.getDefault(), type.getClassLoader());
    }

    /**
     * The options every tool has: help and the log level switches. Subclasses add theirs.
     */
    protected Options options() {
        Options options = new Options();
        options.addOption("h", "help", false, "Print this help and exit.");
        options.addOption(null, "verbose", false, "Log progress messages.");
        options.addOption(null, "debug", false, "Log debug messages; slow, only for diagnosing problems.");
        return options;
    }

    /**
     * Sets up logging: without a log4j configuration, warnings and errors go to standard error;
     * {@code --verbose} lowers the root level to INFO and {@code --debug} to DEBUG.
     */
    protected void initialize(CommandLine commandLine) throws Exception {
        org.apache.log4j.Logger root = LogManager.getRootLogger();
        if (!root.getAllAppenders().hasMoreElements()) {
            root.addAppender(new ConsoleAppender(new PatternLayout("%-5p %m%n"), ConsoleAppender.SYSTEM_ERR));
            root.setLevel(Level.WARN);
        }
        if (commandLine.hasOption("debug")) {
            root.setLevel(Level.DEBUG);
        } else if (commandLine.hasOption("verbose")) {
            root.setLevel(Level.INFO);
        }
    }

    protected abstract ExitStatus execute() throws Exception;

    /**
     * A usage failure prints its message and the help; anything else is logged (with the stack
     * trace when debugging). The status comes from {@link ExitStatus#forThrowable(Throwable)}.
     */
    protected ExitStatus handleException(Exception exception) {
        ExitStatus status = ExitStatus.forThrowable(exception);
        if (status == ExitStatus.USAGE) {
            System.err.println(exception.getMessage());
            usage(System.err);
        } else {
            Logger logger = LoggerFactory.getLogger(getClass());
            String message = Strings.isNullOrEmpty(exception.getMessage()) ? exception.toString() : exception.getMessage();
            if (logger.isDebugEnabled()) {
                logger.error(message, exception);
            } else {
                logger.error(message);
            }
        }
        return status;
    }

    /**
     * Adds text after the option list of the help.
     */
    protected void extendedUsage(ExtendedUsageFormatter out) {
    }

    @Override
    public void close() throws IOException {
    }

    private void usage(PrintStream stream) {
        if (options == null) {
            return;
        }
        PrintWriter out = new PrintWriter(stream);
        new HelpFormatter().printHelp(out, WIDTH, getClass().getSimpleName() + " [options] [arguments]", null, options,
                HelpFormatter.DEFAULT_LEFT_PAD, HelpFormatter.DEFAULT_DESC_PAD, null, false);
        extendedUsage(new ExtendedUsageFormatter(out));
        out.flush();
    }
}
