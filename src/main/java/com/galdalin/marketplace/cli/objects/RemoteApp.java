/*
 * Builds one app record from Marketplace JSON and writes it out either as CSV columns or as
 * labelled text lines. The JSON constructor reads the summary fields of a search result: vendor,
 * review, distribution, logo and tag data, mostly from the "_embedded" section. addDetails then
 * overlays detail fields, wraps "_embedded.version" in a RemoteVersion, stores it as the overall
 * latest version and in one hosting slot, and writes some values back into the base JSON. Set
 * archived before calling addDetails, because only that call looks at it. appendCsvHeader and
 * appendCsv have to emit the same columns in the same order, so change them together.
 */
package com.galdalin.marketplace.cli.objects;

import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;
import com.galdalin.marketplace.cli.entities.NameKeyDescriptionEntity;

import java.math.RoundingMode;
import java.text.DecimalFormat;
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
 * Marketplace remote app
 *
 */
public class RemoteApp extends NameKeyDescriptionEntity {
    /**
     * Only addDetails reads this flag, where it switches a few fields to the archived JSON layout.
     * It has no effect unless it is set before addDetails runs. Both outputs also print it.
     */
    protected boolean archived = false;
    /**
     * Numeric vendor id kept as a string. It is cut from the vendor self link in the search JSON,
     * or read from "vendor.id" when an archived app gets details. It stays null when the link has
     * no "vendors/<digits>" part.
     */
    protected String vendor;
    protected String vendorName;
    protected String summary;
    protected String status;
    protected String hiddenIn;
    /**
     * Category names, filled only when the tags section has no categories. While categoryMap is
     * non-empty this set is not touched and stays null after construction, so readers test
     * categoryMap first.
     */
    protected Set<String> categorySet;
    /**
     * Maps category name to id, taken from "tags.category". Once handleTags has run it is never
     * null; it is empty when the section is missing.
     */
    protected Map<String, String> categoryMap;
    /**
     * Maps keyword name to id, taken from "tags.keywords". Only the names (the keys) are ever
     * printed.
     */
    protected Map<String, String> keywordMap;
    /**
     * Counts are boxed so that a value missing from the JSON stays null. Every numeric getter
     * below turns null into zero.
     */
    protected Integer downloads;
    protected Integer installCount;
    protected Long userCount;
    protected Integer reviewCount;
    protected Double averageStars;
    protected String detailUrl;
    protected String image;
    protected String smallImage;
    protected String highResolutionImage;
    protected String smallHighResolutionImage;
    protected String banner;
    protected String unscaledBanner;
    protected String highResolutionBanner;
    protected String issueTrackerUrl;
    protected String supportTicketSystemUrl;
    protected String forumUrl;
    protected String privacyUrl;
    protected String googleAnalyticsId;
    /**
     * Raw date string exactly as found in the JSON. It is formatted only on output, through a
     * DateFormatHelper.
     */
    protected String lastModified;
    protected String lastModifiedBy;
    protected boolean atlassianCommunityEnabled;
    /**
     * Overall latest version, built in addDetails. setLatestVersion also copies it into at most
     * one of the three hosting slots below; the per-hosting setters fill the other slots.
     */
    protected RemoteVersion latestVersion;
    protected RemoteVersion latestServerVersion;
    protected RemoteVersion latestCloudVersion;
    protected RemoteVersion latestDataCenterVersion;
    /**
     * Base JSON this app was built from. updateBaseJson replaces and rewrites it once details are
     * added, so it may hold more than the search result did.
     */
    protected JSONObject json;
    /**
     * Set only by addDetails, so it is true exactly when a detail JSON has been applied.
     */
    protected boolean includesDetails;

    /**
     * Creates an App
     *
     * @param key                       app key
     * @param name                      app name
     */
    public RemoteApp(String key, String name) {
        // Only the key and name are set, with an empty description. No JSON is parsed, so json,
        // the tag maps and all version slots keep their default values.
        super(key, name, "");
    }

    /**
     * Create app object initialized to the summary information from a search of the Marketplace
     * @param json
     * @param includesDetails
     */
    public RemoteApp(JSONObject json, boolean includesDetails) {
        // The summary fields are parsed first, then the detail overlay is applied to the same
        // object. At this point archived is still false, so the archived branch in addDetails does
        // not run on this path.
        this(json);
        if (includesDetails) {
            addDetails(json);
        }
    }

    /**
     * Creates app object from Json object from the Marketplace search.
     * @param json
     */
    public RemoteApp(JSONObject json) {
        // The base constructor deals with the shared name, key and description. getDescription is
        // overridden below so the description comes from "tagLine".
        super(json);
        this.json = json;
        summary = JsonUtils.getString(json, "summary");
        status = JsonUtils.getString(json, "status");

        // Each nested section is read as a string and parsed again into its own JSONObject. Deeper
        // sections, such as vendor and reviews, are taken from these two objects in the same way.
        JSONObject embeddedJson = JsonUtils.getJson(JsonUtils.getString(json, "_embedded"));
        JSONObject linksJson = JsonUtils.getJson(JsonUtils.getString(json, "_links"));
        // Link to the app's own detail resource, read from "_links.self.href".
        detailUrl = JsonUtils.getString(linksJson,"self","href");

        JSONObject vendorJson = JsonUtils.getJson(JsonUtils.getString(embeddedJson, "vendor"));
        JSONObject vendorLinksJson = JsonUtils.getJson(JsonUtils.getString(vendorJson, "_links"));
        String vendorString = JsonUtils.getString(vendorLinksJson, "self", "href");
        // Takes the first run of digits after "vendors/". For example, a self link ending in
        // "/vendors/42" gives vendor "42". If nothing matches, vendor keeps its earlier value.
        Matcher matcher = Pattern.compile("vendors\\/(\\d+)").matcher(vendorString);
        if (matcher.find()) {
            vendor = matcher.group(1);
        }
        vendorName = JsonUtils.getString(vendorJson, "name");

        // Runs after the vendor fields are set. It builds the tag maps and, if needed, the
        // fallback category set.
        handleTags(json);

        // Review information
        JSONObject reviews = JsonUtils.getJson(JsonUtils.getString(embeddedJson, "reviews"));
        // The OrNull readers leave the field null when the key is missing. getReviewCount and
        // getAverageStars then report 0.
        reviewCount = JsonUtils.getIntegerOrNull(reviews, "count");
        averageStars = JsonUtils.getDoubleOrNull(reviews, "averageStars");

        // Popularity information
        JSONObject distribution = JsonUtils.getJson(JsonUtils.getString(embeddedJson, "distribution"));
        // Downloads and installs are Integers; user count is read as a Long.
        downloads = JsonUtils.getIntegerOrNull(distribution, "downloads");
        installCount = JsonUtils.getIntegerOrNull(distribution, "totalInstalls");
        userCount = JsonUtils.getLongOrNull(distribution, "totalUsers");

        // Logo information
        JSONObject logoJson = JsonUtils.getJson(JsonUtils.getString(embeddedJson, "logo"));
        // Every logo link is a separate object under "_links", and only its "href" is kept.
        // Missing links leave that image field as whatever JsonUtils.getString returns.
        JSONObject linkJson = JsonUtils.getJson(JsonUtils.getString(logoJson, "_links"));
        image = JsonUtils.getString(JsonUtils.getJson(JsonUtils.getString(linkJson, "image")), "href");
        smallImage = JsonUtils.getString(JsonUtils.getJson(JsonUtils.getString(linkJson, "smallImage")), "href");
        highResolutionImage = JsonUtils.getString(JsonUtils.getJson(JsonUtils.getString(linkJson, "highRes")), "href");
        smallHighResolutionImage = JsonUtils.getString(JsonUtils.getJson(JsonUtils.getString(linkJson, "smallHighResImage")), "href");
    }

