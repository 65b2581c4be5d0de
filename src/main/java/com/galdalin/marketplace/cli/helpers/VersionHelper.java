package com.galdalin.marketplace.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.marketplace.cli.Constants;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.NotDefinedException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.marketplace.cli.MarketplaceClient;
import com.galdalin.marketplace.cli.entities.NameKeyEntity;
import com.galdalin.marketplace.cli.objects.Compatibility;
import com.galdalin.marketplace.cli.objects.Hosting;
import com.galdalin.marketplace.cli.objects.RemoteApp;
import com.galdalin.marketplace.cli.objects.RemoteAsset;
import com.galdalin.marketplace.cli.objects.RemoteVendor;
import com.galdalin.marketplace.cli.objects.RemoteVersion;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Helper for version entity.
 */
@SuppressWarnings("unchecked")
public class VersionHelper extends Helper {

    /**
     * Constructor.
     * @param client Marketplace client.
     */
    public VersionHelper(MarketplaceClient client) {
        super(client);
    }

    /**
     * Adds a version.
     * @param vendorIdentifier Identifies the vendor to use for the app.
     * @param appIdentifier Identifies the app to use.
     * @param versionName Name of the version; should be an integer (e.g., 1234).
     * @param hosting Hosting to add version for.
     * @param artifactGuid GUID for the artifact download asset (for installable).
     * @param versionLabel The label for the version.
     * @return String with version details; otherwise, null.
     * @throws ClientException Exception from client.
     * @throws RemoteRestException Exception from remote.
     */
    public String addVersion(String vendorIdentifier, String appIdentifier, String versionName, Hosting hosting, String artifactGuid,
            String versionLabel) throws ClientException, RemoteRestException {
        int versionNumber = CliUtils.getInteger(versionName, 0);

        if (versionNumber <= 0) {
            throw new ClientException("Version must be a positive integer.");
        }

        RemoteApp remoteApp = client.getAppHelper().getRemoteApp(vendorIdentifier, appIdentifier, true);
        // The new version copies its data from the latest version for the requested hosting,
        // private versions included; if there is none, NotDefinedException is thrown before
        // anything is posted.
        RemoteVersion remoteVersion = getLatestVersion(remoteApp, hosting, true, false);

        boolean addingForInstallable = hosting != null;

        remoteVersion = addVersion(remoteApp, remoteVersion, versionNumber, artifactGuid, versionLabel, addingForInstallable);
        remoteVersion.setReplacementVariables(client.getReplaceMap());

        return "Version " + remoteVersion.getName() + " added with version number " + remoteVersion.getVersionNumber() +
                (hosting == null ? "" : " for " + hosting.toString()) + ".";
    }

