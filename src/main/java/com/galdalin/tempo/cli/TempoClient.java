/*
 * Dispatches this client's action names in a fixed order: shared actions go to the superclass,
 * then the server information and licence actions go to a Jira client, and the rest go to three
 * helpers for accounts, teams and worklogs. The Jira client and the helpers are created on first
 * use and kept in fields for later calls. Before any Tempo action runs, the server and credentials
 * are verified, the licence is checked through the Jira client, and the server must report Cloud.
 * Run-from actions also get their setup before the helper is called.
 */
package com.galdalin.tempo.cli;

import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.JiraCloudClient;
import com.galdalin.jira.cli.JiraConnectClient;
import com.galdalin.remote.cli.DefaultRemoteClient;
import com.galdalin.remote.cli.requesthelpers.GaldalinRequestHelper;
import com.galdalin.tempo.cli.helpers.AccountHelper;
import com.galdalin.tempo.cli.helpers.TeamHelper;
import com.galdalin.tempo.cli.helpers.WorklogHelper;
import com.galdalin.tempo.cli.objects.RemoteTempoObject.Kind;
import com.galdalin.tempo.cli.requesthelpers.RequestHelper;

/**
 * Client for the Tempo apps of a Jira server. The licence and server information come through a Jira client of
 * the same kind (server, cloud or connect) on the same server. Tempo's own actions use the Tempo Cloud API: on
 * Server they are refused.
 *
 */
public class TempoClient extends DefaultRemoteClient {
    /**
     * Created on first use by getJiraClient and then reused.
     */
    protected JiraClient jiraClient;

    /**
     * These stay null until their getters run, so code in this class should read them through the
     * getters rather than the fields.
     */
    protected AccountHelper accountHelper;
    protected TeamHelper teamHelper;
    protected WorklogHelper worklogHelper;

    /**
     * Constructor
     */
    public TempoClient(Base base) {
        super(base);
    }

    /**
     * Gets the name of the client
     */
    @Override
    public String getClientName() {
        return "tempo";
    }

    /**
     * The Tempo Cloud API path; with the request helper's version it gives /core/3.
     */
    @Override
    public String getDefaultServiceExtension() {
        return "/core";
    }

    /**
     * A new request helper for the Tempo Cloud API on every call.
     */
    @Override
    public RequestHelper getRequestHelper() {
        // Each call returns a different instance, so a caller that changes the returned helper
        // must keep its own reference; a second call will not see that change.
        return new RequestHelper(this);
    }

    /**
     * The licence is that of this program's Jira app.
     */
    @Override
    public String getLicenseAppKey() {
        return GaldalinRequestHelper.JIRA_APP_KEY;
    }

    /**
     * The Jira client of the same kind as this client, made on first use; licence checks through it are answered
     * by this client.
     *
     * @throws ClientException
     * @throws RemoteRestException
     */
    public JiraClient getJiraClient() throws ClientException, RemoteRestException {
        // The Jira client's kind is decided only on this first call; later calls return the cached
        // client.
        if (jiraClient == null) {
            // TempoConnectClient extends TempoCloudClient, so it is tested first.
            jiraClient = (this instanceof TempoConnectClient)
                    ? new JiraConnectClient(getBase(), ((TempoConnectClient) this).getConnectAdapter())
                    : (this instanceof TempoCloudClient) ? new JiraCloudClient(getBase()) : new JiraClient(getBase());
            // Both calls run only once, right after the client is created, so the cached client
            // keeps these settings for every later call.
            jiraClient.setLicenseClient(this);
            setInfoForDelegatedClient(jiraClient);
        }
        return jiraClient;
    }

    /**
     * Gets the account helper, made on first use.
     */
    public AccountHelper getAccountHelper() {
        if (accountHelper == null) {
            accountHelper = new AccountHelper(this);
        }
        return accountHelper;
    }

    /**
     * Gets the team helper, made on first use.
     */
    public TeamHelper getTeamHelper() {
        if (teamHelper == null) {
            teamHelper = new TeamHelper(this);
        }
        return teamHelper;
    }

    /**
     * Gets the worklog helper, made on first use.
     */
    public WorklogHelper getWorklogHelper() {
        if (worklogHelper == null) {
            worklogHelper = new WorklogHelper(this);
        }
        return worklogHelper;
    }

