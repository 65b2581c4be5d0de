package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;
import com.galdalin.bamboo.cli.objects.RemoteWebhookTemplate;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

/**
 * Notifications of plans (and, in the subclass, of environments): listed through REST ({id,
 * event, recipientType, recipient}), changed through the notification UI pages. Also the
 * webhook templates of the server.
 */
public class NotificationHelper extends Helper {

    protected static final String RECIPIENT_PLUGIN = "com.atlassian.bamboo.plugin.system.notifications:recipient.";

    public NotificationHelper(BambooClient client) {

        super(client);
    }

    /**
     * The notifications of a REST list whose event matches regex and recipient matches regex2.
     */
    protected List<JsonEntry> getListInternal(String request, Pattern regex, Pattern regex2) throws ClientException, RemoteRestException {

        List<JsonEntry> list = new ArrayList<>();
        for (JsonEntry entry : getJsonList("notification", request, null, Integer.MAX_VALUE, null)) {
            if ((regex == null || regex.matcher(entry.get("event")).matches()) && (regex2 == null || regex2.matcher(entry.get("recipient")).matches())) {
                list.add(entry);
            }
        }
        return list;
    }

    /**
     * Finish a notification list.
     */
    protected String finish(List<JsonEntry> list) throws ClientException {

        return finishList(list, new String[] {"Id", "Event", "Recipient Type", "Recipient"}, new String[] {"id", "event", "recipientType",
            "recipient"}, "notifications");
    }

    /**
     * Add a notification through a UI action: the event, the recipient type (an alias such as
     * user, group, email, responsible, watchers, committers, or a full plugin key) and the
     * recipient in the type's form field.
     */
    protected String add(String action, Map<String, String> parameters, String event, String recipientType, String recipient)
            throws ClientException, RemoteRestException {

        String type = recipientType.contains(":") ? recipientType.substring(recipientType.lastIndexOf('.') + 1) : recipientType.toLowerCase();
        parameters.put("conditionKey", event);
        parameters.put("notificationRecipientType", recipientType.contains(":") ? recipientType : RECIPIENT_PLUGIN + type);
        parameters.put("notification" + Character.toUpperCase(type.charAt(0)) + type.substring(1) + "String", recipient);
        parameters.put("bamboo.successReturnMode", "json");
        submit(action, parameters);
        return "Notification for " + CliUtils.quoteString(event) + " added.";
    }

    /**
     * Remove the notification of an id, or those of an event and recipient type, through a UI
     * action; none found is ignored with continue.
     */
    protected String remove(String request, String action, Map<String, String> parameters, Long id, String event, String recipientType,
            boolean doContinue) throws ClientException, RemoteRestException {

        int count = 0;
        for (JsonEntry entry : getListInternal(request, null, null)) {
            if (id != null ? id.equals(entry.getId()) : event.equalsIgnoreCase(entry.get("event")) && recipientType.equalsIgnoreCase(entry.get(
                    "recipientType"))) {
                parameters.put("notificationId", entry.getIdString());
                submit(action, parameters);
                count++;
            }
        }
        if (count == 0 && !doContinue) {
            throw new ClientException("Notification " + CliUtils.quoteString(id != null ? id.toString() : event) + " not found.");
        }
        return count + " notifications removed.";
    }

    /**
     * The REST list of a plan's notifications.
     */
    protected String getRequest(String plan) {

        return "/plan/" + CliUtils.encode(plan) + "/notification";
    }

    /**
     * Add a notification to a plan.
     */
    public String addNotification(String plan, String event, String recipientType, String recipient) throws ClientException, RemoteRestException {

        client.verifyPlan(plan);
        return add("/chain/admin/config/addNotification.action", new HashMap<>(Map.of("buildKey", plan)), event, recipientType, recipient);
    }

    /**
     * Remove notifications of a plan.
     */
    public String removeNotification(String plan, Long id, String event, String recipientType, boolean doContinue)
            throws ClientException, RemoteRestException {

        return remove(getRequest(plan), "/chain/admin/config/deleteNotification.action", new HashMap<>(Map.of("buildKey", plan)), id, event,
                recipientType, doContinue);
    }

    /**
     * List the notifications of a plan.
     */
    public String getNotificationList(String plan, Pattern regex, Pattern regex2) throws ClientException, RemoteRestException {

        return finish(getListInternal(getRequest(plan), regex, regex2));
    }

    /**
     * Run actions for each notification of a plan.
     */
    public String runFromNotificationList(String plan, Pattern regex, Pattern regex2) throws ClientException, RemoteRestException {

        return new RunTrackingHelper(client, true).run(getListInternal(getRequest(plan), regex, regex2));
    }

    /**
     * Add a webhook template, or replace the one of the same name with replace.
     */
    public String addWebhookTemplate(String name, String payload, String requestType, String headers, boolean replace)
            throws ClientException, RemoteRestException {

        JsonEntry existing = find(getJsonList("webhookTemplate", "/admin/webhook/template", null, Integer.MAX_VALUE, null), name, "Template",
                false);
        if (existing != null && !replace) {
            throw new ClientException("Webhook template " + CliUtils.quoteString(name) + " already exists. Use replace to replace it.");
        }
        JSONObject json = JsonUtils.getElementJson("name", name);
        json.put("payload", payload);
        json.put("requestType", requestType == null ? "POST" : requestType.toUpperCase());
        json.put("headers", headers);
        JSONObject result = rest(existing == null ? DefaultRequestHelper.RequestType.POST : DefaultRequestHelper.RequestType.PUT,
                "/admin/webhook/template" + (existing == null ? "" : "/" + existing.getIdString()), json).getResponseJson();
        RemoteWebhookTemplate template = new RemoteWebhookTemplate(JsonUtils.getLong(result, "id"), name, JsonUtils.getString(result,
                "requestType"));
        client.getReplaceMap().put("webhookTemplateId", template.getIdString());
        StringBuilder builder = new StringBuilder();
        template.appendFormattedOutput(builder);
        return client.standardFinishNew("Webhook template " + CliUtils.quoteString(name) + (existing == null ? " added." : " replaced."), builder);
    }
}
