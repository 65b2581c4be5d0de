package com.galdalin.jira.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;
import com.galdalin.jira.cli.I18n;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.objects.CopyResult;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Base of the helpers that work on REST resources as JSON: requests, selecting entries by name, CSV lists and
 * entries that carry their replacement variables for the run actions.
 */
public class RestHelper extends Helper {

    public RestHelper(JiraClient client) {
        super(client);
    }

    /**
     * GET a REST request (relative to the REST API) with parameters (or none); the answer as parsed JSON.
     */
    protected Object get(String request, Map<String, String> parameters) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        if (parameters != null) {
            helper.setParameters(parameters);
        }
        helper.makeStandardRequest(request);
        return JSONValue.parse(helper.getResponseData());
    }

    /**
     * GET a REST request whose answer is an object.
     */
    protected JSONObject getJson(String request, Map<String, String> parameters) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Object data = get(request, parameters);
        return data instanceof JSONObject ? (JSONObject) data : new JSONObject();
    }

    /**
     * GET a REST request whose answer is an array, or an object holding the array under the key.
     */
    protected JSONArray getArray(String request, Map<String, String> parameters, String key) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Object data = get(request, parameters);
        Object array = data instanceof JSONObject && key != null ? ((JSONObject) data).get(key) : data;
        return array instanceof JSONArray ? (JSONArray) array : new JSONArray();
    }

    /**
     * Send a request with JSON (or none); the answer object, or null when there is none.
     */
    protected JSONObject send(RequestType type, String request, Object json) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(type);
        if (json instanceof JSONObject) {
            helper.setPostData((JSONObject) json);
        } else if (json instanceof JSONArray) {
            helper.setPostData((JSONArray) json);
        }
        helper.makeStandardRequest(request);
        return helper.getResponseJsonOrNull();
    }

    /**
     * A missing or existing thing: an error, or with continue the message with the ignore segment.
     */
    protected String failOrIgnore(String message, boolean doContinue) throws Exceptions.ClientException {
        if (!doContinue) {
            throw new Exceptions.ClientException(message);
        }
        return message + client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
    }

    /**
     * The entries whose value at the name key matches the pattern (whole match), up to the limit.
     */
    protected static List<JSONObject> select(List<?> array, String nameKey, int limit, Pattern pattern) {
        List<JSONObject> list = new ArrayList<>();
        for (Object object : array) {
            if (list.size() < limit && object instanceof JSONObject
                && (pattern == null || pattern.matcher(value((JSONObject) object, nameKey)).matches())) {
                list.add((JSONObject) object);
            }
        }
        return list;
    }

    /**
     * The entry whose name (ignoring case) or id is the text, or null.
     */
    protected static JSONObject find(List<?> array, String text) {
        for (Object object : array) {
            JSONObject json = (JSONObject) object;
            if (text.equalsIgnoreCase(value(json, "name")) || text.equals(value(json, "id"))) {
                return json;
            }
        }
        return null;
    }

    /**
     * The value at a dotted path as text; a list gives its values (or their names) comma separated.
     */
    protected static String value(JSONObject json, String path) {
        Object value = json;
        for (String key : path.split("\\.")) {
            value = value instanceof JSONObject ? ((JSONObject) value).get(key) : null;
        }
        if (value instanceof List) {
            List<String> names = new ArrayList<>();
            for (Object entry : (List<?>) value) {
                names.add(entry instanceof JSONObject ? JsonUtils.getString((JSONObject) entry, "name") : String.valueOf(entry));
            }
            return CliUtils.listToSeparatedString(names);
        }
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * The entries as CSV with a header (unless appending to a file) and one column per path.
     */
    protected String finishCsv(String message, List<JSONObject> list, String[] headers, String... paths) throws Exceptions.ClientException {
        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            builder.append(CliUtils.listToSeparatedString(quoted(headers), ",")).append('\n');
        }
        for (JSONObject json : list) {
            List<String> row = new ArrayList<>();
            for (String path : paths) {
                row.add(value(json, path));
            }
            builder.append(CliUtils.listToSeparatedString(quoted(row.toArray(new String[0])), ",")).append('\n');
        }
        return client.standardFinishNew(message, list.size() > 0, builder);
    }

    /**
     * Entities as CSV: the header (unless appending to a file) and each entity's row.
     */
    protected String finishEntities(String message, Consumer<StringBuilder> header, List<? extends AbstractEntity> list) throws Exceptions.ClientException {
        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            header.accept(builder);
            builder.append('\n');
        }
        for (AbstractEntity entity : list) {
            entity.appendCsv(builder);
            builder.append('\n');
        }
        return client.standardFinishNew(message, list.size() > 0, builder);
    }

    /**
     * The texts in double quotes.
     */
    private static List<String> quoted(String[] texts) {
        List<String> list = new ArrayList<>();
        for (String text : texts) {
            list.add(CliUtils.doubleQuoteString(text));
        }
        return list;
    }

    /**
     * One entry as labelled lines, one per path.
     */
    protected static String formatted(JSONObject json, String[] labels, String... paths) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < paths.length; i++) {
            PrettyUtils.appendLine(builder, labels[i], value(json, paths[i]));
        }
        return builder.toString();
    }

    /**
     * The entries for the run actions, each with its replacement variables.
     */
    protected static List<Entry> entries(List<JSONObject> list, String... variablesAndPaths) {
        List<Entry> entries = new ArrayList<>();
        for (JSONObject json : list) {
            entries.add(new Entry(json, variablesAndPaths));
        }
        return entries;
    }

    /**
     * A JSON entry with replacement variables: pairs of a variable name and the path of its value.
     */
    protected static class Entry extends AbstractEntity {
        private final JSONObject json;
        private final String[] variablesAndPaths;

        Entry(JSONObject json, String... variablesAndPaths) {
            this.json = json;
            this.variablesAndPaths = variablesAndPaths;
        }

        /**
         * Put each variable with the entry's value.
         */
        @Override
        public void setReplacementVariables(Map<String, String> replaceMap) {
            for (int i = 0; i + 1 < variablesAndPaths.length; i += 2) {
                replaceMap.put(variablesAndPaths[i], value(json, variablesAndPaths[i + 1]));
            }
        }
    }

    /**
     * Put the replacement variables of an entry.
     */
    protected void setReplacementVariables(JSONObject json, String... variablesAndPaths) {
        new Entry(json, variablesAndPaths).setReplacementVariables(client.getReplaceMap());
    }

    /**
     * The content at an address of the server, read with the client's authentication.
     */
    protected byte[] download(String url) throws IOException, Exceptions.ClientException, Exceptions.RemoteRestException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        client.getRequestHelper().setConnectionProperties(connection);
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Work on one entry, such as copying a part of an issue.
     */
    protected interface Work {
        /**
         * Work on the entry.
         */
        void on(JSONObject entry) throws Exceptions.ClientException, Exceptions.RemoteRestException;
    }

    /**
     * Copy each part, counting copies and failures in the result under the key; a failure is thrown when asked,
     * else counted. The message gives the copies (done, with the count and the issue copied to) and the failures.
     */
    protected String copyAll(CopyResult result, CopyResult.KEY key, List<JSONObject> parts, String toKey, I18n done, boolean throwOnError, Work copy)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        int count = 0;
        for (JSONObject part : parts) {
            try {
                copy.on(part);
                result.incrementSuccessCount(key);
                count++;
            } catch (Exceptions.ClientException | Exceptions.RemoteRestException exception) {
                result.incrementFailedCount(key);
                if (throwOnError) {
                    throw exception;
                }
            }
        }
        return parts.isEmpty() ? "" : (client.getText(done, count, toKey) + result.getFailedMessage(client, key)).trim();
    }

    /**
     * Post an administration form after web sudo; the page, or an error from it.
     */
    protected String postForm(String request, Map<String, String> parameters) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        client.doWebSudoLogin();
        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setRequestType(RequestType.POST);
        helper.setParameters(parameters);
        helper.makeRequest(request);
        String error = CliUtils.getAuiErrorMessage(helper.getResponseData());
        if (error != null) {
            throw new Exceptions.RemoteRestException(error);
        }
        return helper.getResponseData();
    }

    /**
     * The entries of a paged list (under the key of each page) whose value at the name key matches the pattern, up
     * to the limit: pages of the size asked for until a page is empty, the last (isLast) or the total is reached.
     */
    protected List<JSONObject> pages(String request, Map<String, String> parameters, String key, int limit, Pattern pattern, String nameKey, int pageSize)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<JSONObject> list = new ArrayList<>();
        Map<String, String> all = new HashMap<>(parameters);
        all.put("maxResults", Integer.toString(pageSize));
        for (int start = 0; list.size() < limit; start += pageSize) {
            all.put("startAt", Integer.toString(start));
            JSONObject json = getJson(request, all);
            JSONArray page = json.get(key) instanceof JSONArray ? (JSONArray) json.get(key) : new JSONArray();
            list.addAll(select(page, nameKey, limit - list.size(), pattern));
            if (page.isEmpty() || Boolean.parseBoolean(value(json, "isLast")) || (json.containsKey("total") && start + page.size() >= CliUtils.getLong(value(json, "total"), 0L))) {
                break;
            }
        }
        return list;
    }
}
