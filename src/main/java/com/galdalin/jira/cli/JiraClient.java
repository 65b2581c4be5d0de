/*
 * Turns one parsed command-line action into calls against a remote Jira server, and holds the
 * state those calls share. handleActionRequest first tries the inherited handling, then
 * handleRequest, then a few actions that return an ExitResult directly. handleRequest checks the
 * server and credentials, applies a license check chosen per action, and then dispatches through a
 * large switch. That switch reads the parameters inline and forwards them to one helper per area.
 * Helpers, cached server info and the authentication helper are built on first use and kept in
 * fields, and the last three can come from a parent client. A client for a second, target server
 * and delegated clients of other types are built from this client's settings on demand.
 */
package com.galdalin.jira.cli;

import com.galdalin.agile.cli.AgileClient;
import com.galdalin.cli.cli.CliClient;
import com.galdalin.cli.cli.helpers.SharedHelper;
import com.galdalin.common.cli.ActionManager;
import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.LicenseValidationException;
import com.galdalin.common.cli.Exceptions.ParameterClientException;
import com.galdalin.common.cli.Exceptions.RemoteDisallowedException;
import com.galdalin.common.cli.Exceptions.RemoteNotAuthorizedException;
import com.galdalin.common.cli.Exceptions.RemoteResourceNotFoundException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.ExitCode;
import com.galdalin.common.cli.ExitResult;
import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.entities.IdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.confluence.cli.ConfluenceClient;
import com.galdalin.confluence.cli.ConfluenceCloudClient;
import com.galdalin.jira.cli.fields.FieldConstants;
import com.galdalin.jira.cli.fields.FieldMeta;
import com.galdalin.jira.cli.helpers.ApplicationHelper;
import com.galdalin.jira.cli.helpers.AttachmentHelper;
import com.galdalin.jira.cli.helpers.AuditLogHelper;
import com.galdalin.jira.cli.helpers.CacheHelper;
import com.galdalin.jira.cli.helpers.CloneIssueHelper;
import com.galdalin.jira.cli.helpers.CommentHelper;
import com.galdalin.jira.cli.helpers.ComponentHelper;
import com.galdalin.jira.cli.helpers.ConfigManagementHelper;
import com.galdalin.jira.cli.helpers.CopyIssueHelper;
import com.galdalin.jira.cli.helpers.EventHelper;
import com.galdalin.jira.cli.helpers.ExportHelper;
import com.galdalin.jira.cli.helpers.FieldConfigurationHelper;
import com.galdalin.jira.cli.helpers.FieldConfigurationSchemeHelper;
import com.galdalin.jira.cli.helpers.FieldContextHelper;
import com.galdalin.jira.cli.helpers.FieldHelper;
import com.galdalin.jira.cli.helpers.FieldOptionHelper;
import com.galdalin.jira.cli.helpers.FilterHelper;
import com.galdalin.jira.cli.helpers.ImportHelper;
import com.galdalin.jira.cli.helpers.IssueHelper;
import com.galdalin.jira.cli.helpers.IssueTypeHelper;
import com.galdalin.jira.cli.helpers.IssueTypeSchemeHelper;
import com.galdalin.jira.cli.helpers.IssueTypeScreenSchemeHelper;
import com.galdalin.jira.cli.helpers.LabelHelper;
import com.galdalin.jira.cli.helpers.LinkHelper;
import com.galdalin.jira.cli.helpers.NotificationSchemeHelper;
import com.galdalin.jira.cli.helpers.PermissionHelper;
import com.galdalin.jira.cli.helpers.PermissionSchemeHelper;
import com.galdalin.jira.cli.helpers.PriorityHelper;
import com.galdalin.jira.cli.helpers.PrioritySchemeHelper;
import com.galdalin.jira.cli.helpers.ProjectCategoryHelper;
import com.galdalin.jira.cli.helpers.ProjectHelper;
import com.galdalin.jira.cli.helpers.ProjectRoleHelper;
import com.galdalin.jira.cli.helpers.RemoteLinkHelper;
import com.galdalin.jira.cli.helpers.ScreenHelper;
import com.galdalin.jira.cli.helpers.ScreenSchemeHelper;
import com.galdalin.jira.cli.helpers.ShortcutHelper;
import com.galdalin.jira.cli.helpers.SimplifiedProjectHelper;
import com.galdalin.jira.cli.helpers.SubstitutionHelper;
import com.galdalin.jira.cli.helpers.SystemHelper;
import com.galdalin.jira.cli.helpers.TransitionHelper;
import com.galdalin.jira.cli.helpers.UserHelper;
import com.galdalin.jira.cli.helpers.UserPropertyHelper;
import com.galdalin.jira.cli.helpers.VersionHelper;
import com.galdalin.jira.cli.helpers.VoteWatchHelper;
import com.galdalin.jira.cli.helpers.WebhookHelper;
import com.galdalin.jira.cli.helpers.WorkHelper;
import com.galdalin.jira.cli.helpers.WorkflowHelper;
import com.galdalin.jira.cli.helpers.WorkflowStepHelper;
import com.galdalin.jira.cli.objects.CopyParameters;
import com.galdalin.jira.cli.objects.ProjectSchemes;
import com.galdalin.jira.cli.objects.RemoteIssue;
import com.galdalin.jira.cli.objects.RemoteJiraWebhook;
import com.galdalin.jira.cli.objects.RemoteProject;
import com.galdalin.jira.cli.objects.RemoteServerInfo;
import com.galdalin.jira.cli.objects.RemoteUser;
import com.galdalin.jira.cli.objects.RemoteWorkflow;
import com.galdalin.jira.cli.objects.RemoteWorkflowStep;
import com.galdalin.jira.cli.requesthelpers.AuthenticationHelper;
import com.galdalin.jira.cli.requesthelpers.PseudoRequestHelper;
import com.galdalin.jira.cli.requesthelpers.RequestHelper;
import com.galdalin.jsm.cli.JsmClient;
import com.galdalin.remote.cli.DefaultRemoteClient;
import com.galdalin.remote.cli.helpers.EntityPropertyHelper;
import com.galdalin.remote.cli.objects.RemoteApplicationLink;
import com.galdalin.remote.cli.objects.ServerInfo;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.remote.cli.requesthelpers.GaldalinRequestHelper;
import com.galdalin.tempo.cli.TempoClient;
import com.martiansoftware.jsap.IDMap;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * One instance serves one server connection and one parsed command line. Every helper it creates
 * is handed this instance, so helpers read parameters and server state back through it.
 */
public class JiraClient extends DefaultRemoteClient {
    /**
     * The client for the target server, built once by getTargetClient and then reused. While it is
     * null, getTargetMessageFragment and addTargetMessageFragment leave messages unchanged, so
     * message text shows whether a target was ever built.
     */
    protected JiraClient targetClient;
    /**
     * Delegated clients, each built on its first request with this client's Base and passed
     * through setInfoForDelegatedClient. Each stays null until its getter is called.
     */
    protected AgileClient agileClient;
    protected JsmClient jsmClient;
    protected TempoClient tempoClient;

    /**
     * Unlike the other helper fields, this one may hold the parent client's instance rather than
     * one built here. When it is built here, it receives the token and cookie setup.
     */
    protected AuthenticationHelper authenticationHelper;
    /**
     * Each helper field from here on is filled by its getter on the first call, bound to this
     * client, and returned unchanged afterwards. Code should always go through the getters,
     * because the fields stay null until then.
     */
    protected UserHelper userHelper;
    protected SystemHelper systemHelper;
    protected CacheHelper cacheHelper;
    protected FilterHelper filterHelper;
    protected ProjectHelper projectHelper;
    protected SimplifiedProjectHelper simplifiedProjectHelper;
    protected ProjectRoleHelper projectRoleHelper;
    protected ProjectCategoryHelper projectCategoryHelper;
    protected ComponentHelper componentHelper;
    protected VersionHelper versionHelper;
    protected IssueHelper issueHelper;
    protected CloneIssueHelper cloneIssueHelper;
    protected VoteWatchHelper voteWatchHelper;
    protected FieldHelper fieldHelper;
    protected FieldContextHelper fieldContextHelper;
    protected FieldOptionHelper fieldOptionHelper;
    protected WorkHelper workHelper;
    protected WorkflowHelper workflowHelper;
    protected WorkflowStepHelper workflowStepHelper;
    protected TransitionHelper transitionHelper;
    protected AttachmentHelper attachmentHelper;
    protected ExportHelper exportHelper;
    protected ImportHelper importHelper;
    protected UserPropertyHelper userPropertyHelper;
    protected SubstitutionHelper substitutionHelper;
    protected ConfigManagementHelper configManagementHelper;
    protected RemoteLinkHelper remoteLinkHelper;
    protected LinkHelper linkHelper;
    protected CommentHelper commentHelper;
    protected ShortcutHelper shortcutHelper;
    protected SharedHelper sharedHelper;
    protected IssueTypeHelper issueTypeHelper;
    protected IssueTypeSchemeHelper issueTypeSchemeHelper;
    protected PriorityHelper priorityHelper;
    protected PrioritySchemeHelper prioritySchemeHelper;
    protected PermissionSchemeHelper permissionSchemeHelper;
    protected PermissionHelper permissionHelper;
    protected ApplicationHelper applicationHelper;
    protected WebhookHelper webhookHelper;
    protected CopyIssueHelper copyIssueHelper;
    protected ScreenHelper screenHelper;
    protected EntityPropertyHelper entityPropertyHelper;
    protected AuditLogHelper auditLogHelper;

    protected ScreenSchemeHelper screenSchemeHelper;
    protected IssueTypeScreenSchemeHelper issueTypeScreenSchemeHelper;
    protected LabelHelper labelHelper;
    protected FieldConfigurationHelper fieldConfigurationHelper;
    protected FieldConfigurationSchemeHelper fieldConfigurationSchemeHelper;
    protected NotificationSchemeHelper notificationSchemeHelper;
    protected EventHelper eventHelper;

    /**
     * All setup is left to the parent constructor. No helper, delegated client or target client
     * exists until its getter is first called.
     */
    public JiraClient(final Base base) {
        super(base);
    }

    @Override
    public RequestHelper getRequestHelper() {
        // A new request helper is built on every call instead of a cached one. Each caller
        // therefore reads only the response of its own request; getServerInfoJira, for example,
        // depends on this.
        return new RequestHelper(this);
    }

    /**
     * Request helper for web requests that are not made through the REST API.
     *
     * @return a web request helper.
     * @throws ClientException       on error.
     * @throws RemoteRestException   on error.
     */
    public PseudoRequestHelper getPseudoRequestHelper()
        throws ClientException, RemoteRestException
    {
        // This runs before the helper is built, so a personal access token setup is checked for
        // every request that does not go through the REST API, renderRequest included. A failing
        // check throws, and no helper is created.
        validateActionForPersonalAccessToken();
        return new PseudoRequestHelper(this);
    }

    @Override
    public AuthenticationHelper getAuthenticationHelper() throws ClientException, RemoteRestException {
        // The helper is built or inherited only once. Later calls return the same instance without
        // repeating the token or cookie steps.
        if (authenticationHelper == null) {
            // When configuration is shared and the parent is a Jira client, the parent's helper is
            // reused, and so is any login state it holds. No new helper is created in that case.
            if (shareParentConfig && (parentClient instanceof JiraClient)) {
                authenticationHelper = ((JiraClient) parentClient).getAuthenticationHelper();
            } else {
                authenticationHelper = new AuthenticationHelper(this);
                // With a personal access token, the token is handed to a newly built helper as its
                // OAuth token. An inherited helper keeps whatever the parent set up.
                if (isPersonalAccessToken()) {
                    authenticationHelper.setOAuthToken(getToken());
                }
            }
            // Cookie handling runs on the chosen helper whether it was inherited or new, so a
            // shared helper has it called again from this client. It is skipped only for anonymous
            // access.
            if (!isAnonymous()) {
                authenticationHelper.handleCookies();
            }
        }
        return authenticationHelper;
    }

    /**
     * Builds the client that later writes go to when a target server parameter is given, and
     * caches it in targetClient. The target server, user and credentials come from the target
     * parameters, falling back to a configured site client and then to this client.
     */
    public JiraClient getTargetClient() throws ClientException, RemoteRestException {
        if (targetClient == null) {
            String targetServer = getTargetServerParameter();
            JiraClient siteClient = null;
            RemoteApplicationLink applicationLink = null;
            // A value with neither an https: nor an http: prefix is treated as a site name, not an
            // address. A configured Jira site client for that name is tried first; if there is
            // none, an application link of type jira is used.
            if (!targetServer.startsWith("https:") && !targetServer.startsWith("http:")) {
                CliClient tempClient = ActionManager.getClientForSite(getBase(), targetServer);
                if (tempClient instanceof JiraClient) {
                    siteClient = (JiraClient) tempClient;
                    // getUser is called on the site client before its server is read. In this
                    // class, that call can fetch the current user id from the server when a
                    // personal access token is in use.
                    siteClient.getUser();
                }
                if (siteClient != null) {
                    targetServer = siteClient.getServer();
                } else {
                    // The application link is consulted only when no Jira site client exists for
                    // the name. Its URL replaces the name, and the link itself is later stored on
                    // the target client.
                    applicationLink = getApplicationLinksHelper().getApplicationLink(targetServer, "jira", true);
                    targetServer = applicationLink.getApplicationUrl();
                }
            }
            // The target counts as Cloud when its address is a Cloud address or the site client is
            // a JiraCloudClient. This one decision picks the class to build and whether a token or
            // a password is copied below.
            boolean targetIsCloud = CliUtils.isCloudAddress(targetServer)
                    || (siteClient != null && (siteClient instanceof JiraCloudClient));
            targetClient = targetIsCloud ? new JiraCloudClient(getBase()) : new JiraClient(getBase());
            targetClient.setApplicationLink(applicationLink);
            targetClient.setSourceClient(this);
            // cloneClient runs before the fields are set. The server, user and credentials
            // assigned after it therefore end up on the target, whatever cloneClient copied.
            targetClient.cloneClient(this);
            // The target is handed the same parser and parse result, so parameter reads on it see
            // the same command line as this client.
            targetClient.getParseHelper().setJsap(getParseHelper().getJsap());
            targetClient.getParseHelper().setJsapResult(getParseHelper().getJsapResult());
            targetClient.server = targetServer;
            targetClient.user = getTargetUserParameter();
            // The user is chosen in this order: the targetUser parameter; then the site client's
            // user, if getFlag reports that the site set one; then this client's user. The
            // fallback is skipped when getFlag reports targetUser as set, even when its value is
            // empty.
            if (targetClient.user.equals("") && !getFlag("targetUser")) {
                if ((siteClient != null) && siteClient.getFlag("user")) {
                    targetClient.user = siteClient.getUser();
                } else {
                    targetClient.user = getUser();
                }
            }

            // Cloud targets take a token and all others a password, using the same three-step
            // fallback as the user. Only the credential for the chosen kind is set on the target.
            if (targetIsCloud) {
                targetClient.token = getTargetTokenParameter();
                if (targetClient.token.equals("") && !getFlag("targetToken")) {
                    if ((siteClient != null) && siteClient.getFlag("token")) {
                        targetClient.token = siteClient.getToken();
                    } else {
                        targetClient.token = getToken();
                    }
                }
            } else {
                targetClient.password = getTargetPasswordParameter();
                if (targetClient.password.isEmpty() && !getFlag("targetPassword")) {
                    if ((siteClient != null) && siteClient.getFlag("password")) {
                        targetClient.password = siteClient.getPassword();
                    } else {
                        targetClient.password = getPassword();
                    }
                }
            }
            // The parent is cleared last so the target does not inherit configuration.
            // getAuthenticationHelper and getRemoteServerInfo both branch on parentClient, so the
            // target authenticates and loads server info for its own server.
            targetClient.parentClient = null;
        }
        return targetClient;
    }

