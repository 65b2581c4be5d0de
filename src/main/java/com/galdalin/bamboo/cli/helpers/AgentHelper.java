/*
 * Lists, enables, adds and removes build agents, and manages the projects, plans, jobs and
 * deployment projects an agent is dedicated to. getAgentListInternal reads the whole agent array
 * from /agent and filters it. getAgent scans that same list, so each lookup by name or id fetches
 * every agent again. Enabling goes through rest with PUT, while adding and removing agents go
 * through submit to admin action paths. Assignments use the client's request helper on
 * /agent/assignment, with parameters and request type set before makeStandardRequest.
 */
package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteResourceNotFoundException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.entities.IdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.google.re2j.Pattern;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Build agents.
 */
public class AgentHelper extends Helper {

    /**
     * An agent: {id, name, type, active, enabled, busy}.
     */
    protected static class RemoteAgent extends IdNameEntity {

        /**
         * Kept beside the id and name so the list can read raw fields such as type, active and
         * busy, which have no getters.
         */
        protected final JSONObject json;

        public RemoteAgent(JSONObject json) {
            super(json);
            this.json = json;
        }

        /**
         * Drives both exclusion filters and the Enabled column.
         */
        public boolean isEnabled() {
            return JsonUtils.getBoolean(json, "enabled");
        }

        @Override
        public void setReplacementVariables(Map<String, String> replace) {
            replace.put("agent", getName());
            replace.put("agentId", getIdString());
        }
    }

    public AgentHelper(BambooClient client) {
        super(client);
    }

    /**
     * Every agent in the response is read; the limit only stops adding, it does not stop the loop.
     * With both exclude flags true the result is always empty, because each agent is either
     * enabled or not.
     */
    protected List<RemoteAgent> getAgentListInternal(boolean excludeEnabled, boolean excludeDisabled, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        // Set on the shared helper before the request is made, so it goes with the /agent call.
        helper.setParameters("?online=false");
        helper.makeStandardRequest("/agent");
        List<RemoteAgent> list = new ArrayList<>();
        for (Object object : helper.getResponseJsonArray()) {
            RemoteAgent agent = new RemoteAgent((JSONObject) object);
            // The pattern must match the whole name. With limit 2 and three agents passing the
            // filters, the first two in response order are kept.
            if (list.size() < limit && !(excludeEnabled && agent.isEnabled()) && !(excludeDisabled && !agent.isEnabled())
                    && (pattern == null || pattern.matcher(agent.getName()).matches())) {
                list.add(agent);
            }
        }
        return list;
    }

