/*
 * Lists a vendor's promotions, the codes of one promotion, and the apps those codes were used for,
 * each as CSV. getRemotePromotionList fetches the promotions of a hosting, filtered by an optional
 * status option. getRemotePromotion picks one promotion by id or name from that list, and getCodes
 * then fetches its codes. So the code and code-app listings resolve the vendor, fetch the
 * promotion list and then fetch the codes.
 */
package com.galdalin.marketplace.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.marketplace.cli.MarketplaceClient;
import com.galdalin.marketplace.cli.objects.Hosting;
import com.galdalin.marketplace.cli.objects.RemotePromotion;
import com.galdalin.marketplace.cli.objects.RemotePromotionCode;
import com.galdalin.marketplace.cli.objects.RemotePromotionCodeApp;
import com.galdalin.marketplace.cli.objects.RemoteVendor;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Promotions of a vendor, their codes and the apps a code was used for.
 */
public class PromotionHelper extends Helper {

    public PromotionHelper(MarketplaceClient client) {

        super(client);
    }

    /**
     * CSV list of the vendor's promotions of the hosting, optionally only those for the app.
     */
    public String getPromotionList(String vendor, String app, Hosting hosting, int limit, Pattern pattern)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {

        List<RemotePromotion> list = new ArrayList<>();
        for (RemotePromotion promotion : getRemotePromotionList(client.getVendorHelper().getRemoteVendor(vendor, true), hosting)) {
            // The app filter needs an exact entry in the promotion's app list, the pattern must
            // wholly match the name, and the limit counts the promotions kept.
            if (list.size() < limit && (StringUtils.isBlank(app) || promotion.getAppList().contains(app))
                    && (pattern == null || pattern.matcher(promotion.getName()).matches())) {
                list.add(promotion);
            }
        }
        StringBuilder sb = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            RemotePromotion.appendCsvHeader(sb);
            sb.append('\n');
        }
        for (RemotePromotion promotion : list) {
            // Dates are written with the client's date format helper.
            promotion.appendCsv(sb, client.getDateFormatHelper());
            sb.append('\n');
        }
        return client.standardFinishNew(list.size() + " promotions in list", list.size() > 0, sb);
    }

    /**
     * CSV list of the codes of a promotion (id or name).
     */
    public String getPromotionCodeList(String vendor, Hosting hosting, String promotion) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        // The promotion is resolved first, so an unknown one fails before any codes are requested.
        RemotePromotion remotePromotion = getRemotePromotion(vendor, hosting, promotion);
        List<RemotePromotionCode> list = new ArrayList<>();
        // Unlike the promotion list, codes have no limit or pattern: every code returned is
        // listed.
        for (JSONObject json : getCodes(remotePromotion)) {
            list.add(new RemotePromotionCode(remotePromotion, json));
        }
        StringBuilder sb = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            RemotePromotionCode.appendCsvHeader(sb);
            sb.append('\n');
        }
        for (RemotePromotionCode code : list) {
            code.appendCsv(sb, client.getDateFormatHelper());
            sb.append('\n');
        }
        return client.standardFinishNew(list.size() + " promotion codes in list", list.size() > 0, sb);
    }

    /**
     * CSV list of the apps the promotion's codes were used for, optionally only the app.
     */
    public String getPromotionCodeAppList(String vendor, Hosting hosting, String promotion, String app)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {

        RemotePromotion remotePromotion = getRemotePromotion(vendor, hosting, promotion);
        StringBuilder sb = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            RemotePromotion.appendCsvHeaderForCode(sb);
            // The header joins the promotion columns, a Code column and the code-app columns,
            // matching the three parts written for each row below.
            sb.append(",\"Code\",");
            RemotePromotionCodeApp.appendCsvHeader(sb);
            sb.append('\n');
        }
        int count = 0;
        for (JSONObject code : getCodes(remotePromotion)) {
            // A missing apps array gives no rows for that code.
            for (JSONObject json : MetricHelper.objects(JsonUtils.getJsonArray(JsonUtils.getJson(code, "usage"), "apps"))) {
                RemotePromotionCodeApp codeApp = new RemotePromotionCodeApp(json);
                // Each used app of each code becomes one row that repeats the promotion columns; a
                // given app must equal the app's key exactly.
                if (StringUtils.isBlank(app) || app.equals(codeApp.getKey())) {
                    remotePromotion.appendCsvForCode(sb);
                    CliUtils.appendDoubleQuoteStringWithComma(sb, JsonUtils.getString(code, "code"));
                    codeApp.appendCsv(sb);
                    sb.append('\n');
                    // Rows are counted here because the builder also holds the header.
                    count++;
                }
            }
        }
        return client.standardFinishNew(count + " promotion code apps in list", count > 0, sb);
    }

    /**
     * The vendor's promotion with the id or name (any case).
     */
    protected RemotePromotion getRemotePromotion(String vendor, Hosting hosting, String promotion)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {

        for (RemotePromotion remotePromotion : getRemotePromotionList(client.getVendorHelper().getRemoteVendor(vendor, true), hosting)) {
            // Ids are compared exactly and names ignoring case; the first match in response order
            // wins.
            if (promotion.equals(remotePromotion.getId()) || promotion.equalsIgnoreCase(remotePromotion.getName())) {
                return remotePromotion;
            }
        }
        // A not-defined error is thrown for an unknown promotion, so the listing methods never run
        // with a missing one.
        throw new Exceptions.NotDefinedException("Promotion " + CliUtils.quoteString(promotion) + " could not be found.");
    }

    protected List<RemotePromotion> getRemotePromotionList(RemoteVendor vendor, Hosting hosting) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        Map<String, String> parameters = new HashMap<>();
        // A null hosting and a blank status option are left out of the query.
        MetricHelper.putIfNotBlank(parameters, "hosting", hosting == null ? null : hosting.toString());
        MetricHelper.putIfNotBlank(parameters, "status", client.getOptionValue("status"));
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setParameters(parameters);
        requestHelper.makeRequest("/vendors/" + vendor.getId() + "/promotions");
        List<RemotePromotion> list = new ArrayList<>();
        // Promotions are read from the _embedded block; each one keeps a reference to the vendor,
        // which getCodes uses to build its path.
        for (JSONObject json : MetricHelper.objects(JsonUtils.getJsonArray(JsonUtils.getJson(requestHelper.getResponseJsonLegacy(), "_embedded"), "promotions"))) {
            list.add(new RemotePromotion(vendor, json));
        }
        return list;
    }

    protected List<JSONObject> getCodes(RemotePromotion promotion) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.makeRequest("/vendors/" + promotion.getVendor().getId() + "/promotions/" + promotion.getId() + "/codes");
        // Codes are read from the _embedded block in one request; no paging is done.
        return MetricHelper.objects(JsonUtils.getJsonArray(JsonUtils.getJson(requestHelper.getResponseJsonLegacy(), "_embedded"), "codes"));
    }
}
