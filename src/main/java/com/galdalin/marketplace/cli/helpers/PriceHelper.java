/*
 * Reads and writes an app's pricing for a hosting and a category such as live or pending, at the
 * path built by getRequest. Readers fetch the pricing object through getPricing and walk its
 * items: getPricingInfo prints them, getPrice picks one edition, and getPriceList flattens one app
 * or all of the vendor's apps to CSV. setPrice reads the current pricing, overlays the field
 * parameters and writes the result back with a PUT to the same path. Amounts are formatted with
 * the shared currency formatter.
 */
package com.galdalin.marketplace.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;
import com.galdalin.marketplace.cli.Constants;
import com.galdalin.marketplace.cli.MarketplaceClient;
import com.galdalin.marketplace.cli.objects.RemoteApp;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * App pricing: the live or pending price list of a hosting (cloud, server, datacenter).
 */
@SuppressWarnings("unchecked")
public class PriceHelper extends Helper {

    /**
     * Nine columns, matching the eight comma-terminated values and the final unit count written
     * for each row in getPriceList.
     */
    protected static final String HEADER = "\"App\",\"Hosting\",\"Category\",\"Edition\",\"Description\",\"License Type\",\"Amount\",\"Renewal Amount\",\"Unit Count\"";

    public PriceHelper(MarketplaceClient client) {

        super(client);
    }

    /**
     * Formatted pricing of an app: its settings and one line per edition.
     */
    public String getPricingInfo(String vendor, String app, String hosting, String category, DateFormatHelper dfh)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {

        RemoteApp remoteApp = client.getAppHelper().getRemoteApp(vendor, app, false);
        JSONObject pricing = getPricing(remoteApp, hosting, category);
        StringBuilder sb = new StringBuilder();
        PrettyUtils.appendLine(sb, "App", remoteApp.getKey());
        // Hosting is printed as given, even when blank, although the request falls back to server
        // in that case.
        PrettyUtils.appendLine(sb, "Hosting", hosting);
        PrettyUtils.appendLine(sb, "Category", category);
        PrettyUtils.appendLine(sb, "Last modified", dfh.getJsonDateAsString(JsonUtils.getString(pricing, "lastModified"), true));
        PrettyUtils.appendLine(sb, "Expert discount opt out", CliUtils.getYesNo(JsonUtils.getBoolean(pricing, "expertDiscountOptOut")));
        // One line per item, labelled by edition id; only the amount is shown, not the renewal
        // amount.
        for (JSONObject item : MetricHelper.objects(JsonUtils.getJsonArray(pricing, "items"))) {
            PrettyUtils.appendLine(sb, "Edition " + JsonUtils.getString(item, "editionId"), getAmount(item, "amount"));
        }
        return client.standardFinishNew("Pricing for app " + remoteApp.getKey(), sb);
    }

    /**
     * The amount of the app's edition (its id, or description ignoring case).
     */
    public String getPrice(String vendor, String app, String edition, String hosting, String category)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {

        RemoteApp remoteApp = client.getAppHelper().getRemoteApp(vendor, app, false);
        for (JSONObject item : MetricHelper.objects(JsonUtils.getJsonArray(getPricing(remoteApp, hosting, category), "items"))) {
            // An edition matches by exact id or by case-insensitive description; the first
            // matching item wins.
            if (edition.equals(JsonUtils.getString(item, "editionId")) || edition.equalsIgnoreCase(JsonUtils.getString(item, "editionDescription"))) {
                // The amount is also stored as the price replacement variable before the message
                // is returned.
                client.getReplaceMap().put("price", getAmount(item, "amount"));
                return "Price for edition " + edition + " of app " + remoteApp.getKey() + " is " + getAmount(item, "amount") + ".";
            }
        }
        // When no item matches, including when the items array is empty, the method ends in a
        // not-defined error.
        throw new Exceptions.NotDefinedException("Edition " + CliUtils.quoteString(edition) + " not found for app " + remoteApp.getKey() + ".");
    }

