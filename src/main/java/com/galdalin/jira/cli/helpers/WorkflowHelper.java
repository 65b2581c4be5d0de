package com.galdalin.jira.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.I18n;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.objects.RemoteConfigEntity;
import com.galdalin.jira.cli.objects.RemoteIssueType;
import com.galdalin.jira.cli.objects.RemoteProject;
import com.galdalin.jira.cli.objects.RemoteWorkflow;
import com.galdalin.jira.cli.objects.RemoteWorkflowScheme;
import com.galdalin.jira.cli.requesthelpers.PseudoRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WorkflowHelper extends Helper {
    /**
     * Identifier of the default workflow scheme.
     */
    protected static final String DEFAULT_WORKFLOW_SCHEME_ID = "10000";

    /**
     * Constructor
     *
     * @param client JiraClient object.
     */
    public WorkflowHelper(JiraClient client) {
        super(client);
    }

    /**
     * Creates a workflow.
     *
     * @param name        Workflow name.
     * @param description Workflow description.
     * @return Formatted workflow creation message.
     * @throws ClientException         If fails to create workflow.
     * @throws RemoteRestException     if fails to communicate with remote JIRA instance.
     */
    public String createWorkflow(String name, String description) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // createWorkflowInternal does not check its result. Reading the workflow back with
        // throwException true turns a creation that left no workflow into a not-found error.
        createWorkflowInternal(name, description);
        RemoteWorkflow workflow = getWorkflow(name, true);
        // Replacement variables come from the workflow read back from the remote, not from the
        // arguments.
        workflow.setReplacementVariables(client);
        return "Workflow " + CliUtils.quoteString(name) + " created.";
    }

    /**
     * Creates a workflow.
     *
     * @param  name         Workflow name
     * @param  description  Workflow description
     * @throws ClientException        If fails to create workflow.
     * @throws RemoteRestException    if fails to communicate with remote JIRA instance.
     */
    public void createWorkflowInternal(String name, String description)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Web sudo login comes before every post to the secure admin pages in this class.
        client.doWebSudoLogin();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("newWorkflowName", name);
        parameters.put("description", description);
        parameters.put("inline", "true");
        String request = "/secure/admin/workflows/AddWorkflow.jspa";

        PseudoRequestHelper helper = client.getPseudoRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setContentType(DefaultRequestHelper.RequestContentType.FORM_URL_ENCODED);
        // The form body is the generated parameter string without its first character; the import
        // form is built the same way.
        helper.setPostData(CliUtils.generateParameterString(parameters, false).substring(1));
        helper.makeRequest(request);
        helper.handleErrorPattern(null);
    }

    /**
     * Get a workflow.
     *
     * @param  name            Workflow name.
     * @param  throwException  Whether to throw exception.
     * @return RemoteWorkflow  Workflow.
     * @throws ClientException     if fails to get workflow.
     * @throws RemoteRestException if fails to communicate with remote JIRA instance.
     */
    public RemoteWorkflow getWorkflow(String name, boolean throwException) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteWorkflow workflow = null;
        // The name and limit 1 are passed down. On server the name query returns one object; on
        // cloud the first search hit is taken.
        List<RemoteWorkflow> workflows = this.getWorkflowListInternal(name,1, null);
        if (workflows != null && workflows.size() > 0) {
            workflow = workflows.get(0);
        }
        if (workflow == null && throwException){
            throw new Exceptions.ClientException(client.getText(I18n.error_workflow_notFound, CliUtils.quoteString(name)));
        }
        return workflow;
    }

    /**
     * Get a workflow with its status (active/inactive).
     *
     * @param  name            Workflow name.
     * @param  throwException  Whether to throw exception.
     * @return RemoteWorkflow  Workflow.
     * @throws ClientException     if fails to get workflow.
     * @throws RemoteRestException if fails to communicate with remote JIRA instance.
     */
    public RemoteWorkflow getWorkflowWithStatus(String name, boolean throwException) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteWorkflow workflow = null;
        // On cloud, active and inactive searches each run with limit 1 and the active one comes
        // first. On server the admin page is scraped with both tables read.
        List<RemoteWorkflow> workflows = client.isCloud()
                ? getWorkflowListCloudWithStatus(name, 1, null)
                : getWorkflowListServerWithStatus(name, null, 1, null);
        if (workflows != null && workflows.size() > 0) {
            workflow = workflows.get(0);
        }
        if (workflow == null && throwException){
            throw new Exceptions.ClientException(client.getText(I18n.error_workflow_notFound, CliUtils.quoteString(name)));
        }
        return workflow;
    }

    /**
     * Gets a workflow.
     *
     * @param name          Workflow name.
     * @param dateFormat    The date format.
     *
     * @return Formatted workflow message.
     * @throws ClientException         If fails to get workflow.
     * @throws RemoteRestException     if fails to communicate with remote JIRA instance.
     */
    public String getWorkflow(String name, String dateFormat) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteWorkflow workflow = getWorkflow(name, true);

        // dateFormat only acts as a switch. When it is set, the complete date format is taken from
        // the remote application info, not from this value.
        if (StringUtils.isNotBlank(dateFormat)) {
            workflow.setCompleteDateFormat(client.getSystemHelper().getApplicationInfo().getDateCompleteFormat());
        }
        StringBuilder builder = new StringBuilder();
        workflow.appendFormattedOutput(builder, client.getDateFormatHelper());
        String message = "Information for workflow " + name;
        return client.standardFinishNew(message, builder);
    }
    
    /**
     * Copies a workflow.
     *
     * @param  workflow     Workflow name.
     * @param  name         New workflow name.
     * @param  description  New workflow description.
     *
     * @return Formatted workflow copy message.
     * @throws ClientException         If fails to copy workflow.
     * @throws RemoteRestException     If fails to communicate with remote JIRA instance.
     */
    public String copyWorkflow(String workflow, String name, String description) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteWorkflow remoteWorkflow = getWorkflow(workflow, true);
        if (getWorkflow(name, false) != null) {
            throw new Exceptions.ClientException("Workflow " + CliUtils.quoteString(name) + " already exists.");
        }
        Map<String, String> parameters = new HashMap<>();
        parameters.put("workflowName", workflow);
        parameters.put("newWorkflowName", name);
        parameters.put("description", description);
        parameters.put("workflowMode", "live");
        parameters.put("inline", "true");
        client.doWebSudoLogin();

        PseudoRequestHelper helper = client.getPseudoRequestHelper();
        try {
            helper.setRequestType(DefaultRequestHelper.RequestType.POST);
            helper.setContentType(DefaultRequestHelper.RequestContentType.FORM_URL_ENCODED);
            helper.setParameters(parameters);
            if (client.isCloud()) {
                // On cloud the redirect count is set to -1 and a disallowed response is swallowed
                // below. Whether the copy worked is decided only by looking the new name up
                // afterwards, not by the response.
                helper.setRedirectCount(-1);
            }
            helper.makeRequest("/secure/admin/workflows/CloneWorkflow.jspa");
        } catch (Exceptions.RemoteDisallowedException e) {
            // Only cloud tolerates RemoteDisallowedException here; on server it propagates
            // unchanged.
            if (!client.isCloud()) {
                throw e;
            }
        }

        // Success means the copy is now listed under the new name. If it is absent,
        // handleErrorPattern gets this text for the failure message.
        remoteWorkflow = getWorkflow(name, false);
        if (remoteWorkflow == null) {
            helper.handleErrorPattern("Unknown error occurred. Workflow not copied. Use --debug for problem determination.");
        }
        return "Workflow " + CliUtils.quoteString(name) + " created as a copy of " + CliUtils.quoteString(workflow) + ".";
    }

    /**
     * Imports a workflow from a given filepath.
     *
     * @param  name         New workflow name.
     * @param  description  New workflow description.
     * @param  file         Filepath to the XML file.
     *
     * @return Formatted import workflow message.
     * @throws ClientException         If fails to import workflow.
     * @throws RemoteRestException     If fails to communicate with remote JIRA instance.
     */
    public String importWorkflow(String name, String description, String file) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // An existing name is refused before the file is read or anything is posted.
        if (getWorkflow(name, false) != null) {
            throw new Exceptions.ClientException("Workflow with name '" + name + "' already exists.");
        }
        // The file content goes through findReplace before upload, so replacement variables apply
        // inside the XML. filePath stays empty and definition is inline, so the XML travels in the
        // form body.
        String xml = client.findReplace(client.getFileAsString(file, client.getString("encoding")));
        if (client.getDebug()) {
            client.getOut().println("xml: " + xml);
        }
        Map<String, String> parameters = new HashMap<>();
        parameters.put("name", name);
        parameters.put("description", description);
        parameters.put("filePath", "");
        parameters.put("definition", "inline");
        parameters.put("workflowXML", xml);
        client.doWebSudoLogin();
        PseudoRequestHelper helper = client.getPseudoRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setContentType(DefaultRequestHelper.RequestContentType.FORM_URL_ENCODED);
        helper.setPostData(CliUtils.generateParameterString(parameters, false).substring(1));
        helper.makeRequest("/secure/admin/workflows/ImportWorkflowFromXml.jspa");

        // As with copy, success means the workflow is now listed under the new name.
        RemoteWorkflow workflow = getWorkflow(name, false);
        if(workflow == null) {
            helper.handleErrorPattern("Unknown error occurred. Workflow not imported. Use --debug for problem determination.");
        }
        return "Workflow '" + name +  "' imported from XML";
    }

    /**
     * Exports a workflow as XML.
     *
     * @param  name         Workflow name.
     *
     * @return Formatted export workflow message.
     * @throws ClientException         If fails to export workflow.
     * @throws RemoteRestException     If fails to communicate with remote JIRA instance.
     */
    public String exportWorkflow(String name) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Looking the workflow up first turns an unknown name into a not-found error before the
        // export request.
        getWorkflow(name, true);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("workflowName", name);
        parameters.put("workflowMode", "live");
        client.doWebSudoLogin();

        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setContentType(DefaultRequestHelper.RequestContentType.XML);
        helper.setParameters(parameters);
        helper.makeRequest("/secure/admin/workflows/ViewWorkflowXml.jspa");
        String workflowXml = helper.getResponseData().trim();

        // After trimming, any response that does not begin with an XML declaration counts as a
        // failed export.
        if (!workflowXml.startsWith("<?xml")) {
            throw new Exceptions.ClientException("Unknown error occurred. Workflow not exported.");
        }

        String message = "Workflow '" + name +  "' exported as XML";
        return client.standardFinishNew(message, workflowXml);
    }

    /**
     * Deletes a workflow from JIRA instance.
     *
     * @param  name         Workflow name.
     * @param  doContinue   Continue even if no workflow found
     * @return              result message
     * @throws ClientException If the workflow does not exist.
     * @throws Exceptions.RemoteRestException if fails to communicate with remote JIRA instance.
     */
    public String deleteWorkflow(String name, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String message;
        // With doContinue a missing workflow does not throw and is reported as ignored.
        RemoteWorkflow remoteWorkflow = getWorkflow(name, !doContinue);
        if (remoteWorkflow == null) {
            message = "Workflow '" + name + "' not valid. Ignore.";
        } else {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("workflowName", name);
            parameters.put("workflowMode", "live");
            parameters.put("confirmedDelete", "true");
            parameters.put("inline", "true");
            client.doWebSudoLogin();
            DefaultRequestHelper helper = client.getPseudoRequestHelper();
            helper.setParameters(parameters);
            helper.makeRequest("/secure/admin/workflows/DeleteWorkflow.jspa");

            // The delete request does not fail by itself, so the workflow list is read again. The
            // delete counts as failed only while a workflow with this name is still listed.
            // Pattern.LITERAL keeps regex characters in the name from being interpreted, and
            // matches() needs the whole name, case-sensitively.
            List<RemoteWorkflow> list = this.getWorkflowListInternal(1, Pattern.compile(name, Pattern.LITERAL));
            if (list.size() != 0) {
                // The reason is taken from the first paragraph starting with "Cannot delete
                // workflow", up to the next tag. Only the &#39; entity is turned back into an
                // apostrophe; other entities stay as they are.
                Matcher m = Pattern.compile("<p>(Cannot delete workflow[^<]*)").matcher(helper.getResponseData());
                if (m.find()) {
                    throw new Exceptions.ClientException("Workflow not deleted. Reason: " + m.group(1).replace("&#39;", "'"));
                } else {
                    throw new Exceptions.ClientException("Unknown error occurred. Workflow not deleted.");
                }
            }

            message = "Workflow '" + name +  "' deleted.";
        }
        return message;
    }

    /**
     * Associates a workflow to an issue type or, if no issue type is specified,
     * to a workflow scheme as its default workflow.
     *
     * @param  workflowScheme  workflow scheme name or identify
     * @param  workflow  workflow name or identifier
     * @param  issueType issue type name or identifier
     * @return result message
     * @throws ClientException         If the workflow does not exist.
     * @throws Exceptions.RemoteRestException     if fails to communicate with remote JIRA instance.
     */
    public String associateWorkflow(String workflowScheme, String workflow, String issueType)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        client.doWebSudoLogin();
        RemoteWorkflow remoteWorkflow = getWorkflow(workflow, true);
        // With doContinue false a missing scheme throws, so the scheme used below is never null. A
        // blank name selects the default scheme.
        RemoteWorkflowScheme remoteWorkflowScheme = getWorkflowSchemeInternal(workflowScheme, false);
        RemoteIssueType remoteIssueType = null;
        if (org.apache.commons.lang3.StringUtils.isNotBlank(issueType)) {
            // Issue type is given as either ID or name. Known transforms are either from a) ID to name, or b) from
            // one name case to another. Resolve to a remote issue type object in order to associate workflow to
            // the remote instance.
            remoteIssueType = client.getIssueTypeHelper().getIssueType(issueType, null, true);
        }


        String message;

        // Without an issue type the workflow becomes the scheme's default workflow.
        if (remoteIssueType == null) {
            // Names compare exactly. An unchanged default is reported as ignored, and no request
            // is sent.
            if (remoteWorkflowScheme.getDefaultWorkflow().equals(remoteWorkflow.getName())) {
                message = "Workflow " + CliUtils.quoteString(workflow) + " is already associated to scheme " + CliUtils.quoteString(remoteWorkflowScheme.getName()) + ". Ignore.";
            } else {
                associateWorkflow(remoteWorkflowScheme, remoteWorkflow);
                message = "Workflow " + CliUtils.quoteString(remoteWorkflow.getName()) + " associated to scheme " + CliUtils.quoteString(remoteWorkflowScheme.getName()) + ".";
            }
        } else {
            associateWorkflow(remoteWorkflowScheme, remoteWorkflow, remoteIssueType);
            message = "Workflow " + CliUtils.quoteString(remoteWorkflow.getName()) + " associated to issue type " + CliUtils.quoteString(remoteIssueType.getName()) + " for scheme " + CliUtils.quoteString(remoteWorkflowScheme.getName()) + ".";
        }
        return message;
    }

    /**
     * Associate a workflow to a workflow scheme.
     *
     * @param  workflowScheme  workflow scheme
     * @param  workflow        workflow
     *
     * @throws ClientException         If the workflow does not exist.
     * @throws Exceptions.RemoteRestException     If fails to communicate with remote JIRA instance.
     */
    public void associateWorkflow(RemoteWorkflowScheme workflowScheme, RemoteWorkflow workflow)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject json = new JSONObject();
        // The scheme's default workflow is set by workflow name, not by id.
        json.put("defaultWorkflow", workflow.getName());
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.PUT);
        helper.setContentType(DefaultRequestHelper.RequestContentType.JSON);
        helper.setPostData(json);
        helper.makeStandardRequest("/workflowscheme/" + workflowScheme.getIdString());
    }

    /**
     * Associate a workflow to a workflow scheme and issue type.
     *
     * @param  workflowScheme  workflow scheme
     * @param  workflow        workflow
     * @param  issueType       issue type
     *
     * @throws ClientException         If the workflow does not exist.
     * @throws Exceptions.RemoteRestException     If fails to communicate with remote JIRA instance.
     */
    public void associateWorkflow(RemoteWorkflowScheme workflowScheme, RemoteWorkflow workflow, RemoteIssueType issueType)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {

        JSONObject json = new JSONObject();
        // The issue type is given by id in both body and path; the workflow is given by name.
        json.put("issueType", issueType.getIdString());
        json.put("workflow", workflow.getName());

        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.PUT);
        helper.setContentType(DefaultRequestHelper.RequestContentType.JSON);
        helper.setPostData(json);
        helper.makeStandardRequest("/workflowscheme/" + workflowScheme.getIdString() + "/issuetype/" + issueType.getIdString());
    }

    /**
     * Returns a list of Jira workflows.
     *
     * @param limit    Max workflows max limit.
     * @param pattern  Pattern to compare to workflows.
     *
     * @return List of remote workflows.
     * @throws ClientException         If fails to get the workflow list.
     * @throws Exceptions.RemoteRestException     If fails to communicate with remote JIRA instance.
     */
    public List<RemoteWorkflow> getWorkflowListInternal(int limit, Pattern pattern)
            throws Exceptions.ClientException, Exceptions.RemoteRestException  {
        return client.isCloud() ? getWorkflowListCloud(null, limit, pattern)
                : getWorkflowListServer(null, limit, pattern);
    }

    /**
     * Returns a list of Jira workflows.
     *
     * @param workflow Workflow name.
     * @param limit    Max workflows max limit.
     * @param pattern  Pattern to compare to workflows.
     *
     * @return List of remote workflows.
     * @throws ClientException         If fails to get the workflow list.
     * @throws Exceptions.RemoteRestException     If fails to communicate with remote JIRA instance.
     */
    public List<RemoteWorkflow> getWorkflowListInternal(String workflow, int limit, Pattern pattern)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return client.isCloud() ? getWorkflowListCloud(workflow, limit, pattern)
                : getWorkflowListServer(workflow, limit, pattern);
    }

    /**
     * Returns a list of Jira workflows in the Jira Cloud version.
     *
     * @param workflow Workflow name.
     * @param limit    Max workflows max limit.
     * @param pattern  Pattern to compare to workflows.
     *
     * @return List of remote cloud workflows.
     * @throws ClientException         If fails to get the workflow list.
     * @throws Exceptions.RemoteRestException     If fails to communicate with remote JIRA instance.
     */
    public List<RemoteWorkflow> getWorkflowListCloud(String workflow, int limit, Pattern pattern)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return getWorkflowListCloud(workflow, null, limit, pattern);
    }


    /**
     * Returns a list of Jira cloud workflows with its status (active/inactive).
     *
     * @param workflow Workflow name.
     * @param limit    Max workflows max limit.
     * @param pattern  Pattern to compare to workflows.
     *
     * @return List of remote cloud workflows.
     * @throws ClientException         If fails to get the workflow list.
     * @throws Exceptions.RemoteRestException     If fails to communicate with remote JIRA instance.
     */
    public List<RemoteWorkflow> getWorkflowListCloudWithStatus(String workflow, int limit, Pattern pattern)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteWorkflow> list = new ArrayList<>();

        // Active workflows are fetched before inactive ones, each call capped at limit. The
        // combined list can hold up to twice limit before it is cut back below.
        List<RemoteWorkflow> activeList = getWorkflowListCloud(workflow, true, limit, pattern);
        list.addAll(activeList);
        List<RemoteWorkflow> inactiveList = getWorkflowListCloud(workflow, false, limit, pattern);
        list.addAll(inactiveList);

        List<RemoteWorkflow> result = new ArrayList<>();
        for (RemoteWorkflow wf : list) {
            result.add(wf);
            // Cutting in list order keeps active workflows first: with limit 1, an active match
            // wins over an inactive one.
            if (result.size() >= limit) {
                break;
            }
        }
        return result;
    }

    /**
     * Returns a list of Jira server workflows with its status (active/inactive).
     *
     * @param workflow Workflow name.
     * @param activeStatus Check what is the status (active/inactive) of the workflow
     * @param limit    Max workflows max limit.
     * @param pattern  Pattern to compare to workflows.
     *
     * @return List of remote server workflows with active status.
     * @throws ClientException         If fails to get the workflow list.
     * @throws Exceptions.RemoteRestException     If fails to communicate with remote JIRA instance.
     */
    public List<RemoteWorkflow> getWorkflowListServerWithStatus(String workflow, Boolean activeStatus, int limit, Pattern pattern)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteWorkflow> list = new ArrayList<>();

        // get the workflow list from the UI
        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.makeRequest("/secure/admin/workflows/ListWorkflows.jspa");
        String response = helper.getResponseData();
        // The admin page reports failures as an AUI error block in the HTML rather than through
        // the status. Its text becomes a RemoteRestException.
        String errorData = CliUtils.getAuiErrorMessage(response);
        if (errorData != null) {
            throw new Exceptions.RemoteRestException(errorData);
        }

        Document document = Jsoup.parse(helper.getResponseData());
        List<RemoteWorkflow> remoteWorkflowlist = new ArrayList<>();

        // get active workflows table
        if (activeStatus == null || activeStatus) {
            Elements activeNodes = document.select("table[id=active-workflows-table]");
            // A missing table adds nothing, and the other table is still read.
            if (!activeNodes.isEmpty()) {
                Elements workflowNodes = activeNodes.get(0).select("tbody > tr");
                for (Element workflowNode : workflowNodes) {
                    String workflowName = workflowNode.select("td > strong").text();
                    RemoteWorkflow remoteWorkflow = new RemoteWorkflow(workflowName);
                    remoteWorkflow.setIsActive(true);
                    remoteWorkflowlist.add(remoteWorkflow);
                }
            }
        }

        // get inactive workflows table
        if (activeStatus == null || !activeStatus) {
            Elements inactiveNodes = document.select("table[id=inactive-workflows-table]");
            if (!inactiveNodes.isEmpty()) {
                Elements workflowNodes = inactiveNodes.get(0).select("tbody > tr");
                for (Element workflowNode : workflowNodes) {
                    String workflowName = workflowNode.select("td > strong").text();
                    RemoteWorkflow remoteWorkflow = new RemoteWorkflow(workflowName);
                    remoteWorkflow.setIsActive(false);
                    remoteWorkflowlist.add(remoteWorkflow);
                }
            }
        }

        // filter the active/inactive workflow based on given parameters
        for (RemoteWorkflow remoteWorkflow : remoteWorkflowlist) {
            // A blank name keeps every row; otherwise names compare ignoring case. The pattern
            // must match the full name. Active rows come first because the active table is read
            // first.
            if ((StringUtils.isBlank(workflow) || remoteWorkflow.getName().equalsIgnoreCase(workflow))
                    && (pattern == null || pattern.matcher(remoteWorkflow.getName()).matches())) {
                list.add(remoteWorkflow);
                if (list.size() >= limit) {
                    break;
                }
            }
        }
        return list;
    }

    /**
     * Returns a list of Jira workflows in the Jira Cloud version.
     *
     * @param workflow Workflow name.
     * @param active  Boolean for if the workflow is active or inactive
     * @param limit    Max workflows max limit.
     * @param pattern  Pattern to compare to workflows.
     *
     * @return List of remote cloud workflows.
     * @throws ClientException         If fails to get the workflow list.
     * @throws Exceptions.RemoteRestException     If fails to communicate with remote JIRA instance.
     */
    public List<RemoteWorkflow> getWorkflowListCloud(String workflow, Boolean active, int limit, Pattern pattern)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteWorkflow> list = new ArrayList<>();

        final int maxResults = 50;
        int startAt = 0;
        boolean isLast = false; // the signal that there are no more workflows coming
        DefaultRequestHelper helper = client.getRequestHelper();

        Map<String, String> parameters = new HashMap<>();
        parameters.put("maxResults", Integer.toString(maxResults));
        parameters.put("expand", "default");
        if (StringUtils.isNotBlank(workflow)) {
            parameters.put("workflowName", workflow);
        }
        if (active != null) {
            parameters.put("isActive", active ? "true" : "false");
        }

        while (!isLast) {
            parameters.put("startAt", Integer.toString(startAt));
            helper.setParameters(parameters);
            helper.makeStandardRequest("/workflow/search");
            JSONObject response = JsonUtils.getJson(helper.getResponseData());
            isLast = JsonUtils.getBoolean(response, "isLast");

            JSONArray jsonArray = JsonUtils.getJsonArray(response, "values");
            if (jsonArray != null) {
                for (Object object : jsonArray) {
                    RemoteWorkflow remoteWorkflow = new RemoteWorkflow((JSONObject) object);
                    // active is passed as given, so a search without a status filter sets null
                    // here.
                    remoteWorkflow.setIsActive(active);
                    // The pattern is applied here on the client and must match the whole name. The
                    // workflowName and isActive parameters are filtered by the remote side.
                    if (pattern == null || pattern.matcher(remoteWorkflow.getName()).matches()) {
                        list.add(remoteWorkflow);
                        // The size check comes after the add, so a limit of zero or below still
                        // keeps the first match.
                        if (list.size() >= limit) {
                            break;
                        }
                    }
                }
            }

            // The inner break only leaves the for loop; this second check stops paging as well.
            // Otherwise paging ends when a response reports isLast.
            if ((list.size() >= limit)) {
                break;
            }

            // startAt moves by the requested page size, not by the count returned: 0, 50, 100 and
            // so on.
            startAt += maxResults;
        }
        return list;
    }

    /**
     * Returns a list of Jira workflows in the Jira Data Center version.
     *
     * @param workflow Workflow name.
     * @param limit    Max workflows max limit.
     * @param pattern  Pattern to compare to workflows.
     *
     * @return List of remote data center workflows.
     * @throws ClientException         If fails to get the workflow list.
     * @throws Exceptions.RemoteRestException     If fails to communicate with remote JIRA instance.
     */
    public List<RemoteWorkflow> getWorkflowListServer(String workflow, int limit, Pattern pattern)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteWorkflow> list = new ArrayList<>();
        DefaultRequestHelper helper = client.getRequestHelper();
        // The name parameter is set only when a name is given; without it the whole list is
        // requested.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(workflow)) {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("workflowName", workflow);
            helper.setParameters(parameters);
        }
        helper.makeStandardRequest(RemoteWorkflow.getRequestBase());
        // Given a name, the response is a single object. At most one entry comes back, and limit
        // and pattern are not applied. A null response yields an empty list.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(workflow)) {
            JSONObject json = helper.getResponseJsonOrNull();
            if (json != null) {
                RemoteWorkflow entry = new RemoteWorkflow(json);
                list.add(entry);
            }
        } else {
            List<JSONObject> jsonList = helper.getResponseJsonArray();
            if (jsonList != null) {
                for (JSONObject json : jsonList) {
                    RemoteWorkflow entry = new RemoteWorkflow(json);
                    if (pattern == null || pattern.matcher(entry.getName()).matches()) {
                        list.add(entry);
                        if (list.size() >= limit) {
                            break;
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Gets a list of Jira workflows and their details and then prints them to standard output.
     *
     * @param limit        Max workflows limit.
     * @param pattern      Pattern to compare to workflow.
     * @param dateFormat   The date format.
     *
     * @return Formatted workflow list.
     * @throws ClientException     If fails to get the workflow list.
     * @throws RemoteRestException if fails to communicate with remote JIRA instance.
     */
    public String getWorkflowList(int limit, Pattern pattern, String dateFormat) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteWorkflow> list = this.getWorkflowListInternal(limit, pattern);
        int outputFormat = client.getInteger("outputFormat");
        // Only output formats above 1 trigger the scheme lookup, which reads every workflow
        // scheme.
        if (outputFormat > 1) {
            setWorkflowSchemesForWorkflows(list);
        }
        StringBuilder builder = new StringBuilder();
        // No header is written when appending to an existing file.
        if (!client.isExistingFileWithAppend()) {
            RemoteWorkflow.appendCsvHeader(builder, outputFormat);
            builder.append("\n");
        }

        for (RemoteWorkflow entry : list) {
            // As for a single workflow, dateFormat only switches on the complete date format from
            // the application info.
            if (StringUtils.isNotBlank(dateFormat)) {
                entry.setCompleteDateFormat(client.getSystemHelper().getApplicationInfo().getDateCompleteFormat());
            }

            entry.appendCsv(builder, client.getDateFormatHelper(), outputFormat);
            builder.append("\n");
        }
        String message = list.size() + " workflows in list";
        return client.standardFinishNew(message, list.size() > 0, builder);
    }

    protected void setWorkflowSchemesForWorkflows(List<RemoteWorkflow> list)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Map<String, Set<RemoteWorkflowScheme>> workflowToSchemeMapping = new HashMap<>();
        Map<String, Set<RemoteWorkflowScheme>> workflowToDraftSchemeMapping = new HashMap<>();
        // All schemes are read with details and drafts and no limit. With drafts this adds one
        // request per scheme.
        List<RemoteWorkflowScheme> schemes = this.getWorkflowSchemeListInternal(
                true, false, false, true, Integer.MAX_VALUE, null);
        for (RemoteWorkflowScheme scheme : schemes) {
            List<String> workflowNames = new ArrayList<>();
            if (scheme.getIssueTypeMap() != null && scheme.getIssueTypeMap().size() > 0) {
                workflowNames.addAll(scheme.getIssueTypeMap().values());
            }
            if (scheme.getDefaultWorkflow() != null) {
                workflowNames.add(scheme.getDefaultWorkflow());
            }
            // The default workflow and the issue type workflows are treated alike. A workflow used
            // by several issue types of one scheme adds the same scheme object repeatedly, and the
            // set keeps it once.
            for (String key : workflowNames) {
                // Draft and active schemes are kept in separate maps and set into separate fields
                // of the workflow.
                if (scheme.isDraft()) {
                    if (!workflowToDraftSchemeMapping.containsKey(key)) {
                        Set<RemoteWorkflowScheme> values =  new HashSet<>();
                        workflowToDraftSchemeMapping.put(key, values);
                    }
                    workflowToDraftSchemeMapping.get(key).add(scheme);
                } else {
                    if (!workflowToSchemeMapping.containsKey(key)) {
                        Set<RemoteWorkflowScheme> values =  new HashSet<>();
                        workflowToSchemeMapping.put(key, values);
                    }
                    workflowToSchemeMapping.get(key).add(scheme);
                }
            }
        }
        // Workflow names are matched exactly. A workflow no scheme uses gets no assigned schemes
        // set.
        for (RemoteWorkflow entry : list) {
            if (workflowToSchemeMapping.containsKey(entry.getName())) {
                entry.setAssignedSchemes(workflowToSchemeMapping.get(entry.getName()));
            }
            if (workflowToDraftSchemeMapping.containsKey(entry.getName())) {
                entry.setAssignedDraftSchemes(workflowToDraftSchemeMapping.get(entry.getName()));
            }
        }
    }

    /**
     * Runs a command for each workflow.
     *
     * @param limit    Max limit.
     * @param pattern  Pattern to compare to workflow.
     *
     * @return Result message.
     * @throws ClientException         If fails.
     * @throws Exceptions.RemoteRestException     if fails to communicate with remote JIRA instance.
     */
    public String runFromWorkflowList(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteWorkflow> list = this.getWorkflowListInternal(limit, pattern);
        String message = new RunTrackingHelper(client, true).run(list);
        return message;
    }

    /**
     * Creates a workflow scheme.
     *
     * @param name             Workflow scheme name.
     * @param description      Workflow scheme description.
     * @param workflow         Default workflow.
     * @return Formatted workflow scheme creation message.
     * @throws ClientException         If fails to create workflow scheme.
     * @throws RemoteRestException     if fails to communicate with remote JIRA instance.
     */
    public String createWorkflowScheme(String name, String description, String workflow) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("description", description);
        if (StringUtils.isNotBlank(workflow)) {
            json.put("defaultWorkflow", workflow);
        }
        client.doWebSudoLogin();

        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setPostData(json);
        helper.makeStandardRequest(RemoteWorkflowScheme.getRequestBase());
        return "Workflow scheme " + CliUtils.quoteString(name) + " created.";
    }

    /**
     * Get a workflow scheme.
     *
     * @param  id                    Workflow scheme identifier.
     * @return RemoteWorkflowScheme  Workflow scheme object.
     * @throws ClientException         if fails to get workflow scheme.
     * @throws RemoteRestException     if fails to communicate with remote JIRA instance.
     */
    protected RemoteWorkflowScheme getWorkflowSchemeInternal(long id) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        client.doWebSudoLogin();
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.makeStandardRequest(RemoteWorkflowScheme.getRequest(id));
        return new RemoteWorkflowScheme(helper.getResponseJson());
    }

    /**
     * Get a workflow scheme.
     *
     * @param  name            Workflow scheme name.
     * @param  doContinue      Continue if no workflow scheme found.
     * @return RemoteWorkflowScheme  Workflow scheme object; can be <code>null</code> if <code>doContinue</code> is <code>true</code>
     * @throws ClientException         if fails to get workflow scheme.
     * @throws RemoteRestException     if fails to communicate with remote JIRA instance.
     */
    protected RemoteWorkflowScheme getWorkflowSchemeInternal(String name, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Long schemeId = null;

        // A blank name or "@default" in any case means the default scheme. Other names are looked
        // up with a literal pattern and limit 1, so regex characters in the name are not
        // interpreted.
        if (StringUtils.isNotBlank(name) && !name.equalsIgnoreCase("@default")) {
            List<RemoteWorkflowScheme> list = getWorkflowSchemeListInternal(1, Pattern.compile(name, Pattern.LITERAL));
            if (list.size() == 0) {
                if (!doContinue) {
                    throw new Exceptions.ClientException("Workflow scheme with name " + CliUtils.quoteString(name) + " not found.");
                }
            } else {
                schemeId = list.get(0).getId();
            }
        } else {
            // CliUtils.getLong is given 10000 as its fallback value, the same number as the
            // constant.
            schemeId = CliUtils.getLong(DEFAULT_WORKFLOW_SCHEME_ID, 10000L);
        }

        // The name lookup only yields the id; the scheme is then read again by id for its full
        // content. The result is null only when doContinue allowed a miss.
        return (schemeId == null ?  null : getWorkflowSchemeInternal(schemeId));
    }

    /**
     * Get remote workflow scheme object basic.
     *
     * @param  scheme  workflow scheme name or id
     * @param  throwNotFoundException  whether to throw if the scheme is not found
     * @return remote workflow scheme object, basic information only (excl. information for project association)
     * @throws ClientException if fails
     * @throws RemoteRestException if fails to communicate with remote JIRA instance
     */
    public RemoteWorkflowScheme getRemoteWorkflowSchemeBasic(String scheme, boolean throwNotFoundException)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {

        // default to id '10000', aka, "@default"
        String idOrName = StringUtils.isBlank(scheme) || "@default".equalsIgnoreCase(scheme) ? "10000" : scheme;

        // get list of workflow schemes
        List<RemoteWorkflowScheme> list = getWorkflowSchemeListInternal(false, false, false, Integer.MAX_VALUE, null);
        // look up by name or id
        RemoteWorkflowScheme remoteWorkflowScheme = list
                .stream()
                .filter(s -> idOrName.equalsIgnoreCase(s.getIdString()) || idOrName.equals(s.getName()))
                .findFirst()
                .orElse(null);
        // Above, blank or "@default" became the id "10000". Ids compare ignoring case, names must
        // match exactly, and the whole list is read with no limit.
        if (throwNotFoundException && remoteWorkflowScheme == null) {
            throw new Exceptions.ClientException("Workflow scheme " + CliUtils.quoteString(scheme) + " not found.");
        }

        return remoteWorkflowScheme;
    }

    /**
     * Get a workflow scheme.
     *
     * @param  project               Project.
     * @return RemoteWorkflowScheme  Workflow scheme object.
     * @throws ClientException         if fails to get workflow scheme.
     * @throws RemoteRestException     if fails to communicate with remote JIRA instance.
     */
    public RemoteWorkflowScheme getWorkflowScheme(RemoteProject project) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // On cloud the scheme comes from the per-project query; the loop stops at the first value
        // that carries an id.
        if (client.isCloud()) {
            DefaultRequestHelper helper = client.getRequestHelper();
            helper.setRequestType(DefaultRequestHelper.RequestType.GET);
            String request = "/workflowscheme/project?projectId=" + project.getIdString();
            helper.makeStandardRequest(request);
            JSONObject response = JsonUtils.getJson(helper.getResponseData());

            JSONArray jsonArray = JsonUtils.getJsonArray(response, "values");
            RemoteWorkflowScheme remoteWorkflowScheme = null;
            if (jsonArray != null) {
                for (Object object : jsonArray) {
                    remoteWorkflowScheme = new RemoteWorkflowScheme(JsonUtils.getJson((JSONObject) object, "workflowScheme"));
                    if (remoteWorkflowScheme != null && remoteWorkflowScheme.getId() != null) {
                        break;
                    }
                }
            }
            return remoteWorkflowScheme;
        } else {
            // Get all schemes from server, retrieve scheme that it used by the given project.
            List<RemoteWorkflowScheme> list = getWorkflowSchemeListInternal(false, true, false, Integer.MAX_VALUE, null);
            return list.stream()
                    .filter(ws -> RemoteProject.exist(project, ws.getProjects()))
                    .findFirst()
                    .orElse(null);
        }
    }

    /**
     * Add associated projects to workflow scheme.
     *
     * @param schemes workflow scheme list
     *
     * @throws ClientException if fails
     * @throws Exceptions.RemoteRestException if fails to communicate with remote JIRA instance
     */
    protected void addAssociatedProjects(List<RemoteWorkflowScheme> schemes) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        // get all remote projects
        List<RemoteProject> allProjects = client.getProjectHelper().getRemoteProjectList(false);

        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.GET);

        // get all schemes to be associated with scheme and hence project
        // request project ids in chunks to keep the url length limited
        int chunkSize = 100;
        // Worked example with chunkSize 100: 250 projects give chunk 2 and passes over 0-99,
        // 100-199 and 200-249. 200 projects also give chunk 2, and the third pass builds nothing.
        int chunk = allProjects.size() / chunkSize;
        for (int i = 0; i <= chunk; i++) {
            StringBuilder sb = new StringBuilder();
            // Each id is appended as projectId=<id>&, so every request ends with a trailing &.
            for (int j = i * chunkSize; (j < (i + 1) * chunkSize) & (j < allProjects.size()); j++) {
                sb.append("projectId=")
                        .append(allProjects.get(j).getIdString())
                        .append("&");
            }

            // This also stops at once when there are no projects, so then no request is made.
            if (sb.length() == 0) {
                break;
            }

            String request = "/workflowscheme/project?" + sb.toString();
            helper.makeStandardRequest(request);
            JSONObject response = JsonUtils.getJson(helper.getResponseData());

            JSONArray jsonArray = JsonUtils.getJsonArray(response, "values");
            if (jsonArray != null) {
                for (Object object : jsonArray) {
                    // workflowScheme
                    JSONObject scheme = JsonUtils.getJson((JSONObject) object, "workflowScheme");
                    String schemeName = scheme == null ? null : (String) scheme.get("name");
                    // project ids
                    JSONArray projectIdArray = JsonUtils.getJsonArray((JSONObject) object, "projectIds");
                    // set projects in schemes
                    schemes.forEach(s -> {
                        // Schemes are matched to the response by exact name. Every project whose
                        // id string appears in projectIds is appended to that scheme's project
                        // list.
                        if (s.getName().equals(schemeName)) {
                            for (RemoteProject remoteProject : allProjects) {
                                if (projectIdArray.contains(remoteProject.getIdString())) {
                                    s.getProjects().add(remoteProject);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Get a workflow scheme.
     *
     * @param  name         Workflow scheme name.
     * @return Workflow scheme string.
     * @throws ClientException         if fails to get workflow scheme.
     * @throws RemoteRestException     if fails to communicate with remote JIRA instance.
     */
    public String getWorkflowScheme(String name) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteWorkflowScheme workflowScheme = getWorkflowSchemeInternal(name, false);
        StringBuilder builder = new StringBuilder();
        workflowScheme.appendFormattedOutput(builder, client.getFlag("suppressId"));
        workflowScheme.setReplacementVariables(client.getReplaceMap());
        String message = "Information for workflow scheme '" + workflowScheme.getName() + "'";
        return client.standardFinishNew(message, builder);
    }

    /**
     * Get list of remote workflow scheme objects, basic information only.
     *
     * @param  limit                max list size
     * @param  pattern              name pattern
     * @return list of remoter workflow scheme objects; basic information only
     * @throws ClientException if fails
     * @throws RemoteRestException if fails to communicate with remote JIRA instance
     */
    public List<RemoteWorkflowScheme> getWorkflowSchemeListInternal(int limit, Pattern pattern)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return getWorkflowSchemeListInternal(false, false, false, limit, pattern);
    }

    /**
     * Get list of remote workflow scheme objects.
     * Note, if includeDrafts is true that could generate a large number of REST API remote calls to the remote JIRA
     * server instance.
     *
     * @param  withDetails          flag indicating with details (e.g. retrieving from server; mapping of issue type
     *                              to workflow)
     * @param  populateProjects     retrieve list of associated projects, per scheme
     * @param  onlyDeleteEnabled    only include scheme enabled for deletion; this means that a) scheme is not the
     *                              default scheme, and b) not associated to any project
     * @param  includeDrafts        include drafts in list
     * @param  limit                max list size
     * @param  pattern              name pattern
     * @return list of remote workflow scheme objects
     * @throws ClientException if fails
     * @throws RemoteRestException if fails to communicate with remote JIRA instance
     */
    public List<RemoteWorkflowScheme> getWorkflowSchemeListInternal(
            boolean withDetails, boolean populateProjects, boolean onlyDeleteEnabled, boolean includeDrafts,
            int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        List<RemoteWorkflowScheme> list = getWorkflowSchemeListInternal(
                withDetails, populateProjects, onlyDeleteEnabled, limit, pattern);

        // process possible inclusion of drafts in the list
        if (includeDrafts) {
            // Each scheme is followed directly by its draft, and drafts count toward limit.
            // Example with limit 3 and schemes A and B, both with drafts: A, A's draft, B. B's
            // draft is dropped because limit is checked right after B is added.
            List<RemoteWorkflowScheme> newList =  new ArrayList<>();
            for ( RemoteWorkflowScheme originalScheme : list ) {
                // add original to new
                newList.add(originalScheme);
                if (newList.size() >= limit) {
                    break;
                }
                // add draft (if it exists) to new
                RemoteWorkflowScheme draft = getWorkflowSchemeDraft(originalScheme);
                // A draft is kept only if it also matches the pattern; the original already passed
                // it in the list call.
                if (draft == null || (pattern != null && !pattern.matcher(draft.getName()).matches())) {
                    continue;
                }
                newList.add(draft);
                if (newList.size() >= limit) {
                    break;
                }
            }
            // overwrite original list with new list
            list.clear();
            list = newList;
            return list;
        } else {
            return list;
        }
    }

    public List<RemoteWorkflowScheme> getWorkflowSchemeListInternal(
            boolean withDetails, boolean populateProjects, boolean onlyDeleteEnabled, int limit, Pattern pattern)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteWorkflowScheme> list = new ArrayList<>();
        // get the list of issue types...
        // ... when asking for explicit details, which is used to map issue type IDs to names
        List<RemoteIssueType> issueTypeList = withDetails
                ? client.getIssueTypeHelper().getIssueTypeList(null, false)
                : new ArrayList<>();

        if (client.isCloud()) {
            // limit and pattern are applied while paging, before onlyDeleteEnabled removes
            // schemes. With that filter the result can be shorter than limit even when more
            // deletable schemes exist.
            list = getWorkflowSchemeListCloud(limit, pattern);
            // Setting the "deleteEnabled" (not default scheme and not associated to any project) for cloud instances.
            if (list != null && list.size() > 0) {
                if (populateProjects) {
                    addAssociatedProjects(list);
                }
                // Removal goes through the iterator so the list can shrink while it is walked.
                Iterator<RemoteWorkflowScheme> it = list.iterator();
                while (it.hasNext()) {
                    RemoteWorkflowScheme scheme = it.next();
                    // deleteEnabled is recomputed only when projects were populated: a scheme with
                    // no associated projects counts as deletable. Without populateProjects each
                    // scheme keeps the value it was built with.
                    if (populateProjects) {
                        if (scheme.getProjects() != null && scheme.getProjects().size() > 0) {
                            scheme.setDeleteEnabled(false);
                        } else {
                            scheme.setDeleteEnabled(true);
                        }
                    }
                    if (onlyDeleteEnabled && !scheme.isDeleteEnabled()) {
                        it.remove();
                    }
                    // set issue types
                    if (withDetails) {
                        scheme.setIssueTypeList(issueTypeList);
                    }
                }
                for (RemoteWorkflowScheme scheme : list) {
                    if (populateProjects) {
                        if (scheme.getProjects() != null && scheme.getProjects().size() > 0) {
                            scheme.setDeleteEnabled(false);
                        } else {
                            scheme.setDeleteEnabled(true);
                        }
                    }
                    // set issue types
                    if (withDetails) {
                        scheme.setIssueTypeList(issueTypeList);
                    }
                }
            }
        } else {
            // in case of server instances, rely on the ConfigManagement add-in
            List<RemoteConfigEntity> entityList = client.getConfigManagementHelper().getWorkflowSchemeList(limit, pattern);
            for (RemoteConfigEntity entity : entityList) {
                RemoteWorkflowScheme entry = new RemoteWorkflowScheme(entity.getId(), entity.getName(), entity.getDescription());
                entry.setDeleteEnabled(entity.isDeleteEnabled());
                if (onlyDeleteEnabled && !entry.isDeleteEnabled()) {
                    continue;
                }
                if (entity.getRelatedList() != null && entity.getRelatedList().size() > 0) {
                    List<RemoteProject> projectLists = entity.getRelatedList().stream().map(key -> new RemoteProject(key)).collect(Collectors.toList());
                    entry.setProjects(projectLists);
                }
                // when asking for explicit details, the workflow scheme object retrieved from the remote JIRA server
                // will include the issue type to workflow mapping
                if (withDetails) {
                    // withDetails costs one extra request per scheme to read its default workflow,
                    // draft flag and issue type mapping.
                    RemoteWorkflowScheme item = getWorkflowSchemeInternal(entry.getId());
                    entry.setDefaultWorkflow(item.getDefaultWorkflow());
                    entry.setDraft(item.isDraft());
                    entry.setIssueTypeMap(item.getIssueTypeMap());
                    entry.setIssueTypeList(issueTypeList);
                }
                list.add(entry);
            }
        }
        return list;
    }

    /**
     * Get list of draft workflow scheme objects for list of provided workflow schemes.
     * @param workflowSchemeList a list of (active) workflow scheme objects
     * @return list of draft workflow schemes
     * @throws ClientException if fails
     * @throws Exceptions.RemoteRestException if fails to communicate with remote JIRA instance
     */
    public List<RemoteWorkflowScheme> getRemoteWorkflowSchemeDrafts(List<RemoteWorkflowScheme> workflowSchemeList)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteWorkflowScheme> drafts = new ArrayList<>();
        for (RemoteWorkflowScheme scheme : workflowSchemeList) {
            RemoteWorkflowScheme draft = getWorkflowSchemeDraft(scheme);
            if (draft != null) {
                drafts.add(draft);
            }
        }

        return drafts;
    }

    /**
     * Get the draft of a workflow scheme.
     *
     * Note, that a current draft cannot be identified from the active scheme as its id is different.
     * Thus a query will be performed to get the draft object.
     *
     * @param activeScheme the active scheme
     * @return draft scheme; <code>null</code> if no draft exists
     * @throws ClientException if fails
     * @throws Exceptions.RemoteRestException if fails to communicate with remote JIRA instance
     */
    public RemoteWorkflowScheme getWorkflowSchemeDraft(RemoteWorkflowScheme activeScheme)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteWorkflowScheme draftScheme = null;
        Long id = activeScheme.getId();

        try {
            // id of the active scheme is used to query its draft
            DefaultRequestHelper helper = client.getRequestHelper();
            helper.setRequestType(DefaultRequestHelper.RequestType.GET);
            helper.makeStandardRequest("/workflowscheme/" + id + "/draft");
            draftScheme = new RemoteWorkflowScheme(helper.getResponseJson());

        } catch (Exceptions.RemoteResourceNotFoundException e) {
            // suppress "not found" exception as may occur when there is not a draft defined
        }

        // Null when the remote answered not found; every other failure propagates.
        return draftScheme;
    }

    /**
     * Returns a list of Jira workflow schemes in the Jira Cloud version.
     *
     * @param limit    Max workflow schemes max limit.
     * @param pattern  Pattern to compare to workflow schemes.
     *
     * @return List of remote cloud workflow schemes.
     * @throws ClientException         If fails to get the workflow scheme list.
     * @throws Exceptions.RemoteRestException     If fails to communicate with remote JIRA instance.
     */
    public List<RemoteWorkflowScheme> getWorkflowSchemeListCloud(int limit, Pattern pattern)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteWorkflowScheme> list = new ArrayList<>();

        // Paging works as in the workflow search: pages of 50 until isLast is reported or limit is
        // reached.
        final int maxResults = 50;
        int startAt = 0;
        boolean isLast = false; // the signal that there are no more workflow schemes
        DefaultRequestHelper helper = client.getRequestHelper();

        Map<String, String> parameters = new HashMap<>();
        parameters.put("maxResults", Integer.toString(maxResults));

        while (!isLast) {
            parameters.put("startAt", Integer.toString(startAt));
            helper.setParameters(parameters);
            helper.makeStandardRequest("/workflowscheme");
            JSONObject response = JsonUtils.getJson(helper.getResponseData());
            isLast = JsonUtils.getBoolean(response, "isLast");

            JSONArray jsonArray = JsonUtils.getJsonArray(response, "values");
            if (jsonArray != null) {
                for (Object object : jsonArray) {
                    RemoteWorkflowScheme remoteWorkflowsScheme = new RemoteWorkflowScheme((JSONObject) object);
                    if (pattern == null || pattern.matcher(remoteWorkflowsScheme.getName()).matches()) {
                        list.add(remoteWorkflowsScheme);
                        if (list.size() >= limit) {
                            break;
                        }
                    }
                }
            }

            if ((list.size() >= limit)) {
                break;
            }
            startAt += maxResults;
        }
        // The list is sorted by name, ignoring case, only after paging. With a limit, the kept
        // schemes are the first ones in remote order, not the alphabetically first.
        Collections.sort(list, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return list;
    }

    /**
     * Gets a list of Jira workflow schemes and their details and then prints to output stream.
     *
     * @param limit  Max workflow schemes to get.
     * @param pattern Pattern to compare to workflow scheme.
     * @param outputFormat 0, 1 or 2.
     *
     * @return Formatted workflow scheme list message
     * @throws ClientException     If fails to get the workflow scheme list.
     * @throws RemoteRestException if fails to communicate with remote JIRA instance.
     */
    public String getWorkflowSchemeList(int limit, Pattern pattern, int outputFormat) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        boolean onlyDeleteEnabled = client.hasOption("deleteEnabled");
        boolean includeDrafts = client.hasOption("includeDrafts");
        // Details are read only for output formats above 1. Projects are always populated so
        // deleteEnabled reflects current project associations.
        List<RemoteWorkflowScheme> list = getWorkflowSchemeListInternal(outputFormat > 1, true, onlyDeleteEnabled, includeDrafts, limit, pattern);

        boolean suppressId = client.getFlag("suppressId");
        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            RemoteWorkflowScheme.appendCsvHeader(builder, outputFormat);
            builder.append("\n");
        }

        for (RemoteWorkflowScheme entry : list) {
            entry.appendCsv(builder, outputFormat, suppressId);
            builder.append("\n");
        }
        String message = client.getText(I18n.completion_workflows_schemelist, list.size());
        return client.standardFinishNew(message, list.size() > 0, builder);
    }

    /**
     * Runs a command for each workflow scheme.
     *
     * @param limit  Max workflow schemes to get.
     * @param pattern Pattern to compare to workflow scheme.
     *
     * @return Formatted message
     * @throws ClientException     If fails to get the workflow scheme list.
     * @throws Exceptions.RemoteRestException if fails to communicate with remote JIRA instance.
     */
    public String runFromWorkflowSchemeList(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        boolean includeDrafts = client.hasOption("includeDrafts");
        // Drafts are rejected with an error rather than dropped; the list below never includes
        // them.
        if (includeDrafts) {
            throw new Exceptions.ParameterClientException(client.getText(I18n.error_workflows_draftsNotSupported));
        }

        List<RemoteWorkflowScheme> list = getWorkflowSchemeListInternal(limit, pattern);
        String message = new RunTrackingHelper(client, true).run(list);
        return message;
    }

    /**
     * Deletes a workflow scheme from JIRA instance.
     *
     * @param id            Workflow scheme ID.
     * @param name          Workflow scheme name.
     * @param doContinue    Whether continue if not found.
     * @return              result message
     * @throws Exceptions.ClientException If scheme is the default or is assigned to any project.
     * @throws Exceptions.RemoteRestException if fails to communicate with remote JIRA instance.
     */
    public String deleteWorkflowScheme(Long id, String name, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        
        Long schemeId = id;
        // "@default" takes precedence over any id passed in.
        if ("@default".equalsIgnoreCase(name)) {
            schemeId = CliUtils.getLong(DEFAULT_WORKFLOW_SCHEME_ID, 10000L);
        }
        String message = null;

        // The name is resolved only when no id is given. With doContinue, a missing scheme ends
        // with an ignore message and nothing is deleted.
        if (schemeId == null) {
            RemoteWorkflowScheme scheme = getWorkflowSchemeInternal(name, doContinue);

            if (scheme == null) {
                message = "Workflow scheme '" + name + "' not valid.";
                if (!doContinue) {
                    throw new Exceptions.ClientException(message);
                } else {
                    message += " Ignore.";
                }
            } else {
                schemeId = scheme.getId();
            }
        }

        if (message == null) {
            deleteWorkflowScheme(schemeId);
            // The message names the scheme as the caller gave it: the id if one was passed,
            // otherwise the quoted name, even when "@default" resolved it.
            message = "Workflow scheme " + (id == null ? CliUtils.quoteString(name) : id) + " deleted.";
        }

        return message;
    }

    /**
     * Deletes a workflow scheme from JIRA instance.
     *
     * @param  id  Workflow scheme identifier
     * @throws Exceptions.ClientException If scheme is the default or is assigned to any project.
     * @throws Exceptions.RemoteRestException     If fails to communicate with remote JIRA instance.
     */
    protected void deleteWorkflowScheme(long id) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        helper.makeStandardRequest(RemoteWorkflowScheme.getRequest(id));
    }
}
