/*
 * Sends GraphQL requests to Monday and retries failed ones. queryRequest records the request as
 * current and prepares either a JSON POST body or a multipart upload before calling makeRequest.
 * If that call throws one of four exception types, it is repeated once after two seconds. The
 * connection setup reads the current request to add the bearer token and the API-Version header.
 * The overridden request loop reads error fields from each response body, waits and retries
 * through Retry until it succeeds or runs out of limits. When the log environment variable names
 * an existing file, each call appends its timing, the request and the response to it.
 */
package com.galdalin.monday.cli.requesthelpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Request helper for the monday operations.
 */
public class RequestHelper extends DefaultRequestHelper {

    public static final int DEFAULT_429_WAIT = 30;

    // logging start:
    public static final String FORMAT_LOG_HEADER = "\n\n- - - - - - - - - - %s with elapsed time: %s ms - - - - - - - - - -\n";
    public static final String FORMAT_LOG_REQUEST_NO_RESULTS = "GraphQL request%s%s: \n%s\n";
    /**
     * Filled in getLogEntry with, in order, the operation and version text, the variables text,
     * the GraphQL query and the results; the NO_RESULTS variant has no results slot.
     */
    public static final String FORMAT_LOG_REQUEST = "GraphQL request%s%s: \n%s\nResults:\n%s\n";
    public static final String FORMAT_LOG_OPERATION = " using %s";
    public static final String FORMAT_LOG_VARIABLES = " with variables %s";
    /**
     * queryRequest logs only when this variable is set. addGraphQLLogEntry writes only when its
     * value is a non-blank path to a file that already exists.
     */
    public static final String ENVIRONMENT_VARIABLE_REQUEST_LOG_FILE = "ACLI_REQUEST_LOG_FILE";
    // logging end

    public static final String API_VERSION_HEADER = "API-Version";

    // time related:

    public static final int MAX_TOTAL_WAIT_SECONDS_RUN_APP = 60 * 5;
    /**
     * These limits of 60 seconds per wait and 300 seconds in total apply only when the settings
     * report run-app mode; otherwise both are Integer.MAX_VALUE.
     */
    public static final int MAX_WAIT_SECONDS_RUN_APP = 60;

    /**
     * Recreated at the start of each request loop. It collects the error message of every failed
     * attempt that is retried, so getLogEntry can print them before the final response. It is null
     * until the first loop runs.
     */
    protected List<String> delayMessageList;
    /**
     * Set first in queryRequest and then read by the body builder, the API-Version header and
     * logging, so these steps describe the most recent queryRequest call.
     */
    protected Request currentRequest;

    /**
     * Typed copy of the client given to the superclass, used for the token, settings, verbosity
     * and output without a cast.
     */
    protected MondayClient client;

    public RequestHelper(MondayClient client) {
        super(client);
        this.client = client;
        setRequestType(DefaultRequestHelper.RequestType.POST);
        setUseAuthorization(true);

        // by default, check connections in 0.25 minutes
        this.rateLimitSleepSeconds = 60/4;
        // HTTP error decoding goes through MondayErrorDecoder, which turns a 400 response into a
        // MondayInvalidRequestException.
        setErrorDecoder(new MondayErrorDecoder());
    }

    public Request.Builder requestBuilder() {
        return new Request.Builder(client);
    }

    /**
     * Make a request to Monday.
     *
     * @param request the Request to be made
     * @return the returned JSONObject
     * @throws Exceptions.ClientException    for local client errors
     * @throws Exceptions.RemoteRestException for any remote REST call errors
     */
    public JSONObject queryRequest(Request request)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        this.currentRequest = request;
        Request.Attachment attachment = request.getAttachment();
        if (attachment != null) {
            setMultipartFormData(request, attachment);
        } else {
            setPostData();
        }

        // The start time is taken before any repeat, so the logged elapsed time includes the
        // two-second pause and the second attempt.
        long startTime = System.currentTimeMillis();
        try {
            // execute
            makeRequest(request.getEndpoint());
        } catch (Exceptions.RemoteInvalidRequestException | Exceptions.ClientInvalidRequestException |
                Exceptions.RemoteInternalServerErrorException | Exceptions.RemotePossibleTemporaryException exception) {
            // this also fails from time to time, wait 2 seconds and try again once more
            CliUtils.sleep(2000);
            // There is only one repeat: an exception from this call propagates to the caller. An
            // exception of any other type skips the repeat entirely.
            makeRequest(request.getEndpoint());
        }

