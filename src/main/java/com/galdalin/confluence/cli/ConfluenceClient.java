/*
 * Dispatches Confluence command-line actions. handleActionRequest defers to the superclass and
 * then to handleRequest, which marks the search index stale, checks connection parameters, runs a
 * license check for most actions, and calls a lazily built helper with values read from the parsed
 * parameters. Server details are fetched once into serverInfo through getRemoteServerInfo, which
 * isCloud, the release checks and license validation read, and which reuses a parent client's data
 * when configuration is shared. Copy actions reach another server through getTargetClient, which
 * builds and caches a second client from a site entry or a URL plus target credentials. The
 * remaining methods turn raw parameters into content identifiers, posting dates, label lists and
 * user or group entities.
 */
package com.galdalin.confluence.cli;

import static com.galdalin.confluence.cli.objects.RemoteContent.ContentType.BLOGPOST;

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
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.confluence.cli.helpers.AttachmentHelper;
import com.galdalin.confluence.cli.helpers.AuditLogHelper;
import com.galdalin.confluence.cli.helpers.BlogHelper;
import com.galdalin.confluence.cli.helpers.CommentHelper;
import com.galdalin.confluence.cli.helpers.ContentHelper;
import com.galdalin.confluence.cli.helpers.ExportHelper;
import com.galdalin.confluence.cli.helpers.ExportHelper.ExportType;
import com.galdalin.confluence.cli.helpers.GraphqlHelper;
import com.galdalin.confluence.cli.helpers.HtmlHelper;
import com.galdalin.confluence.cli.helpers.LabelHelper;
import com.galdalin.confluence.cli.helpers.LoadHelper;
import com.galdalin.confluence.cli.helpers.MarkdownHelper;
import com.galdalin.confluence.cli.helpers.PageHelper;
import com.galdalin.confluence.cli.helpers.PermissionHelper;
import com.galdalin.confluence.cli.helpers.PublishHelper;
import com.galdalin.confluence.cli.helpers.QuestionHelper;
import com.galdalin.confluence.cli.helpers.QuestionHelper.QuestionsFilter;
import com.galdalin.confluence.cli.helpers.ShortcutHelper;
import com.galdalin.confluence.cli.helpers.SpaceHelper;
import com.galdalin.confluence.cli.helpers.SpacePermissionHelper;
import com.galdalin.confluence.cli.helpers.SystemHelper;
import com.galdalin.confluence.cli.helpers.TopicHelper;
import com.galdalin.confluence.cli.helpers.TrashHelper;
import com.galdalin.confluence.cli.helpers.UserHelper;
import com.galdalin.confluence.cli.helpers.WatchHelper;
import com.galdalin.confluence.cli.helpers.WebhookHelper;
import com.galdalin.confluence.cli.objects.ContentIdentifier;
import com.galdalin.confluence.cli.objects.CopyParameters;
import com.galdalin.confluence.cli.objects.RemoteContent;
import com.galdalin.confluence.cli.objects.RemoteContent.ContentType;
import com.galdalin.confluence.cli.objects.RemotePage;
import com.galdalin.confluence.cli.objects.RemoteUser;
import com.galdalin.confluence.cli.objects.SelectionCriteria;
import com.galdalin.confluence.cli.objects.UserGroupEntity;
import com.galdalin.confluence.cli.requesthelpers.AuthenticationHelper;
import com.galdalin.confluence.cli.requesthelpers.GraphqlRequestHelper;
import com.galdalin.confluence.cli.requesthelpers.PseudoRequestHelper;
import com.galdalin.confluence.cli.requesthelpers.QuestionRequestHelper;
import com.galdalin.confluence.cli.requesthelpers.RequestHelper;
import com.galdalin.confluence.cli.requesthelpers.RpcRequestHelper;
import com.galdalin.remote.cli.DefaultRemoteClient;
import com.galdalin.remote.cli.helpers.EntityPropertyConfluenceHelper;
import com.galdalin.remote.cli.helpers.EntityPropertyHelper;
import com.galdalin.remote.cli.objects.RemoteWebhook;
import com.galdalin.remote.cli.objects.ServerInfo;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;
import com.galdalin.remote.cli.requesthelpers.UserManagementRequestHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Actions supported for Confluence.
 *
 */
public class ConfluenceClient extends DefaultRemoteClient {
	/**
	 * Client for the targetServer parameter, built on the first getTargetClient call and reused
	 * afterwards. While it is null, getTargetMessageFragment returns an empty string and
	 * addTargetMessageFragment returns messages unchanged.
	 */
	protected ConfluenceClient targetClient;
	/**
	 * The helper fields below start null and are filled by their getters on first use, each built
	 * with this client. authenticationHelper may instead hold the parent client's instance when
	 * configuration is shared.
	 */
	protected UserHelper userHelper;
	protected AuthenticationHelper authenticationHelper;
	protected QuestionHelper questionHelper;
	protected TopicHelper topicHelper;
	protected ContentHelper contentHelper;
	protected MarkdownHelper markdownHelper;
	protected HtmlHelper htmlHelper;
	protected PageHelper pageHelper;
	protected BlogHelper blogHelper;
	protected LabelHelper labelHelper;
	protected CommentHelper commentHelper;
	protected AttachmentHelper attachmentHelper;
	protected PublishHelper publishHelper;
	protected SpaceHelper spaceHelper;
	protected SpacePermissionHelper spacePermissionHelper;
	protected PermissionHelper permissionHelper;
	protected SystemHelper systemHelper;
	protected ExportHelper exportHelper;
	protected TrashHelper trashHelper;
	protected WatchHelper watchHelper;
	protected LoadHelper loadHelper;
	protected ShortcutHelper shortcutHelper;
	protected SharedHelper sharedHelper;
	protected EntityPropertyHelper entityPropertyHelper;
	protected WebhookHelper webhookHelper;
	protected AuditLogHelper auditLogHelper;
	protected GraphqlHelper graphqlHelper;
	/**
	 * Starts true, so the first ensureContentIndexIsAccurate call flushes the search index queue.
	 * handleRequest sets it back to true before each action it handles.
	 */
	protected boolean contentIndexIsStale = true;

	public ConfluenceClient ( 
		Base base 
	)
	{
		super(base);
	}
	
	@Override
	public RequestHelper getRequestHelper ()
	{
		// A new helper is built on every call instead of a cached one, so per-request settings
		// such as the no-retry flag used in getServerInfoAlternate stay with the instance the
		// caller holds.
		return new RequestHelper(this);
	}

	public RpcRequestHelper getRpcRequestHelper () throws ClientException, RemoteRestException
	{
		// RPC requests are refused on Cloud. isCloud reads server info, so this check can trigger
		// the first server-info fetch.
		verifyNotCloud();
		return new RpcRequestHelper(this);
	}

	public PseudoRequestHelper getPseudoRequestHelper () throws ClientException
	{
		// validateActionForPersonalAccessToken runs before the helper exists, so renderRequest
		// stops here if that check throws.
		validateActionForPersonalAccessToken();
		return new PseudoRequestHelper(this);
	}

	public QuestionRequestHelper getQuestionRequestHelper ()
	{
		return new QuestionRequestHelper(this);
	}

	public UserManagementRequestHelper getUserManagementRequestHelper ()
	{
		return new UserManagementRequestHelper(this);
	}

	public GraphqlRequestHelper getGraphqlRequestHelper(String service)
	{
		return new GraphqlRequestHelper(this, service);
	}

	@Override
	public String getServer ()
	{
		// The server string is computed once and later calls return the cached field. Code that
		// assigns the server field directly, as getTargetClient does, bypasses the suffix logic
		// below.
		if (server == null)
		{
			server = super.getServer();

			// Add "/wiki" onto remote servers with this domain name

			if (server.endsWith(".atlassian.net"))
			{
				server += "/wiki";
			}
		}

		return server;
	}

	public String getServerInfo (
		boolean extra
	) throws LicenseValidationException, RemoteRestException, ClientException
	{
		String message;

		// Called for its side effect of filling the serverInfo field. The rest of the method reads
		// that field rather than the return value.
		getRemoteServerInfo(extra);

		// Hosting is decided here by the server address, not by the cloud flag stored inside
		// serverInfo.
		if (isCloudAddress())
		{
			serverInfo.setHosting("cloud");
		}

		if (extra)
		{
			if (isCloudAddress())
			{
				// On Cloud the license check is forced and the message recomputed, so the extended
				// output carries a current license message.
				serverInfo.forceCloudLicenseCheck();
				serverInfo.checkAndSetLicenseMessage(getServer(), this);
			}
			else
			{
				// The licensed user count is added only when license details exist and the server
				// reports release 7.1 or later. If the count request fails,
				// getCurrentLicensedUserCount yields null and that null is stored.
				if (serverInfo.getLicenseInfo() != null && validateConfluenceRelease("7.1",false, ""))
				{
					serverInfo.getLicenseInfo().put("currentLicensedUsers", getCurrentLicensedUserCount());
				}

				// The read-only state is requested only if it is still unknown, the output format
				// is above 2 and the release is 6.10 or later. So outputFormat 2 gives extended
				// info without the extra accessmode request.
				if (serverInfo.isReadOnly() == null && getInt("outputFormat") > 2 &&
					validateConfluenceRelease("6.10",false, ""))
				{
					serverInfo.setReadOnly(isReadOnly());
				}
			}

			// Adds the current user's key and display name. Lookup failures are ignored inside
			// setUserInfo.
			setUserInfo(serverInfo);

			message = getServerInfoWithFormat(false);
		}
		else
		{
			StringBuilder builder = new StringBuilder();
			builder.append("Confluence version: ").append(serverInfo.getVersion());
			builder.append(", build: ").append(serverInfo.getBuild());
			builder.append(", url: ").append(serverInfo.getBaseUrl());

			// The basic output is one line of the form "Confluence version: <version>, build:
			// <build>, url: <base URL>", passed through the standard completion formatting.
			message = standardFinishNew(getServerInfoCompletionMessage(), builder);
		}

		// Version and hosting are stored in the replacement map under the keys version and
		// hosting, whichever branch produced the message.
		getReplaceMap().put("version", serverInfo.getVersion());
		getReplaceMap().put("hosting", serverInfo.getHosting());

		return message;
	}

	protected Integer getCurrentLicensedUserCount()
	{
		Integer count = null;
		// The request path /license/userCount goes through a helper created with /rest/license,
		// and the integer is read from the count field of the JSON reply. Any client or REST
		// failure leaves the result null.
		DefaultRequestHelper helper = new DefaultRequestHelper(this, "/rest/license");

		try
		{
			helper.makeStandardRequest("/license/userCount");
			count = JsonUtils.getInteger(helper.getResponseJson(), "count");
		}
		catch (ClientException | RemoteRestException ignored)
		{
		}

		return count;
	}

	@Override
	public void setUserInfo (
		ServerInfo serverInfo
	)
	{
		super.setUserInfo(serverInfo);

		try
		{
			// The current user comes from the user helper. On failure, the key and display name
			// stay as the superclass set them.
			RemoteUser user = getUserHelper().getCurrentUser();
			serverInfo.setUserKey(user.getUserKey());
			serverInfo.setUserDisplayName(user.getDisplayName());
		}
		catch (ClientException | RemoteRestException ignored)
		{
			// Just don't set the user values
		}
	}

	@Override
	public String getAppKey ()
	{
		return "org.swift.confluence.cli";
	}

