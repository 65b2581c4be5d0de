/*
 * Lists, creates, updates, copies and removes Jira screens, and manages the tabs on a screen and
 * the fields on those tabs. Screen work takes one of two routes. Cloud uses the REST /screens
 * resource. Server posts admin form pages and reads AUI error text out of the returned HTML, and
 * it lists screens through the config-management helper unless the site passes the 8.21 release
 * check. Tab and field work always goes through REST: a screen is resolved with getRemoteScreen,
 * then its tabs are fetched, then each tab's fields. Three static fields are shared by every
 * instance: a screen list cached by runFromScreenList, field metadata cached on first use, and the
 * result of the release check.
 */
package com.galdalin.jira.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.cli.cli.objects.TrackingCounts;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.I18n;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.fields.FieldMeta;
import com.galdalin.jira.cli.objects.RemoteConfigEntity;
import com.galdalin.jira.cli.objects.RemoteScreen;
import com.galdalin.jira.cli.objects.RemoteScreenField;
import com.galdalin.jira.cli.objects.RemoteScreenTab;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * The client field used by every method comes from Helper, which receives it through the
 * constructor.
 */
public class ScreenHelper extends Helper
{
	// Id of the default screen
	private final static Long DEFAULT_SCREEN_ID = (long) 1;
	/**
	 * Static and shared across instances, and set only by runFromScreenList. While it is
	 * non-empty, getRemoteScreen and removeScreen search it by name or id before asking the
	 * server, so it reflects the screens as they were when that list was taken.
	 */
	private static List<RemoteScreen> cachedScreenList;
	/**
	 * Filled by preValidateFields the first time it needs all field metadata, and fetched again
	 * only while null or empty.
	 */
	private static List<FieldMeta> cachedFieldMetaList;
	/**
	 * Null until isV821 first runs; it then holds that answer for the rest of the process.
	 */
	private static Boolean V821;

	public ScreenHelper(JiraClient client)
	{
		super(client);
	}

	/* *************************************** Screen *************************************** */
	public String runFromScreenList(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		// With the deleteEnabled option, only screens that report delete as enabled are listed and
		// handed to RunTrackingHelper.
		boolean onlyDeleteEnabled = client.hasOption("deleteEnabled");
		List<RemoteScreen> list = getScreenListInternal(onlyDeleteEnabled, limit, pattern);
		// Cached before the run, so any getRemoteScreen or removeScreen call made later in the
		// same process finds these screens without another fetch.
		cachedScreenList = list;
		String message = new RunTrackingHelper(client, true).run(list);
		return message;
	}

	public String getScreenList(int outputFormat, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		StringBuilder builder = new StringBuilder();
		boolean onlyDeleteEnabled = client.hasOption("deleteEnabled");
		List<RemoteScreen> list = getScreenListInternal(onlyDeleteEnabled, limit, pattern);
		// The CSV header is written only when the output is not being appended to an existing
		// file, so appended output holds a single header.
		if (!client.isExistingFileWithAppend())
		{
			RemoteScreen.appendCsvHeader(builder, outputFormat);
			builder.append("\n");
		}
		for (RemoteScreen entry : list)
		{
			entry.appendCsv(builder, outputFormat);
			builder.append("\n");
		}
		String message = list.size() + " screens in list";
		// The boolean passed to standardFinishNew tells it whether any rows were produced.
		return client.standardFinishNew(message, list.size() > 0, builder);
	}

	public List<RemoteScreen> getScreenListInternal(boolean deleteEnabledOnly, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		// No id list and no name text, so only the deleteEnabled flag, the limit and the pattern
		// narrow the result.
		return getScreenListInternal(null, null, deleteEnabledOnly, limit, pattern);
	}

	/**
	 * The screenIds and partialScreenName filters reach only the REST path. The config-management
	 * path filters by pattern and the deleteEnabled flag only.
	 */
	public List<RemoteScreen> getScreenListInternal(List<String> screenIds, String partialScreenName, boolean deleteEnabledOnly, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		List<RemoteScreen> list = new ArrayList<>();

		// isV821 returns false on cloud, so v821 can only be true on server.
		boolean v821 =  isV821();
		if ( client.isCloud() || v821 )
		{
			list = getScreenListRest(screenIds, partialScreenName, deleteEnabledOnly, limit, pattern);
		}
		else
		{
			// The limit and pattern are passed here and also applied again in the loop below.
			List<RemoteConfigEntity> configScreenList = client.getConfigManagementHelper().getScreenList(limit, pattern);

			for(RemoteConfigEntity entity : configScreenList)
			{
				RemoteScreen remoteScreen = new RemoteScreen( entity.getId(), entity.getName(), entity.getDescription() );
				remoteScreen.setDeleteEnabled(entity.isDeleteEnabled());

				// The pattern must match the whole name, because matches() is used rather than
				// find().
				if( pattern != null && !pattern.matcher(remoteScreen.getName()).matches() ) continue;

				if( !deleteEnabledOnly || remoteScreen.isDeleteEnabled() ) list.add( remoteScreen );
				// The limit is checked after every entity that passes the pattern, including one
				// skipped by the deleteEnabled filter.
				if ( list.size() >= limit ) return list;
			}
		}

		return list;
	}

