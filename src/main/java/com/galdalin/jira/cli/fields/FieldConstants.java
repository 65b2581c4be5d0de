/*
 * Holds the string names of Jira fields, custom field type keys and schema types, and maps field
 * ids to and from the shorter names the command line accepts. Only toCliName and fromCliName do
 * any work; the rest are plain constants, and Java string equality on them is exact and
 * case-sensitive.
 */
package com.galdalin.jira.cli.fields;

/**
 * Class with important field constants.
 *
 */
public class FieldConstants {

    //Constants

    public static final String REQUEST_ALL_FIELDS = "*all";                 // pass to option --fields to retrieve all fields

    /**
     * The values are a comma, one space and the three-character space-hyphen-space, so the cascade
     * separator cannot be matched as a single character.
     */
    public static final String ARRAY_FIELD_SEPARATOR = ",";
    public static final String LABEL_FIELD_SEPARATOR = " ";
    public static final String CASCADE_FIELD_CHILD_SEPARATOR = " - ";

    //Mapping between field names and their CLI names

    public static String toCliName(String constant) {
        // Case-sensitive: only the lowercase ids issuetype, duedate and versions are renamed, so
        // "IssueType" comes back unchanged. The case labels are literals equal to ISSUE_TYPE,
        // DUE_DATE and AFFECTED_VERSIONS rather than references to them, so changing one of those
        // constants without this switch breaks the round trip with fromCliName. A null argument
        // throws NullPointerException, as any switch on a null String does.
        switch (constant) {
            case "issuetype": return "type";
            case "duedate": return "date";
            case "versions": return "affectsVersions";
            default: return constant;
        }
    }

    /**
     * Unmatched names come back in their original case, so "fixversions" stays "fixversions" and
     * does not become FIX_VERSIONS. Round trip: toCliName("versions") gives "affectsVersions",
     * which lowercases to "affectsversions" and maps back to "versions".
     */
    public static String fromCliName(String cli) {
        // The input is lowercased only for matching, so every case label must be lowercase, since
        // a label with a capital could never match. Null input throws NullPointerException here.
        switch (cli.toLowerCase()) {
            case "type": return ISSUE_TYPE;
            case "date": return DUE_DATE;
            case "affectsversions": return AFFECTED_VERSIONS;
            // The six estimate spellings, including the spaced forms, all collapse to
            // TIMETRACKING; toCliName has no reverse case, so toCliName("timetracking") returns
            // "timetracking" and the estimate that was named is lost.
            case "originalestimate":
            case "original estimate":
            case "currentestimate":
            case "timeestimate":
            case "remaining estimate":
            case "timeoriginalestimate": return TIMETRACKING;
            default: return cli;
        }
    }

    //Constants for the different custom field types

    public static final String CUSTOMFIELD_TYPE_SELECT = "com.atlassian.jira.plugin.system.customfieldtypes:select";
    /**
     * Each CUSTOMFIELD_TYPE_ key, starting with CUSTOMFIELD_TYPE_SELECT above, is a prefix, a
     * colon and a type name; single and multi variants share the prefix and differ only after the
     * colon.
     */
    public static final String CUSTOMFIELD_TYPE_MULTISELECT = "com.atlassian.jira.plugin.system.customfieldtypes:multiselect";
    public static final String CUSTOMFIELD_TYPE_MULTICHECKBOXES = "com.atlassian.jira.plugin.system.customfieldtypes:multicheckboxes";
    public static final String CUSTOMFIELD_TYPE_RADIOBUTTONS = "com.atlassian.jira.plugin.system.customfieldtypes:radiobuttons";
    public static final String CUSTOMFIELD_TYPE_CASCADINGSELECT = "com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect";
    public static final String CUSTOMFIELD_TYPE_PROJECT = "com.atlassian.jira.plugin.system.customfieldtypes:project";
    public static final String CUSTOMFIELD_TYPE_MULTIVERSION = "com.atlassian.jira.plugin.system.customfieldtypes:multiversion";

    public static final String CUSTOMFIELD_TYPE_TEAM = "com.atlassian.jira.plugin.system.customfieldtypes:atlassian-team";

    public static final String CUSTOMFIELD_TYPE_USERPICKER = "com.atlassian.jira.plugin.system.customfieldtypes:userpicker";
    public static final String CUSTOMFIELD_TYPE_GROUPPICKER = "com.atlassian.jira.plugin.system.customfieldtypes:grouppicker";
    /**
     * Each multi picker key ends with the matching single key's type name, so a suffix test on
     * "userpicker" or "grouppicker" matches both; only equality separates them.
     */
    public static final String CUSTOMFIELD_TYPE_MULTIUSERPICKER = "com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker";
    public static final String CUSTOMFIELD_TYPE_MULTIGROUPPICKER = "com.atlassian.jira.plugin.system.customfieldtypes:multigrouppicker";

    public static final String CUSTOMFIELD_TYPE_DATEPICKER = "com.atlassian.jira.plugin.system.customfieldtypes:datepicker";

