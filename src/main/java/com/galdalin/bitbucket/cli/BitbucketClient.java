/*
 * Implements a command-line client for a Bitbucket server that turns a named action and its
 * options into calls on per-area helper objects, returning their text or an ExitResult. Control
 * enters through handleActionRequest, which tries the base class first, then handleRequest, whose
 * large switch checks the server and password, may validate the license, reads options and sends
 * each action to the helper for users, projects, repositories, branches, restrictions, webhooks,
 * hooks, keys, tokens or audit logs. A few project and repository list actions are handled only
 * afterwards, in handleActionRequest's own switch. Helpers are built lazily, kept in fields and
 * given this client, so they read options and make requests through it. Server information is
 * fetched once into serverInfo, or taken from a parent client when configuration is shared, and
 * version checks such as validateRelease rely on it.
 */
package com.galdalin.bitbucket.cli;

import com.galdalin.bitbucket.cli.helpers.AccessTokenHelper;
import com.galdalin.bitbucket.cli.helpers.AuditLogHelper;
import com.galdalin.bitbucket.cli.helpers.BranchHelper;
import com.galdalin.bitbucket.cli.helpers.BranchRestrictionHelper;
import com.galdalin.bitbucket.cli.helpers.BuildStatusHelper;
import com.galdalin.bitbucket.cli.helpers.CommitHelper;
import com.galdalin.bitbucket.cli.helpers.HookHelper;
import com.galdalin.bitbucket.cli.helpers.PermissionHelper;
import com.galdalin.bitbucket.cli.helpers.PostWebhookHelper;
import com.galdalin.bitbucket.cli.helpers.ProjectHelper;
import com.galdalin.bitbucket.cli.helpers.ProjectPermissionHelper;
import com.galdalin.bitbucket.cli.helpers.PullRequestHelper;
import com.galdalin.bitbucket.cli.helpers.RepositoryHelper;
import com.galdalin.bitbucket.cli.helpers.RepositoryPermissionHelper;
import com.galdalin.bitbucket.cli.helpers.ReviewConditionHelper;
import com.galdalin.bitbucket.cli.helpers.SourceHelper;
import com.galdalin.bitbucket.cli.helpers.SshKeyHelper;
import com.galdalin.bitbucket.cli.helpers.UserHelper;
import com.galdalin.bitbucket.cli.helpers.WebhookHelper;
import com.galdalin.bitbucket.cli.objects.RemoteBitbucketPostWebhook;
import com.galdalin.bitbucket.cli.objects.RemoteBitbucketWebhook;
import com.galdalin.bitbucket.cli.objects.RemoteBranchRestriction;
import com.galdalin.bitbucket.cli.objects.RemoteMatcher;
import com.galdalin.bitbucket.cli.objects.RemoteProject;
import com.galdalin.bitbucket.cli.objects.RemoteRepository;
import com.galdalin.bitbucket.cli.objects.RemoteUser;
import com.galdalin.bitbucket.cli.requesthelpers.AuthenticationHelper;
import com.galdalin.bitbucket.cli.requesthelpers.PostWebhookRequestHelper;
import com.galdalin.bitbucket.cli.requesthelpers.RequestHelper;
import com.galdalin.bitbucket.cli.requesthelpers.ReviewConditionRequestHelper;
import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.ExitCode;
import com.galdalin.common.cli.ExitResult;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.DefaultRemoteClient;
import com.galdalin.remote.cli.objects.ServerInfo;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Extends the base remote client, replacing its request-helper factory, authentication helper,
 * server-info lookup and action handling with Bitbucket-specific versions; the protected fields
 * hold the helpers that the getters below create on demand.
 */
public class BitbucketClient extends DefaultRemoteClient {
  /**
   * Each helper field starts null and is set the first time its getter runs, then reused for every
   * later call on this client; nothing in this class resets any of them, so a helper lives as long
   * as the client.
   */
  protected AuthenticationHelper authenticationHelper;
  protected UserHelper userHelper;
  protected ProjectHelper projectHelper;
  protected RepositoryHelper repositoryHelper;
  protected CommitHelper commitHelper;
  protected PullRequestHelper pullRequestHelper;
  protected PermissionHelper permissionHelper;
  protected ProjectPermissionHelper projectPermissionHelper;
  protected RepositoryPermissionHelper repositoryPermissionHelper;
  protected BranchRestrictionHelper branchRestrictionHelper;
  protected BranchHelper branchHelper;
  protected HookHelper hookHelper;
  protected SshKeyHelper sshKeyHelper;
  protected AccessTokenHelper accessTokenHelper;
  protected BuildStatusHelper buildStatusHelper;
  protected WebhookHelper webhookHelper;
  protected PostWebhookHelper postWebhookHelper;
  protected ReviewConditionHelper reviewConditionHelper;
  protected SourceHelper sourceHelper;
  protected AuditLogHelper auditLogHelper;

  @Override
  public RequestHelper getRequestHelper() {
    // Builds a new RequestHelper on every call instead of keeping one, so each request gets its
    // own helper and the response data read from it is not mixed with a later request made through
    // another call.
    return new RequestHelper(this);
  }

  public PostWebhookRequestHelper getPostWebhookRequestHelper() {
    // Also built fresh on every call, like getRequestHelper, and bound to this client so it reads
    // the same options and server settings.
    return new PostWebhookRequestHelper(this);
  }

  public ReviewConditionRequestHelper getReviewConditionRequestHelper() {
    // Fresh per call as well; nothing here stores the returned helper.
    return new ReviewConditionRequestHelper(this);
  }

  /**
   * Constructor.
   *
   * @param base - Base object
   */
  public BitbucketClient(Base base) {
    // All configuration comes from the Base object through the parent constructor; no helper and
    // no server information is created here, since every helper getter fills its field only when
    // first asked.
    super(base);
  }

  @Override
  public AuthenticationHelper getAuthenticationHelper() throws Exceptions.ClientException,
      Exceptions.RemoteRestException {
    // The first call decides where the helper comes from: with shareParentConfig set and a parent
    // that is also a BitbucketClient, the parent's helper is reused so both clients share one
    // authentication state; otherwise a new helper is built around this client. Later calls skip
    // all of this and return the stored helper.
    if (this.authenticationHelper == null) {
      if (this.shareParentConfig && this.parentClient instanceof BitbucketClient) {
        this.authenticationHelper =
            ((BitbucketClient)this.parentClient).getAuthenticationHelper();
      } else {
        this.authenticationHelper = new AuthenticationHelper(this);
      }
      // Cookie handling runs once per client, at the moment the field is filled, and only when the
      // session is not anonymous; it runs here even when the helper was taken from the parent,
      // whose own getter may already have run it.
      if (!this.isAnonymous()) {
        this.authenticationHelper.handleCookies();
      }
    }
    return this.authenticationHelper;
  }

  /**
   * Same lazy pattern as every getter below: the helper is created with this client on the first
   * call and the stored instance is returned afterwards, so any state a helper keeps carries over
   * between actions on the same client.
   */
  public UserHelper getUserHelper() {
    if (this.userHelper == null) {
      this.userHelper = new UserHelper(this);
    }
    return this.userHelper;
  }

