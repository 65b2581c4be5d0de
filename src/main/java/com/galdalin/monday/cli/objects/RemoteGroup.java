package com.galdalin.monday.cli.objects;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.monday.cli.MondayUtils;
import com.galdalin.monday.cli.entities.MondayEntity;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The type representing Group resource of Monday.com REST API.
 */
public class RemoteGroup extends MondayEntity<RemoteBoard> {
    public static final String ENTITY_NAME = "Group";
    public static final String ENTITY_NAME_PLURAL = "groups";
    /**
     * Group id assumed for a board's top group when the board JSON gives none.
     */
    public static final String DEFAULT_TOP_GROUP_ID = "topics";

    /**
     * Gets not found message.
     *
     * @param name the group name
     * @return the message
     */
    public static String getMessageNotFound(String name) {
        return String.format("%s %s not found.", ENTITY_NAME, CliUtils.quoteString(name));
    }

    /**
     * Gets not found message.
     *
     * @param name  the group name
     * @param board the enclosing entity
     * @return the message
     */
    public static String getMessageNotFound(String name, RemoteBoard board) {
        return String.format("%s %s not found%s.", ENTITY_NAME, CliUtils.quoteString(name),
                RemoteBoard.getMessageReference(board, " for"));
    }

    /**
     * Gets get list message.
     *
     * @param size the list size
     * @return the message
     */
    public static String getMessageGetList(int size) {
        return String.format("%d %s in list", size, ENTITY_NAME_PLURAL);
    }

    /**
     * Constructor.
     *
     * @param json JSON object representing monday Group
     */
    public RemoteGroup(JSONObject json, RemoteBoard parent) {
        // Group ids are strings, so the id is taken from "id" as text.
        super(json, JsonUtils.getString(json, "id"));
        setParent(parent);
    }

    /**
     * Create remote group instance from add group API call response data.
     *
     * @param json JSON object with the API call response data
     * @return new instance of {@link RemoteGroup}
     */
    @Nonnull
    public static RemoteGroup getInstanceFromAdd(JSONObject json, RemoteBoard parent) {
        // A response without data.create_group falls through to
        // MondayUtils.unexpectedResponseData().
        return Optional.ofNullable(JsonUtils.getJson(json, "data", "create_group"))
                .map(groupJson -> new RemoteGroup(groupJson, parent))
                .orElseGet(MondayUtils.unexpectedResponseData());
    }

    /**
     * Create remote group from a group query result.
     *
     * @param json json object with the group query response data
     * @param parent board JSON object
     * @return null if group not found or a new instance of {@link RemoteGroup}
     * @throws Exceptions.ClientException response has no error but data section is not as expected
     */
    public static RemoteGroup getInstanceFromGroupQueryResult(JSONObject json, RemoteBoard parent)
            throws Exceptions.ClientException {
        RemoteGroup group = null;
        // Only the first board's first group is used. An empty boards or groups list returns null.
        // A missing boards or groups array raises ClientException.
        JSONArray array = JsonUtils.getJsonArray(json, "data", "boards");
        if (array != null && !array.isEmpty()) {
            JSONObject first = (JSONObject) array.get(0);
            array = JsonUtils.getJsonArray(first, "groups");
            if (array != null && !array.isEmpty()) {
                first = (JSONObject) array.get(0);
                group = new RemoteGroup(first, parent);
            }
        }
        if (array == null) {
            throw new Exceptions.ClientException(MondayUtils.getUnexpectedResponseDataMessage());
        }
        return group;
    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {
        if (getParent() != null) {
            // Board variables go in first, so the group's own "group" and "groupName" entries take
            // precedence.
            getParent().setReplacementVariables(replaceMap);
        }
        replaceMap.put("group", getIdString());
        replaceMap.put("groupName", getName());
    }

    @Override
    public String getName() {
        // Groups keep their name under "title", not "name"; setName writes the same key.
        return JsonUtils.getString(json, "title");
    }

    @Override
    public void setName(String name) {
        getJson().put("title", name);
    }
}
