package com.galdalin.jsm.cli;

import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.NotDefinedException;
import com.galdalin.common.cli.Exceptions.RemoteNotAuthorizedException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.JiraCloudClient;
import com.galdalin.jira.cli.JiraConnectClient;
import com.galdalin.jira.cli.objects.RemoteUser;
import com.galdalin.jsm.cli.helpers.CustomerHelper;
import com.galdalin.jsm.cli.helpers.JsdRequestHelper;
import com.galdalin.jsm.cli.helpers.OrganizationHelper;
import com.galdalin.jsm.cli.helpers.ParticipantHelper;
import com.galdalin.jsm.cli.helpers.ProjectHelper;
import com.galdalin.jsm.cli.helpers.RequestTypeHelper;
import com.galdalin.jsm.cli.objects.RemoteProject;
import com.galdalin.jsm.cli.requesthelpers.RequestHelper;
import com.galdalin.remote.cli.DefaultRemoteClient;
import com.galdalin.remote.cli.objects.ServerInfo;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.List;

import org.json.simple.JSONObject;

/**
 * This class provides the ability to send requests to a Jira Service Management instance.
 *
 */
public class JsmClient extends DefaultRemoteClient
{
    /**
     * Created on first use by getJiraClient and then reused. It shares this client's license
     * handling.
     */
    protected JiraClient jiraClient;

    static final String DEFAULT_SERVICE = "/rest/servicedeskapi";

    protected ProjectHelper projectHelper;
    protected JsdRequestHelper jsdRequestHelper;
    protected RequestTypeHelper requestTypeHelper;
    protected ParticipantHelper participantHelper;
    protected CustomerHelper customerHelper;
    protected OrganizationHelper organizationHelper;

    /**
     * Main constructor that sets the base object.
     *
     * @param base base class that is being used
     */
    public JsmClient(Base base)
    {
        super(base);
    }

    @Override
    public RequestHelper getRequestHelper()
    {
        // A new RequestHelper is built on every call. Per-request state such as the response code
        // therefore belongs to the caller's instance only.
        return new RequestHelper(this);
    }

    @Override
    public String getDefaultServiceExtension()
    {
        return DEFAULT_SERVICE;
    }

    public String getLicenseAppKey()
    {
        return "org.swift.jira.cli";
    }

    public String getLicenseRestRequest()
    {
        return super.getLicenseRestRequest();
    }

    /**
     * Instantiate the jira client associated with this JSM client.
     * @return JiraClient object
     * @throws ClientException
     * @throws RemoteRestException
     */
    public JiraClient getJiraClient()
            throws ClientException, RemoteRestException {
        if (jiraClient == null) {
            // JsmConnectClient must be tested first: it extends JsmCloudClient, so testing the
            // cloud type first would give a connect client a plain JiraCloudClient without its
            // adapter.
            jiraClient = (this instanceof JsmConnectClient)
                    ? new JiraConnectClient(getBase(), ((JsmConnectClient)this).getConnectAdapter())
                    : (this instanceof JsmCloudClient) ? new JiraCloudClient(getBase()) : new JiraClient(getBase());
            // License checks made through the Jira client are answered by this client, so the JSM
            // app key is used.
            jiraClient.setLicenseClient(this);
            setInfoForDelegatedClient(jiraClient);
        }
        return jiraClient;
    }

    /**
     * Retrieve the ProjectHelper object associated with this class.
     *
     * @return ProjectHelper object
     */
    public ProjectHelper getProjectHelper() {
        // Each helper below is created on first use and kept for the life of this client.
        if (projectHelper == null) {
            projectHelper = new ProjectHelper(this);
        }
        return projectHelper;

    }

    /**
     * Retrieve the RequestTypeHelper object associated with this class.
     *
     * @return RequestTypeHelper object
     */
    public RequestTypeHelper getRequestTypeHelper() {
        if (requestTypeHelper == null) {
            requestTypeHelper = new RequestTypeHelper(this);
        }
        return requestTypeHelper;

    }

    /**
     * Retrieve the JsdRequestHelper object associated with this class.
     *
     * @return JsdRequestHelper object
     */
    public JsdRequestHelper getJsdRequestHelper() {
        if (jsdRequestHelper == null) {
            jsdRequestHelper = new JsdRequestHelper(this);
        }
        return jsdRequestHelper;

    }

