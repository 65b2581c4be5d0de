/*
 * Creates, reads, updates, clones, lists, archives, restores and deletes Jira projects by calling
 * the REST API and, for settings REST does not cover, admin web pages and form posts. Most public
 * entry points resolve a project through getRemoteProject, which tries a key lookup first and then
 * a name or id search, and keeps the last project found in cachedRemoteProject so later lookups of
 * the same key, id or name skip the request. createProject stores the caller's schemes in
 * cachedUserInputSchemes before it calls updateProject and validateAndUpdateProjectSchemes, which
 * read them, so those methods depend on that call order. Template data is fetched once into
 * templateList and reused.
 */
package com.galdalin.jira.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.cli.cli.objects.TrackingCounts;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.I18n;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.objects.CopyParameters;
import com.galdalin.jira.cli.objects.ProjectSchemes;
import com.galdalin.jira.cli.objects.RemoteFieldConfigurationScheme;
import com.galdalin.jira.cli.objects.RemoteIssueSecurityLevel;
import com.galdalin.jira.cli.objects.RemoteIssueSecurityScheme;
import com.galdalin.jira.cli.objects.RemoteIssueTypeScheme;
import com.galdalin.jira.cli.objects.RemoteIssueTypeScreenScheme;
import com.galdalin.jira.cli.objects.RemoteNotificationScheme;
import com.galdalin.jira.cli.objects.RemotePermissionScheme;
import com.galdalin.jira.cli.objects.RemotePermissionSchemeLegacy;
import com.galdalin.jira.cli.objects.RemotePriorityScheme;
import com.galdalin.jira.cli.objects.RemoteProject;
import com.galdalin.jira.cli.objects.RemoteProjectCategory;
import com.galdalin.jira.cli.objects.RemoteProjectTemplate;
import com.galdalin.jira.cli.objects.RemoteScheme;
import com.galdalin.jira.cli.objects.RemoteUser;
import com.galdalin.jira.cli.objects.RemoteWorkflowScheme;
import com.galdalin.jira.cli.requesthelpers.RequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

@SuppressWarnings("unchecked")

public class ProjectHelper extends Helper {
	/**
	 * Single-entry cache of the last project returned by the lookup methods. It is matched by key,
	 * id or name ignoring case, and it is overwritten on every lookup, with null too when a lookup
	 * finds nothing.
	 */
	RemoteProject cachedRemoteProject = null;
	/**
	 * Schemes the caller asked for when creating a project. updateProject and
	 * validateAndUpdateProjectSchemes prefer these over looking a scheme up again by its parameter
	 * value. They stay set for the rest of this helper's life once createProject has run.
	 */
	ProjectSchemes cachedUserInputSchemes = null;

	/**
	 * Template keys used by getDefaultTemplate as ordered fallback candidates, and by addTemplates
	 * to pick out the classic cloud board templates.
	 */
	public static final String BASIC_SOFTWARE_PROJECT_TEMPLATE =
		"com.pyxis.greenhopper.jira:basic-software-development-template";
	public static final String BASIC_SOFTWARE_PROJECT_TEMPLATE_CLOUD =
		"com.pyxis.greenhopper.jira:gh-simplified-kanban-classic-with-parent";
	public static final String BASIC_SOFTWARE_PROJECT_TEMPLATE_SIMPLIFIED_CLOUD =
		"com.pyxis.greenhopper.jira:gh-simplified-agility-kanban-with-parent";
	public static final String AGILITY_TEMPLATE =
		"com.pyxis.greenhopper.jira:simplified-project-template";

	public static final String PROJECT_MANAGEMENT_PROJECT_TEMPLATE =
		"com.atlassian.jira-core-project-templates:jira-core-project-management";
	public static final String PROCESS_MANAGEMENT_PROJECT_TEMPLATE =
		"com.atlassian.jira-core-project-templates:jira-core-process-management";
	public static final String TASK_MANAGEMENT_PROJECT_TEMPLATE =
		"com.atlassian.jira-core-project-templates:jira-core-task-management";
	public static final String TASK_MANAGEMENT_PROJECT_TEMPLATE_CLOUD =
		"com.atlassian.jira-core-project-templates:jira-core-simplified-task-tracking";

	public static final String BASIC_SERVICE_DESK_PROJECT_TEMPLATE =
		"com.atlassian.servicedesk:classic-service-desk-project";
	public static final String BASIC_SERVICE_DESK_PROJECT_TEMPLATE_CLOUD =
		"com.atlassian.servicedesk:simplified-it-service-management";
	public static final String IT_SERVICE_DESK_PROJECT_TEMPLATE =
		"com.atlassian.servicedesk:itil-service-desk-project";
	public static final String CUSTOMER_SERVICE_DESK_PROJECT_TEMPLATE =
		"com.atlassian.servicedesk:customer-service-desk-project";

	/**
	 * Filled lazily by getTemplateList on first use and then reused for the life of this helper.
	 */
	protected List<RemoteProjectTemplate> templateList;

	/**
	 * Key prefixes that newTemplate puts in front of the partial keys in the built-in cloud
	 * template list, chosen by project type.
	 */
	public static final String PREFIX_CORE = "com.atlassian.jira-core-project-templates:";
	public static final String PREFIX_SOFTWARE = "com.pyxis.greenhopper.jira:";
	public static final String PREFIX_SERVICE_DESK = "com.atlassian.servicedesk:";

	public ProjectHelper(JiraClient newClient) {
		super(newClient);
	}

	/**
	 * Creates a project from parameters, a template, a base project to copy from, or a shared
	 * project. When a project with the key already exists it throws, or with doContinue returns a
	 * message ending in " Ignore." without changing anything. After creation it may run
	 * updateProject to copy base project settings and apply parameters, then reloads the project
	 * and on server checks the requested schemes against the project's configuration page. Errors
	 * after creation throw a ClientException whose message still reports the created key and id.
	 */
	public String createProject(String projectKey, RemoteProject remoteTemplateProject,
		String projectName, RemoteUser lead, ProjectSchemes projectSchemes, String defaultAssignee,
		String description, String url, RemoteProjectCategory remoteCategory, String template,
		String type, RemoteProject remoteSharedProject, boolean doContinue)
			throws Exceptions.ClientException, Exceptions.RemoteRestException {
		boolean needUpdateProject = true;
		boolean needCategorySetFromParameter = false;
		// Must be set before updateProject and validateAndUpdateProjectSchemes run below, because
		// both read this field rather than a parameter.
		cachedUserInputSchemes = projectSchemes;

		// An empty name falls back to the key as given, before the key is upper-cased, so key
		// "abc" with no name gives name "abc" and key "ABC".
		if ("".equals(projectName)) projectName = projectKey;
		projectKey = projectKey.toUpperCase();
		String message = null;
		// Passing false makes a missing project come back as null instead of an exception, which
		// is how existence is tested here.
		RemoteProject remoteProject = getProjectInternal(projectKey, false);

		if (remoteProject != null) {
			message = "A project with key " + projectKey + " already exists.";

			if (!doContinue) {
				throw new Exceptions.ClientException(message);
			}

			message += " Ignore.";
		}

		if (message == null) {
			RemoteProjectTemplate remoteTemplate = null;
			RemoteProject remoteTemplateProjectSpecified = null;

			// The template string may name a project template or, failing that, an existing
			// project to copy from. A template that is found but cannot create projects throws a
			// ClientException, which the NotDefinedException catch below does not cover.
			if (StringUtils.isNotBlank(template)) {
				if (!client.isPersonalAccessToken()) {
					try {
						remoteTemplate = getProjectTemplate(template);
					} catch (Exceptions.NotDefinedException e) {
						// Ignore
					}
				} else { // No validation possible. Just assume the template exists and is valid
					// With a personal access token the template list is not read, so any string
					// with a dot, then a colon, then a hyphen is taken as a template key. For
					// example "a.b:c-d" matches, while "MYPROJ" does not and is tried as a project
					// below.
					Matcher matcher = Pattern.compile("\\..*?:.*?-.*?").matcher(template);

					if (matcher.find()) {
						remoteTemplate = new RemoteProjectTemplate();
						remoteTemplate.setItemModuleCompleteKey(template);
					}
				}

				// No template was found, so the string is looked up as a project. Failing that,
				// the input is rejected as neither.
				if (remoteTemplate == null) {
					try {
						remoteTemplateProjectSpecified = getRemoteProject(template);
					} catch (Exceptions.NotDefinedException e) {
						throw new Exceptions.ParameterClientException("Template " +
							CliUtils.quoteString(template) + " is not valid template or project.");
					}
				}

				if (client.getDebug()) {
					client.getOut().println("Template: " + (remoteTemplate == null ? "" :
						remoteTemplate.getKey()));
					client.getOut().println("Using personal access token: " +
						client.isPersonalAccessToken());
				}
			}

			// A project named by the template string becomes both the shared project and the base
			// project. Its name, description, URL and assignee type are blanked so that
			// updateProject later copies empty values instead of the source project's. This
			// changes the fetched object itself, which the lookup also stored as
			// cachedRemoteProject.
			if (remoteSharedProject == null && remoteTemplateProjectSpecified != null) {
				remoteSharedProject = remoteTemplateProjectSpecified;
				remoteTemplateProject = remoteSharedProject;
				remoteTemplateProject.setName("");
				remoteTemplateProject.setDescription("");
				remoteTemplateProject.setProjectUrl("");
				remoteTemplateProject.setAssigneeType(null);
			}
				
			remoteProject = new RemoteProject(null, projectName, description);
			remoteProject.setKey(projectKey);
			remoteProject.setLead(lead);
			remoteProject.setProjectUrl(url);
			remoteProject.setProjectCategory(remoteCategory);
			remoteProject.setAssigneeType(defaultAssignee);
			// An explicit type wins; with no type the base project's type is used, and with
			// neither the type stays null.
			remoteProject.setProjectType(type == null && remoteTemplateProject != null ?
				remoteTemplateProject.getProjectType() : type);

			// Sharing is skipped when there is nothing to share, when cloud reports sharing
			// unavailable, or when a personal access token is used. sharingAllowedOnCloud is only
			// called on cloud with a shared project, because the condition short-circuits.
			boolean avoidSharedProject = remoteSharedProject == null ||
				(client.isCloud() && !sharingAllowedOnCloud()) || client.isPersonalAccessToken();

			// Without sharing, the base project's issue security, notification and permission
			// schemes go straight into the create request, so the later updateProject call is not
			// needed.
			if (avoidSharedProject && remoteTemplateProject != null) {
				remoteProject.setIssueSecurityScheme(remoteTemplateProject.getIssueSecurityScheme());
				remoteProject.setNotificationScheme(remoteTemplateProject.getNotificationScheme());
				remoteProject.setPermissionScheme(remoteTemplateProject.getPermissionScheme());

				needUpdateProject = false;

				if (client.isPersonalAccessToken()) {
					client.logMessage(I18n.warning_projects_pats);
				}
			} else if (remoteTemplate != null && (projectSchemes == null ||
				projectSchemes.isEmpty())) {
				needUpdateProject = false;
			}

			if (client.getDebug()) {
				client.getOut().println("avoidSharedProject: " + avoidSharedProject);
				client.getOut().println("needUpdateProject: " + needUpdateProject);
				client.getOut().println("Shared project: " + (remoteSharedProject == null ? "" :
					remoteSharedProject.getKey()));
				client.getOut().println("base project: " + (remoteTemplateProject == null ? "" :
					remoteTemplateProject.getKey()));
			}

			if (avoidSharedProject) {
				// The default template for the type is chosen only when nothing else decides the
				// project's setup: no shared project, no personal access token, and no template
				// string.
				if (remoteSharedProject == null && !client.isPersonalAccessToken() &&
					StringUtils.isBlank(template)) {
					remoteTemplate = getDefaultTemplate(type);
				}

				remoteProject = createProject(remoteProject, remoteTemplate);
			} else {
				// A shared project is created without the category, so the update step applies the
				// category parameter afterwards.
				needCategorySetFromParameter = true;
				remoteProject = createSharedProject(remoteTemplateProject, projectKey, projectName,
					lead);
			}
		}

		// When the project already existed and doContinue was set, this sets replacement variables
		// from that existing project.
		remoteProject.setReplacementVariables(client.getReplaceMap());

		if (message == null) {
			boolean hasUpdateException = false;
			if (needUpdateProject) {
				try {
					// The key is passed with projectKeyProvided true so updateProject looks the
					// project up by key, not by name.
					updateProject(projectKey, remoteTemplateProject, lead, true,
						needCategorySetFromParameter);
				} catch (Exceptions.ClientException|Exceptions.RemoteRestException exception) {
					hasUpdateException = true;
					if (client.getVerbose()) exception.printStackTrace(client.getOut());
					client.getOut().println("Errors occurred applying project updates: " +
						exception.getMessage());

					// The project exists at this point, so the exception message reports its name,
					// key and id before the update error.
					message = "Project " + CliUtils.quoteString(remoteProject.getName()) +
						" created with key " + remoteProject.getKey() + " and id " +
						remoteProject.getId() + ".";

					throw new Exceptions.ClientException(message + " However, errors occurred updating the " +
						"project using the parameters provided. See messages above. " +
						"Use -v for more details.");
				}
			}

			// Reloaded so the created message and the scheme check see the server's current state
			// after any update.
			remoteProject = getRemoteProject(projectKey);
			String schemeErrors = "";
			// The page-based scheme check runs only on server, and only when the update step did
			// not fail.
			if (!client.isCloud() && !hasUpdateException) {
				schemeErrors = validateAndUpdateProjectSchemes(remoteProject, projectSchemes);
			}
			message = getProjectCreatedMessage(remoteProject);

			if (schemeErrors.length() > 0) {
				throw new Exceptions.ClientException(message + " However, errors occurred setting " +
					"one or more schemes." + schemeErrors);
			}
		}

		return message;
	}

