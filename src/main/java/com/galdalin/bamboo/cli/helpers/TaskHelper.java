/*
 * Manages build and deployment tasks by sending form-style requests to the server's admin actions
 * and reading the replies as JSON, as HTML or through regular expressions. Adds and updates go
 * through completeTaskOperation. It merges the user's fields, per-type defaults, optional file
 * content and, for artifact downloads, the task's current fields into one parameter map, and posts
 * that map. An add or update can then move the task to the final position through moveTask, which
 * works out the neighbouring task ids from a task list it fetches again. Listing parses the job's
 * edit-tasks page in one of two ways, chosen by server release, and task types are scraped from
 * the task type page so names can be turned into keys. Removal works by a single id, by every
 * listed task in a job, or by trying ascending ids when listing is refused.
 */
package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;
import com.galdalin.bamboo.cli.BambooClient.CONFIG_TYPE;
import com.galdalin.bamboo.cli.objects.RemoteArtifactDefinition;
import com.galdalin.bamboo.cli.objects.RemoteDeploymentProject;
import com.galdalin.bamboo.cli.objects.RemoteEnvironment;
import com.galdalin.bamboo.cli.objects.RemoteJob;
import com.galdalin.bamboo.cli.objects.RemotePlan;
import com.galdalin.bamboo.cli.objects.RemoteRepository;
import com.galdalin.bamboo.cli.objects.RemoteTask;
import com.galdalin.bamboo.cli.objects.RemoteTaskType;
import com.galdalin.bamboo.cli.objects.TaskAlias;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.cli.cli.objects.TrackingCounts;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteDisallowedException;
import com.galdalin.common.cli.Exceptions.RemoteInternalServerErrorException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.entities.IdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FieldUtilities;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.JsoupUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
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

/**
 * Helper class for task related actions
 */
@SuppressWarnings("unchecked")
public class TaskHelper extends Helper {

    /**
     * Required field names for each task alias. They only feed the hint in
     * getRequiredFieldMessage, and getRequiredFields maps several aliases onto one shared entry
     * here. For example, every CLI_ alias reads the CLI_BAMBOO entry, and SCP reads the SSH entry.
     */
    public static final Map<TaskAlias, String[]> taskRequiredFields = new HashMap<TaskAlias, String[]>() {{
        put(TaskAlias.ANT, new String[]{"label", "target", "buildJdk"});
        put(TaskAlias.COMMAND, new String[]{"label"});
        put(TaskAlias.CHECKOUT, new String[]{"selectedRepository_0"});
        put(TaskAlias.ARTIFACT_DOWNLOAD, new String[]{"sourcePlanKey"});
        put(TaskAlias.MAVEN2, new String[]{"label", "buildJdk"});
        put(TaskAlias.GROOVY, new String[]{"label", "buildJdk", "scriptLocation"});
        put(TaskAlias.CLI_BAMBOO, new String[]{"scriptLocation"});
        put(TaskAlias.SCRIPT, new String[]{"scriptLocation"});
        put(TaskAlias.SQL, new String[]{"scriptLocation", "dbProfile"});
        put(TaskAlias.SSH, new String[]{"host", "authType", "username", "command"});
    }};

    /**
     * Groups related aliases onto one entry of taskRequiredFields. For example, MAVEN3 returns the
     * MAVEN2 list {"label", "buildJdk"}, and all Gradle and Gant style aliases return the GROOVY
     * list. The result is null when no list applies.
     */
    public String[] getRequiredFields(final TaskAlias alias) {
        String[] list = null;
        switch (alias) {
            case ANT:
                list = taskRequiredFields.get(TaskAlias.ANT);
                break;
            case ARTIFACT_DOWNLOAD:
                list = taskRequiredFields.get(TaskAlias.ARTIFACT_DOWNLOAD);
                break;
            case COMMAND:
                list = taskRequiredFields.get(TaskAlias.COMMAND);
                break;
            case CHECKOUT:
                list = taskRequiredFields.get(TaskAlias.CHECKOUT);
                break;
            case CLI_BAMBOO:
            case CLI_BITBUCKET:
            case CLI_CONFLUENCE:
            case CLI_SLACK:
            case CLI_JIRA:
            case CLI_UPM:
            case CLI_SERVICE_DESK:
                list = taskRequiredFields.get(TaskAlias.CLI_BAMBOO);
                break;
            // SCRIPT, like VARIABLE_REPLACE below, leaves list null, so no required-field hint is
            // built for these types.
            case SCRIPT:
                break;
            case GANT:
            case GINT:
            case GRADLE:
            case GRADLEW:
            case GRADLEWRAPPER:
            case GROOVY:
                list = taskRequiredFields.get(TaskAlias.GROOVY);
                break;
            case MAVEN2:
            case MAVEN3:
                list = taskRequiredFields.get(TaskAlias.MAVEN2);
                break;
            case VARIABLE_REPLACE:
                break;
            case SCP:
            case SSH:
                list = taskRequiredFields.get(TaskAlias.SSH);
                break;
            case SQL:
                list = taskRequiredFields.get(TaskAlias.SQL);
                break;
        }

        // The switch has no default, so any alias without a case also returns null.
        return list;
    }

    /**
     * Builds the hint that completeTaskOperation appends to its server-error message, which is why
     * it starts with a space. It returns an empty string when the key matches no alias or the
     * alias has no field list. For example, "ant" produces a sentence naming label, target and
     * buildJdk.
     */
    public String getRequiredFieldMessage(final String taskKey) {
        String message = "";
        TaskAlias alias = TaskAlias.getAliasFromAliasOrKey(taskKey);
        if (alias != null) {
            String[] list = getRequiredFields(alias);
            if (list != null && list.length > 0) {
                message = (" Required fields are at least: " + CliUtils.listToSeparatedString(Arrays.asList(list)) + ".");
            }
        }

        return message;
    }

    /**
     * Interpreter values sent in the "interpreter" field of script tasks. SHELL and LEGACY are
     * accepted as input only and are replaced in addTaskSpecificDefaults before the request is
     * sent.
     */
    public enum SCRIPT_INTERPRETER {
        RUN_AS_EXECUTABLE, POWERSHELL, LEGACY_SH_BAT,
        SHELL, LEGACY
    }
    // Assume the value is RUN_AS_EXECUTABLE if not specified, then use the value based on how the CLI treats legacy
    // values of SHELL and LEGACY:
    //             SHELL = mapped to RUN_AS_EXECUTABLE
    //             LEGACY = mapped to LEGACY_SH_BAT

    public TaskHelper(final BambooClient client) {
        super(client);
    }

