/*
 * Base REST client that resolves its connection settings (server, user, password, token) lazily
 * and caches each in a field once a non-null value is found. Each setting comes from this client's
 * own parameters, then from "target…" parameters when a source client marks it as a target, then
 * from the parent client when shareParentConfig is set. Request, authentication, link and cookie
 * helpers are reached through getters, and delegated, cloned or child clients are handed this
 * client's helpers and settings. Server info is fetched once and reused for license validation,
 * the datacenter check and formatted output. finalProcessing logs out if asked and writes cookies.
 */
package com.galdalin.remote.cli;

import com.galdalin.cli.cli.CliClient;
import com.galdalin.cli.cli.objects.DatabaseParameters;
import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.CookieManager;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.ClientSpecificException;
import com.galdalin.common.cli.Exceptions.LicenseValidationException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.marketplace.cli.MarketplaceClient;
import com.galdalin.remote.cli.helpers.ApplicationLinksHelper;
import com.galdalin.remote.cli.objects.RemoteApplicationLink;
import com.galdalin.remote.cli.objects.ServerInfo;
import com.galdalin.remote.cli.requesthelpers.GaldalinRequestHelper;
import com.galdalin.remote.cli.requesthelpers.ConnectAdapter;
import com.galdalin.remote.cli.requesthelpers.DefaultAuthenticationHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.upm.cli.UpmClient;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * DefaultRemoteClient: default client for clients that talk to remote server using REST.
 */
public class DefaultRemoteClient extends CliClient {
  /**
   * Created on first use by getGaldalinRequestHelper; cloneClient can make several clients share
   * one instance.
   */
  protected GaldalinRequestHelper galdalinRequestHelper;
  protected DefaultAuthenticationHelper authenticationHelper;
  protected ApplicationLinksHelper applicationLinksHelper;
  /**
   * Resolved connection values; null means "not resolved yet", so the getters look them up again
   * until a non-null value is stored.
   */
  protected String server;
  protected String user;
  protected String password;
  protected String token;
  protected String address;
  /**
   * Read only by finalProcessing, which logs out through the authentication helper when this is
   * true.
   */
  protected boolean logoutOnExit = false;
  /**
   * Local half of the connector rule; isConnectorRequired also needs the settings to require a
   * connector, unless dbTable forces it.
   */
  protected boolean connectorRequired = true;
  protected ServerInfo serverInfo;
  /**
   * Client used for license checks; only stored here, never created.
   */
  protected DefaultRemoteClient licenseClient;
  protected UpmClient upmClient;
  /**
   * A non-null source client is what makes this client a target (see isTarget), which switches
   * user, password, token and server to the target parameters.
   */
  protected DefaultRemoteClient sourceClient;
  /**
   * Filled by getServer when a target server name matches one of the source client's application
   * links.
   */
  protected RemoteApplicationLink applicationLink;
  /**
   * Created or borrowed on first use by getCookieManager; written to file in finalProcessing.
   */
  protected CookieManager cookieManager;

  /**
   * Lowest connector version validateLicense accepts for non-datacenter servers, compared as
   * dot-separated parts.
   */
  protected static String MINIMUM_CONNECTOR_VERSION = "11.0";

  public static final String DEFAULT_SERVICE = "/rest/api";

  public DefaultRemoteClient(Base base) {
    super(base);
  }

  /**
   * Builds a new helper on every call, unlike getGaldalinRequestHelper, which caches its helper.
   */
  public DefaultRequestHelper getRequestHelper() {
    return new DefaultRequestHelper(this);
  }

  public DefaultRequestHelper getRequestHelper(String service) {
    return new DefaultRequestHelper(this, service);
  }

  public String getDefaultServiceExtension() {
    return DEFAULT_SERVICE;
  }

  /**
   * Return the LicenseClient, the client used for license validation.
   *
   * @return The license client.
   */
  public DefaultRemoteClient getLicenseClient()  { return licenseClient; }

  /**
   * Set the client to use for license validation.
   *
   * @param client - the client to use.
   */
  public void setLicenseClient(DefaultRemoteClient client) {
    licenseClient = client;
  }

