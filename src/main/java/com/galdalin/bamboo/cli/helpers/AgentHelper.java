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
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Build agents.
 */
public class AgentHelper extends Helper {

    /**
     * An agent: {id, name, type, active, enabled, busy}.
     */
    protected static class RemoteAgent extends IdNameEntity {

        protected final JSONObject json;

        public RemoteAgent(JSONObject json) {
            super(json);
            this.json = json;
        }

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

    protected List<RemoteAgent> getAgentListInternal(boolean excludeEnabled, boolean excludeDisabled, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setParameters("?online=false");
        helper.makeStandardRequest("/agent");
        List<RemoteAgent> list = new ArrayList<>();
        for (Object object : helper.getResponseJsonArray()) {
            RemoteAgent agent = new RemoteAgent((JSONObject) object);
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
        if (!client.isExistingFileWithAppend()) {
            builder.append("\"Id\",\"Name\",\"Type\",\"Enabled\"").append(outputFormat > 1 ? ",\"Active\",\"Busy\"\n" : "\n");
        }
        for (RemoteAgent agent : list) {
            CliUtils.appendDoubleQuoteStringWithComma(builder, agent.getIdString());
            CliUtils.appendDoubleQuoteStringWithComma(builder, agent.getName());
            CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(agent.json, "type"));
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
     * Enable or disable an agent given by id, or by name.
     */
    public String enableAgent(String agent, Long id, boolean enable) throws ClientException, RemoteRestException {
        if (id == null) {
            for (RemoteAgent remoteAgent : getAgentListInternal(false, false, Integer.MAX_VALUE, null)) {
                id = agent.equalsIgnoreCase(remoteAgent.getName()) ? remoteAgent.getId() : id;
            }
            if (id == null) {
                throw new RemoteResourceNotFoundException("Agent " + CliUtils.quoteString(agent) + " not found.");
            }
        }
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.PUT);
        helper.makeStandardRequest("/agent/" + id + "/" + (enable ? "enable" : "disable"));
        return "Agent " + id + (enable ? " enabled." : " disabled.");
    }
}