    public JiraClient getClientForTarget() throws ClientException, RemoteRestException {
        // Returns the target client only when the target server parameter is not blank, and this
        // client otherwise. Callers can then write to whichever applies without checking the
        // parameter themselves.
        return StringUtils.isNotBlank(getTargetServerParameter()) ? getTargetClient() : this;
    }

    public String getTargetMessageFragment() {
        // Returns an empty string until getTargetClient has built a target. After that it returns
        // the localized segment that names the target server.
        return (targetClient == null) ? "" : getText(I18n.segment_target_server, targetClient.getServer());
    }

    public String addTargetMessageFragment(String message) {
        // Example: with a target built, "Version added." loses its final period, gets the target
        // fragment appended, and then a new period. A message without a final period just gets the
        // fragment and a period. Without a target, the message is returned unchanged.
        return (targetClient == null) ? message : (message.endsWith(".") ? message.substring(0, message.length() - 1) : message) + getTargetMessageFragment() + ".";
    }

    public UserHelper getUserHelper() {
        if (userHelper == null) {
            // Each getter below follows the same pattern. It creates the helper for this client on
            // the first call, stores it in the field, and returns the stored instance from then
            // on.
            userHelper = new UserHelper(this);
        }
        return userHelper;
    }

    public SystemHelper getSystemHelper() {
        if (systemHelper == null) {
            systemHelper = new SystemHelper(this);
        }
        return systemHelper;
    }

    public ConfigManagementHelper getConfigManagementHelper() {
        if (configManagementHelper == null) {
            configManagementHelper = new ConfigManagementHelper(this);
        }
        return configManagementHelper;
    }

    public RemoteLinkHelper getRemoteLinkHelper() {
        if (remoteLinkHelper == null) {
            remoteLinkHelper = new RemoteLinkHelper(this);
        }
        return remoteLinkHelper;
    }

    public LinkHelper getLinkHelper() {
        if (linkHelper == null) {
            linkHelper = new LinkHelper(this);
        }
        return linkHelper;
    }

    public CommentHelper getCommentHelper() {
        if (commentHelper == null) {
            commentHelper = new CommentHelper(this);
        }
        return commentHelper;
    }

    public CacheHelper getCacheHelper() {
        if (cacheHelper == null) {
            // Unlike the authentication helper, the parent's cache helper is used whenever the
            // parent is a Jira client, whatever shareParentConfig says. Parent and child then read
            // and fill one cache. Otherwise a cache helper is built for this client.
            cacheHelper = (getParentClient() instanceof JiraClient) ? ((JiraClient) getParentClient()).getCacheHelper() : new CacheHelper(this);
        }
        return cacheHelper;
    }

    public FilterHelper getFilterHelper() {
        if (filterHelper == null) {
            filterHelper = new FilterHelper(this);
        }
        return filterHelper;
    }

    public ProjectHelper getProjectHelper() {
        if (projectHelper == null) {
            projectHelper = new ProjectHelper(this);
        }
        return projectHelper;
    }

    public SimplifiedProjectHelper getSimplifiedProjectHelper() {
        if (simplifiedProjectHelper == null) {
            simplifiedProjectHelper = new SimplifiedProjectHelper(this);
        }
        return simplifiedProjectHelper;
    }

    public ProjectRoleHelper getProjectRoleHelper() {
        if (projectRoleHelper == null) {
            projectRoleHelper = new ProjectRoleHelper(this);
        }
        return projectRoleHelper;
    }

    public ProjectCategoryHelper getProjectCategoryHelper() {
        if (projectCategoryHelper == null) {
            projectCategoryHelper = new ProjectCategoryHelper(this);
        }
        return projectCategoryHelper;
    }

    public ComponentHelper getComponentHelper() {
        if (componentHelper == null) {
            componentHelper = new ComponentHelper(this);
        }
        return componentHelper;
    }

    public VersionHelper getVersionHelper() {
        if (versionHelper == null) {
            versionHelper = new VersionHelper(this);
        }
        return versionHelper;
    }

    public IssueHelper getIssueHelper() {
        if (issueHelper == null) {
            issueHelper = new IssueHelper(this);
        }
        return issueHelper;
    }

    public CloneIssueHelper getCloneIssueHelper() {
        if (cloneIssueHelper == null) {
            cloneIssueHelper = new CloneIssueHelper(this);
        }
        return cloneIssueHelper;
    }

    public VoteWatchHelper getVoteWatchHelper() {
        if (voteWatchHelper == null) {
            voteWatchHelper = new VoteWatchHelper(this);
        }
        return voteWatchHelper;
    }

    public FieldHelper getFieldHelper() {
        if (fieldHelper == null) {
            fieldHelper = new FieldHelper(this);
        }
        return fieldHelper;
    }

    public FieldContextHelper getFieldContextHelper() {
        if (fieldContextHelper == null) {
            fieldContextHelper = new FieldContextHelper(this);
        }
        return fieldContextHelper;
    }

    public FieldOptionHelper getFieldOptionHelper() {
        if (fieldOptionHelper == null) {
            fieldOptionHelper = new FieldOptionHelper(this);
        }
        return fieldOptionHelper;
    }

    public AttachmentHelper getAttachmentHelper() {
        if (attachmentHelper == null) {
            attachmentHelper = new AttachmentHelper(this);
        }
        return attachmentHelper;
    }

    public WorkHelper getWorkHelper() {
        if (workHelper == null) {
            workHelper = new WorkHelper(this);
        }
        return workHelper;
    }

    public WorkflowHelper getWorkflowHelper() {
        if (workflowHelper == null) {
            workflowHelper = new WorkflowHelper(this);
        }
        return workflowHelper;
    }

    public WorkflowStepHelper getWorkflowStepHelper() {
        if (workflowStepHelper == null) {
            workflowStepHelper = new WorkflowStepHelper(this);
        }
        return workflowStepHelper;
    }

    public TransitionHelper getTransitionHelper() {
        if (transitionHelper == null) {
            transitionHelper = new TransitionHelper(this);
        }
        return transitionHelper;
    }

    /**
     * The export, import and user property getters are protected, unlike most others. Here they
     * are reached only from the dispatch switch in handleRequest.
     */
    protected ExportHelper getExportHelper() {
        if (exportHelper == null) {
            exportHelper = new ExportHelper(this);
        }
        return exportHelper;
    }

    protected ImportHelper getImportHelper() {
        if (importHelper == null) {
            importHelper = new ImportHelper(this);
        }
        return importHelper;
    }

    protected UserPropertyHelper getUserPropertyHelper() {
        if (userPropertyHelper == null) {
            userPropertyHelper = new UserPropertyHelper(this);
        }
        return userPropertyHelper;
    }

    /**
     * Overrides the inherited getter so substitution uses this package's helper.
     * preSetReplacementVariables later gives that helper the original issue.
     */
    @Override
    public SubstitutionHelper getSubstitutionHelper() {
        if (substitutionHelper == null) {
            substitutionHelper = new SubstitutionHelper(this);
        }
        return substitutionHelper;
    }

    public ShortcutHelper getShortcutHelper() {
        if (shortcutHelper == null) {
            shortcutHelper = new ShortcutHelper(this);
        }
        return shortcutHelper;
    }

    public SharedHelper getSharedHelper() {
        if (sharedHelper == null) {
            sharedHelper = new SharedHelper(this);
        }
        return sharedHelper;
    }

    public IssueTypeHelper getIssueTypeHelper() {
        if (issueTypeHelper == null) {
            issueTypeHelper = new IssueTypeHelper(this);
        }
        return issueTypeHelper;
    }

    public IssueTypeSchemeHelper getIssueTypeSchemeHelper() {
        if (issueTypeSchemeHelper == null) {
            issueTypeSchemeHelper = new IssueTypeSchemeHelper(this);
        }
        return issueTypeSchemeHelper;
    }

    public PriorityHelper getPriorityHelper() {
        if (priorityHelper == null) {
            priorityHelper = new PriorityHelper(this);
        }
        return priorityHelper;
    }

    public PrioritySchemeHelper getPrioritySchemeHelper() {
        if (prioritySchemeHelper == null) {
            prioritySchemeHelper = new PrioritySchemeHelper(this);
        }
        return prioritySchemeHelper;
    }

    public PermissionSchemeHelper getPermissionSchemeHelper() {
        if (permissionSchemeHelper == null) {
            permissionSchemeHelper = new PermissionSchemeHelper(this);
        }
        return permissionSchemeHelper;
    }

    public PermissionHelper getPermissionHelper() {
        if (permissionHelper == null) {
            permissionHelper = new PermissionHelper(this);
        }
        return permissionHelper;
    }

    public ApplicationHelper getApplicationHelper() {
        if (applicationHelper == null) {
            applicationHelper = new ApplicationHelper(this);
        }
        return applicationHelper;
    }

    public EntityPropertyHelper getEntityPropertyHelper() {
        if (entityPropertyHelper == null) {
            entityPropertyHelper = new EntityPropertyHelper(this);
        }
        return entityPropertyHelper;
    }

    public WebhookHelper getWebhookHelper() {
        if (webhookHelper == null) {
            webhookHelper = new WebhookHelper(this);
        }
        return webhookHelper;
    }

    public AuditLogHelper getAuditLogHelper() {
        if (auditLogHelper == null) {
            auditLogHelper = new AuditLogHelper(this);
        }
        return auditLogHelper;
    }

    public CopyIssueHelper getCopyIssueHelper() {
        if (copyIssueHelper == null) {
            copyIssueHelper = new CopyIssueHelper(this);
        }
        return copyIssueHelper;
    }

    public ScreenHelper getScreenHelper() {
        if (screenHelper == null) {
            screenHelper = new ScreenHelper(this);
        }
        return screenHelper;
    }

    public ScreenSchemeHelper getScreenSchemeHelper() {
        if (screenSchemeHelper == null) {
            screenSchemeHelper = new ScreenSchemeHelper(this);
        }
        return screenSchemeHelper;
    }

    public IssueTypeScreenSchemeHelper getIssueTypeScreenSchemeHelper() {
        if (issueTypeScreenSchemeHelper == null) {
            issueTypeScreenSchemeHelper = new IssueTypeScreenSchemeHelper(this);
        }
        return issueTypeScreenSchemeHelper;
    }

    public LabelHelper getLabelHelper() {
        if (labelHelper == null) {
            labelHelper = new LabelHelper(this);
        }
        return labelHelper;
    }

    public FieldConfigurationHelper getFieldConfigurationHelper() {
        if (fieldConfigurationHelper == null) {
            fieldConfigurationHelper = new FieldConfigurationHelper(this);
        }
        return fieldConfigurationHelper;
    }

    public FieldConfigurationSchemeHelper getFieldConfigurationSchemeHelper() {
        if (fieldConfigurationSchemeHelper == null) {
            fieldConfigurationSchemeHelper = new FieldConfigurationSchemeHelper(this);
        }
        return fieldConfigurationSchemeHelper;
    }

    public NotificationSchemeHelper getNotificationSchemeHelper() {
        if (notificationSchemeHelper == null) {
            notificationSchemeHelper = new NotificationSchemeHelper(this);
        }
        return notificationSchemeHelper;
    }

    public EventHelper getEventHelper() {
        if (eventHelper == null) {
            eventHelper = new EventHelper(this);
        }
        return eventHelper;
    }

    @Override
    public String getClientName() {
        // This name is recorded as the client in server info built by getServerInfoAlternate.
        return "jira";
    }

    /**
     * Runs before each action that reaches handleRequest's dispatch. It checks that a server and a
     * token or password were given. With a personal access token, it also loads the server info to
     * compare releases.
     */
    protected void verifyRequiredParameters() throws ClientException, RemoteRestException {
        verifyRequiredServer();
        verifyRequiredTokenOrPassword();
        if (isPersonalAccessToken()) {
            String minimumRelease = "8.14";
            // Passing false makes a failed release check return false instead of throwing the
            // generic release message. The token-specific parameter error below is thrown in its
            // place.
            if (!validateJiraRelease(minimumRelease, false, "")) {
                throw new ParameterClientException("Token parameter is only valid for Jira Cloud or "
                    + "Jira version " + minimumRelease + " or higher.");
            }
        }
    }

    @Override
    public ExitResult handleActionRequest() throws ClientException, RemoteRestException {
        // The inherited handling goes first, and any non-null result from it ends the request
        // here.
        ExitResult result = super.handleActionRequest();
        if (result != null) {
            return result;
        }
        // Any action that handleRequest handles becomes a SUCCESS result carrying its message. A
        // null message means the action was not handled there, and the cases below are tried next.
        String message = handleRequest(getActionMetadata().getName());
        if (message != null) {
            return new ExitResult(ExitCode.SUCCESS, message);
        }
        // The actions in this switch fall through handleRequest's second switch to null. They
        // still go through its parameter and license checks first, so they are verified before
        // running here. toAction may return null, which is checked before switching.
        Action action = Action.toAction(getActionMetadata().getName());
        if (action != null) {
            switch (action) {
                // Workflow step actions resolve the workflow or the step from required parameters
                // before calling the helper. A missing workflow or step name stops the action
                // before any change.
                case ADDWORKFLOWSTEP:               return getWorkflowStepHelper().addWorkflowStep(getRequiredWorkflow(), getRequiredString("step", "name"), getRequiredString("status"));
                case REMOVEWORKFLOWSTEP:            return getWorkflowStepHelper().removeWorkflowStep(getRequiredWorkflow(), getRequiredString("step"), getFlag("continue"));
                case GETWORKFLOWSTEP:               return getWorkflowStepHelper().getWorkflowStep(getRequiredWorkflowStep());
                case GETWORKFLOWSTEPLIST:           return getWorkflowStepHelper().getWorkflowStepList(getRequiredWorkflow(), getInteger("limit"), getRegexPattern());
                // The clone destination falls back from toProject to project, so a clone without
                // toProject stays in the source project. Copy options are read into a fresh
                // CopyParameters.
                case CLONEISSUE:                    return getCloneIssueHelper().cloneIssue(getRequiredString("issue"), getCloneToProjectParameter(), getIssueTypeParameter(), getCopyParameters());
                case CLONEISSUES:                   return getCloneIssueHelper().cloneIssues(getCloneToProjectParameter(), getRequiredString("jql"), getCopyParameters(), getFlag("continue"));
                default:                            break;
            }
        }
        // Null tells the caller that none of these actions matched.
        return null;
    }

