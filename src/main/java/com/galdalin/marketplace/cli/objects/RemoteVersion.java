package com.galdalin.marketplace.cli.objects;

import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;
import com.galdalin.marketplace.cli.entities.NameKeyEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A version of an app: its name, and its build number as key. The full version JSON is kept, since adding a version
 * posts a copy of it.
 */
public class RemoteVersion extends NameKeyEntity {

    protected final RemoteApp app;
    protected JSONObject json;

    /**
     * @param app the app of the version
     * @param json the version, from a version list or the app's embedded version; null or empty is allowed
     */
    public RemoteVersion(RemoteApp app, JSONObject json) {

        super(null, null);
        this.app = app;
        update(json);
    }

    /**
     * Takes the fields of the version details, keeping the ones they lack.
     */
    public void update(JSONObject details) {

        JSONObject merged = json == null ? new JSONObject() : json;
        if (details != null) {
            merged.putAll(details);
        }
        json = merged;
        setName(JsonUtils.getString(json, "name"));
        setKey(JsonUtils.getString(json, "buildNumber"));
    }

    @Override
    public JSONObject getJson() {

        return json;
    }

    public long getVersionNumber() {

        return JsonUtils.getLong(json, "buildNumber");
    }

    public boolean isPrivate() {

        return "private".equalsIgnoreCase(JsonUtils.getString(json, "status"));
    }

    public String getPaymentModel() {

        return JsonUtils.getString(json, "paymentModel");
    }

    public String getMoreDetails() {

        return JsonUtils.getString(json, "text", "moreDetails");
    }

    public String getDocumentationUrl() {

        return JsonUtils.getString(json, "vendorLinks", "documentation");
    }

    public String getEulaUrl() {

        return JsonUtils.getString(json, "vendorLinks", "eula");
    }

    public String getLearnMoreUrl() {

        return JsonUtils.getString(json, "vendorLinks", "learnMore");
    }

    /**
     * The artifact link, else the binary vendor link.
     */
    public String getArtifactUrl() {

        String url = JsonUtils.getString(JsonUtils.getJson(json, "_links"), "artifact", "href");
        return StringUtils.isNotBlank(url) ? url : JsonUtils.getString(json, "vendorLinks", "binary");
    }

    public String getReleaseDate(DateFormatHelper dateFormatHelper) {

        return dateFormatHelper.getJsonDateAsString(JsonUtils.getString(json, "release", "date"), false);
    }

    public boolean isCloud() {

        return JsonUtils.getBoolean(json, "deployment", "cloud");
    }

    public boolean isServer() {

        return JsonUtils.getBoolean(json, "deployment", "server");
    }

    public boolean isDataCenter() {

        return JsonUtils.getBoolean(json, "deployment", "dataCenter");
    }

    /**
     * @param hosting a hosting, null for any
     * @return true when the version is for the hosting
     */
    public boolean isMatchForVersion(Hosting hosting) {

        return hosting == null || (hosting == Hosting.CLOUD ? isCloud() : hosting == Hosting.SERVER ? isServer() : isDataCenter());
    }

    /**
     * The compatibilities of a version JSON.
     */
    public static List<Compatibility> getCompatibilityList(JSONObject versionJson) {

        List<Compatibility> list = new ArrayList<>();
        JSONArray array = JsonUtils.getJsonArray(versionJson, "compatibilities");
        if (array != null) {
            for (Object entry : array) {
                list.add(new Compatibility((JSONObject) entry));
            }
        }
        return list;
    }

    public List<Compatibility> getCompatibilityList() {

        return getCompatibilityList(json);
    }