	/**
	 * Reads the project configuration summary page and, for each scheme flag given, takes the link
	 * text as the scheme currently assigned. It reassigns the scheme only when that name differs,
	 * ignoring case, from the requested scheme. Errors are collected into the returned string, and
	 * an empty string means no errors. It reads cachedUserInputSchemes, so createProject must have
	 * set it first.
	 */
	private String validateAndUpdateProjectSchemes(RemoteProject project,
		ProjectSchemes projectSchemes) throws Exceptions.ClientException, Exceptions.RemoteRestException {
		String projectKey = project.getKey();
		StringBuilder sb = new StringBuilder();

		if (client.getFlag("workflowScheme") || client.getFlag("issueTypeScheme") ||
			client.getFlag("fieldConfigurationScheme") ||
			client.getFlag("issueTypeScreenScheme")) {
			// The configuration page and the association posts need an admin web session, so it is
			// opened once here before the page is fetched.
			client.doWebSudoLogin();

			String request = "/plugins/servlet/project-config/" + project.getKey() + "/summary";
			DefaultRequestHelper helper = client.getPseudoRequestHelper();
			helper.makeRequest(request);
			Document doc = Jsoup.parse(helper.getResponseData());

			if (client.getFlag("issueTypeScheme")) {
				RemoteIssueTypeScheme issueTypeScheme = cachedUserInputSchemes.getIssueTypeScheme();
				Elements issueTypeSchemes = doc.select("p > a[href=/plugins/servlet/project-config/" +
					projectKey + "/issuetypes]");

				// If the page has no such link, name stays null and nothing is changed for this
				// scheme.
				String name = issueTypeSchemes.size() > 0 ? issueTypeSchemes.get(0).text() : null;
				if (name != null && !name.equalsIgnoreCase(issueTypeScheme.getName())) {
					try {
						client.getIssueTypeSchemeHelper().associateProject(issueTypeScheme, project);
					} catch (Exception e) {
						sb.append("\nThere was an error setting the issue type scheme: " +
							CliUtils.exceptionMessage(e));
					}
				}
			}

			if (client.getFlag("workflowScheme")) {
				RemoteWorkflowScheme workflowScheme = cachedUserInputSchemes.getWorkflowScheme();
				Elements workflowSchemes = doc.select("p > a[href=/plugins/servlet/project-config/" +
					projectKey + "/workflows]");

				String projectWorkflow = workflowSchemes.size() > 0 ? workflowSchemes.get(0).text() :
					null;

				if (projectWorkflow != null && !projectWorkflow.equalsIgnoreCase(workflowScheme.
					getName())) {
					try {
						setWorkflowScheme(project, workflowScheme.getIdString());
					} catch (Exceptions.RemoteInternalServerErrorException e) {
						String message = "\nThere was an error setting the workflow scheme";
						// On cloud an internal server error here is reported as a likely
						// incompatibility; on server the exception text is shown.
						message += client.isCloud() ? " with likely cause being workflow " +
							"schemes are not compatible." : ": " + e.toString();
						sb.append(message);
					} catch (Exception e) {
						sb.append("\nThere was an error setting the workflow scheme: " +
							CliUtils.exceptionMessage(e));
					}
				}
			}

			if (client.getFlag("issueTypeScreenScheme")) {
				RemoteIssueTypeScreenScheme issueTypeScreenScheme = cachedUserInputSchemes.
					getIssueTypeScreenScheme();

				Elements screenschemes = doc.select("p > a[href=/plugins/servlet/project-config/" +
					projectKey +"/screens]");

				String projectScreenScheme = screenschemes.size() > 0 ? screenschemes.get(0).text() :
					null;

				if (projectScreenScheme != null && !projectScreenScheme.equalsIgnoreCase
					(issueTypeScreenScheme.getName())) {
					try {
						client.doWebSudoLogin();
						setIssueTypeScreenScheme(project,
							issueTypeScreenScheme.getIdString());
					} catch (Exception e) {
						sb.append("\nThere was an error setting the issue type screen scheme: " +
							CliUtils.exceptionMessage(e));
					}
				}
			}

			if (client.getFlag("fieldConfigurationScheme")) {
				RemoteFieldConfigurationScheme fieldConfigurationScheme =
					cachedUserInputSchemes.getFieldConfigurationScheme();

				Elements projectSchemeNodes = doc.select("p > a[href=/plugins/servlet/project-config/" +
					projectKey +"/fields]");

				String fieldSchemeName = projectSchemeNodes.size() > 0 ? projectSchemeNodes.get(0).text()
					: null;

				if (fieldSchemeName != null && !fieldSchemeName.equalsIgnoreCase
					(fieldConfigurationScheme.getName())) {
					try {
						client.doWebSudoLogin();
						setFieldConfigurationScheme(project,
							fieldConfigurationScheme.getIdString());
					} catch (Exception e) {
						sb.append("\nThere was an error setting the issue type screen scheme: " +
							CliUtils.exceptionMessage(e));
					}
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Asks the shared-project endpoint which projects can be shared and reports false only when
	 * its "All projects" entry is present with an empty items array. A failed request leaves the
	 * answer as true and is only logged in verbose mode. A false answer prints a warning that some
	 * configuration was not copied.
	 */
	protected boolean sharingAllowedOnCloud() throws Exceptions.ClientException, Exceptions.RemoteRestException {
		boolean sharingAllowed = true;

		try {
			DefaultRequestHelper helper = new RequestHelper(client, "/rest/simplified");

			helper.makeStandardRequest(RemoteProject.getRequestBase() + "/shared");

			for (Object object : helper.getResponseJsonArray()) {
				if (object instanceof JSONObject) {
					if ("All projects".equalsIgnoreCase(JsonUtils.getString((JSONObject) object, "label"))) {
						sharingAllowed = !JsonUtils.getJsonArray((JSONObject) object, "items").isEmpty();
					}
				}
			}
		} catch (Exceptions.RemoteRestException e) {
			if (client.getVerbose()) {
				client.getOut().println("Problem determining if shared projects are ok. " +
					e.getMessage());
			}
		}

		if (!sharingAllowed) {
			client.getOut().println("Warning. Some scheme and related configuration information " +
				"not copied from template project likely due to Jira free license restrictions.");
		}

		return sharingAllowed;
	}

	/**
	 * Picks a default template for a project type by passing up to four candidate keys to
	 * getProjectTemplate, which returns the first one found. A blank type tries the software,
	 * simplified or agility, service desk and task management templates in that order. The cloud
	 * and server candidates differ. An unknown type throws a ClientException with the invalid type
	 * message.
	 */
	protected RemoteProjectTemplate getDefaultTemplate(String type)
		throws Exceptions.ClientException, Exceptions.RemoteRestException {
		RemoteProjectTemplate template = null;

		if (StringUtils.isBlank(type)) {
			template = getProjectTemplate(client.isCloud() ?
				BASIC_SOFTWARE_PROJECT_TEMPLATE_CLOUD : BASIC_SOFTWARE_PROJECT_TEMPLATE,
				client.isCloud() ? BASIC_SOFTWARE_PROJECT_TEMPLATE_SIMPLIFIED_CLOUD :
				AGILITY_TEMPLATE, BASIC_SERVICE_DESK_PROJECT_TEMPLATE,
				TASK_MANAGEMENT_PROJECT_TEMPLATE);
		} else if ("software".equalsIgnoreCase(type)) {
			template = getProjectTemplate(client.isCloud() ?
				BASIC_SOFTWARE_PROJECT_TEMPLATE_CLOUD:
				BASIC_SOFTWARE_PROJECT_TEMPLATE, AGILITY_TEMPLATE, null, null);
		} else if ("business".equalsIgnoreCase(type)) {
			template = getProjectTemplate(client.isCloud() ?
				TASK_MANAGEMENT_PROJECT_TEMPLATE_CLOUD : TASK_MANAGEMENT_PROJECT_TEMPLATE,
				PROJECT_MANAGEMENT_PROJECT_TEMPLATE, PROCESS_MANAGEMENT_PROJECT_TEMPLATE, null);
		} else if ("service_desk".equalsIgnoreCase(type)) {
			template = getProjectTemplate(client.isCloud() ?
				BASIC_SERVICE_DESK_PROJECT_TEMPLATE_CLOUD : BASIC_SERVICE_DESK_PROJECT_TEMPLATE,
				IT_SERVICE_DESK_PROJECT_TEMPLATE, CUSTOMER_SERVICE_DESK_PROJECT_TEMPLATE, null);
		} else {
			throw new Exceptions.ClientException(RemoteProject.getInvalidTypeMessage(type));
		}

		return template;
	}

	protected String getProjectCreatedMessage(RemoteProject remoteProject) {
		return "Project '" + remoteProject.getName() + "' created with key " + remoteProject.getKey()
			+ " and id " + remoteProject.getId() + ".";
	}

	/**
	 * Posts a new project built from the given object and an optional template. With a template,
	 * the template supplies both template key and type key; without one, the project's own type is
	 * used and blank falls back to "software". The lead field is named leadAccountId on cloud and
	 * lead on server. The returned object is built from the create response, not from a fresh
	 * lookup.
	 */
	public RemoteProject createProject(RemoteProject remoteProject,
		RemoteProjectTemplate remoteTemplate) throws Exceptions.ClientException, Exceptions.RemoteRestException {
		String assigneeType = remoteProject.getAssigneeType();
		// True when no assignee type was given, which sends UNASSIGNED and allows the single retry
		// with PROJECT_LEAD below.
		boolean isDefaultAssigneeType = !StringUtils.isNotBlank(remoteProject.getAssigneeType());

		JSONObject data = new JSONObject();
		data.put("key", remoteProject.getKey());
		data.put("name", remoteProject.getName());
		data.put("description", remoteProject.getDescription());
		data.put("assigneeType", isDefaultAssigneeType ? "UNASSIGNED" : assigneeType);
		data.put(client.isCloud() ? "leadAccountId" : "lead",
			remoteProject.getLeadAsString(client.isCloud()));
		data.put("url", remoteProject.getProjectUrl());

		if (remoteTemplate != null) {
			data.put("projectTemplateKey", remoteTemplate.getItemModuleCompleteKey());
			data.put("projectTypeKey", remoteTemplate.getProjectTypeKey());
		} else {
			data.put("projectTypeKey", StringUtils.isNotBlank(remoteProject.getProjectType()) ?
				remoteProject.getProjectType() : "software");
		}

		if (remoteProject.getProjectCategory() != null) {
			data.put("categoryId", remoteProject.getProjectCategory().getId());
		}

		if (remoteProject.getIssueSecurityScheme() != null) {
			data.put("issueSecurityScheme", remoteProject.getIssueSecurityScheme().getIdString());
		}

		if (remoteProject.getPermissionScheme() != null) {
			data.put("permissionScheme", remoteProject.getPermissionScheme().getIdString());
		}

		if (remoteProject.getNotificationScheme() != null) {
			data.put("notificationScheme", remoteProject.getNotificationScheme().getIdString());
		}

		DefaultRequestHelper helper = client.getRequestHelper();

		// 2 just in case create fails on special case and want to try once more with the
		// exception change
		for (int cntr = 0; cntr < 2; cntr++) {
			try {
				helper.setRequestType(DefaultRequestHelper.RequestType.POST);
				helper.setPostData(data);
				helper.makeStandardRequest(RemoteProject.getRequestBase());
				break;
			} catch (Exceptions.RemoteInvalidRequestException e) {
				if (cntr == 1) throw e;
				if (isDefaultAssigneeType && e.getMessage().contains("Invalid default")) {
					client.getOut().println("Warning. General configuration does not allow " +
						"unassigned issues. Setting to PROJECT_LEAD instead.");
					data.put("assigneeType", "PROJECT_LEAD");
				} else if (remoteProject.getPermissionScheme() == null ||
					!e.getMessage().contains("permission schemes is not allowed")) {
					throw e;
				} else {
					client.getOut().println("Warning. " + e.getMessage() +
						" Ignore request to set permission scheme.");
					data.remove("permissionScheme");
				}
			}
		}

		remoteProject = new RemoteProject(helper.getResponseJsonLegacy());
		return remoteProject;
	}

	/**
	 * Returns formatted details for one project with scheme information. Issue count and last
	 * updated issue are added only when the user has browse permission on it, since those come
	 * from issue queries.
	 */
	public String getProject(String projectList, boolean suppressId) throws Exceptions.ClientException,
		Exceptions.RemoteRestException {
		RemoteProject remoteProject = getRemoteProject(projectList, true, true);

		if (client.getPermissionHelper().hasPermission("BROWSE_PROJECTS", remoteProject.getKey())) {
			remoteProject.setIssueCount(client.getIssueHelper().
				getIssueCount(null, remoteProject, false));
			remoteProject.setLastUpdatedIssue(client.getIssueHelper().
				getLastUpdatedIssue(remoteProject));
		}

		StringBuilder result = new StringBuilder();
		remoteProject.appendFormattedOutput(result, suppressId);
		remoteProject.setReplacementVariables(client.getReplaceMap());
		String message = "Data for project: " + projectList;
		return client.standardFinishNew(message, result);
	}

	/**
	 * Applies settings to an existing project: values copied from a base project first, then
	 * command-line parameters, which override them. Team-managed projects get only the basic PUT.
	 * Other projects get the PUT and then separate calls for workflow, issue type, field
	 * configuration, screen, priority and permission schemes, and the category when
	 * needCategorySetFromParameter is set. Errors from most of these are collected and thrown
	 * together at the end, after every step has been attempted.
	 */
	public String updateProject(String projectName, RemoteProject remoteTemplateProject,
		RemoteUser projectLead, boolean projectKeyProvided, boolean needCategorySetFromParameter)
		throws Exceptions.ClientException, Exceptions.RemoteRestException {
		// projectName is a key when projectKeyProvided is true; otherwise it may be a key, name or
		// id resolved by the wider search.
		RemoteProject remoteProject = projectKeyProvided ?
			getRemoteProjectByKey(projectName, false) :
			getRemoteProject(projectName, false);

		if (remoteTemplateProject != null) {
			remoteProject.setLead(remoteTemplateProject.getLead());
			remoteProject.setDescription(remoteTemplateProject.getDescription());
			remoteProject.setProjectUrl(remoteTemplateProject.getProjectUrl());
			remoteProject.setIssueSecurityScheme(remoteTemplateProject.getIssueSecurityScheme());
			remoteProject.setNotificationScheme(remoteTemplateProject.getNotificationScheme());
			remoteProject.setPermissionScheme(remoteTemplateProject.getPermissionScheme());
			remoteProject.setAssigneeType(remoteTemplateProject.getAssigneeType());
			remoteProject.setPriorityScheme(remoteTemplateProject.getPriorityScheme());
		}

		String name = client.getString("name");
		if (!"".equals(name)) remoteProject.setName(name);
		if (projectLead != null) remoteProject.setLead(projectLead);
		if (client.getFlag("description")) remoteProject.setDescription(client.getString("description"));
		if (client.getFlag("url")) remoteProject.setProjectUrl(client.getString("url"));

		if (client.getFlag("defaultAssignee")) {
			// Upper-cased before the check, so "project_lead" is accepted and stored as
			// PROJECT_LEAD.
			String defaultAssignee = client.getString("defaultAssignee").toUpperCase();

			if (!"PROJECT_LEAD".equals(defaultAssignee) && !"UNASSIGNED".equals(defaultAssignee)) {
				throw new Exceptions.ClientException("Invalid default assignee type specified: " +
					defaultAssignee + ". PROJECT_LEAD and UNASSIGNED are valid values.");
			}

			remoteProject.setAssigneeType(defaultAssignee);
		}

		try {
			String projectType = client.getString("type").toLowerCase();

			// The type is changed only when a non-empty value differs from the current one. A 404
			// from that call is reported as cloud no longer allowing type changes.
			if (!"".equals(projectType) && !projectType.equals(remoteProject.getProjectType())) {
				changeProjectType(remoteProject, projectType);
			}
		} catch (Exceptions.RemoteResourceNotFoundException e) {
			throw new Exceptions.ClientException("Jira Cloud no longer supports changing a project's type. " +
				"Use createProject instead.");
		}

		StringBuilder exceptions = new StringBuilder();

		if (remoteProject.isNextGen()) {
			if (client.getFlag("issueSecurityScheme") || client.getFlag("notificationScheme") ||
				client.getFlag("permissionScheme") || client.getFlag("workflowScheme") ||
				client.getFlag("issueTypeScheme") || client.getFlag("fieldConfigurationScheme") ||
				client.getFlag("issueTypeScreenScheme") || client.getFlag("priorityScheme")) {
				client.getOut().println("Warning: Scheme parameters ignored for " +
					"team-managed projects.");
			}

			updateProject(remoteProject, false);
		} else {
			if (client.getFlag("issueSecurityScheme")) {
				if (cachedUserInputSchemes != null && cachedUserInputSchemes.
					getIssueSecurityScheme() != null) {
					remoteProject.setScheme(cachedUserInputSchemes.getIssueSecurityScheme());
				} else {
					// With no cached scheme, the parameter is looked up by name and must exist.
					remoteProject.setScheme(getScheme(client.getString("issueSecurityScheme"),
						"IssueSecurityScheme", true));
				}
			}

			boolean needNotificationUpdate = client.getFlag("notificationScheme");

			if (needNotificationUpdate) {
				String notificationSchemeName = client.getString("notificationScheme");
				// A blank notification scheme clears it, and updateProject then sends -1 for the
				// notification scheme.
				if (StringUtils.isBlank(notificationSchemeName)) {
					remoteProject.setNotificationScheme(null);
				} else if (cachedUserInputSchemes != null && cachedUserInputSchemes.
					getNotificationScheme() != null) {
					remoteProject.setScheme(cachedUserInputSchemes.getNotificationScheme());
				} else {
					remoteProject.setScheme(getScheme(client.getString("notificationScheme"),
						"NotificationScheme", true));
				}
			}

			// The basic PUT carries name, lead, description, URL, assignee type and the issue
			// security, notification and permission schemes. It runs before the page-based scheme
			// changes, and its failures are not collected but propagate.
			updateProject(remoteProject, needNotificationUpdate);

			String workflowSchemeId = "";
			RemoteIssueTypeScheme issueTypeScheme = null;
			String fieldConfigurationSchemeId = "";
			String issueTypeScreenSchemeId = "";

			if (client.getFlag("workflowScheme")) {
				if (cachedUserInputSchemes != null &&
					cachedUserInputSchemes.getWorkflowSchemeId() != null) {
					workflowSchemeId = cachedUserInputSchemes.getWorkflowSchemeId();
				} else {
					// An empty or "@default" value gives an empty id here, which is then posted as
					// the scheme id.
					workflowSchemeId = getWorkflowSchemeId(client.getString("workflowScheme"));
				}

				try {
					setWorkflowScheme(remoteProject, workflowSchemeId);
				} catch (Exceptions.RemoteInternalServerErrorException e) {
					String message = "\nThere was an error setting the workflow scheme";
					message += client.isCloud() ? " with likely cause being workflow " +
						"schemes are not compatible." : ": " + e.toString();
					exceptions.append(message);
				} catch (Exception e) {
					exceptions.append("\nThere was an error setting the workflow scheme: " +
						CliUtils.exceptionMessage(e));
				}
			}

			if (client.getFlag("issueTypeScheme")) {
				if (cachedUserInputSchemes != null && cachedUserInputSchemes.getIssueTypeScheme()
					!= null) {
					issueTypeScheme = cachedUserInputSchemes.getIssueTypeScheme();
				} else {
					issueTypeScheme = client.getIssueTypeSchemeHelper().getIssueTypeScheme(client.
						getString("issueTypeScheme"), false, true);
				}

				try {
					client.getIssueTypeSchemeHelper().associateProject(issueTypeScheme, remoteProject);
				} catch (Exception e) {
					exceptions.append("\nThere was an error setting the issue type scheme: " +
						CliUtils.exceptionMessage(e));
				}
			}

			if (client.getFlag("fieldConfigurationScheme")) {
				if (cachedUserInputSchemes != null && cachedUserInputSchemes.
					getFieldConfigurationSchemeId() != null) {
					fieldConfigurationSchemeId = cachedUserInputSchemes.
						getFieldConfigurationSchemeId();
				} else {
					fieldConfigurationSchemeId = getFieldConfigurationSchemeId(
						client.getString("fieldConfigurationScheme"));
				}

				try {
					client.doWebSudoLogin();
					setFieldConfigurationScheme(remoteProject,
						fieldConfigurationSchemeId);
				} catch (Exception e) {
					exceptions.append("\nThere was an error setting the field configuration scheme: "
						+ CliUtils.exceptionMessage(e));
				}
			}

			if (client.getFlag("issueTypeScreenScheme")) {
				if (cachedUserInputSchemes != null && cachedUserInputSchemes.
					getIssueTypeScreenSchemeId() != null) {
					issueTypeScreenSchemeId = cachedUserInputSchemes.getIssueTypeScreenSchemeId();
				} else {
					issueTypeScreenSchemeId = getIssueTypeScreenSchemeId(
						client.getString("issueTypeScreenScheme"));
				}

				try {
					client.doWebSudoLogin();
					setIssueTypeScreenScheme(remoteProject, issueTypeScreenSchemeId);
				} catch (Exception e) {
					exceptions.append("\nThere was an error setting the issue type screen scheme: "
						+ CliUtils.exceptionMessage(e));
				}
			}

			// Priority schemes are handled only when the client reports priority schemes as
			// included, matching addSchemeInfoInternal.
			if (client.getFlag("priorityScheme") && client.includePriorityScheme()) {
				RemotePriorityScheme priorityScheme = null;

				if (cachedUserInputSchemes != null && cachedUserInputSchemes.getPriorityScheme()
					!= null) {
					priorityScheme = cachedUserInputSchemes.getPriorityScheme();
				} else {
					priorityScheme = client.getPrioritySchemeHelper().findPriorityScheme(client.
						getString("priorityScheme"), true);
				}

				try {

					client.getPrioritySchemeHelper().associatePriorityScheme(priorityScheme,
						remoteProject, StringUtils.isNotBlank(client.getString("priorityScheme")));
				} catch (Exception e) {
					exceptions.append("\nThere was an error setting the priority scheme: " +
						CliUtils.exceptionMessage(e));
				}
			}

			if (client.getFlag("permissionScheme")) {
				String schemeName = client.getString("permissionScheme");

				// Changes the permission scheme only when none is set and a name is given, or when
				// the current scheme matches the parameter by neither name nor id. Unlike the
				// steps above, a failure here is not collected and propagates.
				if ((remoteProject.getPermissionScheme() == null &&
					StringUtils.isNotBlank(schemeName)) ||
					remoteProject.getPermissionScheme() != null &&
					!remoteProject.getPermissionScheme().getName().equals(schemeName) &&
					!remoteProject.getPermissionScheme().getIdString().equals(schemeName)) {
					RemotePermissionScheme permissionScheme;

					if (cachedUserInputSchemes != null && cachedUserInputSchemes.
						getPermissionScheme() != null) {
						permissionScheme = cachedUserInputSchemes.getPermissionScheme();
					} else {
						permissionScheme = client.getPermissionSchemeHelper().
							findPermissionScheme(schemeName, true);
					}

					client.getPermissionSchemeHelper().setPermissionSchemeForProject(permissionScheme,
						remoteProject);
				}
			}
		}

		// Category is set here only when the caller asks for it, as createProject does for shared
		// projects, since other creates send the category in the create request.
		if (needCategorySetFromParameter && client.getFlag("category")) {
			try {
				String category = client.getString("category");

				// A non-blank category, or any category when the 7.2 release check passes, goes
				// through the REST details update. A blank category otherwise uses the web session
				// call with id -1.
				if (StringUtils.isNotBlank(category) || client.validateJiraRelease("7.2", false, null)) {
					Long categoryId = client.getProjectCategoryHelper().getCategoryId(
						client.getString("category"));

					updateProjectDetails(remoteProject.getKey(), categoryId);
				} else {
					client.doWebSudoLogin();
					client.getProjectCategoryHelper().setProjectCategory(remoteProject.getIdString(),
						-1L);
				}
			} catch (Exception e) {
				exceptions.append("\nThere was an error setting the project category: " +
					CliUtils.exceptionMessage(e));
			}
		}

		String message = "Project " + remoteProject.getKey() + " updated.";

		if (exceptions.length() > 0) {
			throw new Exceptions.ClientException(message + " However, errors occurred setting one or more " +
				"other attributes. " + exceptions.toString());
		}

		return message;
	}

	/**
	 * Validates the type, throwing on an invalid one because of the true argument, then PUTs to
	 * the project's type path with the type in lower case.
	 */
	protected void changeProjectType(RemoteProject remoteProject, String projectType)
		throws Exceptions.ClientException, Exceptions.RemoteRestException {
		RemoteProject.isValidProjectType(projectType, true);
		DefaultRequestHelper helper = client.getRequestHelper();
		helper.setRequestType(DefaultRequestHelper.RequestType.PUT);
		helper.makeStandardRequest(RemoteProject.getRequest(remoteProject.getKey()) + "/type/" +
			projectType.toLowerCase());
	}

	/**
	 * Creates a new project modeled on an existing one, then copies versions, components, role
	 * actors, properties and issues as the copy parameters request. Parameters left null are taken
	 * from the base project, and the base project is passed as both the template project and the
	 * shared project. Each step prints its own result. Any recorded error makes the method throw
	 * at the end instead of returning the success message.
	 */
	public String cloneProject(String projectName, String destProjectName, String projectTitle,
		String projectLeadName, ProjectSchemes projectSchemes, String defaultAssignee,
		String description, String url, RemoteProjectCategory remoteCategory, String template,
		String type, CopyParameters copyParameters) throws Exceptions.ClientException, Exceptions.RemoteRestException {
		RemoteProject remoteBaseProject = getRemoteProjectWithSchemes(projectName);

		String message = createProject(destProjectName, remoteBaseProject, projectTitle, projectLeadName != null ?
		client.getUserHelper().getUserRespectingLookup(projectLeadName, false) :
			remoteBaseProject.getLead(), projectSchemes, defaultAssignee != null ? defaultAssignee :
			remoteBaseProject.getAssigneeType(), description != null ? description : remoteBaseProject.
			getDescription(), url != null ? url : remoteBaseProject.getUrl(), remoteCategory != null ?
			remoteCategory : remoteBaseProject.getProjectCategory(),
			template, remoteBaseProject.getProjectType(), remoteBaseProject, copyParameters.doContinue());

		// hadError can be true from project creation only when doContinue is set, and with
		// doContinue the later steps run anyway. So the guards below stop steps only after a
		// property or issue failure when doContinue is off.
		boolean hadError = copyParameters.doContinue() && message.contains("errors occurred");
		client.getOut().println(message);
		destProjectName = destProjectName.toUpperCase();

		if (copyParameters.copyVersions() && (copyParameters.doContinue() || !hadError)) {
			client.getOut().println(client.getVersionHelper().copyVersions(remoteBaseProject,
				destProjectName, copyParameters.replace()));
		}

		if (copyParameters.copyComponents()  && (copyParameters.doContinue() || !hadError)) {
			client.getOut().println(client.getComponentHelper().copyComponents(remoteBaseProject,
				destProjectName, "", copyParameters.replace(), false));
		}

		if (copyParameters.copyRoleActors()  && (copyParameters.doContinue() || !hadError)) {
			client.getOut().println(client.getProjectRoleHelper().copyProjectRoleActors(remoteBaseProject.
				getKey(), destProjectName));
		}

		if (copyParameters.copyProperties()  && (copyParameters.doContinue() || !hadError)) {
			// Only the key is needed to address the destination for the property copy.
			RemoteProject destRemoteProject = new RemoteProject(destProjectName);

			TrackingCounts tracking = client.getEntityPropertyHelper().copyEntityProperties
				(remoteBaseProject, destRemoteProject, true);
			message = tracking.getGoodCount() + " project properties copied.";

			try {
				// Failures are turned into an exception and caught just below, so the message is
				// printed and the error recorded without stopping the method.
				if (tracking.getBadCount() > 0 ) {
					String failedMessage = tracking.getBadCount() + " project properties failed to be " +
						"copied. ";

					throw new Exceptions.ClientException(failedMessage + message);
				} else if (!copyParameters.quiet() && tracking.getGoodCount() > 0) {
					client.getOut().println(message);
				}
			} catch (Exceptions.ClientException e) {
				message = e.getMessage();
				client.getOut().println(message);
				hadError = true;
			}
		}

		if (copyParameters.cloneIssues() && (copyParameters.doContinue() || !hadError)) {
			// Clones top-level issues only; sub-tasks are excluded here. Extra JQL is combined as
			// "(project = 'ABC' and type not in subTaskIssueTypes()) and (status = Open) order by
			// key" when the extra JQL is "status = Open".
			String jql = "project = '" + remoteBaseProject.getKey() +
				"' and type not in subTaskIssueTypes()";

			String additionalJql = client.getString("jql");
			if (!additionalJql.equals("")) jql = "(" + jql + ") and (" + additionalJql + ")";
			jql += " order by key";

			try {
				message = client.getCloneIssueHelper().cloneIssues(destProjectName, jql,
					copyParameters, copyParameters.doContinue()).getMessage();
			} catch (Exceptions.RemoteRestException|Exceptions.ClientException e) {
				message = e.getMessage();
				hadError = true;
			}

			client.getOut().println(message);
		}

		if (hadError) {
			throw new Exceptions.ClientException("Errors occurred cloning project. See messages above for " +
				"details.");
		}

		return "Successfully completed clone of project " + remoteBaseProject.getKey() +
			" to project " + destProjectName + ".";
	}

	/**
	 * Creates a project that shares configuration with an existing one. Cloud posts the key, name,
	 * lead user key and existing project id to the simplified shared endpoint. Server posts to the
	 * create-shared path with the project id in the URL and the lead's user id. No retry is made,
	 * and the result is reloaded by key.
	 */
	protected RemoteProject createSharedProject(RemoteProject remoteProject, String projectKey,
		String projectName, RemoteUser lead) throws Exceptions.ClientException, Exceptions.RemoteRestException {
		JSONObject inputData = new JSONObject();
		inputData.put("key", projectKey);
		inputData.put("name", projectName);
		inputData.put("lead", client.isCloud() ? lead.getUserKey() : lead.getUserId());

		if (client.isCloud()) inputData.put("existingProjectId", remoteProject.getId());
		String request = client.isCloud() ? "/rest/simplified/latest/project/shared" :
			"/rest/project-templates/1.0/createshared/" + remoteProject.getIdString();
		DefaultRequestHelper helper = client.getPseudoRequestHelper();
		helper.setRequestType(DefaultRequestHelper.RequestType.POST);
		helper.setContentType(DefaultRequestHelper.RequestContentType.JSON);
		helper.setPostData(inputData);
		helper.setNoRetry();
		helper.makeRequest(request);
		return getRemoteProject(projectKey);
	}

	/**
	 * Deletes a project, or moves it to the trash on cloud when the trash option is set. The
	 * lookup may return a trashed project and does not throw when none is found, so each refusal
	 * case can be reported here. An archived project always throws, even with doContinue.
	 * Not-found errors from the delete itself are ignored only with doContinue.
	 */
	public String deleteProject(String projectList, boolean doContinue) throws Exceptions.ClientException,
		Exceptions.RemoteRestException {
		boolean doTrash = client.hasOption("trash");

		if (doTrash && !client.isCloud()) {
			throw new Exceptions.ParameterClientException(client.getText(I18n.error_projects_deleteNotAvailable));
		}

		RemoteProject remoteProject = getRemoteProject(projectList, false, true, false);
		String message;

		if (remoteProject == null) {
			message = client.getText(I18n.error_projects_notFound, CliUtils.quoteString(projectList));
			if (!doContinue) throw new Exceptions.ClientException(message);
			message += client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
		} else if (remoteProject.isArchived()) {
			message = client.getText(I18n.error_projects_archivedNotDeleted, remoteProject.getKey());
			throw new Exceptions.ClientException(message);
		} else if (doTrash && remoteProject.isDeleted()) {
			message = client.getText(I18n.error_projects_alreadyTrashed, remoteProject.getKey());
			if (!doContinue) throw new Exceptions.ClientException(message);
			message += client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
		} else {
			try {
				deleteProject(remoteProject, doTrash);
				message = client.getText(doTrash ? I18n.completion_projects_trash :
					I18n.completion_projects_delete, remoteProject.getKey());
			} catch (Exceptions.NotDefinedException | Exceptions.RemoteResourceNotFoundException e) {
				if (!doContinue) throw e;
				message = e.getMessage() + client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
			}
		}

		return message;
	}

	/**
	 * enableUndo decides between trash (true) and permanent delete (false).
	 */
	protected void deleteProject(RemoteProject remoteProject, boolean doTrash)
		throws Exceptions.ClientException, Exceptions.RemoteRestException {
		Map<String, String> parameters = new HashMap<>();
		parameters.put("enableUndo", doTrash ? "true" : "false");
		DefaultRequestHelper helper = client.getRequestHelper();
		helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
		helper.setParameters(parameters);
		String request = RemoteProject.getRequest(remoteProject.getKey());
		helper.makeStandardRequest(request);
	}

	/**
	 * Builds a CSV of projects. includeCounts above 1 adds issue counts using the given JQL, and
	 * above 2 also adds last updated issue and scheme details, each costing extra requests per
	 * project. The header is left out when appending to an existing file.
	 */
	public String getProjectList(RemoteUser assignedLead, String assignedCategory, String jql,
		int maximum, Pattern pattern, int includeCounts) throws Exceptions.ClientException,
		Exceptions.RemoteRestException {
		boolean includeArchived = client.hasOption("includeArchived");
		boolean includeTrashed = client.hasOption("includeDeleted");

		if (includeTrashed && !client.isCloud()) {
			throw new Exceptions.ParameterClientException(client.getText(I18n.error_projects_deleteNotAvailable));
		}

		List<RemoteProject> projectList = getRemoteProjectList(assignedLead, assignedCategory,
			maximum, pattern, true, includeArchived, includeTrashed);

		StringBuilder result = new StringBuilder();

		if (!client.isExistingFileWithAppend()) {
			result.append(RemoteProject.getCsvHeader(includeCounts, client.includePriorityScheme()));
			result.append('\n');
		}

		for (RemoteProject remoteProject : projectList) {
			if (includeCounts > 1) {
				remoteProject.setIssueCount(client.getIssueHelper().
					getIssueCount(jql, remoteProject, false));

				if (includeCounts > 2) {
					remoteProject.setLastUpdatedIssue(client.getIssueHelper().
						getLastUpdatedIssue(remoteProject));

					addSchemeInfo(remoteProject);
				}
			}

			remoteProject.appendCsv(result, includeCounts, client.includePriorityScheme());
			result.append('\n');
		}

		String message = projectList.size() + " projects in list";
		return client.standardFinishNew(message, projectList.size() > 0, result);
	}

	/**
	 * Loads every project, archived included and trashed excluded, with no filters.
	 */
	public List<RemoteProject> getRemoteProjectList(boolean includeSchemes)
		throws Exceptions.ClientException, Exceptions.RemoteRestException {
		return getRemoteProjectList(null, null, Integer.MAX_VALUE, null,
			includeSchemes, true, false);
	}

	/**
	 * A maximum of zero or less returns an empty list without any request. The result is sorted
	 * with the project comparator whichever source was used.
	 */
	public List<RemoteProject> getRemoteProjectList(RemoteUser assignedLead, String assignedCategory,
		int maximum, Pattern pattern, boolean includeSchemes, boolean includeArchived,
		boolean includeTrashed) throws Exceptions.ClientException, Exceptions.RemoteRestException {
		List<RemoteProject> remoteProjectList = new ArrayList<>();

		if (maximum > 0) {
			if (client.isCloud()) {
				remoteProjectList = getRemoteProjectListByCloud(assignedLead, assignedCategory,
					maximum, pattern, includeSchemes, true, includeArchived, includeTrashed);
			} else {
				remoteProjectList = getProjectListByServer(assignedLead, assignedCategory,
					maximum, pattern, includeSchemes, includeArchived);
			}
		}

		Collections.sort(remoteProjectList, RemoteProject.comparator);
		return remoteProjectList;
	}

	public List<RemoteProject> getProjectListByServer(RemoteUser assignedLead,
		String assignedCategory, int maximum, Pattern pattern, boolean includeSchemes,
		boolean includeArchived) throws Exceptions.ClientException, Exceptions.RemoteRestException {
		List<RemoteProject> remoteProjectList = new ArrayList<>();
		Map<String, String> params = new HashMap<>();

		// Lead, description and URL are expanded when the lead filter needs lead data or schemes
		// are wanted.
		if (assignedLead != null || includeSchemes) {
			params.put("expand", "description,lead,url");
		}

		if (includeArchived) params.put("includeArchived", "true");

		DefaultRequestHelper helper = client.getRequestHelper();
		helper.setParameters(params);
		helper.makeStandardRequest(RemoteProject.getRequestBase());
		JSONArray projectArray = JsonUtils.getJsonArray(helper.getResponseData());
		remoteProjectList = getProjectListByJsonArray(remoteProjectList, projectArray, assignedLead,
			assignedCategory, maximum, pattern);

		return remoteProjectList;
	}

	/**
	 * Appends matching projects to the given list and returns it. A project is skipped when a
	 * pattern is given and matches neither its whole key nor its whole name, when its lead's user
	 * key differs from the requested lead, when its category name differs exactly, or when its id
	 * was already added in this call. Adding stops once the list reaches maximum.
	 */
	public List<RemoteProject> getProjectListByJsonArray(List<RemoteProject> remoteProjectList,
		JSONArray projectArray, RemoteUser assignedLead, String assignedCategory, int maximum,
		Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
		Set<Long> idList = new HashSet<>();

		for (Object object : projectArray) {
			if (!(object instanceof JSONObject)) continue;

			RemoteProject remoteProject = new RemoteProject((JSONObject) object);

			if ((pattern != null && !pattern.matcher(remoteProject.getKey()).matches() &&
				!pattern.matcher(remoteProject.getName()).matches()) ||
				(assignedLead != null && !remoteProject.getLead().getUserKey()
					.equals(assignedLead.getUserKey())) ||
				(assignedCategory != null && !assignedCategory
					.equals(remoteProject.getProjectCategoryName())) ||
				idList.contains(remoteProject.getId())) {
				continue;
			}

			remoteProjectList.add(remoteProject);
			idList.add(remoteProject.getId());
			if (remoteProjectList.size() >= maximum) break;
		}

		return remoteProjectList;
	}

	/**
	 * Pages through the cloud project search 50 at a time, startAt 0, 50, 100 and so on. It stops
	 * when the server reports the last page or enough projects pass the filters. Status values
	 * chosen from the live, archived and deleted flags go into the query string; with none chosen
	 * no status is sent.
	 */
	public List<RemoteProject> getRemoteProjectListByCloud(RemoteUser assignedLead,
		String assignedCategory, int maximum, Pattern pattern, boolean includeSchemes,
		boolean includeActive, boolean includeArchived, boolean includeTrashed)
			throws Exceptions.ClientException, Exceptions.RemoteRestException {
		List<RemoteProject> remoteProjectList = new ArrayList<>();
		int maxResults = 50;
		Map<String, String> params = new HashMap<>();
		params.put("maxResults", Integer.toString(maxResults));
		List<String> statusList = new ArrayList<>();
		if (includeActive) statusList.add("live");
		if (includeArchived) statusList.add("archived");
		if (includeTrashed) statusList.add("deleted");
		String statusListString = CliUtils.generateAmpersandStringFromCollection(statusList, "status");

		if (assignedLead != null || includeSchemes) {
			params.put("expand", "description,lead,url");
		}

		boolean finished = false;
		int startCnt = 0;
		DefaultRequestHelper helper = client.getRequestHelper();

		while (!finished) {
			params.put("startAt", Integer.toString(startCnt));
			helper.setParameters(params);
			String request = RemoteProject.getRequestBase() + "/search";
			if (StringUtils.isNotEmpty(statusListString)) request += "?" + statusListString;
			helper.makeStandardRequest(request);

			JSONObject result = client.getJsonWithVerboseLogging(helper.getResponseData());
			finished = JsonUtils.getBoolean(result, "isLast");
			String valuesJson = JsonUtils.getString(result, "values");
			JSONArray projectArray = JsonUtils.getJsonArray(valuesJson);
			remoteProjectList = getProjectListByJsonArray(remoteProjectList, projectArray,
				assignedLead, assignedCategory, maximum, pattern);

			if (remoteProjectList.size() >= maximum) break;
			startCnt += maxResults;
		}

		return remoteProjectList;
	}

	/**
	 * Runs the configured action for each matching project through RunTrackingHelper, without
	 * loading scheme details.
	 */
	public String runFromProjectList(RemoteUser assignedLead, String assignedCategory,
		int maximum, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
		boolean includeArchived = client.hasOption("includeArchived");
		boolean includeTrashed = client.hasOption("includeDeleted");

		if (includeTrashed && !client.isCloud()) {
			throw new Exceptions.ParameterClientException(client.getText(I18n.error_projects_deleteNotAvailable));
		}

		List<RemoteProject> projectList = getRemoteProjectList(assignedLead, assignedCategory,
			maximum, pattern, false, includeArchived, includeTrashed);

		return new RunTrackingHelper(client, true).run(projectList);
	}

	public String getWorkflowSchemeId(String schemeListName) throws Exceptions.ClientException,
		Exceptions.RemoteRestException {
		String schemeId = "";

		if (!"".equals(schemeListName) && !"@default".equalsIgnoreCase(schemeListName)) {
			DefaultRequestHelper helper = client.getPseudoRequestHelper();
			helper.setContentType(DefaultRequestHelper.RequestContentType.XML);
			helper.makeRequest("/secure/admin/ViewWorkflowSchemes.jspa");
			String regexPattern = "<strong>([^<]*)</strong>.*schemeId=(\\d+)\"";
			String result = helper.getResponseData();

			// First looks for the name shown in bold and keeps text from there to the end of that
			// row. Otherwise it looks for the marker built from the value and keeps text from the
			// row start before it up to the marker.
			int startPos = result.indexOf("<strong>" + schemeListName + "</strong>");
			int endPos = 0;

			if (startPos < 0) {
				endPos = result.indexOf("cp_" + schemeListName + "\"");

				if (endPos >= 0) {
					result = result.substring(0, endPos);
					startPos = result.lastIndexOf("<tr>");
					result = startPos >= 0 ? result.substring(startPos) : "";
				} else {
					result = "";
				}
			} else {
				result = result.substring(startPos);
				endPos = result.indexOf("</tr>");
				result =  endPos >= 0 ? result.substring(0, endPos) : "";
			}

			// DOTALL with the greedy gap lets the match span lines, so within the kept row the
			// last schemeId link after the bold name is taken.
			Pattern pattern = Pattern.compile(regexPattern, Pattern.CASE_INSENSITIVE |
				Pattern.DOTALL);

			Matcher matcher = pattern.matcher(result);
			boolean schemeFound = false;

			while (matcher.find() && !schemeFound) {
				schemeId = matcher.group(2);
				String schemeName = matcher.group(1).trim();
				schemeFound = schemeId.equals(schemeListName) ||
					schemeName.equalsIgnoreCase(schemeListName);

				if (client.getVerbose()) {
					client.getOut().println("workflow scheme found: " + schemeFound + ", with id" +
						": " + schemeId + ", name: " + schemeName);
				}
			}

			if (!schemeFound) {
				throw new Exceptions.ClientException("Workflow scheme " + CliUtils.quoteString(schemeListName) +
					" not found.");
			}
		}

		return schemeId;
	}

	public String getFieldConfigurationSchemeId(String schemeListName) throws Exceptions.ClientException,
		Exceptions.RemoteRestException {
		String schemeId = "";

		if (!"".equals(schemeListName) && !"@default".equalsIgnoreCase(schemeListName)) {
			DefaultRequestHelper helper = client.getPseudoRequestHelper();
			helper.setContentType(DefaultRequestHelper.RequestContentType.XML);
			helper.makeRequest("/secure/admin/ViewFieldLayoutSchemes.jspa");
			String result = helper.getResponseData();
			boolean schemeFound = false;
			String firstFieldName =  "ConfigureFieldLayoutScheme!default.jspa";
			String regexPattern =  firstFieldName + "\\S*id=(\\d+).*>(.*)<.*</a>";
			Pattern pattern = Pattern.compile(regexPattern, Pattern.CASE_INSENSITIVE |
				Pattern.DOTALL);

			int endPos = result.indexOf(firstFieldName);
			int startPos = endPos;

			while (!schemeFound && endPos >= 0) {
				String chunk = result.substring(startPos);
				endPos = chunk.indexOf("</td>");
				if (endPos <= 0) break;
				chunk = chunk.substring(0, endPos);

				if (client.getDebug()) {
					client.getOut().println("startIndex: " + startPos + ", endIndex: " + endPos +
						", chunk: " + chunk);
				}

				Matcher matcher = pattern.matcher(chunk);

				if (matcher.find()) {
					schemeId = matcher.group(1);
					String schemeName = StringEscapeUtils.unescapeHtml4(matcher.group(2)).trim();
					schemeFound = schemeId.equals(schemeListName) ||
						schemeName.equalsIgnoreCase(schemeListName);

					if (client.getVerbose()) {
						client.getOut().println("field configuration scheme found: " +
							schemeFound + ", with id: " + schemeId + ", name: " + schemeName);
					}
				}

				// Moves past the cell just read and then to the next configure link. When no link
				// remains, endPos becomes -1 and the loop ends.
				startPos += endPos;
				endPos = result.substring(startPos).indexOf(firstFieldName);
				if (endPos > 0) startPos += endPos;
			}

			if (!schemeFound) {
				throw new Exceptions.ClientException(client.getText(I18n.error_fieldConfigSchemes_notFound,
					CliUtils.quoteString(schemeListName)));
			}
		}

		return schemeId;
	}

	@SuppressWarnings("unused")

	public String getIssueTypeScreenSchemeId(String schemeListName)
		throws Exceptions.ClientException, Exceptions.RemoteRestException {
		// "1" is returned for an empty or "@default" value.
		String schemeId = "1";

		if (!"".equals(schemeListName) && !"@default".equalsIgnoreCase(schemeListName)) {
			List<RemoteIssueTypeScreenScheme> schemeList = client.
				getIssueTypeScreenSchemeHelper().getIssueTypeScreenSchemeList(false, false,
				false, 1, Pattern.compile(schemeListName, Pattern.LITERAL));

			// A literal name match wins. Otherwise a value that parses as a positive number is
			// used as the id directly without checking that it exists, and anything else throws.
			if (schemeList.size() >= 1) {
				schemeId = schemeList.get(0).getIdString();
			} else if (CliUtils.getLong(schemeListName, 0L) <= 0L) {
				throw new Exceptions.ClientException(client.getText(I18n.error_issueTypeScrnSchms_notFound,
					CliUtils.quoteString(schemeListName)));
			} else {
				schemeId = schemeListName;
			}
		}

		return schemeId;
	}

	/**
	 * Scans the issue type screen schemes table in the given page HTML, row by row, for a scheme
	 * whose id or name matches. It returns the id, or null when the table or the scheme is not
	 * found.
	 */
	public String getIssueTypeScreenSchemeId(String name, String schemesData)
		throws Exceptions.ClientException, Exceptions.RemoteRestException {
		String schemeId = null;
		boolean schemeFound = false;
		String regexPattern="(?s)<table id=\"issue-type-screen-schemes-table\"(.*)</table>";
		Pattern bodyPattern = Pattern.compile(regexPattern, Pattern.CASE_INSENSITIVE |
			Pattern.DOTALL);

		Matcher bodyMatcher = bodyPattern.matcher(schemesData);

		if (bodyMatcher.find()) {
			String tableBody = bodyMatcher.group(1);

			if (client.getVerbose()) {
				client.getOut().println("table size: " + tableBody.length());
				int tableIndex = schemesData.indexOf("<table id=\"issue-type-screen-schemes-table\"");
				client.getOut().println("find table: " + tableIndex);
				if (client.getDebug())
					client.getOut().println("tableBody: \n" + tableBody);

			}
			List<String> regexPatternList = new ArrayList<>();

			regexPatternList.add("(?s)href=\"ConFigureIssueTypeScreenScheme\\.jspa\\" +
				"?id=(\\d+)\".*data-scheme-field=\"name\">([^<]*)<");

			for (String regex : regexPatternList) {
				int startIndex = 0;
				int endIndex = tableBody.indexOf("</tr", startIndex);

				while (!schemeFound && endIndex > 0) {
					if (client.getVerbose()) {
						client.getOut().println("startIndex: " + startIndex + ", endIndex: " +
							endIndex + ", regex: " + regex);
					}

					Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
					Matcher matcher = pattern.matcher(tableBody.substring(startIndex, endIndex));

					while (matcher.find() && !schemeFound) {
						// The one listed pattern spells the link as "ConFigure", so this
						// case-sensitive contains check is false, and group 1 is taken as the id
						// and group 2 as the name.
						schemeId = matcher.group(regex.contains("Configure") ? 2 : 1);

						String schemeName = matcher.group(regex.contains("Configure") ? 1 : 2).trim();
						schemeFound = schemeId.equals(name) || schemeName.equalsIgnoreCase(name);

						if (client.getVerbose()) {
							client.getOut().println("issue type screen scheme found: " + schemeFound +
								", with id: " + schemeId + ", name: " + schemeName);
						}
					}

					startIndex = endIndex + 1;
					endIndex = tableBody.indexOf("</tr", startIndex);
				}

				if (schemeFound) return schemeId;
				schemeId = null;
			}
		} else {
			if (client.getVerbose())
				client.getOut().println("Issue type screen scheme table body not found.");

		}

		return schemeId;
	}

	/**
	 * Associates a workflow scheme through the admin form post. An AUI error message in the
	 * returned page is raised as a RemoteRestException, since the page can report failure without
	 * an error status.
	 */
	public void setWorkflowScheme(RemoteProject remoteProject, String schemeId)
		throws Exceptions.ClientException, Exceptions.RemoteRestException {
		Map<String, String> params = new HashMap<>();
		params.put("projectId", remoteProject.getIdString());
		params.put("schemeId", schemeId);
		params.put("Associate", "Associate");

		DefaultRequestHelper helper = client.getPseudoRequestHelper();
		helper.setContentType(DefaultRequestHelper.RequestContentType.XML);
		helper.setParameters(params);
		helper.setRequestType(DefaultRequestHelper.RequestType.POST);
		helper.makeRequest("/secure/project/SelectProjectWorkflowSchemeStep2.jspa");
		String messageText = CliUtils.getAuiErrorMessage(helper.getResponseData());
		if (messageText != null)  throw new Exceptions.RemoteRestException(messageText);
	}

	/**
	 * Same form post pattern as setWorkflowScheme, but form encoded and retried once if the web
	 * session was lost.
	 */
	public void setFieldConfigurationScheme(RemoteProject remoteProject, String schemeId)
		throws Exceptions.ClientException, Exceptions.RemoteRestException {
		Map<String, String> params = new HashMap<>();
		params.put("projectId", remoteProject.getIdString());
		params.put("schemeId", schemeId);
		params.put("Associate", "Associate");

		DefaultRequestHelper helper = client.getPseudoRequestHelper();
		helper.setContentType(DefaultRequestHelper.RequestContentType.FORM_URL_ENCODED);
		helper.setParameters(params);
		helper.setRequestType(DefaultRequestHelper.RequestType.POST);
		makeRequestWithWebSudoRetry(helper, "/secure/admin/SelectFieldLayoutScheme.jspa");
		String messageText = CliUtils.getAuiErrorMessage(helper.getResponseData());
		if (messageText != null)  throw new Exceptions.RemoteRestException(messageText);
	}

	public void setIssueTypeScreenScheme(RemoteProject remoteProject, String schemeId)
		throws Exceptions.ClientException, Exceptions.RemoteRestException {
		Map<String, String> params = new HashMap<>();
		params.put("schemeId", schemeId);
		params.put("projectId", remoteProject.getIdString());
		params.put("Associate", "Associate");

		DefaultRequestHelper helper = client.getPseudoRequestHelper();
		helper.setContentType(DefaultRequestHelper.RequestContentType.FORM_URL_ENCODED);
		helper.setParameters(params);
		helper.setRequestType(DefaultRequestHelper.RequestType.POST);
		makeRequestWithWebSudoRetry(helper, "/secure/project/SelectIssueTypeScreenScheme.jspa");
		String messageText = CliUtils.getAuiErrorMessage(helper.getResponseData());
		if (messageText != null)  throw new Exceptions.RemoteRestException(messageText);
	}

	/**
	 * Makes the request once. If a web session was established but the response contains the web
	 * session request text, the session was dropped, so authentication is reset, the session
	 * re-opened, and the request made a second and last time.
	 */
	protected void makeRequestWithWebSudoRetry(DefaultRequestHelper helper, String request)
		throws Exceptions.ClientException, Exceptions.RemoteRestException {
		helper.makeRequest(request);

		if (client.getAuthenticationHelper().isWebSudoDone() &&
			helper.getResponseData().contains(client.getAuthenticationHelper().getWebSudoRequest())) {
			if (client.getVerbose()) {
				client.getOut().println("\nRetry on lost websudo authority by retrying " +
					"authentication.");
			}

			client.setAuthenticationHelper(null);
			client.doWebSudoLogin();
			helper.makeRequest(request);
		}
	}

	/**
	 * Looks a scheme of the given type up by name in the full scheme list. A blank name gives null
	 * without a request, which throws when schemeMustBeFound is true.
	 */
	public RemoteScheme getScheme(String name, String type, boolean schemeMustBeFound)
		throws Exceptions.ClientException, Exceptions.RemoteRestException {
		RemoteScheme scheme = null;

		if (StringUtils.isNotBlank(name)) {
			scheme = RemoteScheme.lookupScheme(getSchemeList(type), name);
		}

		if (schemeMustBeFound && scheme == null) {
			throw new Exceptions.ClientException(type + " scheme '" + name + "' not found");
		}

		return scheme;
	}

	public String getProjectKey(String projectName) throws Exceptions.ClientException,
		Exceptions.RemoteRestException {
		return getRemoteProject(projectName).getKey();
	}

	public RemoteProject getRemoteProject(String projectName)
		throws Exceptions.ClientException, Exceptions.RemoteRestException {
		return getRemoteProject(projectName, false);
	}

	public RemoteProject getRemoteProjectWithSchemes(String projectName)
		throws Exceptions.ClientException, Exceptions.RemoteRestException {
		return getRemoteProject(projectName, true);
	}

	/**
	 * Uses the cached project when key, id or name matches; otherwise fetches by key and lets
	 * errors propagate. The result always replaces the cache.
	 */
	public RemoteProject getRemoteProjectByKey(String projectKey, boolean includeSchemeInfo)
		throws Exceptions.ClientException, Exceptions.RemoteRestException {
		RemoteProject remoteProject = isProjectInCache(projectKey) ? cachedRemoteProject :
			getProjectInternal(projectKey);

		if (includeSchemeInfo) addSchemeInfo(remoteProject);
		cachedRemoteProject = remoteProject;
		return remoteProject;
	}

	/**
	 * Uses the project picker search, then keeps only projects whose key or name equals the query
	 * literally as a whole, and returns the first or null.
	 */
	public RemoteProject getRemoteProjectPicker(String projectName)
		throws Exceptions.RemoteRestException, Exceptions.ClientException {
		List<RemoteProject> remoteProjectList = new ArrayList<>();
		DefaultRequestHelper helper = client.getRequestHelper();
		Map<String, String> params = new HashMap<>();
		params.put("query", projectName);
		helper.setParameters(params);
		helper.makeStandardRequest("/projects/picker");

		JSONArray projectArray = JsonUtils.getJsonArray(helper.getResponseJson(), "projects");

		remoteProjectList = getProjectListByJsonArray(remoteProjectList, projectArray, null, null,
			Integer.MAX_VALUE, Pattern.compile(projectName, Pattern.LITERAL));

		return remoteProjectList != null && remoteProjectList.size() != 0 ?
			remoteProjectList.get(0) : null;
	}

	public RemoteProject getRemoteProject(String projectName, boolean includeSchemeInfo)
		throws Exceptions.ClientException, Exceptions.RemoteRestException {
		return getRemoteProject(projectName, includeSchemeInfo, false, true);
	}

	public RemoteProject getRemoteProject(String projectName, boolean includeSchemeInfo,
		boolean findTrashed) throws Exceptions.ClientException, Exceptions.RemoteRestException {
		return getRemoteProject(projectName, includeSchemeInfo, findTrashed, true);
	}

	/**
	 * Resolves a key, name or id. Order: cache, direct key lookup with errors held back, then a
	 * name or id search, then the trash on cloud when findTrashed is set. The search uses the
	 * picker on server when the 8.21 release check passes, and otherwise the full project list. A
	 * match from the search is fetched again by key to get full details.
	 */
	public RemoteProject getRemoteProject(String projectName, boolean includeSchemeInfo,
		boolean findTrashed, boolean exceptionIfNotFound) throws Exceptions.ClientException,
		Exceptions.RemoteRestException {
		RemoteProject remoteProject = null;

		if (isProjectInCache(projectName)) {
			remoteProject = cachedRemoteProject;
		} else {
			try {
				remoteProject = getRemoteProjectByKey(projectName, false);
			} catch (Exceptions.RemoteRestException | Exceptions.ClientException e) {
				if (client.getVerbose()) {
					client.getOut().println("Temporarily ignore exception to try to find project " +
						"in another way: " + e.toString());
				}
			}

			if (remoteProject == null) {
				boolean useProjectPicker = !client.isCloud() && client.validateJiraRelease("8.21",
					false, null);

				if (!useProjectPicker) {
					List<RemoteProject> remoteProjectList = getRemoteProjectList(false);
					remoteProject = RemoteProject.findByNameOrIdIgnoreCase(projectName,
						remoteProjectList);
				} else {
					remoteProject = getRemoteProjectPicker(projectName);
				}

				if (remoteProject != null) remoteProject = getProjectInternal(remoteProject.getKey());
			}

			if (remoteProject == null && client.isCloud() && findTrashed) {
				remoteProject = getTrashedProject(projectName);
			}
		}

		// The cache is assigned after this, so a null result clears it only when no exception is
		// thrown.
		if (remoteProject == null && exceptionIfNotFound) {
			throw new Exceptions.NotDefinedException(client.getText(I18n.error_projects_notFound,
				CliUtils.quoteString(projectName)));
		}

		if (remoteProject != null && includeSchemeInfo) addSchemeInfo(remoteProject);
		cachedRemoteProject = remoteProject;
		return remoteProject;
	}

	public RemoteProject getTrashedProject(String projectName) throws Exceptions.ClientException,
		Exceptions.RemoteRestException {
		List<RemoteProject> remoteProjectList = getTrashedProjectList();
		RemoteProject remoteProject = RemoteProject.findByNameOrIdIgnoreCase(projectName,
			remoteProjectList);

		return remoteProject;
	}

	public List<RemoteProject> getTrashedProjectList() throws Exceptions.ClientException,
		Exceptions.RemoteRestException {
		return getRemoteProjectListByCloud(null, null, Integer.MAX_VALUE, null, false,
			false, false, true);
	}

	public boolean isProjectInCache(String projectName) {
		if (cachedRemoteProject != null && (cachedRemoteProject.getKey().equalsIgnoreCase(projectName) ||
			cachedRemoteProject.getIdString().equalsIgnoreCase(projectName) ||
			cachedRemoteProject.getName().equalsIgnoreCase(projectName))) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the cached project on a match. Otherwise it fetches by key, and on failure returns
	 * null unless throwException is true.
	 */
	public RemoteProject getProjectInternal(String projectKey, boolean throwException)
		throws Exceptions.ClientException, Exceptions.RemoteRestException {
		RemoteProject remoteProject = null;

		if (isProjectInCache(projectKey)) {
			remoteProject = cachedRemoteProject;
		} else {
			try {
				remoteProject = getProjectInternal(projectKey);
			} catch (Exceptions.ClientException|Exceptions.RemoteRestException e) {
				if (throwException) throw e;
			}
		}

		return remoteProject;
	}

	public RemoteProject getProjectInternal(String projectKey) throws Exceptions.ClientException,
		Exceptions.RemoteRestException {
		DefaultRequestHelper helper = client.getRequestHelper();
		helper.makeStandardRequest(RemoteProject.getRequest(projectKey));
		RemoteProject remoteProject = new RemoteProject(helper.getResponseJsonLegacy());
		return remoteProject;
	}

	/**
	 * Lists security levels of a project's issue security scheme as CSV. A project without such a
	 * scheme throws, or with doContinue returns a message ending in " Ignore.". A format above 1
	 * adds a leading project column to the header and every row.
	 */
	public String getSecurityLevelList(String projectName, Pattern namePattern, int format,
		boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
		String message;
		RemoteProject remoteProject = getRemoteProjectWithSchemes(projectName);
		RemoteScheme scheme = remoteProject.getIssueSecurityScheme();

		if (scheme == null) {
			message = "Project " + remoteProject.getKey() + " is not configured for issue security.";
			if (!doContinue) throw new Exceptions.ClientException(message);
			message += " Ignore.";
		} else {
			List<RemoteIssueSecurityLevel> remoteSecurityList = getSecurityLevelList
				(remoteProject.getKey(), namePattern);

			StringBuilder result = new StringBuilder();

			if (!client.isExistingFileWithAppend()) {
				if (format > 1) result.append("\"Project\",");
				RemoteIssueSecurityLevel.appendCsvHeader(result);
				result.append('\n');
			}

			for (RemoteIssueSecurityLevel remoteSecurity : remoteSecurityList) {
				if (format > 1) CliUtils.appendDoubleQuoteStringWithComma(result, remoteProject.getKey());
				remoteSecurity.appendCsv(result);
				result.append('\n');
			}

			message = remoteSecurityList.size() + " security levels for project " +
				remoteProject.getKey() + " using issue security scheme '" +
				scheme.getName() + "'.";

			message = client.standardFinishNew(message, remoteSecurityList.size() > 0, result);
		}

		return message;
	}

	/**
	 * Reads the levels from the project's issue security scheme and keeps those whose whole name
	 * matches the pattern, or all when none is given, sorted by their natural order. A project
	 * with no scheme gives an empty list.
	 */
	public List<RemoteIssueSecurityLevel> getSecurityLevelList(String projectKey, Pattern namePattern)
		throws Exceptions.ClientException, Exceptions.RemoteRestException {
		List<RemoteIssueSecurityLevel> remoteSecurityList = new ArrayList<>();
		JSONObject object = getSchemeJson(projectKey, "IssueSecurityScheme");

		if (object != null) {
			JSONArray levels = JsonUtils.getJsonArray(JsonUtils.getString(object, "levels"));

			for (Object levelObject : levels) {
				if (!(levelObject instanceof JSONObject)) continue;
				RemoteIssueSecurityLevel remoteSecurity = new RemoteIssueSecurityLevel
					((JSONObject) levelObject);

				if (namePattern == null || namePattern.matcher(remoteSecurity.getName()).matches()) {
					remoteSecurityList.add(remoteSecurity);
				}
			}

			Collections.sort(remoteSecurityList);
		}

		return remoteSecurityList;
	}

	/**
	 * A blank name gives "-1". Otherwise the first level with that name, ignoring case, wins, and
	 * a missing name throws after listing the available levels in verbose mode.
	 */
	protected String getSecurityLevelId(String name, String projectKey) throws Exceptions.ClientException,
		Exceptions.RemoteRestException {
		String securityLevelId = StringUtils.isBlank(name) ? "-1" : null;

		if (securityLevelId == null) {
			List<RemoteIssueSecurityLevel> remoteSecurityList = getSecurityLevelList(projectKey, null);

			if (remoteSecurityList == null) {
				throw new Exceptions.ClientException("Project " + projectKey +
					" is not configured for issue security.");
			} else {
				for (RemoteIssueSecurityLevel remoteSecurity : remoteSecurityList) {
					if (name.equalsIgnoreCase(remoteSecurity.getName())) {
						securityLevelId = remoteSecurity.getIdString();
						break;
					}
				}

				if (securityLevelId == null) {
					if (client.getVerbose()) {
						client.getOut().println("The following security levels are available: ");
						for (RemoteIssueSecurityLevel remoteSecurity : remoteSecurityList) {
							client.getOut().println("Name: " + remoteSecurity.getName() + ", id: "
								+ remoteSecurity.getId());
						}
					}

					throw new Exceptions.ClientException("Security level '" + name + "' not found. " +
						remoteSecurityList.size() + " security levels are available for project " +
						projectKey + ".");
				} else {
					return securityLevelId;
				}
			}
		} else {
			return securityLevelId;
		}
	}

	public String getProjectTemplateList(Pattern namePattern)
		throws Exceptions.ClientException, Exceptions.RemoteRestException {
		List<RemoteProjectTemplate> projectTemplateList = getProjectTemplateListWithFiltering
			(namePattern);

		StringBuilder result = new StringBuilder();

		if (!client.isExistingFileWithAppend()) {
			RemoteProjectTemplate.appendCsvHeader(result);
			result.append("\n");
		}

		for (RemoteProjectTemplate projectTemplate : projectTemplateList) {
			projectTemplate.appendCsv(result);
			result.append("\n");
		}

		String message = projectTemplateList.size() + " project templates in list";
		return client.standardFinishNew(message, projectTemplateList.size() > 0, result);
	}

	/**
	 * Fetches templates from the cloud or server endpoint. The response has either a flat
	 * "projectTemplates" array or groups each holding one, and both shapes are flattened into one
	 * list.
	 */
	protected List<RemoteProjectTemplate> getProjectTemplateListInternal()
		throws Exceptions.ClientException, Exceptions.RemoteRestException {
		List<RemoteProjectTemplate> projectTemplateList = new ArrayList<>();
		String request = client.isCloud() ? "/rest/simplified/latest/project-templates" :
			"/rest/project-templates/1.0/templates";

		DefaultRequestHelper helper = client.getPseudoRequestHelper();
		helper.setContentType(DefaultRequestHelper.RequestContentType.URL_ENCODED);
		helper.makeRequest(request);
		JSONObject object = helper.getResponseJsonLegacy();
		String groupType = "projectTemplates";

		if (object.containsKey(groupType)) {
			addTemplates(projectTemplateList, JsonUtils.getJsonArray(JsonUtils.getString(object, groupType)));
		} else {
			JSONArray groupedArray = JsonUtils.getJsonArray(JsonUtils.getString(object,
				"projectTemplatesGroupedByType"));

			for (Object groupObject : groupedArray) {
				if (groupObject instanceof JSONObject) {
					addTemplates(projectTemplateList, JsonUtils.getJsonArray(JsonUtils.getString(
						(JSONObject) groupObject, groupType)));
				}
			}
		}

		if (client.getVerbose()) client.getOut().println("Project template list: " + projectTemplateList);
		return projectTemplateList;
	}

	/**
	 * Classic templates whose id is the cloud kanban classic key, or that key with "kanban"
	 * replaced by "scrum", get "-classic" added to their name. For example a template named
	 * "Kanban" becomes "Kanban-classic", which matches the name used in the built-in cloud list.
	 */
	protected void addTemplates(List<RemoteProjectTemplate> projectTemplateList, JSONArray array) {
		if (array != null) {
			for (Object object : array) {
				RemoteProjectTemplate remoteProjectTemplate = new RemoteProjectTemplate
					((JSONObject) object);

				if (remoteProjectTemplate.isClassic()) {
					if (remoteProjectTemplate.getId().equals(BASIC_SOFTWARE_PROJECT_TEMPLATE_CLOUD) ||
						remoteProjectTemplate.getId().equals(BASIC_SOFTWARE_PROJECT_TEMPLATE_CLOUD.
							replace("kanban", "scrum"))) {
						remoteProjectTemplate.setName(remoteProjectTemplate.getName() + "-classic");
					}
				}

				projectTemplateList.add(remoteProjectTemplate);
			}
		}
	}

	public RemoteProjectTemplate getProjectTemplate(String templateName)
		throws Exceptions.ClientException, Exceptions.RemoteRestException {
		return getProjectTemplate(templateName, null, null, null);
	}

	/**
	 * Tries up to four template names in order and returns the first found. The not-found message
	 * names only the first. A found template that does not allow project creation throws a
	 * ClientException rather than NotDefinedException.
	 */
	public RemoteProjectTemplate getProjectTemplate(String templateName,
		String secondTemplateName, String thirdTemplateName, String fourthTemplateName)
			throws Exceptions.ClientException, Exceptions.RemoteRestException {
		RemoteProjectTemplate remoteProjectTemplate =
			RemoteProjectTemplate.findTemplate(templateName, getTemplateList());

		if (remoteProjectTemplate == null) {
			remoteProjectTemplate = RemoteProjectTemplate.findTemplate(secondTemplateName,
				getTemplateList());
		}

		if (remoteProjectTemplate == null) {
			remoteProjectTemplate = RemoteProjectTemplate.findTemplate(thirdTemplateName,
				getTemplateList());
		}

		if (remoteProjectTemplate == null) {
			remoteProjectTemplate = RemoteProjectTemplate.findTemplate(fourthTemplateName,
				getTemplateList());
		}

		if (remoteProjectTemplate == null) {
			throw new Exceptions.NotDefinedException("Project template not found: " + templateName +
				". Use getProjectTemplateList to view valid templates.");
		} else if (!remoteProjectTemplate.getAllowCreateProject()) {
			throw new Exceptions.ClientException("Create project not available for project template: " +
				templateName + ".");
		}

		return remoteProjectTemplate;
	}

	@SuppressWarnings("unused")

	protected List<String> getValidProjectCreateTemplateNames(List<RemoteProjectTemplate> templateList) {
		List<String> validNames = new ArrayList<>();

		for (RemoteProjectTemplate remoteProjectTemplate : templateList) {
			if (remoteProjectTemplate.getAllowCreateProject()) {
				validNames.add(remoteProjectTemplate.getName());
		 	}
		}

		return validNames;
	}

	/**
	 * PUTs the project's name, description, URL, assignee type and lead, with the lead's user key
	 * as leadAccountId on cloud. Team-managed projects send no schemes. Others always send the
	 * issue security scheme, as null when absent; send the notification scheme only when
	 * setNotificationScheme is true, as -1 when absent; and send the permission scheme only when
	 * present.
	 */
	public RemoteProject updateProject(RemoteProject remoteProject, boolean setNotificationScheme)
		throws Exceptions.ClientException, Exceptions.RemoteRestException {
		JSONObject object = new JSONObject();
		object.put("name", remoteProject.getName());
		object.put("description", remoteProject.getDescription());
		object.put("url", remoteProject.getProjectUrl());
		object.put("assigneeType", remoteProject.getAssigneeType());

		if (client.isCloud()) {
			object.put("leadAccountId", remoteProject.getLead().getUserKey());
		} else {
			object.put("lead", remoteProject.getLeadAsString());
		}

		if (!remoteProject.isNextGen()) {
			object.put("issueSecurityScheme", remoteProject.getIssueSecurityScheme() == null ? null :
				remoteProject.getIssueSecurityScheme().getId());

			if (setNotificationScheme) {
				if (remoteProject.getNotificationScheme() == null) {
					object.put("notificationScheme", -1);
				} else {
					object.put("notificationScheme", remoteProject.getNotificationScheme().getId());
				}
			}

			if (remoteProject.getPermissionScheme() != null) {
				object.put("permissionScheme", remoteProject.getPermissionScheme().getId());
			}
		}

		DefaultRequestHelper helper = client.getRequestHelper();
		helper.setRequestType(DefaultRequestHelper.RequestType.PUT);
		helper.setPostData(object);
		helper.makeStandardRequest(RemoteProject.getRequest(remoteProject.getKey()));
		return new RemoteProject(helper.getResponseJsonLegacy());
	}

	/**
	 * Sends only the category id, so other project fields are left as they are.
	 */
	public RemoteProject updateProjectDetails(String projectKey, Long projectCategory)
		throws Exceptions.ClientException, Exceptions.RemoteRestException {
		JSONObject object = new JSONObject();
		object.put("categoryId", projectCategory);
		DefaultRequestHelper helper = client.getRequestHelper();
		helper.setRequestType(DefaultRequestHelper.RequestType.PUT);
		helper.setPostData(object);
		helper.makeStandardRequest(RemoteProject.getRequest(projectKey));
		return new RemoteProject(helper.getResponseJsonLegacy());
	}

	/**
	 * Loads scheme details onto the project and warns in verbose mode when some could not be read
	 * for lack of permission.
	 */
	protected void addSchemeInfo(RemoteProject remoteProject) throws Exceptions.ClientException,
		Exceptions.RemoteRestException {
		addSchemeInfoInternal(remoteProject);

		if (client.getVerbose() && !remoteProject.isSchemeInformationAvailable()) {
			client.getOut().println("Warning. Scheme information is not available as you do not " +
				"have enough permission to access scheme information.");
		}
	}

	/**
	 * Reads each scheme separately so a failure on one does not stop the rest. Permission errors
	 * on the security and notification schemes mark scheme information as unavailable. The issue
	 * type, workflow, screen and field configuration schemes are read only for projects that are
	 * not team-managed, and their errors are ignored.
	 */
	public void addSchemeInfoInternal(RemoteProject remoteProject) throws Exceptions.ClientException,
		Exceptions.RemoteRestException {
		boolean unableToAccessSchemeInfo = false;

		try {
			JSONObject object = getSchemeJson(remoteProject.getKey(), "IssueSecurityScheme");
			remoteProject.setIssueSecurityScheme(object == null ? null :
				new RemoteIssueSecurityScheme(object));
		} catch (Exceptions.RemoteNotAuthorizedException|Exceptions.RemoteDisallowedException e) {
			unableToAccessSchemeInfo = true;
		}

		try {
			remoteProject.setNotificationScheme(new RemoteNotificationScheme(getSchemeJson
				(remoteProject.getKey(), "NotificationScheme")));
		} catch (Exceptions.RemoteNotAuthorizedException|Exceptions.RemoteDisallowedException|
			Exceptions.RemoteInvalidRequestException e) {
			unableToAccessSchemeInfo = true;
		} catch (Exceptions.RemoteInternalServerErrorException e) {
			// Internal server errors whose message contains the tested fragment, and not-found
			// errors whose text contains either tested fragment, are taken as no notification
			// scheme. Any other such error is rethrown.
			if (!StringUtils.contains(e.getMessage(), "ntern")) {
				throw e;
			}

			remoteProject.setNotificationScheme(null);
		} catch (Exceptions.RemoteResourceNotFoundException e) {
			if (!e.toString().contains("otif") && !e.toString().contains("enachrich")) {
				throw e;
			}

			remoteProject.setNotificationScheme(null);
		}

		setPermissionScheme(remoteProject);
		if (client.includePriorityScheme()) setPriorityScheme(remoteProject);

		if (!remoteProject.isNextGen()) {
			try {
				remoteProject.setIssueTypeScheme(client.getIssueTypeSchemeHelper().
					getIssueTypeScheme(remoteProject));
			} catch (Exceptions.RemoteDisallowedException|Exceptions.RemoteNotAuthorizedException e) {
				// Ignore
			}
		}

		if (!remoteProject.isNextGen()) {
			try {
				remoteProject.setWorkflowScheme(client.getWorkflowHelper().getWorkflowScheme(remoteProject));
			} catch (Exception e) {
				// Ignore
			}
		}

		if (!remoteProject.isNextGen()) {
			try {
				remoteProject.setIssueTypeScreenScheme(client.getIssueTypeScreenSchemeHelper().
					getIssueTypeScreenScheme(remoteProject));
			} catch (Exception e) {
				// Ignore
			}
		}

		if (!remoteProject.isNextGen()) {
			try {
				remoteProject.setFieldConfigurationScheme(client.getFieldConfigurationSchemeHelper().
					getFieldConfigurationScheme(remoteProject));
			} catch (Exception e) {
				// Ignore
			}
		}

		remoteProject.setSchemeInformationNotAvailable(unableToAccessSchemeInfo);
	}

	/**
	 * Any failure leaves the project with no permission scheme instead of propagating.
	 */
	protected void setPermissionScheme(RemoteProject remoteProject) {
		try {
			remoteProject.setPermissionScheme(client.getPermissionSchemeHelper().
				getPermissionSchemeByProject(remoteProject.getKey()));
		} catch (Exceptions.RemoteNotAuthorizedException|Exceptions.RemoteDisallowedException|
			Exceptions.RemoteResourceNotFoundException e) {
			remoteProject.setPermissionScheme(null);
		} catch (Exception ex) {
			remoteProject.setPermissionScheme(null);
		}
	}

	protected void setPriorityScheme(RemoteProject remoteProject) {
		try {
			remoteProject.setPriorityScheme(client.getPrioritySchemeHelper().
				getPrioritySchemeForProject(remoteProject.getKey()));
		} catch (Exceptions.RemoteDisallowedException|Exceptions.RemoteResourceNotFoundException |
			Exceptions.RemoteInternalServerErrorException e) {
			remoteProject.setPriorityScheme(null);
		} catch (Exception ex) {
			remoteProject.setPriorityScheme(null);
		}
	}

	/**
	 * Fetches a project's scheme of the given kind with the key upper-cased. A 404 for issue
	 * security or notification schemes returns null, because a project may have none of these.
	 * Other 404s are rethrown.
	 */
	public JSONObject getSchemeJson(String projectName, String schemeName)
		throws Exceptions.ClientException, Exceptions.RemoteRestException {
		DefaultRequestHelper helper = client.getRequestHelper();

		try {
			helper.makeStandardRequest(RemoteProject.getRequest(projectName.toUpperCase(), schemeName));
		} catch (Exceptions.RemoteResourceNotFoundException e) {
			if (schemeName == "IssueSecurityScheme" || schemeName == "NotificationScheme") {
				if (client.getVerbose()) {
					client.getOut().println("404 indicates there is no " + schemeName + " associated" +
						" with this project which is a valid condition.");
				}

				return null;
			}

			if (client.getVerbose()) {
				client.getOut().println("Error trying to get " + schemeName + " information for project " +
					projectName);
			}

			throw e;
		}

		return helper.getResponseJsonLegacy();
	}

	/**
	 * Loads all schemes of one type. Only notification schemes are paged, one entry per request,
	 * so a total of 3 takes requests with startAt 0, 1 and 2. Other types use one request, and the
	 * response key for the array comes from getSchemeJsonKey.
	 */
	public List<RemoteScheme> getSchemeList(String type) throws Exceptions.ClientException,
		Exceptions.RemoteRestException {
		List<RemoteScheme> schemeList = new ArrayList<>();
		String schemeKey = getSchemeJsonKey(type);
		boolean usePagination = "NotificationScheme".equals(type);
		int defaultMaxResults = 1;
		int maxResults = usePagination ? defaultMaxResults : Integer.MAX_VALUE;
		Map<String, String> params = new HashMap<>();

		if (usePagination) {
			params.put("maxResults", Integer.toString(defaultMaxResults));
		}

		int startCounter = 0;
		DefaultRequestHelper helper = client.getRequestHelper();

		while (true) {
			if (usePagination) params.put("startAt", Integer.toString(startCounter));

			helper.setParameters(params);
			helper.makeStandardRequest(RemoteScheme.getRequest(type));
			JSONObject object = helper.getResponseJsonLegacy();
			JSONArray array = JsonUtils.getJsonArray(JsonUtils.getString(object, schemeKey));

			for (Object entry : array) {
				if (!(entry instanceof JSONObject)) continue;
				schemeList.add(newScheme((JSONObject) entry, type));
			}

			if (!usePagination || schemeList.size() >= JsonUtils.getInteger(object, "total")) break;
			startCounter += maxResults;
		}

		return schemeList;
	}

	/**
	 * Builds the scheme object for one of three types; any other type gives null.
	 */
	protected RemoteScheme newScheme(JSONObject object, String type) {
		return "NotificationScheme".equals(type) ? new RemoteNotificationScheme(object) :
			"PermissionScheme".equals(type) ? new RemotePermissionSchemeLegacy(object) :
			"IssueSecurityScheme".equals(type) ? new RemoteIssueSecurityScheme(object) :
			null;
	}

	/**
	 * Types other than the three listed give a null key.
	 */
	protected String getSchemeJsonKey(String type) {
		String schemeKey = null;
		
		switch(type) {
		case "IssueSecurityScheme":
			schemeKey = "issueSecuritySchemes";
			break;
		case "NotificationScheme":
			schemeKey = "values";
			break;
		case "PermissionScheme":
			schemeKey = "permissionSchemes";
			break;
		default:
			break;
		}

		return schemeKey;
	}

	@SuppressWarnings("unused")

	protected boolean isValidSpaceKey(String spaceKey) {
		// Accepts 1 to 255 ASCII letters or digits, matched against the whole string.
		return Pattern.compile("[0-9a-zA-Z]{1,255}").matcher(spaceKey).matches();
	}

	/**
	 * Archives a project with POST on cloud and PUT on server. An already archived project throws,
	 * or with doContinue returns a message with the ignore suffix. Disallowed or not-found errors
	 * from the request are ignored only with doContinue.
	 */
	public String archiveProject(String projectList, boolean doContinue)
		throws Exceptions.ClientException, Exceptions.RemoteRestException {
		RemoteProject remoteProject = getRemoteProject(projectList);
		String message;

		if (remoteProject.isArchived()) {
			message = client.getText(I18n.error_projects_alreadyArchived, remoteProject.getKey());
			if (!doContinue) throw new Exceptions.ClientException(message);
			message += client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
			return message;
		}

		DefaultRequestHelper helper = client.getRequestHelper();
		helper.setRequestType(client.isCloud() ? DefaultRequestHelper.RequestType.POST :
			DefaultRequestHelper.RequestType.PUT);

		try {
			helper.makeStandardRequest("/project/" + remoteProject.getKey() + "/archive");
			message = client.getText(I18n.completion_projects_archive, remoteProject.getKey());
		} catch (Exceptions.RemoteDisallowedException | Exceptions.RemoteResourceNotFoundException e) {
			if (doContinue) {
				message = e.getMessage() + client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
			} else {
				throw e;
			}
		}

		return message;
	}

	/**
	 * Restores an archived or trashed project. Trashed projects are searched only when isUnarchive
	 * is false. A project that is neither archived nor trashed is reported as already active.
	 */
	public String restoreProject(String projectList, boolean doContinue, boolean isUnarchive)
		throws Exceptions.ClientException, Exceptions.RemoteRestException {
		RemoteProject remoteProject = getRemoteProject(projectList, false, !isUnarchive);
		String message;

		if (!remoteProject.isArchived() && !remoteProject.isDeleted()) {
			message = client.getText(I18n.error_projects_alreadyActive, remoteProject.getKey());
			if (!doContinue) throw new Exceptions.ClientException(message);
			message += client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
			return message;
		}

		DefaultRequestHelper helper = client.getRequestHelper();
		helper.setRequestType(client.isCloud() ? DefaultRequestHelper.RequestType.POST :
			DefaultRequestHelper.RequestType.PUT);

		try {
			helper.makeStandardRequest("/project/" + remoteProject.getKey() + "/restore");
			remoteProject.setReplacementVariables(client.getReplaceMap());
			message = client.getText(I18n.completion_projects_restore, remoteProject.getKey());
		} catch (Exceptions.RemoteDisallowedException | Exceptions.RemoteResourceNotFoundException e) {
			if (doContinue) {
				message = e.getMessage() + client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
			} else {
				throw e;
			}
		}

		return message;
	}

	/**
	 * Keeps templates whose whole name or whole key matches the pattern, or all when none is
	 * given.
	 */
	protected List<RemoteProjectTemplate> getProjectTemplateListWithFiltering(Pattern namePattern)
		throws Exceptions.ClientException, Exceptions.RemoteRestException {
		List<RemoteProjectTemplate> filteredList = new ArrayList<>();

		for (RemoteProjectTemplate template : getTemplateList()) {
			if (namePattern == null || namePattern.matcher(template.getName()).matches() ||
				namePattern.matcher(template.getKey()).matches()) {
				filteredList.add(template);
			}
		}

		return filteredList;
	}

	public List<RemoteProjectTemplate> getTemplateList() throws Exceptions.ClientException,
		Exceptions.RemoteRestException {
		if (templateList == null) {
			// No template support if in connect mode
			templateList = client.isConnect() ? new ArrayList<>() : getProjectTemplateListInternal();

			// Fall back to a built-in list on cloud when none are returned
			if (templateList.size() == 0 && client.isCloud()) addCloudTemplateList(templateList);
		}

		return templateList;
	}

	/**
	 * Built-in cloud templates with full keys made by newTemplate. The first two software entries
	 * are marked simplified. The service desk names depend on whether the client reports service
	 * management, while most of the keys are the same in both lists.
	 */
	public void addCloudTemplateList(List<RemoteProjectTemplate> templateList) {
		templateList.add(newTemplate("software", "Kanban", "gh-simplified-agility-kanban", true));
		templateList.add(newTemplate("software", "Scrum", "gh-simplified-agility-scrum", true));
		templateList.add(newTemplate("software", "Kanban-classic", "gh-simplified-kanban-classic", false));
		templateList.add(newTemplate("software", "Scrum-classic", "gh-simplified-scrum-classic", false));
		templateList.add(newTemplate("software", "Bug tracking", "gh-simplified-basic", false));

		if (client.isJsm()) {
			templateList.add(newTemplate("service_desk", "IT service management", "simplified-it-service-management", false));
			templateList.add(newTemplate("service_desk", "General service project", "simplified-general-service-desk", false));
			templateList.add(newTemplate("service_desk", "External service project", "simplified-external-service-desk", false));
			templateList.add(newTemplate("service_desk", "HR service project", "simplified-hr-service-desk", false));
			templateList.add(newTemplate("service_desk", "Facilities service project", "simplified-facilities-service-desk", false));
			templateList.add(newTemplate("service_desk", "Legal service project", "simplified-legal-service-desk", false));
		} else {
			templateList.add(newTemplate("service_desk", "IT service desk", "simplified-it-service-desk", false));
			templateList.add(newTemplate("service_desk", "General service desk", "simplified-general-service-desk", false));
			templateList.add(newTemplate("service_desk", "External service desk", "simplified-external-service-desk", false));
			templateList.add(newTemplate("service_desk", "HR service desk", "simplified-hr-service-desk", false));
			templateList.add(newTemplate("service_desk", "Facilities service desk", "simplified-facilities-service-desk", false));
			templateList.add(newTemplate("service_desk", "Legal service desk", "simplified-legal-service-desk", false));
		}

		templateList.add(newTemplate("business", "Project Management", "jira-core-simplified-project-management", false));
		templateList.add(newTemplate("business", "Task tracking", "jira-core-simplified-task-tracking", false));
		templateList.add(newTemplate("business", "Process control", "jira-core-simplified-process-control", false));
		templateList.add(newTemplate("business", "Content management", "jira-core-simplified-content-management", false));
		templateList.add(newTemplate("business", "Recruitment", "jira-core-simplified-recruitment", false));
		templateList.add(newTemplate("business", "Document approval", "jira-core-simplified-document-approval", false));
		templateList.add(newTemplate("business", "Lead tracking", "jira-core-simplified-lead-tracking", false));
		templateList.add(newTemplate("business", "Procurement", "jira-core-simplified-procurement", false));
	}

	/**
	 * Picks the key prefix by type, with any type other than software or service_desk getting the
	 * core prefix.
	 */
	protected RemoteProjectTemplate newTemplate(String type, String name, String partialKey,
		boolean simplified) {
		String prefix = "software".equals(type) ? PREFIX_SOFTWARE : "service_desk".equals(type) ?
			PREFIX_SERVICE_DESK : PREFIX_CORE;
		return new RemoteProjectTemplate(name, prefix + partialKey, type, simplified);
	}
}