    @Override
    public String handleRequest(String actionString) throws ClientException, RemoteRestException {
        // Inherited actions are handled first. Only when the inherited handling returns null is
        // the action resolved and dispatched here.
        String result = super.handleRequest(actionString);
        if (result == null) {
            Action action = Action.toAction(actionString);
            // This runs for every action that reaches this point, login, logout and license
            // validation included. The server and credentials are therefore checked before
            // anything else.
            verifyRequiredParameters();
            // The first switch only decides the license check. The four actions listed first skip
            // it. Login and logout return at once, with an empty message on Cloud. All other
            // actions validate the license, forcing the Cloud check for actions whose names start
            // with RUN and for child clients.
            switch (action) {
                case VALIDATELICENSE :
                case GETSERVERINFO:
                case INSTALLAPP:
                case GETAPP:
                    break;
                // Outside Cloud, login uses this client's user and password, and logout uses the
                // same authentication helper. On Cloud both are no-ops that return an empty
                // message.
                case LOGIN :                        return isCloud() ? "" : getAuthenticationHelper().login(getUser(), getPassword(), true);
                case LOGOUT:                        return isCloud() ? "" : getAuthenticationHelper().logout();
                default:                            validateLicense(action.toString().startsWith("RUN") || (parentClient != null));
            }
            // The second switch dispatches the action. Most cases read their parameters inline and
            // return the helper's message. Checks such as verifyRequired, verifyCloud,
            // runFromSetUp or doWebSudoLogin come first on the same line, so a failure there stops
            // the action before the helper is called.
            switch (action) {
                case VALIDATELICENSE:               return validateLicense(true);
                // The detailed form is requested when outputFormat is above 1. Any lower value
                // gives the one-line summary built in getServerInfo.
                case GETSERVERINFO:                 return getServerInfo(getInt("outputFormat") > 1);
                // App installation skipped the license check in the first switch. verifyRequired
                // checks url, file and app, and then the app helper of getUpmClient installs from
                // whichever was given.
                case INSTALLAPP:                    verifyRequired("url", "file", "app"); return getUpmClient().getAppHelper().installApp(getString("url"), getFileParameter(), getAppParameter(), getString("version"), true);
                case GETAPP:                        return getUpmClient().getAppHelper().getApp(getRequiredAppParameter());
                // Each action whose name starts with RUNFROM calls runFromSetUp before reading its
                // list. Here jql and project are checked together and then read as optional
                // strings.
                case RUNFROMISSUELIST:              runFromSetUp(); verifyRequired("jql", "project"); return getIssueHelper().runFromIssueList(getString("jql"), getString("project"), getLimitParameter(), getInteger("outputFormat"));
                case RUNFROMPROJECTLIST:            runFromSetUp(); return getProjectHelper().runFromProjectList(getUserHelper().getUserRespectingLookup(getString("lead"), false), getStringOrNull("category"), getLimitParameter(), getRegexPattern());
                case RUNFROMVERSIONLIST:            runFromSetUp(); return getVersionHelper().runFromVersionList(getRequiredString("project"), getInteger("limit"), getRegexPattern());
                case RUNFROMCOMPONENTLIST:          runFromSetUp(); return getComponentHelper().runFromComponentList(getRequiredString("project"), getInteger("limit"), getRegexPattern());
                case RUNFROMATTACHMENTLIST:         runFromSetUp(); return getAttachmentHelper().runFromAttachmentList();
                case RUNFROMWORKFLOWLIST:           runFromSetUp(); return getWorkflowHelper().runFromWorkflowList(getInteger("limit"), getRegexPattern());
                case RUNFROMWORKFLOWSCHEMELIST:     runFromSetUp(); return getWorkflowHelper().runFromWorkflowSchemeList(getInteger("limit"), getRegexPattern());
                case RUNFROMUSERLIST:               runFromSetUp(); return getUserHelper().runFromUserList(getFlag("includeInactive"), getFlag("quiet"), getFlag("simulate"), getInt("limit"), getRegexPattern(), getFlag("continue"));
                case RUNFROMGROUPLIST:              runFromSetUp(); return getUserHelper().runFromGroupList(getInt("limit"), getRegexPattern());
                case RUNFROMCOMMENTLIST:            runFromSetUp(); return getCommentHelper().runFromCommentList(getRequiredString("issue"), getInt("limit"), getRegexPattern());
                // Remote link list runs read both regex and regex2 through getRegexPatternSafe
                // instead of getRegexPattern.
                case RUNFROMREMOTELINKLIST:         runFromSetUp(); return getRemoteLinkHelper().runFromRemoteLinkList(getRequiredString("issue"), getString("link"), getInteger("limit"), getRegexPatternSafe(), getRegexPatternSafe("regex2"));
                case RUNFROMLINKLIST:               runFromSetUp(); return getLinkHelper().runFromLinkList(getRequiredString("issue", "jql"), getFlag("issue"), getInteger("limit"), getRegexPattern());
                case RUNFROMPROJECTCATEGORYLIST:    runFromSetUp(); return getProjectCategoryHelper().runFromProjectCategoryList(getInteger("limit"), getRegexPattern());
                case RUNFROMSHORTCUTLIST:           runFromSetUp(); return getShortcutHelper().runFromShortcutList(getRequiredString("project"), getInteger("limit"), getRegexPattern());
                case RUNFROMFIELDLIST:              runFromSetUp(); return getFieldHelper().runFromFieldList(hasOption("custom"), getLimitParameter(), getRegexPattern());

                case GETSHORTCUTLIST:               return getShortcutHelper().getShortcutList(getRequiredString("project"), getLimitParameter(), getRegexPattern());
                case ADDSHORTCUT:                   return getShortcutHelper().addShortcut(getRequiredString("project"), getString("name"), getString("url"));
                // Shortcut removal accepts a name or an id. The one not given is passed as null to
                // the helper.
                case REMOVESHORTCUT:                verifyRequired("name", "id"); return getShortcutHelper().removeShortcut(getRequiredString("project"), getStringOrNull("name"), getLongOrNull("id"), getFlag("continue"));

                // The custom field list is the general field list with its custom switch forced
                // on. GETFIELDLIST instead reads that switch from the custom option.
                case GETCUSTOMFIELDLIST:            return getFieldHelper().getFieldList(true, getInteger("outputFormat"), getLimitParameter(), getRegexPattern());
                case GETFIELDLIST:                  return getFieldHelper().getFieldList(hasOption("custom"), getInteger("outputFormat"), getLimitParameter(), getRegexPattern());
                // The field name comes from field or name. search and reference stay null when
                // they are absent.
                case ADDCUSTOMFIELD:                return getFieldHelper().addCustomField(getRequiredString("field", "name"), getString("description"), getRequiredString("type"), getStringOrNull("search"), getStringOrNull("reference"), getFlag("continue"));
                case UPDATECUSTOMFIELD:             return getFieldHelper().updateCustomField(getRequiredString("field"), getString("name"), getString("description"), getStringOrNull("search"));
                case REMOVECUSTOMFIELD:             return getFieldHelper().removeCustomField(getRequiredString("field", "name"), getFlag("continue"));
                case GETCUSTOMFIELDCONTEXTLIST:     return getFieldContextHelper().getFieldContextList(getRequiredString("field"), getLimitParameter(), getRegexPattern());
                case ADDCUSTOMFIELDCONTEXT:         return getFieldContextHelper().addCustomFieldContext(getRequiredString("field"), getRequiredString("name"), getString("description"), getString("issueType"), getString("project"), getFlag("continue"));
                case UPDATECUSTOMFIELDCONTEXT:      return getFieldContextHelper().updateCustomFieldContext(getRequiredString("field"), getRequiredString("context"), getString("name"), getString("description"), getString("issueType"), getString("project"));
                // The context comes from context, or from name when context is not given.
                case REMOVECUSTOMFIELDCONTEXT:      return getFieldContextHelper().removeCustomFieldContext(getRequiredString("field"), getStringWithAlternate("context", "name"), getFlag("continue"));
                case RUNFROMCUSTOMFIELDCONTEXTLIST: runFromSetUp(); return getFieldContextHelper().runFromFieldContextList(getRequiredString("field"), getInt("limit"), getRegexPattern());
                case ADDCUSTOMFIELDCONTEXTTOPROJECT:return getFieldContextHelper().addCustomFieldContextToProject(getRequiredString("field"), getRequiredString("context"), getString("project"));
                case REMOVECUSTOMFIELDCONTEXTFROMPROJECT: return getFieldContextHelper().removeCustomFieldContextFromProject(getRequiredString("field"), getRequiredString("context"), getString("project"));
                case GETCUSTOMFIELDOPTIONLIST:      return getFieldOptionHelper().getOptionList(getRequiredString("field"), getString("context"), getLimitParameter(), getRegexPattern());
                // Option actions pass the options parameter's array through Arrays.asList, a
                // fixed-size view of that array. Enable and disable share
                // toggleCustomFieldOptions, with true or false.
                case ADDCUSTOMFIELDOPTIONS:         return getFieldOptionHelper().addCustomFieldOptions(getRequiredString("field", "name"), getString("context"), Arrays.asList(getStringArray("options")), getFlag("continue"));
                case ENABLECUSTOMFIELDOPTIONS:      return getFieldOptionHelper().toggleCustomFieldOptions(getRequiredString("field", "name"), getString("context"), Arrays.asList(getStringArray("options")), true, getFlag("continue"));
                case DISABLECUSTOMFIELDOPTIONS:     return getFieldOptionHelper().toggleCustomFieldOptions(getRequiredString("field", "name"), getString("context"), Arrays.asList(getStringArray("options")), false, getFlag("continue"));
                case UPDATECUSTOMFIELDOPTIONS:      return getFieldOptionHelper().updateCustomFieldOptions(getRequiredString("field", "name"), getString("context"), Arrays.asList(getStringArray("options")));
                case REMOVECUSTOMFIELDOPTIONS:      return getFieldOptionHelper().removeCustomFieldOptions(getRequiredString("field", "name"), getString("context"), Arrays.asList(getStringArray("options")), getFlag("continue"));


                case GETPROJECTTEMPLATELIST:        return getProjectHelper().getProjectTemplateList(getRegexPattern());
                case CREATEPROJECT: {
                    // Project create, update and clone start with doWebSudoLogin(false), and the
                    // boolean it returns is ignored. The lead is resolved through user lookup, and
                    // the category by name, before the helper is called.
                    doWebSudoLogin(false); return getProjectHelper().createProject(getRequiredString("project"), null, getString("name"), getUserHelper().getUserRespectingLookup(getRequiredString("lead"), false), ProjectSchemes.getInstanceFromParameters(this), getString("defaultAssignee"), getString("description"), getString("url"), getProjectCategoryHelper().getCategory(getString("category"), false, true), getString("template"), getString("type"), null, getFlag("continue"));
                }
                case UPDATEPROJECT: {
                    doWebSudoLogin(false); return getProjectHelper().updateProject(getRequiredString("project"), null, getUserHelper().getUserRespectingLookup(getString("lead"), false), false, true);
                }
                case CLONEPROJECT: {
                    doWebSudoLogin(false); return getProjectHelper().cloneProject(getRequiredString("project"), getRequiredString("toProject"), getString("name"), getStringOrNull("lead"), ProjectSchemes.getInstanceFromParameters(this), getStringOrNull("defaultAssignee"), getStringOrNull("description"), getStringOrNull("url"), getProjectCategoryHelper().getCategory(getString("category"), false, true), getString("template"), getString("type"), getCopyParameters());
                }
                case DELETEPROJECT:                 return getProjectHelper().deleteProject(getRequiredString("project"), getFlag("continue"));
                // Restore is limited to Cloud. It calls restoreProject with false, whereas
                // UNARCHIVEPROJECT calls the same method with true.
                case RESTOREPROJECT:                verifyCloud(); return getProjectHelper().restoreProject(getRequiredString("project", "id"), getFlag("continue"), false);
                case GETPROJECT:                    return getProjectHelper().getProject(getRequiredString("project"), getFlag("suppressId"));
                case GETPROJECTLIST:                return getProjectHelper().getProjectList(getUserHelper().getUserRespectingLookup(getString("lead"), false), getStringOrNull("category"), getString("jql"), getInt("limit"), getRegexPattern(), getInteger("outputFormat"));

                case GETPROJECTCATEGORY:            return getProjectCategoryHelper().getProjectCategory(getRequiredString("category", "name"));
                case ADDPROJECTCATEGORY:            return getProjectCategoryHelper().addProjectCategory(getRequiredString("name", "category"), getString("description"), getFlag("continue"));
                case UPDATEPROJECTCATEGORY:         return getProjectCategoryHelper().updateProjectCategory(getRequiredString("category"), getStringOrNull("name"), getStringOrNull("description"));
                case REMOVEPROJECTCATEGORY:         return getProjectCategoryHelper().removeProjectCategory(getRequiredString("category", "name"));
                case GETPROJECTCATEGORYLIST:        return getProjectCategoryHelper().getProjectCategoryList(getInteger("limit"), getRegexPattern());
                case CREATEFILTER:                  return getFilterHelper().createFilter(getRequiredString("name", "filter"), getRequiredString("jql"), getString("description"), getFlag("favorite"));
                // Filter update, get and delete need filter or id. getFilterId resolves the pair
                // to a single id before the helper works on it.
                case UPDATEFILTER:                  verifyRequired("filter", "id"); return getFilterHelper().updateFilter(getFilterHelper().getFilterId(getLongOrNull("id"),  getStringOrNull("filter"), true), getStringOrNull("name"), getStringOrNull("jql"), getStringOrNull("description"), getFlag("favorite"));
                case GETFILTER:                     verifyRequired("filter", "id"); return getFilterHelper().getFilter(getFilterHelper().getFilterId(getLongOrNull("id"), getStringOrNull("filter"), true));
                case DELETEFILTER:                  verifyRequired("filter", "id"); return getFilterHelper().deleteFilter(getLongOrNull("id"), getStringOrNull("filter"), getFlag("continue"));
                // The share scope value is upper-cased before use, so the parameter may be given
                // in any case.
                case SETSHARESCOPE:                 return getFilterHelper().setShareScope(getRequiredString("value").toUpperCase());
                // Changing a filter owner is limited to Cloud, and the new owner comes from
                // userId.
                case SETFILTEROWNER:                verifyCloud(); return getFilterHelper().setFilterOwner(getFilterHelper().getFilterId(getLongOrNull("id"), getStringOrNull("filter"), true), getStringOrNull("userId"));
                case GETFILTERLIST:                 return getFilterHelper().getFilterList(getFlag("favorite"), getInteger("limit"), getRegexPattern());
                case RUNFROMFILTERLIST:             runFromSetUp(); return getFilterHelper().runFromFilterList(getFlag("favorite"), getInteger("limit"), getRegexPattern());
                // Two checks run in order: first the filter, then the holder given as type,
                // project, group or userId.
                case ADDFILTERPERMISSION:           verifyRequired("filter"); verifyRequired("type", "project", "group", "userId"); return getFilterHelper().addFilterPermission(getString("filter"), getString("permission"), getString("type"), getString("value"), getString("project"), getString("role"), getString("group"), getString("userId"));
                case REMOVEFILTERPERMISSION:        return getFilterHelper().removeFilterPermission(getRequiredString("filter"), getRequiredLong("id"), getFlag("continue"));
                case GETFILTERPERMISSIONLIST:       return getFilterHelper().getFilterPermissionList(getRequiredString("filter"), getInteger("limit"));

                case GETVERSION:                    return getVersionHelper().getVersion(getRequiredString("project"),  getRequiredString("version", "name"));
                case ADDVERSION: {
                    // Version descriptions pass through convertNewLine before use. The copy case
                    // reads the description with getStringOrNull, so an absent description reaches
                    // copyVersion as null.
                    String description = CliUtils.convertNewLine(getString("description"));
                    return getVersionHelper().addVersion(getRequiredString("project"), getRequiredString("version", "name"), description, getStringOrNull("after"), getStringOrNull("startDate"), getStringOrNull("date"), getFlag("replace"), getFlag("continue"));
                }
                case UPDATEVERSION: {
                    String description = CliUtils.convertNewLine(getString("description"));
                    return getVersionHelper().updateVersion(getRequiredString("project"), getRequiredString("version", "name"), getString("name"), description, getStringOrNull("after"), getStringOrNull("startDate"), getStringOrNull("date"));
                }
                case COPYVERSION: {
                    String description = CliUtils.convertNewLine(getStringOrNull("description"));
                    // The destination project comes from toProject or project, and the new version
                    // name from name or version.
                    return getVersionHelper().copyVersion(getRequiredString("project"), getRequiredString("version", "name"), getRequiredString("toProject", "project"), getRequiredString("name", "version"), getFlag("replace"), description, getStringOrNull("after"), getStringOrNull("startDate"), getStringOrNull("date"));
                }
                case COPYVERSIONS:                  return getVersionHelper().copyVersions(getRequiredString("project"), getRequiredString("toProject"), getFlag("replace"));
                case DELETEVERSION:                 return getVersionHelper().deleteVersion(getRequiredString("project"), getRequiredString("version", "name"), getString("affectsVersions"), getString("fixVersions"), getFlag("continue"));
                // Release and unrelease share releaseVersion, with true or false. Archive and
                // unarchive share archiveVersion in the same way.
                case RELEASEVERSION:                return getVersionHelper().releaseVersion(getRequiredString("project"), getRequiredString("version", "name"), true, getStringOrNull("date"), getStringOrNull("description"), getDateFormatHelper(), getFlag("continue"));
                case UNRELEASEVERSION:              return getVersionHelper().releaseVersion(getRequiredString("project"), getRequiredString("version", "name"), false, getStringOrNull("date"), getStringOrNull("description"), getDateFormatHelper(), getFlag("continue"));
                case ARCHIVEVERSION:                return getVersionHelper().archiveVersion(getRequiredString("project"), getRequiredString("version", "name"), true, getStringOrNull("description"), getFlag("continue"));
                case UNARCHIVEVERSION:              return getVersionHelper().archiveVersion(getRequiredString("project"), getRequiredString("version", "name"), false, getStringOrNull("description"), getFlag("continue"));

                case GETCOMPONENT:                  return getComponentHelper().getComponent(getRequiredString("project"), getRequiredString("component", "name"));
                case ADDCOMPONENT:                  return getComponentHelper().addComponent(getRequiredString("project"), getRequiredString("component", "name"), CliUtils.convertNewLine(getString("description")), getString("lead"), getString("defaultAssignee"), getFlag("replace"), getFlag("continue"));
                case UPDATECOMPONENT:               return getComponentHelper().updateComponent(getRequiredString("project"), getRequiredString("component", "name"), getStringOrNull("name"), getStringOrNull("description"), getStringOrNull("lead"), getStringOrNull("defaultAssignee"));
                // verifyNotCloud refuses component archiving and unarchiving on Cloud before any
                // lookup is made.
                case ARCHIVECOMPONENT:              verifyNotCloud(); return getComponentHelper().archiveComponent(getRequiredString("project"), getRequiredString("component"), true);
                case UNARCHIVECOMPONENT:            verifyNotCloud(); return getComponentHelper().archiveComponent(getRequiredString("project"), getRequiredString("component"), false);
                // REMOVECOMPONENT and DELETECOMPONENT are aliases that make the same call.
                case REMOVECOMPONENT:
                case DELETECOMPONENT:               return getComponentHelper().removeComponent(getRequiredString("project"), getRequiredString("component", "name"), getFlag("continue"));
                case COPYCOMPONENT: {
                    String component = getRequiredString("component", "name");
                    // Example: component "UI" with name "Front end" and no toComponent gives a
                    // copy named "Front end". With neither toComponent nor name, the copy keeps
                    // the name "UI".
                    String toComponent = getString("toComponent", getString("name", component));
                    String description = CliUtils.convertNewLine(getStringOrNull("description"));
                    return getComponentHelper().copyComponent(getRequiredString("project"), getRequiredString("toProject", "project"), component, toComponent, description, getStringOrNull("lead"), getStringOrNull("defaultAssignee"), getFlag("replace"));
                }
                case COPYCOMPONENTS:                return getComponentHelper().copyComponents(getRequiredString("project"), getRequiredString("toProject"), getString("components"), getFlag("replace"));
                case GETVERSIONLIST:                return getVersionHelper().getVersionList(getRequiredString("project"), getInteger("limit"), getRegexPattern(), getInteger("outputFormat"));
                case GETCOMPONENTLIST:              return getComponentHelper().getComponentList(getRequiredString("project"), getInteger("limit"), getRegexPattern(), getInteger("outputFormat"));
                case GETSECURITYLEVELLIST:          return getProjectHelper().getSecurityLevelList(getRequiredString("project"), getRegexPattern(), getInteger("outputFormat"), getFlag("continue"));

                case GETPROJECTROLELIST:            return getProjectRoleHelper().getProjectRoleList(getString("project"), getRegexPattern());
                // Role and user administration actions call doWebSudoLogin(true), unlike the
                // project actions, which pass false. After the login, doDebugDelay can pause when
                // debugDelay is set.
                case GETPROJECTROLEBYUSERLIST:      { doWebSudoLogin(true); doDebugDelay(); return getProjectRoleHelper().getProjectRoleByUserList(getRequiredString("userId"), getUserHelper().getUserRespectingLookup(getString("lead"), false), getStringOrNull("category"), true, getRegexPattern()); }
                case ADDPROJECTROLE:                { doWebSudoLogin(true); return getProjectRoleHelper().addProjectRole(getRequiredString("name"), getString("description"), getFlag("replace"), getFlag("continue")); }
                case UPDATEPROJECTROLE:             { doWebSudoLogin(true); return getProjectRoleHelper().updateProjectRole(getRequiredString("role"), getStringOrNull("name"), getStringOrNull("description")); }
                case REMOVEPROJECTROLE:             { doWebSudoLogin(true); return getProjectRoleHelper().removeProjectRole(getRequiredString("role", "name"), getFlag("continue")); }

                case GETPROJECTROLEACTORLIST:       return getProjectRoleHelper().getProjectRoleActorList(getRequiredString("project"),  getRequiredString("role"));
                // Adding and removing role actors share addOrRemoveProjectRoleActors, with true or
                // false. userId and group are checked together first.
                case ADDPROJECTROLEACTORS:          verifyRequired("userId", "group"); return getProjectRoleHelper().addOrRemoveProjectRoleActors(getRequiredString("project"), getRequiredString("role"), getString("userId"), getString("group"), true, getFlag("continue"));
                case COPYPROJECTROLEACTORS:         return getProjectRoleHelper().copyProjectRoleActors(getRequiredString("project"), getRequiredString("toProject"));
                case REMOVEPROJECTROLEACTORS:       verifyRequired("userId", "group"); return getProjectRoleHelper().addOrRemoveProjectRoleActors(getRequiredString("project"), getRequiredString("role"), getString("userId"), getString("group"), false, false);

                // getRequiredString is called here only for its check on project or parent. Its
                // value is dropped, and both parameters are read again separately. The update and
                // create-or-update cases below follow the same pattern.
                case CREATEISSUE:                   getRequiredString("project", "parent"); return getIssueHelper().createIssue(getString("project"), getRequiredIssueTypeParameter(), getString("parent"));
                case DELETEISSUE:                   return getIssueHelper().deleteIssue(getRequiredString("issue").toUpperCase(), getFlag("continue"));
                case COPYISSUE:                     return getCopyIssueHelper().copyIssue(getRequiredString("issue"), getRequiredString("toIssue"), getIssueTypeParameter(), getCopyParameters());
                case UPDATEISSUE:                   getRequiredString("issue", "jql"); return getIssueHelper().updateIssue(getString("issue"), getString("jql"), suppressNotify());
                case CREATEORUPDATEISSUE:           getRequiredString("project", "parent"); return getIssueHelper().createOrUpdate(getRequiredString("jql"), getString("project"), getRequiredIssueTypeParameter(), getString("parent"), suppressNotify());
                // The assignee comes from userId when getFlag reports userId as set, and from
                // assignee otherwise.
                case ASSIGNISSUE:                   return getIssueHelper().assignIssue(getRequiredString("issue"), getFlag("userId") ? getString("userId") : getString("assignee"));
                // Several issue and comment actions upper-case the issue key before passing it on.
                case TRANSITIONISSUE:               return getIssueHelper().transitionIssue(getRequiredString("issue").toUpperCase(), getRequiredString("transition"), getString("comment"), getString("role"), getString("group"));
                case GETISSUE:                      return getIssueHelper().getIssue(getRequiredString("issue"), getFlag("suppressId"), getInteger("outputFormat"));
                case GETISSUECOUNT:                 verifyRequired("jql", "project");  return getIssueHelper().getIssueCount(getString("jql"), getString("project"));
                case GETISSUEHISTORYLIST:           return getIssueHelper().getIssueHistoryList();
                case ADDCOMMENT:                    verifyRequired("comment", "file"); return getCommentHelper().addComment(getRequiredString("issue").toUpperCase(), getString("comment"), getString("role"), getString("group"));
                case REMOVECOMMENT:                 return getCommentHelper().removeComment(getRequiredString("issue").toUpperCase(), getRequiredLong("id"));
                case GETCOMMENT:                    return getCommentHelper().getComment(getRequiredString("issue").toUpperCase(), getRequiredLong("id"));
                case UPDATECOMMENT:                 return getCommentHelper().updateComment(getRequiredString("issue").toUpperCase(), getRequiredLong("id"), getStringOrNull("comment"), getStringOrNull("role"), getStringOrNull("group"));
                case GETCOMMENTLIST:                return getCommentHelper().getCommentList();
                case GETCOMMENTS:                   return getCommentHelper().getComments();

                case ADDATTACHMENT:                 return getAttachmentHelper().addAttachment(getRequiredString("issue"), getRequiredFileParameter(), getString("name"));
                case ADDATTACHMENTS:                return getAttachmentHelper().addAttachments(getRequiredString("issue"), getRequiredFileParameter(), getFlag("recursive"), getRegexPattern());
                case REMOVEATTACHMENT:              return getAttachmentHelper().removeAttachment(getRequiredString("issue"));
                case COPYATTACHMENTS:               return getAttachmentHelper().copyAttachments(getRequiredString("issue"), getRequiredString("toIssue"), getString("name"), getRegexPattern());

                case GETFIELDINFO:                  return getFieldHelper().getFieldInfo(getString("issue"), getRequiredStringArray("field"), getString("reference"));
                case GETFIELDVALUE:                 return getFieldHelper().getFieldValue(getRequiredString("issue"), getRequiredStringArray("field"), getFlag("withId"), getString("reference"), getFlag("quiet"), getInteger("outputFormat"));
                // Optional texts arrive as null when absent. The appendText, append and subtract
                // switches and the suppressNotify setting go along with them.
                case SETFIELDVALUE:                 return getFieldHelper().setFieldValue(getRequiredString("issue"), getRequiredString("field"), getStringOrNull("value"), getStringOrNull("values"), getFileParameter(), getString("field2"), getStringOrNull("values2"), getFlag("appendText"), getFlag("append"), getFlag("subtract"), suppressNotify());
                case MODIFYFIELDVALUE:              verifyRequired("findReplace", "findReplaceRegex"); return getFieldHelper().modifyFieldValue(getRequiredString("issue"), getRequiredString("field"), getString("field2"), suppressNotify());
                // The destination key from toIssue is upper-cased, like the source issue key.
                case COPYFIELDVALUE:                return getFieldHelper().copyFieldValue(getRequiredString("issue").toUpperCase(), getString("toIssue").toUpperCase(), getRequiredString("field"), getString("field2"), suppressNotify());

                case GETSUBSTITUTIONVALUES:         return getFieldHelper().getSubstitutionValues(getString("issue"), getRequiredStringArray("field"), getString("reference"), getFlag("quiet"));

                // Listing labels is limited to Cloud. Adding and removing labels on an issue share
                // one helper method, with true or false.
                case GETLABELLIST:                  verifyCloud(); return getLabelHelper().getLabelList(getLimitParameter(), getRegexPattern());
                case ADDLABELS:                     return getIssueHelper().addOrRemoveLabelsForIssue(getRequiredString("issue"), getRequiredString("labels"), true, suppressNotify());
                case REMOVELABELS:                  return getIssueHelper().addOrRemoveLabelsForIssue(getRequiredString("issue"), getRequiredString("labels"), false, suppressNotify());

                case GETATTACHMENT:                 return getAttachmentHelper().getAttachment(getRequiredString("issue"));
                case GETATTACHMENTLIST:             return getAttachmentHelper().getAttachmentList(getRequiredString("issue"), getRegexPattern(), getString("dateFormat"), getInteger("outputFormat"));

                case GETLINKLIST:                   return getLinkHelper().getLinkList(getRequiredString("issue", "jql"), getFlag("issue"), getInt("limit"), getRegexPattern());

                case ADDWATCHERS:                   return getVoteWatchHelper().addWatchers(getRequiredString("issue"), getString("userId"));
                case REMOVEWATCHERS:                return getVoteWatchHelper().removeWatchers(getRequiredString("issue"), getString("userId"));
                case GETWATCHERLIST:                return getVoteWatchHelper().getWatcherList(getRequiredString("issue"));
                // Vote actions pass no parameters from here beyond the add-or-remove switch.
                case ADDVOTE:                       return getVoteWatchHelper().handleVote(true);
                case REMOVEVOTE:                    return getVoteWatchHelper().handleVote(false);
                case GETVOTERLIST:                  return getVoteWatchHelper().getVoterList(getRequiredString("issue"));

                case LINKISSUE:                     return getLinkHelper().linkIssue(getRequiredString("issue"), getRequiredString("toIssue"), getRequiredString("link"));
                case DELETELINK:                    return getLinkHelper().deleteLink(getRequiredString("issue"), getRequiredString("toIssue"), getRequiredString("link"));

                case GETLINKTYPELIST:               return getLinkHelper().getLinkTypeList();
                case ADDLINKTYPE:                   return getLinkHelper().addLinkType(getRequiredString("name"), getRequiredString("description"), getFlag("continue"));
                case UPDATELINKTYPE:                verifyRequired("name", "description"); return getLinkHelper().updateLinkType(getRequiredString("link"), getString("name"), getString("description"));
                case REMOVELINKTYPE:                return getLinkHelper().removeLinkType(getRequiredString("link"), getFlag("continue"));

                // limit and outputFormat are read as nullable integers here, so the helper can
                // tell an absent value from a given one.
                case GETISSUELIST:                  return getIssueHelper().getIssueList(getString("jql"), getString("project"), getIntegerOrNull("limit"), getIntegerOrNull("outputFormat"), getFlag("withId"));

                case ADDWORK:                       return getWorkHelper().addWork(getRequiredString("issue"), getString("estimate"), getFlag("autoAdjust"), suppressNotify());
                case REMOVEWORK:                    return getWorkHelper().removeWork(getRequiredString("issue"), getRequiredLong("id"), getString("estimate"), getFlag("autoAdjust"), suppressNotify());
                case UPDATEWORK:                    return getWorkHelper().updateWork(getRequiredString("issue"), getRequiredLong("id"), getStringOrNull("estimate"), getFlag("autoAdjust"), suppressNotify());
                case GETWORKLIST:                   return getWorkHelper().getWorkList(getRequiredString("issue"), getInteger("outputFormat"), getInteger("limit"), getRegexPattern());

                case GETUSER:                       return getUserHelper().getUser(getStringOrNull("userKey"), getStringOrNull("userId"), getStringOrNull("name"));

                case ADDUSER: {
                    doWebSudoLogin(true);
                    return getUserHelper().addUser(getRequiredString("userId"), getString("userPassword"), getRequiredString("userEmail"), getString("userFullName"), getFlag("notify"), getFlag("preserveCase"), getString("group"), getFlag("continue"));
                }
                case UPDATEUSER: {
                    // User updates are refused on Cloud before the web sudo login. The user comes
                    // from userId or userKey, and getFlag("userId") is passed along with it.
                    verifyNotCloud(); doWebSudoLogin(true); return getUserHelper().updateUser(getRequiredString("userId", "userKey"), getFlag("userId"), getStringOrNull("userEmail"), getStringOrNull("userFullName"), getStringOrNull("userPassword"), getString("newUserId"));

                }
                case REMOVEUSER:                    { doWebSudoLogin(true); return getUserHelper().removeUser(getRequiredString("userId"), getFlag("continue")); }
                case ADDGROUP:                      { doWebSudoLogin(true); return getUserHelper().addGroup(getRequiredString("group"), getFlag("preserveCase"), getFlag("continue")); }
                case REMOVEGROUP:                   { doWebSudoLogin(true); return getUserHelper().removeGroup(getRequiredString("group"), getString("defaultGroup"), getFlag("continue")); }
                case ADDUSERTOGROUP:                { doWebSudoLogin(true); return getUserHelper().addUserToGroup(getRequiredString("userId"), getRequiredString("group"), getFlag("autoGroup"), getFlag("preserveCase"), getFlag("continue")); }
                case REMOVEUSERFROMGROUP:           { doWebSudoLogin(true); return getUserHelper().removeUserFromGroup(getRequiredString("userId"), getRequiredString("group"), getFlag("continue")); }

                case UPDATEUSERPROPERTY:            return getUserPropertyHelper().updateUserProperty();
                case REMOVEUSERPROPERTY:            return getUserPropertyHelper().removeUserProperty();

                case GETUSERLIST:                   return getUserHelper().getUserList(getFlag("includeInactive"), getInt("limit"), getRegexPattern(), getInteger("outputFormat"), getFlag("continue"));
                case GETGROUPLIST:                  return getUserHelper().getGroupList(getInt("limit"), getRegexPattern());

                case CREATEWORKFLOW:                return getWorkflowHelper().createWorkflow(getRequiredString("workflow", "name"), getString("description"));
                case GETWORKFLOW:                   return getWorkflowHelper().getWorkflow(getRequiredString("workflow", "name"), getString("dateFormat"));
                // Importing a workflow is refused on Cloud and needs a file parameter.
                case IMPORTWORKFLOW:                verifyNotCloud(); return getWorkflowHelper().importWorkflow(getRequiredString("workflow", "name"), getString("description"), getRequiredFileParameter());
                case EXPORTWORKFLOW:                return getWorkflowHelper().exportWorkflow(getRequiredString("workflow", "name"));
                case DELETEWORKFLOW:                return getWorkflowHelper().deleteWorkflow(getRequiredString("workflow", "name"), getFlag("continue"));

                case GETWORKFLOWLIST:               return getWorkflowHelper().getWorkflowList(getInteger("limit"), getRegexPattern(), getString("dateFormat"));
                case COPYWORKFLOW:                  return getWorkflowHelper().copyWorkflow(getRequiredString("workflow"), getRequiredString("name"), getString("description"));

                case ADDTRANSITION:                 return getTransitionHelper().addTransition(getRequiredWorkflowStep(), getRequiredString("name"), getString("description"), getString("transition"), getString("screen"));
                case REMOVETRANSITION:              return getTransitionHelper().removeTransition(getRequiredWorkflowStep(), getRequiredString("transition"));

                case ADDTRANSITIONFUNCTION:         return getTransitionHelper().addTransitionFunction(getRequiredWorkflowStep(), getRequiredString("transition"), getRequiredString("type"), getRequiredString("functionKey"));
                case REMOVETRANSITIONFUNCTION:      return getTransitionHelper().removeTransitionFunction(getRequiredWorkflowStep(), getRequiredString("transition"), getRequiredString("type"), getRequiredString("name"));
                case MOVETRANSITIONFUNCTION:        return getTransitionHelper().moveTransitionFunction(getRequiredWorkflowStep(), getRequiredString("transition"), getRequiredString("type"), getRequiredString("name"), getRequiredString("after"));
                case GETTRANSITIONFUNCTIONLIST:     return getTransitionHelper().getTransitionFunctionList(getRequiredWorkflow(), getString("step"), getString("transition"), getString("type"), getInteger("limit"), getRegexPattern());

                case GETTRANSITIONLIST:             return getIssueHelper().getTransitionList(getRequiredString("issue").toUpperCase(), getInteger("outputFormat"));

                case CREATEWORKFLOWSCHEME:          return getWorkflowHelper().createWorkflowScheme(getRequiredString("name", "workflowScheme"), getString("description"), getString("workflow"));
                case GETWORKFLOWSCHEME:             return getWorkflowHelper().getWorkflowScheme(getRequiredString("name", "workflowScheme"));
                case GETWORKFLOWSCHEMELIST:         return getWorkflowHelper().getWorkflowSchemeList(getInteger("limit"), getRegexPattern(), getInteger("outputFormat"));
                // id is declared in the switch block, and its scope covers every later case. That
                // is why the issue type scheme case below uses the name idScheme. A given id wins,
                // and the name is then passed as null.
                case DELETEWORKFLOWSCHEME:          verifyRequired("workflowScheme", "name", "id"); Long id = getLongOrNull("id"); return getWorkflowHelper().deleteWorkflowScheme(id, (id != null) ? null : getRequiredString("workflowScheme", "name"), getFlag("continue"));
                case ASSOCIATEWORKFLOW:             return getWorkflowHelper().associateWorkflow(getRequiredString("workflowScheme"), getRequiredString("workflow", "name"), getString("issueType"));

                case GETISSUETYPELIST:              return getIssueTypeHelper().getIssueTypeList(getString("project"), getInt("limit"), getRegexPattern());
                case CREATEISSUETYPE:               return getIssueTypeHelper().createIssueType(getRequiredString("issueType", "name"), getString("description"), getString("type"), getFlag("continue"));
                case UPDATEISSUETYPE:               return getIssueTypeHelper().updateIssueType(getRequiredString("issueType"), getString("name"), getString("description"));
                case DELETEISSUETYPE:               return getIssueTypeHelper().deleteIssueType(getRequiredString("issueType"), getString("defaultIssueType"), getFlag("continue"));

                case GETISSUETYPESCHEMELIST: {
                    // The legacy option switches to the generic configuration listing, with issue
                    // type and project columns. Without it, the issue type scheme helper lists the
                    // schemes.
                    if (hasOption("legacy")) {
                        return getConfigManagementHelper().getList(ConfigManagementHelper.TYPE.ISSUE_TYPE_SCHEME, getInt("limit"), getRegexPattern(), "Issue Types", "Projects");
                    }
                    return getIssueTypeSchemeHelper().getIssueTypeSchemeList(getInteger("outputFormat"), getInt("limit"), getRegexPattern());
                }
                case GETISSUETYPESCHEME:            return getIssueTypeSchemeHelper().getIssueTypeScheme(getRequiredString("issueTypeScheme", "name"));
                // Create and update share createOrUpdateIssueTypeScheme. Create passes null for
                // the new name and requires issueType, while update passes the name and an
                // optional issueType.
                case CREATEISSUETYPESCHEME:         return getIssueTypeSchemeHelper().createOrUpdateIssueTypeScheme(getRequiredString("issueTypeScheme", "name"), null, getString("description"), getString("defaultIssueType"), getRequiredString("issueType"), true);
                case UPDATEISSUETYPESCHEME:         return getIssueTypeSchemeHelper().createOrUpdateIssueTypeScheme(getRequiredString("issueTypeScheme", "name"), getString("name"), getString("description"), getString("defaultIssueType"), getStringOrNull("issueType"), false);
                case DELETEISSUETYPESCHEME:         verifyRequired("issueTypeScheme", "name", "id"); Long idScheme = getLongOrNull("id"); return getIssueTypeSchemeHelper().deleteIssueTypeScheme(idScheme, (idScheme != null) ? null : getRequiredString("issueTypeScheme", "name"), getFlag("continue"));

                case GETSTATUSLIST:                 return getSystemHelper().getStatusList(getString("project"));

                case GETSCREENLIST:                 return getScreenHelper().getScreenList(getInteger("outputFormat"), getInt("limit"), getRegexPattern());
                case ADDSCREEN:                     return getScreenHelper().addScreen(getRequiredString("screen", "name"), getString("description"), getFlag("continue"));
                case UPDATESCREEN:                  verifyRequired("name", "description"); return getScreenHelper().updateScreen(getRequiredString("screen"), getString("name"), getString("description"));
                case COPYSCREEN:                    return getScreenHelper().copyScreen(getRequiredString("screen"), getString("name"), getString("description"));
                // The screen is taken from screen, or else from the id converted to a string. The
                // helper therefore receives a single identifier either way.
                case REMOVESCREEN:                  verifyRequired("screen", "id"); return getScreenHelper().removeScreen(getString("screen", CliUtils.getString(getLongOrNull("id"))), getFlag("continue"));

                case GETSCREENTABLIST:              return getScreenHelper().getScreenTabList(getRequiredString("screen"), getInt("limit"), getRegexPattern());
                case ADDSCREENTAB:                  return getScreenHelper().addScreenTab(getRequiredString("screen"), getRequiredString("tab", "name"), getFlag("continue"));
                case UPDATESCREENTAB:               verifyRequired("name", "after"); return getScreenHelper().updateScreenTab(getRequiredString("screen"), getRequiredString("tab"), getString("name"), getStringOrNull("after"));
                case REMOVESCREENTAB:               return getScreenHelper().removeScreenTab(getRequiredString("screen"), getRequiredString("tab"), getFlag("continue"));

                case GETSCREENFIELDLIST:            return getScreenHelper().getScreenFieldList(getRequiredString("screen"), getString("tab"));
                case ADDSCREENFIELDS:               return getScreenHelper().addScreenFields(getRequiredString("screen"), getRequiredStringArray("field"), getStringWithAlternate("tab", "name"), getFlag("autoTab"), getFlag("continue"));
                case UPDATESCREENFIELD:             return getScreenHelper().updateScreenField(getRequiredString("screen"), getRequiredString("field"), getRequiredString("after"));
                case REMOVESCREENFIELDS:            return getScreenHelper().removeScreenFields(getRequiredString("screen"), getRequiredStringArray("field"), getFlag("continue"));

                case GETFIELDCONFIGURATIONLIST:     return getFieldConfigurationHelper().getFieldConfigurationList(getInt("limit"), getRegexPattern());
                case ADDFIELDCONFIGURATION:         return getFieldConfigurationHelper().addFieldConfiguration(getRequiredString("fieldConfiguration", "name"), getString("description"), getFlag("continue"));
                case UPDATEFIELDCONFIGURATION:      verifyRequired("fieldConfiguration", "id"); return getFieldConfigurationHelper().updateFieldConfiguration(getLongOrNull("id"), getString("fieldConfiguration"), getString("name"), getString("description"));
                case DELETEFIELDCONFIGURATION:      verifyRequired("fieldConfiguration", "name", "id"); return getFieldConfigurationHelper().deleteFieldConfiguration(getLongOrNull("id"), getStringWithAlternate("fieldConfiguration", "name"), getFlag("continue"));

                case GETFIELDCONFIGURATIONSCHEMELIST: return getFieldConfigurationSchemeHelper().getFieldConfigurationSchemeList(getInt("limit"), getRegexPattern(), getInteger("outputFormat"));
                // ADDFIELDCONFIGURATIONSCHEME and CREATEFIELDCONFIGURATIONSCHEME are aliases that
                // make the same call.
                case ADDFIELDCONFIGURATIONSCHEME:
                case CREATEFIELDCONFIGURATIONSCHEME: return getFieldConfigurationSchemeHelper().createFieldConfigurationScheme(getRequiredString("fieldConfigurationScheme", "name"), getString("description"), getFlag("continue"));
                case UPDATEFIELDCONFIGURATIONSCHEME: verifyRequired("fieldConfigurationScheme", "id"); return getFieldConfigurationSchemeHelper().updateFieldConfigurationScheme(getLongOrNull("id"), getString("fieldConfigurationScheme"), getString("name"), getString("description"));
                case DELETEFIELDCONFIGURATIONSCHEME: verifyRequired("fieldConfigurationScheme", "name", "id"); return getFieldConfigurationSchemeHelper().deleteFieldConfigurationScheme(getLongOrNull("id"), getStringWithAlternate("fieldConfigurationScheme", "name"), getFlag("continue"));
                case ADDFIELDCONFIGURATIONSCHEMEASSOCIATION: return getFieldConfigurationSchemeHelper().addAssociation(getRequiredString("fieldConfigurationScheme"), getRequiredString("fieldConfiguration"), getStringOrNull("issueType"));
                case REMOVEFIELDCONFIGURATIONSCHEMEASSOCIATION: return getFieldConfigurationSchemeHelper().removeAssociation(getRequiredString("fieldConfigurationScheme"), getRequiredString("issueType"));

                case GETSCREENSCHEMELIST:           return getScreenSchemeHelper().getScreenSchemeList(getInt("limit"), getRegexPattern());
                case ADDSCREENSCHEME:
                case CREATESCREENSCHEME:
                    return getScreenSchemeHelper().createScreenScheme(getRequiredString("screenScheme", "name"), getString("description"), getRequiredString("screen"), getFlag("continue"));
                case UPDATESCREENSCHEME:
                    // Screen scheme updates are limited to Cloud and need screenScheme or id. The
                    // later issue type screen scheme update and association cases are Cloud-only
                    // too.
                    verifyCloud(); verifyRequired("screenScheme", "id"); return getScreenSchemeHelper().updateScreenScheme(getLongOrNull("id"), getString("screenScheme"), getString("name"), getString("description"), getString("screenType"), getString("screen"));
                case DELETESCREENSCHEME:
                    verifyRequired("screenScheme", "name", "id"); return getScreenSchemeHelper().deleteScreenScheme(getLongOrNull("id"), getStringWithAlternate("screenScheme", "name"), getFlag("continue"));

                case GETISSUETYPESCREENSCHEMELIST:  return getIssueTypeScreenSchemeHelper().getIssueTypeScreenSchemeList(getInt("limit"), getRegexPattern(), getInteger("outputFormat"));
                case ADDISSUETYPESCREENSCHEME:
                case CREATEISSUETYPESCREENSCHEME:
                    return getIssueTypeScreenSchemeHelper().createIssueTypeScreenScheme(getRequiredString("issueTypeScreenScheme", "name"), getString("description"), getRequiredString("screenScheme"), getFlag("continue"));
                case UPDATEISSUETYPESCREENSCHEME:
                    verifyCloud(); verifyRequired("issueTypeScreenScheme", "id"); return getIssueTypeScreenSchemeHelper().updateIssueTypeScreenScheme(getLongOrNull("id"), getString("issueTypeScreenScheme"), getString("name"), getString("description"));
                case DELETEISSUETYPESCREENSCHEME:
                    verifyRequired("issueTypeScreenScheme", "name", "id"); return getIssueTypeScreenSchemeHelper().deleteIssueTypeScreenScheme(getLongOrNull("id"), getStringWithAlternate("issueTypeScreenScheme", "name"), getFlag("continue"));
                case ADDISSUETYPESCREENSCHEMEASSOCIATION:
                    verifyCloud(); return getIssueTypeScreenSchemeHelper().addAssociation(getRequiredString("issueTypeScreenScheme"), getRequiredString("screenScheme"), getStringOrNull("issueType"));
                case REMOVEISSUETYPESCREENSCHEMEASSOCIATION:
                    verifyCloud(); return getIssueTypeScreenSchemeHelper().removeAssociation(getRequiredString("issueTypeScreenScheme"), getRequiredString("issueType"));

                case GETISSUESECURITYSCHEMELIST:    return getConfigManagementHelper().getList(ConfigManagementHelper.TYPE.ISSUE_SECURITY_SCHEME, getInt("limit"), getRegexPattern(), "Projects", null);

                case RUNFROMSCREENLIST:             runFromSetUp(); return getScreenHelper().runFromScreenList(getInt("limit"), getRegexPattern());
                case RUNFROMSCREENFIELDLIST:        runFromSetUp(); return getScreenHelper().runFromScreenFieldList(getRequiredString("screen"), getString("tab"));
                case RUNFROMSCREENSCHEMELIST:       runFromSetUp(); return getScreenSchemeHelper().runFromScreenSchemeList(getInt("limit"), getRegexPattern());
                case RUNFROMISSUETYPESCREENSCHEMELIST: runFromSetUp(); return getIssueTypeScreenSchemeHelper().runFromIssueTypeScreenSchemeList(getInt("limit"), getRegexPattern());
                case RUNFROMISSUETYPESCHEMELIST:    runFromSetUp(); return getIssueTypeSchemeHelper().runFromIssueTypeSchemeList(getInt("limit"), getRegexPattern());
                case RUNFROMISSUETYPELIST:          runFromSetUp(); return getIssueTypeHelper().runFromIssueTypeList(getString("project"), getInt("limit"), getRegexPattern());
                case RUNFROMFIELDCONFIGURATIONSCHEMELIST: runFromSetUp(); return getFieldConfigurationSchemeHelper().runFromFieldConfigurationSchemeList(getInt("limit"), getRegexPattern());
                case RUNFROMFIELDCONFIGURATIONLIST: runFromSetUp(); return getFieldConfigurationHelper().runFromFieldConfigurationList(getInt("limit"), getRegexPattern());
                case RUNFROMISSUESECURITYSCHEMELIST: runFromSetUp(); return getConfigManagementHelper().runFromList(ConfigManagementHelper.TYPE.ISSUE_SECURITY_SCHEME, getInt("limit"), getRegexPattern(), "scheme");
                // The issue security scheme is deleted by an id read with getLong, and false is
                // passed as the last argument.
                case DELETEISSUESECURITYSCHEME:     return getConfigManagementHelper().deleteEntity(ConfigManagementHelper.TYPE.ISSUE_SECURITY_SCHEME, getLong("id"), getFlag("continue"), false);
                case RUNFROMNOTIFICATIONSCHEMELIST: runFromSetUp(); return getNotificationSchemeHelper().runFromNotificationSchemeList(getInt("limit"), getRegexPattern());
                case GETNOTIFICATIONSCHEMELIST:     return getNotificationSchemeHelper().getNotificationSchemeList(getInt("limit"), getRegexPattern());
                case GETNOTIFICATIONSCHEME:         return getNotificationSchemeHelper().getNotificationScheme(getRequiredString("notificationScheme"));
                case CREATENOTIFICATIONSCHEME:      return getNotificationSchemeHelper().createNotificationScheme(getRequiredString("notificationScheme", "name"), getString("description"), getFlag("continue"));
                case UPDATENOTIFICATIONSCHEME:      return getNotificationSchemeHelper().updateNotificationScheme(getRequiredString("notificationScheme"), getString("name"), getString("description"));
                // As with screens, the notification scheme falls back to the id as a string when
                // no name is given.
                case DELETENOTIFICATIONSCHEME:      verifyRequired("notificationScheme", "id"); return getNotificationSchemeHelper().deleteNotificationScheme(getString("notificationScheme", CliUtils.getString(getLongOrNull("id"))), getFlag("continue"));

                case RUNFROMNOTIFICATIONLIST:       return getNotificationSchemeHelper().runFromNotificationList(getRequiredString("notificationScheme"), getString("event"), getInt("limit"));
                case GETNOTIFICATIONLIST:           return getNotificationSchemeHelper().getNotificationList(getRequiredString("notificationScheme"), getString("event"), getInt("limit"));
                case ADDNOTIFICATION:               return getNotificationSchemeHelper().addNotification(getRequiredString("notificationScheme"), getRequiredString("event"), getRequiredString("recipientType"), getString("recipient"));
                case REMOVENOTIFICATION:            return getNotificationSchemeHelper().removeNotification(getRequiredString("notificationScheme"), getString("event"), getString("recipientType"), getLongOrNull("id"), getFlag("continue"));

                case RUNFROMEVENTLIST:              return getEventHelper().runFromEventList(hasOption("custom"), getInt("limit"), getRegexPattern());
                case GETEVENTLIST:                  return getEventHelper().getEventList(hasOption("custom"), getInt("limit"), getRegexPattern());
                case ADDCUSTOMEVENT:                return getEventHelper().addCustomEvent(getRequiredString("event"), getString("description"), getRequiredString("template"), getFlag("continue"));
                case REMOVECUSTOMEVENT:             return getEventHelper().removeCustomEvent(getRequiredString("event"), getFlag("continue"));

                // A remote link needs url or toIssue. The link name comes from name or link, and
                // the target server parameter is passed on to the helper.
                case ADDREMOTELINK:                 verifyRequired("url", "toIssue"); return getRemoteLinkHelper().addRemoteLink(getRequiredString("issue"), getRequiredString("name", "link"), getString("link"), getString("url"), getString("toIssue"), getStringOrNull("reverseLink"), getTargetServerParameter(), null);
                case REMOVEREMOTELINK:              return getRemoteLinkHelper().removeRemoteLink(getRequiredString("issue"), getRequiredString("name"));

                case GETREMOTELINKLIST:             return getRemoteLinkHelper().getRemoteLinkList(getRequiredString("issue"), getString("link"), getInteger("outputFormat"), getInteger("limit"), getRegexPatternSafe(), getRegexPatternSafe("regex2"));

                case GETAPPLICATIONLINKLIST:        return getApplicationLinksHelper().getApplicationLinkList(getString("type"), getInteger("outputFormat"), getInteger("limit"), getRegexPatternSafe());
                case RUNFROMAPPLICATIONLINKLIST:    return getApplicationLinksHelper().runFromApplicationLinkList(getString("type"), getInteger("limit"), getRegexPatternSafe());
                case ADDAPPLICATIONLINK:            return getApplicationLinksHelper().addApplicationLink(getRequiredString("url"), getString("name"), getFlag("continue"));
                case REMOVEAPPLICATIONLINK:         return getApplicationLinksHelper().removeApplicationLink(getRequiredString("name", "url"), getFlag("continue"));
                case GETAPPLICATIONLINK:            return getApplicationLinksHelper().getApplicationLink(getRequiredString("name", "url"));

                case EXPORTSITE:                    return getExportHelper().exportSite(getFileParameter(), getFlag("exportAttachments"));
                case RESTOREEXPORT:                 return getExportHelper().restoreExport();
                // The export type is upper-cased before the helper reads it. verifyRequired checks
                // it together with project, permissionScheme and notificationScheme.
                case EXPORTDATA:                    verifyRequired("exportType", "project", "permissionScheme", "notificationScheme"); return getExportHelper().exportData(getString("exportType").toUpperCase(), getString("project"), getString("permissionScheme"), getString("notificationScheme"), getLimitParameter(), getRegexPattern());
                // The import reads value or file. The log file name is taken raw through
                // getOptionValue.
                case IMPORT:                        verifyRequired("value", "file"); return getImportHelper().importData(getStringOrNull("value"), getFileParameter(), getOptionValue("logfile"), getFlag("quiet"));

                case GETPRIORITYLIST:               return getPriorityHelper().getPriorityList(getRegexPattern());
                // Every priority scheme action is refused on Cloud. Create passes a null id and
                // scheme and true; update passes whatever identifiers were given and false.
                case GETPRIORITYSCHEMELIST:         verifyNotCloud(); return getPrioritySchemeHelper().getPrioritySchemeList(getInteger("limit"), getRegexPattern());
                case RUNFROMPRIORITYSCHEMELIST:     verifyNotCloud(); return getPrioritySchemeHelper().runFromPrioritySchemeList(getInteger("limit"), getRegexPattern());
                case GETPRIORITYSCHEME:             verifyNotCloud(); verifyRequired("priorityScheme", "name", "id"); return getPrioritySchemeHelper().getPriorityScheme(getStringWithAlternate("priorityScheme", "name"));
                case CREATEPRIORITYSCHEME:          verifyNotCloud(); return getPrioritySchemeHelper().createOrUpdatePriorityScheme(null, null, getRequiredString("priorityScheme", "name"), getStringOrNull("description"), getRequiredString("priorities"), getStringOrNull("defaultPriority"), true);
                case UPDATEPRIORITYSCHEME:          verifyNotCloud(); verifyRequired("priorityScheme", "name", "id"); return getPrioritySchemeHelper().createOrUpdatePriorityScheme(getLongOrNull("id"), getStringOrNull("priorityScheme"), getStringOrNull("name"), getStringOrNull("description"), getStringOrNull("priorities"), getStringOrNull("defaultPriority"), false);
                case DELETEPRIORITYSCHEME:          verifyNotCloud(); verifyRequired("priorityScheme", "name", "id"); return getPrioritySchemeHelper().deletePriorityScheme(getLongOrNull("id"), getStringOrNull("priorityScheme"), getFlag("continue"));

                case RUNFROMPERMISSIONSCHEMELIST:   runFromSetUp(); return getPermissionSchemeHelper().runFromPermissionSchemeList(getInt("limit"), getRegexPattern());
                case GETPERMISSIONSCHEMELIST:       return getPermissionSchemeHelper().getPermissionSchemeList(getInteger("outputFormat"), getInteger("limit"), getRegexPattern());
                // The permission scheme name falls back from permissionScheme to name. The id and
                // the project are passed as well.
                case GETPERMISSIONSCHEME:           verifyRequired("permissionScheme", "name", "id"); return getPermissionSchemeHelper().getPermissionScheme(getLongOrNull("id"), getString("permissionScheme", getString("name")), getString("project"));
                case CREATEPERMISSIONSCHEME:        return getPermissionSchemeHelper().createPermissionScheme(getRequiredString("permissionScheme", "name"), getStringOrNull("description"), getFlag("continue"));
                case DELETEPERMISSIONSCHEME:        verifyRequired("permissionScheme", "name", "id"); return getPermissionSchemeHelper().deletePermissionScheme(getLongOrNull("id"), getStringWithAlternate("name", "permissionScheme"), getFlag("continue"));
                case UPDATEPERMISSIONSCHEME:        verifyRequired("permissionScheme", "id"); return getPermissionSchemeHelper().updatePermissionScheme(getLongOrNull("id"), getStringOrNull("name"), getStringOrNull("permissionScheme"), getStringOrNull("description"));
                // Three checks run in order: the scheme, then the permission, then the holder
                // given as type, role, group or userId. Removal uses the same checks.
                case ADDPERMISSION:                 verifyRequired("permissionScheme"); verifyRequired("permission"); verifyRequired("type", "role", "group", "userId"); return getPermissionHelper().addPermission(getString("permissionScheme"), getString("project"), getString("permission"), getString("type"), getString("role"), getString("group"), getString("userId"), getString("value"), getFlag("continue"));
                case REMOVEPERMISSION:              verifyRequired("permissionScheme"); verifyRequired("permission"); verifyRequired("type", "role", "group", "userId"); return getPermissionHelper().removePermission(getString("permissionScheme"), getString("project"), getString("permission"), getString("type"), getString("role"), getString("group"), getString("userId"), getString("value"), getFlag("continue"));
                case GETPERMISSIONLIST:             return getPermissionHelper().getPermissionList(getString("permissionScheme"), getString("project"), getString("permission"), getLimitParameter(), getRegexPattern());
                case GETMYPERMISSIONLIST:           return getPermissionHelper().getMyPermissionList(getString("issue"), getString("project"), getLimitParameter(), getRegexPattern());
                case RUNFROMPERMISSIONLIST:         runFromSetUp(); return getPermissionHelper().runFromPermissionList(getString("permissionScheme"), getString("project"), getString("permission"), getLimitParameter(), getRegexPattern());
                case GETPERMISSIONHOLDERTYPELIST:   return getPermissionHelper().getPermissionHolderTypeList(getLimitParameter(), getRegexPattern());
                case GETAPPLICATIONLIST:            return getApplicationHelper().getApplicationList();

                // Project archiving needs release 7.10, and verifyVersion throws below it.
                // Unarchiving calls restoreProject with true.
                case ARCHIVEPROJECT:       verifyVersion("7.10"); return getProjectHelper().archiveProject(getRequiredString("project", "id"), getFlag("continue"));
                case UNARCHIVEPROJECT:     verifyVersion("7.10"); return getProjectHelper().restoreProject(getRequiredString("project", "id"), getFlag("continue"), true);

                // Three checks run in order: not Cloud, then issue or jql, then release 8.1. On
                // Cloud, the Cloud error is therefore the one reported.
                case ARCHIVEISSUES: {
                    verifyNotCloud();
                    verifyRequired("issue", "jql");
                    verifyVersion("8.1");
                    return getIssueHelper().archiveIssues(getStringOrNull("issue"), getStringOrNull("jql"), suppressNotify(), getFlag("continue"));

                }
                case UNARCHIVEISSUE: {
                    verifyNotCloud();
                    verifyVersion("8.1");
                    return getIssueHelper().unarchiveIssue(getRequiredString("issue", "id"), suppressNotify(), getFlag("continue"));
                }
                case GETARCHIVEDISSUELIST:          verifyNotCloud(); return getIssueHelper().getArchivedIssueList(getStringOrNull("project"), getInt("limit"), getRegexPattern());
                case RUNFROMARCHIVEDISSUELIST:      verifyNotCloud(); return getIssueHelper().runFromArchivedIssueList(getStringOrNull("project"), getInt("limit"), getRegexPattern());

                // Reindex and reindex status are refused on Cloud. The reindex type and the status
                // id are optional.
                case REINDEX:                       verifyNotCloud(); return getSystemHelper().reindex(getStringOrNull("type"));
                case GETREINDEXSTATUS:              verifyNotCloud(); return getSystemHelper().getReindexStatus(getLongOrNull("id"));

                // Entity property actions act on the issue when one is given, and on the project
                // otherwise. The property name is read by the entity property helper itself.
                case GETENTITYPROPERTY:             return getEntityPropertyHelper().getEntityProperty(getEntityFromParameters(), getEntityPropertyHelper().getEntityPropertyNameParameter());
                case SETENTITYPROPERTY:             return getEntityPropertyHelper().setEntityProperty(getEntityFromParameters(), getEntityPropertyHelper().getEntityPropertyNameParameter(), getRequiredString("value"), true);
                case REMOVEENTITYPROPERTY:          return getEntityPropertyHelper().removeEntityProperty(getEntityFromParameters(), getEntityPropertyHelper().getEntityPropertyNameParameter(), getFlag("continue"));
                case GETENTITYPROPERTYLIST:         return getEntityPropertyHelper().getEntityPropertyList(getEntityFromParameters(), getInt("limit"), getRegexPattern());
                case RUNFROMENTITYPROPERTYLIST:     return getEntityPropertyHelper().runFromEntityPropertyList(getEntityFromParameters(), getLimitParameter(), getRegexPattern());

                // The webhook JSON is built from the parameters. The disable and excludeBody
                // values are true when the option is present.
                case ADDWEBHOOK:                    return getWebhookHelper().addWebhook(getWebhookHelper().getJsonForAdd(getRequiredString("name"), getString("description"), getRequiredString("url"), null, hasOption("disable"), hasOption("excludeBody"), getString("jql")));
                case UPDATEWEBHOOK: {
                    // An update first loads the existing webhook by id or name. The update JSON is
                    // then built from that webhook and the parameters that were given.
                    verifyRequired("name", "id"); RemoteJiraWebhook webhook = getWebhookHelper().getWebhookInternal(getLongOrNull("id"), getStringOrNull("name"));
                    return getWebhookHelper().updateWebhook(webhook, getWebhookHelper().getJsonForUpdate(webhook, getStringOrNull("name"), getStringOrNull("description"), getStringOrNull("url"), null, getWebhookHelper().getDisabledFromParameters(), hasOption("excludeBody"), getStringOrNull("jql")));
                }
                case REMOVEWEBHOOK:                 verifyRequired("name", "id"); return getWebhookHelper().removeWebhook(getString("name"), getLongOrNull("id"), getFlag("continue"));
                case GETWEBHOOKLIST:                return getWebhookHelper().getWebhookList(getInt("limit"), getRegexPattern());
                case RUNFROMWEBHOOKLIST:            return getWebhookHelper().runFromWebhookList(getInt("limit"), getRegexPattern());

                case GETAUDITLOGLIST:                 return getAuditLogHelper().getAuditLogList(getString("startDate"), getString("endDate"), getOptionValue("search"), getString("dateFormat"), getInt("limit"), getRegexPattern());

                default:                            break;
            }
            // Null when no case in the second switch matched, which lets handleActionRequest try
            // its own cases.
            return null;
        }
        return result;
    }

