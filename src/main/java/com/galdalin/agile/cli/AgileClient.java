/*
 * Runs the Agile command-line actions for boards, sprints, quick filters and board configuration
 * against a Jira server. handleRequest first offers each action to the parent remote client. If
 * the parent does not handle it, the action is parsed, the server and credentials are checked, and
 * the license is checked. The action is then routed to a board, sprint or board-configuration
 * helper, or to a Jira client. Those four objects are created on first use and cached in fields,
 * and each helper is built with this client. A recognized action with no case here ends in a null
 * result.
 */
package com.galdalin.agile.cli;

import com.galdalin.agile.cli.helpers.BoardConfigHelper;
import com.galdalin.agile.cli.helpers.BoardHelper;
import com.galdalin.agile.cli.helpers.SprintHelper;
import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.JiraCloudClient;
import com.galdalin.jira.cli.JiraConnectClient;
import com.galdalin.remote.cli.DefaultRemoteClient;

/**
 * Provides functionality for the Agile client program. This is an extension of the
 * remote client and contains actions for boards, sprints, quick filters and board
 * configuration.
 *
 */
public class AgileClient extends DefaultRemoteClient {
    /**
     * Cached Jira client, built once by getJiraClient and reused for license checks, server info,
     * version release and the isCloud test.
     */
    protected JiraClient jiraClient;

    /**
     * Service path returned by getDefaultServiceExtension.
     */
    static final String DEFAULT_SERVICE = "/rest/agile";

    /**
     * Helpers stay null until their getters first run; each is constructed with this client so it
     * can read parameters and make calls through it.
     */
    protected BoardHelper boardHelper;
    protected SprintHelper sprintHelper;
    protected BoardConfigHelper boardConfigHelper;

    public AgileClient(Base base) {
        super(base);
    }

    @Override
    public String getDefaultServiceExtension() {
        return DEFAULT_SERVICE;
    }

    @Override
    public String getLicenseAppKey() { return "org.swift.jira.cli"; }

    /**
     * Appends the client name to the inherited license request, so the cloud subclass, whose
     * getClientName returns "agilecloud", produces a different request than this class.
     */
    @Override
    public String getLicenseRestRequest() { return super.getLicenseRestRequest() + "/" + getClientName(); }

