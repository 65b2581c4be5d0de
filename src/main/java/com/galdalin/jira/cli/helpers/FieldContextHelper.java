package com.galdalin.jira.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.ParameterClientException;
import com.galdalin.common.cli.Exceptions.RemoteInvalidRequestException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.entities.IdNameDescriptionEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.JsoupUtils;
import com.galdalin.jira.cli.I18n;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.fields.FieldMeta;
import com.galdalin.jira.cli.objects.RemoteFieldContext;
import com.galdalin.jira.cli.objects.RemoteIssueType;
import com.galdalin.jira.cli.objects.RemoteProject;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import static com.galdalin.common.cli.utils.CliUtils.quoteString;

public class FieldContextHelper extends Helper {
    private static final String ISSUE_TYPE = "issuetype";
    private static final String PROJECT = "project";

    private static List<RemoteProject> projectList;
    private static List<RemoteIssueType> issueTypeList;
    private FieldMeta fieldMeta;

    /**
     * Instantiates a new Field context helper.
     *
     * @param client the client
     */
    public FieldContextHelper(JiraClient client) {
        super(client);
    }

    /**
     * Gets field context list and outputs into CSV format.
     *
     * @param field   the custom field Id, name or cf name
     * @param limit   the limit
     * @param pattern the pattern for the context
     * @return the field context list
     * @throws ClientException        if an error occurs
     * @throws RemoteRestException    if an error occurs on the server
     */
    public String getFieldContextList(final String field, final int limit, final Pattern pattern)
            throws ClientException, RemoteRestException {
        FieldMeta fieldMeta = getFieldMeta(field);
        List<RemoteFieldContext> list = getFieldContextList(fieldMeta, limit, pattern);

        setIssueTypesAndProjectsForContext(fieldMeta, list);

        StringBuilder builder = new StringBuilder();
        // When output is appended to an existing file, the header is left out so it is not written
        // twice.
        if (!client.isExistingFileWithAppend()) {
            RemoteFieldContext.appendCsvHeader(builder);
            builder.append("\n");
        }
        for (RemoteFieldContext entry : list) {
            entry.appendCsv(builder);
            builder.append("\n");
        }
        String message = client.getText(I18n.completion_contexts_list, list.size());

        // The second argument reports whether any context was listed.
        return client.standardFinishNew(message, list.size() > 0, builder);
    }

    /**
     * Sets issue types and projects for context.
     *
     * @param field    the field
     * @param contexts the contexts
     * @throws ClientException if an error has occurred
     * @throws RemoteRestException if an error has occurred on the remote server
     */
    protected void setIssueTypesAndProjectsForContext(FieldMeta field, List<RemoteFieldContext> contexts) throws ClientException, RemoteRestException {
        setIssueTypesForContext(field, contexts);
        setProjectsForContext(field, contexts);
    }

    /**
     * Sets issue type for context.
     *
     * @param field    the field
     * @param contexts the contexts
     * @throws ClientException     the client exception
     * @throws RemoteRestException if an error has occurred on the remote server
     */
    protected void setIssueTypesForContext(FieldMeta field, List<RemoteFieldContext> contexts) throws ClientException, RemoteRestException {
        // Only Cloud needs this extra lookup, because Server contexts are listed with their issue
        // types and projects already filled in. A failure here only logs a warning, so the listing
        // still succeeds without the details.
        if (contexts != null && contexts.size() > 0 && client.isCloud()) {
            try {
                setDetailsForContexts(field, contexts, ISSUE_TYPE);
            } catch (Exception e) {
                client.logMessage(I18n.warning_contexts_setIssueType);
            }
        }
    }

    /**
     * Sets project for context.
     *
     * @param field    the field
     * @param contexts the contexts
     * @throws ClientException     the client exception
     * @throws RemoteRestException if an error has occurred on the remote server
     */
    protected void setProjectsForContext(FieldMeta field, List<RemoteFieldContext> contexts) throws ClientException, RemoteRestException {
        // As for issue types: Cloud only, and a failure is logged as a warning rather than thrown.
        if (contexts != null && contexts.size() > 0 && client.isCloud()) {
            try {
                setDetailsForContexts(field, contexts, PROJECT);
            } catch (Exception e) {
                client.logMessage(I18n.warning_contexts_setProject);
            }
        }
    }