    protected RemoteWorkflow getRequiredWorkflow() throws ClientException, RemoteRestException {
        // Loads the workflow named by the required workflow parameter, passing true to
        // getWorkflowWithStatus.
        return getWorkflowHelper().getWorkflowWithStatus(getRequiredString("workflow"), true);
    }

    protected RemoteWorkflowStep getRequiredWorkflowStep() throws ClientException, RemoteRestException {
        // Resolves the workflow first and then the step inside it. Both the workflow and step
        // parameters are required.
        RemoteWorkflow workflow = getWorkflowHelper().getWorkflowWithStatus(getRequiredString("workflow"), true);
        return getWorkflowStepHelper().getWorkflowStepInternal(workflow, getRequiredString("step"), true);
    }

    public void verifyNotCloud() throws ClientException, RemoteRestException {
        // isCloud may load the server info on its first call, so this check can make a request.
        if (isCloud()) {
            throw new ClientException("Action not available for Cloud.");
        }

    }

    public void verifyCloud() throws ClientException, RemoteRestException {
        if (!isCloud()) {
            throw new ClientException("Action only available for Cloud.");
        }

    }

    public boolean includePriorityScheme() throws ClientException, RemoteRestException {
        // Priority schemes are included only when the server is not Cloud.
        return !isCloud();

    }

