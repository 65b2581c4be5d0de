/*
 * Turns a plan, one of its jobs, a deployment project or one of its environments into text that
 * can rebuild it, or asks the server to write a site export file. Every plan or project export
 * starts with a header; for YAML or JAVA the server's specs code is fetched and appended after it.
 * For CLI the code walks the remote objects and writes one action per item through appendAction,
 * while appendContent adds tasks, requirements and variables under a shared target of name and
 * value pairs. A job export is always CLI. The finished text goes to the client's standard finish
 * with a closing newline.
 */
package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;
import com.galdalin.bamboo.cli.objects.RemoteArtifactDefinition;
import com.galdalin.bamboo.cli.objects.RemoteDeploymentProject;
import com.galdalin.bamboo.cli.objects.RemoteEnvironment;
import com.galdalin.bamboo.cli.objects.RemoteJob;
import com.galdalin.bamboo.cli.objects.RemotePlan;
import com.galdalin.bamboo.cli.objects.RemoteRequirement;
import com.galdalin.bamboo.cli.objects.RemoteStage;
import com.galdalin.bamboo.cli.objects.RemoteTask;
import com.galdalin.bamboo.cli.objects.RemoteVariable;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.ExportUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Export of configuration: as an action script of this tool that rebuilds it (CLI), as the
 * server's specs (YAML, JAVA), or of the whole site to a file on the server.
 */
public class ExportHelper extends Helper {

    /**
     * Export formats: an action script of this tool, or the server's specs code.
     */
    public enum TYPE {
        CLI, YAML, JAVA;

        /**
         * The type of a name (case-insensitive), CLI when blank.
         */
        public static TYPE toType(String type) throws ClientException {
            try {
                // Null or blank gives CLI; otherwise surrounding spaces are cut and case is
                // ignored, so " yaml " gives YAML.
                return StringUtils.isBlank(type) ? CLI : valueOf(type.trim().toUpperCase());
            } catch (IllegalArgumentException exception) {
                // valueOf throws IllegalArgumentException for an unknown name, which is turned
                // here into a client error that lists CLI, YAML and JAVA.
                throw new ClientException("Type " + CliUtils.quoteString(type) + " is not one of: " + StringUtils.join(values(), ", ") + ".");
            }
        }
    }

    public ExportHelper(BambooClient client) {
        super(client);
    }

    /**
     * Append an action line: its parameters are name and value pairs, where a true Boolean is a
     * flag, and false, null or blank values are left out.
     */
    protected void appendAction(StringBuilder builder, String action, Object... parameters) {
        // The action name is written on its own before any of its parameters.
        ExportUtils.appendField(builder, 0, 1, action, null, false, true);
        // Parameters are read in pairs, the name at an even index and its value at the next, so
        // the array must hold an even count.
        for (int i = 0; i < parameters.length; i += 2) {
            Object value = parameters[i + 1];
            // A true Boolean writes only the name, as a flag; a false Boolean, null or any
            // non-String value writes nothing, so disable false is left out.
            if (Boolean.TRUE.equals(value)) {
                ExportUtils.appendField(builder, 1, 0, (String) parameters[i], null, false, true);
            } else if (value instanceof String) {
                // A String value goes through handleNewLines before being written next to its
                // name.
                ExportUtils.appendField(builder, 1, 0, (String) parameters[i], ExportUtils.handleNewLines((String) value, 1), true, false);
            }
        }
    }

    /**
     * The target parameters followed by more.
     */
    protected Object[] join(Object[] target, Object... more) {
        // copyOf pads the target with nulls up to the combined length, and the extras then fill
        // that tail: target plan, P plus job, J gives plan, P, job, J.
        Object[] all = Arrays.copyOf(target, target.length + more.length);
        System.arraycopy(more, 0, all, target.length, more.length);
        return all;
    }

    /**
     * The header and, for a specs type, the specs code of a REST specs resource.
     */
    protected StringBuilder start(TYPE type, String action, String serverDate, String specsRequest) throws ClientException, RemoteRestException {
        // JAVA output uses // as the header comment marker; CLI and YAML use #.
        StringBuilder builder = new StringBuilder(ExportUtils.getHeaderString(client, serverDate, action, type == TYPE.JAVA ? "//" : "#"));
        if (type != TYPE.CLI) {
            DefaultRequestHelper helper = client.getRequestHelper();
            // The format query is set on the client's request helper just before the request,
            // using the type name such as YAML.
            helper.setParameters("?format=" + type.name());
            helper.makeStandardRequest(specsRequest);
            // The code string nested under spec in the response goes on a new line after the
            // header.
            builder.append('\n').append(JsonUtils.getString(helper.getResponseJson(), "spec", "code"));
        }
        return builder;
    }

