package com.galdalin.agile.cli;

/**
 * Contains constants used in this package
 *
 */
public class Constants extends com.galdalin.common.cli.Constants {
/**
 * Greenhopper service
 */
    public static final String GREENHOPPER_SERVICE = "/rest/greenhopper";
/**
 * Chunk size limit for issue lists
 */
    public static final int ISSUE_LIST_CHUNK_LIMIT = 100;
/**
 * Amount of overlap between issue list chunks
 */
    public static final int ISSUE_LIST_OVERLAP_COUNT = 5;
/**
 * Only need to get the key for issue lists
 */
    public static final String KEY_ISSUE_FIELD = "key";
/**
 * Default issue fields (everything except comments and worklogs)
 */
    public static final String DEFAULT_ISSUE_FIELDS = "*all,-comment,-worklog";
/**
 * Issue fields including comments, for when comments are included
 */
    public static final String DEFAULT_ISSUE_FIELDS_WITH_COMMENTS = "*all,-worklog";
/**
 * Issue fields used by the run from actions
 */
    public static final String RUN_FROM_ISSUE_FIELDS = "project,parent";
/**
 * Constants for json value fields
 */
    public static final String KANBAN = "kanban";
    /**
     * The board type values are "kanban" and "scrum", alongside the Kanban constant above.
     */
    public static final String SCRUM = "scrum";
    public static final String SPRINT = "sprint";
    public static final String BACKLOG = "backlog";
    public static final String QUERY = "query";
    public static final String ALL_MATCHES = "allMatches";
    public static final String NAME = "name";
    public static final String ID = "id";
    public static final String ORIGIN_BOARD_ID = "originBoardId";
    public static final String START_DATE = "startDate";
    public static final String END_DATE = "endDate";
    /**
     * These paging fields go together. startAt and maxResults select a page, values holds its
     * entries, and isLast marks the final page.
     */
    public static final String MAX_RESULTS = "maxResults";
    public static final String START_AT = "startAt";
    public static final String IS_LAST = "isLast";
    public static final String VALUES = "values";
    public static final String STATE = "state";
    /**
     * Sprint state values are active, future and closed. They are compared as these exact
     * lower-case strings.
     */
    public static final String ACTIVE = "active";
    public static final String FUTURE = "future";
    public static final String COLUMNS = "columns";
    public static final String CLOSED = "closed";
    public static final String ISSUES = "issues";
    public static final String TOTAL = "total";
    public static final String JQL = "jql";
    public static final String FIELDS = "fields";
    public static final String SEARCH = "search";
    public static final String KEY = "key";
    public static final String TOP = "top";
    /**
     * Rank placement keys name the issue that the moved issues are put before or after.
     */
    public static final String RANK_BEFORE_ISSUE = "rankBeforeIssue";
    public static final String RANK_AFTER_ISSUE = "rankAfterIssue";
    public static final String PROJECT = "project";
    public static final String ERRORS = "errors";
    public static final String VERSION_NAME = "versionName";
    public static final String RELEASE_DATE = "releaseDate";
    public static final String DESCRIPTION = "description";
    /**
     * This is the board id key name used with the greenhopper service.
     */
    public static final String RAPID_VIEW_ID = "rapidViewId";
    public static final String COLUMN_ID = "columnId";
    /**
     * Board administrators are sent as lists under userKeys and groupKeys.
     */
    public static final String BOARD_ADMINS = "boardAdmins";
    public static final String USER_KEYS = "userKeys";
    public static final String GROUP_KEYS = "groupKeys";
}