    public boolean includeCreateMetaData() throws ClientException, RemoteRestException {
        // Each include check below is false on Cloud. Otherwise it compares the server release
        // with a minimum, which is 8.4 here.
        return !isCloud() && checkJiraRelease("8.4", getRemoteServerInfo(false).getVersion());
    }

    public boolean includeIssueArchive() throws ClientException, RemoteRestException {
        return !isCloud() && checkJiraRelease("8.1", getRemoteServerInfo(false).getVersion());
    }

    public boolean includeProjectArchive() throws ClientException, RemoteRestException {
        return !isCloud() && checkJiraRelease("7.10", getRemoteServerInfo(false).getVersion());
    }

    public boolean includeProjectRoleActorsUserName() throws ClientException, RemoteRestException {
        return !isCloud() && checkJiraRelease("8.2", getRemoteServerInfo(false).getVersion());
    }

    public void verifyVersion(String version) throws ClientException, RemoteRestException {
        // Throws with "for this action" in the message when the server release is below the given
        // minimum. The boolean result is not used.
        validateJiraRelease(version, true, "for this action");
    }

    @Override
    protected void verifyRequiredForRenderRequest() throws ClientException {
        // A render request needs url, project or issue.
        verifyRequired("url", "project", "issue");
    }

    @Override
    protected String renderRequest(String url, String data, DefaultRequestHelper.RequestType requestType, String contentType, String acceptType, String requestParameters) throws ClientException, RemoteRestException {
        // The license check is forced when this client has a parent.
        validateLicense(parentClient != null);
        // Data given explicitly wins. Otherwise the post body is built from the request parameters
        // for this request type.
        String postData = (data != null) ? data : CliUtils.getPostData(requestType, requestParameters);
        String issue = getString("issue");
        String project = getString("project");
        // A project takes precedence over an issue. A blank project parameter means no project
        // lookup is made.
        RemoteProject remoteProject = StringUtils.isBlank(project) ? null : getProjectHelper().getRemoteProject(project);
        if (remoteProject != null) {
            remoteProject.setReplacementVariables(this);
            if (StringUtils.isBlank(url)) {
                // Example: project ABC with no url renders /browse/ABC. With a url, every
                // @projectId@ in the url, the parameters and the body is replaced by the project's
                // id.
                url = "/browse/" + remoteProject.getKey();
            } else {
                url = StringUtils.replace(url, "@projectId@", remoteProject.getIdString());
                requestParameters = StringUtils.replace(requestParameters, "@projectId@", remoteProject.getIdString());
                postData = StringUtils.replace(postData, "@projectId@", remoteProject.getIdString());
            }
        } else if (StringUtils.isBlank(url) && StringUtils.isNotBlank(issue)) {
            // An issue is used only when no url was given. It sets its own replacement variables,
            // and the page becomes /browse/ followed by the issue key.
            RemoteIssue remoteIssue = getIssueHelper().getIssueSimple(issue);
            remoteIssue.setReplacementVariables(this);
            if (StringUtils.isBlank(url)) {
                url = "/browse/" + remoteIssue.getKey();
            }
        }
        // The request goes through the non-REST helper, which checks a personal access token setup
        // before it is built.
        DefaultRequestHelper helper = getPseudoRequestHelper();
        return helper.renderRequest(url, postData, requestType, contentType, acceptType, CliUtils.getRequestParameters(requestType, requestParameters));
    }

