package com.galdalin.remote.cli.objects;

import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.entities.IdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * A webhook of a remote server (id, name, url and whether it is enabled), on the server or on one of its entities.
 * Products extend it with their own fields.
 */
public class RemoteWebhook extends IdNameEntity {

    protected final AbstractEntity parent;
    protected String url;
    protected boolean enabled;

    /**
     * A webhook from its JSON: id, name, url and enabled (or active).
     *
     * @param parent The entity the webhook is on, or null for the server.
     * @param json The webhook JSON.
     */
    public RemoteWebhook(AbstractEntity parent, JSONObject json) {

        super(json);
        this.parent = parent;
        this.url = JsonUtils.getString(json, "url");
        this.enabled = JsonUtils.getBoolean(json, "enabled", JsonUtils.getBoolean(json, "active"));

    }

    public AbstractEntity getParent() { return parent; }
    public String getUrl() { return url; }
    public boolean isEnabled() { return enabled; }

    /**
     * Id, name, url and enabled, matching the helper's default header.
     *
     * @param sb The output.
     */
    @Override
    public void appendCsv(StringBuilder sb) {

        super.appendCsv(sb);
        sb.append(',');
        CliUtils.appendDoubleQuoteStringWithComma(sb, url);
        CliUtils.appendDoubleQuoteString(sb, CliUtils.getYesNo(enabled));

    }

    /**
     * The parent's variables, then webhook (the name), webhookId and webhookUrl.
     *
     * @param replaceMap The replacement variables.
     */
    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        if (parent != null) {
            parent.setReplacementVariables(replaceMap);
        }
        replaceMap.put("webhook", getName());
        replaceMap.put("webhookId", getIdString());
        replaceMap.put("webhookUrl", url);

    }
}
