package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Server state and build expiry.
 */
public class SystemHelper extends Helper {

    public SystemHelper(BambooClient client) {
        super(client);
    }

    /**
     * Pause the server (no new builds start) or resume it.
     */
    public String pauseServer(boolean pause) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.makeStandardRequest("/server/" + (pause ? "pause" : "resume"));
        return "Server " + (pause ? "paused." : "resumed.");
    }

    /**
     * Run the global build expiry now.
     */
    public String runBuildExpiry() throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.makeRequest("/admin/expiry/runExpiryNow.action");
        return "Build expiry started.";
    }

    /**
     * Set the global expiry options from the field parameters, and its schedule (a cron
     * expression) when given.
     */
    public String setExpiryOptions(Map<String, String> fields, String cronSchedule) throws ClientException, RemoteRestException {
        Map<String, String> parameters = new HashMap<>(fields);
        if (StringUtils.isNotBlank(cronSchedule)) {
            parameters.put("cronExpression", cronSchedule);
        }
        parameters.put("save", "Save");
        submit("/admin/expiry/updateBuildExpiry.action", parameters);
        return "Expiry options set.";
    }
}
