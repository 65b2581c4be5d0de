package com.galdalin.monday.cli.enums;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;

import java.util.Arrays;
import java.util.List;

/**
 * The board column types: the type string the API returns (also the key of the value mappers), older API names for
 * the same type, whether values can be written and whether labels are restricted.
 */
public enum ColumnType {

    BUTTON(false), CHECKBOX(true, "boolean"), COLOR_PICKER(false), CONNECTED_BOARDS("board_relation", true, "board-relation"),
    COUNTRY(true), CREATION_LOG(false, "pulse-log"), DATE(true), DEPENDENCY(true), DROPDOWN(true), EMAIL(true),
    FILES("file", true), FORMULA(false), HOUR(true), ITEM_ID(false, "pulse-id"), LAST_UPDATED(false, "pulse-updated"),
    LINK(true), LOCATION(true), LONG_TEXT(true, "long-text"), MIRROR(false, "lookup"), MONDAY_DOC("doc", true),
    NUMBERS(true, "numeric"), PEOPLE(true, "multiple-person"), PHONE(true), PROGRESS(false), RATING(true),
    STATUS(true, "color"), SUBTASKS(false), TAGS(true, "tag"), TEXT(true), TIMELINE(true, "timerange"),
    TIME_TRACKING(false, "duration"), VOTE(false, "votes"), WEEK(true), WORLD_CLOCK(true, "timezone");

    private final String name;
    private final boolean writable;
    private final List<String> oldNames;

    ColumnType(boolean writable, String... oldNames) {

        this(null, writable, oldNames);
    }

    ColumnType(String name, boolean writable, String... oldNames) {

        this.name = name == null ? name().toLowerCase() : name;
        this.writable = writable;
        this.oldNames = List.of(oldNames);
    }

    /**
     * The type string of the API, for example long_text or board_relation.
     */
    public String getName() {

        return name;
    }

    /**
     * The column_type literal for creating a column at a version: the type string in every version listed.
     */
    public String getWriteName(ApiVersion version) {

        return name;
    }

    /**
     * True when values of the type can be set.
     */
    public boolean isWritable() {

        return writable;
    }

    /**
     * True for types whose values must be one of the column's labels.
     */
    public boolean hasRestrictedSetOfLabels() {

        return this == STATUS || this == DROPDOWN;
    }

    /**
     * The type of an API type string, an older API name or a constant name, in any case.
     */
    public static ColumnType to(String type) throws Exceptions.ParameterClientException {

        return Arrays.stream(values())
                .filter(t -> t.name.equalsIgnoreCase(type) || t.name().equalsIgnoreCase(type)
                        || t.oldNames.stream().anyMatch(old -> old.equalsIgnoreCase(type)))
                .findFirst()
                .orElseThrow(() -> new Exceptions.ParameterClientException("Invalid column type " + CliUtils.quoteString(type)
                        + ". Valid types are: " + String.join(", ", Arrays.stream(values()).map(ColumnType::getName).toList()) + "."));
    }

    /**
     * The type of a name, which must be writable.
     */
    public static ColumnType toWritable(String type) throws Exceptions.ParameterClientException {

        ColumnType columnType = to(type);
        if (!columnType.isWritable()) {
            throw new Exceptions.ParameterClientException("Values of column type " + columnType.getName() + " cannot be set.");
        }
        return columnType;
    }
}
