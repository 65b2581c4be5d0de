/*
 * Makes Confluence REST requests and turns JSON error bodies into error messages by walking
 * objects and arrays recursively. It also offers a GraphQL passthrough with one retry and an
 * optional timing log. setErrorMessages(String) parses the body and passes it to the object or
 * array overload. The object overload reads a fixed set of keys and sends each value through
 * setErrorMessagesFromObject, which adds strings and recurses into nested objects and arrays.
 * queryRequest stores the query, resets delayMessageList and posts the body. When
 * ACLI_REQUEST_LOG_FILE names an existing file, addGraphQLLogEntry appends an entry that
 * getLogEntry builds from the same response.
 */
package com.galdalin.confluence.cli.requesthelpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.confluence.cli.ConfluenceClient;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Confluence implementation for making REST requests.
 */
public class RequestHelper extends DefaultRequestHelper {

    public static final String FORMAT_LOG_HEADER               = "\n\n- - - - - - - - - - %s with elapsed time: %s ms - - - - - - - - - -\n";
    public static final String FORMAT_LOG_REQUEST_NO_RESULTS   = "GraphQL request%s%s: \n%s\n";
    public static final String FORMAT_LOG_REQUEST              = "GraphQL request%s%s: \n%s\nResults:\n%s\n";
    public static final String FORMAT_LOG_OPERATION            = " using %s";
    public static final String FORMAT_LOG_VARIABLES            = " with variables %s";

    public static final String ENVIRONMENT_VARIABLE_REQUEST_LOG_FILE = "ACLI_REQUEST_LOG_FILE";
    protected List<String> delayMessageList;
    protected String currentQuery;
    protected String currentOperationName;
    protected JSONObject currentVariables;

    protected static FileOutputStream logStream;

    protected final ConfluenceClient client;

    public RequestHelper(ConfluenceClient client) {
        super(client);
        this.client = client;
    }

    /**
     * Puts any error messages found into errorMessages.
     * <br/><br/>
     * Along with responseCode or exceptions, error messages can indicate a
     * request error, informational message or otherwise.
     *
     * @param errorData Possible error messages. This may be json or other expected error data format.
     */
    @Override
    protected void setErrorMessages(String errorData) {
        // When the parse yields null, nothing is added. A parsed value that is neither an object
        // nor an array is ignored as well.
        Object error = JsonUtils.getJsonObjectOrNullAsObject(errorData);
        if (error != null) {
            if (client.getDebug()) {
                client.getOut().println("Error data: " + error);
            }
            if (error instanceof JSONObject) {
                setErrorMessages((JSONObject)error);
            } else if (error instanceof JSONArray) {
                setErrorMessages((JSONArray)error);
            }
        }
    }

    protected void setErrorMessagesFromObject(Object message) {
        // Strings are added as they are. Null, numbers and booleans match no branch and are
        // skipped.
        if (message instanceof String) {
            addError((String)message);
        } else if (message instanceof JSONObject) {
            setErrorMessages((JSONObject)message);
        } else if (message instanceof JSONArray) {
            setErrorMessages((JSONArray)message);
        }
    }

    protected void setErrorMessages(JSONObject json) {
        if (json != null) {
            // Prefer the translated message when present.
            Object error = json.get("translation");
            // When "translation" is present, "message" is never read, even if it is also set.
            if (error == null) {
                error = json.get("message");
            }
            setErrorMessagesFromObject(error);
            // Keys are read in this order, so messages are added in this order. For example,
            // {"message":"Bad","data":{"errors":[{"message":"X"}]}} adds "Bad" first, then "X" by
            // recursing through data and the errors array.
            setErrorMessagesFromObject(json.get("messages"));
            setErrorMessagesFromObject(json.get("error"));
            setErrorMessagesFromObject(json.get("errors"));
            setErrorMessagesFromObject(json.get("errorMessages"));
            setErrorMessagesFromObject(json.get("data"));
            // A string under "key" is added as an error message like any other string value.
            setErrorMessagesFromObject(json.get("key"));
        }
    }

    protected void setErrorMessages(JSONArray array) {
        if (array != null) {
            // Only object entries are walked and string entries are skipped. So
            // {"messages":["a","b"]} adds nothing, while {"messages":[{"message":"a"}]} adds "a".
            for (Object entry : array) {
                if (entry instanceof JSONObject) {
                     setErrorMessages((JSONObject)entry);
                }
            }
        }
    }

