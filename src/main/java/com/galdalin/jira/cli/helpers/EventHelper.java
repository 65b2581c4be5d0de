package com.galdalin.jira.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.jira.cli.I18n;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.objects.RemoteEvent;
import com.galdalin.jira.cli.objects.RemoteNotificationScheme;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.math.NumberUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The Class EventHelper. <lu> <li>Jira /secure/admin/ListEventTypes.jspa</li> </lu>
 *
 */
public class EventHelper extends Helper {

	public EventHelper(JiraClient client) {
		super(client);
	}

	/**
	 * List the system and custom events, at the same time the ID and names are unique, they also output the template event from where they are
	 * derived, also the other notification schemes they are associated with
	 *
	 * @param customOnly the custom only
	 * @param limit      the limit
	 * @param pattern    the pattern
	 * @return the string
	 * @throws ClientException the client exception
	 */
	public String getEventList(boolean customOnly, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
		List<RemoteEvent> list = getEventListInternal(customOnly, limit, pattern);
		StringBuilder buffer = new StringBuilder();

		// The CSV header is skipped when appending to an existing file, so that file does not get
		// a second header.
		if (!client.isExistingFileWithAppend()) {
			buffer.append(client.getOutputFormatHeaderString(1, null));
			buffer.append("\n");
		}
		for (RemoteEvent entry : list) {
			entry.appendCsv(buffer);
			buffer.append("\n");
		}
		String message = client.getText(I18n.completion_events_list, list.size());
		return client.standardFinishNew(message, list.size() > 0, buffer);
	}

	/**
	 * Internal use get remote event list.
	 *
	 * @param limit   the limit
	 * @param pattern the pattern
	 * @return the remote event list
	 * @throws ClientException the client exception
	 */
	public List<RemoteEvent> getEventListInternal(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
		// This overload always includes system events.
		return getEventListInternal(false, limit, pattern);
	}

	/**
	 * Internal use. Get the list of remote events, both system and custom
	 *
	 * @param customOnly the custom only
	 * @param limit      the limit
	 * @param pattern    regex pattern to match the names
	 * @return the event list internal
	 * @throws ClientException the client exception
	 */
	public List<RemoteEvent> getEventListInternal(boolean customOnly, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
		List<RemoteEvent> list = new ArrayList<>();
		DefaultRequestHelper helper = client.getPseudoRequestHelper();
		String request = "/secure/admin/ListEventTypes.jspa";
		helper.makeRequest(request);

		String response = helper.getResponseData();
		// The page can return normally and still carry an AUI error block, so that block is
		// checked before any parsing.
		String errorData = CliUtils.getAuiErrorMessage(response);
		if (errorData != null) {
			throw new Exceptions.RemoteRestException(errorData);
		}

		Document doc = Jsoup.parse(helper.getResponseData());
		// Only rows that are direct children of the table body are read, so nested tables inside
		// cells are not counted.
		Elements nameNodes = doc.select("table[id=eventTypeTable] > tbody > tr");

		// Parse out all rows
		for (int i = 0; i < nameNodes.size(); i++) {
			Element eventNode = nameNodes.get(i);
			RemoteEvent remoteEvent = new RemoteEvent();

			// Parse out all the columns
			Elements columnNodes = eventNode.select("td");
			// Each row is expected to have at least six td cells (name, description, status,
			// template, notification schemes, workflows). A shorter row throws
			// IndexOutOfBoundsException.
			Element nameColumn = columnNodes.get(0);
			// Bold text is preferred so that the system label span in the same cell does not
			// become part of the name.
			String eventName = nameColumn.select("b").size() > 0 ? nameColumn.select("b").text() : nameColumn.text();
			remoteEvent.setName(eventName);

			// Test system or custom event
			if (nameColumn.select("span").size() > 0 && nameColumn.select("span").text().toLowerCase().contains("system")) {
				remoteEvent.setCustomEvent(false);
			} else {
				remoteEvent.setCustomEvent(true);
			}
			remoteEvent.setDescription(columnNodes.get(1).text());
			remoteEvent.setStatus(columnNodes.get(2).text());
			remoteEvent.setTemplateEvent(new RemoteEvent(columnNodes.get(3).text()));

			// Many<X> fields handled here
			Elements notificationNodes = columnNodes.get(4).select("a");
			for (Element notificationNode : notificationNodes) {
				String hrefString = notificationNode.attr("href");
				String schemeId = CliUtils.getQueryParam(hrefString, "schemeId");
				String schemeName = notificationNode.text();
				// A schemeId that is missing or not a number falls back to 10000 rather than
				// failing the whole listing.
				remoteEvent.getAssociatedNotificationSchemes().add(new RemoteNotificationScheme(CliUtils.getLong(schemeId, RemoteNotificationScheme.DEFAULT_NOTIFICATION_SCHEME_ID), schemeName, null));
			}

			Elements workFlowNodes = columnNodes.get(5).select("a[title=Workflow]");
			for (Element workFlowNode : workFlowNodes) {
				String schemeName = workFlowNode.text();
				remoteEvent.getAssociatedWorkflows().add(schemeName);
			}

			// Collect any additional fields that are only available by tags
			if (eventNode.select("a[id^=edit]").size() > 0) {
				String hrefString = eventNode.select("a[id^=edit]").get(0).attr("href");
				String eventId = CliUtils.getQueryParam(hrefString, "eventTypeId");
				// The ID comes from the eventTypeId query parameter of the edit link. It becomes 0
				// if that parameter is missing or not a number.
				remoteEvent.setId(CliUtils.getLong(eventId, 0L));
				remoteEvent.setDeleteEnabled(true);
			} else {
				// Rows without an edit link get their 1-based position in the table as ID, so
				// these IDs are only as stable as the row order of the page. Such rows are never
				// deletable here.
				remoteEvent.setId(i + 1);
				remoteEvent.setDeleteEnabled(false);
			}

			if (!customOnly || remoteEvent.isCustomEvent()) {
				if (pattern == null || pattern.matcher(remoteEvent.getName()).matches()) {
					list.add(remoteEvent);
					// The limit is checked only after a match is added, so a limit of 0 or less
					// still returns the first match. The limit counts only rows that pass both the
					// custom-only and pattern filters.
					if (list.size() >= limit) {
						break;
					}
				}
			}
		}
		return list;
	}