    /**
     * Retrieve the ParticipantHelper object associated with this class.
     *
     * @return ParticipantHelper object
     */
    public ParticipantHelper getParticipantHelper() {
        if (participantHelper == null) {
            participantHelper = new ParticipantHelper(this);
        }
        return participantHelper;

    }

    /**
     * Retrieve the CustomerHelper object associated with this class.
     *
     * @return CustomerHelper object
     */
    public CustomerHelper getCustomerHelper() {
        if (customerHelper == null) {
            customerHelper = new CustomerHelper(this);
        }
        return customerHelper;

    }

    /**
     * Retrieve the OrganizationHelper object associated with this class.
     *
     * @return OrganizationHelper object
     */
    public OrganizationHelper getOrganizationHelper() {
        if (organizationHelper == null) {
            organizationHelper = new OrganizationHelper(this);
        }
        return organizationHelper;

    }

    /**
     * Retrieve the name of this client.
     *
     * @return String client name
     */
    public String getClientName() {
        return "jsm";
    }

    public String getCloudLicenseMessage() {
        // Test license messages are requested only when both the server path matches and the
        // licenseTest option is set.
        boolean doTesting = (server.contains("/bobswift") && hasOption("licenseTest"));
        String message = getUpmClient().getAppHelper().getCloudLicenseMessage("org.swift.jira.cli", doTesting);
        return message;
    }

    /**
     * Verify that the parameters that are required for this request are non-null.
     *
     * @throws ClientException
     * @throws RemoteRestException
     */
    protected void verifyRequiredParameters() throws ClientException, RemoteRestException {
        verifyRequiredServer();
        verifyRequiredTokenOrPassword();
    }

