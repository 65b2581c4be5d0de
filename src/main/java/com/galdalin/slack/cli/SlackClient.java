/*
 * Command-line client for the Slack Web API, built on a generic remote client: handleRequest maps
 * each action name to a helper call and gathers that call's arguments from command options. The
 * chat, file and channel helpers are created lazily, and each is given this client. Team and user
 * details come from an auth.test call. They are cached in serverInfo, or reused from a Slack
 * parent client when config sharing is on. The class also turns from/to options into Slack
 * epoch-second timestamps and classifies strings as Slack-style IDs by pattern.
 */
package com.galdalin.slack.cli;

import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.DefaultRemoteClient;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.slack.cli.helpers.ChannelHelper;
import com.galdalin.slack.cli.helpers.ChatHelper;
import com.galdalin.slack.cli.helpers.FileHelper;
import com.galdalin.slack.cli.helpers.UserHelper;
import com.galdalin.slack.cli.objects.RemoteChannel;
import com.galdalin.slack.cli.objects.TokenInfo;
import com.galdalin.slack.cli.requesthelpers.MultipartRequestHelper;
import com.galdalin.slack.cli.requesthelpers.RequestHelper;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Implements functions on a SlackClient.
 */
public class SlackClient extends DefaultRemoteClient {
    /**
     * Cached auth.test result; null until getRemoteServerInfo or getServerInfoAlternate fills it,
     * then reused for the life of this client.
     */
    protected TokenInfo serverInfo;
    protected ChannelHelper channelHelper;
    protected ChatHelper chatHelper;
    protected FileHelper fileHelper;
    protected UserHelper userHelper;

    static final String DEFAULT_SERVICE = "/api";

    /**
     * An uppercase letter followed by one or more uppercase letters or digits, so "C024BE91L"
     * matches while "general" or a lone "C" does not; channel, team and user IDs all use it.
     */
    public static final Pattern ID_PATTERN = Pattern.compile("[A-Z][A-Z0-9]+");
    /**
     * File IDs have the same shape but must start with F, so any string matching this also matches
     * ID_PATTERN.
     */
    public static final Pattern FILE_ID_PATTERN = Pattern.compile("F[A-Z0-9]+");

    public SlackClient(Base base) {
        super(base);
    }

    @Override
    public RequestHelper getRequestHelper() {
        // A new request helper is built on each call, so no request state carries over from one
        // call to the next.
        return new RequestHelper(this);
    }

    public MultipartRequestHelper getMultipartRequestHelper() {
        return new MultipartRequestHelper(this);
    }

	@Override
	public String getDefaultServiceExtension() {
		return DEFAULT_SERVICE;
	}

	@Override
	public String getServer() {
		return "https://slack.com";
	}

    /**
     * Created on first use and cached, so later calls return the same ChatHelper instance.
     */
    public ChatHelper getChatHelper() {
        if (chatHelper == null) {
            chatHelper = new ChatHelper(this);
        }

        return chatHelper;
    }

    /**
     * Same lazy, cached creation as getChatHelper.
     */
    public FileHelper getFileHelper() {
        if (fileHelper == null) {
            fileHelper = new FileHelper(this);
        }

        return fileHelper;
    }

    public ChannelHelper getChannelHelper() {
        if (channelHelper == null) {
            channelHelper = new ChannelHelper(this);
        }

        return channelHelper;
    }

    @Override
    public String handleRequest(String action) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // The base client handles the actions it knows; only when it returns null is the action
        // treated as a Slack action here.
        String result = super.handleRequest(action);

