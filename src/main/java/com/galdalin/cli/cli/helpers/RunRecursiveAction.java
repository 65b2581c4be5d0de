/*
 * Fork/join task that runs one entry, or one input line, of a parallel run through
 * RunTrackingHelper on its own cloned client. All output from the task goes to a private buffer.
 * The buffer is added to the helper's shared output only when the task finishes, so the text of
 * concurrent tasks is not interleaved line by line.
 */
package com.galdalin.cli.cli.helpers;

import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.AbstractEntity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.RecursiveAction;

public class RunRecursiveAction extends RecursiveAction
{
    private final RunTrackingHelper helper;
    private final AbstractClient client;
    private AbstractEntity entry;
    private String line;

    /**
     * Entry mode: line stays null, which compute uses to choose the entity run.
     */
    RunRecursiveAction(RunTrackingHelper helper, AbstractClient client, AbstractEntity entry)
    {
        this.helper = helper;
        this.client = client;
        this.entry = entry;
    }

    RunRecursiveAction(RunTrackingHelper helper, AbstractClient client, String line)
    {
        this.helper = helper;
        this.client = client;
        this.line = line;
    }

    /**
     * Standard output and error of the cloned client are redirected to the task's buffer before
     * the run starts.
     */
    @Override
    protected void compute()
    {
        /*Note: compute() override cannot throw checked exceptions. The output of this task is collected
          in its own buffer and joined into the shared output when the task ends*/
        ByteArrayOutputStream outputStream = null;

        outputStream = new ByteArrayOutputStream();

        try
        {
            PrintStream printStream = new PrintStream(outputStream);
            client.getSettings().setOut(printStream);
            client.getSettings().setErr(printStream);

            if (line == null)
            {
                this.helper.run(client, entry);
            }
            else
            {
                this.helper.run(client, line);
            }
        }
        catch (Exceptions.ClientException | Exceptions.RemoteRestException e)
        {
            // Checked exceptions are wrapped so the task completes exceptionally;
            // RunTrackingHelper.throwTaskFailure walks the cause chain after joining and rethrows
            // the original.
            throw new AssertionError(e);
        }
        finally
        {
            if (outputStream != null)
            {
                // Runs in finally so the partial output of a failed run is still added to the
                // shared output.
                helper.joinOutStream(outputStream.toString());
            }
        }
    }

    public AbstractClient getClient()
    {
        return client;
    }
}
