/*
 * Pairs a permission string with a UserGroupEntity that is built from either a group name or a
 * RemoteUser, and renders the pair as labelled lines. isGroup and isUser only test whether the
 * entity's group or user field is non-null. getEntityName and getUserName pick a display name from
 * whichever side is set, preferring the group. getFormattedOutput and both debug overloads all
 * build on appendFormattedOutput.
 */
package com.galdalin.confluence.cli.objects;

import com.galdalin.common.cli.utils.PrettyUtils;

import java.io.PrintStream;

public class RemoteContentPermission {
    private UserGroupEntity entity;
    private String permission;

    public RemoteContentPermission(String permission, String group) {
        this.permission = permission;
        this.entity = new UserGroupEntity(group);
    }

    public RemoteContentPermission(String permission, RemoteUser user) {
        this.permission = permission;
        this.entity = new UserGroupEntity(user);
    }

    /**
     * @param sb StringBuilder
     */
    public void appendFormattedOutput(StringBuilder sb) {
        PrettyUtils.appendLine(sb, "Permission", permission);
        PrettyUtils.appendLine(sb, "Is group", isGroup());
        PrettyUtils.appendLine(sb, "Is user", isUser());
        PrettyUtils.appendLine(sb, "Entity name", getEntityName());
        // The Group line is skipped when the entity has no group, and the user's own block is
        // appended only when a user is set.
        PrettyUtils.appendLineNotNull(sb, "Group", entity.getGroup());
        if (entity.getUser() != null) {
            entity.getUser().appendFormattedOutput(sb);
        }
    }

    /**
     * @return String
     */
    public String getEntityName() {
        // The group wins when set, then the user; when neither field is set, the result is null.
        return isGroup() ? entity.getGroup() : isUser() ? getUserName() : null;
    }

    /**
     * No validity check is made here
     *
     * @return boolean
     */
    public boolean isGroup() {
        return entity.group != null;
    }

    /**
     * No validity check is made here
     *
     * @return boolean
     */
    public boolean isUser() {
        return entity.user != null;
    }

    /**
     * @return String
     */
    public String getUserName() {
        // A non-cloud user with a name returns that name; cloud users, and users without a name,
        // fall back to the user key. For example, a cloud user with name N and key K yields K, and
        // a non-cloud user with the same values yields N.
        return isUser() ? !entity.user.isCloud() && entity.user.getName() != null ? entity.user.getName() : entity.user.getUserKey() : null;
    }

    /**
     * @return String
     */
    public String getPermission() {
        return permission;
    }

    /**
     * @param permission String
     */
    public void setPermission(String permission) {
        this.permission = permission;
    }

    /**
     * @return UserGroupEntity
     */
    public UserGroupEntity getEntity() {
        return entity;
    }

    /**
     * @param entity UserGroupEntity
     */
    public void setEntity(UserGroupEntity entity) {
        this.entity = entity;
    }

    /**
     * @return RemoteUser
     */
    public RemoteUser getUser() {
        return entity.getUser();
    }

    /**
     * @param user RemoteUser
     */
    public void setUser(RemoteUser user) {
        entity.setUser(user);
    }

    /**
     * @param type String
     * @return boolean
     */
    public static boolean typeIsGroup(String type) {
        // The match ignores case, so "Group" and "GROUP" both match, and a null type gives false.
        return "group".equalsIgnoreCase(type);
    }

    /**
     * @param type String
     * @return boolean
     */
    public static boolean typeIsUser(String type) {
        return "user".equalsIgnoreCase(type);
    }

    /**
     * @return String
     */
    public String getFormattedOutput() {
        StringBuilder sb = new StringBuilder();
        appendFormattedOutput(sb);
        // The trailing newline separates this block from whatever follows; debug's println adds
        // one more.
        sb.append('\n');
        return sb.toString();
    }

    /**
     * Sends the output to standard output.
     */
    public void debug() {
        debug(System.out);
    }

    /**
     * @param out PrintStream
     */
    public void debug(PrintStream out) {
        out.println(getFormattedOutput());
    }
}
