package com.galdalin.remote.cli.objects;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;
import com.galdalin.remote.cli.DefaultRemoteClient;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * What a remote server tells about itself and about the licence of the connector: the JSON of the connector's
 * licence validation, or the fields a client fills in from the product's own server information. Every value is
 * kept in one JSON object under the keys of that validation (product, version, build, buildDate, baseUrl, title,
 * time, timeZone, hosting, cloud, datacenter, connectorVersion, licenseStatus, licenseMessage, licenseInfo, readOnly).
 */
@SuppressWarnings("unchecked")
public class ServerInfo extends AbstractEntity {

    /**
     * Start of the message of a cloud licence lookup (the app manager's) that reports an active, valid licence. Any
     * other message is a refusal.
     */
    public static final String VALID_LICENSE_PREFIX = "Valid license";

    protected JSONObject json;
    protected boolean extraInfo;
    protected boolean forceCloudLicenseCheck;

    /**
     * Server info with nothing known yet.
     */
    public ServerInfo() {

        this(null);

    }

    /**
     * Server info from the JSON of the connector's licence validation.
     *
     * @param json The JSON, or null for none.
     */
    public ServerInfo(JSONObject json) {

        this.json = json == null ? new JSONObject() : json;

    }

    /**
     * The licence verdict, null when nobody gave one.
     *
     * @return True, false or null.
     */
    public Boolean getLicenseStatus() {

        return JsonUtils.getBooleanOrNull(json, "licenseStatus");

    }

    public void setLicenseStatus(boolean status) { json.put("licenseStatus", status); }
    public String getLicenseMessage() { return JsonUtils.getStringOrNull(json, "licenseMessage"); }
    public void setLicenseMessage(String message) { json.put("licenseMessage", message); }
    public void setProductIsLicensed(Boolean licensed) { json.put("productIsLicensed", licensed); }

    /**
     * The licence details the connector gave, which callers may add to.
     *
     * @return The details, or null when there are none.
     */
    public Map<String, Object> getLicenseInfo() {

        return JsonUtils.getJson(json, "licenseInfo");

    }

    /**
     * Have the next checkAndSetLicenseMessage ask the app manager about a cloud licence.
     */
    public void forceCloudLicenseCheck() {

        forceCloudLicenseCheck = true;

    }

    /**
     * When a cloud licence check was asked for and the server is a cloud one, ask the client for its cloud licence
     * message and set the verdict from it: only a message that starts with VALID_LICENSE_PREFIX grants. Otherwise
     * nothing is asked, so this can run on every server info request.
     *
     * @param server The server address.
     * @param client The client of the product.
     * @throws ClientException Not thrown here; callers handle what the client's lookup may need.
     * @throws RemoteRestException Not thrown here, as above.
     */
    public void checkAndSetLicenseMessage(String server, DefaultRemoteClient client) throws ClientException, RemoteRestException {

        if (forceCloudLicenseCheck && (isCloud() || CliUtils.isCloudAddress(server))) {
            forceCloudLicenseCheck = false;
            String message = client.getCloudLicenseMessage();
            setLicenseMessage(message);
            setLicenseStatus(message != null && message.startsWith(VALID_LICENSE_PREFIX));
        }

    }

    public boolean isDatacenter() { return JsonUtils.getBoolean(json, "datacenter"); }
    public String getConnectorVersion() { return JsonUtils.getStringOrNull(json, "connectorVersion"); }
    public void setConnectorVersion(String version) { json.put("connectorVersion", version); }
    public boolean getConnectorAvailable() { return JsonUtils.getBoolean(json, "connectorAvailable"); }
    public void setConnectorAvailable(boolean available) { json.put("connectorAvailable", available); }
    public boolean hasExtraInfo() { return extraInfo; }
    public void setExtraInfo(boolean extraInfo) { this.extraInfo = extraInfo; }

