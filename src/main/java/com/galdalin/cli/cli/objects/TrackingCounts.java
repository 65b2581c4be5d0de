package com.galdalin.cli.cli.objects;

import com.galdalin.cli.cli.I18n;
import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;

public class TrackingCounts
{
    /**
     * Volatile so the unsynchronized getters see the latest count. The increments stay
     * synchronized because ++ and += are not atomic.
     */
    private volatile int good = 0;
    private volatile int bad = 0;
    private volatile int other = 0;

    private Integer expectedGood;

    public TrackingCounts()
    {
    }

    /**
     * See what the result state is of the number of bad executions done.
     * @return true if there were no bad executions.
     */
    public boolean noBad()
    {
        return bad == 0;
    }

    public boolean hasBad()
    {
        return bad > 0;
    }

    /**
     * See what the result state is of the number of good executions done.
     * @return true if there were no good executions.
     */
    public boolean noGood()
    {
        return good == 0;
    }

    public boolean hasGood()
    {
        return good > 0;
    }

    /**
     * Multithread safe increment of good counter.
     */
    public synchronized void addGood()
    {
        good++;
    }

    /**
     * Multithread safe increment of bad counter.
     */
    public synchronized void addBad()
    {
        bad++;
    }

    /**
     * Multithread safe increment of other counter.
     */
    public synchronized void addOther()
    {
        other++;
    }

    /**
     * Add to good count
     * @param number to add
     */
    public synchronized void addGood(int number)
    {
        good += number;
    }

    /**
     * Add to bad count
     * @param number to add
     */
    public synchronized void addBad(int number)
    {
        bad += number;
    }

    /**
     * Add to other count.
     * @param number to add.
     */
    public synchronized void addOther(int number)
    {
        other += number;
    }

    public int getGoodCount()
    {
        return good;
    }

    public int getBadCount()
    {
        return bad;
    }

    public int getOtherCount()
    {
        return other;
    }

    public Integer getExpectedGood()
    {
        return expectedGood;
    }

    public void setExpectedGood(Integer expectedGood)
    {
        this.expectedGood = expectedGood;
    }

    /**
     * Static convenience method for adding a good count if an instance is present.
     * @param tracking is the instance, which is allowed to be null.
     */
    public static void addGood(TrackingCounts tracking)
    {
        // A null instance is a no-op, so callers without tracking need no check.
        if (tracking != null)
            tracking.addGood();
    }

    /**
     * Static convenience method for adding a bad count if an instance is present.
     * @param tracking is the instance, which is allowed to be null.
     */
    public static void addBad(TrackingCounts tracking)
    {
        if (tracking != null)
            tracking.addBad();
    }

    /**
     * Create a run actions completion message; throws a ClientException with the message if there were bad actions.
     * @param client for I18N message lookup.
     * @param quiet if true, no leading newline is added.
     * @return a message string
     */
    public String getRunActionCompletionMessage(AbstractClient client, boolean quiet) throws Exceptions.ClientException {
        return getRunActionCompletionMessage(client, "", quiet);
    }

    /**
     * Create a run actions completion message; throws a ClientException with the message if there were bad actions.
     * @param client for I18N message lookup.
     * @param fileMessage a message portion appended to the counts.
     * @param quiet if true, no leading newline is added.
     * @return a message string
     */
    public String getRunActionCompletionMessage(AbstractClient client, String fileMessage, boolean quiet) throws Exceptions.ClientException
    {
        StringBuilder builder = new StringBuilder();

        // The good part appears when any action succeeded or when nothing ran at all, so an empty
        // run still reports zero completed.
        if (getGoodCount() > 0 || (getBadCount() == 0 && getOtherCount() == 0)) {
            builder.append(client.getText(I18n.completion_run_actions, getGoodCount()));
            // A comma only when a warning part follows; otherwise a space.
            builder.append(getOtherCount() > 0 ? ", " : " ");
        }

        if (getOtherCount() > 0)
            builder.append(client.getText(I18n.warning_run_actions, getOtherCount())).append(" ");

        builder.append(fileMessage);

        // When there are failures, the error count is put in front and the whole message is thrown
        // instead of returned.
        if (getBadCount() > 0) {
            // The separator after the error part is ", " when good or warning parts follow, and
            // otherwise a space.
            builder.insert(0, getGoodCount() + getOtherCount() > 0 ? ", " : " ");
            builder.insert(0, client.getText(I18n.error_run_actions, getBadCount()));
            throw new Exceptions.ClientException(builder.toString());
        }

        // Trim removes the trailing space left by the parts before the period is ensured.
        return (quiet ? "" : "\n") + client.getText(I18n.completion_run) + " " + CliUtils.endWithPeriod(builder.toString().trim());
    }

    public void debug()
    {
        System.out.println("good: " + good + ", bad: " + bad + ", other: " + other);
    }
}