    /**
     * Handle this request and return the success or error message as applicable.
     * @param action action to be performed
     * @return String response message
     * @throws ClientException
     * @throws RemoteRestException
     */
    public String handleRequest(String action) throws ClientException, RemoteRestException {
        // Actions the parent class already handles return a non-null message and end here. Only
        // the remaining actions go through the checks below.
        String message = super.handleRequest(action);
        if (message != null) {
            return message;
        }
        Action actionObject = Action.toAction(action);
        // Server and credentials are checked before any license or remote call is made.
        verifyRequiredParameters();
        switch (actionObject) {
            // These two actions skip the license pre-check. VALIDATELICENSE runs its own check in
            // the second switch, and GETSERVERINFO must work without a license.
            case VALIDATELICENSE:
            case GETSERVERINFO:
                break;
            default:
                try {
                    // The flag is true for any action whose name starts with "RUN" (for example
                    // RUNFROMCSV) or when this client runs under a parent client.
                    getJiraClient().validateLicense(actionObject.toString().startsWith("RUN") || parentClient != null);
                } catch (RemoteNotAuthorizedException rex) {
                    if (getVerbose()) {
                        getOut().println("Ignoring not authorized message at least temporarily as it could be a portal only user. " + rex.getMessage());
                    }
                }
        }
        switch (actionObject) {
            case VALIDATELICENSE:
                return getJiraClient().validateLicense(true);
            case GETSERVERINFO:
                // Output formats above 1 select the extended server information.
                return getServerInfo(getInt("outputFormat") > 1);
            case RUNFROMPROJECTLIST:
                // Every RUNFROM* action calls runFromSetUp before the helper iterates.
                runFromSetUp();
                return getProjectHelper().runFromProjectList(getFlag("continue"), getFlag("quiet"), getFlag("simulate"), getLimitParameter(), getRegexPattern());
            case RUNFROMORGANIZATIONLIST:
                runFromSetUp();
                return getOrganizationHelper().runFromOrganizationList(getString("project"), getFlag("continue"), getFlag("quiet"), getFlag("simulate"), getLimitParameter(), getRegexPattern());
            case RUNFROMMYREQUESTLIST:
                runFromSetUp();
                return getJsdRequestHelper().runFromMyRequestList(getString("project"), getString("type"), getFlag("continue"), getFlag("quiet"), getFlag("simulate"), getLimitParameter(), getRegexPattern());
            case RUNFROMCUSTOMERLIST:
                runFromSetUp();
                // Unlike the other list runners, the customer list requires a project.
                return getCustomerHelper().runFromCustomerList(getRequiredString("project"), getFlag("continue"), getFlag("quiet"), getFlag("simulate"), getLimitParameter(), getRegexPattern());
            case GETPROJECTLIST:
                return getProjectHelper().getProjectList(getInt("limit"), getRegexPattern());
            case ADDREQUESTTYPE:
                return getRequestTypeHelper().addRequestType(getRequiredString("project"), getRequiredString("name"), getRequiredString("issueType"), getString("description"), getString("helpText"));
            case GETREQUESTTYPE:
                return getRequestTypeHelper().getRequestType(getRequiredString("project"), getRequiredString("type"));
            case GETREQUESTTYPELIST:
                return getRequestTypeHelper().getRequestTypeList(getRequiredString("project"), getInt("limit"), getRegexPattern());
            case GETFIELDLIST:
                return getRequestTypeHelper().getFieldList(getString("project"), getString("type"), getInt("limit"), getRegexPattern());
            case GETREQUEST:
                return getJsdRequestHelper().getRequest(getRequiredString("request"), getInteger("outputFormat"));
            case CREATEREQUEST:
                // The project is resolved first, so an unknown project fails before the request is
                // created.
                RemoteProject remoteProject = getProjectHelper().getRemoteProject(getRequiredString("project"));
                return getJsdRequestHelper().createRequest(remoteProject, getRequiredString("type"), getString("forUser"), getString("participants"), getString("organization"));
            case GETMYREQUESTLIST:
                return getJsdRequestHelper().getMyRequestList(getString("project"), getString("type"), getInt("limit"), getRegexPattern(), getInteger("outputFormat"));
            case ADDPARTICIPANTS:
                return getParticipantHelper().addOrRemoveParticipants(getRequiredString("request"), getRequiredString("participants"), true);
            case REMOVEPARTICIPANTS:
                return getParticipantHelper().addOrRemoveParticipants(getRequiredString("request"), getRequiredString("participants"), false);
            case GETPARTICIPANTLIST:
                return getParticipantHelper().getParticipantList(getRequiredString("request"), getInt("limit"), getRegexPattern());
            case GETCUSTOMER:
                // Customer actions are Cloud only. verifyNotServer throws unless isCloud() is
                // true.
                verifyNotServer();
                return getCustomerHelper().getCustomer(getRequiredString("customer"), getRequiredString("project"));
            case ADDCUSTOMER:
                verifyNotServer();
                return getCustomerHelper().addCustomer(getRequiredString("customer"), getString("name"), getString("project"), getFlag("continue"));
            case REMOVECUSTOMER:
                verifyNotServer();
                return getCustomerHelper().removeCustomer(getRequiredString("customer"), getRequiredString("project"));
            case GETCUSTOMERLIST:
                verifyNotServer();
                return getCustomerHelper().getCustomerList(getRequiredString("project"), getInt("limit"), getRegexPattern());
            case ADDORGANIZATION:
                return getOrganizationHelper().addOrganization(getRequiredString("organization", "name"), getString("project"), getString("request"), getFlag("continue"));
            case REMOVEORGANIZATION:
                return getOrganizationHelper().removeOrganization(getRequiredString("organization", "name"), getString("project"), getString("request"), getFlag("continue"));
            case GETORGANIZATIONLIST:
                return getOrganizationHelper().getOrganizationList(getString("project"), getInt("limit"), getRegexPattern());
            case ADDORGANIZATIONUSERS:
                return getOrganizationHelper().addOrRemoveUsers(getRequiredString("organization"), getRequiredString("participants"), getFlag("autoOrganization"), true);
            case REMOVEORGANIZATIONUSERS:
                // Removal always passes false for autoOrganization, whatever the option says.
                return getOrganizationHelper().addOrRemoveUsers(getRequiredString("organization"), getRequiredString("participants"), false, false);
            case GETORGANIZATIONUSERLIST:
                return getOrganizationHelper().getUserList(getRequiredString("organization"), getInt("limit"), getRegexPattern());
            // Actions handled by neither this switch nor the parent class return null.
            default:
                return null;
        }
    }

    /**
     * Verify that this client is not intended to be used against Jira Cloud..
     *
     * @throws ClientException
     * @throws RemoteRestException
     */
    protected void verifyNotCloud() throws ClientException, RemoteRestException {
        if (isCloud()) {
            throw new ClientException("Action not available for Cloud.");
        }
    }

    /**
     * Verify that this client is not intended to be used against Jira Server..
     *
     * @throws ClientException
     * @throws RemoteRestException
     */
    protected void verifyNotServer() throws ClientException, RemoteRestException {
        if (!isCloud()) {
            throw new ClientException("Action not available for Server.");
        }
    }

