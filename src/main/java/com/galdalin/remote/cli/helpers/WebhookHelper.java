package com.galdalin.remote.cli.helpers;

import com.galdalin.cli.cli.I18n;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.NotDefinedException;
import com.galdalin.common.cli.Exceptions.RemoteResourceNotFoundException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.DefaultRemoteClient;
import com.galdalin.remote.cli.objects.RemoteWebhook;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Base of the webhook helpers of the products: list, find, add, update and remove webhooks under a base request of
 * the product (on the server or on one of its entities). Subclasses change the request helper, the JSON and the
 * entries.
 */
public class WebhookHelper extends Helper {

    /**
     * Initialiser.
     *
     * @param client The client.
     */
    public WebhookHelper(DefaultRemoteClient client) {

        super(client);

    }

    /**
     * The request helper for webhook requests.
     *
     * @return The client's request helper.
     */
    public DefaultRequestHelper getRequestHelper() {

        return client.getRequestHelper();

    }

    /**
     * The entry for a webhook's JSON.
     *
     * @param parent The entity the webhooks are on, or null.
     * @param json The webhook JSON.
     * @return The entry.
     */
    protected RemoteWebhook getInstance(AbstractEntity parent, JSONObject json) {

        return new RemoteWebhook(parent, json);

    }

    /**
     * The webhooks of a list response: the response array, or its values.
     *
     * @param requestHelper The helper that made the request.
     * @return The webhook JSON array.
     */
    protected JSONArray getResultsArray(DefaultRequestHelper requestHelper) {

        JSONArray array = requestHelper.getResponseJsonArrayOrNull();
        array = array != null ? array : JsonUtils.getJsonArray(requestHelper.getResponseJson(), "values");
        return array != null ? array : new JSONArray();

    }

    /**
     * The key of the enabled flag in webhook JSON.
     *
     * @return The key.
     */
    public String getEnabledJsonKey() {

        return "active";

    }

    /**
     * JSON of a new webhook: name, url, description and secret when given, and the enabled flag.
     *
     * @param name The name.
     * @param description The description, blank for none.
     * @param url The address called.
     * @param secret The signing secret, blank for none.
     * @param disabled Create it disabled.
     * @return The JSON.
     * @throws ClientException For subclasses that read parameters.
     * @throws RemoteRestException For subclasses that ask the server.
     */
    public JSONObject getJsonForAdd(String name, String description, String url, String secret, boolean disabled)
            throws ClientException, RemoteRestException {

        JSONObject json = JsonUtils.getElementJson("name", name);
        json.put("url", url);
        json.put(getEnabledJsonKey(), !disabled);
        putDescriptionAndSecret(json, description, secret);
        return json;

    }

    /**
     * JSON of a webhook update; a null value keeps what the webhook has.
     *
     * @param webhook The webhook.
     * @param name The new name, or null.
     * @param description The new description, or null.
     * @param url The new address, or null.
     * @param secret The new secret, or null.
     * @param disabled Disable or enable it, or null.
     * @return The JSON.
     * @throws ClientException For subclasses that read parameters.
     * @throws RemoteRestException For subclasses that ask the server.
     */
    public JSONObject getJsonForUpdate(RemoteWebhook webhook, String name, String description, String url, String secret,
            Boolean disabled) throws ClientException, RemoteRestException {

        JSONObject json = JsonUtils.getElementJson("name", name == null ? webhook.getName() : name);
        json.put("url", url == null ? webhook.getUrl() : url);
        json.put(getEnabledJsonKey(), disabled == null ? webhook.isEnabled() : !disabled);
        putDescriptionAndSecret(json, description, secret);
        return json;

    }

    /**
     * Add the description and the secret (as configuration.secret) when given.
     */
    protected void putDescriptionAndSecret(JSONObject json, String description, String secret) {

        if (StringUtils.isNotBlank(description)) {
            json.put("description", description);
        }
        if (StringUtils.isNotBlank(secret)) {
            json.put("configuration", JsonUtils.getElementJson("secret", secret));
        }

    }