    @Override
    protected void preSetReplacementVariables() throws ClientException, RemoteRestException {
        String issue = getString("issue");
        if (StringUtils.isNotBlank(issue)) {
            // When an issue parameter is given, the issue is loaded with all its metadata and
            // becomes the original issue for substitution. Without an issue, nothing is set.
            getSubstitutionHelper().setOriginalIssue(getIssueHelper().getRemoteIssueRestAllMeta(issue));
        }
    }

    protected void doDebugDelay() {
        // Prints the delay and a timestamp, then sleeps for debugDelay. A value that is not a
        // number gives the default of 0.
        if (getOptionValue("debugDelay") != null) {
            getOut().println("delay: " + getOptionValue("debugDelay") + " at " + System.currentTimeMillis());
            CliUtils.sleep(CliUtils.getInteger(getOptionValue("debugDelay"), 0));
        }
    }

    public String getIssueTypeParameter() {
        // The issue type comes from issueType, or from type when issueType is not given.
        return getString("issueType", getString("type"));
    }

    public String getRequiredIssueTypeParameter() throws ClientException {
        return getRequiredString("issueType", "type");
    }

    public CopyParameters getCopyParameters() {
        // Copy options are read into a new object on every call.
        return new CopyParameters(this);
    }

    public String getCloneToProjectParameter() {
        return getString("toProject", getString("project"));
    }