    /**
     * Retrieve the associated Jira user as a RemoteUser.
     *
     * @param user user to be used when finding the corresponding Jira user
     * @return RemoteUser object
     * @throws RemoteRestException
     * @throws ClientException
     */
    public RemoteUser getJiraUser(String user, boolean throwException) throws RemoteRestException, ClientException {
        // Lookup is delegated to the Jira client's user helper. The throwException argument is not
        // passed on.
        return getJiraClient().getUserHelper().getRemoteUser(null, user, null, false);
    }

    /**
     * Retrieve the correct JSD user name to be associated with the user provided. For Server, it may return
     * a user id (which likely matches the user name). For Cloud, JSD uses account id, while Jira uses accountKey.
     *
     * @param user user that is being searched in other systems to retrieve the corresponding JSD user identifier
     * @param throwException flag indicating whether an exception should be thrown if the user does not exist
     * @return correct user name to be used in JSD calls
     * @throws ClientException
     * @throws RemoteRestException
     */
    public String getServiceDeskUserName(String user, boolean throwException) throws ClientException, RemoteRestException {
        RemoteUser remoteUser = getJiraUser(user, throwException);
        if (remoteUser != null) {
            // On Cloud, JSM identifies users by the value in the user key. On Server, it uses the
            // user id.
            return (isCloud()) ? remoteUser.getUserKey() : remoteUser.getUserId();
        } else {
            return null;
        }
    }

    /**
     * Retrieve the correct JSD user name to be associated with the user provided. For Server, it may return
     * a user id (which likely matches the user name). For Cloud, JSD uses account id, while Jira uses accountKey.
     *
     * @param user user that is being searched for in other systems to retrieve the corresponding JSD user identifier
     * @return correct user name to be used in JSD calls
     * @throws ClientException
     * @throws RemoteRestException
     */
    public String getServiceDeskUserName(String user) throws ClientException, RemoteRestException {
        String name = getServiceDeskUserName(user, false);
        if (name == null) {
            // A user not found in Jira is still accepted if it looks like an email, with text on
            // both sides of "@". For example, "a@b" passes and "jdoe" throws.
            if (user.matches(".+@.+")) {
                name = user;
            } else {
                throw new ClientException("User " + CliUtils.quoteString(user) + " not found.");
            }
        }
        return name;
    }

    /**
     * Retrieve a comma separated list user names that are acceptable for use when submitting JSD requests.
     * This method does no token replacement.
     *
     * @param participants comma separated list of potential JSD user names
     * @return comma separated list of acceptable JSD user names
     * @throws ClientException
     * @throws RemoteRestException
     */
    public String getParticipantsForCloud(String participants) throws ClientException, RemoteRestException {
        // Participants are read as CSV in which single quotes may enclose values.
        List<String> users = CsvUtilities.csvDataAsListWithSingleQuote(participants);
        RemoteUser remoteUser = null;
        StringBuilder builder = new StringBuilder();
        String userId;
        for(String user : users) {
            try {
                remoteUser = getJiraUser(user, true);
                userId = remoteUser.getUserKey();
            } catch (NotDefinedException nex) {
                // A name Jira does not know is kept as-is if it is 24 or more characters long. A
                // shorter unknown name fails the whole list.
                if (user.length() >= 24) {
                    userId = user;
                } else {
                    throw nex;
                }
            }
            // Every id is followed by a comma, so "u1,u2" gives "KEY1,KEY2," and empty input gives
            // "".
            builder.append(userId).append(',');
        }
        return builder.toString();
    }

    /**
     * Retrieve standard information for this Jira server.
     *
     * @param extra flag indicating whether extra information or standard information should be retrieved
     * @return String information
     * @throws ClientException
     * @throws RemoteRestException
     */
    public String getServerInfo(boolean extra)
            throws ClientException, RemoteRestException {
        StringBuilder sb;
        // Fills the serverInfo field that the rest of this method reads and updates.
        getRemoteServerInfo(extra);

        serverInfo.setClient(getClientName());
        String message;
        if (extra) {
            if (isCloud()) {
                // For extended Cloud output, the license message is forced to be refreshed and
                // hosting is reported as "cloud".
                serverInfo.forceCloudLicenseCheck();
                serverInfo.checkAndSetLicenseMessage(getServer(), this);
                serverInfo.setHosting("cloud");
            }
            setUserInfo(serverInfo);
            message = getServerInfoWithFormat(false);
        } else {
            sb = new StringBuilder();
            sb.append("Jira Service Management version: ").append(getRemoteServerInfo().getVersion());
            sb.append(", platform version: ").append(getRemoteServerInfo().getPlatformVersion());
            sb.append(", build: ").append(getRemoteServerInfo().getBuild());
            sb.append(", build date: ").append(getDateFormatHelper().getJsonDateAsString(getRemoteServerInfo().getBuildDate(), true));
            sb.append(", url: ").append(getRemoteServerInfo().getBaseUrl());
            message = standardFinishNew(getServerInfoCompletionMessage(), sb);
        }
        // Both branches publish version and hosting as replacement variables for later actions.
        getReplaceMap().put("version", serverInfo.getVersion());
        getReplaceMap().put("hosting", serverInfo.getHosting());
        return message;
    }

