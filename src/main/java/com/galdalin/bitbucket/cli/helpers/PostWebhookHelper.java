/*
 * Adapts the generic webhook operations of the parent helper to repository-scoped post-webhook
 * configurations by pointing every request at the path built by getBaseRequest. Add and update
 * bodies are built as JSON with a title, a url and an enabled flag. An events object is filled
 * from the client's "events" parameter, and any extra field parameters are added on top. The list,
 * lookup, add, update and remove methods pass that base path to the parent's internal methods. Add
 * and update also set the client's replacement map on the webhook before building their message.
 */
package com.galdalin.bitbucket.cli.helpers;

import com.galdalin.bitbucket.cli.BitbucketClient;
import com.galdalin.bitbucket.cli.objects.RemoteBitbucketPostWebhook;
import com.galdalin.bitbucket.cli.objects.RemoteRepository;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.NotDefinedException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.objects.RemoteWebhook;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * webbhooks method handler
 *
 */
public class PostWebhookHelper extends com.galdalin.remote.cli.helpers.WebhookHelper {

    public PostWebhookHelper(BitbucketClient client) {
        super(client);
    }

    @Override
    public DefaultRequestHelper getRequestHelper() {
        return ((BitbucketClient)client).getPostWebhookRequestHelper();
    }

    @Override
    protected RemoteBitbucketPostWebhook getInstance(AbstractEntity parentEntity, JSONObject json) {
        return new RemoteBitbucketPostWebhook(parentEntity, json);
    }

    protected String getBaseRequest(RemoteRepository repository) {
        // The path ends with a slash so that an id can be appended directly, as updateWebhook
        // does; for example, project ABC and slug repo give
        // "projects/ABC/repos/repo/configurations/".
        return "projects/" + repository.getProject() + "/repos/" + repository.getSlug() + "/configurations/";
    }

    @Override
    protected JSONArray getResultsArray(DefaultRequestHelper requestHelper) {
        return requestHelper.getResponseJsonArray();
    }

    @Override
    public JSONObject getJsonForAdd(String name, String description, String url, String credential,
                                    boolean isDisabled)
            throws ClientException, RemoteRestException {
        JSONObject json = new JSONObject();
        json.put("title", name);
        json.put("url", url);
        // The flag is inverted, so isDisabled false sends enabled true; description and credential
        // are not sent at all.
        json.put(getEnabledJsonKey(), !isDisabled);
        addEventsToJson(json);
        // Field parameters are added last, so a field named title, url, enabled or events replaces
        // the value set above.
        addFieldsToJson(json);
        return json;
    }

    @Override
    public JSONObject getJsonForUpdate(RemoteWebhook webhook, String name, String description, String url,
                                       String credential, Boolean isDisabled)
            throws ClientException, RemoteRestException {
        JSONObject json = new JSONObject();
        // Each null argument falls back to the webhook's current value, so the body always carries
        // a complete title, url and enabled state.
        json.put("title", name == null ? webhook.getName() : name);
        json.put("url", url == null ? webhook.getUrl() : url);
        // A null Boolean keeps webhook.isEnabled(); otherwise the given flag is inverted as in
        // getJsonForAdd.
        json.put(getEnabledJsonKey(), isDisabled == null ? webhook.isEnabled() : !isDisabled);
        // Events are rebuilt from the command parameters rather than copied from the existing
        // webhook.
        addEventsToJson(json);
        addFieldsToJson(json);
        return json;
    }

    @Override
    public String getEnabledJsonKey() {
        return "enabled";
    }

    protected void addEventsToJson(JSONObject json)
            throws ClientException {
        // Each array entry is split again as CSV data, so one entry holding two comma-separated
        // names gives the same events as two separate entries.
        String[] events = client.getStringArray("events");
        JSONObject element = new JSONObject();
        // The events object is attached before it is filled, so it appears in the body even when
        // no events are added to it.
        json.put("events", element);
        for (String event : events) {
            for (String multipleEvent : CsvUtilities.csvDataAsListWithSingleQuote(event)) {
                RemoteBitbucketPostWebhook.Event jsonEvent = RemoteBitbucketPostWebhook.Event.toEvent(multipleEvent);
                if (jsonEvent != null) {
                    // Each event is a key set to true, so a name given twice produces a single
                    // entry.
                    element.put(jsonEvent.name(), true);
                    continue;
                }
                // The first unrecognised name aborts the whole build, and the message lists the
                // accepted names.
                throw new ClientException("Event " + CliUtils.quoteString(multipleEvent) +
                        " is not a valid webhook. Valid values are " +
                        CliUtils.listToSeparatedString(RemoteBitbucketPostWebhook.Event.getNameList()));
            }
        }
    }

