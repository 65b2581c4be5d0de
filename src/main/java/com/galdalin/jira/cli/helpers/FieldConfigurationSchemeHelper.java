/*
 * Lists, looks up, creates, updates, deletes and maps issue types for field configuration schemes,
 * choosing per call between cloud REST endpoints and server admin form pages or config-management
 * entities by client.isCloud(). Listing runs through the dispatching
 * getFieldConfigurationSchemeList. On cloud it pages the scheme endpoint 50 at a time, can attach
 * projects from the project-mapping endpoint, and can attach issue-type associations from the
 * mapping endpoint. Mutating methods first turn the scheme argument into an id, with "@default"
 * mapped to the default scheme constant, then send one request. Each request sets the helper's
 * request type, parameters or post data just before it is made, so that setup must stay right
 * before each request.
 */
package com.galdalin.jira.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteInvalidRequestException;
import com.galdalin.common.cli.Exceptions.RemoteResourceNotFoundException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.I18n;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.objects.RemoteConfigEntity;
import com.galdalin.jira.cli.objects.RemoteFieldConfiguration;
import com.galdalin.jira.cli.objects.RemoteFieldConfigurationScheme;
import com.galdalin.jira.cli.objects.RemoteIssueType;
import com.galdalin.jira.cli.objects.RemoteIssueTypeScreenScheme;
import com.galdalin.jira.cli.objects.RemoteProject;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * All remote work goes through the client handed to the Helper superclass, which also supplies
 * option checks, localized texts and request helpers.
 */
public class FieldConfigurationSchemeHelper extends Helper
{

	public FieldConfigurationSchemeHelper(final JiraClient client)
	{
		super(client);
	}

	/**
	 * Returns CSV text with one line per scheme, plus a header line unless output is appended to
	 * an existing file. An outputFormat above 1 asks for issue-type associations, which only the
	 * cloud path fills in. The completion message carries the scheme count, and standardFinishNew
	 * is told whether any scheme was found.
	 */
	public String getFieldConfigurationSchemeList(final int limit, final Pattern pattern,
												  final int outputFormat) throws ClientException, RemoteRestException
	{
		final boolean onlyDeleteEnabled = client.hasOption("deleteEnabled");
		final List<RemoteFieldConfigurationScheme> list = getFieldConfigurationSchemeList(onlyDeleteEnabled, true,
				outputFormat > 1, limit, pattern);
		final StringBuilder builder = new StringBuilder();

		// When appending to an existing file the header is left out so it does not appear a second
		// time in the middle of the data.
		if (!client.isExistingFileWithAppend())
		{
			RemoteFieldConfigurationScheme.appendCsvHeader(builder, outputFormat);
			builder.append("\n");
		}

		for (final RemoteFieldConfigurationScheme entry : list)
		{
			entry.appendCsv(builder, outputFormat);
			builder.append("\n");
		}
		final String message = client.getText(I18n.completion_fieldConfigSchemes_list, list.size());
		return client.standardFinishNew(message, list.size() > 0, builder);
	}

	/**
	 * When only delete-enabled schemes are wanted, everything is fetched and the limit is applied
	 * after filtering. For example, with limit 5, if only 3 of the first 5 schemes could be
	 * deleted, fetching just 5 would return 3, even though later schemes might qualify.
	 */
	protected List<RemoteFieldConfigurationScheme> getFieldConfigurationSchemeList(final boolean onlyDeleteEnabled,
				   final boolean populateProjects, final boolean populateAssociation, final int limit, final Pattern pattern)
				   throws ClientException, RemoteRestException
	{
		// The server path ignores the project and association flags; its projects come only from
		// the config entity's related keys.
		if (client.isCloud())
		{
			return getFieldConfigurationSchemeListCloud(onlyDeleteEnabled, populateProjects, populateAssociation, limit, pattern);
		}
		final List<RemoteFieldConfigurationScheme> list = getFieldConfigurationSchemeListServer(
				onlyDeleteEnabled ? Integer.MAX_VALUE : limit, pattern);
		// Stream.limit throws IllegalArgumentException on a negative size, so a negative limit is
		// clamped to 0 and gives an empty list.
		return onlyDeleteEnabled ? list.stream().filter(RemoteFieldConfigurationScheme::isDeleteEnabled)
				.limit(Math.max(limit, 0)).collect(Collectors.toList()) : list;
	}

	/**
	 * Fetches the cloud schemes and attaches projects when asked or when filtering by
	 * delete-enabled. It then keeps either all schemes or the delete-enabled ones up to the limit,
	 * and last fills associations for the kept list only.
	 */
	protected List<RemoteFieldConfigurationScheme> getFieldConfigurationSchemeListCloud(final boolean onlyDeleteEnabled,
				  final boolean populateProjects, final boolean populateAssociation, final int limit, final Pattern pattern)
				  throws ClientException, RemoteRestException
	{
		final List<RemoteFieldConfigurationScheme> list = new ArrayList<>();
		final List<RemoteFieldConfigurationScheme> allSchemes = getFieldConfigurationSchemeListCloud(
				onlyDeleteEnabled ? Integer.MAX_VALUE : limit, pattern);

		// Projects are attached before the delete-enabled filter runs, so the filter sees schemes
		// whose project lists are already populated.
		if (populateProjects || onlyDeleteEnabled)
		{
			addProjects(allSchemes);
		}

		if (onlyDeleteEnabled)
		{
			for (final RemoteFieldConfigurationScheme entry : allSchemes)
			{
				if (entry.isDeleteEnabled())
				{
					list.add(entry);
					// The limit counts only kept entries. With limit 2, the loop stops at the
					// second delete-enabled scheme however many were skipped before it.
					if (list.size() >= limit)
					{
						break;
					}
				}
			}
		}
		else
		{
			list.addAll(allSchemes);
		}

		// Associations are loaded after trimming, so their lookups touch only the schemes that are
		// actually returned.
		if (populateAssociation)
		{
			populateFieldConfigurationSchemeAssociation(list);
		}
		return list;
	}