    protected AbstractEntity getEntityFromParameters() throws ClientException, RemoteRestException {
        // Needs issue or project. An issue given through the issue parameter wins, and is loaded
        // through REST.
        verifyRequired("issue", "project");
        String issue = getString("issue");
        return StringUtils.isNotBlank(issue) ? getIssueHelper().getRemoteIssueRest(issue) : getProjectHelper().getRemoteProject(getString("project"));
    }

    public boolean suppressNotify() {
        // These accessors turn options into booleans. includeDisabledUsers is true unless
        // excludeDisabled is given.
        return getFlag("suppressNotify");
    }

    public boolean includeDisabledUsers() {
        return !hasOption("excludeDisabled");
    }

    public boolean overrideScreenSecurity() { return hasOption("overrideScreenSecurity"); }

    /********************************************************************************************************************
     * Server info methods.
     ********************************************************************************************************************/

    public String getServerInfo(boolean extra) throws ClientException, RemoteRestException {

        // Called for its side effect of filling the serverInfo field, which the rest of this
        // method reads. The extra flag is passed through.
        getRemoteServerInfo(extra);
        // A Cloud address always reports its hosting as cloud, whatever the loaded info said.
        if (isCloudAddress()) {
            serverInfo.setHosting("cloud");
        }
        String message;
        if (extra) {
            if (isCloudAddress()) {
                // For a Cloud address, the detailed form forces a Cloud license check and
                // refreshes the license message first. It then adds user details and formats the
                // whole record.
                serverInfo.forceCloudLicenseCheck();
                serverInfo.checkAndSetLicenseMessage(getServer(), this);
            }
            setUserInfo(serverInfo);
            message = getServerInfoWithFormat(false);

        } else {
            // The one-line form reads "Jira version: V, build: B, time: T" and then the time zone
            // when it is not blank. The description and url follow.
            StringBuilder builder = new StringBuilder();
            builder.append("Jira version: ").append(serverInfo.getVersion());
            builder.append(", build: ").append(serverInfo.getBuild());
            builder.append(", time: ").append(getDateFormatHelper().getJsonDateAsString(serverInfo.getBuildDate(), true));
            if (StringUtils.isNotBlank(serverInfo.getTimeZone())) {
                builder.append(", time zone: ").append(serverInfo.getTimeZone());
            }
            builder.append(", description: ").append(serverInfo.getTitle());
            builder.append(", url: ").append(serverInfo.getBaseUrl());
            message = standardFinishNew(getServerInfoCompletionMessage(), builder);
        }
        // The version and hosting are stored in the replace map for later substitution, in both
        // forms.
        getReplaceMap().put("version", serverInfo.getVersion());
        getReplaceMap().put("hosting", serverInfo.getHosting());
        return message;
    }

    public String getServerInfo(String clientName, boolean extra) throws ClientException, RemoteRestException {
        // Loads the info before setting the client name, because serverInfo can still be null
        // until getRemoteServerInfo fills it. The second load inside getServerInfo then returns
        // the cached object.
        getRemoteServerInfo(extra);
        serverInfo.setClient(clientName);
        return getServerInfo(extra);
    }

    @Override
    public String getAppKey() {
        return GaldalinRequestHelper.JIRA_APP_KEY;
    }

    @Override
    public String getUser() {
        // A personal access token setup with no user resolves the user id from the current user.
        // user is set to empty first, so a failed lookup leaves it empty and later calls do not
        // retry. A re-entrant getUser during the lookup also skips it.
        if ((user == null) && isPersonalAccessToken()) {
            try {
                user = ""; user = getUserHelper().getCurrentUser().getUserId();
            } catch (ClientException | RemoteRestException exception) {
                // Ignore.
            }
        }
        return super.getUser();
    }

    /**
     * Whether the Galdalin connector client should be used; never for Cloud addresses.
     *
     * @return true if we should use the Galdalin client, false if we should try the
     *         non-Galdalin client.
     */
    @Override
    public boolean okToTryGaldalinClient() {
        // The connector client is tried only when a connector is required and the address is not a
        // Cloud address.
        return isConnectorRequired() && !isCloudAddress();
    }

    @Override
    public ServerInfo getRemoteServerInfo(boolean extra) throws ClientException, RemoteRestException {
        // Server info is loaded once. When configuration is shared, it comes from a Jira parent;
        // otherwise it comes from the connector client, or failing that from the REST serverInfo
        // call. A 404 on the connector path becomes a bad-URL client error.
        if (serverInfo == null) {
            if (shareParentConfig && (parentClient != null) && (parentClient instanceof JiraClient)) {
                serverInfo = ((JiraClient) parentClient).getRemoteServerInfo(extra);
            } else if (okToTryGaldalinClient()) {
                try {
                    serverInfo = getGaldalinRequestHelper().getServerInfoInternal(extra);
                } catch (RemoteResourceNotFoundException exception) {
                    throw new ClientException(getText(I18n.error_bad_url, getServer()) + " Response code: 404.");
                }
            } else {
                serverInfo = getServerInfoAlternate();
            }
        }
        // Runs on every call, cached and inherited info included, so the license message is
        // checked against this client's server each time.
        serverInfo.checkAndSetLicenseMessage(getServer(), this);
        return serverInfo;
    }

