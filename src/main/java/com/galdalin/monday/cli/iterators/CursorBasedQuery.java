/*
 * Reads a result list one cursor page at a time. It splits the configured JSON path into the path
 * of a parent object and the key of the array inside it. Each response replaces the stored cursor
 * with the parent's "cursor" value, and the next request sends that cursor back. A response with
 * no cursor marks the last page.
 */
package com.galdalin.monday.cli.iterators;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.SimpleJsonPath;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.ApiVersion;
import com.galdalin.monday.cli.enums.Query;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CursorBasedQuery extends MultiPageQuery {
    //Note that the code assumes that the array is embedded within the last element of the parentArrayPath
    private final SimpleJsonPath jsonParentArrayPath;
    private final String arrayKey;

    /**
     * Null before the first request and again after the last page, so a request made after the
     * last page would send no cursor.
     */
    private String cursor;

    public CursorBasedQuery(Query query, String operationName, MondayClient client,
                            Map<String, ?> baseVariables,
                            List<String> parentArrayJsonPath,
                            ApiVersion apiVersion, Function<JSONArray, JSONArray> arrayPostProcessor) {
        super(query, operationName, client, baseVariables, parentArrayJsonPath, apiVersion, arrayPostProcessor);
        // The configured path must have at least one element. For example, jsonArrayPath("boards",
        // "items_page", "items") is stored as ["data", "boards", "items_page", "items"], which
        // gives the parent path ["data", "boards", "items_page"] and the array key "items".
        this.jsonParentArrayPath = new SimpleJsonPath(parentArrayJsonPath.subList(0, parentArrayJsonPath.size() - 1));
        this.arrayKey = parentArrayJsonPath.get(parentArrayJsonPath.size() - 1);
        this.cursor = null;
    }

    @Override
    protected Map<String, Object> incrementQueryVariables() {
        //On the first call, no cursor is included.  After the first call, include the cursor.
        return cursor == null ? Map.of() : Map.of("cursor", cursor);
    }

    @Override
    protected Page buildNextPage(JSONObject json, int requestedPageSize) throws Exceptions.ClientException {
        JSONObject parent = jsonParentArrayPath.get(json, JSONObject.class).orElseThrow(() -> new Exceptions.ClientException("Unexpected exception indicating a failure in getArrayFromQueryData, contact support."));
        // Overwritten on every page, so the next incrementQueryVariables call always sends the
        // most recent cursor.
        this.cursor = (String)parent.get("cursor");
        return new Page(
                arrayPostProcessor.apply(JsonUtils.getJsonArray(parent, arrayKey)), cursor == null);
    }

    public static BuilderImpl cursorBuilder(MondayClient client) {
        return new BuilderImpl(client);
    }

    public static class BuilderImpl extends Builder<CursorBasedQuery, BuilderImpl> {
        public BuilderImpl(MondayClient client) {
            super(client);
        }

        @Override
        public CursorBasedQuery build() {
            return new CursorBasedQuery(query, operationName, client, baseVariables, jsonArrayPath, apiVersion, arrayPostProcessor);
        }
    }
}
