/*
 * Looks up marketplace apps and their feedback over a REST service and turns them into CLI output
 * or JSON Patch updates. A single-app lookup tries a direct key request first and falls back to
 * scanning an app list by name or partial key, then can add detail data and the latest cloud,
 * server and data center versions. App lists come from one of three sources: vendor pages (with
 * archived apps on request), an advanced POST search or a brief search. Each source filters apps
 * by pattern and by selectApp, stops at a limit and renders CSV. Feedback is paged by offset until
 * the limit is hit or no next link is returned. Every request goes through a helper from the
 * client, which is set up with parameters, post data or a request type before each makeRequest
 * call.
 */
package com.galdalin.marketplace.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.cli.cli.objects.TrackingCounts;
import com.galdalin.marketplace.cli.Constants;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.JsonStructureObject;
import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.marketplace.cli.MarketplaceClient;
import com.galdalin.marketplace.cli.objects.FeedbackType;
import com.galdalin.marketplace.cli.objects.Hosting;
import com.galdalin.marketplace.cli.objects.RemoteApp;
import com.galdalin.marketplace.cli.objects.RemoteAppFeedback;
import com.galdalin.marketplace.cli.objects.RemoteAppPrivacyAndSecurity;
import com.galdalin.marketplace.cli.objects.RemoteVendor;
import com.galdalin.marketplace.cli.objects.RemoteVersion;
import com.galdalin.marketplace.cli.requesthelpers.SearchRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Depends on the client field set by the Helper constructor for output type, options, flags, the
 * output stream, request helpers and the vendor and version helpers.
 */
public class AppHelper extends Helper
{
    public AppHelper(MarketplaceClient client)
    {
        super(client);
    }

    /**
     * Renders a single app that is already loaded. JSON output serialises the whole object, and
     * any other output type uses the app's own formatter with the given date format. The text then
     * goes to standardFinishNew together with a status line naming the app.
     */
    public String getApp(RemoteApp app, DateFormatHelper dateFormatHelper)
            throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        StringBuilder buffer = new StringBuilder();

        if (client.getOutputType() == Constants.OUTPUT_TYPE.JSON) {
            buffer.append(client.getJsonForOutput(app));
        } else {
            app.appendFormattedOutput(buffer, dateFormatHelper);
        }

        String statusMessage = "Data for app " + CliUtils.quoteString(app.getName());

