/*
 * Runs a single request made from the base variables and any variables a subclass adds. It records
 * the account id from the responses and extracts the array found at the configured JSON path. It
 * applies the post-processor to that array and reports the page as the last one. Multi-page
 * subclasses override additionalQueryVariables and buildNextPage. Builders collect the
 * configuration and hand it to the constructor.
 */
package com.galdalin.monday.cli.iterators;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.SimpleJsonPath;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.ApiVersion;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.requesthelpers.RequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SinglePageQuery implements PagedQuery {
    protected final Query query;
    protected final String operationName;
    protected final RequestHelper helper;
    protected final Map<String, ?> baseVariables;
    protected final List<String> jsonArrayPath;
    private final ApiVersion apiVersion;
    /**
     * Stays null until a response yields account_id. After that, later responses are not read for
     * it.
     */
    protected Long accountId;
    protected final Function<JSONArray, JSONArray> arrayPostProcessor;

    SinglePageQuery(Query query, String operationName,
                    MondayClient client,
                    Map<String, ?> baseVariables,
                    List<String> jsonArrayPath,
                    ApiVersion apiVersion,
                    Function<JSONArray, JSONArray> arrayPostProcessor) {
        this.operationName = operationName;
        this.helper = new RequestHelper(client);
        // A null map becomes an empty map, so requests never receive null base variables.
        this.baseVariables = baseVariables == null ? Map.of() : baseVariables;
        this.query = query;
        // Copied so that later builder changes cannot alter the built query. List.copyOf throws on
        // a null list or on null elements.
        this.jsonArrayPath = List.copyOf(jsonArrayPath);
        this.apiVersion = apiVersion;
        this.arrayPostProcessor = arrayPostProcessor;
    }

    public static BasicQueryBuilder basicBuilder(MondayClient client) {
        return new BasicQueryBuilder(client);
    }

    @Override
    public Page nextPage(int nextPageSize) throws Exceptions.RemoteRestException, Exceptions.ClientException {
        // additionalQueryVariables is evaluated once per request, which also advances the state of
        // paging subclasses.
        JSONObject json = helper.requestBuilder()
                .queryId(query)
                .operationName(operationName)
                .variables(baseVariables)
                .variables(additionalQueryVariables(nextPageSize))
                .apiVersion(apiVersion)
                .execute();

        if (accountId == null) {
            accountId = JsonUtils.getLongOrNull(json, "account_id");
        }
        return buildNextPage(json, nextPageSize);
    }

    protected Map<String, Object> additionalQueryVariables(int nextPageSize) {
        return Map.of();
    }

    protected Page buildNextPage(JSONObject json, int requestedPageSize) throws Exceptions.ClientException {
        // A response without an array at the path fails with ClientException instead of returning
        // an empty page.
        JSONArray array = new SimpleJsonPath(jsonArrayPath)
                .get(json, JSONArray.class)
                .orElseThrow(() -> new Exceptions.ClientException("Unexpected exception indicating a failure in getArrayFromQueryData, contact support."));
        //No additional pages are possible for this kind of query.
        return new Page(arrayPostProcessor.apply(array), true);
    }

    @Override
    public Long getAccountId() {
        return accountId;
    }

    protected static abstract class Builder<T extends SinglePageQuery, B extends Builder<T,B>> {
        protected MondayClient client;
        protected Query query;
        protected String operationName;
        protected Map<String, Object> baseVariables = new HashMap<>();
        protected List<String> jsonArrayPath = new ArrayList<>();
        protected ApiVersion apiVersion;
        /**
         * By default the array is returned unchanged.
         */
        protected Function<JSONArray, JSONArray> arrayPostProcessor = (JSONArray jsonArray) -> jsonArray;

        public Builder(MondayClient client) {
            this.client = client;
        }

        public Builder<T, B> query(Query query) {
            this.query = query;
            return this;
        }

        public Builder<T, B> apiVersion(ApiVersion apiVersion) {
            this.apiVersion = apiVersion;
            return this;
        }

        /**
         * Replaces any earlier path and always adds "data" first. For example,
         * jsonArrayPath("teams") gives ["data", "teams"].
         */
        public Builder<T, B> jsonArrayPath(String... path) {
            jsonArrayPath = new ArrayList<>();
            jsonArrayPath.add("data");
            jsonArrayPath.addAll(List.of(path));
            return this;
        }

        public Builder<T, B> operationName(String operationName) {
            this.operationName = operationName;
            return this;
        }

        /**
         * Setting the same key again keeps only the last value. Null values are stored as given.
         */
        public Builder<T, B> baseVariable(String key, Object value) {
            baseVariables.put(key, value);
            return this;
        }

        public Builder<T, B> baseVariables(Map<String, ?> variables) {
            baseVariables.putAll(variables);
            return this;
        }

        public Builder<T, B> postProcessor(Function<JSONArray, JSONArray> arrayPostProcessor) {
            this.arrayPostProcessor = arrayPostProcessor;
            return this;
        }

        public abstract T build();
    };

    public static class BasicQueryBuilder extends Builder<SinglePageQuery, BasicQueryBuilder> {
        public BasicQueryBuilder(MondayClient client) {
            super(client);
        }

        @Override
        public SinglePageQuery build() {
            return new SinglePageQuery(query, operationName, client, baseVariables, jsonArrayPath, apiVersion, arrayPostProcessor);
        }
    }
}