    public String getProduct() { return JsonUtils.getStringOrNull(json, "product"); }
    public void setProduct(String product) { json.put("product", product); }
    public void setClient(String client) { json.put("client", client); }
    public String getVersion() { return JsonUtils.getStringOrNull(json, "version"); }
    public void setVersion(String version) { json.put("version", version); }
    public String getBuild() { return JsonUtils.getStringOrNull(json, "build"); }
    public void setBuild(String build) { json.put("build", build); }
    public String getBuildDate() { return JsonUtils.getStringOrNull(json, "buildDate"); }
    public void setBuildDate(String buildDate) { json.put("buildDate", buildDate); }
    public String getPlatformVersion() { return JsonUtils.getStringOrNull(json, "platformVersion"); }
    public void setPlatformVersion(String version) { json.put("platformVersion", version); }
    public String getTitle() { return JsonUtils.getStringOrNull(json, "title"); }
    public void setTitle(String title) { json.put("title", title); }
    public String getBaseUrl() { return JsonUtils.getStringOrNull(json, "baseUrl"); }
    public void setBaseUrl(String baseUrl) { json.put("baseUrl", baseUrl); }
    public String getTime() { return JsonUtils.getStringOrNull(json, "time"); }
    public void setTime(String time) { json.put("time", time); }
    public String getTimeZone() { return JsonUtils.getStringOrNull(json, "timeZone"); }
    public String getState() { return JsonUtils.getStringOrNull(json, "state"); }
    public void setState(String state) { json.put("state", state); }
    public void setHosting(String hosting) { json.put("hosting", hosting); }
    public boolean isCloud() { return JsonUtils.getBoolean(json, "cloud"); }
    public void setCloud(boolean cloud) { json.put("cloud", cloud); }
    public String getCloudId() { return JsonUtils.getStringOrNull(json, "cloudId"); }
    public void setCloudId(String cloudId) { json.put("cloudId", cloudId); }
    public Boolean isReadOnly() { return JsonUtils.getBooleanOrNull(json, "readOnly"); }
    public void setReadOnly(boolean readOnly) { json.put("readOnly", readOnly); }
    public String getUser() { return JsonUtils.getStringOrNull(json, "user"); }
    public void setUser(String user) { json.put("user", user); }
    public void setUserKey(String userKey) { json.put("userKey", userKey); }
    public void setUserDisplayName(String name) { json.put("userDisplayName", name); }
    public void setResponseTime(long milliseconds) { json.put("responseTime", milliseconds); }

    /**
     * How the server is hosted: the value given, else cloud, datacenter or server from what is known.
     *
     * @return The hosting.
     */
    public String getHosting() {

        String hosting = JsonUtils.getStringOrNull(json, "hosting");
        return hosting != null ? hosting : isCloud() ? "cloud" : isDatacenter() ? "datacenter" : "server";

    }

    /**
     * The build date in the output date format.
     *
     * @param dateFormatHelper The date formats.
     * @return The formatted date, "" when unknown.
     */
    public String getBuildDate(DateFormatHelper dateFormatHelper) {

        return dateFormatHelper.getJsonDateAsString(getBuildDate(), true);

    }

    /**
     * Everything known, as JSON under the keys of the licence validation.
     *
     * @return The JSON.
     */
    @Override
    public JSONObject getJson() {

        return json;

    }

    /**
     * One "label: value" line for each known value, dates in the output date format.
     *
     * @param sb The output.
     * @param dateFormatHelper The date formats.
     */
    @Override
    public void appendFormattedOutput(StringBuilder sb, DateFormatHelper dateFormatHelper) {

        PrettyUtils.appendLineNotNull(sb, "Product", getProduct());
        PrettyUtils.appendLineNotNull(sb, "Client", JsonUtils.getStringOrNull(json, "client"));
        PrettyUtils.appendLineNotNull(sb, "Version", getVersion());
        PrettyUtils.appendLineNotNull(sb, "Platform version", getPlatformVersion());
        PrettyUtils.appendLineNotNull(sb, "Build", getBuild());
        if (getBuildDate() != null) {
            PrettyUtils.appendLine(sb, "Build date", getBuildDate(dateFormatHelper));
        }
        if (getTime() != null) {
            PrettyUtils.appendLine(sb, "Server time", dateFormatHelper.getJsonDateAsString(getTime(), true));
        }
        PrettyUtils.appendLineNotNull(sb, "Time zone", getTimeZone());
        PrettyUtils.appendLineNotNull(sb, "Title", getTitle());
        PrettyUtils.appendLineNotNull(sb, "Base URL", getBaseUrl());
        PrettyUtils.appendLine(sb, "Hosting", getHosting());
        PrettyUtils.appendLineNotNull(sb, "Cloud id", getCloudId());
        PrettyUtils.appendLineNotNull(sb, "State", getState());
        PrettyUtils.appendLineNotNull(sb, "Read only", isReadOnly());
        PrettyUtils.appendLine(sb, "Connector available", getConnectorAvailable());
        PrettyUtils.appendLineNotNull(sb, "Connector version", getConnectorVersion());
        PrettyUtils.appendLineNotNull(sb, "License status", getLicenseStatus());
        PrettyUtils.appendLineNotNull(sb, "License message", getLicenseMessage());
        Map<String, Object> licenseInfo = getLicenseInfo();
        if (licenseInfo != null) {
            for (Map.Entry<String, Object> entry : licenseInfo.entrySet()) {
                PrettyUtils.appendLineNotNull(sb, "License " + entry.getKey(), entry.getValue());
            }
        }
        PrettyUtils.appendLineNotNull(sb, "User", getUser());
        PrettyUtils.appendLineNotNull(sb, "User key", JsonUtils.getStringOrNull(json, "userKey"));
        PrettyUtils.appendLineNotNull(sb, "User display name", JsonUtils.getStringOrNull(json, "userDisplayName"));
        PrettyUtils.appendLineNotNull(sb, "Response time (ms)", json.get("responseTime"));

    }
}
