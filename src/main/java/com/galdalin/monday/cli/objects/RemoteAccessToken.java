/*
 * Wraps an OAuth-style token response and exposes its access_token, scope and token_type values as
 * string replacement variables.
 */
package com.galdalin.monday.cli.objects;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.monday.cli.MondayUtils;
import com.galdalin.monday.cli.entities.MondayEntity;

import java.util.Map;

import org.json.simple.JSONObject;

public class RemoteAccessToken extends MondayEntity<RemoteNone> {

    public static final String ACCESS_TOKEN_VARIABLE = "accessToken";
    public static final String SCOPE_VARIABLE = "scope";
    public static final String TOKEN_TYPE_VARIABLE = "tokenType";

    public RemoteAccessToken(final JSONObject json) {
        super(json);
    }

    /**
     * A null result means the response had no token data and is reported as a ClientException with
     * the standard unexpected-response message.
     */
    public static RemoteAccessToken getInstanceFromResult(JSONObject json) throws Exceptions.ClientException {
        if (json != null) {
            return new RemoteAccessToken(json);
        } else {
            throw new Exceptions.ClientException(MondayUtils.getUnexpectedResponseDataMessage());
        }
    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {
        if (getParent() != null) {
            // Parent variables are written first, so this token's keys overwrite any parent values
            // under the same names.
            getParent().setReplacementVariables(replaceMap);
        }
        replaceMap.put(ACCESS_TOKEN_VARIABLE, getAccessToken());
        replaceMap.put(SCOPE_VARIABLE, getScope());
        replaceMap.put(TOKEN_TYPE_VARIABLE, getTokenType());
    }

    public String getAccessToken() {
        return JsonUtils.getString(json, "access_token");
    }

    public String getScope() {
        return JsonUtils.getString(json, "scope");
    }

    public String getTokenType() {
        return JsonUtils.getString(json, "token_type");
    }

}
