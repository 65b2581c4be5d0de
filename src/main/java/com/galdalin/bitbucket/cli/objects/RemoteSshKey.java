/*
 * Holds one SSH key from the REST API: its id, its key text (taken from the "text" field) and its
 * label. It renders the key as indented lines or as a CSV row that starts with a caller-supplied
 * user column. The request helpers build the keys path either filtered by user or addressed by id.
 */
package com.galdalin.bitbucket.cli.objects;

import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import org.json.simple.JSONObject;

public class RemoteSshKey {
    protected Long id;
    protected String key;
    protected String label;

    public RemoteSshKey() {
    }

    public RemoteSshKey(JSONObject key) {
        setId(JsonUtils.getLong(key, "id"));
        setKey(JsonUtils.getString(key, "text"));
        setLabel(JsonUtils.getString(key, "label"));
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getFormattedOutput() {
        StringBuilder msg = new StringBuilder();
        // A null label means no heading line, and the output starts at indent 0; the trailing
        // newline separates this key from any following output.
        appendFormattedOutput(msg, null, 0, true);
        msg.append('\n');

        return msg.toString();
    }

    /**
     * A non-null label prints a heading line and moves the fields one level deeper. isList is not
     * read here. The id must be set, because Long.toString unboxes it.
     */
    public void appendFormattedOutput(StringBuilder msg, String label, int indent, boolean isList) {
        if (label != null) {
            PrettyUtils.appendLine(msg, label, "", indent++);
        }

        PrettyUtils.appendLine(msg, "Id", Long.toString(id), indent);
        PrettyUtils.appendLine(msg, "Label", this.label, indent);
        PrettyUtils.appendLine(msg, "Key", key, indent);
    }

    public static String getCsvHeader() {
        return "\"User\",\"Id\",\"Label\",\"Key\"";
    }

    /**
     * The prefix fills the "User" column of getCsvHeader, and the key ends the row without a
     * trailing comma.
     */
    public void appendCsv(StringBuilder msg, String prefix) {
        CliUtils.appendDoubleQuoteStringWithComma(msg, prefix);
        CliUtils.appendDoubleQuoteStringWithComma(msg, Long.toString(id));
        CliUtils.appendDoubleQuoteStringWithComma(msg, label);
        CliUtils.appendDoubleQuoteString(msg, key);
        msg.append('\n');
    }

    public static String getRequestBase() {
        return "/keys";
    }

    /**
     * The user name is URL-encoded and passed as a query parameter, unlike getRequest(Long), which
     * appends the id as a path segment.
     */
    public static String getRequest(String user) {
        return getRequestBase() + "?user=" + CliUtils.encode(user);
    }

    public static String getRequest(Long id) {
        return getRequestBase() + "/" + id;
    }
}
