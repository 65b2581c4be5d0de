/*
 * Builds a notification scheme from JSON, holding for each event the list of RemoteNotification
 * entries sent for it. The constructor creates one RemoteEvent key and an id-sorted notification
 * list per element of notificationSchemeEvents. The formatted output walks that map and hands each
 * event and notification to its own appendFormattedOutput at deeper indents. The parsed
 * notifications are not given their scheme or event here.
 */
package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections4.CollectionUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RemoteNotificationScheme extends RemoteScheme {
    public static final Long DEFAULT_NOTIFICATION_SCHEME_ID = 10000L;
    protected Boolean deleteEnabled;
    protected List<String> projectIds;
    protected List<String> projects;

    /**
     * Starts empty with a comparator ordering events by id; when the JSON has events, the
     * constructor swaps in a map that uses the keys' natural ordering instead.
     */
    protected TreeMap<RemoteEvent, List<RemoteNotification>> notificationSchemeEvents = new TreeMap<>((e1, e2) -> Long.compare(e1.getId(), e2.getId()));

    public RemoteNotificationScheme(JSONObject json) {
        super(json, "NotificationScheme");
        JSONArray notificationSchemeEventsArray = JsonUtils.getJsonArray(json, "notificationSchemeEvents");

        if (notificationSchemeEventsArray != null && notificationSchemeEventsArray.size() > 0) {
            notificationSchemeEvents = new TreeMap<>();

            for (Object notificationSchemeEvent : notificationSchemeEventsArray) {
                Object eventJson = ((JSONObject) notificationSchemeEvent).get("event");
                final RemoteEvent remoteEvent = new RemoteEvent((JSONObject) eventJson);
                List<RemoteNotification> notifications = new ArrayList<>();
                JSONArray notificationsArray = JsonUtils.getJsonArray((JSONObject) notificationSchemeEvent, "notifications");
                for (Object notificationObject : notificationsArray) {
                    RemoteNotification remoteNotification = new RemoteNotification((JSONObject) notificationObject);
                    notifications.add(remoteNotification);
                }
                // Sorting by id fixes the order the notifications print in, whatever order the
                // JSON listed them.
                Collections.sort(notifications, (n1, n2) -> Long.compare(n1.getId(), n2.getId()));
                notificationSchemeEvents.put(remoteEvent, notifications);
            }
        }
    }

    /**
     * Builds a scheme with no events, keeping the empty id-ordered map from the field initializer.
     */
    public RemoteNotificationScheme(Long id, String name, String description) {
        super(description, id, name, "NotificationScheme");
    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {
        // Only scheme name and id; RemoteNotification.setReplacementVariables calls this before
        // adding its own notification key.
        replaceMap.put("scheme", getName());
        replaceMap.put("schemeId", getIdString());
    }

    @Override
    public void appendCsv(StringBuilder sb) {
        super.appendCsv(sb);
        sb.append(",");
        CliUtils.appendDoubleQuoteStringWithComma(sb, isDeleteEnabled());
        CliUtils.appendDoubleQuoteString(sb, getProjects());
    }

    @Override
    public void appendFormattedOutput(StringBuilder sb) {
        // Prints the superclass block at indent 0, then the delete flag, projects, and each event
        // with its notifications at indents 1 to 4.
        appendFormattedOutput(sb, 0);

        PrettyUtils.appendLine(sb, "Delete enabled", CliUtils.getYesNo(isDeleteEnabled()));

        if (getProjects() != null) {
            PrettyUtils.appendLine(sb, "Projects", CliUtils.listToSeparatedStringNoBlank(getProjects()));
        }

        if (notificationSchemeEvents != null && notificationSchemeEvents.size() > 0) {
            PrettyUtils.appendLine(sb, "Notification scheme events");
            for (RemoteEvent remoteEvent : notificationSchemeEvents.keySet()) {
                PrettyUtils.appendLine(sb, "Notification scheme event", "", 1);

                PrettyUtils.appendLine(sb, "Event", "", 2);
                remoteEvent.appendFormattedOutput(sb, 3);

                List<RemoteNotification> remoteNotificationList = notificationSchemeEvents.get(remoteEvent);

                if (CollectionUtils.isNotEmpty(remoteNotificationList)) {
                    PrettyUtils.appendLine(sb, "Notifications", "", 2);
                    for (RemoteNotification remoteNotification : remoteNotificationList) {
                        PrettyUtils.appendLine(sb, "Notification", "", 3);
                        remoteNotification.appendFormattedOutput(sb, 4);
                    }
                }

            }
        }
    }

    public Boolean isDeleteEnabled() {
        // An unset flag counts as enabled, so a scheme never given one reports true.
        return deleteEnabled == null || deleteEnabled;
    }

    public void setDeleteEnabled(Boolean deleteEnabled) {
        this.deleteEnabled = deleteEnabled;
    }

    public List<String> getProjects() {
        // Created lazily so callers never get null; the returned list is the field itself, so
        // additions through it are kept.
        if (projects == null) {
            projects = new ArrayList<>();
        }
        return projects;
    }

    /**
     * Returns the live map, not a copy.
     */
    public TreeMap<RemoteEvent, List<RemoteNotification>> getNotificationSchemeEvents() {
        return notificationSchemeEvents;
    }
}
