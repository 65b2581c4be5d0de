package com.galdalin.jira.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteInternalServerErrorException;
import com.galdalin.common.cli.Exceptions.RemoteInvalidRequestException;
import com.galdalin.common.cli.Exceptions.RemoteResourceNotFoundException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.ExitResult2;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.I18n;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.JiraUtils;
import com.galdalin.jira.cli.converters.DefaultConverter;
import com.galdalin.jira.cli.fields.Field;
import com.galdalin.jira.cli.fields.FieldAsId;
import com.galdalin.jira.cli.fields.FieldConstants;
import com.galdalin.jira.cli.fields.FieldIssue;
import com.galdalin.jira.cli.fields.FieldIssueRestriction;
import com.galdalin.jira.cli.fields.FieldMeta;
import com.galdalin.jira.cli.fields.FieldProject;
import com.galdalin.jira.cli.fields.Fields;
import com.galdalin.jira.cli.fields.FieldsMeta;
import com.galdalin.jira.cli.objects.CopyParameters;
import com.galdalin.jira.cli.objects.CopyResult;
import com.galdalin.jira.cli.objects.RemoteIssue;
import com.galdalin.jira.cli.objects.RemoteIssueType;
import com.galdalin.jira.cli.objects.RemoteProject;
import com.galdalin.jira.cli.objects.RemoteProjectRole;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class CloneIssueHelper extends Helper {
   // given that there may be different "styles" for cloning, this is used to identify them.
   protected enum CLONE_TYPE { REST, PLUS }

   public String CLONE_MAP_KEY = "cloneMap";

   public CloneIssueHelper(JiraClient theClient) {
      super(theClient);
   }

   // decide which type of clone should be used - REST or PLUS
   protected CLONE_TYPE getCloneType()throws ClientException, RemoteRestException {
      // REST is the default. The first Clone Plus-only flag found switches to PLUS, and that is
      // rejected on Cloud.
      CLONE_TYPE type = CLONE_TYPE.REST;  // default clone type
      String[] plusParameters = {"propertyPrefix", "requestParameters"};
      for (String entry : plusParameters) {
         if (client.getFlag(entry)) {   // is the operation attemptable via Clone Plus?
            if (client.isCloud()) {
               throw new ClientException("Parameters requested require Jira Server with Clone Plus for Jira installed. " +
                     "To avoid this error, do not use any of the following fields: " +
                     CliUtils.listToSeparatedString(Arrays.asList(plusParameters)));
            }
            type = CLONE_TYPE.PLUS;
            if (client.getVerbose()) client.getOut().println("Clone Plus for Jira will be used for this operation because of the parameters requested.");
            break;
         }
      }
      return type;
   }

   public String cloneIssuePlus(CopyParameters copyParameters)throws ClientException, RemoteRestException {
      // load up the remote issue for the source, get the meta fields needed to work with it.
      String issueKey = client.getRequiredString("issue").toUpperCase();
      RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssueRestAllMeta(issueKey);
      client.getIssueHelper().setDefaultConverter(remoteIssue);
      // load up the destination project, if one was specified
      boolean toProjectParameterBlank;
      String cloneToProject = client.getCloneToProjectParameter(); // use toProject parameter if it was passed
      toProjectParameterBlank = StringUtils.isBlank(cloneToProject);
      cloneToProject = toProjectParameterBlank ? remoteIssue.getProjectKey() : cloneToProject;
      remoteIssue.setProject(client.getProjectHelper().getRemoteProject(cloneToProject.toUpperCase()));

      // Clone the issue
      String newIssueKey = cloneIssue(remoteIssue, cloneToProject, true, true, copyParameters, client.getString("requestParameters"), toProjectParameterBlank);
      if (newIssueKey == null)
         throw new ClientException(client.getText(I18n.error_issues_cloneFailed, issueKey));

      client.getCommentHelper().addCommentForCombinedOperation(newIssueKey);

      return client.getText(I18n.completion_issues_clone, remoteIssue.getKey(), newIssueKey, "");
   }

   /**
    * Clone the issue supplied by posting to the clone page of the server (standard or Clone Plus).
    * @param remoteIssue - The issue to clone
    * @param cloneToProject - The (optional) project key to use instead of the issues project
    * @param updateFromParameters - Update fields from parameters?
    * @param plus - Use Jira Clone Plus
    * @param additionalRequestParameters - Additional request parameters (if provided by user)
    * @param toProjectParameterBlank - Was the to project field key blank?
    */
   protected String cloneIssue(RemoteIssue remoteIssue, String cloneToProject, boolean updateFromParameters, boolean plus,
                               CopyParameters copyParameters, String additionalRequestParameters, boolean toProjectParameterBlank)
         throws ClientException, RemoteRestException {
      Map<String, String[]> arrayParameters = new HashMap<String, String[]>();

      // A blank destination falls back to the source project, so create meta below is fetched for
      // a real project.
      cloneToProject = (toProjectParameterBlank) ? remoteIssue.getProjectKey() : cloneToProject;
      if (updateFromParameters) {
         // if type is blank, use current
         String cloneToType = client.getIssueTypeParameter();
         if (StringUtils.isBlank(cloneToType)) {
            cloneToType = remoteIssue.getFields().getString("issuetype");
            if (StringUtils.isBlank(cloneToType)) throw new ClientException("Unexpected error. Issue type is blank.");  // shouldn't happen
         }
         // verify the issue type is valid
         if (remoteIssue.getProject().getIssueTypes().size() == 0)
            remoteIssue.setProject(client.getProjectHelper().getRemoteProject(remoteIssue.getProjectKey()));
         RemoteIssueType targetIssueType = RemoteIssueType.findByNameOrIdIgnoreCase(cloneToType, remoteIssue.getProject().getIssueTypes());
         if (targetIssueType == null)
            throw new ClientException(client.getText(I18n.error_issues_typeNotValidForProject, cloneToType, remoteIssue.getProjectKey()));
         // set the create meta and track updates so the changed fields can be sent with the clone request
         remoteIssue.getFields().setMeta(client.getIssueHelper().getCreateMeta(cloneToProject, targetIssueType.getIdString()));
         remoteIssue.getFields().getConverter().setRemoteProject(remoteIssue.getProject());
         // Only fields changed after this point are sent with the request, as the loop below reads
         // the updated fields.
         remoteIssue.getFields().trackUpdates(); // update fields from this run
         client.getIssueHelper().updateFieldsFromParameters(remoteIssue, remoteIssue.getProject());
         client.getIssueHelper().updateFieldsFromCustomFieldParameters(remoteIssue.getFields(), remoteIssue.getProject()); // process any standard custom field parameters
      }

      // extract any fields that have changed values
      for (String updateKey : remoteIssue.getFields().getUpdatedFields()) {
         // The standard clone page cannot take a changed summary, so a summary update forces Clone
         // Plus.
         if (!plus && updateKey.equals("summary")) plus = true;    // a summary change requires clone plus
         // The issue type is not sent as a field. The Clone Plus branch sends it separately as a
         // type id for the target project.
         if (updateKey.equalsIgnoreCase("issuetype")) continue;
         arrayParameters.put(updateKey, remoteIssue.getFields().get(updateKey).getStringArray());
      }

      // construct the parameters needed to submit the form
      Map<String, String> parameters = new HashMap<String, String>();
      parameters.put("id", remoteIssue.getIdString());
      parameters.put("Create", "Create");
      parameters.put("retainUnspecified", "true");
      parameters.put(client.getString("requestParameters"), null);

      // any exclude overrides
      if (client.getFlag("fieldExcludes")) {
         // User-given excludes are passed as repeated fieldExclude values.
         arrayParameters.put("fieldExclude", client.getFieldExcludeList().toArray(new String[0]));
      }

      if (copyParameters.copyLinks())
         parameters.put("cloneLinks", "true");
      if (copyParameters.copyAttachments())
         parameters.put("cloneAttachments", "true");
      if (copyParameters.copySubtasks())
         parameters.put("cloneSubTasks", "true");

      // now build the URL request string
      String jsp = (plus) ? "ClonePlusDetails" : "CloneIssueDetails";
      // Neither page name contains a dot, so ".jspa" is appended. Example:
      // "/secure/ClonePlusDetails.jspa".
      String requestUrl = "/secure/" + jsp + (jsp.contains(".") ? "" : ".jspa");

      if (plus) {
         // allow the caller to change the property prefix
         String propertyPrefix = client.getString("propertyPrefix");
         if (!propertyPrefix.equals("")) parameters.put("propertyPrefix", propertyPrefix);
         if (copyParameters.copyComments()) parameters.put("copyComments", "true");
         if (copyParameters.copyWatchers()) parameters.put("copyWatchers", "true");
         if (copyParameters.copySubtaskEstimates()) parameters.put("copySubtaskEstimates", "true");
         if (copyParameters.useParentVersions()) parameters.put("useParentVersions", "true");
         if (copyParameters.useParentReporter()) parameters.put("useParentReporter", "true");

         // handle manual times - if set, these override the time tracking field
         String originalEstimate = client.getStringOrNull("originalEstimate");
         // Each manual time value replaces the timetracking field, so that field is dropped from
         // the array parameters to avoid sending both.
         if (originalEstimate != null) {
            parameters.put("originalEstimate", originalEstimate);
            arrayParameters.remove("timetracking");
         }
         String estimate = client.getStringOrNull("estimate");
         if (estimate != null) {
            parameters.put("remainingEstimate", estimate);
            arrayParameters.remove("timetracking");
         }
         String timeSpent = client.getStringOrNull("timeSpent");
         if (timeSpent != null) {
            parameters.put("timeSpent", timeSpent);
            arrayParameters.remove("timetracking");
         }

         // set the target project id on the parameters
         RemoteProject toProject = null;
         // The target project id is always sent when no property prefix is used. With a prefix, it
         // is sent only if the caller named a project.
         if (propertyPrefix.equals("") || toProjectParameterBlank == false) {
            toProject = client.getProjectHelper().getRemoteProject(cloneToProject);
            parameters.put("pid", toProject.getIdString());
         }
         // if an issue type was given, map it to the type id for the target project
         String cloneToIssueType = client.getIssueTypeParameter();
         // The type given by name is mapped to its id in the target project, loading that project
         // if not done above.
         if (!cloneToIssueType.equals("")) {
            if (toProject == null) toProject = client.getProjectHelper().getRemoteProject(cloneToProject);
            RemoteIssueType theIssueType = client.getIssueTypeHelper().getIssueType(cloneToIssueType, toProject);
            parameters.put("issuetype", theIssueType.getIdString());
         }

         if (client.getVerbose())
            client.getOut().println("Clone Plus app used for this operation.");

         if (additionalRequestParameters != null)
            parameters.put(additionalRequestParameters, null);
      }
      else {
         // The standard clone page takes the summary as a plain parameter.
         parameters.put("summary", remoteIssue.getFields().getString("summary"));
      }

      DefaultRequestHelper prh = client.getPseudoRequestHelper();

      try {
         prh.setRequestType(DefaultRequestHelper.RequestType.POST);
         prh.setContentType(DefaultRequestHelper.RequestContentType.XML);
         prh.setParameters(CliUtils.generateParameterString(parameters, false) + CliUtils.generateParameterStringFromArray(arrayParameters));
         prh.makeRequest(requestUrl);
      }
      catch (RemoteResourceNotFoundException ex) {
         // A 404 on the Clone Plus page is taken to mean the app is not installed. For a standard
         // clone, the original exception is kept.
         if (plus)
            throw new ClientException("This operation requires Clone Plus for JIRA be installed on the JIRA server.");
         throw ex;   // if not a plus clone, rethrow the exception
      }
      catch (RemoteInternalServerErrorException ex) {
         throw new ClientException("Request is invalid. Check the parameters to ensure this is " +
                                   "a well defined clone operation. Server is responding with a 500 error code.");
      }

      // get the response and find the key in it - decode it first
      String responseUrl = prh.getResponseUrl().toString();
      // The new key is read from the decoded URL the server redirected to. A missing key, or the
      // source key itself, counts as a failed clone, and the response body is then searched for an
      // error message.
      String newIssueKey = JiraUtils.searchForIssueKey(CliUtils.decode(responseUrl), null);
      if (StringUtils.isBlank(newIssueKey) || newIssueKey.equalsIgnoreCase(remoteIssue.getKey())) {
         if (responseUrl.contains("permission") && client.getVerbose())
            client.getOut().println("Permission problem running a pseudo rest action.");
         newIssueKey = null;
      }

      // save the setting of the replacement variables for use in downstream processing - only if this clone succeeded.
      RemoteIssue remoteCloneIssue = null;
      // Replacement variables are set only when the new issue can also be fetched. If that fetch
      // fails, null is returned, which callers turn into a cloneFailed error.
      if (newIssueKey != null) {
         try {
            remoteCloneIssue = client.getIssueHelper().getIssueSimple(newIssueKey);
            client.getReplaceMap().put("clone", newIssueKey); // refers to just cloned issue
            client.getReplaceMap().put("cloneId", remoteCloneIssue.getIdString());
            client.getReplaceMap().put("cloneUrl", remoteCloneIssue.getViewUrl(client.getServer()));
            client.setReferenceReplacement(newIssueKey); // refers to just cloned issue
         } catch (RemoteRestException ex) {
            newIssueKey = null;
         }
         return newIssueKey;
      }

      // look for an error message in the HTML response
      String regex = "<div class=\"error\"[^<]*>([^<]*)</div>";
      Matcher matcher = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(prh.getResponseData());

      if (matcher.find()) {
         throw new ClientException(matcher.group(1).replaceAll("&#39;", "'").replaceAll("&quot;", "\""));
      }
      else if (client.getDebug()) {
         client.getOut().println("Response data: " + prh.getResponseData());
      }

      throw new ClientException("Unknown error cloning " + remoteIssue.getKey() + (plus ? " using Clone Plus" : "") + ".");
   }

   public ExitResult2 cloneIssue(String issueKey, String newProject, String newIssueType, CopyParameters copyParameters)
      throws ClientException, RemoteRestException {
      String newParentKey = client.getString("parent");

      // determine which type of clone to do
      CLONE_TYPE cloneType = getCloneType();
      String key;
      switch (cloneType) {
         case PLUS:
            key = cloneIssuePlus(copyParameters);
            break;
         case REST:
         default:
            key = cloneIssueRest(issueKey, newProject, newIssueType, copyParameters, newParentKey, true);
            break;
      }

      ExitResult2 exitResult = new ExitResult2(key);
      // The info JSON is read from whatever clone map the replace map holds after the clone.
      exitResult.setInfo(JsonUtils.getJson((String) client.getReplaceMap().get(CLONE_MAP_KEY)));

      return exitResult;
   }

   /**
    * Clones the issue specified.
    * @param issueKey               The key of the issue to clone.
    * @param newProject             The project to place the new issue in.
    * @param newIssueType           The issue type of the new issue to create
    * @param copyParameters         How to handle variations in created objects.
    * @param newParentKey           The new parent to place the object under, if applicable.
    * @param throwException         Do we throw an exception, or just return?
    * @return String that is the completion message for the clone
    */
   public String cloneIssueRest(String issueKey, String newProject, String newIssueType, CopyParameters copyParameters,
                                String newParentKey, boolean throwException) throws ClientException, RemoteRestException {
      // load up the remote issue for the source
      RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssueRestAllMeta(issueKey);
      client.getIssueHelper().setDefaultConverter(remoteIssue);

      // it is possible the user is getting field values for the substitution...so we grab it while we are here
      client.getSubstitutionHelper().setOriginalIssue(remoteIssue);

      // load up the target parent if this is a subtask and a parent was given
      RemoteIssue targetParentIssue = (!remoteIssue.isSubtask() || StringUtils.isBlank(newParentKey)) ? null :
         client.getIssueHelper().getIssueSimple(client.substitutionReplace(newParentKey));

      // retrieve the parent if the task is a subtask and we are copying fields of the parents
      String parentFieldList = "";
      // The parent is fetched only for a subtask and only with the fields the parent options need.
      if (remoteIssue.isSubtask()) {
         if (copyParameters.useParentVersions()) parentFieldList += "fixVersions,versions";
         if (copyParameters.useParentReporter()) parentFieldList += ",reporter";
      }
      RemoteIssue parentToUse = (StringUtils.isBlank(parentFieldList)) ? null :
            client.getIssueHelper().getRemoteIssueRestWithSpecificFields(remoteIssue.getParentKey(), parentFieldList);
      if (parentToUse != null) client.getIssueHelper().setDefaultConverter(parentToUse);

      CopyResult copyResult = cloneIssue(remoteIssue, client.substitutionReplace(newProject),
                                         client.substitutionReplace(newIssueType),
                                         true, copyParameters, parentToUse, targetParentIssue, false, true, throwException);

      // Empty on success, otherwise the copy failure message with a leading space.
      String errorString = (copyResult.wasSuccessful()) ? "" : " " + copyResult.getMessage(client, false, false, false);
      RemoteIssue newIssue = copyResult.getIssue();
      client.getCommentHelper().addCommentForCombinedOperation(newIssue.getKey());
      return client.getText(I18n.completion_issues_clone, remoteIssue.getKey(), newIssue.getKey(), errorString);
   }

   /**
    * Clone the issue supplied.
    * @param remoteIssue - The issue to clone.
    * @param newProject - The project to create the new issue in.
    * @param newIssueType - The new issue type to apply, null if not being changed.
    * @param updateFromParameters - Update fields from parameters?
    * @param copyParameters - How to handle different types of objects.
    * @param parentIssue - The parent issue of the issue being cloned, if they want to update versions.
    * @param parentToLinkTo - The parent issue to place the new issue under.
    * @param doingSubtasks - Set when cloning the subtasks of a cloned issue
    * @param doReplacementVariables - If true, replacement variables are set, otherwise they are not.
    * @param throwException - If operation fails, do we throw an exception, or just return the failed indicator?
    */
   protected CopyResult cloneIssue(RemoteIssue remoteIssue, String newProject, String newIssueType, boolean updateFromParameters,
                                   CopyParameters copyParameters, RemoteIssue parentIssue, RemoteIssue parentToLinkTo,
                                   boolean doingSubtasks, boolean doReplacementVariables, boolean throwException)
      throws ClientException, RemoteRestException {

      client.getIssueHelper().setDefaultConverter(remoteIssue);
      String projectKey = remoteIssue.getProjectKey();
      Fields fields = remoteIssue.getFields();

      // set project and issue type
      newProject = (StringUtils.isNotBlank(newProject)) ? newProject.toUpperCase() : projectKey;
      newIssueType = (StringUtils.isNotBlank(newIssueType)) ? newIssueType : remoteIssue.getIssueType();

      // load up the destination project
      boolean sameProject = projectKey.equals(newProject);
      RemoteProject remoteProjectFrom = client.getIssueHelper().getProject(projectKey);
      RemoteProject remoteProjectTo = (sameProject) ? remoteProjectFrom : client.getIssueHelper().getProject(newProject);
      // When cloning subtasks, a type missing from the target project may be mapped to the
      // target's first subtask type instead of failing.
      RemoteIssueType remoteIssueType = getIssueType(remoteProjectTo, newIssueType, doingSubtasks);

      // verify permissions in the target project
      if (!doingSubtasks) {
         if (!remoteIssue.isSubtask())
            client.getPermissionHelper().verifyPermission("copySubtasks", copyParameters.copySubtasks(), "CREATE_ISSUES", remoteProjectTo.getKey());
         client.getPermissionHelper().verifyPermissions(copyParameters, remoteProjectTo.getKey());
      }

      // get the create meta data for the create, so we can validate fields against it
      FieldsMeta fieldsMeta = client.getIssueHelper().getCreateMeta(remoteProjectTo.getKey(), remoteIssueType.getIdString());
      fields.setMeta(fieldsMeta);

      // decide whether the estimate fields are copied
      boolean copyTheEstimateInformation = (copyParameters.copyEstimates() && !remoteIssue.isSubtask()) ||
            (copyParameters.copySubtaskEstimates() && remoteIssue.isSubtask());
      List<String> listToExclude = client.getFieldExcludeList();

      // if the target is a subtask, exclude epic link
      if (remoteIssueType.isSubtask())
         listToExclude.add("Epic Link");

      // if not already done, validate the exclude list and cache it
      if (copyParameters.getExcludeFieldList() == null) {
         copyParameters.setExcludeFieldList(getValidatedFieldExcludeList(fieldsMeta, listToExclude));    // cache validated excludes map
      }

      List<String> copyListToExclude = new ArrayList<String>(copyParameters.getExcludeFieldList());

      // if the target is a subtask, also exclude this field by id
      if (remoteIssueType.isSubtask())
         copyListToExclude.add("customfield_10001"); // this is ID not the key.

      // exclude rank fields for next-gen targets and the service desk request language
      for (String fieldkey : fields.keySet()) {
         Field field = fields.get(fieldkey);
         if (field == null || field.getFieldMeta() == null) continue;
         String customType = field.getFieldMeta().getCustomType();
         if (remoteProjectTo.isNextGen() && customType.equals("com.pyxis.greenhopper.jira:gh-lexo-rank"))
            copyListToExclude.add(field.getFieldMeta().getId());  // NOT key..are addressed by ID
         // also exclude service desk request language
         if (customType.equals("com.atlassian.servicedesk.servicedesk-lingo-integration-plugin:sd-request-language"))
            copyListToExclude.add(field.getFieldMeta().getId());  // NOT key..are addressed by ID
      }

      // Exclusion rules: within one project, subtasks drop issue restrictions. From next-gen to
      // classic, both restrictions and security are dropped. From classic to next-gen, only
      // security is dropped.
      if (sameProject) {
         // don't copy issue restrictions on subtasks in the same project
         if (remoteIssue.isSubtask())
            copyListToExclude.add("issuerestriction");
      }
      else {
         // moving between a next gen and a classic project
         if (remoteProjectFrom.isNextGen() && !remoteProjectTo.isNextGen()) {
            copyListToExclude.add("issuerestriction");
            copyListToExclude.add("security");
         }
         else if (!remoteProjectFrom.isNextGen() && remoteProjectTo.isNextGen()) {
            copyListToExclude.add("security");
         }
      }

      // exclude the parent link field
      for (String fieldKey : fields.keySet()) {
         Field field = fields.get(fieldKey);
         if (field == null || field.getFieldMeta() == null) continue;
         if ("Parent Link".equalsIgnoreCase(field.getFieldMeta().getName()))
            copyListToExclude.add(field.getFieldMeta().getId());
      }

      // exclude third party fields that are not valid for the create
      List<String> _3rd_party_listToExclude = client.getIssueHelper().getValidated3rdPartyFieldExcludeList(fieldsMeta);
      if (_3rd_party_listToExclude != null && _3rd_party_listToExclude.size()>0) copyListToExclude.addAll(_3rd_party_listToExclude);

      // clone the fields for the new issue creation
      DefaultConverter toConverter = (sameProject) ? null : client.getIssueHelper().getNewDefaultConverter(remoteProjectTo.getKey());
      Fields newFields = fields.cloneForCopy(toConverter, copyTheEstimateInformation, copyListToExclude);
      if (toConverter != null) newFields.setConverter(toConverter);

      // set the project and issue type references
      newFields.put("project", new FieldProject("project", remoteProjectTo.getIdString()));
      newFields.put("issuetype", new FieldAsId("issuetype", remoteIssueType.getId()));

      // set the parent if a new parent is provided and the target is a subtask, otherwise remove it where not valid
      if (parentToLinkTo != null && remoteIssueType.isSubtask())
         newFields.put("parent", new FieldIssue("parent", parentToLinkTo.getJson()));
      else if (!remoteIssue.isSubtask())
         newFields.remove("parent");
      else if (remoteIssue.isSubtask() && parentToLinkTo == null && !remoteIssueType.isSubtask())
         newFields.remove("parent");   // subtask to issue conversion/clone when no parent provided

      // override some value with parent
      if (copyParameters.useParentVersions() && remoteIssue.isSubtask() && parentIssue != null) {
         // Each version field is copied only if the create meta offers it. Otherwise a warning is
         // printed in verbose mode.
         if (fieldsMeta.get("fixVersions") != null) {
            // When cloning subtasks of a clone, the versions come from the new parent
            // (parentToLinkTo). For a direct clone they come from the source's parent, which is
            // fetched with just these fields.
            RemoteIssue sourceIssue = (doingSubtasks) ? parentToLinkTo : parentIssue;
            sourceIssue.getFields().copyField("fixVersions", newFields);
         }
         else if (client.getVerbose()) {
            client.getOut().println("Warning: fix versions field not available for update with useParentVersions.");
         }
         if (fieldsMeta.get("versions") != null) {
            RemoteIssue sourceIssue = (doingSubtasks) ? parentToLinkTo : parentIssue;
            sourceIssue.getFields().copyField("versions", newFields);
         }
         else if (client.getVerbose()) {
            client.getOut().println("Warning: affects versions field not available for update with useParentVersions.");
         }
      }

      if (copyParameters.useParentReporter() && remoteIssue.isSubtask() && parentIssue != null) {
         RemoteIssue sourceIssue = (doingSubtasks) ? parentToLinkTo : parentIssue;
         sourceIssue.getFields().copyField("reporter", newFields);
      }

      // Issue restrictions are set explicitly only between two next-gen projects and only for
      // non-subtasks. The other cases are handled by the exclusions above.
      if (remoteProjectFrom.isNextGen() && remoteProjectTo.isNextGen() && !remoteIssue.isSubtask()) {
         setIssueRestrictionField(sameProject, remoteIssue, newFields, remoteProjectTo); // set this field accordingly.
      }

      // if they gave us some parameters to set fields values as part of the clone, do that
      if (updateFromParameters) {
         client.getIssueHelper().updateFieldsFromParameters(newFields, remoteProjectTo);
         client.getIssueHelper().updateFieldsFromCustomFieldParameters(newFields, remoteProjectTo);
      }

      RemoteIssue newRemoteIssue = null;
      boolean createSucceeded = false;
      // create the issue, retrying with default assignee or current user as reporter if allowed
      for (int tryCount=0; tryCount<3 && !createSucceeded; tryCount++) {
         try {
            newRemoteIssue = client.getIssueHelper().createIssue(remoteProjectTo, newFields, false);
            createSucceeded = true;
         } catch (RemoteInvalidRequestException ex) {
            // if not trying to fix up the fields, just rethrow
            if (!client.hasOption("continueWithDefault"))
               throw ex;

            String msg = ex.getMessage().toLowerCase();
            boolean assigneeProblem = msg.contains("assigned");
            boolean reporterProblem = msg.contains("reporter");
            if (assigneeProblem) {
               newFields.setField("assignee", "@default");
            }
            else if (reporterProblem) {
               newFields.setField("reporter", client.getUserHelper().getCurrentUser().getUserKey());
            }
            else {
               throw ex; // parse didn't give you exception we recognize, rethrow original
            }
            // if we have already tried twice to "fix" the problem, then throw the original error.
            if (tryCount > 1)
               throw ex;
            if (assigneeProblem)
               client.logMessage(I18n.warning_fields_cloneFieldError, "assignee", ex.getMessage());
            else if (reporterProblem)
               client.logMessage(I18n.warning_fields_reporter, "reporter", ex.getMessage());
         }
      }

      // save the setting of the replacement variables for use in downstream processing.
      if (doReplacementVariables) {
         client.getReplaceMap().put("clone", newRemoteIssue.getKey()); // refers to just cloned issue
         client.getReplaceMap().put("cloneId", newRemoteIssue.getIdString());
         client.getReplaceMap().put("cloneUrl", newRemoteIssue.getViewUrl(client.getServer()));
         client.setReferenceReplacement(newRemoteIssue.getKey()); // refers to just cloned issue
      }

      // do linking as requested
      if (copyParameters.getLink() != null) {
         String result = client.getLinkHelper().linkIssue(newRemoteIssue, remoteIssue.getKey(), copyParameters.getLink(), null, null, null, null);
         if (!copyParameters.quiet()) client.getOut().println(result);
      }

      // set the keyMap entry for the clone - used to update relationships after cloning is complete
      SortedMap<String, String> keyMap = new TreeMap<String, String>();
      keyMap.put(remoteIssue.getKey(), newRemoteIssue.getKey());

      // copy other fields as requested
      CopyResult copyResult = copyIssueTasksByOptions(remoteIssue, newRemoteIssue, copyParameters, keyMap);

      // save a JSON object with this map in the return from this class
      JSONObject replaceMapJson = new JSONObject(keyMap);

      // Entries already saved under CLONE_MAP_KEY are put over the new map, so for a source key
      // present in both, the earlier value is kept.
      if (client.hasOption("mergeclonemap"))
         mergeCloneMapJson(replaceMapJson);

      // Stored as a JSON string, which cloneIssue(String, ...) later parses for the exit info.
      client.getReplaceMap().put(CLONE_MAP_KEY, replaceMapJson.toString());

      return copyResult;
   }

   protected void mergeCloneMapJson(JSONObject replaceMapJson) {
      String old = (String) client.getReplaceMap().get(CLONE_MAP_KEY);
      if (old != null)
         replaceMapJson.putAll(JsonUtils.getJson(old));
   }

   protected void setIssueRestrictionField(boolean sameProject, RemoteIssue remoteIssue, Fields newFields, RemoteProject remoteProjectTo)
         throws RemoteRestException, ClientException {
      // No restriction on the source means nothing is set.
      FieldIssueRestriction restrictions = (FieldIssueRestriction) remoteIssue.getFields().get("issuerestriction");
      if (restrictions != null) {
         if (sameProject) {
            newFields.setField("issuerestriction", restrictions.getJsonValue(true));
         }
         else {   // validate source roles against dest project and only include these in list
            List<String> validatedRoleList = new ArrayList<String>();
            List<RemoteProjectRole> targetRoleList = client.getProjectRoleHelper().getProjectRoleList(remoteProjectTo.getKey(), true, null);
            for (String searchName : restrictions.getRoleNameList()) {
               RemoteProjectRole role = RemoteProjectRole.findByNameOrIdIgnoreCase(searchName, targetRoleList);
               if (role != null) {
                  validatedRoleList.add(role.getName());
               }
               else {
                  if (client.getVerbose()) client.getOut().println("Role " + CliUtils.quoteString(searchName) + " not found in " + remoteProjectTo.getKey() + ". Ignored.");
               }
            }
            newFields.setField("issuerestriction", validatedRoleList);
         }
      }
   }

   /**
    * Perform the default copy tasks for the cloned issue provided. These options are not related
    * to the issue creation, but rather related to the COPY of information from the source
    * issue to the destination issue.
    * @param sourceIssue  - Issue from which we started creating newIssue.
    * @param newIssue     - Issue we are copying data to. It has already been created.
    * @param copyParameters  - Options for the issue copy, what to/not to copy, who to send message to, etc..
    * @return CopyResult - The result of the copy operation.
    */
   public CopyResult copyIssueTasksByOptions(RemoteIssue sourceIssue, RemoteIssue newIssue, CopyParameters copyParameters, Map<String, String> keyMap)
      throws ClientException, RemoteRestException {
      String results;

      CopyResult copyResult = new CopyResult(newIssue);

      // Subtasks are copied first, and only for a non-subtask source. Failures there are recorded
      // in copyResult rather than thrown, so the other copy types still run.
      if (copyParameters.copySubtasks() && !sourceIssue.isSubtask())
         copySubtasks(copyResult, sourceIssue, newIssue, copyParameters, keyMap, false);    // if all fail, don't abort, finish reporting the other types.

      if (copyParameters.copyAttachments()) {
         results = client.getAttachmentHelper().copyAttachments(copyResult, sourceIssue, newIssue, null, null, true, false);
         if (!copyParameters.quiet() && StringUtils.isNotBlank(results)) client.getOut().println(results);
      }

      if (copyParameters.copyLinks()) {
         results = client.getLinkHelper().copyLinks(copyResult, sourceIssue, newIssue, true, false);
         if (!copyParameters.quiet() && StringUtils.isNotBlank(results)) client.getOut().println(results);
      }

      if (copyParameters.copyRemoteLinks()) {
         results = client.getRemoteLinkHelper().copyRemoteLinks(copyResult, sourceIssue, newIssue, true, false);
         if (!copyParameters.quiet() && StringUtils.isNotBlank(results)) client.getOut().println(results);
      }

      if (copyParameters.copyComments()) {
         results = client.getCommentHelper().copyComments(copyResult, sourceIssue, newIssue, true, false);
         if (!copyParameters.quiet() && StringUtils.isNotBlank(results)) client.getOut().println(results);
      }

      if (copyParameters.copyWatchers()) {
         results = client.getVoteWatchHelper().copyWatchers(copyResult, sourceIssue, newIssue, true, false);
         if (!copyParameters.quiet() && StringUtils.isNotBlank(results)) client.getOut().println(results);
      }

      if (copyParameters.copyWork()) {
         results = client.getCopyIssueHelper().copyWorklogs(copyResult, sourceIssue, newIssue, true, false);
         if (!copyParameters.quiet() && StringUtils.isNotBlank(results)) client.getOut().println(results);
      }

      if (copyParameters.copyProperties()) {
         results = client.getCopyIssueHelper().copyProperties(copyResult, sourceIssue, newIssue, true, false);
         if (!copyParameters.quiet() && StringUtils.isNotBlank(results)) client.getOut().println(results);
      }

      return copyResult;
   }

   /**
    * Validates the field exclude list against the fields meta. Fields that can't be found are reported with a warning unless quiet.
    * @param fieldsMeta        Fields meta information for the current issue being cloned.
    * @param fieldKeyList      List of field keys (locally defined aliases), that are going to be excluded
    * @return List<String>     List of the field ids (server defined), that are going to be excluded.
    * @throws ClientException
    */
   protected List<String> getValidatedFieldExcludeList(FieldsMeta fieldsMeta, List<String> fieldKeyList) throws RemoteRestException, ClientException {
      List<String> returnList = new ArrayList<String>();

      for (String fieldKey : fieldKeyList) {
         // CLI field names are mapped to meta entries, and only the server ids are returned.
         // Unknown names produce a warning and are dropped.
         FieldMeta fieldMeta = fieldsMeta.find(FieldConstants.fromCliName(fieldKey));
         if (fieldMeta != null) {
            returnList.add(fieldMeta.getId());
         } else {
            client.logMessageNotQuiet(client.getText(I18n.warning_fields_excludeFieldError, CliUtils.quoteString(fieldKey), "fieldExcludes"));
         }
      }
      return returnList;
   }

   protected void copySubtasks(CopyResult copyResult, RemoteIssue oldParentRemoteIssue, RemoteIssue newParentRemoteIssue,
                               CopyParameters copyParameters, Map<String, String> keyMap, boolean throwError)
      throws ClientException, RemoteRestException {

      // Subtasks are read oldest first with no limit, so their clones are created in the same
      // order.
      String jql = "parent=" + oldParentRemoteIssue.getKey() + " order by created asc";
      List<RemoteIssue> subTasks = client.getIssueHelper().getIssueList(jql, null, Integer.MAX_VALUE);
      // localCopyResult counts only this parent's subtasks for the message below, while copyResult
      // accumulates for the caller.
      CopyResult localCopyResult = new CopyResult(copyResult.getIssue());

      for (RemoteIssue subTask : subTasks) {
         RemoteIssue newSubTask = null;
         try {
            subTask = client.getIssueHelper().getRemoteIssueRestAllMeta(subTask.getKey());
            client.getIssueHelper().setDefaultConverter(subTask);
            // Each subtask goes into the new parent's project with its own type name. No parameter
            // updates are applied and no replacement variables are set, and failures throw so they
            // are counted here.
            newSubTask = cloneIssue(subTask, newParentRemoteIssue.getProjectKey(), subTask.getIssueType(), false, copyParameters,
                                    oldParentRemoteIssue, newParentRemoteIssue, true, false, true).getIssue();
            localCopyResult.incrementSuccessCount(CopyResult.KEY.SUBTASKS);
            copyResult.incrementSuccessCount(CopyResult.KEY.SUBTASKS);
            client.logMessageVerbose(client.getText(I18n.info_issues_subtaskCopied, subTask.getKey(), newSubTask.getKey(), newParentRemoteIssue.getKey()));
            copyResult.addSubtaskClone(subTask, newSubTask);
            // add entry to keyMap for later use in updating constructs that are descendants of the clones
            keyMap.put(subTask.getKey(), newSubTask.getKey());
         }
         catch (RemoteRestException | ClientException ex) {
            localCopyResult.incrementFailedCount(CopyResult.KEY.SUBTASKS);
            copyResult.incrementFailedCount(CopyResult.KEY.SUBTASKS);
            client.logMessage(I18n.error_issues_subtaskCopyFailed, subTask.getKey(), ex.getMessage());
         }
         catch (Exception ex) {
            localCopyResult.incrementFailedCount(CopyResult.KEY.SUBTASKS);
            copyResult.incrementFailedCount(CopyResult.KEY.SUBTASKS);
            client.logMessage(I18n.error_misc_unexpectedException, ex);
            throw ex;
         }
      }

      // The message is empty when no subtask was copied. Failures are appended to it and thrown
      // only when throwError is set.
      String msg = (localCopyResult.getSuccessCount(CopyResult.KEY.SUBTASKS) == 0) ? "" :
         client.getText(I18n.completion_issues_subtasksCopy, localCopyResult.getSuccessCount(CopyResult.KEY.SUBTASKS), newParentRemoteIssue.getKey());
      if (localCopyResult.hasFailed(CopyResult.KEY.SUBTASKS)) {
         msg += localCopyResult.getFailedMessage(client, CopyResult.KEY.SUBTASKS);
         if (throwError) throw new ClientException(msg);
      }
      if (StringUtils.isNotBlank(msg)) client.logMessageNotQuiet(msg);
   }

   /**
    * Lookup order: the target project's types, then all system types. A system-only type is
    * accepted only when subTaskToTwig is set and the project has a subtask type; the first such
    * type is used.
    */
   protected RemoteIssueType getIssueType(RemoteProject remoteProjectTo, String newIssueType, boolean subTaskToTwig)
      throws ClientException, RemoteRestException {
      RemoteIssueType remoteIssueType = RemoteIssueType.findByNameOrIdIgnoreCase(newIssueType, remoteProjectTo.getIssueTypes());
      if (remoteIssueType == null) {
         // is it defined for the system?
         remoteIssueType = RemoteIssueType.findByNameOrIdIgnoreCase(newIssueType, client.getCacheHelper().getIssueTypeList());
         if (remoteIssueType == null)
            throw new ClientException(client.getText(I18n.error_issues_typeNotDefined, CliUtils.quoteString(newIssueType), remoteProjectTo.getKey()));

         // map to a subtask type of the target project if requested
         boolean found = false;
         if (subTaskToTwig) {
            List<RemoteIssueType> remoteIssueTypes = remoteProjectTo.getSubtaskIssueTypes();
            found = remoteIssueTypes.size()>0;
            if (found) remoteIssueType = remoteIssueTypes.get(0); // arbitrarily pick first
         }
         if (!found)
            throw new ClientException(client.getText(I18n.error_issues_typeNotValidForProject, CliUtils.quoteString(remoteIssueType.getName()), remoteProjectTo.getKey()));
      }
      return remoteIssueType;
   }

   public ExitResult2 cloneIssues(String newProject, String jql, CopyParameters copyParameters, boolean continueOnError)
      throws ClientException, RemoteRestException {
      String newParentKey = client.getString("parent");
      if (!"".equals(jql) && client.getVerbose())
         client.getOut().println("Search: " + jql);

      // load up the destination project, if one was specified
      boolean newProjectParameterBlank = StringUtils.isNotBlank(newProject);
      RemoteProject toProject = (newProjectParameterBlank) ? client.getProjectHelper().getRemoteProject(newProject) : null;
      String newIssueType = client.getIssueTypeParameter();

      // verify the type is correct-ish if provided
      if (newProjectParameterBlank && StringUtils.isNotBlank(newIssueType)) {
         RemoteIssueType remoteIssueType = getIssueType(toProject, newIssueType, false);
         newIssueType = remoteIssueType.getIdString();
      }

      // process all issues that match jql
      int successCount = 0, failCount = 0;
      // The limit parameter caps how many matching issues are cloned.
      int limit = client.getLimitParameter();
      List<RemoteIssue> sourceIssueList = client.getIssueHelper().getIssueList(jql, null, limit);
      CLONE_TYPE cloneType = getCloneType();
      // Only REST clones gather copy results. In Clone Plus mode it stays null and no copy details
      // are reported.
      CopyResult copyResult = (cloneType.equals(CLONE_TYPE.REST)) ? new CopyResult(null) : null;

      String fieldList = (copyParameters.useParentVersions()) ? "fixVersions,versions" : "";
      if (copyParameters.useParentReporter()) fieldList += ",reporter";
      CopyLinksHelper copyLinksHelper = new CopyLinksHelper(client);

      for (RemoteIssue remoteIssue : sourceIssueList) {
         Exception exception = null;
         RemoteIssue remoteIssueClone = null;

         // Only retrieve the parent if the issue is a subtask and we are copying fields of the parent
         RemoteIssue parentToUse = null;
         // The parent is fetched only for subtasks and only when a parent option is set.
         if (StringUtils.isNotBlank(fieldList) && remoteIssue.isSubtask())
            parentToUse = client.getIssueHelper().getRemoteIssueRestWithSpecificFields(remoteIssue.getParentKey(), fieldList);

         // get again with all meta
         remoteIssue = client.getIssueHelper().getRemoteIssueRestAllMeta(remoteIssue.getKey());

         // it is possible the user is getting field values for the substitution...so we grab it while we are here
         client.getSubstitutionHelper().setOriginalIssue(remoteIssue);

         try {
            switch (cloneType) {
               case REST:
                  // if to project was given, and this is a subtask-subtask copy, then verify/fix the issue type passed
                  String issueTypeToUse = newIssueType;
                  if (newProjectParameterBlank && remoteIssue.isSubtask() && StringUtils.isBlank(newIssueType)) {
                     client.getIssueHelper().setDefaultConverter(remoteIssue);
                     RemoteIssueType remoteIssueType = getIssueType(toProject, remoteIssue.getIssueType(), true);
                     issueTypeToUse = remoteIssueType.getIdString();
                  }

                  // link at end. Must wait until all subtasks have been copied, so correct map is available for internal subtask-subtask links
                  copyParameters.setCopyLinks(false);

                  RemoteIssue targetParentIssue = (!remoteIssue.isSubtask() || StringUtils.isBlank(newParentKey)) ? null :
                     client.getIssueHelper().getIssueSimple(client.substitutionReplace(newParentKey));

                  // Neither replacement variables nor exceptions are raised per issue. Failures
                  // surface through the result and the catch below.
                  CopyResult localCopyResult = cloneIssue(remoteIssue, newProject, issueTypeToUse, true, copyParameters, parentToUse,
                                                          targetParentIssue, false, false, false);
                  remoteIssueClone = localCopyResult.getIssue();
                  copyResult.mergeResults(localCopyResult);

                  // add the links from the originals to this list, that will be processed at end
                  copyLinksHelper.add(remoteIssue, remoteIssueClone);

                  // for subtasks, add the subtask clone map so internal links between subtasks are updated
                  if (copyParameters.copySubtasks()) copyLinksHelper.addSubtaskCloneMap(localCopyResult.getSubtaskCloneMap());
                  break;

               case PLUS:
               default:
                  boolean plus = (cloneType == CLONE_TYPE.PLUS);

                  // grab the remote issue with the data needed for update
                  remoteIssue = client.getIssueHelper().getRemoteIssueRestForUpdate(remoteIssue.getKey());
                  client.getIssueHelper().setDefaultConverter(remoteIssue);

                  // if different destination, must use clone plus
                  boolean newProjectBlank = StringUtils.isBlank(newProject);
                  // A different destination project requires Clone Plus.
                  if (!newProjectBlank && !newProject.equalsIgnoreCase(remoteIssue.getProject().getKey()))
                     plus = true;

                  if (StringUtils.isNotBlank(newProject))
                     remoteIssue.setProject(client.getProjectHelper().getRemoteProject(newProject.toUpperCase()));

                  String newIssueKey = cloneIssue(remoteIssue, newProject, true, plus, copyParameters, client.getString("requestParameters"), newProjectBlank);
                  if (newIssueKey == null)
                     throw new ClientException(client.getText(I18n.error_issues_cloneFailed, remoteIssue.getKey()));

                  remoteIssueClone = client.getIssueHelper().getIssueSimple(newIssueKey);
                  break;
            }
         } catch (Exception ex) {
            if (client.getDebug()) ex.printStackTrace(client.getOut());
            exception = ex;
         }

         // collect the results of cloning
         if (remoteIssueClone == null) {
            failCount++;
            client.logMessage(I18n.error_issues_cloneFailed, remoteIssue.getKey(), exception.getMessage());
         } else {
            String parentKeyMessage = (remoteIssueClone.isSubtask()) ? client.getText(I18n.segment_issues_parentIs) : "";
            String resultMessage = client.getText(I18n.completion_issues_clone, remoteIssue.getKey(), remoteIssueClone.getKey(), parentKeyMessage, remoteIssueClone.getParentKey());
            // copyResult accumulates across issues, so this shows totals so far.
            if (copyResult != null)
               resultMessage += copyResult.getMessage(client, false, true, false);

            client.logMessage(resultMessage);
            successCount++;
         }

         // failure stop processing if we are not continuing on failure
         if (!continueOnError && (failCount > 0 || (copyResult != null && copyResult.hasFailed()))) break;
      }

      // copy the collected links and correct the epic links of the clones
      if (copyLinksHelper != null) {
         copyLinksHelper.copyLinks();
         // Epic links of the clones are corrected by the Cloud or the Server variant.
         if (client.isCloud()) copyLinksHelper.correctEpicLinksCloud();
         else copyLinksHelper.correctEpicLinks();
      }

      // save a JSON object with the clone map in it in the return from this class
      JSONObject jo = new JSONObject(copyLinksHelper.getKeyMap());
      if (client.hasOption("mergeclonemap")) mergeCloneMapJson(jo);

      ExitResult2 theExitResult = new ExitResult2();
      theExitResult.setInfo(JsonUtils.getElementJson(CLONE_MAP_KEY, jo));

      // save the information in the clone map to the place provide in the return
      client.getReplaceMap().put(CLONE_MAP_KEY, jo.toString());

      String issuesCloned = client.getText(I18n.completion_issues_cloneIssues, successCount, (StringUtils.isBlank(newProject)) ? "" : client.getText(I18n.segment_misc_toProject, newProject));
      String msgFailed = (failCount == 0) ? "" : client.getText(I18n.error_issues_cloneIssuesFailed, failCount);
      // msgFailed is empty on success, leaving a leading space.
      String resultMessage = msgFailed + " " + issuesCloned;
      if (copyResult != null)
         resultMessage += " " + copyResult.getMessage(client, false, true, false);

      // Any failure throws with the full summary, even when some issues were cloned. The exit
      // message is set only on full success.
      if (failCount > 0 || (copyResult != null && copyResult.hasFailed())) {
         throw new ClientException(resultMessage);
      }
      else {
         theExitResult.setMessage(resultMessage);
      }
      return theExitResult;
   }

}