    /**
     * Adds a task to a plan job, or updates one, and returns a user message. The plan and job
     * parts are joined into a job key such as PROJ-PLAN-JOB. For an add, the task type comes from
     * the required taskKey parameter and id stays 0. For an update, either an explicit id is used
     * or the task is looked up by its "task" parameter. When setFinal is set, a move to the final
     * position follows the save.
     */
    public String addOrUpdateTask(final String plan, final String job, String description, final Boolean enable, final boolean setFinal, final boolean add)
            throws ClientException, RemoteRestException {

        RemoteTask originalTask = null;
        String taskKey = "";
        Long id = 0L;
        if (add) {
            taskKey = client.getRequiredString("taskKey");
        } else {
            taskKey = client.getString("taskKey");
            // With an explicit id no lookup happens, so originalTask stays null and no current
            // fields are merged. taskKey then comes only from the option, and may be blank, in
            // which case no type-specific defaults are applied.
            id = client.getLongOrNull("id");
            if (id == null) {
                originalTask = getTask(plan, job, client.getString("task"), true);
                id = originalTask.getId();
                taskKey = originalTask.getTaskKey();
                // The current description is carried over because addTaskDetails drops
                // userDescription from the fetched fields. Without this, an update that gives no
                // description would send none.
                if (description == null) {
                    description = originalTask.getDescription();
                }
            }
        }
        String jobKey = plan + "-" + job;
        RemoteJob remoteJob = client.getPlanHelper().getRemoteJob(jobKey);

        // Passing null for parameters and originalFields makes completeTaskOperation read field
        // parameters from the command line and derive the original fields itself.
        RemoteTask remoteTask = completeTaskOperation(CONFIG_TYPE.PLAN, remoteJob, null, add, originalTask, id, taskKey, enable, description, null, null);

        String word = (add ? " added to job " : " updated in job ");
        String message = "Task " + CliUtils.quoteString(remoteTask.getName()) + " with id " + remoteTask.getIdString() + word + jobKey + "."
                + (StringUtils.isBlank(remoteTask.getDescription()) ? "" : " Task description is " + CliUtils.quoteString(remoteTask.getDescription()) + ".");

        // Up to four move attempts are made, with i going 3, 2, 1, 0 and a 3 second sleep between
        // them. Only a failure whose message contains "out of sync" is retried. At i == 0, or for
        // any other message, a ClientException is thrown.
        if (setFinal) {
            int retryTotal = 3;
            int i = retryTotal;
            while (i >= 0) {
                try {
                    moveTask(plan, job, null, remoteTask, null, null, setFinal);
                    message = message + " Task was " + (add ? "added" : "updated") + " as a final task.";
                    break;
                } catch (RemoteRestException re) {
                    if ((i != 0) && re.getMessage().contains("out of sync")) {
                        if (client.getVerbose()) {
                            client.getOut().println("Server reported a problem moving task. Retrying. " + re.getMessage());
                        }
                        CliUtils.sleep(3000L);
                        i--;
                    } else {
                        // The save already succeeded at this point, so its message is printed
                        // before the ClientException reports that the task could not be made
                        // final.
                        client.getOut().println(message);
                        message = "Error setting task as final. " + re.getMessage() + ".";
                        throw new ClientException(message);
                    }
                }
            }
        }

        return message;
    }

    /**
     * Supplies the current fields of an existing task to merge into an update, so the update
     * doesn't blank fields the user didn't give. Only artifact download tasks get a map back.
     * Every other type, and a null task or alias, returns null, and then only the user's
     * parameters are posted.
     */
    protected Map<String, String> getTaskFieldsAppropriateForUpdate(final RemoteTask task,
                                                                    final Map<String, String> parameters) throws ClientException, RemoteRestException {

        if (task == null || task.getTaskKeyAlias() == null) {
            return null;
        }

        switch (task.getTaskKeyAlias()) {
            case ARTIFACT_DOWNLOAD:
                // Fetches the task's edit form from the server and stores its fields on the task,
                // so the map below reflects current server values.
                addTaskDetails(task);

                Map<String, String> fields = task.getFields();

                // Keeps the task's own plan as the artifact source unless the user named another
                // one.
                if (!parameters.containsKey("sourcePlanKey")) {
                    fields.put("sourcePlanKey", task.getPlanKey());
                }

                // Artifact selections count as user-given when the artifact option is set or any
                // parameter name starts with "artifactId_". In that case every old artifactId_ and
                // localPath_ pair is dropped, so old and new selections are not mixed.
                boolean hasArtifactParameters = StringUtils.isNotBlank(client.getString("artifact"));
                hasArtifactParameters = hasArtifactParameters || parameters.keySet().stream().filter(s -> s.startsWith("artifactId_")).collect(Collectors.toSet()).size() > 0;
                if (hasArtifactParameters) {
                    // remove all existing artifact selections and paths if artifact definition user fields are present
                    HashSet<String> keySet = new HashSet<>(fields.keySet());
                    for (String s : keySet) {
                        if (s.startsWith("artifactId_") || s.startsWith("localPath_")) {
                            fields.remove(s);
                        }
                    }
                }

                // require local path fields if present for artifact download
                for (String s : new HashSet<>(fields.keySet())) {
                    if (s.startsWith("artifactId_")) {
                        String localPath = s.replace("artifactId_", "localPath_");
                        // Each remaining artifact gets a matching path field. For example,
                        // artifactId_2 with no localPath_2 gains localPath_2 set to "".
                        if (fields.get(localPath) == null) {
                            fields.put(localPath, "");
                        }
                    }
                }

                return fields;
            // Other task types have no fields to carry over.
            default:
                return null;
        }
    }

