/*
 * Formats label and value pairs as aligned text lines, or as JSON entries, for console output.
 * Every text overload ends in the five-argument appendOutput, which indents the label, pads it
 * with dots to a fixed width and appends ": " and the value. The appendLine variants write a
 * newline before the entry. The NotNull and NotBlank variants skip missing values. The output
 * variants build the same text in a fresh StringBuilder and return it.
 */
package com.galdalin.common.cli.utils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class PrettyUtils {

    /** Extra padding for ascii table. */
    public static final String PAD = "  . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . ";
    /** Default label  width. */
    public static final int LABEL_MAX = 30;

    public static String output(final String label) {
        return output(label, "");
    }

    /**
     * The newline comes before the entry, so a run of appendLine calls separates entries without
     * leaving a trailing line break.
     */
    public static void appendLine(final StringBuilder sb, final String label) {
        sb.append('\n');
        appendOutput(sb, label);
    }

    public static void appendOutput(final StringBuilder sb, final String label) {
        appendOutput(sb, label, "");
    }

    public static String output(final String label, final String value) {
        final StringBuilder sb = new StringBuilder();
        appendOutput(sb, label, value);
        return sb.toString();
    }

    /**
     * Only null is skipped; an empty or whitespace-only value still produces a line with nothing
     * after the colon.
     */
    public static void appendLineNotNull(final StringBuilder sb, final String label, final String value) {
        if (value != null) {
            appendLine(sb, label, value);
        }
    }

    public static void appendLineNotBlank(final StringBuilder sb, final String label, final String value, final int level) {
        // isNotBlank skips null, empty and whitespace-only values; level is used as the indent.
        if (StringUtils.isNotBlank(value)) {
            appendLine(sb, label, value, level);
        }
    }

    public static void appendLine(final StringBuilder sb, final String label, final String value) {
        sb.append('\n');
        appendOutput(sb, label, value);
    }

    public static void appendOutput(final StringBuilder sb, final String label, final String value) {
        // A null value prints as empty text at indent 0.
        appendOutput(sb, label, value == null ? "" : value, 0);
    }

    public static String output(final String label, final Boolean value) {
        final StringBuilder sb = new StringBuilder();
        appendOutput(sb, label, value);
        return sb.toString();
    }

    public static void appendLine(final StringBuilder sb, final String label, final Boolean value) {
        sb.append('\n');
        appendOutput(sb, label, value);
    }

    public static void appendLineNotNull(final StringBuilder sb, final String label, final Boolean value) {
        if (value != null) {
            appendLine(sb, label, value);
        }
    }

    public static void appendOutput(final StringBuilder sb, final String label, final Boolean value) {
        // The Boolean, null included, is turned into text by CliUtils.getYesNo before formatting.
        appendOutput(sb, label, CliUtils.getYesNo(value), 0);
    }

    public static String output(final String label, final Object value) {
        final StringBuilder sb = new StringBuilder();
        appendOutput(sb, label, value);
        return sb.toString();
    }

    public static void appendLine(final StringBuilder sb, final String label, final Object value) {
        sb.append('\n');
        appendOutput(sb, label, value);
    }

    public static void appendLineNotNull(final StringBuilder sb, final String label, final Object value) {
        if (value != null) {
            appendLine(sb, label, value);
        }
    }

    public static void appendLineNotBlank(final StringBuilder sb, final String label, final Object value, final int level) {
        // Null is skipped here; other objects are converted with toString and then pass the same
        // blank check as strings.
        if (value != null) {
            appendLineNotBlank(sb, label, value.toString(), level);
        }
    }

    public static void appendOutput(final StringBuilder sb, final String label, final Object value) {
        appendOutput(sb, label, value == null ? "" : value.toString(), 0);
    }

    /**
     * JSON counterpart of {@link PrettyUtils#appendLineNotNull}.
     *
     * @param json
     * @param label
     * @param value
     */
    public static void appendJsonNotNull(final JSONArray json, final String label, final String value) {
        if (value != null) {
            appendJson(json, label, value);
        }
    }

    public static void appendJsonNotBlank(final JSONArray json, final String label, final String value) {
        if (StringUtils.isNotBlank(value)) {
            appendJson(json, label, value);
        }
    }

    /**
     * Overload choice follows the argument's static type. An Object-typed argument lands here,
     * where only a null value is skipped, while a String-typed one reaches the blank-checking
     * overload above.
     */
    public static void appendJsonNotBlank(final JSONArray json, final String label, final Object value) {
        appendJsonNotNull(json, label, value);
    }

    public static void appendJsonNotNull(final JSONArray json, final String label, final Object value) {
        if (value != null) {
            appendJson(json, label, value);
        }
    }

    public static void appendJson(final JSONArray sb, final String label) {
        appendJson(sb, label, "");
    }

    /**
     * Each entry becomes its own single-key JSONObject in the array, so entries keep the order in
     * which they were appended even though a JSONObject itself is an unordered map.
     */
    public static void appendJson(final JSONArray sb, final String label, final String value) {
        final JSONObject output = new JSONObject();
        output.put(label, value == null ? "" : value);
        sb.add(output);
    }

    /**
     * Booleans go through CliUtils.getYesNo, and Long, Integer and JSONObject values are stored as
     * their toString text, so 42L becomes "42". Anything else, such as a String or JSONArray, is
     * stored unchanged.
     */
    public static void appendJson(final JSONArray sb, final String label, final Object value) {
        final JSONObject output = new JSONObject();

        if (value == null) {
            output.put(label, "");
        } else if (value instanceof Boolean) {
            output.put(label, CliUtils.getYesNo(value));
        } else if (value instanceof Long || value instanceof Integer || value instanceof JSONObject) {
            output.put(label, value.toString());
        } else {
            output.put(label, value);
        }
        sb.add(output);
    }

    public static String output(final String label, final Long value) {
        return output(label, value == null ? "" : value.toString(), 0);
    }

    public static void appendLine(final StringBuilder sb, final String label, final Long value) {
        sb.append('\n');
        appendOutput(sb, label, value);
    }

    public static void appendLineNotNull(final StringBuilder sb, final String label, final Long value) {
        if (value != null) {
            appendLine(sb, label, value);
        }
    }

    public static void appendOutput(final StringBuilder sb, final String label, final Long value) {
        appendOutput(sb, label, value == null ? "" : value.toString(), 0);
    }

    /**
     * Output map of string with line break for each value.
     *
     * @param values
     * @return
     */
    public static String output(final Map<String, String> values) {
        final StringBuilder sb = new StringBuilder();
        appendOutput(sb, values);
        return sb.toString();
    }

    public static void appendLine(final StringBuilder sb, final Map<String, String> values) {
        sb.append('\n');
        appendOutput(sb, values);
    }

    /**
     * Entries whose value is null are left out. Each written entry ends with a newline rather than
     * starting with one, unlike the single-value appendLine methods.
     */
    public static void appendLineNotNull(final StringBuilder sb, final Map<String, String> values) {
        for (String key : values.keySet()) {
            String value = values.get(key);
            if (value != null) {
                sb.append(output(key, value == null ? "" : value.toString(), 0)).append('\n');
            }
        }
    }

    /**
     * Lines follow the map's iteration order and each ends with a newline; a null value prints as
     * empty text.
     */
    public static void appendOutput(final StringBuilder sb, final Map<String, String> values) {
        for (String key : values.keySet()) {
            String value = values.get(key);
            sb.append(output(key, value == null ? "" : value.toString(), 0)).append('\n');
        }
    }

    /**
     * The capacity of 80 is only a sizing hint; longer output still grows the builder.
     */
    public static String output(final String label, final String value, final int indent) {
        final StringBuilder sb = new StringBuilder(80);
        appendOutput(sb, label, value, indent);
        return sb.toString();
    }

    public static void appendLine(final StringBuilder sb, final String label, final String value, final int indent) {
        sb.append('\n');
        appendOutput(sb, label, value, indent);
    }

    public static void appendLine(final StringBuilder sb, final String label, final Object value, final int indent) {
        sb.append('\n');
        appendOutput(sb, label, value == null ? "" : value.toString(), indent);
    }

    public static void appendLineNotNull(final StringBuilder sb, final String label, final String value, final int indent) {
        if (value != null) {
            appendLine(sb, label, value, indent);
        }
    }

    public static void appendLineNotBlank(final StringBuilder sb, final String label, final String value) {
        if (StringUtils.isNotBlank(value)) {
            appendLine(sb, label, value);
        }
    }

    public static void appendLine(final StringBuilder sb, final String label, final Integer value, final int indent) {
        sb.append('\n');
        appendOutput(sb, label, value == null ? "" : value.toString(), indent);
    }

    public static void appendLineNotNull(final StringBuilder sb, final String label, final Integer value, final int indent) {
        if (value != null) {
            appendLine(sb, label, value, indent);
        }
    }

    public static void appendLine(final StringBuilder sb, final String label, final Long value, final int indent) {
        sb.append('\n');
        appendOutput(sb, label, value == null ? "" : value.toString(), indent);
    }

    public static void appendLineNotNull(final StringBuilder sb, final String label, final Long value, final int indent) {
        if (value != null) {
            appendLine(sb, label, value, indent);
        }
    }

    public static void appendLine(final StringBuilder sb, final String label, final Boolean value, final int indent) {
        sb.append('\n');
        appendOutput(sb, label, CliUtils.getYesNo(value), indent);
    }

    public static void appendLineNotNull(final StringBuilder sb, final String label, final Boolean value, final int indent) {
        if (value != null) {
            // Converts the Boolean here and then takes the String overload with the same indent.
            appendLine(sb, label, CliUtils.getYesNo(value), indent);
        }
    }

    /**
     * Same as appendLine but for object values.
     *
     * @param sb
     * @param label
     * @param value
     * @param indent
     */
    public static void appendLineNotNull(final StringBuilder sb, final String label, final Object value, final int indent) {
        if (value != null) {
            appendLine(sb, label, value.toString(), indent);
        }
    }

    public static void appendOutput(final StringBuilder sb, final String label, final String value, final int indent) {
        // Labels are padded to LABEL_MAX, 30 characters including indentation.
        appendOutput(sb, label, value, indent, LABEL_MAX);
    }

    /**
     * Appends the indented label, a dotted pad up to {@code maxLabel} and the value.
     *
     * @param sb
     * @param label
     * @param value
     * @param indent
     * @param maxLabel
     */
    public static void appendOutput(final StringBuilder sb, final String label, final String value, final int indent, final int maxLabel) {
        int startIndex = 0;
        int endIndex = 0;
        // Each indent level writes two spaces, so it takes two characters from the padded width;
        // at indent 2 a label is padded to 26.
        int labelMax = maxLabel - indent * "  ".length();

        // A label at least labelMax long gets no pad: endIndex stays 0, the substring is empty and
        // ": " follows the label directly.
        if (label.length() < labelMax) {
            // Get idndex of cached pad to show.
            endIndex = labelMax - label.length();
            // Odd pad length: start the pad one character later so it begins with a dot.
            if (endIndex % 2 == 1) {
                // For label "Name" at indent 0, endIndex is 26 and the pad is PAD from 0 to 26.
                // For "Names" it is 25, raised to 26 with start 1, which gives a 25-character pad.
                // Both rows reach column 30 and put their dots on the same even columns, so dots
                // line up across rows.
                endIndex++;
                startIndex = 1;
            }
        }
        // Two spaces per level, matching the width taken off labelMax above.
        for (int i = 0; i < indent; i++) {
            sb.append("  ");
        }
        // The value follows ": " on the same line; a null value passed straight to this method is
        // written as empty text.
        sb.append(label)
            .append(PAD.substring(startIndex, endIndex))
            .append(": ").append(value == null ? "" : value);
    }

}