    /**
     * Adds a version.
     * @param remoteApp The app add version to.
     * @param parentVersion The parent version (to base the new version off of).
     * @param versionNumber The version number for the new version.
     * @param artifactGuidUrlOrLast GUID of the download asset, URL to use for the version, or "@last" for parent version.
     * @param versionLabel The label for the version.
     * @param addingForInstallable Boolean indicating whether adding for an installable.
     * @return RemoteVersion with version details; otherwise, null.
     * @throws ClientException Exception from client.
     * @throws RemoteRestException Exception from remote.
     */
    public RemoteVersion addVersion(RemoteApp remoteApp, RemoteVersion parentVersion, int versionNumber, String artifactGuidUrlOrLast,
            String versionLabel, boolean addingForInstallable) throws ClientException, RemoteRestException {
        String resource = "/addons/" + remoteApp.getKey() + "/versions";

        // The request body starts from the parent's JSON. Each field set below overrides the value
        // copied from the parent.
        JSONObject dataJson = parentVersion.getJson();
        dataJson.put("key", remoteApp.getKey());

        if (StringUtils.isNotBlank(versionLabel)) {
            dataJson.put("name", versionLabel);
        } else {
            // With no label, the parent's name is dropped so the posted version does not carry it
            // over.
            dataJson.remove("name");
        }

        dataJson.put("buildNumber", versionNumber);
        // Status, release flags and build number are always set from here, so the new version
        // starts private, not beta and supported, whatever the parent had.
        dataJson.put("status", "private");

        JSONObject releaseJson = new JSONObject();
        dataJson.put("release", releaseJson);
        releaseJson.put("beta", false);
        releaseJson.put("supported", true);

        String[] textFieldArray = {"releaseNotes", "releaseSummary", "moreDetails"};
        List<String> textFieldList = Arrays.asList(textFieldArray);
        JSONObject textJson = JsonUtils.getJson(dataJson, "text");

        // Field parameters are applied after the fixed fields, so they can override status or
        // release. The three text fields go into the nested "text" object. Values that parse as
        // JSON are stored as objects; everything else is stored as a string.
        Map<String, String> parametersConverted = client.convertFieldParameters("", false);
        for (Map.Entry<String, String> param : parametersConverted.entrySet()) {
            if (textFieldList.contains(param.getKey())) {
                textJson.put(param.getKey(), param.getValue());
            } else if (JsonUtils.isJson(param.getValue())) {
                dataJson.put(param.getKey(), JsonUtils.getJsonOrNull(param.getValue()));
            } else {
                dataJson.put(param.getKey(), param.getValue());
            }
        }

        JSONObject linksJson = JsonUtils.getJson(dataJson, "_links");

        if (addingForInstallable) {
            // For an installable, the artifact link is built from the GUID or URL; vendor links
            // are left as copied.
            JSONObject artifactJson = JsonUtils.getElementJson("href", RemoteAsset.getArtifactUrlForAdd(artifactGuidUrlOrLast));
            linksJson.put("artifact", artifactJson);
        } else {
            // Without an installable, the artifact link is cleared and the target URL goes into
            // vendorLinks instead.
            linksJson.put("artifact", null);
            boolean setBinary = client.hasOption("binary");
            String url = artifactGuidUrlOrLast;

            // "@last" reuses the parent's learn-more URL. If that is blank, the parent's artifact
            // URL is used and forced into the binary slot.
            if ("@last".equals(artifactGuidUrlOrLast)) {
                url = parentVersion.getLearnMoreUrl();

                if (StringUtils.isBlank(url)) {
                    url = parentVersion.getArtifactUrl();
                    setBinary = true;
                }
            }

            JSONObject vendorLinksJson = JsonUtils.getJson(dataJson, "vendorLinks");
            // Exactly one of binary and learnMore holds the URL; the other is set to null so a
            // value copied from the parent does not remain.
            vendorLinksJson.put(setBinary ? "binary" : "learnMore", url);
            vendorLinksJson.put(setBinary ? "learnMore" : "binary", null);
            dataJson.put("vendorLinks", vendorLinksJson);
        }

        // Links and embedded data copied from the parent are nulled before posting.
        linksJson.put("edit", null);
        linksJson.put("approval", null);
        linksJson.put("self", null);
        linksJson.put("transition", null);
        dataJson.put("_embedded", null);

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
        requestHelper.setPostData(dataJson);
        requestHelper.makeRequest(resource);

        // The version is read back by the build number just posted, so the returned data comes
        // from the remote after the add.
        return getVersionById(remoteApp, versionNumber);
    }

    /**
     * Handles compatibility creation for parent data.
     * @param parentVersionJson The parent version data.
     * @param status The status for the new version.
     */
    protected void handleCompatibilities(JSONObject parentVersionJson, String status) {
        // Any status other than "public" leaves the parent data unchanged.
        if (status.equals("public")) {
            JSONArray compatibilityJsonArray = new JSONArray();
            parentVersionJson.put("compatibilities", compatibilityJsonArray);

            List<Compatibility> compatibilityList = RemoteVersion.getCompatibilityList(parentVersionJson);
            for (Compatibility compatibility : compatibilityList) {
                compatibility.setMinVersion(compatibility.getMaxVersion());
                compatibilityJsonArray.add(compatibility.getJson());
            }
        }
    }

