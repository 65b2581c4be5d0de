/*
 * Collects label names by paging through the label endpoint MAX_RESULTS at a time. It keeps string
 * entries that fully match an optional pattern until a limit is reached, then sorts them.
 * getLabelList renders them as a one-column CSV and passes the result to the client's standard
 * finish.
 */
package com.galdalin.jira.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;

public class LabelHelper extends Helper {
    final int MAX_RESULTS = 1000;

    public LabelHelper(JiraClient client) {
        super(client);
    }

    public String getLabelList(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        StringBuilder builder = new StringBuilder();
        // The header is skipped when appending to an existing file, so rows follow the earlier
        // output.
        if(!client.isExistingFileWithAppend()) {
            builder.append("\"Label\"");
            builder.append('\n');
        }

        List<String> list = getLabelListInternal(limit, pattern);
        for(String entry : list) {
            builder.append(CliUtils.doubleQuoteString(entry));
            builder.append('\n');
        }

        return client.standardFinishNew(list.size() + " labels in list", list.size() > 0, builder);
    }

    public List<String> getLabelListInternal(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<String> list = new ArrayList<>();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("maxResults", Integer.toString(MAX_RESULTS));

        DefaultRequestHelper helper = client.getRequestHelper();
        int start = 0;

        //  Page through the results until the last page or the limit is reached
        while(true) {
            // startAt advances by the page size on each pass: 0, 1000, 2000 and so on.
            parameters.put("startAt", Integer.toString(start));
            helper.setParameters(parameters);
            helper.makeStandardRequest("/label");

            JSONArray array = JsonUtils.getJsonArray(helper.getResponseJson(), "values");
            if(array != null) {
                for (Object object : array) {
                    // Non-string values are skipped, and the pattern must match the whole label.
                    if (object instanceof String && (pattern == null || pattern.matcher((String) object).matches())) {
                        list.add((String) object);
                        // This break only ends the current page; the check below ends the paging
                        // loop.
                        if (list.size() >= limit) { break; }
                    }
                }
            }

            // Paging stops on the server's isLast flag or once the limit is reached. With a limit
            // of 0 or less it stops after the first page.
            if(list.size() >= limit || JsonUtils.getBoolean(helper.getResponseJson(), "isLast")) { break; }
            start += MAX_RESULTS;
        }

        // Sorting happens after the limit is applied. The result is therefore the first labels in
        // server order, alphabetized, not the alphabetically first labels overall.
        Collections.sort(list);
        return list;
    }
}
