/*
 * Pages through results by number. Each request sends the next page number, and a page shorter
 * than the requested size ends the iteration.
 */
package com.galdalin.monday.cli.iterators;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.SimpleJsonPath;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.ApiVersion;
import com.galdalin.monday.cli.enums.Query;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class PageNumberBasedQuery extends MultiPageQuery {
    /**
     * Starts at 0 and is incremented before each request, so the first request asks for page 1.
     */
    private int page = 0;

    private PageNumberBasedQuery(Query query, String operationName, MondayClient client,
                                 Map<String, ?> baseVariables,
                                 List<String> path,
                                 ApiVersion apiVersion, Function<JSONArray, JSONArray> arrayPostProcessor) {
        super(query, operationName, client, baseVariables, path, apiVersion, arrayPostProcessor);
    }

    public static BuilderImpl pageNumberBuilder(MondayClient client) {
        return new PageNumberBasedQuery.BuilderImpl(client);
    }

    @Override
    protected Map<String, Object> incrementQueryVariables() {
        // Advances on every call. For example, the third nextPage call sends page 3.
        page++;
        return Map.of("page", page);
    }

    @Override
    protected Page buildNextPage(JSONObject json, int requestedPageSize) throws Exceptions.ClientException {
        JSONArray array = new SimpleJsonPath(jsonArrayPath)
                .get(json, JSONArray.class)
                .orElseThrow(() -> new Exceptions.ClientException("Unexpected exception indicating a failure in getArrayFromQueryData, contact support."));
        // The size check uses the array before post-processing. Asking for 100 and receiving 40
        // ends the iteration. Receiving exactly 100 does not, so one more request follows, and it
        // usually comes back short or empty.
        return new Page(arrayPostProcessor.apply(array), array.size() < requestedPageSize);
    }

    public static class BuilderImpl extends Builder<PageNumberBasedQuery, BuilderImpl> {
        public BuilderImpl(MondayClient client) {
            super(client);
        }

        @Override
        public PageNumberBasedQuery build() {
            return new PageNumberBasedQuery(
                    query, operationName, client, baseVariables, jsonArrayPath,apiVersion, arrayPostProcessor);
        }
    }
}
