package com.galdalin.confluence.cli.requesthelpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.remote.cli.DefaultRemoteClient;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.remote.cli.requesthelpers.SharedAuthenticationHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Confluence implementation for doing required authentication for making requests.
 */
public class AuthenticationHelper extends SharedAuthenticationHelper {
    public AuthenticationHelper(DefaultRemoteClient client) {
        super(client);
    }

    @Override
    public void webSudoLoginRequest(String password) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("password", password);
        parameters.put("authenticate", "Confirm");
        parameters.put("destination", "/admin");

        // This helper's state is shared between requests, so the request type, content type,
        // parameters and post data are all reset before the login call. The password goes in the
        // form body, not in the address.
        setRequestType(DefaultRequestHelper.RequestType.POST);
        setContentType(DefaultRequestHelper.RequestContentType.FORM_URL_ENCODED);
        setParameters((String) null);
        setPostDataWithMap(parameters);
        makeRequest(getWebSudoRequest());
        // A rejected password either redirects to a permission violation page or returns the web
        // sudo form again, so either sign marks the attempt as failed and no cookies are kept.
        if (getResponseUrl().toString().contains("permissionViolation")
                || getResponseData().contains("class=\"websudo\"")) {
            webSudoFailed = true;
        } else {
            // Keep the cookies from the successful web sudo login.
            setInformationFromCookies(client.getCookieManager());
        }
    }

    @Override
    public String getWebSudoRequest() {
        return "/doauthenticate.action";
    }
}
