package com.galdalin.marketplace.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.NotDefinedException;
import com.galdalin.common.cli.Exceptions.RemoteDisallowedException;
import com.galdalin.common.cli.Exceptions.RemoteResourceNotFoundException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.marketplace.cli.Constants;
import com.galdalin.marketplace.cli.MarketplaceClient;
import com.galdalin.marketplace.cli.objects.RemoteApp;
import com.galdalin.marketplace.cli.objects.RemoteVendor;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Helper for vendor entity.
 */
@SuppressWarnings("unchecked")
public class VendorHelper extends Helper {

    public VendorHelper(MarketplaceClient client) {
        super(client);
    }

    /**
     * Gets information about a vendor.
     * @param vendorIdentifier Identifies the vendor.
     * @return String with vendor information; otherwise, null.
     * @throws ClientException Exception from client.
     * @throws RemoteRestException Exception from remote.
     */
    public String getVendor(String vendorIdentifier) throws ClientException, RemoteRestException {
        // exceptionOnNotFound is true, so vendor is never null below.
        RemoteVendor vendor = getRemoteVendor(vendorIdentifier, true);
        setAppList(vendor, false, false, false, false);

        StringBuilder sb = new StringBuilder();
        vendor.appendFormattedOutput(sb, client.getDateFormatHelper());

        String message = "Data for vendor " + CliUtils.quoteString(vendor.getName());
        return client.standardFinishNew(message, sb);
    }

    /**
     * Sets the list of apps for the vendor.
     * @param vendor Vendor to get apps for.
     * @param includeArchived Boolean indicating whether archived apps should be considered.
     * @param includePrivate Boolean indicating whether private apps should be considered.
     * @param excludePublic Boolean indicating whether public apps should be excluded.
     * @param onlyAtlassianPaid Boolean indicating whether to filter on Atlassian paid apps.
     * @throws ClientException Exception from client.
     * @throws RemoteRestException Exception from remote.
     */
    protected void setAppList(RemoteVendor vendor, boolean includeArchived, boolean includePrivate, boolean excludePublic, boolean onlyAtlassianPaid)
            throws ClientException, RemoteRestException {
        // Integer.MAX_VALUE lifts the cap so every app matching the flags is attached to the
        // vendor.
        List<RemoteApp> appList = client.getAppHelper().getRemoteAppList(vendor, null, includeArchived, includePrivate, excludePublic,
                onlyAtlassianPaid, Integer.MAX_VALUE, null, false, false);
        vendor.setAppList(appList);
    }

    /**
     * Gets remote vendor.
     * @param vendorIdentifier Identifies the vendor.
     * @param exceptionOnNotFound Determines if exception should be thrown if not found.
     * @return RemoteVendor instance with the vendor; otherwise, null.
     * @throws ClientException Exception from client.
     * @throws RemoteRestException Exception from remote.
     */
    public RemoteVendor getRemoteVendor(String vendorIdentifier, boolean exceptionOnNotFound) throws ClientException, RemoteRestException {
        RemoteVendor remoteVendor = null;

        // The keyword (any case) is replaced by a fixed numeric identifier so it takes the direct
        // ID lookup below.
        if ("@galdalin".equalsIgnoreCase(vendorIdentifier)) {
            vendorIdentifier = "1221170";
        }

        // Numeric input is looked up directly by ID. A not-found response leaves remoteVendor
        // null, so the caller gets null or NotDefinedException depending on exceptionOnNotFound.
        if (StringUtils.isNumeric(vendorIdentifier)) {
            try {
                JSONObject remoteVendorJson = getVendorDetails(vendorIdentifier);

                if (remoteVendorJson != null) {
                    remoteVendor = new RemoteVendor(remoteVendorJson);
                }
            } catch (RemoteResourceNotFoundException rnfe) {
                // Ignore this exception
            }
        } else {
            // Non-numeric input is matched against a text search of the vendor list, then the full
            // details are loaded by the found ID.
            remoteVendor = getRemoteVendorOrNull(vendorIdentifier);

            if (remoteVendor != null) {
                remoteVendor.update(getVendorDetails(remoteVendor.getIdString()));
            }
        }

        if (exceptionOnNotFound && remoteVendor == null) {
            throw new NotDefinedException("Vendor " + CliUtils.quoteString(vendorIdentifier) + " could not be found.");
        }

        return remoteVendor;
    }

