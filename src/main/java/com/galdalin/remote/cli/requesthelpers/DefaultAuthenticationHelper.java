package com.galdalin.remote.cli.requesthelpers;

import com.galdalin.common.cli.CookieManager;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.jira.cli.Action;
import com.galdalin.remote.cli.DefaultRemoteClient;

import java.net.URLConnection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper methods for different authentication methods.
 */
public class DefaultAuthenticationHelper extends DefaultRequestHelper {

    protected DefaultRemoteClient client; // convenience
    /**
     * Stored as "name=token"; getSessionName and getSessionToken split at the first '='.
     */
    protected String sessionCookie; // actually name=token
    protected String crowdCookie;
    protected String customCookie;
    protected String oAuthToken; // actually Bearer token
    protected boolean doingLogin = false;
    protected boolean doingLogout = false;
    protected boolean webSudoDone = false;
    protected boolean webSudoFailed = false;
    private Boolean shouldUseBasicAuthentication;
    private boolean requestBasicAuthentication;
    /**
     * requestCounter starts at this threshold and only grows in setConnectionProperties.
     */
    protected final int RETRY_SUCCESS_THRESHOLD = 3;
    protected int requestCounter = 3;
    protected long sessionStartTime;

    public static final String SESSION_KEY_INDICATOR = "SESSION";
    public static final String CROWD_KEY_INDICATOR = "crowd.token";
    public static final String AWS_ELB_INDICATOR = "AWSELB";
    public static final String AWS_ALB_INDICATOR = "AWSALB";
    /**
     * 10 * 60 * 1000 = 600000 ms, so a session older than ten minutes is reset by checkSession.
     */
    public static final long SESSION_RESET_LIMIT =  10 * 60 * 1000;

    public DefaultAuthenticationHelper(DefaultRemoteClient client, String service) {
        super(client, service);
        this.client = client; // double safe
        // Computed before any OAuth token is applied; the three-argument constructor recomputes
        // it.
        requestBasicAuthentication = shouldUseBasicAuthentication();
    }

    /**
     * Helper for main REST client class for authentication.
     *
     * @param client
     *          the remote client
     * @param service
     *          the service
     * @param oAuthToken
     *          oauth token
     */
    public DefaultAuthenticationHelper(DefaultRemoteClient client, String service, String oAuthToken) {
        this(client, service);
        // An explicit basicAuthentication or sessionAuthentication option overrides a token; only
        // a non-blank token switches to OAuth and disables basic authentication.
        if (!(client.hasOption("basicAuthentication") || client.hasOption("sessionAuthentication")) && StringUtils.isNotBlank(oAuthToken)) {
            shouldUseBasicAuthentication = false;
            setOAuthToken(oAuthToken);
        }
        requestBasicAuthentication = shouldUseBasicAuthentication();
    }

    /**
     * run a particular method to see if authentication is basic or session.
     *
     * @return true - use basic authentication
     */
    protected boolean shouldUseBasicAuthentication() {
        // Cached on first use; basic authentication only when basicAuthentication is set without
        // sessionAuthentication.
        if (shouldUseBasicAuthentication == null) {
            shouldUseBasicAuthentication = client.hasOption("basicAuthentication") && !client.hasOption("sessionAuthentication");
        }
        return shouldUseBasicAuthentication;
    }

    /**
     * Main caller can set value, if needed.
     *
     * @param value
     *          - use basic authentication
     */
    public void setShouldUseBasicAuthentication(boolean value) {
        shouldUseBasicAuthentication = value;
    }

    /**
     * Main function to indicate subsequent request should use basic authentication.
     * This includes web sudo requests. If true, callers should do a ResetRequestForBasicAuthentication after.
     *
     * @return true if using basic authentication
     */
    public boolean requestBasicAuthentication() {
        return requestBasicAuthentication;
    }