  public ProjectHelper getProjectHelper() {
    if (this.projectHelper == null) {
      this.projectHelper = new ProjectHelper(this);
    }
    return this.projectHelper;
  }

  public RepositoryHelper getRepositoryHelper() {
    if (this.repositoryHelper == null) {
      this.repositoryHelper = new RepositoryHelper(this);
    }
    return this.repositoryHelper;
  }

  public CommitHelper getCommitHelper() {
    if (this.commitHelper == null) {
      this.commitHelper = new CommitHelper(this);
    }
    return this.commitHelper;
  }

  public PullRequestHelper getPullRequestHelper() {
    if (this.pullRequestHelper == null) {
      this.pullRequestHelper = new PullRequestHelper(this);
    }
    return this.pullRequestHelper;
  }

  public BranchHelper getBranchHelper() {
    if (this.branchHelper == null) {
      this.branchHelper = new BranchHelper(this);
    }
    return this.branchHelper;
  }

  public PermissionHelper getPermissionHelper() {
    if (this.permissionHelper == null) {
      this.permissionHelper = new PermissionHelper(this);
    }
    return this.permissionHelper;
  }

  public ProjectPermissionHelper getProjectPermissionHelper() {
    if (this.projectPermissionHelper == null) {
      this.projectPermissionHelper = new ProjectPermissionHelper(this);
    }
    return this.projectPermissionHelper;
  }

  public RepositoryPermissionHelper getRepositoryPermissionHelper() {
    if (this.repositoryPermissionHelper == null) {
      this.repositoryPermissionHelper = new RepositoryPermissionHelper(this);
    }
    return this.repositoryPermissionHelper;
  }

  public BranchRestrictionHelper getBranchRestrictionHelper() {
    if (this.branchRestrictionHelper == null) {
      this.branchRestrictionHelper = new BranchRestrictionHelper(this);
    }
    return this.branchRestrictionHelper;
  }

  public HookHelper getHookHelper() {
    if (this.hookHelper == null) {
      this.hookHelper = new HookHelper(this);
    }
    return this.hookHelper;
  }

  public SshKeyHelper getSshKeyHelper() {
    if (this.sshKeyHelper == null) {
      this.sshKeyHelper = new SshKeyHelper(this);
    }
    return this.sshKeyHelper;
  }

  public AccessTokenHelper getAccessTokenHelper() {
    if (this.accessTokenHelper == null) {
      this.accessTokenHelper = new AccessTokenHelper(this);
    }
    return this.accessTokenHelper;
  }

  public BuildStatusHelper getBuildStatusHelper() {
    if (this.buildStatusHelper == null) {
      this.buildStatusHelper = new BuildStatusHelper(this);
    }
    return this.buildStatusHelper;
  }

  /**
   * Chooses on each call from the postWebhooks option, so one client can hand back either helper
   * type; each of the two getters still keeps its own single instance.
   */
  public com.galdalin.remote.cli.helpers.WebhookHelper getOptionsBasedWebhookHelper() {
    return this.hasOption("postWebhooks") ? this.getPostWebhookHelper()
        : this.getWebhookHelper();
  }

  public WebhookHelper getWebhookHelper() {
    if (this.webhookHelper == null) {
      this.webhookHelper = new WebhookHelper(this);
    }
    return this.webhookHelper;
  }

  public PostWebhookHelper getPostWebhookHelper() {
    if (this.postWebhookHelper == null) {
      this.postWebhookHelper = new PostWebhookHelper(this);
    }
    return this.postWebhookHelper;
  }

  public ReviewConditionHelper getReviewConditionHelper() {
    if (this.reviewConditionHelper == null) {
      this.reviewConditionHelper = new ReviewConditionHelper(this);
    }
    return this.reviewConditionHelper;
  }

  public SourceHelper getSourceHelper() {
    if (this.sourceHelper == null) {
      this.sourceHelper = new SourceHelper(this);
    }
    return this.sourceHelper;
  }

  public AuditLogHelper getAuditLogHelper() {
    if (this.auditLogHelper == null) {
      this.auditLogHelper = new AuditLogHelper(this);
    }
    return this.auditLogHelper;
  }

  /**
   * Loads server information, then formats it. With verbose true the license block gains the
   * current licensed user count and the current user's key and display name are added before
   * formatted output is built; otherwise a one-line summary is built, for example product P,
   * version V, build B gives "P version: V, build: B, date: " followed by the formatted build
   * date, and standardFinishNew adds the completion message.
   */
  public String getServerInfo(boolean verbose) throws Exceptions.ClientException,
      Exceptions.RemoteRestException {
    // The verbose flag is also passed on as the argument of getRemoteServerInfo, where it only has
    // an effect while serverInfo is still null, on the first lookup.
    this.getRemoteServerInfo(verbose);
    String output;
    if (verbose) {
      // The count is added only when a license block exists; a null count from a failed license
      // lookup is still put into the block as null.
      if (this.serverInfo.getLicenseInfo() != null) {
        this.serverInfo.getLicenseInfo()
            .put("currentLicensedUsers", this.getCurrentLicensedUserCount());
      }
      this.setUserInfo(this.serverInfo);
      output = this.getServerInfoWithFormat(false);
    } else {
      StringBuilder builder = new StringBuilder();
      builder.append(this.serverInfo.getProduct()).append(" version: ")
          .append(this.serverInfo.getVersion());
      builder.append(", build: ").append(this.serverInfo.getBuild());
      builder.append(", date: ").append(this.getDateFormatHelper()
          .getJsonDateAsString(this.serverInfo.getBuildDate(), true));
      output = this.standardFinishNew(this.getServerInfoCompletionMessage(), builder);
    }
    // Both branches publish version and hosting into the replacement map, so output produced after
    // this call can substitute them.
    this.getReplaceMap().put("version", this.serverInfo.getVersion());
    this.getReplaceMap().put("hosting", this.serverInfo.getHosting());
    return output;
  }

  /**
   * Makes one plain DefaultRequestHelper request to /admin/license and reads
   * status.currentNumberOfUsers from the JSON; any client or REST failure is swallowed and null is
   * returned, so a failed lookup never stops server-info output.
   */
  protected Integer getCurrentLicensedUserCount() {
    Integer count = null;
    DefaultRequestHelper helper = new DefaultRequestHelper(this);
    try {
      helper.makeStandardRequest("/admin/license");
      count = JsonUtils.getInteger(helper.getResponseJson(), "status", "currentNumberOfUsers");
    } catch (Exceptions.ClientException | Exceptions.RemoteRestException e) {
      // Ignore
    }
    return count;
  }

  @Override
  public void setUserInfo(ServerInfo serverInfo) {
    // The base class fills its part of the user information first; the current-user lookup then
    // adds key and display name, and if that lookup fails those two fields are left as the base
    // class set them.
    super.setUserInfo(serverInfo);
    try {
      RemoteUser user = this.getUserHelper().getCurrentUser();
      serverInfo.setUserKey(user.getIdString());
      serverInfo.setUserDisplayName(user.getDisplayName());
    } catch (Exceptions.ClientException | Exceptions.RemoteRestException e) {
      // Ignore
    }
  }