    /**
     * Constructs parameters required and calls endpoint to carry out task operation.
     *
     * @param configType  set to PLAN or DEPLOY to distinguish between task operations at the different levels
     * @param job         when above is PLAN refers to job
     * @param environment when above is DEPLOY refers to environment
     * @param add         when true is add of new task
     * @param originalTask the original task identified
     * @param id          the previously identified id of the task
     * @param taskKey     key of task type to be added, only required for add function
     * @param enable      if not null then set false to disable the task
     * @param description description to be assigned to task
     * @return the task added or updated
     * @throws ClientException error detected by CLI
     * @throws RemoteRestException error identified by Bamboo
     */
    protected RemoteTask completeTaskOperation(final CONFIG_TYPE configType,
                                               final RemoteJob job,
                                               final RemoteEnvironment environment,
                                               final boolean add,
                                               final RemoteTask originalTask,
                                               final Long id,
                                               final String taskKey,
                                               final Boolean enable,
                                               final String description,
                                               Map<String, String> parameters,
                                               Map<String, String> originalFields) throws ClientException, RemoteRestException {
        // When the caller gives no map, field parameters are read from the command line. The map
        // is changed in place from here on.
        if (parameters == null) {
            parameters = client.convertFieldParameters(null);
        }
        if (originalFields == null) {
            // Only artifact download updates return a map here. For adds originalTask is null, so
            // this stays null.
            originalFields = getTaskFieldsAppropriateForUpdate(originalTask, parameters);
        }

        // For deployment calls job is null, so the environment id is the config key. For plan
        // calls it is the job's full key, which checkout repository lookup and default checkout
        // removal use later.
        String configKey = job == null ? environment.getIdString() : job.getFullKey();
        // Source plan defaults to the job's own plan, or for a deployment to the plan linked to
        // the deployment project. A sourcePlanKey the user gave always wins.
        if (configType == CONFIG_TYPE.PLAN) {
            parameters.put("planKey", job.getFullKey());
            if (!parameters.containsKey("sourcePlanKey")) {
                parameters.put("sourcePlanKey", job.getStage().getPlan().getKey());
            }
        } else if (configType == CONFIG_TYPE.DEPLOY) {
            // Deployment requests name the environment by id instead of a plan key.
            parameters.put("environmentId", environment.getIdString());
            if (!parameters.containsKey("sourcePlanKey")) {
                parameters.put("sourcePlanKey", environment.getDeploymentProject().getPlanKey());
            }
        }

        // A null description leaves userDescription unset. An empty string is still sent.
        if (description != null) {
            parameters.put("userDescription", description);
        }

        // The key is resolved to a real task type key first, so defaults are matched against type
        // keys and not user aliases. createTaskKey is only sent for adds, since an update keeps
        // the existing type.
        if (StringUtils.isNotBlank(taskKey)) {
            String key = getTaskKey(taskKey);
            addTaskSpecificDefaults(configType, configKey, key, parameters);
            if (add) {
                parameters.put("createTaskKey", key);
            }
        }

        // Adds from addOrUpdateTask arrive with id 0, so taskId is "0" for creation.
        parameters.put("taskId", Long.toString(id));
        parameters.put("confirm", "true");
        parameters.put("bamboo.successReturnMode", "json");
        // enable is inverted into taskDisabled. Null leaves the enabled state out of the request,
        // so whatever the server does without that field applies.
        if (enable != null) {
            parameters.put("taskDisabled", Boolean.toString(!enable));
        }

        // when a child client adds a default checkout task, remove the auto created default checkout task first
        if (add && client.getParentClient() != null && isCheckoutTask(taskKey) && isDefaultCheckout(parameters)) {
            // This runs before the create request, so only tasks already in the job are checked
            // and possibly removed.
            removeDefaultCheckout(configKey);
        }

        // Only the first parameter whose value is "@file" (any case) is replaced by the file's
        // content, read with the encoding option.
        String file = client.getStringOrNull("file");

        // replace the first @file value with the file content
        Entry<String, String> fileEntry = null;
        if (StringUtils.isNotBlank(file)) {
            for (Entry<String, String> entry : parameters.entrySet()) {
                if (entry.getValue().equalsIgnoreCase("@file")) {
                    // if fileUpload option is selected the entry is sent as file data
                    if (client.hasOption("fileUpload")) {
                        // With fileUpload the entry is remembered so its content can go as file
                        // data instead of a normal form value.
                        fileEntry = entry;
                        fileEntry.setValue(FileUtilities.getFileAsString(file, client.getIn(), client.getString("encoding")));
                    } else {
                        entry.setValue(FileUtilities.getFileAsString(file, client.getIn(), client.getString("encoding")));
                    }
                    break;
                }
            }
        }

        // Original fields fill only the gaps. A key the user gave, or a default added above, keeps
        // its value. This merge runs after the @file scan, so an original value of "@file" is
        // never replaced.
        if (originalFields != null) {
            // add anything found on the original task that was not specified in the parameters already
            Set<String> keySet = parameters.keySet();
            for (Entry<String, String> c : originalFields.entrySet()) {
                if (!keySet.contains(c.getKey())) {
                    parameters.put(c.getKey(), c.getValue());
                }
            }
        }

        // Plan and deployment tasks use different actions, and "create" or "update" is chosen by
        // add.
        String request = "";
        if (configType == CONFIG_TYPE.PLAN) {
            request = "/build/admin/edit/" + (add ? "create" : "update") + "Task.action";
        } else if (configType == CONFIG_TYPE.DEPLOY) {
            request = "/deploy/config/" + (add ? "create" : "update") + "EnvironmentTask.action";
        }
        String output;

        try {
            // Without a file entry, every field goes in one POST request.
            if (fileEntry == null) {
                DefaultRequestHelper helper = client.getPseudoRequestHelper();
                helper.setRequestType(DefaultRequestHelper.RequestType.POST);
                helper.setContentType(DefaultRequestHelper.RequestContentType.JSON);
                helper.setParameters(parameters);
                helper.makeRequest(request);
                output = helper.getResponseData();
            } else {
                // The file field is removed from the normal parameters so it is sent only once.
                // fileEntry still holds its key and the content set above.
                parameters.remove(fileEntry.getKey());
                output = addOrUpdateWithFileData(request, fileEntry, file, parameters);
            }
        } catch (RemoteInternalServerErrorException rise) {
            // A 500 response is turned into a client error, with a hint of required fields for the
            // task type. When no hint applies, the hint is empty.
            String message = getStandard500ErrorMessage() + getRequiredFieldMessage(taskKey);
            throw new ClientException(message);
        }

        // if response JSON contains a "taskResult" then -> items in task are json child elements
        RemoteTask remoteTask = null;
        // A successful reply wraps the saved task as a "task" object inside "taskResult". Either
        // one missing leaves remoteTask null.
        JSONObject json = JsonUtils.getJson(output);
        JSONObject taskResult = JsonUtils.getJsonOrNull(JsonUtils.getString(json, "taskResult"));
        if (taskResult != null) {
            // RemoteTask takes the "task" within the "taskResult"
            remoteTask = new RemoteTask(job, environment, JsonUtils.getJson(JsonUtils.getString(taskResult, "task")));
        }

        // Without a task this path always ends in a ClientException. An error text found in the
        // reply becomes the message. Otherwise any warning is printed first and a generic
        // missing-fields message is thrown.
        if (remoteTask == null) {
            String result = checkForError(output);
            if (StringUtils.isNotBlank(result)) {
                throw new ClientException(result);
            } else {
                result = checkForWarning(output);
                if (StringUtils.isNotBlank(result)) {
                    client.getOut().println("Warning: " + result);
                }
            }
            throw new ClientException("Unknown result from Bamboo. Likely cause is missing fields required by the task and needing to be provided using fields parameters. In some cases, you may need to look at the UI or find the error message in the Bamboo application log for more details on what field is missing.");
        }

        // Records the new or updated id under taskId in the client's replace map.
        client.getReplaceMap().put("taskId", Long.toString(remoteTask.getId()));

        return remoteTask;
    }

    /**
     * Accepts either the checkout type key or the CHECKOUT constant name, ignoring case.
     */
    protected boolean isCheckoutTask(final String taskKey) {
        return TaskAlias.CHECKOUT.getKey().equalsIgnoreCase(taskKey) || TaskAlias.CHECKOUT.toString().equalsIgnoreCase(taskKey);
    }

    /**
     * True only when exactly one repository is selected and it is "defaultRepository". A second
     * repository entry makes it non-default.
     */
    protected boolean isDefaultCheckout(Map<String, String> fieldMap) {
        return "defaultRepository".equals(fieldMap.get("selectedRepository_0")) &&
                fieldMap.get("selectedRepository_1") == null;
    }

    /**
     * Looks at just the first task of the job, fetched with limit 1. It deletes that task only
     * when it is a checkout task whose fields, fetched from the server, select the default
     * repository alone.
     */
    protected void removeDefaultCheckout(final String jobKey) throws ClientException, RemoteRestException {
        List<RemoteTask> list = getTaskList(jobKey, 1, null);
        if (!list.isEmpty()) {
            RemoteTask firstTask = list.get(0);
            if (isCheckoutTask(firstTask.getTaskKey())) {
                addTaskDetails(firstTask);
                if (isDefaultCheckout(firstTask.getFields())) {
                    if (client.getVerbose()) {
                        client.getOut().println("Removing auto created default checkout task.");
                    }
                    removeTask(jobKey, firstTask.getId());
                }
            }
        }
    }

    /**
     * Turns a user-given alias, key, or task type name into a server task type key. When no
     * built-in alias matches, the task type list is searched with a literal, case-insensitive
     * pattern that must match a whole key, name or description.
     */
    protected String getTaskKey(final String taskKey) throws ClientException, RemoteRestException {
        String key;

        TaskAlias alias = TaskAlias.getAliasFromAliasOrKey(taskKey);
        if (alias == null) {
            List<RemoteTaskType> list = getTaskTypeListInternal(1, Pattern.compile(taskKey, Pattern.LITERAL | Pattern.CASE_INSENSITIVE));
            // With limit 1 the list holds at most one entry, so this succeeds whenever any task
            // type matches and picks the first one found.
            if (list.size() == 1) {
                key = list.get(0).getKey();
            } else {
                throw new ClientException(CliUtils.quoteString(taskKey) + " is not a recognized task key, task name, or task alias for this instance. Use the getTaskTypeList action to list all available task types or use one of the CLI provided task key aliases: " + TaskAlias.getNameListAsString());
            }
        } else {
            key = alias.getKey();
        }

        return key;
    }