	/**
	 * Add a custom event
	 *
	 * @param event       the event
	 * @param description the description
	 * @param template    identifier or name of the template type
	 * @param doContinue  the do continue
	 * @return the string
	 * @throws ClientException the client exception
	 */
	public String addCustomEvent(String event, String description, String template, boolean doContinue)
			throws Exceptions.ClientException, Exceptions.RemoteRestException {
		Map<String, String> parameters = new HashMap<>();
		parameters.put("name", event);
		parameters.put("description", description);
		parameters.put("Add", "Add");

		// Find the event and ensure it doesn't exist
		List<RemoteEvent> existingEventList = getEventListInternal(Integer.MAX_VALUE, null);
		RemoteEvent matchedEvent = existingEventList.stream().filter(e -> e.getName().equals(event)).findFirst().orElse(null);
		String message;
		if (matchedEvent != null) {
			message = client.getText(I18n.error_events_alreadyExists, CliUtils.quoteString(event));
			if (!doContinue) {
				throw new Exceptions.ClientException(message);
			}
			message += client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
		} else {
			// Convert the template into an identifier
			RemoteEvent templateRemoteEvent = RemoteEvent.findByNameOrId(template, existingEventList);
			if (templateRemoteEvent == null) {
				// Numeric identifiers are shown as-is and names are shown quoted. The same rule is
				// used in removeCustomEvent and getRemoteEvent.
				throw new Exceptions.ClientException(client.getText(I18n.error_events_notFound, NumberUtils.isDigits(template) ? template : CliUtils.quoteString(template)));
			}
			parameters.put("templateId", templateRemoteEvent.getIdString());

			// Now send the request
			String request = "/secure/admin/AddEventType.jspa";
			DefaultRequestHelper helper = client.getPseudoRequestHelper();
			helper.setRequestType(DefaultRequestHelper.RequestType.POST);
			helper.setParameters(parameters);
			helper.makeRequest(request);

			String response = helper.getResponseData();
			String errorData = CliUtils.getAuiErrorMessage(response);
			if (errorData != null) {
				// The server can still report a duplicate that the local check missed. It gets the
				// same message and continue handling as a local duplicate.
				if (errorData.contains("already exists")) {
					message = client.getText(I18n.error_events_alreadyExists, CliUtils.quoteString(event));
					if (!doContinue) {
						throw new Exceptions.ClientException(message);
					}
					message += client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
				} else {
					throw new Exceptions.RemoteRestException(errorData);
				}
			} else {
				// LITERAL together with matches() means only the exact whole name matches, so
				// regex characters in the name are harmless. get(0) relies on the new event
				// already appearing in the listing.
				List<RemoteEvent> updatedList = getEventListInternal(1, Pattern.compile(event, Pattern.LITERAL));
				RemoteEvent addedEvent = updatedList.get(0);
				addedEvent.setReplacementVariables(client);
				message = client.getText(I18n.completion_events_add, CliUtils.quoteString(addedEvent.getName()), addedEvent.getIdString());
			}
		}
		return message;
	}