    /**
     * Append the actions that add the tasks (with their fields), requirements and variables of
     * a job or environment.
     */
    protected void appendContent(StringBuilder builder, List<RemoteTask> tasks, List<RemoteRequirement> requirements, List<RemoteVariable> variables,
            String variablesAction, Object... target) throws ClientException, RemoteRestException {
        for (RemoteTask task : tasks) {
            // Task details are loaded into the task first so that its fields are filled before
            // they are written.
            client.getTaskHelper().addTaskDetails(task);
            // A task with no environment is written as a job task, otherwise as an environment
            // task; the target pairs come first so each line names its plan and job or its project
            // and environment.
            appendAction(builder, task.getEnvironment() == null ? "addTask" : "addEnvironmentTask", join(target, "taskKey", task.getTaskKey(),
                    "description", task.getDescription(), "final", task.isFinal()));
            ExportUtils.appendFields(builder, task.getFields(), false);
        }
        for (RemoteRequirement requirement : requirements) {
            appendAction(builder, requirement.isEnvironment() ? "addEnvironmentRequirement" : "addRequirement", join(target, "requirement",
                    requirement.getKey(), "type", requirement.getMatchType(), "value", requirement.getMatchValue()));
        }
        // Variables become one action followed by all names and values as fields, and only when
        // there is at least one; the LinkedHashMap keeps list order, and a repeated name keeps its
        // later value.
        if (!variables.isEmpty()) {
            appendAction(builder, variablesAction, target);
            Map<String, String> fields = new LinkedHashMap<>();
            for (RemoteVariable variable : variables) {
                fields.put(variable.getName(), variable.getValue());
            }
            ExportUtils.appendFields(builder, fields, true);
        }
    }

    /**
     * Export a plan, or one of its jobs, as an action script or as specs.
     */
    public String exportPlan(String plan, String job, String type, String serverDate) throws ClientException, RemoteRestException {
        // With a job given the type argument is not read at all, so the export is CLI.
        TYPE exportType = job == null ? TYPE.toType(type) : TYPE.CLI;
        RemotePlan remotePlan = client.getPlanHelper().getRemotePlan(plan);
        // The plan key is URL encoded into the specs path, which start requests only for YAML or
        // JAVA.
        StringBuilder builder = start(exportType, job == null ? "exportPlan" : "exportJob", serverDate, "/plan/" + CliUtils.encode(plan) + "/specs");
        if (exportType == TYPE.CLI) {
            if (job == null) {
                // The disable flag is written only for a plan that is not enabled, since a false
                // value is left out.
                appendAction(builder, "createPlan", "plan", plan, "name", remotePlan.getShortName(), "description", remotePlan.getDescription(), "disable",
                        !remotePlan.isEnabled());
                for (RemoteStage stage : remotePlan.getStageList()) {
                    appendAction(builder, "addStage", "plan", plan, "stage", stage.getName(), "description", stage.getDescription(), "manual",
                            stage.getManual(), "final", stage.getFinalStage());
                }
            }
            for (RemoteJob remoteJob : remotePlan.getJobList()) {
                // With a job key only the job whose key equals it exactly is written; a key that
                // matches no job writes no job and raises no error.
                if (job == null || job.equals(remoteJob.getKey())) {
                    appendJob(builder, remotePlan, remoteJob);
                }
            }
            if (job == null) {
                // Plan variables are written only for a whole plan, under addVariables, with empty
                // task and requirement lists.
                appendContent(builder, List.of(), List.of(), client.getVariableHelper().getListInternal(plan, "", Integer.MAX_VALUE, null),
                        "addVariables", "plan", plan);
            }
        }
        // For plan PROJ-PLAN and job JOB1 the message reads Job PROJ-PLAN-JOB1 exported.
        return client.standardFinishNew((job == null ? "Plan " + plan : "Job " + plan + "-" + job) + " exported.", builder.append('\n'));
    }

