/*
 * Finds, lists, creates, changes and archives the channels of a workspace and lists their
 * messages. Most actions first resolve the user's id or name to a channel with getChannelInternal
 * and then call a method with that channel's id. Both kinds of list go through page, which follows
 * response cursors until the limit is reached. A successful action sets the client's replacement
 * variables from the channel it acted on.
 */
package com.galdalin.slack.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.slack.cli.SlackClient;
import com.galdalin.slack.cli.objects.RemoteChannel;
import com.galdalin.slack.cli.objects.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Channels (conversations) of a Slack workspace and their message history.
 */
public class ChannelHelper extends Helper {

    /** Entries asked for per page of a cursor list. */
    protected static final int PAGE = 200;

    public ChannelHelper(SlackClient client) {

        super(client);
    }

    /**
     * @return true when archived channels are looked at too (includeArchived)
     */
    public boolean shouldIncludeArchived() {

        return client.getFlag("includeArchived");
    }

    /**
     * A channel by id (conversations.info), else by name with or without #.
     */
    public RemoteChannel getChannelInternal(String idOrName, boolean includeArchived, boolean throwIfMissing)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {

        RemoteChannel channel = null;
        // An id is looked up directly. A channel_not_found error leaves channel null instead of
        // failing, so that throwIfMissing alone decides whether a missing channel is an error.
        if (client.isChannelId(idOrName)) {
            try {
                channel = new RemoteChannel(JsonUtils.getJson(get(RemoteChannel.getRequest("info"), Map.of("channel", idOrName)), "channel"));
            } catch (Exceptions.RemoteRestException e) {
                if (!isError(e, "channel_not_found")) {
                    throw e;
                }
            }
        } else {
            // A name is looked up by reading the whole channel list, with no limit and no pattern,
            // and comparing names without regard to case. So "#General" finds "general". On this
            // path includeArchived decides whether archived channels can be found; on the id path
            // it has no effect.
            String name = StringUtils.removeStart(idOrName, "#");
            channel = getChannelListInternal(Integer.MAX_VALUE, null, includeArchived).stream()
                    .filter(entry -> name.equalsIgnoreCase(entry.getName())).findFirst().orElse(null);
        }
        // With throwIfMissing false the caller gets null and must check it, as change does.
        if (channel == null && throwIfMissing) {
            throw new Exceptions.NotDefinedException(getNotFoundMessage(idOrName));
        }
        return channel;
    }

