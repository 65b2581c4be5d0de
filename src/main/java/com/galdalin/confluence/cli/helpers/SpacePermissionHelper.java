/*
 * Collects the permissions of a space into one SpacePermissionsNew entry per user, group or
 * anonymous, keyed by type and name. On Cloud it expands the space's permissions and maps each
 * operation and target pair back to a permission name through CLOUD_OPERATIONS. Otherwise it reads
 * permission sets over JSON-RPC, and each set's type is the permission name. The CSV method
 * applies this to one space, or to every global or personal space, and writes one row per subject
 * per space.
 */
package com.galdalin.confluence.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.confluence.cli.ConfluenceClient;
import com.galdalin.confluence.cli.objects.RemoteSpace;
import com.galdalin.confluence.cli.objects.RemoteUser;
import com.galdalin.confluence.cli.objects.SpacePermissionsNew;
import com.galdalin.confluence.cli.objects.UserGroupEntity;
import com.galdalin.confluence.cli.requesthelpers.RpcRequestHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Space permissions per user, group and anonymous: server JSON-RPC permission sets, Cloud space permissions.
 */
public class SpacePermissionHelper extends ConfluenceHelper {

    /**
     * Cloud operation and target of each space permission name.
     */
    protected static final Map<String, String> CLOUD_OPERATIONS = new LinkedHashMap<>();

    static {
        // Each permission name is followed by its Cloud "operation targetType" text, in the same
        // form that is built when reading Cloud permissions.
        String[] pairs = {"VIEWSPACE", "read space", "EDITSPACE", "create page", "EDITBLOG", "create blogpost", "COMMENT", "create comment",
            "CREATEATTACHMENT", "create attachment", "REMOVEPAGE", "delete page", "REMOVEBLOG", "delete blogpost", "REMOVECOMMENT",
            "delete comment", "REMOVEATTACHMENT", "delete attachment", "SETPAGEPERMISSIONS", "restrict_content space", "EXPORTSPACE",
            "export space", "SETSPACEPERMISSIONS", "administer space", "REMOVEOWNCONTENT", "delete space"};
        // The loop steps by two over 26 strings, giving 13 pairs kept in table order.
        for (int i = 0; i < pairs.length; i += 2) {
            CLOUD_OPERATIONS.put(pairs[i], pairs[i + 1]);
        }
    }

    /**
     * Helper for the client.
     */
    public SpacePermissionHelper(ConfluenceClient client) {

        super(client);
    }

    /**
     * The permissions of each user, group and anonymous in a space.
     */
    public List<SpacePermissionsNew> getSpacePermissionList(String space) throws ClientException, RemoteRestException {

        // A LinkedHashMap keeps subjects in the order they first appear.
        Map<String, SpacePermissionsNew> map = new LinkedHashMap<>();
        if (client.isCloud()) {
            JSONArray permissions = JsonUtils.getJsonArray(get("space/" + space, params("expand", "permissions")), "permissions");
            for (Object entry : permissions == null ? new JSONArray() : permissions) {
                JSONObject json = (JSONObject) entry;
                // For example, operation "create" with targetType "page" gives "create page",
                // which maps back to EDITSPACE; a pair missing from the table gives null.
                String name = getPermissionName(JsonUtils.getString(json, "operation", "operation") + " " +
                    JsonUtils.getString(json, "operation", "targetType"));
                JSONArray groups = JsonUtils.getJsonArray(json, "subjects", "group", "results");
                JSONArray users = JsonUtils.getJsonArray(json, "subjects", "user", "results");
                for (Object group : groups == null ? new JSONArray() : groups) {
                    grant(map, new UserGroupEntity(JsonUtils.getString((JSONObject) group, "name")), name);
                }
                for (Object user : users == null ? new JSONArray() : users) {
                    grant(map, new UserGroupEntity(new RemoteUser((JSONObject) user)), name);
                }
                // Anonymous access is recorded under an entity built with no user or group.
                if (JsonUtils.getBoolean(json, "anonymousAccess")) {
                    grant(map, new UserGroupEntity(), name);
                }
            }
        }
        else {
            Object sets = client.getRpcRequestHelper().rpcCall("/getSpacePermissionSets", RpcRequestHelper.params(space));
            // An RPC answer that is not an array yields no permissions.
            for (Object entry : sets instanceof JSONArray ? (JSONArray) sets : new JSONArray()) {
                String name = JsonUtils.getString((JSONObject) entry, "type");
                for (Object item : JsonUtils.getJsonArray((JSONObject) entry, "spacePermissions")) {
                    JSONObject json = (JSONObject) item;
                    String group = JsonUtils.getStringOrNull(json, "groupName");
                    String user = JsonUtils.getStringOrNull(json, "userName");
                    // A group name takes precedence over a user name, and an entry with neither
                    // counts as anonymous.
                    grant(map, group != null ? new UserGroupEntity(group) : user != null ? new UserGroupEntity(new RemoteUser(user)) :
                        new UserGroupEntity(), name);
                }
            }
        }
        return new ArrayList<>(map.values());
    }

    /**
     * The space permission name of a Cloud operation and target, or null.
     */
    protected static String getPermissionName(String operation) {

        // A linear reverse lookup; the values are distinct, so at most one name matches.
        for (Map.Entry<String, String> entry : CLOUD_OPERATIONS.entrySet()) {
            if (entry.getValue().equals(operation)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Grant a permission to the entity's entry of the map.
     */
    protected static void grant(Map<String, SpacePermissionsNew> map, UserGroupEntity entity, String permission) {

        // The key joins type and name, so every permission of the same subject collects in one
        // entry, while a user and a group with the same name stay apart.
        map.computeIfAbsent(entity.getType() + ":" + entity.getName(), key -> new SpacePermissionsNew(entity)).grant(permission);
    }

    /**
     * CSV list of the space permissions of one space, or of all global (or personal) spaces.
     */
    public String getSpacePermissionList(String space, boolean personal, int limit, Pattern pattern) throws ClientException, RemoteRestException {

        List<String> spaces = new ArrayList<>();
        // Given a space, only that space is listed; otherwise all spaces of the chosen kind are
        // listed, without a limit or pattern on the spaces themselves.
        if (StringUtils.isNotBlank(space)) {
            spaces.add(space);
        }
        else {
            for (RemoteSpace remote : client.getSpaceHelper().getSpaceListInternal(personal, Integer.MAX_VALUE, null, null)) {
                spaces.add(remote.getKey());
            }
        }
        StringBuilder sb = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            sb.append("\"Space\",");
            SpacePermissionsNew.appendCsvHeader(sb);
            sb.append('\n');
        }
        int count = 0;
        for (String key : spaces) {
            for (SpacePermissionsNew permissions : getSpacePermissionList(key)) {
                // The limit counts rows across all spaces, and the pattern tests the subject name.
                // Once the limit is reached, the remaining spaces are still read but add no rows.
                if (count < limit && matches(permissions.getEntity().getName(), pattern, null)) {
                    CliUtils.appendDoubleQuoteStringWithComma(sb, key);
                    permissions.appendCsv(sb);
                    sb.append('\n');
                    count++;
                }
            }
        }
        // The second argument is true only when at least one row was written.
        return client.standardFinishNew(count + " space permission entries in list", count > 0, sb);
    }
}
