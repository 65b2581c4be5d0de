/*
 * Runs the action lines from the client's run list once for each entity, or once for each line
 * from a LineFeeder. It supports optional continue-on-failure, simulate, quiet and common-suffix
 * behaviour. Sequential runs use this helper's client. Parallel runs give each entity or line a
 * cloned client inside a RunRecursiveAction on a ForkJoinPool. Each task writes through the
 * synchronized joinOutStream, and the first checked exception is rethrown after all tasks are
 * joined. Every run records into the one TrackingCounts, which completionMessage reports at the
 * end.
 */
package com.galdalin.cli.cli.helpers;

import com.galdalin.cli.cli.objects.TrackingCounts;
import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.ExitResult;
import com.galdalin.common.cli.ExitResult2;
import com.galdalin.common.cli.LineFeeder;
import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.utils.CliUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;

/*This class runs a list of action lines for each entry or line, keeps track of the various counts and
  manages the parallel option.*/
public class RunTrackingHelper extends Helper implements Cloneable
{
    /**
     * Counts shared by every run, including parallel tasks, and read by completionMessage.
     */
    protected final TrackingCounts tracking;
    protected final List<String> lineList;
    protected final boolean doContinue;
    protected final boolean quiet;
    protected final boolean simulate;
    protected final boolean parallel;
    protected String common;
    protected String fileMessage;
    protected boolean allowBlankLine;
    protected boolean useClient;

    public RunTrackingHelper(AbstractClient client) throws Exceptions.ClientException
    {
        this(client, client.getRunFromLineList());
    }

    public RunTrackingHelper(AbstractClient client, List<String> lineList) throws Exceptions.ClientException
    {
        super(client);
        tracking = new TrackingCounts();
        this.lineList = lineList;
        quiet = client.getFlag("quiet");
        simulate = client.getFlag("simulate");
        doContinue = client.getFlag("continue");
        parallel = client.hasOption("parallel");
        useClient = false;

        common = client.getStringOrNull("common");

        if (common != null)
        {
            // Turns the client's special double quote marker into a real double quote; replaceAll
            // treats the marker as a regular expression.
            common = common.replaceAll(client.getSpecialDoubleQuote(), "\"");
        }
    }

    /*With useClient set, the entry replacement variables are set on the client rather than its replace map.*/
    public RunTrackingHelper(AbstractClient client, boolean useClient) throws Exceptions.ClientException
    {
        this(client);
        this.useClient = useClient;
    }

    public String run(Collection<? extends AbstractEntity> entityList)
        throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        // Zero or one entity never uses a pool. Sequentially, the loop stops at the first entity
        // whose run returns false.
        if (!parallel || (entityList.size() <= 1))
        {
            for (AbstractEntity entry : entityList)
            {
                if (!run(entry))
                {
                    break;
                }
            }
        }
        else
        {
            ForkJoinPool forkJoinPool = getPool();
            boolean doKeepReplacementVariables = client.hasOption("keepreplacementvariables");
            List<RunRecursiveAction> recursiveList = new ArrayList<>();
            // A pending table create or file clear must finish before other tasks start, so while
            // one is pending each task is joined before the next one is forked.
            boolean waitOnFirstParallelCreate = (client.isRunFromDbCreateTable() || client.isClearFileBeforeAppend());

            for (AbstractEntity entry : entityList)
            {
                AbstractClient clonedClient = client.clone();
                RunRecursiveAction recursiveAction = new RunRecursiveAction(this, clonedClient, entry);
                recursiveList.add(recursiveAction);

                forkJoinPool.execute(recursiveAction);

                if (waitOnFirstParallelCreate)
                {
                    //wait until the pending table create or file clear is done before starting others
                    recursiveAction.quietlyJoin();
                    // The clone's state after its run shows whether the create or clear is still
                    // pending. Once it is not, the main client's flags are reset so later clones
                    // do not redo it.
                    waitOnFirstParallelCreate =  (clonedClient.isRunFromDbCreateTable() ||
                        clonedClient.isClearFileBeforeAppend());

                    if (!waitOnFirstParallelCreate)
                    {
                        //reset so later tasks do not wait
                        client.resetRunFromDbCreateTable();
                        client.resetClearFileBeforeAppend();
                    }
                    else if (getVerbose())
                    {
                        client.getOut().println("Waiting to start parallel activity from either a clear file before request or DB create request: ");
                    }
                }
            }

            for (RunRecursiveAction recursiveAction : recursiveList)
            {
                recursiveAction.quietlyJoin();

                // Copies each clone's replace variables back in task order, so for a shared key
                // the value from the last entry wins.
                if (doKeepReplacementVariables)
                {
                    Map<String,String> recursiveActionMap = recursiveAction.getClient().getReplaceMap();

                    for (Map.Entry<String,String> entry : recursiveActionMap.entrySet())
                    {
                        client.getReplaceMap().put(entry.getKey(), entry.getValue());
                    }
                }
            }

            throwTaskFailure(recursiveList);
        }

