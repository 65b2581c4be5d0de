package com.galdalin.jira.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.IdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.objects.NameValueEntry;
import com.galdalin.jira.cli.objects.RemoteScreen;
import com.galdalin.jira.cli.objects.RemoteTransition;
import com.galdalin.jira.cli.objects.RemoteTransitionFunction;
import com.galdalin.jira.cli.objects.RemoteWorkflow;
import com.galdalin.jira.cli.objects.RemoteWorkflowStep;
import com.galdalin.jira.cli.objects.WorkflowInfo;
import com.galdalin.jira.cli.requesthelpers.PseudoRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Helper functions for manipulating Jira transitions and transition functions.
 * <p>
 * <b>Note</b>
 * To log in with webSudo, the doWebSudoLogin() method should be called before
 * accessing the PseudoRequestHelper.
 */
public class TransitionHelper extends Helper {

  public TransitionHelper(JiraClient client) {
    super(client);
  }

  /**
   * Adds a transition to a workflow step.
   *
   * @param step the remote workflow step
   * @param name the new transition name
   * @param description the transition description (optional)
   * @param targetTransition the numeric id for the destination step (optional, defaults to this step)
   * @param screen the screen id or name (optional)
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public String addTransition(RemoteWorkflowStep step, String name, String description, String targetTransition, String screen) throws Exceptions.ClientException, Exceptions.RemoteRestException {
    // A blank target defaults to the step itself, giving a transition that loops back to it.
    if (StringUtils.isNotBlank(targetTransition) && !StringUtils.isNumeric(targetTransition)) {
      throw new Exceptions.ClientException("Transition parameter must be a numeric id.");
    }
    if (StringUtils.isBlank(targetTransition)) {
      targetTransition = step.getIdString();
    }

    String screenId = "";
    if (StringUtils.isNotBlank(screen)) {
      // The screen may be given by id or name and is sent to Jira by its id.
      RemoteScreen remoteScreen = client.getScreenHelper().getRemoteScreen(screen, true);
      screenId = remoteScreen.getIdString();
    }
    Map<String, String> parameters = new HashMap<>();
    parameters.put("workflowName", step.getWorkflow().getName());
    parameters.put("transitionName", name);
    parameters.put("description", description);
    // Step id 0 stands for the create transition, which is addressed with a blank step.
    parameters.put("workflowStep", step.getId() == 0 ? "" : step.getIdString());
    parameters.put("destinationStep", targetTransition);
    parameters.put("view", screenId);
    parameters.put("originatingUrl", "");
    parameters.put("Add", "Add");
    // Active workflows are changed through their draft; inactive ones are changed live.
    parameters.put("workflowMode", step.getWorkflow().isActive() ? "draft" : "live");
    // Web sudo must happen before the request helper is fetched.
    client.doWebSudoLogin();

    PseudoRequestHelper helper = client.getPseudoRequestHelper();
    try {
      helper.setRequestType(DefaultRequestHelper.RequestType.POST);
      helper.setContentType(DefaultRequestHelper.RequestContentType.FORM_URL_ENCODED);
      helper.setParameters(parameters);
      if (client.isCloud()) {
        helper.setRedirectCount(-1);
      }
      helper.makeRequest("/secure/admin/workflows/AddWorkflowTransition.jspa");
    } catch (Exceptions.RemoteDisallowedException e) {
      if (!client.isCloud()) {
        throw e;
      }
    }

    //-- Report the error message, if any
    helper.handleErrorPattern(null);

    // The workflow is read again to confirm the add. throwException is false, so null means no
    // transition with this name was found.
    String id = getTransitionId(step, name, false);
    if (id == null) {
      throw new Exceptions.ClientException("Transition not added. A unknown error occurred. Use --debug for problem determination.");
    }
    return "Transition " + CliUtils.quoteString(name) + " with id " + id + " added to step " + CliUtils.quoteString(step.getName()) + " for workflow " + CliUtils.quoteString(step.getWorkflow().getName()) + ".";
  }

  /**
   * Removes a transition from a workflow step.
   *
   * @param step the remote workflow step
   * @param transition the name or numeric id for the target transition
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public String removeTransition(RemoteWorkflowStep step, String transition) throws Exceptions.ClientException, Exceptions.RemoteRestException {
    String transitionId = getTransitionId(step, transition, true);
    Map<String, String> parameters = getBaseParameters(step, transitionId, null);
    parameters.remove("transition");
    // The delete form takes the id under transitionIds.
    parameters.put("transitionIds", transitionId);
    parameters.put("Delete", "Delete");

    String request = "/secure/admin/workflows/DeleteWorkflowTransitions.jspa";
    PseudoRequestHelper helper = client.getPseudoRequestHelper();
    helper.setRequestType(DefaultRequestHelper.RequestType.POST);
    helper.setParameters(parameters);
    if (client.isCloud()) {
      helper.setRedirectCount(-1);
    }
    helper.makeRequest(request);

    //-- Report the error message, if any
    helper.handleErrorPattern(null);

    return "Transition " + transitionId + " removed from step " + CliUtils.quoteString(step.getName()) + " for workflow " + CliUtils.quoteString(step.getWorkflow().getName()) + ".";
  }

  /**
   * Used to get the workflow step info from the
   * remote request as a WorkflowInfo instance.
   *
   * @param workflow the remote workflow.
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  protected WorkflowInfo getWorkflowInfo(RemoteWorkflow workflow) throws Exceptions.ClientException, Exceptions.RemoteRestException {
    //-- Get workflow info
    Map<String, String> parameters = new HashMap<>();
    parameters = new HashMap<>();
    parameters.put("workflowName", workflow.getName());
    parameters.put("workflowMode", workflow.isActive() ? "draft" : "live");
    client.doWebSudoLogin();

    //-- Get the step, transition and function information from the UI
    DefaultRequestHelper helper = client.getPseudoRequestHelper();
    helper.setContentType(DefaultRequestHelper.RequestContentType.FORM_URL_ENCODED);
    helper.setParameters(parameters);
    if (client.isCloud()) {
      helper.setRedirectCount(-1);
    }

    String request = "/secure/admin/workflows/ViewWorkflowSteps.jspa";
    helper.makeRequest(request);
    // The step, transition and name maps are parsed from the returned HTML page.
    return new WorkflowInfo(client, helper.getResponseData());
  }

  /**
   * Convert a transition name to the numeric id.
   *
   * @param step the remote workflow step
   * @param transition the name to convert
   * @param throwException
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public String getTransitionId(RemoteWorkflowStep step, String transition, boolean throwException) throws Exceptions.ClientException, Exceptions.RemoteRestException {
    return getWorkflowInfo(step.getWorkflow()).getTransitionId(step, transition, throwException);
  }

  /**
   * Adds a transition function to a workflow step.
   *
   * @param step the remote workflow step
   * @param transition the name or numeric id for the target transition
   * @param type the transition type: postfunction, validator, or condition
   * @param moduleKey the module key
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public String addTransitionFunction(RemoteWorkflowStep step, String transition, String type, String moduleKey) throws Exceptions.ClientException, Exceptions.RemoteRestException {
    String typeString = getTypeString(type);
    boolean isCreateTransition = step.getId() == 0;
    // The create transition always has id "1", so no lookup is done for it.
    String transitionId = isCreateTransition ? "1" : getTransitionId(step, transition, true);
    // This runs after getTypeString, so an invalid type is reported before this restriction.
    if (isCreateTransition && typeString.equals("Condition")) {
      throw new Exceptions.ParameterClientException("Adding a condition to the create transition is not supported.");
    }
    Map<String, String> parameters = new HashMap<>();
    parameters.put("workflowName", step.getWorkflow().getName());
    parameters.put("workflowStep", isCreateTransition ? "" : step.getIdString());
    parameters.put("workflowTransition", transitionId);
    parameters.put("pluginModuleKey", moduleKey);
    // The raw user value is pluralised as typed, e.g. "postfunction" becomes "postfunctions".
    parameters.put("descriptorTab", type + "s");
    parameters.put("count", "");
    parameters.put("nested", "false");
    parameters.put("Add", "Add");
    parameters.put("workflowMode", step.getWorkflow().isActive() ? "draft" : "live");

    //-- Add any --field parameters
    List<NameValueEntry> list = client.getIssueHelper().getCustomFieldEntryListFromParameters();
    // These entries go in after the fixed keys, so a --field with the same name replaces the fixed
    // value.
    for (NameValueEntry entry : list) {
      parameters.put(entry.getName(), entry.getValueAsString());
    }
    client.doWebSudoLogin();

    PseudoRequestHelper helper = client.getPseudoRequestHelper();
    helper.setRequestType(DefaultRequestHelper.RequestType.POST);
    helper.setContentType(DefaultRequestHelper.RequestContentType.FORM_URL_ENCODED);
    // The parameters are sent as a raw form body, minus the first character of the generated
    // string.
    helper.setPostData(CliUtils.generateParameterString(parameters, false).substring(1));
    if (client.isCloud()) {
      helper.setRedirectCount(-1);
    }
    try {
      helper.makeRequest("/secure/admin/workflows/AddWorkflowTransition" + typeString + "Params.jspa");
    } catch (Exceptions.RemoteInternalServerErrorException e) {
      throw new Exceptions.ClientException("Jira reports a server error (500). This can occur if there are missing required parameters for this transition function.");
    }

    //-- Report the error message, if any
    helper.handleErrorPattern(null);
    // Jira can answer normally yet still show its parameter page when required values are missing.
    // That case is detected by the page text.
    if (helper.getResponseData() != null && helper.getResponseData().contains("Add required parameters")) {
      throw new Exceptions.ClientException("Jira reports missing required parameters for this transition function.");
    }

    return "Transition function of type " + type + " added to step " + CliUtils.quoteString(step.getName()) + " for workflow " + CliUtils.quoteString(step.getWorkflow().getName()) + ".";
  }

  /**
   * Return the string equivalent for the given transition function type.
   *
   * @param type the transition type - postfunction, validator, or condition.
   * @return the transition function type string
   * @throws ClientException
   */
  protected String getTypeString(String type) throws Exceptions.ClientException {
    // Matching ignores case. The result forms part of the request paths, e.g.
    // AddWorkflowTransitionFunctionParams.jspa.
    boolean isFunction = type.equalsIgnoreCase("postfunction");
    boolean isValidator = type.equalsIgnoreCase("validator");
    boolean isCondition = type.equalsIgnoreCase("condition");
    if (!(isFunction || isValidator || isCondition)) {
      throw new Exceptions.ClientException("Invalid transition function type. Valid values are postfunction, validator, or condition.");
    }
    return isFunction ? "Function" : isValidator ? "Validator" : "Condition";
  }

