/*
 * Reads, adds and removes steps of a Jira workflow by driving the admin web pages rather than
 * REST. Form data is posted to AddWorkflowStep.jspa and DeleteWorkflowStep.jspa, and
 * ViewWorkflowSteps.jspa is fetched and its "steps_table" rows are parsed with jsoup into
 * RemoteWorkflowStep objects. Every lookup by name or id goes through that full scraped list,
 * except the special name "@CREATE", which yields a built step with id 0 and status "1" without
 * fetching the page. Add and remove perform a web sudo login before posting, and add then re-reads
 * the list to report the created step.
 */
package com.galdalin.jira.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.ExitResult2;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsoupUtils;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.objects.RemoteStatus;
import com.galdalin.jira.cli.objects.RemoteWorkflow;
import com.galdalin.jira.cli.objects.RemoteWorkflowStep;
import com.galdalin.jira.cli.requesthelpers.PseudoRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WorkflowStepHelper extends Helper
{
/*------------------------------------------------------------------------------------------------------------------*\
|  Constructors
\*-----------------------------------------------------------------------------------------------------------------*/

  public WorkflowStepHelper(JiraClient client)
  {
    super(client);
  }

/*------------------------------------------------------------------------------------------------------------------*\
|  Public Methods
\*-----------------------------------------------------------------------------------------------------------------*/

  public ExitResult2 getWorkflowStep(RemoteWorkflowStep requestedStep)
    throws Exceptions.ClientException, Exceptions.RemoteRestException
  {
    // Replacement variables are set from the client before standardFinish builds the step's
    // message and output.
    requestedStep.setReplacementVariables(client);

    // Get the completion string.
    return standardFinish(requestedStep.getMessageGet(), requestedStep);
  }

  /**
   * Returns the matching step, or null when it is missing and not required.
   */
  public RemoteWorkflowStep getWorkflowStepInternal(RemoteWorkflow workflow, String nameOrId, boolean required)
    throws Exceptions.ClientException, Exceptions.RemoteRestException
  {
    RemoteWorkflowStep step;

    // Check for creation step.
    if (nameOrId.equalsIgnoreCase("@CREATE"))
    {
      RemoteStatus status = client.getSystemHelper().getStatus("1", false, false);
      step = new RemoteWorkflowStep(workflow, 0L, "@CREATE", status);
      step.setFieldDescriptor(client.getActionMetadata().getAvailableFieldDescriptor());
    }
    else
    {
      // Get the list of available steps.
      List<RemoteWorkflowStep> list = getWorkflowStepListInternal(workflow, Integer.MAX_VALUE, null);
      step = RemoteWorkflowStep.findByNameOrId(nameOrId, list, true);
      if (required && step == null)
      {
        // When required, a missing step raises NotDefinedException instead of returning null.
        throw new Exceptions.NotDefinedException(RemoteWorkflowStep.getMessageNotFound(nameOrId));
      }
    }

    return step;
  }

  public ExitResult2 addWorkflowStep(RemoteWorkflow workflow, String name, String statusName)
    throws Exceptions.ClientException, Exceptions.RemoteRestException
  {
    // Retrieve other information needed to create the object.
    RemoteStatus status = client.getSystemHelper().getStatus(statusName, true, true);

    // Add the step.
    addWorkflowStep(workflow, name, status);

    // Retrieve the newly created object.
    RemoteWorkflowStep step = getWorkflowStepInternal(workflow, name, true);
    step.setReplacementVariables(client);
    step.setFieldDescriptor(client.getActionMetadata().getAvailableFieldDescriptor());

    // Get the completion message.
    return standardFinish(step.getMessageAdd());
  }

  public void addWorkflowStep(RemoteWorkflow workflow, String name, RemoteStatus status)
    throws Exceptions.ClientException, Exceptions.RemoteRestException
  {
    // The admin form posts are preceded by a web sudo login on both add and remove.
    client.doWebSudoLogin();

    // Setup post data.
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("stepName", name);
    parameters.put("stepStatus", status.getIdString());
    parameters.put("workflowName", workflow.getName());
    parameters.put("workflowMode", "live");
    // Irregular parameters required by this request.
    parameters.put("Add", "Add");

    // Path to add action.
    String addPath = "/secure/admin/workflows/AddWorkflowStep.jspa";

    // Make the add request.
    PseudoRequestHelper helper = client.getPseudoRequestHelper();
    helper.setRequestType(DefaultRequestHelper.RequestType.POST);
    helper.setContentType(DefaultRequestHelper.RequestContentType.FORM_URL_ENCODED);
    // substring(1) drops the first character of the generated parameter string before it is used
    // as the form-encoded body.
    helper.setPostData(CliUtils.generateParameterString(parameters, false).substring(1));
    helper.setRedirectCount(-1);
    helper.makeRequest(addPath);
    helper.handleErrorPattern(null);
  }

  public ExitResult2 removeWorkflowStep(RemoteWorkflow workflow, String nameOrId, boolean ignoreNotExists)
    throws Exceptions.ClientException, Exceptions.RemoteRestException
  {
    // Retrieve the object if it exists.
    RemoteWorkflowStep step = getWorkflowStepInternal(workflow, nameOrId, !ignoreNotExists);

    String message;
    // Remove the object if it exists.
    if (step == null)
    {
      // A missing step is reported with the not-found text plus " Ignore." and nothing is posted.
      message = RemoteWorkflowStep.getMessageNotFound(nameOrId) + " Ignore.";
    }
    else
    {
      removeWorkflowStep(step);
      message = step.getMessageRemove();
    }

    // Get the completion message.
    return standardFinish(message);
  }

  public void removeWorkflowStep(RemoteWorkflowStep step)
    throws Exceptions.ClientException, Exceptions.RemoteRestException
  {
    client.doWebSudoLogin();

    // Setup post data.
    Map<String, String> parameters = new HashMap<String, String>();
    // The step is identified by its id string, and the workflow name is taken from the step's own
    // workflow.
    parameters.put("workflowStep", step.getIdString());
    parameters.put("workflowName", step.getWorkflow().getName());
    parameters.put("workflowMode", "live");
    // Irregular parameters required by this request.
    parameters.put("Delete", "Delete");

    // Path to delete action.
    String deletePath = "/secure/admin/workflows/DeleteWorkflowStep.jspa";

    // Make the delete request.
    PseudoRequestHelper helper = client.getPseudoRequestHelper();
    helper.setRequestType(DefaultRequestHelper.RequestType.POST);
    helper.setContentType(DefaultRequestHelper.RequestContentType.FORM_URL_ENCODED);
    helper.setPostData(CliUtils.generateParameterString(parameters, false).substring(1));
    helper.setRedirectCount(-1);
    helper.makeRequest(deletePath);
    helper.handleErrorPattern(null);
  }

  public ExitResult2 getWorkflowStepList(RemoteWorkflow workflow, int limit, Pattern name)
    throws Exceptions.ClientException, Exceptions.RemoteRestException
  {
    // Get the full workflow for the positional name.
    RemoteWorkflow fullWorkflow = client.getWorkflowHelper().getWorkflowWithStatus(workflow.getName(), true);
    List<RemoteWorkflowStep> stepsList = getWorkflowStepListInternal(fullWorkflow, limit, name);

    // Get the completion string.
    String message = RemoteWorkflowStep.getMessageGetList(stepsList.size());

    return standardFinish(message, stepsList);
  }

/*------------------------------------------------------------------------------------------------------------------*\
|  Protected Methods
\*-----------------------------------------------------------------------------------------------------------------*/

  protected List<RemoteWorkflowStep> getWorkflowStepListInternal(RemoteWorkflow workflow, int limit, Pattern name)
    throws Exceptions.ClientException, Exceptions.RemoteRestException
  {
    // Pass parameters to the request.
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("workflowName", workflow.getName());
    parameters.put("workflowMode", "live");

    // Path to action.
    String specPath = "/secure/admin/workflows/ViewWorkflowSteps.jspa";

    // Create and do request.
    PseudoRequestHelper helper = client.getPseudoRequestHelper();
    helper.setRequestType(DefaultRequestHelper.RequestType.GET);
    helper.setParameters(parameters);
    helper.makeRequest(specPath);
    helper.handleErrorPattern(null);

    return getWorkflowStepList(workflow, helper.getResponseDocument(), limit, name);
  }

  protected List<RemoteWorkflowStep> getWorkflowStepList(RemoteWorkflow workflow, Document document, int limit, 
    Pattern name)
    throws Exceptions.ClientException, Exceptions.RemoteRestException
  {
    List<RemoteWorkflowStep> list = new ArrayList<RemoteWorkflowStep>();

    // Find the steps table.
    Element table = document.getElementById("steps_table");
    // A page without the steps table, or a table without a tbody, gives an empty list rather than
    // an error.
    if (table == null)
    {
      return list;
    }

    // Get the table body and the rows.
    Element body = JsoupUtils.getFirstElement(table.getElementsByTag("tbody"));
    if (body == null)
    {
      return list;
    }
    Elements rows = body.getElementsByTag("tr");

    // Iterate through the rows building up the list.
    for (Element row: rows)
    {
      // Only the first cell of each row is read; rows with no cell or no link in it are skipped.
      Element cell = JsoupUtils.getFirstElement(row.getElementsByTag("td"));
      if (cell == null)
      {
        continue;
      }

      // Get the step id and name.
      Element linkElement = JsoupUtils.getFirstElement(cell.getElementsByTag("a"));
      if (linkElement == null)
      {
        continue;
      }
      String stepId = linkElement.attr("id");
      // The id is taken from the link's id attribute: the greedy regex keeps the digits after the
      // last underscore, so "link_edit_5" gives "5" and 5L, with 0L passed as the fallback.
      Long id = CliUtils.getLong(stepId.replaceFirst(".*_(\\d+)", "$1"), 0L);
      String stepName = linkElement.text();
      // Check if the step name exists and matches.
      if (name != null && !name.matcher(stepName).matches())
      {
        continue;
      }

      // Retrieve other information needed to create the object.
      Element statusElement = JsoupUtils.getFirstElement(row.getElementsByClass("jira-issue-status-lozenge"));
      RemoteStatus status = null;
      if (statusElement != null)
      {
        String statusName = statusElement.text();
        // The status is looked up by its displayed name once for each row; a row without a status
        // lozenge gets a null status.
        status = client.getSystemHelper().getStatus(statusName, true, false);
      }

      // Create an object.
      RemoteWorkflowStep step = new RemoteWorkflowStep(workflow, id, stepName, status);
      step.setFieldDescriptor(client.getActionMetadata().getAvailableFieldDescriptor());

      // Add to the list.
      list.add(step);
      // As in the step fetch above, the limit is checked after adding, so a limit of 0 or below
      // still returns one step.
      if (list.size() >= limit)
      {
        break;
      }
    }

    return list;
  }
}