  /**
   * Get the helper used to connect to the remote server.
   *
   * @return the request helper.
   */
  public GaldalinRequestHelper getGaldalinRequestHelper() {
    // Created once and then reused, so every request through this client shares the helper's
    // state.
    if(galdalinRequestHelper == null) {
      galdalinRequestHelper = new GaldalinRequestHelper(this);
    }
    
    return galdalinRequestHelper;
  }

  /**
   * Return the DefaultAuthenticationHelper, a Remote Client specific class that knows how to login to the remote client and get cookies.
   *
   * @return the AuthenticationHelper
   * @throws ClientException - interface for throwing client exception with retCode.
   */
  public DefaultAuthenticationHelper getAuthenticationHelper() throws ClientException, RemoteRestException {    
    // No lazy creation: this stays null until a setter, delegation or parent settings supply it,
    // so callers such as finalProcessing and getCookieManager check for null.
    return authenticationHelper;
  }

  /**
   * Set the current AuthenticationHelper.
   *
   * @param authenticationHelper - the helper.
   */
  public void setAuthenticationHelper(DefaultAuthenticationHelper authenticationHelper) {
    this.authenticationHelper = authenticationHelper;
  }

  /**
   * Get helper for application links (not available for connect clients).
   *
   * @return the helper to get application links.
   *
   * @throws ClientException - interface for throwing client exception with retCode.
   * @throws RemoteRestException - exception thrown when error in getting HTML or REST response.
   */
  public ApplicationLinksHelper getApplicationLinksHelper() throws ClientException, RemoteRestException {
    // Connect clients are rejected before any helper is created.
    verifyNotConnect();

    if (applicationLinksHelper == null) {
      applicationLinksHelper = new ApplicationLinksHelper(this);
    }
    
    return applicationLinksHelper;
  }

  /**
   * Set the request helper.
   *
   * @param helper - the helper to use.
   */
  public void setGaldalinRequestHelper(GaldalinRequestHelper helper) {
    this.galdalinRequestHelper = helper;
  }

  /**
   * Key used for licensing this application is current package.
   *
   * @return the app key.
   */
  public String getAppKey() {
    // Uses the runtime class's package, so a subclass in another package gets its own key without
    // overriding this.
    return getClass().getPackage().getName();
  }

  /**
   * Default app key for licensing is the same as app key.
   *
   * @return The license app key.
   */
  public String getLicenseAppKey() {
    return getAppKey();
  }

  /**
   * Default server REST request to validate license.
   *
   * @return the REST request to use.
   */
  public String getLicenseRestRequest() {
    return "/validatelicense";
  }

  public boolean isLogoutOnExit() {
    return logoutOnExit;
  }

  public void setLogoutOnExit(boolean logoutOnExit) {
    this.logoutOnExit = logoutOnExit;
  }

  public boolean isConnectorRequired() {
    // A parsed dbTable flag forces a connector even when settings or the local flag say otherwise;
    // the JSAP result check keeps getFlag from running before parameters are parsed.
    return (getSettings().isConnectorRequired() && connectorRequired) ||
        (getParseHelper().getJsapResult() != null && getFlag("dbTable"));
  }

  public void setConnectorRequired(boolean connectorRequired) {
    this.connectorRequired = connectorRequired;
  }

  public void verifyNotConnect() throws ClientException, RemoteRestException {
    // isConnect is false in this class, so this only throws for subclasses that override it.
    if (this.isConnect()) {
      throw new ClientSpecificException("Action not available for connect clients.");
    }
  }

  /**
   * Clone this client. Unless this client is a target, the connector requirement and galdalinRequestHelper
   * are copied from the 'other' client.
   *
   * @param other - the client to copy values from.
   */
  @Override
  public void cloneClient(CliClient other)  {
    super.cloneClient(other);
    
    if (other instanceof DefaultRemoteClient) {
      setSourceClient(getSourceClient());
      // A target keeps its own connector rule and request helper; other clients take the other
      // client's, and the getter makes the other client create its helper if needed, so both end
      // up sharing one instance.
      if (!isTarget()) {
        setConnectorRequired(((DefaultRemoteClient) other).isConnectorRequired());
        setGaldalinRequestHelper(((DefaultRemoteClient) other).getGaldalinRequestHelper());
      }
    }
  }
  