	@Override
	public String getUser ()
	{
		if (user == null && isPersonalAccessToken())
		{
			try
			{
				// The field is set to an empty string first, so a failed lookup leaves it empty
				// and later calls skip this branch. Any getUser call made during the lookup also
				// skips it, because the field is no longer null.
				user = "";
				user = getUserHelper().getCurrentUser().getName();
			}
			catch (ClientException | RemoteRestException ignored)
			{
			}
		}

		// The superclass getter returns the value, so a name found above reaches callers through
		// the shared user field.
		return super.getUser();
	}

	protected boolean isReadOnly ()
	{
		boolean readOnly = false;

		try
		{
			RequestHelper helper =  getRequestHelper();
			helper.makeStandardRequest("accessmode");
			// Read-only is detected by the text READ_ONLY anywhere in the accessmode response
			// body. A failed request reports false.
			readOnly = helper.getResponseData().contains("READ_ONLY");
		}
		catch (RemoteRestException | ClientException ignored)
		{
			readOnly = false;
		}

		return readOnly;
	}

	@Override
	public ServerInfo getRemoteServerInfo (
		boolean extra
	) throws ClientException, RemoteRestException
	{
		if (serverInfo == null)
		{
			// Common routine will retrieve remote values and prepare a ServerInfo object.

			try
			{
				// With shared configuration, a Confluence parent client fetches or reuses its own
				// cached info, and this client keeps a reference to the same object.
				if (shareParentConfig && parentClient instanceof ConfluenceClient)
				{
					serverInfo = ((ConfluenceClient)parentClient).getRemoteServerInfo(extra);
				}
				else
				{
					// The connector request is tried only when a connector is required and the
					// address is not Cloud. Otherwise the REST or RPC route in
					// getServerInfoAlternate is used.
					serverInfo = okToTryGaldalinClient() ? getGaldalinRequestHelper().getServerInfoInternal(extra) :
						getServerInfoAlternate();
				}
			}
			catch (RemoteResourceNotFoundException exception)
			{
				// A 404 from either route is turned into a client error that names the server URL.
				throw new ClientException("Unable to contact Confluence at url " + getServer() +
					". Response code: 404.");
			}
		}

		// The license message is rechecked on every call, including when the cached object is
		// returned.
		serverInfo.checkAndSetLicenseMessage(getServer(), this);

		return serverInfo;
	}


	@Override
	public ServerInfo getServerInfoAlternate () throws ClientException, RemoteRestException
	{
		if (serverInfo == null)
		{
			JSONObject json;

			// serverInfo is assigned before any request, so nested calls such as the isCloud check
			// inside getRpcRequestHelper find a non-null object and do not start another fetch.
			serverInfo = new ServerInfo();
			serverInfo.setProduct("Confluence");
			serverInfo.setClient(getClientName());
			serverInfo.setConnectorAvailable(false);

			// Retrieve remote values with a REST call for Cloud or an RPC call otherwise.

			long responseTime = System.currentTimeMillis();

			// The choice uses the address, so a Cloud site is queried over REST and any other
			// server over RPC.
			if (isCloudAddress())
			{
				// Set no retry before makeStandardRequest so that improved error message is thrown if needed.

				DefaultRequestHelper  helper = getRequestHelper();
				helper.setNoRetry();

				try
				{
					helper.makeStandardRequest("/settings/systemInfo");
					json = helper.getResponseJson();

					// cloudId and commitHash from the systemInfo reply become the cloud id and the
					// build.
					serverInfo.setCloudId(JsonUtils.getString(json, "cloudId"));
					serverInfo.setBuild(JsonUtils.getString(json, "commitHash"));
				}
				catch (RemoteNotAuthorizedException | RemoteDisallowedException exception)
				{
					// Authorization and disallowed failures go to the authentication helper's
					// Cloud not-authorized handling. Other REST errors propagate unchanged.
					getAuthenticationHelper().throwImprovedCloudNotAuthorizedException(exception);
				}

				serverInfo.setCloud(true);
				serverInfo.setBaseUrl(getServer());
				// Cloud gets the fixed version 1000.0.0. validateConfluenceRelease treats a
				// required version of 1000 or more as Cloud-only in its error message.
				serverInfo.setVersion("1000.0.0");
			}
			else
			{
				json = getRpcRequestHelper().rpcRequest("/getServerInfo", null);

				serverInfo.setBaseUrl(JsonUtils.getString(json,"baseUrl"));
				serverInfo.setBuild(JsonUtils.getString(json,"buildId"));
				// The server version is assembled from three RPC fields. For example, majorVersion
				// 3, minorVersion 4 and patchLevel 5 give "3.4.5".
				serverInfo.setVersion(
					JsonUtils.getString(json, "majorVersion") +
						"." + JsonUtils.getString(json, "minorVersion") +
						"." + JsonUtils.getString(json, "patchLevel"));
				serverInfo.setCloud(false);
			}

			// The elapsed time, in milliseconds, covers the remote request made in whichever
			// branch ran.
			responseTime = System.currentTimeMillis() - responseTime;
			serverInfo.setResponseTime(responseTime);

			// The message reads "Not available for this Cloud instance." on Cloud and "Not
			// available" elsewhere.
			serverInfo.setLicenseMessage("Not available" +
				(serverInfo.isCloud() ? " for this Cloud instance." : ""));

			getServerInfoAlternateFinish();
		}

		return serverInfo;
	}

	@Override
	public boolean okToTryGaldalinClient ()
	{
		// isCloudAddress judges the configured address, unlike isCloud, which reads fetched server
		// info.
		return isConnectorRequired() && ! isCloudAddress();
	}

	protected String validateLicense (
		boolean force
	) throws RemoteRestException, ClientException, LicenseValidationException
	{
		// With no connector requirement, the method goes straight to returning the cached license
		// message.
		if (isConnectorRequired())
		{
			if (okToTryGaldalinClient())
			{
				// Connector servers use the superclass validation and return its result. The force
				// flag is not used on this path.
				return super.validateLicense();
			}
			else
			{
				ServerInfo info = getRemoteServerInfo();

				// Only a forced check on Cloud recomputes the license message. handleRequest
				// forces it for VALIDATELICENSE, for actions whose names start with RUN, and for
				// any client with a parent.
				if (force && isCloud())
				{
					info.forceCloudLicenseCheck();
					info.checkAndSetLicenseMessage(getServer(), this);
				}

				// Only an explicit false status fails. A null status lets the action continue.
				if (Boolean.FALSE.equals(info.getLicenseStatus()))
				{
					throw new LicenseValidationException(info.getLicenseMessage());
				}
			}
		}

		// getRemoteServerInfo refreshes the license message before it is returned.
		return getRemoteServerInfo().getLicenseMessage();
	}

	@Override
	public String getCloudLicenseMessage ()
	{
		// License testing mode is only used with the "licenseTest" option on the vendor test server.

		boolean doTesting = server.contains("/examplevendor") && hasOption("licenseTest");
		// The license text comes from the app helper of the getUpmClient client, keyed by
		// getLicenseAppKey, with the testing switch computed above.
		final String message = getUpmClient().getAppHelper().getCloudLicenseMessage(getLicenseAppKey(), doTesting);
		return message;
	}

	protected ConfluenceClient getTargetClient () throws ClientException
	{
		if (targetClient == null)
		{
			String targetServer = getTargetServerParameter();
			boolean isSite = ! targetServer.startsWith("https:") && ! targetServer.startsWith("http:");
			boolean targetIsCloud;
			
			if (isSite)
			{
				// ActionManager returns the client configured for that site. It is used as the
				// target only if it is a ConfluenceClient.
				CliClient tempClient = ActionManager.getClientForSite(getBase(), targetServer);
				
				if (tempClient instanceof ConfluenceClient)
				{
					targetClient = (ConfluenceClient)tempClient;
					// For a site, Cloud is judged by the site client's own address.
					targetIsCloud = targetClient.isCloudAddress();
					
					// Resolve user and server

					targetClient.getUser();
					targetClient.getServer();
				}
				else
				{
					// The error message separates a site that resolved to a non-Confluence client
					// from a name that matched no configuration entry.
					throw new ClientException(tempClient != null ?
						"targetServer parameter " + CliUtils.quoteString(targetServer) + " must reference a Confluence client." :
						"targetServer parameter " + CliUtils.quoteString(targetServer) + " must be a URL or a valid configuration entry.");
				}
			}
			else
			{
				// We don't know if target client is for a Confluence or Confluence Cloud server. Try to figure it out.

				targetIsCloud = CliUtils.isCloudAddress(targetServer);
				// A URL target gets a Cloud or server client chosen by address. Its server field
				// is set directly, so getServer will not add /wiki to it; that is done further
				// down.
				targetClient = targetIsCloud ? new ConfluenceCloudClient(getBase()) : new ConfluenceClient(getBase());
				targetClient.server = targetServer;

				// A target of the same class reuses this client's parser and parsed results. A
				// target of a different class parses an empty argument string with its own parser,
				// so its parameters hold that parser's defaults rather than this client's values.
				if (getClass() == targetClient.getClass())
				{
					// Same class as this instance, so share the parse helper settings from this instance.

					targetClient.getParseHelper().setJsap(getParseHelper().getJsap());
					targetClient.getParseHelper().setJsapResult(getParseHelper().getJsapResult());
				}
				else
				{
					targetClient.getParseHelper().setJsapResult(targetClient.getParseHelper().getJsap().parse(""));
				}
			}

			// Copy default values from the source client.

			targetClient.setSourceClient(this);
			targetClient.cloneClient(this);

			// Make sure Cloud servers end with "/wiki".

			if (targetIsCloud && targetClient.getServer() != null && targetClient.getServer().endsWith(".atlassian.net"))
			{
				targetClient.server += "/wiki";
			}

			// Target credentials are applied only to URL targets. Site targets keep the
			// credentials their own client holds.
			if (! isSite)
			{
				targetClient.user = getTargetUserParameter();

				// An empty targetUser falls back to this client's user unless the targetUser
				// option is flagged as set, so an explicit empty value stays empty.
				if (targetClient.user.equals("") && ! getFlag("targetUser"))
				{
					targetClient.user = getUser();
				}

				if (targetIsCloud)
				{
					// Cloud targets use a token and other targets a password. Each falls back to
					// this client's value in the same way as the user.
					targetClient.token = getTargetTokenParameter();

					if (targetClient.token.equals("") && ! getFlag("targetToken"))
					{
						targetClient.token = getToken();
					}
				}
				else
				{
					targetClient.password = getTargetPasswordParameter();

					if (targetClient.password.equals("") && ! getFlag("targetPassword"))
					{
						targetClient.password = getPassword();
					}
				}
			}

			// targetClient will be used in a copy routine. So we don't want to inherit copy source parameters unless told otherwise.

			targetClient.parentClient = null;
		}

		return targetClient;
	}

	public ConfluenceClient getClientForTarget() throws ClientException
	{
		// A blank targetServer means the action works against this client. Otherwise the cached
		// target client is returned, or built first.
		return StringUtils.isNotBlank(getTargetServerParameter()) ? getTargetClient() : this;
	}

	public String getTargetMessageFragment ()
	{
		// This stays empty until getTargetClient has run, so messages mention a target server only
		// when one was used.
		return targetClient == null ? "" : getText(I18n.segment_target_server, targetClient.getServer());
	}

	public String addTargetMessageFragment (
		String message
	)
	{
		// The trailing period is moved after the fragment: "Page copied." becomes "Page copied"
		// plus the fragment plus ".", and a message without a period gains one.
		return targetClient == null ? message :
			(message.endsWith(".") ? message.substring(0, message.length() - 1) : message) + getTargetMessageFragment() + ".";
	}