    /**
     * Subclasses implement their own login and get session token
     *
     * @param user
     *          user name
     * @param password
     *          the password
     * @return the session token
     */
    public String login(String user, String password) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return "";
    }

    /**
     * Subclasses implement their own logout and get session token
     *
     * @return session token
     * @throws Exceptions.RemoteRestException
     *          for unexpected server errors
     */
    public String logout() throws Exceptions.RemoteRestException, Exceptions.ClientException {
        // Anonymous clients are rejected before any subclass logout work.
        if (client.isAnonymous()) throw new Exceptions.ClientException("Logout not allowed for anonymous access.");
        return "";
    }

    /**
     * If reusing session for multiple commands, cookie may be invalid. So reset if expired
     */
    protected void resetSession() {
        if (client.getDebug()) client.getOut().println("reset session");
        // Both setters also restamp sessionStartTime, so the ten-minute clock restarts after a
        // reset.
        setSessionCookie(null);
        setCrowdCookie(null);
        webSudoDone = false;
    }

    /**
     * May be times when want to clear session if too old.
     *
     */
    public void checkSession() throws Exceptions.RemoteRestException, Exceptions.ClientException {
        // A start time of 0 means no cookie was ever set, so no reset happens.
        if (sessionStartTime > 0 && System.currentTimeMillis() - sessionStartTime >= SESSION_RESET_LIMIT) {
            resetSession();
        }
    }

    /**
     * allows for last ditch attempt to fix the problem that caused the unexpected response that caused this call
     *
     * @return true if we should retry.
     */
    public boolean retry() throws Exceptions.ClientException, Exceptions.RemoteRestException { // two step authentication process, occasional retry needed
        return false;
    }

    public void resetRequestForBasicAuthentication() {
        requestBasicAuthentication = shouldUseBasicAuthentication();
    }

    /**
     * Logs in if necessary.
     * Subclasses may retrieve sessions cookies from passed details if available
     *
     * @throws Exceptions.RemoteRestException
     *          for unexpected server errors
     */
    public void handleCookies() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Runs only while no session cookie is held; a cookie set earlier skips login.
        if (StringUtils.isBlank(getSessionCookie())) {
            String cookiesList = null;
            if (client.getFlag("login")) {
                cookiesList = client.getString("login");
                // Cookies supplied by the caller count as having passed web sudo already.
                webSudoDone =  StringUtils.isNotBlank(cookiesList);
            }
            else if (client.getFlag("loginFromStandardInput")) {
                cookiesList = client.readTokenStringFromStandardInput();
                webSudoDone =  StringUtils.isNotBlank(cookiesList);
            }
            if (StringUtils.isNotBlank(cookiesList)) {
                // A cookie string such as "crowd.token_x=b;SESSIONID=a" is split on ';'; each part
                // is tested as a crowd cookie first, so a name matching both kinds is stored as
                // the crowd cookie.
                String[] cookies = StringUtils.split(cookiesList,';');
                for (String s : cookies) {
                    if (isCrowdCookie(s)) {
                        setCrowdCookie(s);
                    }
                    else if (isSessionCookie(s)) {
                        setSessionCookie(s);
                    }
                }
            }
            else if (!isOAuth()) {
                String action = client.getString("action");
                // Login and logout actions, or the cookies flag, must not end the session on exit.
                client.setLogoutOnExit(!(
                                action.equalsIgnoreCase(Action.LOGIN.toString()) ||
                                action.equalsIgnoreCase(Action.LOGOUT.toString()) ||
                                client.getFlag("cookies"))
                );
                if (client.isLogoutOnExit()) {
                    login(client.getUser(), client.getPassword());
                    // A crowd cookie from login keeps the session alive after exit.
                    if (StringUtils.isNotBlank(crowdCookie)) client.setLogoutOnExit(false);
                }
            }
        }
    }

    /**
     * Subclasses may add their own cookies
     *
     * @param connection
     *          the connection
     */
    public void setConnectionProperties(URLConnection connection) {
        if (!client.isAnonymous()) {
            // Basic credentials go out when requested, or when no session exists and a login is
            // not in progress.
            if (!isOAuth() && (requestBasicAuthentication || (!doingLogin && StringUtils.isBlank(getSessionCookie())))) { // we don't have a session, or always basic authentication. Earliest way to check.
                setBasicAuthentication(connection);
                // Reverts the request flag to the default preference, so a one-off basic request
                // does not persist.
                resetRequestForBasicAuthentication();
            }
            else if (isOAuth()) {
                connection.setRequestProperty("Authorization", "Bearer " + getOAuthToken());
            }
            else {
                if (doingLogin) {
                    // The request made during login carries no credentials and only clears the
                    // flag.
                    doingLogin = false; // could we get in a stuck loop?
                }
                else {
                    requestCounter++;
                    useSessionAuthentication(connection);
                }
            }
        }
    }

    public boolean isUsingSessionAuthentication() {
        return !requestBasicAuthentication;
    }

    /**
     * Subclasses may need to reset/override session cookie if other cookies required (and added in setConnectionProperties)
     *
     * @param connection
     *          the connection
     */
    public void useSessionAuthentication(URLConnection connection) {
        String cookie = getAllSessionCookies();
        if (StringUtils.isNotBlank(cookie)) connection.setRequestProperty("cookie", cookie);
    }

    protected String getAllSessionCookies() {
        // Gives "" whenever no session cookie is held, even if crowd or custom cookies exist;
        // otherwise joins with ';', for example "SESSIONID=a;crowd.token_x=b;K=c".
        return (getSessionCookie() == null) ? "" : getSessionCookie() +
                        (StringUtils.isBlank(getCrowdCookie()) ? "" : (";" + getCrowdCookie())) +
                        (StringUtils.isBlank(getCustomCookie()) ? "" : (";" + getCustomCookie()));
    }

    /**
     * Pick out relevant cookies, if any. Subclasses should override
     *
     * @param cookieManager
     *          cookie manager
     */
    protected void setInformationFromCookies(CookieManager cookieManager) {
        boolean gotSession = false;
        boolean gotCrowd = false;
        boolean gotCustom = false;
        // Keeps only the first cookie of each kind, in the map's iteration order; a crowd or
        // custom cookie turns off logout on exit.
        for (Map.Entry<String, String> e : cookieManager.getCookies().entrySet()) {
            if (!gotSession && isSessionCookie(e.getKey())) {
                gotSession = true;
                setSessionCookie(e.getKey(), e.getValue());
            }
            else if (!gotCrowd && isCrowdCookie(e.getKey())) {
                gotCrowd = true;
                setCrowdCookie(e.getKey(), e.getValue());
                client.setLogoutOnExit(false);
            }
            else if (!gotCustom && (isCustomCookie(e.getKey()))) {
                gotCustom = true;
                setCustomCookie(e.getKey(), e.getValue());
                client.setLogoutOnExit(false);
            }
        }
    }

    /**
     * Subclasses implement their own web sudo, if any
     *
     * @param user username
     * @param password password
     * @param throwException if true throw exception on failure
     * @return true if success
     */
    public boolean webSudoLogin(String user, String password, boolean throwException) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Returns true unless a failure was recorded, since the base class performs no web sudo.
        return !webSudoFailed; // assume OK if not attempted
    }

    public boolean webSudoLogin(boolean throwException) throws Exceptions.ClientException, Exceptions.RemoteRestException  {
        return webSudoLogin(client.getUser(), client.getPassword(), throwException);
    }

    public String getSessionName() {
        // With "SESSIONID=abc" this gives "SESSIONID" and getSessionToken gives "abc"; without
        // '=', the name is the whole string and the token is "".
        return StringUtils.substringBefore(sessionCookie, "=");
    }

    public String getSessionToken() {
        return StringUtils.substringAfter(sessionCookie, "=");
    }

    public String getSessionCookie() {
        return sessionCookie;
    }

    public void setSessionCookie(String sessionCookie) {
        sessionStartTime = System.currentTimeMillis();
        this.sessionCookie = sessionCookie;
    }

    protected  void setSessionCookie(String key, String value) {
        setSessionCookie(key + "=" + value);
    }

    public String getCrowdCookie() {
        return crowdCookie;
    }

    public void setCrowdCookie(String crowdCookie) {
        sessionStartTime = System.currentTimeMillis();
        this.crowdCookie = crowdCookie;
    }

    protected void setCrowdCookie(String key, String value) {
        setCrowdCookie(key + "=" + value);
    }

    protected String getCustomCookie() {
        return customCookie;
    }

    public void setCustomCookie(String cookie) {
        customCookie = cookie;
    }

    protected void setCustomCookie(String key, String value) {
        setCustomCookie(key + "=" + value);
    }

    public boolean getWebSudoFailed() {
        return this.webSudoFailed;
    }

    public boolean isWebSudoDone() {
        return webSudoDone;
    }

    public String getWebSudoRequest() {
        return "";
    }

    public static boolean isSessionCookie(String s) {
        // Case-insensitive match on "SESSION" anywhere in the string; the crowd check below is
        // case-sensitive.
        return s.toUpperCase().contains(SESSION_KEY_INDICATOR);
    }

    public static boolean isCrowdCookie(String s) {
        return s.contains(CROWD_KEY_INDICATOR);
    }

    /**
     * Optional - to be set in config file and checked for cookies. Use customCookieKey
     *
     * @param s
     *          cookie key value
     * @return true if custom cookie
     */
    public boolean isCustomCookie(String s) {
        // Exact match against the configured customCookieKey or one of two fixed cookie names.
        return s.equals(client.getOptionValue("customCookieKey")) || s.equals(AWS_ELB_INDICATOR) || s.equals(AWS_ALB_INDICATOR);
    }

    public boolean isOAuth() {
        // Any non-null token, even blank, switches requests to the Bearer header.
        return oAuthToken != null;
    }

    public String getOAuthToken() {
        return oAuthToken;
    }

    public void setOAuthToken(String oAuthToken) {
        if (client.getVerbose() && StringUtils.isNotBlank(oAuthToken)) client.getOut().println("Set oauth token");
        this.oAuthToken = oAuthToken;
    }

}