    /**
     * Retrieve information for this Jira server instance and whether it is licensed and whether Jira
     * allows the query to succeed.
     *
     * @param extra flag indicating whether the extra information should be returned
     * @return ServerInfo object
     * @throws ClientException
     * @throws RemoteRestException
     */
    public ServerInfo getRemoteServerInfo(boolean extra)
            throws ClientException, RemoteRestException {
        if (serverInfo == null) {
            // The parent's ServerInfo is reused only when config sharing is on and the parent is
            // also a JsmClient. Otherwise this client fetches its own.
            if (!shareParentConfig || parentClient == null || !(parentClient instanceof JsmClient)) {
                if (okToTryGaldalinClient()) {
                    // The connector result is filled in first. getServerInfoAlternate then adds
                    // the REST /info details to the same object, because it reuses a non-null
                    // serverInfo.
                    serverInfo = getGaldalinRequestHelper().getServerInfoInternal(extra);
                    serverInfo.setClient(getClientName());
                    getServerInfoAlternate();
                } else {
                    serverInfo = getServerInfoAlternate();
                }
            } else {
                serverInfo = ((JsmClient)parentClient).getRemoteServerInfo();
            }
        }
        // The license message and client name are set on every call, including when the cached
        // object is returned.
        serverInfo.checkAndSetLicenseMessage(getServer(), this);
        serverInfo.setClient(getClientName());
        return serverInfo;
    }

    /**
     * Set the ServerInfo object associated with this or a parent class instance.
     * @param info ServerInfo object to be stored
     */
    public void setRemoteServerInfo(ServerInfo info) {
        // Follows the same sharing rule as getRemoteServerInfo, so a shared ServerInfo is stored
        // on the parent.
        if (!shareParentConfig || parentClient == null || !(parentClient instanceof JsmClient)) {
            serverInfo = info;
        } else {
            ((JsmClient)parentClient).setRemoteServerInfo(info);
        }

    }

    /**
     * Get alternate server information using the REST API. An exception is thrown if Jira Service Management
     * does not respond.
     *
     * @return ServerInfo object
     * @throws ClientException
     * @throws RemoteRestException
     */
    public ServerInfo getServerInfoAlternate()
            throws ClientException, RemoteRestException {
        // An existing object is reused so that fields already set by the connector path are kept.
        if (serverInfo == null) {
            serverInfo = new ServerInfo();
        }
        String uri = "/info";
        // Response time covers only the /info request, not the Jira client calls below.
        long responseTime = System.currentTimeMillis();
        DefaultRequestHelper requestHelper = getRequestHelper();
        try {
            requestHelper.makeStandardRequest(uri);
        } catch (RemoteRestException rex) {
            // A 404 from /info means the JSM REST API is absent. Any other failure is rethrown
            // unchanged.
            if (requestHelper.getResponseCode() == 404) {
                throw new ClientException("Jira Service Management is required to be installed and enabled on Jira. The following did not return data: " +
                        requestHelper.getResponseUrl() + ".");
            } else {
                throw rex;
            }
        }
        responseTime = System.currentTimeMillis() - responseTime;
        JSONObject object = requestHelper.getResponseJson();

        serverInfo.setProduct("Jira Service Management");
        serverInfo.setVersion(JsonUtils.getString(object, "version"));
        serverInfo.setPlatformVersion(JsonUtils.getString(object, "platformVersion"));
        serverInfo.setProductIsLicensed(JsonUtils.getBooleanOrNull(object, "isLicensedForUse"));
        serverInfo.setBuild(JsonUtils.getString(object, "buildChangeSet"));
        String buildDate = JsonUtils.getString(object, "buildDate");
        // buildDate may be a JSON object, whose "jira" entry is used, or a plain string, which is
        // used as-is.
        JSONObject json = JsonUtils.getJsonOrNull(buildDate);
        serverInfo.setBuildDate((json != null) ? JsonUtils.getString(json, "jira") : buildDate);
        String link = JsonUtils.getString(object, "_links");
        json = JsonUtils.getJson(link);
        link = JsonUtils.getString(json, "self");
        // The base URL is the self link cut before "/rest/". For example,
        // "host/jira/rest/servicedeskapi/info" gives "host/jira". It stays unset if "/rest/" is
        // missing or at index 0.
        int pos = link.indexOf("/rest/");
        if (pos > 0) {
            serverInfo.setBaseUrl(link.substring(0, pos));
        }
        serverInfo.setCloud(isCloudAddress());
        serverInfo.setLicenseStatus(isCloud());
        // Connector, title and time details come from the Jira client when it has server info.
        // Otherwise the connector is reported as unavailable.
        if (getJiraClient().getRemoteServerInfo(false) != null) {
            ServerInfo info = getJiraClient().getRemoteServerInfo(false);
            serverInfo.setConnectorAvailable(info.getConnectorAvailable());
            serverInfo.setLicenseMessage(info.getLicenseMessage());
            serverInfo.setConnectorVersion(info.getConnectorVersion());
            serverInfo.setTitle(info.getTitle());
            serverInfo.setTime(info.getTime());
        } else {
            serverInfo.setConnectorAvailable(false);
            serverInfo.setLicenseMessage("Not available" + (serverInfo.getLicenseStatus() ? " for this Cloud instance." : ""));
        }
        serverInfo.setResponseTime(responseTime);
        getServerInfoAlternateFinish();
        return serverInfo;
    }