  public UpmClient getUpmClient() {
    if(upmClient == null) {
      // Built once and cached; later changes to this client's user or password do not reach it.
      upmClient = new UpmClient(getBase());
      setInfoForDelegatedClient(upmClient);
      upmClient.setServer(getServer());
      upmClient.setUser(getUser());
      upmClient.setToken(getToken());
      // The no-exception variant prints a warning and passes "" when the password lookup fails, so
      // building the UPM client never throws.
      upmClient.setPassword(getPasswordOnlyNoException());
    }
    
    return upmClient;
  }

  /**
   * Copy the authentication helper, connector requirement and token of this client to a delegated client
   * (like the Upm client) so that no additional calls to the new client are needed.
   *
   * @param newClient - the new client to setup.
   */
  @Override
  public void setInfoForDelegatedClient(CliClient newClient) {
    super.setInfoForDelegatedClient(newClient);

    if (newClient instanceof DefaultRemoteClient) {
      // Copies stop at the first call that throws and the error is dropped, so the delegated
      // client may get only some of these values.
      try {
        ((DefaultRemoteClient) newClient).setAuthenticationHelper(getAuthenticationHelper());
        ((DefaultRemoteClient) newClient).setConnectorRequired(this.isConnectorRequired());
        ((DefaultRemoteClient) newClient).setToken(this.getToken());
      } catch (ClientException | RemoteRestException e) {
        // ignore
      }
    }
  }

  @Override
  public void updateWithParentSettings(CliClient parentClient) throws ClientException, RemoteRestException {
    super.updateWithParentSettings(parentClient);

    // Inherits the parent's helper and connector rule only when parent config is shared; otherwise
    // the inherited base settings are all that change.
    if(shareParentConfig && parentClient instanceof DefaultRemoteClient) {
      this.setAuthenticationHelper(((DefaultRemoteClient) parentClient).getAuthenticationHelper());
      this.setConnectorRequired(((DefaultRemoteClient)parentClient).isConnectorRequired());
    }
  }

  protected boolean okToTryGaldalinClient() {
    // Hook for subclasses; here it just follows the connector rule.
    return isConnectorRequired();
  }

  public boolean isCloudAddress() {
    // Based on the resolved server, so it may trigger server resolution and application link
    // lookup.
    return CliUtils.isCloudAddress(getServer());
  }

  public boolean isPersonalAccessToken() {
    // A token sent to a non-cloud server counts as a personal access token; on a cloud address the
    // token acts as an API token instead.
    return getToken() != null && !isCloudAddress();
  }

  public void validateActionForPersonalAccessToken() throws ClientException {
    if(isPersonalAccessToken()) {
      throw new ClientException("Action or capability not available when using " +
          "personal access token authentication. Use user and password parameters instead.");
    }
  }

  protected String validateLicense() throws RemoteRestException, ClientException, LicenseValidationException {
    // Uses the cached server info without extra info, so a later extra-info request may fetch
    // again.
    getServerInfoInternal(false);

    // Order matters: a failed license status is reported with the server's own message before any
    // connector check. The version check is skipped for datacenter servers and when no connector
    // version is reported.
    if (!serverInfo.getLicenseStatus()) {
      throw new LicenseValidationException(serverInfo.getLicenseMessage());
    } else if(!serverInfo.isDatacenter() && StringUtils.isNotBlank(serverInfo.getConnectorVersion())
        && !CliUtils.compareSeparatedGreaterThanOrEqual(serverInfo.getConnectorVersion(),
        MINIMUM_CONNECTOR_VERSION, ".")) {
      throw new LicenseValidationException("Client requires a connector that has a minimum version of " +
          MINIMUM_CONNECTOR_VERSION + ". Connector version is " + serverInfo.getConnectorVersion() + ". " +
          "Ask your server administrator to upgrade the CLI connector or use a compatible client version.");
    }
    
    // On success the server's license message is returned for display.
    return serverInfo.getLicenseMessage();
  }