        return client.standardFinishNew(statusMessage, buffer);
    }

    /**
     * Always renders JSON, whatever the output type. The privacy and security data is fetched here
     * with its own request, so a missing record surfaces as the NotDefinedException raised by the
     * internal method.
     */
    public String getAppPrivacyAndSecurity(RemoteApp app)
            throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        StringBuilder buffer = new StringBuilder();

        buffer.append(client.getJsonForOutput(getAppPrivacyAndSecurityInternal(app)));

        String statusMessage = "Privacy and security data for app " + CliUtils.quoteString(app.getName());

        return client.standardFinishNew(statusMessage, buffer);
    }

    /**
     * Convenience form that raises a ClientException when the app cannot be found.
     */
    public RemoteApp getRemoteApp(String vendor, String app, boolean includeDetails)
            throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        return getRemoteApp(vendor, app, includeDetails, true);
    }

    /**
     * Resolves an app from a key, partial key or name. A direct key request is tried only when the
     * value has no space and either no vendor is given or the value contains a dot. For example,
     * app "v1.tool" with vendor "v1" tries the key first. App "Tool Box" always skips the key
     * request and goes to the list scan. On a miss with raiseException false, the method returns
     * null without fetching details.
     */
    public RemoteApp getRemoteApp(String vendor, String app, boolean includeDetails, boolean raiseException)
            throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        RemoteApp remoteApp = null;

        // If we have an appkey go get it otherwise try to match by app name or partial appkey
        if ((StringUtils.isBlank(vendor) || app.contains(".")) && !app.contains(" ")) {
            // Errors from the direct request propagate only when no vendor was given. With a
            // vendor, a failed key lookup returns null quietly so the vendor list scan below can
            // still match by name.
            remoteApp = getRemoteApp(app, raiseException && StringUtils.isBlank(vendor));
        }

        // If we didn't find it via the key then try getting it by name or partial key
        if (remoteApp == null) {
            // Falls back to a listing with private apps included, archived apps added when the
            // includeArchived flag is set, and no pattern, limit or detail fetch. A blank vendor
            // makes this a brief search with a null query.
            remoteApp = RemoteApp.findByNameOrPartialKey(
                    app,
                    getRemoteAppList(vendor, client.getFlag("includeArchived"),
                                     true, false, false));
        }

        if (remoteApp == null) {
            if (raiseException) {
                throw new Exceptions.ClientException("App " + CliUtils.quoteString(app) + " could not be found.");
            }
        } else if (includeDetails) {
            // Details and version data are added only after a match, so the list scan above stays
            // cheap.
            updateAppWithDetails(remoteApp);
        }

        return remoteApp;
    }

    /**
     * Fetches details only when the app lacks them, which makes repeated calls harmless. Version
     * completion is skipped for archived apps, which is why the vendor listing marks archived
     * entries before calling this method.
     */
    protected void updateAppWithDetails(RemoteApp remoteApp)
            throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        if (!remoteApp.includesDetails()) {
            remoteApp.addDetails(getAppDetails(remoteApp));
        }

        if (!remoteApp.isArchived()) {
            completeVersionInfo(remoteApp);
        }
    }

    /**
     * Builds a placeholder app that holds only the key and an empty name, so that getAppDetails
     * can form the /addons/{key} path. A not-found response becomes a ClientException, and other
     * REST errors are rethrown as they are. When raiseException is false, both cases yield null.
     */
    protected RemoteApp getRemoteApp(String appKey, boolean raiseException)
            throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        RemoteApp remoteApp = null;

        try {
            remoteApp = new RemoteApp(getAppDetails(new RemoteApp(appKey, "")));
        } catch (Exceptions.RemoteResourceNotFoundException e) {
            if (raiseException) {
                throw new Exceptions.ClientException("App " + CliUtils.quoteString(appKey) + " was not found on Marketplace.");
            }
        } catch (Exceptions.RemoteRestException e) {
            if (raiseException) {
                throw e;
            }
        }

        return remoteApp;
    }

    /**
     * Asks for the app record with withVersion=true. When the app carries a detail URL, that URL
     * is requested as given without the service prefix. Otherwise the key-based /addons path is
     * used. The legacy JSON response is returned so callers can merge it into a RemoteApp or build
     * a new one from it.
     */
    protected JSONObject getAppDetails(RemoteApp remoteApp)
            throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("withVersion", Boolean.toString(true));

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setNoRetry();
        requestHelper.setParameters(parameters);

        if (StringUtils.isBlank(remoteApp.getDetailUrl())) {
            requestHelper.makeRequest("/addons/" + remoteApp.getKey());
        } else {
            requestHelper.makeRequestNoService(remoteApp.getDetailUrl());
        }

        return requestHelper.getResponseJsonLegacy();
    }

    /**
     * Loads the privacy and security record for the app key. A not-found response is turned into a
     * NotDefinedException with an explanatory message, so callers see a clear reason rather than a
     * bare REST error.
     */
    protected RemoteAppPrivacyAndSecurity getAppPrivacyAndSecurityInternal(RemoteApp app)
            throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setNoRetry();

        try {
            requestHelper.makeRequest(
                    "/addons/" + app.getKey() + "/privacy-and-security");
        } catch (Exceptions.RemoteResourceNotFoundException e) {
            throw new Exceptions.NotDefinedException("Privacy and security information not found. This information is only available for cloud apps that have filled out the privacy and security information tab.");
        }

        return new RemoteAppPrivacyAndSecurity(requestHelper.getResponseJson());
    }

    /**
     * Fills in the latest version for each of the three hostings, each one only when it is still
     * null. Each block asks the version helper for the latest version of that hosting, then
     * fetches that version's details by key and merges them into the same object before storing
     * it. A hosting with no version leaves its field null, so a later call will query it again.
     */
    protected void completeVersionInfo(RemoteApp remoteApp)
            throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        // No version information available, so try to retrieve it
        if (remoteApp.getLatestCloudVersion() == null) {
            RemoteVersion remoteVersion =
                    client.getVersionHelper().getLatestVersion(
                            remoteApp,
                            Hosting.CLOUD.toString(),
                            false
                    );

            if (remoteVersion != null) {
                // The details are merged before the version is stored, so the app never holds a
                // version that is only partly filled.
                remoteVersion.update(client.getVersionHelper().getVersionDetails(
                        remoteApp,
                        remoteVersion.getKey()
                ));

                remoteApp.setLatestCloudVersion(remoteVersion);
            }
        }

        if (remoteApp.getLatestServerVersion() == null) {
            RemoteVersion remoteVersion =
                    client.getVersionHelper().getLatestVersion(
                            remoteApp,
                            Hosting.SERVER.toString(),
                            false
                    );

            if (remoteVersion != null) {
                remoteVersion.update(client.getVersionHelper().getVersionDetails(
                        remoteApp,
                        remoteVersion.getKey()
                ));

                remoteApp.setLatestServerVersion(remoteVersion);
            }
        }

        if (remoteApp.getLatestDataCenterVersion() == null) {
            RemoteVersion remoteVersion =
                    client.getVersionHelper().getLatestVersion(
                            remoteApp,
                            Hosting.DATACENTER.toString(),
                            false
                    );

            if (remoteVersion != null) {
                remoteVersion.update(client.getVersionHelper().getVersionDetails(
                        remoteApp,
                        remoteVersion.getKey()
                ));

                remoteApp.setLatestDataCenterVersion(remoteVersion);
            }
        }
    }

    /**
     * Builds a CSV report of apps. A formatParameter of 101 switches to key-and-name mode, which
     * skips the detail and filter work in the list builders and writes only two quoted columns.
     * Any other value is handed to RemoteApp for header and row layout. The status passed to
     * standardFinishNew counts the apps, and its boolean tells whether any were found.
     */
    public String getAppList(String vendor,
                             SearchRequestHelper.TYPE searchType,
                             String search,
                             String lastUpdated,
                             boolean includeArchived,
                             boolean includePrivate,
                             boolean excludePublic,
                             boolean sellsOnAtlassian,
                             int limit,
                             Pattern pattern,
                             int formatParameter,
                             boolean includeDetails,
                             DateFormatHelper dateFormatHelper)
            throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        // Key-and-name mode also forces includeDetails to false below. For example,
        // formatParameter 101 with includeDetails true fetches no details.
        boolean keyAndNameOnly =
                formatParameter == 101;

        List<RemoteApp> appList = getRemoteAppList(
                vendor,
                searchType,
                search,
                lastUpdated,
                includeArchived,
                includePrivate,
                excludePublic,
                sellsOnAtlassian,
                limit,
                pattern,
                keyAndNameOnly,
                !keyAndNameOnly && includeDetails
        );

        StringBuilder buffer = new StringBuilder();

        // The header is left out when appending to an existing file, so the earlier header is not
        // repeated.
        if (!client.isExistingFileWithAppend()) {
            RemoteApp.appendCsvHeader(buffer, formatParameter);
            buffer.append("\n");
        }

        for (RemoteApp remoteApp : appList) {
            // Writes the key followed by a comma and then the name, each in double quotes, which
            // gives a line such as "k","n".
            if (formatParameter == 101) {
                CliUtils.appendDoubleQuoteStringWithComma(buffer, remoteApp.getKey());
                CliUtils.appendDoubleQuoteString(buffer, remoteApp.getName());
            } else {
                remoteApp.appendCsv(buffer, formatParameter, dateFormatHelper);
            }

            buffer.append("\n");
        }

        String statusMessage = appList.size() + " apps in list";

        return client.standardFinishNew(statusMessage, appList.size() > 0, buffer);
    }

    /**
     * Unbounded listing with no search, date filter or pattern. Integer.MAX_VALUE as the limit
     * means paging stops only when the results run out.
     */
    protected List<RemoteApp> getRemoteAppList(String vendor,
                                               boolean includeArchived,
                                               boolean includePrivate,
                                               boolean excludePublic,
                                               boolean sellsOnAtlassian)
            throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        return getRemoteAppList(
                vendor,
                null,
                null,
                null,
                includeArchived,
                includePrivate,
                excludePublic,
                sellsOnAtlassian,
                Integer.MAX_VALUE,
                null,
                false,
                false
        );
    }


    /**
     * Chooses the source in a fixed order. A non-blank vendor always uses the vendor listing, and
     * the search arguments are then ignored. A non-null search type other than BRIEF uses the
     * advanced search. Anything else uses the brief search. The includeArchived, includePrivate
     * and excludePublic flags reach only the vendor path, because both search paths call selectApp
     * with false for the private flags.
     */
    protected List<RemoteApp> getRemoteAppList(String vendor,
                                               SearchRequestHelper.TYPE searchType,
                                               String search,
                                               String lastUpdated,
                                               boolean includeArchived,
                                               boolean includePrivate,
                                               boolean excludePublic,
                                               boolean sellsOnAtlassian,
                                               int limit,
                                               Pattern pattern,
                                               boolean keyAndNameOnly,
                                               boolean includeDetails)
            throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        if (StringUtils.isNotBlank(vendor)) {
            return getRemoteAppList(
                    client.getVendorHelper().getRemoteVendor(vendor, true),
                    lastUpdated,
                    includeArchived,
                    includePrivate,
                    excludePublic,
                    sellsOnAtlassian,
                    limit,
                    pattern,
                    keyAndNameOnly,
                    includeDetails);
        }

        if (searchType != null && !searchType.equals(SearchRequestHelper.TYPE.BRIEF)) {
            return getRemoteAppListFromSearchAdvanced(
                    searchType,
                    search,
                    lastUpdated,
                    sellsOnAtlassian,
                    limit,
                    pattern,
                    keyAndNameOnly,
                    includeDetails);
        }

        return getRemoteAppListFromSearchBrief(
                search,
                lastUpdated,
                sellsOnAtlassian,
                limit,
                pattern,
                keyAndNameOnly,
                includeDetails);
    }

    /**
     * Pages through the vendor's apps. Pass 0 reads /addons/vendor/{id}, and a second pass reads
     * /addons/archived/vendor/{id} only when includeArchived is set. Each pass walks offsets in
     * steps of MAX_REST_REQUEST_SIZE until the offset reaches the count the service reports. A
     * limit of zero or less returns an empty list without any request. The result is sorted by
     * RemoteApp's natural order.
     */
    protected List<RemoteApp> getRemoteAppList(RemoteVendor remoteVendor,
                                               String lastUpdatedMarker,
                                               boolean includeArchived,
                                               boolean includePrivate,
                                               boolean excludePublic,
                                               boolean sellsOnAtlassian,
                                               int limitMarker,
                                               Pattern pattern,
                                               boolean keyAndNameOnly,
                                               boolean includeDetails)
            throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        List<RemoteApp> appList = new ArrayList<>();

        Map<String, String> parameters = new HashMap<>();
        parameters.put("limit", Integer.toString(Constants.MAX_REST_REQUEST_SIZE));
        parameters.put("includePrivate", Boolean.toString(includePrivate));

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        int loopCount = includeArchived ? 2 : 1;
        boolean done;

        if (limitMarker > 0) {
            for (int iLoop = 0; iLoop < loopCount; iLoop++) {
                int currentOffset = 0;
                // Starting at Integer.MAX_VALUE ensures the first page is always requested, before
                // the real count is known.
                int totalResultCount = Integer.MAX_VALUE;
                boolean isArchived = (iLoop == 1);

                while (currentOffset < totalResultCount) {
                    parameters.put(
                            "offset",
                            Integer.toString(currentOffset));

                    // The offset is advanced before the request, so the loop test compares the
                    // next offset with the count. For example, if MAX_REST_REQUEST_SIZE were 50
                    // and the count 130, the pass would request offsets 0, 50 and 100 and then
                    // stop at 150.
                    currentOffset += Constants.MAX_REST_REQUEST_SIZE;

                    requestHelper.setParameters(parameters);
                    requestHelper.makeRequest(
                            "/addons" + (iLoop == 0 ? "" : "/archived")
                            + "/vendor/" + remoteVendor.getId());

                    // The count is read again from every page, so the bound follows the service's
                    // latest figure.
                    totalResultCount =
                            JsonUtils.getInteger(requestHelper.getResponseJsonLegacy(),
                                                 "count");
                    JSONObject json =
                            JsonUtils.getJson(requestHelper.getResponseJsonLegacy(),
                                              "_embedded");
                    List<JSONObject> apps =
                            JsonUtils.getJsonArray(json,
                                                   "addons");

                    for (JSONObject app : apps) {
                        RemoteApp remoteApp = new RemoteApp(app);
                        // The archived mark must be set before updateAppWithDetails runs, because
                        // that method skips version lookups for archived apps.
                        remoteApp.setArchived(isArchived);
                        // The done variable serves as the keep flag for this app. In key-and-name
                        // mode only the pattern applies: details and the date, private and payment
                        // filters are all skipped.
                        done = selectAppByPattern(remoteApp, pattern);

                        if (done && !keyAndNameOnly) {
                            // Details are loaded before selectApp, so its date and payment checks
                            // see the full record.
                            if (includeDetails) {
                                updateAppWithDetails(remoteApp);
                            }
                            done = selectApp(remoteApp,
                                             lastUpdatedMarker,
                                             includePrivate,
                                             excludePublic,
                                             sellsOnAtlassian);
                        }

                        if (done) {
                            appList.add(remoteApp);

                            // The same limit test appears at each nesting level so that reaching
                            // the limit leaves the app loop, the page loop and the pass loop.
                            if (appList.size() >= limitMarker) {
                                break;
                            }
                        }
                    }

                    if (appList.size() >= limitMarker) {
                        break;
                    }
                }

                if (appList.size() >= limitMarker) {
                    break;
                }
            }
        }

        Collections.sort(appList);

        return appList;
    }

    /**
     * Runs one brief search request with q set to the search text. There is no paging, so only the
     * apps in that single response are considered. An app is kept when it passes the pattern,
     * passes selectApp with the private flags off and has a key, either given directly or
     * recovered by selectApp2. A limit of zero or less returns an empty list without a request.
     * The kept apps are sorted before returning.
     */
    protected List<RemoteApp> getRemoteAppListFromSearchBrief(String search,
                                                              String lastUpdated,
                                                              boolean sellsOnAtlassian,
                                                              int limit,
                                                              Pattern pattern,
                                                              boolean keyAndNameOnly,
                                                              boolean includeDetails)
            throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        List<RemoteApp> appList = new ArrayList<>();

        Map<String, String> parameters = new HashMap<>();
        parameters.put("q", search);

        if (limit > 0) {
            DefaultRequestHelper requestHelper = client.getRequestHelper();
            requestHelper.setParameters(parameters);
            requestHelper.makeRequest("/addons/search/brief");

            List<JSONObject> apps =
                    JsonUtils.getJsonArray(requestHelper.getResponseJsonLegacy(),
                                           "addons");

            for (JSONObject app : apps) {
                boolean includeApp = false;
                RemoteApp remoteApp = new RemoteApp(app);

                // selectApp2 runs last because it may set the key from the link. Doing this after
                // the pattern and date checks avoids parsing links for apps that would be dropped
                // anyway.
                if (selectAppByPattern(remoteApp, pattern) &&
                    selectApp(remoteApp,
                              lastUpdated,
                              false,
                              false,
                              sellsOnAtlassian)
                ) {
                    // Secondary check for the subset of apps
                    if (selectApp2(remoteApp, app)) {
                        includeApp = true;
                    }
                }

                if (includeApp) {
                    if (!keyAndNameOnly) {
                        if (includeDetails) {
                            // Replaces the brief entry with one built from the full detail
                            // response and then completes its versions directly. This path does
                            // not check the archived state that updateAppWithDetails would check.
                            remoteApp = new RemoteApp(getAppDetails(remoteApp), true);
                            completeVersionInfo(remoteApp);
                        }
                    }

                    appList.add(remoteApp);
                }

                // The limit is tested after every entry, kept or not, but the list only grows on
                // kept entries, so the count still matches the kept apps.
                if (appList.size() >= limit) {
                    break;
                }
            }
        }

        Collections.sort(appList);

        return appList;
    }

    /**
     * A null pattern selects every app. Otherwise the whole name or the whole key must match,
     * because matches() is used rather than find(). For example, "tool.*" selects key "tool.x"
     * even when the name is "Helper".
     */
    protected boolean selectAppByPattern(RemoteApp remoteApp,
                                         Pattern pattern)
            throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        return (pattern == null ||
                pattern.matcher(remoteApp.getName()).matches() ||
                pattern.matcher(remoteApp.getKey()).matches());
    }

    /**
     * Applies the date, privacy and payment filters in turn, and a failed step skips the rest.
     * lastUpdated is compared with the app's last-modified string lexicographically, keeping the
     * app when it is equal or later. This works as a time filter only when both strings share one
     * fixed-width format ordered from the most significant part down. excludePublic keeps private
     * apps only.
     */
    protected boolean selectApp(RemoteApp remoteApp,
                                String lastUpdated,
                                boolean includePrivate,
                                boolean excludePublic,
                                boolean sellsOnAtlassian
    )
            throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        boolean keep = true;

        if (keep && StringUtils.isNotBlank(lastUpdated)) {
            keep = (remoteApp.getLastModified().compareTo(lastUpdated) >= 0);
        }

        keep = keep && (!excludePublic || remoteApp.isPrivate());

        if (keep) {
            // With the sellsOnAtlassian filter on and no payment model loaded, the app is enriched
            // in place with a detail request. That extra request runs only for apps that survived
            // the earlier checks.
            if (sellsOnAtlassian && StringUtils.isBlank(remoteApp.getPaymentModel())) {
                updateAppWithDetails(remoteApp);
            }

            keep = keep && (!sellsOnAtlassian || remoteApp.isAtlassianPaid());
        }

        return keep;
    }

    /**
     * Keeps an app that already has a key. Otherwise it tries to recover the key from the
     * _links.alternate.href value of the raw search entry and stores it on the app. An entry with
     * no key that can be recovered is dropped, and a note is printed in verbose mode.
     */
    protected boolean selectApp2(RemoteApp remoteApp, JSONObject app) {
        boolean includeApp = StringUtils.isNotBlank(remoteApp.getKey());

        if (!includeApp) {
            // See if we can parse the key from the app details link
            JSONObject jsonLinks =
                    JsonUtils.getJson(JsonUtils
                            .getString(app, "_links"));
            // _links is read as a string and parsed again, and the nested alternate.href value is
            // then read from the parsed object.
            String alternateLink =
                    JsonUtils.getString(jsonLinks,
                                        "alternate",
                                        "href");

            // Captures the path segment after "plugins/" up to the next slash. For example,
            // ".../plugins/k.one/overview" gives key "k.one", while a link ending in
            // "plugins/k.one" with no trailing slash does not match.
            Matcher matcher = Pattern.compile("plugins/([^/]+)/").matcher(alternateLink);
            includeApp = matcher.find();

            if (includeApp) {
                remoteApp.setKey(matcher.group(1));
            } else {
                if (client.getVerbose()) {
                    client.getOut().println("Unable to find app key for " +
                                            CliUtils.quoteString(remoteApp.getName()) +
                                            ". Ignore.");
                }
            }
        }

        return includeApp;
    }

    /**
     * Builds the filtered app list without detail fetches and in the normal mode, not key-and-name
     * mode, then hands it to RunTrackingHelper, whose result string is returned.
     */
    public String runFromAppList(String vendor, SearchRequestHelper.TYPE searchType, String search, String lastUpdated, boolean includeArchived, boolean includePrivate, boolean excludePublic, boolean sellsOnAtlassian, int limit, Pattern pattern)
            throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        List<RemoteApp> appList = getRemoteAppList(vendor, searchType, search, lastUpdated, includeArchived, includePrivate, excludePublic, sellsOnAtlassian, limit, pattern, false, false);

        return new RunTrackingHelper(client, true).run(appList);
    }

    /**
     * Takes the keys and names from the POST search in the order the search returns them, with no
     * sort. In key-and-name mode every search hit is kept, with no pattern, date or payment check.
     * Otherwise each key is loaded through getRemoteApp and then filtered. Collection stops once
     * the list reaches the limit.
     */
    protected List<RemoteApp> getRemoteAppListFromSearchAdvanced(SearchRequestHelper.TYPE searchType,
                                                                 String search,
                                                                 String lastUpdated,
                                                                 boolean sellsOnAtlassian,
                                                                 int limit,
                                                                 Pattern pattern,
                                                                 boolean keyAndNameOnly,
                                                                 boolean includeDetails)
            throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        List<RemoteApp> appList = new ArrayList<>();
        List<RemoteApp> appKeyList = getAppListFromSearch(searchType, search);

        for (RemoteApp appKey : appKeyList) {
            RemoteApp remoteApp = appKey;
            boolean includeApp;

            if (keyAndNameOnly) {
                includeApp = true;
            } else {
                // A null vendor sends this through the direct key request with exceptions enabled,
                // so a key that cannot be resolved aborts the whole listing.
                remoteApp = getRemoteApp(null, appKey.getKey(), includeDetails);
                includeApp = (selectAppByPattern(remoteApp, pattern) &&
                              selectApp(remoteApp,
                                        lastUpdated,
                                        false,
                                        false,
                                        sellsOnAtlassian));
            }

            if (includeApp) {
                if (!keyAndNameOnly && includeDetails) {
                    // Rebuilds the entry from a fresh detail response and fills in its latest
                    // versions, as the brief search does.
                    remoteApp = new RemoteApp(getAppDetails(remoteApp), true);
                    completeVersionInfo(remoteApp);
                }

                appList.add(remoteApp);

                if (appList.size() >= limit) {
                    break;
                }
            }
        }

        return appList;
    }

    /**
     * Pages a POST search 100 hits at a time, counting pages from 0. Each response holds a results
     * array, and each result carries nbHits and a hits array. Keys are deduplicated through a set
     * while the list keeps the order in which keys were first seen. The loop ends after a page in
     * which no result has any hits.
     */
    protected List<RemoteApp> getAppListFromSearch(SearchRequestHelper.TYPE searchType, String search)
            throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        List<RemoteApp> appList = new ArrayList<>();
        Set<String> scoreAppList = new HashSet<>();
        int totalHits = 0;
        int numberOfHits = 0;
        int increment = 100;

        SearchRequestHelper requestHelper = client.getSearchRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
        // The search parameters are built from the application option, the hosting option and
        // whether the search type is SALES.
        Map<String, String> parameters =
                requestHelper.getSearchParameters(getApplicationList(),
                                                  getHosting(),
                                                  searchType.equals(SearchRequestHelper.TYPE.SALES));
        parameters.put("query", search);
        parameters.put("hitsPerPage", Integer.toString(100));

        boolean done = false;
        int page = 0;

        while (!done) {
            parameters.put("page", Integer.toString(page));
            page++;

            JSONObject searchJson = requestHelper.constructSearchRequest(searchType, parameters);

            requestHelper.setPostData(searchJson);

            requestHelper.makeRequest("");

            JSONObject jsonObject = requestHelper.getResponseJsonLegacy();
            JSONArray searchResults = JsonUtils.getJsonArray(jsonObject, "results");
            // Stopping is assumed for each page, and any result with at least one hit clears the
            // flag so the next page is requested.
            done = true;     // assume

            for (Object result : searchResults) {
                if (!(result instanceof JSONObject)) {
                    continue;
                }

                if (numberOfHits == 0) {
                    // nbHits is taken from the first result seen and kept across pages, because it
                    // is read only while still zero.
                    numberOfHits = JsonUtils.getInteger((JSONObject)result, "nbHits");
                }

                // hits is read as a string and parsed into an array.
                JSONArray hits = JsonUtils.getJsonArray(JsonUtils.getString((JSONObject)result, "hits"));

                int size = hits.size();
                if (size > 0) {
                    done = false;
                    totalHits += size;

                    for (Object hit : hits) {
                        if (!(hit instanceof JSONObject)) {
                            continue;
                        }

                        String appKey = JsonUtils.getString((JSONObject)hit, "addonKey").trim();

                        // Duplicate keys across results or pages keep the first name seen. For
                        // example, key "k" found on page 0 and again on page 2 yields one entry.
                        if (!scoreAppList.contains(appKey)) {
                            String name = JsonUtils.getString((JSONObject)hit, "name").trim();

                            appList.add(new RemoteApp(appKey, name));
                            scoreAppList.add(appKey);
                        }
                    }
                }
            }
        }

        // Counts hits received, including duplicates, against the total the service reported. For
        // example, nbHits 1200 with 1000 hits received prints the notice, with the unique key
        // count as the number shown, unless the quiet flag is set.
        if (numberOfHits > totalHits && !client.getFlag("quiet")) {
            client.getOut().println(
                    "Search results were truncated to the top " + scoreAppList.size() + " entries. " +
                    "Add more search criteria to subset the results so all can be retrieved.");
        }

        return appList;
    }

    /**
     * Reports feedback for one app or for the whole vendor. The app is optional. When no vendor is
     * given, the vendor is taken from the resolved app, and the request goes through the vendor
     * reporting endpoint. The CSV header and status line follow the same rules as the app list.
     */
    public String getAppFeedbackList(String vendor,
                                     String app,
                                     Hosting hosting,
                                     FeedbackType feedbackType,
                                     int limit,
                                     Pattern pattern,
                                     DateFormatHelper dateFormatHelper)
            throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        RemoteApp remoteApp = StringUtils.isBlank(app) ? null : getRemoteApp(vendor, app, true);
        RemoteVendor remoteVendor = client.getVendorHelper().getRemoteVendor(StringUtils.isBlank(vendor) ? remoteApp.getVendor() : vendor, true);

        List<RemoteAppFeedback> feedbackList = getAppFeedbackList(
                remoteVendor,
                remoteApp,
                hosting,
                feedbackType,
                limit,
                pattern);
        StringBuilder buffer = new StringBuilder();

        if (!client.isExistingFileWithAppend()) {
            RemoteAppFeedback.appendCsvHeader(buffer);
            buffer.append("\n");
        }

        for (RemoteAppFeedback feedback : feedbackList) {
            feedback.appendCsv(buffer, dateFormatHelper);

            buffer.append("\n");
        }

        String statusMessage = feedbackList.size() + " app feedback entries in list";

        return client.standardFinishNew(statusMessage, feedbackList.size() > 0, buffer);
    }

    /**
     * Pages the vendor feedback report by offset, in steps of MAX_REST_REQUEST_SIZE, until the
     * limit is reached or the response has no _links.next. Optional app, hosting, type and reason
     * values narrow the request on the server. Type and pattern are checked again locally. A limit
     * of zero or less returns an empty list without a request.
     */
    protected List<RemoteAppFeedback> getAppFeedbackList(RemoteVendor remoteVendor,
                                                         RemoteApp remoteApp,
                                                         Hosting hosting,
                                                         FeedbackType feedbackType,
                                                         int limitMarker,
                                                         Pattern pattern)
            throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        List<RemoteAppFeedback> appFeedbackList = new ArrayList<>();

        if (limitMarker > 0) {
            boolean done;

            Map<String, String> parameters = new HashMap<>();
            parameters.put("limit", Integer.toString(Constants.MAX_REST_REQUEST_SIZE));
            // The includeAnonymous option sends an empty anonymous value rather than "true".
            // Without the option, "false" is sent.
            parameters.put("anonymous",
                           client.hasOption("includeAnonymous") ? "" : "false");

            if (client.hasOption("reason")) {
                parameters.put("reason", client.getOptionValue("reason"));
            }

            if (feedbackType != null) {
                parameters.put("type", feedbackType.name());
            }

            parameters.put("accept", "json");

            if (remoteApp != null) {
                parameters.put("addon", remoteApp.getKey());
            }

            if (hosting != null) {
                parameters.put("hosting", hosting.toString());
            }

            DefaultRequestHelper requestHelper = client.getRequestHelper();
            int currentOffset = 0;

            do {
                parameters.put("offset", Integer.toString(currentOffset));

                requestHelper.setParameters(parameters);
                requestHelper.makeRequest(
                        "/vendors" + "/" +
                        remoteVendor.getId() + "/reporting/feedback" + "/details");

                JSONArray feedbackList = JsonUtils.getJsonArray(requestHelper.getResponseJson(), "feedback");
                // A page with no feedback array adds nothing. The next-link test below then
                // decides whether paging goes on.
                if (feedbackList != null) {
                    for (Object appObject : feedbackList) {
                        if (appObject instanceof JSONObject) {
                            RemoteAppFeedback remoteAppFeedback = new RemoteAppFeedback(remoteVendor, remoteApp, (JSONObject)appObject);

                            // The pattern must match the whole feedback text. Entries whose type
                            // differs from the requested one are skipped even if the server
                            // returned them.
                            if (
                                    (feedbackType != null && !feedbackType.equals(remoteAppFeedback.getType())) ||
                                    (pattern != null && !pattern.matcher(remoteAppFeedback.getFeedback()).matches())
                                    ) {
                                continue;
                            }

                            appFeedbackList.add(remoteAppFeedback);

                            if (appFeedbackList.size() >= limitMarker) {
                                break;
                            }
                        }
                    }
                }

                // Paging stops on either condition. A full list ends it even when more pages
                // exist, because the inner break leaves the rest of that page unread.
                done = appFeedbackList.size() >= limitMarker ||
                       JsonUtils.getJson(requestHelper.getResponseJson(), "_links", "next") == null;

                currentOffset += Constants.MAX_REST_REQUEST_SIZE;
            } while (!done);
        }

        return appFeedbackList;
    }

    /**
     * Per-app variant that pages /addons/{key}/feedbacks. It differs from the vendor report in the
     * response key it reads, in sending includeAnonymous as an explicit true or false, and in
     * building entries without a vendor. Its paging and local filtering work the same way.
     */
    protected List<RemoteAppFeedback> getAppFeedbackList(RemoteApp remoteApp,
                                                         FeedbackType feedbackType,
                                                         int limitMarker,
                                                         Pattern pattern)
            throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        List<RemoteAppFeedback> appFeedbackList = new ArrayList<>();

        if (limitMarker > 0) {
            boolean done;

            Map<String, String> parameters = new HashMap<>();
            parameters.put("limit", Integer.toString(Constants.MAX_REST_REQUEST_SIZE));
            parameters.put("includeAnonymous",
                           client.hasOption("includeAnonymous") ? "true" : "false");

            if (client.hasOption("reason")) {
                parameters.put("reason", client.getOptionValue("reason"));
            }

            if (feedbackType != null) {
                parameters.put("type", feedbackType.name());
            }

            DefaultRequestHelper requestHelper = client.getRequestHelper();
            int currentOffset = 0;

            do {
                parameters.put("offset", Integer.toString(currentOffset));

                requestHelper.setParameters(parameters);
                requestHelper.makeRequest("/addons/" + remoteApp.getKey() + "/feedbacks");

                JSONArray feedbackList = JsonUtils.getJsonArray(requestHelper.getResponseJson(), "feedbacks");
                for (Object appObject : feedbackList) {
                    if (appObject instanceof JSONObject) {
                        RemoteAppFeedback remoteAppFeedback = new RemoteAppFeedback(null, remoteApp, (JSONObject)appObject);

                        if (
                                (feedbackType != null && !feedbackType.equals(remoteAppFeedback.getType())) ||
                                (pattern != null && !pattern.matcher(remoteAppFeedback.getFeedback()).matches())
                                ) {
                            continue;
                        }

                        appFeedbackList.add(remoteAppFeedback);

                        if (appFeedbackList.size() >= limitMarker) {
                            break;
                        }
                    }
                }

                done = appFeedbackList.size() >= limitMarker ||
                       JsonUtils.getJson(requestHelper.getResponseJson(), "_links", "next") == null;

                currentOffset += Constants.MAX_REST_REQUEST_SIZE;
            } while (!done);
        }

        return appFeedbackList;
    }

    protected List<SearchRequestHelper.APPLICATION> getApplicationList()
            throws Exceptions.ClientException
    {
        List<SearchRequestHelper.APPLICATION> applicationList;
        String applicationString = client.getString("application");

        if (StringUtils.isNotBlank(applicationString) && !applicationString.equalsIgnoreCase("@all")) {
            applicationList = new ArrayList<>();
            applicationList.add(SearchRequestHelper.APPLICATION.toApplication(applicationString));
        } else {
            applicationList = Arrays.asList(SearchRequestHelper.APPLICATION.values());
        }

        return applicationList;
    }

    protected String getHosting()
            throws Exceptions.ParameterClientException
    {
        String hosting = client.getString("hosting").toLowerCase();
        String hostingString = null;

        if (StringUtils.isNotBlank(hosting)) {
            switch (hosting) {
                case "datacenter":
                    hostingString = "dataCenter";
                    break;
                case "server":
                case "cloud":
                    hostingString = hosting;
                    break;
                case "@all":
                    break;
                default:
                    throw new Exceptions.ParameterClientException("Invalid option specified for hosting parameter.");
            }
        }

        return hostingString;
    }

    /**
     * Sends a JSON Patch to one target. A given version takes precedence, then the privacy and
     * security record when that option is set, and otherwise the app itself. The target sets the
     * URI, the entity whose JSON validates the paths and the message suffix, for example " for
     * version 1.2 for app "X".". Unknown fields abort before any request is sent. The return value
     * counts the operations sent.
     */
    public String updateFields(RemoteApp remoteApp,
                               RemoteVersion remoteVersion)
            throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        boolean isPrivacyAndSecurity = client.hasOption("privacyAndSecurity");
        AbstractEntity entityForTracking = remoteApp;
        String requestUri = "/addons/" + remoteApp.getKey();
        String messagePostfix = " for app " + CliUtils.quoteString(remoteApp.getName()) + ".";

        // First define what we are operating against
        if (remoteVersion != null) {
            entityForTracking = remoteVersion;
            requestUri += "/versions/build/" + remoteVersion.getVersionNumber();
            messagePostfix = " for version " + remoteVersion.getName() + messagePostfix;
        } else if (isPrivacyAndSecurity) {
            // The current record is loaded so that replace paths can be checked against it. If the
            // app has no such record, NotDefinedException stops the update here.
            entityForTracking = getAppPrivacyAndSecurityInternal(remoteApp);
            requestUri += "/privacy-and-security";
            messagePostfix = " for privacy and security " + messagePostfix;
        }

        TrackingCounts counts = new TrackingCounts();
        boolean isAdd = client.hasOption("add");
        JSONArray json = getFieldsAsPatchJson(counts, entityForTracking, isAdd);

        // Validation failures are reported all together, after every field has been checked and
        // printed.
        if (counts.hasBad()) {
            throw new Exceptions.ParameterClientException(
                    counts.getBadCount() + " fields not found" + messagePostfix);
        }

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        // PATCH with the JSON Patch content type must be set before the post data and the request,
        // because the helper carries this state into makeRequest.
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.PATCH);
        requestHelper.setContentType(DefaultRequestHelper.RequestContentType.JSON_PATCH);
        requestHelper.setPostData(json);
        requestHelper.makeRequest(requestUri);

        return json.size() + " fields updated" + messagePostfix;
    }

    // Helper method to build the field param into a JSON array
    public JSONArray getFieldsAsPatchJson(TrackingCounts counts,
                                          AbstractEntity entityForTracking,
                                          boolean isAdd)
            throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        // Add mode builds no structure object. The !isAdd test before verifyPath short-circuits,
        // so the null is never used.
        JsonStructureObject jsonStructureObject =
                isAdd ? null : new JsonStructureObject(entityForTracking.getJson());
        JSONArray json = new JSONArray();
        Map<String, String> fields = client.convertFieldParameters("", false);

        for (Map.Entry<String, String> entry : fields.entrySet()) {
            String field = entry.getKey();

            if (!field.startsWith("/")) {
                // Need this in order to check the json path.
                field = "/" + field;
            }

            // Validate the json being added before adding it to make sure we are not guessing.
            // When in replace mode the field must exist to continue.
            if (!isAdd && !jsonStructureObject.verifyPath(field)) {
                client.getOut().println("Field " + CliUtils.quoteString(field) + " not found.");
                counts.addBad();
                continue;
            }

            JSONObject fieldJson = new JSONObject();
            fieldJson.put("op",
                          isAdd ?
                          "add" :
                          "replace");
            fieldJson.put("path", field);

            // A value that parses as JSON is sent as that parsed object. Otherwise the raw string
            // is sent, so "Hi" gives {"op":"replace","path":"/summary","value":"Hi"}.
            Object value = JsonUtils.getJsonObjectOrNullAsObject(entry.getValue());
            if (value != null) {
                fieldJson.put("value", value);
            } else {
                fieldJson.put("value", entry.getValue());
            }

            json.add(fieldJson);
            counts.addGood();
        }

        return json;
    }
}