    /**
     * Agents; output format 2 and above adds whether they are active and busy.
     */
    public String getAgentList(boolean excludeEnabled, boolean excludeDisabled, int limit, Pattern pattern, int outputFormat)
            throws ClientException, RemoteRestException {
        List<RemoteAgent> list = getAgentListInternal(excludeEnabled, excludeDisabled, limit, pattern);
        StringBuilder builder = new StringBuilder();
        // The header is left out when appending to an existing file, so it appears only once
        // there.
        if (!client.isExistingFileWithAppend()) {
            // Four or six header columns, matching the row values appended below.
            builder.append("\"Id\",\"Name\",\"Type\",\"Enabled\"").append(outputFormat > 1 ? ",\"Active\",\"Busy\"\n" : "\n");
        }
        for (RemoteAgent agent : list) {
            CliUtils.appendDoubleQuoteStringWithComma(builder, agent.getIdString());
            CliUtils.appendDoubleQuoteStringWithComma(builder, agent.getName());
            CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(agent.json, "type"));
            // Appended without a trailing comma, so the extended format adds the comma itself
            // before its two columns.
            CliUtils.appendDoubleQuoteString(builder, CliUtils.getYesNo(agent.isEnabled()));
            if (outputFormat > 1) {
                builder.append(',');
                CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.getYesNo(JsonUtils.getBoolean(agent.json, "active")));
                CliUtils.appendDoubleQuoteString(builder, CliUtils.getYesNo(JsonUtils.getBoolean(agent.json, "busy")));
            }
            builder.append('\n');
        }
        return client.standardFinishNew(list.size() + " agents in list", list.size() > 0, builder);
    }

    /**
     * Run actions for each entry of the agent list.
     */
    public String runFromAgentList(boolean excludeEnabled, boolean excludeDisabled, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {
        return new RunTrackingHelper(client, true).run(getAgentListInternal(excludeEnabled, excludeDisabled, limit, pattern));
    }

    /**
     * An agent by id, else by name or id text, or null when missing and not required.
     */
    protected RemoteAgent getAgent(String agent, Long id, boolean throwIfMissing) throws ClientException, RemoteRestException {
        // A given id takes precedence over the agent text.
        String wanted = id == null ? agent : id.toString();
        for (RemoteAgent remoteAgent : getAgentListInternal(false, false, Integer.MAX_VALUE, null)) {
            // The first agent in list order whose id text equals the input, or whose name equals
            // it ignoring case, wins. So "12" can match an agent named 12 or the agent with id 12,
            // whichever comes first.
            if (wanted.equals(remoteAgent.getIdString()) || wanted.equalsIgnoreCase(remoteAgent.getName())) {
                return remoteAgent;
            }
        }
        if (throwIfMissing) {
            throw new RemoteResourceNotFoundException("Agent " + CliUtils.quoteString(wanted) + " not found.");
        }
        return null;
    }

    /**
     * Enable or disable an agent given by id, or by name.
     */
    public String enableAgent(String agent, Long id, boolean enable) throws ClientException, RemoteRestException {
        // Replaced with the resolved id, so a name works as input and the message reports the
        // numeric id.
        id = getAgent(agent, id, true).getId();
        rest(DefaultRequestHelper.RequestType.PUT, "/agent/" + id + "/" + (enable ? "enable" : "disable"), null);
        return "Agent " + id + (enable ? " enabled." : " disabled.");
    }

    /**
     * Add a local agent; an existing one is kept with continue.
     */
    public String addAgent(String agent, String description, boolean doContinue) throws ClientException, RemoteRestException {
        // Because getAgent also compares ids, a name equal to an existing agent's id text counts
        // as existing.
        if (getAgent(agent, null, false) != null) {
            if (doContinue) {
                return "Agent " + CliUtils.quoteString(agent) + " already exists. Ignore.";
            }
            throw new ClientException("Agent " + CliUtils.quoteString(agent) + " already exists.");
        }
        Map<String, String> parameters = new HashMap<>();
        parameters.put("agentName", agent);
        parameters.put("agentDescription", description);
        // Created by a form submission, then read back by name to get its id for the replacement
        // variables.
        submit("/admin/agent/createLocalAgent.action", parameters);
        RemoteAgent added = getAgent(agent, null, false);
        // If the new agent is not found on the re-read, no variables are set, but the added
        // message is still returned.
        if (added != null) {
            added.setReplacementVariables(client.getReplaceMap());
        }
        return "Agent " + CliUtils.quoteString(agent) + " added.";
    }

    /**
     * Remove an agent; a missing one is ignored with continue.
     */
    public String removeAgent(String agent, Long id, boolean doContinue) throws ClientException, RemoteRestException {
        // Throws only without continue; with continue a missing agent comes back as null.
        RemoteAgent remoteAgent = getAgent(agent, id, !doContinue);
        if (remoteAgent == null) {
            // Reports the id when one was given, else the name.
            return "Agent " + CliUtils.quoteString(id == null ? agent : id.toString()) + " not found. Ignore.";
        }
        submit("/admin/agent/removeAgent.action", Map.of("agentId", remoteAgent.getIdString()));
        return "Agent " + CliUtils.quoteString(remoteAgent.getName()) + " removed.";
    }

    /**
     * The executables dedicated to an agent, or to each agent when none is given
     * ({executableType, executableId, executableName} as type, id and name, with the agent's name
     * as agent), of one type when given, whose name matches.
     */
    protected List<JsonEntry> getAssignmentListInternal(String agent, String type, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {
        List<JsonEntry> list = new ArrayList<>();
        // A blank agent means one request per agent in the full list. Otherwise only the named
        // agent is used, and a missing agent throws.
        for (RemoteAgent remoteAgent : StringUtils.isBlank(agent) ? getAgentListInternal(false, false, Integer.MAX_VALUE, null)
                : List.of(getAgent(agent, null, true))) {
            DefaultRequestHelper helper = client.getRequestHelper();
            // Parameters are reset for each agent before its request.
            helper.setParameters("?executorType=AGENT&executorId=" + remoteAgent.getIdString());
            helper.makeStandardRequest("/agent/assignment");
            for (Object object : helper.getResponseJsonArray()) {
                // Builds a fresh object with the keys agent, id, name and type, so the entry's
                // getters and the column keys in getAgentAssignmentList line up.
                JSONObject json = new JSONObject();
                json.put("agent", remoteAgent.getName());
                json.put("id", ((JSONObject) object).get("executableId"));
                json.put("name", ((JSONObject) object).get("executableName"));
                json.put("type", ((JSONObject) object).get("executableType"));
                JsonEntry entry = new JsonEntry("assignment", json);
                // The type compares ignoring case. The limit counts entries across all agents, so
                // later agents add nothing once it is reached.
                if (list.size() < limit && (type == null || type.equalsIgnoreCase(entry.get("type")))
                        && (pattern == null || pattern.matcher(entry.getName()).matches())) {
                    list.add(entry);
                }
            }
        }
        return list;
    }

    /**
     * List the assignments of an agent, or of every agent.
     */
    public String getAgentAssignmentList(String agent, String type, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        // Headers and keys pair by position, so Agent reads agent, Type reads type, and so on.
        return finishList(getAssignmentListInternal(agent, type, limit, pattern), new String[] {"Agent", "Type", "Id", "Name"}, new String[] {
            "agent", "type", "id", "name"}, "assignments");
    }

    /**
     * Run actions for each assignment of an agent, or of every agent.
     */
    public String runFromAgentAssignmentList(String agent, String type, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        return new RunTrackingHelper(client, true).run(getAssignmentListInternal(agent, type, limit, pattern));
    }

    /**
     * The id of what an assignment names: a number as is, else a project or plan (or job) key
     * (type PROJECT, PLAN or JOB) or a deployment project (type DEPLOYMENT_PROJECT).
     */
    protected String getEntityId(String assignment, String type) throws ClientException, RemoteRestException {
        // Any all-digit text is taken as an id without a lookup, whatever the type.
        if (assignment.matches("\\d+")) {
            return assignment;
        }
        if ("DEPLOYMENT_PROJECT".equals(type)) {
            return client.getDeploymentHelper().getRemoteDeploymentProject(assignment, true).getIdString();
        }
        DefaultRequestHelper helper = client.getRequestHelper();
        // Types other than PROJECT, including PLAN and JOB, are looked up under /plan/. For
        // example, "proj-plan" requests /plan/PROJ-PLAN.
        helper.makeStandardRequest(("PROJECT".equals(type) ? "/project/" : "/plan/") + CliUtils.encode(assignment.toUpperCase()));
        return JsonUtils.getString(helper.getResponseJson(), "id");
    }

    /**
     * Dedicate an agent to a project, plan, job or deployment project (type, default PLAN), or
     * remove that; with continue a failure is reported instead.
     */
    public String addOrRemoveAgentAssignment(String agent, String assignment, String type, boolean doContinue, boolean add)
            throws ClientException, RemoteRestException {
        // Upper-cased so "plan" and "PLAN" compare the same in getEntityId.
        String assignmentType = StringUtils.isBlank(type) ? "PLAN" : type.toUpperCase();
        try {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("executorType", "AGENT");
            parameters.put("executorId", getAgent(agent, null, true).getIdString());
            parameters.put("assignmentType", assignmentType);
            parameters.put("entityId", getEntityId(assignment, assignmentType));
            DefaultRequestHelper helper = client.getRequestHelper();
            // The request type is chosen before parameters are attached and the request is made.
            helper.setRequestType(add ? DefaultRequestHelper.RequestType.PUT : DefaultRequestHelper.RequestType.DELETE);
            helper.setParameters(parameters);
            helper.makeStandardRequest("/agent/assignment");
        } catch (ClientException | RemoteRestException exception) {
            if (!doContinue) {
                throw exception;
            }
            return "Assignment " + CliUtils.quoteString(assignment) + " not " + (add ? "added: " : "removed: ") + exception.getMessage() + " Ignore.";
        }
        // The message repeats the input text, not the resolved ids.
        return "Agent " + CliUtils.quoteString(agent) + (add ? " assigned to " : " no longer assigned to ") + assignmentType.toLowerCase() + " "
                + CliUtils.quoteString(assignment) + ".";
    }
}