    /**
     * Gets vendor details form remote.
     * @param vendorId ID of the vendor to get details for.
     * @return JSONObject for the vendor details.
     * @throws ClientException Exception from client.
     * @throws RemoteRestException Exception from remote.
     */
    protected JSONObject getVendorDetails(String vendorId) throws ClientException, RemoteRestException {
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        // Retries are turned off for this lookup. A disallowed response yields null, reported only
        // in verbose mode, instead of an exception.
        requestHelper.setNoRetry();

        try {
            requestHelper.makeRequest("/vendors/" + vendorId);
            return requestHelper.getResponseJsonLegacy();
        } catch (RemoteDisallowedException enmex) {
            if (client.getVerbose()) {
                client.getOut().println("Vendor " + vendorId + " not available. " + enmex.getMessage());
            }
        }

        return null;
    }

    /**
     * Gets remote vendor.
     * @param inputName Value to search for vendor.
     * @return RemoteVendor for the vendor; otherwise, null.
     * @throws ClientException Exception from client.
     * @throws RemoteRestException Exception from remote.
     */
    public RemoteVendor getRemoteVendorOrNull(String inputName) throws ClientException, RemoteRestException {
        List<RemoteVendor> vendorList = getRemoteVendorList(false, false, inputName,
                false, Integer.MAX_VALUE, null);
        return RemoteVendor.find(inputName, vendorList);
    }

    /**
     * Gets list of vendors.
     * @param hasPublicApps Boolean indicating whether vendors should have public apps.
     * @param outputType Integer code for output type.
     * @param filter Filters the list to those that contains this filter (on vendor details).
     * @param own Boolean indicating whether to only include vendors of the current user.
     * @param limit Limit for number of vendors to return.
     * @param pattern Pattern to restrict vendors returned.
     * @return String with vendor list (CSV format); otherwise, null.
     * @throws ClientException Exception from client.
     * @throws RemoteRestException Exception from remote.
     */
    public String getVendorList(boolean hasPublicApps, int outputType, String filter, boolean own,
            int limit, Pattern pattern) throws ClientException, RemoteRestException {
        // Output types above 1 need full vendor details, which costs one request per vendor.
        List<RemoteVendor> vendorList = getRemoteVendorList(outputType > 1, hasPublicApps, filter, own, limit, pattern);

        StringBuilder sb = new StringBuilder();
        // The header is omitted when appending to an existing file so it appears only once.
        if (!client.isExistingFileWithAppend()) {
            RemoteVendor.appendCsvHeader(sb, hasPublicApps, outputType);
            sb.append("\n");
        }

        for (RemoteVendor vendor : vendorList) {
            vendor.appendCsv(sb, client.getDateFormatHelper(), hasPublicApps, outputType);
            sb.append("\n");
        }

        String message = vendorList.size() + " vendors in list";
        return client.standardFinishNew(message, vendorList.size() > 0, sb);
    }