	private List<RemoteScreen> getScreenListRest(List<String> screenIds, String partialScreenName, boolean deleteEnabledOnly, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		List<RemoteScreen> screenList = new ArrayList<>();
		// Fixed page size; startAt moves by this amount on each request.
		final int maxResults = 100;
		int startAt = 0;
		boolean isLast = false;

		// Called only on server, before any request, so the admin REST calls below run after
		// doWebSudoLogin.
		if (!client.isCloud()) client.doWebSudoLogin();
		DefaultRequestHelper helper = client.getRequestHelper();
		Map<String, String> parameters = new HashMap<>();
		parameters.put("maxResults", Integer.toString(maxResults));

		String request = "/screens";
		if (client.isCloud())
		{
			// Cloud only: expands the scheme and transition links, keeps global screens and sorts
			// by name.
			parameters.put("expand", "screenScheme,workflowTransitions");
			parameters.put("scope", "GLOBAL");
			parameters.put("orderBy", "name");
			if (screenIds != null && screenIds.size() > 0)
			{
				// The ids go into the request path as a query string keyed id, not into the
				// parameter map, since a Map<String,String> can hold only one value per key.
				String targetScreenIds = CliUtils.generateAmpersandStringFromCollection(screenIds, "id");
				request = request + "?" + targetScreenIds;
			}
			if (StringUtils.isNotBlank(partialScreenName)) parameters.put("queryString", partialScreenName);
		}
		else
		{
			// Server uses its own expand names, and search instead of queryString for the name
			// filter.
			parameters.put("expand", "fieldScreenSchemes,fieldScreenWorkflows,deletable");
			if (StringUtils.isNotBlank(partialScreenName)) parameters.put("search", partialScreenName);
		}
		while (!isLast)
		{
			parameters.put("startAt", Integer.toString(startAt));
			// The parameters are set again each pass because startAt changed in the shared map.
			helper.setParameters(parameters);
			helper.makeStandardRequest(request);

			JSONObject response = JsonUtils.getJson(helper.getResponseData());
			// Cloud returns the items under values and server under screens. On server, a response
			// with no screens key is read as a top-level array.
			JSONArray jsonArray = JsonUtils.getJsonArray(response, client.isCloud() ? "values" : "screens");
			if (jsonArray == null && !client.isCloud()) jsonArray = helper.getResponseJsonArray();
			if (jsonArray != null) for (Object object : jsonArray)
			{
				RemoteScreen remoteScreen = new RemoteScreen((JSONObject) object);

				if (pattern != null && !pattern.matcher(remoteScreen.getName()).matches())
					continue;

				if (!deleteEnabledOnly || remoteScreen.isDeleteEnabled())
					screenList.add(remoteScreen);
				// This break only leaves the for loop; the check after it is what ends the paging
				// loop.
				if (screenList.size() >= limit) break;
			}
			if (screenList.size() >= limit) break;
			int total = JsonUtils.getInteger(response, "total");
			// With total 250, pages are requested at startAt 0, 100, 200 and 300, and the loop
			// ends after the request at 300 because 300 >= 250.
			isLast = startAt >= total;
			startAt += maxResults;
		}
		return screenList;
	}

	public String addScreen(String name, String description, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		// Cloud creates the screen through REST; server posts the admin form.
		if (client.isCloud()) return addScreenCloud(name, description, doContinue);
		else return addScreenServer(name, description, doContinue);
	}

	/**
	 * Returns a completion message, or on a duplicate name either throws ClientException or, with
	 * doContinue, returns the error text plus the ignore segment.
	 */
	private String addScreenServer(String name, String description, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		String message = null;
		Map<String, String> parameters = new HashMap<>();
		parameters.put("fieldScreenName", name);
		if (StringUtils.isNotBlank(description)) parameters.put("fieldScreenDescription", description);
		parameters.put("Add", "Add");
		String request = "/secure/admin/AddFieldScreen.jspa";

		DefaultRequestHelper helper = client.getPseudoRequestHelper();
		helper.setRequestType(RequestType.POST);
		helper.setParameters(parameters);
		helper.makeRequest(request);
		String response = helper.getResponseData();
		// The form post reports failure inside the returned HTML, so errors are found by pulling
		// the AUI error message out of the page.
		String errorData = CliUtils.getAuiErrorMessage(response);
		if (errorData != null)
		{
			// Only an error containing already exists can be tolerated; any other error text
			// becomes a RemoteRestException.
			if (!errorData.contains("already exists"))
				throw new Exceptions.RemoteRestException(errorData);
			message = client.getText(I18n.error_screens_alreadyExists, CliUtils.quoteString(name));
			if (!doContinue)
				throw new Exceptions.ClientException(message);
			message += client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
		}
		else
		{
			// The new id is read from the id query parameter of the response URL; getLong falls
			// back to 0 when it is missing or not numeric.
			String idString = CliUtils.getQueryParam(helper.getResponseUrl(), "id");
			Long id = CliUtils.getLong(idString, (long) 0);
			// The message carries idString exactly as read, and copyScreen later pulls the id back
			// out of this text.
			message = client.getText(I18n.completion_screens_add, CliUtils.quoteString(name), idString);
			RemoteScreen remoteScreen = new RemoteScreen(id, name);
			remoteScreen.setReplacementVariables(client.getReplaceMap());
		}
		return message;
	}

	private String addScreenCloud(String name, String description, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		String message = null;

		JSONObject payload = new JSONObject();
		payload.put("name", name);
		if (StringUtils.isNotBlank(description)) payload.put("description", description);

		DefaultRequestHelper helper = client.getRequestHelper();
		helper.setRequestType(RequestType.POST);
		helper.setPostData(payload);
		try
		{
			helper.makeStandardRequest("/screens");
			RemoteScreen remoteScreen = new RemoteScreen(helper.getResponseJson());
			remoteScreen.setReplacementVariables(client.getReplaceMap());
			message = client.getText(I18n.completion_screens_add, CliUtils.quoteString(name), remoteScreen.getIdString());
		}
		catch (Exceptions.RemoteInvalidRequestException e)
		{
			if (!StringUtils.contains(e.getMessage(), "already exists"))
				throw e;
			message = client.getText(I18n.error_screens_alreadyExists, CliUtils.quoteString(name));
			if (!doContinue)
				throw new Exceptions.ClientException(message);
			message += client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
		}
		return message;
	}

	public String updateScreen(String screen, String name, String description) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		// Passing true makes an unknown screen throw ClientException here, before any update
		// request is made.
		RemoteScreen remoteScreen = getRemoteScreen(screen, true);

		if (client.isCloud()) updateScreenCloud(remoteScreen, name, description);
		else updateScreenServer(remoteScreen, name, description);

