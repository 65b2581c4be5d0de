/*
 * Lists, shows, creates and deletes branch plans of a plan through REST calls on the client's
 * request helper. getBranchListInternal fetches the branches in one request and filters them by
 * name or key. getBranchInternal uses it to find a single branch, which getBranch shows and
 * removeBranch deletes. getBranch and addBranch store the branch key in the client's replace map
 * under branchKey.
 */
package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteResourceNotFoundException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.google.re2j.Pattern;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Branch plans of a plan: {key, shortName, shortKey, description, enabled}.
 */
public class BranchHelper extends Helper {

    public BranchHelper(BambooClient client) {
        super(client);
    }

    /**
     * The branch plans whose name or key matches.
     */
    protected List<JSONObject> getBranchListInternal(String plan, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        // max-results=10000 asks for up to that many branches in one request; the caller's limit
        // is applied afterwards in the loop.
        helper.setParameters("?expand=branches.branch&max-results=10000");
        helper.makeStandardRequest("/plan/" + CliUtils.encode(plan) + "/branch");
        List<JSONObject> list = new ArrayList<>();
        for (Object object : JsonUtils.getJsonArray(JsonUtils.getString(helper.getResponseJson(), "branches", "branch"))) {
            JSONObject json = (JSONObject) object;
            // An entry passes when the pattern matches the whole shortName or the whole key; limit
            // stops adding once reached, e.g. limit 2 keeps the first two matches.
            if (list.size() < limit && (pattern == null || pattern.matcher(JsonUtils.getString(json, "shortName")).matches()
                    || pattern.matcher(JsonUtils.getString(json, "key")).matches())) {
                list.add(json);
            }
        }
        return list;
    }

    /**
     * List the branchs.
     */
    public String getBranchList(String plan, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        List<JSONObject> list = getBranchListInternal(plan, limit, pattern);
        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            builder.append("\"Plan\",\"Branch Key\",\"Branch\",\"Description\",\"Enabled\"\n");
        }
        for (JSONObject json : list) {
            // The Plan column repeats the plan argument on every row rather than reading a value
            // from the JSON.
            CliUtils.appendDoubleQuoteStringWithComma(builder, plan);
            for (String key : new String[] {"key", "shortName", "description"}) {
                CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(json, key));
            }
            CliUtils.appendDoubleQuoteString(builder, CliUtils.getYesNo(JsonUtils.getBoolean(json, "enabled")));
            builder.append('\n');
        }
        return client.standardFinishNew(list.size() + " branches in list", list.size() > 0, builder);
    }

    /**
     * The branch plan with this name or key.
     */
    protected JSONObject getBranchInternal(String plan, String branch) throws ClientException, RemoteRestException {
        // Loads every branch unfiltered, then returns the first whose shortName or key equals
        // branch, ignoring case.
        for (JSONObject json : getBranchListInternal(plan, Integer.MAX_VALUE, null)) {
            if (branch.equalsIgnoreCase(JsonUtils.getString(json, "shortName")) || branch.equalsIgnoreCase(JsonUtils.getString(json, "key"))) {
                return json;
            }
        }
        throw new RemoteResourceNotFoundException("Branch " + CliUtils.quoteString(branch) + " not found for plan " + plan + ".");
    }

    /**
     * Get the branch.
     */
    public String getBranch(String plan, String branch) throws ClientException, RemoteRestException {
        JSONObject json = getBranchInternal(plan, branch);
        // The key is put in the replace map under branchKey before the output is built.
        client.getReplaceMap().put("branchKey", JsonUtils.getString(json, "key"));
        StringBuilder builder = new StringBuilder();
        PrettyUtils.appendLine(builder, "Plan", plan);
        PrettyUtils.appendLine(builder, "Branch key", JsonUtils.getString(json, "key"));
        PrettyUtils.appendLine(builder, "Branch", JsonUtils.getString(json, "shortName"));
        PrettyUtils.appendLine(builder, "Description", JsonUtils.getString(json, "description"));
        PrettyUtils.appendLine(builder, "Enabled", CliUtils.getYesNo(JsonUtils.getBoolean(json, "enabled")));
        return client.standardFinishNew("Branch " + CliUtils.quoteString(JsonUtils.getString(json, "shortName")) + " found.", builder);
    }

    /**
     * Add a branch plan for a repository branch, named as the branch unless a name is given.
     */
    public String addBranch(String plan, String vcsBranch, String name, String description, boolean enable, boolean cleanup,
            boolean doContinue) throws ClientException, RemoteRestException {
        // e.g. vcsBranch feature/x with a blank name gives a branch plan named feature/x.
        String branchName = StringUtils.isBlank(name) ? vcsBranch : name;
        Map<String, String> parameters = new HashMap<>();
        parameters.put("vcsBranch", vcsBranch);
        parameters.put("enabled", Boolean.toString(enable));
        parameters.put("cleanupEnabled", Boolean.toString(cleanup));
        // The description is sent only when it is not blank.
        if (StringUtils.isNotBlank(description)) {
            parameters.put("description", description);
        }
        DefaultRequestHelper helper = client.getRequestHelper();
        // A PUT with the name in the path creates the branch plan; the request type and parameters
        // are set before the request.
        helper.setRequestType(DefaultRequestHelper.RequestType.PUT);
        helper.setParameters(parameters);
        try {
            helper.makeStandardRequest("/plan/" + CliUtils.encode(plan) + "/branch/" + CliUtils.encode(branchName));
        } catch (RemoteRestException exception) {
            // With doContinue, a REST failure is reported in the returned message instead of being
            // thrown; a ClientException still propagates.
            if (!doContinue) {
                throw exception;
            }
            return "Branch " + CliUtils.quoteString(branchName) + " not added: " + exception.getMessage() + " Ignore.";
        }
        // The new branch's key is read from the response and stored as branchKey.
        String key = JsonUtils.getString(helper.getResponseJson(), "key");
        client.getReplaceMap().put("branchKey", key);
        return "Branch " + CliUtils.quoteString(branchName) + " added to plan " + plan + " with key " + key + ".";
    }

    /**
     * Remove a branch.
     */
    public String removeBranch(String plan, String branch) throws ClientException, RemoteRestException {
        String key = JsonUtils.getString(getBranchInternal(plan, branch), "key");
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        // The branch plan is deleted through the plan path under its own key, not through the
        // parent plan's branch path.
        helper.makeStandardRequest("/plan/" + CliUtils.encode(key));
        return "Branch " + CliUtils.quoteString(branch) + " with key " + key + " removed from plan " + plan + ".";
    }
}
