package com.galdalin.common.cli;

import java.io.PrintStream;

/**
 * A Logger object is used to access the logging framework of a specific client. Loggers provide a centralized
 * way to access logging support for an application.
 */
public class Logger {

    protected final PrintStream  out;
    protected final String  prefix;
    protected final boolean debug;
    protected final boolean verbose;


    /**
     * Main constructor to configure the logging console, display prefix and mode(s).
     * @param out the target output console for which to log messages.
     * @param prefix the display prefix for every log entry.
     * @param debug a flag to indicate if debug mode is on (impacts verbose setting).
     * @param verbose a flag to indicate if verbose is on (or subsumbed by debug setting).
     */
    public Logger(PrintStream out, String prefix, boolean debug, boolean verbose) {
        this.out = out;
        this.prefix = prefix;
        this.debug = debug;
        // With debug on, error, warn and info are all logged as well.
        this.verbose = verbose || debug;  // verbose implied if debug mode active
    }


    /**
     * Route the {@param message} and optional replacements to the configured output IO stream.
     * @param messageWithPlaceholders the message with placeholders to output.
     * @param replacements optional values to replace the positional parameters in the message.
     */
    public void debug(String messageWithPlaceholders, Object... replacements) {

        // Debug output needs the debug flag itself; verbose alone does not enable it.
        if (debug) {
            logMessage("debug", messageWithPlaceholders, replacements);
        }
    }


    /**
     * Route the {@param message} and optional replacements to the configured output IO stream.
     * @param messageWithPlaceholders the message with placeholders to output.
     * @param replacements optional values to replace the positional parameters in the message.
     */
    public void error(String messageWithPlaceholders, Object... replacements) {

        // error, warn and info are all gated by verbose, so nothing is printed unless verbose or
        // debug is set.
        if (verbose) {
            logMessage("error", messageWithPlaceholders, replacements);
        }
    }


    /**
     * Route the {@param message} and optional replacements to the configured output IO stream.
     * @param messageWithPlaceholders the message with placeholders to output.
     * @param replacements optional values to replace the positional parameters in the message.
     */
    public void warn(String messageWithPlaceholders, Object... replacements) {

        if (verbose) {
            logMessage("warn", messageWithPlaceholders, replacements);
        }
    }


    /**
     * Route the {@param message} and optional replacements to the configured output IO stream.
     * @param messageWithPlaceholders the message with placeholders to output.
     * @param replacements optional values to replace the positional parameters in the message.
     */
    public void info(String messageWithPlaceholders, Object... replacements) {

        if (verbose) {
            logMessage("info", messageWithPlaceholders, replacements);
        }
    }


    protected void logMessage(String level, String message, Object... params) {
        // Output looks like "cli (warn): text" for the prefix "cli".
        out.println(prefix + " (" + level + "): " + convert(message, params));
    }


    protected String convert(String message, Object... params) {

        // replace placeholders in the message
        String provider = message;
        // Each value fills the leftmost "{}" that remains, e.g. ("{} of {}", 3, 5) gives "3 of 5".
        // Extra values are ignored, and unfilled placeholders stay as "{}". A null value puts "{}"
        // back.
        for(Object param : params) {

            // replacements occur left to right
            String safeParam = param == null ? "{}" :
                    param.toString().replace("\\", "\\\\").replace("$", "\\$");

            // substitute the first position placeholder
            provider = provider.replaceFirst("\\{\\}", safeParam);
        }

        return provider;
    }
}