    /**
     * Gets tags from json structure.
     * @param json json
     */
    protected void handleTags(JSONObject json)    {
        // Unlike the other sections, "tags" is fetched directly as an object and not parsed again
        // from a string.
        JSONObject tagsJson = JsonUtils.getJson(json, "tags");
        categoryMap = getTagMap(tagsJson, "category");
        keywordMap = getTagMap(tagsJson, "keywords");

        // Without categories in the "tags" section, use the "_embedded" section in the Json for categories
        if (categoryMap.isEmpty()) {
            // A fresh set is made on each call, so running handleTags again from addDetails does
            // not add the same names twice.
            categorySet = new HashSet<>();
            JSONObject embeddedJson = JsonUtils.getJson(JsonUtils.getString(json, "_embedded"));
            JSONArray categories = JsonUtils.getJsonArrayOrNull(JsonUtils.getString(embeddedJson, "categories"));
            if (categories != null) {
                for (Object entry : categories) {
                    // Non-object entries in the categories array are skipped. Each object
                    // contributes only its "name".
                    if (entry instanceof JSONObject) {
                        categorySet.add(JsonUtils.getString((JSONObject) entry, "name"));
                    }
                }
            }
        }
    }

    /**
     * Get the values (name->id pair) from a section of the app Json file to a map.
     * @param json json
     * @param tagName the json section (name)
     * @return map of name->id pairs
     */
    protected Map<String, String> getTagMap(JSONObject json, String tagName) {
        // A new map is built on every call, so the result is empty, not null, when the section is
        // missing.
        HashMap<String, String> map = new HashMap<>();
        JSONArray tags = JsonUtils.getJsonArray(json, tagName);
        if (tags != null) {
            for (Object entry : tags) {
                if (entry instanceof JSONObject) {
                    // Two entries with the same name leave only the later id, because HashMap.put
                    // replaces the earlier one.
                    map.put(JsonUtils.getString((JSONObject) entry, "name"),
                            JsonUtils.getString((JSONObject) entry, "id"));
                }
            }
        }
        return map;
    }

    /**
     * Add additional details to an App.
     * @param json
     */
    public void addDetails(JSONObject json) {
        // The flag is set first, before any parsing, so it is true even if later fields are
        // missing.
        includesDetails = true;
        // Tags are read again from the detail JSON, replacing the maps built from the search JSON.
        handleTags(json);
        hiddenIn = JsonUtils.getString(json, "hiddenIn");
        googleAnalyticsId = JsonUtils.getString(json, "googleAnalyticsId");
        // Two layouts are accepted. One is an object with "date" and "by"; the other is a plain
        // "lastModified" string, used when no nested date is found.
        lastModified = JsonUtils.getStringOrNull(json, "lastModified", "date");
        if (lastModified == null) {
            lastModified = JsonUtils.getStringOrNull(json, "lastModified");
        } else {
            // The modifier is read only from the object layout. With the plain-string layout,
            // lastModifiedBy keeps its earlier value.
            lastModifiedBy = JsonUtils.getStringOrNull(json, "lastModified", "by");
        }
        // The JSON key "communityEnabled" becomes this field. updateBaseJson writes it back under
        // the same key.
        atlassianCommunityEnabled = JsonUtils.getBoolean(json, "communityEnabled");

        // The vendor links object holds plain URL strings, not nested href objects like the logo
        // and banner links do.
        JSONObject vendorLinksJson = JsonUtils.getJson(JsonUtils.getString(json, "vendorLinks"));
        issueTrackerUrl = JsonUtils.getString(vendorLinksJson, "issueTracker");
        supportTicketSystemUrl = JsonUtils.getString(vendorLinksJson, "supportTicketSystem");
        forumUrl = JsonUtils.getString(vendorLinksJson, "forums");
        privacyUrl = JsonUtils.getString(vendorLinksJson, "privacy");

        JSONObject embeddedJson = JsonUtils.getJson(JsonUtils.getString(json, "_embedded"));
        // Version information (always add this, even if empty so latestVersion is never null)
        JSONObject versionJson = JsonUtils.getJson(JsonUtils.getString(embeddedJson, "version"));
        // setLatestVersion stores the version as the overall latest and also files it under the
        // first hosting it reports, checked in the order cloud, server, data center.
        setLatestVersion(new RemoteVersion(this, versionJson));
        // update is applied to the same JSON the version was built from, right after construction.
        getLatestVersion().update(versionJson);

        // Banner information
        JSONObject bannerJson = JsonUtils.getJson(JsonUtils.getString(embeddedJson, "banner"));
        // Banner links follow the same layout as the logo links in the constructor. The "image"
        // link becomes the scaled banner.
        JSONObject linkJson = JsonUtils.getJson(JsonUtils.getString(bannerJson, "_links"));
        banner = JsonUtils.getString(JsonUtils.getJson(JsonUtils.getString(linkJson, "image")), "href");
        unscaledBanner = JsonUtils.getString(JsonUtils.getJson(JsonUtils.getString(linkJson, "unscaled")), "href");
        highResolutionBanner = JsonUtils.getString(JsonUtils.getJson(JsonUtils.getString(linkJson, "highRes")), "href");

        // Must run after googleAnalyticsId, atlassianCommunityEnabled and the vendor links have
        // been read, because it writes those values back into the JSON.
        updateBaseJson(json);

        // The archived layout keeps these values at other paths. They overwrite what the search
        // constructor and "tagLine" provided, so this block must stay last.
        if (archived) {
            description = JsonUtils.getString(json, "description");
            summary = JsonUtils.getString(json, "summary");
            // In this layout the vendor id is read directly from "vendor.id", not cut out of a
            // link.
            vendor = JsonUtils.getString(json, "vendor", "id");
            vendorName = JsonUtils.getString(json, "vendor", "name");
            status = JsonUtils.getString(json, "approval", "status");
            // In this layout downloads and installs both come from the "activeInstalls" object.
            downloads = JsonUtils.getInteger(json, "activeInstalls", "downloadCount");
            installCount = JsonUtils.getInteger(json, "activeInstalls", "totalInstalls");
        }
    }

