/*
 * Holds one GraphQL call to Monday: the query text and API version from a VersionedQuery, an
 * optional operation name, variables and an optional file attachment. The Builder collects these
 * parts. When a query id is given, the Builder resolves it to a VersionedQuery through the client.
 * build() then creates the immutable Request. execute() builds the request, sends it through the
 * client's request helper and rejects a null response.
 */
package com.galdalin.monday.cli.requesthelpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.FunctionUtils;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.MondayUtils;
import com.galdalin.monday.cli.enums.ApiVersion;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.queries.VersionedQuery;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Wrapper for JSON bodies with variables for {@link RequestHelper#queryRequest(Request)} processing.
 */
public class Request {
    private final VersionedQuery versionedQuery;
    @Nullable
    private final JSONObject variables;
    @Nullable
    private final String operationName;
    @Nullable
    private final Attachment attachment;
    /**
     * Empty for a plain query and "/file" when an attachment is present; RequestHelper passes it
     * to makeRequest.
     */
    private final String endpoint;

    public static class Attachment {
        private final String fileName;
        /**
         * Supplier of the file content; it is handed as is to the multipart file part and is not
         * called here.
         */
        private final FunctionUtils.ThrowingSupplier<InputStream, ? extends Exceptions.ClientException> inputStreamSupplier;

        public Attachment(String fileName, FunctionUtils.ThrowingSupplier<InputStream, ? extends Exceptions.ClientException> inputStreamSupplier) {
            this.fileName = fileName;
            this.inputStreamSupplier = inputStreamSupplier;
        }

        public String getFileName() {
            return fileName;
        }

        public FunctionUtils.ThrowingSupplier<InputStream, ? extends Exceptions.ClientException> getInputStreamSupplier() {
            return inputStreamSupplier;
        }
    }

    public static Builder builder(MondayClient client) {
        return new Builder(client);
    }

    private Request(@Nonnull VersionedQuery versionedQuery,
                    @Nullable String operationName,
                    @Nonnull Map<String, ?> vars,
                    @Nullable Attachment attachment) {
        this.versionedQuery = versionedQuery;
        // Blank or whitespace-only names become null, so getOperationName is empty; other names
        // are trimmed, e.g. " getItems " becomes "getItems".
        this.operationName = StringUtils.isBlank(operationName) ? null : operationName.trim();
        // convert Optional to an object or null for ease of use later
        this.variables = unwrapOptionals(vars);
        this.attachment = attachment;
        this.endpoint = attachment == null ? "" : "/file";
    }

    @Nonnull
    private static JSONObject unwrapOptionals(@Nonnull Map<String, ?> vars) {
        JSONObject json = new JSONObject();
        // Example: variable("limit", Optional.empty()) is stored and ends up as "limit": null in
        // the JSON. variable("limit", null) is dropped by the Builder, so the key is absent.
        vars.forEach((k, v) -> json.put(k, unwrapOptional(v)));
        return json;
    }

    @Nullable
    private static Object unwrapOptional(Object v) {
        return v instanceof Optional ? ((Optional) v).orElse(null) : v;

    }

    public String getGraphQL() {
        return versionedQuery.getGraphQL();
    }

    public Optional<String> getOperationName() {
        return Optional.ofNullable(operationName);
    }

    public ApiVersion getApiVersion() {
        return versionedQuery.getVersion();
    }

    public Optional<JSONObject> getVariables() {
        return Optional.ofNullable(variables);
    }

    @Nullable
    public Attachment getAttachment() {
        return attachment;
    }

    public String getEndpoint() {
        return endpoint;
    }

    /**
     * Request builder.
     */
    public static class Builder {
        private final MondayClient client;
        private VersionedQuery versionedQuery;
        private Query queryId;
        private String operationName;
        private ApiVersion apiVersion;
        private Attachment attachment;
        /**
         * Only non-null values are stored; setting the same name again replaces its earlier value.
         */
        private final Map<String, Object> variables = new HashMap<>();

        public Builder(MondayClient client) {
            this.client = client;
        }

        public Builder versionedQuery(VersionedQuery versionedQuery) {
            this.versionedQuery = versionedQuery;
            return this;
        }

        public Builder queryId(Query queryName) {
            this.queryId = queryName;
            return this;
        }

        public Builder operationName(String operationName) {
            this.operationName = operationName;
            return this;
        }

        public Builder apiVersion(ApiVersion apiVersion) {
            this.apiVersion = apiVersion;
            return this;
        }

        /**
         * Each entry goes through variable, so null values are skipped here too.
         */
        public Builder variables(Map<String, ?> variables) {
            variables.forEach(this::variable);
            return this;
        }

        public Builder variable(String name, @Nullable Object value) {
            if (value != null) {
                variables.put(name, value);
            }
            return this;
        }

        public Builder attachment(Attachment attachment) {
            this.attachment = attachment;
            return this;
        }

        public Request build() throws Exceptions.ClientException {
            if (versionedQuery == null && queryId == null) {
                throw new Exceptions.ClientException("Must specify either query directly or query id.");
            }
            // A query id takes precedence over a directly set VersionedQuery. The client looks it
            // up for apiVersion, which may still be unset.
            VersionedQuery vq = queryId != null ? client.findQuery(queryId, apiVersion) : versionedQuery;
            return new Request(vq, operationName, variables, attachment);
        }

        public JSONObject execute() throws Exceptions.ClientException, Exceptions.RemoteRestException {
            JSONObject response = client.getRequestHelper().queryRequest(this.build());
            // A null response becomes a ClientException, so callers either get a JSON object or an
            // exception.
            if (response == null) {
                throw new Exceptions.ClientException(MondayUtils.getUnexpectedResponseDataMessage());
            }
            return response;
        }
    }
}
