/*
 * Sends GraphQL queries as JSON POST bodies to a service path on the Confluence server with
 * "/wiki" removed, and returns the parsed response without checking it. A set of failure types
 * gets one retry. queryRequest records the query, resets the delay message list, builds and posts
 * the body. When the ACLI_REQUEST_LOG_FILE environment variable names an existing file, it then
 * appends a timed entry that getLogEntry builds from that same response. getLogEntry reads
 * delayMessageList and the last response, so it only makes sense after queryRequest has run.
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
import java.net.URLConnection;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Confluence implementation for making GraphQL requests.
 */
public class GraphqlRequestHelper extends DefaultRequestHelper {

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

    public static final String DEFAULT_SERVICE = "/gateway/api/graphql#";
    public static final String ALTERNATE_SERVICE = "/cgraphql#";

    protected final ConfluenceClient client;

    /**
     * The service string is handed to the parent. The one-argument constructor passes
     * DEFAULT_SERVICE, and ALTERNATE_SERVICE can be given here instead.
     */
    public GraphqlRequestHelper(ConfluenceClient client, String service) {
        super(client, service);
        this.client = client;
    }

    public GraphqlRequestHelper(ConfluenceClient client) {
        this(client, DEFAULT_SERVICE);
    }

    @Override
    protected String getServer() {
        // String.replace removes every "/wiki" in the server value, not only a trailing one, so a
        // server that ends in /wiki is reduced to the part before it.
        return client.getServer().replace("/wiki", "");
    }

    @Override
    protected void setApplicationRequestProperties(URLConnection connection) {
        // setRequestProperty replaces any earlier X-ExperimentalApi value and addRequestProperty
        // then adds a second one, so both values are sent. The parent's properties are applied
        // after these.
        connection.setRequestProperty("X-ExperimentalApi", "DevOpsBeta");
        connection.addRequestProperty("X-ExperimentalApi", "confluence-agg-beta");
        super.setApplicationRequestProperties(connection);
    }

    /**
     * Passthrough to return a JSON response from a valid GraphQL entry. The response is not checked, translated or
     * analyzed.
     *
     * @param query The string query.
     * @param operationName Optional GraphQl operation name.
     * @param variables Optional JSON object of variables.
     * @return The JSONObject of the results.
     * @throws Exceptions.ClientException In case of a client error.
     * @throws Exceptions.RemoteRestException In case of a remote REST error.
     */
    public JSONObject queryRequest(String query, String operationName, JSONObject variables) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // A null, empty or whitespace-only query fails here, before any field is changed or any
        // request is sent.
        if (StringUtils.isBlank(query)) {
            throw new Exceptions.ClientException("Query must not be blank.");
        }

        query = query.trim();
        currentQuery = query;
        currentOperationName = operationName;
        currentVariables = variables;
        delayMessageList = new ArrayList<>();
        // The body has the shape {"query": ..., "operationName": ..., "variables": ...}. A blank
        // operation name or null variables are left out rather than sent empty.
        JSONObject post = JsonUtils.getElementJson("query", query);
        if (StringUtils.isNotBlank(operationName)) {
            post.put("operationName", operationName);
        }
        if (variables != null) {
            post.put("variables", variables);
        }
        setPostData(post);
        // The start time is taken before the first attempt, so a logged elapsed time includes the
        // 2000 ms pause and the second attempt when a retry happens.
        long startResults = System.currentTimeMillis();
        try {
            // The type is set before the first call inside the try, so the retry in the catch
            // block also goes out as POST.
            setRequestType(RequestType.POST);
            makeRequest("");
        } catch (Exceptions.RemoteInvalidRequestException | Exceptions.ClientInvalidRequestException
                | Exceptions.RemoteInternalServerErrorException | Exceptions.RemotePossibleTemporaryException re) {
            // Only these four exception types lead to the pause and retry. Any other exception, or
            // a failure of the retry itself, propagates to the caller.
            CliUtils.sleep(2000L);
            // Retry once after a short pause.
            makeRequest("");
        }
        // Logging also needs a file that already exists, which addGraphQLLogEntry checks.
        if (System.getenv(ENVIRONMENT_VARIABLE_REQUEST_LOG_FILE) != null) {
            addGraphQLLogEntry(query, operationName, variables, startResults);
        }
        return getResponseJson();
    }

    protected void addGraphQLLogEntry(String query, String operationName, JSONObject variables, long startResults) {
        String logFileName = System.getenv(ENVIRONMENT_VARIABLE_REQUEST_LOG_FILE);
        // A blank variable value, or a path whose file does not exist, skips logging silently, so
        // the log file is never created by this method.
        if (StringUtils.isNotBlank(logFileName)) {
            File logFile = FileUtils.getFile(logFileName);
            if (logFile.exists()) {
                long endResults = System.currentTimeMillis();
                Long elapsed = endResults - startResults;
                // The stream opens in append mode and is closed after each entry, so entries pile
                // up across queries in the same file.
                try (FileOutputStream stream = getLogStream(logFile)) {
                    String header = String.format(FORMAT_LOG_HEADER, LocalDateTime.now(), elapsed);
                    // getBytes uses the platform default charset, so non-ASCII text in a query or
                    // response is written in that encoding.
                    stream.write(header.getBytes());
                    stream.write(getLogEntry(query, operationName, variables).getBytes());
                } catch (IOException io) {
                    // A write failure only prints a warning, and queryRequest still returns the
                    // response.
                    client.getOut().println("Warning. Internal logging request ignored. " + io.toString());
                }
            }
        }
    }

    protected String getLogEntry(String query, String operationName, JSONObject variables) {
        // With operation "Q" and variables {"id":1}, the entry starts "GraphQL request using Q
        // with variables {"id":1}: ", then the query on its own line, then "Results:".
        String operation = StringUtils.isBlank(operationName) ? "" : String.format(FORMAT_LOG_OPERATION, operationName);
        String vars = variables == null || variables.isEmpty() ? "" : String.format(FORMAT_LOG_VARIABLES, variables.toString());
        // Any delay messages collected since queryRequest reset the list are written one per line,
        // ahead of the pretty-printed response JSON.
        String delayMessage = delayMessageList.isEmpty() ? "" : CliUtils.listToSeparatedString(delayMessageList, "\n") + "\n";
        return String.format(FORMAT_LOG_REQUEST, operation, vars, query, delayMessage + JsonUtils.prettyPrint(getResponseJson().toString()));
    }

    protected FileOutputStream getLogStream(File logFile) throws IOException {
        return FileUtils.openOutputStream(logFile, true);
    }
}