	/**
	 * Converts the config-management helper's entities into schemes; limit and pattern are applied
	 * by that helper. Each entity's related list is read as project keys, and each key becomes a
	 * RemoteProject built from the key alone.
	 */
	protected List<RemoteFieldConfigurationScheme> getFieldConfigurationSchemeListServer(final int limit,
																						 final Pattern pattern)
																						 throws ClientException, RemoteRestException
	{
		final List<RemoteFieldConfigurationScheme> list = new ArrayList<>();
		final List<RemoteConfigEntity> remoteConfigEntities = client.getConfigManagementHelper()
			.getFieldConfigurationSchemeList(limit, pattern);

		for (final RemoteConfigEntity entity : remoteConfigEntities)
		{
			final RemoteFieldConfigurationScheme remoteScheme = new RemoteFieldConfigurationScheme(entity.getId(),
					entity.getName(), entity.getDescription());
			final List<String> relatedProjectKeys = entity.getRelatedList();

			// A null or empty related list leaves the scheme's project list as the constructor
			// made it.
			if ((relatedProjectKeys != null) && (relatedProjectKeys.size() > 0))
			{
				final List<RemoteProject> relatedProjects = relatedProjectKeys.stream()
					.map(key -> new RemoteProject(key)).collect(Collectors.toList());

				remoteScheme.getProjects().addAll(relatedProjects);
			}
			list.add(remoteScheme);
		}
		return list;
	}

	/**
	 * Same paged cloud fetch with no id filter.
	 */
	protected List<RemoteFieldConfigurationScheme> getFieldConfigurationSchemeListCloud(final int limit,
				final Pattern pattern) throws ClientException, RemoteRestException
	{
		return getFieldConfigurationSchemeListCloud(null, limit, pattern);
	}

	/**
	 * Pages through the cloud scheme list with maxResults 50 and startAt rising by 50 until the
	 * response says isLast or the limit is reached. Requested ids go into the path as repeated
	 * "id" query parameters, while the paging values go through the parameter map. The pattern
	 * must match the whole name, since matches() is used rather than find(). Example with limit 3:
	 * page one has 2 matches and page two has a third, so the inner loop breaks, then the outer
	 * loop breaks.
	 */
	protected List<RemoteFieldConfigurationScheme> getFieldConfigurationSchemeListCloud(final List<String> schemeIds,
					  final int limit, final Pattern pattern) throws ClientException, RemoteRestException
	{
		final List<RemoteFieldConfigurationScheme> schemeList = new ArrayList<>();
		final int maxResults = 50;
		int startAt = 0;
		boolean isLast = false;
		final DefaultRequestHelper helper = client.getRequestHelper();
		String request = "/fieldconfigurationscheme";
		final Map<String, String> parameters = new HashMap<>();

		parameters.put("maxResults", Integer.toString(maxResults));

		// A null or empty id list leaves the plain path, so every scheme is paged.
		if (schemeIds != null && schemeIds.size() > 0)
		{
			final String targetSchemeIds = CliUtils.generateAmpersandStringFromCollection(schemeIds, "id");
			request = request + "?" + targetSchemeIds;
		}

		while (!isLast)
		{
			// The same map is reused for every page, so only startAt is replaced before each
			// request.
			parameters.put("startAt", Integer.toString(startAt));
			helper.setParameters(parameters);
			helper.makeStandardRequest(request);
			final JSONObject response = JsonUtils.getJson(helper.getResponseData());
			isLast = JsonUtils.getBoolean(response, "isLast");
			final JSONArray jsonArray = JsonUtils.getJsonArray(response, "values");

			if (jsonArray != null)
			{
				for (final Object object : jsonArray)
				{
					final RemoteFieldConfigurationScheme remoteScheme = new RemoteFieldConfigurationScheme((JSONObject)object);

					if (pattern != null)
					{
						if (!pattern.matcher(remoteScheme.getName()).matches())
						{
							continue;
						}
					}
					schemeList.add(remoteScheme);
					// This break only leaves the current page. The check after the page ends
					// paging without advancing startAt.
					if (schemeList.size() >= limit)
					{
						break;
					}
				}
			}
			if (schemeList.size() >= limit)
			{
				break;
			}
			// The offset moves by the page size rather than by the number kept, because the
			// pattern filter can drop entries from a page.
			startAt += maxResults;
		}
		return schemeList;
	}