    protected void addFieldsToJson(JSONObject json)
            throws ClientException, RemoteRestException {
        // Each converted field parameter becomes a top-level key of the request body.
        for (Map.Entry<String, String> fieldEntry : client.convertFieldParameters("", false).entrySet()) {
            json.put(fieldEntry.getKey(), fieldEntry.getValue());
        }
    }

    public RemoteBitbucketPostWebhook getWebhookInternal(
            RemoteRepository remoteRepository, String id, String webhookName)
            throws ClientException, RemoteRestException {
        // A non-blank id takes precedence over the name; the whole list is fetched with no limit
        // and no name pattern, and then searched.
        RemoteBitbucketPostWebhook webhook = (RemoteBitbucketPostWebhook)RemoteWebhook.findByNameOrId(
                StringUtils.isBlank(id) ? webhookName : id,
                getWebhookListInternal(remoteRepository, Integer.MAX_VALUE, null,
                        getBaseRequest(remoteRepository)));
        if (webhook == null) {
            // The id is parsed with a default of 0 when it is absent or not numeric, so the
            // message can still be built from the name.
            throw new NotDefinedException(getNotFoundMessage(CliUtils.getLong(id, 0L), webhookName));
        }
        return webhook;
    }

    public String addWebhook(RemoteRepository repository, JSONObject json)
            throws ClientException, RemoteRestException {
        RemoteWebhook webhook = addWebhookInternal(repository, json, getBaseRequest(repository));
        webhook.setReplacementVariables(client.getReplaceMap());
        return getAddMessage(webhook);
    }

    public String updateWebhook(RemoteRepository remoteRepository, RemoteWebhook webhook, JSONObject json)
            throws ClientException, RemoteRestException {
        // The update goes to the configuration's own path, which is the base path followed by the
        // webhook id.
        updateWebhookInternal(webhook, json, getBaseRequest(remoteRepository) + webhook.getId());
        // Keeps the in-memory name in step with the title that was sent, so the update message
        // shows the new title.
        if (json.get("title") != null) {
            webhook.setName(JsonUtils.getString(json, "title"));
        }
        webhook.setReplacementVariables(client.getReplaceMap());
        return getUpdateMessage(webhook);
    }

    public String removeWebhook(RemoteRepository remoteRepository, String webhookName, String id,
                                boolean isLenient)
            throws ClientException, RemoteRestException {
        // A numeric id is used as it is; otherwise the webhook is looked up by name to obtain its
        // id.
        Long myId = CliUtils.getLong(id, null);
        if (myId == null) {
            RemoteWebhook webhook = getWebhook(remoteRepository, webhookName, true,
                    getBaseRequest(remoteRepository));
            myId = webhook.getId();
        }
        // The parent removal receives no name, only the resolved id and the repository path.
        return removeWebhook(null, myId, isLenient, getBaseRequest(remoteRepository));
    }

    public String getWebhookList(
            RemoteRepository remoteRepository, int limit, Pattern namePattern)
            throws ClientException, RemoteRestException {
        return super.getWebhookList(remoteRepository, limit, namePattern, getBaseRequest(remoteRepository));
    }

    public String runFromWebhookList(
            RemoteRepository remoteRepository, int limit, Pattern namePattern)
            throws ClientException, RemoteRestException {
        return super.runFromWebhookList(remoteRepository, limit, namePattern,
                getBaseRequest(remoteRepository));
    }

    @Override
    protected void appendCsvHeader(StringBuilder stringBuilder) {
        // The header comes from a static method, while each row is written by the webhook's own
        // appendCsv below.
        RemoteBitbucketPostWebhook.appendCsvHeader(stringBuilder);
    }

    @Override
    protected void appendCsv(
            RemoteWebhook webhook, StringBuilder stringBuilder, DateFormatHelper dateFormatHelper)
            throws ClientException {
        webhook.appendCsv(stringBuilder, dateFormatHelper);
    }
}