    /**
     * Hook for handling highlights of parent data; does nothing here.
     * @param embeddedJson The parent embedded data.
     */
    protected void handleHighlights(JSONObject embeddedJson) {
    }

    /**
     * Gets information about a version.
     * @param remoteApp The app.
     * @param inputVersion The version (or keyword).
     * @param hosting The hosting.
     * @param includePrivate Boolean to indicate whether private versions should be considered (when getting latest).
     * @param excludePublic Boolean to indicate whether public versions should be excluded.
     * @param outputType Integer code for output format.
     * @param dateFormatHelper Date formatter.
     * @return String with version information; otherwise, null.
     * @throws ClientException Exception from client.
     * @throws RemoteRestException Exception from remote.
     */
    public String getVersion(RemoteApp remoteApp, String inputVersion, Hosting hosting, boolean includePrivate, boolean excludePublic,
            int outputType, DateFormatHelper dateFormatHelper) throws ClientException, RemoteRestException {
        RemoteVersion remoteVersion = getRemoteVersion(remoteApp, inputVersion, hosting, includePrivate, excludePublic);
        remoteVersion.setReplacementVariables(client.getReplaceMap());

        StringBuilder sb = new StringBuilder();

        // JSON output mode bypasses the formatted text and serializes the version instead.
        if (client.getOutputType() == Constants.OUTPUT_TYPE.JSON) {
            sb.append(client.getJsonForOutput(remoteVersion));
        } else {
            remoteVersion.appendFormattedOutput(sb, outputType, dateFormatHelper, "");
        }

        String message = "Data for version '" + remoteVersion.getName() + "'";
        return client.standardFinishNew(message, sb);
    }

    /**
     * Gets remote version.
     * @param remoteApp The app.
     * @param inputVersion The version (or keyword).
     * @param hosting The hosting (to get latest match for).
     * @param includePrivate Boolean to indicate whether private versions should be considered (when getting latest).
     * @param excludePublic Boolean to indicate whether public versions should be excluded.
     * @return RemoteVersion with the version.
     * @throws ClientException Exception from client.
     * @throws RemoteRestException Exception from remote.
     */
    public RemoteVersion getRemoteVersion(RemoteApp remoteApp, String inputVersion, Hosting hosting, boolean includePrivate,
            boolean excludePublic) throws ClientException, RemoteRestException {
        RemoteVersion remoteVersion;

        // A blank input or "@latest" (any case) selects the latest version; anything else is
        // treated as an exact name or key.
        if (StringUtils.isBlank(inputVersion) || "@latest".equalsIgnoreCase(inputVersion)) {
            remoteVersion = getLatestVersion(remoteApp, hosting, includePrivate, excludePublic);
        } else {
            String hostingText = hosting == null ? "@all" : hosting.toString();
            // Pattern.LITERAL together with matches() means the input must equal the whole name or
            // key; regex characters in it have no special meaning. A null hosting searches all
            // hostings, private versions included, with details loaded.
            List<RemoteVersion> versionList = getRemoteVersionList(remoteApp, hostingText, true, false,
                    true, Integer.MAX_VALUE, Pattern.compile(inputVersion, Pattern.LITERAL));
            remoteVersion = (RemoteVersion) NameKeyEntity.findByNameOrKey(inputVersion, versionList);

            if (remoteVersion == null) {
                throw new ClientException("Version " + CliUtils.quoteString(inputVersion) + " could not be found.");
            }
        }

        return remoteVersion;
    }

