package com.galdalin.monday.cli.requesthelpers;

import com.galdalin.common.cli.utils.CliUtils;

import java.io.PrintStream;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Retry logic used when a monday.com API error is returned due to exceeded complexity limits.
 */
public class Retry {
    private final int maxTries;
    private final int maxTotalWaitSeconds;
    private final int maxSleepSeconds;
    private final PrintStream out;
    private final Consumer<Integer> doSleepSeconds;
    private int totalWaitSeconds;
    private int attempts;
    private int sleepSeconds;
    private boolean abortRetry;

    
    /**
     * Constructor with a replaceable sleep action.
     *
     * @param maxTries               see {@link #Retry(int, int, int, PrintStream)}
     * @param maxTotalWaitSeconds    see {@link #Retry(int, int, int, PrintStream)}
     * @param maxSleepSeconds        see {@link #Retry(int, int, int, PrintStream)}
     * @param out                    see {@link #Retry(int, int, int, PrintStream)}
     * @param doSleepSecondsOverride see {@link #doRealSleep}
     */
    public Retry(int maxTries, int maxTotalWaitSeconds, int maxSleepSeconds, PrintStream out, Consumer<Integer> doSleepSecondsOverride) {
        this.maxTries = maxTries;
        this.maxTotalWaitSeconds = maxTotalWaitSeconds;
        this.maxSleepSeconds = maxSleepSeconds;
        this.totalWaitSeconds = 0;
        this.attempts = 0;
        this.sleepSeconds = 0;
        // Retries start blocked and only become possible after setError parses a complexity error
        // within the sleep limit.
        this.abortRetry = true;
        this.out = out;
        this.doSleepSeconds = doSleepSecondsOverride;
    }

    /**
     * @param maxTries            max number of retry attempts to perform once the Complexity Error is encountered
     * @param maxTotalWaitSeconds safety threshold - the max number of seconds that may be spent sleeping in total -
     *                            exceeding this value will abort further retry attempts
     * @param maxSleepSeconds     safety threshold - the single maximum number of seconds in a sleep cycle -
     *                            a single sleep cycle beyond this value will abort further retry attempts
     * @param out                 the output printer
     */
    public Retry(int maxTries, int maxTotalWaitSeconds, int maxSleepSeconds, PrintStream out) {
        this(maxTries, maxTotalWaitSeconds, maxSleepSeconds, out, Retry::doRealSleep);
    }

    /**
     * Set Retry/Wait error based on external API error code and error message.  Currently only Complexity Exceeded errors are supported.
     *
     * @param errorCode    as returned by monday.com API
     * @param errorMessage as returned by monday.com API
     */
    public void setError(String errorCode, String errorMessage) {
        // This is reset on every call, so any error other than a complexity error, or a complexity
        // message that fails before being parsed, leaves retries blocked.
        abortRetry = true; // by default we assume all other errors are real errors
        if (StringUtils.equalsIgnoreCase(errorCode, "ComplexityException")) {
            try {
                onComplexityError(errorMessage);
            } catch (Exception e) {
                // A null message fails in matching before abortRetry changes, so it stays true and
                // no retry follows.
                out.println("Error parsing complexity error message: " + e.getMessage());
            }
        }
    }

    /**
     * Complexity Error received, setup any retry/wait sleep pattern.
     *
     * @param errorMessage nice message passed in monday.com errorMessage from the original Complexity Exception
     */
    private void onComplexityError(String errorMessage) {
        String regex = "cost (\\d+) .*?remaining (\\d+) .*?out of (\\d+) .*?(\\d+) seconds";
        String regex2 = "(\\d+) second";

        // nice parsing of message if available
        Matcher m = Pattern.compile(regex).matcher(errorMessage);
        // Used when no seconds value can be read from the message.
        int delaySec = 30;
        if (m.find()) {
            int cost = CliUtils.getInteger(m.group(1), 0);
            int outOf = CliUtils.getInteger(m.group(3), -1);
            delaySec = CliUtils.getInteger(m.group(4), 30);
            // For "cost 500 ... remaining 10 ... out of 400 ... 20 seconds", the cost 500 exceeds
            // the budget 400, so retrying is aborted whatever the delay.
            abortRetry = cost > outOf || delaySec > maxSleepSeconds;  // no retry if our initial cost is too much to handle, or if the single sleep time exceeds our threshold
            sleepSeconds = delaySec;
        } else {  // backup parsing for X second requirement
            // Fallback that takes the first number followed by "second", for messages that lack
            // the full cost layout.
            m = Pattern.compile(regex2).matcher(errorMessage);
            if (m.find()) {
                delaySec = CliUtils.getInteger(m.group(1), 30);
            }
            sleepSeconds = delaySec;
            abortRetry = delaySec > maxSleepSeconds;  // no retry if this single sleep time exceeds our threshold
        }
        if (abortRetry) {
            out.println("Query complexity needed exceeds user's limit. Auto delay will not help. Please retry later or contact Monday.com Support to increase your complexity budget to run this query.");
        }
    }

    /**
     * The heart of the Retry/Wait attempt.  May be called as needed before each repeated retry attempt.
     * Performs sleep as specified in the Complexity Exception error message, if available, unless {@link #canRetry()}
     * forbids it based on:
     * - the parsed error
     * - maxTries
     * - maxTotalWaitSeconds
     */
    public void await() {
        // This method never counts attempts, so the caller must call incrementAttempts or maxTries
        // is never reached.
        if (!canRetry()) {
            return;
        }
        out.println(CliUtils.endWithPeriod("Delay " + sleepSeconds + " seconds and retry due to: Query complexity needed exceeds user's limit."));
        doSleepSeconds.accept(sleepSeconds);
        // The total is checked before sleeping, so it can exceed maxTotalWaitSeconds by up to one
        // sleep: with 50 of 60 used, a 30-second sleep still runs and the total becomes 80.
        totalWaitSeconds += sleepSeconds;
    }

    /**
     * Default sleep action used by {@link #Retry(int, int, int, PrintStream)}: lets the thread sleep slightly
     * longer than the requested number of seconds.
     */
    private static void doRealSleep(int secs) {
        // Ten extra milliseconds per second gives a small margin, so 20 seconds sleeps 20200 ms.
        CliUtils.sleep(secs * 1010L);
    }

    /**
     * Are we allowed to make another retry attempt based on configured maximums?
     *
     * @return true if yes, false otherwise
     */
    public boolean canRetry() {
        return !abortRetry && attempts < maxTries && totalWaitSeconds < maxTotalWaitSeconds;
    }

    /**
     * Increases number of current attempts
     */
    public void incrementAttempts() {
        attempts++;
    }

    /**
     * @return number of failed/repeat query attempts performed
     */
    public int getFailedAttempts() {
        return attempts;
    }

    /**
     * @return number of seconds we spent sleeping (between failed attempts)
     */
    public int getTotalWaitSeconds() {
        return totalWaitSeconds;
    }
}
