/*
 * Adds, removes, lists and copies the View and Edit restrictions of pages and blog posts through
 * the REST API, and does the same for space permissions. Space permissions go through JSON-RPC on
 * a server and through the space permission REST API on Cloud. doPermissions parses the permission
 * text and passes it to setPermissions, which applies each name to each entity through
 * setRestriction for content or setSpacePermission for a space, counting each change that
 * succeeds. getRestrictions reads the restrictions of content, which getPermissionList filters
 * into CSV and copyPermissions replays through the target client's own helper.
 */
package com.galdalin.confluence.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.confluence.cli.Constants;
import com.galdalin.confluence.cli.ConfluenceClient;
import com.galdalin.confluence.cli.objects.ContentIdentifier;
import com.galdalin.confluence.cli.objects.RemoteContent;
import com.galdalin.confluence.cli.objects.RemotePermission;
import com.galdalin.confluence.cli.objects.RemoteUser;
import com.galdalin.confluence.cli.objects.SpacePermissionItem;
import com.galdalin.confluence.cli.objects.SpacePermissionsNew;
import com.galdalin.confluence.cli.objects.UserGroupEntity;
import com.galdalin.confluence.cli.requesthelpers.RpcRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Page and blog restrictions (View, Edit) and space permissions of users, groups and anonymous.
 */
public class PermissionHelper extends ConfluenceHelper {

    /**
     * Helper for the client.
     */
    public PermissionHelper(ConfluenceClient client) {

        super(client);
    }