	@Override
	public AuthenticationHelper getAuthenticationHelper () throws ClientException, RemoteRestException
	{
		if (authenticationHelper == null)
		{
			// Sharing reuses the parent's helper instance, so the token setting below is not
			// repeated for it.
			if (shareParentConfig && parentClient instanceof ConfluenceClient)
			{
				authenticationHelper = ((ConfluenceClient)parentClient).getAuthenticationHelper();
			}
			else
			{
				authenticationHelper = new AuthenticationHelper(this);

				if (isPersonalAccessToken())
				{
					// With a personal access token, the new helper is given the token through
					// setOAuthToken.
					authenticationHelper.setOAuthToken(getToken());
				}
			}

			// Cookie handling runs for non-anonymous clients, whether the helper was created here
			// or taken from the parent. It runs once per client, because the field is cached
			// afterwards.
			if (! isAnonymous())
			{
				authenticationHelper.handleCookies();
			}
		}

		return authenticationHelper;
	}

	public UserHelper getUserHelper ()
	{
		if (userHelper == null)
		{
			userHelper = new UserHelper(this);
		}

		return userHelper;
	}

	public QuestionHelper getQuestionsHelper ()
	{
		if (questionHelper == null)
		{
			questionHelper = new QuestionHelper(this);
		}

		return questionHelper;
	}

	public TopicHelper getTopicHelper ()
	{
		if (topicHelper == null)
		{
			topicHelper = new TopicHelper(this);
		}

		return topicHelper;
	}

	public ContentHelper getContentHelper ()
	{
		if (contentHelper == null)
		{
			contentHelper = new ContentHelper(this);
		}

		return contentHelper;
	}

	public MarkdownHelper getMarkdownHelper ()
	{
		if (markdownHelper == null)
		{
			markdownHelper = new MarkdownHelper(this);
		}

		return markdownHelper;
	}

	public HtmlHelper getHtmlHelper ()
	{
		if (htmlHelper == null)
		{
			htmlHelper = new HtmlHelper(this);
		}

		return htmlHelper;
	}

	public PageHelper getPageHelper ()
	{
		if (pageHelper == null)
		{
			pageHelper = new PageHelper(this);
		}

		return pageHelper;
	}

	public BlogHelper getBlogHelper ()
	{
		if (blogHelper == null)
		{
			blogHelper = new BlogHelper(this);
		}

		return blogHelper;
	}

	public LabelHelper getLabelHelper ()
	{
		if (labelHelper == null)
		{
			labelHelper = new LabelHelper(this);
		}

		return labelHelper;
	}

	public CommentHelper getCommentHelper ()
	{
		if (commentHelper == null)
		{
			commentHelper = new CommentHelper(this);
		}

		return commentHelper;
	}

	public AttachmentHelper getAttachmentHelper ()
	{
		if (attachmentHelper == null)
		{
			attachmentHelper = new AttachmentHelper(this);
		}

		return attachmentHelper;
	}

	public PublishHelper getPublishHelper ()
	{
		if (publishHelper == null)
		{
			publishHelper = new PublishHelper(this);
		}

		return publishHelper;
	}

	public SpaceHelper getSpaceHelper ()
	{
		if (spaceHelper == null)
		{
			spaceHelper = new SpaceHelper(this);
		}

		return spaceHelper;
	}

	public SpacePermissionHelper getSpacePermissionHelper ()
	{
		if (spacePermissionHelper == null)
		{
			spacePermissionHelper = new SpacePermissionHelper(this);
		}

		return spacePermissionHelper;
	}

	public PermissionHelper getPermissionHelper ()
	{
		if (permissionHelper == null)
		{
			permissionHelper = new PermissionHelper(this);
		}

		return permissionHelper;
	}

	public SystemHelper getSystemHelper ()
	{
		if (systemHelper == null)
		{
			systemHelper = new SystemHelper(this);
		}

		return systemHelper;
	}

	public ExportHelper getExportHelper ()
	{
		if (exportHelper == null)
		{
			exportHelper = new ExportHelper(this);
		}

		return exportHelper;
	}

	public TrashHelper getTrashHelper ()
	{
		if (trashHelper == null)
		{
			trashHelper = new TrashHelper(this);
		}

		return trashHelper;
	}

	public WatchHelper getWatchHelper ()
	{
		if (watchHelper == null)
		{
			watchHelper = new WatchHelper(this);
		}

		return watchHelper;
	}

	public LoadHelper getLoadHelper ()
	{
		if (loadHelper == null)
		{
			loadHelper = new LoadHelper(this);
		}

		return loadHelper;
	}

	public ShortcutHelper getShortcutHelper ()
	{
		if (shortcutHelper == null)
		{
			shortcutHelper = new ShortcutHelper(this);
		}

		return shortcutHelper;
	}

	public SharedHelper getSharedHelper ()
	{
		if (sharedHelper == null)
		{
			sharedHelper = new SharedHelper(this);
		}

		return sharedHelper;
	}

	public EntityPropertyHelper getEntityPropertyHelper()
	{
		if (entityPropertyHelper == null)
		{
			// The Confluence-specific entity property helper is stored in the general
			// EntityPropertyHelper field.
			entityPropertyHelper = new EntityPropertyConfluenceHelper(this);
		}

		return entityPropertyHelper;
	}

	public WebhookHelper getWebhookHelper()
	{
		if (webhookHelper == null)
		{
			webhookHelper = new WebhookHelper(this);
		}

		return webhookHelper;
	}

	public AuditLogHelper getAuditLogHelper()
	{
		if (auditLogHelper == null)
		{
			auditLogHelper = new AuditLogHelper(this);
		}

		return auditLogHelper;
	}

	public GraphqlHelper getGraphqlHelper()
	{
		if (graphqlHelper == null)
		{
			graphqlHelper = new GraphqlHelper(this);
		}

		return graphqlHelper;
	}

	@Override
	public String getClientName ()
	{
		return "confluence";
	}

	protected void verifyRequiredParameters () throws ClientException, RemoteRestException
	{
		verifyRequiredServer();
		verifyRequiredTokenOrPassword();

		if (isPersonalAccessToken())
		{
			// A personal access token needs release 7.9 or later. Checking the release reads
			// server info, which may trigger its first fetch.
			String minimumRelease = "7.9";

			if (! validateConfluenceRelease(minimumRelease, false, ""))
			{
				throw new ParameterClientException("Token parameter is only valid for Confluence Cloud or Confluence version " +
					minimumRelease + " or higher.");
			}
		}
	}

	@Override
	public ExitResult handleActionRequest () throws ClientException, RemoteRestException
	{
		ExitResult result = super.handleActionRequest();

		// A non-null result means the superclass already handled the action.
		if (result != null)
		{
			return result;
		}

		// handleRequest returns null for actions it does not know, which lets the GraphQL action
		// be tried below. Any other message is reported as success.
		String message = handleRequest(getActionMetadata().getName());
		
		if (message != null)
		{
			return new ExitResult(ExitCode.SUCCESS, message);
		}
		else
		{
			// By the time control reaches here, handleRequest has already marked the index stale,
			// checked the required parameters and validated the license for this action.
			Action action = Action.toAction(getActionMetadata().getName());

			if (action != null) {
				switch (action) {
					case GETGRAPHQLRESULT: {
						verifyCloud(); // valid only for cloud so verify cloud

						verifyRequired("query", "name");

						// The helper returns the ExitResult itself, so its exit code is passed
						// back without the SUCCESS wrapping used above.
						return getGraphqlHelper().getGraphqlResult(
								getString("query"),
								getString("name"),
								getString("data"),
								getLimitParameter(),
								false);
					}
					default:
						// Not a recognized action. Returns null below.
						break;
				}
			}
		}

		// Null tells the caller that no action was recognized here.
		return null;
	}

