package com.galdalin.tempo.cli.helpers;

import com.galdalin.cli.cli.I18n;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.NotDefinedException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;
import com.galdalin.tempo.cli.TempoClient;
import com.galdalin.tempo.cli.objects.RemoteTempoObject;
import com.galdalin.tempo.cli.objects.RemoteTempoObject.Kind;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Shared parts of the Tempo helpers: requests, paged lists (offset, limit; results, metadata.next), finding an
 * object by id, key or name, and the standard outputs.
 */
public class Helper extends com.galdalin.remote.cli.helpers.Helper {

    protected static final int PAGE_SIZE = 50;

    protected TempoClient client = (TempoClient) super.client;

    /**
     * Constructor
     */
    public Helper(TempoClient client) {

        super(client);
    }

    /**
     * Make a request and return the response JSON (empty for no content).
     */
    protected JSONObject request(RequestType type, String api, JSONObject data) throws ClientException, RemoteRestException {

        return request(client.getRequestHelper(), type, api, null, data);
    }

    /**
     * Get the objects of a paged list, up to the limit, whose key, name or id the regex matches.
     *
     * @param kind kind of the objects
     * @param api list path, with or without query parameters
     */
    protected List<RemoteTempoObject> getList(Kind kind, String api, int limit, Pattern regex) throws ClientException, RemoteRestException {

        List<RemoteTempoObject> list = new ArrayList<>();
        int offset = 0;
        while (list.size() < limit) {
            JSONObject json = request(RequestType.GET, api + (api.contains("?") ? "&" : "?") + "offset=" + offset + "&limit=" + PAGE_SIZE, null);
            JSONArray results = JsonUtils.getJsonArray(json, "results");
            for (Object result : results == null ? new JSONArray() : results) {
                RemoteTempoObject object = new RemoteTempoObject(kind, (JSONObject) result);
                if (list.size() < limit && (regex == null || regex.matcher(StringUtils.defaultString(StringUtils.firstNonBlank(object.getKey(),
                        object.getName(), object.getValue("member.displayName"), object.getValue("issue.key")))).matches())) {
                    list.add(object);
                }
            }
            if (results == null || results.isEmpty() || JsonUtils.getStringOrNull(JsonUtils.getJson(json, "metadata"), "next") == null) {
                break;
            }
            offset += results.size();
        }
        return list;
    }

    /**
     * Find an object of a list by id, key or name (ignoring case).
     *
     * @param doThrow throw NotDefinedException when none matches, else return null
     */
    protected RemoteTempoObject find(Kind kind, String api, String value, boolean doThrow) throws ClientException, RemoteRestException {

        for (RemoteTempoObject object : getList(kind, api, Integer.MAX_VALUE, null)) {
            if (value.equals(object.getId()) || value.equalsIgnoreCase(object.getKey()) || value.equalsIgnoreCase(object.getName())) {
                return object;
            }
        }
        if (doThrow) {
            throw new NotDefinedException(label(kind) + " " + CliUtils.quoteString(value) + " not found.");
        }
        return null;
    }

    /**
     * Find an object of a kind's collection.
     */
    protected RemoteTempoObject find(Kind kind, String value) throws ClientException, RemoteRestException {

        return find(kind, kind.path, value, true);
    }

    /**
     * The path of an object: accounts and categories are addressed by key, the others by id.
     */
    protected String address(RemoteTempoObject object) {

        Kind kind = object.getKind();
        return kind.path + "/" + (kind == Kind.ACCOUNT || kind == Kind.CATEGORY ? object.getKey() : object.getId());
    }

    /**
     * Create an object in a kind's collection, set its replacement variables and give the message.
     */
    protected String add(Kind kind, JSONObject data) throws ClientException, RemoteRestException {

        RemoteTempoObject object = new RemoteTempoObject(kind, request(RequestType.POST, kind.path, data));
        object.setReplacementVariables(client);
        String name = StringUtils.firstNonBlank(object.getKey(), object.getName());
        return label(kind) + (name == null ? "" : " " + CliUtils.quoteString(name)) + " with id " + object.getId() + " added.";
    }

    /**
     * Replace an object with its JSON merged with the changes.
     */
    protected String update(RemoteTempoObject object, JSONObject changes) throws ClientException, RemoteRestException {

        request(RequestType.PUT, address(object), changes);
        object.setReplacementVariables(client);
        return label(object.getKind()) + " " + CliUtils.quoteString(StringUtils.firstNonBlank(object.getKey(), object.getName(), object.getId())) + " updated.";
    }

    /**
     * Remove an object found by id, key or name. A missing one is an error unless doContinue.
     */
    protected String remove(Kind kind, String value, boolean doContinue) throws ClientException, RemoteRestException {

        RemoteTempoObject object = find(kind, kind.path, value, !doContinue);
        if (object == null) {
            return label(kind) + " " + CliUtils.quoteString(value) + " not found." + client.getText(I18n.segment_misc_ignore);
        }
        request(RequestType.DELETE, address(object), null);
        return label(kind) + " " + CliUtils.quoteString(value) + " removed.";
    }

    /**
     * The kind's name for messages, like "Account link".
     */
    protected String label(Kind kind) {

        return StringUtils.capitalize(StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(kind.name), ' ').toLowerCase());
    }

    /**
     * Output an object's details.
     */
    protected String finish(RemoteTempoObject object) throws ClientException {

        object.setReplacementVariables(client);
        StringBuilder builder = new StringBuilder();
        object.appendFormattedOutput(builder);
        return client.standardFinishNew(label(object.getKind()) + " " + CliUtils.quoteString(StringUtils.firstNonBlank(object.getKey(),
                object.getName(), object.getValue("member.displayName"), object.getId())) + " information", builder);
    }

    /**
     * Output a list as CSV.
     */
    protected String finish(Kind kind, List<RemoteTempoObject> list) throws ClientException {

        StringBuilder header = new StringBuilder();
        RemoteTempoObject.appendCsvHeader(header, kind);
        return finishList(kind.plural(), header.toString(), list, (builder, object) -> object.appendCsv(builder));
    }

    /**
     * List the objects of a kind's collection, like the roles.
     */
    public String list(Kind kind, int limit, Pattern regex) throws ClientException, RemoteRestException {

        return finish(kind, getList(kind, kind.path, limit, regex));
    }

    /**
     * Run actions for each object of a list.
     */
    protected String run(List<RemoteTempoObject> list) throws ClientException, RemoteRestException {

        return new RunTrackingHelper(client, true).run(list);
    }

    /**
     * Put a value that is not blank.
     */
    protected void putNotBlank(JSONObject data, String key, Object value) {

        if (value != null && StringUtils.isNotBlank(value.toString())) {
            data.put(key, value);
        }
    }
}
