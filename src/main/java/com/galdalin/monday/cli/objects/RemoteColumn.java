package com.galdalin.monday.cli.objects;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.JsonIdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.monday.cli.MondayUtils;
import com.galdalin.monday.cli.entities.MondayEntity;
import com.galdalin.monday.cli.enums.ColumnType;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Represents a column within a Monday board.
 */
@SuppressWarnings("java:S1192")
public class RemoteColumn extends MondayEntity<RemoteBoard> {
    public static final String ENTITY_NAME = "Column";
    public static final String ENTITY_NAME_PLURAL = "columns";
    /**
     * Column ids that isMappableColumn excludes.
     */
    public static final Set<String> SPECIAL_COLUMN_IDS = Set.of("name", "subitems");
    /**
     * Default options for the status column
     */
    public static final List<IdNameValue> DEFAULT_STATUS_LABELS =
            List.of(new IdNameValue(0L, "Working on it"), new IdNameValue(1L, "Done"),
                    new IdNameValue(2L, "Stuck"));

    /**
     * List of default columns for a new sub item.
     *
     * @return a list of subitem columns
     */
    public static List<RemoteColumn> defaultSubItemColumns() {
        // Built without a parent board, with ids "person", "status" and "date0".
        return List.of(column("person", "Owner", ColumnType.PEOPLE.getName()),
                column("status", "Status", ColumnType.STATUS.getName()),
                column("date0", "Date", ColumnType.DATE.getName()));
    }

    /**
     * Gets not found message.
     *
     * @param name the column name
     * @return the message
     */
    public static String getMessageNotFound(String name) {
        return String.format("%s %s not found.", ENTITY_NAME, CliUtils.quoteString(name));
    }