	@Override
	public String handleRequest (
		String actionString
	) throws ClientException, RemoteRestException
	{
		// Superclass actions are handled first. A non-null result skips every Confluence-specific
		// step below, including the stale flag and the license check.
		String result = super.handleRequest(actionString);

		if (result == null)
		{
			Action action = Action.toAction(actionString);
			
			// The stale flag is set before dispatch, so the first ensureContentIndexIsAccurate
			// call within the action flushes the search index queue.
			setContentIndexIsStale(true);

			// Server, credential and token-release checks run for every action that reaches this
			// point, including LOGIN and the license-exempt actions.
			verifyRequiredParameters();

			// Exclude these actions from the license check

			switch (action)
			{
				// These four actions skip the license check, so license validation, server
				// information and app installation stay reachable when that check would fail.
				case VALIDATELICENSE:
				case GETSERVERINFO:
				case INSTALLAPP:
				case GETAPP:
				{
					break;
				}
				// LOGIN and LOGOUT return from this first switch and also skip the license check.
				// On Cloud both return an empty message without calling the authentication helper.
				case LOGIN: {
					return isCloud() ?
							// Nothing to do
							"" : getAuthenticationHelper().login(this.getUser(), this.getPassword(), true);
				}
				case LOGOUT: {
					return isCloud() ?
							// Nothing to do
							"" : getAuthenticationHelper().logout();
				}
				default:
				{
					// The check is forced for actions whose names start with RUN, such as
					// RUNFROMPAGELIST, and when this client has a parent.
					validateLicense(action.toString().startsWith("RUN") || parentClient != null);
					break;
				}
			}

			// Each branch below returns the action's message. The default branch returns null for
			// names this client does not handle.
			switch (action)
			{
				case VALIDATELICENSE:
				{
					return validateLicense(true);
				}
				case GETSERVERINFO:
				{
					// Output formats above 1 request the extended details. Above 2, the read-only
					// state is also queried.
					return getServerInfo(getInt("outputFormat") > 1);
				}
				case INSTALLAPP:
				{
					verifyRequired("url", "file", "app");

					return getUpmClient().getAppHelper().installApp(getString("url"), 
						getFileParameter(), getAppParameter(), getString("version"), true);
				}
				case GETAPP:
				{
					return getUpmClient().getAppHelper().getApp(getRequiredAppParameter());
				}
				case CONVERTTOSTORAGEFORMAT:
				{
					verifyRequired("content", "content2", "file");

					// The file is read only when the file parameter is set. Its text is passed
					// alongside content and content2 to the conversion.
					String file = getStringOrNull("file");
					String fileString = null;

					if (file != null)
					{
						fileString = getFileAsString(getFileParameter(), getString("encoding"));
					}

					return getPageHelper().convertToStorageFormat(
						getStringOrNull("content"), getStringOrNull("content2"), fileString, getFlag("markdown"));
				}
				case RUNFROMPAGELIST:
				{
					// The run-from-list actions call runFromSetUp before building their lists.
					runFromSetUp();
					verifyRequired("cql", "space", "labels", "id");
					return getPageHelper().runFromPageList(
						getString("cql"),
						new ContentIdentifier(getString("space"), getStringOrNull("title"), getLongOrNull("id")),
						getString("parent"), getLabelsParameter(), getInteger("limit"),
						getRegexPattern(), getRegexPattern("regex2"));
				}
				case RUNFROMBLOGLIST:
				{
					runFromSetUp();
					verifyRequired("space", "labels");
					return getBlogHelper().runFromBlogList(getString("space"),
						getLabelsParameter(), getInteger("limit"), getRegexPattern(), getRegexPattern("regex2"));
				}
				case RUNFROMCONTENTLIST:
				{
					runFromSetUp();
					return getContentHelper().runFromContentList(
						getRequiredString("cql"), getInteger("limit"), getRegexPattern());
				}
				case RUNFROMTRASHLIST:
				{
					runFromSetUp();
					return getTrashHelper().runFromTrashList(getContentIdentifierFromParametersWithRequiredSpace(),
						getInteger("limit"), getRegexPattern());
				}
				case RUNFROMSPACELIST:
				{
					runFromSetUp();
					return getSpaceHelper().runFromSpaceList(
						getFlag("personal"), getInteger("limit"), getRegexPattern(), getRegexPattern("regex2"));
				}
				case RUNFROMATTACHMENTLIST:
				{
					runFromSetUp();
					verifyRequired("space", "cql", "id");
					Long contentId = getLongOrNull("id");
					String space = getString("space");
					String cql = getString("cql");

					// use the page id and space because we got the title from the command line
					if (contentId == null && StringUtils.isNotBlank(getString("title")))
					{
						// When only a title is given, the page or blog is looked up to supply its
						// id. An id given directly is used as is.
						contentId = getPageHelper().getExistingPageOrBlog().getId();
					}

					return getAttachmentHelper().runFromAttachmentList(cql, contentId, space, getInteger("outputFormat"),
						getInteger("limit"), getRegexPattern());
				}
				case RUNFROMATTACHMENTVERSIONLIST:
				{
					runFromSetUp();
					verifyRequiredCid();
					return getAttachmentHelper().runFromAttachmentVersionList(
						getPageHelper().getExistingPageOrBlog(), getRequiredString("name"), getInteger("limit"), getRegexPattern());
				}
				case RUNFROMCOMMENTLIST:
				{
					verifyRequiredCid();
					runFromSetUp();
					return getCommentHelper().runFromCommentList(getPageHelper().getExistingPageOrBlog(),
						getInteger("limit"), getRegexPattern());
				}
				case RUNFROMUSERLIST:
				{
					runFromSetUp();
					return getUserHelper().runFromUserList(
						getFlag("quiet"), getFlag("simulate"), getStringOrNull("group"),
						getLimitParameter(), getRegexPattern(), getFlag("continue"));
				}
				case RUNFROMQUESTIONLIST:
				{
					runFromSetUp();
					return getQuestionsHelper().runFromQuestionList(QuestionsFilter.getQuestionFilter(getString("filter")),
						getString("topic"), getString("userId"), getDateFormatHelper(),
						getString("regex"), getLimitParameter(),
						getString("startDate"), getString("endDate"));
				}
				case RUNFROMTOPICLIST:
				{
					runFromSetUp();
					return getTopicHelper().runFromTopicList(getString("regex"), getLimitParameter());
				}
				case RUNFROMGROUPLIST:
				{
					runFromSetUp();
					return getUserHelper().runFromGroupList(getStringOrNull("userId"),
						getInteger("limit"), getRegexPattern());
				}
				case RUNFROMSHORTCUTLIST:
				{
					runFromSetUp();

					return getShortcutHelper().runFromShortcutList(
						getRequiredString("space"), getShortcutHelper().getCategoryFromParameters(),
						getInteger("limit"), getRegexPattern());
				}
				case RUNFROMWATCHLIST:
				{
					return getWatchHelper().runFromWatchList(getContentIdentifierFromParameters(),
						getInteger("limit"), getRegexPattern());
				}
				case GETSPACELIST:
				{
					return getSpaceHelper().getSpaceList(
						getFlag("personal"), getInteger("limit"), getRegexPattern(), getRegexPattern("regex2"));
				}
				case GETPAGELIST:
				{
					verifyRequired("cql", "space", "labels", "id");
					return getPageHelper().getPageList(
						getString("cql"),
						new ContentIdentifier(getString("space"), getStringOrNull("title"), getLongOrNull("id")),
						getString("parent"), getLabelsParameter(), getInteger("limit"),
						getRegexPattern(), getRegexPattern("regex2"), getDateFormatHelper(),
						getInteger("outputFormat"));
				}
				case GETPAGEHISTORYLIST:
				{
					verifyRequiredCid();
					// Cloud reuses the content history listing with output format 1, limit
					// Integer.MAX_VALUE and no regex filters. Other servers use the RPC page
					// history, which looks up a page rather than a page or blog.
					return isCloud() ? getContentHelper().getContentHistoryList(
						getPageHelper().getExistingPageOrBlog(), 1, Integer.MAX_VALUE, null, null) :
						getPageHelper().getPageHistoryListRpc(getPageHelper().getExistingPage());
				}
				case GETBLOGLIST:
				{
					verifyRequired("space", "labels");
					return getBlogHelper().getBlogList(
						getString("space"), getLabelsParameter(), getInteger("limit"), getRegexPattern(), getRegexPattern("regex2"),
						getDateFormatHelper(), getInteger("outputFormat"));
				}
				case GETATTACHMENTLIST:
				{
					verifyRequired("space", "cql", "id");
					Long contentId = getLongOrNull("id");

					if (contentId == null && StringUtils.isNotBlank(getString("title")))
					{
						contentId = getPageHelper().getExistingPageOrBlog().getId();
					}

					return getAttachmentHelper().getAttachmentList(
						getString("cql"), contentId, getString("space"), getInteger("outputFormat"),
						getInteger("limit"), getRegexPattern());
				}
				case GETATTACHMENTVERSIONLIST:
				{
					verifyRequiredCid();
					return getAttachmentHelper().getAttachmentVersionList(
						getPageHelper().getExistingPageOrBlog(), getRequiredString("name"), getInteger("limit"), getRegexPattern());
				}
				case GETCOMMENTLIST:
				{
					verifyRequiredCid();
					return getCommentHelper().getCommentList(
						getPageHelper().getExistingPageOrBlog(), getInteger("outputFormat"),
						getDateFormatHelper(), getInteger("limit"), getRegexPattern());
				}
				case GETLABELLIST:
				{
					return getLabelHelper().getLabelList(
						getString("cql"), getContentIdentifierFromParameters(), getString("labels"),
						getFlag("recentlyUsed"), getFlag("mostPopular"), getInteger("outputFormat"),
						getInteger("limit"), getRegexPattern());
				}
				case GETPERMISSIONLIST:
				{
					return getPermissionHelper().getPermissionList(
						getContentIdentifierFromParameters(), getStringOrNull("userId"),
						getStringOrNull("group"), getInteger("outputFormat"));
				}
				case GETSPACEPERMISSIONLIST:
				{
					return getSpacePermissionHelper().getSpacePermissionList(getString("space"),
						getFlag("personal"), getInteger("limit"), getRegexPattern());
				}
				case GETUSERLIST:
				{
					return getUserHelper().getUserList(getStringOrNull("group"),
						getInteger("outputFormat"), getInteger("limit"), getRegexPattern());
				}
				case GETGROUPLIST:
				{
					return getUserHelper().getGroupList(getStringOrNull("userId"),
						getInteger("outputFormat"), getInteger("limit"), getRegexPattern());
				}
				case GETCONTENTLIST:
				{
					// The output format is read once and used both to pick the permission entity
					// and to shape the listing.
					int outputFormat = getInteger("outputFormat");

					return getContentHelper().getContentList(
						getRequiredString("cql"), getContentPermissionEntity(outputFormat),
						getInteger("limit"), getRegexPattern(), getDateFormatHelper(), outputFormat);
				}
				case GETCONTENTHISTORYLIST:
				{
					verifyRequiredCid();
					return getContentHelper().getContentHistoryList(getContentHelper().getExistingContent(),
						getInteger("outputFormat"), getInteger("limit"), getRegexPattern(), getRegexPattern("regex2"));
				}
				case GETTRASHLIST:
				{
					return getTrashHelper().getTrashList(getContentIdentifierFromParametersWithRequiredSpace(),
						getInteger("limit"), getRegexPattern());
				}
				case GETWATCHLIST:
				{
					return getWatchHelper().getWatchList(getContentIdentifierFromParameters(),
						getInteger("limit"), getRegexPattern());
				}
				case GETQUESTIONLIST:
				{
					return getQuestionsHelper().getQuestionList(QuestionsFilter.getQuestionFilter(getString("filter")),
						getString("topic"), getString("userId"), getDateFormatHelper(),
						getString("regex"), getLimitParameter(),
						getString("startDate"), getString("endDate"), getInteger("outputFormat"));
				}
				case GETTOPICLIST:
				{
					return getTopicHelper().getTopicList(getString("regex"), getLimitParameter());
				}
				case GETSHORTCUTLIST:
				{
					verifyConfluenceRelease("6.2");

					return getShortcutHelper().getShortcutList(
						getRequiredString("space"), getShortcutHelper().getCategoryFromParameters(),
						getLimitParameter(), getRegexPattern());
				}
				case REMOVETRASH:
				{
					// Called so that a missing space fails early. The identifier method reads the
					// space again.
					getRequiredString("space");
					return getTrashHelper().removeTrash(getContentIdentifierFromParametersWithRequiredSpace());
				}
				case GETAPPLICATIONLINKLIST:
				{
					return getApplicationLinksHelper().getApplicationLinkList(getString("type"),
						getInteger("outputFormat"), getInteger("limit"), getRegexPatternSafe());
				}
				case RUNFROMAPPLICATIONLINKLIST:
				{
					return getApplicationLinksHelper().runFromApplicationLinkList(
						getString("type"), getInteger("limit"), getRegexPatternSafe());
				}
				case ADDAPPLICATIONLINK:
				{
					return getApplicationLinksHelper().addApplicationLink(
						getRequiredString("url"), getString("name"), getFlag("continue"));
				}
				case REMOVEAPPLICATIONLINK:
				{
					return getApplicationLinksHelper()
						.removeApplicationLink(getRequiredString("name", "url"), getFlag("continue"));
				}
				case GETAPPLICATIONLINK:
				{
					return getApplicationLinksHelper().getApplicationLink(getRequiredString("name", "url"));
				}
				case ADDWATCH:
				{
					// ADDWATCH and REMOVEWATCH make the same call and differ only in the final
					// boolean argument.
					return getWatchHelper().addOrRemoveWatch(
						getContentIdentifierFromParameters(), getString("userId"), getString("userKey"),
						getFlag("descendents"), getFlag("children"), true);
				}
				case REMOVEWATCH:
				{
					return getWatchHelper().addOrRemoveWatch(
						getContentIdentifierFromParameters(), getString("userId"), getString("userKey"),
						getFlag("descendents"), getFlag("children"), false);
				}
				case GETCONTENT:
				{
					return getContentHelper().getContent(getContentIdentifierFromParameters(), getInteger("outputFormat"));
				}
				case REMOVECONTENT:
				{
					return getContentHelper().removeContent(getRequiredLong("id"), getFlag("descendents"));
				}
				case CONVERTTOV2FORMAT:
				{
					return getContentHelper().convertToV2Format(getPageHelper().getExistingPageOrBlog());
				}
				case ADDPAGE:
				{
					verifyRequiredCid();
					// ADDPAGE passes the replace and continue flags, whereas STOREPAGE below
					// forces replace on and continue off.
					return getPageHelper().storePage(
						getContentIdentifierFromParameters(ContentType.PAGE), getFlag("replace"), getFlag("continue"));
				}
				case GETPAGE:
				{
					verifyRequiredCid();
					return getPageHelper().getPage(
						getContentIdentifierFromParameters(ContentType.PAGE), getInteger("outputFormat"));
				}
				case STOREPAGE:
				{
					verifyRequiredCid();

					return getPageHelper().storePage(
						getContentIdentifierFromParameters(ContentType.PAGE), true, false);
				}
				case PUBLISHPAGE:
				{
					verifyRequired("space", "newSpace");
					verifyRequired("title", "newTitle");
					// Content is assembled as content, then file text, then content2, each after
					// find-and-replace. For example, content "A", file text "B" and content2 "C"
					// publish "ABC".
					String content = findReplace(getContentParameter());
					String content2 = findReplace(getString("content2"));

					String title = getString("title");

					// At least one of title, file, content or content2 must be non-empty.
					if (title.equals("") &&
						getString("file").equals("") && content.equals("") && content2.equals(""))
					{
						throw new ParameterClientException("This function requires a non-blank value for " +
							"either title, file, or content parameters.");
					}

					String space = getString("space");
					// newSpace and newTitle default to the source space and title when they are
					// not given.
					String newSpace = this.getString("newSpace", space);
					String newTitle = this.getString("newTitle", title);

					if (getFlag("file"))
					{
						content += findReplace(getFileAsString(getFileParameter(), getString("encoding")));
					}

					content += content2;

					// The final argument is true unless noConvert was given.
					return getPublishHelper().publishPage(
						space, title, content, newSpace, newTitle,
						getString("parent"), getFlag("replace"), ! getFlag("noConvert"));
				}
				case MODIFYPAGE:
				{
					verifyRequiredCid();
					return getPageHelper().modifyPage(getContentIdentifierFromParameters(ContentType.PAGE));
				}
				case REMOVEPAGE:
				{
					verifyRequiredCid();
					return getPageHelper().removePage(
						getContentIdentifierFromParameters(ContentType.PAGE), getFlag("descendents"), getFlag("continue"));
				}
				case COPYPAGE:
				{
					verifyRequiredCid();
					verifyRequired("newSpace", "newTitle", "targetServer");

					ContentIdentifier newCid = new ContentIdentifier(getString("newSpace"), getString("newTitle"));

					// COPYPAGE passes the children flag, and true as the eighth argument.
					// COPYPAGECHILDREN below forces children to true and passes false there.
					return getPageHelper().copyPage(null,
						getPageHelper().getExistingPage(), newCid,
						getStringOrNull("parent"), getString("replaceTitle"),
						getFlag("children"), getFlag("descendents"), true, getCopyParameters());
				}
				case COPYPAGECHILDREN:
				{
					verifyRequiredCid();
					verifyRequired("newSpace", "newTitle", "targetServer");

					ContentIdentifier newCid = new ContentIdentifier(getString("newSpace"), getString("newTitle"));

					return getPageHelper().copyPage(null,
						getPageHelper().getExistingPage(), newCid,
						getStringOrNull("parent"), getString("replaceTitle"),
						true, getFlag("descendents"), false, getCopyParameters());
				}
				case COPYPAGEHIERARCHY:
				{
					verifyRequiredCid();

					// The target identifier pairs newSpace with the required parent title, so
					// parent names the target page in newSpace.
					ContentIdentifier newCid = new ContentIdentifier(getString("newSpace"), getRequiredString("parent"));

					return getPageHelper().copyPageHierarchy(
						getPageHelper().getExistingPage(), newCid, getCopyParameters());
				}
				case MOVEPAGE:
				{
					verifyRequiredCid();
					verifyRequired("parent", "newSpace", "referencePage");

					final String reference = getString("referencePage");

					return getPageHelper().movePage(
						getPageHelper().getExistingPage(), getString("parent"), getString("newSpace"),
						reference, getString("position"), getFlag("continue"));
				}
				case RENAMEPAGE:
				{
					verifyRequiredCid();

					// RENAMEPAGE looks up a page or blog, so a blog post can be renamed through
					// this action too.
					return getContentHelper().renameContent(
						getPageHelper().getExistingPageOrBlog(), getString("newTitle"), getString("parent"));
				}
				case ARCHIVEPAGE:
				{
					// Archiving is refused on non-Cloud servers before the identifier parameters
					// are checked.
					verifyCloud();
					verifyRequiredCid();

					return getPageHelper().archivePage(getContentIdentifierFromParameters(ContentType.PAGE));
				}
				case GETSOURCE:
				case GETPAGESOURCE:
				{
					verifyRequiredCid();
					// GETSOURCE and GETPAGESOURCE share this branch. The body format comes from
					// the type parameter through getFormatFromType, and the output goes through
					// handleAfterSql.
					return handleAfterSql(getContentHelper().getSource(
						getContentIdentifierFromParameters(ContentType.PAGE), getBodySourceTypeParameter()));
				}
				case REMOVECONTENTVERSION:
				case REMOVEPAGEVERSION:
				{
					verifyRequiredCid();
					// On Cloud, the content is a page or blog found by space and title when no id
					// is given, or any content found by id. Other servers look up a page only. A
					// non-numeric version becomes -1.
					return getContentHelper().removeContentVersion(isCloud() ?
							(getLongOrNull("id") == null ? getPageHelper().getExistingPageOrBlog() : getContentHelper().getExistingContent()) : getPageHelper().getExistingPage(),
						CliUtils.getInteger(getRequiredString("version"), -1));
				}
				case REMOVECONTENTVERSIONS:
				case REMOVEPAGEVERSIONS:
				{
					verifyRequiredCid();

					// Without the limit option, the limit passed is null rather than the
					// parameter's value.
					Integer limit = getFlag("limit") ? getInteger("limit") : null;

					return getContentHelper().removeContentVersions(isCloud() ?
							(getLongOrNull("id") == null ? getPageHelper().getExistingPageOrBlog() : getContentHelper().getExistingContent()) : getPageHelper().getExistingPage(),
						getString("date"), limit, getRegexPattern(),
						SelectionCriteria.TYPE.toType(getOptionValue("just1")),
						getFlag("simulate"));
				}
				case RENDER:
				{
					return getContentHelper().renderContent(
						getContentIdentifierFromParameters(), getFlag("clean"), getFlag("content") ? getContentParameter() : null,
						! getFlag("noConvert"));
				}
				case RENDERPAGE:
				{
					return getContentHelper().renderContent(
						getContentIdentifierFromParameters(), getFlag("clean"), null, false);
				}
				case ADDATTACHMENT:
				{
					verifyRequiredCid();
					verifyRequired("file", "name");

					RemoteContent remoteContent = getPageHelper().getExistingPageOrBlog();
					String name = getString("name");
					String file = getFileParameter();

					// Without a file, the content parameter is read with getString. With a file,
					// an unset content is passed as null.
					String content = StringUtils.isBlank(file) ? getString("content") : getStringOrNull("content");

					return getAttachmentHelper().addAttachment(
						remoteContent, name, getString("mime"), getString("comment"), getFlag("minor"),
						file, content, getLabelsParameter(), getString("encoding"));
				}
				case ADDATTACHMENTS:
				{
					verifyRequiredCid();

					RemoteContent remoteContent = getPageHelper().getExistingPageOrBlog();
					String file = getRequiredFileParameter();

					return getAttachmentHelper().addAttachments(
						remoteContent, getString("mime"), getString("comment"), getFlag("minor"),
						file, getString("content"), getLabelsParameter(), getString("encoding"),
						getFlag("recursive"), getRegexPattern());
				}
				case GETATTACHMENT:
				{
					verifyRequiredCid();

					RemoteContent remoteContent = getPageHelper().getExistingPageOrBlog();
					String file = getRequiredFileParameter();
					// The attachment name defaults to the file's base name, so a file parameter of
					// /tmp/report.pdf gives report.pdf.
					String name = getString("name", FileUtilities.getFile(file).getName());

					return getAttachmentHelper().getAttachmentData(
						remoteContent, name, getVersionNumber(), file, getString("encoding"));
				}
				case REMOVEATTACHMENT:
				{
					verifyRequiredCid();

					RemoteContent remoteContent = getPageHelper().getExistingPageOrBlog();

					return getAttachmentHelper().removeAttachment(remoteContent, getRequiredString("name"));
				}
				case REMOVEATTACHMENTVERSION:
				{
					verifyRequiredCid();

					return getAttachmentHelper().removeAttachmentVersion(
						getPageHelper().getExistingPageOrBlog(), getRequiredString("name"), getVersionNumber());
				}
				case REMOVEATTACHMENTVERSIONS:
				{
					String date = getString("date");
					SelectionCriteria.TYPE just1 = SelectionCriteria.TYPE.toType(getOptionValue("just1"));

					// At least one selection criterion is required: date, limit, regex or a just1
					// setting.
					if ("".equals(date) && ! getFlag("limit") && ! getFlag("regex") && just1 == null)
					{
						throw new ParameterClientException("This function requires a non-blank value for either " +
							"limit, date, or regex parameters or a just1 options setting.");
					}

					verifyRequiredCid();

					// When only date, regex or just1 is given, the limit passed is 1.
					int limit = getFlag("limit") ? getLimitParameter() : 1;

					return getAttachmentHelper().removeAttachmentVersions(
						getPageHelper().getExistingPageOrBlog(), getRequiredString("name"), date,
						getDateFormatHelper(), limit, getRegexPattern(), just1);
				}
				case COPYATTACHMENT:
				case COPYATTACHMENTS:
				{
					verifyRequiredCid();

					RemotePage remotePage = getPageHelper().getExistingPage();

					ContentIdentifier cid = new ContentIdentifier(
						getString("newSpace", remotePage.getSpace().getKey()),
						getString("newTitle", remotePage.getTitle()));

					Pattern pattern;

					// COPYATTACHMENT first confirms the named attachment exists. COPYATTACHMENTS
					// instead uses the regex parameter.
					if (action.equals(Action.COPYATTACHMENT))
					{
						String attachmentName = getString("name");

						// Verify the attachment exists

						getAttachmentHelper().getAttachment(remotePage.getId(), attachmentName, true);

						// A literal pattern makes characters such as the dots and brackets in
						// "a.b(1).png" match exactly instead of acting as regex syntax.
						pattern = Pattern.compile(attachmentName, Pattern.LITERAL);
					}
					else
					{
						pattern = getRegexPattern();
					}

					// The destination page is looked up on the target client when targetServer is
					// set, otherwise on this client.
					RemotePage targetPage = getClientForTarget().getPageHelper().getExistingPage(cid);

					// Copying onto the source page is rejected only without a target server. Space
					// key and title are compared ignoring case.
					if (targetPage.getSpace().getKey().equalsIgnoreCase(remotePage.getSpace().getKey()) &&
						targetPage.getTitle().equalsIgnoreCase(remotePage.getTitle()) &&
						StringUtils.isBlank(getTargetServerParameter()))
					{
						throw new ClientException("Specified new title or new space that is different from the source value.");
					}

					return getAttachmentHelper().copyAttachments(
						remotePage, targetPage, getFlag("copyLabels"), getFlag("minor"), pattern);
				}
				case ADDCOMMENT:
				{
					verifyRequiredCid();
					verifyRequired("comment", "content", "file");
					// With an id, the page lookup is skipped, null is passed, and the id is passed
					// instead.
					return getCommentHelper().addComment(
						getLongOrNull("id") != null ? null : getPageHelper().getExistingPageOrBlogNoId(), getCommentContent(),
						getLongOrNull("id"), shouldConvertContentFromWiki(), getFlag("markdown"));
				}
				case UPDATECOMMENT:
				{
					verifyRequired("comment", "content", "file");
					return getCommentHelper().updateComment(
						getRequiredLong("id"), getCommentContent(), shouldConvertContentFromWiki(),
						getFlag("markdown"));
				}
				case GETCOMMENTSOURCE:
				{
					return getCommentHelper().getComment(getRequiredLong("id"));
				}
				case REMOVECOMMENT:
				{
					return getCommentHelper().removeComment(getRequiredLong("id"), getFlag("descendents"));
				}
				case REMOVECOMMENTS:
				{
					verifyRequiredCid();
					return getCommentHelper().removeComments(getContentIdentifierFromParameters());
				}
				case COPYCOMMENTS:
				{
					verifyRequired("newSpace", "newTitle", "targetServer");

					String newSpace = getStringOrNull("newSpace");

					// newSpace falls back to the source space parameter.
					if (newSpace == null)
					{
						newSpace = getString("space");
					}

					ContentIdentifier newCid = new ContentIdentifier(newSpace, getString("newTitle"));
					final ConfluenceClient targetClient = getClientForTarget();

					// The destination is resolved on the target client, or on this client when no
					// targetServer is given.
					RemoteContent targetPage = targetClient.getPageHelper().getPage(newCid, true, true);

					return getCommentHelper().copyComments(getPageHelper().getExistingPageOrBlog(),
						targetPage, getString("commentPrefix"), getDateFormatHelper());
				}
				case GETCOMMENTS:
				{
					verifyRequiredCid();
					return getCommentHelper().getComments(getPageHelper().getExistingPageOrBlog(),
						getInteger("limit"), getRegexPattern());
				}
				case ADDLABELS:
				{
					verifyRequired("space", "id");
					verifyRequired("labels");
					ContentIdentifier cid = getContentIdentifierFromParameters();
					return getLabelHelper().addLabels(cid, getLabelsParameter(), getString("name"));
				}
				case REMOVELABELS:
				{
					verifyRequired("space", "id");
					verifyRequired("labels");
					ContentIdentifier cid = getContentIdentifierFromParameters();
					return getLabelHelper().removeLabels(cid, getLabelsParameter(), getString("name"));
				}
				case COPYLABELS:
				{
					verifyRequired("newSpace", "newTitle", "targetServer");
					RemotePage page = getPageHelper().getExistingPage();
					// The target identifier defaults to the source page's space and title. It is
					// rejected when it names the same page on this client.
					ContentIdentifier targetCid = getContentIdentifierForTargetFromParameter(page);
					return getLabelHelper().copyLabels(
						getPageHelper().getExistingPage(),
						getClientForTarget().getPageHelper().getExistingPage(targetCid));
				}
				case ADDBLOG:
				{
					return getPageHelper().storePage(getContentIdentifierFromParameters(BLOGPOST),
						getFlag("replace"), getFlag("continue"));
				}
				case STOREBLOG:
				{
					verifyRequired("title", "id");
					return getPageHelper().storePage(getContentIdentifierFromParameters(BLOGPOST), true, false);
				}
				case MODIFYBLOG:
				{
					return getPageHelper().modifyPage(getContentIdentifierFromParameters(BLOGPOST));
				}
				case REMOVEBLOG:
				{
					return getPageHelper().removePage(getContentIdentifierFromParameters(BLOGPOST),
						false, getFlag("continue"));
				}
				case GETBLOGSOURCE:
				{
					return handleAfterSql(getContentHelper().getSource(
						getContentIdentifierFromParameters(BLOGPOST), getBodySourceTypeParameter()));
				}
				case RENDERBLOG:
				{
					return getContentHelper().renderContent(
						getContentIdentifierFromParameters(BLOGPOST), getFlag("clean"), null, false);
				}
				case COPYBLOG:
				{
					verifyRequired("space");
					verifyRequired("title");
					verifyRequired("newSpace", "newTitle", "targetServer");

					// The new blog's posting date comes from toYear, toMonth and toDayOfMonth,
					// each falling back to year, month and dayOfMonth.
					ContentIdentifier newCid = new ContentIdentifier(getString("newSpace"), getString("newTitle"),
						null, getNewPostingDateParameter(false), BLOGPOST);

					return getBlogHelper().copyBlog(getContentIdentifierFromParameters(BLOGPOST), newCid,
						getString("commentPrefix"), new CopyParameters(this));
				}
				case GETUSER:
				{
					return getUserHelper().getUser(getStringOrNull("userId"),
						getStringOrNull("userKey"), getStringOrNull("name"), getOptionValue("lookupGroup"));
				}
				case ADDUSER:
				{
					verifyNotCloud();
					return getUserHelper().addUser(getRequiredString("userId"),
						getString("userPassword"), getRequiredString("userEmail"),
						getString("userFullName"), getFlag("notify"), getFlag("preserveCase"),
						getString("group"), getFlag("continue"));
				}
				case UPDATEUSER:
				{
					verifyNotCloud();
					// The existing user is looked up first. The optional fields are then passed as
					// null when unset, together with the activate and deactivate flags.
					return getUserHelper().updateUser(getUserHelper().getUserInternal(getRequiredString("userId"), true, true),
						getStringOrNull("userEmail"), getStringOrNull("userFullName"), getStringOrNull("userPassword"),
						getFlag("activate"), getFlag("deactivate"));
				}
				case REMOVEUSER:
				{
					verifyNotCloud();
					return getUserHelper().removeUser(getRequiredString("userId"), getFlag("continue"));
				}
				case ADDGROUP:
				{
					return getUserHelper().addGroup(getRequiredString("group"),
						getFlag("preserveCase"), getFlag("continue"));
				}
				case REMOVEGROUP:
				{
					return getUserHelper().removeGroup(getRequiredString("group"),
						getString("defaultGroup"), getFlag("continue"));
				}
				case ADDUSERTOGROUP:
				{
					return getUserHelper().addUserToGroup(getRequiredString("userId"),
						getRequiredString("group"), getFlag("autoGroup"), getFlag("preserveCase"), getFlag("continue"));
				}
				case REMOVEUSERFROMGROUP:
				{
					return getUserHelper().removeUserFromGroup(getRequiredString("userId"),
						getRequiredString("group"), getFlag("continue"));
				}
				case ADDUSERPICTURE:
				{
					verifyNotCloud();
					getFileAsBytes(getFileParameter());
					return getUserHelper().addUserPicture(getRequiredString("userId"),
						getFileParameter(), getString("mime"));
				}
				case ADDPERMISSIONS:
				{
					return getPermissionHelper().doPermissions(getRequiredString("permissions"),
						getUserGroupEntityListFromParameters(), true, getFlag("continue"));
				}
				case REMOVEPERMISSIONS:
				{
					return getPermissionHelper().doPermissions(getRequiredString("permissions"),
						getUserGroupEntityListFromParameters(), false, getFlag("continue"));
				}
				case COPYPERMISSIONS:
				{
					verifyRequired("space", "id");

					return getPermissionHelper().copyPermissions(getClientForTarget(),
						new ContentIdentifier(getRequiredString("space"), getString("title"), getLongOrNull("id")),
						new ContentIdentifier(getString("newSpace"), getString("newTitle")), getFlag("mergePermissions"));
				}
				case REMOVEALLPERMISSIONSFORGROUP:
				{
					return getPermissionHelper().removeAllPermissionsForGroup();
				}
				case ADDSPACE:
				{
					// Passing userId makes a personal space keyed by that user. Otherwise the
					// space parameter is the key.
					boolean isPersonal = getFlag("userId");
					String key = isPersonal ? getRequiredString("userId") : getRequiredString("space");
					return getSpaceHelper().addSpace(key, getString("name"),
						CliUtils.convertNewLine(getString("description")),
						getString("home"), getString("blueprint"), isPersonal, getFlag("continue"));
				}
				case UPDATESPACE:
				{
					return getSpaceHelper().updateSpace(getRequiredString("space"),
						getStringOrNull("name"), getStringOrNull("description"), getStringOrNull("home"));
				}
				case REMOVESPACE:
				{
					return getSpaceHelper().removeSpace(getRequiredString("space"), getFlag("continue"));
				}
				case COPYSPACE:
				{
					verifyRequired("newSpace", "targetServer");

					String name = getStringOrNull("name");
					String description = getStringOrNull("description");

					// description falls back to the comment parameter.
					if (description == null)
					{
						description = getStringOrNull("comment");
					}

					return getSpaceHelper().copySpace(
						getRequiredString("space"), getString("newSpace"), name, description,
						getString("home"), new CopyParameters(this));
				}
				case GETSPACE:
				{
					return getSpaceHelper().getSpace(getRequiredString("space"));
				}
				case ADDQUESTION:
				{
					verifyNotCloud();
					return getQuestionsHelper().addQuestion(getRequiredString("title"),
						getString("content"), getRequiredString("topic"));
				}
				case REMOVEQUESTION:
				{
					verifyNotCloud();
					Long id = getLongOrNull("id");
					// An id takes precedence, and the title is required only when no id is given.
					return getQuestionsHelper().removeQuestion(
						id == null ? getRequiredString("title") : null, id);
				}
				case GETQUESTION:
				{
					verifyNotCloud();
					// With the id option set, the title is passed as null and the id is used
					// instead.
					String title = getFlag("id") ? null : getRequiredString("title");
					return getQuestionsHelper().getQuestion(title, getLongOrNull("id"), getDateFormatHelper());
				}
				case ADDQUESTIONWATCH:
				{
					verifyNotCloud();
					String title = getFlag("id") ? null : getRequiredString("title");
					return getQuestionsHelper().addOrRemoveQuestionWatch(title, getLongOrNull("id"), true);
				}
				case REMOVEQUESTIONWATCH:
				{
					verifyNotCloud();
					String title = getFlag("id") ? null : getRequiredString("title");
					return getQuestionsHelper().addOrRemoveQuestionWatch(title, getLongOrNull("id"), false);
				}
				case ADDSHORTCUT:
				{
					verifyConfluenceRelease("6.2");

					verifyRequired("url", "title", "id");

					return getShortcutHelper().addShortcut(getContentIdentifierFromParametersWithRequiredSpace(),
						getString("name"), getString("url"));
				}
				case REMOVESHORTCUT:
				{
					verifyConfluenceRelease("6.2");

					verifyRequired("name", "id");

					return getShortcutHelper().removeShortcut(getRequiredString("space"), getStringOrNull("name"),
						getLongOrNull("id"), getFlag("continue"));
				}
				case SHOWSHORTCUT:
				{
					verifyConfluenceRelease("6.2");

					verifyRequired("name", "id");

					return getShortcutHelper().showHideShortcut(getRequiredString("space"),
						getString("name"), getLongOrNull("id"), getFlag("continue"), true);
				}
				case HIDESHORTCUT:
				{
					verifyConfluenceRelease("6.2");

					verifyRequired("name", "id");

					return getShortcutHelper().showHideShortcut(getRequiredString("space"),
						getString("name"), getLongOrNull("id"), getFlag("continue"), false);
				}
				case MOVESHORTCUT:
				{
					verifyConfluenceRelease("6.2");

					return getShortcutHelper().moveShortcut(getRequiredString("space"),
						getRequiredString("name"), getString("position"), getFlag("continue"));
				}
				case ADDTOPIC:
				{
					verifyNotCloud();

					return getTopicHelper().addTopic(getRequiredString("topic", "name"), getString("description"),
						getFlag("featured"), getString("avatar"), getFlag("replace"));
				}
				case UPDATETOPIC:
				{
					verifyNotCloud();
					String topic = getFlag("id") ? null : getRequiredString("topic", "name");

					// Each optional field is passed only when its option is set, and as null
					// otherwise. featured is passed as true or null, so this call cannot send
					// false.
					return getTopicHelper().updateTopic(topic,
						getFlag("name") ? getString("name") : null,
						getLongOrNull("id"),
						getFlag("description") ? getString("description") : null,
						getFlag("featured") ? true : null,
						getFlag("avatar") ? getString("avatar") : null);
				}
				case REMOVETOPIC:
				{
					verifyNotCloud();
					Long id = getLongOrNull("id");
					return getTopicHelper().removeTopic(
						id == null ?  getRequiredString("topic", "name") : null, id);
				}
				case GETTOPIC:
				{
					verifyNotCloud();
					String name = getFlag("id") ? null : getRequiredString("topic", "name");
					return getTopicHelper().getTopic(name, getLongOrNull("id"));
				}
				case ADDTOPICWATCH:
				{
					verifyNotCloud();
					String name = getFlag("id") ? null : getRequiredString("topic", "name");
					return getTopicHelper().addOrRemoveTopicWatch(name, getLongOrNull("id"), true);
				}
				case REMOVETOPICWATCH:
				{
					verifyNotCloud();
					String name = getFlag("id") ? null : getRequiredString("topic", "name");
					return getTopicHelper().addOrRemoveTopicWatch(name, getLongOrNull("id"), false);
				}
				case EXPORTPAGE:
				{
					verifyRequiredCid();
					return getExportHelper().exportPage(getPageHelper().getExistingPageOrBlog(),
						FileUtilities.getFile(getRequiredFileParameter()),
						getFlag("descendents"), getFlag("children"));
				}
				case EXPORTSPACE:
				{
					// fromString receives isCloud, so the same exportType string can map
					// differently on Cloud and on other servers.
					return getExportHelper().exportSpace(getRequiredString("space"),
						ExportType.fromString(getString("exportType"), isCloud()), FileUtilities.getFile(getRequiredFileParameter()));
				}
				case EXPORTSITE:
				{
					return getExportHelper().exportSite(getFileParameter(), getFlag("exportAttachments"));
				}
				case RESTOREEXPORT:
				{
					verifyNotCloud();

					return getExportHelper().restoreExport(getRequiredString("file"), getFlag("noIndex"));
				}
				case EXPORTDATA:
				{
					return getExportHelper().exportData();
				}
				case LOADFILES:
				{
					return getLoadHelper().loadFiles(getRequiredFileParameter(),
						getContentIdentifierFromParameters(),
						getString("parent"), getStringOrNull("content"),
						getString("group"), getFlag("replace"), getFlag("continue"));
				}
				case GETENTITYPROPERTY:
				{
					return getEntityPropertyHelper().getEntityProperty(
						getEntityFromParameters(),
						getEntityPropertyHelper().getEntityPropertyNameParameter());
				}
				case SETENTITYPROPERTY:
				{
					return getEntityPropertyHelper().setEntityProperty(
						getEntityFromParameters(),
						getEntityPropertyHelper().getEntityPropertyNameParameter(),
						getRequiredString("value"), getFlag("replace"));
				}
				case REMOVEENTITYPROPERTY:
				{
					return getEntityPropertyHelper().removeEntityProperty(getEntityFromParameters(),
						getEntityPropertyHelper().getEntityPropertyNameParameter(), getFlag("continue"));
				}
				case GETENTITYPROPERTYLIST:
				{
					return getEntityPropertyHelper().getEntityPropertyList(getEntityFromParameters(),
						getInt("limit"), getRegexPattern());
				}
				case RUNFROMENTITYPROPERTYLIST:
				{
					return getEntityPropertyHelper().runFromEntityPropertyList(getEntityFromParameters(),
						getLimitParameter(), getRegexPattern());
				}
				case ADDWEBHOOK:
				{
					verifyNotCloud();
					// With throwException true, a release below 7.7 raises a ClientException
					// instead of returning false.
					validateConfluenceRelease("7.7",true, "");

					return getWebhookHelper().addWebhook(getWebhookHelper().getJsonForAdd(
						getRequiredString("name"), getString("description"), getRequiredString("url"),
						getOptionValue("secret"), hasOption("disable")));
				}
				case UPDATEWEBHOOK:
				{
					verifyNotCloud();
					validateConfluenceRelease("7.7",true, "");

					verifyRequired("name", "id");

					RemoteWebhook webhook = getWebhookHelper().getWebhookInternal(
						getLongOrNull("id"), getStringOrNull("name"));

					return getWebhookHelper().updateWebhook(webhook, getWebhookHelper().getJsonForUpdate(webhook,
						getStringOrNull("name"), getStringOrNull("description"), getStringOrNull("url"),
						getOptionValue("secret"), getWebhookHelper().getDisabledFromParameters()));
				}
				case REMOVEWEBHOOK:
				{
					verifyNotCloud();
					validateConfluenceRelease("7.7",true, "");

					verifyRequired("name", "id");
					return getWebhookHelper().removeWebhook(
						getString("name"), getLongOrNull("id"), getFlag("continue"));
				}
				case GETWEBHOOKLIST:
				{
					verifyNotCloud();
					validateConfluenceRelease("7.7",true, "");
					return getWebhookHelper().getWebhookList(getInt("limit"), getRegexPattern());
				}
				case RUNFROMWEBHOOKLIST:
				{
					verifyNotCloud();
					validateConfluenceRelease("7.7",true, "");
					return getWebhookHelper().runFromWebhookList(getInt("limit"), getRegexPattern());
				}
				case GETAUDITLOGLIST:
				{
					// Audit logs check only the release. There is no verifyNotCloud call here,
					// unlike the webhook actions.
					verifyConfluenceRelease("7.7");
					return getAuditLogHelper().getAuditLogList(getString("startDate"), getString("endDate"),
						getOptionValue("search"), getString("dateFormat"), getInt("limit"), getRegexPattern());
				}
				default:
				{
					// Returning null lets handleActionRequest try its own actions.
					return null;
				}
			}
		}
		
		return result;
	}

