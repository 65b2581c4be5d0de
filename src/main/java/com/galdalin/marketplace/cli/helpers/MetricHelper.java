/*
 * Requests one sales metric report for a vendor and flattens its nested addons, series and
 * elements into one CSV row per element. The rows are capped by a limit and filtered by a pattern.
 * It also provides two static utilities used by the other marketplace helpers: converting a JSON
 * array to a list of objects, and adding query parameters only when they have content.
 */
package com.galdalin.marketplace.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.marketplace.cli.MarketplaceClient;
import com.galdalin.marketplace.cli.objects.RemoteMetric;
import com.galdalin.marketplace.cli.objects.RemoteVendor;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Sales metrics of a vendor's apps from the vendor reports: churn, conversion or renewal.
 */
public class MetricHelper extends Helper {

    public MetricHelper(MarketplaceClient client) {

        super(client);
    }

    /**
     * CSV list of the metric's points per app and series (type defaults to churn; option aggregation week or month).
     */
    public String getSalesMetricList(String vendor, String type, String startDate, String endDate, String app, int limit, Pattern pattern)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {

        RemoteVendor remoteVendor = client.getVendorHelper().getRemoteVendor(vendor, true);
        // A blank type selects churn; any other value goes through TYPE.toType and chooses the
        // last path segment of the request.
        RemoteMetric.TYPE metric = StringUtils.isBlank(type) ? RemoteMetric.TYPE.CHURN : RemoteMetric.TYPE.toType(type);
        Map<String, String> parameters = new HashMap<>();
        putIfNotBlank(parameters, "aggregation", client.getOptionValue("aggregation"));
        putIfNotBlank(parameters, "startDate", client.getDateFormatHelper().getStringAsJsonShortDate(startDate, null));
        putIfNotBlank(parameters, "endDate", client.getDateFormatHelper().getStringAsJsonShortDate(endDate, null));
        putIfNotBlank(parameters, "addon", app);
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setParameters(parameters);
        // Only one request is made; the report is not paged, so the limit only caps the rows kept.
        requestHelper.makeRequest("/vendors/" + remoteVendor.getId() + "/reporting/sales/metrics/" + metric.getRestValue());

        List<RemoteMetric> list = new ArrayList<>();
        for (JSONObject addon : objects(JsonUtils.getJsonArray(requestHelper.getResponseJsonLegacy(), "addons"))) {
            String key = JsonUtils.getString(addon, "addonKey");
            for (JSONObject series : objects(JsonUtils.getJsonArray(addon, "series"))) {
                String name = JsonUtils.getString(series, "name");
                for (JSONObject element : objects(JsonUtils.getJsonArray(series, "elements"))) {
                    // The pattern must wholly match the addon key or the series name. Example: two
                    // addons with one series of three elements each and a limit of 4 give four
                    // rows, and the last two elements are dropped.
                    if (list.size() < limit && (pattern == null || pattern.matcher(key).matches() || pattern.matcher(name).matches())) {
                        list.add(new RemoteMetric(key, name, element));
                    }
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            RemoteMetric.appendCsvHeader(sb);
            sb.append('\n');
        }
        for (RemoteMetric point : list) {
            point.appendCsv(sb);
            sb.append('\n');
        }
        return client.standardFinishNew(list.size() + " metrics in list", list.size() > 0, sb);
    }

    /**
     * The objects of an array, none for null.
     */
    protected static List<JSONObject> objects(JSONArray array) {

        List<JSONObject> list = new ArrayList<>();
        if (array != null) {
            // Entries that are not JSON objects are skipped, so a mixed array yields only its
            // objects; a null array yields an empty list.
            array.stream().filter(JSONObject.class::isInstance).forEach(entry -> list.add((JSONObject) entry));
        }
        return list;
    }

    /**
     * Null, empty or whitespace-only values are not stored, and an existing entry for the name is
     * left unchanged rather than removed.
     */
    protected static void putIfNotBlank(Map<String, String> parameters, String name, String value) {

        if (StringUtils.isNotBlank(value)) {
            parameters.put(name, value);
        }
    }
}
