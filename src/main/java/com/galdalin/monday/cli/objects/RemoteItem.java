package com.galdalin.monday.cli.objects;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.model.EntityType;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.monday.cli.MondayUtils;
import com.galdalin.monday.cli.entities.MondayEntity;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The type representing Item resource of monday.com REST API.
 */
public class RemoteItem extends MondayEntity<RemoteBoard> {
    public static EntityType<RemoteItem> ITEM_TYPE;

    /**
     * Raw column value objects, keyed by column id.
     */
    private final Map<String, Object> rawColumnValues;
    /**
     * Constructor (used by subitems as well).
     * PRE: Requires the board to be set properly, thus non-null.
     *
     * @param json JSON object representing monday Item
     */
    public RemoteItem(JSONObject json, RemoteBoard parent) {
        super(json);
        setParent(parent);
        // Read before updateJsonWithBoardWorkspace changes the JSON.
        this.rawColumnValues = unwrapColumnValues(json);
        // Checked only when assertions are enabled; the board must be non-null.
        assert getParent() != null;
        // Changes the caller's JSON: a board section without a workspace gets the default
        // workspace.
        RemoteBoard.updateJsonWithBoardWorkspace(json);
    }

    private static Map<String, Object> unwrapColumnValues(JSONObject json) {
        Collection<?> columnValues = JsonUtils.getJsonArray(json, "column_values");
        // With no column_values array, the item gets an empty, immutable map.
        if (columnValues == null) {
            return Map.of();
        }
        // Entries that are not JSON objects are skipped. Two entries with the same id make
        // Collectors.toMap throw IllegalStateException.
        return columnValues.stream()
                .filter(JSONObject.class::isInstance)
                .map(JSONObject.class::cast)
                .collect(Collectors.toMap(e -> JsonUtils.getString(e, "id"), e -> e));
    }

    /**
     * Gets instance from add operation API call response.
     * PRE: Requires the board to be set properly, thus non-null.
     *
     * @param json json object with the API call response data
     * @param board board json object
     * @return new instance of {@link RemoteItem} instance
     */
    public static RemoteItem getInstanceFromAdd(JSONObject json, RemoteBoard board) {
        return RemoteItem.getInstanceFromJsonKey(json, board, "create_item");
    }

    /**
     * Gets instance from duplicate operation API call response.
     * PRE: Requires the board to be set properly, thus non-null.
     *
     * @param json json object with the API call response data
     * @param board board json object
     * @return new instance of {@link RemoteItem} instance
     */
    public static RemoteItem getInstanceFromCopy(JSONObject json, RemoteBoard board) {
        return RemoteItem.getInstanceFromJsonKey(json, board, "duplicate_item");
    }

    /**
     * PRE: Requires the board to be set properly, thus non-null.
     *
     * @param json          json object with the API call response data
     * @param board         board json object
     * @param jsonItemRootKey root json key to access item json
     * @return new instance of {@link RemoteItem} instance
     */
    protected static RemoteItem getInstanceFromJsonKey(JSONObject json, RemoteBoard board, String jsonItemRootKey) {
        RemoteItem item = null;
        // Null when the response has no data section under the given key.
        JSONObject itemJson = JsonUtils.getJson(json, "data", jsonItemRootKey);
        if (itemJson != null) {
            item = new RemoteItem(itemJson, board);
            item.setAccountId(MondayUtils.getAccountId(json));
        }
        return item;
    }

    /**
     * Create remote item instance and all parent entities for a item query result, i.e., on select operation.
     *
     * @param json json object with the API call response data
     * @return new instance of {@link RemoteItem} instance, or null if no item is returned
     * @throws Exceptions.ClientException if unexpected data is returned for item query call
     */
    public static RemoteItem getInstanceFromItemQueryResult(JSONObject json) throws Exceptions.ClientException {
        // A missing items array raises ClientException, and an empty one returns null. Only the
        // first item is used.
        JSONArray array = JsonUtils.getJsonArray(json, "data", "items");
        if (array == null) {
            throw new Exceptions.ClientException(MondayUtils.getUnexpectedResponseDataMessage());
        }
        if (!array.isEmpty()) {
            JSONObject first = (JSONObject) array.get(0);
            // The workspace and board are rebuilt from the item's nested board JSON, and all three
            // objects get the same account id.
            RemoteWorkspace workspace = new RemoteWorkspace(JsonUtils.getJson(first, "board", "workspace"));
            RemoteBoard board = new RemoteBoard(JsonUtils.getJson(first, "board"), workspace);
            RemoteItem item = new RemoteItem(first, board);
            long accountId = MondayUtils.getAccountId(json);
            item.setAccountId(accountId);
            board.setAccountId(accountId);
            workspace.setAccountId(accountId);
            return item;
        }
        return null;
    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {
        if (getParent() != null) {
            getParent().setReplacementVariables(replaceMap);
        }
        replaceMap.put("item", getIdString());
        replaceMap.put("itemName", getName());
        // Group variables are added only when the item has a non-blank group.
        String group = getStringVal("group");
        if (StringUtils.isNotBlank(group)) {
            replaceMap.put("group", group);
            replaceMap.put("groupName", getStringVal("groupname"));
        }
    }

    private String getStringVal(String fieldName) {
        // ITEM_TYPE must be assigned before this runs. A null raw value becomes an empty string.
        Object rawValue = ITEM_TYPE.getField(fieldName).getRawValue(this);
        return rawValue == null ? "" : rawValue.toString();
    }

    @Override
    public String getFieldLabel(String id) {
        // Always throws for items.
        throw new IllegalStateException("Not used anymore");
    }

    public Object getRawColumnValue(String columnId) {
        return rawColumnValues.get(columnId);
    }

    public String getGroupId() {
        return getStringVal("group");
    }
}
