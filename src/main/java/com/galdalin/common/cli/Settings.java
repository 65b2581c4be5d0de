package com.galdalin.common.cli;

import com.galdalin.common.cli.utils.CliUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Map;

/**
 * Settings of one run: the streams, the debug levels, the file prefix and temp files, and what kind of run it is.
 * The defaults are those of a plain command line run.
 */
public class Settings implements Cloneable {

    /**
     * Debug output, set from the ACLI_CONFIG_DEBUG property or environment variable (any value but false); a value of
     * 9 also sets debug9 for the most detail.
     */
    public boolean debug;
    public boolean debug9;

    protected PrintStream out = System.out;
    protected PrintStream err = System.err;
    protected InputStream in = System.in;
    protected String filePrefix;
    protected File tempFile;
    protected File temp2File;

    /**
     * Run inside a host application instead of from the command line; the host hands in the feedback map.
     */
    protected boolean runApp;
    protected boolean runAppConfluence;
    protected Map<String, Object> appFeedback;

    /**
     * The connector (licence) requirement. Nothing turns it off.
     */
    protected final boolean connectorRequired = true;
    protected int rateLimitLoopCount = 10;

    /**
     * Initialiser.
     */
    public Settings() {

        String value = CliUtils.resolveRuntimeProperty(Constants.ENVIRONMENT_VARIABLE_CONFIG_DEBUG);
        debug = value != null && !value.isBlank() && !value.trim().equalsIgnoreCase("false");
        debug9 = debug && value.trim().equals("9");

    }

    /**
     * Clone this. Streams, flags and temp files are shared by the copy.
     *
     * @return A copy of the settings.
     */
    @Override
    public Settings clone() {

        try {

            return (Settings) super.clone();

        } catch (CloneNotSupportedException e) {

            // Not reachable, because Settings implements Cloneable.
            throw new AssertionError();

        }

    }

    public PrintStream getOut() {

        return out;

    }

    public void setOut(PrintStream out) {

        this.out = out;

    }

    public PrintStream getErr() {

        return err;

    }

    public void setErr(PrintStream err) {

        this.err = err;

    }

    public InputStream getIn() {

        return in;

    }

    /**
     * Get the stream for the final result message.
     *
     * @param success True when the action succeeded.
     * @return Standard out for success, standard error otherwise.
     */
    public PrintStream getResultMessageStream(boolean success) {

        return success ? out : err;

    }

    /**
     * Show the result of an action that a script ran: its message, which by then holds any result data (the run
     * sets the message after the data, and ExitResult.setMessage appends the data), so the data is not shown again.
     *
     * @param exitResult The result.
     */
    public void sendExitResultMessage(ExitResult exitResult) {

        if (exitResult.getMessage() != null) {

            getResultMessageStream(exitResult.isSuccess()).println(exitResult.getMessage());

        }

    }

    /**
     * Get the feedback map of the host application.
     *
     * @return The map, or null on the command line.
     */
    public Map<String, Object> getAppFeedback() {

        return appFeedback;

    }

    public boolean isRunApp() {

        return runApp;

    }

    public boolean isRunAppConfluence() {

        return runAppConfluence;

    }

    public boolean isConnectorRequired() {

        return connectorRequired;

    }

    /**
     * Get the first temp file (@temp), created on first use and deleted when the program ends.
     *
     * @return The temp file.
     */
    public File getTempFile() {

        if (tempFile == null) {

            tempFile = createTempFile();

        }
        return tempFile;

    }

    /**
     * Get the second temp file (@temp2), created on first use and deleted when the program ends.
     *
     * @return The temp file.
     */
    public File getTemp2File() {

        if (temp2File == null) {

            temp2File = createTempFile();

        }
        return temp2File;

    }

    public boolean doesTempFileExist() {

        return tempFile != null && tempFile.exists();

    }

    /**
     * Create a temp file that is deleted on exit.
     *
     * @return The file.
     */
    protected File createTempFile() {

        try {

            File file = File.createTempFile(Constants.ACLI_SCRIPT_PREFIX, ".tmp");
            file.deleteOnExit();
            return file;

        } catch (IOException e) {

            throw new IllegalStateException("Unable to create a temporary file. " + e.getMessage(), e);

        }

    }

    public String getFilePrefix() {

        return filePrefix;

    }

    public void setFilePrefix(String filePrefix) {

        this.filePrefix = filePrefix;

    }

    /**
     * Get how often a rate limited request is retried.
     *
     * @return The count.
     */
    public int getRateLimitLoopCount() {

        return rateLimitLoopCount;

    }

    public void debugLog(String message) {

        if (debug) {

            out.println(message);

        }

    }

    public void debugLog9(String message) {

        if (debug9) {

            out.println(message);

        }

    }

    public void debugLog9(Throwable throwable) {

        if (debug9) {

            throwable.printStackTrace(out);

        }

    }

    public void verboseLog(String message) {

        debugLog(message);

    }

    /**
     * Log the time taken since the start, when debugging.
     *
     * @param startMillis The start time in milliseconds.
     * @param label What was timed.
     */
    public void debugPerformance(long startMillis, String label) {

        debugLog("Performance: " + label + " took " + (System.currentTimeMillis() - startMillis) + " ms.");

    }

    public void debugStackTrace() {

        if (debug) {

            new Throwable("Stack trace").printStackTrace(out);

        }

    }
}
