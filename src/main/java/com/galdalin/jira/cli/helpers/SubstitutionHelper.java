package com.galdalin.jira.cli.helpers;

import com.galdalin.cli.cli.helpers.DefaultSubstitutionHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.fields.FieldConstants;
import com.galdalin.jira.cli.objects.RemoteIssue;

/**
 * Replaces bracketed references with replacement variables and, when an original issue is set, with the values of
 * its fields: a reference such as %summary% or %customfield_10010% takes the issue's field value, and a reference
 * prefixed with parent. takes the field of the issue's parent.
 */
public class SubstitutionHelper extends DefaultSubstitutionHelper {
    private static final String PARENT_PREFIX = "parent.";

    protected IssueAccessor issueAccessor;

    public SubstitutionHelper(JiraClient client) {
        super(client);
    }

    /**
     * The issue whose fields the references name.
     */
    public void setOriginalIssue(RemoteIssue issue) {
        issueAccessor = issue == null ? null : new IssueAccessor((JiraClient) client, issue);
    }

    /**
     * A replacement variable, else a field of the original issue (or of its parent).
     */
    @Override
    protected String getValue(String name) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String value = super.getValue(name);
        if (value == null && issueAccessor != null) {
            IssueAccessor accessor = name.startsWith(PARENT_PREFIX) ? issueAccessor.getParentIssueAccessor() : issueAccessor;
            String field = FieldConstants.fromCliName(name.startsWith(PARENT_PREFIX) ? name.substring(PARENT_PREFIX.length()) : name);
            RemoteIssue issue = accessor.getIssue();
            value = issue.getFields().keySet().contains(field) ? issue.getFields().getString(field) : null;
        }
        return value;
    }
}
