package com.galdalin.jira.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.objects.RemoteJiraWebhook;
import com.galdalin.remote.cli.objects.RemoteWebhook;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Adds, updates, lists and removes webhooks through the webhooks REST service, with their events and the JQL filter
 * of issue events.
 */
public class WebhookHelper extends com.galdalin.remote.cli.helpers.WebhookHelper {

    private static final String BASE_REQUEST = "/webhook";
    private static final String JQL_FILTER = "issue-related-events-section";

    public WebhookHelper(JiraClient client) {
        super(client);
    }

    /**
     * Requests go to the webhooks service rather than the REST API.
     */
    @Override
    public DefaultRequestHelper getRequestHelper() {
        return ((JiraClient) client).getRequestHelper("/rest/webhooks");
    }

    /**
     * Jira webhooks carry events, a JQL filter and the exclude body flag.
     */
    @Override
    protected RemoteWebhook getInstance(AbstractEntity parent, JSONObject json) {
        return new RemoteJiraWebhook(json);
    }

    /**
     * Jira marks webhooks as enabled.
     */
    @Override
    public String getEnabledJsonKey() {
        return "enabled";
    }

    /**
     * JSON of a new webhook with the events option (comma separated) and the JQL filter of issue events.
     */
    public JSONObject getJsonForAdd(String name, String description, String url, String secret, boolean disabled, boolean excludeBody, String jql)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject json = getJsonForAdd(name, description, url, secret, disabled);
        json.put("excludeBody", excludeBody);
        putEvents(json);
        putJql(json, jql);
        return json;
    }

    /**
     * JSON of an update: null values keep what the webhook has; events are replaced only when the events option is given.
     */
    public JSONObject getJsonForUpdate(RemoteJiraWebhook webhook, String name, String description, String url, String secret, Boolean disabled,
            boolean excludeBody, String jql) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject json = getJsonForUpdate(webhook, name, description, url, secret, disabled);
        json.put("excludeBody", excludeBody);
        if (StringUtils.isNotBlank(client.getString("events"))) {
            putEvents(json);
        }
        putJql(json, jql);
        return json;
    }

    /**
     * Put the events of the events option (comma separated).
     */
    private void putEvents(JSONObject json) {
        JSONArray events = new JSONArray();
        if (StringUtils.isNotBlank(client.getString("events"))) {
            events.addAll(CsvUtilities.csvDataAsListWithSingleQuote(client.getString("events")));
        }
        json.put("events", events);
    }

    /**
     * Put the JQL filter of issue events when one is given.
     */
    private void putJql(JSONObject json, String jql) {
        if (jql != null) {
            JSONObject filters = new JSONObject();
            filters.put(JQL_FILTER, jql);
            json.put("filters", filters);
        }
    }

    /**
     * Add a webhook from its JSON.
     */
    public String addWebhook(JSONObject json) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteWebhook webhook = addWebhookInternal(null, json, BASE_REQUEST);
        webhook.setReplacementVariables(client.getReplaceMap());
        return getAddMessage(webhook);
    }

    /**
     * The webhook with the id, or else the name.
     */
    public RemoteJiraWebhook getWebhookInternal(Long id, String name) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return (RemoteJiraWebhook) getWebhook(null, id != null ? id.toString() : name, true, BASE_REQUEST);
    }

    /**
     * Update a webhook with the JSON.
     */
    public String updateWebhook(RemoteJiraWebhook webhook, JSONObject json) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        updateWebhookInternal(webhook, json, BASE_REQUEST + "/" + webhook.getId());
        return getUpdateMessage(webhook);
    }

    /**
     * Remove a webhook by id or name.
     */
    public String removeWebhook(String name, Long id, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return removeWebhook(name, id, doContinue, BASE_REQUEST);
    }

    /**
     * The webhooks as CSV.
     */
    public String getWebhookList(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return getWebhookList(null, limit, pattern, BASE_REQUEST);
    }

    /**
     * Run the action lines for each webhook.
     */
    public String runFromWebhookList(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return runFromWebhookList(null, limit, pattern, BASE_REQUEST);
    }

    @Override
    protected void appendCsvHeader(StringBuilder sb) {
        RemoteJiraWebhook.appendCsvHeader(sb);
    }

    @Override
    protected void appendCsv(RemoteWebhook webhook, StringBuilder sb, DateFormatHelper dateFormatHelper) {
        webhook.appendCsv(sb);
    }
}
