/*
 * Represents a screen field keyed by its string field id, optionally linked to the screen and tab
 * it was listed under, and writes it as a CSV row or as replacement variables. No constructor sets
 * the screen or tab, so a caller must attach them through the setters before appendCsv, or the
 * Screen and Tab columns come out empty.
 */
package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.StringIdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * A field on a tab of a screen (its id is the field id, such as summary or customfield_10001).
 */
public class RemoteScreenField extends StringIdNameEntity {

    protected RemoteScreen remoteScreen;
    protected RemoteScreenTab remoteScreenTab;

    public RemoteScreenField(JSONObject json) {

        // Only id and name are read from the entry; any other keys are ignored.
        this(JsonUtils.getString(json, "id"), JsonUtils.getString(json, "name"));

    }

    public RemoteScreenField(String id, String name) {

        super(id, name);

    }

    public RemoteScreen getRemoteScreen() {

        return remoteScreen;

    }

    public void setRemoteScreen(RemoteScreen remoteScreen) {

        this.remoteScreen = remoteScreen;

    }

    public RemoteScreenTab getRemoteScreenTab() {

        return remoteScreenTab;

    }

    public void setRemoteScreenTab(RemoteScreenTab remoteScreenTab) {

        this.remoteScreenTab = remoteScreenTab;

    }

    /**
     * The CSV header matching appendCsv.
     *
     * @param builder The output.
     */
    public static void appendCsvHeader(StringBuilder builder) {

        builder.append("\"Screen\",\"Tab\",\"Id\",\"Name\"");

    }

    /**
     * The field with its screen and tab names.
     */
    @Override
    public void appendCsv(StringBuilder builder) {

        // A null screen or tab is written as an empty string rather than dereferenced, so the row
        // keeps the four columns the header names.
        CliUtils.appendDoubleQuoteStringWithComma(builder, remoteScreen == null ? "" : remoteScreen.getName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, remoteScreenTab == null ? "" : remoteScreenTab.getName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getId());
        CliUtils.appendDoubleQuoteString(builder, getName());

    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        // The field variable takes the id, such as customfield_10001, while fieldName takes the
        // display name.
        replaceMap.put("field", getId());
        replaceMap.put("fieldName", getName());

    }
}