  /**
   * Moves a transition function to the specified position within a workflow transition.
   * The position or name prefix must be given for the target function.
   * The new position or name prefix must be given for the new function position.
   *
   * @param step the workflow step
   * @param transition the name or numeric id of the transition
   * @param type the transition type: postfunction, validator, or
   * condition
   * @param name the position or name prefix of the current target position.
   * @param after the position or name prefix of the final
   * target position.
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public String moveTransitionFunction(RemoteWorkflowStep step, String transition, String type, String name, String after) throws Exceptions.ClientException, Exceptions.RemoteRestException {
    String transitionId = getTransitionId(step, transition, true);
    List<RemoteTransitionFunction> list = getTransitionFunctionListByType(step, transitionId, type);

    // A non-numeric name gives 0 and a non-numeric after gives -1. Either one triggers the prefix
    // search below.
    int itemNumber = CliUtils.getInteger(name, 0);
    int afterNumber = CliUtils.getInteger(after, -1);
    boolean itemFound = false;
    boolean afterFound = false;

    //-- If not specified numerically, search function for name prefix matches
    if (itemNumber < 1 || afterNumber < 0) {
      for (int i = 0; i < list.size(); i++) {
        String entry = list.get(i).getName();
        if (!itemFound) {
          // Only the first prefix match counts. A numeric value already parsed is never
          // overwritten by a match.
          itemFound = entry.startsWith(name);
          if (itemNumber < 1 && itemFound) {
            itemNumber = i + 1;
          }
        }
        if (!afterFound) {
          afterFound = entry.startsWith(after);
          if (afterNumber < 0 && afterFound) {
            afterNumber = i + 1;
          }
        }
      }
    }
    if (itemNumber <= 0 && !itemFound && StringUtils.isNotBlank(name)) {
      throw new Exceptions.ParameterClientException("Function " + CliUtils.quoteString(name) + " not found.");
    }
    if (afterNumber < 0 && !afterFound && StringUtils.isNotBlank(after)) {
      throw new Exceptions.ParameterClientException("Function " + CliUtils.quoteString(after) + " not found.");
    }

    //-- Validate input parameters
    if (itemNumber <= 0 || itemNumber - 1 >= list.size()) {
      throw new Exceptions.ParameterClientException("Function position " + itemNumber + " for name is not valid. Valid positions are 1 to " + list.size() + ".");
    }
    if (afterNumber < 0 || afterNumber - 1 >= list.size()) {
      throw new Exceptions.ParameterClientException("Function position " + afterNumber + " for after is not valid. Valid positions are 1 to " + list.size() + ".");
    }

    //-- Move the function as close as possible to the target position
    int number = itemNumber - 1;
    RemoteTransitionFunction function = list.get(number);
    // Positions are 1-based. Moving up, item 5 after 2 gives -3, reported as 2 slots. Moving down,
    // item 2 after 5 gives 3, reported as 3 slots.
    int difference = afterNumber - itemNumber;
    if (difference == -1) {
      difference = 0;
    }
    boolean isUp = difference < 0;
    String upDown = "down";
    if (difference != 0) {
      if (isUp) {
        difference = -difference - 1;
        upDown = "up";
        if (!function.canMoveUp()) {
          throw new Exceptions.ClientException("Function " + CliUtils.quoteString(function.getName()) + " at position " + itemNumber + " is not eligible to be moved up.");
        }
      } else {
        if (!function.canMoveDown()) {
          throw new Exceptions.ClientException("Function " + CliUtils.quoteString(function.getName()) + " at position " + itemNumber + " is not eligible to be moved down.");
        }
      }

      //-- Using the moveUp / moveDown requests
      Map<String, String> parameters = getBaseParameters(step, transitionId, type);
      String typeString = getTypeString(type);

      // Each pass sends one up or down request for the current 0-based index. Item 5 after 2 sends
      // up for 4, then 3, and ends at position 3, just after the old item 2. Item 2 after 5 sends
      // down for 1, 2, 3 and ends at position 5. At least one request is sent whenever difference
      // is nonzero.
      while (number >= 0 && number < list.size()) {
        // Built for example as MoveWorkflowFunctionUp.jspa or MoveWorkflowValidatorDown.jspa.
        String request = "/secure/admin/workflows/MoveWorkflow" + typeString + StringUtils.capitalize(upDown) + ".jspa";
        // The same parameters map is reused for every step; makeMoveRequest overwrites its "up" or
        // "down" entry with the current index.
        makeMoveRequest(request, parameters, number, upDown);
        if (isUp) {
          if (--number <= afterNumber) {
            break;
          }
        } else {
          number++;
          if (number + 1 >= afterNumber) {
            break;
          }
        }
      }
    }

    String message = "Transition function of type " + type;
    message += (difference == 0 ? " already positioned correctly." : " moved " + upDown + " " + difference + " slots.");
    return message;
  }

  /**
   * Returns an instance of the base parameters needed for move requests.
   *
   * @param step the remote workflow step
   * @param transitionId the numeric id for the target transition
   * @param type the transition type: postfunction, validator, or
   * condition
   * @return
   */
  protected Map<String, String> getBaseParameters(RemoteWorkflowStep step, String transitionId, String type) {
    Map<String, String> parameters = new HashMap<>();
    parameters.put("workflowName", step.getWorkflow().getName());
    if (step.getId() == 0) {
      parameters.put("workflowTransition", "1");
    } else {
      parameters.put("workflowStep", step.getIdString());
      parameters.put("workflowTransition", transitionId);
    }
    parameters.put("workflowMode", step.getWorkflow().isActive() ? "draft" : "live");
    if (StringUtils.isNotBlank(type)) {
      parameters.put("descriptorTab", type + "s");
    }
    return parameters;
  }