    /**
     * Verifies that the server and a token or password are given.
     *
     * @throws ClientException
     * @throws RemoteRestException
     */
    protected void verifyRequiredParameters() throws ClientException, RemoteRestException {
        // Shared actions handled by the superclass never reach this check. Every action of this
        // client does, including VALIDATELICENSE and GETSERVERINFO.
        verifyRequiredServer();
        verifyRequiredTokenOrPassword();
    }

    /**
     * Cloud is asked of the Jira server through the Jira client.
     */
    @Override
    public boolean isCloud() throws ClientException, RemoteRestException {
        // The answer comes from the Jira client's server information, so the first call creates
        // the Jira client if it does not exist yet.
        return getJiraClient().getRemoteServerInfo().isCloud();
    }

    /**
     * Handles the shared actions, the server information and licence, and the Tempo actions (after the licence
     * check, and on Cloud only).
     *
     * @throws ClientException
     * @throws RemoteRestException
     */
    @Override
    public String handleRequest(String action) throws ClientException, RemoteRestException {
        // A non-null message means the superclass recognised and handled the action. Null means
        // the action falls through to this client's own actions.
        String message = super.handleRequest(action);
        if (message != null) {
            return message;
        }
        Action tempoAction = Action.toAction(action);
        // An unknown name returns null before any parameter checks, so unrelated actions never
        // fail on a missing server or token.
        if (tempoAction == null) {
            return null;
        }
        verifyRequiredParameters();
        switch (tempoAction) {
            case VALIDATELICENSE:
                return getJiraClient().validateLicense(true);
            case GETSERVERINFO:
                // An outputFormat above 1 passes true. For example, 2 gives true and 1 or 0 gives
                // false.
                return getJiraClient().getServerInfo(getClientName(), getInt("outputFormat") > 1);
            default:
                // The argument is true for actions whose name starts with RUN, or when a parent
                // client is set. For example, RUNFROMTEAMLIST passes true, while GETTEAM with no
                // parent passes false.
                getJiraClient().validateLicense(tempoAction.toString().startsWith("RUN") || parentClient != null);
                // The Cloud check runs after the licence check, so a licence failure is reported
                // first. Server installations get this error for every Tempo action.
                if (!isCloud()) {
                    throw new ClientException("Action " + action + " is available for Tempo Cloud only: use tempocloud.");
                }
        }
        // The setup runs only after the licence and Cloud checks pass, so a refused action does no
        // setup.
        if (tempoAction.toString().startsWith("RUNFROM")) {
            runFromSetUp();
        }
        // Each getter creates its helper on first use, so all three exist after this point even if
        // the action uses only one.
        AccountHelper accounts = getAccountHelper();
        TeamHelper teams = getTeamHelper();
        WorklogHelper worklogs = getWorklogHelper();
        switch (tempoAction) {
            case ADDACCOUNT:
                // The key and name must be given. The other fields may be absent, so getString may
                // return nothing for them.
                return accounts.addAccount(getRequiredString("key"), getRequiredString("name"), getString("lead"), getString("category"),
                        getString("customer"), getString("status"), getFlag("global"));
            case UPDATEACCOUNT:
                // Only the account is required, unlike ADDACCOUNT where the key and name are also
                // required.
                return accounts.updateAccount(getRequiredString("account"), getString("name"), getString("lead"), getString("category"),
                        getString("customer"), getString("status"), getFlag("global"));
            case REMOVEACCOUNT:
                // The continue flag is passed through to the helper, as it is for the other remove
                // actions in this switch.
                return accounts.removeAccount(getRequiredString("account"), getFlag("continue"));
            case GETACCOUNT:
                return accounts.getAccount(getRequiredString("account"));
            case GETACCOUNTLIST:
                return accounts.getAccountList(getLimitParameter(), getRegexPattern());
            case RUNFROMACCOUNTLIST:
                return accounts.runFromAccountList(getLimitParameter(), getRegexPattern());
            case ADDACCOUNTLINK:
                return accounts.addAccountLink(getRequiredString("account"), getRequiredString("project"), getFlag("default"));
            case REMOVEACCOUNTLINK:
                return accounts.removeAccountLink(getRequiredString("id"));
            case GETACCOUNTLINKLIST:
                return accounts.getAccountLinkList(getRequiredString("account"), getLimitParameter(), getRegexPattern());
            case ADDCATEGORY:
                return accounts.addCategory(getRequiredString("key"), getRequiredString("name"), getString("type"));
            case UPDATECATEGORY:
                return accounts.updateCategory(getRequiredString("category"), getString("name"), getString("type"));
            case REMOVECATEGORY:
                return accounts.removeCategory(getRequiredString("category"), getFlag("continue"));
            case GETCATEGORYLIST:
                return accounts.getCategoryList(getLimitParameter(), getRegexPattern());
            case ADDCUSTOMER:
                return accounts.addCustomer(getRequiredString("key"), getRequiredString("name"));
            case UPDATECUSTOMER:
                return accounts.updateCustomer(getRequiredString("customer"), getString("key"), getString("name"));
            case REMOVECUSTOMER:
                return accounts.removeCustomer(getRequiredString("customer"), getFlag("continue"));
            case GETCUSTOMERLIST:
                return accounts.getCustomerList(getLimitParameter(), getRegexPattern());
            case ADDTEAM:
                return teams.addTeam(getRequiredString("team", "name"), getString("summary"), getString("lead"), getString("program"));
            case REMOVETEAM:
                return teams.removeTeam(getRequiredString("team"), getFlag("continue"));
            case GETTEAM:
                return teams.getTeam(getRequiredString("team"));
            case GETTEAMLIST:
                return teams.getTeamList(getLimitParameter(), getRegexPattern());
            case RUNFROMTEAMLIST:
                return teams.runFromTeamList(getLimitParameter(), getRegexPattern());
            case ADDMEMBERS:
                return teams.addMembers(getRequiredString("team"), getRequiredString("userId"), getString("role"), getString("availability"),
                        getString("from"), getString("to"));
            case REMOVEMEMBERS:
                return teams.removeMembers(getRequiredString("team"), getRequiredString("userId"));
            case GETMEMBER:
                return teams.getMember(getRequiredString("team"), getRequiredString("userId"));
            case GETMEMBERLIST:
                return teams.getMemberList(getRequiredString("team"), getLimitParameter(), getRegexPattern());
            case RUNFROMMEMBERLIST:
                return teams.runFromMemberList(getRequiredString("team"), getLimitParameter(), getRegexPattern());
            case GETROLELIST:
                // The role, program and permission list actions share one helper method and differ
                // only in the Kind they pass.
                return teams.list(Kind.ROLE, getLimitParameter(), getRegexPattern());
            case GETPROGRAMLIST:
                return teams.list(Kind.PROGRAM, getLimitParameter(), getRegexPattern());
            case GETPERMISSIONLIST:
                return teams.list(Kind.PERMISSION_ROLE, getLimitParameter(), getRegexPattern());
            case GRANTPERMISSION:
            // GRANTPERMISSION falls through to this case, so one call serves both actions. The
            // last argument is true only for a grant.
            case REVOKEPERMISSION:
                return teams.grantOrRevokePermission(getRequiredString("permission"), getRequiredString("userId"), tempoAction == Action.GRANTPERMISSION);
            case ADDWORKLOG:
                // Only the issue and timeSpent are required. The attribute values come as an
                // array, so several can be given.
                return worklogs.addWorklog(getRequiredString("issue"), getRequiredString("timeSpent"), getString("date"), getString("startTime"),
                        getString("billable"), getString("comment"), getString("userId"), getStringArray("attribute"), getString("account"));
            case UPDATEWORKLOG:
                // Unlike ADDWORKLOG, this passes no userId; the worklog is found by its required
                // id.
                return worklogs.updateWorklog(getRequiredString("worklog"), getString("timeSpent"), getString("date"), getString("startTime"),
                        getString("billable"), getString("comment"), getStringArray("attribute"), getString("account"));
            case REMOVEWORKLOG:
                return worklogs.removeWorklog(getRequiredString("worklog"));
            case GETWORKLOG:
                return worklogs.getWorklog(getRequiredString("worklog"));
            case GETWORKLOGLIST:
                // Every filter here is optional, so the list can be narrowed by any mix of issue,
                // account, user, team and date range.
                return worklogs.getWorklogList(getString("issue"), getString("account"), getString("userId"), getString("team"), getString("from"),
                        getString("to"), getLimitParameter(), getRegexPattern());
            case RUNFROMWORKLOGLIST:
                // This takes the same filters as GETWORKLOGLIST. The run-from setup has already
                // run above.
                return worklogs.runFromWorklogList(getString("issue"), getString("account"), getString("userId"), getString("team"), getString("from"),
                        getString("to"), getLimitParameter(), getRegexPattern());
            case GETWORKATTRIBUTELIST:
                return worklogs.list(Kind.WORK_ATTRIBUTE, getLimitParameter(), getRegexPattern());
            // An action known to Action but without a case here returns null, and it does so only
            // after the licence and Cloud checks have run.
            default:
                return null;
        }
    }
}