	/**
	 * Remove the custom event
	 *
	 * @param event      the event
	 * @param doContinue the do continue
	 * @return the string
	 * @throws ClientException the client exception
	 */
	public String removeCustomEvent(String event, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
		String message;
		// Passing false keeps not-found non-fatal here, so doContinue can decide whether to throw.
		RemoteEvent remoteEvent = getRemoteEvent(event, false);
		if (remoteEvent == null) {
			message = client.getText(I18n.error_events_notFound, NumberUtils.isDigits(event) ? event : CliUtils.quoteString(event));
			if (!doContinue) {
				throw new Exceptions.ClientException(message);
			}
			message += client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
		} else {
			// Both checks are needed. An event must be custom and have an edit link before a
			// delete request is sent.
			if (!remoteEvent.isCustomEvent() || !remoteEvent.isDeleteEnabled()) {
				throw new Exceptions.ClientException(client.getText(I18n.error_events_cannotDelete, CliUtils.quoteString(remoteEvent.getName()), remoteEvent.getIdString()));
			}

			Map<String, String> parameters = new HashMap<>();
			parameters.put("eventTypeId", remoteEvent.getIdString());
			parameters.put("Delete", "Delete");
			parameters.put("confirmed", "true");

			DefaultRequestHelper helper = client.getPseudoRequestHelper();
			String request = "/secure/admin/DeleteEventType.jspa";
			helper.setParameters(parameters);
			helper.setRequestType(DefaultRequestHelper.RequestType.POST);
			helper.makeRequest(request);

			String response = helper.getResponseData();
			String errorData = CliUtils.getAuiErrorMessage(response);
			if (errorData != null) {
				throw new Exceptions.RemoteRestException(errorData);
			}
			message = client.getText(I18n.completion_events_delete, CliUtils.quoteString(remoteEvent.getName()), remoteEvent.getIdString());
		}
		return message;
	}

	/**
	 * Tries to find and returns the event. For high level operations, we will throw logical exceptions if the items already exist or are not found
	 *
	 * @param event                 the event
	 * @param throwNotFoundException the throw not found exception
	 * @return the remote event
	 * @throws ClientException the client exception
	 */
	public RemoteEvent getRemoteEvent(String event, boolean throwNotFoundException) throws Exceptions.ClientException, Exceptions.RemoteRestException {
		List<RemoteEvent> list = getEventListInternal(Integer.MAX_VALUE, null);
		RemoteEvent remoteEvent = RemoteEvent.findByNameOrId(event, list);
		if (throwNotFoundException && remoteEvent == null) {
			String message = client.getText(I18n.error_events_notFound, NumberUtils.isDigits(event) ? event : CliUtils.quoteString(event));
			throw new Exceptions.ClientException(message);
		}
		return remoteEvent;
	}

	/**
	 * Run from event list string.
	 *
	 * @param customOnly the custom only
	 * @param limit      the limit
	 * @param pattern    the pattern
	 * @return the string
	 * @throws ClientException the client exception
	 */
	public String runFromEventList(boolean customOnly, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
		List<RemoteEvent> list = getEventListInternal(customOnly, limit, pattern);
		return new RunTrackingHelper(client, true).run(list);
	}
}