  public String getServerInfoCompletionMessage() {
    // Plain output that is not written to a file (outputFormat 0 or 1) gets no completion message;
    // file output or higher formats get "Server info".
    return !this.getFlag("file") && this.getInteger("outputFormat") <= 1 ? "" : "Server info";
  }

  public String getCloudLicenseMessage() {
    return getDefaultCloudLicenseMessage();
  }

  public static String getDefaultCloudLicenseMessage() {
    return "Not available for this Cloud instance.";
  }

  public ServerInfo getServerInfoAlternate() throws ClientException, RemoteRestException {
    // Returns null here; subclasses that fetch server info another way override it and call
    // getServerInfoAlternateFinish afterwards.
    return null;
  }

  public void getServerInfoAlternateFinish() throws ClientException, RemoteRestException {
    // Records the cached server info only when the base keeps an action log.
    if (this.getBase().haveActionLog()) {
      this.getBase().getActionLog().addServerInfo(this, serverInfo, null);
    }
  }

  public ServerInfo getServerInfoInternal(boolean extraInfo) throws ClientException, RemoteRestException {
    // Fetches again only when nothing is cached, or extra info is requested and the cache lacks
    // it. Example: a call with false fetches basic info; a later call with true fetches again;
    // further calls with either value reuse that extended result.
    if (serverInfo == null || (extraInfo && !serverInfo.hasExtraInfo())) {
      serverInfo = getGaldalinRequestHelper().getServerInfoInternal(extraInfo);
    }

    return serverInfo;
  }

  public String getServerInfoWithFormat(boolean extraInfo) throws RemoteRestException, LicenseValidationException, ClientException {
    getServerInfoInternal(extraInfo);
    // Loads server info first, because the formatting step reads only the cached field.
    return standardFinishNew(getServerInfoCompletionMessage(), getServerInfoWithFormatString());
  }

  public StringBuilder getServerInfoWithFormatString() throws RemoteRestException, LicenseValidationException, ClientException {
    StringBuilder stringBuilder = new StringBuilder();

    // With no server info cached the result is an empty builder.
    if (serverInfo != null) {
      try {
        serverInfo.appendFormattedOutput(stringBuilder, getDateFormatHelper());
      } catch (ClientException e) {
        // Client errors still reach the caller; any other formatting error is swallowed, leaving
        // whatever was already appended, and is printed only in debug mode.
        throw e;
      } catch (Exception e) {
        if(getDebug()) {
          e.printStackTrace();
          getErr().println("Error getting some server information: " + e.toString());
        }
      }
    }

    return stringBuilder;
  }

  public ServerInfo getRemoteServerInfo() throws ClientException, RemoteRestException {
    return getRemoteServerInfo(false);
  }

  public ServerInfo getRemoteServerInfo(boolean extra) throws ClientException, RemoteRestException {
    // Returns an empty ServerInfo here; subclasses that query the remote server override this.
    return new ServerInfo();
  }

  public void setCookieManager(CookieManager cookieManager) {
    this.cookieManager = cookieManager;
  }

