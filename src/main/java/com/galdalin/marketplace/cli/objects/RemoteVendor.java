/*
 * Holds a vendor's JSON, which grows across update calls, and re-derives the id and name after
 * each merge. The id comes from "id" or, failing that, from the last segment of the self link; it
 * stays null unless that text is numeric, and isInvalid reports the null. An app list can be
 * attached with setAppList, and the inner AppStatistics counts it. The CSV columns depend on the
 * hasPublicApps and outputFormat flags, so the header and every row must be written with the same
 * flags.
 */
package com.galdalin.marketplace.cli.objects;

import com.galdalin.common.cli.entities.IdNameEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * A vendor: id (from "id" or the last segment of the self link), name, and the details when loaded.
 */
public class RemoteVendor extends IdNameEntity {

    protected JSONObject json;
    protected List<RemoteApp> appList = new ArrayList<>();

    public RemoteVendor(JSONObject json) {

        // Starts from an empty object of its own, so that update merges entries into it and later
        // updates never write into the object the caller passed.
        this.json = new JSONObject();
        update(json);
    }

    /**
     * Takes the fields of the vendor details.
     */
    @SuppressWarnings("unchecked")
    public void update(JSONObject details) {

        if (details != null) {
            // Keys in the details overwrite earlier values, keys the details lack keep their
            // earlier values, and null details just re-derive the id and name.
            json.putAll(details);
        }
        String id = JsonUtils.getString(json, "id");
        if (id.isEmpty()) {
            // Takes the text after the last slash, so an href of a/b/1234 gives 1234; an href with
            // no slash gives an empty id.
            id = StringUtils.substringAfterLast(JsonUtils.getString(JsonUtils.getJson(json, "_links"), "self", "href"), "/");
        }
        // Only an all-digit id becomes a Long; 12a or an empty id leaves the id null.
        setId(StringUtils.isNumeric(id) && !id.isEmpty() ? Long.valueOf(id) : null);
        setName(JsonUtils.getString(json, "name"));
    }

    @Override
    public JSONObject getJson() {

        return json;
    }

    /**
     * @return true when the vendor has no id
     */
    public boolean isInvalid() {

        return getId() == null;
    }

    public String getIdString() {

        return CliUtils.toString(getId());
    }

    /**
     * The vendor of the list with the name (any case) or id.
     */
    public static RemoteVendor find(String nameOrId, List<RemoteVendor> list) {

        // Names match in any case, ids only as exact strings; the first match in list order wins,
        // and null is returned when nothing matches.
        return list.stream().filter(vendor -> vendor.getName().equalsIgnoreCase(nameOrId) || vendor.getIdString().equals(nameOrId))
                .findFirst().orElse(null);
    }

    public void setAppList(List<RemoteApp> appList) {

        this.appList = appList;
    }

    public AppStatistics getAppStatistics() {

        // Makes a new object on each call; it caches nothing, so counts always reflect the list
        // held at that moment.
        return new AppStatistics();
    }

    public static void appendCsvHeader(StringBuilder sb, boolean hasPublicApps, int outputFormat) {

        sb.append("\"Id\",\"Name\",\"Verified\"");
        // An outputFormat above 1 adds the four contact columns, and appendCsv must use the same
        // threshold.
        if (outputFormat > 1) {
            sb.append(",\"Email\",\"Phone\",\"Home Page\",\"Country\"");
        }
        if (hasPublicApps) {
            sb.append(",\"Apps\"");
        }
    }

    public void appendCsv(StringBuilder sb, DateFormatHelper dateFormatHelper, boolean hasPublicApps, int outputFormat) {

        CliUtils.appendDoubleQuoteStringWithComma(sb, getIdString());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getName());
        // Verified is written without a trailing comma; each optional group writes its own leading
        // comma, which keeps the columns aligned for every mix of the two flags.
        CliUtils.appendDoubleQuoteString(sb, JsonUtils.getString(json, "verifiedStatus"));
        if (outputFormat > 1) {
            sb.append(',');
            CliUtils.appendDoubleQuoteStringWithComma(sb, JsonUtils.getString(json, "email"));
            CliUtils.appendDoubleQuoteStringWithComma(sb, JsonUtils.getString(json, "phone"));
            CliUtils.appendDoubleQuoteStringWithComma(sb, JsonUtils.getString(json, "vendorLinks", "homePage"));
            CliUtils.appendDoubleQuoteString(sb, JsonUtils.getString(json, "address", "country"));
        }
        if (hasPublicApps) {
            sb.append(',');
            // Only the number of apps goes into the column, not their keys.
            CliUtils.appendDoubleQuoteString(sb, Integer.toString(getAppStatistics().getAppCount()));
        }
    }

    @Override
    public void appendFormattedOutput(StringBuilder sb, DateFormatHelper dateFormatHelper) {

        PrettyUtils.appendLine(sb, "Id", getIdString());
        PrettyUtils.appendLine(sb, "Name", getName());
        PrettyUtils.appendLine(sb, "Verified", JsonUtils.getString(json, "verifiedStatus"));
        PrettyUtils.appendLine(sb, "Email", JsonUtils.getString(json, "email"));
        PrettyUtils.appendLine(sb, "Home page", JsonUtils.getString(json, "vendorLinks", "homePage"));
        // The formatted output ignores the flags: it always writes the app count and one line for
        // each app in the list.
        PrettyUtils.appendLine(sb, "Apps", getAppStatistics().getAppCount());
        for (RemoteApp app : appList) {
            PrettyUtils.appendLine(sb, "App", app.getKey() + " (" + app.getName() + ")");
        }
    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        replaceMap.put("vendor", getIdString());
        replaceMap.put("vendorName", getName());
    }

    /**
     * Figures over the vendor's app list.
     */
    public class AppStatistics {

        public int getAppCount() {

            // Reads the outer vendor's appList when called, so a later setAppList changes the
            // count, and a null list counts as 0.
            return appList == null ? 0 : appList.size();
        }
    }
}