        if (result == null) {
            Action currentAction = Action.toAction(action);

            // Every Slack action passes the token check before any helper is called.
            verifyRequiredToken();

            switch (currentAction) {
                case GETSERVERINFO:
                    // An outputFormat above 1 selects the verbose server-info output.
                    result = getServerInfo(getInt("outputFormat") > 1);
                    break;
                case RUNFROMCHANNELLIST:
                    // runFromSetUp is called before each of the three runFrom helper calls and
                    // never for the plain list actions.
                    runFromSetUp();
                    result = getChannelHelper().runFromChannelList(getInt("limit"), getRegexPattern());
                    break;
                case RUNFROMCHANNELHISTORYLIST:
                    runFromSetUp();
                    result = getChannelHelper().runFromChannelHistoryList(getRequiredString("channel"), getFromParameter(), getToParameter(),
                            hasOption("inclusive"), getInt("limit"), getRegexPattern());
                    break;
                case RUNFROMFILELIST:
                    runFromSetUp();
                    result = getFileHelper().runFromFileList(getString("channel"), getInt("limit"), getRegexPattern());
                    break;
                case GETCHANNELHISTORYLIST:
                    result = getChannelHelper().getChannelHistoryList(getRequiredString("channel"), getFromParameter(), getToParameter(),
                            hasOption("inclusive"), getInt("limit"), getRegexPattern());
                    break;
                case GETCHANNELLIST:
                    result = getChannelHelper().getChannelList(getInt("limit"), getRegexPattern());
                    break;
                case GETFILELIST:
                    result = getFileHelper().getFileList(getString("channel"), getInt("limit"), getRegexPattern());
                    break;
                case CREATECHANNEL:
                    result = getChannelHelper().createChannel(getRequiredString("channel", "name"), getStringOrNull("purpose"),
                            getString("topic"), RemoteChannel.ACCESS.toAccess(getString("access")), getFlag("continue"));
                    break;
                case UPDATECHANNEL:
                    result = getChannelHelper().updateChannel(getRequiredString("channel"), getStringOrNull("name"), getStringOrNull("purpose"),
                            getStringOrNull("topic"));
                    break;
                case GETCHANNEL:
                    result = getChannelHelper().getChannel(getRequiredString("channel"));
                    break;
                case DELETECHANNEL:
                    result = getChannelHelper().deleteChannel(getRequiredString("channel"), getFlag("continue"));
                    break;
                case ARCHIVECHANNEL:
                    result = getChannelHelper().archiveChannel(getRequiredString("channel"), getFlag("continue"));
                    break;
                case UNARCHIVECHANNEL:
                    result = getChannelHelper().unarchiveChannel(getRequiredString("channel"), getFlag("continue"));
                    break;
                case SENDMESSAGE:
                    // Both send and update pass the text, file and content options to
                    // verifyRequired before the message is built.
                    verifyRequired("text", "file", "content");
                    // A null message id makes this a new post; 0 is the fallback given to
                    // CliUtils.getInteger for autoSplitHeadingCount.
                    result = getChatHelper().sendMessage(getRequiredString("channel"), null, getFlag("pin"), getStringOrNull("text"), getStringArray("content"),
                            getFileParameter(), getFlag("autoSplit"), CliUtils.getInteger(getOptionValue("autoSplitHeadingCount"), 0), getFlag("replace"));
                    break;
                case UPDATEMESSAGE:
                    verifyRequired("text", "file", "content");
                    // Same call as SENDMESSAGE, but with the required id of an existing message
                    // and with replace always false.
                    result = getChatHelper().sendMessage(getRequiredString("channel"), getRequiredString("id"), getFlag("pin"),
                            getStringOrNull("text"), getStringArray("content"), getFileParameter(), getFlag("autoSplit"),
                            CliUtils.getInteger(getOptionValue("autoSplitHeadingCount"), 0), false);
                    break;
                case GETMESSAGE:
                    result = getChatHelper().getMessage(getRequiredString("channel"), getRequiredString("id"));
                    break;
                case REMOVEMESSAGE:
                    result = getChatHelper().removeMessage(getRequiredString("channel"), getRequiredString("id"));
                    break;
                case ADDFILE:
                    // Only the file is required here; channel, file name, text and MIME type are
                    // read with getString.
                    result = getFileHelper().addFile(getRequiredFileParameter(), getString("channel"), getString("fileName"), getString("text"), getString("mimeType"));
                    break;
                case SHAREFILE:
                    result = getFileHelper().shareFile(getRequiredString("name"), getRequiredString("channel"), getString("text"));
                    break;
                case REMOVEFILE:
                    result = getFileHelper().removeFile(getRequiredString("name"), getFlag("continue"));
                    break;
            }
        }