    /**
     * CSV list of the editions' prices of an app, or of every app of the vendor (@all).
     */
    public String getPriceList(String vendor, String app, String hosting, String category, boolean includePrivate, boolean excludePublic,
            int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        // The value @all, in any case, lists the vendor's apps using the private and public flags;
        // any other value names a single app.
        List<RemoteApp> appList = "@all".equalsIgnoreCase(app)
                ? client.getAppHelper().getRemoteAppList(vendor, false, includePrivate, excludePublic, false)
                : List.of(client.getAppHelper().getRemoteApp(vendor, app, false));
        List<String> rows = new ArrayList<>();
        for (RemoteApp remoteApp : appList) {
            for (JSONObject item : MetricHelper.objects(JsonUtils.getJsonArray(getPricing(remoteApp, hosting, category), "items"))) {
                // The limit counts rows across all apps, so later apps may contribute none; the
                // pattern must wholly match the edition description.
                if (rows.size() < limit && (pattern == null || pattern.matcher(JsonUtils.getString(item, "editionDescription")).matches())) {
                    StringBuilder row = new StringBuilder();
                    for (String value : new String[] {remoteApp.getKey(), hosting, category, JsonUtils.getString(item, "editionId"),
                        JsonUtils.getString(item, "editionDescription"), JsonUtils.getString(item, "licenseType"), getAmount(item, "amount"),
                        getAmount(item, "renewalAmount")}) {
                        CliUtils.appendDoubleQuoteStringWithComma(row, value);
                    }
                    CliUtils.appendDoubleQuoteString(row, JsonUtils.getString(item, "unitCount"));
                    rows.add(row.toString());
                }
            }
        }
        // The header is omitted when appending to an existing file.
        StringBuilder sb = new StringBuilder(client.isExistingFileWithAppend() ? "" : HEADER + "\n");
        rows.forEach(row -> sb.append(row).append('\n'));
        return client.standardFinishNew(rows.size() + " prices in list", rows.size() > 0, sb);
    }

    /**
     * Writes the app's pricing of the category (pending by default): the current one (live when there is no
     * pending one) with the field parameters and option expertDiscountOptOut applied.
     */
    public String setPrice(String vendor, String app, String hosting, String category) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        RemoteApp remoteApp = client.getAppHelper().getRemoteApp(vendor, app, false);
        JSONObject pricing;
        try {
            // Reads the requested category first; only a not-found error falls back to live, and
            // any other error propagates.
            pricing = getPricing(remoteApp, hosting, category);
        } catch (Exceptions.RemoteResourceNotFoundException e) {
            // No pending pricing yet: start from the live one.
            pricing = getPricing(remoteApp, hosting, "live");
        }
        // The links block is dropped so it is not sent back in the PUT body.
        pricing.remove("_links");
        for (Map.Entry<String, String> field : client.convertFieldParameters("", false).entrySet()) {
            // Each field parameter overwrites the key of the same name; values that parse as JSON
            // are stored as JSON, and the others as plain strings.
            pricing.put(field.getKey(), JsonUtils.isJson(field.getValue()) ? JsonUtils.getJsonObjectOrNullAsObject(field.getValue()) : field.getValue());
        }
        if (client.hasOption("expertDiscountOptOut")) {
            // Any value other than false, ignoring case, opts out, including an empty value.
            pricing.put("expertDiscountOptOut", !"false".equalsIgnoreCase(client.getOptionValue("expertDiscountOptOut")));
        }
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.PUT);
        requestHelper.setPostData(pricing);
        // The PUT goes to the requested category's path even when the body was read from live.
        requestHelper.makeRequest(getRequest(remoteApp, hosting, category));
        return "Pricing of app " + remoteApp.getKey() + " for " + hosting + " set as " + category + ".";
    }

    protected JSONObject getPricing(RemoteApp remoteApp, String hosting, String category) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.makeRequest(getRequest(remoteApp, hosting, category));
        return requestHelper.getResponseJsonLegacy();
    }

    protected static String getRequest(RemoteApp remoteApp, String hosting, String category) {

        // Example: app key com.x, a blank hosting and category live give
        // /addons/com.x/pricing/server/live.
        return "/addons/" + remoteApp.getKey() + "/pricing/" + (StringUtils.isBlank(hosting) ? "server" : hosting) + "/" + category;
    }

    protected static String getAmount(JSONObject item, String key) {

        String amount = JsonUtils.getString(item, key);
        // An empty value stays empty instead of being parsed; any other value must parse as a
        // double before it is formatted.
        return amount.isEmpty() ? "" : Constants.currencyFormatter.format(Double.parseDouble(amount));
    }
}