    /**
     * Adds default values for fields that specific task types need when not provided.
     */
    protected void addTaskSpecificDefaults(final CONFIG_TYPE configType,
                                           final String configKey, final String taskKey,
                                           final Map<String, String> parameters) throws ClientException, RemoteRestException {
        // Fills in fields the server needs for certain task types when the user leaves them out.
        // Keys are compared ignoring case. Types not listed here are left unchanged.
        if (taskKey.equalsIgnoreCase(TaskAlias.SCRIPT.getKey())) {
            defaultScriptLocation(parameters);

            final String INTERPRETER = "interpreter";
            // Interpreter values are upper-cased, so "powershell" is sent as "POWERSHELL". An
            // unrecognized value only triggers a warning and is sent exactly as the user gave it.
            String interpreter = parameters.get(INTERPRETER);
            if (interpreter == null) {
                parameters.put(INTERPRETER, SCRIPT_INTERPRETER.RUN_AS_EXECUTABLE.toString());
           } else {
                interpreter = interpreter.toUpperCase();
                if (interpreter.equals(SCRIPT_INTERPRETER.SHELL.toString())) {
                    parameters.put(INTERPRETER, SCRIPT_INTERPRETER.RUN_AS_EXECUTABLE.toString());
                } else if (interpreter.equals(SCRIPT_INTERPRETER.LEGACY.toString())) {
                    parameters.put(INTERPRETER, SCRIPT_INTERPRETER.LEGACY_SH_BAT.toString());
                } else if (interpreter.equals(SCRIPT_INTERPRETER.POWERSHELL.toString()) ||
                        interpreter.equals(SCRIPT_INTERPRETER.RUN_AS_EXECUTABLE.toString()) || interpreter.equals(SCRIPT_INTERPRETER.LEGACY_SH_BAT.toString())) {
                    parameters.put(INTERPRETER, interpreter);
                } else {
                    client.getOut().println("Warning. Interpreter value is not recognized as being provided by Bamboo.");
                }
            }

        } else if (taskKey.equalsIgnoreCase(TaskAlias.CHECKOUT.getKey())) {
            // When no repository field is given, the repository option is resolved for the plan
            // named by the config key's first two parts, and its id is used. Without that option,
            // "defaultRepository" is used.
            String selectedRepository = parameters.get("selectedRepository_0");
            if (selectedRepository == null) {
                String repository = client.getStringOrNull("repository");
                String repositoryId;
                if (repository == null) {
                    repositoryId = "defaultRepository";
                } else {
                    RemoteRepository remoteRepository = client.getRepositoryHelper().getRemoteRepository(repository, client.get2PartName(configKey), true);
                    repositoryId = remoteRepository.getIdString();
                }
                parameters.put("selectedRepository_0", repositoryId);
            }

            // An empty checkout directory is sent when none is given.
            String checkoutDirectory = parameters.get("checkoutDir_0");
            if (checkoutDirectory == null) {
                parameters.put("checkoutDir_0", "");
            }

        } else if (taskKey.equalsIgnoreCase(TaskAlias.ARTIFACT_DOWNLOAD.getKey())) {

            // Walks artifactId_1, artifactId_2 and so on, turning artifact names into definition
            // ids and giving each one a localPath_ field. The walk stops at the first blank index
            // above 1. The artifactId_0 slot is only set in the no-artifact case below.
            List<RemoteArtifactDefinition> list = null;
            for (int i = 1; true; i++) {
                String key = "artifactId_" + i;
                String artifactId = parameters.get(key);
                // Index 1 never ends the loop, so the artifact option is still checked even when
                // artifactId_1 is missing.
                if (i > 1 && StringUtils.isBlank(artifactId)) {
                    // this final check deals with the situation where no artifactId_ parameters specified at all
                    int count = 0;
                    for (String s: parameters.keySet()) {
                        if (s.startsWith("artifactId_")) {
                            count++;
                        }
                    }
                    // Only when no artifactId_ key exists at all, which happens when neither
                    // artifactId_1 nor the artifact option was given, artifactId_0 is set to -1
                    // with an empty path.
                    if (count == 0) {
                        parameters.put("artifactId_0", "-1");
                        parameters.put("localPath_0", "");
                    }

                    // A blank source plan falls back to the job's planKey, which
                    // completeTaskOperation sets earlier for plan tasks.
                    if (configType == CONFIG_TYPE.PLAN && StringUtils.isBlank(parameters.get("sourcePlanKey"))) {
                        parameters.put("sourcePlanKey", parameters.get("planKey"));
                    }

                    break;
                }

                // Numeric values are taken as definition ids already. Anything else is looked up
                // by name. For example, with the artifact option "jar" and sourcePlanKey
                // "proj-plan", plan PROJ-PLAN is resolved and the id of its "jar" definition is
                // written to artifactId_1.
                if (!StringUtils.isNumeric(artifactId)) {

                    // the artifact parameter only applies to the first artifact
                    String artifact = i > 1 ? null : client.getStringOrNull("artifact");
                    if (artifact == null) {
                        artifact = artifactId;
                    }

                    if (StringUtils.isNotBlank(artifact)) {
                        String artifactPlan = parameters.get("sourcePlanKey");
                        if (StringUtils.isNotBlank(artifactPlan)) {
                            // The plan key is upper-cased for lookup, and the resolved plan key
                            // replaces the given one. Every artifact definition of that plan is
                            // then fetched.
                            RemotePlan plan = client.getPlanHelper().getRemotePlan(artifactPlan.toUpperCase(), true);
                            parameters.put("sourcePlanKey", plan.getKey());
                            list = client.getArtifactHelper().getArtifactDefinitionList(plan, null, Integer.MAX_VALUE, null);
                            IdNameEntity definition = RemoteArtifactDefinition.findByName(artifact, list);
                            if (definition == null) {
                                // An unknown artifact name stops the operation and lists the names
                                // that are valid.
                                throw new ClientException("Artifact definition " + artifact + " not found for plan " + plan.getKey() + ". Valid names are: " + RemoteArtifactDefinition.getNameListAsStringWithCommaBlank(list) + ".");
                            } else {
                                artifactId = definition.getIdString();
                                parameters.put(key, artifactId);
                            }
                        }
                    }
                }

                // For example, artifactId_3 pairs with localPath_3, which is added as "" if
                // missing.
                String localPath = key.replace("artifactId", "localPath");
                if (parameters.get(localPath) == null) {
                    parameters.put(localPath, "");
                }
            }
        } else if (taskKey.equalsIgnoreCase(TaskAlias.GRADLE.getKey()) || taskKey.equalsIgnoreCase(TaskAlias.GRADLEW.getKey()) || taskKey.equalsIgnoreCase(TaskAlias.GRADLEWRAPPER.getKey()) || taskKey.equalsIgnoreCase(TaskAlias.GROOVY.getKey())) {
            // Gradle, Gant-style and Groovy types get a script location plus the standard test
            // directory and a default pattern for test result XML files.
            defaultScriptLocation(parameters);
            if (parameters.get("testDirectoryOption") == null) {
                parameters.put("testDirectoryOption", "standardTestDirectory");
            }
            if (parameters.get("testResultsDirectory") == null) {
                parameters.put("testResultsDirectory", "**/*reports/*.xml,**/*results/**/*.xml");
            }
        } else if (taskKey.equalsIgnoreCase(TaskAlias.SQL.getKey())) {
            defaultScriptLocation(parameters);
        }
    }

    /**
     * Sets scriptLocation only when missing. INLINE is used when scriptBody is given without
     * script. Every other case, including neither being given, uses FILE.
     */
    protected void defaultScriptLocation(final Map<String, String> parameters) {
        if (parameters.get("scriptLocation") == null) {
            // for set inline script or possibly if only script body provided
            if (parameters.get("scriptBody") != null && parameters.get("script") == null) {
                parameters.put("scriptLocation", "INLINE");
            } else {
                // for set filesystem script or possibly if only script provided
                parameters.put("scriptLocation", "FILE");
            }
        }
    }

