package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.IdEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.JiraClient;

import java.util.Comparator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * A grant of a permission scheme: a permission given to a holder (a type and a value, such as group and its id).
 */
public class RemotePermissionEntry extends IdEntity {

    public static final Comparator<RemotePermissionEntry> comparator = Comparator.comparing(RemotePermissionEntry::getPermission)
            .thenComparing(RemotePermissionEntry::getHolderType).thenComparing(RemotePermissionEntry::getHolderName);

    protected final RemotePermissionScheme scheme;
    protected final String permission;
    protected final String holderType;
    protected final String holderValue;
    protected String holderName;
    protected final boolean systemManaged;

    /**
     * From an entry of a scheme's permission list: id, permission, holder {type, parameter or value, and the
     * holder's details (projectRole, group, user or field) when expanded}, managed.
     *
     * @param client The client (unused by the entry itself; the callers pass it for both forms).
     * @param scheme The scheme.
     * @param json The entry.
     */
    public RemotePermissionEntry(JiraClient client, RemotePermissionScheme scheme, JSONObject json) {

        super(json);
        this.scheme = scheme;
        permission = JsonUtils.getString(json, "permission");
        JSONObject holder = JsonUtils.getJson(json, "holder");
        holderType = JsonUtils.getString(holder, "type");
        String value = JsonUtils.getString(holder, "value");
        holderValue = value.isEmpty() ? JsonUtils.getString(holder, "parameter") : value;
        String name = "";
        for (String detail : new String[] {"projectRole", "group", "user", "field"}) {
            JSONObject details = JsonUtils.getJson(holder, detail);
            if (details != null) {
                name = JsonUtils.getString(details, details.containsKey("displayName") ? "displayName" : "name");
            }
        }
        holderName = name.isEmpty() ? holderValue : name;
        systemManaged = JsonUtils.getBoolean(json, "managed");

    }

    public RemotePermissionEntry(JiraClient client, RemotePermissionScheme scheme, String permissionKey, RemotePermissionHolderType type,
            String holderName, String holderValue) {

        this.scheme = scheme;
        permission = permissionKey;
        holderType = type.getKey();
        this.holderName = holderName;
        this.holderValue = holderValue;
        systemManaged = false;

    }

    public RemotePermissionScheme getScheme() {

        return scheme;

    }

    public String getPermission() {

        return permission;

    }

    public String getHolderType() {

        return holderType;

    }

    public String getHolderValue() {

        return holderValue;

    }

    public String getHolderName() {

        return holderName;

    }

    public void setHolderName(String holderName) {

        this.holderName = holderName;

    }

    /**
     * Whether the server manages the grant itself.
     *
     * @return True when managed.
     */
    public boolean isSystemManaged() {

        return systemManaged;

    }

    /**
     * Whether this grants the permission to the holder (values compare in any case; blank matches blank).
     *
     * @param permission The permission key.
     * @param holderType The holder type.
     * @param holderValue The holder value.
     * @return True when it matches.
     */
    public boolean matches(String permission, String holderType, String holderValue) {

        return this.permission.equals(permission) && this.holderType.equals(holderType)
                && StringUtils.defaultString(this.holderValue).equalsIgnoreCase(StringUtils.defaultString(holderValue));

    }

    /**
     * The holder as the server takes it when a grant is added: {type, parameter}.
     *
     * @return The holder.
     */
    public JSONObject getAddJson() {

        JSONObject json = JsonUtils.getElementJson("type", holderType);
        if (StringUtils.isNotBlank(holderValue)) {
            json.put("parameter", holderValue);
        }
        return json;

    }

    /**
     * A message about the grant, such as: Permission BROWSE_PROJECTS added to group "dev" with id 10100.
     *
     * @param verbPhrase What happened (added to, removed from, not found for).
     * @param suffix Text after the holder.
     * @return The message.
     */
    public String getCompletionMessage(String verbPhrase, String suffix) {

        String holder = StringUtils.isBlank(holderName) && StringUtils.isBlank(holderValue) ? holderType
                : holderType + " " + CliUtils.quoteString(StringUtils.isBlank(holderName) ? holderValue : holderName);
        return "Permission " + permission + " " + verbPhrase + " " + holder + suffix + ".";

    }

    /**
     * The CSV header matching appendCsv.
     *
     * @param builder The output.
     */
    public static void appendCsvHeader(StringBuilder builder) {

        builder.append("\"Id\",\"Permission\",\"Holder Type\",\"Holder Name\",\"Holder Value\"");

    }

    @Override
    public void appendCsv(StringBuilder builder) {

        CliUtils.appendDoubleQuoteStringWithComma(builder, getIdString());
        CliUtils.appendDoubleQuoteStringWithComma(builder, permission);
        CliUtils.appendDoubleQuoteStringWithComma(builder, holderType);
        CliUtils.appendDoubleQuoteStringWithComma(builder, holderName);
        CliUtils.appendDoubleQuoteString(builder, holderValue);

    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        replaceMap.put("permission", permission);
        replaceMap.put("permissionId", getIdString());
        if (scheme != null) {
            replaceMap.put("permissionScheme", scheme.getName());
        }

    }
}
