/*
 * Reads a vendor's licence records from the reporting endpoint and turns them into a single
 * formatted record, a CSV list, or a run over each record. Every public method resolves the vendor
 * first and then calls getRemoteLicenseList. That method builds the query once, pages through the
 * results 50 at a time and filters them locally by a search pattern. The CSV and formatted
 * renderers consume the resulting list; the CSV header is left out when appending to an existing
 * file.
 */
package com.galdalin.marketplace.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.marketplace.cli.MarketplaceClient;
import com.galdalin.marketplace.cli.objects.Hosting;
import com.galdalin.marketplace.cli.objects.RemoteLicense;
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
 * Licence records of a vendor's apps from the vendor reports (report data only).
 */
public class LicenseHelper extends Helper {

    /**
     * Page size sent as the limit parameter; a page shorter than this marks the last one.
     */
    protected static final int PAGE = 50;

    public LicenseHelper(MarketplaceClient client) {

        super(client);
    }

    /**
     * Formatted data of the licence with the id.
     */
    public String getLicense(String vendor, String licenseId, DateFormatHelper dfh) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        RemoteVendor remoteVendor = client.getVendorHelper().getRemoteVendor(vendor, true);
        // Looks the id up among every licence (no limit, no filters), so this pages through the
        // vendor's whole report before searching.
        RemoteLicense license = RemoteLicense.find(licenseId, getRemoteLicenseList(remoteVendor, null, null, null, null, null, null, Integer.MAX_VALUE, null));
        // An unknown id ends in a not-defined error rather than empty output.
        if (license == null) {
            throw new Exceptions.NotDefinedException("License " + CliUtils.quoteString(licenseId) + " could not be found.");
        }
        license.setReplacementVariables(client.getReplaceMap());
        StringBuilder sb = new StringBuilder();
        license.appendFormattedOutput(sb, dfh);
        return client.standardFinishNew("Data for license " + license.getLicenseId(), sb);
    }

    /**
     * CSV list of the licences.
     */
    public String getLicenseList(String vendor, String lastUpdated, String app, String hosting, String text, String startDate, String endDate,
            int limit, Pattern search, DateFormatHelper dfh) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        RemoteVendor remoteVendor = client.getVendorHelper().getRemoteVendor(vendor, true);
        return getLicenseList(getRemoteLicenseList(remoteVendor, lastUpdated, app, hosting, text, startDate, endDate, limit, search), dfh);
    }

    /**
     * CSV of the licences, the header only when not appending to an existing file.
     */
    protected String getLicenseList(List<RemoteLicense> list, DateFormatHelper dfh) throws Exceptions.ClientException {

        StringBuilder sb = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            RemoteLicense.appendCsvHeader(sb);
            sb.append('\n');
        }
        for (RemoteLicense license : list) {
            license.appendCsv(sb, dfh);
            sb.append('\n');
        }
        // The second argument is true only when at least one licence was listed.
        return client.standardFinishNew(list.size() + " licenses in list", list.size() > 0, sb);
    }

    /**
     * Licences in pages of 50, at most limit, whose company or a contact wholly matches the search. Options
     * withDataInsights, includeAtlassianLicenses and licenseType go to the request.
     */
    protected List<RemoteLicense> getRemoteLicenseList(RemoteVendor remoteVendor, String lastUpdated, String app, String hosting, String text,
            String startDate, String endDate, int limit, Pattern search) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        Map<String, String> parameters = new HashMap<>();
        parameters.put("limit", Integer.toString(PAGE));
        MetricHelper.putIfNotBlank(parameters, "lastUpdated", lastUpdated);
        MetricHelper.putIfNotBlank(parameters, "addon", app);
        MetricHelper.putIfNotBlank(parameters, "text", text);
        // Hosting is normalised through Hosting.toRequired only when it is given; a blank value
        // leaves the parameter out.
        MetricHelper.putIfNotBlank(parameters, "hosting", StringUtils.isBlank(hosting) ? null : Hosting.toRequired(hosting).toString());
        // Dates are converted to the short JSON date form; a blank conversion result is not sent.
        MetricHelper.putIfNotBlank(parameters, "startDate", client.getDateFormatHelper().getStringAsJsonShortDate(startDate, null));
        MetricHelper.putIfNotBlank(parameters, "endDate", client.getDateFormatHelper().getStringAsJsonShortDate(endDate, null));
        // An option given without a value is sent as true, and an option with a value is sent as
        // that value; a blank result is left out because putIfNotBlank skips it.
        for (String option : new String[] {"withDataInsights", "includeAtlassianLicenses", "licenseType"}) {
            MetricHelper.putIfNotBlank(parameters, option, client.hasOption(option) && StringUtils.isBlank(client.getOptionValue(option))
                    ? "true" : client.getOptionValue(option));
        }
        List<RemoteLicense> list = new ArrayList<>();
        // Offsets advance by PAGE until the limit is met. Example: limit 120 with no search reads
        // offsets 0, 50 and 100, takes 20 records from the third page and stops at 120. A limit of
        // 0 makes no request.
        for (int offset = 0; list.size() < limit; offset += PAGE) {
            // The same parameter map is reused for every page; only the offset changes.
            parameters.put("offset", Integer.toString(offset));
            DefaultRequestHelper requestHelper = client.getRequestHelper();
            requestHelper.setParameters(parameters);
            requestHelper.makeRequest("/vendors/" + remoteVendor.getId() + "/reporting/licenses");
            List<JSONObject> page = MetricHelper.objects(JsonUtils.getJsonArray(requestHelper.getResponseJsonLegacy(), "licenses"));
            for (JSONObject json : page) {
                RemoteLicense license = new RemoteLicense(json);
                // The search is applied after fetching, so records that don't match still use up
                // pages; it must wholly match the company or one of the four contact fields.
                if (list.size() < limit && (search == null || search.matcher(license.getCompany()).matches()
                        || search.matcher(license.getTechnicalContactEmail()).matches() || search.matcher(license.getTechnicalContactName()).matches()
                        || search.matcher(license.getBillingContactEmail()).matches() || search.matcher(license.getBillingContactName()).matches())) {
                    list.add(license);
                }
            }
            // Stops on a short page; when the last page holds exactly 50 records, one more request
            // returns an empty page that ends the loop.
            if (page.size() < PAGE) {
                break;
            }
        }
        return list;
    }

    /**
     * Runs the action for each licence of the list.
     */
    public String runFromLicenseList(String vendor, String lastUpdated, String app, String hosting, String text, String startDate, String endDate,
            int limit, Pattern search) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        RemoteVendor remoteVendor = client.getVendorHelper().getRemoteVendor(vendor, true);
        // The run helper receives the same filtered, limited list that the CSV listing would show.
        return new RunTrackingHelper(client, true).run(getRemoteLicenseList(remoteVendor, lastUpdated, app, hosting, text, startDate, endDate, limit, search));
    }
}