	protected void verifyNotCloud () throws ClientException,  RemoteRestException {
		// isCloud reads server info, so this check may trigger the first server-info fetch.
		if (isCloud())
		{
			throw new ClientException("Action not available for Cloud.");
		}
	}

	protected void verifyCloud () throws ClientException,  RemoteRestException {
		if (! isCloud())
		{
			throw new ClientException("Action only available for Cloud.");
		}
	}

	@Override
	protected void verifyRequiredForRenderRequest () throws ClientException 
	{
		verifyRequired("url", "space", "title");
	}

	@Override
	protected String renderRequest (
		String url, String data,
		RequestType requestType,
		String type,
		String acceptType,
		String requestParameters
	)
		throws ClientException, RemoteRestException
	{
		// The license check is forced when this client has a parent.
		validateLicense(parentClient != null);

		// Explicit data wins. Otherwise the post data is built from the request type and
		// parameters.
		String postData = data != null ? data : CliUtils.getPostData(requestType, requestParameters);

		// Admin URLs get a websudo login first: "admin/users", "rest/admin/x", "x/admin?y" and
		// "x/admin" match, while "/administration" does not. The websudo option forces it for any
		// URL.
		if (url.startsWith("admin/") || url.contains("/admin/") || url.contains("/admin?") || url.endsWith("/admin") || hasOption("websudo"))
		{
			getAuthenticationHelper().webSudoLogin(true);
		}

		ContentIdentifier cid = new ContentIdentifier(this.getString("space"), getString("title"));

		// With a blank space, neither content nor space is resolved and the URL is sent as given.
		if (cid != null && StringUtils.isNotBlank(cid.getSpace()))
		{
			if (StringUtils.isNotBlank(cid.getTitle()))
			{
				// This is a page or blog request. Retrieve the specified page or blog and save the id.

				RemoteContent content = getContentHelper().getContent(cid, cid.getType(), null, true, false, true);

				// Prepare for replacements of any %variable% values.

				content.setReplacementVariables(this);

				// For example, a page with id 12345 and a blank URL gives
				// /pages/viewpage.action?pageId=12345.
				if (StringUtils.isBlank(url))
				{
					// This is a special type of URL used by Confluence to get a page view.

					url = "/pages/viewpage.action?pageId=" + content.getId();
				}
			}
			else
			{
				// Don't have a title value but do have a space value. Verify that the space exists.

				getContentHelper().validateSpace(cid);

				// Prepare for replacements of any %variable% values.

				cid.getRemoteSpace().setReplacementVariables(this);
			}
		}

		// Creating the pseudo helper runs the personal access token check before the request is
		// sent.
		DefaultRequestHelper helper = getPseudoRequestHelper();
		
		// Send data with %variable% values. Values replaced by helper's renderRequest method.

		return helper.renderRequest(url, postData, requestType, type, acceptType, CliUtils.getRequestParameters(requestType, requestParameters));
	}

