/*
 * Adds a "limit" variable equal to the requested page size to every request, plus the paging
 * variables that each subclass supplies.
 */
package com.galdalin.monday.cli.iterators;

import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.ApiVersion;
import com.galdalin.monday.cli.enums.Query;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.simple.JSONArray;

public abstract class MultiPageQuery extends SinglePageQuery {
    MultiPageQuery(Query query, String operationName,
                   MondayClient client,
                   Map<String, ?> baseVariables,
                   List<String> jsonArrayPath,
                   ApiVersion apiVersion, Function<JSONArray, JSONArray> arrayPostProcessor) {
        super(query, operationName, client, baseVariables, jsonArrayPath, apiVersion, arrayPostProcessor);
    }

    @Override
    protected Map<String, Object> additionalQueryVariables(int nextPageSize) {
        Map<String, Object> vars = new HashMap<>();
        vars.put("limit", nextPageSize);
        // Added after "limit", so a subclass entry with the key "limit" would replace the page
        // size.
        vars.putAll(incrementQueryVariables());
        return vars;
    }

    /**
     * Called exactly once per request. Implementations may advance their paging state here, so an
     * extra call would skip a page.
     */
    protected abstract Map<String, Object> incrementQueryVariables();

}
