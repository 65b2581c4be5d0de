/*
 * Sends REST requests under the "/rest/applinks" service path. It turns failed-response JSON into
 * error entries, and it runs a web sudo login before each URL request when the client has an
 * authentication helper.
 */
package com.galdalin.remote.cli.requesthelpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.DefaultRemoteClient;

import java.util.List;

import org.json.simple.JSONObject;

/**
 * REST client methods for Application Links.
 */
public class ApplicationLinksRequestHelper extends DefaultRequestHelper {

    public ApplicationLinksRequestHelper(DefaultRemoteClient client) {
        super(client);
    }

    public String getService() {
        return "/rest/applinks";
    }

    /**
     * Adds every string in "errorMessages", then the "errors" value and "message". Any parse or
     * cast failure is swallowed, and the stack trace is printed only in debug mode. Entries added
     * before the failure are kept.
     */
    protected void setErrorMessages(String errorData) {
        try {
            JSONObject jo = client.getJsonWithVerboseLogging(errorData);
            List<String> l = (List<String>) jo.get("errorMessages");
            if (l != null) {
                for (String s : l) {
                    addError(s);
                }
            }
            addError(JsonUtils.getString(jo, "errors"));
            addError(jo, "message");
        }
        catch (Exception ignore) {
            if (client.getDebug()) ignore.printStackTrace();
        }
    }

    public void makeUrlRequest(String url) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Web sudo runs before the request is handed to the parent, using the client's user and
        // password. Passing true asks the helper to throw on failure.
        if (client.getAuthenticationHelper() != null) {
            client.getAuthenticationHelper().webSudoLogin(true);
        }
        super.makeUrlRequest(url);
    }

}