    /**
     * Moves a task to new position in job such that it is after the specified 'after' task or before a specified 'before'
     * task key or id. If neither specified it determines the task considered last in the list.
     *
     * @param plan plan name or key
     * @param job job name or key
     * @param task task name or key
     * @param after non-required specified task name, key or id after which the task is to be moved
     * @param before non-required specified task name, key or id before which the task is to be moved
     * @return message describing outcome
     * @throws ClientException error detected by CLI
     * @throws RemoteRestException error identified by Bamboo
     */
    public String moveTask(final String plan, final String job, final String task, final String after, final String before, final boolean setFinal)
            throws ClientException, RemoteRestException {

        // Checks the plan and job names, resolves the task in the job, and leaves placement to the
        // shared overload. The message reports the plan and job as given.
        client.verify2PartName(plan);
        client.getPlanHelper().verifyJob(plan, job);

        RemoteTask remoteTask = getTask(plan, job, task, true);
        moveTask(plan, job, null, remoteTask, after, before, setFinal);
        return "Task " + CliUtils.quoteString(remoteTask.getName()) + " moved for job " + plan + "-" + job + ". Task had id " + remoteTask.getIdString() + ".";
    }

    /**
     * Deployment version of moveTask. It resolves the deployment project, the environment and the
     * task in that order, each failing when not found, then uses the shared move.
     */
    public String moveEnvironmentTask(final String deploymentProject, final String environment, final String task, final String after, final String before, final boolean setFinal)
            throws ClientException, RemoteRestException {

        RemoteDeploymentProject remoteDeploymentProject = client.getDeploymentHelper().getRemoteDeploymentProject(deploymentProject, true);
        RemoteEnvironment remoteEnvironment = client.getEnvironmentHelper().getRemoteEnvironment(remoteDeploymentProject, environment, true);
        RemoteTask remoteTask = client.getEnvironmentHelper().getEnvironmentTask(remoteEnvironment, task, true);
        moveTask(null, null, remoteEnvironment, remoteTask, after, before, setFinal);
        return "Task " + CliUtils.quoteString(remoteTask.getName()) + " moved for environment " + CliUtils.quoteString(remoteEnvironment.getName()) + " in deployment project " + CliUtils.quoteString(remoteDeploymentProject.getName()) + ". Task had id " + remoteTask.getIdString() + ".";
    }

    /**
     * Works out which tasks should sit directly before and after the moved task, then asks the
     * server to place it there. With after set, the task goes right after that task. With before
     * set, it goes right before that one. Otherwise it goes after the last task, or the last final
     * task when setFinal is true. A null jobKey marks a deployment move.
     */
    public void moveTask(final String plan, final String job, final RemoteEnvironment environment, final RemoteTask remoteTask,
                          final String after, final String before, final boolean setFinal) throws ClientException, RemoteRestException {

        String jobKey = environment == null ? plan + "-" + job : null;
        RemoteTask afterTask = null;
        RemoteTask beforeTask = null;

        // A fresh full list is fetched, so neighbours are worked out from the current server
        // order.
        List<RemoteTask> list = environment == null ? getTaskList(jobKey, Integer.MAX_VALUE, null) : client.getEnvironmentHelper().getEnvironmentTaskList(environment, Integer.MAX_VALUE, null);

        // depending on what is specified set the values for previous and next tasks
        if (environment == null) {
            if (StringUtils.isNotBlank(after)) {
                afterTask = getTask(plan, job, after, true);
                // The following neighbour is whatever comes after the after task, skipping the
                // moved task. For example, with order [5, 7, 9], moving 7 after 5 gives 9 as the
                // following task.
                beforeTask = getNextTask(list, afterTask.getId(), remoteTask.getId());
            } else if (StringUtils.isNotBlank(before)) {
                beforeTask = getTask(plan, job, before, true);
                // Reversing the list turns getNextTask's "next" into "previous". So the task just
                // before the before task, skipping the moved one, becomes the preceding neighbour.
                Collections.reverse(list);
                afterTask = getNextTask(list, beforeTask.getId(), remoteTask.getId());
            } else {
                // When only the moved task exists, afterTask is null, and both neighbour ids are
                // sent empty.
                afterTask = getLastTask(list, remoteTask.getId(), setFinal);
                if (afterTask != null) {
                    beforeTask = getNextTask(list, afterTask.getId(), remoteTask.getId());
                }
            }
        } else {
            if (StringUtils.isNotBlank(after)) {
                afterTask = client.getEnvironmentHelper().getEnvironmentTask(environment, after, true);
                beforeTask = getNextTask(list, afterTask.getId(), remoteTask.getId());
            } else if (StringUtils.isNotBlank(before)) {
                beforeTask = client.getEnvironmentHelper().getEnvironmentTask(environment, before, true);
                Collections.reverse(list);
                afterTask = getNextTask(list, beforeTask.getId(), remoteTask.getId());
            } else {
                afterTask = getLastTask(list, remoteTask.getId(), setFinal);
                if (afterTask != null) {
                    beforeTask = getNextTask(list, afterTask.getId(), remoteTask.getId());
                }
            }
        }

        // move the task to the new position such that it sits between calculated previous and next tasks
        moveTaskInternal(jobKey, environment, remoteTask.getIdString(),
                afterTask == null ? "" : afterTask.getIdString(),
                beforeTask == null ? "" : beforeTask.getIdString(),
                setFinal);
    }

    /**
     * Posts the move request and turns a non-OK status into a RemoteRestException carrying the
     * first error text. addOrUpdateTask depends on that text when it retries. Empty neighbour ids
     * are left out of the request.
     */
    public void moveTaskInternal(final String jobKey, final RemoteEnvironment environment, final String taskId,
                                  final String afterId, final String beforeId, final boolean setFinal) throws ClientException, RemoteRestException {

        Map<String, String> parameters = new HashMap<>();

        if (environment == null) {
            parameters.put("planKey", jobKey);
        } else {
            parameters.put("environmentId", environment.getIdString());
        }

        parameters.put("taskId", taskId);
        if (StringUtils.isNotBlank(afterId)) {
            // The id of the task that should come before the moved one is sent as beforeId, and
            // the id of the task that should follow as afterId.
            parameters.put("beforeId", afterId);
        }
        if (StringUtils.isNotBlank(beforeId)) {
            parameters.put("afterId", beforeId);
        }

        // Plan and deployment moves use different actions, and finalising is always sent as "true"
        // or "false".
        String request = environment == null ? "/build/admin/ajax/moveTask.action" : "/deploy/config/moveTask.action";
        parameters.put("finalising", setFinal ? "true" : "false");

        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setContentType(DefaultRequestHelper.RequestContentType.JSON);
        helper.setParameters(parameters);
        helper.makeRequest(request);

        // check the status of the legacy json response, e.g. '{"status":"OK"...}'
        JSONObject responseJson = helper.getResponseJsonLegacy();

        // When no legacy JSON reply can be read, no status check is made and the move counts as
        // done.
        if (responseJson != null) {
            String status = JsonUtils.getString(responseJson, "status");
            // An errors array with no entries gives an empty exception message.
            if (!status.equalsIgnoreCase("OK")) {
                JSONArray errors = JsonUtils.getJsonArray(JsonUtils.getString(responseJson, "errors"));
                String message = errors.size() > 0 ? errors.get(0).toString() : "";
                throw new RemoteRestException(message);
            }
        }
    }