	protected String getContentParameter () throws  ClientException {
		String content = this.getString("content");

		// A content value of "-" reads the content from standard input in the given encoding.
		if ("-".equals(content)) {
			if (getVerbose())
			{
				getOut().println("Get content from standard input");
			}

			content = FileUtilities.getStandardInput(this.getIn(), getString("encoding"));
		}

		return content;
	}

	public String getBodySourceTypeParameter () {
		return getFormatFromType(getString("type"));
	}

	public static String getFormatFromType (String type) {
		// Only the exact lowercase "adf" maps to atlas_doc_format, because this check runs before
		// lowercasing. "ADF" is returned as "adf".
		if ("adf".equals(type))
		{
			return "atlas_doc_format";
		}

		// A blank type means storage. Any other type is lowercased, so "VIEW" becomes "view".
		if (StringUtils.isBlank(type))
		{
			type = "storage";
		}
		else
		{
			type = type.toLowerCase();
		}

		return type;
	}

	public String getPostingDateParameter () throws ClientException
	{
		// Without defaultToday, giving no date parts yields null here.
		return getPostingDateParameter(false);
	}

	public String getPostingDateParameter (
		boolean defaultToday
	) throws ClientException
	{
		return getPostingDate(getIntegerOrNull("year"),
			getIntegerOrNull("month"), getIntegerOrNull("dayOfMonth"), false, defaultToday);
	}