	public RemoteFieldConfigurationScheme getRemoteFieldConfigurationScheme(final String scheme,
				   final boolean throwNotFoundException) throws ClientException, RemoteRestException
	{
		final String idOrName = !(StringUtils.isBlank(scheme) || "@default".equalsIgnoreCase(scheme))
				? scheme : RemoteFieldConfigurationScheme.DEFAULT_FIELD_CONFIGURATION_SCHEME_ID.toString();
		RemoteFieldConfigurationScheme remoteFieldConfigurationScheme = null;

		if (client.isCloud())
		{
			// An all-digit value is first tried as an id with a single-result query. If nothing
			// comes back, it falls through to the name search, so a scheme whose name is digits
			// can still be found.
			if (NumberUtils.isDigits(idOrName)) {
				final List<RemoteFieldConfigurationScheme> list = getFieldConfigurationSchemeListCloud(
						Arrays.asList(idOrName), 1, null);

				if (CollectionUtils.isNotEmpty(list)) {
					remoteFieldConfigurationScheme = list.get(0);
				}
			}

			// The LITERAL flag quotes regex characters, so a name such as "A (b)" is matched as
			// text. Unlike the server branch, this match is case-sensitive.
			if (remoteFieldConfigurationScheme == null) {
				// exact match on the scheme name
				final List<RemoteFieldConfigurationScheme> list = getFieldConfigurationSchemeListCloud(null, 1,
						Pattern.compile(idOrName, Pattern.LITERAL));

				if (CollectionUtils.isNotEmpty(list)) {
					remoteFieldConfigurationScheme = list.get(0);
				}
			}
		}
		else
		{
			// The server branch loads every scheme and takes the first whose id string or name
			// equals the input, ignoring case.
			final List<RemoteFieldConfigurationScheme> list = getFieldConfigurationSchemeListServer(
					Integer.MAX_VALUE, null);
			remoteFieldConfigurationScheme = list.stream()
					.filter(s -> idOrName.equalsIgnoreCase(s.getIdString()) || idOrName.equalsIgnoreCase(s.getName())).findFirst().orElse(null);
		}

		if (throwNotFoundException && (remoteFieldConfigurationScheme == null))
		{
			throw new ClientException(client.getText(I18n.error_fieldConfigSchemes_notFound,
					CliUtils.quoteString(scheme)));
		}
		return remoteFieldConfigurationScheme;
	}

	/**
	 * Loads every project, asks for the scheme-to-project mappings of all their ids, and groups
	 * project ids per scheme id in a set, so ids repeated across chunked responses are merged. It
	 * then appends the matching project objects to each scheme's existing project list rather than
	 * replacing it.
	 */
	protected void addProjects(final List<RemoteFieldConfigurationScheme> fieldConfigurationSchemes)
		throws ClientException, RemoteRestException
	{
		final List<RemoteProject> remoteProjects = client.getProjectHelper().getRemoteProjectList(false);

		final List<String> projectIds = remoteProjects.stream().map(p -> p.getIdString()).collect(Collectors.toList());

		final Map<String, RemoteProject> projectIdMap = new HashMap<>();
		for (final RemoteProject remoteProject : remoteProjects)
		{
			projectIdMap.put(remoteProject.getIdString(), remoteProject);
		}

		final List<SchemeProjectAssociation> mappings = getSchemeProjectAssociation(projectIds);

		final Map<String, Set<String>> relation = new HashMap<>();
		for (final SchemeProjectAssociation mapping : mappings)
		{
			// Mappings whose JSON had no fieldConfigurationScheme object have a null scheme and
			// are skipped.
			if (mapping.getScheme() != null)
			{
				final String mappingSchemeId = mapping.getScheme().getIdString();

				if (!relation.containsKey(mappingSchemeId))
				{
					relation.put(mappingSchemeId, new HashSet<>());
				}

				relation.get(mappingSchemeId).addAll(mapping.getProjectIds());
			}
		}

		for (final RemoteFieldConfigurationScheme scheme : fieldConfigurationSchemes)
		{
			if (relation.containsKey(scheme.getIdString()))
			{
				final List<RemoteProject> projectsForScheme = relation.get(scheme.getIdString()).stream()
					.map(id -> projectIdMap.get(id)).collect(Collectors.toList());

				scheme.getProjects().addAll(projectsForScheme);
			}
		}
	}

	/**
	 * Returns the scheme used by one project, or null if none is found. On server it scans every
	 * scheme's key-based project list and takes the first for which RemoteProject.exist reports
	 * the project. On cloud it queries the mapping for the project's id and takes the scheme of
	 * the first association returned.
	 */
	public RemoteFieldConfigurationScheme getFieldConfigurationScheme(final RemoteProject project) throws ClientException, RemoteRestException
	{
	RemoteFieldConfigurationScheme remoteFieldConfigurationScheme = null;

	if (!client.isCloud())
		{
			final List<RemoteFieldConfigurationScheme> schemes = getFieldConfigurationSchemeListServer(Integer.MAX_VALUE, null);

			for (final RemoteFieldConfigurationScheme scheme : schemes)
			{
				final List<RemoteProject> projects = scheme.getProjects();

				if (RemoteProject.exist(project, projects))
				{
					remoteFieldConfigurationScheme = scheme;
					break;
				}
			}
		}
		else
		{
			final List<String> projectIds = Arrays.asList(project.getIdString());
			final List<SchemeProjectAssociation> associations = getSchemeProjectAssociation(projectIds);

			if (associations.size() > 0)
			{
				remoteFieldConfigurationScheme = associations.get(0).getScheme();
			}
		}
		return remoteFieldConfigurationScheme;
	}


