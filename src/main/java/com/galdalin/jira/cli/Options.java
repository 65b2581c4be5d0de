/*
 * Extends the shared option constants with the long option names used by the Jira commands. Each
 * constant's value is the literal name as spelled on the command line. Most are flags that adjust
 * an action, such as wait or trash. Others name include and exclude filters applied to listed
 * results.
 */
package com.galdalin.jira.cli;

/**
 * The parent is referenced by its full package name because it has the same simple name, Options.
 * Its constants stay reachable through this class.
 */
public class Options extends com.galdalin.cli.cli.Options
{
    //
    // Command line options (long)
    //
    public static final String WAIT = "wait";
    public static final String TRASH = "trash";
    public static final String CONTINUE_WITH_DEFAULT = "continueWithDefault";
    public static final String DELETE_ENABLED = "deleteEnabled";

    public static final String HEX = "hex";
    public static final String PARENT = "parent";
    public static final String CHILD = "child";
    public static final String CREATE_ANOTHER = "createAnother";
    public static final String CACHE_JQL_RESULT = "cacheJqlResult";
    public static final String LOG_ELAPSED_TIME = "logElapsedTime";
    public static final String DISASSOCIATE = "disassociate";
    public static final String AVOID_APPLICATION_LINK = "avoidApplicationLink";
    public static final String OVERRIDE_SCREEN_SECURITY = "overrideScreenSecurity";
    /**
     * This value is all lowercase, unlike the camelCase spelling of the names around it, so it
     * must be matched exactly as written.
     */
    public static final String MERGE_CLONE_MAP = "mergeclonemap";
    public static final String OUTWARD = "outward";
    public static final String INWARD = "inward";
    public static final String INCLUDE_DEPRECATED = "includeDeprecated";
    public static final String INCLUDE_SYSTEM_MANAGED = "includeSystemManaged";
    public static final String INCLUDE_ARCHIVED = "includeArchived";
    public static final String INCLUDE_DELETED = "includeDeleted";
    public static final String INCLUDE_NEXTGEN = "includeNextgen";
    public static final String INCLUDE_TEAM_MANAGED = "includeTeamManaged";
    public static final String INCLUDE_DRAFTS = "includeDrafts";
    public static final String INCLUDE_CUSTOMERS = "includeCustomers";
    public static final String INCLUDE_APPS = "includeApps";
    /**
     * Each of the released, archived and overdue exclude flags has an excludeNot counterpart
     * below, which names the opposite condition.
     */
    public static final String EXCLUDE_SUBTASKS = "excludeSubtasks";
    public static final String EXCLUDE_RELEASED = "excludeReleased";
    public static final String EXCLUDE_ARCHIVED = "excludeArchived";
    public static final String EXCLUDE_OVERDUE = "excludeOverdue";
    public static final String EXCLUDE_NOT_RELEASED = "excludeNotReleased";
    public static final String EXCLUDE_NOT_ARCHIVED = "excludeNotArchived";
    public static final String EXCLUDE_NOT_OVERDUE = "excludeNotOverdue";
    public static final String EXCLUDE_DISABLED = "excludeDisabled";

    /**
     * These three include flags are kept apart from the result filters above and name comments,
     * change history and worklogs.
     */
    public static final String INCLUDE_COMMENTS = "includeComments";
    public static final String INCLUDE_CHANGEHISTORY = "includeChangeHistory";
    public static final String INCLUDE_WORKLOGS = "includeWorklogs";

}
