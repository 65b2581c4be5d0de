/*
 * Runs a GraphQL query against the server and returns its pretty-printed JSON, or the request text
 * when simulating. The query text comes from a built-in Query resource file, from standard input,
 * or from the action string itself; variables come from the data JSON merged with field
 * parameters, with cloudId and limit filled in when the query mentions them and they are not
 * given. With isRunAction the response is instead handed to the client's run helper as list data.
 */
package com.galdalin.confluence.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.ExitResult;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.confluence.cli.ConfluenceClient;
import com.galdalin.confluence.cli.enums.Query;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class GraphqlHelper extends ConfluenceHelper {
    public static final String VARIABLE_CLOUD_ID = "cloudId";
    public static final String VARIABLE_LIMIT = "limit";
    public static final String VARIABLE_IDS = "ids";

    public GraphqlHelper(ConfluenceClient pageClient) {
        super(pageClient);
    }

    public ExitResult getGraphqlResult(String action, String operation, String data, int defaultLimit, boolean isRunAction) throws Exceptions.ClientException, Exceptions.RemoteRestException{
        if (StringUtils.isNotBlank(data) && !JsonUtils.isJson(data)) {
            throw new Exceptions.ParameterClientException("Data parameter must be valid JSON for this request.");
        }

        JSONObject variables = JsonUtils.getJson(data);
        Map<String, Object> map = new HashMap<>(client.convertFieldParameters("", false));
        // Field parameters are added after the data JSON, so a field with the same name overrides
        // the data value.
        variables.putAll(map);
        Query q = Query.to(action);

        if (q != null) {
            action = getQuery(q);
        } else if (action.equals("-")) {
            action = FileUtilities.getFileAsString(action, client.getIn(), client.getString("encoding"));
        } else if (!action.contains(" ") && !action.contains("{")){
            throw new Exceptions.ParameterClientException("Built-in query " + action + " not found. Valid built-in queries are: " + Query.getValues() + ".");
        }

        // The cloud id is fetched from server info only when the query needs it and no variable
        // supplies it, so other queries skip that call.
        if (needVariable(variables, VARIABLE_CLOUD_ID, action)) {
            variables.put(VARIABLE_CLOUD_ID, client.getServerInfoInternal(true).getCloudId());
        }

        if (needVariable(variables, VARIABLE_LIMIT, action)) {
            variables.put(VARIABLE_LIMIT, defaultLimit);
        }

        String opPart = StringUtils.isBlank(operation) ? "" : String.format(" using %s", operation);
        String varPart = variables.isEmpty() ? "" : String.format(" with variables %s", variables);
        String request = String.format("GraphQL request%s%s: \n%s\n", opPart, varPart, action);
        boolean quiet = client.getFlag("quiet");
        boolean isSimulate = client.getFlag("simulate");
        String message;
        String result;

        if (isSimulate && !isRunAction) {
            message = "Simulate graphql query";
            result = request;
        } else {
            // Outside simulation the request text becomes the message unless quiet is set, and it
            // is printed before a failure is rethrown so the failed request is visible.
            message  = quiet ? "" : request;

            try {
                String api = client.getOptionValue("api");

                // The api option wins; without it custom queries go to the gateway endpoint and
                // built-in ones to their own service.
                if (api == null) {
                    api = q == null ? "/gateway/api/graphql#" : q.getService();
                }

                JSONObject obj = client.getGraphqlRequestHelper(api).queryRequest(action, operation, variables);
                result = JsonUtils.prettyPrint(obj);

                if (isRunAction) {
                    boolean shouldContinue = client.getFlag("continue");
                    String list1 = client.getString("list");
                    String list2 = client.getString("list2");
                    message = client.getRunHelper().runFromJson(result, list1, list2, client.getFileParameter(), shouldContinue, quiet, isSimulate);
                    // After a run action only the run message is reported and the raw JSON result
                    // is dropped.
                    result = "";
                }
            } catch (Exceptions.ClientException | Exceptions.RemoteRestException c){
                if (!quiet) {
                    client.getOut().println(message);
                }
                throw c;
            }
        }

        return client.getResultHelper().getResultLegacy(message, result);
    }

    /**
     * A plain substring test: a query containing "limit" anywhere, even inside a longer name, asks
     * for it, but a variable already present always wins.
     */
    protected boolean needVariable(JSONObject variables, String val, String action) {
        return !variables.containsKey(val) && action.contains(val);
    }

    public String getQuery(Query query) throws Exceptions.ClientException {
        assert query != null;

        if (client.getVerbose()) {
            client.getOut().println("Query: " + query);
        }

        // Built-in query text is loaded from the resource /graphql/confluence/<query>.graphql,
        // named by the query's string form.
        return getQueryFromResourceFile("/graphql/confluence/" + query + ".graphql");
    }

    protected String getQueryFromResourceFile(String queryFile) throws Exceptions.ClientException {
        return client.getBase().getMetadataManager().getResourceFile(queryFile);
    }
}
