/*
 * Holds one repository-level grant parsed from REST JSON: the repository it applies to, a group
 * name, a user and a permission level. CSV rows take the project and slug from the repository so
 * they line up with the header. The static helpers check a permission name and build the users or
 * groups permission paths under the repository's request path.
 */
package com.galdalin.bitbucket.cli.objects;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import org.json.simple.JSONObject;

public class RemoteRepositoryPermission {
    protected RemoteRepository repository;
    protected String group;
    protected RemoteUser user;
    protected RemoteRepositoryPermission.PERMISSION permission;

    /**
     * toPermission upper-cases before the lookup, so "repo_write" gives REPO_WRITE; a null or
     * unknown name yields null.
     */
    public enum PERMISSION {
        REPO_READ, REPO_WRITE, REPO_ADMIN;

        public static String getListOfValues() {
            return REPO_READ + ", " + REPO_WRITE + ", " + REPO_ADMIN;
        }

        public static RemoteRepositoryPermission.PERMISSION toPermission(String permission) {
            try {
                return RemoteRepositoryPermission.PERMISSION.valueOf(permission.toUpperCase());
            } catch (Exception e) {
                return null;
            }
        }
    }

    public RemoteRepositoryPermission() {
    }

    /**
     * The group name comes from the name field inside the group object. The permission text goes
     * through toPermission, so an unrecognized value leaves permission null.
     */
    public RemoteRepositoryPermission(RemoteRepository repository, JSONObject json) throws Exceptions.RemoteRestException {
        this.repository = repository;
        setGroup(JsonUtils.getString((JsonUtils.getJson((JsonUtils.getString(json, "group")))), "name"));
        setUser(new RemoteUser(JsonUtils.getJson(json, "user")));
        setPermission(JsonUtils.getString(json, "permission"));
    }

    public RemoteRepository getRepository() {
        return repository;
    }

    public void setRepository(RemoteRepository repository) {
        this.repository = repository;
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

    public RemoteRepositoryPermission.PERMISSION getPermission() {
        return permission;
    }

    public void setPermission(RemoteRepositoryPermission.PERMISSION permission) {
        this.permission = permission;
    }

    public void setPermission(String permission) {
        this.permission = RemoteRepositoryPermission.PERMISSION.toPermission(permission);
    }

    public static void appendCsvHeader(StringBuilder msg) {
        msg.append("\"Project\",\"Repository\",\"Permission\",\"Group\",");
        RemoteUser.appendCsvHeaderSubset(msg);
    }

    /**
     * Column order follows appendCsvHeader: project, repository slug, permission, group, then the
     * user subset. Both permission and user must be set.
     */
    public void appendCsv(StringBuilder msg) {
        CliUtils.appendDoubleQuoteStringWithComma(msg, repository.getProject());
        CliUtils.appendDoubleQuoteStringWithComma(msg, repository.getSlug());
        CliUtils.appendDoubleQuoteStringWithComma(msg, this.permission.toString());
        CliUtils.appendDoubleQuoteStringWithComma(msg, group);
        user.appendCsvSubset(msg);
        msg.append("\n");
    }

    /**
     * Throws a parameter error listing all three levels when the name does not map to one. It
     * returns nothing, so callers convert the name separately.
     */
    public static void validate(String permission) throws Exceptions.ClientException {
        RemoteRepositoryPermission.PERMISSION permissionInstance = RemoteRepositoryPermission.PERMISSION.toPermission(permission);

        if (permissionInstance == null) {
            throw new Exceptions.ParameterClientException(permission + " is not valid. Valid permissions are "
                    + RemoteRepositoryPermission.PERMISSION.getListOfValues());
        }
    }

    public String getRequest(boolean isGroup) {
        return getRequestBase(getRepository()) + (isGroup ? "/groups" : "/users");
    }

    public static String getRequestBase(RemoteRepository repository, boolean isGroup) {
        return getRequestBase(repository) + (isGroup ? "/groups" : "/users");
    }

    /**
     * Built on the repository's instance getRequest, so this gives, for example,
     * "/projects/ABC/repos/my-repo/permissions"; the two-argument form then appends "/groups" or
     * "/users".
     */
    public static String getRequestBase(RemoteRepository repository) {
        return repository.getRequest() + "/permissions";
    }
}