  @Override
  public String getAppKey() {
    // Fixed application key handed to the base class; it does not depend on any option or server
    // response.
    return "org.swift.stash.cli";
  }

  @Override
  public ServerInfo getRemoteServerInfo(boolean forceGaldalinMarketplace)
      throws Exceptions.ClientException, Exceptions.RemoteRestException {
    if (this.serverInfo == null) {
      // Cached after the first successful call. When config is shared, the parent's no-argument
      // variant is used, so forceGaldalinMarketplace does not reach the parent's lookup.
      if (this.shareParentConfig && this.parentClient != null
          && this.parentClient instanceof BitbucketClient) {
        // Takes the parent's no-argument variant, so this client's serverInfo becomes whatever the
        // parent has loaded.
        this.serverInfo = ((BitbucketClient)this.parentClient).getRemoteServerInfo();
      } else {
        // Either the Galdalin request helper supplies server info, or the application-properties
        // resource is used when that client may not be tried.
        this.serverInfo = this.okToTryGaldalinClient()
            ? this.getGaldalinRequestHelper().getServerInfoInternal(forceGaldalinMarketplace)
            : this.getServerInfoAlternate();
      }
    }
    // Returns the stored value on every later call, whatever flag is passed then.
    return this.serverInfo;
  }

  /**
   * Get the server information from the application properties REST resource on the server.
   *
   * @throws ClientException if unable to run the action
   * @return ServerInfo object
   */
  @Override
  public ServerInfo getServerInfoAlternate() throws Exceptions.ClientException,
      Exceptions.RemoteRestException {
    // Replaces serverInfo with a new object, so this method overwrites any value already stored by
    // getRemoteServerInfo and its result is returned by later lookups.
    this.serverInfo = new ServerInfo();
    DefaultRequestHelper helper = this.getRequestHelper();
    // The timer brackets only the request call, not JSON parsing; the difference in milliseconds
    // becomes the response time stored below.
    long responseTime = System.currentTimeMillis();
    helper.makeStandardRequest("/application-properties");
    responseTime = System.currentTimeMillis() - responseTime;
    JSONObject json = this.getJsonWithVerboseLogging(helper.getResponseData());
    this.serverInfo.setProduct("Bitbucket");
    this.serverInfo.setBaseUrl(JsonUtils.getString(json, "baseUrl"));
    // When the response gives no base URL or a blank one, the server option configured for this
    // client is used instead.
    if (StringUtils.isBlank(this.serverInfo.getBaseUrl())) {
      this.serverInfo.setBaseUrl(this.getServer());
    }
    this.serverInfo.setBuild(JsonUtils.getString(json, "buildNumber"));
    this.serverInfo.setBuildDate(JsonUtils.getString(json, "buildDate"));
    this.serverInfo.setVersion(JsonUtils.getString(json, "version"));
    this.serverInfo.setTitle(JsonUtils.getString(json, "displayName"));
    // This path carries no connector or license data from the server, so those two fields get
    // fixed values before the base class finishes the object.
    this.serverInfo.setConnectorAvailable(false);
    this.serverInfo.setLicenseMessage("Not available");
    this.serverInfo.setResponseTime(responseTime);
    this.getServerInfoAlternateFinish();
    return this.serverInfo;
  }

  @Override
  public ExitResult handleActionRequest() throws Exceptions.ClientException,
      Exceptions.RemoteRestException {
    // The base class gets first chance at the action; any non-null result ends handling here
    // without touching the switches below.
    ExitResult result = super.handleActionRequest();
    if (result != null) {
      return result;
    }
    // Next the shared request switch runs; any non-null text it returns is wrapped as a SUCCESS
    // result.
    String output = this.handleRequest(this.getActionMetadata().getName());
    if (output != null) {
      return new ExitResult(ExitCode.SUCCESS, output);
    }
    // Only actions for which handleRequest returned null reach this switch, so these project and
    // repository list cases return the helper's ExitResult directly instead of text.
    Action action = Action.toAction(this.getActionMetadata().getName());
    if (action != null) {
      switch (action) {
        case GETPROJECT:
          return this.getProjectHelper()
              .getProject(this.getRequiredString("project"), this.getString("encoding"));
        case GETPROJECTLIST:
          return this.getProjectHelper()
              .getProjectList(this.getString("permission"),
                  this.getInteger("outputFormat"), this.getInteger("limit"),
                  this.getRegexPattern(), this.getSelectHelper());
        case RUNFROMPROJECTLIST:
          // These two RUNFROM cases call runFromSetUp with two true arguments, while the RUNFROM
          // cases in handleRequest call the no-argument form.
          this.runFromSetUp(true, true);
          return this.getProjectHelper()
              .runFromProjectList(this.getString("permission"),
                  this.getInteger("outputFormat"), this.getInteger("limit"),
                  this.getRegexPattern(), this.getSelectHelper());
        case GETREPOSITORY:
          return this.getRepositoryHelper().getRepository(this.getRequiredString("project"),
              this.getRequiredString("repository"), this.getString("encoding"));
        case GETREPOSITORYLIST:
          return this.getRepositoryHelper()
              .getRepositoryList(this.getRequiredString("project"), this.getInteger("limit"),
                  this.getRegexPattern(), this.getSelectHelper());
        case RUNFROMREPOSITORYLIST:
          this.runFromSetUp(true, true);
          return this.getRepositoryHelper()
              .runFromRepositoryList(this.getRequiredString("project"),
                  this.getInteger("limit"), this.getRegexPattern(), this.getSelectHelper());
        default:
          break;
      }
    }
    // Null tells the caller that neither this class nor the base class handled the action name.
    return null;
  }