    /**
     * Changes the caller's JSONObject in place and also makes it the app's base JSON. A null
     * argument leaves this.json as it was.
     */
    protected void updateBaseJson(JSONObject json) {
        if (json != null) {
            // With added details, the base json object has changed.
            this.json = json;

            // Make sure the base json matches the external structure of this object.
            json.put("googleAnalyticsId", googleAnalyticsId);
            json.put("communityEnabled", atlassianCommunityEnabled);
            // The vendor links section is parsed and then stored back as its string form, not as
            // an object.
            json.put("vendorLinks", JsonUtils.getJson(JsonUtils.getString(json, "vendorLinks")).toString());
        }
    }

    /**
     * The vendor keys are added only when a vendor id is present. The app key and name are always
     * added, and existing entries with the same keys are overwritten.
     */
    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {
        // Replacement variables
        if (StringUtils.isNotBlank(getVendor())) {
            replaceMap.put("vendor", getVendor());
            replaceMap.put("vendorName", getVendorName());
        }
        replaceMap.put("app", getKey());
        replaceMap.put("appName", getName());
    }

    /**
     * Appends the Csv header (without a new line) to the passed string builder.
     *
     * @param builder      the string builder to which to append the header
     * @param outputFormat how detailed a format is being requested
     */
    public static void appendCsvHeader(StringBuilder builder, int outputFormat) {
        // Format 101 writes only the two key and name columns. It is checked first because 101
        // would otherwise also satisfy the "> 1" test below.
        if (outputFormat == 101) {
            builder.append("\"Key\",\"Name\"");
        } else {
            // Column order must match appendCsv exactly: base columns, main information,
            // popularity, reviews, logo, then banner.
            NameKeyDescriptionEntity.appendCsvHeader(builder);
            builder.append(",\"Vendor\",\"Vendor Name\",\"Summary\",\"Status\",\"Hidden In\",\"Archived\"" +
                    ",\"Categories\",\"Keywords\",\"User Count\",\"Installs\",\"Downloads\",\"Review Count\"");
            builder.append(",\"Average Stars\",\"Image\",\"Small Image\",\"High Resolution Image\",\"Small High Resolution Image\"");
            builder.append(",\"Banner\",\"Unscaled Banner\",\"High Resolution Banner\"");
            // The detail columns appear only for formats above 1, matching the same test in
            // appendCsv.
            if (outputFormat > 1) {
                builder.append(",\"Jira Project Key\",\"Issue Tracker\",\"Support System\",\"Privacy\",\"Forum\"");
                builder.append(",\"Atlassian Community\",\"Google Analytics Id\",\"Last Modified\"");

                // These four columns are the application compatibility followed by yes or no for
                // each hosting.
                builder.append(",\"Application\",\"Cloud\",\"Server\",\"Data Center\"");
                builder.append(",\"Latest Server Version\",\"Latest Server Build\",\"Latest Server Release Date\",\"Server Documentation\",\"Server EULA\"");
                // Server and Data Center each have a version compatibility column; Cloud has none.
                // appendCsv skips that value for cloud to match.
                builder.append(",\"Version Compatibility\"");
                // The three flag columns line up with what RemoteVersion.appendOtherFlags, or its
                // placeholder, writes.
                builder.append(",\"Deployable\",\"Server Supported\",\"Server Beta\"");
                builder.append(",\"Server Payment Model\",\"Server More Details\"");

                builder.append(",\"Latest Data Center Version\",\"Latest Data Center Build\",\"Latest Data Center Release Date\",\"Data Center Documentation\",\"Data Center EULA\"");
                builder.append(",\"Data Center Version Compatibility\"");
                builder.append(",\"Data Center Deployable\",\"Data Center Supported\",\"Data Center Beta\"");
                builder.append(",\"Data Center Payment Model\",\"Data Center More Details\"");

                builder.append(",\"Latest Cloud Version\",\"Latest Cloud Build\",\"Latest Cloud Release Date\",\"Cloud Documentation\",\"Cloud EULA\"");
                builder.append(",\"Connect\",\"Cloud Supported\",\"Cloud Beta\"");
                builder.append(",\"Cloud Payment Model\",\"Cloud More Details\"");
            }
        }
    }

    /**
     * Appends the fields used for vendor and app summary information in the passed string builder in a comma seperated
     * format.
     *
     * @param builder the string builder
     */
    public static void appendAppSummaryInfoCsvHeader(StringBuilder builder) {
        // Four columns that match appendAppSummaryInfoCsv value for value.
        builder.append("\"Vendor\",\"Vendor Name\",\"App\",\"App Name\"");
    }

