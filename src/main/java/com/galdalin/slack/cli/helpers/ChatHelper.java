package com.galdalin.slack.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.slack.cli.SlackClient;
import com.galdalin.slack.cli.SlackCommon;
import com.galdalin.slack.cli.objects.RemoteChannel;
import com.galdalin.slack.cli.objects.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Messages of a channel: send or update, get and remove.
 */
public class ChatHelper extends Helper {

    /** Longest message Slack takes. */
    protected static final int MAX_LENGTH = 4000;

    public ChatHelper(SlackClient client) {

        super(client);
    }

    /**
     * Sends a message, or updates the message with the id, from the text, the file (option markdown=code puts it
     * in a code block) and the content lines. A longer message is an error, or with autoSplit is sent in parts
     * split before heading lines (# up to autoSplitHeadingCount, else at any line). Pin pins the (first) message.
     */
    public String sendMessage(String channelIdOrName, String messageId, boolean pin, String text, String[] content, String file,
            boolean autoSplit, int autoSplitHeadingCount, boolean replace) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        RemoteChannel channel = client.getChannelHelper().getChannelInternal(channelIdOrName, false, true);
        List<String> parts = new ArrayList<>();
        if (StringUtils.isNotBlank(text)) {
            parts.add(text);
        }
        if (StringUtils.isNotBlank(file)) {
            String data = FileUtilities.getFileAsString(FileUtilities.getFile(file), client.getString("encoding"), client.getOut(), null);
            parts.add("code".equals(client.getOptionValue("markdown")) ? "```\n" + data + "\n```" : data);
        }
        if (content != null && content.length > 0) {
            parts.add(String.join("\n", content));
        }
        List<String> messages = split(String.join("\n", parts), autoSplit, autoSplitHeadingCount);
        RemoteMessage first = null;
        for (String message : messages) {
            JSONObject data = new JSONObject();
            data.put("channel", channel.getId());
            data.put("text", message);
            if (messageId != null && first == null) {
                data.put("ts", messageId);
            }
            JSONObject json = call(RemoteChannel.getRequestMessage(messageId == null || first != null ? "postMessage" : "update"), data);
            RemoteMessage sent = new RemoteMessage(channel, json);
            first = first == null ? sent : first;
        }
        if (pin) {
            JSONObject data = new JSONObject();
            data.put("channel", channel.getId());
            data.put("timestamp", first.getId());
            call("/pins.add", data);
        }
        first.setReplacementVariables(client.getReplaceMap());
        client.getReplaceMap().put("channel", channel.getName());
        return (messages.size() > 1 ? messages.size() + " messages" : "Message") + (messageId == null ? " sent to" : " updated in")
                + " channel " + channel.getMessageSegment() + ".";
    }

    /**
     * Posts the text to the channel, in parts of at most 4000 characters split at lines, and returns the number of
     * messages sent. With a colour (good, warning, danger or #rrggbb) each part goes in an attachment with that colour
     * bar; notify puts an @channel mention in the message text.
     */
    public int postMessage(RemoteChannel channel, String text, String color, boolean notify) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        String mention = notify ? "<!channel>" : "";
        List<String> messages = split(text, true, 0);
        for (String message : messages) {
            JSONObject data = new JSONObject();
            data.put("channel", channel.getId());
            if (StringUtils.isBlank(color)) {
                data.put("text", notify ? mention + " " + message : message);
            } else {
                JSONObject attachment = new JSONObject();
                attachment.put("color", color);
                attachment.put("text", message);
                attachment.put("fallback", message);
                JSONArray attachments = new JSONArray();
                attachments.add(attachment);
                data.put("attachments", attachments);
                data.put("text", mention);
            }
            call(RemoteChannel.getRequestMessage("postMessage"), data);
        }
        return messages.size();
    }

    /**
     * The text in parts of at most 4000 characters; without autoSplit a longer text is an error.
     */
    protected static List<String> split(String text, boolean autoSplit, int headingCount) throws Exceptions.ClientException {

        if (text.length() <= MAX_LENGTH) {
            return List.of(text);
        }
        if (!autoSplit) {
            throw new Exceptions.ClientException(SlackCommon.getMessageTooLongError());
        }
        String heading = headingCount > 0 ? "#{1," + headingCount + "}\\s.*" : ".*";
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        for (String line : text.split("\n", -1)) {
            boolean full = part.length() + line.length() + 1 > MAX_LENGTH;
            if (part.length() > 0 && (full || line.matches(heading) && headingCount > 0)) {
                parts.add(part.toString());
                part.setLength(0);
            }
            if (line.length() > MAX_LENGTH) {
                throw new Exceptions.ClientException(SlackCommon.getMessageTooLongError());
            }
            part.append(part.length() > 0 ? "\n" : "").append(line);
        }
        parts.add(part.toString());
        return parts;
    }

    /**
     * Formatted data of the message with the id (its ts).
     */
    public String getMessage(String channelIdOrName, String ts) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        RemoteChannel channel = client.getChannelHelper().getChannelInternal(channelIdOrName, true, true);
        JSONArray messages = JsonUtils.getJsonArray(get(RemoteChannel.getRequest("history"),
                Map.of("channel", channel.getId(), "latest", ts, "inclusive", "true", "limit", "1")), "messages");
        JSONObject json = messages == null ? null : (JSONObject) messages.stream()
                .filter(entry -> ts.equals(JsonUtils.getString((JSONObject) entry, "ts"))).findFirst().orElse(null);
        if (json == null) {
            throw new Exceptions.NotDefinedException("Message " + ts + " not found in channel " + channel.getMessageSegment() + ".");
        }
        RemoteMessage message = new RemoteMessage(channel, json);
        message.setReplacementVariables(client.getReplaceMap());
        StringBuilder sb = new StringBuilder();
        message.appendFormattedOutput(sb, client.getDateFormatHelper());
        return client.standardFinishNew("Data for message " + ts, sb);
    }

    /**
     * Removes the message with the id (its ts).
     */
    public String removeMessage(String channelIdOrName, String ts) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        RemoteChannel channel = client.getChannelHelper().getChannelInternal(channelIdOrName, true, true);
        JSONObject data = new JSONObject();
        data.put("channel", channel.getId());
        data.put("ts", ts);
        call(RemoteChannel.getRequestMessage("delete"), data);
        return "Message " + ts + " removed from channel " + channel.getMessageSegment() + ".";
    }
}