  public CookieManager getCookieManager() {
    if(cookieManager == null) {
      if(getDebug() && getParentClient() != null) {
        getOut().println("parentClient: " + getParentClient() + ", for client: " + this + ", share parent config: "
            + shareParentConfig);
      }

      // if there is a host client - always share the host client cookie manager.
      if(getHostClient() instanceof DefaultRemoteClient) {
        // A remote host client always wins: this client uses the same manager object, so cookies
        // set by either client are seen by both.
        cookieManager = ((DefaultRemoteClient)getHostClient()).getCookieManager();
      } else {
        // stop sharing the parent client config when no authentication helper or crowd cookie is available.
        if (shareParentConfig && parentClient instanceof DefaultRemoteClient &&
            !Base.getClientNameList(parentClient.getClientName()).contains(getClientName())) {
          try {
            if(getAuthenticationHelper() == null || getAuthenticationHelper().getCrowdCookie() == null) {
              shareParentConfig = false;
            }
          } catch (ClientException | RemoteRestException e) {
            shareParentConfig = false;
          }
        }

        if (!getFlag("cookies") && parentClient instanceof DefaultRemoteClient) {
          // if we can use parent client cookies - do so if 'shareParentConfig' is still true.
          if (shareParentConfig && parentClient instanceof DefaultRemoteClient) {
            // With no cookies parameter and sharing still on, the parent's manager object is
            // reused; otherwise a fileless manager with an empty cookie map is made.
            cookieManager = ((DefaultRemoteClient) parentClient).getCookieManager();
          } else {
            cookieManager = new CookieManager(this, null);
            cookieManager.setCookies(new HashMap<>());
          }
        } else {
          // use the cookie file given for this client, if any.
          cookieManager = new CookieManager(this, getFlag("cookies") ? getString("cookies") : null);

          // when sharing parent config, start from the parent client cookies.
          if(shareParentConfig && parentClient instanceof DefaultRemoteClient) {
            // When sharing, the new manager starts from the parent's cookies; the parent's manager
            // is created first if it does not exist yet.
            cookieManager.setCookies(((DefaultRemoteClient) parentClient).getCookieManager().getCookies());
          }
        }
      }
    }

    return cookieManager;
  }

  /**
   * Log out if requested, write debug information and save cookies.
   */
  @Override
  public void finalProcessing() {
    super.finalProcessing();
    
    // Logout happens only when requested and an authentication helper exists; logout errors are
    // dropped so that cookies are still written.
    if (logoutOnExit) {
      try {
        if (getAuthenticationHelper() != null) {
          getAuthenticationHelper().logout();
        }
      } catch (RemoteRestException | ClientException e) {
        // ignore
      }
    }
    
    if(getDebug()) {
      String cookieFile = getString("cookies");
      if(StringUtils.isNotBlank(cookieFile)) {
        getOut().println("write cookies for client: " + this + ", cookie file: " + cookieFile);
      }

      // log server info for a client without parent client that has server info
      if(parentClient == null && serverInfo != null) {
        try {
          getErr().println("\nServer information for debug log: \n" + getServerInfoWithFormatString());
        } catch (RemoteRestException | ClientException e) {
          // ignore
        }
      }
    }

    // getCookieManager may create the manager here, so this runs even if no request ever used
    // cookies.
    CookieManager cookieManager = getCookieManager();
    cookieManager.writeCookiesToFile();
  }

  public String getToken() {
    // Resolved once: the token parameter (only after parsing), then the parent's token when
    // sharing and the local value is blank. If both give null, the next call looks again.
    if(token == null) {
      if(getParseHelper().getJsapResult() != null) {
        token = getStringOrNull("token");
      }

      if (shareParentConfig && getParentClient() instanceof DefaultRemoteClient && StringUtils.isBlank(token)) {
        token = ((DefaultRemoteClient)getParentClient()).getToken();
      }
    }

    return token;
  }
  public void setToken(String token) {
    this.token = token;
  }

  public void setSourceClient(DefaultRemoteClient sourceClient) {
    this.sourceClient = sourceClient;
  }

  public DefaultRemoteClient getSourceClient() {
    return sourceClient;
  }

  public boolean isTarget() {
    // Set by setSourceClient; cloneClient keeps the client's own source client.
    return sourceClient != null;
  }

  public void verifyRequiredServer() throws ClientException {
    // The server parameter is required only when neither this client nor any sharing parent gives
    // a value.
    if(getParentInheritableServerTypeParameter("server").isEmpty()) {
      verifyRequired("server");
    }
  }

