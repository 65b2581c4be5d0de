/*
 * Sets and lists the build results attached to a commit id through the build-status service,
 * version 1.0. Both operations go through request, which targets the commit's path with the given
 * method and an optional JSON body. setBuildStatus validates and posts one result.
 * getBuildStatusList reads the commit's values and writes the matching entries as six-column CSV
 * rows.
 */
package com.galdalin.bitbucket.cli.helpers;

import com.galdalin.bitbucket.cli.BitbucketClient;
import com.galdalin.bitbucket.cli.requesthelpers.RequestHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.ParameterClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Build results of commits (REST service /rest/build-status/1.0).
 */
public class BuildStatusHelper extends Helper {

    /**
     * Allowed states; input is upper-cased before the check.
     */
    protected static final List<String> STATES = List.of("SUCCESSFUL", "FAILED", "INPROGRESS");

    public BuildStatusHelper(BitbucketClient client) {
        super(client);
    }

    protected DefaultRequestHelper request(DefaultRequestHelper.RequestType type, String commitId, JSONObject json)
            throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = new RequestHelper(client, "/rest/build-status");
        helper.setRequestType(type);
        if (json != null) {
            helper.setPostData(json);
        }
        // The commit id is URL-encoded into the path, and the helper is returned so callers can
        // read the response.
        helper.makeStandardRequest("/commits/" + CliUtils.encode(commitId), "1.0");
        return helper;
    }

    /**
     * Set a build result (SUCCESSFUL, FAILED, INPROGRESS) on a commit.
     */
    public String setBuildStatus(String commitId, String state, String key, String url, String name, String description)
            throws ClientException, RemoteRestException {
        // The check is case-insensitive: "failed" passes and is sent, and reported, as FAILED.
        if (!STATES.contains(state.toUpperCase())) {
            throw new ParameterClientException("Invalid state. Valid values are: " + CliUtils.listToSeparatedString(STATES) + ".");
        }
        JSONObject json = JsonUtils.getElementJson("state", state.toUpperCase());
        json.put("key", key);
        json.put("url", url);
        // A blank name falls back to the key, so the result always carries a name.
        json.put("name", StringUtils.isBlank(name) ? key : name);
        if (StringUtils.isNotBlank(description)) {
            json.put("description", description);
        }
        request(DefaultRequestHelper.RequestType.POST, commitId, json);
        // The POST response is not read; the message repeats the inputs.
        return "Build status " + state.toUpperCase() + " set for " + key + " on commit " + commitId + ".";
    }

    /**
     * Build results of a commit, filtered on key or name.
     */
    public String getBuildStatusList(String commitId, DateFormatHelper dateFormatHelper, Pattern pattern)
            throws ClientException, RemoteRestException {
        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            builder.append("\"State\",\"Key\",\"Name\",\"URL\",\"Description\",\"Date\"\n");
        }
        int count = 0;
        // A single GET with no paging, so only the values in that one response are listed.
        for (Object object : JsonUtils.getJsonArray(JsonUtils.getString(request(DefaultRequestHelper.RequestType.GET, commitId, null).getResponseJson(),
                "values"))) {
            JSONObject json = (JSONObject) object;
            // A row is kept when the pattern matches the whole key or the whole name.
            if (pattern == null || pattern.matcher(JsonUtils.getString(json, "key")).matches()
                    || pattern.matcher(JsonUtils.getString(json, "name")).matches()) {
                // The first five columns are written with trailing commas, in the same order as
                // the header above.
                for (String key : new String[] {"state", "key", "name", "url", "description"}) {
                    CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(json, key));
                }
                // dateAdded is formatted only when it is a JSON number; otherwise the Date column
                // is an empty quoted string, so every row keeps six columns.
                CliUtils.appendDoubleQuoteString(builder, json.get("dateAdded") instanceof Number
                        ? dateFormatHelper.getLongDateAsString(JsonUtils.getLong(json, "dateAdded")) : "");
                builder.append('\n');
                // Counts only the rows written, so the summary and the non-empty flag reflect the
                // pattern filter.
                count++;
            }
        }
        return client.standardFinishNew(count + " build statuses in list", count > 0, builder);
    }
}