    /**
     * Gets list of remote vendors.
     * @param withDetail Boolean indicating whether vendor detail should be retrieved/loaded.
     * @param hasPublicApps Boolean indicating whether vendors should have public apps.
     * @param filter Filters the list to those that contains this filter (on vendor details).
     * @param own Boolean indicating whether to only include vendors of the current user.
     * @param limit Limit for number of vendors to return.
     * @param pattern Pattern to restrict vendors returned.
     * @return List of RemoteVendor instances.
     * @throws ClientException Exception from client.
     * @throws RemoteRestException Exception from remote.
     */
    protected List<RemoteVendor> getRemoteVendorList(boolean withDetail, boolean hasPublicApps, String filter,
            boolean own, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        List<RemoteVendor> vendorList = new ArrayList<>();
        int offset = 0;
        Map<String, String> parameters = new HashMap<>();
        // Pages are fetched 50 at a time and offset advances by the same step. The first request
        // runs with count at Integer.MAX_VALUE, and each response's count then bounds the loop.
        parameters.put("limit", Integer.toString(Constants.MAX_REST_REQUEST_SIZE));

        if (StringUtils.isNotBlank(filter)) {
            parameters.put("text", filter);
        }
        if (own) {
            parameters.put("forThisUser", "true");
        }

        int count = Integer.MAX_VALUE;

        DefaultRequestHelper requestHelper = client.getRequestHelper();

        if (limit > 0) {
            while (offset < count) {
                parameters.put("offset", Integer.toString(offset));
                offset += Constants.MAX_REST_REQUEST_SIZE;
                requestHelper.setParameters(parameters);
                requestHelper.makeRequest("/vendors");
                count = JsonUtils.getInteger(requestHelper.getResponseJsonLegacy(), "count");
                JSONObject embeddedJson = JsonUtils.getJson(requestHelper.getResponseJsonLegacy(), "_embedded");
                JSONArray vendorsJsonArray = JsonUtils.getJsonArray(embeddedJson, "vendors");

                for (Object vendorObj : vendorsJsonArray) {
                    if (vendorObj instanceof JSONObject) {
                        RemoteVendor remoteLimited = new RemoteVendor((JSONObject) vendorObj);

                        // The name pattern is checked before any detail request, so non-matching
                        // vendors cost no extra call.
                        if (pattern != null && !pattern.matcher(remoteLimited.getName()).matches()) {
                            continue;
                        }

                        boolean valid = !remoteLimited.isInvalid();

                        if (valid && (withDetail || hasPublicApps)) {
                            RemoteVendor remoteVendor;

                            // A vendor whose detail lookup finds nothing is dropped from the list
                            // instead of failing the whole call.
                            try {
                                remoteVendor = getRemoteVendor(remoteLimited.getIdString(), true);
                            } catch (NotDefinedException nde) {
                                valid = false;
                                remoteVendor = remoteLimited;
                            }

                            // With hasPublicApps, each valid vendor costs another app-list
                            // request; only vendors with at least one app are kept.
                            if (valid && hasPublicApps) {
                                setAppList(remoteVendor, false, false, false, false);
                                valid = remoteVendor.getAppStatistics().getAppCount() > 0;
                            }

                            remoteLimited = remoteVendor;
                        }

                        if (valid) {
                            vendorList.add(remoteLimited);
                        }

                        // Checked after every item so the result never exceeds limit; the outer
                        // check stops paging. A limit of 0 or less makes no request and returns an
                        // empty list.
                        if (vendorList.size() >= limit) {
                            break;
                        }
                    }
                }

                if (vendorList.size() >= limit) {
                    break;
                }
            }
        }

        // Sorting happens after the limit is applied, so the limit keeps the first vendors in
        // server order, not the first in sorted order.
        Collections.sort(vendorList);
        return vendorList;
    }

    /**
     * Runs command against vendor list.
     * @param filter Filters the list to those that contains this filter (on vendor details).
     * @param own Boolean indicating whether to only include vendors of the current user.
     * @param limit Limit for number of vendors to return.
     * @param pattern Pattern to restrict vendors returned.
     * @return String with execution result.
     * @throws ClientException Exception from client.
     * @throws RemoteRestException Exception from remote.
     */
    public String runFromVendorList(String filter, boolean own, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        // Details are loaded for every vendor before the run, one request each.
        List<RemoteVendor> vendorList = getRemoteVendorList(true, false, filter, own, limit, pattern);

        RunTrackingHelper runTrackingHelper = new RunTrackingHelper(client, true);
        String json = runTrackingHelper.run(vendorList);

        return json;
    }
}