    /**
     * Options disable and enable as a change of state.
     *
     * @return True to disable, false to enable, null for no change.
     */
    public Boolean getDisabledFromParameters() {

        return client.hasOption("disable") ? Boolean.TRUE : client.hasOption("enable") ? Boolean.FALSE : null;

    }

    /**
     * Message for a webhook that is not there.
     *
     * @param id The id asked for, or null.
     * @param name The name asked for, or null.
     * @return The message.
     */
    protected String getNotFoundMessage(Long id, String name) {

        return "Webhook " + (StringUtils.isNotBlank(name) ? CliUtils.quoteString(name) : "with id " + id) + " not found.";

    }

    /**
     * The webhooks under a base request.
     *
     * @param parent The entity the webhooks are on, or null.
     * @param limit At most this many.
     * @param pattern Names to keep (whole match), null for all.
     * @param baseRequest The product's request for its webhooks.
     * @return The webhooks.
     * @throws ClientException On a client error.
     * @throws RemoteRestException On a server error.
     */
    protected List<RemoteWebhook> getWebhookListInternal(AbstractEntity parent, int limit, Pattern pattern, String baseRequest)
            throws ClientException, RemoteRestException {

        DefaultRequestHelper helper = getRequestHelper();
        helper.setRequestType(RequestType.GET);
        helper.makeStandardRequest(baseRequest);
        List<RemoteWebhook> list = new ArrayList<>();
        for (Object object : getResultsArray(helper)) {
            RemoteWebhook webhook = getInstance(parent, (JSONObject) object);
            if (list.size() < limit && (pattern == null || pattern.matcher(StringUtils.defaultString(webhook.getName())).matches())) {
                list.add(webhook);
            }
        }
        return list;

    }

    /**
     * Add a webhook.
     *
     * @param parent The entity the webhook is on, or null.
     * @param json The webhook JSON.
     * @param baseRequest The product's request for its webhooks.
     * @return The webhook the server made.
     * @throws ClientException On a client error.
     * @throws RemoteRestException On a server error.
     */
    protected RemoteWebhook addWebhookInternal(AbstractEntity parent, JSONObject json, String baseRequest)
            throws ClientException, RemoteRestException {

        DefaultRequestHelper helper = getRequestHelper();
        helper.setRequestType(RequestType.POST);
        helper.setPostData(json);
        helper.makeStandardRequest(baseRequest);
        return getInstance(parent, helper.getResponseJson());

    }

    /**
     * Update a webhook.
     *
     * @param webhook The webhook.
     * @param json The update JSON.
     * @param request The webhook's own request.
     * @throws ClientException On a client error.
     * @throws RemoteRestException On a server error.
     */
    protected void updateWebhookInternal(RemoteWebhook webhook, JSONObject json, String request) throws ClientException, RemoteRestException {

        DefaultRequestHelper helper = getRequestHelper();
        helper.setRequestType(RequestType.PUT);
        helper.setPostData(json);
        helper.makeStandardRequest(request);

    }

    /** Message for an added webhook. */
    protected String getAddMessage(RemoteWebhook webhook) { return getMessage(webhook.getName(), webhook.getId(), "added"); }

    /** Message for an updated webhook. */
    protected String getUpdateMessage(RemoteWebhook webhook) { return getMessage(webhook.getName(), webhook.getId(), "updated"); }

    /**
     * Message about a webhook: name when known, id and what was done.
     */
    protected String getMessage(String name, Long id, String done) {

        return "Webhook " + (StringUtils.isBlank(name) ? "" : CliUtils.quoteString(name) + " ") + "with id " + id + " " + done + ".";

    }

