/*
 * Lists, shows, adds and removes triggers of a plan or of a deployment environment. Reading goes
 * through REST: getListInternal fetches entries, and the inherited getJsonList, finishList and
 * find build, render and search them. Adding and removing submit form parameters to the trigger
 * admin action pages. getEnvironment turns the deployment project and environment arguments into a
 * RemoteEnvironment, or into null. A null environment means plan mode throughout, and that choice
 * sets the request path, the form field names and the action page.
 */
package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;
import com.galdalin.bamboo.cli.objects.RemoteEnvironment;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Triggers of plans and of deployment environments: listed through REST
 * ({id, name, description, triggerKey, enabled}), changed through the trigger UI pages.
 */
public class TriggerHelper extends Helper {

    /**
     * This prefix is put before a short trigger type to form a full plugin key; a type that
     * already contains a colon is used unchanged.
     */
    protected static final String TRIGGER_PLUGIN = "com.atlassian.bamboo.triggers.atlassian-bamboo-triggers:";

    public TriggerHelper(BambooClient client) {

        super(client);
    }

    /**
     * The environment of a deployment project, or null for a plan's triggers.
     */
    protected RemoteEnvironment getEnvironment(String deploymentProject, String environment) throws ClientException, RemoteRestException {

        // A null deploymentProject selects plan mode and ignores the environment argument.
        return deploymentProject == null ? null : client.getEnvironmentHelper().getEnvironmentInternal(deploymentProject, environment);
    }