		return client.getText(I18n.completion_screens_update, remoteScreen.getIdString());
	}

	private void updateScreenCloud(RemoteScreen remoteScreen, String name, String description) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		JSONObject payload = new JSONObject();
		// Only non-blank values are sent, so a blank name or description is left unchanged on
		// cloud.
		if (StringUtils.isNotBlank(name)) payload.put("name", name);
		if (StringUtils.isNotBlank(description)) payload.put("description", description);

		DefaultRequestHelper helper = client.getRequestHelper();
		helper.setPostData(payload);
		helper.setRequestType(RequestType.PUT);
		helper.makeStandardRequest("/screens/" + remoteScreen.getIdString());
	}

	/**
	 * The edit form needs both values every time, so current values fill in whatever was not
	 * supplied.
	 */
	private void updateScreenServer(RemoteScreen remoteScreen, String name, String description) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		Map<String, String> parameters = new HashMap<>();
		// A blank name keeps the current name.
		if (StringUtils.isNotBlank(name)) parameters.put("fieldScreenName", name);
		else parameters.put("fieldScreenName", remoteScreen.getName());
		// The description is tested against null rather than blank, so "" replaces the current
		// description while null keeps it.
		if (description != null) parameters.put("fieldScreenDescription", description);
		else parameters.put("fieldScreenDescription", remoteScreen.getDescription());
		parameters.put("id", remoteScreen.getIdString());
		parameters.put("Update", "Update");
		String request = "/secure/admin/EditFieldScreen.jspa";

		DefaultRequestHelper helper = client.getPseudoRequestHelper();
		helper.setRequestType(RequestType.POST);
		helper.setParameters(parameters);
		helper.makeRequest(request);
		String errorData = CliUtils.getAuiErrorMessage(helper.getResponseData());
		if (errorData != null) throw new Exceptions.RemoteRestException(errorData);
	}

	protected boolean isDefaultScreen(String screen)
	{
		// Blank input, @default in any case, or a number equal to 1 all mean the default screen. A
		// non-numeric name gives getLong's fallback of 0, which never equals 1.
		return StringUtils.isBlank(screen) || screen.equalsIgnoreCase("@default") || CliUtils.getLong(screen, (long) 0).equals(ScreenHelper.DEFAULT_SCREEN_ID);
	}

	protected String getScreenNotFoundMessage(String screen)
	{
		return client.getText(I18n.error_screens_notFound, screen);
	}

	/**
	 * Looks in the cached list first, then treats an all-digit input as an id, then searches by
	 * name. An all-digit input that turns out not to exist as an id is tried once more as a name,
	 * so a screen named 10100 can still be removed.
	 */
	public String removeScreen(String idOrName, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		String message = null;
		RemoteScreen remoteScreen = null;
		String screen = idOrName;

		// The default screen is looked up as id 1, but messages that use idOrName still show what
		// the user typed.
		if (isDefaultScreen(idOrName)) screen = ScreenHelper.DEFAULT_SCREEN_ID.toString();

		if( cachedScreenList!=null && cachedScreenList.size()>0 ) remoteScreen = RemoteScreen.findByNameOrIdIgnoreCase(screen, cachedScreenList);

		// Found on cache
		boolean notFound = false;
		if( remoteScreen != null )
		{
			// removeScreenById returns true when the screen was not found, which sends control on
			// to the id and name attempts below.
			notFound = removeScreenById(remoteScreen.getId(), screen);
			if( !notFound ) message = client.getText(I18n.completion_screens_remove, remoteScreen.getIdString());
		}

		if( remoteScreen == null || notFound )
		{
			// delete by id
			boolean tryAsName = !NumberUtils.isDigits(screen);
			if( NumberUtils.isDigits(screen) )
			{
				tryAsName = removeScreenById(CliUtils.getLong(screen, (long) 0), screen);
				if( !tryAsName ) message = client.getText(I18n.completion_screens_remove, screen);
			}

			if( !NumberUtils.isDigits(screen) || tryAsName)
			{
				// delete by name
				List<RemoteScreen> screens = getScreenListInternal(null, screen, false,Integer.MAX_VALUE, null);
				remoteScreen = null;
				if( screens !=null && screens.size()>=1 )
				{
					remoteScreen = RemoteScreen.findByNameIgnoreCase(screen, screens);
				}

				// When no screen matches the name, no delete is attempted. When one matches but
				// the delete reports not found, the same not-found message is produced.
				if( remoteScreen == null || removeScreenById(remoteScreen.getId(), screen) )
				{
					message = getScreenNotFoundMessage(CliUtils.quoteString(idOrName));
					// With doContinue the not-found message is returned with the ignore segment
					// instead of being thrown.
					if( !doContinue ) throw new Exceptions.ClientException( message );
					message += client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
				}
				else
				{
					message = client.getText(I18n.completion_screens_remove, remoteScreen.getIdString());
				}
			}

		}

		return message;
	}

	/**
	 * Returns true only when the screen was not found. A refusal to delete becomes a
	 * ClientException with the cannot-delete text, and any other failure propagates.
	 */
	public boolean removeScreenById(Long screenId, String inputScreenName) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		boolean notFound = false;
		if( client.isCloud() )
		{
			try
			{
				removeScreenCloud( screenId );
			}
			catch (Exceptions.RemoteResourceNotFoundException e)
			{
				notFound = true;
			}
			catch (Exceptions.RemoteInvalidRequestException e)
			{
				throw new Exceptions.ClientException(client.getText(I18n.error_screens_cannotDelete, CliUtils.quoteString(inputScreenName)));
			}
		}
		else
		{
			try
			{
				// On server the delete confirmation page is checked first, so the delete form is
				// posted only after that page shows no error.
				canDelete(screenId);
				removeScreenServer( screenId );
			}
			catch (Exceptions.RemoteResourceNotFoundException e)
			{
				notFound = true;
			}
			catch (Exceptions.RemoteInvalidRequestException e)
			{
				throw new Exceptions.ClientException(client.getText(I18n.error_screens_cannotDelete, CliUtils.quoteString(inputScreenName)));
			}
		}

		return notFound;
	}

	public void removeScreenCloud(Long id) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		DefaultRequestHelper helper = client.getRequestHelper();
		helper.setRequestType(RequestType.DELETE);
		helper.makeStandardRequest("/screens/" + id);
	}

	/**
	 * Loads the delete confirmation page and turns its error text into an exception: does not
	 * exist gives not-found, Cannot delete screen gives invalid-request, and anything else gives
	 * RemoteRestException. Every error throws, so a normal return is always true.
	 */
	public boolean canDelete( Long screenId) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		DefaultRequestHelper helper = client.getPseudoRequestHelper();
		String request = "/secure/admin/ViewDeleteFieldScreen.jspa?id=" + screenId.toString();
		helper.makeRequest(request);

		String response = helper.getResponseData();
		String errorData = CliUtils.getAuiErrorMessage(response);
		if (errorData != null)
		{
			if		 (errorData.contains("does not exist"))		throw new Exceptions.RemoteResourceNotFoundException(errorData);
			else if( errorData.contains("Cannot delete screen")) throw new Exceptions.RemoteInvalidRequestException(errorData);
			else																			 throw new Exceptions.RemoteRestException(errorData);
		}

		return errorData == null;
	}

	public void removeScreenServer(Long screen) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		Map<String, String> parameters = new HashMap<>();
		// The delete is posted already confirmed; any AUI error on the result page is thrown as
		// RemoteRestException.
		parameters.put("confirm", "true");
		parameters.put("Delete", "Delete");
		parameters.put("id", screen.toString());
		DefaultRequestHelper helper = client.getPseudoRequestHelper();
		String request = "/secure/admin/DeleteFieldScreen.jspa";
		helper.setParameters(parameters);
		helper.setRequestType(RequestType.POST);
		helper.makeRequest(request);
		String response = helper.getResponseData();
		String errorData = CliUtils.getAuiErrorMessage(response);
		if (errorData != null) throw new Exceptions.RemoteRestException(errorData);
	}

	/**
	 * Reads name and description from the input values on the server edit form. A blank
	 * description becomes null. When the page says does not exist and throwExceptionOnNotFound is
	 * false, null is returned.
	 */
	public RemoteScreen getRemoteScreenByIdServer(Long id, boolean throwExceptionOnNotFound) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		RemoteScreen remoteScreen = null;
		DefaultRequestHelper helper = client.getPseudoRequestHelper();
		String request = "/secure/admin/EditFieldScreen!default.jspa?id=" + id;
		helper.makeRequest(request);
		String response = helper.getResponseData();
		String errorData = CliUtils.getAuiErrorMessage(response);
		if (errorData != null)
		{
			if      (errorData.contains("does not exist"))     { if( throwExceptionOnNotFound ) throw new Exceptions.ClientException( getScreenNotFoundMessage(id.toString()) ); }
			else																			 throw new Exceptions.RemoteRestException(errorData);
		}
		else
		{
			Document document = Jsoup.parse(helper.getResponseData());
			Elements nameNodes = document.select("input[name=fieldScreenName]");
			// A missing input leaves the name null instead of failing.
			String name = (nameNodes.size() > 0) ? nameNodes.get(0).attr("value") : null;
			Elements descriptionNodes = document.select("input[name=fieldScreenDescription]");
			String description = (descriptionNodes.size() > 0) ? descriptionNodes.get(0).attr("value") : null;
			remoteScreen = new RemoteScreen(id, name, StringUtils.isNotBlank(description) ? description : null);
		}
		return remoteScreen;
	}

	/**
	 * Tries the cached list, then an all-digit input as an id, then the name. Returns null when
	 * nothing matches and throwExceptionOnNotFound is false.
	 */
	protected RemoteScreen getRemoteScreen(String screen, boolean throwExceptionOnNotFound) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		RemoteScreen remoteScreen = null;

		// Rewriting the input to 1 also means a not-found message for the default screen quotes 1.
		if( isDefaultScreen(screen) ) screen = ScreenHelper.DEFAULT_SCREEN_ID.toString();

		List<RemoteScreen> screens = null;
		if( cachedScreenList!=null && cachedScreenList.size()>0) remoteScreen = RemoteScreen.findByNameOrIdIgnoreCase(screen, cachedScreenList);

		if( remoteScreen == null )
		{
			// try by Id if numeric
			if( NumberUtils.isDigits(screen) )
			{
				if( client.isCloud() )
				{
					// On cloud, the id is sent as the REST id filter and the first result is
					// taken.
					screens = getScreenListInternal( Arrays.asList(screen), null, false, Integer.MAX_VALUE, null);
					if( screens!=null && screens.size()>=1 ) remoteScreen = screens.get(0);
				}
				else
				{
					// Passing false makes an unknown id return null, so the name search below can
					// still run.
					remoteScreen = getRemoteScreenByIdServer( CliUtils.getLong(screen, (long) 0), false);
				}
			}

			// if not found by ID try by name
			if( !NumberUtils.isDigits(screen) || remoteScreen ==null  )
			{
				screens = getScreenListInternal( null, screen, false, Integer.MAX_VALUE, null);
				// The list is narrowed by the search text on the server side; findByNameIgnoreCase
				// then chooses among those results.
				if( screens !=null && screens.size()>=1 ) remoteScreen = RemoteScreen.findByNameIgnoreCase(screen, screens);
			}
		}

		if( remoteScreen == null )
		{
			if (throwExceptionOnNotFound) throw new Exceptions.ClientException(getScreenNotFoundMessage(CliUtils.quoteString(screen)));
		}

		return remoteScreen;
	}

	/**
	 * Reads the source fields before creating the copy, so the copy is built from the source as it
	 * was at that moment. With no name given, the copy is named Copy of followed by the source
	 * name. addScreen runs with doContinue false, so an existing name throws instead of copying
	 * into that screen.
	 */
	public String copyScreen(String screen, String name, String description) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		List<RemoteScreenField> fields = getRemoteScreenFieldList(screen, null);
		RemoteScreen fromScreen = getRemoteScreen(screen, true);
		name = (StringUtils.isBlank(name)) ? "Copy of " + fromScreen.getName() : name;
		String addmessage = addScreen(name, description, false);
		client.getOut().println(addmessage);
		// The new id is taken from the completion text between id and the next period, so this
		// depends on how that message is worded.
		String id = StringUtils.substringBetween(addmessage, "id ", ".");
		String[] fromFields = fields.stream().map(f -> f.getId()).toArray(String[]::new);
		// Adding fields by id with no tab places them all on the first tab of the new screen.
		if (fromFields.length > 0) client.getOut().println(addScreenFields(id, fromFields, null, false, false));
		return client.getText(I18n.completion_screens_copy, CliUtils.quoteString(screen), CliUtils.quoteString(name));
	}

	/* *************************************** ScreenTab *************************************** */
	public String getScreenTabList(String screen, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		List<RemoteScreenTab> tabList = getRemoteScreenTabList(screen, limit, pattern);
		StringBuilder builder = new StringBuilder();
		if (!client.isExistingFileWithAppend())
		{
			RemoteScreenTab.appendCsvHeader(builder);
			builder.append("\n");
		}
		for (RemoteScreenTab entry : tabList)
		{
			entry.appendCsv(builder);
			builder.append("\n");
		}
		String message = client.getText(I18n.completion_screenTabs_list, tabList.size());
		return client.standardFinishNew(message, tabList.size() > 0, builder);
	}

	private List<RemoteScreenTab> getRemoteScreenTabList(String screen, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		RemoteScreen remoteScreen = getRemoteScreen(screen, true);
		return getRemoteScreenTabList(remoteScreen, limit, pattern);
	}

	/**
	 * Both cloud and server use REST here. Tabs keep the order the server returns, and the limit
	 * is checked after each tab is added.
	 */
	public List<RemoteScreenTab> getRemoteScreenTabList(RemoteScreen remoteScreen, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		List<RemoteScreenTab> tabList = new ArrayList<>();
		DefaultRequestHelper helper = client.getRequestHelper();
		helper.makeStandardRequest("/screens/" + remoteScreen.getIdString() + "/tabs");
		JSONArray responseArray = helper.getResponseJsonArray();
		for (Object object : responseArray)
		{
			RemoteScreenTab tab = new RemoteScreenTab((JSONObject) object);
			// Each tab keeps a link to its screen, and later calls build URLs from that link.
			tab.setRemoteScreen(remoteScreen);
			if (pattern != null && !pattern.matcher(tab.getName()).matches())
				continue;
			tabList.add(tab);
			if (tabList.size() >= limit)
				break;
		}
		return tabList;
	}

	public String addScreenTab(String screen, String tab, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		String message = null;
		// Resolving the screen throws ClientException if it is unknown, so no tab request is made
		// for a missing screen.
		RemoteScreen remoteScreen = getRemoteScreen(screen, true);
		DefaultRequestHelper helper = client.getRequestHelper();
		JSONObject payload = new JSONObject();
		payload.put("name", tab);
		helper.setRequestType(RequestType.POST);
		helper.setPostData(payload);
		try
		{
			helper.makeStandardRequest("/screens/" + remoteScreen.getIdString() + "/tabs");
			RemoteScreenTab remoteScreenTab = new RemoteScreenTab(helper.getResponseJson());
			remoteScreenTab.setRemoteScreen(remoteScreen);
			remoteScreenTab.setReplacementVariables(client.getReplaceMap());
			message = client.getText(I18n.completion_screenTabs_add, CliUtils.quoteString(tab), remoteScreenTab.getIdString());
		}
		catch (Exceptions.RemoteInvalidRequestException e)
		{
			// Only a duplicate-name error can be turned into a message; other invalid requests are
			// rethrown.
			if (!StringUtils.contains(e.getMessage(), "already exists"))
				throw e;
			message = client.getText(I18n.error_screenTabs_alreadyExists, CliUtils.quoteString(tab));
			if (!doContinue)
				throw new Exceptions.ClientException(message);
			message += client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
		}
		return message;
	}

	/**
	 * The rename and the move are tried independently, so one failing does not block the other.
	 * When both were asked for, the outcome that succeeded is printed and the error that failed is
	 * thrown. If both fail, the name error is printed and the position error is thrown. Each
	 * rethrow keeps its RemoteRestException or ClientException kind.
	 */
	public String updateScreenTab(String screen, String tab, String name, String after) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		// The tab list is fetched before the rename. Tab ids do not change on rename, so the move
		// below can still use this list.
		List<RemoteScreenTab> tabList = getRemoteScreenTabList(screen, Integer.MAX_VALUE, null);
		RemoteScreenTab remoteScreenTab = RemoteScreenTab.findByNameOrId(tab, tabList);
		if (remoteScreenTab == null)
		{
			String message = client.getText(I18n.error_screenTabs_notFound, CliUtils.quoteString(tab));
			throw new Exceptions.ClientException(message);
		}
		// The screen id comes from the tab's own link rather than from the input text.
		String screenId = remoteScreenTab.getRemoteScreen().getIdString();
		String tabId = remoteScreenTab.getIdString();
		String message = null;
		Exception eName = null;
		Exception ePos = null;
		if (StringUtils.isNotBlank(name))
		{
			try
			{
				updateScreenTabName(screenId, tabId, name);
			}
			catch (Exceptions.ClientException | Exceptions.RemoteRestException e)
			{
				eName = e;
			}
		}
		if (StringUtils.isNotBlank(after))
		{
			try
			{
				updateScreenTabPosition(screenId, remoteScreenTab, tab, tabList, after);
			}
			catch (Exceptions.ClientException | Exceptions.RemoteRestException e)
			{
				ePos = e;
			}
		}
		if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(after))
		{
			if (eName != null && ePos != null)
			{
				client.getOut().println(eName.getMessage());
				if (ePos instanceof Exceptions.RemoteRestException) throw new Exceptions.RemoteRestException(ePos.getMessage());
				else throw new Exceptions.ClientException(ePos.getMessage());
			}
			else if (eName == null && ePos != null)
			{
				client.getOut().println(client.getText(I18n.completion_screenTabs_nameUpdate, CliUtils.quoteString(tab)));
				if (ePos instanceof Exceptions.RemoteRestException) throw new Exceptions.RemoteRestException(ePos.getMessage());
				else throw new Exceptions.ClientException(ePos.getMessage());
			}
			else if (eName != null && ePos == null)
			{
				client.getOut().println(client.getText(I18n.completion_screenTabs_posUpdate, CliUtils.quoteString(tab)));
				if (eName instanceof Exceptions.RemoteRestException) throw new Exceptions.RemoteRestException(eName.getMessage());
				else throw new Exceptions.ClientException(eName.getMessage());
			}
			message = client.getText(I18n.completion_screenTabs_update, CliUtils.quoteString(tab));
		}
		else if (StringUtils.isNotBlank(name))
		{
			if (eName != null)
			{
				if (eName instanceof Exceptions.RemoteRestException) throw new Exceptions.RemoteRestException(eName.getMessage());
				else throw new Exceptions.ClientException(eName.getMessage());
			}
			message = client.getText(I18n.completion_screenTabs_nameUpdate, CliUtils.quoteString(tab));
		}
		else
		{
			if (ePos != null)
			{
				if (ePos instanceof Exceptions.RemoteRestException) throw new Exceptions.RemoteRestException(ePos.getMessage());
				else throw new Exceptions.ClientException(ePos.getMessage());
			}
			message = client.getText(I18n.completion_screenTabs_posUpdate, CliUtils.quoteString(tab));
		}
		return message;
	}

	private void updateScreenTabName(String screenId, String tabId, String name) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		DefaultRequestHelper helper = client.getRequestHelper();
		JSONObject payload = new JSONObject();
		payload.put("name", name);
		helper.setRequestType(RequestType.PUT);
		helper.setPostData(payload);
		helper.makeStandardRequest("/screens/" + screenId + "/tabs/" + tabId);
	}

	private void updateScreenTabPosition(String screenId, RemoteScreenTab remoteScreenTab, String inputTab, List<RemoteScreenTab> tabList, String after) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		Long tabId = remoteScreenTab.getId();
		// if user provided first and the first in the list equals the provided tab, do nothing
		if ("@first".equalsIgnoreCase(after))
		{
			// id of the tab that is currently first
			long currentFirstTabId = tabList.get(0).getId();
			if (currentFirstTabId == tabId)
			{
				return;
			}
			// For tabs [A,B,C], moving C first sends C to 1, giving [A,C,B], and then sends the
			// old first tab A to 1, giving [C,A,B].
			String request1 = "/screens/" + screenId + "/tabs/" + tabId + "/move/1";
			String request2 = "/screens/" + screenId + "/tabs/" + currentFirstTabId + "/move/1";
			DefaultRequestHelper helper = client.getRequestHelper();
			helper.setRequestType(RequestType.POST);
			helper.makeStandardRequest(request1);
			helper.makeStandardRequest(request2);
		}
		else
		{
			int pos = -1;
			// @last uses the last index: with four tabs, pos is 3.
			if ("@last".equalsIgnoreCase(after)) pos = tabList.size() - 1;
			else
			{
				RemoteScreenTab afterTab = RemoteScreenTab.findByNameOrId(after, tabList);
				if (afterTab == null)
				{
					String message = client.getText(I18n.error_screenTabs_notFound, CliUtils.quoteString(after));
					throw new Exceptions.ClientException(message);
				}
				// move it to the array index after 'afterTab' matching id
				// if afterTabIndex < remoteScreenTab current index, move the find afterTab index + 1
				// else move to afterTabIndex
				int currentTabIndex = -1;
				int afterTabIndex = -1;
				for (int i = 0; i < tabList.size(); i++)
				{
					if (Objects.equals(tabList.get(i).getId(), afterTab.getId())) afterTabIndex = i;
					if (Objects.equals(tabList.get(i).getId(), remoteScreenTab.getId())) currentTabIndex = i;
				}
				// For [A,B,C,D], moving D after A gives pos 1, so [A,D,B,C]. Moving A after C
				// gives pos 2, because taking A out shifts C to index 1, so [B,C,A,D].
				if (afterTabIndex < currentTabIndex) pos = afterTabIndex + 1;
				else pos = afterTabIndex;
			}
			String request = "/screens/" + screenId + "/tabs/" + tabId + "/move/" + pos;
			DefaultRequestHelper helper = client.getRequestHelper();
			helper.setRequestType(RequestType.POST);
			helper.makeStandardRequest(request);
		}
	}

	public String removeScreenTab(String screen, String tab, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		List<RemoteScreenTab> tabList = getRemoteScreenTabList(screen, Integer.MAX_VALUE, null);
		// Tabs are matched by name or id within this screen only.
		RemoteScreenTab remoteScreenTab = RemoteScreenTab.findByNameOrId(tab, tabList);
		String message;
		if (remoteScreenTab == null)
		{
			message = client.getText(I18n.error_screenTabs_notFound, CliUtils.quoteString(tab));
			if (!doContinue)
				throw new Exceptions.ClientException(message);
			message += client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
		}
		else
		{
			String screenId = remoteScreenTab.getRemoteScreen().getIdString();
			String tabId = remoteScreenTab.getIdString();
			DefaultRequestHelper helper = client.getRequestHelper();
			helper.setRequestType(RequestType.DELETE);
			String request = "/screens/" + screenId + "/tabs/" + tabId;
			helper.makeStandardRequest(request);
			// The message reports the removed tab's id rather than the name that was given.
			message = client.getText(I18n.completion_screenTabs_remove, tabId);
		}
		return message;
	}

	/* *************************************** ScreenField *************************************** */
	public String getScreenFieldList(String screen, String tab) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		List<RemoteScreenField> list = getRemoteScreenFieldList(screen, tab);
		StringBuilder builder = new StringBuilder();
		if (!client.isExistingFileWithAppend())
		{
			RemoteScreenField.appendCsvHeader(builder);
			builder.append("\n");
		}
		for (RemoteScreenField entry : list)
		{
			entry.appendCsv(builder);
			builder.append("\n");
		}
		String message = client.getText(I18n.completion_screenFields_list, list.size());
		return client.standardFinishNew(message, list.size() > 0, builder);
	}

	public List<RemoteScreenField> getRemoteScreenFieldList(String screen, String tab) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		List<RemoteScreenField> remoteScreenFields = new ArrayList<>();
		// All tabs are fetched even when a single tab is named, because the named tab is found
		// among them.
		List<RemoteScreenTab> allTabs = getRemoteScreenTabList(screen, Integer.MAX_VALUE, null);
		List<RemoteScreenTab> targetTabs = new ArrayList<>();
		if (StringUtils.isNotBlank(tab))
		{
			RemoteScreenTab screenTab = RemoteScreenTab.findByNameOrId(tab, allTabs, false);
			if (screenTab == null)
			{
				String message = client.getText(I18n.error_screenTabs_notFound, CliUtils.quoteString(tab));
				throw new Exceptions.ClientException(message);
			}
			else
			{
				targetTabs.add(screenTab);
			}
		}
		else targetTabs = allTabs;
		remoteScreenFields = getRemoteScreenFieldList(targetTabs);
		return remoteScreenFields;
	}

	/**
	 * Makes one request per tab, so fields come out grouped tab by tab in tab order. Each field is
	 * linked to its screen and tab, which removeScreenField needs to build its URL.
	 */
	public List<RemoteScreenField> getRemoteScreenFieldList(List<RemoteScreenTab> tabs) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		List<RemoteScreenField> remoteScreenFields = new ArrayList<>();
		DefaultRequestHelper helper = client.getRequestHelper();
		for (RemoteScreenTab screenTab : tabs)
		{
			Long screenId = screenTab.getRemoteScreen().getId();
			Long tabId = screenTab.getId();
			String url = "/screens/" + screenId + "/tabs/" + tabId + "/fields";
			helper.makeStandardRequest(url);
			JSONArray responseArray = helper.getResponseJsonArray();
			for (Object object : responseArray)
			{
				RemoteScreenField field = new RemoteScreenField((JSONObject) object);
				field.setRemoteScreen(screenTab.getRemoteScreen());
				field.setRemoteScreenTab(screenTab);
				remoteScreenFields.add(field);
			}
		}
		return remoteScreenFields;
	}

	public String runFromScreenFieldList(String screen, String tab) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		List<RemoteScreenField> list = getRemoteScreenFieldList(screen, tab);
		String message = new RunTrackingHelper(client, true).run(list);
		return message;
	}

	/**
	 * Validates every field first, finds or creates the target tab, moves fields off other tabs of
	 * the screen, then posts each field. With one field the result is that field's message, or a
	 * thrown error. With several, each result is printed and a summary is returned, and the
	 * summary throws if any add failed.
	 */
	public String addScreenFields(String screen, String[] fields, String tab, boolean autoTab, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		Set<String> fieldSet = getFieldSet(fields);
		// Validation runs against all field metadata, not against the screen, and stops at the
		// first unknown or ambiguous name.
		Map<String, RemoteScreenField> inputFieldsMap = preValidateFields(screen, fieldSet, false, false);
		String message;
		List<RemoteScreenTab> allTabs = getRemoteScreenTabList(screen, Integer.MAX_VALUE, null);
		// The screen id is taken from the first tab, so the screen must have at least one tab.
		String screenId = allTabs.get(0).getRemoteScreen().getIdString();
		String tabId = "";
		if (StringUtils.isNotBlank(tab))
		{
			RemoteScreenTab targetTab = RemoteScreenTab.findByNameOrId(tab, allTabs);
			if (targetTab != null)
			{
				tabId = targetTab.getIdString();
			}
			else
			{
				if (!autoTab)
				{
					message = client.getText(I18n.error_screenTabs_notFound, CliUtils.quoteString(tab));
					throw new Exceptions.ClientException(message);
				}
				else
				{
					String addTabMessage = addScreenTab(screen, tab, false);
					// The new tab id is read from the completion text. If it is not a positive
					// number, tabId is cleared and the not-found error below is thrown.
					tabId = StringUtils.substringBetween(addTabMessage, "id ", ".");
					if (CliUtils.getLong(tabId, (long) 0) > 0)
						client.getOut().println(addTabMessage);
					else tabId = "";
				}
			}
		}
		else
		{
			// With no tab named, fields go on the first tab in server order.
			RemoteScreenTab defaultTab = allTabs.get(0);
			tabId = defaultTab.getIdString();
		}
		if (StringUtils.isBlank(tabId))
		{
			message = client.getText(I18n.error_screenTabs_notFound, CliUtils.quoteString(tab));
			throw new Exceptions.ClientException(message);
		}
		// remove valid exists on alternate tab if switching
		List<RemoteScreenField> allOnScreenFields = getRemoteScreenFieldList(allTabs);
		List<RemoteScreenField> fieldsToRemove = new ArrayList<>();

		for (RemoteScreenField onScreenField : allOnScreenFields)
		{
			// The input fields are built from metadata, so finding them among the on-screen fields
			// depends on RemoteScreenField.equals. Fields already on the target tab stay where
			// they are.
			if (inputFieldsMap.values().contains(onScreenField) && !tabId.equals(onScreenField.getRemoteScreenTab().getIdString()))
			{
				fieldsToRemove.add(onScreenField);
			}
		}
		for (RemoteScreenField _field : fieldsToRemove)
		{
			removeScreenField(_field);
		}

		message = null;
		TrackingCounts tracking = new TrackingCounts();

		// inputFieldsMap is a HashMap, so fields are posted in hash order, not in the order they
		// were given.
		for (String inputField : inputFieldsMap.keySet())
		{
			RemoteScreenField field = inputFieldsMap.get(inputField);
			JSONObject payload = new JSONObject();
			payload.put("fieldId", field.getId());
			DefaultRequestHelper helper = client.getRequestHelper();
			helper.setRequestType(RequestType.POST);
			helper.setPostData(payload);
			try
			{
				helper.makeStandardRequest("/screens/" + screenId + "/tabs/" + tabId + "/fields");
				message = client.getText(I18n.completion_screenFields_add, CliUtils.quoteString(field.getName()), CliUtils.quoteString(field.getId()), CliUtils.quoteString(screen));
				if (inputFieldsMap.size() > 1) client.getOut().println(message);
				tracking.addGood();
			}
			catch (Exceptions.RemoteInvalidRequestException e)
			{
				// field is already on the screen
				message = client.getText(I18n.error_screenFields_alreadyExists, CliUtils.quoteString(field.getName()), CliUtils.quoteString(field.getId()), CliUtils.quoteString(screen));
				if (!doContinue)
					throw new Exceptions.ClientException(message);
				tracking.addOther();
				message += client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
				if (inputFieldsMap.size() > 1) client.getOut().println(message);
			}
			catch (Exceptions.ClientException | Exceptions.RemoteRestException e)
			{
				tracking.addBad();
				message = client.getText(I18n.error_screenFields_addError, CliUtils.quoteString(field.getName()), CliUtils.quoteString(field.getId()), CliUtils.quoteString(screen), CliUtils.endWithPeriod(e.getMessage()));
				// A lone field's failure is thrown at once; with several fields it is printed and
				// counted as bad.
				if (inputFieldsMap.size() == 1) throw new Exceptions.ClientException(message);
				else client.getOut().println(message);
			}
		}
		if (inputFieldsMap.size() > 1)
		{
			String fileMessage = "in adding fields to screen " + CliUtils.quoteString(screen) + ".";
			String allSuccessMessage = "fields added to screen " + CliUtils.quoteString(screen) + ".";
			// Passing true means any failure ends the run with a ClientException that carries the
			// summary.
			message = composeCompletionMessage(tracking, fileMessage, allSuccessMessage, true);
		}
		return message;
	}

	/**
	 * Splits only the first non-null element of the array with
	 * CsvUtilities.csvDataAsListWithSingleQuote; later elements are added whole. With ["a,b",
	 * "c,d"], "c,d" stays a single entry. The LinkedHashSet drops duplicates and keeps first-seen
	 * order.
	 */
	protected Set<String> getFieldSet(String[] fields)
	{
		Set<String> set = new LinkedHashSet<>();
		boolean first = true;
		for (String key : fields)
		{
			if (StringUtils.isNotBlank(key))
			{
				if (first)
				{
					for (String entry : CsvUtilities.csvDataAsListWithSingleQuote(key))
					{
						set.add(entry);
					}
				}
				else
					set.add(key);
			}
			// first is cleared even after a blank element, so if element 0 is blank, element 1 is
			// added whole instead of being split.
			first = false;
		}
		return set;
	}

	/**
	 * Matches each input against all field metadata, or against the fields on the screen when
	 * onScreenFieldsOnly is true. The match is exact and case-sensitive on id or name. An
	 * unmatched input either throws or, with continueOnNotFound, is printed and skipped. An input
	 * matching two or more fields always throws. The result is keyed by the input text.
	 */
	private Map<String, RemoteScreenField> preValidateFields(String screen, Set<String> fields, boolean onScreenFieldsOnly, boolean continueOnNotFound) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		List<RemoteScreenField> list = new ArrayList<>();
		if (!onScreenFieldsOnly)
		{
			FieldHelper fieldHelper = client.getFieldHelper();
			if (cachedFieldMetaList == null || cachedFieldMetaList.size() == 0)
			{
				cachedFieldMetaList = fieldHelper.getFieldMetaList(false, null);
			}
			// These entries carry only id and name, with no screen or tab attached.
			list = cachedFieldMetaList.stream().map(f -> new RemoteScreenField(f.getId(), f.getName())).collect(Collectors.toList());
		}
		else
		{
			list = getRemoteScreenFieldList(screen, null);
		}
		Map<String, RemoteScreenField> validFieldsMap = new HashMap<>();
		for (String _field : fields)
		{
			List<RemoteScreenField> _fieldList = list.stream().filter(f -> f.getId().equals(_field) || f.getName().equals(_field)).collect(Collectors.toList());
			if (_fieldList == null || _fieldList.size() == 0)
			{
				String message;
				if (onScreenFieldsOnly)
					message = client.getText(I18n.error_screenFields_notFoundOnScreen, CliUtils.quoteString(_field), CliUtils.quoteString(screen));
				else
					message = client.getText(I18n.error_screenFields_notFound, CliUtils.quoteString(_field));
				if (!continueOnNotFound) throw new Exceptions.ClientException(message);
				message += client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
				client.getOut().println(message);
				continue;
			}
			if (_fieldList.size() > 1)
				throw new Exceptions.ClientException(client.getText(I18n.error_screenFields_multiFound, CliUtils.quoteString(_field)));
			validFieldsMap.put(_field, _fieldList.get(0));
		}
		return validFieldsMap;
	}

	/**
	 * With 1 bad, 2 other and 3 good, the message is "1 failed, 2 were ignored, 3 were successful
	 * in adding fields to screen ...", thrown when throwException is true. With 4 good and nothing
	 * else, it is "4 fields added to screen ...". Only a bad count above zero throws.
	 */
	private String composeCompletionMessage(TrackingCounts tracking, String fileMessage, String allSuccessMessage, boolean throwException) throws Exceptions.ClientException
	{
		String message = null;
		String failedMessage = tracking.getBadCount() + " failed";
		String warningMessage = tracking.getOtherCount() + " were ignored";
		String successMessage = tracking.getGoodCount() + " were successful";
		if (tracking.getBadCount() > 0)
		{
			message = failedMessage;
			if (tracking.getOtherCount() > 0) message += ", " + warningMessage;
			if (tracking.getGoodCount() > 0) message += ", " + successMessage;
			message += " " + fileMessage;
			if (throwException) throw new Exceptions.ClientException(message);
		}
		else if (tracking.getOtherCount() > 0)
		{
			message = warningMessage;
			if (tracking.getGoodCount() > 0) message += ", " + successMessage;
			message += " " + fileMessage;
		}
		else message = tracking.getGoodCount() + " " + allSuccessMessage;
		return message;
	}

	private void removeScreenField(RemoteScreenField remoteScreenField) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		// Fields without a screen or tab link, such as those built from field metadata, are
		// skipped with no request.
		if (remoteScreenField == null || remoteScreenField.getRemoteScreen() == null || remoteScreenField.getRemoteScreenTab() == null) return;
		String screenId = remoteScreenField.getRemoteScreen().getIdString();
		String tabId = remoteScreenField.getRemoteScreenTab().getIdString();
		String fieldId = remoteScreenField.getId();
		DefaultRequestHelper helper = client.getRequestHelper();
		helper.setRequestType(RequestType.DELETE);
		String request = "/screens/" + screenId + "/tabs/" + tabId + "/fields/" + fieldId;
		helper.makeStandardRequest(request);
	}

	public String updateScreenField(String screen, String field, String after) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		RemoteScreenField remoteScreenField = null;
		JSONObject payload = new JSONObject();
		if ("@first".equalsIgnoreCase(after) || "@last".equalsIgnoreCase(after))
		{
			if ("@first".equalsIgnoreCase(after)) payload.put("position", "First");
			else payload.put("position", "Last");
			Set<String> fieldSet = new LinkedHashSet<>();
			fieldSet.add(field);
			Map<String, RemoteScreenField> inputFieldsMap = preValidateFields(screen, fieldSet, true, false);
			// preValidateFields throws rather than returning an empty map here, because
			// continueOnNotFound is false.
			remoteScreenField = (inputFieldsMap == null || inputFieldsMap.size() == 0) ? null : inputFieldsMap.get(field);
		}
		else
		{
			Set<String> fieldSet = new LinkedHashSet<>();
			fieldSet.add(field);
			fieldSet.add(after);
			Map<String, RemoteScreenField> inputFieldsMap = preValidateFields(screen, fieldSet, true, false);
			payload.put("after", inputFieldsMap.get(after).getId());
			remoteScreenField = inputFieldsMap.get(field);
		}
		String screenId = remoteScreenField.getRemoteScreen().getIdString();
		String tabId = remoteScreenField.getRemoteScreenTab().getIdString();
		String fieldId = remoteScreenField.getId();
		String request = "/screens/" + screenId + "/tabs/" + tabId + "/fields/" + fieldId + "/move";
		DefaultRequestHelper helper = client.getRequestHelper();
		helper.setRequestType(RequestType.POST);
		helper.setPostData(payload);
		helper.makeStandardRequest(request);
		return client.getText(I18n.completion_screenFields_posUpdate, CliUtils.quoteString(remoteScreenField.getName()), CliUtils.quoteString(fieldId));
	}

	public String removeScreenFields(String screen, String[] fields, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		// Fields are matched against those already on the screen.
		List<RemoteScreenField> onScreenFields = getRemoteScreenFieldList(screen, null);
		String message = null;
		TrackingCounts tracking = new TrackingCounts();
		// Unlike addScreenFields, each array element is used as given, with no CSV split.
		for (String inputField : fields)
		{
			// The match here ignores case and takes the first hit, while preValidateFields matches
			// exactly and rejects duplicates.
			RemoteScreenField remoteField = onScreenFields.stream().filter(f -> inputField.equalsIgnoreCase(f.getId()) || inputField.equalsIgnoreCase(f.getName())).findFirst().orElse(null);
			if (remoteField == null)
			{
				message = client.getText(I18n.error_screenFields_notFoundOnScreen, CliUtils.quoteString(inputField), CliUtils.quoteString(screen));
				if (!doContinue)
					throw new Exceptions.ClientException(message);
				message += client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
				if (fields.length > 1) client.getOut().println(message);
				tracking.addOther();
			}
			else
			{
				try
				{
					removeScreenField(remoteField);
					message = client.getText(I18n.completion_screenFields_remove, CliUtils.quoteString(remoteField.getName()), CliUtils.quoteString(remoteField.getId()), CliUtils.quoteString(screen));
					if (fields.length > 1) client.getOut().println(message);
					tracking.addGood();
				}
				catch (Exceptions.ClientException | Exceptions.RemoteRestException e)
				{
					tracking.addBad();
					message = client.getText(I18n.error_screenFields_removeError, CliUtils.quoteString(remoteField.getName()), CliUtils.quoteString(remoteField.getId()), CliUtils.quoteString(screen), CliUtils.endWithPeriod(e.getMessage()));
					if (fields.length == 1)
						throw new Exceptions.ClientException(message);
					else
						client.getOut().println(message);
				}
			}

		}
		if (fields.length > 1)
		{
			String fileMessage = "in removing fields from screen " + CliUtils.quoteString(screen) + ".";
			String allSuccessMessage = "fields removed from screen " + CliUtils.quoteString(screen) + ".";
			// The summary throws ClientException when any removal failed, after every field has
			// been attempted.
			message = composeCompletionMessage(tracking, fileMessage, allSuccessMessage, true);
		}
		return message;
	}

	private boolean isV821() throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		// Computed once per process and shared by all instances and clients. Cloud is recorded as
		// false without calling validateJiraRelease.
		if ( V821 == null )
		{
			V821 = !client.isCloud() && client.validateJiraRelease("8.21", false, null);
		}

		return V821;
	}
}
