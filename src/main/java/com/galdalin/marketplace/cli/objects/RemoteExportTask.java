/*
 * Wraps the JSON of an export task and reads its status and links from that JSON on each call, so
 * a newer JSON response is needed to see a changed status. The id is read once in the constructor,
 * and the copy constructor builds a task from another task's getJson result.
 */
package com.galdalin.marketplace.cli.objects;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.StringIdEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import org.json.simple.JSONObject;

public class RemoteExportTask extends StringIdEntity
{
    protected JSONObject json;

    public RemoteExportTask(final RemoteExportTask task) throws Exceptions.RemoteRestException
    {
        this(task.getJson());
    }

    public RemoteExportTask(final JSONObject json) throws Exceptions.RemoteRestException
    {
        this.json = json;
        id = JsonUtils.getString(json, "export", "id");
    }

    public String getStatus()
    {
        return JsonUtils.getString(json, "export", "status");
    }

    /**
     * Uses the status link when present and falls back to the self link, so the result may still
     * be null when neither is found.
     */
    public String getStatusUrl()
    {
        String statusUrl = JsonUtils.getStringOrNull(json, "_links", "status", "href");

        if (statusUrl == null)
        {
            statusUrl = JsonUtils.getStringOrNull(json, "_links", "self", "href");
        }

        return statusUrl;
    }

    public String getDownloadUrl()
    {
        return JsonUtils.getString(json, "_links", "download", "href");
    }

    public boolean isComplete()
    {
        // Comparing from the literal side keeps a null status from throwing; the match is exact
        // and case-sensitive.
        return "COMPLETED".equals(getStatus());
    }

    @Override
    public JSONObject getJson()
    {
        return json;
    }

    @Override
    public void debug()
    {
        CliUtils.debugLogJson(json);
    }
}