  @Override
  public String handleRequest(String requestAction)
      throws Exceptions.ClientException, Exceptions.RemoteRestException {
    // Actions the base class handles take priority over the ones below.
    String output = super.handleRequest(requestAction);
    if (output != null) {
      return output;
    }

    // The server and password checks run before any action, including server info and license
    // validation, so every action below needs both.
    Action action = Action.toAction(requestAction);
    this.verifyRequiredServer();
    this.verifyRequiredPassword();
    // When a connector is required and may be tried, every action except these four validates the
    // license first; VALIDATELICENSE calls validateLicense itself below, so it is not run twice,
    // and the other three run without that check.
    if (this.isConnectorRequired() && this.okToTryGaldalinClient()) {
      switch (action) {
        case VALIDATELICENSE:
        case GETSERVERINFO:
        case INSTALLAPP:
        case GETAPP:
          break;
        default:
          this.validateLicense();
          break;
      }
    }
    switch (action) {
      case VALIDATELICENSE:
        return this.validateLicense();
      case GETSERVERINFO:
        // An outputFormat above 1 selects verbose output: for example 2 gives the formatted full
        // information, while 1 gives the one-line summary.
        return this.getServerInfo(this.getInt("outputFormat") > 1);
      case INSTALLAPP:
        // The url, file and app options are checked with verifyRequired before the install call
        // reads them.
        this.verifyRequired("url", "file", "app");
        return this.getUpmClient().getAppHelper()
            .installApp(this.getString("url"), this.getFileParameter(), this.getAppParameter(),
                this.getString("version"), true);
      case GETAPP:
        return this.getUpmClient().getAppHelper().getApp(this.getRequiredAppParameter());
      // Each RUNFROM case here first calls runFromSetUp and then has the helper run over the
      // matching list.
      case RUNFROMPULLREQUESTLIST:
        this.runFromSetUp();
        return this.getPullRequestHelper()
            .runFromPullRequestList(this.getRequiredString("project"),
                this.getRequiredString("repository"), this.getString("direction"),
                this.getString("state"), this.getInteger("limit"), this.getRegexPattern());
      case RUNFROMBRANCHLIST:
        this.runFromSetUp();
        return this.getBranchHelper()
            .runFromBranchList(this.getRequiredString("project"),
                this.getRequiredString("repository"), this.getString("order"),
                this.getRegexPattern());
      case RUNFROMCOMMITLIST:
        this.runFromSetUp();
        return this.getCommitHelper()
            .runFromCommitList(this.getRequiredString("project"),
                this.getRequiredString("repository"), this.getString("from"),
                this.getString("to"), this.getString("userId"), this.getInteger("limit"),
                this.getRegexPattern(), this.getString("startDate"),
                this.getString("endDate"), this.getOptionValue("merges"));
      // The matching type is converted only when the matchingType option is set; otherwise null is
      // passed instead of the BRANCH default that getMatchingTypeParameter would return.
      case RUNFROMBRANCHRESTRICTIONLIST:
        this.runFromSetUp();
        return this.getBranchRestrictionHelper()
            .runFromBranchRestrictionList(this.getRequiredString("project"),
                this.getRequiredString("repository"),
                this.getStringOrNull("matchingType") == null ? null
                    : this.getMatchingTypeParameter(),
                this.getString("branch"),
                this.getInteger("limit"), this.getRegexPattern());
      case RUNFROMGROUPLIST:
        this.runFromSetUp();
        return this.getUserHelper()
            .runFromGroupList(this.getInteger("limit"), this.getRegexPattern());
      case RUNFROMUSERLIST:
        this.runFromSetUp();
        return this.getUserHelper()
            .runFromUserList(this.getString("group"), this.getInteger("limit"),
                this.getRegexPattern());
      case GETAPPLICATIONLINKLIST:
        // Application link cases use getRegexPatternSafe instead of getRegexPattern for their
        // filters.
        return this.getApplicationLinksHelper()
            .getApplicationLinkList(this.getString("type"),
                this.getInteger("outputFormat"), this.getInteger("limit"),
                this.getRegexPatternSafe());
      case RUNFROMAPPLICATIONLINKLIST:
        return this.getApplicationLinksHelper()
            .runFromApplicationLinkList(this.getString("type"), this.getInteger("limit"),
                this.getRegexPatternSafe());
      case ADDAPPLICATIONLINK:
        return this.getApplicationLinksHelper()
            .addApplicationLink(this.getRequiredString("url"), this.getString("name"),
                this.getFlag("continue"));
      case REMOVEAPPLICATIONLINK:
        return this.getApplicationLinksHelper()
            .removeApplicationLink(this.getRequiredString("name", "url"),
                this.getFlag("continue"));
      case GETAPPLICATIONLINK:
        return this.getApplicationLinksHelper()
            .getApplicationLink(this.getRequiredString("name", "url"));
      case GETUSER:
        return this.getUserHelper()
            .getUser(this.getString("userId"), this.getString("encoding"));
      case ADDUSER:
        return this.getUserHelper()
            .addUser(this.getRequiredString("userId"), this.getString("userPassword"),
                this.getRequiredString("userEmail"), this.getString("userFullName"),
                this.getFlag("notify"), this.getFlag("preserveCase"));
      case UPDATEUSER:
        // Email and full name are passed only when their option flag is set and are null
        // otherwise; the same flag-or-null pattern is used for the project, repository and pull
        // request updates below.
        return this.getUserHelper()
            .updateUser(this.getRequiredString("userId"),
                this.getFlag("userEmail") ? this.getString("userEmail") : null,
                this.getFlag("userFullName") ? this.getString("userFullName") : null);
      case REMOVEUSER:
        return this.getUserHelper().removeUser(this.getRequiredString("userId"));
      case ADDGROUP:
        return this.getUserHelper()
            .addGroup(this.getRequiredString("group"), this.getFlag("preserveCase"));
      case REMOVEGROUP:
        return this.getUserHelper().removeGroup(this.getRequiredString("group"),
            this.getString("defaultGroup"));
      case ADDUSERTOGROUP:
        return this.getUserHelper()
            .addUserToGroup(this.getRequiredString("userId"),
                this.getRequiredString("group"), this.getFlag("autoGroup"),
                this.getFlag("preserveCase"));
      case REMOVEUSERFROMGROUP:
        return this.getUserHelper()
            .removeUserFromGroup(this.getRequiredString("userId"),
                this.getRequiredString("group"));
      case GETUSERLIST:
        return this.getUserHelper().getUserList(this.getString("group"),
            this.getInteger("limit"), this.getRegexPattern());
      case GETGROUPLIST:
        // The group list is requested with null as its first argument, while the user list above
        // passes the group option.
        return this.getUserHelper().getGroupList(null, this.getInteger("limit"),
            this.getRegexPattern());
      case GRANTPERMISSIONS:
        // The group or userId value is required; the boolean is true exactly when a non-empty
        // group option was given, telling the helper which of the two the value names.
        return this.getPermissionHelper().grantOrRevokePermissions(
            this.getRequiredString("permission"),
            this.getRequiredString("group", "userId"),
            !this.getString("group").equals(""));
      case REVOKEPERMISSIONS:
        // Revoking uses the same helper call with a null permission.
        return this.getPermissionHelper().grantOrRevokePermissions(null,
            this.getRequiredString("group", "userId"),
            !this.getString("group").equals(""));
      case GETPERMISSIONLIST:
        return this.getPermissionHelper().getPermissionList(this.getRegexPattern());
      case ADDSSHKEY:
        return this.getSshKeyHelper().addSshKey(this.getRequiredString("userId"),
            this.getRequiredFileParameter());
      case REMOVESSHKEYS:
        return this.getSshKeyHelper().removeSshKeys(this.getRequiredString("userId"));
      // A numeric id is parsed as a long key id and removed without a user; any other id is passed
      // along with a required userId. For example id 42 calls removeSshKey(42), while a
      // non-numeric id also needs userId.
      case REMOVESSHKEY: {
        String id = this.getRequiredString("id");
        if (CliUtils.isNumeric(id)) {
          return this.getSshKeyHelper().removeSshKey(Long.parseLong(id));
        }
        return this.getSshKeyHelper().removeSshKey(this.getRequiredString("userId"), id);
      }
      case GETSSHKEYLIST:
        return this.getSshKeyHelper().getSshKeyList(this.getRequiredString("userId"));
      case GRANTPROJECTPERMISSIONS:
        // Here group and userId are passed separately and neither is required by this case; only
        // the project must resolve to an existing project.
        return this.getProjectPermissionHelper()
            .grantOrRevokeProjectPermissions(this.getRequiredProject(),
                this.getRequiredString("permission"),
                this.getString("group"),
                this.getString("userId"));
      case REVOKEPROJECTPERMISSIONS:
        return this.getProjectPermissionHelper()
            .grantOrRevokeProjectPermissions(this.getRequiredProject(), null,
                this.getString("group"),
                this.getString("userId"));
      case GETPROJECTPERMISSIONLIST:
        return this.getProjectPermissionHelper()
            .getProjectPermissionList(this.getRequiredString("project"),
                this.getRegexPattern());
      case GRANTREPOSITORYPERMISSIONS:
        // Same group-or-userId rule as global permissions, scoped to a project and repository;
        // revoke below passes null for the permission.
        return this.getRepositoryPermissionHelper().grantOrRevokeRepositoryPermissions(
            this.getRequiredString("project"), this.getRequiredString("repository"),
            this.getRequiredString("permission"),
            this.getRequiredString("group", "userId"),
            !this.getString("group").equals(""));
      case REVOKEREPOSITORYPERMISSIONS:
        return this.getRepositoryPermissionHelper()
            .grantOrRevokeRepositoryPermissions(this.getRequiredString("project"),
                this.getRequiredString("repository"), null,
                this.getRequiredString("group", "userId"),
                !this.getString("group").equals(""));
      case GETREPOSITORYPERMISSIONLIST:
        return this.getRepositoryPermissionHelper()
            .getRepositoryPermissionList(this.getRequiredString("project"),
                this.getRequiredString("repository"), this.getRegexPattern());
      case CREATEPROJECT:
        return this.getProjectHelper().createProject(
            this.getRequiredString("project", "name"),
            this.getString("name"),
            CliUtils.convertNewLine(this.getString("description")),
            this.getFlag("public"));
      case UPDATEPROJECT:
        // Visibility is three-way: with neither public nor private set, null is passed; public
        // alone gives true; private alone gives false; both set also gives false, since public and
        // not private is false.
        return this.getProjectHelper().updateProject(this.getRequiredString("project"),
            this.getFlag("name") ? this.getString("name")
                : null,
            this.getFlag("description")
                ? CliUtils.convertNewLine(this.getString("description")) : null,
            !this.getFlag("public") && !this.getFlag("private") ? null
                : this.getFlag("public") && !this.getFlag("private"));
      case DELETEPROJECT:
        return this.getProjectHelper().deleteProject(this.getRequiredString("project"),
            this.getFlag("continue"));
      case CREATEREPOSITORY:
        return this.getRepositoryHelper().createRepository(this.getRequiredString("project"),
            this.getRequiredString("repository", "name"),
            this.getString("scm"), this.getFlag("public"), this.getFlag("forkable"));
      case UPDATEREPOSITORY:
        // Public and forkable each use the same three-way rule: neither flag gives null, only the
        // positive flag gives true, and the negative flag alone or both flags give false.
        return this.getRepositoryHelper().updateRepository(this.getRequiredString("project"),
            this.getRequiredString("repository"),
            this.getFlag("name") ? this.getString("name")
                : null,
            !this.getFlag("public") && !this.getFlag("private") ? null
                : this.getFlag("public") && !this.getFlag("private"),
            !this.getFlag("forkable") && !this.getFlag("notForkable") ? null
                : this.getFlag("forkable") && !this.getFlag("notForkable"));
      case DELETEREPOSITORY:
        return this.getRepositoryHelper().deleteRepository(this.getRequiredString("project"),
            this.getRequiredString("repository"), this.getFlag("continue"));
      case GETCOMMIT:
        return this.getCommitHelper()
            .getCommit(this.getRequiredString("project"),
                this.getRequiredString("repository"), this.getRequiredString("id"),
                this.getString("encoding"));
      case GETCOMMITLIST:
        return this.getCommitHelper()
            .getCommitList(this.getRequiredString("project"),
                this.getRequiredString("repository"), this.getString("branch"),
                this.getString("from"), this.getString("to"), this.getString("userId"),
                this.getInteger("limit"), this.getRegexPattern(),
                this.getString("startDate"), this.getString("endDate"),
                this.getOptionValue("merges"));
      case GETPULLREQUEST:
        return this.getPullRequestHelper().getPullRequest(this.getRequiredString("project"),
            this.getRequiredString("repository"), this.getRequiredString("pullRequest"),
            this.getString("encoding"));
      case CREATEPULLREQUEST:
        return this.getPullRequestHelper().createPullRequest(
            this.getRequiredString("project"), this.getRequiredString("repository"),
            this.getRequiredString("pullRequest", "name"),
            CliUtils.convertNewLine(this.getString("description")),
            this.getRequiredString("from"), this.getRequiredString("to"),
            this.getString("reviewers"));
      case UPDATEPULLREQUEST:
        return this.getPullRequestHelper().updatePullRequest(this.getRequiredString("project"),
            this.getRequiredString("repository"), this.getRequiredString("pullRequest"),
            this.getFlag("name") ? this.getString("name")
                : null,
            this.getFlag("description")
                ? CliUtils.convertNewLine(this.getString("description")) : null,
            this.getFlag("reviewers") ? this.getString("reviewers") : null);
      case DECLINEPULLREQUEST:
        // Decline and merge share one helper call and differ only in the action string passed.
        return this.getPullRequestHelper()
            .action(this.getRequiredString("project"),
                this.getRequiredString("repository"),
                this.getRequiredString("pullRequest"),
                "decline");
      case MERGEPULLREQUEST:
        return this.getPullRequestHelper()
            .action(this.getRequiredString("project"),
                this.getRequiredString("repository"),
                this.getRequiredString("pullRequest"),
                "merge");
      case GETPULLREQUESTLIST:
        return this.getPullRequestHelper()
            .getPullRequestList(this.getRequiredString("project"),
                this.getRequiredString("repository"), this.getString("direction"),
                this.getString("state"), this.getInteger("limit"), this.getRegexPattern());
      case GETBRANCH:
        return this.getBranchHelper()
            .getBranch(this.getRequiredString("project"),
                this.getRequiredString("repository"),
                this.getString("branch"), this.getString("encoding"));
      case ADDBRANCH:
      // ADDBRANCH and CREATEBRANCH share one path; the id must pass
      // getValidatedCommitIdParameter's commit id format before the branch is created.
      case CREATEBRANCH:
        return this.getBranchHelper()
            .addBranch(this.getRequiredString("project"),
                this.getRequiredString("repository"),
                this.getRequiredString("branch"),
                this.getValidatedCommitIdParameter("id", true), this.getString("message"));
      case REMOVEBRANCH:
      // REMOVEBRANCH and DELETEBRANCH are the same action under two names.
      case DELETEBRANCH:
        return this.getBranchHelper()
            .removeBranch(this.getRequiredString("project"),
                this.getRequiredString("repository"),
                this.getRequiredString("branch"),
                this.getFlag("continue"));
      case GETBRANCHLIST:
        return this.getBranchHelper()
            .getBranchList(this.getRequiredString("project"),
                this.getRequiredString("repository"), this.getString("order"),
                this.getInteger("outputFormat"), this.getRegexPattern());
      case GETBRANCHRESTRICTION:
        // The returned value is discarded, so this call is kept only for its check on the branch
        // and id options.
        this.getRequiredString("branch", "id");
        return this.getBranchRestrictionHelper()
            .getRestriction(this.getRequiredString("project"),
                this.getRequiredString("repository"), this.getString("id"),
                this.getRestrictionParameter(), this.getMatchingTypeParameter(),
                this.getString("branch"), this.getFlag("continue"));
      case ADDBRANCHRESTRICTION:
        return this.getBranchRestrictionHelper()
            .addRestriction(this.getRequiredString("project"),
                this.getRequiredString("repository"), this.getRestrictionParameter(),
                this.getMatchingTypeParameter(), this.getRequiredString("branch"),
                this.getString("group"),
                this.getString("userId"), this.getFlag("replace"),
                this.getFlag("continue"));
      case UPDATEBRANCHRESTRICTION:
        // Group and userId are passed as null when unset, and the remove option is read with
        // hasOption rather than getFlag.
        this.verifyRequired("branch", "id");
        return this.getBranchRestrictionHelper()
            .updateRestriction(this.getRequiredString("project"),
                this.getRequiredString("repository"), this.getString("id"),
                this.getRestrictionParameter(), this.getMatchingTypeParameter(),
                this.getRequiredString("branch"),
                this.getStringOrNull("group"),
                this.getStringOrNull("userId"),
                this.getFlag("replace"), this.hasOption("remove"));
      case REMOVEBRANCHRESTRICTION: {
        this.getRequiredString("branch", "id");
        String id = this.getStringOrNull("id");
        // With no id and a restriction value of "@all", every matching restriction is targeted and
        // null is passed for the restriction type, so "@all" is never parsed by
        // getRestrictionParameter.
        boolean allMatchingRestrictions = id == null && this.getString("restriction").equals("@all");
        return this.getBranchRestrictionHelper()
            .removeRestriction(this.getRequiredString("project"),
                this.getRequiredString("repository"), id, allMatchingRestrictions,
                allMatchingRestrictions ? null : this.getRestrictionParameter(), this.getMatchingTypeParameter(),
                this.getString("branch"), this.getFlag("continue"));
      }
      case GETBRANCHRESTRICTIONLIST:
        return this.getBranchRestrictionHelper()
            .getBranchRestrictionList(this.getRequiredString("project"),
                this.getRequiredString("repository"),
                this.getStringOrNull("matchingType") == null ? null
                    : this.getMatchingTypeParameter(),
                this.getString("branch"),
                this.getInteger("limit"), this.getRegexPattern());
      case GETFILEINFO:
        // Revision comes from getRevisionParameterWithDefault, which returns the revision option
        // as given.
        return this.getSourceHelper()
            .getFileInfo(this.getRequiredString("project"),
                this.getRequiredString("repository"), this.getRevisionParameterWithDefault(),
                this.getRequiredString("path"));
      case GETFILELIST:
        return this.getSourceHelper()
            .getFileList(this.getRequiredString("project"),
                this.getRequiredString("repository"), this.getRevisionParameterWithDefault(),
                this.getString("path"), this.getFlag("descendents"),
                this.getInteger("outputFormat"), this.getInteger("limit"),
                this.getRegexPattern());
      case GETSOURCE:
        return this.getSourceHelper()
            .getSource(this.getRequiredString("project"),
                this.getRequiredString("repository"), this.getRevisionParameterWithDefault(),
                this.getRequiredString("path"), this.getString("file"));
      case ADDREVIEWCONDITION:
        // Source and target matchers are built from matchingType with from and toMatchingType with
        // to; either matcher may carry a null type when its matching option is unset, and the
        // approval count may be null.
        return this.getReviewConditionHelper()
            .addReviewCondition(this.getRequiredString("project"),
                this.getString("repository"),
                this.getBranchMatcher("matchingType",
                    "from"),
                this.getBranchMatcher("toMatchingType",
                    "to"),
                this.getRequiredString("reviewers"),
                this.getReviewApprovalCount());
      case UPDATEREVIEWCONDITION:
        return this.getReviewConditionHelper()
            .updateReviewCondition(this.getRequiredString("project"),
                this.getString("repository"), this.getRequiredString("id"),
                this.getRequiredString("reviewers"),
                this.getReviewApprovalCount());
      case REMOVEREVIEWCONDITION:
        return this.getReviewConditionHelper()
            .removeReviewCondition(this.getRequiredString("project"),
                this.getString("repository"), this.getRequiredString("id"));
      case GETREVIEWCONDITIONLIST:
        return this.getReviewConditionHelper()
            .getReviewConditionList(this.getRequiredString("project"),
                this.getString("repository"),
                this.getInteger("limit"), this.getRegexPattern());
      case RUNFROMREVIEWCONDITIONLIST:
        return this.getReviewConditionHelper()
            .runFromReviewConditionList(this.getRequiredString("project"),
                this.getString("repository"), this.getInteger("limit"),
                this.getRegexPattern());
      case GETHOOK:
        return this.getHookHelper()
            .getHook(this.getRequiredString("project"),
                this.getString("repository"), this.getRequiredString("hook"),
                this.getString("encoding"));
      case UPDATEHOOK:
        return this.getHookHelper()
            .updateHook(this.getRequiredString("project"),
                this.getString("repository"), this.getRequiredString("hook"),
                this.getRequiredString("config"));
      case ENABLEHOOK:
        return this.getHookHelper()
            .enableOrDisableHook(this.getRequiredString("project"),
                this.getString("repository"), this.getRequiredString("hook"), true);
      case DISABLEHOOK:
        return this.getHookHelper()
            .enableOrDisableHook(this.getRequiredString("project"),
                this.getString("repository"), this.getRequiredString("hook"), false);
      case GETHOOKLIST:
        // Hook list and RUNFROMHOOKLIST read their limit through getLimitParameter rather than
        // getInteger("limit").
        return this.getHookHelper()
            .getHookList(this.getRequiredString("project"),
                this.getString("repository"), this.getFlag("enabled"),
                this.getInteger("outputFormat"), this.getLimitParameter(),
                this.getRegexPattern());
      case RUNFROMHOOKLIST:
        this.runFromSetUp();
        // The project must exist, while the repository is optional: a blank repository option
        // gives null, so the helper works at project level.
        RemoteProject project = this.getRequiredProject();
        return this.getHookHelper().runFromHookList(project,
            this.getRepository(project), this.getFlag("enabled"),
            this.getInteger("outputFormat"), this.getLimitParameter(), this.getRegexPattern());
      case ADDWEBHOOK:
        // The repository is looked up before the add; the post-webhook variant gets null for
        // description and secret, while the standard variant passes both options.
        return this.hasOption("postWebhooks")
            ? this.getPostWebhookHelper()
            .addWebhook(this.getRepositoryHelper()
                .getRemoteRepository(this.getRequiredString("project"),
                    this.getRequiredString("repository"), true),
                this.getPostWebhookHelper().getJsonForAdd(
                    this.getRequiredString("name"), null,
                    this.getRequiredString("url"), null,
                    this.hasOption("disable"))
            )
            : this.getWebhookHelper()
                .addWebhook(this.getRepositoryHelper()
                    .getRemoteRepository(this.getRequiredString("project"),
                        this.getRequiredString("repository"), true),
                    this.getWebhookHelper().getJsonForAdd(
                        this.getRequiredString("name"),
                        this.getString("description"),
                        this.getRequiredString("url"),
                        this.getOptionValue("secret"),
                        this.hasOption("disable"))
                );
      case UPDATEWEBHOOK:
        // The existing webhook is found first by id or name, then the update JSON is built from it
        // and the options; both branches take the disabled setting from getWebhookHelper, even the
        // post-webhook one.
        this.verifyRequired("name", "id");
        RemoteRepository repository = this.getRepositoryHelper()
            .getRemoteRepository(this.getRequiredString("project"),
                this.getRequiredString("repository"), true);
        if (this.hasOption("postWebhooks")) {
          RemoteBitbucketPostWebhook webhook = this.getPostWebhookHelper()
              .getWebhookInternal(repository, this.getStringOrNull("id"),
                  this.getStringOrNull("name"));
          return this.getPostWebhookHelper()
              .updateWebhook(repository, webhook,
                  this.getPostWebhookHelper().getJsonForUpdate(webhook,
                      this.getStringOrNull("name"),
                      this.getStringOrNull("description"),
                      this.getStringOrNull("url"),
                      this.getOptionValue("secret"),
                      this.getWebhookHelper().getDisabledFromParameters())
              );
        }
        RemoteBitbucketWebhook webhook = this.getWebhookHelper()
            .getWebhookInternal(repository, this.getStringOrNull("id"),
                this.getStringOrNull("name"));
        return this.getWebhookHelper().updateWebhook(repository, webhook,
            this.getWebhookHelper().getJsonForUpdate(webhook,
                this.getStringOrNull("name"),
                this.getStringOrNull("description"),
                this.getStringOrNull("url"),
                this.getOptionValue("secret"),
                this.getWebhookHelper().getDisabledFromParameters())
        );
      case REMOVEWEBHOOK:
        // Removal looks up the repository, then passes name, optional id and the continue flag to
        // whichever helper postWebhooks selects.
        this.verifyRequired("name", "id");
        return this.hasOption("postWebhooks")
            ? this.getPostWebhookHelper()
            .removeWebhook(this.getRepositoryHelper()
                    .getRemoteRepository(this.getRequiredString("project"),
                        this.getRequiredString("repository"), true),
                this.getString("name"),
                this.getStringOrNull("id"),
                this.getFlag("continue")
            )
            : this.getWebhookHelper()
            .removeWebhook(this.getRepositoryHelper()
                    .getRemoteRepository(this.getRequiredString("project"),
                        this.getRequiredString("repository"), true),
                this.getString("name"),
                this.getStringOrNull("id"),
                this.getFlag("continue")
            );
      case GETWEBHOOKLIST:
        // Webhook list and run cases read limit with getInt rather than getInteger.
        return this.hasOption("postWebhooks")
            ? this.getPostWebhookHelper()
            .getWebhookList(this.getRepositoryHelper()
                    .getRemoteRepository(this.getRequiredString("project"),
                        this.getRequiredString("repository"), true),
                this.getInt("limit"), this.getRegexPattern()
            )
            : this.getWebhookHelper()
            .getWebhookList(this.getRepositoryHelper()
                    .getRemoteRepository(this.getRequiredString("project"),
                        this.getRequiredString("repository"), true),
                this.getInt("limit"), this.getRegexPattern()
            );
      case RUNFROMWEBHOOKLIST:
        return this.hasOption("postWebhooks")
            ? this.getPostWebhookHelper()
            .runFromWebhookList(this.getRepositoryHelper()
                    .getRemoteRepository(this.getRequiredString("project"),
                        this.getRequiredString("repository"), true),
                this.getInt("limit"), this.getRegexPattern())
            : this.getWebhookHelper()
            .runFromWebhookList(this.getRepositoryHelper()
                    .getRemoteRepository(this.getRequiredString("project"),
                        this.getRequiredString("repository"), true),
                this.getInt("limit"), this.getRegexPattern());
      case SETBUILDSTATUS:
        // All four of id, state, key and url are required; description has its new-line sequences
        // converted before sending.
        return this.getBuildStatusHelper()
            .setBuildStatus(this.getRequiredString("id"),
                this.getRequiredString("state"),
                this.getRequiredString("key"),
                this.getRequiredString("url"),
                this.getString("name"),
                CliUtils.convertNewLine(this.getString("description")));
      case GETBUILDSTATUSLIST:
        return this.getBuildStatusHelper()
            .getBuildStatusList(this.getRequiredString("id"), this.getDateFormatHelper(),
                this.getRegexPattern());
      case GETACCESSTOKENLIST:
        return this.getAccessTokenHelper().getAccessTokenList(this.getString("userId"),
            this.getInteger("limit"), this.getRegexPattern());
      case ADDACCESSTOKEN:
        return this.getAccessTokenHelper()
            .addAccessToken(this.getRequiredString("name"),
                this.getRequiredString("permission"),
                this.getString("userId"));
      case REMOVEACCESSTOKEN:
        return this.getAccessTokenHelper()
            .removeAccessToken(this.getRequiredString("name"), this.getString("userId"),
                true);
      case GETAUDITLOGLIST:
        // Audit logs need server release 7.0 or higher; an older server makes validateRelease
        // throw before the helper is called.
        this.validateRelease("7.0", true, null);
        return this.getAuditLogHelper()
            .getAuditLogList(this.getString("startDate"), this.getString("endDate"),
                this.getOptionValue("search"), this.getString("dateFormat"),
                this.getInt("limit"), this.getRegexPattern());
      default:
        // Null lets handleActionRequest try its own switch of project and repository actions.
        return null;
    }
  }

