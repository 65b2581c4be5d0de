package com.galdalin.jira.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.I18n;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.objects.RemoteGroup;
import com.galdalin.jira.cli.objects.RemoteProject;
import com.galdalin.jira.cli.objects.RemoteProjectRole;
import com.galdalin.jira.cli.objects.RemoteUser;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Manages project roles and the users and groups (actors) that hold them in projects. Users are named by user name on
 * server and account id on Cloud; groups by name on server and group id on Cloud.
 */
public class ProjectRoleHelper extends RestHelper {

    public ProjectRoleHelper(JiraClient client) {
        super(client);
    }

    /**
     * Action: the roles (of a project when given) as CSV.
     */
    public String getProjectRoleList(String project, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteProjectRole> list = getProjectRoleList(project, true, pattern);
        return finishEntities(list.size() + " project roles in list", RemoteProjectRole::appendCsvHeader, list);
    }

    /**
     * The roles of a project (all roles when blank) whose names match the pattern.
     *
     * @param throwIfNotFound Throw for an unknown project rather than give no roles.
     */
    public List<RemoteProjectRole> getProjectRoleList(String projectKey, boolean throwIfNotFound, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteProjectRole> list = new ArrayList<>();
        JSONArray roles = getArray("/role", null, null);
        JSONObject projectRoles = null;
        if (StringUtils.isNotBlank(projectKey)) {
            try {
                projectRoles = getJson(RemoteProject.getRequest(projectKey) + "/role", null);
            } catch (Exceptions.RemoteResourceNotFoundException exception) {
                if (throwIfNotFound) {
                    throw exception;
                }
                return list;
            }
        }
        for (JSONObject json : select(roles, "name", Integer.MAX_VALUE, pattern)) {
            if (projectRoles == null || projectRoles.containsKey(value(json, "name"))) {
                list.add(new RemoteProjectRole(json));
            }
        }
        return list;
    }