        return result;
    }

    @Override
    public String getClientName() {
        return "slack";
    }

    public String getServerInfo(boolean isVerbose) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // The no-argument call fills and caches serverInfo before the verbose-aware overload and
        // the formatting below read it.
        getRemoteServerInfo();

        getRemoteServerInfo(isVerbose);
		
		String message;
		
		if (isVerbose) {
            // Verbose output comes from getServerInfoWithFormat; otherwise a one-line summary of
            // URL, user and team is built and finished with the completion message.
            message = getServerInfoWithFormat(false);
		} else {
			StringBuilder builder = new StringBuilder();
			
			builder.append("Slack url: ").append(serverInfo.getBaseUrl());
			builder.append(", user: ").append(serverInfo.getUser());
			builder.append(", team: ").append(serverInfo.getTeam());
			
			message = standardFinishNew(getServerInfoCompletionMessage(), builder);
		}

        return message;
    }
    
	@Override
	public TokenInfo getRemoteServerInfo() throws Exceptions.ClientException, Exceptions.RemoteRestException {
		if (this.serverInfo == null) {
			// When shareParentConfig is set and the parent is a SlackClient, the parent's
			// TokenInfo object is reused instead of making another auth.test call.
			if (shareParentConfig && parentClient != null && parentClient instanceof SlackClient) {
				this.serverInfo = ((SlackClient) parentClient).getRemoteServerInfo();
			} else {
				this.serverInfo = getServerInfoAlternate();
			}
		}
		
		// Replacement variables are refreshed on every call, cache hits included, so they follow
		// the current replace map.
		this.serverInfo.setReplacementVariables(getReplaceMap());
		
		return this.serverInfo;
	}
	
	@Override
	public TokenInfo getServerInfoAlternate() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // The new TokenInfo is assigned both to this class's field and to the same-named
        // base-class field it hides, so code in either class sees the same object.
        this.serverInfo = new TokenInfo();
        super.serverInfo = this.serverInfo;
		
		this.serverInfo.setProduct("Slack");
		this.serverInfo.setConnectorAvailable(false);
		this.serverInfo.setLicenseMessage("Not available");
        // Response time covers only the auth.test request, in wall-clock milliseconds; a start of
        // 1000 and an end of 1250 give 250.
        long responseTime = System.currentTimeMillis();		
        JSONObject json = getTokenInfo();        
        responseTime = System.currentTimeMillis() - responseTime;
		
		this.serverInfo.setBaseUrl(JsonUtils.getString(json, "url"));
		this.serverInfo.setTeam(JsonUtils.getString(json, "team"));
		this.serverInfo.setTeamId(JsonUtils.getString(json, "team_id"));
		this.serverInfo.setUser(JsonUtils.getString(json, "user"));
		this.serverInfo.setUserId(JsonUtils.getString(json, "user_id"));
        this.serverInfo.setResponseTime(responseTime);							
						
		getServerInfoAlternateFinish();
		
		return this.serverInfo;
	}

    public JSONObject getTokenInfo() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        DefaultRequestHelper requestHelper = getRequestHelper();

		// The JSON returned by auth.test supplies the url, team, team_id, user and user_id values
		// read in getServerInfoAlternate.
		requestHelper.makeRequest("/auth.test");

        return requestHelper.getResponseJson();
    }
		
	@Override
	protected void verifyRequiredForRenderRequest() throws Exceptions.ClientException {
		// Rendering a request needs only the url option.
		verifyRequired("url");
	}
	
	@Override
	protected String renderRequest(String url, String postData, DefaultRequestHelper.RequestType requestType, String contentType, String accept, String requestParameters) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // When a channel option is given, the channel is resolved using the include-archived
        // setting, and its replacement variables are set on this client before the request is
        // rendered.
        String channelIdOrName = getStringOrNull("channel");
        RemoteChannel channel;
		String result;
        
        if (channelIdOrName != null) {
            channel = getChannelHelper().getChannelInternal(channelIdOrName, getChannelHelper().shouldIncludeArchived(), true);
            channel.setReplacementVariables(this);
        }

        DefaultRequestHelper requestHelper = getRequestHelper();
		
		// Explicit post data wins; otherwise it is derived from the request type and the request
		// parameters.
		postData = (postData != null) ? postData : CliUtils.getPostData(requestType, requestParameters);
		result = requestHelper.renderRequest(url, postData, requestType, contentType, accept, requestParameters);
		
		return result;
	}

    public String getFromParameter() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return convertFromToParameter(getString("from"));
    }

    public String getToParameter() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return convertFromToParameter(getString("to"));
    }

    public String convertFromToParameter(String fromOrTo) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        if (StringUtils.isNotBlank(fromOrTo)) {
            // Values that already look like Slack timestamps pass through unchanged: "0", or ten
            // digits with an optional fraction such as "1700000000" or "1700000000.123456".
            boolean isLiteralTimestamp = "0".equals(fromOrTo) || fromOrTo.matches("\\d{10}(\\.\\d+){0,1}");

            if (!isLiteralTimestamp) {
                // Any other value has its substitution variables replaced and is then parsed as a
                // date; results at or before the epoch are rejected with a ClientException.
                fromOrTo = getSubstitutionHelper().findReplace(fromOrTo);

                long timeStamp = getDateFormatHelper().convertDateStringToDateWithException(fromOrTo).getTime();

                if (timeStamp <= 0) {
                    throw new Exceptions.ClientException("Value " + CliUtils.quoteString(fromOrTo) + " could not be converted to a valid date.");
                }

                // Convert milliseconds to seconds
                timeStamp = Math.round(timeStamp/1000);

                // Integer division truncates the milliseconds before rounding, so 1700000000999 ms
                // becomes 1700000000 seconds, which replaces the input as a string.
                fromOrTo = CliUtils.getString(timeStamp);
            }
        }

        return fromOrTo;
    }

    public boolean doAutoCorrect() {
        // The autoCorrect flag on this client or on any ancestor reached through SlackClient
        // parents turns auto-correction on; the recursion stops at the first parent that is not a
        // SlackClient.
        return getFlag("autoCorrect") || (getParentClient() instanceof SlackClient && ((SlackClient) getParentClient()).doAutoCorrect());
    }

    protected RemoteChannel getRequiredChannel() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Archived channels are not considered when resolving the required channel.
        return getChannelHelper().getChannelInternal(getRequiredString("channel"), false, true);
    }

    public boolean isId(String thing) {
        // The whole string must match, so "#C024BE91L" and "c024be91l" are not IDs.
        return ID_PATTERN.matcher(thing).matches();
    }

    public boolean isChannelId(String thing) {
        // Channel, team and user IDs share one pattern, so these checks cannot tell those kinds
        // apart.
        return isId(thing);
    }

    public boolean isTeamId(String thing) {
        return isId(thing);
    }

    public boolean isUserId(String thing) { return isId(thing); }

    public boolean isFileId(String thing) { return FILE_ID_PATTERN.matcher(thing).matches(); }
}