    /**
     * Find a webhook by name or id.
     *
     * @param parent The entity the webhook is on, or null.
     * @param nameOrId The name or id.
     * @param throwIfNotFound Throw rather than return null when there is no such webhook.
     * @param baseRequest The product's request for its webhooks.
     * @return The webhook or null.
     * @throws ClientException When not found and asked to throw, or on a client error.
     * @throws RemoteRestException On a server error.
     */
    protected RemoteWebhook getWebhook(AbstractEntity parent, String nameOrId, boolean throwIfNotFound, String baseRequest)
            throws ClientException, RemoteRestException {

        RemoteWebhook webhook = (RemoteWebhook) RemoteWebhook.findByNameOrId(nameOrId,
                getWebhookListInternal(parent, Integer.MAX_VALUE, null, baseRequest));
        if (webhook == null && throwIfNotFound) {
            throw new NotDefinedException(getNotFoundMessage(null, nameOrId));
        }
        return webhook;

    }

    /**
     * Remove a webhook, by id or else by name. One that is not there is an error, or with continue an ignored request.
     *
     * @param name The name, used when there is no id.
     * @param id The id, or null.
     * @param doContinue Ignore a missing webhook.
     * @param baseRequest The product's request for its webhooks.
     * @return The message.
     * @throws ClientException On a client error.
     * @throws RemoteRestException On a server error.
     */
    protected String removeWebhook(String name, Long id, boolean doContinue, String baseRequest) throws ClientException, RemoteRestException {

        if (id == null) {
            RemoteWebhook webhook = getWebhook(null, name, !doContinue, baseRequest);
            id = webhook == null ? null : webhook.getId();
        }
        try {
            if (id != null) {
                DefaultRequestHelper helper = getRequestHelper();
                helper.setRequestType(RequestType.DELETE);
                helper.makeStandardRequest(StringUtils.appendIfMissing(baseRequest, "/") + id);
                return getMessage(name, id, "removed");
            }
        } catch (RemoteResourceNotFoundException e) {
            if (!doContinue) {
                throw e;
            }
        }
        return getNotFoundMessage(id, name) + client.getText(I18n.segment_misc_ignore);

    }

    /**
     * The webhooks as CSV.
     *
     * @param parent The entity the webhooks are on, or null.
     * @param limit At most this many.
     * @param pattern Names to keep, null for all.
     * @param baseRequest The product's request for its webhooks.
     * @return The finished output.
     * @throws ClientException On a client error.
     * @throws RemoteRestException On a server error.
     */
    public String getWebhookList(AbstractEntity parent, int limit, Pattern pattern, String baseRequest)
            throws ClientException, RemoteRestException {

        List<RemoteWebhook> list = getWebhookListInternal(parent, limit, pattern, baseRequest);
        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            appendCsvHeader(builder);
            builder.append('\n');
        }
        for (RemoteWebhook webhook : list) {
            appendCsv(webhook, builder, client.getDateFormatHelper());
            builder.append('\n');
        }
        return client.standardFinishNew(list.size() + " webhooks in list", !list.isEmpty(), builder);

    }

    /**
     * Run the action lines for each webhook, with the webhook's replacement variables.
     *
     * @param parent The entity the webhooks are on, or null.
     * @param limit At most this many.
     * @param pattern Names to keep, null for all.
     * @param baseRequest The product's request for its webhooks.
     * @return The run summary.
     * @throws ClientException On a client error.
     * @throws RemoteRestException On a server error.
     */
    public String runFromWebhookList(AbstractEntity parent, int limit, Pattern pattern, String baseRequest)
            throws ClientException, RemoteRestException {

        return new RunTrackingHelper(client, true).run(getWebhookListInternal(parent, limit, pattern, baseRequest));

    }

    /**
     * CSV header of the entries.
     *
     * @param sb The output.
     */
    protected void appendCsvHeader(StringBuilder sb) {

        sb.append("\"Id\",\"Name\",\"URL\",\"Enabled\"");

    }

    /**
     * CSV row of an entry.
     *
     * @param webhook The webhook.
     * @param sb The output.
     * @param dateFormatHelper The date formats.
     * @throws ClientException For subclasses whose rows need it.
     */
    protected void appendCsv(RemoteWebhook webhook, StringBuilder sb, DateFormatHelper dateFormatHelper) throws ClientException {

        webhook.appendCsv(sb, dateFormatHelper);

    }
}