    /**
     * Action: for each project (of the lead and category when given), the roles that the user holds, directly or
     * with groups through a group the user is in.
     */
    public String getProjectRoleByUserList(String userId, RemoteUser lead, String category, boolean includeGroups, Pattern pattern)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteUser user = client.getUserHelper().getRemoteUser(null, userId, null, true);
        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            builder.append("\"Project\",\"Role\",\"Actor\",\"Type\"\n");
        }
        int count = 0;
        for (RemoteProject project : client.getProjectHelper().getRemoteProjectList(lead, category, Integer.MAX_VALUE, null, false, true, false)) {
            for (RemoteProjectRole role : getProjectRoleList(project.getKey(), false, pattern)) {
                for (Object object : getActors(project.getKey(), role)) {
                    JSONObject actor = (JSONObject) object;
                    boolean isUser = value(actor, "type").contains("user");
                    String name = isUser ? StringUtils.defaultIfBlank(value(actor, "actorUser.accountId"), value(actor, "name")) : value(actor, "name");
                    if (isUser ? name.equals(user.getUserKey()) || name.equals(user.getUserId()) : includeGroups && user.inGroup(name)) {
                        CliUtils.appendDoubleQuoteStringWithComma(builder, project.getKey());
                        CliUtils.appendDoubleQuoteStringWithComma(builder, role.getName());
                        CliUtils.appendDoubleQuoteStringWithComma(builder, value(actor, "displayName"));
                        CliUtils.appendDoubleQuoteString(builder, isUser ? "user" : "group");
                        builder.append('\n');
                        count++;
                    }
                }
            }
        }
        return client.standardFinishNew(count + " project roles for user " + userId, count > 0, builder);
    }

    /**
     * Action: add a role. One with the name already is updated with replace, else an error or with continue an ignored
     * request.
     */
    public String addProjectRole(String name, String description, boolean replace, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteProjectRole existing = getProjectRole(name, false);
        if (existing != null) {
            if (replace) {
                return updateProjectRole(name, null, description);
            }
            existing.setReplacementVariables(client.getReplaceMap());
            return failOrIgnore("Project role " + CliUtils.quoteString(name) + " already exists.", doContinue);
        }
        JSONObject json = JsonUtils.getElementJson("name", name);
        json.put("description", StringUtils.defaultString(description));
        RemoteProjectRole role = new RemoteProjectRole(send(RequestType.POST, "/role", json));
        role.setReplacementVariables(client.getReplaceMap());
        return "Project role " + CliUtils.quoteString(name) + " added with id " + role.getId() + ".";
    }

    /**
     * Action: update the name and description of a role; null keeps a value.
     */
    public String updateProjectRole(String role, String name, String description) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteProjectRole remoteRole = getProjectRole(role, true);
        JSONObject json = new JSONObject();
        json.put("name", StringUtils.defaultIfBlank(name, remoteRole.getName()));
        json.put("description", description != null ? description : remoteRole.getDescription());
        send(RequestType.PUT, "/role/" + remoteRole.getId(), json);
        remoteRole.setReplacementVariables(client.getReplaceMap());
        return "Project role " + CliUtils.quoteString(remoteRole.getName()) + " updated.";
    }

    /**
     * Action: remove a role. A missing one is an error, or with continue an ignored request.
     */
    public String removeProjectRole(String role, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteProjectRole remoteRole = getProjectRole(role, false);
        if (remoteRole == null) {
            return failOrIgnore(client.getText(I18n.error_projects_roleNotFound, CliUtils.quoteString(role)), doContinue);
        }
        send(RequestType.DELETE, "/role/" + remoteRole.getId(), null);
        return "Project role " + CliUtils.quoteString(remoteRole.getName()) + " removed.";
    }

    /**
     * Action: the users and groups of a role in a project as CSV.
     */
    public String getProjectRoleActorList(String project, String role) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteProjectRole remoteRole = getProjectRole(project, role);
        List<JSONObject> list = select(getActors(project, remoteRole), "displayName", Integer.MAX_VALUE, null);
        return client.includeProjectRoleActorsUserName()
            ? finishCsv(list.size() + " actors in list", list, new String[] {"Type", "Name", "Display Name"}, "type", "name", "displayName")
            : finishCsv(list.size() + " actors in list", list, new String[] {"Type", "Id", "Display Name"}, "type", "actorUser.accountId", "displayName");
    }

    /**
     * Action: add users and groups (comma separated) to a role of a project, or remove them. A user or group that
     * is not known is an error, or with continue skipped.
     */
    public String addOrRemoveProjectRoleActors(String project, String role, String userIds, String groups, boolean add, boolean doContinue)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteProjectRole remoteRole = getProjectRole(project, role);
        String request = RemoteProject.getRequest(project) + "/role/" + remoteRole.getId();
        List<String> users = new ArrayList<>();
        for (String user : CsvUtilities.csvDataAsListWithSingleQuote(StringUtils.defaultString(userIds))) {
            RemoteUser remoteUser = client.getUserHelper().getRemoteUserInternal(user, true, !doContinue);
            if (remoteUser != null) {
                users.add(client.isCloud() ? remoteUser.getUserKey() : remoteUser.getUserId());
            }
        }
        List<String> groupIds = new ArrayList<>();
        for (String group : CsvUtilities.csvDataAsListWithSingleQuote(StringUtils.defaultString(groups))) {
            RemoteGroup remoteGroup = client.getUserHelper().getRemoteGroup(group, !doContinue);
            if (remoteGroup != null) {
                groupIds.add(client.isCloud() ? remoteGroup.getId() : remoteGroup.getName());
            }
        }
        String groupKey = client.isCloud() ? "groupId" : "group";
        if (add) {
            for (String[] kind : new String[][] {{"user"}, {groupKey}}) {
                List<String> names = kind[0].equals("user") ? users : groupIds;
                if (!names.isEmpty()) {
                    JSONArray array = new JSONArray();
                    array.addAll(names);
                    JSONObject json = new JSONObject();
                    json.put(kind[0], array);
                    send(RequestType.POST, request, json);
                }
            }
        } else {
            for (String user : users) {
                delete(request, "user", user);
            }
            for (String group : groupIds) {
                delete(request, groupKey, group);
            }
        }
        return (users.size() + groupIds.size()) + " actors " + (add ? "added to" : "removed from") + " role " + CliUtils.quoteString(remoteRole.getName())
            + " for project " + project + ".";
    }

    /**
     * Action: give each role of a project the users and groups that the role has in another project.
     */
    public String copyProjectRoleActors(String from, String to) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        int count = 0;
        for (RemoteProjectRole role : getProjectRoleList(from, true, null)) {
            List<String> users = new ArrayList<>();
            List<String> groups = new ArrayList<>();
            for (Object object : getActors(from, role)) {
                JSONObject actor = (JSONObject) object;
                if (value(actor, "type").contains("user")) {
                    users.add(StringUtils.defaultIfBlank(value(actor, "actorUser.accountId"), value(actor, "name")));
                } else {
                    groups.add(StringUtils.defaultIfBlank(value(actor, "actorGroup.groupId"), value(actor, "name")));
                }
            }
            if (!users.isEmpty() || !groups.isEmpty()) {
                addOrRemoveProjectRoleActors(to, role.getName(), String.join(",", users), String.join(",", groups), true, true);
                count++;
            }
        }
        return "Actors of " + count + " roles copied from project " + from + " to project " + to + ".";
    }

    /**
     * The role with the name (ignoring case) or id.
     */
    public RemoteProjectRole getProjectRole(String role, boolean throwIfNotFound) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteProjectRole remoteRole = RemoteProjectRole.findByNameOrIdIgnoreCase(role, getProjectRoleList(null, true, null));
        if (remoteRole == null && throwIfNotFound) {
            throw new Exceptions.ClientException(client.getText(I18n.error_projects_roleNotFound, CliUtils.quoteString(role)));
        }
        return remoteRole;
    }

    /**
     * The role with the name (ignoring case) or id in a project; an error when the project has no such role.
     */
    public RemoteProjectRole getProjectRole(String projectKey, String role) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteProjectRole remoteRole = RemoteProjectRole.findByNameOrIdIgnoreCase(role, getProjectRoleList(projectKey, true, null));
        if (remoteRole == null) {
            throw new Exceptions.ClientException(client.getText(I18n.error_projects_roleNotFound, CliUtils.quoteString(role)));
        }
        return remoteRole;
    }

    /**
     * The actors of a role in a project.
     */
    private JSONArray getActors(String projectKey, RemoteProjectRole role) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return getArray(RemoteProject.getRequest(projectKey) + "/role/" + role.getId(), null, "actors");
    }

    /**
     * Remove one actor from a role.
     */
    private void delete(String request, String key, String name) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(RequestType.DELETE);
        helper.setParameters("?" + key + "=" + CliUtils.encode(name));
        helper.makeStandardRequest(request);
    }
}
