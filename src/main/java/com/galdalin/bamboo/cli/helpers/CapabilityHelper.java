package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Capabilities of an agent, or the shared server capabilities when no agent is given: listed
 * through REST ({name (the capability key), value, type}), changed through the agent UI pages.
 */
public class CapabilityHelper extends Helper {

    public CapabilityHelper(BambooClient client) {

        super(client);
    }

    /**
     * The UI parameters naming the agent (none for shared capabilities).
     */
    protected Map<String, String> parameters(String agentId) {

        Map<String, String> parameters = new HashMap<>();
        if (agentId != null) {
            parameters.put("agentId", agentId);
        }
        parameters.put("bamboo.successReturnMode", "json");
        return parameters;
    }

    /**
     * The id of the agent given by name or id, or null for the shared capabilities.
     */
    protected String getAgentId(String agent) throws ClientException, RemoteRestException {

        return StringUtils.isBlank(agent) ? null : client.getAgentHelper().getAgent(agent, null, true).getIdString();
    }

    /**
     * The capabilities of an agent id, or the shared ones for null, whose key matches.
     */
    protected List<JsonEntry> getListInternal(String agentId, int limit, Pattern pattern) throws ClientException, RemoteRestException {

        return getJsonList("capability", agentId == null ? "/server/capability" : "/agent/" + agentId + "/capability", null, limit, pattern);
    }

    /**
     * List the capabilities.
     */
    public String getCapabilityList(String agent, int limit, Pattern pattern) throws ClientException, RemoteRestException {

        return finishList(getListInternal(getAgentId(agent), limit, pattern), new String[] {"Key", "Value", "Type"}, new String[] {"name", "value",
            "type"}, "capabilities");
    }

    /**
     * Run actions for each entry of the capability list.
     */
    public String runFromCapabilityList(String agent, int limit, Pattern pattern) throws ClientException, RemoteRestException {

        return new RunTrackingHelper(client, true).run(getListInternal(getAgentId(agent), limit, pattern));
    }

    /**
     * Add a capability of a type (custom, jdk, executable, ...) with the field parameters as
     * further form fields; an existing one is updated with replace or kept with continue.
     */
    public String addCapability(String agent, String type, String name, String value, boolean replace, boolean doContinue)
            throws ClientException, RemoteRestException {

        String agentId = getAgentId(agent);
        if (find(getListInternal(agentId, Integer.MAX_VALUE, null), name, "Capability", false) != null) {
            if (replace) {
                return updateCapability(agent, name, value);
            }
            if (doContinue) {
                return "Capability " + CliUtils.quoteString(name) + " already exists. Ignore.";
            }
            throw new ClientException("Capability " + CliUtils.quoteString(name) + " already exists. Use replace to replace it.");
        }
        Map<String, String> parameters = parameters(agentId);
        parameters.put("capabilityType", type);
        parameters.put("key", name);
        parameters.put("value", value);
        parameters.putAll(client.convertFieldParameters(""));
        submit(agentId == null ? "/admin/agent/addSharedCapability.action" : "/admin/agent/addAgentCapability.action", parameters);
        return "Capability " + CliUtils.quoteString(name) + " added.";
    }

    /**
     * Change the value of a capability.
     */
    public String updateCapability(String agent, String capability, String value) throws ClientException, RemoteRestException {

        String agentId = getAgentId(agent);
        JsonEntry entry = find(getListInternal(agentId, Integer.MAX_VALUE, null), capability, "Capability", true);
        Map<String, String> parameters = parameters(agentId);
        parameters.put("capabilityKey", entry.getName());
        parameters.put("value", value);
        submit("/admin/agent/updateCapability.action", parameters);
        return "Capability " + CliUtils.quoteString(entry.getName()) + " updated.";
    }

    /**
     * Remove a capability; a missing one is ignored with continue.
     */
    public String removeCapability(String agent, String capability, boolean doContinue) throws ClientException, RemoteRestException {

        String agentId = getAgentId(agent);
        JsonEntry entry = find(getListInternal(agentId, Integer.MAX_VALUE, null), capability, "Capability", !doContinue);
        if (entry == null) {
            return "Capability " + CliUtils.quoteString(capability) + " not found. Ignore.";
        }
        Map<String, String> parameters = parameters(agentId);
        parameters.put("capabilityKey", entry.getName());
        submit("/admin/agent/deleteCapability.action", parameters);
        return "Capability " + CliUtils.quoteString(entry.getName()) + " removed.";
    }
}
