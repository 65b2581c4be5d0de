/*
 * Adds string constants to the shared common constants: reference tokens, permission keys, version
 * strings and request field names.
 */
package com.galdalin.jira.cli;

public class Constants extends com.galdalin.common.cli.Constants {

    public static final String REFERENCE_PROJECT = "@project";
    public static final String REFERENCE_CREATE = "@CREATE";

    /**
     * Permission keys in upper snake case, spelled the same as their constant names.
     */
    public static final String PERMISSION_ADMINISTER = "ADMINISTER";
    public static final String PERMISSION_BROWSE_PROJECTS = "BROWSE_PROJECTS";
    public static final String PERMISSION_CREATE_ISSUES = "CREATE_ISSUES";
    public static final String PERMISSION_CREATE_ATTACHMENTS = "CREATE_ATTACHMENTS";
    public static final String PERMISSION_ADD_COMMENTS = "ADD_COMMENTS";
    public static final String PERMISSION_LINK_ISSUES = "LINK_ISSUES";
    public static final String PERMISSION_MANAGE_WATCHERS = "MANAGE_WATCHERS";
    public static final String PERMISSION_WORK_ON_ISSUES = "WORK_ON_ISSUES";

    /**
     * Dotted major.minor strings; the constant name drops the dot, so VERSION710 holds 7.10.
     */
    public static final String VERSION710 = "7.10";
    public static final String VERSION81 = "8.1";
    public static final String VERSION82 = "8.2";
    public static final String VERSION84 = "8.4";

    /**
     * Camel case names, spelled like the REST paging parameters startAt and maxResults.
     */
    public static final String EXPAND = "expand";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String OPTION_IDS = "optionIds";
    public static final String DEFAULT_OPTION_ID = "defaultOptionId";
    public static final String DEFAULT_SCHEME = "defaultScheme";
    public static final String MAX_RESULTS = "maxResults";
    public static final String STARTAT = "startAt";
    public static final String PROJECT_KEY = "projectKeys";
    public static final String PROJECTKEY = "projectKey";
    public static final String ID = "id";
    /**
     * Unlike its neighbours this value is an English phrase rather than a field name.
     */
    public static final String NA_ACTION = "for this action";
    public static final String TYPE = "type";
    public static final String KEY = "key";
    public static final String PROJECTARCHIVED = "projectArchived";
    public static final String TASKID = "taskId";
    public static final String INDEX_COMMENTS = "indexComments";
    public static final String INDEX_CHANGEHISTORY = "indexChangeHistory";
    public static final String INDEX_WORKLOGS = "indexWorklogs";
    /**
     * Holds foreground, without the index prefix of the three values before it.
     */
    public static final String REINDEX_FOREGROUND = "foreground";

    /**
     * Two visibility kinds, group and role.
     */
    public static final String WORK_VISIBILITY_GROUP = "group";
    public static final String WORK_VISIBILITY_ROLE = "role";

}