	/**
	 * Splits the project ids into chunks of 50 and puts each chunk in the URL as repeated
	 * projectId parameters. Within each chunk it pages by startAt until isLast, and startAt
	 * restarts at 0 for every chunk. For example, 120 ids give chunks of 50, 50 and 20, so at
	 * least three request series run, and their results are joined in order.
	 */
	protected List<SchemeProjectAssociation> getSchemeProjectAssociation(final List<String> projectIds)
		throws ClientException, RemoteRestException
	{
		final List<SchemeProjectAssociation> list = new ArrayList<>();
		final int maxResults = 50;
		final DefaultRequestHelper helper = client.getRequestHelper();
		final Map<String, String> parameters = new HashMap<>();

		parameters.put("maxResults", Integer.toString(maxResults));
		final String baseUrl = "/fieldconfigurationscheme/project";

		final List<List<String>> chunkList = CliUtils.splitList(projectIds, maxResults);

		for (final List<String> chunk : chunkList)
		{
			String url = baseUrl;

			if (chunk != null && chunk.size() > 0)
			{
				final String appendix = CliUtils.generateAmpersandStringFromCollection(chunk, "projectId");
				// The query string is added only when the helper produced a non-empty one, so no
				// trailing "?" is sent.
				if (appendix != null && appendix.length() > 0)
				{
					url = url + "?" + appendix;
				}
			}
			int startAt = 0;
			boolean isLast = false;

			while (!isLast)
			{
				parameters.put("startAt", Integer.toString(startAt));
				helper.setParameters(parameters);
				helper.makeStandardRequest(url);
				final JSONObject response = JsonUtils.getJson(helper.getResponseData());
				isLast = JsonUtils.getBoolean(response, "isLast");
				final JSONArray jsonArray = JsonUtils.getJsonArray(response, "values");

				if (jsonArray != null)
				{
					for (final Object object : jsonArray)
					{
						final SchemeProjectAssociation association = new SchemeProjectAssociation((JSONObject) object);
						list.add(association);
					}
				}
				startAt += maxResults;
			}
		}
		return list;
	}
	/**
	 * Chooses the cloud REST call or the server admin form; both return the completion or
	 * duplicate message.
	 */
	public String createFieldConfigurationScheme(final String name, final String description,
		final boolean doContinue) throws ClientException, RemoteRestException
	{
		if (client.isCloud())
		{
			return createFieldConfigurationSchemeCloud(name, description, doContinue);
		}
		return createFieldConfigurationSchemeServer(name, description, doContinue);
	}

	/**
	 * POSTs the name and description as JSON and reads the new id from the response. It passes the
	 * client's replace map to setReplacementVariables on an object built from that id, name and
	 * description. Any RemoteInvalidRequestException is reported as an already-exists error. With
	 * doContinue, that error is returned with the ignore text appended instead of being thrown.
	 */
	public String createFieldConfigurationSchemeCloud(final String name, final String description,
				  final boolean doContinue) throws ClientException, RemoteRestException
	{
		final JSONObject json = new JSONObject();
		String message;

		json.put("name", name);
		json.put("description", description);

		try
		{
			final DefaultRequestHelper helper = client.getRequestHelper();

			helper.setRequestType(DefaultRequestHelper.RequestType.POST);
			helper.setPostData(json);
			helper.makeStandardRequest("/fieldconfigurationscheme");

			final Long schemeId = JsonUtils.getLong(helper.getResponseJson(), "id");
			final RemoteFieldConfigurationScheme remoteFieldConfigurationScheme = new RemoteFieldConfigurationScheme(schemeId, name, description);

			remoteFieldConfigurationScheme.setReplacementVariables(client.getReplaceMap());
			message = client.getText(I18n.completion_fieldConfigSchemes_create,
					CliUtils.quoteString(name), schemeId.toString());
		}
		catch (final RemoteInvalidRequestException e)
		{
			message = client.getText(I18n.error_fieldConfigSchemes_alreadyExists, CliUtils.quoteString(name));
			if (!doContinue)
			{
				throw new ClientException(message);
			}
			message = message + client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
		}
		return message;
	}

