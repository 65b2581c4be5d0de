/*
 * Submits a JSON import to the /importer/json endpoint, polls the job it starts until the job
 * finishes, and turns the final status into a message or an exception. importData takes the data
 * from the given value or from a file. The string overload of importJson checks that the data is
 * valid JSON, and the JSONObject overload starts the job, polls its status with a sleep between
 * requests and can fetch the job log. handleStatusMessage then throws on an aborted job or on any
 * failures, and otherwise reports how many items were imported and how many warnings there were.
 */
package com.galdalin.jira.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.objects.ImportStatus;
import com.galdalin.jira.cli.requesthelpers.ImportRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class ImportHelper extends Helper {
    /**
     * Milliseconds to sleep between status polls when importData starts the import.
     */
    static final int DEFAULT_SLEEP_TIME = 2000;

    public ImportHelper(JiraClient client) {
        super(client);
    }

    // Request helper for the importer endpoint
    public ImportRequestHelper getImportRequestHelper() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // A new request helper is built on each call, so settings from an earlier import do not
        // carry over.
        return new ImportRequestHelper(client);
    }

    // Import the data passed in or read from a file
    public String importData(String value, String fileName, String logFileName, boolean quiet) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        ImportStatus status = importJson(value, fileName, logFileName, quiet, DEFAULT_SLEEP_TIME);
        String message = handleStatusMessage(status);
        return message;
    }

    protected String handleStatusMessage(ImportStatus status) throws Exceptions.ClientException {
        final String failureSegment = "Check messages and logs for more details. Use --verbose or --options "
                + "logFile=- to get a detailed log.";
        // Abort is checked before failures, so an aborted job reports the abort even if it also
        // has failures.
        if (status.isAborted()) {
            throw new Exceptions.ClientException("Data import processing aborted. " + failureSegment);
        }
        if (status.getFailureCount() > 0) {
            throw new Exceptions.ClientException(status.getFailureCount() + " failures. " + failureSegment);
        }
        String message = status.getItemsImportedCount() + " items imported successfully.";
        if (status.getWarningCount() > 0) {
            message += " There were " + status.getWarningCount() + " warnings. " + failureSegment;
        }
        return message;
    }

    protected ImportStatus importJson(String value, String fileName, String logFileName, boolean quiet, int sleepMilliseconds) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String encoding = client.getEncodingParameterWithDefault();
        // A value that is not blank takes precedence over the file; otherwise the file is read
        // with the client's encoding.
        String data = StringUtils.isNotBlank(value) ? value : client.getFileAsString(fileName, encoding);
        data = data.trim();
        JSONObject json = JsonUtils.getJsonOrNull(data);
        if (json == null) {
            String parseError = JsonUtils.debugJsonString(data);
            if (client.getVerbose()) {
                // Verbose output shows at most the first 5000 characters of the data that could
                // not be parsed.
                client.getOut().println("data starts with: " + (data.length() <= 5000 ? data : data.substring(0, 5000)));
            }
            throw new Exceptions.ClientException("Data is not valid json. " + (StringUtils.isNotBlank(parseError) ? parseError : ""));
        }
        return importJson(json, logFileName, encoding, quiet, sleepMilliseconds);
    }

    // Make the request
    protected ImportStatus importJson(JSONObject json, String logFileName, String encoding, boolean quiet, int sleepMilliseconds) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String request = "/importer/json";
        DefaultRequestHelper helper = getImportRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setPostData(json);
        // Make the request to start the process
        helper.makeRequest(request);
        // Get the status url
        JSONObject responseJson = helper.getResponseJson();
        // The job status and log URLs are read from the nested job object of the start response.
        String statusUrl = JsonUtils.getString(responseJson, "job", "url");
        String logUrl = JsonUtils.getString(responseJson, "job", "log");
        // Chop the portion up to /rest/
        statusUrl = statusUrl.replaceFirst(".*?/rest/", "/rest/");
        logUrl = logUrl.replaceFirst(".*?/rest/", "/rest/");
        // Retrieve the status until it is finished
        client.getOut().println("Import status being retrieved from " + statusUrl + ".\n"
                + "Log information will be retrieved from " + logUrl + ".");
        helper = client.getRequestHelper("");
        helper.setRequestType(DefaultRequestHelper.RequestType.GET);
        // Counts completed polls; it drives both the periodic status printout and the progress
        // dots.
        int i = 0;
        while (true) {
            // Make the request
            helper.makeRequest(statusUrl);
            JSONObject jobJson = helper.getResponseJson();
            ImportStatus status = new ImportStatus(jobJson);
            // If we are finished, just print what we got back
            if (!quiet && (status.isFinished() || (i % 5) == 1)) {
                client.getOut().print('\n');
                client.getOut().println(status.getFormattedOutput());
                if (!status.isFinished()) {
                    client.getOut().print("Waiting");
                }
            }
            if (status.isFinished()) {
                // We are finished
                if (!quiet) {
                    client.getOut().println("");
                }
                // Get the data from the log url if it was specified
                boolean doLog = StringUtils.isNotBlank(logFileName);
                // The log is fetched only when a log file is named or verbose is on.
                if (doLog || client.getVerbose()) {
                    // The log is requested with an accept-all content type.
                    helper.setContentType(DefaultRequestHelper.RequestContentType.ALL);
                    helper.makeRequest(logUrl);
                    String logData = helper.getResponseData();
                    // A log file name of "-" means print the log instead of writing a file.
                    if (doLog && !logFileName.equals("-")) {
                        FileUtilities.writeToFile(logData, logFileName, encoding);
                    }
                    if ("-".equals(logFileName) || client.getVerbose()) {
                        client.getOut().println("\n" + logData);
                    }
                }
                return status;
            }
            // Prints a progress dot for each unfinished poll after the first one, unless quiet.
            if (!quiet && i != 0) {
                client.getOut().print(" .");
            }
            // The loop has no poll limit; it returns only when the status reports the job
            // finished.
            CliUtils.sleep(sleepMilliseconds);
            i++;
        }
    }
}