    /**
     * Returns the helper object for calling JIRA REST APIs.
     * @throws Exceptions.ClientException
     * @throws Exceptions.RemoteRestException
     */
    public JiraClient getJiraClient() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // The connect test must come before the cloud test: AgileConnectClient extends
        // AgileCloudClient, so checking cloud first would build a plain cloud Jira client for
        // connect clients and lose the connect adapter.
        if (jiraClient == null) {
            // Create the Jira client of the same type as this client (connect, cloud or server)
            jiraClient = (this instanceof AgileConnectClient) ?
                    new JiraConnectClient(getBase(), ((AgileConnectClient) this).getConnectAdapter()) :
                    ((this instanceof AgileCloudClient) ?  new JiraCloudClient(getBase()) : new JiraClient(getBase()));
            // The new Jira client is registered with this client and given its settings before it
            // is cached, so later calls reuse a configured instance.
            jiraClient.setLicenseClient(this);
            setInfoForDelegatedClient(jiraClient);
        }
        return jiraClient;
    }

    public BoardHelper getBoardHelper() {
        if (boardHelper == null) {
            boardHelper = new BoardHelper(this);
        }
        return boardHelper;
    }

    public SprintHelper getSprintHelper() {
        if (sprintHelper == null) {
            sprintHelper = new SprintHelper(this);
        }
        return sprintHelper;
    }

    /**
     * Gets the board configuration helper
     */
    public BoardConfigHelper getBoardConfigHelper() {
        if (boardConfigHelper == null) {
            boardConfigHelper = new BoardConfigHelper(this);
        }
        return boardConfigHelper;
    }

    @Override
    public String getClientName() {
        return "agile";
    }

    /**
     * Verifies only that the server and a token or password are given.
     *
     * @throws Exceptions.ClientException
     * @throws Exceptions.RemoteRestException
     */
    protected void verifyRequiredParameters() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Server and token or password are checked for every action that reaches the dispatch
        // here; AgileConnectClient overrides this method to skip both checks.
        verifyRequiredServer();
        verifyRequiredTokenOrPassword();
    }

    @Override
    public String handleRequest(String action)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // check to see if the super class can handle this
        String superResponse = super.handleRequest(action);
        // A non-null result means the parent client handled the action, so none of the Agile
        // parameter or license checks run for it.
        if (superResponse != null) {
            return superResponse;
        }
        // get the client action
        Action greenHopperAction = Action.toAction(action);
        // Required connection parameters are checked before any license or remote call, so a
        // missing server or credential fails early.
        verifyRequiredParameters();

        // Check the license for all actions except license validation and server info
        switch (greenHopperAction) {
            case VALIDATELICENSE:
            case GETSERVERINFO:
                break;
            default:
                // The flag passed is true for any action whose name starts with RUN, such as
                // RUNFROMSPRINTLIST, or whenever this client runs under a parent client; a
                // standalone GETBOARD passes false.
                getJiraClient().validateLicense(greenHopperAction.toString().startsWith("RUN") || parentClient != null);
                break;
        }

        // The second switch does the work; by this point every action except VALIDATELICENSE and
        // GETSERVERINFO has passed the license check.
        switch (greenHopperAction) {
            case VALIDATELICENSE:
                return getJiraClient().validateLicense(true);
            case GETSERVERINFO:
                // Detailed server info is requested only when outputFormat is above 1, so
                // outputFormat 2 passes true and 1 passes false.
                return getJiraClient().getServerInfo(getClientName(), getInt("outputFormat") > 1);
            case RUNFROMBOARDLIST:
                // Each run-from action calls runFromSetUp before asking the helper to run over the
                // list of matching boards, sprints or quick filters.
                runFromSetUp();
                return getBoardHelper().runFromBoardList(getInteger("limit"),
                        getRegexPattern());
            case RUNFROMSPRINTLIST:
                runFromSetUp();
                verifyBoardParameter();
                return getSprintHelper().runFromSprintList(getRequiredString("board"),
                        getInteger("limit"), getRegexPattern());
            case RUNFROMQUICKFILTERLIST:
                runFromSetUp();
                verifyBoardParameter();
                return getBoardHelper().runFromQuickFilterList(getRequiredString("board"),
                        getInteger("limit"), getRegexPattern());
            case CREATESPRINT:
                verifyBoardParameter();
                // The sprint name is read from the sprint parameter, with name as the alternate;
                // start date, end date and continue are passed through unchecked.
                return getSprintHelper().createSprint(getRequiredString("board"),
                        getStringWithAlternate("sprint", "name"),
                        getString("startDate"), getString("endDate"),
                        getFlag("continue"));
            case DELETESPRINT:
                return getSprintHelper().deleteSprint(getRequiredString("sprint"),
                        getFlag("continue"));
            case GETSPRINTLIST:
                verifyBoardParameter();
                // Board is read with getStringOrNull here, so the sprint list can be requested
                // without a board.
                return getSprintHelper().getSprintList(getStringOrNull("board"),
                        getInteger("limit"), getRegexPattern());
            case GETSPRINT:
                verifyBoardParameter();
                return getSprintHelper().getSprint(getStringOrNull("board"),
                        getRequiredString("sprint", "name"));
            case UPDATESPRINT:
                // verifyRequired is given the fields that this action may change; each field is
                // then passed as null when it is absent.
                verifyRequired("name", "state",
                        "startDate", "endDate");
                return getSprintHelper().updateSprint(getRequiredString("sprint"),
                        getStringOrNull("name"),
                        getStringOrNull("state"),
                        getStringOrNull("startDate"),
                        getStringOrNull("endDate"));
            case STARTSPRINT:
                return getSprintHelper().startSprint(getRequiredString("sprint"),
                        getStringOrNull("startDate"),
                        getStringOrNull("endDate"));
            case COMPLETESPRINT:
                return getSprintHelper().completeSprint(getRequiredString("sprint"));
            case ADDISSUESTOSPRINT:
                // An issue set can come from a JQL query, from an issue parameter, or from both,
                // and both values are forwarded to the sprint helper.
                verifyRequired("jql", "issue");
                return getSprintHelper().addIssuesToSprint(getRequiredString("sprint"),
						getStringOrNull("jql"), getStringOrNull("issue"));
            case CREATEBOARD:
                verifyRequired("filter", "project");
                return getBoardHelper().createBoard(getRequiredString("name", "board"),
                        getRequiredString("type"), getString("filter"),
                        getString("project"), getFlag("favorite"),
                        getFlag("continue"));
            case DELETEBOARD:
                verifyBoardParameter();
                return getBoardHelper().deleteBoard(getRequiredString("board", "name"),
                        getFlag("deleteFilter"), getFlag("continue"));
            case GETBOARD:
                verifyBoardParameter();
                return getBoardHelper().getBoard(getRequiredString("board"),
                        getStringOrNull("type"));
            case GETBOARDLIST:
                return getBoardHelper().getBoardList(getInteger("outputFormat"),
                        getInteger("limit"), getRegexPattern());
            case UPDATEBOARD:
                verifyBoardParameter();
                verifyRequired("name", "filter", "jql",
                        "subquery", "estimation", "tracking");
                return getBoardHelper().updateBoard(getRequiredString("board"),
								    getStringOrNull("name"),
								    getStringOrNull("filter"),
								    getStringOrNull("jql"),
								    getStringOrNull("subquery"),
								    getStringOrNull("estimation"),
								    getStringOrNull("tracking"));
            case COPYBOARD:
                verifyBoardParameter();
                return getBoardHelper().copyBoard(getRequiredString("board"),
                        getString("name"));
            case RELEASEVERSION:
                verifyBoardParameter();
                // With a board, the board helper releases the version and the date is required.
                // Without a board, the Jira version helper does the work, with an optional date
                // and the continue flag.
                if (getStringOrNull("board") != null) {
                    return getBoardHelper().releaseVersion(getStringOrNull("board"),
                            getRequiredString("project"),
                            getRequiredString("version", "name"),
                            getRequiredString("date"),
                            getStringOrNull("description"), getDateFormatHelper());
                } else {
                    return getJiraClient().getVersionHelper().releaseVersion(
                            getRequiredString("project"),
                            getRequiredString("version", "name"),
                            true, getStringOrNull("date"),
                            getStringOrNull("description"),
                            getDateFormatHelper(), getFlag("continue"));
                }
            case UPDATEBOARDCARD:
                verifyBoardParameter();
                // The field parameter is read as an array, so several card fields can be set in
                // one call.
                return getBoardConfigHelper().updateCard(getRequiredString("board"),
                        getStringArray("field"), getStringOrNull("cardType"));
            case ADDBOARDCOLUMN:
                verifyBoardParameter();
                return getBoardConfigHelper().addBoardColumn(getRequiredString("board"),
                        getRequiredString("column", "name"),
                        getString("status"), getString("statusCategory"),
                        getFlag("continue"));
            case UPDATEBOARDCOLUMN:
                verifyBoardParameter();
                return getBoardConfigHelper().updateBoardColumn(getRequiredString("board"),
                        getRequiredString("column"),
                        getString("name"), getString("status"));
            case REMOVEBOARDCOLUMN:
                verifyBoardParameter();
                return getBoardConfigHelper().removeBoardColumn(getRequiredString("board"),
                        getRequiredString("column"), getFlag("continue"));
            case GETBOARDCOLUMNLIST:
                verifyBoardParameter();
                return getBoardConfigHelper().getBoardColumnList(getRequiredString("board"),
                        getInteger("limit"), getRegexPattern());
            case ADDBOARDADMINISTRATORS:
            // Both administrator actions share one path; the last argument is true only for
            // ADDBOARDADMINISTRATORS and false for SETBOARDADMINISTRATORS.
            case SETBOARDADMINISTRATORS:
                verifyBoardParameter();
                verifyRequired("userId", "group");
                return getBoardHelper().setBoardAdministrators(getRequiredString("board"),
                        getString("userId"), getString("group"),
                        (greenHopperAction == Action.ADDBOARDADMINISTRATORS));
            case ADDQUICKFILTER:
                verifyBoardParameter();
                // Adding needs the filter and the JQL, passes a null name and passes false as the
                // update flag. The update case below makes every field optional and passes true.
                return getBoardHelper().addOrUpdateQuickFilters(getRequiredString("board"),
                        getRequiredString("filter"), null,
                        getRequiredString("jql"), getStringOrNull("description"), false);
            case UPDATEQUICKFILTER:
                verifyBoardParameter();
                verifyRequired("filter", "name");
                return getBoardHelper().addOrUpdateQuickFilters(getRequiredString("board"),
                        getStringOrNull("filter"), getStringOrNull("name"),
                        getStringOrNull("jql"), getStringOrNull("description"), true);
            case REMOVEQUICKFILTER:
                verifyBoardParameter();
                // The filter is optional, so null is forwarded when it is not given; continue is
                // passed as well.
                return getBoardHelper().removeQuickFilters(getRequiredString("board"),
                        getStringOrNull("filter"), getFlag("continue"));
            case GETQUICKFILTER:
                verifyBoardParameter();
                return getBoardHelper().getQuickFilter(getRequiredString("board"),
                        getStringOrNull("filter"));
            case GETQUICKFILTERLIST:
                verifyBoardParameter();
                return getBoardHelper().getQuickFilterList(getRequiredString("board"),
                        getInteger("limit"), getRegexPattern());
            // Recognized actions not listed here, such as the generic ones in Action, fall through
            // to the null return below.
            default:
                break;
        }
        return null;
    }

    /**
     * This method throws a client exception if this is not Cloud. Used for some commands that only apply
     * to Cloud implementations.
     * @throws Exceptions.ClientException
     * @throws Exceptions.RemoteRestException
     */
    protected void requiresCloud() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // isCloud asks the server in this class but returns true without a call in
        // AgileCloudClient and AgileConnectClient, so those subclasses never throw here.
        if (!isCloud()) {
            throw new Exceptions.ClientException("This action is only available for Cloud at this time.");
        }
    }

    @Override
    public boolean isCloud() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Reading server info may create the Jira client, which is why this method can throw
        // remote exceptions.
        return getJiraClient().getRemoteServerInfo().isCloud();
    }

    /**
     * Verifies the board parameter is used in situations where we no longer accept the id parameter
     *
     * @throws Exceptions.ClientException
     */
    public void verifyBoardParameter() throws Exceptions.ClientException {
        // The error is raised only when id is given and board is not; giving both, or board alone,
        // passes.
        if (getFlag("id") && !getFlag("board")) {
            throw new Exceptions.ParameterClientException("The id parameter is no longer valid for specifying board id. Use the board parameter.");
        }
    }
}