    /**
     * Appends Csv values (without a new line) to the passed string builder.
     *
     * @param builder         the string builder
     * @param outputFormat    how detailed a format is being requested
     * @param dateFormatHelper helper for dates
     */
    public void appendCsv(StringBuilder builder, int outputFormat, DateFormatHelper dateFormatHelper) {
        // The base values are followed by an explicit comma, so the base writes them without a
        // trailing one.
        super.appendCsv(builder);
        builder.append(",");
        // Main information
        CliUtils.appendDoubleQuoteStringWithComma(builder, getVendor());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getVendorName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getSummary());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getStatus());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getHiddenIn());
        CliUtils.appendDoubleQuoteStringWithComma(builder, isArchived());
        // Uses the same category choice as appendFormattedOutput. Tag categories win, and the
        // embedded names are used only when there are no tag categories.
        if (categoryMap.isEmpty()) {
            CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.listToSeparatedString(getCategorySet()));
        } else {
            CliUtils.appendDoubleQuoteStringWithComma(builder, getCategoryMapAsString());
        }
        CliUtils.appendDoubleQuoteStringWithComma(builder, getKeywordMapAsString());

        // Popularity
        CliUtils.appendDoubleQuoteStringWithComma(builder, getUserCount());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getInstallCount());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getDownloads());

        // Review values
        CliUtils.appendDoubleQuoteStringWithComma(builder, getReviewCount());
        // Average stars is written as a fixed two-decimal string, not as the raw double.
        CliUtils.appendDoubleQuoteStringWithComma(builder, getAverageStarsAsString());

        // Logo information
        CliUtils.appendDoubleQuoteStringWithComma(builder, getImage());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getSmallImage());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getHighResolutionImage());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getSmallHighResolutionImage());

        // Banner information
        CliUtils.appendDoubleQuoteStringWithComma(builder, getBanner());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getUnscaledBanner());
        // The last column of the basic block has no trailing comma. The detail block below starts
        // with its own comma, so a row never ends with a comma.
        CliUtils.appendDoubleQuoteString(builder, getHighResolutionBanner());

        // Without the detail columns the row stops here, the same as the header for formats 1 and
        // below.
        if (outputFormat > 1) {
            builder.append(",");
            CliUtils.appendDoubleQuoteStringWithComma(builder, getJiraProjectKey());
            CliUtils.appendDoubleQuoteStringWithComma(builder, getIssueTrackerUrl());
            CliUtils.appendDoubleQuoteStringWithComma(builder, getSupportTicketSystemUrl());
            CliUtils.appendDoubleQuoteStringWithComma(builder, getPrivacyUrl());
            CliUtils.appendDoubleQuoteStringWithComma(builder, getForumUrl());
            CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.getYesNo(isAtlassianCommunityEnabled()));
            CliUtils.appendDoubleQuoteStringWithComma(builder, getGoogleAnalyticsId());
            // A null helper writes the raw JSON date; otherwise the helper formats it.
            CliUtils.appendDoubleQuoteStringWithComma(builder, getLastModified(dateFormatHelper));

            CliUtils.appendDoubleQuoteStringWithComma(builder, getApplicationCompatibility());
            CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.getYesNo(isCloud()));
            CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.getYesNo(isServer()));
            CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.getYesNo(isDataCenter()));

            /* Latest server */
            CliUtils.appendDoubleQuoteStringWithComma(builder, getLatestServerVersion() == null ?
                    "" : getLatestServerVersion().getName());
            // Every branch where the version is missing still writes an empty quoted value, so the
            // row keeps as many columns as the header.
            CliUtils.appendDoubleQuoteStringWithComma(builder, getLatestServerVersion() == null ?
                    "" : getLatestServerVersion().getKey());
            CliUtils.appendDoubleQuoteStringWithComma(builder, getLatestServerVersion() == null ?
                    "" : getLatestServerVersion().getReleaseDate(dateFormatHelper));
            CliUtils.appendDoubleQuoteStringWithComma(builder, getLatestServerVersion() == null ?
                    "" : getLatestServerVersion().getDocumentationUrl());
            CliUtils.appendDoubleQuoteStringWithComma(builder, getLatestServerVersion() == null ?
                    "" : getLatestServerVersion().getEulaUrl());
            // Compatibility
            if (getLatestServerVersion() != null) {
                CliUtils.appendDoubleQuoteStringWithComma(builder, getLatestServerVersion().getVersionCompatibilityAsString());
                getLatestServerVersion().appendOtherFlags(builder);
            } else {
                // An empty compatibility value with its comma, followed by placeholder flags,
                // stands in for a missing server version.
                builder.append("\"\",");
                RemoteVersion.appendOtherFlagsPlaceHolder(builder);
            }
            // Payment model and more details
            CliUtils.appendDoubleQuoteStringWithComma(builder, getLatestServerVersion() == null ?
                    "" : getLatestServerVersion().getPaymentModel());
            // Ends the server block with a trailing comma, so the data center block follows
            // directly.
            CliUtils.appendDoubleQuoteStringWithComma(builder, getLatestServerVersion() == null ?
                    "" : getLatestServerVersion().getMoreDetails());

            /* Latest data center */
            CliUtils.appendDoubleQuoteStringWithComma(builder, getLatestDataCenterVersion() == null ?
                    "" : getLatestDataCenterVersion().getName());
            // The data center block mirrors the server block column for column.
            CliUtils.appendDoubleQuoteStringWithComma(builder, getLatestDataCenterVersion() == null ?
                    "" : getLatestDataCenterVersion().getKey());
            CliUtils.appendDoubleQuoteStringWithComma(builder, getLatestDataCenterVersion() == null ?
                    "" : getLatestDataCenterVersion().getReleaseDate(dateFormatHelper));
            CliUtils.appendDoubleQuoteStringWithComma(builder, getLatestDataCenterVersion() == null ?
                    "" : getLatestDataCenterVersion().getDocumentationUrl());
            CliUtils.appendDoubleQuoteStringWithComma(builder, getLatestDataCenterVersion() == null ?
                    "" : getLatestDataCenterVersion().getEulaUrl());
            // Compatibility
            if (getLatestDataCenterVersion() != null) {
                CliUtils.appendDoubleQuoteStringWithComma(builder, getLatestDataCenterVersion().getVersionCompatibilityAsString());
                getLatestDataCenterVersion().appendOtherFlags(builder);
            } else {
                builder.append("\"\",");
                // Same placeholder pattern as for server: one empty compatibility column, then the
                // flag placeholders.
                RemoteVersion.appendOtherFlagsPlaceHolder(builder);
            }
            // Payment model and more details
            CliUtils.appendDoubleQuoteStringWithComma(builder, getLatestDataCenterVersion() == null ?
                    "" : getLatestDataCenterVersion().getPaymentModel());
            CliUtils.appendDoubleQuoteStringWithComma(builder, getLatestDataCenterVersion() == null ?
                    "" : getLatestDataCenterVersion().getMoreDetails());

            /* Latest cloud */
            CliUtils.appendDoubleQuoteStringWithComma(builder, getLatestCloudVersion() == null ?
                    "" : getLatestCloudVersion().getName());
            CliUtils.appendDoubleQuoteStringWithComma(builder, getLatestCloudVersion() == null ?
                    "" : getLatestCloudVersion().getKey());
            CliUtils.appendDoubleQuoteStringWithComma(builder, getLatestCloudVersion() == null ?
                    "" : getLatestCloudVersion().getReleaseDate(dateFormatHelper));
            CliUtils.appendDoubleQuoteStringWithComma(builder, getLatestCloudVersion() == null ?
                    "" : getLatestCloudVersion().getDocumentationUrl());
            CliUtils.appendDoubleQuoteStringWithComma(builder, getLatestCloudVersion() == null ?
                    "" : getLatestCloudVersion().getEulaUrl());
            if (getLatestCloudVersion() != null) {
                // Cloud has no compatibility column here, matching the header. Only the flags
                // follow the EULA.
                getLatestCloudVersion().appendOtherFlags(builder);
            } else {
                RemoteVersion.appendOtherFlagsPlaceHolder(builder);
            }
            // Payment model and more details
            CliUtils.appendDoubleQuoteStringWithComma(builder, getLatestCloudVersion() == null ?
                    "" : getLatestCloudVersion().getPaymentModel());
            // The final value is written without a comma, ending the row.
            CliUtils.appendDoubleQuoteString(builder, getLatestCloudVersion() == null ?
                    "" : getLatestCloudVersion().getMoreDetails());
        }
    }

    /**
     * Appends the values used for the app summary information in the passed string builder in a comma seperated
     * format.
     *
     * @param builder the string builder
     */
    public void appendAppSummaryInfoCsv(StringBuilder builder) {
        // Each value has a trailing comma, including the last, so callers can append more columns
        // straight after it.
        CliUtils.appendDoubleQuoteStringWithComma(builder, getVendor());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getVendorName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getKey());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
    }

    /**
     * Appends formatted output to passed StringBuilder.
     * @param builder
     * @param dateFormatHelper
     */
    @Override
    public void appendFormattedOutput(StringBuilder builder, DateFormatHelper dateFormatHelper) {
        // Labelled lines follow the same order as the CSV columns, but the detail and version
        // lines are always written here, with no format level.
        super.appendFormattedOutput(builder);
        PrettyUtils.appendLine(builder, "Vendor", getVendor());
        PrettyUtils.appendLine(builder, "Vendor name", getVendorName());
        PrettyUtils.appendLine(builder, "Summary", getSummary());
        PrettyUtils.appendLine(builder, "Status", getStatus());
        PrettyUtils.appendLine(builder, "Hidden in", getHiddenIn());
        PrettyUtils.appendLine(builder, "Archived", isArchived());
        // Same category choice as appendCsv: tag categories if present, otherwise the embedded
        // category names.
        if (categoryMap.isEmpty()) {
            PrettyUtils.appendLine(builder, "Categories", CliUtils.listToSeparatedString(getCategorySet()));
        } else {
            PrettyUtils.appendLine(builder, "Categories", getCategoryMapAsString());
        }
        // The keyword line is written only when the string is not null, through appendLineNotNull.
        PrettyUtils.appendLineNotNull(builder, "Keywords", getKeywordMapAsString());

        PrettyUtils.appendLine(builder, "User count", getUserCount());
        PrettyUtils.appendLine(builder, "Install count", getInstallCount());
        PrettyUtils.appendLine(builder, "Download count", getDownloads());

        PrettyUtils.appendLine(builder, "Review count", getReviewCount());
        PrettyUtils.appendLine(builder, "Average stars", getAverageStarsAsString());

        // Logo information
        PrettyUtils.appendLine(builder, "Image", getImage());
        PrettyUtils.appendLine(builder, "Small image", getSmallImage());
        PrettyUtils.appendLine(builder, "High resolution image", getHighResolutionImage());
        PrettyUtils.appendLine(builder, "Small high resolution image", getSmallHighResolutionImage());

        // Banner information
        PrettyUtils.appendLine(builder, "Banner", getBanner());
        PrettyUtils.appendLine(builder, "Unscaled banner", getUnscaledBanner());
        PrettyUtils.appendLine(builder, "High resolution banner", getHighResolutionBanner());

        // Additional details
        PrettyUtils.appendLine(builder, "Jira project key", getJiraProjectKey());
        PrettyUtils.appendLine(builder, "Issue tracker URL", getIssueTrackerUrl());
        PrettyUtils.appendLine(builder, "Support system URL", getSupportTicketSystemUrl());
        PrettyUtils.appendLine(builder, "Privacy URL", getPrivacyUrl());
        PrettyUtils.appendLine(builder, "Forum URL", getForumUrl());

        PrettyUtils.appendLine(builder, "Atlassian community enabled", CliUtils.getYesNo(isAtlassianCommunityEnabled()));
        PrettyUtils.appendLine(builder, "Google analytics id", getGoogleAnalyticsId());
        // debug passes a null helper, and then the raw date string is printed.
        PrettyUtils.appendLine(builder, "Last modified date", getLastModified(dateFormatHelper));
        // Left out when blank, so apps without the object layout for lastModified show no empty
        // line.
        PrettyUtils.appendLineNotBlank(builder, "Last modified by", getLastModifiedBy());
        PrettyUtils.appendLine(builder, "Application compatibility", getApplicationCompatibility());
        PrettyUtils.appendLine(builder, "Cloud hosting", CliUtils.getYesNo(isCloud()));
        PrettyUtils.appendLine(builder, "Server hosting", CliUtils.getYesNo(isServer()));
        PrettyUtils.appendLine(builder, "Data Center hosting", CliUtils.getYesNo(isDataCenter()));

        // Each hosting block appears only when that slot is filled. Missing hostings produce no
        // lines, where the CSV writes blanks instead.
        if (getLatestServerVersion() != null) {
            PrettyUtils.appendLine(builder, "Latest Server version", getLatestServerVersion().getName());
            PrettyUtils.appendLine(builder, "Latest Server build", getLatestServerVersion().getKey());
            PrettyUtils.appendLine(builder, "Latest Server release date", getLatestServerVersion().getReleaseDate(dateFormatHelper));
            PrettyUtils.appendLine(builder, "Server documentation URL", getLatestServerVersion() == null ? "" : getLatestServerVersion().getDocumentationUrl());
            PrettyUtils.appendLine(builder, "Server EULA URL", getLatestServerVersion().getEulaUrl());
            PrettyUtils.appendLine(builder, "Server payment model", getLatestServerVersion().getPaymentModel());
            PrettyUtils.appendLine(builder, "Server more details", getLatestServerVersion().getMoreDetails());
            // Only the server and data center blocks print compatibility lines, matching the CSV
            // columns.
            getLatestServerVersion().appendFormattedOutputCompatibility(builder, "Server");
            getLatestServerVersion().appendFormattedOutputOtherFlags(builder, "Server");
        }

        if (getLatestDataCenterVersion() != null) {
            PrettyUtils.appendLine(builder, "Latest Data Center version", getLatestDataCenterVersion().getName());
            PrettyUtils.appendLine(builder, "Latest Data Center build", getLatestDataCenterVersion().getKey());
            PrettyUtils.appendLine(builder, "Latest Data Center release date", getLatestDataCenterVersion().getReleaseDate(dateFormatHelper));
            PrettyUtils.appendLine(builder, "Data Center documentation URL", getLatestDataCenterVersion() == null ? "" : getLatestDataCenterVersion().getDocumentationUrl());
            PrettyUtils.appendLine(builder, "Data Center EULA URL", getLatestDataCenterVersion().getEulaUrl());
            PrettyUtils.appendLine(builder, "Data Center payment model", getLatestDataCenterVersion().getPaymentModel());
            PrettyUtils.appendLine(builder, "Data Center more details", getLatestDataCenterVersion().getMoreDetails());
            getLatestDataCenterVersion().appendFormattedOutputCompatibility(builder, "Data Center");
            getLatestDataCenterVersion().appendFormattedOutputOtherFlags(builder, "Data Center");
        }

        if (getLatestCloudVersion() != null) {
            PrettyUtils.appendLine(builder, "Latest Cloud version", getLatestCloudVersion().getName());
            PrettyUtils.appendLine(builder, "Latest Cloud build", getLatestCloudVersion().getKey());
            PrettyUtils.appendLine(builder, "Latest Cloud release date", getLatestCloudVersion().getReleaseDate(dateFormatHelper));
            PrettyUtils.appendLine(builder, "Cloud documentation URL", getLatestCloudVersion() == null ? "" : getLatestCloudVersion().getDocumentationUrl());
            PrettyUtils.appendLine(builder, "Cloud EULA URL", getLatestCloudVersion().getEulaUrl());
            PrettyUtils.appendLine(builder, "Cloud payment model", getLatestCloudVersion().getPaymentModel());
            PrettyUtils.appendLine(builder, "Cloud more details", getLatestCloudVersion().getMoreDetails());
            // The cloud block prints flags but no compatibility, matching the CSV layout.
            getLatestCloudVersion().appendFormattedOutputOtherFlags(builder, "Cloud");
        }
    }

    /**
     * Appends the vendor and app summary information in the passed string builder in a pretty format.
     *
     * @param builder the string builder
     */
    public void appendAppSummaryInfoFormattedOutput(StringBuilder builder) {
        // Labelled counterpart of appendAppSummaryInfoCsv, with the same four values in the same
        // order.
        PrettyUtils.appendLine(builder, "Vendor", getVendor());
        PrettyUtils.appendLine(builder, "Vendor name", getVendorName());
        PrettyUtils.appendLine(builder, "App", getKey());
        PrettyUtils.appendLine(builder, "App name", getName());
    }

    /**
     * Determine the description value for the app based on the passed json.
     *
     * @param json json to process
     * @return description
     */
    @Override
    protected String getDescription(JSONObject json) {
        // Besides returning the "tagLine" value, this also stores it in the description field.
        description = JsonUtils.getString(json, "tagLine");
        return description;
    }

    /**
     * Get the Jira project key based on the issue tracker URL.
     * @return project key
     */
    public String getJiraProjectKey() {
        // Returns an empty string, not null, when there is no tracker URL or no match.
        String key = "";
        if (StringUtils.isNotBlank(getIssueTrackerUrl())) {
            // Needs "/browse/" or "/projects/" followed by an uppercase letter and at least one
            // more uppercase letter, digit or comma. For example, ".../browse/ABC-12" gives "ABC"
            // because the hyphen ends the match, and a one-letter key such as "/browse/A" does not
            // match.
            Matcher matcher = Pattern.compile("\\/(?:(?:browse)|(?:projects))\\/([A-Z][A-Z,0-9]+)").matcher(getIssueTrackerUrl());
            if (matcher.find()) {
                key = matcher.group(1);
            }
        }
        return key;
    }

    /**
     * Get the payment model based on the app's latest overall version
     * @return payment model
     */
    public String getPaymentModel() {
        // Gives an empty string when no overall version exists, that is, before addDetails or
        // setLatestVersion.
        return getLatestVersion() == null ? "" : getLatestVersion().getPaymentModel();
    }

    /**
     * Get the payment model for a remote hosting.
     * @param hosting hosting
     * @return payment model
     */
    public String getPaymentModel(Hosting hosting) {
        // getLatestVersion(hosting) is called a second time for the value. A null hosting falls
        // back to the overall latest version.
        return getLatestVersion(hosting) == null ? "" : getLatestVersion(hosting).getPaymentModel();
    }

    /**
     * Returns true if an app is paid via an Atlassian invoice for a hosting type.
     * @param hosting hosting
     * @return true in an atlassian paid app
     */
    public boolean isAtlassianPaid(Hosting hosting) {
        // The comparison ignores case. A missing version gives an empty model and so never
        // matches.
        return getPaymentModel(hosting).equalsIgnoreCase("atlassian");
    }

    /**
     * Returns true if an app is paid via an Atlassian invoice for any hosting type.
     *
     * @return true in an atlassian paid app
     */
    public boolean isAtlassianPaid() {
        // Checks cloud, server and data center in turn and stops at the first Atlassian-paid one.
        return isAtlassianPaid(Hosting.CLOUD) || isAtlassianPaid(Hosting.SERVER) || isAtlassianPaid(Hosting.DATACENTER);
    }

    /**
     * Returns true if the app has only one compatible Server application.
     * @return true if single application
     */
    public boolean isSingleServerApplicationApp() {
        // Requires a server version whose compatibility list exists and has exactly one entry. Two
        // or more compatible applications give false.
        return getLatestServerVersion() != null && getLatestServerVersion().getCompatibilityList() != null
                && getLatestServerVersion().getCompatibilityList().size() == 1;
    }

    /**
     * Return the Server Application for apps which are only compatible with one hosted application
     * @return server application
     */
    public String getServerApplication() {
        // The single list element is cast to Compatibility to read its application. Any other case
        // returns null.
        return isSingleServerApplicationApp() ? ((Compatibility) getLatestServerVersion().getCompatibilityList().get(0)).getApplication() : null;
    }

    /**
     * Find an app based on a partial key (ending after a '.'), key or name. This should only be used from user
     * input when the potential key values are less precise. The search is case sensitive when using the partial
     * keys.
     *
     * @param name name
     * @param list list of available apps
     * @return app is found otherwise null
     */
    public static RemoteApp findByNameOrPartialKey(String name, List<RemoteApp> list) {
        // Returns null for a null list or a blank name.
        if (list != null && StringUtils.isNotBlank(name)) {
            // The first pass takes the first entry whose name matches ignoring case or whose key
            // matches exactly. This beats any partial-key match, even one earlier in the list.
            for (RemoteApp entry : list) {
                if (name.equalsIgnoreCase(entry.getName()) || name.equals(entry.getKey())) {
                    return entry;
                }
            }
            for (RemoteApp entry : list) {
                // The dot is prepended, so "tool" matches key "a.b.tool" but not "a.b.mytool".
                // This second pass runs only when the first finds nothing.
                if (entry.getKey().endsWith("." + name)) {
                    return entry;
                }
            }
        }
        return null;
    }

    @Override
    public void debug() {
        StringBuilder builder = new StringBuilder();
        // A null date helper makes the output show raw JSON date strings. The three hosting
        // versions are then added as objects.
        appendFormattedOutput(builder, null);
        PrettyUtils.appendLine(builder, "latestServerVersion", getLatestServerVersion());
        PrettyUtils.appendLine(builder, "latestCloudVersion", getLatestCloudVersion());
        PrettyUtils.appendLine(builder, "latestDataCenterVersion", getLatestDataCenterVersion());
        System.out.println(builder.toString());
    }

    /**
     * Return application compatibility based on the overall latest version info
     * @return application compatibility, empty if no latest version
     */
    public String getApplicationCompatibility() {
        // Uses only the overall latest version, not the per-hosting slots. Returns an empty string
        // when that version is missing.
        return getLatestVersion() == null ? "" : getLatestVersion().getApplicationCompatibilityAsString();
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public boolean isPrivate() {
        // The comparison is exact and case-sensitive. A null status is neither private nor public.
        return "private".equals(getStatus());
    }

    public boolean isPublic() {
        return "public".equals(getStatus());
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getHiddenIn() {
        return hiddenIn;
    }

    public void setHiddenIn(String hiddenIn) {
        this.hiddenIn = hiddenIn;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getSmallImage() {
        return smallImage;
    }

    public void setSmallImage(String smallImage) {
        this.smallImage = smallImage;
    }

    public String getHighResolutionImage() {
        return highResolutionImage;
    }

    public void setHighResolutionImage(String highResolutionImage) {
        this.highResolutionImage = highResolutionImage;
    }

    public String getSmallHighResolutionImage() {
        return smallHighResolutionImage;
    }

    public void setSmallHighResolutionImage(String smallHighResolutionImage) {
        this.smallHighResolutionImage = smallHighResolutionImage;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public String getUnscaledBanner() {
        return unscaledBanner;
    }

    public void setUnscaledBanner(String unscaledBanner) {
        this.unscaledBanner = unscaledBanner;
    }

    public String getHighResolutionBanner() {
        return highResolutionBanner;
    }

    public void setHighResolutionBanner(String highResolutionBanner) {
        this.highResolutionBanner = highResolutionBanner;
    }

    /**
     * Returns 0 when the JSON had no download count or the field was set to null.
     */
    public int getDownloads() {
        return downloads == null ? 0 : downloads;
    }

    public void setDownloads(Integer downloads) {
        this.downloads = downloads;
    }

    public int getInstallCount() {
        return installCount == null ? 0 : installCount;
    }

    public void setInstallCount(Integer installCount) {
        this.installCount = installCount;
    }

    /**
     * Returns 0 when the JSON had no total users value.
     */
    public long getUserCount() {
        return userCount == null ? 0 : userCount;
    }

    public void setUserCount(Long userCount) {
        this.userCount = userCount;
    }

    public int getReviewCount() {
        return reviewCount == null ? 0 : reviewCount;
    }

    public void setReviewCount(Integer reviewCount) {
        this.reviewCount = reviewCount;
    }

    public double getAverageStars() {
        // Returns 0 for a missing average, so unrated apps print "0.00".
        return averageStars == null ? 0 : averageStars;
    }

    public String getAverageStarsAsString() {
        DecimalFormat df = new DecimalFormat("0.00");
        // CEILING rounds up toward positive infinity, so 4.121 prints "4.13" while 4.12 stays
        // "4.12".
        df.setRoundingMode(RoundingMode.CEILING);
        return df.format(getAverageStars());
    }

    public void setAverageStars(Double averageStars) {
        this.averageStars = averageStars;
    }

    public String getKeywordMapAsString() {
        // Only the keyword names (map keys) are joined; the ids are dropped. HashMap key order is
        // not defined.
        return CliUtils.listToSeparatedString(keywordMap.keySet());
    }

    public String getCategoryMapAsString() {
        // Only the category names are joined, in HashMap key order.
        return CliUtils.listToSeparatedString(categoryMap.keySet());
    }

    public Set<String> getCategorySet() {
        return categorySet;
    }

    public void setCategorySet(Set<String> categorySet) {
        this.categorySet = categorySet;
    }

    public String getIssueTrackerUrl() {
        return issueTrackerUrl;
    }

    public void setIssueTrackerUrl(String issueTrackerUrl) {
        this.issueTrackerUrl = issueTrackerUrl;
    }

    public String getSupportTicketSystemUrl() {
        return supportTicketSystemUrl;
    }

    public void setSupportTicketSystemUrl(String supportTicketSystemUrl) {
        this.supportTicketSystemUrl = supportTicketSystemUrl;
    }

    public String getForumUrl() {
        return forumUrl;
    }

    public void setForumUrl(String forumUrl) {
        this.forumUrl = forumUrl;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public void setPrivacyUrl(String privacyUrl) {
        this.privacyUrl = privacyUrl;
    }

    public String getGoogleAnalyticsId() {
        return googleAnalyticsId;
    }

    public void setGoogleAnalyticsId(String googleAnalyticsId) {
        this.googleAnalyticsId = googleAnalyticsId;
    }

    public String getLastModified() {
        return lastModified;
    }

    public String getLastModified(DateFormatHelper dateFormatHelper) {
        // A null helper returns the raw string. Otherwise the helper converts the JSON date,
        // called with true as its second argument.
        return dateFormatHelper == null ? getLastModified() :
                dateFormatHelper.getJsonDateAsString(getLastModified(), true);
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public boolean isAtlassianCommunityEnabled() {
        return atlassianCommunityEnabled;
    }

    public void setAtlassianCommunityEnabled(boolean atlassianCommunityEnabled) {
        this.atlassianCommunityEnabled = atlassianCommunityEnabled;
    }

    public RemoteVersion getLatestVersion() {
        return latestVersion;
    }

    public RemoteVersion getLatestVersion(Hosting hosting) {
        // A null hosting, or one not listed in the switch, falls through to the overall latest
        // version.
        if (hosting != null) {
            switch (hosting) {
                case SERVER: return getLatestServerVersion();
                case DATACENTER: return getLatestDataCenterVersion();
                case CLOUD: return getLatestCloudVersion();
            }
        }
        return getLatestVersion();
    }

    public void setLatestVersion(RemoteVersion version) {
        this.latestVersion = version;
        // Also files the same object into a hosting slot, so the overall and hosting-specific
        // getters may return the same instance.
        setLatestHostingVersion(version);
    }

    /**
     * Return the latest Server version
     *
     * @return latest Server version, null if none
     */
    public RemoteVersion getLatestServerVersion() {
        return latestServerVersion;
    }

    public void setLatestServerVersion(RemoteVersion version) {
        // A version that does not report server is ignored, leaving the slot unchanged.
        if (version.isServer()) {
            this.latestServerVersion = version;
        }
    }

    /**
     * Return the latest Cloud version
     *
     * @return latest Cloud version, null if none
     */
    public RemoteVersion getLatestCloudVersion() {
        return latestCloudVersion;
    }

    public void setLatestCloudVersion(RemoteVersion version) {
        // A version that does not report cloud is ignored.
        if (version.isCloud()) {
        this.latestCloudVersion = version;
        }
    }

    /**
     * Return the latest Data Center version
     *
     * @return latest Data Center version, null if none
     */
    public RemoteVersion getLatestDataCenterVersion() {
        return latestDataCenterVersion;
    }

    public void setLatestDataCenterVersion(RemoteVersion version) {
        // A version that does not report data center is ignored.
        if (version.isDataCenter()) {
            this.latestDataCenterVersion = version;
        }
    }

    /**
     * Determine if a cloud version exists of the app
     * @return true if cloud version exists
     */
    public boolean isCloud() {
        // Whether the app is offered on a hosting depends only on whether that slot has been
        // filled, not on any JSON flag.
        return latestCloudVersion != null;
    }

    /**
     * Determine if a server version exists of the app
     * @return true if server version exists
     */
    public boolean isServer() {
        return latestServerVersion != null;
    }

    /**
     * Determine if a data center version exists of the app
     * @return true if data center
     */
    public boolean isDataCenter() {
        return latestDataCenterVersion != null;
    }

    /**
     * Set the hosting version based on what hosting a version supports
     * @param version
     */
    public void setLatestHostingVersion(RemoteVersion version) {
        // Only the first matching hosting is set, in the order cloud, server, data center. A
        // version that reports both cloud and server fills only the cloud slot; the other setters
        // above can fill the rest.
        if (version.isCloud()) {
            latestCloudVersion = version;
        } else if (version.isServer()) {
            latestServerVersion = version;
        } else if (version.isDataCenter()) {
            latestDataCenterVersion = version;
        }
    }

    /**
     * Base Json.
     * @return json
     */
    @Override
    public JSONObject getJson() {
        // After addDetails this is the detail JSON with the rewritten fields, not the original
        // search result.
        return json;
    }

    /**
     * Whether app has been populated with details.
     * @return true if has been populated
     */
    public boolean includesDetails() {
        // True only once addDetails has run, whether directly or through the two-argument
        // constructor.
        return includesDetails;
    }
}
