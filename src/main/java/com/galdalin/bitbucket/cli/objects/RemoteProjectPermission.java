/*
 * Holds one project-level grant read from the REST API: a project key, a group name, a user and a
 * permission level. The constructor parses the grant JSON, and the CSV methods write one row per
 * grant after a matching header. The static helpers validate a requested level and build the users
 * or groups permission paths under the project's request path.
 */
package com.galdalin.bitbucket.cli.objects;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import org.json.simple.JSONObject;

public class RemoteProjectPermission {
    protected String project;
    protected String group;
    protected RemoteUser user;
    protected RemoteProjectPermission.PERMISSION permission;

    /**
     * Two flags shape the allowed levels: PROJECT_ADMIN is dropped for personal projects, and
     * REPO_CREATE is offered only when hasRepoCreate is true. getListOfValues and
     * getValidPermission apply the same two flags.
     */
    public enum PERMISSION {
        PROJECT_READ, PROJECT_WRITE, PROJECT_ADMIN, REPO_CREATE;

        public static String getListOfValues(boolean isPersonalProject, boolean hasRepoCreate) {
            return PROJECT_READ + ", " + PROJECT_WRITE + (isPersonalProject ? "" : ", " + PROJECT_ADMIN) + (hasRepoCreate ? ", " + REPO_CREATE : "");
        }

        public static RemoteProjectPermission.PERMISSION toPermission(String permission) {
            try {
                return RemoteProjectPermission.PERMISSION.valueOf(permission.toUpperCase());
            } catch (Exception e) {
                return null;
            }
        }
    }

    public RemoteProjectPermission() {
    }

    /**
     * The project key is upper-cased here, but setProject stores it as given. The permission text
     * goes through toPermission, so an unrecognized value leaves permission null.
     */
    public RemoteProjectPermission(String project, JSONObject json) throws Exceptions.RemoteRestException {
        this.project = project.toUpperCase();
        setGroup(JsonUtils.getString((JsonUtils.getJson((JsonUtils.getString(json, "group")))), "name"));
        setUser(new RemoteUser(JsonUtils.getJson(json, "user")));
        setPermission(JsonUtils.getString(json, "permission"));
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public RemoteUser getUser() {
        return user;
    }

    public void setUser(RemoteUser user) {
        this.user = user;
    }

    public RemoteProjectPermission.PERMISSION getPermission() {
        return permission;
    }

    public void setPermission(RemoteProjectPermission.PERMISSION permission) {
        this.permission = permission;
    }

    public void setPermission(String permission) {
        this.permission = RemoteProjectPermission.PERMISSION.toPermission(permission);
    }

    public static void appendCsvHeader(StringBuilder msg) {
        msg.append("\"Project\",\"Permission\",\"Group\",");
        RemoteUser.appendCsvHeaderSubset(msg);
    }

    /**
     * Columns are written as project, permission, group, then the user's subset columns, matching
     * the order of appendCsvHeader. The permission must be set because its toString is called.
     */
    public void appendCsv(StringBuilder msg) {
        CliUtils.appendDoubleQuoteStringWithComma(msg, project);
        CliUtils.appendDoubleQuoteStringWithComma(msg, this.permission.toString());
        CliUtils.appendDoubleQuoteStringWithComma(msg, group);
        user.appendCsvSubset(msg);
        msg.append("\n");
    }

    /**
     * Three cases raise a parameter error that lists the allowed values: an unrecognized name,
     * PROJECT_ADMIN on a personal project, and REPO_CREATE when hasRepoCreate is false. For
     * example, "project_admin" with isPersonalProject true fails, and the message lists
     * "PROJECT_READ, PROJECT_WRITE".
     */
    public static RemoteProjectPermission.PERMISSION getValidPermission(String permission, boolean isPersonalProject, boolean hasRepoCreate) throws Exceptions.ClientException {
        RemoteProjectPermission.PERMISSION permissionInstance = RemoteProjectPermission.PERMISSION.toPermission(permission);

        if (permissionInstance == null || isPersonalProject && permissionInstance == RemoteProjectPermission.PERMISSION.PROJECT_ADMIN || !hasRepoCreate && permissionInstance == RemoteProjectPermission.PERMISSION.REPO_CREATE) {
            throw new Exceptions.ParameterClientException(permission + " is not valid. Valid permissions are " +
                    RemoteProjectPermission.PERMISSION.getListOfValues(isPersonalProject, hasRepoCreate) + ".");

        }

        return permissionInstance;
    }

    public String getRequest(boolean isGroup) {
        return getRequestBase(project) + (isGroup ? "/groups" : "/users");
    }

    /**
     * Because RemoteProject.getRequest upper-cases and encodes the key, project "abc" with isGroup
     * true gives "/projects/ABC/permissions/groups".
     */
    public static String getRequestBase(String project, boolean isGroup) {
        return getRequestBase(project) + (isGroup ? "/groups" : "/users");
    }

    public static String getRequestBase(String project) {
        return RemoteProject.getRequest(project) + "/permissions";
    }
}