	/**
	 * Submits the add-scheme admin form after web sudo login; the "Add" entry stands for the
	 * submit button. Errors come from the AUI error block in the returned HTML. A message
	 * containing "already exists" is handled like a duplicate, honouring doContinue, and any other
	 * error becomes a RemoteRestException. On success the new id is read from the "id" query
	 * parameter of the final response URL, with 0 as the fallback passed to getLong.
	 */
	public String createFieldConfigurationSchemeServer(final String name, final String description, final boolean doContinue)
		throws ClientException, RemoteRestException
	{
		String message = null;
		final Map<String, String> parameters = new HashMap<>();

		parameters.put("fieldLayoutSchemeName", name);

		// The description field is sent only when it has non-blank text.
		if (StringUtils.isNotBlank(description))
		{
			parameters.put("fieldLayoutSchemeDescription", description);
		}
		parameters.put("Add", "Add");
		client.doWebSudoLogin();

		final String request = "/secure/admin/AddFieldConfigurationScheme.jspa";
		final DefaultRequestHelper helper = client.getPseudoRequestHelper();

		helper.setRequestType(DefaultRequestHelper.RequestType.POST);
		helper.setParameters(parameters);
		helper.makeRequest(request);

		final String response = helper.getResponseData();
		final String errorData = CliUtils.getAuiErrorMessage(response);

		if (errorData != null)
		{
			if (errorData.contains("already exists"))
			{
				message = client.getText(I18n.error_fieldConfigSchemes_alreadyExists, CliUtils.quoteString(name));
				if (!doContinue)
				{
					throw new ClientException(message);
				}
				message = message + client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
			}
			else
			{
				throw new RemoteRestException(errorData);
			}
		}
		else
		{
			final String idString = CliUtils.getQueryParam(helper.getResponseUrl(), "id");
			final Long schemeId = CliUtils.getLong(idString, 0L);
			final RemoteIssueTypeScreenScheme remoteIssueTypeScreenScheme = new RemoteIssueTypeScreenScheme(schemeId, name, description);

			remoteIssueTypeScreenScheme.setReplacementVariables(client.getReplaceMap());

			message = client.getText(I18n.completion_fieldConfigSchemes_create,
					CliUtils.quoteString(name), schemeId.toString());
		}

		return message;
	}

	/**
	 * Routes to the cloud or server update. Both resolve the scheme from the id or, when the id is
	 * null, from the name or id string.
	 */
	public String updateFieldConfigurationScheme(final Long id, final String fieldConfigurationScheme, final String name,
				  final String description) throws ClientException, RemoteRestException
	{
		return client.isCloud() ? updateFieldConfigurationSchemeCloud(id, fieldConfigurationScheme,
				name, description) : updateFieldConfigurationSchemeServer(id, fieldConfigurationScheme, name, description);
	}

	/**
	 * Resolves the id and fails if the scheme is not found. The PUT body always carries a name, so
	 * a blank new name is replaced by the scheme's current name. The description is left out of
	 * the body when null, while an empty string is sent as is.
	 */
	public String updateFieldConfigurationSchemeCloud(final Long id, final String fieldConfigurationScheme,
		               final String name, final String description)
		throws ClientException, RemoteRestException
	{
		Long schemeId = getFieldConfigurationSchemeId(id, fieldConfigurationScheme, true);
		final JSONObject json = new JSONObject();

		if (StringUtils.isBlank(name))
		{
			final RemoteFieldConfigurationScheme remoteFieldConfigurationScheme = getRemoteFieldConfigurationScheme(
					id, fieldConfigurationScheme, true);
			schemeId = remoteFieldConfigurationScheme.getId();
			json.put("name", remoteFieldConfigurationScheme.getName());
		}
		else
		{
			json.put("name", name);
		}

		if (description != null)
		{
			json.put("description", description);
		}

		final DefaultRequestHelper helper = client.getRequestHelper();

		helper.setRequestType(DefaultRequestHelper.RequestType.PUT);
		helper.setPostData(json);
		helper.makeStandardRequest("/fieldconfigurationscheme/" + schemeId);
		return client.getText(I18n.completion_fieldConfigSchemes_update, schemeId.toString());
	}

	/**
	 * The edit form takes both name and description, so when either is missing the current scheme
	 * is loaded to fill the gap. Example: name "X" with a null description sends "X" together with
	 * the stored description.
	 */
	private String updateFieldConfigurationSchemeServer(final Long id, final String fieldConfigurationScheme, final String name
						, final String description) throws ClientException, RemoteRestException
	{
		Long schemeId = getFieldConfigurationSchemeId(id, fieldConfigurationScheme, true);
		final Map<String, String> parameters = new HashMap<>();

		RemoteFieldConfigurationScheme remoteFieldConfigurationScheme = null;

		if (StringUtils.isBlank(name) || description == null)
		{
			remoteFieldConfigurationScheme = getRemoteFieldConfigurationScheme(id, fieldConfigurationScheme, true);
			schemeId = remoteFieldConfigurationScheme.getId();
		}

		// Because the lookup above throws when the scheme is not found, the scheme is non-null
		// whenever the lookup ran. A blank name therefore always reuses the stored name.
		if (StringUtils.isBlank(name) && remoteFieldConfigurationScheme != null)
		{
			parameters.put("fieldLayoutSchemeName", remoteFieldConfigurationScheme.getName());
		}
		else
		{
			parameters.put("fieldLayoutSchemeName", name);
		}

		if (description == null && remoteFieldConfigurationScheme != null)
		{
			parameters.put("fieldLayoutSchemeDescription", remoteFieldConfigurationScheme.getDescription());
		}
		else
		{
			parameters.put("fieldLayoutSchemeDescription", description);
		}

		parameters.put("id", schemeId.toString());
		parameters.put("Update", "Update");

		final String request = "/secure/admin/EditFieldLayoutScheme.jspa";
		final DefaultRequestHelper helper = client.getPseudoRequestHelper();

		helper.setRequestType(DefaultRequestHelper.RequestType.POST);
		helper.setParameters(parameters);
		helper.makeRequest(request);

		// The form answers with HTML, so failures are found by extracting the AUI error message
		// rather than by a status code.
		final String errorData = CliUtils.getAuiErrorMessage(helper.getResponseData());

		if (errorData != null)
		{
			throw new RemoteRestException(errorData);
		}
		return client.getText(I18n.completion_fieldConfigSchemes_update, schemeId.toString());
	}


