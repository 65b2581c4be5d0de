/*
 * Wraps a vendor contact entry. It lifts the fields of the nested user object to the top of a copy
 * before passing the copy to the superclass, so the id, name and display name are read from one
 * level. A CSV row gives the vendor's id, the contact's fields, and the roles and the permissions,
 * each joined by commas into a single column.
 */
package com.galdalin.marketplace.cli.objects;

import com.galdalin.common.cli.entities.JsonStringIdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import org.json.simple.JSONObject;

/**
 * A contact of a vendor; the user part of the entry, when there is one, gives id, name and display name.
 */
public class RemoteVendorContact extends JsonStringIdNameEntity {

    protected final RemoteVendor vendor;

    public RemoteVendorContact(RemoteVendor vendor, JSONObject json) {

        // flatten has to be static, since it runs before super, which must come first.
        super(flatten(json));
        this.vendor = vendor;
    }

    /**
     * The entry with the fields of its user part on top.
     */
    @SuppressWarnings("unchecked")
    protected static JSONObject flatten(JSONObject json) {

        // Works on a copy, so the caller's entry is unchanged; fields of the user object overwrite
        // top-level fields with the same key, and the nested user object itself stays in the copy.
        JSONObject flat = new JSONObject(json);
        JSONObject user = JsonUtils.getJson(json, "user");
        if (user != null) {
            flat.putAll(user);
        }
        return flat;
    }

    public String getDisplayName() {

        return JsonUtils.getString(json, "displayName");
    }

    public RemoteVendor getVendor() {

        return vendor;
    }

    public static void appendCsvHeader(StringBuilder sb) {

        sb.append("\"Vendor\",\"Id\",\"Name\",\"Display Name\",\"Roles\",\"Permissions\"");
    }

    @Override
    public void appendCsv(StringBuilder sb) {

        // vendor must be non-null here, because its id is read without a check.
        CliUtils.appendDoubleQuoteStringWithComma(sb, vendor.getIdString());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getId());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getName());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getDisplayName());
        CliUtils.appendDoubleQuoteStringWithComma(sb, CliUtils.listToSeparatedString(JsonUtils.getJsonArray(json, "roles"), ","));
        CliUtils.appendDoubleQuoteString(sb, CliUtils.listToSeparatedString(JsonUtils.getJsonArray(json, "permissions"), ","));
    }
}
