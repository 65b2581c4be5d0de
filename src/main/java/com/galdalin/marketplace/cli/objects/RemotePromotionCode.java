/*
 * Combines one promotion code's JSON with the promotion it belongs to, so each row or text block
 * shows the promotion first and the code's usage after it. The constructor reads the code and
 * created date from the top level, and every usage value, including the redeemed apps, from the
 * nested usage object. CSV output reuses only the promotion's four key columns. The labelled
 * output repeats the full promotion block and then lists each app, indented.
 */
package com.galdalin.marketplace.cli.objects;

import com.galdalin.common.cli.entities.IdNameEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RemotePromotionCode extends IdNameEntity {

    /**
     * Must be non-null before output, since both append methods call into it first.
     */
    protected RemotePromotion promotion;
    protected String createdDate;
    protected String code;
    protected String userName;
    protected String userEmail;
    protected String order;
    protected String orderDate;
    protected String license;
    protected String appEntitlement;
    List<RemotePromotionCodeApp> appList = new ArrayList<RemotePromotionCodeApp>();

    public RemotePromotionCode(RemotePromotion promotion, JSONObject obj) {
        this.promotion = promotion;

        createdDate = JsonUtils.getString(obj, "createdDate");
        code = JsonUtils.getString(obj, "code");
        // Six values and the apps array come from this nested object, not from the top level.
        // license takes appEntitlementId and appEntitlement takes appEntitlementNumber.
        JSONObject usage = JsonUtils.getJson(obj, "usage");
        userName = JsonUtils.getString(usage, "name");
        userEmail = JsonUtils.getString(usage, "email");
        order = JsonUtils.getString(usage, "orderId");
        orderDate = JsonUtils.getString(usage, "date");
        license = JsonUtils.getString(usage, "appEntitlementId");
        appEntitlement = JsonUtils.getString(usage, "appEntitlementNumber");

        // Only object entries become RemotePromotionCodeApp instances; a missing array leaves
        // appList empty.
        JSONArray array = JsonUtils.getJsonArray(usage, "apps");
        if (array != null) {
            for (Object entry : array) {
                if (entry instanceof JSONObject) {
                    appList.add(new RemotePromotionCodeApp((JSONObject) entry));
                }
            }
        }
    }

    /**
     * Produces 11 column names that match appendCsv: the four promotion key names, which end
     * without a comma, then seven names each led by a comma. Created date and apps get no column.
     */
    public static void appendCsvHeader(StringBuilder sb) {
        RemotePromotion.appendCsvHeaderForCode(sb);
        sb.append(",\"Code\"");
        sb.append(",\"User\"");
        sb.append(",\"User Email\"");
        sb.append(",\"Order\"");
        sb.append(",\"Order Date\"");
        sb.append(",\"License\"");
        sb.append(",\"App Entitlement\"");
    }

    @Override
    public void appendCsv(StringBuilder sb, DateFormatHelper dateFormatHelper) {
        // Append the main section with extra quote separators
        promotion.appendCsvForCode(sb);
        // The promotion's four values already go through the WithComma helper, so the code column
        // follows them directly. App Entitlement closes the row without a comma.
        CliUtils.appendDoubleQuoteStringWithComma(sb, getCode());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getUserName());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getUserEmail());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getOrder());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getOrderDateAsString(dateFormatHelper));
        CliUtils.appendDoubleQuoteStringWithComma(sb, getLicense());
        CliUtils.appendDoubleQuoteString(sb, getAppEntitlement());
    }

    @Override
    public void appendFormattedOutput(StringBuilder sb, DateFormatHelper dateFormatHelper) {
        promotion.appendFormattedOutput(sb, dateFormatHelper);
        PrettyUtils.appendLine(sb, "Code", getCode());
        PrettyUtils.appendLine(sb, "User", getUserName());
        PrettyUtils.appendLine(sb, "User email", getUserEmail());
        PrettyUtils.appendLine(sb, "Order", getOrder());
        PrettyUtils.appendLine(sb, "Order date", getOrderDateAsString(dateFormatHelper));
        PrettyUtils.appendLine(sb, "License", getLicense());
        PrettyUtils.appendLine(sb, "App Entitlement", getAppEntitlement());
        // Writes the Apps label with an empty value as a heading. Each app then prints its own
        // line at level 1 and its detail lines at level 2.
        PrettyUtils.appendLine(sb, "Apps", "");
        for (RemotePromotionCodeApp app : getAppList()) {
            app.appendFormattedOutput(sb, 1);
        }
    }

    @Override
    public void appendFormattedOutput(StringBuilder sb) {
        appendFormattedOutput(sb, new DateFormatHelper());
    }

    public RemotePromotion getPromotion() {
        return promotion;
    }

    public void setPromotion(RemotePromotion promotion) {
        this.promotion = promotion;
    }

    /**
     * Converts the raw usage date with the flag true, the same call RemotePromotion uses for its
     * dates.
     */
    public String getOrderDateAsString(DateFormatHelper dateFormatHelper) {
        return dateFormatHelper.getJsonDateAsString(getOrderDate(), true);
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(String orderDate) {
        this.orderDate = orderDate;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public String getAppEntitlement() {
        return appEntitlement;
    }

    public void setAppEntitlement(String appEntitlement) {
        this.appEntitlement = appEntitlement;
    }

    public List<RemotePromotionCodeApp> getAppList() {
        return appList;
    }

    public void setAppList(List<RemotePromotionCodeApp> appList) {
        this.appList = appList;
    }
}
