package com.galdalin.remote.cli.requesthelpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteDisallowedException;
import com.galdalin.common.cli.Exceptions.RemoteNotAuthorizedException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.DefaultRemoteClient;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Session authentication shared by the server products: a session made with user and password through the
 * authentication resource (/rest/auth/1/session) and ended there, web sudo before administration requests, and a new
 * session when a held one stops working. Requests go to paths relative to the server.
 */
public class SharedAuthenticationHelper extends DefaultAuthenticationHelper {

    public static final String SESSION_REQUEST = "/rest/auth/1/session";

    /**
     * Initialiser.
     *
     * @param client The client.
     */
    public SharedAuthenticationHelper(DefaultRemoteClient client) {

        super(client, "");

    }

    /**
     * Make a session, failing on an error; run by handleCookies before the first request.
     *
     * @param user The user.
     * @param password The password.
     * @return The session cookies.
     * @throws ClientException On a client error.
     * @throws RemoteRestException When the server refuses.
     */
    @Override
    public String login(String user, String password) throws ClientException, RemoteRestException {

        return login(user, password, true);

    }

    /**
     * Make a session and keep its cookie (and any crowd or custom cookie the server set).
     *
     * @param user The user.
     * @param password The password.
     * @param throwException Fail on a refusal; otherwise a refusal gives "".
     * @return The session cookies as name=value;..., for reuse with the login parameter.
     * @throws ClientException On a client error.
     * @throws RemoteRestException When the server refuses and throwException is set.
     */
    public String login(String user, String password, boolean throwException) throws ClientException, RemoteRestException {

        JSONObject json = JsonUtils.getElementJson("username", user);
        json.put("password", password);
        setRequestType(RequestType.POST);
        setContentType(RequestContentType.JSON);
        setParameters((String) null);
        setPostData(json);
        doingLogin = true;
        try {
            makeRequest(SESSION_REQUEST);
        } catch (RemoteRestException e) {
            if (throwException) {
                throw e;
            }
            return "";
        } finally {
            doingLogin = false;
        }
        setInformationFromCookies(client.getCookieManager());
        JSONObject session = JsonUtils.getJson(getResponseJson(), "session");
        if (session != null) {
            setSessionCookie(JsonUtils.getString(session, "name"), JsonUtils.getString(session, "value"));
        }
        return getAllSessionCookies();

    }

    /**
     * End the session held, if any.
     *
     * @return A message when a session was ended, else "".
     * @throws ClientException For anonymous access.
     * @throws RemoteRestException When the server fails.
     */
    @Override
    public String logout() throws ClientException, RemoteRestException {

        super.logout();
        if (StringUtils.isBlank(getSessionCookie())) {
            return "";
        }
        setRequestType(RequestType.DELETE);
        setParameters((String) null);
        setPostData((String) null);
        makeRequest(SESSION_REQUEST);
        resetSession();
        return "Session ended.";

    }

    /**
     * Web sudo once per session, unless it failed before or the access is by token or to a cloud site.
     *
     * @param user The user.
     * @param password The password.
     * @param throwException Fail when web sudo was refused.
     * @return True unless web sudo was refused.
     * @throws ClientException When refused and throwException is set, or on a client error.
     * @throws RemoteRestException When the server fails.
     */
    @Override
    public boolean webSudoLogin(String user, String password, boolean throwException) throws ClientException, RemoteRestException {

        if (!webSudoDone && !webSudoFailed && !isOAuth() && !client.isCloudAddress()) {
            webSudoLoginRequest(password);
            webSudoDone = !webSudoFailed;
        }
        if (webSudoFailed && throwException) {
            throw new ClientException(ADMIN_AUTHORITY_REQUIRED_MESSAGE);
        }
        return !webSudoFailed;

    }

    /**
     * The product's web sudo request; products without web sudo need none. A refusal sets webSudoFailed.
     *
     * @param password The password.
     * @throws ClientException On a client error.
     * @throws RemoteRestException When the server fails.
     */
    public void webSudoLoginRequest(String password) throws ClientException, RemoteRestException {

    }

    /**
     * After a refused request on a session that had worked, make a new session so the request can be tried again.
     *
     * @return True when a new session was made.
     * @throws ClientException On a client error.
     * @throws RemoteRestException When the server refuses the new session.
     */
    @Override
    public boolean retry() throws ClientException, RemoteRestException {

        if (isOAuth() || requestCounter < RETRY_SUCCESS_THRESHOLD) {
            return false;
        }
        resetSession();
        login(client.getUser(), client.getPassword());
        requestCounter = 0;
        return true;

    }

    /**
     * Throw the refusal again with a hint for cloud sites.
     *
     * @param e The refusal.
     * @throws RemoteRestException Always: the refusal, of the same type, with the hint.
     */
    public void throwImprovedCloudNotAuthorizedException(RemoteRestException e) throws RemoteRestException {

        String message = e.getMessage() + " For a cloud site, use the account email as user and an API token as token.";
        throw e instanceof RemoteDisallowedException ? new RemoteDisallowedException(message)
                : e instanceof RemoteNotAuthorizedException ? new RemoteNotAuthorizedException(message) : new RemoteRestException(message);

    }
}