  @Override
  public String getClientName() {
    return "bitbucket";
  }

  /**
   * Resolves the required project option to a project object, passing true as the helper's second
   * argument.
   */
  protected RemoteProject getRequiredProject()
      throws Exceptions.RemoteRestException, Exceptions.ClientException {
    return this.getProjectHelper()
        .getRemoteProject(this.getRequiredString("project"), true);
  }

  /**
   * A blank repository option, such as an empty or all-space string, gives null instead of a
   * lookup; otherwise the repository is resolved within the given project.
   */
  protected RemoteRepository getRepository(RemoteProject project)
      throws Exceptions.RemoteRestException, Exceptions.ClientException {
    String repositoryId = this.getString("repository");
    return StringUtils.isBlank(repositoryId) ? null
        : this.getRepositoryHelper().getRemoteRepositoryInternal(project, repositoryId, true);
  }

  /**
   * With no restriction option the type defaults to READ_ONLY; a value toType cannot convert
   * throws a ClientException listing the valid values.
   */
  protected RemoteBranchRestriction.TYPE getRestrictionParameter()
      throws Exceptions.ClientException {
    String restriction = this.getStringOrNull("restriction");
    RemoteBranchRestriction.TYPE type = restriction == null
        ? RemoteBranchRestriction.TYPE.READ_ONLY
        : RemoteBranchRestriction.TYPE.toType(restriction);
    if (type == null) {
      throw new Exceptions.ClientException("Invalid restriction. Valid values are: "
          + RemoteBranchRestriction.TYPE.getListOfValues() + ".");
    }
    return type;
  }

