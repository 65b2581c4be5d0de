package com.galdalin.confluence.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.confluence.cli.ConfluenceClient;
import com.galdalin.remote.cli.objects.RemoteWebhook;

import java.util.regex.Pattern;

import org.json.simple.JSONObject;

/**
 * Webhooks of a Confluence server (7.7 and later).
 */
public class WebhookHelper extends com.galdalin.remote.cli.helpers.WebhookHelper {

    protected static final String BASE_REQUEST = "webhooks";

    /**
     * Helper for the client.
     */
    public WebhookHelper(ConfluenceClient client) {

        super(client);
    }

    /**
     * The webhook with this id, or else this name; an error when there is none.
     */
    public RemoteWebhook getWebhookInternal(Long id, String name) throws ClientException, RemoteRestException {

        return getWebhook(null, id != null ? id.toString() : name, true, BASE_REQUEST);
    }

    /**
     * Add a webhook.
     */
    public String addWebhook(JSONObject json) throws ClientException, RemoteRestException {

        RemoteWebhook webhook = addWebhookInternal(null, json, BASE_REQUEST);
        webhook.setReplacementVariables(client);
        return getAddMessage(webhook);
    }

    /**
     * Update a webhook.
     */
    public String updateWebhook(RemoteWebhook webhook, JSONObject json) throws ClientException, RemoteRestException {

        updateWebhookInternal(webhook, json, BASE_REQUEST + "/" + webhook.getId());
        return getUpdateMessage(webhook);
    }

    /**
     * Remove a webhook by id, or else by name.
     */
    public String removeWebhook(String name, Long id, boolean doContinue) throws ClientException, RemoteRestException {

        return removeWebhook(name, id, doContinue, BASE_REQUEST);
    }

    /**
     * CSV list of webhooks.
     */
    public String getWebhookList(int limit, Pattern pattern) throws ClientException, RemoteRestException {

        return getWebhookList(null, limit, pattern, BASE_REQUEST);
    }

    /**
     * Run the action of the run parameters for each webhook.
     */
    public String runFromWebhookList(int limit, Pattern pattern) throws ClientException, RemoteRestException {

        return runFromWebhookList(null, limit, pattern, BASE_REQUEST);
    }
}