  /**
   * Makes the request to move an item up or down in the transition function
   * order.
   *
   * @param request the request path.
   * @param parameters the request parameters.
   * @param number the target transition function position
   * @param upDown the destination - either "up" or "down"
   * @throws ClientException
   * @throws RemoteRestException
   */
  protected void makeMoveRequest(String request, Map<String, String> parameters, int number, String upDown) throws Exceptions.ClientException, Exceptions.RemoteRestException {
    // This changes the caller's map; the direction key carries the 0-based index.
    parameters.put(upDown, Integer.toString(number));
    PseudoRequestHelper helper = client.getPseudoRequestHelper();
    helper.setRequestType(DefaultRequestHelper.RequestType.GET);
    helper.setParameters(parameters);
    if (client.isCloud()) {
      helper.setRedirectCount(-1);
    }
    helper.makeRequest(request);

    //-- Report the error message, if any; positioning errors are only warnings
    try {
      helper.handleErrorPattern(null);
    } catch (Exceptions.ClientException e) {
      // A positioning complaint is only printed as a warning so the move loop can keep going. Any
      // other error still propagates.
      if (e.getMessage().contains(" must be positioned ")) {
        client.getOut().println("Warning: " + e.getMessage());
      } else {
        throw e;
      }
    }
  }

  /**
   * Removes the transition function at the given position.
   *
   * @param step the remote workflow step
   * @param transition the name or numeric id for the target transition
   * @param type the transition type: postfunction, validator, or
   * condition
   * @param name the target function position or name prefix
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public String removeTransitionFunction(RemoteWorkflowStep step, String transition, String type, String name) throws Exceptions.ClientException, Exceptions.RemoteRestException {
    String transitionId = getTransitionId(step, transition, true);
    List<RemoteTransitionFunction> list = getTransitionFunctionListByType(step, transitionId, type);

    int position = CliUtils.getInteger(name, 0);
    boolean found = position > 0;

    //-- If not specified numerically, search function for name prefix matches
    if (position < 1) {
      for (int i = 0; i < list.size(); i++) {
        String entry = list.get(i).getName();
        if (!found) {
          found = entry.startsWith(name);
          // position follows the loop index until the first match and then stays fixed.
          position = i + 1;
        }
      }
    }
    if (!found || position > list.size()) {
      throw new Exceptions.ParameterClientException("Function " + CliUtils.quoteString(name) + " not found.");
    }

    //-- Build request
    Map<String, String> parameters = getBaseParameters(step, transitionId, type);
    // count is the 1-based position of the function to delete.
    parameters.put("count", Integer.toString(position));

    String typeString = getTypeString(type);
    // Only post functions use a different word in the delete path:
    // DeleteWorkflowTransitionPostFunction.jspa.
    if (typeString.equals("Function")) {
      typeString = "Post" + typeString;
    }
    String request = "/secure/admin/workflows/DeleteWorkflowTransition" + typeString + ".jspa";

    PseudoRequestHelper helper = client.getPseudoRequestHelper();
    helper.setRequestType(DefaultRequestHelper.RequestType.GET);
    helper.setParameters(parameters);
    if (client.isCloud()) {
      helper.setRedirectCount(-1);
    }
    helper.makeRequest(request);

    //-- Report the error message, if any
    helper.handleErrorPattern(null);

    // The list was read before the delete, so this gives the name of the removed function.
    RemoteTransitionFunction function = list.get(position - 1);
    return "Transition function of type " + type + " at position " + position + " removed from step " + CliUtils.quoteString(step.getName()) + " for workflow " + CliUtils.quoteString(step.getWorkflow().getName()) + ". Function name was " + CliUtils.quoteString(function.getName()) + ".";
  }

  /**
   * Returns a list of the transition functions in a workflow for a given type
   * (e.g., Post Functions).
   *
   * @param step the workflow step.
   * @param transitionId the transition's numeric id.
   * @param type the transition type: postfunction, validator, or
   * condition
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  protected List<RemoteTransitionFunction> getTransitionFunctionListByType(RemoteWorkflowStep step, String transitionId, String type) throws Exceptions.ClientException, Exceptions.RemoteRestException {
    //-- Get the workflow with its status
    RemoteWorkflow remoteWorkflow = client.getWorkflowHelper().getWorkflowWithStatus(step.getWorkflow().getName(), true);
    client.doWebSudoLogin();

    // There is no limit and no name filter here, so positions line up with every function on the
    // page.
    List<RemoteTransitionFunction> list = getTransitionFunctionListInternal(remoteWorkflow, transitionId, step.getIdString(), type, Integer.MAX_VALUE, null);
    return list;
  }

  /**
   * Retrieves the list of transition functions for a step and transition.
   * If step is blank, the transition is ignored and all steps are retrieved.
   *
   * @param workflow the workflow
   * @param step the step numeric or name value.
   * @param transition the transition numeric id or name value.
   * @param type the transition type: postfunction, validator, or
   * condition
   * @param limit the limit for the list length.
   * @param pattern function name pattern, may be null for all.
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public String getTransitionFunctionList(RemoteWorkflow workflow, String step, String transition, String type, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
    String transitionId;
    // With a blank step, the transition argument is ignored and every step and transition is
    // listed.
    if (StringUtils.isBlank(step)) {
      transitionId = "";
    } else {
      RemoteWorkflowStep remoteStep = client.getWorkflowStepHelper().getWorkflowStepInternal(workflow, step, true);
      // The step is replaced by its numeric id so the filter in getTransitionFunctionListInternal
      // matches it by id.
      step = remoteStep.getIdString();
      transitionId = getTransitionId(remoteStep, transition, true);
    }
    List<RemoteTransitionFunction> list = getTransitionFunctionListInternal(workflow, transitionId, step, type, limit, pattern);
    StringBuilder builder = new StringBuilder();
    // The CSV header is left out when appending to an existing file so it is not repeated.
    if (!client.isExistingFileWithAppend()) {
      RemoteTransitionFunction.appendCsvHeader(builder);
      builder.append("\n");
    }
    for (RemoteTransitionFunction entry : list) {
      entry.appendCsv(builder);
      builder.append("\n");
    }
    String message = list.size() + " transition functions in list";
    return client.standardFinishNew(message, list.size() > 0, builder);
  }

  /**
   * Retrieves the list of transition functions for a specified workflow
   * and transition id. If the step is blank, all steps are retrieved.
   * If the transition id is blank, all transitions are retrieved.
   *
   * @param workflow the remote workflow
   * @param transitionId the transition numeric id
   * @param step the step numeric or name value.
   * @param type the transition type: postfunction, validator, or
   * condition
   * @param limit the limit for the list length.
   * @param pattern function name pattern, may be null for all.
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  protected List<RemoteTransitionFunction> getTransitionFunctionListInternal(RemoteWorkflow workflow, String transitionId, String step, String type, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {

    WorkflowInfo info = getWorkflowInfo(workflow);
    List<RemoteTransitionFunction> list = new ArrayList<>();
    for (Map.Entry<String, List<String>> entry : info.getStepIdToTransitionList().entrySet()) {
      // A step key that is not numeric becomes id 0.
      IdNameEntity fromStep = new IdNameEntity(CliUtils.getLong(entry.getKey(), 0L), info.getStepIdToName().get(entry.getKey()));
      // A step filter matches either the step id or the step name.
      if (StringUtils.isNotBlank(step) && !step.equals(fromStep.getIdString()) && !step.equals(fromStep.getName())) {
        continue;
      }
      for (String id : entry.getValue()) {
        if (StringUtils.isNotBlank(transitionId) && !id.equals(transitionId)) {
          continue;
        }
        //-- Retrieve the transition data and function list
        RemoteTransition transition = getTransition(workflow, id, fromStep, limit - list.size(), pattern);
        transition.setName(info.getTransitionIdToName().get(transition.getIdString()));
        for (RemoteTransitionFunction.TYPE functionType : RemoteTransitionFunction.TYPE.values()) {
          // A blank type collects every function type.
          if (StringUtils.isBlank(type) || functionType == RemoteTransitionFunction.TYPE.to(type)) {
            for (RemoteTransitionFunction function : transition.getFunctionList(functionType)) {
              if (list.size() >= limit) {
                break;
              }
              list.add(function);
            }
            if (list.size() >= limit) {
              break;
            }
          }
        }
        if (list.size() >= limit) {
          break;
        }
      }
      if (list.size() >= limit) {
        break;
      }
    }
    return list;
  }

  /**
   * Returns a RemoteTransition instance for a given workflow and transition id.
   *
   * @param workflow the workflow
   * @param transitionId the transition id in this workflow
   * @param fromStep the from step id name entity
   * @param limit
   * @param pattern function name pattern, may be null for all.
   * @return the RemoteTransition instance for this id.
   * @throws ClientException
   * @throws RemoteRestException
   */
  public RemoteTransition getTransition(RemoteWorkflow workflow, String transitionId, IdNameEntity fromStep, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
    //-- Get the workflow transition HTML page
    Map<String, String> parameters = new HashMap<>();
    parameters.put("workflowName", workflow.getName());
    parameters.put("workflowMode", workflow.isActive() ? "draft" : "live");
    // Transition "1" is the create transition and is requested without a step.
    parameters.put("workflowStep", transitionId.equals("1") ? "" : fromStep.getIdString());
    parameters.put("workflowTransition", transitionId);
    client.doWebSudoLogin();

    DefaultRequestHelper helper = client.getPseudoRequestHelper();
    helper.setParameters(parameters);
    helper.makeRequest("/secure/admin/workflows/ViewWorkflowTransition.jspa");
    Document doc = Jsoup.parse(helper.getResponseData());
    Document.OutputSettings outputSettings = new Document.OutputSettings();
    // Pretty printing is off so no indentation whitespace is added to the extracted text.
    outputSettings.prettyPrint(false);
    doc.outputSettings(outputSettings);
    // The two characters backslash and n are inserted before every br and p so that line breaks
    // survive Element.text(), which collapses whitespace. Line 670 turns them back into real
    // newlines.
    doc.select("br").before("\\n");
    doc.select("p").before("\\n");

    //-- Parse the data into a RemoteTransition entity
    Element header = doc.getElementById("workflow-transition-header");
    Element title = header.select("h2").first();
    Element firstP = header.select("p").first();
    // "Description: x" gives "x". With no ": " separator the result is "".
    String description = firstP == null ? "" : StringUtils.substringAfter(firstP.text(), ": ");
    // A transition id that is not numeric gives -1.
    RemoteTransition transition = new RemoteTransition(CliUtils.getLong(transitionId, -1L), title.text(), description);

    //-- Retrieve the transition's remote transition functions
    for (RemoteTransitionFunction.TYPE type : RemoteTransitionFunction.TYPE.values()) {
      List<RemoteTransitionFunction> list = getTransitionFunctionList(transition, type, doc, fromStep, limit, pattern);
      transition.setFunctionList(type, list);
    }
    return transition;
  }

