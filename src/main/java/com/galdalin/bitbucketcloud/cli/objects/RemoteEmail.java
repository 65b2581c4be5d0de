/*
 * Holds one email address from account JSON with its primary and confirmed flags, and prints the
 * three as indented lines at a chosen level.
 */
package com.galdalin.bitbucketcloud.cli.objects;

import com.galdalin.common.cli.entities.NameEntity;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import org.json.simple.JSONObject;

public class RemoteEmail extends NameEntity {

    protected boolean primary;
    protected boolean confirmed;
    
    public RemoteEmail(JSONObject json) {
        // The address becomes the entity name, so getName returns it.
        super(JsonUtils.getString(json, "email"));
        primary = JsonUtils.getBoolean(json, "is_primary");
        confirmed = JsonUtils.getBoolean(json, "is_confirmed");
    }

    public void appendFormattedOutput(StringBuilder builder, int level) {
        PrettyUtils.appendLine(builder, "Address", getName(), level);
        PrettyUtils.appendLine(builder, "Primary", primary, level);
        PrettyUtils.appendLine(builder, "Confirmed", confirmed, level);
    }

}
