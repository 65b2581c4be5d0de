/*
 * Models an event that is built empty, from a name, or from JSON whose templateEvent member
 * becomes a nested IdNameDescriptionEntity, and writes itself as indented text, a CSV row or
 * replacement variables. The nested DefaultType enum maps the displayed labels of built-in events,
 * ignoring case, to their constant names. getEventLabelForNotificationCloud uses that map to
 * return either the constant name or, for custom events, a label built from the id. The
 * association lists are created empty on first get, so CSV output can stream them without null
 * checks.
 */
package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.IdNameDescriptionEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;

public class RemoteEvent extends IdNameDescriptionEntity {
	protected String status;
	protected boolean isCustomEvent;
	protected boolean deleteEnabled;

	protected IdNameDescriptionEntity templateEvent;

	protected List<RemoteNotificationScheme> associatedNotificationSchemes;
	protected List<String> associatedWorkflows;

	public enum DefaultType {
		ISSUE_CREATED_NOTIFICATION("Issue Created"),
		ISSUE_UPDATED_NOTIFICATION("Issue Updated"),
		ISSUE_ASSIGNED_NOTIFICATION("Issue Assigned"),
		ISSUE_RESOLVED_NOTIFICATION("Issue Resolved"),
		ISSUE_CLOSED_NOTIFICATION("Issue Closed"),
		COMMENT_CREATED_NOTIFICATION("Issue Commented"),
		COMMENT_EDITED_NOTIFICATION("Issue Comment Edited"),
		COMMENT_DELETED_NOTIFICATION("Issue Comment Deleted"),
		ISSUE_REOPENED_NOTIFICATION("Issue Reopened"),
		ISSUE_DELETED_NOTIFICATION("Issue Deleted"),
		ISSUE_MOVED_NOTIFICATION("Issue Moved"),
		WORKLOG_CREATED_NOTIFICATION("Work Logged On Issue"),
		WORKLOG_STARTED_NOTIFICATION("Work Started On Issue"),
		WORKLOG_STOPPED_NOTIFICATION("Work Stopped On Issue"),
		WORKLOG_UPDATED_NOTIFICATION("Issue Worklog Updated"),
		WORKLOG_DELETED_NOTIFICATION("Issue Worklog Deleted"),
		ISSUE_GENERIC_EVENT_NOTIFICATION("Generic Event");

		private final String label;

		DefaultType(String label) {
			this.label = label;
		}

		// lower-cased display label to type
		private static final Map<String, DefaultType> map = new HashMap<>();

		static {
			// Runs once when the enum class loads. Keys are lower-cased so lookups ignore case,
			// and no two labels collide in lower case, so no entry is overwritten.
			for (DefaultType type : DefaultType.values()) {
				map.put(type.label.toLowerCase(), type);
			}
		}

		// return null if it's not a default event type
		public static String fromDisplayedString(String userString) {
			// userString must not be null, because it is lower-cased before the lookup. For
			// example, "issue CREATED" becomes "issue created" and returns
			// "ISSUE_CREATED_NOTIFICATION", while any unlisted label gives null.
			DefaultType type = map.get(userString.toLowerCase());
			return type == null ? null : type.name();
		}
	}

	public RemoteEvent() {
		super();
	}

	public RemoteEvent(String name) {
		super(null, name, null);
	}

	public RemoteEvent(JSONObject json) {
		super(json);

		JSONObject templateJson = JsonUtils.getJson(json, "templateEvent");
		// The template is always constructed here, so templateEvent is never null after this
		// constructor; the null check in appendFormattedOutput only matters for the other
		// constructors or after setTemplateEvent(null).
		this.templateEvent = new IdNameDescriptionEntity(templateJson);
	}

	public void appendFormattedOutput(StringBuilder builder, int level) {
		super.appendFormattedOutput(builder, level);

		if (templateEvent != null) {
			// The template prints as a labelled header line, followed by its own fields one indent
			// level deeper.
			PrettyUtils.appendLine(builder, "Template event", "", level);
			this.getTemplateEvent().appendFormattedOutput(builder, level + 1);
		}
	}

	public void setReplacementVariables(Map<String, String> replaceMap) {
		// Map.put overwrites any existing event and eventId entries in the caller's map.
		replaceMap.put("event", this.getName());
		replaceMap.put("eventId", this.getIdString());
	}

	public void appendCsv(StringBuilder builder) {
		super.appendCsv(builder); // Id, name, description
		builder.append(",");
		CliUtils.appendDoubleQuoteStringWithComma(builder, this.getStatus());
		CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.getYesNo(this.isCustomEvent()));
		CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.getYesNo(this.isDeleteEnabled()));
		CliUtils.appendDoubleQuoteStringWithComma(builder, this.getTemplateEvent() == null ? "" : this.getTemplateEvent().getName());
		// All scheme names go into one CSV cell joined by commas, so schemes A and B give "A,B".
		// The lazy getter returns an empty list rather than null, so an event with no schemes
		// yields an empty string.
		String notificationSchemeNames = this.getAssociatedNotificationSchemes().stream().map(s -> s.getName()).collect(Collectors.joining(","));
		CliUtils.appendDoubleQuoteStringWithComma(builder, notificationSchemeNames);
		// Workflows form the last column, written with the variant that adds no trailing comma.
		CliUtils.appendDoubleQuoteString(builder, this.getAssociatedWorkflows());
	}

	// getters/setters
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isCustomEvent() {
		return isCustomEvent;
	}

	public void setCustomEvent(boolean isCustomEvent) {
		this.isCustomEvent = isCustomEvent;
	}

	public boolean isDeleteEnabled() {
		return deleteEnabled;
	}

	public void setDeleteEnabled(boolean deleteEnabled) {
		this.deleteEnabled = deleteEnabled;
	}

	public IdNameDescriptionEntity getTemplateEvent() {
		return templateEvent;
	}

	public void setTemplateEvent(IdNameDescriptionEntity templateEvent) {
		this.templateEvent = templateEvent;
	}

	public List<RemoteNotificationScheme> getAssociatedNotificationSchemes() {
		if (associatedNotificationSchemes == null) associatedNotificationSchemes = new ArrayList<>();
		return associatedNotificationSchemes;
	}

	public List<String> getAssociatedWorkflows() {
		if (associatedWorkflows == null) associatedWorkflows = new ArrayList<>();
		return associatedWorkflows;
	}

	// default type name, or a custom event label built from the id
	public String getEventLabelForNotificationCloud() {
		// The default-label lookup runs first, so a custom event named like a built-in one, such
		// as "Issue Created", still gets the built-in constant. A null name would fail in the
		// lower-casing.
		String type = RemoteEvent.DefaultType.fromDisplayedString(this.name);
		// Only custom events fall back to an id-based label, so id 10100 gives
		// "ISSUE_NOTIFICATION_CUSTOM_EVENT_10100". A non-custom event with an unlisted name
		// returns null.
		if (type == null && this.isCustomEvent) type = "ISSUE_NOTIFICATION_CUSTOM_EVENT_" + this.getIdString();

		return type;
	}
}