    /**
     * Formatted data of a channel.
     */
    public String getChannel(String idOrName) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        // Archived channels are included here whatever the includeArchived flag says, and a
        // missing channel throws, so channel is never null below.
        RemoteChannel channel = getChannelInternal(idOrName, true, true);
        channel.setReplacementVariables(client);
        StringBuilder sb = new StringBuilder();
        channel.appendFormattedOutput(sb, client.getDateFormatHelper());
        return client.standardFinishNew("Data for channel " + channel.getMessageSegment(), sb);
    }

    /**
     * Public and private channels, at most limit, whose name wholly matches the pattern.
     */
    protected List<RemoteChannel> getChannelListInternal(int limit, Pattern pattern, boolean includeArchived)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {

        Map<String, String> parameters = new HashMap<>();
        parameters.put("types", "public_channel,private_channel");
        // The request asks for exclusion, so the flag is inverted: includeArchived false sends
        // exclude_archived=true.
        parameters.put("exclude_archived", Boolean.toString(!includeArchived));
        // The pattern must match the whole name: "dev" does not keep "dev-team", but "dev.*" does.
        return page(RemoteChannel.getRequest("list"), parameters, "channels", RemoteChannel::new, limit,
                channel -> pattern == null || pattern.matcher(channel.getName()).matches());
    }

    /**
     * CSV list of the channels.
     */
    public String getChannelList(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        List<RemoteChannel> list = getChannelListInternal(limit, pattern, shouldIncludeArchived());
        StringBuilder sb = new StringBuilder();
        // The header is left out when appending to an existing file, so that the file holds a
        // single header.
        if (!client.isExistingFileWithAppend()) {
            RemoteChannel.appendCsvHeader(sb, client.getInt("outputFormat"));
            sb.append('\n');
        }
        for (RemoteChannel channel : list) {
            channel.appendCsv(sb, client.getInt("outputFormat"), client.getDateFormatHelper());
            sb.append('\n');
        }
        // The second argument is true only when at least one channel was listed.
        return client.standardFinishNew(list.size() + " channels in list", list.size() > 0, sb);
    }

    /**
     * Runs the action for each channel.
     */
    public String runFromChannelList(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        // Runs over the same channels that getChannelList would list, honouring the
        // includeArchived flag.
        return new RunTrackingHelper(client, true).run(getChannelListInternal(limit, pattern, shouldIncludeArchived()));
    }

    /**
     * Creates a channel (public by default), then sets its purpose and topic when given.
     */
    public String createChannel(String name, String purpose, String topic, RemoteChannel.ACCESS access, boolean doContinue)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {

        JSONObject data = new JSONObject();
        // A leading # is removed, so "#team" creates "team".
        data.put("name", StringUtils.removeStart(name, "#"));
        // A null access uses the default, and is_private is true only when the resolved access is
        // PRIVATE.
        data.put("is_private", (access == null ? RemoteChannel.ACCESS.getDefault() : access) == RemoteChannel.ACCESS.PRIVATE);
        RemoteChannel channel;
        try {
            channel = new RemoteChannel(JsonUtils.getJson(call(RemoteChannel.getRequest("create"), data), "channel"));
        } catch (Exceptions.RemoteRestException e) {
            // Only a name_taken error with continue set is tolerated. In that case the existing
            // channel, archived or not, supplies the replacement variables, and the given purpose
            // and topic are not applied to it.
            if (!isError(e, "name_taken") || !doContinue) {
                throw e;
            }
            getChannelInternal(name, true, true).setReplacementVariables(client);
            return "Channel " + CliUtils.quoteString(name) + " already exists. Ignore.";
        }
        // Purpose and topic need separate calls after creation, because the create request carries
        // only name and privacy.
        setPurposeAndTopic(channel, purpose, topic);
        channel.setReplacementVariables(client);
        return "Channel " + channel.getMessageSegment() + " created.";
    }

    /**
     * Renames a channel and sets its purpose and topic; null leaves a value as it is.
     */
    public String updateChannel(String idOrName, String newName, String purpose, String topic)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {

        // Archived channels are excluded here, so an archived channel given by name is reported as
        // not found.
        RemoteChannel channel = getChannelInternal(idOrName, false, true);
        if (StringUtils.isNotBlank(newName)) {
            JSONObject data = new JSONObject();
            data.put("channel", channel.getId());
            data.put("name", StringUtils.removeStart(newName, "#"));
            // The channel is replaced by the rename response, so the final message shows the new
            // name.
            channel = new RemoteChannel(JsonUtils.getJson(call(RemoteChannel.getRequest("rename"), data), "channel"));
        }
        setPurposeAndTopic(channel, purpose, topic);
        channel.setReplacementVariables(client);
        return "Channel " + channel.getMessageSegment() + " updated.";
    }

    protected void setPurposeAndTopic(RemoteChannel channel, String purpose, String topic)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {

        // Each pair gives a key and a value. The method is "set" plus the capitalised key, so
        // "topic" becomes setTopic and is passed to RemoteChannel.getRequest. Null or empty values
        // are skipped, so neither purpose nor topic can be cleared this way.
        for (String[] value : new String[][] {{"purpose", purpose}, {"topic", topic}}) {
            if (StringUtils.isNotEmpty(value[1])) {
                JSONObject data = new JSONObject();
                data.put("channel", channel.getId());
                data.put(value[0], value[1]);
                call(RemoteChannel.getRequest("set" + StringUtils.capitalize(value[0])), data);
            }
        }
    }

    /**
     * Deletes a channel; needs an admin token.
     */
    public String deleteChannel(String idOrName, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        // Unlike archive and unarchive, deletion uses a fixed admin method path and sends the id
        // under channel_id rather than channel.
        return change(idOrName, "/admin.conversations.delete", "channel_id", "deleted", doContinue);
    }

    public String archiveChannel(String idOrName, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        return change(idOrName, RemoteChannel.getRequest("archive"), "channel", "archived", doContinue);
    }

    public String unarchiveChannel(String idOrName, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        return change(idOrName, RemoteChannel.getRequest("unarchive"), "channel", "unarchived", doContinue);
    }

    /**
     * Calls a method on a channel; with continue a missing channel or one already in that state is not an error.
     */
    protected String change(String idOrName, String request, String key, String done, boolean doContinue)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {

        // Archived channels are included so that unarchive, and delete, can find them. Missing is
        // not thrown here, so that continue can turn it into a message below.
        RemoteChannel channel = getChannelInternal(idOrName, true, false);
        if (channel == null) {
            if (!doContinue) {
                throw new Exceptions.NotDefinedException(getNotFoundMessage(idOrName));
            }
            return getNotFoundMessage(idOrName) + " Ignore.";
        }
        JSONObject data = new JSONObject();
        data.put(key, channel.getId());
        try {
            call(request, data);
        } catch (Exceptions.RemoteRestException e) {
            // With continue, either already_archived or not_archived leads to the "already"
            // message using this action's word. Any other error, or any error without continue, is
            // thrown again.
            if (!doContinue || !(isError(e, "already_archived") || isError(e, "not_archived"))) {
                throw e;
            }
            return "Channel " + channel.getMessageSegment() + " was already " + done + ". Ignore.";
        }
        // Replacement variables are set only after the call has succeeded.
        channel.setReplacementVariables(client);
        return "Channel " + channel.getMessageSegment() + " " + done + ".";
    }

    /**
     * Messages of a channel, newest first, between from and to (epoch seconds), at most limit, whose text wholly
     * matches the pattern.
     */
    protected List<RemoteMessage> getChannelHistoryListInternal(String idOrName, String from, String to, boolean inclusive, int limit,
            Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        // The channel must exist, archived or not; otherwise NotDefinedException is thrown before
        // any history is requested.
        RemoteChannel channel = getChannelInternal(idOrName, true, true);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("channel", channel.getId());
        parameters.put("inclusive", Boolean.toString(inclusive));
        // Blank bounds are left out of the request, so the history is unbounded on that side.
        if (StringUtils.isNotBlank(from)) {
            parameters.put("oldest", from);
        }
        if (StringUtils.isNotBlank(to)) {
            parameters.put("latest", to);
        }
        // Each message keeps a reference to its channel. The pattern must match the whole message
        // text.
        return page(RemoteChannel.getRequest("history"), parameters, "messages", json -> new RemoteMessage(channel, json), limit,
                message -> pattern == null || pattern.matcher(message.getMessage()).matches());
    }

    /**
     * CSV list of the messages of a channel.
     */
    public String getChannelHistoryList(String idOrName, String from, String to, boolean inclusive, int limit, Pattern pattern)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {

        List<RemoteMessage> list = getChannelHistoryListInternal(idOrName, from, to, inclusive, limit, pattern);
        StringBuilder sb = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            RemoteMessage.appendCsvHeader(sb, client.getInt("outputFormat"));
            sb.append('\n');
        }
        for (RemoteMessage message : list) {
            message.appendCsv(sb, client.getInt("outputFormat"), client.getDateFormatHelper());
            sb.append('\n');
        }
        return client.standardFinishNew(list.size() + " messages in list", list.size() > 0, sb);
    }

    /**
     * Runs the action for each message of a channel.
     */
    public String runFromChannelHistoryList(String idOrName, String from, String to, boolean inclusive, int limit, Pattern pattern)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {

        return new RunTrackingHelper(client, true).run(getChannelHistoryListInternal(idOrName, from, to, inclusive, limit, pattern));
    }

    /**
     * The entries of a cursor list (response_metadata.next_cursor), at most limit, that the filter keeps.
     */
    protected <T> List<T> page(String request, Map<String, String> parameters, String key, Function<JSONObject, T> make, int limit,
            Predicate<T> keep) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        List<T> list = new ArrayList<>();
        // An empty cursor marks the first request, which is sent without a cursor parameter.
        String cursor = "";
        do {
            Map<String, String> pageParameters = new HashMap<>(parameters);
            // Each request asks for PAGE entries whatever the limit is, so a limit of 10 still
            // fetches up to 200 entries per page.
            pageParameters.put("limit", Integer.toString(PAGE));
            if (!cursor.isEmpty()) {
                pageParameters.put("cursor", cursor);
            }
            JSONObject json = get(request, pageParameters);
            for (Object entry : JsonUtils.getJsonArray(json, key)) {
                T item = make.apply((JSONObject) entry);
                // The limit is checked before the filter, and entries past it are built and then
                // dropped. For example, with limit 250 the first page keeps up to 200 entries; if
                // a cursor follows, the second page fills the list to 250 and the loop stops.
                if (list.size() < limit && keep.test(item)) {
                    list.add(item);
                }
            }
            cursor = JsonUtils.getString(json, "response_metadata", "next_cursor");
        } while (!cursor.isEmpty() && list.size() < limit);
        return list;
    }

    protected static String getNotFoundMessage(String channel) {

        return "Channel " + CliUtils.quoteString(channel) + " not found.";
    }
}