    /**
     * Gets latest version.
     * @param remoteApp The remote app being searched.
     * @param hosting The hosting to consider (will search for latest where match for this hosting also available). Can be null.
     * @param includePrivate Boolean to indicate whether private versions should be considered (when getting latest).
     * @param excludePublic Boolean to indicate whether public versions should be excluded.
     * @return RemoteVersion instance; an exception is thrown if not found.
     * @throws ClientException Exception from client.
     * @throws RemoteRestException Exception from remote.
     */
    public RemoteVersion getLatestVersion(RemoteApp remoteApp, Hosting hosting, boolean includePrivate, boolean excludePublic)
            throws ClientException, RemoteRestException {
        String hostingText = hosting == null ? "" : hosting.toString();
        // With a hosting, only the first version the server returns for that hosting is fetched
        // and checked. Without one, every version is fetched and the first match wins.
        int limit = hosting == null ? Integer.MAX_VALUE : 1;
        List<RemoteVersion> versionList = getRemoteVersionList(remoteApp, hostingText, includePrivate, excludePublic, false, limit, null);
        RemoteVersion latestVersion = null;

        // The first match in server order is taken as latest, so this depends on the order the
        // versions endpoint returns.
        for (RemoteVersion version : versionList) {
            if (version.isMatchForVersion(hosting)) {
                latestVersion = version;
                break;
            }
        }

        if (latestVersion == null) {
            // Without a hosting, the first listed version is the fallback when none matches. With
            // a hosting, or with no versions at all, NotDefinedException is thrown.
            if (versionList.size() == 0 || hosting != null) {
                throw new NotDefinedException("Unable to find latest version" + (hosting == null ? "." : " with " + hosting + " hosting."));
            }

            latestVersion = versionList.get(0);
        }

        // One extra request loads the full details of the chosen version only.
        latestVersion.update(getVersionDetails(remoteApp, latestVersion.getKey()));
        return latestVersion;
    }

    /**
     * Gets latest compatible version.
     * @param remoteApp The remote app being searched.
     * @param application The application to find compatible version for.
     * @param applicationVersion The version of the application to find compatible version for.
     * @param hosting The hosting to get latest version for.
     * @return RemoteVersion instance with latest compatible version, or null if not found.
     * @throws ClientException Exception from client.
     * @throws RemoteRestException Exception from remote.
     */
    public RemoteVersion getLatestCompatibleVersion(RemoteApp remoteApp, String application, String applicationVersion,
            Hosting hosting) throws ClientException, RemoteRestException {
        // hosting must not be null here. Details are loaded for each version in turn until a
        // compatible one is found, so the cost grows with the number of versions checked.
        List<RemoteVersion> versionList = getRemoteVersionList(remoteApp, hosting.toString(), false, false, false,
                Integer.MAX_VALUE, null);
        RemoteVersion latestVersion = null;
        int count = 0;

        while (count < 2) {
            for (RemoteVersion version : versionList) {
                version.update(getVersionDetails(remoteApp, version.getKey()));

                if (version.isCompatible(application, applicationVersion)) {
                    latestVersion = version;
                    break;
                }
            }

            // If no Data Center version is compatible, the search is repeated over Server
            // versions. Any other hosting stops after one pass and returns null when nothing
            // matches.
            if (latestVersion != null || hosting != Hosting.DATACENTER) {
                break;
            }

            versionList = getRemoteVersionList(remoteApp, Hosting.SERVER.toString(), false, false, false, Integer.MAX_VALUE, null);
            ++count;
        }

        return latestVersion;
    }

    /**
     * Gets version by ID.
     * @param remoteApp The remote app containing version.
     * @param versionId The version ID to search for.
     * @return RemoteVersion for the version; otherwise, null.
     * @throws ClientException Exception from client.
     * @throws RemoteRestException Exception from remote.
     */
    protected RemoteVersion getVersionById(RemoteApp remoteApp, long versionId) throws ClientException, RemoteRestException {
        JSONObject detailJson = getVersionDetails(remoteApp, Long.toString(versionId));
        return new RemoteVersion(remoteApp, detailJson);
    }

