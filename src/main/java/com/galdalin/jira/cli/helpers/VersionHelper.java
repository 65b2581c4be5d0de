package com.galdalin.jira.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.IdNameEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.Options;
import com.galdalin.jira.cli.objects.RemoteProject;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Adds, updates, gets, lists, releases, archives, copies and deletes project versions. Dates are given in the client's
 * date format and sent as yyyy-MM-dd; after names the version to move after, or First or Last.
 */
public class VersionHelper extends RestHelper {
    private static final String CONSTRUCT = "version";
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    public VersionHelper(JiraClient client) {
        super(client);
    }

    /**
     * Action: a version as labelled lines.
     */
    public String getVersion(String project, String version) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject json = getRemoteVersion(getProject(project), version, true);
        setVariables(json);
        StringBuilder builder = new StringBuilder(formatted(json, new String[] {"Id", "Name", "Description", "Start date", "Release date", "Released", "Archived", "Overdue"},
            "id", "name", "description", "startDate", "releaseDate", "released", "archived", "overdue"));
        return client.standardFinishNew("Version " + CliUtils.quoteString(value(json, "name")) + " of project " + project, builder);
    }

    /**
     * Action: add a version. One with the name already is updated with replace, else an error or with continue an
     * ignored request.
     */
    public String addVersion(String project, String name, String description, String after, String startDate, String releaseDate, boolean replace,
            boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteProject remoteProject = getProject(project);
        JSONObject existing = getRemoteVersion(remoteProject, name, false);
        if (existing != null) {
            if (replace) {
                return updateVersion(project, name, null, description, after, startDate, releaseDate);
            }
            setVariables(existing);
            return failOrIgnore(client.getStandardAlreadyExistsMessage(remoteProject, CONSTRUCT, name), doContinue);
        }
        JSONObject json = getJson(name, description, startDate, releaseDate);
        json.put("project", remoteProject.getKey());
        JSONObject added = send(RequestType.POST, "/version", json);
        move(remoteProject, added, after);
        setVariables(added);
        return client.getStandardAddedMessage(remoteProject, CONSTRUCT, new IdNameEntity(CliUtils.getLong(value(added, "id"), 0L), name)).trim();
    }

    /**
     * Action: update a version; null (or for the name blank) values are left as they are.
     */
    public String updateVersion(String project, String version, String name, String description, String after, String startDate, String releaseDate)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteProject remoteProject = getProject(project);
        JSONObject existing = getRemoteVersion(remoteProject, version, true);
        send(RequestType.PUT, "/version/" + value(existing, "id"), getJson(StringUtils.defaultIfBlank(name, null), description, startDate, releaseDate));
        move(remoteProject, existing, after);
        setVariables(existing);
        return client.getStandardUpdatedMessage(remoteProject, CONSTRUCT, new IdNameEntity(CliUtils.getLong(value(existing, "id"), 0L),
            StringUtils.defaultIfBlank(name, value(existing, "name")))).trim();
    }

    /**
     * Action: copy a version to a project (on the target server when one is given) under a name; given values replace
     * the version's own.
     */
    public String copyVersion(String project, String version, String toProject, String name, boolean replace, String description, String after,
            String startDate, String releaseDate) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject json = getRemoteVersion(getProject(project), version, true);
        return client.addTargetMessageFragment(copy(client.getClientForTarget(), json, toProject, name, replace, description, after, startDate, releaseDate));
    }

    /**
     * Action: copy all versions of a project to another, on the target server when one is given.
     */
    public String copyVersions(String project, String toProject, boolean replace) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return copyVersions(getProject(project), toProject, replace, client.getClientForTarget());
    }

    /**
     * Copy all versions of a project to another project on this server.
     */
    public String copyVersions(RemoteProject from, String toKey, boolean replace) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return copyVersions(from, toKey, replace, client);
    }

    /**
     * Copy all versions of a project to a project of the target client, in their order.
     */
    private String copyVersions(RemoteProject from, String toKey, boolean replace, JiraClient target) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<JSONObject> list = getVersionList(from, Integer.MAX_VALUE, null);
        for (JSONObject json : list) {
            copy(target, json, toKey, value(json, "name"), replace, null, null, null, null);
        }
        return client.addTargetMessageFragment(list.size() + " versions copied from project " + from.getKey() + " to project " + toKey + ".");
    }

    /**
     * Add a version like the JSON to a project of the target client, with its released and archived state.
     */
    private String copy(JiraClient target, JSONObject json, String toProject, String name, boolean replace, String description, String after,
            String startDate, String releaseDate) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        boolean ignored = !replace && target.getVersionHelper().getRemoteVersion(target.getVersionHelper().getProject(toProject), name, false) != null;
        String message = target.getVersionHelper().addVersion(toProject, name, description != null ? description : value(json, "description"), after,
            startDate, releaseDate, replace, true);
        if (!ignored) {
            JSONObject state = new JSONObject();
            state.put("released", Boolean.parseBoolean(value(json, "released")));
            state.put("archived", Boolean.parseBoolean(value(json, "archived")));
            if (startDate == null && StringUtils.isNotBlank(value(json, "startDate"))) {
                state.put("startDate", value(json, "startDate"));
            }
            if (releaseDate == null && StringUtils.isNotBlank(value(json, "releaseDate"))) {
                state.put("releaseDate", value(json, "releaseDate"));
            }
            target.getVersionHelper().send(RequestType.PUT, "/version/" + target.getReplaceMap().get("versionId"), state);
        }
        return message;
    }

    /**
     * Action: delete a version, moving its affected and fix issues to other versions when given. A missing version is
     * an error, or with continue an ignored request.
     */
    public String deleteVersion(String project, String version, String affectsVersions, String fixVersions, boolean doContinue)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteProject remoteProject = getProject(project);
        JSONObject existing = getRemoteVersion(remoteProject, version, false);
        if (existing == null) {
            return failOrIgnore(client.getStandardNotFoundMessage(remoteProject, CONSTRUCT, version), doContinue);
        }
        StringBuilder parameters = new StringBuilder();
        if (StringUtils.isNotBlank(affectsVersions)) {
            parameters.append("&moveAffectedIssuesTo=").append(value(getRemoteVersion(remoteProject, affectsVersions, true), "id"));
        }
        if (StringUtils.isNotBlank(fixVersions)) {
            parameters.append("&moveFixIssuesTo=").append(value(getRemoteVersion(remoteProject, fixVersions, true), "id"));
        }
        send(RequestType.DELETE, "/version/" + value(existing, "id") + parameters.toString().replaceFirst("^&", "?"), null);
        return client.getStandardDeletedMessage(remoteProject, CONSTRUCT, value(existing, "name")).trim();
    }

    /**
     * Action: release a version (on the date given, else today) or make it unreleased. A missing version is an error,
     * or with continue an ignored request.
     */
    public String releaseVersion(String project, String version, boolean release, String date, String description, DateFormatHelper dateFormatHelper,
            boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject json = JsonUtils.getElementJson("released", release);
        if (release) {
            json.put("releaseDate", StringUtils.isBlank(date) ? new SimpleDateFormat(DATE_FORMAT).format(new Date())
                : dateFormatHelper.convertDateStringWithException(date, DATE_FORMAT));
        }
        return changeVersion(project, version, json, description, release ? "released" : "unreleased", doContinue);
    }

    /**
     * Action: archive or restore a version. A missing version is an error, or with continue an ignored request.
     */
    public String archiveVersion(String project, String version, boolean archive, String description, boolean doContinue)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return changeVersion(project, version, JsonUtils.getElementJson("archived", archive), description, archive ? "archived" : "unarchived", doContinue);
    }

    /**
     * Change a version with the JSON (and the description when given). A missing version is an error, or with continue
     * an ignored request.
     */
    private String changeVersion(String project, String version, JSONObject json, String description, String done, boolean doContinue)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteProject remoteProject = getProject(project);
        JSONObject existing = getRemoteVersion(remoteProject, version, false);
        if (existing == null) {
            return failOrIgnore(client.getStandardNotFoundMessage(remoteProject, CONSTRUCT, version), doContinue);
        }
        if (description != null) {
            json.put("description", description);
        }
        send(RequestType.PUT, "/version/" + value(existing, "id"), json);
        setVariables(existing);
        return "Version " + CliUtils.quoteString(value(existing, "name")) + " " + done + " for project " + remoteProject.getKey() + ".";
    }

    /**
     * Action: the versions of a project as CSV, without those the exclude options name; output format 2 adds the start
     * date and whether a version is overdue.
     */
    public String getVersionList(String project, int limit, Pattern pattern, int outputFormat) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<JSONObject> list = getVersionList(getProject(project), limit, pattern);
        return outputFormat > 1
            ? finishCsv(list.size() + " versions in list", list, new String[] {"Id", "Name", "Description", "Start Date", "Release Date", "Released", "Archived", "Overdue"},
                "id", "name", "description", "startDate", "releaseDate", "released", "archived", "overdue")
            : finishCsv(list.size() + " versions in list", list, new String[] {"Id", "Name", "Description", "Release Date", "Released", "Archived"},
                "id", "name", "description", "releaseDate", "released", "archived");
    }

    /**
     * Action: run the action lines for each version.
     */
    public String runFromVersionList(String project, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return new RunTrackingHelper(client, true).run(entries(getVersionList(getProject(project), limit, pattern), "version", "name", "versionId", "id"));
    }

    /**
     * The versions of a project whose names match the pattern, up to the limit, without those the exclude options name.
     */
    private List<JSONObject> getVersionList(RemoteProject project, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject json : select(getArray(RemoteProject.getRequest(project.getKey()) + "/versions", null, null), "name", Integer.MAX_VALUE, pattern)) {
            if (list.size() < limit && keep(json, "released", Options.EXCLUDE_RELEASED, Options.EXCLUDE_NOT_RELEASED)
                && keep(json, "archived", Options.EXCLUDE_ARCHIVED, Options.EXCLUDE_NOT_ARCHIVED) && keep(json, "overdue", Options.EXCLUDE_OVERDUE, Options.EXCLUDE_NOT_OVERDUE)) {
                list.add(json);
            }
        }
        return list;
    }

    /**
     * Whether a version passes the exclude options of one flag.
     */
    private boolean keep(JSONObject json, String flag, String excludeSet, String excludeNotSet) {
        boolean set = Boolean.parseBoolean(value(json, flag));
        return !(set && client.hasOption(excludeSet)) && !(!set && client.hasOption(excludeNotSet));
    }

    /**
     * Move a version after another (by name), or to the First or Last position; nothing when blank.
     */
    private void move(RemoteProject project, JSONObject version, String after) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        if (StringUtils.isNotBlank(after)) {
            JSONObject json = new JSONObject();
            if (after.equalsIgnoreCase("first") || after.equalsIgnoreCase("last")) {
                json.put("position", StringUtils.capitalize(after.toLowerCase()));
            } else {
                json.put("after", value(getRemoteVersion(project, after, true), "self"));
            }
            send(RequestType.POST, "/version/" + value(version, "id") + "/move", json);
        }
    }

    /**
     * The version of a project with the name (ignoring case) or id.
     */
    private JSONObject getRemoteVersion(RemoteProject project, String version, boolean throwIfNotFound) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject json = find(getArray(RemoteProject.getRequest(project.getKey()) + "/versions", null, null), version);
        if (json == null && throwIfNotFound) {
            throw new Exceptions.ClientException(client.getStandardNotFoundMessage(project, CONSTRUCT, version).trim());
        }
        return json;
    }

    /**
     * The version JSON of the values given; dates from the client's format.
     */
    private JSONObject getJson(String name, String description, String startDate, String releaseDate) throws Exceptions.ClientException {
        JSONObject json = new JSONObject();
        if (name != null) {
            json.put("name", name);
        }
        if (description != null) {
            json.put("description", description);
        }
        if (StringUtils.isNotBlank(startDate)) {
            json.put("startDate", client.getDateFormatHelper().convertDateStringWithException(startDate, DATE_FORMAT));
        }
        if (StringUtils.isNotBlank(releaseDate)) {
            json.put("releaseDate", client.getDateFormatHelper().convertDateStringWithException(releaseDate, DATE_FORMAT));
        }
        return json;
    }

    /**
     * The project with the key, name or id.
     */
    private RemoteProject getProject(String project) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return client.getProjectHelper().getProjectInternal(project, true);
    }

    /**
     * The version and its id as replacement variables and reference.
     */
    private void setVariables(JSONObject json) {
        setReplacementVariables(json, "version", "name", "versionId", "id");
        client.setReferenceReplacement(value(json, "id"));
    }
}