	/**
	 * Resolves the id without throwing. A missing scheme gives a not-found message that names the
	 * id, or the name when the id is null, and doContinue decides whether that message is thrown
	 * or returned with the ignore text. An explicit id is not checked beforehand. On cloud a wrong
	 * id surfaces from the DELETE call, and on server the config-management helper removes the
	 * entity.
	 */
	public String deleteFieldConfigurationScheme(final Long id, final String fieldConfigurationScheme, final boolean doContinue)
		throws ClientException, RemoteRestException
	{
		final Long schemeId = getFieldConfigurationSchemeId(id, fieldConfigurationScheme, false);
		String message;
		if (schemeId == null)
		{
			message = client.getText(I18n.error_fieldConfigSchemes_notFound, id == null ? fieldConfigurationScheme : id.toString());
			if (!doContinue)
			{
				throw new ClientException(message);
			}
			message = message + client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
		}
		else if (client.isCloud())
		{
			message = deleteFieldConfigurationSchemeCloud(schemeId, doContinue);
		}
		else
		{
			client.getConfigManagementHelper().deleteEntity(ConfigManagementHelper.TYPE.FIELD_CONFIGURATION_SCHEME,
					schemeId, doContinue, true);
			message = client.getText(I18n.completion_fieldConfigSchemes_delete, schemeId.toString());
		}
		return message;
	}

	/**
	 * Only a not-found response is tolerated. With doContinue its message is returned with the
	 * ignore text, and every other failure propagates.
	 */
	protected String deleteFieldConfigurationSchemeCloud(final Long id, final boolean doContinue)
		throws ClientException, RemoteRestException
	{
		final DefaultRequestHelper helper = client.getRequestHelper();
		String message;

		helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
		try
		{
			helper.makeStandardRequest("/fieldconfigurationscheme/" + id);
			message = client.getText(I18n.completion_fieldConfigSchemes_delete, id.toString());
		}
		catch (final RemoteResourceNotFoundException e)
		{
			if (!doContinue)
			{
				throw e;
			}
			message = e.getMessage() + client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
		}
		return message;
	}

	/**
	 * Fetches the schemes without asking for projects or associations and hands them to a
	 * RunTrackingHelper. On cloud the deleteEnabled option still makes the listing load projects
	 * for its filter.
	 */
	public String runFromFieldConfigurationSchemeList(final int limit, final Pattern pattern)
		throws ClientException, RemoteRestException
	{
		final boolean onlyDeleteEnabled = client.hasOption("deleteEnabled");
		final List<RemoteFieldConfigurationScheme> list = getFieldConfigurationSchemeList(onlyDeleteEnabled,
				false, false, limit, pattern);
		final String message = new RunTrackingHelper(client, true).run(list);

		return message;
	}

	/**
	 * Resolves the scheme and field configuration, failing if either is absent. A blank issue type
	 * maps to the literal id "default", the same key the association reader recognises. Cloud
	 * sends one mapping in a PUT; server posts the admin form and turns any AUI error into a
	 * RemoteRestException. The message quotes the scheme argument as the caller gave it.
	 */
	public String addAssociation(final String fieldConfigurationScheme, final String fieldConfiguration,
				 final String issueType) throws ClientException, RemoteRestException
	{
		final Long schemeId = getFieldConfigurationSchemeId(null, fieldConfigurationScheme, true);
		final Long configId = client.getFieldConfigurationHelper().getFieldConfigurationId(null, fieldConfiguration, true);
		String issueTypeId = null;

		if (StringUtils.isBlank(issueType))
		{
			issueTypeId = "default";
		}
		else
		{
			final RemoteIssueType remoteIssueType = client.getIssueTypeHelper().getIssueType(issueType, null);
			issueTypeId = remoteIssueType.getIdString();
		}

		if (client.isCloud())
		{
			final JSONObject mapping = new JSONObject();

			mapping.put("issueTypeId", issueTypeId);
			mapping.put("fieldConfigurationId", configId.toString());

			final JSONArray mappingArray = new JSONArray();
			mappingArray.add(mapping);

			final JSONObject payload = new JSONObject();
			payload.put("mappings", mappingArray);

			final DefaultRequestHelper helper = client.getRequestHelper();

			helper.setRequestType(DefaultRequestHelper.RequestType.PUT);
			helper.setPostData(payload);
			helper.makeStandardRequest("/fieldconfigurationscheme/" + schemeId + "/mapping");
		}
		else
		{
			final Map<String, String> parameters = new HashMap<>();

			parameters.put("id", schemeId.toString());
			parameters.put("issueTypeId", issueTypeId);
			parameters.put("fieldConfigurationId", configId.toString());

			final String request = "/secure/admin/AddIssueTypeToFieldConfigurationAssociation.jspa";
			final DefaultRequestHelper helper = client.getPseudoRequestHelper();

			helper.setRequestType(DefaultRequestHelper.RequestType.POST);
			helper.setParameters(parameters);
			helper.makeRequest(request);

			final String errorData = CliUtils.getAuiErrorMessage(helper.getResponseData());

			if (errorData != null)
			{
				throw new RemoteRestException(errorData);
			}
		}
		return client.getText(I18n.completion_fieldConfigSchemes_addMap,
				CliUtils.quoteString(fieldConfigurationScheme));
	}

