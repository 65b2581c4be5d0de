/*
 * Adapts the shared webhook helper to repository webhooks, which live at the repository's request
 * path plus /webhooks. It makes the parent create RemoteBitbucketWebhook entities and use their
 * CSV header. Add and update JSON from the parent is extended with an events array built from the
 * repeatable events parameter. An add without events gets the default event, while an update
 * without events adds no events key. Each public method derives the base request from the
 * repository and passes it to the parent's matching method.
 */
package com.galdalin.bitbucket.cli.helpers;

import com.galdalin.bitbucket.cli.BitbucketClient;
import com.galdalin.bitbucket.cli.objects.RemoteBitbucketWebhook;
import com.galdalin.bitbucket.cli.objects.RemoteRepository;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.NotDefinedException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.remote.cli.objects.RemoteWebhook;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Repository webhooks of the server's own webhook support.
 */
public class WebhookHelper extends com.galdalin.remote.cli.helpers.WebhookHelper {

    /**
     * Used only by getJsonForAdd when the events parameter yields nothing.
     */
    public static final String DEFAULT_EVENT = "repo:refs_changed";

    public WebhookHelper(BitbucketClient client) {
        super(client);
    }

    /**
     * The parent builds this type from each JSON reply, so listed webhooks carry their events and
     * the extra CSV column.
     */
    @Override
    protected RemoteBitbucketWebhook getInstance(AbstractEntity parent, JSONObject json) {
        return new RemoteBitbucketWebhook(parent, json);
    }

    protected String getBaseRequest(RemoteRepository repository) {
        return repository.getRequest() + "/webhooks";
    }

    /**
     * The events parameter (comma separated, can be repeated), or null when not given.
     */
    protected JSONArray getEvents() throws ClientException {
        // Each value is split as CSV with single-quote quoting; for example, values a,b and c give
        // the array [a, b, c].
        JSONArray events = new JSONArray();
        for (String event : client.getStringArray("events")) {
            events.addAll(CsvUtilities.csvDataAsListWithSingleQuote(event));
        }
        // Returns null rather than an empty array, so callers can tell that no events were given.
        return events.isEmpty() ? null : events;
    }

    /**
     * Adds the events, by default pushes to the repository.
     */
    @Override
    public JSONObject getJsonForAdd(String name, String description, String url, String secret, boolean disabled)
            throws ClientException, RemoteRestException {
        JSONObject json = super.getJsonForAdd(name, description, url, secret, disabled);
        JSONArray events = getEvents();
        // Only adds fall back to the default; an update keeps the parent's JSON untouched when no
        // events were given.
        if (events == null) {
            events = new JSONArray();
            events.add(DEFAULT_EVENT);
        }
        json.put("events", events);
        return json;
    }

    /**
     * Adds the events when given.
     */
    @Override
    public JSONObject getJsonForUpdate(RemoteWebhook webhook, String name, String description, String url, String secret, Boolean disabled)
            throws ClientException, RemoteRestException {
        JSONObject json = super.getJsonForUpdate(webhook, name, description, url, secret, disabled);
        JSONArray events = getEvents();
        // Without events, no events key is added here, so the update JSON holds only what the
        // parent put in it.
        if (events != null) {
            json.put("events", events);
        }
        return json;
    }

    /**
     * A webhook by id, else by name.
     */
    public RemoteBitbucketWebhook getWebhookInternal(RemoteRepository repository, String id, String name)
            throws ClientException, RemoteRestException {
        // A non-blank id takes precedence over the name. The whole list is read, without limit or
        // pattern, and searched.
        RemoteBitbucketWebhook webhook = (RemoteBitbucketWebhook) RemoteWebhook.findByNameOrId(StringUtils.isBlank(id) ? name : id,
                getWebhookListInternal(repository, Integer.MAX_VALUE, null, getBaseRequest(repository)));
        if (webhook == null) {
            // The id is converted with 0 as the default before it goes into the not-found message.
            throw new NotDefinedException(getNotFoundMessage(CliUtils.getLong(id, 0L), name));
        }
        return webhook;
    }

    /**
     * Add a webhook to a repository for the events parameter (default repo:refs_changed).
     */
    public String addWebhook(RemoteRepository repository, JSONObject json) throws ClientException, RemoteRestException {
        RemoteWebhook webhook = addWebhookInternal(repository, json, getBaseRequest(repository));
        webhook.setReplacementVariables(client.getReplaceMap());
        return getAddMessage(webhook);
    }

    /**
     * Update a webhook of a repository.
     */
    public String updateWebhook(RemoteRepository repository, RemoteWebhook webhook, JSONObject json)
            throws ClientException, RemoteRestException {
        // The path ends in the webhook's own id. The local name is set from the JSON afterwards,
        // so the replacement variables and message show the name that was sent.
        updateWebhookInternal(webhook, json, getBaseRequest(repository) + "/" + webhook.getId());
        webhook.setName(String.valueOf(json.get("name")));
        webhook.setReplacementVariables(client.getReplaceMap());
        return getUpdateMessage(webhook);
    }

    /**
     * Remove by id, or by name when no numeric id is given.
     */
    public String removeWebhook(RemoteRepository repository, String name, String id, boolean doContinue)
            throws ClientException, RemoteRestException {
        // The id is converted with null as the default, unlike getWebhookInternal, which uses 0.
        return removeWebhook(name, CliUtils.getLong(id, null), doContinue, getBaseRequest(repository));
    }

    /**
     * List the webhooks of a repository.
     */
    public String getWebhookList(RemoteRepository repository, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        return getWebhookList(repository, limit, pattern, getBaseRequest(repository));
    }

    /**
     * Run actions for each webhook of a repository.
     */
    public String runFromWebhookList(RemoteRepository repository, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        return runFromWebhookList(repository, limit, pattern, getBaseRequest(repository));
    }

    /**
     * Supplies this type's header, so it has the same columns as appendCsv, including Events.
     */
    @Override
    protected void appendCsvHeader(StringBuilder builder) {
        RemoteBitbucketWebhook.appendCsvHeader(builder);
    }
}