    public static final String CUSTOMFIELD_TYPE_LABELS = "com.atlassian.jira.plugin.system.customfieldtypes:labels";

    public static final String CUSTOMFIELD_TYPE_AGILE_LEXO_RANK = "com.pyxis.greenhopper.jira:gh-lexo-rank";
    public static final String CUSTOMFIELD_TYPE_AGILE_SPRINT = "com.pyxis.greenhopper.jira:gh-sprint";
    public static final String CUSTOMFIELD_TYPE_AGILE_EPICLINK = "com.pyxis.greenhopper.jira:gh-epic-link";

    public static final String CUSTOMFIELD_TYPE_DEVELOPMENT_SERVER = "com.atlassian.jira.plugins.jira-development-integration-plugin:devsummary";
    /**
     * This key is DEVELOPMENT_SERVER plus the suffix "cf", so the server key is a prefix of it and
     * startsWith cannot tell the two apart.
     */
    public static final String CUSTOMFIELD_TYPE_DEVELOPMENT_CLOUD = "com.atlassian.jira.plugins.jira-development-integration-plugin:devsummarycf";

    public static final String CUSTOMFIELD_TYPE_SERVICE_DESK_REQUEST_TYPE = "com.atlassian.servicedesk:vp-origin";
    public static final String CUSTOMFIELD_TYPE_SERVICE_DESK_TIME_TO_RESOLUTION = "com.atlassian.servicedesk:sd-sla-field";
    public static final String CUSTOMFIELD_TYPE_SERVICE_DESK_APPROVALS = "com.atlassian.servicedesk.approvals-plugin:sd-approvals";
    public static final String CUSTOMFIELD_TYPE_SERVICE_DESK_ORGANIZATIONS = "com.atlassian.servicedesk:sd-customer-organizations";
    public static final String CUSTOMFIELD_TYPE_SERVICE_DESK_REQUEST_LANGUAGE = "com.atlassian.servicedesk.servicedesk-lingo-integration-plugin:sd-request-language";

    /**
     * An item type name with no prefix or colon, unlike the CUSTOMFIELD_TYPE_ keys.
     */
    public static final String CUSTOMFIELD_ITEM_TYPE_SERVICE_DESK_ORGANIZATION = "sd-customerorganization";

    public static final String CUSTOMFIELD_TYPE_TEMPO_ACCOUNT = "com.tempoplugin.tempo-accounts:accounts.customfield";     //Tempo Accounts field
    public static final String CUSTOMFIELD_TYPE_TEMPO_ACCOUNT_CLOUD = "com.atlassian.plugins.atlassian-connect-plugin:io.tempo.jira__account";       //Cloud: Tempo Accounts field

    public static final String CUSTOMFIELD_TYPE_PROJECT_SPECIFIC_SELECT = "jira.plugin.projectspecificselectfield.jpssf:singlecftype";
    public static final String CUSTOMFIELD_TYPE_PROJECT_SPECIFIC_MULTISELECT = "jira.plugin.projectspecificselectfield.jpssf:multicftype";

    /**
     * This object key is a prefix of the three keys below it, which add "-multi", "-reference" or
     * both.
     */
    public static final String CUSTOMFIELD_TYPE_INSIGHT_SELECT = "com.riadalabs.jira.plugins.insight:rlabs-customfield-object";
    public static final String CUSTOMFIELD_TYPE_INSIGHT_MULTISELECT = "com.riadalabs.jira.plugins.insight:rlabs-customfield-object-multi";
    public static final String CUSTOMFIELD_TYPE_INSIGHT_REFERENCE_SELECT = "com.riadalabs.jira.plugins.insight:rlabs-customfield-object-reference";
    public static final String CUSTOMFIELD_TYPE_INSIGHT_REFERENCE_MULTISELECT = "com.riadalabs.jira.plugins.insight:rlabs-customfield-object-reference-multi";

    //Constants for the field.schema.type property

    public static final String ARRAY = "array";
    public static final String OPTION = "option";
    /**
     * Begins with OPTION, so a prefix test on OPTION also matches this type.
     */
    public static final String OPTION_WITH_CHILD = "option-with-child";
    public static final String ISSUE_LINK = "issuelink";
    public static final String ANY = "any";
    public static final String STRING = "string";
    public static final String JSON = "json";                       //Structured type
    public static final String USER = "user";
    public static final String GROUP = "group";
    public static final String VERSION = "version";
    public static final String COMPONENT = "component";
    public static final String SECURITY_LEVEL = "securitylevel";
    public static final String ISSUE_RESTRICTION = "issuerestriction";
    /**
     * The same string that toCliName gives for DUE_DATE, so passing DATE through fromCliName
     * returns "duedate".
     */
    public static final String DATE = "date";
    public static final String DATETIME = "datetime";
    public static final String LABEL = "label";
    public static final String NUMBER = "number";
    /**
     * Mixed case, unlike TIMETRACKING, and not one of the spellings fromCliName maps.
     */
    public static final String AGGREGATE_TIMETRACKING = "aggregateTimetracking";
    public static final String SUBTASKS = "subtasks";
    public static final String ID_QUALIFIER = "_id";

