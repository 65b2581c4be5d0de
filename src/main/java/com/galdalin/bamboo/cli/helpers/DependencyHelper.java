package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;

import java.util.Map;

/**
 * Plan dependency options, through the plan's dependencies UI form.
 */
public class DependencyHelper extends Helper {

    public DependencyHelper(BambooClient client) {

        super(client);
    }

    /**
     * Set the child plans (comma separated keys; null keeps them) and the dependency options
     * given as field parameters; the other fields keep their current values.
     */
    public String setDependencyOptions(String plan, String childPlans) throws ClientException, RemoteRestException {

        client.verifyPlan(plan);
        Map<String, String> parameters = getFormFields("/chain/admin/config/editChainDependencies.action", Map.of("buildKey", plan));
        parameters.putAll(client.convertFieldParameters(""));
        if (childPlans != null) {
            parameters.put("childPlanKeys", childPlans.toUpperCase().replace(" ", ""));
        }
        parameters.put("buildKey", plan);
        submit("/chain/admin/config/updateChainDependencies.action", parameters);
        return "Dependency options set for plan " + plan + ".";
    }
}
