/*
 * Models a content restriction: a lock type such as View or Edit, held by a group or a user on a
 * piece of content, with CSV and labelled output plus list helpers. find and removeAll match lock
 * types without regard to case. getJsonForUpdate turns a list into the restriction request body,
 * with one operation per lock type present. Within each operation, every entity's JSON is merged
 * into a shared restrictions object. getEntityJson writes a group by name, and a user under
 * accountId or userKey depending on the cloud flag.
 */
package com.galdalin.confluence.cli.objects;

import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RemotePermission extends AbstractEntity {
    private final RemoteContent content;
    private UserGroupEntity entity;
    private String lockType;

    public RemotePermission(RemoteContent content, UserGroupEntity entity) {
        this.content = content;
        this.entity = entity;
    }

    /**
     * The header columns follow appendCsv's order: the content identifier, then the permission,
     * then the entity columns.
     */
    public static void appendCsvHeader(final StringBuilder sb) {
        RemoteContent.appendContentIdentifierCsvHeader(sb);
        sb.append("\"Permission\",");
        UserGroupEntity.appendCsvHeader(sb);
    }

    /**
     * @param sb StringBuilder
     */
    @Override
    public void appendCsv(StringBuilder sb) {
        content.appendContentIdentifierCsv(sb);
        // The lock type fills the Permission column.
        CliUtils.appendDoubleQuoteStringWithComma(sb, lockType);
        entity.appendCsv(sb);
    }

    /**
     * @param sb The StringBuilder
     */
    @Override
    public void appendFormattedOutput(final StringBuilder sb) {
        content.appendContentIdentifierFormattedOutput(sb);
        PrettyUtils.appendLine(sb, "Permission", getLockType());
        entity.appendFormattedOutput(sb);
    }

    /**
     * @return boolean
     */
    public boolean isGroup() {
        return entity.isGroup();
    }

    /**
     * @return boolean
     */
    public boolean isUser() {
        return entity.isUser();
    }

    /**
     * @return boolean
     */
    public boolean isCloud() {
        // Only user entities can be cloud; groups always give false.
        return entity.isUser() && entity.getUser().isCloud();
    }

    /**
     * @return String
     */
    public String getLockType() {
        return lockType;
    }

    /**
     * @param lockType String
     */
    public void setLockType(String lockType) {
        this.lockType = lockType;
    }

    /**
     * @return String
     */
    public String getLockedBy() {
        // Returns the group name, otherwise the user's name, so a non-group entity must hold a
        // user.
        return isGroup() ? entity.getGroup() : entity.getUser().getName();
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
        // Creates the entity when there is none, otherwise updates the existing one.
        if (entity == null) {
            entity = new UserGroupEntity(user);
        } else {
            entity.setUser(user);
        }
    }

    /**
     * @return String
     */
    public String getUserId() {
        return isUser() ? entity.getUserKey() : null;
    }

    /**
     * @return String
     */
    public String getGroup() {
        return entity.getGroup();
    }

    /**
     * @param group String
     */
    public void setGroup(String group) {
        if (entity == null) {
            entity = new UserGroupEntity(group);
        } else {
            entity.setGroup(group);
        }
    }

    public static RemotePermission find(String lockType, String lockBy, List<RemotePermission> permissions) {
        // Search for the lockType and lockBy
        if (permissions != null) {
            for (RemotePermission permission : permissions) {
                // The lock type match ignores case, while lockedBy must match exactly. Every
                // listed permission needs a non-null lock type.
                if (permission.getLockType().equalsIgnoreCase(lockType) && permission.getLockedBy().equals(lockBy)) {
                    return permission;
                }
            }
        }

        return null;
    }


    /**
     * Remove all permissions of the given type
     *
     * @param lockType    The lockType type
     * @param permissions The list of permissions
     * @return The filtered list of permissions
     */
    public static List<RemotePermission> removeAll(String lockType, List<RemotePermission> permissions) {
        // Builds a new list and leaves the input unchanged; a null input gives an empty list.
        List<RemotePermission> newList = new ArrayList<>();

        if (permissions != null) {
            for (RemotePermission permission : permissions) {
                if (!permission.getLockType().equalsIgnoreCase(lockType)) {
                    newList.add(permission);
                }
            }
        }

        return newList;
    }

    /**
     * Return a JSONArray of the permissions that should be updated
     *
     * @param permissions The current list of permissions
     * @return the jsonArray to be sent to the update call
     */
    public static JSONArray getJsonForUpdate(List<RemotePermission> permissions) {
        // Null or empty input returns null rather than an empty array.
        JSONArray jsonArray = null;

        if (permissions != null && !permissions.isEmpty()) {
            // Add a view and an edit section when permissions of that type exist
            jsonArray = new JSONArray();
            // The order is fixed, View before Edit; any other lock type is never sent.
            for (String lockType : new String[]{"View", "Edit"}) {
                boolean jsonUsed = false;
                // "View" maps to the operation "read" and "Edit" maps to "update".
                JSONObject json = JsonUtils.getElementJson("operation", getPermissionAsOperation(lockType));
                JSONObject restrictions = new JSONObject();
                for (RemotePermission permission : permissions) {
                    if (permission.lockType.equalsIgnoreCase(lockType)) {
                        mergeRestrictions(restrictions, permission.getGroupOrUserJson());
                        json.put("restrictions", restrictions);
                        jsonUsed = true;
                    }
                }
                // A lock type with no matching permission adds no section at all.
                if (jsonUsed) {
                    jsonArray.add(json);
                }
            }
        }

        return jsonArray;
    }

    private static void mergeRestrictions(JSONObject restrictions, JSONObject added) {
        for (Object key : added.keySet()) {
            Object existing = restrictions.get(key);
            Object value = added.get(key);
            // Arrays under the same key, "group" or "user", are concatenated, so two users end up
            // in one user array. Any other value replaces what is stored under that key.
            if (existing instanceof JSONArray && value instanceof JSONArray) {
                ((JSONArray) existing).addAll((JSONArray) value);
            } else {
                restrictions.put(key, value);
            }
        }
    }

    /**
     * @return JSONObject
     */
    public JSONObject getGroupOrUserJson() {
        // A fresh entity is built holding only the group or only the user; an entity with neither
        // becomes an empty UserGroupEntity.
        UserGroupEntity entity = isGroup() ? new UserGroupEntity(getGroup()) : isUser() ? new UserGroupEntity(getUser()) : new UserGroupEntity();
        return getGroupOrUserJson(entity, isCloud());
    }

    /**
     * @param entity  UserGroupEntity
     * @param isCloud boolean
     * @return JSONObject
     */
    public static JSONObject getGroupOrUserJson(UserGroupEntity entity, boolean isCloud) {
        // Build the entity JSON
        JSONObject json = getEntityJson(entity, isCloud);
        // Wrap in the appropriate element
        return JsonUtils.getElementJson(entity.isGroup() ? "group" : "user", JsonUtils.getElementJsonArray(json));
    }

    /**
     * @param entity  UserGroupEntity
     * @param isCloud boolean
     * @return JSONObject
     */
    public static JSONObject getEntityJson(UserGroupEntity entity, boolean isCloud) {
        JSONObject json = new JSONObject();
        if (entity.isGroup()) {
            json.put("type", "group");
            json.put("name", entity.getName());
        } else {
            json.put("type", "known");
            // An anonymous entity supplies its name in place of a key. The field is "accountId"
            // for cloud and "userKey" otherwise.
            json.put(isCloud ? "accountId" : "userKey", entity.isAnonymous() ? entity.getName() : entity.user.getUserKey());
        }

        return json;
    }

    /**
     * @param lockType String
     * @return String
     */
    public static String getPermissionAsOperation(String lockType) {
        // Any lock type other than "view" in some case, such as "Edit" or "Admin", maps to
        // "update".
        return lockType.equalsIgnoreCase("view") ? "read" : "update";
    }
}
