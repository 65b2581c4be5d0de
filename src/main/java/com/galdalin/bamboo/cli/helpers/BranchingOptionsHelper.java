package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.FieldUtilities;

import java.util.Map;

/**
 * The branch options of a plan (automatic branch creation and clean-up, merging), as the
 * fields of the plan's branches UI form.
 */
public class BranchingOptionsHelper extends Helper {

    protected static final String FORM = "/chain/admin/config/editChainBranches.action";

    public BranchingOptionsHelper(BambooClient client) {

        super(client);
    }

    /**
     * Show the branch option fields of a plan.
     */
    public String getBranchingOptions(String plan) throws ClientException, RemoteRestException {

        client.verifyPlan(plan);
        StringBuilder builder = new StringBuilder();
        FieldUtilities.appendFields(builder, getFormFields(FORM, Map.of("buildKey", plan)), 0);
        return client.standardFinishNew("Branching options for plan " + plan + ".", builder);
    }

    /**
     * Change the branch options given as field parameters; the others keep their values.
     */
    public String updateBranchingOptions(String plan) throws ClientException, RemoteRestException {

        client.verifyPlan(plan);
        Map<String, String> parameters = getFormFields(FORM, Map.of("buildKey", plan));
        parameters.putAll(client.convertFieldParameters(""));
        parameters.put("buildKey", plan);
        submit("/chain/admin/config/updateChainBranches.action", parameters);
        return "Branching options updated for plan " + plan + ".";
    }
}