	/**
	 * Parses the issue types as CSV that allows single quotes. Each entry is matched by name or
	 * id, ignoring case, against all issue types, and the ids are collected in a set, so "Bug,bug"
	 * removes one mapping. Cloud removes all of them in one POST. Server sends one GET per id and
	 * stops at the first error, leaving earlier removals in place.
	 */
	public String removeAssociation(final String fieldConfigurationScheme, final String issueType)
		throws ClientException, RemoteRestException
	{
		final Long schemeId = getFieldConfigurationSchemeId(null, fieldConfigurationScheme, true);
		final List<String> issueTypeList = CsvUtilities.csvDataAsListWithSingleQuote(issueType);
		final Set<String> issueTypeIdList = new HashSet<>();
		final List<RemoteIssueType> remoteIssueTypes = client.getIssueTypeHelper().getIssueTypeList(null, false);

		for (final String entry : issueTypeList)
		{
			final RemoteIssueType remoteIssueType = RemoteIssueType.findByNameOrIdIgnoreCase(entry, remoteIssueTypes);
			issueTypeIdList.add(remoteIssueType.getIdString());
		}

		if (client.isCloud())
		{
			final JSONObject payload = new JSONObject();
			payload.put("issueTypeIds", issueTypeIdList);

			final DefaultRequestHelper helper = client.getRequestHelper();

			helper.setRequestType(DefaultRequestHelper.RequestType.POST);
			helper.setPostData(payload);
			helper.makeStandardRequest("/fieldconfigurationscheme/" + schemeId + "/mapping/delete");
		}
		else
		{
			for (final String issueTypeId : issueTypeIdList)
			{
				final Map<String, String> parameters = new HashMap<>();

				parameters.put("id", schemeId.toString());
				parameters.put("issueTypeId", issueTypeId);

				final String request = "/secure/admin/DeleteFieldLayoutSchemeEntity.jspa";
				final DefaultRequestHelper helper = client.getPseudoRequestHelper();

				helper.setRequestType(DefaultRequestHelper.RequestType.GET);
				helper.setParameters(parameters);
				helper.makeRequest(request);

				final String errorData = CliUtils.getAuiErrorMessage(helper.getResponseData());

				if (errorData != null)
				{
					throw new RemoteRestException(errorData);
				}
			}
		}
		return client.getText(I18n.completion_fieldConfigSchemes_removeMap,
				CliUtils.quoteString(fieldConfigurationScheme));
	}

	protected Long getFieldConfigurationSchemeId(final Long id, final String fieldConfigurationScheme,
				  final boolean throwException) throws ClientException, RemoteRestException
	{
		Long schemeId = null;

		if (id != null)
		{
			schemeId = id;
		}
		else if ("@default".equalsIgnoreCase(fieldConfigurationScheme))
		{
			schemeId = RemoteFieldConfigurationScheme.DEFAULT_FIELD_CONFIGURATION_SCHEME_ID;
		}
		else
		{
			final RemoteFieldConfigurationScheme remoteFieldConfigurationsScheme = getRemoteFieldConfigurationScheme(
					id, fieldConfigurationScheme, throwException);

			if (remoteFieldConfigurationsScheme != null)
			{
				schemeId = remoteFieldConfigurationsScheme.getId();
			}
		}
		return schemeId;
	}

	protected RemoteFieldConfigurationScheme getRemoteFieldConfigurationScheme(final Long id,
				final String fieldConfigurationScheme, final boolean throwException) throws ClientException, RemoteRestException
	{
		final List<RemoteFieldConfigurationScheme> list = getFieldConfigurationSchemeList(false, false, false,
				Integer.MAX_VALUE, null);
		String schemeId = id != null ? id.toString() : fieldConfigurationScheme;

		if ("@default".equalsIgnoreCase(schemeId))
		{
			schemeId = RemoteFieldConfigurationScheme.DEFAULT_FIELD_CONFIGURATION_SCHEME_ID.toString();
		}
		final RemoteFieldConfigurationScheme remoteFieldConfigurationScheme = RemoteFieldConfigurationScheme.findByNameOrId(
				schemeId, list);

		if ((remoteFieldConfigurationScheme == null) && throwException)
		{
			throw new ClientException(client.getText(I18n.error_fieldConfigSchemes_notFound,
					CliUtils.quoteString(schemeId)));
		}
		return remoteFieldConfigurationScheme;
	}

