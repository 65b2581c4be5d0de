/*
 * Reads every copy switch and the link option from the client once, in the constructor, so one
 * instance is a fixed snapshot of what a clone or copy should take along; callers then ask it
 * through accessors named after the switches. Only two values can change after construction:
 * copyLinks, through its setter, and the exclude field list, which the constructor never sets and
 * which stays null until a caller supplies it.
 */
package com.galdalin.jira.cli.objects;

import com.galdalin.jira.cli.JiraClient;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * What a clone or copy takes along, from the action's switches (copyAttachments, copyComments, ..., continue,
 * quiet, replace) and the link to make between the original and the copy.
 */
public class CopyParameters {

    protected final boolean copyAttachments;
    protected final boolean copyComments;
    protected final boolean copyComponents;
    protected final boolean copyEstimates;
    /**
     * Unlike the other switches this field is not final, so setCopyLinks can turn link copying on
     * or off after the switches have been read.
     */
    protected boolean copyLinks;
    protected final boolean copyProperties;
    protected final boolean copyRemoteLinks;
    protected final boolean copyRoleActors;
    protected final boolean copySubtaskEstimates;
    protected final boolean copySubtasks;
    protected final boolean copyVersions;
    protected final boolean copyWatchers;
    protected final boolean copyWork;
    protected final boolean cloneIssues;
    protected final boolean doContinue;
    protected final boolean quiet;
    protected final boolean replace;
    protected final boolean useParentReporter;
    protected final boolean useParentVersions;
    protected final String link;
    /**
     * Not filled by the constructor, so it is null until setExcludeFieldList is called and every
     * reader must allow for null.
     */
    protected List<String> excludeFieldList;

    public CopyParameters(JiraClient client) {

        copyAttachments = client.getFlag("copyAttachments");
        copyComments = client.getFlag("copyComments");
        copyComponents = client.getFlag("copyComponents");
        copyEstimates = client.getFlag("copyEstimates");
        copyLinks = client.getFlag("copyLinks");
        copyProperties = client.getFlag("copyProperties");
        copyRemoteLinks = client.getFlag("copyRemoteLinks");
        copyRoleActors = client.getFlag("copyRoleActors");
        copySubtaskEstimates = client.getFlag("copySubtaskEstimates");
        copySubtasks = client.getFlag("copySubtasks");
        copyVersions = client.getFlag("copyVersions");
        copyWatchers = client.getFlag("copyWatchers");
        copyWork = client.getFlag("copyWork");
        cloneIssues = client.getFlag("cloneIssues");
        // The switch is named continue, but continue is a Java keyword and cannot name a field or
        // method, so the value is kept as doContinue.
        doContinue = client.getFlag("continue");
        quiet = client.getFlag("quiet");
        replace = client.getFlag("replace");
        useParentReporter = client.getFlag("useParentReporter");
        useParentVersions = client.getFlag("useParentVersions");
        // trimToNull maps an absent, empty or blank link option to null, so getLink returns null
        // for "no link"; a value such as "  relates " is kept as "relates".
        link = StringUtils.trimToNull(client.getString("link"));

    }

    public boolean copyAttachments() {

        return copyAttachments;

    }

    public boolean copyComments() {

        return copyComments;

    }

    public boolean copyComponents() {

        return copyComponents;

    }

    public boolean copyEstimates() {

        return copyEstimates;

    }

    public boolean copyLinks() {

        return copyLinks;

    }

    /**
     * Overwrites the value read from the copyLinks switch, so every later call to copyLinks()
     * returns the new value.
     */
    public void setCopyLinks(boolean copyLinks) {

        this.copyLinks = copyLinks;

    }

    public boolean copyProperties() {

        return copyProperties;

    }

    public boolean copyRemoteLinks() {

        return copyRemoteLinks;

    }

    public boolean copyRoleActors() {

        return copyRoleActors;

    }

    public boolean copySubtaskEstimates() {

        return copySubtaskEstimates;

    }

    public boolean copySubtasks() {

        return copySubtasks;

    }

    public boolean copyVersions() {

        return copyVersions;

    }

    public boolean copyWatchers() {

        return copyWatchers;

    }

    public boolean copyWork() {

        return copyWork;

    }

    public boolean cloneIssues() {

        return cloneIssues;

    }

    public boolean doContinue() {

        return doContinue;

    }

    public boolean quiet() {

        return quiet;

    }

    public boolean replace() {

        return replace;

    }

    public boolean useParentReporter() {

        return useParentReporter;

    }

    public boolean useParentVersions() {

        return useParentVersions;

    }

    /**
     * The link type to make from the original to the copy.
     *
     * @return The link, or null for none.
     */
    public String getLink() {

        // Already trimmed, never blank: either null or a name with no surrounding spaces.
        return link;

    }

    /**
     * The validated ids of the fields not to copy.
     *
     * @return The ids, or null until set.
     */
    public List<String> getExcludeFieldList() {

        return excludeFieldList;

    }

    /**
     * Stores the reference given rather than a copy, so later changes the caller makes to that
     * list are seen through getExcludeFieldList.
     */
    public void setExcludeFieldList(List<String> excludeFieldList) {

        this.excludeFieldList = excludeFieldList;

    }
}