    /**
     * Append the actions that rebuild a job: the job, its tasks, requirements and artifacts.
     */
    protected void appendJob(StringBuilder builder, RemotePlan plan, RemoteJob job) throws ClientException, RemoteRestException {
        appendAction(builder, "addJob", "plan", plan.getKey(), "stage", job.getStage().getName(), "job", job.getKey(), "name", job.getName(),
                "description", job.getDescription());
        // Job content has no variables, so the variables action is empty; the target pairs name
        // the plan and job on every task and requirement line.
        appendContent(builder, client.getTaskHelper().getTaskList(job, Integer.MAX_VALUE, null), client.getRequirementHelper().getListInternal(job,
                null, Integer.MAX_VALUE, null), List.of(), "", "plan", plan.getKey(), "job", job.getKey());
        for (RemoteArtifactDefinition artifact : client.getArtifactHelper().getArtifactDefinitionList(plan, job, Integer.MAX_VALUE, null)) {
            // The copy pattern, location, shared and required values are read from the artifact's
            // JSON, and each is written or left out by the rules of appendAction.
            appendAction(builder, "addArtifact", "plan", plan.getKey(), "job", job.getKey(), "artifact", artifact.getName(), "copyPattern",
                    JsonUtils.getString(artifact.getJson(), "copyPattern"), "location", JsonUtils.getString(artifact.getJson(), "location"),
                    "shared", JsonUtils.getBoolean(artifact.getJson(), "shared"), "required", JsonUtils.getBoolean(artifact.getJson(), "required"));
        }
    }

    /**
     * Export a deployment project, or one of its environments, as an action script; a
     * deployment project also as specs.
     */
    public String exportDeploymentProject(String deploymentProject, String environment, String type, String serverDate)
            throws ClientException, RemoteRestException {
        // The type applies even when one environment is asked for, and start always uses the
        // project's specs path, so a specs export covers the whole project.
        TYPE exportType = TYPE.toType(type);
        RemoteDeploymentProject project = client.getDeploymentHelper().getRemoteDeploymentProject(deploymentProject, true);
        StringBuilder builder = start(exportType, environment == null ? "exportDeploymentProject" : "exportEnvironment", serverDate,
                "/deploy/project/" + project.getIdString() + "/specs");
        if (exportType == TYPE.CLI) {
            if (environment == null) {
                appendAction(builder, "createDeploymentProject", "plan", project.getPlanKey(), "name", project.getName(), "description",
                        project.getDescription());
            }
            for (RemoteEnvironment remoteEnvironment : client.getEnvironmentHelper().getListInternal(project, Integer.MAX_VALUE, null)) {
                // An environment is chosen by its id string or by its name ignoring case, so
                // production matches an environment named Production.
                if (environment == null || environment.equals(remoteEnvironment.getIdString()) || environment.equalsIgnoreCase(remoteEnvironment
                        .getName())) {
                    appendAction(builder, "addEnvironment", "deploymentProject", project.getName(), "environment", remoteEnvironment.getName(),
                            "description", remoteEnvironment.getDescription());
                    // Environment content takes the environment's tasks, the requirements read
                    // with a null job, and its variables written under addEnvironmentVariables.
                    appendContent(builder, client.getEnvironmentHelper().getEnvironmentTaskList(remoteEnvironment, Integer.MAX_VALUE, null), client
                            .getRequirementHelper().getListInternal(null, remoteEnvironment, Integer.MAX_VALUE, null), client
                            .getEnvironmentVariableHelper().getListInternal(remoteEnvironment, Integer.MAX_VALUE, null), "addEnvironmentVariables",
                            "deploymentProject", project.getName(), "environment", remoteEnvironment.getName());
                }
            }
        }
        return client.standardFinishNew("Deployment project " + CliUtils.quoteString(project.getName()) + " exported.", builder.append('\n'));
    }

    /**
     * Export the whole site to a file in the server's export folder; the name defaults to one
     * with the current date.
     */
    public String exportSite(String name, DateFormatHelper dateFormatHelper) throws ClientException, RemoteRestException {
        // Without a name, the current time is formatted and every non-digit is stripped, so only
        // digits stand between export- and .zip.
        String file = StringUtils.isBlank(name) ? "export-" + dateFormatHelper.getCalendarAsString(Calendar.getInstance()).replaceAll("[^0-9]", "")
                + ".zip" : name;
        Map<String, String> parameters = new LinkedHashMap<>();
        // The form fields are kept in insertion order and submitted to the admin export action.
        parameters.put("exportPath", file);
        parameters.put("exportResults", "true");
        parameters.put("save", "Export");
        submit("/admin/export.action", parameters);
        // The message reports the file name as sent.
        return "Site exported to " + CliUtils.quoteString(file) + " on the server.";
    }
}