	public String getNewPostingDateParameter (
		boolean defaultToday  
	) throws ClientException
	{
		// Each target date part falls back separately to its source part. So toMonth set with
		// toYear absent takes the year parameter for the year.
		Integer toYear = getIntegerOrNull("toYear");
		Integer toMonth = getIntegerOrNull("toMonth");
		Integer toDayOfMonth = getIntegerOrNull("toDayOfMonth");

		if (toYear == null)
		{
			toYear = getIntegerOrNull("year");
		}

		if (toMonth == null)
		{
			toMonth = getIntegerOrNull("month");
		}

		if (toDayOfMonth == null)
		{
			toDayOfMonth = getIntegerOrNull("dayOfMonth");
		}

		// isBlog is true, so giving no date parts at all yields "*" unless defaultToday is set.
		return getPostingDate(toYear, toMonth, toDayOfMonth, true, defaultToday);
	}

	public String getPostingDate (
		Integer year,
		Integer month,
		Integer dayOfMonth,
		boolean isBlog,
		boolean defaultToday
	)
		throws ClientException
	{
		String postingDate = null;

		// Nothing is computed unless a part is given or defaultToday is set. Missing parts then
		// default to today.
		if ((defaultToday ||
			year != null || month != null || dayOfMonth != null))
		{
			boolean error;

			// Zero counts as absent, so year 0 means the current year. The year must then lie
			// between 1900 and 9999.
			if (year == null || year.intValue() == 0) {
				year = Calendar.getInstance().get(Calendar.YEAR);
			}

			// Verify year

			error = (year.intValue() < 1900 || year.intValue() > 9999);

			if (! error) {
				// Get and verify month

				if (month == null || month.intValue() == 0) {
					// Make month one-based

					month = Calendar.getInstance().get(Calendar.MONTH) + 1;
				}

				// Month is one-based here and must be 1 to 12 after defaulting. 0 means the
				// current month.
				error = (month.intValue() <= 0 || month.intValue() > 12);

				if (! error) {
					// Get and verify dayOfMonth

					if (dayOfMonth == null || dayOfMonth.intValue() == 0) {
						// A day of 0, or none, means today's day of month.
						dayOfMonth = Calendar.getInstance().get(Calendar.DATE);
					}

					Calendar calendar = Calendar.getInstance();
					calendar.set(Calendar.YEAR, year);
					calendar.set(Calendar.MONTH, month - 1);

					// Set date and then add on days to handle different days in month.

					calendar.set(Calendar.DATE, 1);
					// Days are added from the first of the month, so overflow rolls into later
					// months: day 31 in February of a non-leap year gives March 3. A negative day
					// is added as is, so day -1 in March gives the last day of February.
					calendar.add(Calendar.DATE, dayOfMonth > 0 ? dayOfMonth - 1 : dayOfMonth);

					postingDate = CliUtils.getCalendarAsString(calendar, "yyyy-MM-dd");
				}
			}

			if (error) {
				// Only the year and month can cause this error. The day is never rejected, because
				// overflow rolls into other months.
				throw new ClientException("Invalid date parameters provided to identify a blog post.");
			}
		}
		else if (isBlog)
		{
			// A blog with no date parts gets "*", while other content gets null.
			postingDate = "*";
		}

		return postingDate;
	}