    /**
     * Removes a task
     *
     * @param plan  the plan identifier
     * @param job   the job identifier
     * @param id    the task id
     * @param task  the task identifier
     * @return message describing result
     * @throws ClientException error detected by CLI
     * @throws RemoteRestException error identified by Bamboo
     */
    public String removeTask(final String plan, final String job, Long id, final String task)
            throws ClientException, RemoteRestException {

        // Removes one task, or all of them when the task is "@all" or the id is -1. task must not
        // be null, since it is compared before the id is looked at.
        String jobKey = plan + "-" + job;
        client.verify2PartName(plan);

        client.getPlanHelper().verifyJob(plan, job);

        boolean all = task.equalsIgnoreCase("@all");
        if (!all && id == null) {
            // A name or key is resolved through the task list. If listing is refused, a positive
            // numeric task string is used directly as the id, and anything else rethrows the
            // refusal.
            try {
                id = getTask(plan, job, task, true).getId();
            } catch (RemoteDisallowedException rde) {
                // fall back to treating the task as an id
                id = CliUtils.getLong(task, -1L);
                // The -1 default for text that isn't a number lands here, so a non-numeric task
                // can't fall through to removing all tasks. Only a caller passing id -1 does that.
                if (id <= 0) {
                    throw rde;
                }
            }
        }

        return (all || id == -1) ? removeAllTasks(jobKey) : removeTask(jobKey, id);
    }

    /**
     * Deletes every listed task one at a time. A failure doesn't stop the rest, but after the loop
     * any failure turns into a ClientException reporting both counts. When listing is refused,
     * removal falls back to probing ids.
     */
    protected String removeAllTasks(final String jobKey) throws ClientException, RemoteRestException {

        TrackingCounts tracking = new TrackingCounts();
        List<RemoteTask> list = null;
        try {
            list = getTaskList(jobKey, Integer.MAX_VALUE, null);
        } catch (RemoteDisallowedException rde) {
            // fall back to legacy removal below
        }

        String message;
        // list stays null only when listing was refused, since getTaskList otherwise returns a
        // list.
        if (list == null) {
            message = removeAllTasksLegacy(jobKey);
        } else {
            for (RemoteTask task : list) {
                try {
                    removeTask(jobKey, task.getId());
                    tracking.addGood();
                } catch (RemoteRestException e) {
                    client.getOut().println(e.getMessage());
                    tracking.addBad();
                }
            }

            message = tracking.getGoodCount() + " tasks removed from job " + jobKey + ".";
            if (tracking.getBadCount() > 0) {
                throw new ClientException(tracking.getBadCount() + " tasks could not be removed. " + message);
            }
        }

        return message;
    }

    /**
     * Removes tasks without a list by trying ids 1, 2, 3 and so on. A "no task with id" reply
     * counts as not found, and a successful delete resets that count. Any other failure is printed
     * and counted.
     */
    protected String removeAllTasksLegacy(final String jobKey) throws ClientException, RemoteRestException {
        String message  = "";

        // A limit of Integer.MAX_VALUE is replaced by 10.
        int limit = client.getInteger("limit");
        // default to 10 when no limit is given
        limit = limit < Integer.MAX_VALUE ? limit : 10;
        long id = 1L;
        int successCount = 0;
        int failCount = 0;
        int notFoundCount = 0;
        // Probing goes on while at most 5 not-found replies have come in a row or the id is still
        // within the limit, and stops once failures exceed the limit. For example, with limit 10
        // and tasks at ids 1 to 3 only, ids 4 to 10 give 7 not-found replies, id reaches 11, and
        // the loop ends.
        do {
            try {
                message = removeTask(jobKey, id);
                client.getOut().println(message);
                successCount++;
                notFoundCount = 0;
            } catch (RemoteRestException rre) {
                if (!rre.getMessage().contains("no task with id")) {
                    client.getOut().println(rre.getMessage());
                    failCount++;
                } else {
                    notFoundCount++;
                }
            }
            id++;
        } while ((notFoundCount <= 5 || id <= limit) && failCount <= limit);

        // The message of the last single removal is replaced by the total count.
        message = successCount + " tasks removed.";
        if (failCount > 0) {
            throw new ClientException(failCount + " tasks could not be removed. " + message);
        }

        return message;
    }

    /**
     * Deletes one task by id from a plan job and builds the result message from the taskResult in
     * the JSON reply. The description sentence is left out when the reply has no description.
     */
    protected String removeTask(final String jobKey, final long id) throws ClientException, RemoteRestException {

        Map<String, String> parameters = new HashMap<>();
        parameters.put("planKey", jobKey);
        parameters.put("taskId", Long.toString(id));
        parameters.put("confirm", "true");
        parameters.put("bamboo.successReturnMode", "json");

        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setContentType(DefaultRequestHelper.RequestContentType.JSON);
        helper.setParameters(parameters);
        helper.makeRequest("/build/admin/edit/deleteTask.action");
        String responseData = helper.getResponseData();

        // The reply text was read above, so if it is not JSON the HTML error can still be
        // searched.
        JSONObject json = helper.getResponseJsonOrNull();
        if (client.getVerbose()) {
            client.getOut().println("result: " + json);
        }

        if (json != null) {
            JSONObject taskResult = JsonUtils.getJson(JsonUtils.getString(json, "taskResult"));
            String description = JsonUtils.getString(taskResult, "description");
            return "Task '" + JsonUtils.getString(taskResult, "name") + "' with id " + JsonUtils.getString(taskResult, "id") + " removed from job " + jobKey + "." + (description == null ? "" : " Task had description: " + description + ".");
        } else {
            // On an HTML reply, the "Could not delete Task, ..." text up to the next tag becomes
            // the exception message, or "unknown" when none is found. removeAllTasksLegacy
            // searches this message for "no task with id".
            String result = CliUtils.matchRegex(responseData, ">(Could not delete Task,[^<]*)").trim();

            throw new RemoteRestException(result.equals("") ? "unknown" : result);
        }
    }

    /**
     * Fetches the whole task list of the job for every call and matches the task identifier
     * against it. With throwError false a missing task returns null.
     */
    public RemoteTask getTask(final String plan, final String job,
                              final String task, final boolean throwError)
            throws ClientException, RemoteRestException {
        RemoteTask remoteTask = RemoteTask.findTask(task, getTaskList(plan + "-" + job, Integer.MAX_VALUE, null));
        if (throwError && remoteTask == null) {
            throw new ClientException("Task '" + task + "' could not be found for this job.");
        }

        return remoteTask;
    }

    /**
     * Gets the last task from the list which is not final or, if requested, the last final task. If no final task is found
     * when requested, the last non-final task is returned.
     *
     * @param list        the list of tasks
     * @param taskId      the id of the task not to be selected for last task, to avoid selecting the task supplied to the method
     * @param needFinal   if true already final task needed, favor final task over non final as last
     * @return the last task specified, or null if none qualify
     * @throws ClientException error detected by CLI
     * @throws RemoteRestException error identified by Bamboo
     */
    public RemoteTask getLastTask(final List<RemoteTask> list, final long taskId, final boolean needFinal) throws ClientException, RemoteRestException {
        RemoteTask remoteTask = null;
        RemoteTask lastNonFinalTask = null;
        for (RemoteTask task : list) {
            // find last, possibly the last final, useful if moving a task to last position
            if (task.getId() != taskId) {
                if (!task.isFinal()) {
                    lastNonFinalTask = task;
                    if (!needFinal) {
                        remoteTask = task;
                    }
                } else if (needFinal) {
                    remoteTask = task;
                }
            }
        }

        if (needFinal && remoteTask == null) {
            // no final task found so use the last non final task
            remoteTask = lastNonFinalTask;
        }

        return remoteTask;
    }