  public void verifyRequiredPassword() throws ClientException {
    // Stores the resolved password in the field as a side effect.
    password = getPassword();

    // A blank password is an error only if blank is not allowed and no other login route (standard
    // input, login or token flag) was given. When sharing, the parent does the check, so the error
    // names the parent's parameter.
    if(password.isEmpty() && !isBlankPasswordOk() && !getFlag("loginFromStandardInput") && !getFlag("login") && !getFlag("token")) {
      if(shareParentConfig && getParentClient() instanceof DefaultRemoteClient) {
        ((DefaultRemoteClient)getParentClient()).verifyRequiredPassword();
      } else {
        verifyRequired("password");
      }
    }
  }

  public void verifyRequiredTokenOrPassword() throws ClientException {
    // anonymous access needs no token or password.
    if(!"anonymous".equalsIgnoreCase(getUser())) {
      // For cloud addresses the token parameter is tried first, then the password parameter (used
      // as an API token), then for targets the targetToken parameter, then the parent's check and
      // token when sharing. The field is required only if it is still null at the end.
      if(isCloudAddress()) {
        String apiTokenString = getStringOrNull("token");

        if (apiTokenString == null) {
          apiTokenString = getStringOrNull("password");

          if (apiTokenString == null) {
            if (isTarget()) {
              apiTokenString = getStringOrNull("targetToken");
            }

            if (apiTokenString == null && shareParentConfig && getParentClient() instanceof DefaultRemoteClient) {
              ((DefaultRemoteClient)getParentClient()).verifyRequiredTokenOrPassword();
              token = ((DefaultRemoteClient)getParentClient()).getToken();
            }
          } else {
            token = apiTokenString;
          }
        } else {
          token = apiTokenString;
        }

        if(token == null) {
          this.verifyRequired("token");
        }
      } else {
        // Non-cloud servers use the normal password rules.
        verifyRequiredPassword();
      }
    }
  }

  // clients that support password-less access should override (return true) if a username and blank password is ok.
  protected boolean isBlankPasswordOk() throws ClientException {
    // Here a blank password is accepted only for the anonymous user.
    return isAnonymous();
  }

  public void verifyRequiredToken() throws ClientException {
    // Uses getToken, which also looks at the parent when sharing.
    String token = getToken();

    if(token == null) {
      verifyRequired("token");
    }
  }

  public String getParentInheritableServerTypeParameter(String id) {
    return CliUtils.stripTrailingSlash(getParentInheritableParameter(id));
  }

  public String getParentInheritableParameter(String id) {
    String retVal = getString(id);
    
    // Walks up the parent chain while each level returns "" and shares config; the first non-empty
    // value wins, otherwise "" is returned.
    if(shareParentConfig && ("".equals(retVal)) && getParentClient() instanceof DefaultRemoteClient) {
      retVal = ((DefaultRemoteClient)getParentClient()).getParentInheritableParameter(id);
    }
    
    return retVal;
  }

  public String getServer() {
    if (server == null) {
      if (isTarget()) {
        // A target first takes targetServer, which may be a URL or an application link name.
        server = getTargetServerParameter();
        
        try {
          List<RemoteApplicationLink> appLinks = null;
          // only get applications links here if this client is a target AND source client is also not null.
          if (getSourceClient() != null) {
            // Application links come from the source client, so a connect source client throws
            // here and the error is handled below.
            appLinks = getSourceClient().getApplicationLinksHelper().getApplicationLinkListInternal(null, 1, Integer.MAX_VALUE, null);
          }
          applicationLink = RemoteApplicationLink.findByNameOrUrl(server, appLinks);
          if (applicationLink != null && (server.equals("") || !server.startsWith("http"))) {
            server = applicationLink.getUrl();
            if (getVerbose()) {
              getOut().println("application link: " + applicationLink.getName() + ", id: "
                  + applicationLink.getId() + ", url: " + applicationLink.getUrl());
            }
          }
        } catch (ClientException | RemoteRestException e) {
          // Failures to look up links are not errors; the target server parameter is used as
          // given.
          if (getVerbose()) {
            getOut().println("Ignore exception getting application link: " + e.toString());
          }
        }
      } else {
        server = getParentInheritableServerTypeParameter("server");
      }

      // check to see if the 'server' parameter is '@xxxx' and it can resolve to a url - if so, use it.
      server = getServerWithPropertyHandling(server);

      if (StringUtils.isBlank(server) && this.isConnect()) {
        // Connect clients with no server fall back to the adapter's base URL.
        server = getConnectAdapter().getBaseUrl();
      }
    }

    return server;
  }

