/*
 * Describes which branches a restriction or review condition applies to, as an id, a display id
 * and a type id. It is built either from a server JSON matcher or from a user-given type and
 * value. It writes itself as add or update JSON, as two CSV fields, or as two formatted lines. The
 * nested enums use toEnum to turn user text into constants ignoring case, giving null for unknown
 * text.
 */
package com.galdalin.bitbucket.cli.objects;

import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

import org.json.simple.JSONObject;

/**
 * Branch matcher of restrictions and review conditions: {id, displayId, type:{id}}.
 */
public class RemoteMatcher {

    /**
     * The id sent when the matcher covers any ref, paired with the type id ANY_REF.
     */
    public static final String ANY_REF_ID = "ANY_REF_MATCHER_ID";

    protected String id;
    protected String displayId;
    protected String typeId;

    public enum TYPE {
        BRANCH, PATTERN, MODEL, ANY_REF;

        public static TYPE toType(String type) {
            return toEnum(TYPE.class, type);
        }

        public static String getListOfValues() {
            return CliUtils.listToSeparatedString(Arrays.asList(values()));
        }
    }

    public enum MODEL_CATEGORY_VALUE {
        FEATURE, BUGFIX, HOTFIX, RELEASE;

        public static MODEL_CATEGORY_VALUE toType(String type) {
            return toEnum(MODEL_CATEGORY_VALUE.class, type);
        }

        public static String getListOfValues() {
            return CliUtils.listToSeparatedString(Arrays.asList(values()));
        }
    }

    public enum MODEL_BRANCH_VALUE {
        DEVELOPMENT, PRODUCTION;

        public static MODEL_BRANCH_VALUE toType(String type) {
            return toEnum(MODEL_BRANCH_VALUE.class, type);
        }

        public static String getListOfValues() {
            return CliUtils.listToSeparatedString(Arrays.asList(values()));
        }
    }

    /**
     * The constant of this name ignoring case, or null.
     */
    protected static <E extends Enum<E>> E toEnum(Class<E> type, String name) {
        try {
            // The name is upper-cased before lookup, so bugfix and BugFix both map to BUGFIX. A
            // null name throws inside the try and gives null.
            return Enum.valueOf(type, name.toUpperCase());
        } catch (Exception e) {
            return null;
        }
    }

    public RemoteMatcher(JSONObject json) {
        // When displayId is blank, it falls back to the id with refs/heads/ removed; for example,
        // refs/heads/main shows as main.
        id = JsonUtils.getString(json, "id");
        // A matcher sent without display id shows its branch name
        displayId = StringUtils.defaultIfBlank(JsonUtils.getString(json, "displayId"), StringUtils.removeStart(id, "refs/heads/"));
        // Taken from the id of the nested type object.
        typeId = JsonUtils.getString(json, "type", "id");
    }

    /**
     * A matcher for a value: a branch name (refs/heads/ added), a pattern, a branch model category
     * or branch, or any branch when the type is null or ANY_REF.
     */
    public RemoteMatcher(TYPE type, String value) {
        // The display id starts as the raw value and is cleared only for the any-ref case.
        displayId = value;
        if (type == null || type == TYPE.ANY_REF) {
            typeId = TYPE.ANY_REF.name();
            id = ANY_REF_ID;
            displayId = "";
        } else if (type == TYPE.BRANCH) {
            typeId = type.name();
            // For example, feature/x becomes refs/heads/feature/x, while refs/tags/v1 is kept as
            // it is.
            id = value.startsWith("refs/") ? value : "refs/heads/" + value;
        } else if (type == TYPE.MODEL) {
            // A category name such as hotfix gives MODEL_CATEGORY with id HOTFIX. Any other value,
            // such as Production, is treated as a model branch with id production, without being
            // checked against MODEL_BRANCH_VALUE.
            boolean isCategory = MODEL_CATEGORY_VALUE.toType(value) != null;
            typeId = isCategory ? "MODEL_CATEGORY" : "MODEL_BRANCH";
            id = isCategory ? value.toUpperCase() : value.toLowerCase();
        } else {
            // PATTERN reaches here, and its value is used as the id unchanged.
            typeId = type.name();
            id = value;
        }
    }

    public String getId() {
        return id;
    }

    public String getDisplayId() {
        return displayId;
    }

    public String getTypeId() {
        return typeId;
    }

    public JSONObject getJsonForAddOrUpdate() {
        // Only id and type id are sent; displayId is not part of the request.
        JSONObject json = JsonUtils.getElementJson("id", id);
        json.put("type", JsonUtils.getElementJson("id", typeId));
        return json;
    }

    public void appendFormattedOutput(StringBuilder msg, String labelPrefix) {
        // capitalize makes the first label start with a capital whatever the prefix, while the
        // second label is used as given; an empty prefix gives Matching type and branch.
        PrettyUtils.appendLine(msg, StringUtils.capitalize(labelPrefix + "matching type"), typeId);
        PrettyUtils.appendLine(msg, labelPrefix + "branch", displayId);
    }

    public static void appendCsvHeader(StringBuilder msg, String prefix) {
        // The text is trimmed, so an empty prefix gives Matching Type and Branch, while the prefix
        // Source gives Source Matching Type and Source Branch.
        msg.append("\"").append((prefix + " Matching Type").trim()).append("\",\"").append((prefix + " Branch").trim()).append("\"");
    }

    public void appendCsv(StringBuilder msg) {
        CliUtils.appendDoubleQuoteStringWithComma(msg, typeId);
        CliUtils.appendDoubleQuoteString(msg, displayId);
    }
}
