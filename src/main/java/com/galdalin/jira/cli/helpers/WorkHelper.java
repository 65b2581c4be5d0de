/*
 * Adds, updates, removes, reads and lists Jira worklog entries on an issue through REST calls
 * under "issue/<KEY>/worklog". The String-returning add, update and remove methods read their
 * options from the client, resolve the issue and build a RemoteWork. They then delegate to an
 * overload that turns the estimate and notification flags into query parameters and sends the
 * request through the helper from client.getRequestHelper(). That helper is given its type, body
 * and parameters before makeStandardRequest, and its response JSON is read right after. Listing
 * fetches every worklog, filters it by a comment pattern, stops at the limit and renders CSV rows.
 */
package com.galdalin.jira.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.I18n;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.objects.RemoteIssue;
import com.galdalin.jira.cli.objects.RemoteUser;
import com.galdalin.jira.cli.objects.RemoteVisibility;
import com.galdalin.jira.cli.objects.RemoteWork;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class WorkHelper extends Helper
{
/*------------------------------------------------------------------------------------------------------------------*\
|  Constructors
\*-----------------------------------------------------------------------------------------------------------------*/

  public WorkHelper(JiraClient client)
  {
    super(client);
  }

/*------------------------------------------------------------------------------------------------------------------*\
|  Public Methods
\*-----------------------------------------------------------------------------------------------------------------*/

  public String addWork(String issueKey, String newEstimate, boolean adjustAuto, boolean silent)
    throws Exceptions.ClientException, Exceptions.RemoteRestException
  {
    // Parameters.
    String userId = client.getStringOrNull("userId");
    // With no userId option, the author defaults to the user the client is currently logged in as.
    if (userId == null) {
      userId = client.getUserHelper().getCurrentUser().getUserId();
    }
    String date = client.getStringOrNull("date");
    // On add, time spent is mandatory; on update every option may be absent.
    String timeSpent = client.getRequiredString("timeSpent");
    String comment = client.getString("comment");
    String role = client.getString("role");
    String group = client.getString("group");

    // Retrieve other information needed to create the object.
    RemoteIssue issue = client.getIssueHelper().getIssueSimple(issueKey);

    // Process keys and values.
    boolean commentExists = StringUtils.isNotBlank(comment);
    boolean roleExists = StringUtils.isNotBlank(role);
    // Role takes precedence: when both role and group are given the group is ignored, so the
    // visibility type becomes "role".
    boolean groupExists = !roleExists && StringUtils.isNotBlank(group);

    // Validate values.
    if (roleExists) {
      // The returned role is unused; the lookup is made only to check the role against the issue's
      // project before anything is posted.
      client.getProjectRoleHelper().getProjectRole(issue.getProjectKey(), role);
    }
    if (groupExists) {
      // The group name is replaced by the identity the user helper returns, and that value goes
      // into the visibility.
      group = client.getUserHelper().getValidatedGroupIdentity(group, true);
    }

    // Create the visibility value.
    RemoteVisibility visibility = (roleExists || groupExists) ?
      new RemoteVisibility(roleExists ? "role" : "group",
        (roleExists ? role : group), client.isCloud()) :
      null;

    // Create update data.
    RemoteWork work = new RemoteWork();
    work.setTimeSpent(timeSpent);
    if (commentExists) {
      work.setComment(comment);
    }
    if (visibility != null) {
      work.setVisibility(visibility);
    }
    work.setAuthor(new RemoteUser(userId));
    work.setStartDate(date, client.getDateFormatHelper());

    // Add the work.
    RemoteWork workDone = addWork(issue.getKey(), work, newEstimate, adjustAuto, silent);

    // Get the completion string.
    return client.getText(I18n.completion_work_add, workDone.getId(), issue.getKey());
  }

  public RemoteWork addWork(String issueKey, RemoteWork work, String newEstimate, boolean adjustAuto, boolean silent)
    throws Exceptions.ClientException, Exceptions.RemoteRestException
  {
    Map<String, String> parameters = new HashMap<String, String>();
    // adjustAuto wins and gives "auto"; otherwise a blank estimate gives "leave" and any other
    // gives "new". For example, adjustAuto false with newEstimate "2h" sends adjustEstimate=new
    // and newEstimate=2h.
    parameters.put("adjustEstimate", (adjustAuto ?
      "auto" : (StringUtils.isBlank(newEstimate) ?
      "leave" : "new")));
    // Here newEstimate is put even when null or blank, unlike the update path, which adds it only
    // when it is non-blank.
    parameters.put("newEstimate", newEstimate);
    if (silent) {
      // notifyUsers is sent only when silent; otherwise the parameter is left out.
      parameters.put("notifyUsers", "false");
    }
    // Passing true is the same flag the update path sets only when time spent changed, so on add
    // the time spent is always in the body.
    JSONObject data = work.getJson(true);

    // Post the work data.
    DefaultRequestHelper helper = client.getRequestHelper();
    helper.setRequestType(DefaultRequestHelper.RequestType.POST);
    helper.setPostData(data);
    helper.setParameters(parameters);
    // The key is upper-cased for the path, so "abc-12" posts to "issue/ABC-12/worklog".
    helper.makeStandardRequest("issue/" + issueKey.toUpperCase() +
      "/worklog");

    // Create an object from the JSON result.
    return new RemoteWork(helper.getResponseJson());
  }

  public String updateWork(String issueKey, Long workId, String newEstimate, boolean adjustAuto, boolean silent)
    throws Exceptions.ClientException, Exceptions.RemoteRestException
  {
    // Parameters.
    String userId = client.getStringOrNull("userId");
    String date = client.getStringOrNull("date");
    String timeSpent = client.getStringOrNull("timeSpent");
    String comment = client.getStringOrNull("comment");
    String role = client.getString("role");
    String group = client.getString("group");

    // Retrieve other information needed to create the object.
    RemoteIssue issue = client.getIssueHelper().getIssueSimple(issueKey);
    // The current entry is fetched and changed in place, so fields that were not given are sent
    // back with their server values.
    RemoteWork work = getWork(issue.getKey(), workId);

    // Process keys and values.
    boolean commentExists = comment != null;
    boolean roleExists = StringUtils.isNotBlank(role);
    boolean groupExists = !roleExists && StringUtils.isNotBlank(group);

    // Validate values.
    if (groupExists) {
      group = client.getUserHelper().getValidatedGroupIdentity(group, false);
    }

    // Create the visibility value.
    RemoteVisibility visibility = (roleExists || groupExists) ?
      new RemoteVisibility(roleExists ? "role" : "group",
        (roleExists ? role : group), client.isCloud()) :
      null;

    // Validate values.
    if (roleExists) {
      // The role is checked after the visibility is built but before the PUT, so a failed check
      // stops the update before anything is sent.
      client.getProjectRoleHelper().getProjectRole(issue.getProjectKey(), role);
    }

    // Create update data.
    if (timeSpent != null) {
      work.setTimeSpent(timeSpent);
    }
    if (commentExists) {
      work.setComment(comment);
    }
    if (visibility != null) {
      work.setVisibility(visibility);
    }
    if (userId != null) {
      work.setAuthor(new RemoteUser(userId));
    }
    if (date != null) {
      work.setStartDate(date, client.getDateFormatHelper());
    }

    // Update the work.
    updateWork(issue.getKey(), workId, work, newEstimate, adjustAuto, timeSpent != null, silent);

    // Get the completion string.
    return client.getText(I18n.completion_work_update, work.getId(), issue.getKey());
  }

  public RemoteWork updateWork(String issueKey, Long workId, RemoteWork work, String newEstimate, boolean adjustAuto,
       boolean updateTimeSpent, boolean silent)
    throws Exceptions.ClientException, Exceptions.RemoteRestException
  {
    boolean hasNewEstimate = StringUtils.isNotBlank(newEstimate);

    Map<String, String> parameters = new HashMap<String, String>();
    // Same precedence as on add, but newEstimate is added only when it is non-blank.
    parameters.put("adjustEstimate", (adjustAuto ? "auto"
      : (hasNewEstimate ? "new" : "leave")));
    if (hasNewEstimate) {
      parameters.put("newEstimate", newEstimate);
    }
    if (silent) {
      parameters.put("notifyUsers", "false");
    }
    // Time spent is included in the body only when updateTimeSpent is set.
    JSONObject data = work.getJson(updateTimeSpent);

    // Put the update data.
    DefaultRequestHelper helper = client.getRequestHelper();
    helper.setRequestType(DefaultRequestHelper.RequestType.PUT);
    helper.setPostData(data);
    helper.setParameters(parameters);
    // The worklog id is appended to the path, giving "issue/<KEY>/worklog/<id>".
    helper.makeStandardRequest("issue/" + issueKey.toUpperCase() +
      "/worklog/" + workId);

    // Create an object from the JSON result.
    return new RemoteWork(helper.getResponseJson());
  }

  public String removeWork(String issueKey, Long workId, String newEstimate, boolean adjustAuto, boolean silent)
    throws Exceptions.ClientException, Exceptions.RemoteRestException
  {
    // Do the deletion.
    removeWorkInternal(issueKey.toUpperCase(), workId, newEstimate, adjustAuto, silent);

    // Get the completion string.
    return client.getText(I18n.completion_work_remove, workId, issueKey.toUpperCase());
  }

  public void removeWorkInternal(String issueKey, Long workId, String newEstimate, boolean adjustAuto, boolean silent)
    throws Exceptions.ClientException, Exceptions.RemoteRestException
  {
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("adjustEstimate", (adjustAuto ?
      "auto" : (StringUtils.isBlank(newEstimate) ?
      "leave" : "new")));
    // On delete the estimate is sent under "newEstimate", as on add.
    parameters.put("newEstimate", newEstimate);
    if (silent) {
      parameters.put("notifyUsers", "false");
    }

    // Do the delete.
    DefaultRequestHelper helper = client.getRequestHelper();
    helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
    helper.setParameters(parameters);
    helper.makeStandardRequest("issue/" + issueKey.toUpperCase() +
      "/worklog/" + workId);
  }

  public RemoteWork getWork(String issueKey, Long workId)
    throws Exceptions.ClientException, Exceptions.RemoteRestException
  {
    DefaultRequestHelper helper = client.getRequestHelper();
    helper.makeStandardRequest("issue/" + issueKey.toUpperCase() +
      "/worklog/" + workId);

    return new RemoteWork(helper.getResponseJson());
  }

  public String getWorkList(String issueKey, int outputFormat, int limit, Pattern comment)
    throws Exceptions.ClientException, NumberFormatException, Exceptions.RemoteRestException
  {
    RemoteIssue issue = client.getIssueHelper().getIssueSimple(issueKey);

    // Get the work list.
    List<RemoteWork> workList = getWorkList(issue.getKey(), limit, comment);

    StringBuilder builder = new StringBuilder();
    // When appending to an existing file the header is skipped, so it is not repeated in the
    // middle of the file.
    if (!client.isExistingFileWithAppend()) {
      // Output formats above 1 add a leading "Issue" column, and each row below then starts with
      // the issue key.
      if (outputFormat > 1) {
        builder.append("\"Issue\",");
      }
      RemoteWork.appendCsvHeader(builder);
      builder.append("\n");
    }
    for (RemoteWork item: workList) {
      if (outputFormat > 1) {
        CliUtils.appendDoubleQuoteStringWithComma(builder, issue.getKey());
      }
      item.appendCsv(builder, client.getDateFormatHelper());
      builder.append("\n");
    }

    // Get the completion message.
    String message = client.getText(I18n.completion_work_list, workList.size());

    // The flag passed is true only when at least one entry was listed.
    return client.standardFinishNew(message, workList.size() > 0, builder);
  }

  public List<RemoteWork> getWorkList(String issueKey, int limit, Pattern comment)
    throws Exceptions.ClientException, Exceptions.RemoteRestException
  {
    List<RemoteWork> workList = new ArrayList<RemoteWork>();

    // Pass parameters to the request.
    Map<String, String> parameters = new HashMap<String, String>();

    // Create and do request.
    DefaultRequestHelper helper = client.getRequestHelper();
    helper.setParameters(parameters);
    helper.makeStandardRequest("issue/" + issueKey.toUpperCase() +
      "/worklog");

    // Convert response data to a JSON object.
    JSONObject resultJson = helper.getResponseJson();

    // Get the worklog entries.
    JSONArray workListJson = JsonUtils.getJsonArray(JsonUtils.getString(resultJson, "worklogs"));

    // Process results.
    for (Object workObject: workListJson) {
      // Array elements that are not JSON objects are skipped.
      if (!(workObject instanceof JSONObject)) {
        continue;
      }

      // Create an object.
      RemoteWork work = new RemoteWork((JSONObject) workObject);

      // Check a requested comment exists and matches.
      if (comment != null && !comment.matcher(work.getComment()).matches()) {
        continue;
      }

      // Add to the list.
      workList.add(work);
      // The limit is checked only after an entry is added, so a limit of 0 or below still returns
      // the first matching entry.
      if (workList.size() >= limit)
      {
        break;
      }
    }

    return workList;
  }
}
