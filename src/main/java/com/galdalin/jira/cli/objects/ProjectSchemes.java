/*
 * Turns each scheme parameter of the client into a looked-up scheme object held in its own field,
 * so a later step can read the schemes or their ids through the getters. Only
 * getInstanceFromParameters fills the fields, and it checks the parameters one at a time in a
 * fixed order, each through its own helper on the client. Any parameter that is absent or blank
 * leaves its field null, isEmpty reports whether all eight fields are still null, and the id
 * getters turn a null scheme into a null id.
 */
package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.jira.cli.JiraClient;

import org.apache.commons.lang3.StringUtils;

/**
 * The schemes named by the scheme parameters of a create or clone project action, looked up before the project
 * is made so that a wrong name fails first.
 */
public class ProjectSchemes {

    protected RemoteScheme issueSecurityScheme;
    protected RemoteScheme notificationScheme;
    protected RemotePermissionScheme permissionScheme;
    protected RemotePriorityScheme priorityScheme;
    protected RemoteWorkflowScheme workflowScheme;
    protected RemoteIssueTypeScheme issueTypeScheme;
    protected RemoteIssueTypeScreenScheme issueTypeScreenScheme;
    protected RemoteFieldConfigurationScheme fieldConfigurationScheme;

    /**
     * Look up the schemes named by issueSecurityScheme, notificationScheme, permissionScheme, priorityScheme,
     * workflowScheme, issueTypeScheme, issueTypeScreenScheme and fieldConfigurationScheme.
     *
     * @param client The client with the parameters.
     * @return The schemes; empty when none is named.
     * @throws ClientException When a named scheme is not found.
     * @throws RemoteRestException When the server fails.
     */
    public static ProjectSchemes getInstanceFromParameters(JiraClient client) throws ClientException, RemoteRestException {

        // Every field starts null and each block below fills only its own field, so a parameter
        // that is not given leaves its scheme null.
        ProjectSchemes schemes = new ProjectSchemes();
        // isNotBlank skips the lookup for null, "" and whitespace-only values alike, so a
        // parameter given as " " acts as if it were absent.
        String name = client.getString("issueSecurityScheme");
        if (StringUtils.isNotBlank(name)) {
            // Issue security and notification schemes both go through the same project helper
            // lookup, told apart only by the type string passed with the name.
            schemes.issueSecurityScheme = client.getProjectHelper().getScheme(name, "IssueSecurityScheme", true);
        }
        name = client.getString("notificationScheme");
        if (StringUtils.isNotBlank(name)) {
            schemes.notificationScheme = client.getProjectHelper().getScheme(name, "NotificationScheme", true);
        }
        name = client.getString("permissionScheme");
        if (StringUtils.isNotBlank(name)) {
            schemes.permissionScheme = client.getPermissionSchemeHelper().getPermissionSchemeInternal(name, null, true);
        }
        name = client.getString("priorityScheme");
        if (StringUtils.isNotBlank(name)) {
            schemes.priorityScheme = client.getPrioritySchemeHelper().findPriorityScheme(name, true);
        }
        name = client.getString("workflowScheme");
        if (StringUtils.isNotBlank(name)) {
            schemes.workflowScheme = client.getWorkflowHelper().getRemoteWorkflowSchemeBasic(name, true);
        }
        name = client.getString("issueTypeScheme");
        if (StringUtils.isNotBlank(name)) {
            schemes.issueTypeScheme = client.getIssueTypeSchemeHelper().getIssueTypeScheme(name, false, true);
        }
        name = client.getString("issueTypeScreenScheme");
        if (StringUtils.isNotBlank(name)) {
            schemes.issueTypeScreenScheme = client.getIssueTypeScreenSchemeHelper().getIssueTypeScreenScheme(name, true);
        }
        name = client.getString("fieldConfigurationScheme");
        if (StringUtils.isNotBlank(name)) {
            schemes.fieldConfigurationScheme = client.getFieldConfigurationSchemeHelper().getRemoteFieldConfigurationScheme(name, true);
        }
        // An exception from any lookup leaves this method, so no partly filled instance is
        // returned; for example, a good permissionScheme followed by an unknown workflowScheme
        // throws, and the permission scheme already found is discarded.
        return schemes;

    }

    /**
     * Whether no scheme was named.
     *
     * @return True when empty.
     */
    public boolean isEmpty() {

        // True only when every field is null, for example after getInstanceFromParameters when no
        // scheme parameter had a nonblank value.
        return issueSecurityScheme == null && notificationScheme == null && permissionScheme == null && priorityScheme == null
                && workflowScheme == null && issueTypeScheme == null && issueTypeScreenScheme == null && fieldConfigurationScheme == null;

    }

    public RemoteScheme getIssueSecurityScheme() {

        return issueSecurityScheme;

    }

    public RemoteScheme getNotificationScheme() {

        return notificationScheme;

    }

    public RemotePermissionScheme getPermissionScheme() {

        return permissionScheme;

    }

    public RemotePriorityScheme getPriorityScheme() {

        return priorityScheme;

    }

    public RemoteWorkflowScheme getWorkflowScheme() {

        return workflowScheme;

    }

    public String getWorkflowSchemeId() {

        // Gives null instead of failing when no workflow scheme was named, so a caller can pass
        // the id on without checking for the scheme first.
        return workflowScheme == null ? null : workflowScheme.getIdString();

    }

    public RemoteIssueTypeScheme getIssueTypeScheme() {

        return issueTypeScheme;

    }

    public RemoteIssueTypeScreenScheme getIssueTypeScreenScheme() {

        return issueTypeScreenScheme;

    }

    public String getIssueTypeScreenSchemeId() {

        // Same null handling as the workflow scheme id: no issue type screen scheme gives a null
        // id.
        return issueTypeScreenScheme == null ? null : issueTypeScreenScheme.getIdString();

    }

    public RemoteFieldConfigurationScheme getFieldConfigurationScheme() {

        return fieldConfigurationScheme;

    }

    public String getFieldConfigurationSchemeId() {

        // Same null handling: no field configuration scheme gives a null id rather than an
        // exception.
        return fieldConfigurationScheme == null ? null : fieldConfigurationScheme.getIdString();

    }
}
