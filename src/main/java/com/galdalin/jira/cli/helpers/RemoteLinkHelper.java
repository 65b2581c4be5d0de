package com.galdalin.jira.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.I18n;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.objects.CopyResult;
import com.galdalin.jira.cli.objects.RemoteIssue;
import com.galdalin.remote.cli.objects.RemoteApplicationLink;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Adds, lists and removes the remote links of issues: links to a URL, or to an issue on this or the target server
 * (through its application link unless the avoidApplicationLink option is given), optionally with a link back.
 */
public class RemoteLinkHelper extends RestHelper {

    public RemoteLinkHelper(JiraClient client) {
        super(client);
    }

    /**
     * Action: add a remote link named name to a URL, or to another issue (on the target server when given); with a
     * reverse link text, the other issue gets a link back.
     *
     * @param summary Summary of the linked object, or null for none.
     */
    public String addRemoteLink(String issue, String name, String relationship, String url, String toIssue, String reverseLink, String targetServer, String summary)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        if (StringUtils.isBlank(toIssue)) {
            if (StringUtils.isBlank(url)) {
                throw new Exceptions.ClientException(client.getText(I18n.error_misc_urlOrToIssueRequired));
            }
            addLink(client, issue, getJson(name, relationship, url, summary));
            return client.getText(I18n.completion_links_remoteAdded, CliUtils.quoteString(name), issue);
        }
        JiraClient target = StringUtils.isNotBlank(targetServer) ? client.getClientForTarget() : client;
        JSONObject json = getJson(name, relationship, StringUtils.defaultIfBlank(url, target.getServer() + "/browse/" + toIssue), summary);
        RemoteApplicationLink link = client.hasOption("avoidApplicationLink") ? null : target.getApplicationLink();
        if (link != null) {
            json.put("globalId", "appId=" + link.getId() + "&issueId=" + value(target.getRemoteLinkHelper().getJson("/issue/" + toIssue, null), "id"));
            JSONObject application = JsonUtils.getElementJson("type", "com.atlassian.jira");
            application.put("name", link.getName());
            json.put("application", application);
        }
        addLink(client, issue, json);
        String message = link == null ? client.getText(I18n.completion_links_remoteAdded, CliUtils.quoteString(name), issue)
            : client.getText(I18n.completion_links_remoteAddedUsing, CliUtils.quoteString(name), issue, link.getName());
        if (StringUtils.isNotBlank(reverseLink)) {
            try {
                addLink(target, toIssue, getJson(issue, reverseLink, client.getServer() + "/browse/" + issue, null));
                message += client.getText(I18n.completion_links_remoteReverse, toIssue);
            } catch (Exceptions.ClientException | Exceptions.RemoteRestException exception) {
                message += " " + client.getText(I18n.error_links_noReverseLink, CliUtils.exceptionMessage(exception));
            }
        }
        return message;
    }

    /**
     * Action: remove the remote links of an issue with the name (title) or id.
     */
    public String removeRemoteLink(String issue, String name) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<JSONObject> links = new ArrayList<>();
        for (JSONObject json : getLinks(issue)) {
            if (name.equals(value(json, "object.title")) || name.equals(value(json, "id"))) {
                links.add(json);
            }
        }
        if (links.isEmpty()) {
            throw new Exceptions.ClientException(client.getText(I18n.error_links_remoteNotFound, CliUtils.quoteString(name)));
        }
        for (JSONObject json : links) {
            send(RequestType.DELETE, "/issue/" + issue + "/remotelink/" + value(json, "id"), null);
        }
        return client.getText(I18n.completion_links_remoteRemoved, CliUtils.quoteString(name), issue);
    }

    /**
     * Action: the remote links of an issue as CSV, of a relationship when given, whose names match the first pattern
     * and URLs the second.
     */
    public String getRemoteLinkList(String issue, String relationship, int outputFormat, int limit, com.google.re2j.Pattern regex, com.google.re2j.Pattern regex2)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<JSONObject> list = getLinks(issue, relationship, limit, regex, regex2);
        String message = client.getText(I18n.completion_links_remoteList, list.size());
        return outputFormat > 1
            ? finishCsv(message, list, new String[] {"Id", "Name", "Relationship", "URL", "Summary", "Application", "Global Id"},
                "id", "object.title", "relationship", "object.url", "object.summary", "application.name", "globalId")
            : finishCsv(message, list, new String[] {"Id", "Name", "Relationship", "URL"}, "id", "object.title", "relationship", "object.url");
    }

    /**
     * Action: run the action lines for each remote link.
     */
    public String runFromRemoteLinkList(String issue, String relationship, int limit, com.google.re2j.Pattern regex, com.google.re2j.Pattern regex2)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return new RunTrackingHelper(client, true).run(entries(getLinks(issue, relationship, limit, regex, regex2),
            "remoteLinkId", "id", "remoteLink", "object.title", "remoteLinkUrl", "object.url"));
    }

    /**
     * The remote links of an issue, of a relationship when given, whose names match the first pattern and URLs the
     * second (whole match), up to the limit.
     */
    private List<JSONObject> getLinks(String issue, String relationship, int limit, com.google.re2j.Pattern regex, com.google.re2j.Pattern regex2)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject json : getLinks(issue)) {
            if (list.size() < limit && (StringUtils.isBlank(relationship) || relationship.equalsIgnoreCase(value(json, "relationship")))
                && (regex == null || regex.matcher(value(json, "object.title")).matches()) && (regex2 == null || regex2.matcher(value(json, "object.url")).matches())) {
                list.add(json);
            }
        }
        return list;
    }

    /**
     * All remote links of an issue.
     */
    private List<JSONObject> getLinks(String issue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return select(getArray("/issue/" + issue + "/remotelink", null, null), "id", Integer.MAX_VALUE, null);
    }

    /**
     * Post a remote link to an issue of a client's server.
     */
    private static void addLink(JiraClient target, String issue, JSONObject json) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject answer = target.getRemoteLinkHelper().send(RequestType.POST, "/issue/" + issue + "/remotelink", json);
        if (answer != null) {
            target.getReplaceMap().put("remoteLinkId", value(answer, "id"));
        }
    }

    /**
     * The remote link JSON: relationship and the linked object (url, title and summary).
     */
    private static JSONObject getJson(String title, String relationship, String url, String summary) {
        JSONObject object = JsonUtils.getElementJson("url", url);
        object.put("title", title);
        if (summary != null) {
            object.put("summary", summary);
        }
        JSONObject json = new JSONObject();
        json.put("object", object);
        if (StringUtils.isNotBlank(relationship)) {
            json.put("relationship", relationship);
        }
        return json;
    }

    /**
     * Copy the remote links of an issue to another.
     *
     * @param useTarget Copy to the issue on the target server when one is given.
     */
    public String copyRemoteLinks(CopyResult result, RemoteIssue from, RemoteIssue to, boolean useTarget, boolean throwOnError)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JiraClient target = useTarget ? client.getClientForTarget() : client;
        return copyAll(result, CopyResult.KEY.REMOTELINKS, getLinks(from.getKey()), to.getKey(), I18n.completion_remotelinks_copy2, throwOnError, link -> {
            JSONObject json = new JSONObject(link);
            json.remove("id");
            json.remove("self");
            addLink(target, to.getKey(), json);
        });
    }
}
