package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.objects.RemoteWebhook;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * A Jira webhook: name, url, events, the JQL filter of issue events and whether the body is left out. The id is
 * the last part of its self address when the JSON has none.
 */
public class RemoteJiraWebhook extends RemoteWebhook {

    protected final String events;
    protected final String jql;
    protected final boolean excludeBody;

    public RemoteJiraWebhook(JSONObject json) {

        super(null, json);
        if (getId() == null) {
            String self = JsonUtils.getString(json, "self");
            setId(CliUtils.getLong(StringUtils.substringAfterLast(self, "/"), null));
        }
        events = CliUtils.listToSeparatedString(JsonUtils.getJsonArray(json, "events"));
        jql = JsonUtils.getString(json, "filters", "issue-related-events-section");
        excludeBody = JsonUtils.getBoolean(json, "excludeBody");

    }

    /**
     * The CSV header matching appendCsv.
     *
     * @param builder The output.
     */
    public static void appendCsvHeader(StringBuilder builder) {

        builder.append("\"Id\",\"Name\",\"URL\",\"Enabled\",\"Events\",\"JQL\",\"Exclude Body\"");

    }

    @Override
    public void appendCsv(StringBuilder builder) {

        super.appendCsv(builder);
        builder.append(',');
        CliUtils.appendDoubleQuoteStringWithComma(builder, events);
        CliUtils.appendDoubleQuoteStringWithComma(builder, jql);
        CliUtils.appendDoubleQuoteString(builder, CliUtils.getYesNo(excludeBody));

    }
}