	public List<String> getLabelsParameter () throws ClientException  {
		String labels = getStringOrNull("labels");

		if (labels != null) {
			// "team:" prefixes are removed and everything is lowercased. The separator is a comma
			// if any appears, otherwise a space, so "Alpha Beta" splits on the space, while "Alpha
			// Beta,Gamma" gives "alpha beta" and "gamma".
			List<String> list = CsvUtilities.csvDataAsListWithSingleQuote(
				labels.replace("team:", "").toLowerCase(), labels.contains(",") ? ',' : ' ');

			return list;
		}

		// Null when the labels parameter is unset, and callers receive that null.
		return null;
	}

	protected  CopyParameters getCopyParameters () throws ParameterClientException  {
		// copyProperties cannot be combined with a target server.
		if (getFlag("copyProperties") && StringUtils.isNotBlank(getTargetServerParameter()))
		{
			throw new ParameterClientException("copyProperties parameter cannot be used with targetServer parameter.");
		}

		return new CopyParameters(this);
	}

	protected void verifyRequiredCid () throws ClientException
	{
		Long id = getLongOrNull("id");

		// Without an id, the space and title checks run; with an id they are skipped.
		if (id == null)
		{
			verifyRequired("space", "id");
			verifyRequired("title", "id");
		}
	}

	public ContentIdentifier getContentIdentifierFromParameters (
		ContentType type
	) throws ClientException
	{
		// Only blog posts carry a posting date. With no date parts it is null rather than "*",
		// because getPostingDateParameter passes isBlog as false.
		String postingDate = BLOGPOST.equals(type) ? getPostingDateParameter() : null;

		return new ContentIdentifier(getString("space"), getString("title"), getLongOrNull("id"), postingDate, type);
	}

	public ContentIdentifier getContentIdentifierFromParameters () throws ClientException
	{
		Long id = getLongOrNull("id");

		// An id takes priority, and when present, space and title are left out of the identifier.
		if (id == null)
		{
			return new ContentIdentifier(getString("space"), getString("title"), null);
		}

		return new ContentIdentifier(null, null, id);
	}

	public ContentIdentifier getContentIdentifierFromParametersWithRequiredSpace () throws ClientException
	{
		// Space is required in both cases and is kept alongside an id.
		String space = getRequiredString("space");
		Long id = getLongOrNull("id");

		if (id == null)
		{
			return new ContentIdentifier(space, getString("title"), null);
		}

		return new ContentIdentifier(space, null, id);
	}

	public ContentIdentifier getContentIdentifierForTargetFromParameter (
		RemotePage page
	) throws ClientException
	{
		ContentIdentifier cid = new ContentIdentifier(
			this.getString("newSpace"), getRequiredString("newTitle"), null);

		// A blank newSpace falls back to the source page's space, and a blank title to its title.
		if (StringUtils.isBlank(cid.getSpace()))
		{
			cid.setSpace(page.getSpace().getKey());
		}

		if (StringUtils.isBlank(cid.getTitle()))
		{
			cid.setTitle(page.getTitle());
		}

		// The same page is rejected only when no separate target client is used.
		if (cid.representsSamePage(page) && getClientForTarget() == this)
		{
			throw new ClientException("Specified newTitle, newSpace, or targetServer that is different from the source value.");
		}

		return cid;
	}

	protected String getCommentContent () throws ClientException
	{
		String content = getString("comment");

		// The content is appended to the comment with the special double quote marker replaced.
		// Newline conversion then covers both, but file text appended afterwards is not converted.
		if (this.getFlag("content"))
		{
			// Replace the special double quote marker with a double quote.

			content += getString("content").replaceAll(specialDoubleQuote, "\"");
		}

		content = CliUtils.convertNewLine(content);

		if (this.getFlag("file"))
		{
			content += getFileAsString(getFileParameter(), getString("encoding"));
		}

		// Find-and-replace runs before escaping, so inserted text with a bare ampersand is escaped
		// too: "a & b" becomes "a &amp; b".
		content = replaceAmpersand(this.findReplace(content));

		return content;
	}

	public int getVersionNumber () throws ClientException {
		int versionNumber = Constants.ATTACHMENT_CURRENT_VERSION;

		// Without the version option, the current-version constant is returned. "0" is accepted,
		// while a negative or non-numeric value such as "v2" throws.
		if (this.getFlag("version"))
		{
			try
			{
				versionNumber = Integer.parseInt(getString("version"));
			}
			catch (NumberFormatException exception)
			{
				// Flag illegal version

				versionNumber = -1;
			}

			if (versionNumber < 0)
			{
				throw new ClientException("Invalid attachment version specified: " + getString("version"));
			}
		}

		return versionNumber;
	}

	protected List<UserGroupEntity> getUserGroupEntityListFromParameters () throws ClientException, RemoteRestException
	{
		List<UserGroupEntity> entityList = new ArrayList<>();
		String value = getStringOrNull("group");

		// Groups are added first, then users, each parsed from a CSV list that allows single
		// quotes. Blank entries are skipped.
		if (StringUtils.isNotBlank(value))
		{
			List<String> list = CsvUtilities.csvDataAsListWithSingleQuote(value);

			for (String entry : list)
			{
				entry = entry.trim();

				if (StringUtils.isNotBlank(entry))
				{
					entityList.add(new UserGroupEntity(entry));
				}
			}
		}

		value = getStringOrNull("userId");

		if (StringUtils.isNotBlank(value))
		{
			List<String> list = CsvUtilities.csvDataAsListWithSingleQuote(value);

			for (String entry : list)
			{
				entry = entry.trim();

				if (StringUtils.isNotBlank(entry))
				{
					// An entry matching the anonymous marker becomes an anonymous entity without a
					// user lookup.
					if (UserGroupEntity.matchAnonymous(entry))
					{
						entityList.add(new UserGroupEntity());
					}
					else
					{
						RemoteUser user;

						// skipValidation builds the user from the entry without a lookup. On
						// Cloud, the entry also serves as the user key.
						if (hasOption("skipValidation"))
						{
							user = new RemoteUser(entry);

							if (isCloud())
							{
								user.setUserKey(entry);
							}
						}
						else
						{
							// Get user using either userId or userKey to make sure the user exists.

							user = getUserHelper().getUserInternal(entry, true, true);
						}

						entityList.add(new UserGroupEntity(user));
					}
				}
			}
		}

		return entityList;
	}

	protected AbstractEntity getEntityFromParameters () throws ClientException, RemoteRestException
	{
		ContentIdentifier cid = getContentIdentifierFromParameters();

		// Entity property actions target content found by id, or by space and title.
		return getContentHelper().getContent(cid, true, true);
	}

	protected AbstractEntity getContentPermissionEntity (
		int outputFormat
	) throws ClientException, RemoteRestException
	{
		AbstractEntity entity = null;

		// Output format 10 reports content permissions.

		if (outputFormat == 10)
		{
			// Permission reporting is refused on non-Cloud servers.
			if (! isCloud())
			{
				throw new ClientException("Output format 10 is only supported for Cloud.");
			}

			String userId = getStringOrNull("userId");

			// userId wins over group. With neither, the current user "@self" is used; a group
			// entity found here skips the user lookup below.
			if (StringUtils.isBlank(userId))
			{
				String name = getStringOrNull("group");

				if (StringUtils.isBlank(name))
				{
					// Default to the current user.

					userId = "@self";
				}
				else
				{
					entity = getUserHelper().getGroupCloud(name, true);
				}
			}

			if (entity == null)
			{
				entity = getUserHelper().getUserInternal(userId, null, null, false, true);
			}
		}

		// Other output formats return null.
		return entity;
	}

	public boolean shouldConvertContentFromWiki()
	{
		// Wiki conversion applies only when noConvert and markdown are absent and the type
		// parameter is empty.
		return ! getFlag("noConvert") && ! getFlag("markdown") && getString("type").equals("");
	}

	public boolean checkConfluenceRelease (
		String version
	) throws RemoteRestException, ClientException
	{
		// The server's version and the required one are compared as strings separated by "."; this
		// fetches server info if it is not cached yet.
		return CliUtils.compareSeparatedGreaterThanOrEqual(getRemoteServerInfo().getVersion(), version, ".");
	}

	public void verifyConfluenceRelease (
		String version
	) throws ClientException, RemoteRestException 
	{
		if (! checkConfluenceRelease(version))
		{
			throw new ClientException("This action requires Confluence version " + version + " or higher. " +
				"The level of this server is " + getRemoteServerInfo().getVersion() + ".");
		}
	}

	public boolean validateConfluenceRelease (
		String version,
		boolean throwException,
		String messageSegment
	) throws ClientException, RemoteRestException
	{
		if (! checkConfluenceRelease(version))
		{
			if (throwException)
			{
				// A required version of 1000 or more yields "Only available on Cloud"; lower ones
				// name the required release. A null segment is left out of the message.
				String message = CliUtils.compareSeparatedGreaterThanOrEqual(version, "1000", ".") ? "Only available on Cloud" : "Confluence " + version + " or higher is required";
				throw new ClientException(message + (messageSegment != null ? " " + messageSegment : "") + ".");
			}

			return false;
		}

		return true;
	}
	
	@Override
	public boolean isCloud() throws ClientException, RemoteRestException 
	{
		// This uses fetched server info, unlike isCloudAddress, so the first call may trigger a
		// server-info request.
		return getRemoteServerInfo().isCloud();
	}

	/*
	 * It's hard to verify the correctness of all URLs so handle this general case that seems to work
	 * for existing cases where there is a URL entry with a lonely ampersand character.
	 */
	public String replaceAmpersand (
		String text
	) throws ClientException
	{
		// A lone "&" is escaped to "&amp;" unless it already starts an entity. Named entities
		// ("&amp;", "&nbsp;") and decimal ones with 2 to 4 digits ("&#160;") are left alone. So "a
		// & b &amp; c" becomes "a &amp; b &amp; c". A one-digit decimal entity such as "&#9;" or a
		// hex one such as "&#x41;" does not match and gets escaped. Text containing a CDATA marker
		// is returned unchanged, and null passes through.
		return text != null && ! text.contains("![CDATA[") ? text.replaceAll("&(?!((?:#\\d{2,4};)|(?:\\w+;)))", "&amp;") : text;
	}

	public void ensureContentIndexIsAccurate ()
	{
		// The queue is flushed only when stale, and the index is then marked fresh. handleRequest
		// marks it stale before each action, so repeated calls within one action flush once.
		if (getContentIndexIsStale())
		{
			getSystemHelper().flushSearchIndexQueue();
			setContentIndexIsStale(false);
		}
	}

	public boolean getContentIndexIsStale()
	{
		return contentIndexIsStale;
	}

	public void setContentIndexIsStale(boolean contentIndexIsStale)
	{
		this.contentIndexIsStale = contentIndexIsStale;
	}
}