    /**
     * The triggers of a plan, or of an environment when one is given, whose name matches.
     */
    protected List<JsonEntry> getListInternal(String plan, RemoteEnvironment environment, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {

        // The plan key is uppercased and URL-encoded, so "proj-plan" requests
        // "/plan/PROJ-PLAN/trigger". An environment is addressed by its id string.
        String request = environment == null ? "/plan/" + CliUtils.encode(plan.toUpperCase()) + "/trigger"
                : "/deploy/environment/" + environment.getIdString() + "/trigger";
        return getJsonList("trigger", request, null, limit, pattern);
    }

    /**
     * List the triggers of a plan or of an environment.
     */
    public String getTriggerList(String plan, String deploymentProject, String environment, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {

        // Column headers pair with JSON field names by position, so the Type column shows
        // triggerKey.
        return finishList(getListInternal(plan, getEnvironment(deploymentProject, environment), limit, pattern), new String[] {"Id", "Name",
            "Description", "Type", "Enabled"}, new String[] {"id", "name", "description", "triggerKey", "enabled"}, "triggers");
    }

    /**
     * Run actions for each entry of the trigger list.
     */
    public String runFromTriggerList(String plan, String deploymentProject, String environment, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {

        return new RunTrackingHelper(client, true).run(getListInternal(plan, getEnvironment(deploymentProject, environment), limit, pattern));
    }

    /**
     * Add a trigger to a plan.
     */
    public String addTrigger(String plan, String description, String type, String schedule, String successfulPlans, String repository,
            String branch, String ipRestriction, boolean disable) throws ClientException, RemoteRestException {

        // The plan is verified before the add.
        client.verifyPlan(plan);
        return add(plan, null, description, type, schedule, successfulPlans, repository, branch, ipRestriction, disable);
    }

    /**
     * Add a trigger of a type (an alias such as polling, cron, remote, daily, or a full plugin key)
     * to a plan or an environment, with the field parameters as further form fields.
     */
    protected String add(String plan, RemoteEnvironment environment, String description, String type, String schedule, String successfulPlans,
            String repository, String branch, String ipRestriction, boolean disable) throws ClientException, RemoteRestException {

        // The form starts from the user's field parameters. Later puts replace any field with the
        // same name, so the fixed fields below win over user input.
        Map<String, String> parameters = client.convertFieldParameters("");
        // This plan key scopes the repository lookup: the plan itself, or the plan key of the
        // environment's deployment project.
        String planKey = environment == null ? plan : environment.getDeploymentProject().getPlanKey();
        parameters.put(environment == null ? "planKey" : "environmentId", environment == null ? plan : environment.getIdString());
        // For example, type "cron" becomes TRIGGER_PLUGIN + "cron", while a type containing ":" is
        // sent as is.
        parameters.put("triggerKey", type.contains(":") ? type : TRIGGER_PLUGIN + type);
        parameters.put("userDescription", description);
        parameters.put("triggerDisabled", Boolean.toString(disable));
        parameters.put("bamboo.successReturnMode", "json");
        // Each optional form field is added only when its argument is not blank.
        if (StringUtils.isNotBlank(schedule)) {
            parameters.put("repository.change.schedule.cronExpression", schedule);
        }
        if (StringUtils.isNotBlank(successfulPlans)) {
            parameters.put("custom.triggerrCondition.plansGreen.plans", successfulPlans.toUpperCase());
        }
        if (StringUtils.isNotBlank(repository)) {
            // The repository is resolved within planKey, and its id string is sent.
            parameters.put("selectedRepositoryIds", client.getRepositoryHelper().getRemoteRepository(repository, planKey, true).getIdString());
        }
        if (StringUtils.isNotBlank(branch)) {
            parameters.put("deployment.trigger.branch", branch);
        }
        if (StringUtils.isNotBlank(ipRestriction)) {
            parameters.put("repository.change.trigger.triggerIpAddress", ipRestriction);
        }
        // The action page follows the mode: the chain trigger page for a plan, the environment
        // trigger page otherwise.
        submit(environment == null ? "/chain/admin/config/createChainTrigger.action" : "/deploy/config/createEnvironmentTrigger.action", parameters);
        return "Trigger " + CliUtils.quoteString(description) + " added to " + (environment == null ? "plan " + plan
                : "environment " + CliUtils.quoteString(environment.getName())) + ".";
    }

    /**
     * A trigger by id, else by name or description.
     */
    protected JsonEntry getTriggerInternal(String plan, RemoteEnvironment environment, Long id, String name, boolean throwIfMissing)
            throws ClientException, RemoteRestException {

        // Fetches all triggers with no limit and no pattern. When no id is given, the first entry
        // whose description equals name ignoring case is returned, so name "nightly" finds
        // description "Nightly". Otherwise find searches the list by the id string, or by name.
        List<JsonEntry> list = getListInternal(plan, environment, Integer.MAX_VALUE, null);
        for (JsonEntry entry : list) {
            if (id == null && name.equalsIgnoreCase(entry.get("description"))) {
                return entry;
            }
        }
        return find(list, id == null ? name : id.toString(), "Trigger", throwIfMissing);
    }

    /**
     * Remove a trigger of a plan or an environment; a missing one is ignored with continue.
     */
    public String removeTrigger(String plan, String deploymentProject, String environment, Long id, String name, boolean doContinue)
            throws ClientException, RemoteRestException {

        RemoteEnvironment remoteEnvironment = getEnvironment(deploymentProject, environment);
        // Continue is inverted into throwIfMissing. With continue, a missing trigger comes back
        // null and produces the ignore message instead of an exception.
        JsonEntry trigger = getTriggerInternal(plan, remoteEnvironment, id, name, !doContinue);
        if (trigger == null) {
            return "Trigger " + CliUtils.quoteString(id == null ? name : id.toString()) + " not found. Ignore.";
        }
        // Map.of builds an immutable three-entry form. The field holding the plan key or the
        // environment id follows the mode, as in add.
        Map<String, String> parameters = Map.of(remoteEnvironment == null ? "planKey" : "environmentId", remoteEnvironment == null ? plan
                : remoteEnvironment.getIdString(), "triggerId", trigger.getIdString(), "bamboo.successReturnMode", "json");
        submit(remoteEnvironment == null ? "/chain/admin/config/deleteChainTrigger.action" : "/deploy/config/deleteEnvironmentTrigger.action",
                parameters);
        return "Trigger " + trigger.getIdString() + " removed.";
    }

    /**
     * Get a trigger of a plan or an environment.
     */
    public String getTrigger(String plan, String deploymentProject, String environment, Long id, String name)
            throws ClientException, RemoteRestException {

        JsonEntry trigger = getTriggerInternal(plan, getEnvironment(deploymentProject, environment), id, name, true);
        // Fills the client's replacement map from this trigger before the output is built.
        trigger.setReplacementVariables(client.getReplaceMap());
        StringBuilder builder = new StringBuilder();
        trigger.appendFormattedOutput(builder);
        PrettyUtils.appendLine(builder, "Description", trigger.get("description"));
        PrettyUtils.appendLine(builder, "Type", trigger.get("triggerKey"));
        PrettyUtils.appendLine(builder, "Enabled", trigger.get("enabled"));
        return client.standardFinishNew("Trigger " + trigger.getIdString() + " found.", builder);
    }
}