  protected RemoteMatcher.TYPE getMatchingTypeParameter()
      throws Exceptions.ClientException {
    return this.getMatchingTypeParameter(
        "matchingType", "branch",
        RemoteMatcher.TYPE.BRANCH);
  }

  /**
   * No value for the id option returns defaultValue, which may be null. An unknown value throws
   * with the list of valid types. When the type is MODEL, the branch option must convert to either
   * a category value or a branch model value, or a ClientException lists both sets.
   */
  protected RemoteMatcher.TYPE getMatchingTypeParameter(
      String id, String branchId, RemoteMatcher.TYPE defaultValue)
      throws Exceptions.ClientException {
    String matchingType = this.getStringOrNull(id);
    RemoteMatcher.TYPE type;
    if (matchingType == null) {
      type = defaultValue;
    } else {
      type = RemoteMatcher.TYPE.toType(matchingType);
      if (type == null) {
        throw new Exceptions.ClientException("Invalid matching type. Valid values are: "
            + RemoteMatcher.TYPE.getListOfValues() + ".");
      }
      if (type == RemoteMatcher.TYPE.MODEL) {
        String branch = this.getString(branchId);
        RemoteMatcher.MODEL_CATEGORY_VALUE value = RemoteMatcher.MODEL_CATEGORY_VALUE
            .toType(branch);
        if (value == null && RemoteMatcher.MODEL_BRANCH_VALUE.toType(branch) == null) {
          throw new Exceptions.ClientException("Invalid branch model value. Valid values are: "
              + RemoteMatcher.MODEL_CATEGORY_VALUE.getListOfValues() + ", "
              + RemoteMatcher.MODEL_BRANCH_VALUE.getListOfValues() + ".");
        }
      }
    }
    return type;
  }