	/**
	 * Pages through every scheme-to-issue-type mapping 50 at a time until isLast, with no filter,
	 * turning each value into a SchemeAssociation.
	 */
	protected List<SchemeAssociation> getFieldConfigurationSchemeAssociation() throws ClientException, RemoteRestException
	{
		final List<SchemeAssociation> list = new ArrayList<>();
		final int maxResults = 50;
		int startAt = 0;
		boolean isLast = false;
		final DefaultRequestHelper helper = client.getRequestHelper();
		final Map<String, String> parameters = new HashMap<>();

		parameters.put("maxResults", Integer.toString(maxResults));
		final String url = "fieldconfigurationscheme/mapping";

		while (!isLast)
		{
			parameters.put("startAt", Integer.toString(startAt));
			helper.setParameters(parameters);
			helper.makeStandardRequest(url);

			final JSONObject response = JsonUtils.getJson(helper.getResponseData());
			isLast = JsonUtils.getBoolean(response, "isLast");
			final JSONArray jsonArray = JsonUtils.getJsonArray(response, "values");

			if (jsonArray != null)
			{
				for (final Object object : jsonArray)
				{
					final SchemeAssociation mapping = new SchemeAssociation((JSONObject) object);
					list.add(mapping);
				}
			}
			startAt += maxResults;
		}
		return list;
	}

	/**
	 * Loads all mappings, field configurations and issue types, and indexes each by id string. For
	 * every mapping of a listed scheme it stores the issue type name mapped to the configuration
	 * name. Mappings with an unknown configuration are skipped. An issue type id of "default" is
	 * stored under "default", and other unknown issue type ids are dropped. Example: scheme 7,
	 * issue type "default", configuration 3 named "Basic" gives default → Basic on scheme 7.
	 */
	protected void populateFieldConfigurationSchemeAssociation(final List<RemoteFieldConfigurationScheme> schemes)
		throws ClientException, RemoteRestException
	{
		final List<SchemeAssociation> mappings = getFieldConfigurationSchemeAssociation();
		final List<RemoteFieldConfiguration> configurations = client.getFieldConfigurationHelper().getFieldConfigurationList(false,
				false, Integer.MAX_VALUE, null);
		final List<RemoteIssueType> issueTypes = client.getIssueTypeHelper().getIssueTypeList(null, false);
		final Map<String, RemoteFieldConfigurationScheme> schemeMapping = new HashMap<>();

		schemes.forEach(s -> schemeMapping.put(s.getIdString(), s));

		final Map<String, RemoteFieldConfiguration> configurationMapping = new HashMap<>();
		configurations.forEach(c -> configurationMapping.put(c.getIdString(), c));

		final Map<String, RemoteIssueType> issueTypeMapping = new HashMap<>();
		issueTypes.forEach(i -> issueTypeMapping.put(i.getIdString(), i));

		for (final SchemeAssociation association : mappings)
		{
			// The mapping endpoint returns every scheme's mappings, so only those for schemes in
			// the given list are applied.
			if (schemeMapping.containsKey(association.getFieldConfigurationSchemeId()))
			{
				final RemoteFieldConfigurationScheme scheme =
					schemeMapping.get(association.getFieldConfigurationSchemeId());
				final RemoteIssueType issueTypeEntry = issueTypeMapping.get(association.getIssueTypeId());
				final RemoteFieldConfiguration configEntry =
					configurationMapping.get(association.getFieldConfigurationId());

				if (configEntry != null)
				{
					if (issueTypeEntry != null)
					{
						scheme.getAssociations().put(issueTypeEntry.getName(), configEntry.getName());
					}
					else if ("default".equalsIgnoreCase(association.getIssueTypeId()))
					{
						scheme.getAssociations().put("default", configEntry.getName());
					}
				}
			}
		}
	}

	/**
	 * One mapping row from the mapping endpoint. Its three ids are kept as strings, or null when a
	 * key is missing, so they can be compared directly with getIdString keys.
	 */
	class SchemeAssociation
	{
		private String fieldConfigurationSchemeId;
		private String issueTypeId;
		private String fieldConfigurationId;

		public SchemeAssociation(final JSONObject json)
		{
			this.fieldConfigurationSchemeId = JsonUtils.getStringOrNull(json,"fieldConfigurationSchemeId");
			this.issueTypeId = JsonUtils.getStringOrNull(json,"issueTypeId");
			this.fieldConfigurationId = JsonUtils.getStringOrNull(json,"fieldConfigurationId");
		}

		public String getFieldConfigurationSchemeId() { return fieldConfigurationSchemeId; }
		public String getFieldConfigurationId() { return fieldConfigurationId; }
		public String getIssueTypeId() { return issueTypeId; }
		public void setIssueTypeId(final String issueTypeId) { this.issueTypeId = issueTypeId; }
	}

	/**
	 * One row from the project-mapping endpoint. The scheme is null when the nested object is
	 * absent. Each projectIds element is cast to String, so the ids must arrive as JSON strings.
	 */
	class SchemeProjectAssociation
	{
		private RemoteFieldConfigurationScheme scheme;
		private List<String> projectIds;

		public SchemeProjectAssociation(final JSONObject json)
		{
			final JSONObject schemeJson = JsonUtils.getJson(json, "fieldConfigurationScheme");
			if (schemeJson != null)
			{
				scheme = new RemoteFieldConfigurationScheme(schemeJson);
			}

			final JSONArray ids = JsonUtils.getJsonArray(json, "projectIds");

			projectIds = new ArrayList<>();

			for (final Object id : ids)
			{
				projectIds.add((String) id);
			}
		}
		public RemoteFieldConfigurationScheme getScheme() { return scheme; }
		public List<String> getProjectIds() { return projectIds; }
	}
}
