/*
 * Adapts the shared audit log helper to Confluence. At construction it picks the request URL and
 * query parameter names for cloud or server. Each returned audit entry then becomes a
 * RemoteConfluenceAuditLog with its author resolved. Author lookup loads the whole user list once,
 * on first use, and keeps it in userList for every later entry. It matches by key, account id or
 * name, reading different author fields depending on the server type.
 */
package com.galdalin.confluence.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.confluence.cli.ConfluenceClient;
import com.galdalin.confluence.cli.objects.RemoteConfluenceAuditLog;
import com.galdalin.confluence.cli.objects.RemoteUser;

import java.util.List;

import org.json.simple.JSONObject;

public class AuditLogHelper extends com.galdalin.remote.cli.helpers.AuditLogHelper {

    public static final String GET_AUDIT_LOG_REST_URL = "/audit";
    public static final String GET_AUDIT_LOG_INTERNAL_URL = "/rest/auditing/1.0/events";

    private List<RemoteUser> userList;

    public AuditLogHelper(ConfluenceClient client) {
        super(client);

        boolean cloud = true;
        // If the server type check throws, cloud stays true, so the public REST URL and its
        // parameter names are used.
        try {
            cloud = client.isCloud();
        }
        catch (Exception ignored) {
            // Assume cloud when the server type cannot be determined
        }

        if (cloud) {
            this.setFromDateKey("startDate");
            this.setToDateKey("endDate");
            this.setSearchStringKey("searchString");
            this.setOffsetKey("start");
            this.setInternalRequest(false);
            this.setRequestUrl(GET_AUDIT_LOG_REST_URL);
        }
        else {
            this.setFromDateKey("from");
            this.setToDateKey("to");
            this.setSearchStringKey("search");
            // Server requests page with a cursor parameter rather than a numeric start offset.
            this.setOffsetKey("pageCursor");
            this.setInternalRequest(true);
            this.setRequestUrl(GET_AUDIT_LOG_INTERNAL_URL);
        }
    }

    @Override
    public RemoteConfluenceAuditLog getInstance(JSONObject entity) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteConfluenceAuditLog remoteAuditLog = new RemoteConfluenceAuditLog(entity);

        RemoteUser user = findUser(entity);
        remoteAuditLog.setAuthor(user);

        return remoteAuditLog;
    }

    @Override
    protected void appendCsvHeader(StringBuilder audits) {
        RemoteConfluenceAuditLog.appendCsvHeader(audits);
    }

    private RemoteUser findUser(JSONObject entity) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteUser user = null;

        // Loaded once per helper with no effective limit (Integer.MAX_VALUE) and reused, so later
        // entries need no extra requests, but users added after the load are not seen.
        if (userList == null) {
            userList = ((ConfluenceClient) this.client).getUserHelper()
                    .getUserListInternal(false, true, null, Integer.MAX_VALUE, null);
        }

        if (!client.isCloud()) {
            String userKey = JsonUtils.getStringOrNull(entity, "author", "id");
            String displayName = JsonUtils.getStringOrNull(entity, "author", "name");

            // Returns the first user whose key equals author.id, or whose name or display name
            // equals author.name; null when nothing matches.
            user = userList.stream().filter(u -> {
                return  u.getUserKey().equals(userKey) ||
                        u.getName().equals(displayName) ||
                        u.getDisplayName().equals(displayName);
            }).findFirst().orElse(null);

            return user;
        }

        String cloudUserKey = JsonUtils.getStringOrNull(entity, "author", "userKey");
        String cloudAccountId = JsonUtils.getStringOrNull(entity, "author", "accountId");
        String cloudDisplayName = JsonUtils.getStringOrNull(entity, "author", "displayName");

        // On cloud, accountId or userKey is checked against the user key, then displayName against
        // display name or name; the first match in list order wins, or null if none.
        user = userList.stream().filter(u -> {
            return  u.getUserKey().equals(cloudAccountId) ||
                    u.getUserKey().equals(cloudUserKey) ||
                    u.getDisplayName().equals(cloudDisplayName) ||
                    u.getName().equals(cloudDisplayName);
        }).findFirst().orElse(null);

        return user;
    }
}