  protected String getServerWithPropertyHandling(String server) {
    // A value such as "@prod" is looked up as a config key. It is replaced only when the config
    // value is non-blank and matches http\S+ (starts with "http" and has no whitespace); otherwise
    // "@prod" is kept as-is.
    if(server.startsWith("@")) {
      String newServer = getBase().getConfig().get(server);

      if(StringUtils.isNotBlank(newServer) && newServer.matches("http\\S+")) {
        server = newServer;
      }
    }

    return server;
  }

  public void setServer(String server) {
    this.server = server;
  }

  public RemoteApplicationLink getApplicationLink() throws ClientException, RemoteRestException {
    return applicationLink;
  }

  protected void setApplicationLink(RemoteApplicationLink link) {
    this.applicationLink = link;
  }

  public void setUserInfo(ServerInfo serverInfo) {
    // Fills in only the user; the rest of the server info is unchanged.
    serverInfo.setUser(getUser());
  }

  public boolean noCommRetry() {
    // Anonymous clients never retry on communication errors, just as when the nocommretry option
    // is given.
    return hasOption("nocommretry") || isAnonymous();
  }

  public void setUser(String user) {
    this.user = user;
  }
  
  public String getUser() {
    // Resolution order: targetUser for targets, then the user parameter (or the parent's user if
    // it is empty and sharing), then the parent's user, and last a default. The default is
    // "automation" unless the address is cloud, the client name contains "cloud" or this is a
    // marketplace client, in which case it is "anonymous".
    if(user == null) {
      if(isTarget()) {
        user = getTargetUserParameter();
      } else if(getFlag("user")) {
        user = getString("user");
        
        if(shareParentConfig && ("".equals(user)) && getParentClient() instanceof DefaultRemoteClient) {
          user = ((DefaultRemoteClient)getParentClient()).getUser();
        }
      } else if(shareParentConfig && getParentClient() instanceof DefaultRemoteClient) {
        user = ((DefaultRemoteClient)getParentClient()).getUser();
      } else {
        user = !isCloudAddress() && !getClientName().contains("cloud") && !(this instanceof MarketplaceClient) ?
            "automation" : "anonymous";
      }
    }

    return user;
  }

  public boolean isAnonymous() {
    return "anonymous".equalsIgnoreCase(getUser());
  }

  public String getPasswordNoException() {
    // if cloud and token is available, use it as password.
    if(isCloudAddress()) {
      if(token == null) {
        if(isTarget()) {
          // for a target client, targetToken is tried before token.
          token = getTargetTokenParameter();
        }

        if(StringUtils.isBlank(token)) {
          token = getStringOrNull("token");
        }
      }

      if(token != null)
        return token;
    }

    // Non-cloud servers, or cloud ones with no token, fall back to the normal password.
    return getPasswordOnlyNoException();
  }

  public String getPasswordOnlyNoException() {
    try {
      return getPassword();
    } catch (ClientException cE) {
      // The error becomes a printed warning and "" is returned, so callers always get a non-null
      // string.
      getOut().println("Warning. " + cE.getMessage());
    }

    return "";
  }

