/*
 * Exports a vendor's reporting data (licenses, transactions, feedback, license events or free
 * starter tier) by splitting the requested date span into chunks and making one export per chunk.
 * For request paths containing async, the export is posted, its task is polled every five seconds
 * until complete, and the result is downloaded from the task's URL. Other paths, or any path when
 * the legacy option is set, use a single request with the async segment removed. Chunk results are
 * joined as text with each later chunk's first line dropped. The caller then counts entries either
 * as JSON array elements or as CSV lines.
 */
package com.galdalin.marketplace.cli.helpers;

import com.galdalin.common.cli.Constants;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.marketplace.cli.MarketplaceClient;
import com.galdalin.marketplace.cli.Options;
import com.galdalin.marketplace.cli.objects.RemoteExportTask;
import com.galdalin.marketplace.cli.objects.RemoteMetric;
import com.galdalin.marketplace.cli.objects.RemoteVendor;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ExportHelper extends Helper {
    /**
     * Requested start dates earlier than these are raised to them. The later date applies when
     * data insights are requested.
     */
    private static String EARLIEST_START_DATE = "2008-01-01";
    private static String EARLIEST_START_DATE_WITH_DATA_INSIGHTS = "2018-07-01";

    /**
     * Pause in milliseconds between status polls of an async export task.
     */
    public static final int DELAY_MILLISECONDS = 5000;



    public enum EXPORT_TYPE {
        LICENSES, TRANSACTIONS, FEEDBACK, LICENSE_EVENTS, FREE_STARTER_TIER;

        public static String getListOfValues() {
            return "LICENSES, TRANSACTIONS, FEEDBACK, LICENSE_EVENTS, FREE_STARTER_TIER";
        }

        /**
         * Matching ignores case, so licenses maps to LICENSES. Unknown or null input becomes a
         * parameter error that lists the valid types.
         */
        public static EXPORT_TYPE to(String input) throws Exceptions.ParameterClientException {
            try {
                return valueOf(input.toUpperCase());
            } catch (Exception e) {
                throw new Exceptions.ParameterClientException("Invalid export type. Valid types are: " + getListOfValues() + ".");
            }
        }
    }

    public ExportHelper(MarketplaceClient marketplaceClient) {
        super(marketplaceClient);
    }

    public String exportData(String vendorNameOrId, EXPORT_TYPE exportType, Constants.OUTPUT_TYPE outputType, String remoteMetricTypeString, String appNameOrKey, String hosting, String text, String startDate, String endDate) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteVendor remoteVendor = client.getVendorHelper().getRemoteVendor(vendorNameOrId, true);
        RemoteMetric.TYPE remoteMetricType = StringUtils.isBlank(remoteMetricTypeString) ? null : RemoteMetric.TYPE.toType(remoteMetricTypeString);

        boolean isJson = outputType == Constants.OUTPUT_TYPE.JSON;

        // Integer.MAX_VALUE days means the whole span is always one range for these three types.
        // All other types take the chunkingDays option, or 365 when it is not given.
        int daysPer = exportType == EXPORT_TYPE.FEEDBACK || exportType == EXPORT_TYPE.LICENSE_EVENTS || exportType == EXPORT_TYPE.FREE_STARTER_TIER ? Integer.MAX_VALUE : CliUtils.getInteger(client.getOptionValue(Options.CHUNKING_DAYS), 365);
        boolean withDataInsights = false;

        // Build the parameters map for export.
        Map<String, String> parameters = new HashMap<>();


        if (StringUtils.isNotBlank(appNameOrKey)) {
            parameters.put("addon", client.getAppHelper().getRemoteApp(appNameOrKey, true).getKey());
        }

        if (StringUtils.isNotBlank(hosting))
            parameters.put("hosting", hosting);

        if (StringUtils.isNotBlank(text))
            parameters.put("text", text);

        if (exportType == EXPORT_TYPE.LICENSES) {
            withDataInsights = client.hasOption(Options.WITH_DATA_INSIGHTS);
            if (withDataInsights) {
                parameters.put("withDataInsights", "true");
                // License exports with data insights use 90-day chunks, and their start is clamped
                // to the later earliest date.
                daysPer = 90;
            }
        }

        if (exportType == EXPORT_TYPE.LICENSES || exportType == EXPORT_TYPE.FREE_STARTER_TIER) {
            boolean includeAtlassianLicenses = client.hasOption(Options.INCLUDE_ATLASSIAN_LICENSES);
            if (includeAtlassianLicenses) {
                parameters.put("includeAtlassianLicenses", "true");
            }
        }

        List<Pair<String, String>> dateRangeList = getDateRangeList(startDate, endDate, daysPer, withDataInsights);
        // Later chunks are joined by dropping their first line, which cannot merge JSON arrays.
        // JSON is therefore requested only when there is exactly one range, and csv is requested
        // otherwise.
        isJson = isJson && dateRangeList.size() == 1;
        parameters.put("accept", isJson ? "json" : "csv");
        String entries = exportData(remoteVendor, dateRangeList, parameters, getRequest(exportType, remoteMetricType));

        // Count the entries and pretty print JSON output
        Integer entryCount = null;

        if (isJson) {
            JSONArray jsonArray = JsonUtils.getJsonArray(entries);
            if (jsonArray != null) {
                entryCount = jsonArray.size();

                if (client.doPretty())
                    entries = JsonUtils.prettyPrint(jsonArray);
            }
        } else {
            // The CSV entry count is the counted lines minus two. The per-chunk count is printed
            // only in verbose mode when chunking is in effect.
            entryCount = CliUtils.countLines(entries) - 2;
            if (daysPer < Integer.MAX_VALUE && client.getVerbose())
                client.getOut().println("Chunk entry count: " + entryCount);
        }

        String message = entryCount == null ? "Exported data" : "Exported " + entryCount + " entries";
        return client.standardFinishNew(message, entries);
    }

    /**
     * The same parameters map is reused, and its startDate and endDate are overwritten for each
     * range. The first chunk is kept whole. A later chunk that counts more than one line adds
     * everything after its first line. Example: chunks H a b and H c, one value per line, join to
     * H a b c plus a final newline.
     */
    protected String exportData(RemoteVendor remoteVendor, List<Pair<String, String>> dateRangeList, Map<String, String> parameters, String request) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        StringBuilder sb = new StringBuilder();

        for (Pair<String, String> dateRange : dateRangeList) {
            parameters.put("startDate", dateRange.getLeft());
            parameters.put("endDate", dateRange.getRight());

            // Async paths take the post, poll and download route unless the legacy option is
            // present.
            String entries = request.contains("async") && !client.hasOption("legacy") ?  exportData(remoteVendor, parameters, request) : exportDataLegacy(remoteVendor, parameters, request);
            entries = entries.trim();

            if (sb.length() == 0)
                sb.append(entries);
            else {
                if (CliUtils.countLines(entries) > 1)
                    sb.append("\n").append(StringUtils.substringAfter(entries, "\n"));
            }
        }

        sb.append("\n");

        return sb.toString();
    }

    protected List<Pair<String, String>> getDateRangeList(String startDateString, String endDateString, int daysPer, boolean withDataInsights) throws Exceptions.ClientException {
        String earliestStartDate = withDataInsights ? EARLIEST_START_DATE_WITH_DATA_INSIGHTS : EARLIEST_START_DATE;


        String startDate = StringUtils.isBlank(startDateString) ? null : client.getDateFormatHelper().getStringAsJsonShortDate(startDateString, null);
        // Short dates are in year-month-day form, so comparing them as strings orders them by
        // date. A missing or earlier start is raised to the earliest date, and a notice is
        // printed.
        if (startDate == null || startDate.compareTo(earliestStartDate) < 0) {
            startDate = earliestStartDate;
            client.getOut().println("Export will start from " + earliestStartDate + ". That is the earliest available start date" + (withDataInsights ? " with data insights." : "."));
        }

        String endDate = StringUtils.isBlank(endDateString) ? null : client.getDateFormatHelper().getStringAsJsonShortDate(endDateString, null);
        // A missing end date is allowed; it becomes today when the ranges are built.
        if (endDate != null && endDate.compareTo(startDate) < 0)
            throw new Exceptions.ParameterClientException("End date must not be less than start date of " + startDate + ".");

        return getDateRangeList2(startDate, endDate, daysPer);
    }


    /**
     * Cuts the span into ranges that each end daysPer days after their start, with the next range
     * starting one day later. Example: 2024-01-01 to 2024-03-01 with 30 days is 60 days apart,
     * giving 2024-01-01 to 2024-01-31 and then 2024-02-01 to 2024-03-01. A span no longer than
     * daysPer, including a span of zero days, gives one range.
     */
    protected List<Pair<String, String>> getDateRangeList2(String startDate, String endDate, int daysPer) throws Exceptions.ParameterClientException {
        List<Pair<String, String>> dateRangeList = new ArrayList<Pair<String, String>>();

        LocalDate newStartDate = LocalDate.parse(startDate);
        LocalDate newEndDate = endDate == null ? LocalDate.now() : LocalDate.parse(endDate);

        long daysBetween = 0;
        while (true) {
            daysBetween = ChronoUnit.DAYS.between(newStartDate, newEndDate);
            if (daysBetween <= daysPer)
                break;

            LocalDate tempEndDate = newStartDate.plusDays(daysPer);
            dateRangeList.add(new ImmutablePair<String, String>(newStartDate.toString(), tempEndDate.toString()));
            newStartDate = newStartDate.plusDays(daysPer + 1);
        }

        dateRangeList.add(new ImmutablePair<String, String>(newStartDate.toString(), newEndDate.toString()));

        return dateRangeList;
    }

     protected String exportDataLegacy(RemoteVendor remoteVendor, Map<String, String> parameters, String request) throws Exceptions.ClientException, Exceptions.RemoteRestException {
         DefaultRequestHelper requestHelper = client.getRequestHelper();
         requestHelper.setNoRetry();
         requestHelper.setParameters(parameters);
         // Removing the async segment lets the same request string address the direct export
         // endpoint.
         requestHelper.makeRequest("/vendors/" + remoteVendor.getIdString() + "/reporting/" + request.replace("/async", ""));

         return  requestHelper.getResponseData();
     }


    protected String exportData(RemoteVendor remoteVendor, Map<String, String> parameters, String request) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // The task JSON from the post is wrapped and polled until complete, and then the task's
        // download URL is requested directly for the export data.
        JSONObject json = exportDataAsync(remoteVendor, parameters, request);
        RemoteExportTask remoteExportTask = new RemoteExportTask(json);
        remoteExportTask = waitForTask(remoteExportTask, parameters.get("startDate"), parameters.get("endDate"));

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setNoRetry();
        requestHelper.makeRequestNoService(remoteExportTask.getDownloadUrl());
        return requestHelper.getResponseData();
    }

    public RemoteExportTask getTask(RemoteExportTask remoteExportTask) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setNoRetry();
        requestHelper.makeRequestNoService(remoteExportTask.getStatusUrl());
        remoteExportTask = new RemoteExportTask(requestHelper.getResponseJson());

        if (client.getDebug())
            remoteExportTask.debug(client.getOut());

        return remoteExportTask;
    }

    /**
     * Completion is checked before the timeout, so a finished task never times out. The
     * connectionTimeout option is compared with elapsed milliseconds, and a missing or
     * non-positive value means no limit. Progress dots are printed unless quiet is set.
     */
    public RemoteExportTask waitForTask(RemoteExportTask remoteExportTask, String startDate, String endDate) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        boolean quiet = client.getFlag("quiet");
        long start = System.currentTimeMillis();
        Integer delay = client.getIntegerOrNull("connectionTimeout");
        if (delay == null || delay <= 0)
            delay = Integer.MAX_VALUE;

        int i = 0;

        long duration;
        while (true) {
            duration = System.currentTimeMillis() - start;

            if (remoteExportTask.isComplete())
                break;

            if (duration >= delay)
                throw new Exceptions.TimeoutClientException("Timeout waiting for export task to complete.");

            if (!quiet) {
                if (i == 0)
                    client.getOut().print("\nWaiting for export task " + remoteExportTask.getId() + " for date range " + startDate + " - " + endDate + " to complete");

                i++;
                client.getOut().print(" . ");
            }

            CliUtils.sleep(DELAY_MILLISECONDS);

            remoteExportTask = getTask(remoteExportTask);
        }

        // i counts printed dots, so nothing is printed when the task was already complete or
        // output is quiet.
        if (i > 0)
            client.getOut().println(" Completed in " + Math.round(duration / 1000) + " seconds.");

        return remoteExportTask;
    }

    protected JSONObject exportDataAsync(RemoteVendor remoteVendor, Map<String, String> parameters, String request) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Requires a POST method.
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setNoRetry();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
        requestHelper.setParameters(parameters);
        requestHelper.makeRequest("/vendors/" + remoteVendor.getIdString() + "/reporting/" + request);

        return requestHelper.getResponseJson();
    }

    /**
     * Only the license and transaction paths contain async and take the polling route. Free
     * starter tier, feedback and license events are fetched directly. License events need a metric
     * type, whose REST value is placed in the path.
     */
    protected String getRequest(EXPORT_TYPE exportType, RemoteMetric.TYPE remoteMetricType) throws Exceptions.ParameterClientException {
        switch (exportType) {
            case LICENSES:         return "licenses/async/export";
            case TRANSACTIONS:     return "sales/transactions/async/export";
            case FREE_STARTER_TIER: return "sales/freeStarterTier/export";
            case FEEDBACK:         return "feedback/details/export";
            case LICENSE_EVENTS:   {
                if (remoteMetricType == null)
                    throw new Exceptions.ParameterClientException("Type parameter is required for export type LICENSE_EVENTS. Valid metric types are: " + RemoteMetric.TYPE.getListOfValues() + ".");

                return "sales/metrics/" + remoteMetricType.getRestValue() + "/details/export";
            }
            default:               return "";
        }
    }
}
