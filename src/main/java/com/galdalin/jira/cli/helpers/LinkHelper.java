package com.galdalin.jira.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.I18n;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.objects.CopyResult;
import com.galdalin.jira.cli.objects.RemoteIssue;
import com.galdalin.jira.cli.objects.RemoteIssueLink;
import com.galdalin.jira.cli.objects.RemoteIssueLinkType;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Links issues, lists and deletes links, and manages link types. A link type is named by its name, id, or its inward
 * or outward description; naming the inward description links the issues the other way round.
 */
public class LinkHelper extends RestHelper {
    private static final int MAX_RESULTS = 100;

    public LinkHelper(JiraClient client) {
        super(client);
    }

    /**
     * Action: link an issue to another, with the comment (for a role or group) parameters when given.
     */
    public String linkIssue(String issue, String toIssue, String linkType) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return link(issue, toIssue, linkType, client.getString("comment"), client.getString("role"), client.getString("group"));
    }

    /**
     * Link an issue to another with a comment (for a role or group) when given; counted in the result when one is
     * given.
     */
    public String linkIssue(RemoteIssue from, String toKey, String linkType, String comment, String role, String group, CopyResult result)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String message = link(from.getKey(), toKey, linkType, comment, role, group);
        if (result != null) {
            result.incrementSuccessCount(CopyResult.KEY.LINKS);
        }
        return message;
    }

    /**
     * Link an issue to another. Naming the type by its inward text makes the issue the inward end.
     */
    private String link(String issue, String toIssue, String linkType, String comment, String role, String group) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteIssueLinkType type = getLinkType(linkType);
        boolean inward = !linkType.equalsIgnoreCase(type.getName()) && !linkType.equals(type.getIdString())
            && linkType.equalsIgnoreCase(type.getInwardDescription()) && !linkType.equalsIgnoreCase(type.getOutwardDescription());
        JSONObject body = null;
        if (StringUtils.isNotBlank(comment)) {
            body = JsonUtils.getElementJson("body", comment);
            if (StringUtils.isNotBlank(role) || StringUtils.isNotBlank(group)) {
                JSONObject visibility = JsonUtils.getElementJson("type", StringUtils.isNotBlank(role) ? "role" : "group");
                visibility.put("value", StringUtils.isNotBlank(role) ? role : group);
                body.put("visibility", visibility);
            }
        }
        addLink(issue, toIssue, type.getName(), inward, body);
        return client.getText(I18n.completion_issues_link, issue, toIssue, CliUtils.quoteString(type.getName()));
    }

    /**
     * Give an issue the links that another issue has (same type, direction and other end).
     *
     * @param useTarget Kept for the copy calls' common form; links are made on this server.
     */
    public String copyLinks(CopyResult result, RemoteIssue from, RemoteIssue to, boolean useTarget, boolean throwOnError)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<JSONObject> links = new ArrayList<>();
        for (RemoteIssueLink link : getIssueLinks(from.getKey())) {
            JSONObject json = JsonUtils.getElementJson("type", link.getTypeName());
            json.put("toIssue", link.getToIssue());
            json.put("inward", "inward".equals(link.getDirection()));
            links.add(json);
        }
        return copyAll(result, CopyResult.KEY.LINKS, links, to.getKey(), I18n.completion_links_copy2, throwOnError,
            link -> addLink(to.getKey(), value(link, "toIssue"), value(link, "type"), Boolean.parseBoolean(value(link, "inward")), null));
    }

    /**
     * Link two issues with a type, the issue being the inward or the outward end, with a comment or none.
     */
    void addLink(String issue, String toIssue, String type, boolean inward, JSONObject comment) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject json = new JSONObject();
        json.put("type", JsonUtils.getElementJson("name", type));
        json.put("outwardIssue", JsonUtils.getElementJson("key", inward ? toIssue : issue));
        json.put("inwardIssue", JsonUtils.getElementJson("key", inward ? issue : toIssue));
        if (comment != null) {
            json.put("comment", comment);
        }
        send(RequestType.POST, "/issueLink", json);
    }

    /**
     * Action: delete the links of a type between two issues.
     */
    public String deleteLink(String issue, String toIssue, String linkType) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteIssueLinkType type = getLinkType(linkType);
        int count = 0;
        for (RemoteIssueLink link : getIssueLinks(issue)) {
            if (toIssue.equalsIgnoreCase(link.getToIssue()) && link.getTypeId() == type.getId()) {
                send(RequestType.DELETE, "/issueLink/" + link.getId(), null);
                count++;
            }
        }
        if (count == 0) {
            throw new Exceptions.ClientException("No " + CliUtils.quoteString(type.getName()) + " link found from issue " + issue + " to issue " + toIssue + ".");
        }
        return count + " links deleted from issue " + issue + " to issue " + toIssue + ".";
    }

    /**
     * Action: the links of an issue, or of the issues a JQL query finds, as CSV.
     */
    public String getLinkList(String issueOrJql, boolean isIssue, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteIssueLink> list = getLinkListInternal(issueOrJql, isIssue, limit, pattern);
        return finishEntities(list.size() + " links in list", RemoteIssueLink::appendCsvHeader, list);
    }

    /**
     * Action: run the action lines for each link.
     */
    public String runFromLinkList(String issueOrJql, boolean isIssue, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return new RunTrackingHelper(client, true).run(getLinkListInternal(issueOrJql, isIssue, limit, pattern));
    }

    /**
     * The links whose type names match the pattern, up to the limit, of an issue or of the issues of a query.
     */
    private List<RemoteIssueLink> getLinkListInternal(String issueOrJql, boolean isIssue, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteIssueLink> list = new ArrayList<>();
        if (isIssue) {
            addLinks(list, getIssueLinks(issueOrJql), limit, pattern);
            return list;
        }
        for (JSONObject issue : pages("/search", Map.of("jql", issueOrJql, "fields", "issuelinks"), "issues", Integer.MAX_VALUE, null, "key", MAX_RESULTS)) {
            addLinks(list, getLinks(value(issue, "key"), issue), limit, pattern);
        }
        return list;
    }

    /**
     * Add the links whose type names match the pattern while under the limit.
     */
    private static void addLinks(List<RemoteIssueLink> list, List<RemoteIssueLink> links, int limit, Pattern pattern) {
        for (RemoteIssueLink link : links) {
            if (list.size() < limit && (pattern == null || pattern.matcher(StringUtils.defaultString(link.getTypeName())).matches())) {
                list.add(link);
            }
        }
    }

    /**
     * The links of an issue.
     */
    List<RemoteIssueLink> getIssueLinks(String issue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("fields", "issuelinks");
        JSONObject json = getJson("/issue/" + issue, parameters);
        return getLinks(StringUtils.defaultIfBlank(value(json, "key"), issue), json);
    }

    /**
     * The links in the fields of an issue's JSON.
     */
    private static List<RemoteIssueLink> getLinks(String issue, JSONObject json) {
        List<RemoteIssueLink> list = new ArrayList<>();
        Object links = json.get("fields") instanceof JSONObject ? ((JSONObject) json.get("fields")).get("issuelinks") : null;
        for (Object link : links instanceof JSONArray ? (JSONArray) links : new JSONArray()) {
            list.add(new RemoteIssueLink(issue, (JSONObject) link));
        }
        return list;
    }

    /**
     * Action: the link types as CSV.
     */
    public String getLinkTypeList() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteIssueLinkType> list = getLinkTypes();
        return finishEntities(list.size() + " link types in list", builder -> builder.append(RemoteIssueLinkType.getCsvHeader()), list);
    }

    /**
     * Action: add a link type. The description is its inward and outward text unless the inward or outward options
     * give them. One with the name already is an error, or with continue an ignored request.
     */
    public String addLinkType(String name, String description, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteIssueLinkType existing = RemoteIssueLinkType.findByNameIgnoreCase(name, getLinkTypes());
        if (existing != null) {
            existing.setReplacementVariables(client.getReplaceMap());
            return failOrIgnore("Link type " + CliUtils.quoteString(name) + " already exists.", doContinue);
        }
        RemoteIssueLinkType type = new RemoteIssueLinkType(send(RequestType.POST, "/issueLinkType", getJson(name, description)));
        type.setReplacementVariables(client.getReplaceMap());
        return "Link type " + CliUtils.quoteString(name) + " added with id " + type.getId() + ".";
    }

    /**
     * Action: update the name or the inward and outward texts of a link type.
     */
    public String updateLinkType(String link, String name, String description) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteIssueLinkType type = getLinkType(link);
        send(RequestType.PUT, "/issueLinkType/" + type.getId(), getJson(StringUtils.defaultIfBlank(name, null), StringUtils.defaultIfBlank(description, null)));
        return "Link type " + CliUtils.quoteString(type.getName()) + " updated.";
    }

    /**
     * Action: remove a link type. A missing one is an error, or with continue an ignored request.
     */
    public String removeLinkType(String link, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteIssueLinkType type = RemoteIssueLinkType.findLink(link, getLinkTypes());
        if (type == null) {
            return failOrIgnore("Link type " + CliUtils.quoteString(link) + " not found.", doContinue);
        }
        send(RequestType.DELETE, "/issueLinkType/" + type.getId(), null);
        return "Link type " + CliUtils.quoteString(type.getName()) + " removed.";
    }

    /**
     * The link type JSON: name, and inward and outward texts from the options or the description.
     */
    private JSONObject getJson(String name, String description) {
        JSONObject json = new JSONObject();
        if (name != null) {
            json.put("name", name);
        }
        String inward = StringUtils.defaultIfBlank(client.getOptionValue("inward"), description);
        String outward = StringUtils.defaultIfBlank(client.getOptionValue("outward"), description);
        if (inward != null) {
            json.put("inward", inward);
        }
        if (outward != null) {
            json.put("outward", outward);
        }
        return json;
    }

    /**
     * The link type with the name, id, or inward or outward text.
     */
    private RemoteIssueLinkType getLinkType(String linkType) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteIssueLinkType type = RemoteIssueLinkType.findLink(linkType, getLinkTypes());
        if (type == null) {
            throw new Exceptions.ClientException("Link type " + CliUtils.quoteString(linkType) + " not found.");
        }
        return type;
    }

    /**
     * All link types.
     */
    private List<RemoteIssueLinkType> getLinkTypes() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteIssueLinkType> list = new ArrayList<>();
        for (Object object : getArray("/issueLinkType", null, "issueLinkTypes")) {
            list.add(new RemoteIssueLinkType((JSONObject) object));
        }
        return list;
    }
}
