package com.galdalin.confluence.cli.objects;

import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.utils.CliUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The space permissions of one user, group or anonymous.
 */
public class SpacePermissionsNew extends AbstractEntity {

    /**
     * Space permissions; toString gives the name that addPermissions takes.
     */
    public enum Entry {
        VIEWSPACE, EDITSPACE, EXPORTPAGE, SETPAGEPERMISSIONS, REMOVEPAGE, EDITBLOG, REMOVEBLOG, COMMENT, REMOVECOMMENT,
        CREATEATTACHMENT, REMOVEATTACHMENT, REMOVEMAIL, EXPORTSPACE, SETSPACEPERMISSIONS, REMOVEOWNCONTENT;

        /**
         * The entry of a permission name, ignoring case; null when unknown.
         */
        public static Entry fromString(String name) {

            for (Entry entry : values()) {
                if (entry.name().equalsIgnoreCase(name)) {
                    return entry;
                }
            }
            return null;
        }
    }

    protected final UserGroupEntity entity;
    protected final Map<Entry, SpacePermissionItem> permissions = new LinkedHashMap<>();

    /**
     * No permissions yet for the entity.
     */
    public SpacePermissionsNew(UserGroupEntity entity) {

        this.entity = entity;
        for (Entry entry : Entry.values()) {
            permissions.put(entry, new SpacePermissionItem(false));
        }
    }

    /**
     * The user, group or anonymous.
     */
    public UserGroupEntity getEntity() {

        return entity;
    }

    /**
     * Every permission with whether it is granted.
     */
    public Map<Entry, SpacePermissionItem> getPermissions() {

        return permissions;
    }

    /**
     * Grant a permission by name; unknown names are left out.
     */
    public void grant(String name) {

        Entry entry = Entry.fromString(name);
        if (entry != null) {
            permissions.put(entry, new SpacePermissionItem(true));
        }
    }

    /**
     * CSV row: the entity, then Y or blank per permission.
     */
    @Override
    public void appendCsv(StringBuilder sb) {

        entity.appendCsv(sb);
        for (SpacePermissionItem item : permissions.values()) {
            sb.append(',');
            CliUtils.appendDoubleQuoteString(sb, item.hasPermission() ? "Y" : "");
        }
    }

    /**
     * CSV header: the entity columns, then one column per permission.
     */
    public static void appendCsvHeader(StringBuilder sb) {

        UserGroupEntity.appendCsvHeader(sb);
        for (Entry entry : Entry.values()) {
            sb.append(",\"").append(entry).append('"');
        }
    }
}