    /**
     * Passthrough to return one layer of data from a valid GraphQL entry.
     *
     * @param query The string query.
     * @param operationName Optional GraphQl operation name.
     * @param variables Optional JSON object of variables.
     * @return The JSONObject of the results.
     * @throws Exceptions.ClientException In case of a client error.
     * @throws Exceptions.RemoteRestException In case of a remote REST error.
     */
    public JSONObject queryRequest(String query, String operationName, JSONObject variables) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // A blank query fails here, before any field is changed or any request is sent.
        if (StringUtils.isBlank(query)) {
            throw new Exceptions.ClientException("Query must not be blank.");
        }

        query = query.trim();
        currentQuery = query;
        currentOperationName = operationName;
        currentVariables = variables;
        delayMessageList = new ArrayList<>();
        JSONObject post = JsonUtils.getElementJson("query", query);
        if (StringUtils.isNotBlank(operationName)) {
            post.put("operationName", operationName);
        }
        if (variables != null) {
            post.put("variables", variables);
        }
        // No request type is set in this method, so the request uses whatever type the helper
        // already holds.
        setPostData(post);
        // Timing starts before the first attempt, so a logged elapsed time includes the 2000 ms
        // pause whenever a retry occurs.
        long startResults = System.currentTimeMillis();
        try {
            makeRequest("");
        } catch (Exceptions.RemoteInvalidRequestException | Exceptions.ClientInvalidRequestException
                | Exceptions.RemoteInternalServerErrorException | Exceptions.RemotePossibleTemporaryException re) {
            // Only these four exception types get the pause and one retry. Other exceptions, or a
            // failed retry, reach the caller.
            CliUtils.sleep(2000L);
            // Retry once after a short pause.
            makeRequest("");
        }
        // This check only needs the variable to be set. addGraphQLLogEntry further requires a
        // non-blank value naming a file that already exists.
        if (System.getenv(ENVIRONMENT_VARIABLE_REQUEST_LOG_FILE) != null) {
            addGraphQLLogEntry(query, operationName, variables, startResults);
        }
        return getResponseJson();
    }

    protected void addGraphQLLogEntry(String query, String operationName, JSONObject variables, long startResults) {
        String logFileName = System.getenv(ENVIRONMENT_VARIABLE_REQUEST_LOG_FILE);
        if (StringUtils.isNotBlank(logFileName)) {
            File logFile = FileUtils.getFile(logFileName);
            if (logFile.exists()) {
                long endResults = System.currentTimeMillis();
                Long elapsed = endResults - startResults;
                // The file opens in append mode and is closed after each entry, so successive
                // queries add to the same log.
                try (FileOutputStream stream = getLogStream(logFile)) {
                    String header = String.format(FORMAT_LOG_HEADER, LocalDateTime.now(), elapsed);
                    stream.write(header.getBytes());
                    stream.write(getLogEntry(query, operationName, variables).getBytes());
                } catch (IOException io) {
                    // An I/O failure while logging is reported as a warning and does not affect
                    // the returned response.
                    client.getOut().println("Warning. Internal logging request ignored. " + io.toString());
                }
            }
        }
    }

    protected String getLogEntry(String query, String operationName, JSONObject variables) {
        // For operation "Q" and variables {"id":1}, the entry reads "GraphQL request using Q with
        // variables {"id":1}: ", then the query, then "Results:".
        String operation = StringUtils.isBlank(operationName) ? "" : String.format(FORMAT_LOG_OPERATION, operationName);
        String vars = variables == null || variables.isEmpty() ? "" : String.format(FORMAT_LOG_VARIABLES, variables.toString());
        // Delay messages collected since the last reset come one per line before the
        // pretty-printed response JSON. An empty list adds nothing.
        String delayMessage = delayMessageList.isEmpty() ? "" : CliUtils.listToSeparatedString(delayMessageList, "\n") + "\n";
        return String.format(FORMAT_LOG_REQUEST, operation, vars, query, delayMessage + JsonUtils.prettyPrint(getResponseJson().toString()));
    }

    protected FileOutputStream getLogStream(File logFile) throws IOException {
        return FileUtils.openOutputStream(logFile, true);
    }
}
