package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.utils.JsonUtils;

import org.json.simple.JSONObject;

/**
 * The answer of Jira's serverInfo resource.
 */
public class RemoteServerInfo {

    protected final String baseUrl;
    protected final String version;
    protected final int buildNumber;
    protected final String buildDate;
    protected final String serverDate;
    protected final String description;
    protected long responseTime;

    public RemoteServerInfo(JSONObject json) {

        baseUrl = JsonUtils.getString(json, "baseUrl");
        version = JsonUtils.getString(json, "version");
        buildNumber = JsonUtils.getInteger(json, "buildNumber");
        buildDate = JsonUtils.getString(json, "buildDate");
        serverDate = JsonUtils.getString(json, "serverTime");
        description = JsonUtils.getString(json, "serverTitle");

    }

    /**
     * The base URL the server reports.
     *
     * @return The URL.
     */
    public String getBaseUrl() {

        return baseUrl;

    }

    /**
     * The Jira version.
     *
     * @return The version.
     */
    public String getVersion() {

        return version;

    }

    /**
     * The build number.
     *
     * @return The number, 0 when not given.
     */
    public int getBuildNumber() {

        return buildNumber;

    }

    /**
     * The build date as the server gives it.
     *
     * @return The date.
     */
    public String getBuildDate() {

        return buildDate;

    }

    /**
     * The server's current time as it gives it.
     *
     * @return The time.
     */
    public String getServerDate() {

        return serverDate;

    }

    /**
     * The server title.
     *
     * @return The title.
     */
    public String getDescription() {

        return description;

    }

    /**
     * The time the serverInfo request took.
     *
     * @return Milliseconds.
     */
    public long getResponseTime() {

        return responseTime;

    }

    /**
     * Set the time the request took.
     *
     * @param responseTime Milliseconds.
     */
    public void setResponseTime(long responseTime) {

        this.responseTime = responseTime;

    }
}
