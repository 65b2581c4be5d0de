package com.galdalin.confluence.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.confluence.cli.ConfluenceClient;
import com.galdalin.confluence.cli.objects.RemoteLongTask;
import com.galdalin.confluence.cli.requesthelpers.PseudoRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import org.jsoup.Jsoup;

/**
 * Long running tasks and the search index.
 */
public class SystemHelper extends ConfluenceHelper {

    /**
     * Milliseconds between looks at a running task.
     */
    protected static final long POLL_INTERVAL = 2000;

    /**
     * Helper for the client.
     */
    public SystemHelper(ConfluenceClient client) {

        super(client);
    }

    /**
     * The state of a long task.
     */
    public RemoteLongTask getTask(String taskId) throws ClientException, RemoteRestException {

        return new RemoteLongTask(get("longtask/" + taskId, null));
    }

    /**
     * The state of a long task from the task page, for Cloud tasks the REST API does not report.
     */
    public RemoteLongTask getTaskSpecialCloud(String taskId) throws ClientException, RemoteRestException {

        PseudoRequestHelper helper = client.getPseudoRequestHelper();
        helper.setParameters(params("taskId", taskId));
        helper.makeRequest("/longtaskxml.action");
        return new RemoteLongTask(taskId, Jsoup.parse(helper.getResponseData()));
    }

    /**
     * Wait for a task to complete and give its final state.
     */
    public RemoteLongTask waitForTask(String taskId) throws ClientException, RemoteRestException {

        return waitForTask(getTask(taskId));
    }

    /**
     * Wait for a task to complete, giving its final state; a failed task is an error.
     */
    public RemoteLongTask waitForTask(RemoteLongTask task) throws ClientException, RemoteRestException {

        while (!task.isComplete()) {
            CliUtils.sleep(POLL_INTERVAL);
            task = getTask(task.getId());
        }
        if (!task.isSuccess()) {
            throw new RemoteRestException("Task " + task.getId() + " failed. " + task.getMessage());
        }
        return task;
    }

    /**
     * Have a server index the content changed so far, so searches find it; best effort, nothing on Cloud.
     */
    public void flushSearchIndexQueue() {

        try {
            if (!client.isCloud()) {
                PseudoRequestHelper helper = client.getPseudoRequestHelper();
                helper.setRequestType(RequestType.POST);
                helper.setShouldPrintErrorMessages(false);
                helper.makeRequest("/admin/flushqueue.action");
            }
        }
        catch (ClientException | RemoteRestException ignored) {
            // Searches still work; they may miss the newest changes.
        }
    }
}