    /**
     * Gets not found message.
     *
     * @param name  the column name
     * @param column the enclosing entity
     * @return the message
     */
    public static String getMessageNotFound(String name, JsonIdNameEntity column) {
        return String.format("%s %s not found%s.", ENTITY_NAME, CliUtils.quoteString(name),
                JsonIdNameEntity.getMessageReference(column, " for"));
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
     * Creates a new remote column instance without a parent board.
     *
     * @param id   column id
     * @param title column title
     * @param type column type
     * @param settingsStr column settings
     * @return a new {@link RemoteColumn} instance
     */
    public static RemoteColumn column(String id, String title, String type, Map<String, ?> settingsStr) {
        // Map.of rejects nulls, so id, title, type and settings must all be non-null.
        Map<String, Object> json = Map.of(
                "id", id,
                "title", title,
                "type", type,
                "settings_str", settingsStr
        );
        return new RemoteColumn(new JSONObject(json), null);
    }

    public static RemoteColumn column(String id, String title, String type) {
        return column(id, title, type, Map.of());
    }

    /**
     * Constructor.
     *
     * @param json JSON object representing monday Column
     */
    public RemoteColumn(JSONObject json, RemoteBoard parent) {
        // Column ids are text such as "status" or "date0", so the id is taken from "id" as a
        // string.
        super(json, JsonUtils.getString(json, "id"));
        setParent(parent);
    }

    /**
     * Create remote column instance from column creation response.
     *
     * @param json json object with the column creation response data
     * @return new instance of {@link RemoteColumn}
     */
    @Nonnull
    public static RemoteColumn getInstanceFromAdd(JSONObject json, RemoteBoard parent) {
        // A response without data.create_column falls through to
        // MondayUtils.unexpectedResponseData().
        return Optional.ofNullable(JsonUtils.getJson(json, "data", "create_column"))
                .map(columnJson -> new RemoteColumn(columnJson, parent))
                .orElseGet(MondayUtils.unexpectedResponseData());
    }

    /**
     * Create remote column from column query result.
     *
     * @param json   json object with the column query result data
     * @param parent board JSON object
     * @return new instance of {@link RemoteColumn}
     * @throws Exceptions.ClientException response has no error but data section is not as expected
     */
    public static RemoteColumn getInstanceFromColumnQueryResult(JSONObject json, RemoteBoard parent)
            throws Exceptions.ClientException {
        RemoteColumn column = null;
        // Only the first board's first column is used. An empty boards or columns list returns
        // null. A missing boards or columns array raises ClientException.
        JSONArray array = JsonUtils.getJsonArray(json, "data", "boards");
        if (array != null && !array.isEmpty()) {
            JSONObject first = (JSONObject) array.get(0);
            array = JsonUtils.getJsonArray(first, "columns");
            if (array != null && !array.isEmpty()) {
                first = (JSONObject) array.get(0);
                column = new RemoteColumn(first, parent);
            }
        }
        if (array == null) {
            throw new Exceptions.ClientException(MondayUtils.getUnexpectedResponseDataMessage());
        }
        return column;
    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {
        if (getParent() != null) {
            getParent().setReplacementVariables(replaceMap);
        }
        replaceMap.put("column", getIdString());
        replaceMap.put("columnName", getName());
    }

    @Override
    public String getName() {
        // Columns keep their name under "title", not "name"; setName writes the same key.
        return JsonUtils.getString(json, "title");
    }

    public String getDescription() {
        return JsonUtils.getStringOrNull(json, "description");
    }

    @Override
    public void setName(String name) {
        getJson().put("title", name);
    }

    public String getType() {
        return JsonUtils.getStringOrNull(json, "type");
    }

    public boolean isSubItemsColumn() {
        // The type "subtasks" marks the column that holds subitems.
        return getType().equals("subtasks");
    }

    public Optional<Long> getSubItemsBoard() {
        // Meant only for a subitems column; this is checked only when assertions are enabled.
        assert isSubItemsColumn();
        // Empty unless settings hold "boardIds" as a list of exactly one Long. For example, [123]
        // gives 123, while [1, 2] gives empty.
        return Optional.ofNullable(getSettings())
                .map(x -> x.get("boardIds"))
                .filter(x -> x instanceof List)
                .map(List.class::cast)
                .filter(x -> x.size() == 1)
                .map(x -> x.get(0))
                .filter(x -> x instanceof Long)
                .map(Long.class::cast);
    }

    public ColumnType getColumnType() throws Exceptions.ParameterClientException {
        return ColumnType.to(getType());
    }

    /**
     * @return the json formatted settings_str section of the column as {@link JSONObject}
     */
    public JSONObject getSettings() {
        return JsonUtils.getJsonFromDoubleQuotedString(JsonUtils.getString(json, "settings_str"));
    }

    /**
     * Creates a list of restricted labels based on the type of the column. For columns of type
     * {@linkplain ColumnType#STATUS} the labels from the settings are used, or {@linkplain #DEFAULT_STATUS_LABELS}
     * if none are present. For dropdown columns the labels from the settings are used.
     *
     * @return a list of restricted values for supported column types; or an empty list
     */
    @SuppressWarnings("unchecked")
    public List<IdNameValue> getRestrictedSetOfLabels() {
        // Status label keys are parsed as longs, and a non-numeric key becomes 0. For example,
        // {"1": "Done"} gives id 1 named Done.
        if (getType().equals(ColumnType.STATUS.getName())) {
            return Optional.ofNullable(getSettings())
                    .map(settings -> (Map<String, String>)settings.get("labels"))
                    .map(map -> map.entrySet().stream().map(e -> new IdNameValue(CliUtils.getLong(e.getKey(), 0L), e.getValue()))
                            .collect(Collectors.toList()))
                    .orElse(DEFAULT_STATUS_LABELS);
        } else if (getType().equals(ColumnType.DROPDOWN.getName())) {
            // Dropdown labels come from an array whose ids are cast to Long.
            JSONArray labels = JsonUtils.getJsonArray(getSettings(), "labels");
            return JsonUtils.asListOfMaps(labels).stream().map(e -> new IdNameValue(((Long) e.get("id")), e.get("name")))
                    .collect(Collectors.toList());
        }
        // Every other column type has no restricted labels here.
        return List.of();
    }

    /**
     * @return True if the column type has a restricted set of labels
     * @throws Exceptions.ParameterClientException if the column type is not recognized
     */
    public boolean hasRestrictedSetOfLabels() throws Exceptions.ParameterClientException {
        return getColumnType().hasRestrictedSetOfLabels();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if(!(obj instanceof RemoteColumn)) {
            return false;
        }

        RemoteColumn column = (RemoteColumn)obj;
        // Equality and the hash code use only the column id, so two "status" columns from
        // different boards compare equal.
        return column.getIdString().equals(getIdString());
    }

    @Override
    public int hashCode() {
        return getIdString().hashCode();
    }

    /**
     * Returns true if this column can be mapped. Excludes 'special' columns like name and subitems
     *
     * @return true if mappable column
     */
    public boolean isMappableColumn() {
        return !SPECIAL_COLUMN_IDS.contains(getIdString());
    }

    @Override
    public String toString() {
        // Produces "Column[id=..., name=..., type=...]".
        StringJoiner joiner = new StringJoiner(", ", "Column[", "]");
        joiner.add("id=" + getIdString());
        joiner.add("name=" + getName());
        joiner.add("type=" + getType());
        return joiner.toString();
    }
} // RemoteColumn