    /**
     * Sets details for context.
     *
     * @param field    the field
     * @param contexts the contexts
     * @param attr     the attribute
     * @throws ClientException     the client exception
     * @throws RemoteRestException if an error has occurred on the remote server
     */
    protected void setDetailsForContexts(FieldMeta field, List<RemoteFieldContext> contexts, String attr) throws ClientException, RemoteRestException {
        StringBuilder appendix = new StringBuilder();
        for (RemoteFieldContext context : contexts) {
            if (ISSUE_TYPE.equals(attr) && !context.isAnyIssueType()) {
                appendix.append("contextId=").append(context.getIdString()).append("&");
            }
            if (PROJECT.equals(attr) && !context.isGlobalContext()) {
                appendix.append("contextId=").append(context.getIdString()).append("&");
            }
        }
        // Each id is written as "contextId=N&", so the trailing '&' is dropped. Contexts 10 and 11
        // give "contextId=10&contextId=11".
        if (appendix.length() > 0 && appendix.charAt(appendix.length() - 1) == '&') {
            appendix.deleteCharAt(appendix.length() - 1);
        }

        // No context in the list needs a lookup, so no request is made. That happens when every
        // context is any-issue-type, or global for the project pass.
        if (appendix.length() <= 0) {
            return;
        }

        List<RestContext> restContexts = new ArrayList<>();
        int maxResults = 50;
        Map<String, String> parameters = new HashMap<>();
        parameters.put("maxResults", Integer.toString(maxResults));

        boolean isLast = false;
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.GET);
        // Pages of 50 are requested at startAt 0, 50, 100 and so on. The loop ends only when the
        // response reports isLast.
        for (int startIndex = 0; !isLast; startIndex += maxResults) {
            parameters.put("startAt", Integer.toString(startIndex));
            helper.setParameters(parameters);

            // The attribute is joined straight onto "mapping", which yields
            // ".../context/issuetypemapping" or ".../context/projectmapping".
            String url = "/field/" + field.getId() + "/context/" + attr + "mapping";
            if (appendix.length() > 0) {
                url += ("?" + appendix.toString());
            }

            helper.makeStandardRequest(url);
            JSONObject json = helper.getResponseJson();
            // The list walk relies on the server's isLast to end the loop.
            isLast = JsonUtils.getBoolean(json, "isLast");
            JSONArray values = JsonUtils.getJsonArray(json, "values");

            if (values != null) {
                for (Object object : values) {
                    if (object instanceof JSONObject) {
                        RestContext restContext = new RestContext((JSONObject) object);
                        restContexts.add(restContext);
                    }
                }
            }
        }
        if (ISSUE_TYPE.equals(attr)) {
            List<RemoteIssueType> remoteIssueTypes = getGlobalIssueTypeList();
            for (RemoteFieldContext context : contexts) {
                // Each mapping row pairs one context with one issue type, so a context gains one
                // entry per matching row. This method only appends to the lists and never clears
                // them, so calling it twice on the same context repeats entries.
                for (RestContext restContext : restContexts) {
                    if (context.getId().equals(restContext.getContextId())) {
                        Long issueTypeId = restContext.getIssueTypeId();
                        if (issueTypeId != null) {
                            context.getIssueTypes().add(IdNameDescriptionEntity.findById(issueTypeId.toString(), remoteIssueTypes));
                        }
                    }
                }
            }
        }
        if (PROJECT.equals(attr)) {
            List<RemoteProject> remoteProjects = getProjectListWithNoDetails();
            for (RemoteFieldContext context : contexts) {
                for (RestContext restContext : restContexts) {
                    if (context.getId().equals(restContext.getContextId())) {
                        Long projectId = restContext.getProjectId();
                        if (projectId != null) {
                            context.getProjects().add(IdNameDescriptionEntity.findById(projectId.toString(), remoteProjects));
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets field context.
     *
     * @param field   the field
     * @param context the context
     * @return the field context
     * @throws ClientException if an error occurs
     * @throws RemoteRestException if an error has occurred on the remote server
     */
    protected RemoteFieldContext getFieldContext(FieldMeta field, String context) throws ClientException, RemoteRestException {
        RemoteFieldContext fieldContext = null;
        // "@default", in any case, or a blank value selects the first context the server returns.
        // Only one context is fetched for this.
        if ("@default".equalsIgnoreCase(context) || StringUtils.isBlank(context)) {
            // use the first field context as the default
            List<RemoteFieldContext> list = getFieldContextList(field, 1, null);
            if (list.isEmpty()) {
                throw new ClientException(client.getText(I18n.error_contexts_defaultNotFound, quoteString(field.getName())));
            }
            fieldContext = list.get(0);
        }
        else {
            List<RemoteFieldContext> list = getFieldContextList(field, Integer.MAX_VALUE, null);
            // A positive number is tried as a context id first. Only if no context has that id is
            // the value matched as a name, so a context named "42" is reachable by name only when
            // no context has id 42.
            if (CliUtils.getLong(context, 0L) > 0L) {
                fieldContext = IdNameDescriptionEntity.findById(context, list);
            }
            if (fieldContext == null) {
                // Names are compared exactly and case-sensitively. Two contexts with the same name
                // cannot be told apart by name and raise an error.
                List<RemoteFieldContext> matches = list.stream().filter(c -> context.equals(c.getName())).collect(Collectors.toList());
                if (matches.size() == 1) {
                    fieldContext = matches.get(0);
                }
                if (matches.size() > 1) {
                    throw new ClientException(client.getText(I18n.error_contexts_multipleFound, quoteString(context)));
                }
            }
            if (fieldContext == null) {
                throw new ClientException(client.getText(I18n.error_contexts_notFound, quoteString(context), quoteString(field.getName())));
            }
        }
        return fieldContext;
    }

    /**
     * Gets field context list.
     *
     * @param field   the custom field Id, name or cf name
     * @param limit   the limit
     * @param pattern the pattern of the context
     * @return the field context list
     * @throws ClientException        if an error occurs
     * @throws RemoteRestException    if an error occurs on the server
     */
    protected List<RemoteFieldContext> getFieldContextList(FieldMeta field, final int limit, final Pattern pattern) throws ClientException, RemoteRestException {
        if (client.isCloud()) {
            return getFieldContextListCloud(field, limit, pattern);
        }
        // Server 9.9 and later is read through an internal REST endpoint. Older Server releases
        // are read by parsing the field's configuration admin page.
        if (client.validateJiraRelease("9.9", false, null)) {
            return getFieldContextListServer99(field, limit, pattern, true);
        }
        return getFieldContextListServer(field, limit, pattern, true);
    }

    /**
     * Gets field context list only for Server 9.9+
     *
     * @param field the field
     * @param limit the limit
     * @param pattern the pattern of the context
     * @param populateDetails the populate details
     * @return the field context list for Server 9.9+
     * @throws ClientException     the client exception
     * @throws RemoteRestException if an error has occurred on the remote server
     */
    protected List<RemoteFieldContext> getFieldContextListServer99(FieldMeta field, final int limit, final Pattern pattern, boolean populateDetails) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        // The full path is given, so the request does not go through the standard REST service
        // prefix.
        helper.makeRequestNoService("/rest/internal/2" + "/field/" + field.getId() + "/context");
        JSONArray array = helper.getResponseJsonArray();
        List<RemoteFieldContext> list = new ArrayList<>();
        if (array != null) {
            for (Object entry : array) {
                if (entry instanceof JSONObject) {
                    RemoteFieldContext context = RemoteFieldContext.getInstanceFromServer99(field, (JSONObject) entry);
                    if (pattern == null || pattern.matcher(context.getName()).matches()) {
                        list.add(context);
                        // Stops as soon as the limit is reached. A limit of 1 therefore returns
                        // just the first matching context.
                        if (list.size() >= limit) {
                            return list;
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Gets field context list only for Server below 9.9.
     *
     * @param field the field
     * @param limit the limit
     * @param pattern the pattern of the context
     * @param populateDetails the populate details
     * @return the field context list for Server below 9.9
     * @throws ClientException     the client exception
     * @throws RemoteRestException if an error has occurred on the remote server
     */
    protected List<RemoteFieldContext> getFieldContextListServer(FieldMeta field, final int limit, final Pattern pattern, boolean populateDetails) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.makeRequest("/secure/admin/ConfigureCustomField!default.jspa?customFieldId=" + field.getCustomIdString());
        Document document = Jsoup.parse(helper.getResponseData());
        // Each context is rendered as its own table whose id starts with "configscheme".
        Elements elements = document.select("table[id^=configscheme]");

        List<RemoteFieldContext> list = new ArrayList<>();
        if (elements != null) {
            for (Element element : elements) {
                RemoteFieldContext context = this.getFieldContextServerFromWebElement(field, element, populateDetails);
                if (pattern == null || pattern.matcher(context.getName()).matches()) {
                    list.add(context);
                    if (list.size() >= limit) {
                        return list;
                    }
                }
            }
        }
        return list;
    }

    /**
     * Gets field context from Server's html list element
     *
     * @param field           the field
     * @param element         the web element data
     * @param populateDetails the populate details
     * @return the field context for Server
     */
    protected RemoteFieldContext getFieldContextServerFromWebElement(FieldMeta field, Element element, boolean populateDetails) {
        RemoteFieldContext remoteContext = null;
        String globalIssueText = "Global (all issues)";
        String projectsText = "Project(s):";
        // The table id carries the context id after the prefix, so "configscheme12" gives 12. A
        // non-numeric remainder gives null, and then no context is built and null is returned.
        Long contextId = CliUtils.getLong(element.id().replace("configscheme", ""), null);
        if (contextId != null) {
            String contextName = JsoupUtils.getFirstElement(element.getElementsByClass("formtitle")).text();
            remoteContext = new RemoteFieldContext(contextId, contextName);
            Elements descriptionElements = element.getElementsByClass("instructions");
            if (descriptionElements != null && descriptionElements.size() > 0) {
                String description = JsoupUtils.getFirstElement(descriptionElements).text();
                remoteContext.setDescription(description);
            }
            remoteContext.setField(field);
            if (populateDetails) {
                Elements contextListElements = element.getElementsByClass("context-list");
                if (contextListElements != null && contextListElements.size() > 0) {
                    Element detailsContext = contextListElements.get(0);
                    // Issue types are read as "any" only when this exact English label appears as
                    // own text inside the context list. Otherwise the issue type links are read
                    // one by one.
                    Elements globalIssueElements = detailsContext.getElementsContainingOwnText(globalIssueText);
                    if (globalIssueElements.size() >= 1) {
                        remoteContext.setAnyIssueType(true);
                    } else {
                        remoteContext.setAnyIssueType(false);
                        Elements issueTypeElements = detailsContext.getElementsByAttributeValueStarting("href", "EditIssueType");
                        if (issueTypeElements != null && issueTypeElements.size() > 0) {
                            // get all the issue types in this context
                            for (Element issueTypeElement : issueTypeElements) {
                                // get the Id from the id query parameter of the link
                                Long issueTypeId = Long.valueOf(CliUtils.getQueryParam(issueTypeElement.attr("href"), "id"));
                                // get the name from the alt of the first child
                                String issueTypeName = issueTypeElement.child(0).attr("alt");
                                // The description is the text after the last " - " in the title. A
                                // title without that separator gives its whole text.
                                String[] nameDescription = issueTypeElement.child(0).attr("title").split(" - ");
                                String issueTypeDescription = nameDescription[nameDescription.length - 1];
                                RemoteIssueType remoteIssueType = new RemoteIssueType(issueTypeId, issueTypeName, issueTypeDescription);
                                remoteContext.getIssueTypes().add(remoteIssueType);
                            }
                        }
                    }
                    Elements globalProjectsElements = detailsContext.getElementsContainingOwnText(projectsText);
                    // No "Project(s):" label means the context applies to all projects.
                    if (globalProjectsElements.size() <= 0) {
                        remoteContext.setGlobalContext(true);
                    } else {
                        remoteContext.setGlobalContext(false);
                        // Project links are searched in the whole context table, not only inside
                        // the context list element.
                        Elements projectElements = element.getElementsByAttributeValueContaining("href", "/project-config/");
                        for (Element projectElement : projectElements) {
                            String[] hrefLink = projectElement.attr("href").split("/");
                            // The project key is the second-to-last path segment of the link. A
                            // link ending in "/project-config/ABC/summary" gives "ABC".
                            String projectKey = hrefLink[hrefLink.length - 2];
                            RemoteProject project = new RemoteProject(projectKey);
                            // expect the first child to hold the project id and name
                            Element spanElement = projectElement.child(0);
                            Long projectId = Long.valueOf(spanElement.attr("data-project-id"));
                            String projectName = spanElement.text();
                            project.setId(projectId);
                            project.setName(projectName);
                            remoteContext.getProjects().add(project);
                        }
                    }
                }
            }
        }
        return remoteContext;
    }

    /**
     * Checks applicable project from the context. Applicable for Server instance only.
     *
     * @param field    the field
     * @param context  the context
     * @param projects the list that receives the applicable projects
     * @return true if the context can be a global context
     * @throws ClientException        if an error occurs
     * @throws RemoteRestException    if an error occurs on the server
     */
    protected boolean checkApplicableProjectFromContextServer(FieldMeta field, RemoteFieldContext context, List<RemoteProject> projects) throws ClientException, RemoteRestException {
        if (client.validateJiraRelease("9.9", false, null)) {
            return checkApplicableProjectFromContextServer99(field, context, projects);
        } else {
            return checkApplicableProjectFromContextServerBefore99(field, context, projects);
        }
    }

    /**
     * Checks applicable project from the context for Server 9.9+.
     *
     * @param field    the field
     * @param context  the context
     * @param projects the list that receives the applicable projects
     * @return true if the context can be a global context
     * @throws ClientException        if an error occurs
     * @throws RemoteRestException    if an error occurs on the server
     */
    protected boolean checkApplicableProjectFromContextServer99(FieldMeta field, RemoteFieldContext context, List<RemoteProject> projects) throws ClientException, RemoteRestException {
        String url = "/rest/internal/2/field/" + field.getId() + "/context/" + context.getId() + "/availableProjects";
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);

        // Pages of 200 are requested, and startAt advances by the same amount.
        int maxResults = 200;
        Map<String, String> parameters = new HashMap<>();
        parameters.put("maxResults", Integer.toString(maxResults));
        parameters.put("query", "");

        boolean isLast = false;
        boolean globalAvailable = false;

        JSONArray existingProjectIdArray = new JSONArray();
        // The body lists the projects already in the context as ignored, so the server returns
        // only projects that could still be added.
        JSONObject inputJson = JsonUtils.getElementJson("ignoredProjectIds", existingProjectIdArray);
        for (RemoteProject entry : context.getProjects()) {
            existingProjectIdArray.add(entry.getIdString());
        }

        for (int startIndex = 0; !isLast; startIndex += maxResults) {
            parameters.put("startAt", Integer.toString(startIndex));
            helper.setParameters(parameters);

            helper.setPostData(inputJson);
            helper.makeRequestNoService(url);

            JSONObject json = helper.getResponseJson();
            // An empty response, or one without values, ends paging early and keeps whatever was
            // gathered so far.
            if ((json == null || json.isEmpty())) {
                break;
            }
            // Each page overwrites the flag, so the value from the last page read is returned.
            globalAvailable = JsonUtils.getBoolean(json, "globalAvailable");
            isLast = JsonUtils.getBoolean(json, "results", "isLast");
            JSONArray values = JsonUtils.getJsonArray(json, "results", "values");
            if (values == null) {
                break;
            }
            if (values != null) {
                for (Object object : values) {
                    if (object instanceof JSONObject) {
                        projects.add(new RemoteProject((JSONObject) object));
                    }
                }
            }
        }
        return globalAvailable;
    }

    /**
     * Checks applicable project from the context for Server below 9.9.
     *
     * @param field    the field
     * @param context  the context
     * @param projects the list that receives the applicable projects
     * @return true if the context can be a global context
     * @throws ClientException        if an error occurs
     * @throws RemoteRestException    if an error occurs on the server
     */
    protected boolean checkApplicableProjectFromContextServerBefore99(FieldMeta field, RemoteFieldContext context, List<RemoteProject> projects) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        String fieldId = field.getCustomIdString();
        String contextId = context.getIdString();
        String url = "/secure/admin/ManageConfigurationScheme!default.jspa?customFieldId=" + fieldId + "&fieldConfigSchemeId=" + contextId;
        helper.makeRequest(url);
        Document document = Jsoup.parse(helper.getResponseData());

        // The page offers the "global" radio option only when the context may become global.
        Elements globalContextNodes = document.select("input[id=global_true]");
        boolean canBeGlobalContext = globalContextNodes != null && globalContextNodes.size() > 0;

        Elements projectSelects = document.select("select[name=projects]");
        if (projectSelects.size() > 0) {
            Elements projectOptions = projectSelects.get(0).select("option");
            // Options already marked selected are projects in this context. Only the unselected
            // ones are collected as applicable.
            projectOptions.stream().filter(o -> !o.attributes().hasKeyIgnoreCase("selected")).forEach(o -> {
                RemoteProject project = new RemoteProject(o.text());
                project.setId(Long.valueOf(o.attr("value")));
                projects.add(project);
            });
        }

        return canBeGlobalContext;
    }

    /**
     * Gets field context list only to cloud.
     *
     * @param field   the field
     * @param limit   the limit
     * @param pattern the pattern of the context
     * @return the field context list only to cloud
     * @throws ClientException        if an error occurs
     * @throws RemoteRestException    if an error occurs on the server
     */
    protected List<RemoteFieldContext> getFieldContextListCloud(FieldMeta field, final int limit, final Pattern pattern) throws ClientException, RemoteRestException {
        List<RemoteFieldContext> list = new ArrayList<>();
        // Cloud pages hold 100 contexts. Integer.MAX_VALUE as the limit reads every page.
        int maxResults = 100;
        Map<String, String> parameters = new HashMap<>();
        parameters.put("maxResults", Integer.toString(maxResults));

        boolean isLast = false;
        DefaultRequestHelper helper = client.getRequestHelper();
        for (int startIndex = 0; !isLast; startIndex += maxResults) {
            parameters.put("startAt", Integer.toString(startIndex));
            helper.setParameters(parameters);

            helper.makeStandardRequest("/field/" + field.getId() + "/context");
            JSONObject json = helper.getResponseJson();
            isLast = JsonUtils.getBoolean(json, "isLast");
            JSONArray values = JsonUtils.getJsonArray(json, "values");
            if (values != null) {
                for (Object object : values) {
                    if (object instanceof JSONObject) {
                        RemoteFieldContext entry = new RemoteFieldContext(field, (JSONObject) object);
                        if (pattern == null || pattern.matcher(entry.getName()).matches()) {
                            list.add(entry);
                            if (list.size() >= limit) {
                                // This break leaves only the inner loop. The check below ends
                                // paging too, so no further page is requested once the limit is
                                // reached.
                                break;
                            }
                        }
                    }
                }
            }
            if (list.size() >= limit) {
                break;
            }
        }
        return list;
    }

    /**
     * Runs field context list that outputs into CSV format.
     *
     * @param field   the custom field Id, name or cf name
     * @param limit   the limit
     * @param pattern the pattern of the context
     * @return the field context list
     * @throws ClientException        if an error occurs
     * @throws RemoteRestException    if an error occurs on the server
     */
    public String runFromFieldContextList(final String field, final int limit, Pattern pattern)
            throws ClientException, RemoteRestException {
        FieldMeta fieldMeta = getFieldMeta(field);
        List<RemoteFieldContext> list = getFieldContextList(fieldMeta, limit, pattern);
        // Each listed context is handed to the run tracker, and its result message is returned
        // instead of CSV output.
        String message = new RunTrackingHelper(client, true).run(list);
        return message;
    }

    /**
     * Add custom field context to Cloud or Server.
     *
     * @param field       the field
     * @param name        the context's name
     * @param description the context's description
     * @param issueTypes  the issue types ("@all", "@default", comma-delimited list of id, name, or key)
     * @param projects    the projects ("@all", "@default", comma-delimited list of id, name, or key)
     * @param doContinue  if exceptions should stop process
     * @return the message to show
     * @throws ClientException             if an error occurs
     * @throws RemoteRestException         if an error occurs on the server
     */
    public String addCustomFieldContext(String field, String name, String description, String issueTypes, String projects, boolean doContinue) throws ClientException, RemoteRestException {
        String message = null;
        boolean doCreate = true;

        FieldMeta fieldMeta = getFieldMeta(field);

        List<RemoteIssueType> remoteIssueTypes = new ArrayList<>();
        List<RemoteProject> remoteProjects = new ArrayList<>();

        // Does the context exist already because we're creating a clone?
        boolean createAnother = client.hasOption("createAnother");
        if (!createAnother) {
            // The name is compiled as a literal, so regex characters in it are matched as plain
            // text. matches() requires the whole context name to equal it, with case counting.
            List<RemoteFieldContext> matchedContexts = getFieldContextList(fieldMeta, 1, Pattern.compile(name, Pattern.LITERAL));
            if (matchedContexts != null && matchedContexts.size() > 0) {
                message = client.getText(I18n.error_contexts_alreadyExists, quoteString(name));
                // Without doContinue a duplicate name fails. With it, the message gains an
                // "ignored" note and nothing is created.
                if (!doContinue) {
                    throw new ClientException(message);
                }
                message += client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
                doCreate = false;
            }
        }
        if (doCreate) {
            // Blank, "@all" or "@default" leave the list empty. An empty list means any issue type
            // on both Cloud and Server.
            if (StringUtils.isNotBlank(issueTypes) && !"@all".equals(issueTypes) && !"@default".equals(issueTypes)) {
                remoteIssueTypes = getRemoteIssueTypes(issueTypes);
            }
            // Blank, "@all" or "@default" leave the list empty. An empty list means a global
            // context on both Cloud and Server.
            if (StringUtils.isNotBlank(projects) && !"@all".equals(projects) && !"@default".equals(projects)) {
                remoteProjects = getRemoteProjects(projects);
            }
            if (client.isCloud()) {
                message = addFieldContextCloud(fieldMeta, name, description, remoteIssueTypes, remoteProjects);
            } else {
                message = addFieldContextServer(fieldMeta, name, description, remoteIssueTypes, remoteProjects);
            }
        }
        return message;
    }

    /**
     * Add field context to cloud.
     *
     * @param field       the field
     * @param name        the context's name
     * @param description the context's description
     * @param issueTypes  the issue types
     * @param projects    the projects
     * @return the message after adding context to cloud
     * @throws ClientException             the client exception
     * @throws RemoteRestException     if an error occurs on the server
     */
    public String addFieldContextCloud(final FieldMeta field, String name, String description, List<RemoteIssueType> issueTypes, List<RemoteProject> projects)
            throws ClientException, RemoteRestException {
        JSONObject payload = new JSONObject();
        payload.put("name", name);
        if (StringUtils.isNotBlank(description)) {
            payload.put("description", description);
        }
        // Omitting issueTypeIds or projectIds leaves the new Cloud context open to any issue type
        // or to all projects.
        if (issueTypes != null && issueTypes.size() != 0) {
            JSONArray arr = new JSONArray();
            issueTypes.forEach(e -> arr.add(e.getIdString()));
            payload.put("issueTypeIds", arr);
        }
        if (projects != null && projects.size() != 0) {
            JSONArray arr = new JSONArray();
            projects.forEach(e -> arr.add(e.getIdString()));
            payload.put("projectIds", arr);
        }

        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setPostData(payload);
        helper.makeStandardRequest("/field/" + field.getId() + "/context");

        JSONObject response = helper.getResponseJson();
        // The id is read as a string and falls back to 0 when it cannot be parsed.
        Long contextId = CliUtils.getLong((String) response.get("id"), 0L);

        // The created context is built from the response and handed the client's replacement map.
        // It is not used otherwise here.
        RemoteFieldContext remoteFieldContext = new RemoteFieldContext(field, response);
        remoteFieldContext.setReplacementVariables(client.getReplaceMap());

        return client.getText(I18n.completion_contexts_create, contextId);
    }

    /**
     * Add field context to server.
     *
     * @param field       the field
     * @param name        the context's name
     * @param description the context's description
     * @param issueTypes  the issue types
     * @param projects    the projects
     * @return the message after adding context to server
     * @throws ClientException        the client exception
     * @throws RemoteRestException    if an error occurs on the server
     */
    public String addFieldContextServer(FieldMeta field, String name, String description, List<RemoteIssueType> issueTypes, List<RemoteProject> projects)
            throws ClientException, RemoteRestException {
        // All existing contexts are read first, so that the one-global and one-project-per-context
        // rules can be checked before the form is posted.
        List<RemoteFieldContext> existingContexts = getFieldContextList(field, Integer.MAX_VALUE, null);

        Map<String, String> parameters = new HashMap<>();
        parameters.put("customFieldId", field.getCustomIdString());
        parameters.put("basicMode", "true");
        parameters.put("name", name);
        if (StringUtils.isNotBlank(description)) {
            parameters.put("description", description);
        }

        StringBuilder appendix = new StringBuilder();
        if (issueTypes == null || issueTypes.size() == 0) {
            // "-1" is the form value for any issue type.
            parameters.put("issuetypes", "-1");
        } else {
            for (RemoteIssueType item : issueTypes) {
                // Repeated issuetypes and projects values go into the query string, because the
                // parameter map holds only one value per key.
                appendix.append("issuetypes=").append(item.getId()).append("&");
            }
        }

        if (projects == null || projects.size() == 0) {
            // projects is optional, which is global
            RemoteFieldContext globalContext = existingContexts.stream().filter(c -> c.isGlobalContext()).findAny().orElse(null);
            if (globalContext != null) {
                throw new ClientException(client.getText(I18n.error_contexts_oneGlobalContext));
            }
            parameters.put("global", "true");
        } else {
            parameters.put("global", "false");
            // check if any of the projects already exists in another context
            if (projects != null && projects.size() > 0) {
                List<RemoteProject> existingProjects = existingContexts.stream().map(existing -> existing.getProjects()).flatMap(Collection::stream)
                        .collect(Collectors.toList());
                List<Long> existingProjectIds = existingProjects.stream().map(p -> p.getId()).collect(Collectors.toList());
                for (RemoteProject item : projects) {
                    // A project may belong to only one context of the field. Any requested project
                    // already used by another context stops the whole add before the request is
                    // sent.
                    if (existingProjectIds.contains(item.getId())) {
                        throw new ClientException(client.getText(I18n.error_contexts_associatedProjects));
                    }
                    appendix.append("projects=").append(item.getId()).append("&");

                }
            }
        }
        if (appendix.length() > 0 && appendix.charAt(appendix.length() - 1) == '&') {
            appendix.deleteCharAt(appendix.length() - 1);
        }
        // The form's submit button value is sent along with the fields.
        parameters.put("Add", "Add");

        String request = "/secure/admin/ManageConfigurationScheme.jspa";
        if (appendix.length() > 0) {
            request += ("?" + appendix.toString());
        }
        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setParameters(parameters);
        helper.makeRequest(request);

        // after the context is added, the response Url contains the newly created contextId as fieldConfigSchemeId
        String idString = CliUtils.getQueryParam(helper.getResponseUrl(), "fieldConfigSchemeId");
        Long id = CliUtils.getLong(idString, 0L);
        RemoteFieldContext remoteFieldContext = new RemoteFieldContext(id, name);
        remoteFieldContext.setField(field);
        remoteFieldContext.setReplacementVariables(client.getReplaceMap());

        return client.getText(I18n.completion_contexts_create, id);
    }

    /**
     * Update custom field context to Cloud or Server.
     *
     * @param field       the field
     * @param context     the context's name, ID, or "@default"
     * @param name        the context's name
     * @param description the context's description
     * @param issueTypes  the issue types ("@all" or comma-delimited list of id or name)
     * @param projects    the projects ("@all" or comma-delimited list of id, name, or key)
     * @return the message after updating the custom field context
     * @throws ClientException             if an error occurs
     * @throws RemoteRestException         if an error occurs on the server
     */
    public String updateCustomFieldContext(String field, String context, String name, String description, String issueTypes, String projects) throws ClientException, RemoteRestException {
        FieldMeta fieldMeta = getFieldMeta(field);
        // Update and remove act on a single context, so "@all" is rejected here.
        if ("@all".equalsIgnoreCase(context)) {
            throw new ParameterClientException(client.getText(I18n.error_contexts_required));
        }
        RemoteFieldContext fieldContext = getFieldContext(fieldMeta, context);

        boolean setAnyIssueType = false;
        boolean setGlobalContext = false;
        List<RemoteIssueType> remoteIssueTypes = null;
        List<RemoteProject> remoteProjects = null;

        if (StringUtils.isNotBlank(issueTypes)) {
            if ("@all".equalsIgnoreCase(issueTypes)) {
                setAnyIssueType = true;
            } else {
                remoteIssueTypes = getRemoteIssueTypes(issueTypes);
            }
        }
        if (StringUtils.isNotBlank(projects)) {
            if ("@all".equalsIgnoreCase(projects)) { // setGlobalContext
                setGlobalContext = true;
            } else {
                remoteProjects = getRemoteProjects(projects);
            }
        }

        if (client.isCloud()) {
            updateCustomFieldContextCloud(fieldMeta, fieldContext, name, description, remoteIssueTypes, remoteProjects, setAnyIssueType, setGlobalContext);
        } else {
            updateCustomFieldContextServer(fieldMeta, fieldContext, name, description, remoteIssueTypes, remoteProjects, setAnyIssueType, setGlobalContext);
        }

        return client.getText(I18n.completion_contexts_update, fieldContext.getId());
    }

    /**
     * Update custom field context to Server.
     *
     * @param field           the field
     * @param context         the context
     * @param name            the context's name
     * @param description     the context's description
     * @param remoteIssueTypes the issue types
     * @param remoteProjects   the projects
     * @param setAnyIssueType the set any issue type flag
     * @param setGlobalContext the set global context flag
     * @throws ClientException        the client exception
     * @throws RemoteRestException    if an error occurs on the server
     */
    private void updateCustomFieldContextServer(FieldMeta field, RemoteFieldContext context, String name, String description, List<RemoteIssueType> remoteIssueTypes,
                                                List<RemoteProject> remoteProjects, boolean setAnyIssueType, boolean setGlobalContext) throws ClientException, RemoteRestException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("customFieldId", field.getCustomIdString());
        parameters.put("fieldConfigSchemeId", context.getIdString());
        parameters.put("fieldConfigIds", context.getIdString());
        parameters.put("basicMode", "true");
        parameters.put("Modify", "Modify");
        // validate if project already exists
        List<RemoteFieldContext> existingContexts = new ArrayList<>();
        // The full context list is fetched only when a check below needs it. Otherwise the list
        // stays empty.
        if (StringUtils.isNotBlank(name) || setGlobalContext || (remoteProjects != null && remoteProjects.size() != 0)) {
            existingContexts = getFieldContextList(field, Integer.MAX_VALUE, null);
        }

        // The form replaces every value of the context, so a blank name or description is sent as
        // the current one.
        if (StringUtils.isNotBlank(name)) {
            parameters.put("name", name);
        } else {
            parameters.put("name", context.getName());
        }
        parameters.put("description", StringUtils.isNotBlank(description) ? description : context.getDescription());

        StringBuilder appendix = new StringBuilder();
        if (setAnyIssueType) {
            // any issue type
            parameters.put("issuetypes", "-1");
        } else if (remoteIssueTypes != null && remoteIssueTypes.size() > 0) {
            for (RemoteIssueType item : remoteIssueTypes) {
                appendix.append("issuetypes=").append(item.getId()).append("&");
            }
        } else { // keep the existing
            // No issue types were given, so the current ones are sent again; the form would
            // otherwise clear them.
            if (context.isAnyIssueType()) {
                // keep '(any issue type)'
                parameters.put("issuetypes", "-1");
            } else {
                List<RemoteIssueType> existingIssueTypes = context.getIssueTypes();
                for (RemoteIssueType item : existingIssueTypes) {
                    appendix.append("issuetypes=").append(item.getId()).append("&");
                }
            }
        }

        if (setGlobalContext) {
            // only one global context is allowed
            RemoteFieldContext globalContext = existingContexts.stream().filter(c -> c.isGlobalContext() && !c.getId().equals(context.getId())).findAny().orElse(null);
            if (globalContext != null) {
                throw new ClientException(client.getText(I18n.error_contexts_oneGlobalContext));
            }
            parameters.put("global", "true");
        } else {
            parameters.put("global", "false");
            // check if any of the projects already exists in another context
            if (remoteProjects != null && remoteProjects.size() > 0) {
                // Projects of the context itself are excluded, so re-sending its own projects does
                // not count as a clash.
                List<RemoteProject> otherContextProjects = existingContexts.stream().filter((other -> !other.getId().equals(context.getId()))).map(other -> other.getProjects()).flatMap(Collection::stream).collect(Collectors.toList());
                List<Long> otherContextProjectIds = otherContextProjects.stream().map(p -> p.getId()).collect(Collectors.toList());
                for (RemoteProject item : remoteProjects) {
                    if (otherContextProjectIds.contains(item.getId())) {
                        throw new ClientException(client.getText(I18n.error_contexts_associatedProjects));
                    }
                    appendix.append("projects=").append(item.getId()).append("&");

                }
            } else if (context.isGlobalContext()) {
                // no projects given, so a global context stays global
                parameters.put("global", "true");
            } else { // keep the existing
                // No projects were given, so the current ones are resent to keep them.
                for (RemoteProject existing : context.getProjects()) {
                    appendix.append("projects=").append(existing.getId()).append("&");
                }
            }
        }
        if (appendix.length() > 0 && appendix.charAt(appendix.length() - 1) == '&') {
            appendix.deleteCharAt(appendix.length() - 1);
        }

        String request = "/secure/admin/ManageConfigurationScheme.jspa";
        if (appendix.length() > 0) {
            request += ("?" + appendix.toString());
        }
        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setParameters(parameters);
        helper.makeRequest(request);
    }

    /**
     * Update custom field context to Cloud.
     *
     * @param field           the field
     * @param context         the context
     * @param name            the context's name
     * @param description     the context's description
     * @param remoteIssueTypes the issue types
     * @param remoteProjects   the projects
     * @param setAnyIssueType the set any issue type flag
     * @param setGlobalContext the set global context flag
     * @throws ClientException        the client exception
     * @throws RemoteRestException    if an error occurs on the server
     */
    private void updateCustomFieldContextCloud(FieldMeta field, RemoteFieldContext context, String name, String description, List<RemoteIssueType> remoteIssueTypes,
                                               List<RemoteProject> remoteProjects, boolean setAnyIssueType, boolean setGlobalContext) throws ClientException, RemoteRestException {
        // update name and description
        if (StringUtils.isNotBlank(name) || StringUtils.isNotBlank(description)) {
            // Name and description go in their own PUT. Blank values are left out, so they keep
            // their current value.
            updateContextNameDescriptionCloud(field, context, name, description);
        }

        boolean contextDetailsFetched = false;
        // add/remove context issue types
        if (context.isAnyIssueType()) {
            // A context open to any issue type becomes limited to the given issue types just by
            // adding them. If it is already any and any is requested, nothing is sent.
            if (!setAnyIssueType && remoteIssueTypes != null && remoteIssueTypes.size() != 0) {
                addOrRemoveContextIssueTypesOrProjectsCloud(field, context, remoteIssueTypes, true, true);
            }
        } else {
            // fetch associated issue types
            if (setAnyIssueType) {
                // Cloud contexts come without their issue types, so these are fetched before they
                // can be removed.
                if (!context.isAnyIssueType() && (context.getIssueTypes() == null || context.getIssueTypes().size() == 0)) {
                    setIssueTypesAndProjectsForContext(field, Arrays.asList(context));
                    contextDetailsFetched = true;
                }
                // remove the existing issue types and open to all (any issue type)
                List<RemoteIssueType> existingIssueTypes = context.getIssueTypes();
                addOrRemoveContextIssueTypesOrProjectsCloud(field, context, existingIssueTypes, true, false);
            } else {
                if (remoteIssueTypes != null && remoteIssueTypes.size() != 0) {
                    // Fetching fills the context's issue types and projects, so the given list can
                    // be diffed against them. Only the differences are added or removed.
                    setIssueTypesAndProjectsForContext(field, Arrays.asList(context));
                    contextDetailsFetched = true;
                    List<RemoteIssueType> existingIssueTypes = context.getIssueTypes();
                    // The issue type lists are compared with contains, which relies on the issue
                    // type type's own equality.
                    List<RemoteIssueType> listToAdd = remoteIssueTypes.stream().filter(el -> !existingIssueTypes.contains(el)).collect(Collectors.toList());
                    List<RemoteIssueType> listToRemove = existingIssueTypes.stream().filter(el -> !remoteIssueTypes.contains(el)).collect(Collectors.toList());

                    if (listToAdd != null && listToAdd.size() > 0) {
                        addOrRemoveContextIssueTypesOrProjectsCloud(field, context, listToAdd, true, true);
                    }
                    if (listToRemove != null && listToRemove.size() > 0) {
                        addOrRemoveContextIssueTypesOrProjectsCloud(field, context, listToRemove, true, false);
                    }
                }
            }
        }

        // add/remove context projects
        if (context.isGlobalContext()) {
            // A global context becomes project-limited just by adding projects to it.
            if (!setGlobalContext && remoteProjects != null && remoteProjects.size() != 0) {
                addOrRemoveContextIssueTypesOrProjectsCloud(field, context, remoteProjects, false, true);
            }
        } else {
            // fetch associated projects
            if (setGlobalContext) {
                // Projects fetched along with the issue types are cleared first, because fetching
                // appends to the lists and would repeat entries.
                if (contextDetailsFetched) {
                    context.getProjects().clear();
                }
                setDetailsForContexts(field, Arrays.asList(context), PROJECT);
                // remove the existing projects and open to all (global context)
                List<RemoteProject> existingProjects = context.getProjects();
                addOrRemoveContextIssueTypesOrProjectsCloud(field, context, existingProjects, false, false);
            } else {
                if (remoteProjects != null && remoteProjects.size() != 0) {
                    if (contextDetailsFetched) {
                        context.getProjects().clear();
                    }
                    setDetailsForContexts(field, Arrays.asList(context), PROJECT);
                    List<RemoteProject> existingProjects = context.getProjects();
                    // Projects are compared by id string, so different objects for the same
                    // project still match.
                    List<String> existingProjectIds = existingProjects.stream().map(p -> p.getIdString()).collect(Collectors.toList());
                    List<String> remoteProjectIds = remoteProjects.stream().map(p -> p.getIdString()).collect(Collectors.toList());
                    List<RemoteProject> listToAdd = remoteProjects.stream().filter(el -> !existingProjectIds.contains(el.getIdString())).collect(Collectors.toList());
                    List<RemoteProject> listToRemove = existingProjects.stream().filter(el -> !remoteProjectIds.contains(el.getIdString())).collect(Collectors.toList());

                    if (listToAdd != null && listToAdd.size() > 0) {
                        addOrRemoveContextIssueTypesOrProjectsCloud(field, context, listToAdd, false, true);
                    }
                    if (listToRemove != null && listToRemove.size() > 0) {
                        addOrRemoveContextIssueTypesOrProjectsCloud(field, context, listToRemove, false, false);
                    }
                }
            }
        }
    }

    /**
     * Update name and description of a context to Cloud.
     *
     * @param field           the field
     * @param context         the context
     * @param name            the context's name
     * @param description     the context's description
     * @throws ClientException        the client exception
     * @throws RemoteRestException    if an error occurs on the server
     */
    private void updateContextNameDescriptionCloud(FieldMeta field, RemoteFieldContext context, String name, String description) throws ClientException, RemoteRestException {
        JSONObject payload = new JSONObject();
        if (StringUtils.isNotBlank(name)) {
            payload.put("name", name);
        }
        if (StringUtils.isNotBlank(description)) {
            payload.put("description", description);
        }
        // The payload is never null here, so only its size decides whether a request is sent.
        if (payload != null && payload.size() != 0){
            DefaultRequestHelper helper = client.getRequestHelper();
            helper.setRequestType(DefaultRequestHelper.RequestType.PUT);
            helper.setPostData(payload);
            String request = "/field/" + field.getId() + "/context/" + context.getId();
            helper.makeStandardRequest(request);
        }
    }

    /**
     * Add or remove issue types or projects for/from a context to Cloud.
     *
     * @param field         the field
     * @param context       the context
     * @param add           the add flag
     * @param data          the data (issue types or projects) to add or remove
     * @param isIssueType   the issue type flag
     * @throws ClientException        the client exception
     * @throws RemoteRestException    if an error occurs on the server
     */
    private void addOrRemoveContextIssueTypesOrProjectsCloud(FieldMeta field, RemoteFieldContext context, List<? extends IdNameDescriptionEntity> data, boolean isIssueType, boolean add) throws ClientException, RemoteRestException {
        JSONObject payload = new JSONObject();
        // An empty or null list still sends the request, with an empty JSON object as payload.
        if (data != null && data.size() != 0) {
            JSONArray arr = new JSONArray();
            data.forEach(d -> arr.add(d.getIdString()));
            payload.put(isIssueType ? "issueTypeIds" : "projectIds", arr);
        }

        DefaultRequestHelper helper = client.getRequestHelper();
        // Adding and removing use different verbs. Add is a PUT on the issuetype or project path,
        // while remove is a POST on the same path with "/remove" appended.
        helper.setRequestType(add ? DefaultRequestHelper.RequestType.PUT:DefaultRequestHelper.RequestType.POST);
        helper.setPostData(payload);
        // For example, removing projects from context 5 of field F posts to
        // "/field/F/context/5/project/remove".
        String request = "/field/" + field.getId() + "/context/" + context.getId() + (isIssueType ? "/issuetype" : "/project") + (add ? "" : "/remove");
        helper.makeStandardRequest(request);
    }

    /**
     * Add custom field context to a specific project or globally to the project.
     *
     * @param field       the field
     * @param context     the context
     * @param projects    the projects ("@all" , comma-delimited list of id, name, or key)
     * @return the message to show
     * @throws ClientException             if an error occurs
     * @throws RemoteRestException         if an error occurs on the server
     */
    public String addCustomFieldContextToProject(String field, String context, String projects) throws ClientException, RemoteRestException {
        FieldMeta fieldMeta = getFieldMeta(field);
        RemoteFieldContext fieldContext = getFieldContext(fieldMeta, context);
        boolean setGlobalContext = "@all".equalsIgnoreCase(projects);
        // "@all", in any case, asks for the context to become global. Otherwise every listed
        // project must resolve, or an error is raised.
        List<RemoteProject> remoteProjects = setGlobalContext ? new ArrayList<>() : getRemoteProjects(projects);

        String message;
        if (client.isCloud()) {
            if (setGlobalContext) {
                try {
                    // Removing every current project is how a Cloud context becomes global. Cloud
                    // rejects this as an invalid request when another global context exists.
                    setDetailsForContexts(fieldMeta, Arrays.asList(fieldContext), PROJECT);
                    List<RemoteProject> existingProjects = fieldContext.getProjects();
                    addOrRemoveContextIssueTypesOrProjectsCloud(fieldMeta, fieldContext, existingProjects, false, false);
                    message = client.getText(I18n.completion_contexts_global, quoteString(fieldContext.getName()), fieldContext.getIdString());
                } catch (RemoteInvalidRequestException e) {
                    throw new ClientException(client.getText(I18n.error_contexts_oneGlobalContext));
                }
            } else {
                try {
                    addOrRemoveContextIssueTypesOrProjectsCloud(fieldMeta, fieldContext, remoteProjects, false, true);
                    // Cloud answers with an invalid request when a project cannot be added. That
                    // is reported as an add-project error that names the input.
                    message = client.getText(I18n.completion_contexts_addProject, quoteString(fieldContext.getName()), fieldContext.getIdString(), quoteString(projects));
                } catch (RemoteInvalidRequestException e) {
                    throw new ClientException(client.getText(I18n.error_contexts_addProject, quoteString(projects)));
                }
            }
        } else {
            // get current projects in the context
            List<RemoteProject> existingProjects = fieldContext.getProjects();
            // get applicable projects in the context as well as whether is a global context(Server-only property)
            List<RemoteProject> availableProjects = new ArrayList<>();
            // The available projects exclude those already in the context. The return value tells
            // whether the context may become global.
            boolean canBeGlobalContext = checkApplicableProjectFromContextServer(fieldMeta, fieldContext, availableProjects);
            
            if (!setGlobalContext) {
                // check if the project(s) to add are applicable from the context; otherwise error
                boolean canAdd = true;
                // Every requested project must be available for this context. A single one that is
                // not available fails the whole call, and nothing is changed.
                for (RemoteProject project : remoteProjects) {
                    if (!RemoteProject.exist(project, availableProjects)) {
                        canAdd = false;
                        break;
                    }
                }
                if (canAdd) {
                    // keep the current projects
                    for (RemoteProject currentProject : existingProjects) {
                        if (!RemoteProject.exist(currentProject, remoteProjects)) {
                            remoteProjects.add(currentProject);
                        }
                    }
                    updateFieldContextProjectsServer(fieldMeta, fieldContext, remoteProjects, false);
                    message = client.getText(I18n.completion_contexts_addProject, quoteString(fieldContext.getName()), fieldContext.getIdString(), quoteString(projects));
                } else {
                    message = client.getText(I18n.error_contexts_addProject, quoteString(projects));
                    throw new ClientException(message);
                }
            } else {
                // check if can be a global context; otherwise error
                if (!canBeGlobalContext || fieldContext.isGlobalContext()) {
                    throw new ClientException(client.getText(I18n.error_contexts_oneGlobalContext));
                }
                // keep the current projects when change to a global context
                updateFieldContextProjectsServer(fieldMeta, fieldContext, existingProjects, true);
                message = client.getText(I18n.completion_contexts_global, quoteString(fieldContext.getName()), fieldContext.getIdString());
            }
        }

        return message;
    }

    /**
     * Update projects for a context to Server.
     *
     * @param field           the field
     * @param context         the context
     * @param remoteProjects   the projects to set for the context
     * @param setGlobalContext true if set a context to global
     * @throws ClientException        the client exception
     * @throws RemoteRestException    if an error occurs on the server
     */
    private void updateFieldContextProjectsServer(FieldMeta field, RemoteFieldContext context, List<RemoteProject> remoteProjects, boolean setGlobalContext) throws ClientException, RemoteRestException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("customFieldId", field.getCustomIdString());
        parameters.put("fieldConfigSchemeId", context.getIdString());
        parameters.put("fieldConfigIds", context.getIdString());
        parameters.put("basicMode", "true");
        parameters.put("Modify", "Modify");
        // The form replaces every value of the context, so the current name and description are
        // resent unchanged.
        parameters.put("name", context.getName());
        if (StringUtils.isNotBlank(context.getDescription())) {
            parameters.put("description", context.getDescription());
        }

        StringBuilder appendix = new StringBuilder();
        if (setGlobalContext) {
            parameters.put("global", "true");
        } else {
            parameters.put("global", "false");
        }
        // Repeated projects values go into the query string, because the parameter map holds only
        // one value per key. An empty list sends none.
        for (RemoteProject item : remoteProjects) {
            appendix.append("projects=").append(item.getId()).append("&");
        }
        if (appendix.length() > 0 && appendix.charAt(appendix.length() - 1) == '&') {
            appendix.deleteCharAt(appendix.length() - 1);
        }

        String request = "/secure/admin/ManageConfigurationScheme.jspa";
        if (appendix.length() > 0) {
            request += ("?" + appendix.toString());
        }
        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setParameters(parameters);
        helper.makeRequest(request);
    }

    /**
     * Remove custom field context from a project or globally to the project.
     *
     * @param field       the field
     * @param context     the context
     * @param projects    the projects (comma-delimited list of id, name, or key)
     * @return the message to show
     * @throws ClientException             if an error occurs
     * @throws RemoteRestException         if an error occurs on the server
     */
    public String removeCustomFieldContextFromProject(String field, String context, String projects) throws ClientException, RemoteRestException {
        FieldMeta fieldMeta = getFieldMeta(field);
        RemoteFieldContext fieldContext = getFieldContext(fieldMeta, context);
        List<RemoteProject> remoteProjects = getRemoteProjects(projects);

        String message;
        if (!client.isCloud()) {
            // check if can remove the project(s); otherwise error
            // get current projects in the context
            List<RemoteProject> availableProjects = fieldContext.getProjects();
            boolean canDelete = true;
            for (RemoteProject project : remoteProjects) {
                if (!RemoteProject.exist(project, availableProjects)) {
                    canDelete = false;
                    break;
                }
            }
            if (canDelete) {
                List<RemoteProject> targetProjects = availableProjects.stream().filter(p -> !RemoteProject.exist(p, remoteProjects)).collect(Collectors.toList());
                message = client.getText(I18n.completion_contexts_removeProject, quoteString(fieldContext.getName()), fieldContext.getIdString(), quoteString(projects));
                // Removing the last project turns the context into a global one. That is allowed
                // only when the page offers the global option.
                if (targetProjects == null || targetProjects.size() == 0) {
                    // check if can be a global context
                    boolean canBeGlobalContext = checkApplicableProjectFromContextServer(fieldMeta, fieldContext, new ArrayList<>());
                    if (canBeGlobalContext) {
                        updateFieldContextProjectsServer(fieldMeta, fieldContext, targetProjects, true);
                    } else {
                        // without projects the context would have to become global, which is not allowed here
                        throw new ClientException(client.getText(I18n.error_contexts_oneGlobalContext));
                    }
                } else {
                    updateFieldContextProjectsServer(fieldMeta, fieldContext, targetProjects, false);
                }
            } else {
                message = client.getText(I18n.error_contexts_removeProject, quoteString(projects), quoteString(fieldContext.getName()), fieldContext.getIdString());
                throw new ClientException(message);
            }
        } else {
            // Cloud performs the check itself and answers with an invalid request when the removal
            // cannot be done.
            try {
                addOrRemoveContextIssueTypesOrProjectsCloud(fieldMeta, fieldContext, remoteProjects, false, false);
                message = client.getText(I18n.completion_contexts_removeProject, quoteString(fieldContext.getName()), fieldContext.getIdString(), quoteString(projects));
            } catch (RemoteInvalidRequestException e) {
                String errorMessage;
                // Cloud rejects this removal as an invalid request. The response text is checked
                // for this phrase so that a context left without projects, which would make it a
                // second global context, gets the dedicated one-global error instead of the
                // generic removal error.
                if (e.getMessage().contains("Only one global context is allowed")) {
                    errorMessage = client.getText(I18n.error_contexts_oneGlobalContext);
                } else {
                    errorMessage = client.getText(I18n.error_contexts_removeProject, quoteString(projects), quoteString(fieldContext.getName()), fieldContext.getIdString());
                }
                throw new ClientException(errorMessage);
            }
        }
        return message;
    }

    /**
     * Removes custom field context from Cloud or Server.
     *
     * @param field       the custom field Id, name or cf name
     * @param context     the context
     * @param doContinue  if exceptions should stop process
     * @return the message to show
     * @throws ClientException             if an error occurs
     * @throws RemoteRestException         if an error occurs on the server
     */
    public String removeCustomFieldContext(String field, String context, boolean doContinue) throws ClientException, RemoteRestException {
        String message = null;
        FieldMeta fieldMeta = getFieldMeta(field);
        if ("@all".equalsIgnoreCase(context)) {
            throw new ParameterClientException(client.getText(I18n.error_contexts_required));
        }
        RemoteFieldContext fieldContext = null;
        try {
            fieldContext = getFieldContext(fieldMeta, context);
        } catch (ClientException | RemoteRestException e) {
            // Only lookup failures whose message contains "not found" or "Unable to find" are
            // treated as a missing context. Those can be skipped under doContinue; every other
            // failure is rethrown unchanged.
            if (e.getMessage().contains("not found") || e.getMessage().contains("Unable to find")) {
                message = e.getMessage();
                if (!doContinue) {
                    throw new ClientException(message);
                }
                message += client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
            } else {
                throw e;
            }
        }
        if (fieldContext != null) {
            // Nothing is removed when the lookup failed and was skipped under doContinue. The
            // "ignored" message is returned instead.
            message = client.isCloud() ? removeFieldContextCloud(fieldMeta, fieldContext) : removeFieldContextServer(fieldMeta, fieldContext);
        }
        return message;
    }

    /**
     * Removes field context from Server.
     *
     * @param field   the field
     * @param context the context
     * @return the message after removing a field context
     * @throws ClientException     the client exception
     * @throws RemoteRestException if an error occurs on the server
     */
    private String removeFieldContextServer(FieldMeta field, RemoteFieldContext context) throws ClientException, RemoteRestException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("customFieldId", field.getCustomIdString());
        parameters.put("fieldConfigSchemeId", context.getIdString());

        // The form takes only the field id and context id, sent as POST parameters.
        String request = "/secure/admin/ManageConfigurationScheme!remove.jspa";
        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setParameters(parameters);
        helper.makeRequest(request);

        return client.getText(I18n.completion_contexts_remove, context.getId());
    }

    /**
     * Removes field context from Cloud.
     *
     * @param field   the field
     * @param context the context
     * @return the message after removing a field context
     * @throws ClientException     the client exception
     * @throws RemoteRestException if an error occurs on the server
     */
    private String removeFieldContextCloud(FieldMeta field, RemoteFieldContext context) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        // Deleting on Cloud needs only the field id and context id.
        String request = "/field/" + field.getId() + "/context/" + context.getId();
        helper.makeStandardRequest(request);

        return client.getText(I18n.completion_contexts_remove, context.getId());
    }

    /**
     * Gets remote issue types.
     *
     * @param issueTypes the issue types (id or name)
     * @return the remote issue types
     * @throws ClientException             the client exception
     * @throws RemoteRestException         if an error occurs on the server
     */
    private List<RemoteIssueType> getRemoteIssueTypes(String issueTypes) throws ClientException, RemoteRestException {
        List<RemoteIssueType> remoteIssueTypes = new ArrayList<>();
        // Repeated entries are merged and input order is kept, so each issue type is added once.
        Set<String> issueTypeInputSet = getInputSet(new String[]{issueTypes});
        if (issueTypeInputSet.size() > 0) {
            List<RemoteIssueType> list = getGlobalIssueTypeList();
            for (String item : issueTypeInputSet) {
                // Issue types are matched by name or id, ignoring case. The first entry that does
                // not match stops the whole call.
                RemoteIssueType issueType = IdNameDescriptionEntity.findByNameOrIdIgnoreCase(item, list);
                if (issueType == null) {
                    throw new ClientException(client.getText(I18n.error_issues_typeNotDefined, quoteString(item)));
                }
                remoteIssueTypes.add(issueType);
            }
        }
        return remoteIssueTypes;
    }

    /**
     * Gets remote projects.
     *
     * @param projects the projects (id, name, or key)
     * @return the remote projects
     * @throws ClientException             the client exception
     * @throws RemoteRestException         if an error occurs on the server
     */
    private List<RemoteProject> getRemoteProjects(String projects) throws ClientException, RemoteRestException {
        Set<String> projectInputSet = getInputSet(new String[]{projects});
        return getRemoteProjects(projectInputSet);
    }

    /**
     * Gets remote projects.
     *
     * @param projects the set of projects (id, name, or key)
     * @return the remote projects
     * @throws ClientException             the client exception
     * @throws RemoteRestException         if an error occurs on the server
     */
    private List<RemoteProject> getRemoteProjects(Set<String> projects) throws ClientException, RemoteRestException {
        List<RemoteProject> remoteProjects = new ArrayList<>();
        if (projects.size() > 0) {
            List<RemoteProject> list = getProjectListWithNoDetails();
            for (String item : projects) {
                // Projects are matched by name or id first, ignoring case. Only then is an exact,
                // case-sensitive key match tried.
                RemoteProject project = IdNameDescriptionEntity.findByNameOrIdIgnoreCase(item, list);
                if (project == null) {
                    project = list.stream().filter(p -> item.equals(p.getKey())).findFirst().orElse(null);
                }
                if (project == null) {
                    throw new ClientException(client.getText(I18n.error_projects_notFound, quoteString(item)));
                }
                remoteProjects.add(project);
            }
        }
        return remoteProjects;
    }

    /**
     * Gets field meta information.
     *
     * @param field the field id
     * @return the field meta information from cache
     * @throws ClientException        if an error occurs
     * @throws RemoteRestException    if an error occurs at the remote server
     */
    public FieldMeta getFieldMeta(final String field) throws ClientException, RemoteRestException {
        if (fieldMeta == null) {
            // Server admin pages need a web sudo session, so the login is done before the first
            // field lookup.
            if (!client.isCloud()) {
                client.doWebSudoLogin();
            }
            fieldMeta = client.getFieldHelper().getCustomField(field, true, true);
        }
        return fieldMeta;
    }

    /**
     * Gets list of projects with no details.
     *
     * @return project list from cache
     * @throws ClientException             if an error occurs
     * @throws RemoteRestException         if an error occurs on the server
     */
    protected List<RemoteProject> getProjectListWithNoDetails() throws ClientException, RemoteRestException {
        // The project list is held in a static field. It is fetched once and shared by all
        // instances for the life of the class.
        if (projectList == null) {
            projectList = client.getProjectHelper().getRemoteProjectList(false);
        }
        return projectList;
    }

    /**
     * Gets list of global issue types.
     *
     * @return global issue type list from cache
     * @throws ClientException             if an error occurs
     * @throws RemoteRestException         if an error occurs on the server
     */
    protected List<RemoteIssueType> getGlobalIssueTypeList() throws ClientException, RemoteRestException {
        // The issue type list is held in a static field. It is fetched once and shared by all
        // instances.
        if (issueTypeList == null) {
            issueTypeList = client.getIssueTypeHelper().getIssueTypeList(null, true);
        }
        return issueTypeList;
    }

    // the first input is parsed as CSV data, the others are added as they are
    protected Set<String> getInputSet(String[] array) {
        Set<String> set = new LinkedHashSet<>();
        // The flag is cleared after the first element even when that element is blank. So for {"",
        // "X"}, "X" is added as-is and is not parsed as CSV.
        boolean first = true;
        for (String key : array) {
            // Blank entries are skipped. Null or blank input yields an empty set.
            if (StringUtils.isNotBlank(key)) {
                if (first) {
                    for (String entry : CsvUtilities.csvDataAsListWithSingleQuote(key)) {
                        set.add(entry);
                    }
                } else {
                    set.add(key);
                }
            }
            first = false;
        }
        return set;
    }

    /**
     * The REST context helper class.
     */
    private class RestContext {
        Long contextId = null;
        Long issueTypeId = null;
        Long projectId = null;
        Boolean isGlobalContext = null;
        Boolean isAnyIssueType = null;

        public RestContext(JSONObject json) {
            contextId = JsonUtils.getLongOrNull(json, "contextId");
            issueTypeId = JsonUtils.getLongOrNull(json, "issueTypeId");
            projectId = JsonUtils.getLongOrNull(json, "projectId");
            isAnyIssueType = JsonUtils.getBooleanOrNull(json, "isAnyIssueType");
            isGlobalContext = JsonUtils.getBooleanOrNull(json, "isGlobalContext");
        }

        public Long getContextId() {
            return contextId;
        }

        public void setContextId(Long contextId) {
            this.contextId = contextId;
        }

        public Long getIssueTypeId() {
            return issueTypeId;
        }

        public void setIssueTypeId(Long issueTypeId) {
            this.issueTypeId = issueTypeId;
        }

        public Long getProjectId() {
            return projectId;
        }

        public void setProjectId(Long projectId) {
            this.projectId = projectId;
        }

        public boolean isGlobalContext() {
            return isGlobalContext;
        }

        public void setGlobalContext(boolean globalContext) {
            isGlobalContext = globalContext;
        }

        public boolean isAnyIssueType() {
            return isAnyIssueType;
        }

        public void setAnyIssueType(boolean anyIssueType) {
            isAnyIssueType = anyIssueType;
        }
    }
}
