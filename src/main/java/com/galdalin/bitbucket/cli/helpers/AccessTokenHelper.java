/*
 * Manages a user's personal access tokens through the access-tokens REST service at version 1.0,
 * acting on the client's own user when no user id is given. Listing collects every page of tokens
 * and filters them by limit and name pattern. Adding sends a PUT with a name and upper-cased
 * permissions and stores the returned token and id as replacement variables. Removing searches all
 * pages for the name and deletes the first match by id.
 */
package com.galdalin.bitbucket.cli.helpers;

import com.galdalin.bitbucket.cli.BitbucketClient;
import com.galdalin.bitbucket.cli.requesthelpers.PagedRequestHandler;
import com.galdalin.bitbucket.cli.requesthelpers.RequestHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteResourceNotFoundException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Personal access tokens of a user, by default the current user (REST service
 * /rest/access-tokens/1.0).
 */
public class AccessTokenHelper extends Helper {

    public AccessTokenHelper(BitbucketClient client) {
        super(client);
    }

    /**
     * Creates a new request helper for each call, sets the request type and optional body, and
     * returns the helper so the caller can read the response; the path is /users/<user>, plus
     * /<tokenId> when an id is given.
     */
    protected DefaultRequestHelper request(DefaultRequestHelper.RequestType type, String userId, String tokenId, JSONObject json)
            throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = new RequestHelper(client, "/rest/access-tokens");
        helper.setRequestType(type);
        if (json != null) {
            helper.setPostData(json);
        }
        // A blank user id falls back to client.getUser().
        helper.makeStandardRequest("/users/" + CliUtils.encode(StringUtils.isBlank(userId) ? client.getUser() : userId)
                + (tokenId == null ? "" : "/" + tokenId), "1.0");
        return helper;
    }

    /**
     * Appends the values array of every page, in page order, into one array, so callers see all
     * tokens regardless of paging.
     */
    protected JSONArray getTokens(String userId) throws ClientException, RemoteRestException {
        JSONArray tokens = new JSONArray();
        PagedRequestHandler handler = new PagedRequestHandler(client, "/rest/access-tokens", "1.0",
                "/users/" + CliUtils.encode(StringUtils.isBlank(userId) ? client.getUser() : userId), null);
        while (handler.hasNext()) {
            tokens.addAll(JsonUtils.getJsonArray(JsonUtils.getString(handler.getNext(), "values")));
        }
        return tokens;
    }

    /**
     * List the personal access tokens of a user, by default the current user.
     */
    public String getAccessTokenList(String userId, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            // The header row is written only when output is not being appended to an existing
            // file.
            builder.append("\"Id\",\"Name\",\"Permissions\",\"Created\"\n");
        }
        int count = 0;
        for (Object object : getTokens(userId)) {
            JSONObject json = (JSONObject) object;
            // The limit counts written rows, and the pattern must match the whole token name.
            if (count < limit && (pattern == null || pattern.matcher(JsonUtils.getString(json, "name")).matches())) {
                CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(json, "id"));
                CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(json, "name"));
                CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.listToSeparatedString(JsonUtils.getJsonArray(json, "permissions")));
                // The date is formatted only when createdDate is a JSON number; otherwise the cell
                // is left empty.
                CliUtils.appendDoubleQuoteString(builder, json.get("createdDate") instanceof Number
                        ? client.getDateFormatHelper().getLongDateAsString(JsonUtils.getLong(json, "createdDate")) : "");
                builder.append('\n');
                count++;
            }
        }
        return client.standardFinishNew(count + " access tokens in list", count > 0, builder);
    }

    /**
     * Add a token with permissions such as REPO_READ or PROJECT_ADMIN; the token is available as
     * replacement variable accessToken.
     */
    public String addAccessToken(String name, String permissions, String userId) throws ClientException, RemoteRestException {
        JSONObject json = JsonUtils.getElementJson("name", name);
        JSONArray array = new JSONArray();
        // Every listed permission is upper-cased, so "repo_read" is sent as "REPO_READ".
        for (String permission : CsvUtilities.csvDataAsListWithSingleQuote(permissions)) {
            array.add(permission.toUpperCase());
        }
        json.put("permissions", array);
        // A PUT to the user path without a token id is what creates the token, and the response
        // carries the new token and its id.
        JSONObject token = request(DefaultRequestHelper.RequestType.PUT, userId, null, json).getResponseJson();
        // Both values are kept in the replacement map, so later actions in the same run can use
        // the accessToken and accessTokenId variables.
        client.getReplaceMap().put("accessToken", JsonUtils.getString(token, "token"));
        client.getReplaceMap().put("accessTokenId", JsonUtils.getString(token, "id"));
        return "Access token " + CliUtils.quoteString(name) + " added with id " + JsonUtils.getString(token, "id") + ".";
    }

    /**
     * Remove a personal access token by name.
     */
    public String removeAccessToken(String name, String userId, boolean throwIfMissing) throws ClientException, RemoteRestException {
        for (Object object : getTokens(userId)) {
            // The name comparison is exact and case-sensitive, and only the first matching token
            // is deleted before returning.
            if (name.equals(JsonUtils.getString((JSONObject) object, "name"))) {
                request(DefaultRequestHelper.RequestType.DELETE, userId, JsonUtils.getString((JSONObject) object, "id"), null);
                return "Access token " + CliUtils.quoteString(name) + " removed.";
            }
        }
        String message = "Access token " + CliUtils.quoteString(name) + " not found.";
        // When no token matches, the caller chooses between an exception and a plain message.
        if (throwIfMissing) {
            throw new RemoteResourceNotFoundException(message);
        }
        return message;
    }
}