  /**
   * Passes a null default, so without a matching type the matcher gets a null type and the branch
   * text as is. When a type is set, a missing branch value throws a ParameterClientException
   * naming both options.
   */
  protected RemoteMatcher getBranchMatcher(String id, String branchId)
      throws Exceptions.ClientException {
    RemoteMatcher.TYPE type = this.getMatchingTypeParameter(id, branchId, null);
    if (type != null) {
      String branch = this.getStringOrNull(branchId);
      if (branch == null) {
        throw new Exceptions.ParameterClientException(
            "This function requires a non-blank value for the "
            + branchId + " parameter with the value specified for " + id + " parameter.");
      }
    }
    return new RemoteMatcher(type, this.getString(branchId));
  }

  /**
   * Returns null when reviewApprovalCount is unset, and the review-condition helpers receive that
   * null as is.
   */
  protected Integer getReviewApprovalCount() {
    return this.getIntegerOrNull("reviewApprovalCount");
  }

  /**
   * Accepts only lowercase hex of at least ten characters: "a1b2c3d4e5" passes, while a
   * nine-character id or one with uppercase letters throws a ParameterClientException naming the
   * option.
   */
  protected String getValidatedCommitIdParameter(String id, boolean required)
      throws Exceptions.ClientException {
    String commitId = required ? this.getRequiredString(id) : this.getString(id);
    if (!commitId.matches("[0-9a-f]{10,}")) {
      throw new Exceptions.ParameterClientException(
          id + " parameter does not have a valid commit id format.");
    }
    return commitId;
  }