        return completionMessage();
    }

    /**
     * Wraps the completion message as a result, ending it with a period.
     */
    public ExitResult2 runResult(Collection<? extends AbstractEntity> entityList)
        throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        return client.getResultHelper().getResult(run(entityList));
    }

    /*Runs the entry with the client of this helper*/
    public boolean run(AbstractEntity entry) throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        return run(this.client, entry);
    }

    /*Returns false when processing of further entries should stop*/
    public boolean run(AbstractClient runClient, AbstractEntity entry) throws Exceptions.ClientException,
        Exceptions.RemoteRestException
    {
        boolean success = true;

        if (useClient)
        {
            // The entity sets its values as replacement variables, either on the client itself or
            // in its replace map, before any line is resolved.
            entry.setReplacementVariables(runClient);
        }
        else
        {
            entry.setReplacementVariables(runClient.getReplaceMap());
        }

        for (String line : lineList)
        {
            line = runClient.findReplace(line);

            if (isActionLine(line))
            {
                line = updateLineWithCommon(line);
                // The line is resolved a second time after the common text is appended, so
                // variables inside the common text are replaced too.
                ExitResult result = runClient.getRunHelper().doSingleRunLine2(tracking, runClient.findReplace(line), quiet, simulate);

                if (!result.isSuccess())
                {
                    // With continue set, a failure leaves success true and the loop goes on to the
                    // next line.
                    success = doContinue;
                    if (!doContinue)
                    {
                        return success;
                    }
                }

                if (result.wasReturnRequested())
                {
                    break;
                }
            }
        }

        return success;
    }

    /**
     * Parallel mode reads the whole feeder and starts one task per line before joining any of
     * them. Sequential mode stops at the first line whose run returns false.
     */
    public String run(LineFeeder lineFeeder) throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        if (parallel)
        {
            ForkJoinPool forkJoinPool = getPool();
            List<RunRecursiveAction> recursiveList = new ArrayList<>();
            String line;

            while ((line = lineFeeder.next()) != null)
            {
                line = client.findReplace(line);
                RunRecursiveAction recursiveAction = new RunRecursiveAction(this, this.getClient().clone(), line);
                recursiveList.add(recursiveAction);
                forkJoinPool.execute(recursiveAction);
            }

            for (RunRecursiveAction recursiveAction : recursiveList)
            {
                recursiveAction.quietlyJoin();
            }

            throwTaskFailure(recursiveList);
        }
        else
        {
            String line;

            while ((line = lineFeeder.next()) != null)
            {
                if (!run(client, line))
                {
                    break;
                }
            }
        }

        return completionMessage();
    }

    /**
     * Unlike the entity form, a requested return makes this false, which stops the sequential
     * feeder loop.
     */
    public boolean run(AbstractClient runClient, String line) throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        boolean success = true;

        if (isActionLine(line))
        {
            line = updateLineWithCommon(line);
            ExitResult result = runClient.getRunHelper().doSingleRunLine2(tracking, runClient.findReplace(line), quiet, simulate);

            if (!result.isSuccess())
            {
                success = doContinue;
            }

            if (result.wasReturnRequested())
            {
                success = false;
            }
        }

        return success;
    }

    /*Rethrows the first checked exception that ended a parallel task, as a sequential run would*/
    private static void throwTaskFailure(List<RunRecursiveAction> recursiveList)
        throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        // Task order decides which failure is reported. For each task, the cause chain is searched
        // until a client or REST exception is found.
        for (RunRecursiveAction recursiveAction : recursiveList)
        {
            for (Throwable cause = recursiveAction.getException(); cause != null; cause = cause.getCause())
            {
                if (cause instanceof Exceptions.ClientException)
                {
                    throw (Exceptions.ClientException) cause;
                }
                if (cause instanceof Exceptions.RemoteRestException)
                {
                    throw (Exceptions.RemoteRestException) cause;
                }
            }
        }
    }

    protected ForkJoinPool getPool()
    {
        // The parallel option value is the pool size; 0 or an unparsable value gives the default
        // ForkJoinPool parallelism. Example: 40 when run as an app becomes 32.
        int poolSize = CliUtils.getInteger(client.getOptionValue("parallel"), 0);

        //when run as an app, the pool size is limited to 32
        if ((poolSize > 32) && client.getSettings().isRunApp())
        {
            poolSize = 32;
        }

        ForkJoinPool forkJoinPool = (poolSize > 0) ? new ForkJoinPool(poolSize) : new ForkJoinPool();

        if (client.getDebug())
        {
            client.getOut().println("Thread pool size for parallel request: " + forkJoinPool.getParallelism());
        }

        return forkJoinPool;
    }

    /**
     * Synchronized so the buffered output of each finished task is appended whole.
     */
    public synchronized void joinOutStream(String output)
    {
        client.getOut().append(output);
    }

    public String completionMessage() throws Exceptions.ClientException
    {
        return tracking.getRunActionCompletionMessage(client, (fileMessage == null) ? "" : fileMessage, quiet);
    }

    public AbstractClient getClient()
    {
        return client;
    }

    /**
     * Comment lines starting with # and, unless allowed, empty lines are not run. They are echoed
     * to output unless quiet, so "# step 2" is printed but not run.
     */
    public boolean isActionLine(String line)
    {
        boolean result = !line.startsWith("#") && (allowBlankLine || !line.equals(""));

        if (!result && !quiet)
        {
            getOut().println(line);
        }

        return result;
    }

    /**
     * The common text is appended after a space, so "list" with common "--quiet" becomes "list
     * --quiet".
     */
    public String updateLineWithCommon(String line)
    {
        return (common == null) ? line : line + " " + common;
    }

    public boolean isParallel()
    {
        return parallel;
    }

    public void setAllowBlankLine(boolean allowBlankLine)
    {
        this.allowBlankLine = allowBlankLine;
    }

    public void setFileMessage(String fileMessage)
    {
        this.fileMessage = fileMessage;
    }
}