    @Override
    public ServerInfo getServerInfoAlternate() throws ClientException, RemoteRestException {
        if (serverInfo == null) {
            // serverInfo is assigned before the request is made. A re-entrant isCloud call inside
            // this block then gets this object from getRemoteServerInfo instead of starting a
            // second load.
            serverInfo = new ServerInfo();
            try {
                RemoteServerInfo info = getServerInfoJira();
                serverInfo.setProduct("Jira");
                serverInfo.setClient(getClientName());
                serverInfo.setTitle(info.getDescription());
                serverInfo.setBaseUrl(info.getBaseUrl());
                serverInfo.setBuild(Integer.toString(info.getBuildNumber()));
                serverInfo.setBuildDate(info.getBuildDate());
                serverInfo.setVersion(info.getVersion());
                serverInfo.setTime(info.getServerDate());
                serverInfo.setConnectorAvailable(false);
                // Cloud is set before the license status, because isCloud reads this object. A
                // version that compares at or above "1000" also counts as Cloud: 1001.0.0 passes,
                // 9.4.1 does not.
                serverInfo.setCloud(isCloudAddress() || checkJiraRelease("1000", serverInfo.getVersion()));
                serverInfo.setLicenseStatus(isCloud());
                // Example: on Cloud the license status is true and the message is "Not available
                // for this Cloud instance."; otherwise the message is "Not available".
                serverInfo.setLicenseMessage("Not available" + (serverInfo.getLicenseStatus() ? " for this Cloud instance." : ""));
                serverInfo.setResponseTime(info.getResponseTime());
                getServerInfoAlternateFinish();

            } catch (RemoteResourceNotFoundException exception) {
                throw new ClientException(getText(I18n.error_bad_url, getServer()) + " Response code: 404.");
            } catch (RemoteNotAuthorizedException | RemoteDisallowedException exception) {
                // A not-authorized or disallowed response is rethrown as it is for non-Cloud
                // addresses. For Cloud addresses, it goes to the authentication helper's improved
                // exception instead.
                if (!isCloudAddress()) {
                    throw exception;
                } else {
                    getAuthenticationHelper().throwImprovedCloudNotAuthorizedException(exception);
                }
            }
        }
        return serverInfo;
    }

    public RemoteServerInfo getServerInfoJira() throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = getRequestHelper();
        // The response time is measured in milliseconds around the serverInfo request and stored
        // on the result.
        long responseTime = System.currentTimeMillis();
        helper.makeStandardRequest("serverInfo");
        responseTime = System.currentTimeMillis() - responseTime;

        // A null or empty JSON response is reported as a bad URL, before any field is read.
        if ((helper.getResponseJsonOrNull() == null) || helper.getResponseJsonOrNull().isEmpty()) {
            throw new ClientException(getText(I18n.error_bad_url, getServer()));
        }
        RemoteServerInfo info = new RemoteServerInfo(helper.getResponseJson());
        info.setResponseTime(responseTime);
        return info;

    }

    @Override
    public void setUserInfo(ServerInfo serverInfo) {
        // Adds the current user's key and display name to the inherited user details. A failed
        // lookup is ignored, so server info still prints without them.
        super.setUserInfo(serverInfo);
        try {
            RemoteUser user = getUserHelper().getCurrentUser();
            serverInfo.setUserKey(user.getUserKey());
            serverInfo.setUserDisplayName(user.getDisplayName());
        } catch (ClientException | RemoteRestException exception) {
            // Ignore.
        }
    }

    /********************************************************************************************************************
     * Licensing methods.
     ********************************************************************************************************************/

    /**
     * @param force forces a Cloud license check when the Galdalin client is not used.
     * @return license information as a string.
     * @throws RemoteRestException if there was a REST error.
     * @throws ClientException if there is a client error.
     * @throws LicenseValidationException on license error.
     */
    public String validateLicense(boolean force) throws RemoteRestException, ClientException, LicenseValidationException {
        // There are three paths. Without a required connector, the server info license message is
        // returned. When the connector client may be tried, the inherited check is used. Otherwise
        // the cached info is checked, optionally forcing the Cloud check.
        if (!isConnectorRequired()) {
            return getRemoteServerInfo(false).getLicenseMessage();

        } else if (okToTryGaldalinClient()) {
            return super.validateLicense();

        } else {
            ServerInfo info = getRemoteServerInfo(false);
            if (force && isCloud()) {
                info.forceCloudLicenseCheck();
                info.checkAndSetLicenseMessage(getServer(), this);
            }
            // Only an explicit false status fails the check; a null status returns the message.
            if (Boolean.FALSE.equals(info.getLicenseStatus())) {
                throw new LicenseValidationException(info.getLicenseMessage());
            } else {
                return getRemoteServerInfo(false).getLicenseMessage();
            }
        }
    }

    @Override
    public String getCloudLicenseMessage() {
        // License testing is enabled only when the server address contains "/examplevendor" and
        // the licenseTest option is given.
        boolean doTesting = (server.contains("/examplevendor") && hasOption("licenseTest"));
        String message = getUpmClient().getAppHelper().getCloudLicenseMessage(getLicenseAppKey(), doTesting);
        return message;
    }

    /********************************************************************************************************************
     * Issue fields methods.
     ********************************************************************************************************************/

    /**
     * <p>Transform a map intended for setting or getting field values. Entries for fields known to the Cli are left alone.
     * Custom fields are given by name and concatenated together in the format "fieldName=value --field ..." under the
     * "#field" key.</p>
     *
     * @param map a map of field names and values.
     * @return a map as described above.
     * @throws ClientException on error.
     * @throws RemoteRestException on error.
     */
    @Override
    public Map<String, String> fieldValueMapTransform(Map<String, String> map) throws ClientException, RemoteRestException {
        // Example: {Summary=Fix, Story Points=3, customfield_100=x} keeps Summary when "summary"
        // is a CLI parameter. The other two are each double-quoted as name=value and joined into
        // "#field" with " --field " between them. The output map keeps the input order, with
        // "#field" added last.
        Map<String, String> transformed = new LinkedHashMap<>();
        StringBuilder fieldBuilder = new StringBuilder();
        boolean foundCustom = false;

        IDMap idMap = getParseHelper().getJsap().getIDMap();
        for (String key : map.keySet()) {
            String value = map.get(key);
            // The key is uncapitalized before the parameter lookup, so "Summary" matches the
            // parameter summary. Field metadata is fetched only for keys that are not parameters.
            boolean isCliDefinedField = idMap.idExists(StringUtils.uncapitalize(key));
            boolean isCustomField = false;
            FieldMeta fieldMeta = null;
            if (!isCliDefinedField) {
                fieldMeta = getFieldHelper().getFieldMeta(FieldConstants.fromCliName(key), true, false);
                isCustomField = (fieldMeta != null) && fieldMeta.getCustom();
            }

            // Custom fields not defined as Cli parameters, and keys given as custom field ids.
            if ((!isCliDefinedField && isCustomField) || key.startsWith("customfield_")) {
                // A custom field matched under some other form of its name is renamed to the
                // field's real name. A key that already equals the name or the id is kept as it
                // is.
                if (isCustomField && !key.equals(fieldMeta.getName()) && !key.equals(fieldMeta.getId())) {
                    key = fieldMeta.getName();
                }
                // A value of @omit@ leaves the field out.
                if (!value.equalsIgnoreCase("@omit@")) {
                    // foundCustom is set only for included fields, so no separator comes before
                    // the first one. A value of @omit@, in any case, leaves no trace at all.
                    if (foundCustom) {
                        fieldBuilder.append(" --field ");
                    }
                    foundCustom = true;
                    fieldBuilder.append(CliUtils.doubleQuoteString(key + "=" + value));
                }
            } else {
                transformed.put(key, value);
            }
        }

        if (foundCustom) {
            transformed.put("#field", fieldBuilder.toString());
        }
        if (getDebug()) {
            getOut().println("field: " + transformed.get("#field"));
            getOut().println("Field value map: " + transformed);
        }
        return transformed;
    }

    public List<String> getFieldExcludeList() {
        // Splits fieldExcludes as CSV, using single quotes for quoting.
        String fieldExcludes = getString("fieldExcludes");
        return CsvUtilities.csvDataAsListWithSingleQuote(fieldExcludes);
    }

    /********************************************************************************************************************
     * Security and authentication methods.
     ********************************************************************************************************************/

    public void doWebSudoLogin() throws ClientException, RemoteRestException {
        // The no-argument form always passes true. The boolean form passes its argument through
        // and returns the helper's result.
        getAuthenticationHelper().webSudoLogin(true);
    }

    public boolean doWebSudoLogin(boolean throwException) throws ClientException, RemoteRestException {
        return getAuthenticationHelper().webSudoLogin(throwException);
    }

    /********************************************************************************************************************
     * Misc methods.
     ********************************************************************************************************************/

    public boolean isJsm() {
        try {
            // True for a Cloud address, or when the server release is 8.14 or higher. Any error
            // while checking gives false.
            return isCloudAddress() || validateJiraRelease("8.14", false, "");
        } catch (ClientException | RemoteRestException exception) {
            return false;
        }
    }

    public boolean validateJiraRelease(String minimumRelease, boolean throwException, String messageSegment) throws ClientException, RemoteRestException {
        // A null version always throws, whatever throwException says.
        String jiraRelease = getRemoteServerInfo(false).getVersion();
        if (jiraRelease == null) {
            throw new ClientException("Unexpected error retrieving the Jira version.");
        }
        if (!checkJiraRelease(minimumRelease, jiraRelease)) {
            if (throwException) {
                // Example: minimum "8.1", segment "for this action" and server "7.13.0" give the
                // message "Jira 8.1 or higher is required for this action. The server contacted
                // has version 7.13.0."
                throw new ClientException("Jira " + minimumRelease + " or higher is required" + (messageSegment != null ? " " + messageSegment : "") + ". The server contacted has version " + jiraRelease + ".");
            } else {
                return false;
            }
        }
        return true;
    }

    protected boolean checkJiraRelease(String minimumRelease, String jiraRelease) {
        if (debug) {
            getOut().println("check minimum release " + minimumRelease + " against Jira release " + jiraRelease);
        }
        // Compares the server release with the minimum as dot-separated parts, and prints both
        // when debugging.
        return CliUtils.compareSeparatedGreaterThanOrEqual(jiraRelease, minimumRelease, ".");
    }

    @Override
    public boolean isCloud() throws ClientException, RemoteRestException {
        // Cloud status comes from the cached server info, so the first call may load it.
        return getRemoteServerInfo(false).isCloud();
    }

    public String getCloudId() throws ClientException, RemoteRestException {
        String cloudId = null;
        if (isCloud()) {
            // The helper is built with an empty base so the absolute path below is used as it is.
            // Non-Cloud servers return null without making a request.
            DefaultRequestHelper helper = getRequestHelper("");
            helper.makeRequest("/wiki/rest/api/settings/systemInfo");
            cloudId = JsonUtils.getString(helper.getResponseJson(), "cloudId");
            if (cloudId == null) {
                throw new ClientException("Request cannot be completed. There was a problem getting the cloud id for this instance.");
            }
        }
        return cloudId;
    }

    public AgileClient getAgileClient() throws RemoteRestException, ClientException {
        if (agileClient == null) {
            // Each delegated client is built once, with this client's Base, then given this
            // client's details through setInfoForDelegatedClient.
            agileClient = new AgileClient(getBase());
            setInfoForDelegatedClient(agileClient);
        }
        return agileClient;
    }

    public JsmClient getJsmClient() throws RemoteRestException, ClientException {
        if (jsmClient == null) {
            jsmClient = new JsmClient(getBase());
            setInfoForDelegatedClient(jsmClient);
        }
        return jsmClient;
    }

    public TempoClient getTempoClient() throws RemoteRestException, ClientException {
        if (tempoClient == null) {
            tempoClient = new TempoClient(getBase());
            setInfoForDelegatedClient(tempoClient);
        }
        return tempoClient;
    }

    public ConfluenceClient getConfluenceClient(String url, String site, String userId, String password, String token) throws RemoteRestException, ClientException {
        // A client configured for the site is reused when it is a ConfluenceClient. Otherwise a
        // new one is built from the given url and credentials, as the Cloud type when a token is
        // given.
        CliClient tempClient = ActionManager.getClientForSite(getBase(), site);
        ConfluenceClient confluenceClient = tempClient instanceof ConfluenceClient ? (ConfluenceClient) tempClient : null;
        if (confluenceClient == null) {
            confluenceClient = StringUtils.isNotBlank(token) ? new ConfluenceCloudClient(getBase())  : new ConfluenceClient(getBase());
            confluenceClient.setServer(url);
            confluenceClient.setUser(userId);
            confluenceClient.setPassword(password);
            confluenceClient.setToken(token);
            setInfoForDelegatedClient(confluenceClient);
        }
        // The connector requirement is turned off on the returned client whether it was reused or
        // new, so the reused site client is changed too.
        confluenceClient.setConnectorRequired(false);
        return confluenceClient;
    }

    public String getStandardAddedMessage(RemoteProject project, String construct, IdNameEntity entity) {
        // Example: construct "component", name "UI", id 10 and project ABC give "Component", the
        // quoted name, "with id 10 added to project ABC." Each message builder ends with a space
        // so messages can be joined.
        return StringUtils.capitalize(construct) + " " + CliUtils.quoteString(entity.getName()) + " with id " + entity.getId() + " added to project " + project.getKey() + ". ";
    }

    public String getStandardUpdatedMessage(RemoteProject project, String construct, IdNameEntity entity) {
        return StringUtils.capitalize(construct) + " " + CliUtils.quoteString(entity.getName()) + " updated for project " + project.getKey() + ". ";
    }

    public String getStandardAlreadyExistsMessage(RemoteProject project, String construct, String name) {
        return CliUtils.quoteString(name) + " is already a " + construct + " for project " + project.getKey() + ". ";
    }

    public String getStandardNotFoundMessage(RemoteProject project, String construct, String name) {
        // The not-found message lower-cases the construct, whereas the added, updated, removed and
        // deleted messages capitalize it.
        return CliUtils.quoteString(name) + " is not a " + construct.toLowerCase() + " for project " + project.getKey() + ". ";
    }

    public String getStandardRemovedMessage(RemoteProject project, String construct, String name) {
        return StringUtils.capitalize(construct) + " " + CliUtils.quoteString(name) + " removed from project " + project.getKey() + ". ";
    }

    public String getStandardDeletedMessage(RemoteProject project, String construct, String name) {
        return StringUtils.capitalize(construct) + " " + CliUtils.quoteString(name) + " deleted from project " + project.getKey() + ". ";
    }

}
