/*
 * Runs a free-form GraphQL request for the CLI and can feed its JSON result into the run helper.
 * The query comes from a built-in query name, the client's input or literal text. Variables come
 * from the JSON data parameter plus field parameters, with page, limit and board ids filled in
 * only when the query text mentions them and they are still unset. Simulation without a run action
 * returns the request text without calling the server.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.ExitResult;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.objects.RemoteBoard;
import com.galdalin.monday.cli.queries.VersionedQuery;
import com.galdalin.monday.cli.requesthelpers.RequestHelper;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class GraphqlHelper extends Helper{

    public GraphqlHelper(MondayClient client) {
        super(client);
    }

    public ExitResult getGraphqlResult(String queryIdOrFileOrGraphQL, String operationName, String data,
                                       RemoteBoard board, int limit, boolean runAction)
        throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Blank data skips this check; any other value must be JSON or the call stops before the
        // query is resolved.
        if(StringUtils.isNotBlank(data) && !JsonUtils.isJson(data)){
            throw new Exceptions.ParameterClientException("Data parameter must be valid JSON for this request.");
        }
        JSONObject variables = JsonUtils.getJson(data);
        Map<String, Object> variablesMap = new HashMap<>(client.convertFieldParameters("", false));
        // Field parameters are applied after the data JSON, so a field parameter with the same
        // name replaces the value from data.
        variables.putAll(variablesMap);
        VersionedQuery versionedQuery = toVersionedQuery(queryIdOrFileOrGraphQL);
        // Defaults apply only when absent: with data {"limit":5} and a query using limit, the
        // caller's 5 stays and the limit argument is not used.
        if(needVariable(variables, Helper.VARIABLE_PAGE, versionedQuery.getGraphQL())){
            variables.put(Helper.VARIABLE_PAGE, 1);
        }
        if(needVariable(variables, Helper.VARIABLE_LIMIT, versionedQuery.getGraphQL())){
            variables.put(Helper.VARIABLE_LIMIT, limit);
        }
        // The board id fills ids only when a board was given; without one the query is sent
        // without that variable.
        if(needVariable(variables, Helper.VARIABLE_IDS, versionedQuery.getGraphQL()) && board != null){
            variables.put(Helper.VARIABLE_IDS, board.getId());
        }

        ////////////////////////////////////////
        // initialize for log message
        //
        String queryLog = String.format("GraphQL request%s%s: \n%s\n",
            StringUtils.isBlank(operationName) ? "" : String.format(" using %s", operationName),
            variables.isEmpty() ? "" : String.format(" with variables %s", variables),
            versionedQuery.getGraphQL());
        boolean quiet = client.getFlag("quiet");
        boolean simulate = client.getFlag("simulate");
        String message;
        String resultString;

        // With simulate but no run action the request is never sent and the request text becomes
        // the result; with runAction the request runs even when simulating, and simulate is passed
        // on to the run helper instead.
        if (simulate && !runAction) {
            message = "Simulate graphql query";
            resultString = queryLog;
        } else {
            message = quiet ? "" : queryLog;
            try {
                RequestHelper requestHelper = client.getRequestHelper();
                JSONObject result = requestHelper.queryRequest(requestHelper.requestBuilder().
                    versionedQuery(versionedQuery).operationName(operationName).variables(variables).build());
                resultString = JsonUtils.prettyPrint(result);
                if (runAction) {
                    boolean continueOnError = client.getFlag("continue");
                    String path1 = client.getStringOrNull("list");
                    String path2 = client.getStringOrNull("list2");
                    // The pretty-printed JSON goes to the run helper with the list and list2
                    // paths; its message replaces the log text and the result string is cleared,
                    // so only the run outcome is returned.
                    message = client.getRunHelper().runFromJson(resultString, path1, path2,
                        client.getFileParameter(), continueOnError, quiet, simulate);
                    resultString = "";
                }
            } catch (Exceptions.ClientException|Exceptions.RemoteRestException exception) {
                // The request text is printed before rethrowing so the failing query stays
                // visible, unless quiet is set.
                if (!quiet) {
                    client.getOut().println(message);
                }
                throw exception;
            }
        }

        ////////////////////////////////////////
        // finish
        //
        return client.getResultHelper().getResultLegacy(message, resultString);
    }

    @Nonnull
    private VersionedQuery toVersionedQuery(String queryIdOrFileOrGraphQL) throws Exceptions.ClientException {
        // Resolution order matters: a built-in query name wins, then "-" reads the query from the
        // client's input in the configured encoding, then text with no space or brace is rejected
        // as an unknown built-in name, and anything else, e.g. "{ boards { id } }", is sent as
        // literal GraphQL.
        Query queryId = Query.to(queryIdOrFileOrGraphQL);
        if(queryId != null){
            return client.findQuery(queryId, null);
        } else if (queryIdOrFileOrGraphQL.equals("-")) {
            String graphQL = FileUtilities.getFileAsString(queryIdOrFileOrGraphQL, client.getIn(),
                client.getString("encoding"));
            return new VersionedQuery(graphQL, client.getApiVersionToUse());
        }else if (!(queryIdOrFileOrGraphQL.contains(" ") || queryIdOrFileOrGraphQL.contains("{"))){
            throw new Exceptions.ParameterClientException("Built-in query " + queryIdOrFileOrGraphQL +
                " not found. Valid built-in queries are: " + Query.getValues() + ".");
        } else {
            return new VersionedQuery(queryIdOrFileOrGraphQL, client.getApiVersionToUse());
        }
    }

    /**
     * True when the caller left the variable unset and the name occurs anywhere in the query text.
     */
    protected boolean needVariable(JSONObject variables, String variable, String query){
        return !variables.containsKey(variable) && query.contains(variable);
    }
}