        if (System.getenv(ENVIRONMENT_VARIABLE_REQUEST_LOG_FILE) != null) {
            addGraphQLLogEntry(currentRequest, startTime);
        }

        return getResponseJson();
    }

    private void setPostData() {
        // Builds a body such as {"query": "...", "operationName": "...", "variables": {...}};
        // operationName is left out when absent.
        JSONObject json = JsonUtils.getElementJson("query", currentRequest.getGraphQL());
        currentRequest.getOperationName().ifPresent(operationName ->
                json.put("operationName", operationName));
        currentRequest.getVariables().ifPresent(variables ->
                json.put("variables", variables));
        setPostData(json);
    }

    private void setMultipartFormData(Request request, Request.Attachment attachment) {
        List<MultiPart> parts = new ArrayList<>();
        parts.add(MultiPart.json("query", request.getGraphQL()));
        request.getVariables().ifPresent(variables ->
                parts.add(MultiPart.json("variables", variables.toJSONString())));
        // The map part links the part named file to the variables.file path, so the server fills
        // the file variable with the uploaded content. The operation name is not sent in this
        // form.
        parts.add(MultiPart.json("map", "{\"file\":\"variables.file\"}"));
        parts.add(new MultiPartFile("file", attachment.getFileName(), attachment.getInputStreamSupplier()));
        setMultipartFormData(parts);
    }
    
    protected void addGraphQLLogEntry(Request request, long startTime) {
        String logFileName = System.getenv(ENVIRONMENT_VARIABLE_REQUEST_LOG_FILE);

        if (StringUtils.isNotBlank(logFileName)) {
            File logFile = FileUtils.getFile(logFileName);
            if (logFile.exists()) {
                long endTime = System.currentTimeMillis();
                // getLogStream opens the file in append mode, so each entry goes after earlier
                // ones. An IOException only prints a warning and does not fail the request.
                try (FileOutputStream stream = getLogStream(logFile)) {
                    String header = String.format(FORMAT_LOG_HEADER, LocalDateTime.now(), endTime - startTime);
                    stream.write(header.getBytes());
                    stream.write(getLogEntry(request).getBytes());
                } catch (IOException e) {
                    client.getOut().println("Warning. Internal logging request ignored. " + e);
                }
            }
        }
    }

    /**
     * Needs delayMessageList and the response of a completed request loop. For example, operation
     * getItems gives " using getItems" followed by " (v" and the version text. Empty variables are
     * left out, and each delay message gets its own line before the pretty-printed response.
     */
    protected String getLogEntry(Request request) {
        String operationString = request.getOperationName()
                .map(op -> String.format(FORMAT_LOG_OPERATION, op))
                .orElse("");
        String apiVersionString = String.format(" (v%s)", request.getApiVersion());
        String variablesString = request.getVariables()
                .filter(v -> !v.isEmpty())
                .map(v -> String.format(FORMAT_LOG_VARIABLES, v))
                .orElse("");
        String delayMessages = delayMessageList.isEmpty() ? "" :
                CliUtils.listToSeparatedString(delayMessageList, "\n") + "\n";
        String resultString = delayMessages + JsonUtils.prettyPrint(getResponseJson().toString());
        return String.format(FORMAT_LOG_REQUEST, operationString + apiVersionString, variablesString, request.getGraphQL(), resultString);
    }

    protected FileOutputStream getLogStream(File logFile) throws IOException {
        return FileUtils.openOutputStream(logFile, true);
    }

    /**
     * Empty so no basic authentication header is set; the bearer token from
     * setConnectionProperties is used instead.
     */
    @Override
    public void setBasicAuthentication(URLConnection connection) {
    }

    @Override
    public void setConnectionProperties(URLConnection connection, boolean useAuthorization)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // authorize with the client token as a bearer token
        String token = client.getToken();
        // The bearer header is added only when the client token is non-blank and authorization is
        // requested; the API-Version header is set either way.
        if (StringUtils.isNotBlank(token) && useAuthorization) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        setApiVersionHeader(connection);
        super.setConnectionProperties(connection, useAuthorization);
    }

    @Override
    public void setConnectionPropertiesForTimeout(URLConnection connection)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // The timeout path also carries the API-Version header of the current request.
        setApiVersionHeader(connection);
        super.setConnectionPropertiesForTimeout(connection);
    }

    private void setApiVersionHeader(URLConnection connection) {
        // No header is set before the first queryRequest call or when the version's text is blank.
        Optional.ofNullable(currentRequest)
                .map(Request::getApiVersion)
                .map(Object::toString)
                .filter(StringUtils::isNotBlank)
                .ifPresent(apiVersion -> connection.setRequestProperty(API_VERSION_HEADER, apiVersion));
    }

    static class Outcome {
        private final String errorCode;
        private final String errorMessage;

        public Outcome(String errorCode, String errorMessage) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public boolean isSuccess() {
            // Success means neither code nor message is set. getOutcome returns this for a null
            // body and for a body with no error_code and a missing or empty errors array.
            return errorMessage == null && errorCode == null;
        }
    }

    @Override
    public void makeRequestWithUrlConnectionWithConnectionErrorRetry()
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        this.delayMessageList = new ArrayList<>();

        int maxTries = client.getSettings().getRateLimitLoopCount();
        int maxTotalWait = client.getSettings().isRunApp() ? MAX_TOTAL_WAIT_SECONDS_RUN_APP : Integer.MAX_VALUE;
        int maxSingleWait = client.getSettings().isRunApp() ? MAX_WAIT_SECONDS_RUN_APP : Integer.MAX_VALUE;
        Retry retry = new Retry(maxTries, maxTotalWait, maxSingleWait, client.getOut());
        do {
            // Each attempt runs the superclass request and then reads error fields from the parsed
            // body. A null body counts as success and ends the loop.
            super.makeRequestWithUrlConnectionWithConnectionErrorRetry();
            JSONObject json = getResponseJsonOrNull();
            Outcome outcome = getOutcome(json);

            if (outcome.isSuccess()) {
                logSuccessResponse(json);
                return; // Got it, we are done here.
            }
            logErrorRequest(outcome);
            retry.setError(outcome.getErrorCode(), outcome.getErrorMessage());

            retry.incrementAttempts();
            retry.await();
            // When no retry is left, the error is thrown with counts appended. For example, 3
            // failed attempts and 45 seconds waited give message + ", attempts: 3, total wait:
            // 45s"; a count of zero is left out.
            if (!retry.canRetry()) {
                String failedAttempts = retry.getFailedAttempts() > 0 ?
                                         ", attempts: " + retry.getFailedAttempts() : "";
                String totalWaitTime = retry.getTotalWaitSeconds() > 0 ?
                                        ", total wait: " + retry.getTotalWaitSeconds() + "s" : "";
                throw new Exceptions.RemoteRestException(outcome.getErrorMessage() + failedAttempts + totalWaitTime);
            } else {
                delayMessageList.add(outcome.getErrorMessage());
            }
        } while (retry.canRetry());
    }

    private void logSuccessResponse(JSONObject json) {
        if (json != null && client.getVerbose()) {
            client.getOut().println("Response:\n" + JsonUtils.prettyPrint(json));
        }
    }

    private void logErrorRequest(Outcome outcome) {
        if (client.getVerbose()) {
            client.getOut().println("\nProblem determination information:");
            client.getOut().println("Error message: " + outcome.getErrorMessage());
            client.getOut().println("Error code: " + outcome.getErrorCode());
            client.getOut().println(getLogEntry(currentRequest));
        }
    }

    /**
     * The errors array takes precedence: its first element supplies the message through its
     * message field, through its own text, or as "unknown error" when null. Otherwise,
     * error_message "Too many", error_code "E1" and status_code 429 give "Too many with error code
     * is E1(429)."
     */
    @Nonnull
    private static Outcome getOutcome(JSONObject json) {
        if (json == null) {
            return new Outcome(null, null);
        }
        String errorMessage = null;
        String errorCode = JsonUtils.getStringOrNull(json, "error_code");
        JSONArray errors = JsonUtils.getJsonArray(json, "errors");
        if (errorCode != null || CollectionUtils.isNotEmpty(errors)) {
            Integer statusCode = JsonUtils.getIntegerOrNull(json, "status_code");
            if (CollectionUtils.isNotEmpty(errors)) {
                Object firstError = errors.get(0);
                if (firstError instanceof JSONObject) {
                    errorMessage = JsonUtils.getString((JSONObject)firstError, "message");
                } else {
                    errorMessage = firstError == null ? "unknown error" : firstError.toString();
                }
            } else {
                errorMessage = JsonUtils.getString(json, "error_message") +
                        " with error code is " + errorCode + (statusCode == null ? "" : "(" + statusCode + ")") + ".";
            }
        }
        return new Outcome(errorCode, errorMessage);
    }
}