  public String getPassword() throws ClientException {
    // Cached once non-null: targets try targetPassword, then the password parameter, then the
    // parent's password when the parameter is "" and sharing.
    if(password == null) {
      if (isTarget()) {
        // for a target client, targetPassword is tried before password.
        password = getTargetPasswordParameter();
      }

      if (StringUtils.isBlank(password)) {
        password = getString("password");

        if(shareParentConfig && "".equals(password) && getParentClient() instanceof DefaultRemoteClient) {
          password = ((DefaultRemoteClient)getParentClient()).getPassword();
        }
      }
    }

    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String readTokenStringFromStandardInput() {
    String login = "";

    try {
      StringBuilder sb = new StringBuilder();

      int in;

      // Reads single bytes up to end of input, newline, carriage return or space, so "abc def\n"
      // gives "abc". Each byte becomes one char, so multi-byte characters are not decoded.
      while((in = System.in.read()) != -1 && in != '\n' && in != '\r' && in != ' ') {
        sb.append((char)in);
      }

      // Set only after the loop ends, so a read error returns "" rather than a partial value.
      login = sb.toString();
    } catch(Exception e) {
      // ignore
    }

    return login;
  }

  @Override
  public DatabaseParameters getDatabaseParameters() throws ClientException {
    DatabaseParameters databaseParameters = super.getDatabaseParameters();

    // Database credentials left at their defaults take this client's remote user and password;
    // getPassword may throw here.
    if(databaseParameters.getDbUserIsDefault()) {
      databaseParameters.setDbUser(getUser());
    }

    if(databaseParameters.getDbPasswordIsDefault()) {
      databaseParameters.setDbPassword(getPassword());
    }

    return databaseParameters;
  }

  public String getAppParameter() {
    String retStr = getStringOrNull("app");

    // "@default" is shorthand for this client's app key; any other value, or null, is returned
    // unchanged.
    if(retStr != null && retStr.equals("@default")) {
      retStr = getAppKey();
    }

    return retStr;
  }

  public String getRequiredAppParameter() throws ClientException {
    String appKey = getAppParameter();

    if(StringUtils.isBlank(appKey)) {
      // A blank app value falls back to the required-parameter lookup for "app".
      appKey = getRequiredString("app");
    }

    return appKey;
  }

  protected String getTargetParameter(String typeNoTarget) {
    // Builds the parameter name from the suffix, e.g. "Server" reads "targetServer"; blank values
    // are taken from the parent chain when sharing.
    String ret = getString("target" + typeNoTarget);

    if(shareParentConfig && StringUtils.isBlank(ret) && getParentClient() instanceof DefaultRemoteClient) {
      ret = ((DefaultRemoteClient)getParentClient()).getTargetParameter(typeNoTarget);
    }

    return ret;
  }

  public String getTargetServerParameter() {
    return CliUtils.stripTrailingSlash(getTargetParameter("Server"));
  }

  public String getTargetUserParameter() {
    return getTargetParameter("User");
  }

  public String getTargetPasswordParameter() {
    return getTargetParameter("Password");
  }

  public String getTargetTokenParameter() {
    return getTargetParameter("Token");
  }

  public boolean headRequest(DefaultRequestHelper requestHelper, String restCall) throws ClientException {
    boolean result = true;

    // Changes the given helper's request type, so the helper stays in HEAD mode after this call.
    requestHelper.setRequestType(DefaultRequestHelper.RequestType.HEAD);

    try {
      requestHelper.makeUrlRequest(restCall);
    } catch (RemoteRestException e) {
      // Any REST failure counts as "not reachable" (false); client errors are still thrown to the
      // caller.
      result = false;
    }

    return result;
  }

  public boolean isCloud() throws ClientException, RemoteRestException {
    // Subclasses for cloud products override this.
    return false;
  }

  public boolean isServer() throws ClientException, RemoteRestException {
    // A server is anything that is neither datacenter nor cloud, so this may fetch extended server
    // info.
    return !isDatacenter() && !isCloud();
  }

  public boolean isDatacenter() throws ClientException, RemoteRestException {
    if (this instanceof UpmClient) {
      // A UPM client goes by its application client; with no application client it counts as
      // datacenter.
      DefaultRemoteClient client = ((UpmClient)this).getApplicationClient();
      return client == null || client.isDatacenter();
    } else {
      // Asks for extra info, which can start a new server info fetch if only basic info is cached.
      return getServerInfoInternal(true).isDatacenter();
    }
  }

  public boolean isConnect() {
    // Connect subclasses override this and getConnectAdapter; here both report "not connect".
    return false;
  }

  public ConnectAdapter getConnectAdapter() {
    return null;
  }
}
