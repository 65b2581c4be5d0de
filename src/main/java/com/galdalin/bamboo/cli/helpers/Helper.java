package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.entities.IdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FieldUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Base of the Bamboo helpers: typed access to the client and the result checks of the UI
 * actions.
 */
public class Helper extends com.galdalin.cli.cli.helpers.Helper {

    protected static final Pattern WARNING = Pattern.compile("(?s)<div [^>]*class=\"[^\"]*aui-message[^\"]*warning[^\"]*\"[^>]*>.*?<p>(.*?)</p>");

    protected BambooClient client;

    public Helper(BambooClient client) {
        super(client);
        this.client = client;
    }

    /**
     * The error of a UI action response: the first JSON error or field error, else the error
     * block of the page; blank for none.
     */
    protected String checkForError(String output) throws ClientException {
        JSONObject json = JsonUtils.getJsonOrNull(output);
        if (json != null) {
            String message = getFirstMessage(json.get("errors"));
            return message.isEmpty() ? getFirstMessage(json.get("fieldErrors")) : message;
        }
        String message = client.getPseudoRequestHelper().getAjaxTypeErrorMessage(output);
        return message == null ? "" : message;
    }

    /**
     * The warning block of a UI action response, or the JSON warnings; blank for none.
     */
    protected String checkForWarning(String output) {
        JSONObject json = JsonUtils.getJsonOrNull(output);
        if (json != null) {
            return getFirstMessage(json.get("warnings"));
        }
        Matcher matcher = WARNING.matcher(output);
        return matcher.find() ? matcher.group(1).trim() : "";
    }

    /**
     * The first text of a message list, or of a map of field names to message lists.
     */
    protected String getFirstMessage(Object messages) {
        List<Object> values = new ArrayList<>();
        if (messages instanceof JSONArray) {
            values.addAll((JSONArray) messages);
        } else if (messages instanceof JSONObject) {
            values.addAll(((JSONObject) messages).values());
        }
        for (Object value : values) {
            String message = value instanceof JSONArray ? getFirstMessage(value) : String.valueOf(value);
            if (!message.isEmpty()) {
                return message;
            }
        }
        return "";
    }

    protected String getStandard500ErrorMessage() {
        return "Bamboo reported an internal server error (HTTP 500) for the request. ";
    }

    /**
     * Post the parameters and a file's content (the entry's value) as multipart form data to a
     * UI action.
     */
    protected String addOrUpdateWithFileData(String request, Map.Entry<String, String> fileEntry, String file,
            Map<String, String> parameters) throws ClientException, RemoteRestException {
        List<DefaultRequestHelper.MultiPart> parts = new ArrayList<>();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            parts.add(new DefaultRequestHelper.MultiPart(entry.getKey(), entry.getValue()));
        }
        byte[] content = fileEntry.getValue().getBytes(StandardCharsets.UTF_8);
        parts.add(new DefaultRequestHelper.MultiPartFile(fileEntry.getKey(), new File(file).getName(), () -> new ByteArrayInputStream(content)));
        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setMultipartFormData(parts);
        helper.makeRequest(request);
        return helper.getResponseData();
    }

    /**
     * An entry of a JSON list, such as a trigger or a capability: its replacement variables are
     * the kind (name) and kindId.
     */
    protected static class JsonEntry extends IdNameEntity {

        protected final String kind;
        protected final JSONObject json;

        public JsonEntry(String kind, JSONObject json) {
            super(json);
            this.kind = kind;
            this.json = json;
        }

        public String get(String key) {
            return JsonUtils.getString(json, key);
        }

        @Override
        public void setReplacementVariables(Map<String, String> replace) {
            replace.put(kind, getName());
            replace.put(kind + "Id", getIdString());
        }
    }

    /**
     * Send a REST request with an optional JSON body; the returned helper holds the response.
     */
    protected DefaultRequestHelper rest(DefaultRequestHelper.RequestType type, String request, JSONObject body)
            throws ClientException, RemoteRestException {

        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(type);
        if (body != null) {
            helper.setPostData(body);
        }
        helper.makeStandardRequest(request);
        return helper;
    }

    /**
     * Post a form to a UI action and throw the error that its response reports; returns the
     * response text.
     */
    protected String submit(String action, Map<String, String> parameters) throws ClientException, RemoteRestException {

        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setParameters(parameters);
        helper.makeRequest(action);
        String output = helper.getResponseData();
        String error = checkForError(output);
        if (!error.isEmpty()) {
            throw new ClientException(error);
        }
        return output;
    }

    /**
     * The fields of a UI form page (HTML-decoded), without row templates.
     */
    protected Map<String, String> getFormFields(String action, Map<String, String> parameters) throws ClientException, RemoteRestException {

        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setParameters(parameters);
        helper.makeRequest(action);
        return FieldUtilities.getFields(CliUtils.htmlDecode(helper.getResponseData()), new String[0], new String[] {"_{index}"});
    }

    /**
     * The entries of a REST list (a bare array, or the array under key) whose name matches, at
     * most limit.
     */
    protected List<JsonEntry> getJsonList(String kind, String request, String key, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {

        DefaultRequestHelper helper = rest(DefaultRequestHelper.RequestType.GET, request, null);
        List<JsonEntry> list = new ArrayList<>();
        for (Object object : key == null ? helper.getResponseJsonArray() : JsonUtils.getJsonArray(JsonUtils.getString(helper.getResponseJson(), key))) {
            JsonEntry entry = new JsonEntry(kind, (JSONObject) object);
            if (list.size() < limit && (pattern == null || pattern.matcher(entry.getName()).matches())) {
                list.add(entry);
            }
        }
        return list;
    }

    /**
     * An entry by id or name (case-insensitive), or null when missing and not required.
     */
    protected JsonEntry find(List<JsonEntry> list, String nameOrId, String what, boolean throwIfMissing) throws ClientException {

        for (JsonEntry entry : list) {
            if (nameOrId.equals(entry.getIdString()) || nameOrId.equalsIgnoreCase(entry.getName())) {
                return entry;
            }
        }
        if (throwIfMissing) {
            throw new ClientException(what + " " + CliUtils.quoteString(nameOrId) + " not found.");
        }
        return null;
    }

    /**
     * Finish a list as CSV: a header of the column names, then per entry the fields of keys.
     */
    protected String finishList(List<JsonEntry> list, String[] columns, String[] keys, String what) throws ClientException {

        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            appendRow(builder, columns);
        }
        for (JsonEntry entry : list) {
            String[] values = new String[keys.length];
            for (int i = 0; i < keys.length; i++) {
                values[i] = entry.get(keys[i]);
            }
            appendRow(builder, values);
        }
        return client.standardFinishNew(list.size() + " " + what + " in list", list.size() > 0, builder);
    }

    /**
     * Append a CSV row of quoted values.
     */
    protected void appendRow(StringBuilder builder, String... values) {

        for (int i = 0; i < values.length; i++) {
            CliUtils.appendDoubleQuoteString(builder, values[i]);
            builder.append(i < values.length - 1 ? ',' : '\n');
        }
    }
}
