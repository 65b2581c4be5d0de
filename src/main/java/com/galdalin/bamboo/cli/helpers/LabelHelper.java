/*
 * Lists, adds and removes the labels of either a plan or a build result through their REST label
 * resource, with getRequest choosing which of the two paths to use. Listing reads the array under
 * "labels"/"label" and writes one quoted name per CSV row. Adding posts one JSON body per label.
 * Removing sends one DELETE per label and counts only the requests that succeed.
 */
package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Labels of a plan or of a build result; exactly one of them is given.
 */
public class LabelHelper extends Helper {

    public LabelHelper(BambooClient client) {
        super(client);
    }

    /**
     * A non-blank plan takes precedence, so buildResultKey is ignored when both are given; plan
     * PRJ-PLAN gives "/plan/PRJ-PLAN/label" after encoding, while a blank plan with result
     * PRJ-PLAN-7 gives "/result/PRJ-PLAN-7/label".
     */
    protected String getRequest(String plan, String buildResultKey) {
        return StringUtils.isNotBlank(plan) ? "/plan/" + CliUtils.encode(plan) + "/label" : "/result/" + CliUtils.encode(buildResultKey) + "/label";
    }

    /**
     * List the labels.
     */
    public String getLabelList(String plan, String buildResultKey) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.makeStandardRequest(getRequest(plan, buildResultKey));
        StringBuilder builder = new StringBuilder();
        // The header row is left out when the output is appended to an existing file, so the file
        // keeps a single header.
        if (!client.isExistingFileWithAppend()) {
            builder.append("\"Label\"\n");
        }
        int count = 0;
        for (Object label : JsonUtils.getJsonArray(JsonUtils.getString(helper.getResponseJson(), "labels", "label"))) {
            CliUtils.appendDoubleQuoteString(builder, JsonUtils.getString((JSONObject) label, "name"));
            builder.append('\n');
            count++;
        }
        // The second argument tells standardFinishNew whether any label was found.
        return client.standardFinishNew(count + " labels in list", count > 0, builder);
    }

    /**
     * Add labels.
     */
    public String addLabels(String plan, String buildResultKey, String labels) throws ClientException, RemoteRestException {
        // Each label gets its own POST, so if one request fails the exception stops the loop after
        // the earlier labels were already added.
        List<String> list = CsvUtilities.csvDataAsListWithSingleQuote(labels);
        for (String label : list) {
            DefaultRequestHelper helper = client.getRequestHelper();
            helper.setRequestType(DefaultRequestHelper.RequestType.POST);
            helper.setPostData(JsonUtils.getElementJson("name", label));
            helper.makeStandardRequest(getRequest(plan, buildResultKey));
        }
        // The reported count is the size of the parsed list, and it is reached only when every
        // POST succeeded.
        return list.size() + " labels added to " + (StringUtils.isNotBlank(plan) ? plan : buildResultKey) + ".";
    }

    /**
     * Remove labels; with continue a label that is not there is skipped.
     */
    public String removeLabels(String plan, String buildResultKey, String labels, boolean doContinue)
            throws ClientException, RemoteRestException {
        int count = 0;
        for (String label : CsvUtilities.csvDataAsListWithSingleQuote(labels)) {
            DefaultRequestHelper helper = client.getRequestHelper();
            helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
            try {
                // The label is encoded as the last path segment of the same resource that the list
                // and add requests use.
                helper.makeStandardRequest(getRequest(plan, buildResultKey) + "/" + CliUtils.encode(label));
                count++;
            } catch (RemoteRestException exception) {
                // With continue a failed delete is skipped and not counted; removing "a,b" where
                // only a exists gives "1 labels removed".
                if (!doContinue) {
                    throw exception;
                }
            }
        }
        return count + " labels removed from " + (StringUtils.isNotBlank(plan) ? plan : buildResultKey) + ".";
    }
}
