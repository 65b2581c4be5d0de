/*
 * Wraps one licence entry of the vendor reports and renders it either as a CSV row or as labelled
 * lines, both driven by a single column list. The constructor picks the customer object once, and
 * the contact getters and the country column read from that object rather than from the entry
 * itself. getValues builds the row in HEADER order, and appendCsv and appendFormattedOutput both
 * walk it, so HEADER and getValues must change together. find looks a licence up by either of its
 * two ids, and setReplacementVariables exposes licenseId and app.
 */
package com.galdalin.marketplace.cli.objects;

import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * A licence record of the vendor reports (report data, not a licence check). Text getters give "" when a field is
 * missing.
 */
public class RemoteLicense extends AbstractEntity {

    /**
     * appendFormattedOutput pairs HEADER[i] with values[i], so these seventeen labels must line up
     * index by index with getValues; a values array longer than HEADER would throw, and a shorter
     * one silently drops labels.
     */
    protected static final String[] HEADER = {"License Id", "Addon License Id", "App", "App Name", "Hosting", "License Type", "Status",
        "Tier", "Company", "Country", "Technical Contact Email", "Technical Contact Name", "Billing Contact Email",
        "Billing Contact Name", "Maintenance Start Date", "Maintenance End Date", "Last Updated"};

    protected final JSONObject json;
    /**
     * Stays null when the entry has neither contactDetails nor customerDetails.
     */
    protected final JSONObject contact;

    /**
     * @param json a licence entry; its contactDetails (or customerDetails) give the customer
     */
    public RemoteLicense(JSONObject json) {

        this.json = json;
        JSONObject details = JsonUtils.getJson(json, "contactDetails");
        // contactDetails wins when both objects are present; customerDetails is read only when
        // contactDetails is absent.
        contact = details != null ? details : JsonUtils.getJson(json, "customerDetails");
    }

    public String getLicenseId() {

        return JsonUtils.getString(json, "licenseId");
    }

    public String getApp() {

        return JsonUtils.getString(json, "addonKey");
    }

    public String getCompany() {

        return JsonUtils.getString(contact, "company");
    }

    public String getTechnicalContactEmail() {

        return JsonUtils.getString(contact, "technicalContact", "email");
    }

    public String getTechnicalContactName() {

        return JsonUtils.getString(contact, "technicalContact", "name");
    }

    public String getBillingContactEmail() {

        return JsonUtils.getString(contact, "billingContact", "email");
    }

    public String getBillingContactName() {

        return JsonUtils.getString(contact, "billingContact", "name");
    }

    /**
     * The values of the columns, in HEADER order.
     */
    protected String[] getValues(DateFormatHelper dfh) {

        // The order here defines the columns, so it must match HEADER; the three dates at the end
        // go through the date helper, while every other value is copied as the JSON gives it.
        return new String[] {getLicenseId(), JsonUtils.getString(json, "addonLicenseId"), getApp(), JsonUtils.getString(json, "addonName"),
            JsonUtils.getString(json, "hosting"), JsonUtils.getString(json, "licenseType"), JsonUtils.getString(json, "status"),
            JsonUtils.getString(json, "tier"), getCompany(), JsonUtils.getString(contact, "country"), getTechnicalContactEmail(),
            getTechnicalContactName(), getBillingContactEmail(), getBillingContactName(),
            dfh.getJsonDateAsString(JsonUtils.getString(json, "maintenanceStartDate"), false),
            dfh.getJsonDateAsString(JsonUtils.getString(json, "maintenanceEndDate"), false),
            dfh.getJsonDateAsString(JsonUtils.getString(json, "lastUpdated"), false)};
    }

    public static void appendCsvHeader(StringBuilder sb) {

        appendCsvValues(sb, HEADER);
    }

    @Override
    public void appendCsv(StringBuilder sb, DateFormatHelper dfh) {

        appendCsvValues(sb, getValues(dfh));
    }

    protected static void appendCsvValues(StringBuilder sb, String[] values) {

        // Writes a comma after every value but the last, so the row has no trailing comma; three
        // values give value, comma, value, comma, value. RemoteTransaction relies on this by
        // appending the licence row last.
        for (int i = 0; i < values.length; i++) {
            CliUtils.appendDoubleQuoteString(sb, values[i]);
            sb.append(i < values.length - 1 ? "," : "");
        }
    }

    @Override
    public void appendFormattedOutput(StringBuilder sb, DateFormatHelper dfh) {

        String[] values = getValues(dfh);
        for (int i = 0; i < values.length; i++) {
            PrettyUtils.appendLine(sb, HEADER[i], values[i]);
        }
    }

    /**
     * The licence of the list with the id (licence or addon licence id).
     */
    public static RemoteLicense find(String id, List<RemoteLicense> list) {

        // Returns the first licence in list order whose licenseId or addonLicenseId equals the id,
        // or null when none does; the id must not be null, since id.equals is called on it.
        return list.stream().filter(license -> id.equals(license.getLicenseId()) || id.equals(JsonUtils.getString(license.json, "addonLicenseId")))
                .findFirst().orElse(null);
    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        replaceMap.put("licenseId", getLicenseId());
        replaceMap.put("app", getApp());
    }

    @Override
    public JSONObject getJson() {

        return json;
    }
}
