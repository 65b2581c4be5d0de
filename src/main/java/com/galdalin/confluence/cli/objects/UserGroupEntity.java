package com.galdalin.confluence.cli.objects;

import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

/**
 * A group, a user or anonymous: who a permission is given to.
 */
public class UserGroupEntity extends AbstractEntity {

    /**
     * The kinds of entity.
     */
    public enum Type { GROUP, USER, ANONYMOUS }

    public static final String ANONYMOUS = "anonymous";

    RemoteUser user;
    String group;

    /**
     * Anonymous users.
     */
    public UserGroupEntity() {
    }

    /**
     * A group.
     */
    public UserGroupEntity(String group) {

        this.group = group;
    }

    /**
     * A user.
     */
    public UserGroupEntity(RemoteUser user) {

        this.user = user;
    }

    /**
     * Whether the name means anonymous users.
     */
    public static boolean matchAnonymous(String name) {

        return ANONYMOUS.equalsIgnoreCase(name);
    }

    /**
     * CSV header of the entity columns.
     */
    public static void appendCsvHeader(StringBuilder sb) {

        sb.append("\"Type\",\"Name\"");
    }

    /**
     * CSV columns of the entity, without newline.
     */
    @Override
    public void appendCsv(StringBuilder sb) {

        CliUtils.appendDoubleQuoteStringWithComma(sb, getType().name().toLowerCase());
        CliUtils.appendDoubleQuoteString(sb, getName());
    }

    /**
     * Lines of the entity.
     */
    @Override
    public void appendFormattedOutput(StringBuilder sb) {

        PrettyUtils.appendLine(sb, "Type", getType().name().toLowerCase());
        PrettyUtils.appendLine(sb, "Name", getName());
    }

    /**
     * The user, or null.
     */
    public RemoteUser getUser() {

        return user;
    }

    /**
     * Make this a user entity.
     */
    public void setUser(RemoteUser user) {

        this.user = user;
    }

    /**
     * The group, or null.
     */
    public String getGroup() {

        return group;
    }

    /**
     * Make this a group entity.
     */
    public void setGroup(String group) {

        this.group = group;
    }

    /**
     * The group name, the user name or the anonymous marker.
     */
    public String getName() {

        return group != null ? group : user != null ? user.getName() : ANONYMOUS;
    }

    /**
     * The user's key, or null.
     */
    public String getUserKey() {

        return user == null ? null : user.getUserKey();
    }

    /**
     * Whether this is a group.
     */
    public boolean isGroup() {

        return group != null;
    }

    /**
     * Whether this is a user.
     */
    public boolean isUser() {

        return user != null;
    }

    /**
     * Whether this means anonymous users.
     */
    public boolean isAnonymous() {

        return group == null && user == null;
    }

    /**
     * The kind of entity.
     */
    public Type getType() {

        return isGroup() ? Type.GROUP : isUser() ? Type.USER : Type.ANONYMOUS;
    }
}