    /**
     * Gets the task that follows the task with the given id, skipping the task with notTaskId, or null
     * if no task in the list matches these criteria.
     *
     * @param list list of tasks
     * @param notTaskId move will not operate if next task for move is the task being moved
     * @param  taskId task before the next task required
     * @return task that will be after move is complete or null if last task
     * @throws ClientException error detected by CLI
     * @throws RemoteRestException error identified by Bamboo
     */
    public RemoteTask getNextTask(final List<RemoteTask> list, final long taskId, final long notTaskId) throws ClientException, RemoteRestException {
        RemoteTask remoteTask = null;
        boolean doNext = false;
        for (RemoteTask pTask : list) {
            if (!doNext) {
                doNext = pTask.getId() == taskId;
            } else {
                if (pTask.getId() != notTaskId) {
                    remoteTask = pTask;
                    break;
                }
            }
        }

        if (client.getDebug()) {
            client.getOut().println("Next task after " + taskId + " is " + (remoteTask == null ? "null" : remoteTask.getIdString()));
        }
        return remoteTask;
    }


    /* *** TASK LIST *** */

    public String getTaskList(final String plan, final String job, final int limit, final Pattern pattern)
            throws ClientException, RemoteRestException {

        // Checks the plan and job, then writes the tasks as CSV rows with the plan and job as
        // given in the first two columns.
        String jobKey = plan + "-" + job;
        client.verify2PartName(plan);

        client.getPlanHelper().verifyJob(plan, job);

        List<RemoteTask> list = getTaskList(jobKey, limit, pattern);
        StringBuilder content = new StringBuilder();
        // The header row is skipped when appending to an existing file, so it appears only once.
        if (!client.isExistingFileWithAppend()) {
            content.append("\"Plan\",\"Job\",");
            RemoteTask.appendCsvHeader(content);
            content.append("\n");
        }
        for (RemoteTask remoteTask : list) {
            CliUtils.appendDoubleQuoteStringWithComma(content, plan);
            CliUtils.appendDoubleQuoteStringWithComma(content, job);
            remoteTask.appendCsv(content);
            content.append("\n");
        }

        String message = list.size() + " tasks in list";
        return client.standardFinishNew(message, list.size() > 0, content);
    }

    /**
     * Resolves the job from its key, so any failure to resolve it comes from the plan helper
     * before a task request is made.
     */
    protected List<RemoteTask> getTaskList(final String jobKey, final int limit, final Pattern pattern) throws ClientException, RemoteRestException {
        RemoteJob remoteJob = client.getPlanHelper().getRemoteJob(jobKey);
        return getTaskList(remoteJob, limit, pattern);
    }

    protected List<RemoteTask> getTaskList(final RemoteJob remoteJob, final int limit, final Pattern pattern) throws ClientException, RemoteRestException {
        // Servers at release 9.4 or later are read with the Jsoup parser, and earlier ones with
        // regular expressions over the same page.
        if (client.validateRelease("9.4", false, null)) {
            return getTaskList94(remoteJob, limit, pattern);
        } else {
            return getTaskListOriginal(remoteJob, limit, pattern);
        }
    }

    // task list processing for release 9.4, parsing the task items of the edit tasks page
    protected List<RemoteTask> getTaskList94(final RemoteJob remoteJob, final int limit, final Pattern pattern)
            throws ClientException, RemoteRestException {

        // Reads the job's edit-tasks page as HTML. Task types are fetched first so each task's
        // title can be matched to a type key. limit caps how many matching tasks are returned, and
        // pattern filters on a full match of name or description.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("buildKey", remoteJob.getFullKey());
        parameters.put("bamboo.successReturnMode", "json");
        List<RemoteTask> list = new ArrayList<>();

        List<RemoteTaskType> taskTypeList = getTaskTypeListInternal(Integer.MAX_VALUE, null);

        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setContentType(DefaultRequestHelper.RequestContentType.JSON);
        helper.setParameters(parameters);
        helper.makeRequest("/build/admin/edit/editBuildTasks.action");
        // The reply is parsed as HTML even though a JSON content type is set on the request.
        Document doc = Jsoup.parse(helper.getResponseData());

        Elements items = doc.select("li.item");
        int positionInList = 0;
        for (Element item : items) {
            String taskName = JsoupUtils.getFirstElementText(item.getElementsByClass("item-title"));
            String description = JsoupUtils.getFirstElementText(item.getElementsByClass("item-description"));
            // A task counts as disabled when the item markup contains a ">Disabled<" text node.
            boolean disabled = item.toString().contains(">Disabled<");

            // task id is taken from the taskId url parameter within the item
            String taskId = item.toString().replaceFirst("(?s).*taskId=(\\d+).*", "$1");
            // The greedy match takes the last taskId value in the item. An item with no taskId
            // keeps its full text, and only a positive parsed id makes it into the list.
            Long id = CliUtils.getLong(taskId, -1L);

            // positionInList counts every item with an id, filtered or not, so positions match the
            // full job order. For example, a filter matching only the third task gives it position
            // 3.
            if (id > 0L) {
                positionInList++;
                RemoteTask remoteTask = new RemoteTask(id, taskName, description, remoteJob, null);
                RemoteTaskType remoteTaskType = RemoteTaskType.findByName(remoteTask.getName(), taskTypeList);
                if (remoteTaskType != null) {
                    remoteTask.setTaskKey(remoteTaskType.getKey());
                }
                // Matching uses matches(), so the pattern must cover the whole name or
                // description.
                boolean wanted = pattern == null ||
                        pattern.matcher(remoteTask.getName()).matches() ||
                        pattern.matcher(remoteTask.getDescription()).matches();

                if (wanted) {
                    list.add(remoteTask);

                    // Only tasks that pass the filter get their final flag, position and enabled
                    // state set.
                    remoteTask.setFinal(item.hasClass("final"));
                    remoteTask.setPosition(positionInList);
                    remoteTask.setEnabled(!disabled);
                }
            }

            // The limit check runs after every item, so with limit 1 the loop stops after the
            // first matching task.
            if (list.size() >= limit) {
                break;
            }
        }

        return list;
    }

    // task list processing for releases before 9.4
    protected List<RemoteTask> getTaskListOriginal(final RemoteJob remoteJob, final int limit, final Pattern pattern)
            throws ClientException, RemoteRestException {

        // Reads the same edit-tasks page with regular expressions. Group 1 is the class text after
        // "item", group 2 is data-item-id, group 3 is the title, and group 4 is the rest of the
        // item, which is searched for the disabled marker and the description.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("buildKey", remoteJob.getFullKey());
        parameters.put("bamboo.successReturnMode", "json");
        List<RemoteTask> list = new ArrayList<>();

        List<RemoteTaskType> taskTypeList = getTaskTypeListInternal(Integer.MAX_VALUE, null);

        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setContentType(DefaultRequestHelper.RequestContentType.JSON);
        helper.setParameters(parameters);
        helper.makeRequest("/build/admin/edit/editBuildTasks.action");
        String actionData = helper.getResponseData();

        String regEx = "(?s)<li class=\"item([^\"]*?)\".*?" +
                "data-item-id=\"(\\d+).*?" +
                "\"item-title\">([^<]*?)<(.*?)</li>";

        // The description is taken from the item-description element within the item's remaining
        // markup. It is empty when that element is absent.
        Pattern descriptionPattern = Pattern.compile("\"item-description\">([^<]*)<");

        int positionInList = 0;
        Matcher matcher = Pattern.compile(regEx).matcher(actionData);
        while (matcher.find()) {
            String disabledCheck = matcher.group(4);
            boolean disabled = disabledCheck.contains("title=\"Disabled\"");

            Matcher descriptionMatcher = descriptionPattern.matcher(disabledCheck);
            String description = descriptionMatcher.find() ? descriptionMatcher.group(1) : "";

            Long id = CliUtils.getLong(matcher.group(2), -1L);
            if (id > 0L) {
                positionInList++;
                RemoteTask remoteTask = new RemoteTask(id, matcher.group(3), description, remoteJob, null);
                RemoteTaskType remoteTaskType = RemoteTaskType.findByName(remoteTask.getName(), taskTypeList);
                if (remoteTaskType != null) {
                    remoteTask.setTaskKey(remoteTaskType.getKey());
                }
                boolean wanted = pattern == null ||
                        pattern.matcher(remoteTask.getName()).matches() ||
                        pattern.matcher(remoteTask.getDescription()).matches();

                if (wanted) {
                    list.add(remoteTask);

                    // A task is final only when the class text after "item" is exactly "final"
                    // after trimming, as in class="item final". Any extra class leaves it
                    // non-final.
                    if (matcher.group(1).trim().toLowerCase().equals("final")) {
                        remoteTask.setFinal(true);
                    }

                    remoteTask.setPosition(positionInList);
                    remoteTask.setEnabled(!disabled);
                }
            }

            // As in the 9.4 parser, the limit counts matching tasks, and the check also runs after
            // items that were filtered out.
            if (list.size() >= limit) {
                break;
            }
        }

        return list;
    }