    /**
     * @param application an application key, such as jira
     * @param applicationVersion a version of it, blank for any
     * @return true when the version supports the application at that version (min to max)
     */
    public boolean isCompatible(String application, String applicationVersion) {

        for (Compatibility compatibility : getCompatibilityList()) {
            if (compatibility.getApplication().equalsIgnoreCase(application) && (StringUtils.isBlank(applicationVersion)
                    || CliUtils.compareSeparatedGreaterThanOrEqual(applicationVersion, compatibility.getMinVersion(), ".")
                    && CliUtils.compareSeparatedGreaterThanOrEqual(compatibility.getMaxVersion(), applicationVersion, "."))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compatibilities as "application min - max", comma separated.
     */
    public String getVersionCompatibilityAsString() {

        List<String> list = new ArrayList<>();
        getCompatibilityList().forEach(compatibility -> list.add(compatibility.toString()));
        return StringUtils.join(list, ", ");
    }

    /**
     * The compatible applications, comma separated.
     */
    public String getApplicationCompatibilityAsString() {

        List<String> list = new ArrayList<>();
        getCompatibilityList().forEach(compatibility -> list.add(compatibility.getApplication()));
        return StringUtils.join(list, ", ");
    }

    /**
     * Three CSV columns, each followed by a comma: deployable (connect for cloud), supported, beta.
     */
    public void appendOtherFlags(StringBuilder sb) {

        CliUtils.appendDoubleQuoteStringWithComma(sb, CliUtils.getYesNo(JsonUtils.getBoolean(json, "deployment", isCloud() ? "connect" : "installable")));
        CliUtils.appendDoubleQuoteStringWithComma(sb, CliUtils.getYesNo(JsonUtils.getBoolean(json, "release", "supported")));
        CliUtils.appendDoubleQuoteStringWithComma(sb, CliUtils.getYesNo(JsonUtils.getBoolean(json, "release", "beta")));
    }

    /**
     * Three empty CSV columns in place of appendOtherFlags.
     */
    public static void appendOtherFlagsPlaceHolder(StringBuilder sb) {

        sb.append("\"\",\"\",\"\",");
    }

    public void appendFormattedOutputOtherFlags(StringBuilder sb, String prefix) {

        PrettyUtils.appendLine(sb, prefix + " deployable", CliUtils.getYesNo(JsonUtils.getBoolean(json, "deployment", isCloud() ? "connect" : "installable")));
        PrettyUtils.appendLine(sb, prefix + " supported", CliUtils.getYesNo(JsonUtils.getBoolean(json, "release", "supported")));
        PrettyUtils.appendLine(sb, prefix + " beta", CliUtils.getYesNo(JsonUtils.getBoolean(json, "release", "beta")));
    }

    public void appendFormattedOutputCompatibility(StringBuilder sb, String prefix) {

        PrettyUtils.appendLine(sb, prefix + " version compatibility", getVersionCompatibilityAsString());
    }

    public static void appendCsvHeader(StringBuilder sb) {

        sb.append("\"App\",\"Version\",\"Build\",\"Release Date\",\"Status\",\"Payment Model\",\"Cloud\",\"Server\",\"Data Center\",\"Compatibility\"");
    }

    @Override
    public void appendCsv(StringBuilder sb, DateFormatHelper dateFormatHelper) {

        CliUtils.appendDoubleQuoteStringWithComma(sb, app == null ? "" : app.getKey());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getName());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getKey());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getReleaseDate(dateFormatHelper));
        CliUtils.appendDoubleQuoteStringWithComma(sb, JsonUtils.getString(json, "status"));
        CliUtils.appendDoubleQuoteStringWithComma(sb, getPaymentModel());
        CliUtils.appendDoubleQuoteStringWithComma(sb, CliUtils.getYesNo(isCloud()));
        CliUtils.appendDoubleQuoteStringWithComma(sb, CliUtils.getYesNo(isServer()));
        CliUtils.appendDoubleQuoteStringWithComma(sb, CliUtils.getYesNo(isDataCenter()));
        CliUtils.appendDoubleQuoteString(sb, getVersionCompatibilityAsString());
    }

    /**
     * Formatted data; outputFormat above 1 adds the flags and compatibility.
     */
    public void appendFormattedOutput(StringBuilder sb, int outputFormat, DateFormatHelper dateFormatHelper, String prefix) {

        PrettyUtils.appendLine(sb, prefix + "App", app == null ? "" : app.getKey());
        PrettyUtils.appendLine(sb, prefix + "Version", getName());
        PrettyUtils.appendLine(sb, prefix + "Build", getKey());
        PrettyUtils.appendLine(sb, prefix + "Release date", getReleaseDate(dateFormatHelper));
        PrettyUtils.appendLine(sb, prefix + "Status", JsonUtils.getString(json, "status"));
        PrettyUtils.appendLine(sb, prefix + "Payment model", getPaymentModel());
        if (outputFormat > 1) {
            appendFormattedOutputOtherFlags(sb, prefix + "Version");
            appendFormattedOutputCompatibility(sb, prefix + "Version");
        }
    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        replaceMap.put("version", getName());
        replaceMap.put("versionNumber", getKey());
    }
}