    //Constants for some specific system fields

    public static final String PROJECT = "project";
    public static final String PARENT = "parent";
    public static final String KEY = "key";
    /**
     * The server id, which toCliName shows as "affectsVersions".
     */
    public static final String AFFECTED_VERSIONS = "versions";
    public static final String ASSIGNEE = "assignee";
    public static final String REPORTER = "reporter";
    public static final String CREATOR = "creator";
    public static final String COMPONENTS = "components";
    public static final String COMMENT = "comment";
    /**
     * Hyphenated, unlike the other system field ids here.
     */
    public static final String COMMENTS_PAGE = "comments-page";
    public static final String DESCRIPTION = "description";
    public static final String DUE_DATE = "duedate";
    public static final String ENVIRONMENT = "environment";
    /**
     * Mixed case; fromCliName returns "fixversions" unchanged, so lowercase user input does not
     * equal this constant.
     */
    public static final String FIX_VERSIONS = "fixVersions";
    public static final String ISSUE_TYPE = "issuetype";
    public static final String ISSUE_LINKS = "issuelinks";
    public static final String ATTACHMENT = "attachment";
    public static final String PRIORITY = "priority";
    public static final String SECURITY = "security";
    public static final String SUMMARY = "summary";
    public static final String TIMETRACKING = "timetracking";
    public static final String CREATED = "created";
    public static final String UPDATED = "updated";
    public static final String RESOLUTION_DATE = "resolutiondate";
    public static final String STATUS = "status";
    public static final String RESOLUTION = "resolution";
    public static final String LABELS = "labels";
    public static final String TIME_ORIGINAL_ESTIMATE = "timeoriginalestimate";
    public static final String TIME_ESTIMATE = "timeestimate";
    /**
     * Contains a space and, like ORIGINAL_ESTIMATE_NAME, is one of the spellings fromCliName maps
     * to TIMETRACKING.
     */
    public static final String TIME_ESTIMATE_NAME = "remaining estimate";
    public static final String TIME_SPENT = "timespent";
    public static final String AGGREGATE_TIME_SPENT = "aggregatetimespent";
    public static final String VOTES = "votes";
    public static final String VOTERS = "voter";
    public static final String WATCHES = "watches";
    public static final String WORKLOG = "worklog";

    //For Agile integration

    public static final String EPIC_LINK = "Epic Link";
    /**
     * Display-style names with capitals and spaces; fromCliName has no case for them and returns
     * them as given.
     */
    public static final String PARENT_LINK = "Parent Link";
    public static final String EPIC = "epic";

    //For Atlassian team integration

    public static final String TEAM =  "Team";
    /**
     * A fixed id in the customfield_ form, kept alongside the TEAM display name; toCliName and
     * fromCliName pass it through unchanged.
     */
    public static final String TEAM_ID =  "customfield_10001";

    //For Tempo integration

    public static final String ORIGINAL_ESTIMATE = "originalestimate";
    public static final String ORIGINAL_ESTIMATE_NAME = "original estimate";
    public static final String CURRENT_ESTIMATE = "currentestimate";

    //Archival
    public static final String ARCHIVEDDATE = "archivedDate";
    public static final String ARCHIVEDBY = "archivedBy";
    public static final String PROJECTARCHIVED = "projectArchived";

    //For Project Custom Fields integration

    public static final String PCFU_READ_ONLY_STRING_ISSUE_FIELD = "read-only-string-issue-field";
    /**
     * Unlike the other keys in this group, this one and the one above are bare names without the
     * shared colon-separated prefix.
     */
    public static final String PCFU_READ_ONLY_NUMBER_ISSUE_FIELD = "read-only-number-issue-field";
    public static final String PCFU_CHECKBOX = "com.keplerrominfo.jira.plugins.keplercf:sil-options-checkbox-cf";
    public static final String PCFU_INTERVAL_FIELD = "com.keplerrominfo.jira.plugins.keplercf:intervalcf";
    public static final String PCFU_MULTI_SELECT = "com.keplerrominfo.jira.plugins.keplercf:sil-options-multi-select-cf";
    public static final String PCFU_MULTIPLE_AUTOCOMPLETE = "com.keplerrominfo.jira.plugins.keplercf:sil-options-cf";
    public static final String PCFU_RADIO_BUTTONS = "com.keplerrominfo.jira.plugins.keplercf:sil-options-radio-cf";
    public static final String PCFU_REGULAR_EXPRESSION = "com.keplerrominfo.jira.plugins.keplercf:regexcf";
    public static final String PCFU_SIL_SCRIPT = "com.keplerrominfo.jira.plugins.keplercf:silscriptcf";
    public static final String PCFU_SIL_USER_PICKER = "com.keplerrominfo.jira.plugins.keplercf:siluserpicker";
    public static final String PCFU_SINGLE_AUTOCOMPLETE = "com.keplerrominfo.jira.plugins.keplercf:single-ac-sil-options-cf";
    public static final String PCFU_SINGLE_SELECT = "com.keplerrominfo.jira.plugins.keplercf:sil-options-single-select-cf";

}
