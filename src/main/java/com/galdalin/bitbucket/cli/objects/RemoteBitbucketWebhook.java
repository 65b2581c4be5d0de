/*
 * Repository webhook entity that adds the events list from the JSON reply to the shared webhook
 * fields and writes it as the final CSV column.
 */
package com.galdalin.bitbucket.cli.objects;

import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.objects.RemoteWebhook;

import org.json.simple.JSONObject;

/**
 * Repository webhook: name, url, active and events.
 */
public class RemoteBitbucketWebhook extends RemoteWebhook {

    protected String events;

    public RemoteBitbucketWebhook(AbstractEntity parent, JSONObject json) {
        super(parent, json);
        // The events are joined once, at construction, into a single string; a subclass may
        // overwrite this field after calling super.
        events = CliUtils.listToSeparatedString(JsonUtils.getJsonArray(json, "events"));
    }

    public static void appendCsvHeader(StringBuilder msg) {
        msg.append("\"Id\",\"Name\",\"URL\",\"Enabled\",\"Events\"");
    }

    @Override
    public void appendCsv(StringBuilder msg) {
        super.appendCsv(msg);
        msg.append(',');
        CliUtils.appendDoubleQuoteString(msg, events);
    }
}