  /**
   * Returns a list of RemoteTransitionFunction instances for a specified transition type.
   *
   * @param transition the owning transition
   * @param type the transition type - post, validator, or condition.
   * @param doc the transition JSoup document
   * @param fromStep the from step id name entity
   * @param limit the maximum number of functions that can be
   * appended.
   * @param pattern function name pattern, may be null for all.
   * @return the list of functions for this transition type.
   */
  protected List<RemoteTransitionFunction> getTransitionFunctionList(RemoteTransition transition, RemoteTransitionFunction.TYPE type, Document doc, IdNameEntity fromStep, int limit, Pattern pattern) {
    // If the section for this type is absent, the result is an empty list.
    Element div = doc.getElementById("workflow-" + type.getElementName());
    if (client.getDebug()) {
      client.getOut().println("\ndiv: " + div);
    }
    List<RemoteTransitionFunction> list = new ArrayList<>();
    if (div != null) {
      Elements liList = div.select("li");
      int position = 0;

      //--Loop through each transition function for this type
      if (liList != null) {
        for (Element entry : liList) {
          // Every li is counted, including those the pattern rejects, so positions match page
          // order.
          position++;
          String text = entry.text();
          Elements buttons = entry.getElementsByTag("div");
          boolean canMoveUp = true;
          boolean canMoveDown = true;
          // App-provided functions get empty text and keep the default move flags.
          boolean isAppFunction = !entry.getElementsByClass("ap-postfunction").isEmpty() || !entry.getElementsByClass("ap-workflowElement").isEmpty();
          if (buttons != null) {
            if (buttons.size() > 0) {
              // The button text is stripped so that only the function description remains.
              text = text.replace(buttons.first().text(), "");
            }
            canMoveDown = canMove(buttons, "down");
            canMoveUp = canMove(buttons, "up");
          }
          if (isAppFunction) {
            text = "";
          } else {
            text = text.replaceAll("\\\\n", "\n").trim();
          }
          RemoteTransitionFunction function = new RemoteTransitionFunction(transition, fromStep, type, position, text);

          //-- Move flags are only set for non-app functions
          if (!isAppFunction) {
            function.setCanMoveDown(canMoveDown);
            function.setCanMoveUp(canMoveUp);
          }
          if (pattern == null || pattern.matcher(function.getName()).matches()) {
            list.add(function);
            // The limit counts only functions that passed the pattern.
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
   * Returns false if any move button of the given direction has aria-disabled set to true.
   *
   * @param buttons the HTML buttons element
   * @param upDown the css value for button definition, criteria-move-up
   * or criteria-move-down
   * @return
   */
  protected boolean canMove(Elements buttons, String upDown) {
    // With no move buttons of this direction the answer is true. A single aria-disabled="true"
    // makes it false.
    boolean result = true;
    for (Element buttonElement : buttons) {
      for (Element element : buttonElement.getElementsByClass("criteria-move-" + upDown)) {
        result = result && !"true".equals(element.attr("aria-disabled"));
      }
    }
    return result;
  }
}
