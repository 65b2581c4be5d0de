package com.galdalin.common.cli.entities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Turns the label and value lines of an action's text output (as written by PrettyUtils: label, dotted pad, ": ",
 * value; two blanks of indent per level) into JSON, or the JSON form of those lines (an array of one-entry objects,
 * a section's value being such an array) into JSON or rows.
 */
public class PrettyConverter {

    /**
     * Indent, label, optional dotted pad, ": ", value.
     */
    protected static final Pattern LINE_PATTERN = Pattern.compile("( *)(.*?)(?:\\s+\\.)*\\s*: (.*)");

    /**
     * Its labels are substitution references and are kept as they are.
     */
    protected static final String GETSUBSTITUTIONVALUES = "getSubstitutionValues";

    protected final boolean camelCase;
    protected final List<String> lines;
    protected int nextLine;

    /**
     * A converter for the output of one action.
     *
     * @param action the action that gave the output
     * @param camelCaseKeys true for keys in camel case (Issue type becomes issueType), false for the labels
     * @param prettyText the text output
     */
    public PrettyConverter(String action, boolean camelCaseKeys, String prettyText) {

        this.camelCase = camelCaseKeys && !GETSUBSTITUTIONVALUES.equalsIgnoreCase(action);
        this.lines = Arrays.asList(StringUtils.defaultString(prettyText).split("\r?\n"));
    }

    /**
     * JSON of the label and value lines, from a line on. A line with an empty value followed by lines indented
     * deeper becomes an object of those lines. The lines stop at one indented less than the first. Other lines are
     * skipped. A repeated key gets an array of its values.
     *
     * @param startLine index of the first line
     * @return the JSON
     */
    public JSONObject generateJson(int startLine) {

        JSONObject json = new JSONObject();
        int level = -1;
        nextLine = startLine;
        while (nextLine < lines.size()) {
            Matcher matcher = getMatcher(nextLine);
            if (matcher == null) {
                nextLine++;
                continue;
            }
            int indent = matcher.group(1).length() / 2;
            level = level < 0 ? indent : level;
            if (indent < level) {
                break;
            }
            nextLine++;
            Object value = matcher.group(3).trim();
            if (value.equals("") && getNextIndent() > indent) {
                value = generateJson(nextLine);
            }
            put(json, getKey(matcher.group(2)), value);
        }
        return json;
    }

    /**
     * @param index line index
     * @return the matcher of a label and value line, null for other lines
     */
    protected Matcher getMatcher(int index) {

        Matcher matcher = LINE_PATTERN.matcher(lines.get(index));
        return matcher.matches() && StringUtils.isNotBlank(matcher.group(2)) ? matcher : null;
    }

    /**
     * @return indent level of the next label and value line, -1 if none
     */
    protected int getNextIndent() {

        for (int i = nextLine; i < lines.size(); i++) {
            Matcher matcher = getMatcher(i);
            if (matcher != null) {
                return matcher.group(1).length() / 2;
            }
        }
        return -1;
    }

    /**
     * JSON of the JSON form of the lines.
     *
     * @param original array of one-entry objects
     * @return the JSON
     */
    public JSONObject convertJson(JSONArray original) {

        JSONObject json = new JSONObject();
        for (Object element : original) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) element).entrySet()) {
                Object value = entry.getValue();
                put(json, getKey(entry.getKey().toString()),
                        value instanceof JSONArray ? convertJson((JSONArray) value) : value);
            }
        }
        return json;
    }

    /**
     * Label and value rows of the JSON form of the lines. A section gives a row with an empty value followed by the
     * rows of its entries.
     *
     * @param original array of one-entry objects
     * @param rows the rows to add to
     * @param useKeys true to name rows by their JSON keys, false by their labels
     */
    public void convertJsonArray(JSONArray original, List<List<String>> rows, boolean useKeys) {

        for (Object element : original) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) element).entrySet()) {
                String label = entry.getKey().toString();
                List<String> row = new ArrayList<>();
                row.add(useKeys ? getKey(label) : label);
                row.add(entry.getValue() instanceof JSONArray || entry.getValue() == null ? ""
                        : entry.getValue().toString());
                rows.add(row);
                if (entry.getValue() instanceof JSONArray) {
                    convertJsonArray((JSONArray) entry.getValue(), rows, useKeys);
                }
            }
        }
    }

    /**
     * @param label a label
     * @return the label, or its camel case form: words of letters and digits, the first in lower case, the others
     * capitalized
     */
    protected String getKey(String label) {

        String trimmed = label.trim();
        if (!camelCase) {
            return trimmed;
        }
        StringBuilder key = new StringBuilder();
        for (String word : trimmed.split("[^A-Za-z0-9]+")) {
            if (!word.isEmpty()) {
                key.append(key.length() == 0 ? word.toLowerCase() : StringUtils.capitalize(word.toLowerCase()));
            }
        }
        return key.length() == 0 ? trimmed : key.toString();
    }

    /**
     * Put a value; a repeated key collects its values in an array.
     *
     * @param json the object
     * @param key the key
     * @param value the value
     */
    @SuppressWarnings("unchecked")
    protected void put(JSONObject json, String key, Object value) {

        Object existing = json.get(key);
        if (existing == null) {
            json.put(key, value);
        } else {
            JSONArray array = existing instanceof JSONArray ? (JSONArray) existing : new JSONArray();
            if (array != existing) {
                array.add(existing);
            }
            array.add(value);
            json.put(key, array);
        }
    }
}