    /**
     * Add or remove permissions of the space, title and id parameters: restrictions of a page or blog post, else
     * space permissions.
     */
    public String doPermissions(String permissions, List<UserGroupEntity> entities, boolean add, boolean doContinue)
            throws ClientException, RemoteRestException {

        ContentIdentifier cid = client.getContentIdentifierFromParameters();
        List<String> names = new ArrayList<>();
        // Splits on runs of commas and whitespace, so "View, Edit" gives two names. A leading
        // separator still yields an empty first token (" View" splits into "" and "View"), which
        // the check below drops.
        for (String name : permissions.split("[,\\s]+")) {
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        // Only the entity list is checked here; an empty permission text passes, and
        // setPermissions then changes nothing and reports 0.
        if (entities.isEmpty()) {
            throw new ClientException("A group or userId is required.");
        }
        // The change count is computed in setPermissions; for example, two permissions and three
        // entities give 6 on success.
        return setPermissions(cid, names, entities, add, doContinue);
    }

    /**
     * Add or remove permissions of content (when the identifier names one) or of its space.
     */
    public String setPermissions(ContentIdentifier cid, List<String> names, List<UserGroupEntity> entities, boolean add, boolean doContinue)
            throws ClientException, RemoteRestException {

        // The count grows once per name and entity pair that is applied.
        int count = 0;
        if (cid.representsPage()) {
            RemoteContent content = client.getContentHelper().getContent(cid, null, null, true, true);
            for (String name : names) {
                // Maps the name to the constant's own spelling, ignoring case. A name outside View
                // and Edit stops the whole call when it is reached, so restrictions for the names
                // before it have already been applied.
                String lockType = Constants.PAGE_PERMISSION_VIEW.equalsIgnoreCase(name) ? Constants.PAGE_PERMISSION_VIEW :
                    Constants.PAGE_PERMISSION_EDIT.equalsIgnoreCase(name) ? Constants.PAGE_PERMISSION_EDIT : null;
                if (lockType == null) {
                    throw new ClientException("Invalid page permission " + CliUtils.quoteString(name) + ". Use View or Edit.");
                }
                for (UserGroupEntity entity : entities) {
                    setRestriction(content, lockType, entity, add);
                    count++;
                }
            }
            return count + " permissions " + (add ? "added to " : "removed from ") + CliUtils.quoteString(content.getTitle()) + ".";
        }
        // The space of the identifier is resolved to its key before any permission is set, and the
        // key is used in every request and in the message.
        String space = client.getSpaceHelper().getRemoteSpace(cid.getSpace(), true).getKey();
        for (String name : names) {
            for (UserGroupEntity entity : entities) {
                try {
                    // Names are passed upper-cased, so "comment" and "COMMENT" reach
                    // setSpacePermission as the same name.
                    setSpacePermission(space, name.toUpperCase(), entity, add);
                    count++;
                }
                catch (RemoteRestException exception) {
                    if (!doContinue) {
                        throw exception;
                    }
                    client.getOut().println(exception.getMessage() + " Ignore.");
                }
            }
        }
        return count + " space permissions " + (add ? "added to" : "removed from") + " space " + space + ".";
    }

    /**
     * Add or remove one View or Edit restriction of content.
     */
    protected void setRestriction(RemoteContent content, String lockType, UserGroupEntity entity, boolean add)
            throws ClientException, RemoteRestException {

        // Read once so the removal branch can choose the user parameter: accountId on Cloud and
        // key on a server.
        boolean cloud = client.isCloud();
        RemotePermission permission = new RemotePermission(content, entity);
        permission.setLockType(lockType);
        if (add) {
            // Adding posts a one-element list built by RemotePermission, which carries the
            // content, the entity and the lock type set above.
            request(RequestType.POST, "content/" + content.getId() + "/restriction", null,
                RemotePermission.getJsonForUpdate(List.of(permission)));
        }
        else {
            // Removal deletes by operation and subject rather than by a restriction id. A group is
            // named in the path, URL-encoded. A user is named by a query parameter, which uses
            // getName for an anonymous entity and the user key otherwise.
            String operation = RemotePermission.getPermissionAsOperation(lockType);
            String subject = entity.isGroup() ? "group/" + CliUtils.encode(entity.getGroup()) : "user";
            request(RequestType.DELETE, "content/" + content.getId() + "/restriction/byOperation/" + operation + "/" + subject,
                entity.isGroup() ? null : params(cloud ? "accountId" : "key", entity.isAnonymous() ? entity.getName() : entity.getUserKey()), null);
        }
    }

    /**
     * Add or remove one space permission: JSON-RPC on a server, the space permission REST API on Cloud.
     */
    @SuppressWarnings("unchecked")
    protected void setSpacePermission(String space, String name, UserGroupEntity entity, boolean add) throws ClientException, RemoteRestException {

        // On a server, add calls wrap the permission name in a nested params list, while remove
        // calls pass the single name. Anonymous permissions use their own methods, which take no
        // entity name.
        if (!client.isCloud()) {
            RpcRequestHelper rpc = client.getRpcRequestHelper();
            if (entity.isAnonymous()) {
                rpc.rpcCall(add ? "/addAnonymousPermissionsToSpace" : "/removeAnonymousPermissionFromSpace",
                    add ? RpcRequestHelper.params(RpcRequestHelper.params(name), space) : RpcRequestHelper.params(name, space));
            }
            else {
                rpc.rpcCall(add ? "/addPermissionsToSpace" : "/removePermissionFromSpace",
                    add ? RpcRequestHelper.params(RpcRequestHelper.params(name), entity.getName(), space) : RpcRequestHelper.params(name, entity.getName(), space));
            }
            return;
        }
        // On Cloud the permission name must be a key of CLOUD_OPERATIONS. Its value holds an
        // operation key and a target separated by one space, which become parts[0] and parts[1].
        String operation = SpacePermissionHelper.CLOUD_OPERATIONS.get(name);
        if (operation == null) {
            throw new ClientException("Invalid space permission " + CliUtils.quoteString(name) + ".");
        }
        String[] parts = operation.split(" ");
        if (add) {
            JSONObject subject = new JSONObject();
            subject.put("type", entity.isGroup() ? "group" : "user");
            // A group is identified by its name and a user by its user key.
            subject.put("identifier", entity.isGroup() ? entity.getGroup() : entity.getUserKey());
            JSONObject op = new JSONObject();
            op.put("key", parts[0]);
            op.put("target", parts[1]);
            JSONObject body = new JSONObject();
            body.put("subject", subject);
            body.put("operation", op);
            request(RequestType.POST, "space/" + space + "/permission", null, body);
            return;
        }
        // Removal on Cloud reads the space with its permissions expanded and deletes each entry
        // that matches both the subject and the operation. If no entry matches, nothing is deleted
        // and no error is raised. A missing permissions array is treated as empty.
        JSONArray permissions = JsonUtils.getJsonArray(get("space/" + space, params("expand", "permissions")), "permissions");
        for (Object entry : permissions == null ? new JSONArray() : permissions) {
            JSONObject json = (JSONObject) entry;
            boolean same = false;
            JSONArray subjects = JsonUtils.getJsonArray(json, "subjects", entity.isGroup() ? "group" : "user", "results");
            for (Object subject : subjects == null ? new JSONArray() : subjects) {
                // Compares group names, or user keys against accountId, and is true if any subject
                // of the entry matches.
                same |= (entity.isGroup() ? entity.getGroup() : entity.getUserKey()).equals(
                    JsonUtils.getString((JSONObject) subject, entity.isGroup() ? "name" : "accountId"));
            }
            // Joins the entry's operation and targetType with one space to compare against the
            // mapped value, and requires this in addition to the subject match.
            same &= operation.equals(JsonUtils.getString(json, "operation", "operation") + " " + JsonUtils.getString(json, "operation", "targetType"));
            if (same) {
                request(RequestType.DELETE, "space/" + space + "/permission/" + JsonUtils.getString(json, "id"), null, null);
            }
        }
    }

    /**
     * The View and Edit restrictions of content.
     */
    protected List<RemotePermission> getRestrictions(RemoteContent content) throws ClientException, RemoteRestException {

        List<RemotePermission> list = new ArrayList<>();
        // One request returns both operations, with the user and group restrictions expanded.
        JSONObject json = get("content/" + content.getId() + "/restriction/byOperation", params("expand", "restrictions.user,restrictions.group"));
        // Entries come out for View first, then Edit, and within each lock type groups come before
        // users. A missing operation or results array contributes nothing.
        for (String lockType : new String[] {Constants.PAGE_PERMISSION_VIEW, Constants.PAGE_PERMISSION_EDIT}) {
            JSONObject operation = JsonUtils.getJson(json, RemotePermission.getPermissionAsOperation(lockType));
            JSONObject restrictions = operation == null ? new JSONObject() : JsonUtils.getJson(operation, "restrictions");
            JSONArray groups = JsonUtils.getJsonArray(restrictions, "group", "results");
            JSONArray users = JsonUtils.getJsonArray(restrictions, "user", "results");
            for (Object group : groups == null ? new JSONArray() : groups) {
                RemotePermission permission = new RemotePermission(content, new UserGroupEntity(JsonUtils.getString((JSONObject) group, "name")));
                permission.setLockType(lockType);
                list.add(permission);
            }
            for (Object user : users == null ? new JSONArray() : users) {
                RemotePermission permission = new RemotePermission(content, new UserGroupEntity(new RemoteUser((JSONObject) user)));
                permission.setLockType(lockType);
                list.add(permission);
            }
        }
        return list;
    }

    /**
     * CSV list of the restrictions of content, optionally of one user or group.
     */
    public String getPermissionList(ContentIdentifier cid, String userId, String group, int outputFormat) throws ClientException, RemoteRestException {

        RemoteContent content = client.getContentHelper().getContent(cid, null, null, true, true);
        StringBuilder sb = new StringBuilder();
        // The CSV header is left out when output is appended to an existing file, so that file
        // keeps a single header.
        if (!client.isExistingFileWithAppend()) {
            RemotePermission.appendCsvHeader(sb);
            sb.append('\n');
        }
        int count = 0;
        for (RemotePermission permission : getRestrictions(content)) {
            // With neither filter given, every restriction is kept. Otherwise a group matches its
            // name ignoring case, and a user matches its name or user id exactly; && binds tighter
            // than ||.
            boolean wanted = StringUtils.isBlank(userId) && StringUtils.isBlank(group) ||
                permission.isGroup() && StringUtils.equalsIgnoreCase(group, permission.getGroup()) ||
                permission.isUser() && userId != null && (userId.equals(permission.getUser().getName()) || userId.equals(permission.getUserId()));
            if (wanted) {
                permission.appendCsv(sb);
                sb.append('\n');
                count++;
            }
        }
        return client.standardFinishNew(count + " permissions for " + CliUtils.quoteString(content.getTitle()), count > 0, sb);
    }

    /**
     * Copy restrictions of content, or permissions of a space, to the target; without merge the target's own
     * restrictions are removed first.
     */
    public String copyPermissions(ConfluenceClient target, ContentIdentifier from, ContentIdentifier to, boolean merge)
            throws ClientException, RemoteRestException {

        // The target defaults to the source space. Below, a page target also defaults to the
        // source title, so copying to another space keeps the page name.
        if (StringUtils.isBlank(to.getSpace())) {
            to.setSpace(from.getSpace());
        }
        int count = 0;
        if (from.representsPage()) {
            RemoteContent source = client.getContentHelper().getContent(from, null, null, true, true);
            if (StringUtils.isBlank(to.getTitle())) {
                to.setTitle(source.getTitle());
            }
            PermissionHelper targetHelper = target.getPermissionHelper();
            RemoteContent copy = target.getContentHelper().getContent(to, null, null, true, true);
            // Without merge, one DELETE through the target client clears all restrictions of the
            // target content before the source ones are added.
            if (!merge) {
                targetHelper.request(RequestType.DELETE, "content/" + copy.getId() + "/restriction", null, null);
            }
            for (RemotePermission permission : getRestrictions(source)) {
                // Each restriction is rebuilt as a new entity from the group name or the user, and
                // is added through the target helper, so the requests go to the target's server.
                targetHelper.setRestriction(copy, permission.getLockType(), permission.isGroup() ? new UserGroupEntity(permission.getGroup()) :
                    new UserGroupEntity(permission.getUser()), true);
                count++;
            }
            return client.addTargetMessageFragment(count + " permissions copied to " + CliUtils.quoteString(copy.getTitle()) + ".");
        }
        // For each entity, collects the permission keys it holds and adds them on the target space
        // with doContinue set, so a failing permission is printed and the copy goes on.
        for (SpacePermissionsNew permissions : client.getSpacePermissionHelper().getSpacePermissionList(from.getSpace())) {
            List<String> names = new ArrayList<>();
            for (Map.Entry<SpacePermissionsNew.Entry, SpacePermissionItem> entry : permissions.getPermissions().entrySet()) {
                if (entry.getValue().hasPermission()) {
                    names.add(entry.getKey().toString());
                }
            }
            if (!names.isEmpty()) {
                target.getPermissionHelper().setPermissions(new ContentIdentifier(to.getSpace(), null), names, List.of(permissions.getEntity()), true, true);
                // Adds the number of names collected for the entity, not the count that
                // setPermissions reports.
                count += names.size();
            }
        }
        return client.addTargetMessageFragment(count + " space permissions copied to space " + to.getSpace() + ".");
    }

    /**
     * Remove every space permission of the group parameter (server).
     */
    public String removeAllPermissionsForGroup() throws ClientException, RemoteRestException {

        // The group parameter is required. One RPC call removes that group's permissions without
        // naming a space.
        String group = client.getRequiredString("group");
        client.getRpcRequestHelper().rpcCall("/removeAllPermissionsForGroup", RpcRequestHelper.params(group));
        return "All permissions removed for group " + CliUtils.quoteString(group) + ".";
    }
}
