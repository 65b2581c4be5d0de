/*
 * Wraps a base issue and lazily builds two things from it: a fully loaded issue with a field
 * converter attached, and an accessor for the parent issue. getIssue picks one of two paths. It
 * refetches the issue with all field metadata when a converter was passed in or the key-based
 * constructor asked for the default one. Otherwise it clones the base issue's fields against the
 * cached field metadata. Both results are kept in fields, so repeated calls return the same
 * objects.
 */
package com.galdalin.jira.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.converters.Converter;
import com.galdalin.jira.cli.objects.RemoteIssue;

public class IssueAccessor extends Helper {
    /**
     * Resolved issue, null until getIssue first runs; afterwards every call returns this same
     * instance.
     */
    protected RemoteIssue issue;
    protected RemoteIssue baseIssue;
    protected IssueAccessor parentIssueAccessor;
    protected Converter converter;
    protected String dateFormat;
    /**
     * Set only by the key-based constructor; in getIssue it wins over any converter field, and the
     * default converter is built from the issue's project key.
     */
    protected boolean useDefaultConverter;

    public IssueAccessor(JiraClient client, RemoteIssue remoteIssue) {
        super(client);
        baseIssue = remoteIssue;
    }

    public IssueAccessor(JiraClient client, RemoteIssue remoteIssue, Converter converter) {
        this(client, remoteIssue);
        this.converter = converter;
    }

    public IssueAccessor(JiraClient client, String issueKey, String dateFormat) throws Exceptions.RemoteRestException {
        this(client, new RemoteIssue(client, null, issueKey));
        this.dateFormat = dateFormat;
        this.useDefaultConverter = true;
    }

    public IssueAccessor getParentIssueAccessor() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        if(parentIssueAccessor == null) {
            // An issue without a parent gets this accessor itself as its parent accessor. A real
            // parent reuses the converter already attached to the base issue's fields.
            parentIssueAccessor = baseIssue.hasParent() ? new IssueAccessor(client, baseIssue.getParent(), baseIssue.getFields().getConverter()) : this;
        }

        return parentIssueAccessor;
    }

    public RemoteIssue getIssue() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        if(issue == null) {
            if(useDefaultConverter || converter != null) {
                issue = client.getIssueHelper().getRemoteIssueRestAllMeta(baseIssue.getKey());
                issue.getFields().setConverter(useDefaultConverter ? client.getIssueHelper().getNewDefaultConverter(issue.getProject().getKey()) : converter);
            } else {
                try {
                    // If cloning against cached field metadata fails, the uncloned base issue is
                    // used instead, and the exception is only printed when verbose output is
                    // available.
                    issue = baseIssue.clone(baseIssue.getFields().clone(client.getCacheHelper().getAllFieldsMeta()));
                } catch (Exceptions.ClientException | Exceptions.RemoteRestException exception) {
                    issue = baseIssue;
                    if(issue.getVerboseOut() != null) issue.getVerboseOut().println("Ignored exception: " + exception.toString());
                }
            }
        }

        return issue;
    }

    public boolean keyEquals(String key) {
        // Compares against the base issue's key, so no server fetch is needed; a null argument
        // simply gives false.
        return baseIssue.getKey().equals(key);
    }
}
