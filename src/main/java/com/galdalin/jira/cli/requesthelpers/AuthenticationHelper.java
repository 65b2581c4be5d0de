package com.galdalin.jira.cli.requesthelpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.remote.cli.requesthelpers.SharedAuthenticationHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Jira authentication: the shared session handling, with Jira's web sudo form.
 */
public class AuthenticationHelper extends SharedAuthenticationHelper {

    public AuthenticationHelper(JiraClient client) {

        super(client);

    }

    /**
     * Post the password to the web sudo form. The form shown again, or a permission violation page, means the
     * password was refused; otherwise the cookies of the elevated session are kept.
     *
     * @param password The password.
     * @throws ClientException On a client error.
     * @throws RemoteRestException When the server fails.
     */
    @Override
    public void webSudoLoginRequest(String password) throws ClientException, RemoteRestException {

        Map<String, String> parameters = new HashMap<>();
        parameters.put("webSudoPassword", password);
        parameters.put("webSudoIsPost", "false");
        parameters.put("authenticate", "Confirm");
        setRequestType(RequestType.POST);
        setContentType(RequestContentType.FORM_URL_ENCODED);
        setParameters((String) null);
        setPostDataWithMap(parameters);
        makeRequest(getWebSudoRequest());
        String data = getResponseData() == null ? "" : getResponseData();
        if ((getResponseUrl() != null && getResponseUrl().toString().contains("permissionViolation"))
                || data.contains("id=\"login-form-authenticatePassword\"") || data.contains("webSudoPassword")) {
            webSudoFailed = true;
        } else {
            setInformationFromCookies(client.getCookieManager());
        }

    }

    /**
     * Jira's web sudo page.
     *
     * @return The path of the page.
     */
    @Override
    public String getWebSudoRequest() {

        return "/secure/admin/WebSudoAuthenticate.jspa";

    }
}