    /**
     * Gets version details form remote.
     * @param remoteApp The remote app containing the version.
     * @param searchValue Value to search for (e.g., version number or key).
     * @return JSONObject for the version details.
     * @throws ClientException Exception from client.
     * @throws RemoteRestException Exception from remote.
     */
    protected JSONObject getVersionDetails(RemoteApp remoteApp, String searchValue) throws ClientException, RemoteRestException {
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        // searchValue is placed in the build path as given, so callers pass either a version key
        // or a build number.
        requestHelper.makeRequest("/addons/" + remoteApp.getKey() + "/versions/build/" + searchValue);
        return requestHelper.getResponseJsonLegacy();
    }

    /**
     * Gets remote version (for latest).
     * @param remoteApp The remote app.
     * @param hosting The hosting (to get latest for).
     * @param exceptionOnNotFound Determines if exception should be thrown if not found.
     * @return RemoteVersion instance with the version; otherwise, null.
     * @throws ClientException Exception from client.
     * @throws RemoteRestException Exception from remote.
     */
    public RemoteVersion getLatestVersion(RemoteApp remoteApp, String hosting, boolean exceptionOnNotFound) throws ClientException, RemoteRestException {
        Map<String, String> parameters = new HashMap<>();

        // A blank hosting or "@all" sends no parameters, so the server's default paging applies. A
        // specific hosting asks for just one entry.
        if (StringUtils.isNotBlank(hosting) && !"@all".equalsIgnoreCase(hosting)) {
            parameters.put("hosting", Hosting.toRequired(hosting).toString());
            parameters.put("limit", Integer.toString(1));
        }

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setParameters(parameters);
        requestHelper.makeRequest("/addons/" + remoteApp.getKey() + "/versions");
        JSONObject versionJson = requestHelper.getResponseJsonLegacy();
        int count = JsonUtils.getInteger(versionJson, "count");
        JSONArray versionsJsonArray;
        JSONObject remoteVersionJson = null;

        // Only the first entry is used. A zero count, an empty array or a non-object entry gives
        // null.
        if (count > 0) {
            versionsJsonArray = JsonUtils.getJsonArray(JsonUtils.getString(versionJson, "_embedded", "versions"));

            if (versionsJsonArray != null && versionsJsonArray.size() > 0 && versionsJsonArray.get(0) instanceof JSONObject) {
                remoteVersionJson = (JSONObject) versionsJsonArray.get(0);
            }
        }

        return remoteVersionJson == null ? null : new RemoteVersion(remoteApp, remoteVersionJson);
    }

    /**
     * Gets list of versions.
     * @param vendorIdentifier Identifies the vendor.
     * @param appIdentifier Identifies the app to use.
     * @param lastUpdated Last updated value used when selecting the vendor's apps.
     * @param hosting Hosting to use for filtering results (can be blank or @all).
     * @param includePrivate Boolean indicating whether private apps should be included.
     * @param excludePublic Boolean indicating whether public apps should be excluded.
     * @param onlyAtlassianPaid Boolean indicating whether to filter on Atlassian paid apps.
     * @param limit Limit for number of versions to return.
     * @param pattern Pattern to restrict versions returned.
     * @param dateFormatHelper Date formatter.
     * @return String with versions list (CSV format); otherwise, null.
     * @throws ClientException Exception from client.
     * @throws RemoteRestException Exception from remote.
     */
    public String getVersionList(String vendorIdentifier, String appIdentifier, String lastUpdated, String hosting, boolean includePrivate,
            boolean excludePublic, boolean onlyAtlassianPaid, int limit, Pattern pattern, DateFormatHelper dateFormatHelper)
            throws ClientException, RemoteRestException {
        List<RemoteVersion> versionList = getRemoteVersionList(vendorIdentifier, appIdentifier, lastUpdated, hosting, includePrivate,
                excludePublic, onlyAtlassianPaid, true, limit, pattern);

        StringBuilder sb = new StringBuilder();

        // The header is omitted when appending to an existing file so it appears only once.
        if (!client.isExistingFileWithAppend()) {
            RemoteVersion.appendCsvHeader(sb);
            sb.append("\n");
        }

        for (RemoteVersion version : versionList) {
            version.appendCsv(sb, dateFormatHelper);
            sb.append("\n");
        }

        String message = versionList.size() + " versions in list";
        return client.standardFinishNew(message, versionList.size() > 0, sb);
    }