    /**
     * Store user information obtained using the Jira client in the ServerInfo object.
     * @param serverInfo the ServerInfo object where user information is to be stored.
     */
    public void setUserInfo(ServerInfo serverInfo) {
        // Failures while reading user details are ignored, so server info is still returned
        // without them.
        try {
            getJiraClient().setUserInfo(serverInfo);
        } catch (ClientException | RemoteRestException iex) {
        }
    }

    public boolean okToTryGaldalinClient() {
        // The connector is tried only when it is required and the address is not a Cloud one.
        // JsmConnectClient never tries it.
        return isConnectorRequired() && !isCloudAddress();
    }

    /**
     * Verify that the version of Jira is at least {@code minimumRelease}.
     * @param minimumRelease minimum version that is acceptable.
     * @param throwException flag indicating if an exception should be thrown if the minimum is not met.
     * @param messageSegment string that provides additional information to be added to the end of a constructed error message
     * @return boolean indicating if the minimum version is met
     * @throws ClientException
     * @throws RemoteRestException
     */
    public boolean validateServiceDeskRelease(String minimumRelease, boolean throwException, String messageSegment)
            throws ClientException, RemoteRestException {
        // A missing version is an error, not a failed comparison.
        String release = getRemoteServerInfo(false).getVersion();
        if (release == null) {
            throw new ClientException("Unexpected error retrieving the Jira Service Management version.");
        }
        if (!checkJiraRelease(minimumRelease, release)) {
            if (throwException) {
                throw new ClientException("Jira Service Management " + minimumRelease + " or higher is required" + ((messageSegment != null) ? " " + messageSegment : "") + ".");
            }
            return false;
        }
        return true;
    }

    protected boolean checkJiraRelease(
            String minimumRelease, String jiraRelease)
            throws ClientException, RemoteRestException {
        if (verbose) {
            getOut().println("check Jira release: " + jiraRelease);
        }
        // The release is compared segment by segment on "."; Cloud always passes, whatever version
        // it reports.
        return CliUtils.compareSeparatedGreaterThanOrEqual(jiraRelease, minimumRelease, ".") || isCloud();
    }

    /**
     * Verify that this client is only used with Jira Cloud. If not, an exception is thrown.
     *
     * @throws ClientException
     * @throws RemoteRestException
     */
    protected void verifyCloud()
            throws ClientException, RemoteRestException {
        if (!isCloud()) {
            throw new ClientException("Action only available for Cloud.");
        }
    }

    /**
     * On first use this may fetch server info remotely. Subclasses may override it with a fixed
     * answer.
     */
    public boolean isCloud() throws ClientException, RemoteRestException {
        return getRemoteServerInfo().isCloud();
    }

}
