/*
 * Turns one promotion JSON object, tied to its vendor, into fields that can be printed as one CSV
 * row or as labelled text lines. The constructor reads every value up front, normalises the
 * hosting name and collects the discount objects and eligible app keys. After that the output
 * methods only read these fields. The static header writers must stay in step with the row
 * writers: appendCsvHeader goes with appendCsv, and appendCsvHeaderForCode goes with
 * appendCsvForCode, which promotion code rows reuse as their leading vendor and promotion columns.
 */
package com.galdalin.marketplace.cli.objects;

import com.galdalin.common.cli.entities.StringIdNameEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RemotePromotion extends StringIdNameEntity {

    /**
     * Supplies the Vendor and Vendor Name values in every output form, so it must be non-null
     * before any append method runs. It comes from the caller, not from the JSON.
     */
    protected RemoteVendor vendor;
    protected String startDate;
    protected String expirationDate;
    protected String endImmediatelyDate;
    protected String status;
    protected String promotionType;
    protected String discountType;
    protected String hosting;
    protected Integer discountPercent;
    protected Integer maxUses;
    protected int usedCount;
    protected boolean allLicenseTypes;
    protected boolean allowMultipleUses;
    /**
     * Holds only the key string of each eligible app, not the app objects. It starts empty, so the
     * getters see an empty list rather than null when the JSON has no apps.
     */
    List<String> appList = new ArrayList<String>();
    /**
     * Filled from the discount array but not written by either output method; it is reached only
     * through getDiscountList.
     */
    List<RemoteDiscount> discountList = new ArrayList<RemoteDiscount>();

    public RemotePromotion(RemoteVendor vendor, JSONObject obj) {
        // The parent constructor takes the whole object and handles the id and name, which
        // appendCsvForCode later reads back through getId and getName.
        super(obj);
        this.vendor = vendor;

        startDate = JsonUtils.getString(obj, "startDate");
        expirationDate = JsonUtils.getString(obj, "expirationDate");
        endImmediatelyDate = JsonUtils.getString(obj, "endImmediatelyDate");
        status = JsonUtils.getString(obj, "status");
        promotionType = JsonUtils.getString(obj, "promotionType");
        discountType = JsonUtils.getString(obj, "discountType");
        // StringUtils.lowerCase returns null for null, so a missing hostingType leaves hosting
        // null and the rename below does not match.
        hosting = StringUtils.lowerCase(JsonUtils.getString(obj, "hostingType"));
        // Folds the underscore form into one spelling: "DATA_CENTER" becomes "data_center" after
        // lower-casing and then "datacenter". Other values only end up lower-case.
        if ("data_center".equals(hosting)) {
            hosting = "datacenter";
        }
        maxUses = JsonUtils.getIntegerOrNull(obj, "maxUses");
        discountPercent = JsonUtils.getInteger(obj, "discountPercent");
        usedCount = JsonUtils.getInteger(obj, "used");
        allLicenseTypes = JsonUtils.getBoolean(obj, "appliesToAllLicenseTypes");
        allowMultipleUses = JsonUtils.getBoolean(obj, "allowMultipleUses");

        // Each discount entry that is a JSON object becomes a RemoteDiscount. Entries of any other
        // type are skipped, and a missing array leaves discountList empty.
        JSONArray array = JsonUtils.getJsonArray(obj, "discount");
        if (array != null) {
            for (Object entry : array) {
                if (entry instanceof JSONObject) {
                    discountList.add(new RemoteDiscount((JSONObject) entry));
                }
            }
        }
        // Reuses the same local for eligibleApps. Only object entries with a non-null key are
        // kept, so an app without a key is dropped rather than adding a null.
        array = JsonUtils.getJsonArray(obj, "eligibleApps");
        if (array != null) {
            for (Object entry : array) {
                if (entry instanceof JSONObject) {
                    String key = JsonUtils.getString((JSONObject) entry, "key");
                    if (key != null) {
                        appList.add(key);
                    }
                }
            }
        }
    }

    /**
     * Writes 17 quoted column names in the same order in which appendCsv writes its values, so any
     * column change must be made in both places or the columns shift. The first four names end
     * with their own comma and the rest start with one, so the header has no trailing comma.
     */
    public static void appendCsvHeader(StringBuilder sb) {
        sb.append("\"Vendor\",");
        sb.append("\"Vendor Name\",");
        sb.append("\"Promotion\",");
        sb.append("\"Promotion Name\",");
        sb.append("\"Promotion Type\"");
        sb.append(",\"Hosting\"");
        sb.append(",\"Status\"");
        sb.append(",\"Discount Type\"");
        sb.append(",\"Discount Percent\"");
        sb.append(",\"All License Types\"");
        sb.append(",\"Allow Multiple Uses\"");
        sb.append(",\"Max Uses\"");
        sb.append(",\"Used Count\"");
        sb.append(",\"Start Date\"");
        sb.append(",\"Expiration Date\"");
        sb.append(",\"End Immediately Date\"");
        sb.append(",\"Apps\"");
    }

    // Used to add just the main keys for when returning lists of promotion codes
    public static void appendCsvHeaderForCode(StringBuilder sb) {
        // The last name has no comma, so callers continue the header by starting their next column
        // with one, as RemotePromotionCode.appendCsvHeader does.
        sb.append("\"Vendor\",");
        sb.append("\"Vendor Name\",");
        sb.append("\"Promotion\",");
        sb.append("\"Promotion Name\"");
    }

    // Used to add just the main keys for when returning lists of promotion codes
    public void appendCsvForCode(StringBuilder sb) {
        // Unlike the header version, all four values, including the last, go through the WithComma
        // helper. appendCsv and RemotePromotionCode.appendCsv append their next value directly
        // after them.
        CliUtils.appendDoubleQuoteStringWithComma(sb, vendor.getId());
        CliUtils.appendDoubleQuoteStringWithComma(sb, vendor.getName());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getId());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getName());
    }

    @Override
    public void appendCsv(StringBuilder sb, DateFormatHelper dateFormatHelper) {
        appendCsvForCode(sb);
        // Append the main section with extra quote separators
        CliUtils.appendDoubleQuoteStringWithComma(sb, getPromotionType());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getHosting());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getStatus());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getDiscountType());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getDiscountPercent());
        CliUtils.appendDoubleQuoteStringWithComma(sb, isAllLicenseTypes());
        CliUtils.appendDoubleQuoteStringWithComma(sb, allowMultipleUses());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getMaxUses());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getUsedCount());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getStartDate(dateFormatHelper));
        CliUtils.appendDoubleQuoteStringWithComma(sb, getExpirationDate(dateFormatHelper));
        CliUtils.appendDoubleQuoteStringWithComma(sb, getEndImmediatelyDate(dateFormatHelper));
        // Apps is the final column, so it uses the helper without a comma. All app keys go into
        // this one quoted cell.
        CliUtils.appendDoubleQuoteString(sb, getAppListAsString());
    }

    @Override
    public void appendFormattedOutput(StringBuilder sb, DateFormatHelper dateFormatHelper) {
        // Writes one labelled line per field, in the same order as the CSV columns.
        // RemotePromotionCode prints this whole block before its own fields.
        PrettyUtils.appendLine(sb, "Vendor", vendor.getId());
        PrettyUtils.appendLine(sb, "Vendor name", vendor.getName());
        PrettyUtils.appendLine(sb, "Promotion", getId());
        PrettyUtils.appendLine(sb, "Promotion name", getName());
        PrettyUtils.appendLine(sb, "Promotion type", getPromotionType());
        PrettyUtils.appendLine(sb, "Hosting", getHosting());
        PrettyUtils.appendLine(sb, "Status", getStatus());
        PrettyUtils.appendLine(sb, "Discount type", getDiscountType());
        PrettyUtils.appendLine(sb, "Discount percent", getDiscountPercent());
        PrettyUtils.appendLine(sb, "Applies to all license types", isAllLicenseTypes());
        PrettyUtils.appendLine(sb, "Allow multiple uses", allowMultipleUses());
        PrettyUtils.appendLine(sb, "Max uses", getMaxUses());
        PrettyUtils.appendLine(sb, "Used count", getUsedCount());
        PrettyUtils.appendLine(sb, "Start date", getStartDate(dateFormatHelper));
        PrettyUtils.appendLine(sb, "Expiration date", getExpirationDate(dateFormatHelper));
        PrettyUtils.appendLine(sb, "End immediately date", getEndImmediatelyDate(dateFormatHelper));
        PrettyUtils.appendLine(sb, "Apps", getAppListAsString());
    }

    public RemoteVendor getVendor() {
        return vendor;
    }

    public void setVendor(RemoteVendor vendor) {
        this.vendor = vendor;
    }

    /**
     * Passes the stored raw JSON string to the helper with the flag true. The other two date
     * fields follow the same pattern, and the plain getters return the unconverted string.
     */
    public String getStartDate(DateFormatHelper dateFormatHelper) {
        return dateFormatHelper.getJsonDateAsString(getStartDate(), true);
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getExpirationDate(DateFormatHelper dateFormatHelper) {
        return dateFormatHelper.getJsonDateAsString(getExpirationDate(), true);
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getEndImmediatelyDate(DateFormatHelper dateFormatHelper) {
        return dateFormatHelper.getJsonDateAsString(getEndImmediatelyDate(), true);
    }

    public String getEndImmediatelyDate() {
        return endImmediatelyDate;
    }

    public void setEndImmediatelyDate(String endImmediatelyDate) {
        this.endImmediatelyDate = endImmediatelyDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPromotionType() {
        return promotionType;
    }

    public void setPromotionType(String promotionType) {
        this.promotionType = promotionType;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public String getHosting() {
        return hosting;
    }

    public void setHosting(String hosting) {
        this.hosting = hosting;
    }

    public Integer getDiscountPercent() {
        return discountPercent;
    }

    public void setDiscountPercent(Integer discountPercent) {
        this.discountPercent = discountPercent;
    }

    public Integer getMaxUses() {
        return maxUses;
    }

    public void setMaxUses(Integer maxUses) {
        this.maxUses = maxUses;
    }

    public int getUsedCount() {
        return usedCount;
    }

    public void setUsedCount(int usedCount) {
        this.usedCount = usedCount;
    }

    public boolean isAllLicenseTypes() {
        return allLicenseTypes;
    }

    public void setAllLicenseTypes(boolean allLicenseTypes) {
        this.allLicenseTypes = allLicenseTypes;
    }

    public boolean allowMultipleUses() {
        return allowMultipleUses;
    }

    public void setAllowMultipleUses(boolean allowMultipleUses) {
        this.allowMultipleUses = allowMultipleUses;
    }

    /**
     * Joins the app keys with CliUtils.listToSeparatedStringNoBlank. The separator and the
     * handling of blank entries are left to that helper.
     */
    public String getAppListAsString() {
        return CliUtils.listToSeparatedStringNoBlank(getAppList());
    }

    public List<String> getAppList() {
        return appList;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show up here and in
     * the joined Apps text.
     */
    public void setAppList(List<String> appList) {
        this.appList = appList;
    }

    public List<RemoteDiscount> getDiscountList() {
        return discountList;
    }

    public void setDiscountList(List<RemoteDiscount> discountList) {
        this.discountList = discountList;
    }
}