    /**
     * Gets list of remote versions.
     * @param vendorIdentifier Identifies the vendor.
     * @param appIdentifier Identifies the app to use.
     * @param lastUpdated Last updated value used when selecting the vendor's apps.
     * @param hosting Hosting to use for filtering results (can be blank or @all).
     * @param includePrivate Boolean indicating whether private apps should be included.
     * @param excludePublic Boolean indicating whether public apps should be excluded.
     * @param onlyAtlassianPaid Boolean indicating whether to filter on Atlassian paid apps.
     * @param withDetails Boolean indicating whether version detail should be retrieved/loaded.
     * @param limit Limit for number of versions to return.
     * @param pattern Pattern to restrict versions returned.
     * @return List of RemoteVersion instances.
     * @throws ClientException Exception from client.
     * @throws RemoteRestException Exception from remote.
     */
    protected List<RemoteVersion> getRemoteVersionList(String vendorIdentifier, String appIdentifier, String lastUpdated, String hosting,
            boolean includePrivate, boolean excludePublic, boolean onlyAtlassianPaid, boolean withDetails, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {
        List<RemoteVersion> versionList;

        // "@all" collects versions across every app of the vendor. Each app is asked only for the
        // amount still outstanding. Example: with limit 10, if the first app returns 4, the next
        // is asked for 6.
        if (appIdentifier.equalsIgnoreCase("@all")) {
            versionList = new ArrayList<>();
            int outstanding = limit;

            // An unknown vendor throws NotDefinedException here instead of returning an empty
            // list.
            RemoteVendor remoteVendor = client.getVendorHelper().getRemoteVendor(vendorIdentifier, true);
            List<RemoteApp> appList = client.getAppHelper().getRemoteAppList(remoteVendor, lastUpdated, false, includePrivate,
                    excludePublic, onlyAtlassianPaid, Integer.MAX_VALUE, null, false, false);

            for (RemoteApp remoteApp : appList) {
                List<RemoteVersion> appVersions = getRemoteVersionList(remoteApp, hosting, includePrivate, excludePublic,
                        withDetails, outstanding, pattern);
                versionList.addAll(appVersions);
                outstanding = limit - versionList.size();

                if (outstanding <= 0) {
                    break;
                }
            }
        } else {
            // A single app is looked up without failing on not-found.
            RemoteApp remoteApp = client.getAppHelper().getRemoteApp(vendorIdentifier, appIdentifier, false);
            versionList = getRemoteVersionList(remoteApp, hosting, includePrivate, excludePublic, withDetails, limit, pattern);
        }

        return versionList;
    }

    /**
     * Gets list of remote versions.
     * @param remoteApp The remote app being searched.
     * @param hosting Hosting to use for filtering results (can be blank or @all).
     * @param includePrivate Boolean indicating whether private versions should be included.
     * @param excludePublic Boolean indicating whether public versions should be excluded.
     * @param withDetails Boolean indicating whether version detail should be retrieved/loaded.
     * @param limit Limit for number of versions to return.
     * @param pattern Pattern to restrict versions returned.
     * @return List of RemoteVersion instances.
     * @throws ClientException Exception from client.
     * @throws RemoteRestException Exception from remote.
     */
    protected List<RemoteVersion> getRemoteVersionList(RemoteApp remoteApp, String hosting, boolean includePrivate, boolean excludePublic,
            boolean withDetails, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        List<RemoteVersion> versionList = new ArrayList<>();
        int offset = 0;
        Map<String, String> parameters = new HashMap<>();
        // Pages are fetched 50 at a time and offset advances by the same step. The first request
        // runs with count at Integer.MAX_VALUE, and each response's count then bounds the loop.
        parameters.put("limit", Integer.toString(Constants.MAX_REST_REQUEST_SIZE));
        // includePrivate is always sent, even when false.
        parameters.put("includePrivate", Boolean.toString(includePrivate));

        // Blank or "@all" hosting means no hosting filter is sent.
        if (StringUtils.isNotBlank(hosting) && !"@all".equalsIgnoreCase(hosting)) {
            parameters.put("hosting", Hosting.toRequired(hosting).toString());
        }

        int count = Integer.MAX_VALUE;

        // A limit of 0 or less makes no request and returns an empty list.
        if (limit > 0) {
            while (offset < count) {
                parameters.put("offset", Integer.toString(offset));
                offset += Constants.MAX_REST_REQUEST_SIZE;
                DefaultRequestHelper requestHelper = client.getRequestHelper();
                requestHelper.setParameters(parameters);
                requestHelper.makeRequest("/addons/" + remoteApp.getKey() + "/versions");
                count = JsonUtils.getInteger(requestHelper.getResponseJsonLegacy(), "count");
                JSONObject embeddedJson = JsonUtils.getJson(requestHelper.getResponseJsonLegacy(), "_embedded");
                List<JSONObject> versionJsonArray = JsonUtils.getJsonArray(embeddedJson, "versions");

                for (JSONObject obj : versionJsonArray) {
                    RemoteVersion remoteVersion = new RemoteVersion(remoteApp, obj);

                    // The pattern is tried on the name, then the key. Non-matching versions cost
                    // no detail request.
                    if (pattern == null ||
                            pattern.matcher(remoteVersion.getName()).matches() ||
                            pattern.matcher(remoteVersion.getKey()).matches()) {
                        if (withDetails) {
                            remoteVersion.update(getVersionDetails(remoteApp, remoteVersion.getKey()));
                        }

                        // With excludePublic, only versions reporting private are kept; this check
                        // runs after any detail load.
                        if (!excludePublic || remoteVersion.isPrivate()) {
                            versionList.add(remoteVersion);
                        }
                    }

                    // Checked after every item so the result never exceeds limit; the outer check
                    // stops paging. The list keeps server order.
                    if (versionList.size() >= limit) {
                        break;
                    }
                }

                if (versionList.size() >= limit) {
                    break;
                }
            }
        }

        return versionList;
    }

    /**
     * Runs command against version list.
     * @param vendorIdentifier Identifies the vendor.
     * @param appIdentifier Identifies the app to use.
     * @param lastUpdated Last updated value used when selecting the vendor's apps.
     * @param hosting Hosting to use for filtering results (can be blank or @all).
     * @param includePrivate Boolean indicating whether private apps should be included.
     * @param excludePublic Boolean indicating whether public apps should be excluded.
     * @param onlyAtlassianPaid Boolean indicating whether to filter on Atlassian paid apps.
     * @param limit Limit for number of versions to return.
     * @param pattern Pattern to restrict versions returned.
     * @param dateFormatHelper Date formatter.
     * @return String with execution result.
     * @throws ClientException Exception from client.
     * @throws RemoteRestException Exception from remote.
     */
    public String runFromVersionList(String vendorIdentifier, String appIdentifier, String lastUpdated, String hosting, boolean includePrivate,
            boolean excludePublic, boolean onlyAtlassianPaid, int limit, Pattern pattern, DateFormatHelper dateFormatHelper)
            throws ClientException, RemoteRestException {
        // Details are loaded for every version before the run.
        List<RemoteVersion> versionList = getRemoteVersionList(vendorIdentifier, appIdentifier, lastUpdated, hosting, includePrivate,
                excludePublic, onlyAtlassianPaid, true, limit, pattern);

        RunTrackingHelper runTrackingHelper = new RunTrackingHelper(client, true);
        String json = runTrackingHelper.run(versionList);

        return json;
    }
}
