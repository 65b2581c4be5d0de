/*
 * String keys for command-line options and option values, added to those of the inherited options
 * class. The export code reads several of them through the client to pick request parameters and
 * chunk sizes.
 */
package com.galdalin.marketplace.cli;

public class Options extends com.galdalin.cli.cli.Options {
    public static final String OWN = "own";
    public static final String REVERSE = "reverse";
    public static final String TEXT = "text";
    public static final String STATUS = "status";
    public static final String SORT = "sort";
    public static final String CODE = "code";
    public static final String AGGREGATION = "aggregation";
    public static final String INCLUDE_ANONYMOUS = "includeAnonymous";
    public static final String REASON = "reason";
    public static final String BINARY = "binary";

    public static final String WITH_DATA_INSIGHTS = "withDataInsights";
    public static final String INCLUDE_ATLASSIAN_LICENSES = "includeAtlassianLicenses";
    public static final String INCLUDE_INACTIVE = "includeInactive";

    public static final String FIELD_ADD = "add";
    public static final String PRIVACTY_AND_SECURITY = "privacyAndSecurity";

    /**
     * The export code reads this as the number of days per request chunk, defaulting to 365.
     * Feedback, license events and free starter tier exports ignore it and always use one chunk.
     */
    public static final String CHUNKING_DAYS = "chunkingDays";

    public static final String EXPERT_DISCOUNT_OPT_OUT = "expertDiscountOptOut";
    public static final String LICENSE_TYPE = "licenseType";

    public static final String VALUE_WEEK = "week";
    public static final String VALUE_MONTH = "month";
}
