/*
 * Represents one recipient entry of a notification scheme event, built from a JSON object whose
 * notificationType decides which nested recipient is parsed: a project role, user, group or custom
 * field object, or a plain email string. The owning scheme and event are not read from JSON; they
 * are attached later through the setters and used by CSV output, replacement variables and the
 * scheme and event filters in findByRecipient. The RecipientType enum maps raw type strings to
 * display labels. The accessors and findByRecipient branch on the same type constants to pick the
 * recipient value. The constructor and getRecipientValue compare types ignoring case, while the
 * two switch-based display methods match the exact string.
 */
package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.IdEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;
import com.galdalin.jira.cli.fields.FieldMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class RemoteNotification extends IdEntity {

    /**
     * Raw notificationType values as they arrive in the JSON; each has a display label in
     * RecipientType, reached through getNotificationTypeDisplay.
     */
    public static final String NOTIFICATION_TYPE_CURRENT_ASSIGNEE = "CurrentAssignee";
    public static final String NOTIFICATION_TYPE_PROJECT_ROLE = "ProjectRole";
    public static final String NOTIFICATION_TYPE_REPORTER = "Reporter";
    public static final String NOTIFICATION_TYPE_EMAIL_ADDRESS = "EmailAddress";
    public static final String NOTIFICATION_TYPE_CURRENT_USER = "CurrentUser";
    public static final String NOTIFICATION_TYPE_ALL_WATCHERS = "AllWatchers";
    public static final String NOTIFICATION_TYPE_PROJECT_LEAD = "ProjectLead";
    public static final String NOTIFICATION_TYPE_USER_CUSTOM_FIELD = "UserCustomField";
    public static final String NOTIFICATION_TYPE_GROUP_CUSTOM_FIELD = "GroupCustomField";

    public static final String NOTIFICATION_TYPE_COMPONENT_LEAD = "ComponentLead";

    public static final String NOTIFICATION_TYPE_USER = "User";
    public static final String NOTIFICATION_TYPE_GROUP = "Group";

    /**
     * Not parsed from JSON: stays null until setRemoteNotificationScheme is called, and appendCsv
     * dereferences it without a check, so it must be set before CSV output.
     */
    protected RemoteNotificationScheme remoteNotificationScheme;
    /**
     * Set the same way as the scheme and likewise required by appendCsv; findByRecipient lets
     * entries with a null event pass its event filter.
     */
    protected RemoteEvent remoteEvent;
    protected String notificationType;
    protected String parameter;
    protected String recipient;
    /**
     * Holds the address only for EmailAddress types; for every other type it stays null, and that
     * null is what the default branches of the display switches then return.
     */
    protected String recipientValue;
    /**
     * Each of these four is filled only when notificationType matches its type ignoring case, so a
     * Reporter entry has all four null and the accessors check the type before dereferencing them.
     */
    protected RemoteUser recipientUser;
    protected RemoteGroup recipientGroup;
    protected RemoteProjectRole recipientProjectRole;
    protected FieldMeta recipientCustomField;

    /**
     * Reads the common fields, then parses at most one nested recipient chosen by notificationType
     * ignoring case; the type constants differ from each other, so only one branch can run, and a
     * null type matches none.
     */
    public RemoteNotification(JSONObject json) {
        super(json);
        notificationType = JsonUtils.getString(json, "notificationType");
        recipient = JsonUtils.getString(json, "recipient");
        parameter = JsonUtils.getString(json, "parameter");
        if (NOTIFICATION_TYPE_PROJECT_ROLE.equalsIgnoreCase(notificationType)) {
            JSONObject projectRoleJson = JsonUtils.getJson(json, "projectRole");
            recipientProjectRole = new RemoteProjectRole(projectRoleJson);
        }

        if (NOTIFICATION_TYPE_EMAIL_ADDRESS.equalsIgnoreCase(notificationType)) {
            recipientValue = JsonUtils.getString(json, "emailAddress");
        }

        if (NOTIFICATION_TYPE_USER_CUSTOM_FIELD.equalsIgnoreCase(notificationType) || NOTIFICATION_TYPE_GROUP_CUSTOM_FIELD.equalsIgnoreCase(notificationType)) {
            JSONObject fieldJson = JsonUtils.getJson(json, "field");
            recipientCustomField = new FieldMeta(fieldJson);
        }

        if (NOTIFICATION_TYPE_USER.equalsIgnoreCase(notificationType)) {
            JSONObject userJson = JsonUtils.getJson(json, "user");
            recipientUser = new RemoteUser(userJson);
        }

        if (NOTIFICATION_TYPE_GROUP.equalsIgnoreCase(notificationType)) {
            JSONObject groupJson = JsonUtils.getJson(json, "group");
            recipientGroup = new RemoteGroup(groupJson);
        }

    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {
        if (remoteNotificationScheme != null) {
            remoteNotificationScheme.setReplacementVariables(replaceMap);
        }
        if (remoteEvent != null) {
            remoteEvent.setReplacementVariables(replaceMap);
        }
        replaceMap.put("notification", getIdString());
    }

    @Override
    public void appendCsv(StringBuilder sb) {
        CliUtils.appendDoubleQuoteStringWithComma(sb, getRemoteNotificationScheme().getIdString());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getRemoteNotificationScheme().getName());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getRemoteEvent().getIdString());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getRemoteEvent().getName());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getIdString());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getNotificationTypeDisplay());
        CliUtils.appendDoubleQuoteString(sb, getRecipientValue());
    }

    @Override
    public void appendFormattedOutput(StringBuilder sb, int indentLevel) {
        PrettyUtils.appendLine(sb, "Id", getIdString(), indentLevel);
        PrettyUtils.appendLine(sb, "Recipient type", getNotificationTypeDisplay(), indentLevel);

        if (NOTIFICATION_TYPE_PROJECT_ROLE.equalsIgnoreCase(getNotificationType())) {
            PrettyUtils.appendLine(sb, "Project Role", "", indentLevel);
            recipientProjectRole.appendFormattedOutput(sb, indentLevel + 1);
        }
        if (NOTIFICATION_TYPE_EMAIL_ADDRESS.equalsIgnoreCase(getNotificationType())) {
            PrettyUtils.appendLine(sb, "Email Address", getRecipientValue(), indentLevel + 1);
        }
        if (NOTIFICATION_TYPE_USER.equalsIgnoreCase(getNotificationType())) {
            PrettyUtils.appendLine(sb, "User", "", indentLevel);
            recipientUser.appendFormattedOutput(sb, indentLevel + 1);
        }
        if (NOTIFICATION_TYPE_GROUP.equalsIgnoreCase(getNotificationType())) {
            PrettyUtils.appendLine(sb, "Group", "", indentLevel);
            recipientGroup.appendFormattedOutput(sb, indentLevel + 1);
        }

        if (NOTIFICATION_TYPE_USER_CUSTOM_FIELD.equalsIgnoreCase(getNotificationType()) || NOTIFICATION_TYPE_GROUP_CUSTOM_FIELD.equalsIgnoreCase(getNotificationType())) {
            PrettyUtils.appendLine(sb, "Custom Field", "", indentLevel);
            recipientCustomField.appendFormattedOutput(sb, indentLevel + 1);
        }
    }

    public RemoteNotificationScheme getRemoteNotificationScheme() {
        return remoteNotificationScheme;
    }

    public void setRemoteNotificationScheme(RemoteNotificationScheme remoteNotificationScheme) {
        this.remoteNotificationScheme = remoteNotificationScheme;
    }

    public RemoteEvent getRemoteEvent() {
        return remoteEvent;
    }

    public void setRemoteEvent(RemoteEvent remoteEvent) {
        this.remoteEvent = remoteEvent;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public String getRecipient() {
        return recipient;
    }

    /**
     * Picks the recipient from whichever field the type filled, comparing ignoring case: role
     * name, email address, user key, group name or custom field name. Types without a specific
     * recipient, such as AllWatchers or ProjectLead, return null.
     */
    public String getRecipientValue() {
        String value = null;
        if (NOTIFICATION_TYPE_PROJECT_ROLE.equalsIgnoreCase(getNotificationType())) {
            value = recipientProjectRole.getName();
        }

        if (NOTIFICATION_TYPE_EMAIL_ADDRESS.equalsIgnoreCase(getNotificationType())) {
            value = recipientValue;
        }

        if (NOTIFICATION_TYPE_USER.equalsIgnoreCase(getNotificationType())) {
            value = recipientUser.getUserKey();
        }

        if (NOTIFICATION_TYPE_GROUP.equalsIgnoreCase(getNotificationType())) {
            value = recipientGroup.getName();
        }

        if (NOTIFICATION_TYPE_USER_CUSTOM_FIELD.equalsIgnoreCase(getNotificationType()) || NOTIFICATION_TYPE_GROUP_CUSTOM_FIELD.equalsIgnoreCase(getNotificationType())) {
            value = recipientCustomField.getName();
        }

        return value;
    }

    public RemoteUser getRecipientUser() {
        return recipientUser;
    }

    public RemoteGroup getRecipientGroup() {
        return recipientGroup;
    }

    public RemoteProjectRole getRecipientProjectRole() {
        return recipientProjectRole;
    }

    public FieldMeta getRecipientCustomField() {
        return recipientCustomField;
    }

    /**
     * Maps the raw type to its label, e.g. CurrentUser gives "Current User" and Reporter gives
     * "Reporter". A String switch matches exact case and throws NullPointerException on a null
     * type; an unlisted type falls to recipientValue.
     */
    public String getNotificationTypeDisplay() {
        String displayValue = null;
        switch (getNotificationType()) {
            case NOTIFICATION_TYPE_CURRENT_ASSIGNEE:
                displayValue = RecipientType.Current_Assignee.displayValue;
                break;
            case NOTIFICATION_TYPE_PROJECT_ROLE:
                displayValue = RecipientType.Project_Role.displayValue;
                break;
            case NOTIFICATION_TYPE_REPORTER:
                displayValue = RecipientType.Current_Reporter.displayValue;
                break;
            case NOTIFICATION_TYPE_EMAIL_ADDRESS:
                displayValue = RecipientType.Single_Email_Address.displayValue;
                break;
            case NOTIFICATION_TYPE_CURRENT_USER:
                displayValue = RecipientType.Remote_User.displayValue;
                break;
            case NOTIFICATION_TYPE_ALL_WATCHERS:
                displayValue = RecipientType.All_Watchers.displayValue;
                break;
            case NOTIFICATION_TYPE_PROJECT_LEAD:
                displayValue = RecipientType.Project_Lead.displayValue;
                break;
            case NOTIFICATION_TYPE_USER_CUSTOM_FIELD:
                displayValue = RecipientType.User_Custom_Field_Value.displayValue;
                break;
            case NOTIFICATION_TYPE_GROUP_CUSTOM_FIELD:
                displayValue = RecipientType.Group_Custom_Field_Value.displayValue;
                break;
            case NOTIFICATION_TYPE_COMPONENT_LEAD:
                displayValue = RecipientType.Component_Lead.displayValue;
                break;
            case NOTIFICATION_TYPE_USER:
                displayValue = RecipientType.Single_User.displayValue;
                break;
            case NOTIFICATION_TYPE_GROUP:
                displayValue = RecipientType.Group_Dropdown.displayValue;
                break;
            default:
                displayValue = recipientValue;
        }
        return displayValue;
    }

    /**
     * Same recipient choice as getRecipientValue but by exact-case switch, so a type whose case
     * differs from the constants, or one with no specific recipient, returns recipientValue.
     */
    public String getRecipientDisplay() {
        String displayValue = null;
        switch (getNotificationType()) {
            case NOTIFICATION_TYPE_PROJECT_ROLE:
                displayValue = recipientProjectRole.getName();
                break;
            case NOTIFICATION_TYPE_EMAIL_ADDRESS:
                displayValue = recipientValue;
                break;
            case NOTIFICATION_TYPE_USER_CUSTOM_FIELD:
            case NOTIFICATION_TYPE_GROUP_CUSTOM_FIELD:
                displayValue = recipientCustomField.getName();
                break;
            case NOTIFICATION_TYPE_USER:
                displayValue = recipientUser.getUserKey();
                break;
            case NOTIFICATION_TYPE_GROUP:
                displayValue = recipientGroup.getName();
                break;
            default:
                displayValue = recipientValue;
        }
        return displayValue;
    }

    /**
     * Narrows a copy of the list, leaving the caller's list unchanged, through up to four filters,
     * each skipped when its argument is blank, then returns the first entry whose recipient
     * matches. Returns null only when no entry survives the filters.
     */
    public static RemoteNotification findByRecipient(List<RemoteNotification> list, String scheme, String event, String recipientType, String recipient) {
        RemoteNotification remoteNotification = null;
        List<RemoteNotification> notifications = new ArrayList<>(list);

        // Scheme matches by id or name ignoring case; entries whose scheme was never set are kept
        // rather than dropped.
        if (StringUtils.isNotBlank(scheme)) {
            notifications = notifications.stream()
                    .filter(ntf -> ntf.getRemoteNotificationScheme() == null
                            || scheme.equalsIgnoreCase(ntf.getRemoteNotificationScheme().getIdString())
                            || scheme.equalsIgnoreCase(ntf.getRemoteNotificationScheme().getName()))
                    .collect(Collectors.toList());
        }

        // Event matching is case-sensitive on name or id, unlike the scheme filter; entries
        // without an event are kept.
        if (StringUtils.isNotBlank(event)) {
            notifications = notifications.stream()
                    .filter(ntf -> ntf.getRemoteEvent() == null
                            || event.equals(ntf.getRemoteEvent().getName())
                            || event.equals(ntf.getRemoteEvent().getIdString()))
                    .collect(Collectors.toList());
        }

        // Accepts either the label or the raw type ignoring case, so "Email Address" and
        // "emailaddress" both select EmailAddress entries.
        if (StringUtils.isNotBlank(recipientType)) {
            notifications = notifications.stream()
                    .filter(ntf -> recipientType.equalsIgnoreCase(ntf.getNotificationTypeDisplay()) || recipientType.equalsIgnoreCase(ntf.getNotificationType()))
                    .collect(Collectors.toList());
        }

        // Each branch tests one recipient kind and breaks at the first hit, so list order decides
        // between duplicates; users match by user id, key or display name, groups, roles and
        // custom fields by id or name, email by address.
        if (StringUtils.isNotBlank(recipient)) {
            for (RemoteNotification notification : notifications) {
                if (NOTIFICATION_TYPE_PROJECT_ROLE.equalsIgnoreCase(notification.getNotificationType())
                        && notification.getRecipientProjectRole() != null
                        && (recipient.equalsIgnoreCase(notification.getRecipientProjectRole().getIdString()) || recipient.equalsIgnoreCase(notification.getRecipientProjectRole().getName()))) {
                    remoteNotification = notification;
                    break;
                }
                if (NOTIFICATION_TYPE_EMAIL_ADDRESS.equalsIgnoreCase(notification.getNotificationType())
                        && recipient.equalsIgnoreCase(notification.getRecipientValue())) {
                    remoteNotification = notification;
                    break;
                }
                if ((NOTIFICATION_TYPE_USER_CUSTOM_FIELD.equalsIgnoreCase(notification.getNotificationType()) || NOTIFICATION_TYPE_GROUP_CUSTOM_FIELD.equalsIgnoreCase(notification.getNotificationType()))
                        && notification.getRecipientCustomField() != null
                        && (recipient.equalsIgnoreCase(notification.getRecipientCustomField().getId()) || recipient.equalsIgnoreCase(notification.getRecipientCustomField().getName()))) {
                    remoteNotification = notification;
                    break;
                }
                if (NOTIFICATION_TYPE_USER.equalsIgnoreCase(notification.getNotificationType())) {
                    if (notification.getRecipientUser() != null &&
                            (recipient.equalsIgnoreCase(notification.getRecipientUser().getUserId())
                                    || recipient.equalsIgnoreCase(notification.getRecipientUser().getUserKey())
                                    || recipient.equalsIgnoreCase(notification.getRecipientUser().getDisplayName())
                            )) {
                        remoteNotification = notification;
                        break;
                    }
                }
                if (NOTIFICATION_TYPE_GROUP.equalsIgnoreCase(notification.getNotificationType()) && notification.getRecipientGroup() != null &&
                        (recipient.equalsIgnoreCase(notification.getRecipientGroup().getId())
                                || recipient.equalsIgnoreCase(notification.getRecipientGroup().getName()))) {
                    remoteNotification = notification;
                    break;
                }
            }
        }
        // Falls back to the first survivor when recipient is blank or matched nothing: type
        // "Project Role" with recipient "Testers", where no role has that name, still yields the
        // first remaining project-role entry.
        if (remoteNotification == null && notifications.size() > 0) {
            remoteNotification = notifications.get(0);
        }
        return remoteNotification;
    }

    /**
     * Enum constant names differ from the raw strings (CurrentUser is Remote_User, Group is
     * Group_Dropdown), and the lookups below accept a constant name as a second spelling beside
     * the label.
     */
    public static enum RecipientType {
        Current_Assignee("Current Assignee"),
        Current_Reporter("Reporter"),
        Remote_User("Current User"),
        Project_Lead("Project Lead"),
        Component_Lead("Component Lead"),
        Single_User("User"),
        Group_Dropdown("Group"),
        Project_Role("Project Role"),
        Single_Email_Address("Email Address"),   // not supported by cloud
        All_Watchers("All Watchers"),
        User_Custom_Field_Value("User Custom Field"),
        Group_Custom_Field_Value("Group Custom Field");
        public final String displayValue;

        RecipientType(String displayValue) {
            this.displayValue = displayValue;
        }

        /**
         * Looks up by constant name ignoring case, e.g. "single_user" returns "User"; a raw JSON
         * type such as "User" is no constant name and returns null.
         */
        public static String getRecipientTypeDisplay(String name) {
            for (RecipientType recipientType : RecipientType.values()) {
                if (recipientType.toString().equalsIgnoreCase(name)) {
                    return recipientType.displayValue;
                }
            }
            return null;
        }

        /**
         * Reverse lookup from label to constant name ignoring case, e.g. "group" returns
         * "Group_Dropdown"; an unknown label returns null.
         */
        public static String getRecipientTypeFromDisplay(String value) {
            for (RecipientType recipientType : RecipientType.values()) {
                if (recipientType.displayValue.equalsIgnoreCase(value)) {
                    return recipientType.toString();
                }
            }
            return null;
        }

        /**
         * Labels in declaration order; for cloud the Email Address label is removed, leaving
         * eleven of the twelve.
         */
        public static List<String> getRecipientTypeDisplayList(boolean isCloud) {
            List<String> list = Arrays.asList(RecipientType.values()).stream().map(v -> v.displayValue).collect(Collectors.toList());
            if (isCloud) {
                list.remove(Single_Email_Address.displayValue);
            }
            return list;
        }

        public static String getRecipientTypeDisplayListAsString(String delimiter, boolean isCloud) {
            // A blank or null delimiter falls back to a comma.
            delimiter = StringUtils.isBlank(delimiter) ? "," : delimiter;
            return String.join(delimiter, getRecipientTypeDisplayList(isCloud));
        }

        /**
         * True only for the six types naming a specific recipient: user, group, role, email
         * address, user or group custom field; the other six, and null, give false.
         */
        public static boolean needValue(RecipientType recipientType) {
            if (Arrays.asList(Single_User, Group_Dropdown, Project_Role, Single_Email_Address, User_Custom_Field_Value, Group_Custom_Field_Value).contains(recipientType)) {
                return true;
            }else{
                return false;
            }
        }

        /**
         * Accepts a label or constant name ignoring case, so "Project Role" and "project_role"
         * both give true; a name matching neither, such as raw "EmailAddress", gives false.
         */
        public static boolean recipientTypeNeedValue(String name) {
            for (RecipientType recipientType : RecipientType.values()) {
                if (recipientType.displayValue.equalsIgnoreCase(name) || recipientType.toString().equalsIgnoreCase(name)) {
                    return needValue(recipientType);
                }
            }
            return false;
        }

    }
}