    /* *** TASK DETAIL *** */

    public String getTask(final String plan, final String job, String task, final Long id)
            throws ClientException, RemoteRestException {

        StringBuilder content = new StringBuilder();

        // An explicit id overrides the task text: a negative id means "@all", and any other id is
        // used as its number.
        if (id != null) {
           task = id < 0 ? "@all" : Long.toString(id);
        }

        String message;
        // For "@all", each task in the job gets its own detail request before formatting.
        if (task.equalsIgnoreCase("@all")) {
            String jobKey = plan + "-" + job;
            List<RemoteTask> list = getTaskList(jobKey, Integer.MAX_VALUE, null);
            for (RemoteTask remoteTask : list) {
                addTaskDetails(remoteTask);
                remoteTask.appendFormattedOutput(content);
            }
            message = "Tasks for job " + jobKey;
        } else {
            RemoteTask remoteTask = getTask(plan, job, task, true);
            addTaskDetails(remoteTask);
            remoteTask.appendFormattedOutput(content);
            message = "Task " + CliUtils.quoteString(remoteTask.getName()) + " and id " + remoteTask.getId();
        }

        return client.standardFinishNew(message, content);
    }

    /**
     * Adds the detail for the task with any current defaults parameter fields
     *
     * @param task the initial remote task for detail look up
     * @return task and its fields
     * @throws ClientException error detected by CLI
     * @throws RemoteRestException error identified by Bamboo
     */
    public RemoteTask addTaskDetails(final RemoteTask task) throws ClientException, RemoteRestException {

        // Fetches the task's edit form and stores the form fields on the given task, which is also
        // returned. Plan tasks are detected by a job key. Anything else is treated as an
        // environment task, so the task must carry its environment then.
        Map<String, String> parameters = new HashMap<>();

        String action;
        if (task.getJobKey() != null) {
            parameters.put("planKey", task.getJobKey());
            action = "/build/admin/edit/editTask.action";
        } else {
            parameters.put("environmentId", task.getEnvironment().getIdString());
            action = "/deploy/config/editEnvironmentTask.action";
        }

        parameters.put("taskId", task.getIdString());
        parameters.put("decorator", "nothing");
        parameters.put("confirm", "true");

        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setParameters(parameters);
        helper.makeRequest(action);
        // userDescription and taskDisabled are left out because completeTaskOperation sends them
        // separately from description and enable. They are not carried over as original fields.
        String[] excludeList = new String[]{"userDescription", "taskDisabled"};
        // Field names containing "_{index}" are skipped, so template rows in the form don't come
        // back as real fields.
        String[] excludeIfContainsList = new String[]{"_{index}"};
        task.setFields(FieldUtilities.getFields(CliUtils.htmlDecode(helper.getResponseData()), excludeList, excludeIfContainsList));

        return task;
    }


    /* *** TASK TYPE LIST *** */

    public String getTaskTypeList(final int limit, final Pattern pattern)
            throws ClientException, RemoteRestException {

        // Writes task types as CSV, with the header left out when appending to an existing file.
        List<RemoteTaskType> list = getTaskTypeListInternal(limit, pattern);

        StringBuilder content = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            content.append(RemoteTaskType.getCsvHeader()).append("\n");
        }
        for (RemoteTaskType remoteTaskType : list) {
            remoteTaskType.appendCsv(content);
            content.append("\n");
        }

        String message = list.size() + " task types in list";
        return client.standardFinishNew(message, list.size() > 0, content);
    }

    public List<RemoteTaskType> getTaskTypeListInternal(final int limit, final Pattern pattern)
            throws ClientException, RemoteRestException {

        // Scrapes the task type page. Group 1 is the item's class text, group 2 the title used as
        // the name, group 3 the createTaskKey link value up to the next "&", and group 4 the
        // description. limit counts matching types, and pattern must fully match key, name or
        // description.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("decorator", "nothing");
        parameters.put("confirm", "true");
        List<RemoteTaskType> list = new ArrayList<>();

        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setContentType(DefaultRequestHelper.RequestContentType.JSON);
        helper.setParameters(parameters);
        helper.makeRequest("/build/admin/edit/viewTaskTypes.action");
        String actionData = helper.getResponseData();

        String regEx = "(?s)<li.*?" +
                "class=\"(.*?)\".*?" +
                "title=\"(.*?)\".*?createTaskKey=(.*?)&.*?" +
                "\"task-type-description\">(.*?)<" +
                ".*?" +                             // following elements not wanted
                "</li>";

        // Categories come from class names such as task-type-category-BUILDER, keeping only the
        // upper-case part after the prefix. One type can have several.
        String categoryRegex = "task-type-category-([A-Z]+)";
        Pattern categoryPattern = Pattern.compile(categoryRegex);

        Matcher matcher = Pattern.compile(regEx).matcher(actionData);
        while (matcher.find()) {
            List<String> categoryList = new ArrayList<>();
            Matcher categoryMatcher = categoryPattern.matcher(matcher.group(1));
            while (categoryMatcher.find()) {
                categoryList.add(categoryMatcher.group(1).trim());
            }
            RemoteTaskType remoteTaskType = new RemoteTaskType(matcher.group(3).trim(), matcher.group(2).trim(), matcher.group(4).trim());
            remoteTaskType.setCategoryList(categoryList);

            boolean wanted = pattern == null ||
                    pattern.matcher(remoteTaskType.getKey()).matches() ||
                    pattern.matcher(remoteTaskType.getName()).matches() ||
                    pattern.matcher(remoteTaskType.getDescription()).matches();

            if (wanted) {
                // The alias is filled in only for types that pass the filter. It is looked up by
                // key, so types without a built-in alias get whatever getAliasFromKey returns for
                // an unknown key.
                remoteTaskType.setAlias(TaskAlias.getAliasFromKey(remoteTaskType.getKey()));
                list.add(remoteTaskType);
            }

            // Like the task list parsers, this stops once limit matching types are collected, so
            // getTaskKey's limit of 1 ends at the first match.
            if (list.size() >= limit) {
                break;
            }
        }

        return list;
    }

    /**
     * Runs the tracking helper over the tasks of the job task list.
     *
     * @param plan the plan identifier or key
     * @param job the job identifier or key
     * @param limit max number of tasks returned in the task list
     * @param pattern non-required regex pattern for filtering the task list
     * @return message describing the result of the run
     * @throws ClientException error detected by CLI
     * @throws RemoteRestException error identified by Bamboo
     */
    public String runFromTaskList(final String plan, final String job, final int limit, final Pattern pattern)
            throws ClientException, RemoteRestException {

        // The task list is fetched by job key, with no separate check of the plan and job names,
        // and then handed to a RunTrackingHelper created with the flag set to true.
        String jobKey = plan + "-" + job;
        List<RemoteTask> list = getTaskList(jobKey, limit, pattern);

        return new RunTrackingHelper(client, true).run(list);
    }
}