  /**
   * Returns the revision option unchanged; no default value is applied here.
   */
  protected String getRevisionParameterWithDefault() {
    return this.getString("revision");
  }

  @Override
  protected void verifyRequiredForRenderRequest() throws Exceptions.ClientException {
    // Rendering a request needs the url option.
    this.verifyRequired("url");
  }

  /**
   * Validates the license, then sets replacement variables from the repository when both project
   * and repository are given, or from the project when only the project is; then builds post data
   * when none is passed and renders through a fresh request helper.
   */
  @Override
  public String renderRequest(String url, String postData,
      DefaultRequestHelper.RequestType defaultRequestType, String type,
      String acceptType, String requestParameters)
      throws Exceptions.ClientException, Exceptions.RemoteRestException {
    this.validateLicense();
    String projectKey = this.getString("project");
    if (StringUtils.isNotBlank(projectKey)) {
      String repositoryKey = this.getString("repository");
      if (StringUtils.isNotBlank(repositoryKey)) {
        this.getRepositoryHelper().getRemoteRepository(projectKey, repositoryKey, true)
            .setReplacementVariables(this);
      } else {
        this.getProjectHelper().getRemoteProject(projectKey, true)
            .setReplacementVariables(this);
      }
    }
    DefaultRequestHelper helper = this.getRequestHelper();
    // Caller-supplied post data wins; otherwise CliUtils builds it from the request type and
    // parameters.
    postData = postData != null ? postData
        : CliUtils.getPostData(defaultRequestType, requestParameters);
    return helper.renderRequest(url, postData, defaultRequestType, type, acceptType,
        requestParameters);
  }

  /**
   * Compares the server version, loaded through getRemoteServerInfo, with minimumRelease split on
   * dots. Below the minimum it throws or returns false, depending on throwException; for example
   * minimumRelease "7.0" with a null message gives "Bitbucket 7.0 or higher is required."
   */
  protected boolean validateRelease(String minimumRelease, boolean throwException, String message)
      throws Exceptions.ClientException, Exceptions.RemoteRestException {
    if (!CliUtils.compareSeparatedGreaterThanOrEqual(this.getRemoteServerInfo().getVersion(),
        minimumRelease, ".")) {
      if (throwException) {
        throw new Exceptions.ClientException("Bitbucket " + minimumRelease + " or higher is required"
            + (message != null ? " " + message : "")
            + ".");
      } else {
        return false;
      }
    }
    return true;
  }

  public boolean isRepoCreateVersion() throws Exceptions.ClientException,
      Exceptions.RemoteRestException {
    // Uses the non-throwing form, so an older server gives false instead of an exception.
    return this.validateRelease("8.2", false, null);
  }
}
