package com.galdalin.slack.cli;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.slack.cli.helpers.Helper;
import com.galdalin.slack.cli.objects.RemoteChannel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;

/**
 * Sends the lines of a reader to a channel as messages. Lines are grouped into blocks: a line that the block start
 * pattern finds begins a new block (without the pattern every line is a block). Lines that the exclude pattern finds
 * are dropped. Each block is sent as one message after the replacement, in the format (text, or code for a code
 * block) and colour given. The last block, and a line without its line end, are held until more lines show that
 * they are complete or until send is called.
 */
public class MessageProcessor {

    protected final Helper helper;
    protected final RemoteChannel channel;
    protected final Pattern contentReplaceRegEx;
    protected final String replaceWith;
    protected final boolean code;
    protected final String color;
    protected final boolean notify;
    protected Pattern blockStartPattern;
    protected Pattern excludePattern;
    protected PrintStream outLog;
    protected BufferedReader bufferedReader;
    protected final StringBuilder line = new StringBuilder();
    protected final List<String> block = new ArrayList<>();
    protected int numberSent;

    /**
     * @param format text (or blank) sends the block as it is, code sends it in a code block
     * @param defaultColor colour of the attachment bar of every message; blank sends plain messages
     */
    public MessageProcessor(Helper helper, String channel, Pattern contentReplaceRegEx, String replaceWith, String format, String defaultColor,
                            boolean notify) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        if (StringUtils.isNotBlank(format) && !StringUtils.equalsAnyIgnoreCase(format, "text", "code")) {
            throw new Exceptions.ClientException("Format must be text or code, not: " + format);
        }
        this.helper = helper;
        this.channel = helper.getClient().getChannelHelper().getChannelInternal(channel, false, true);
        this.contentReplaceRegEx = contentReplaceRegEx;
        this.replaceWith = StringUtils.defaultString(replaceWith);
        this.code = "code".equalsIgnoreCase(format);
        this.color = defaultColor;
        this.notify = notify;
    }

    public void setBlockStartPattern(String regex) throws Exceptions.ClientException {
        blockStartPattern = compile(regex);
    }

    public void setExcludePattern(String regex) throws Exceptions.ClientException {
        excludePattern = compile(regex);
    }

    protected static Pattern compile(String regex) throws Exceptions.ClientException {
        try {
            return StringUtils.isEmpty(regex) ? null : Pattern.compile(regex);
        } catch (PatternSyntaxException e) {
            throw new Exceptions.ClientException("Invalid regular expression: " + e.getMessage());
        }
    }

    /**
     * Where progress is reported; null (the default) reports nothing.
     */
    public void setOutLog(PrintStream outLog) {
        this.outLog = outLog;
    }

    /**
     * The reader of the next file; what is held from the previous one stays held.
     */
    public void setBufferedReader(BufferedReader bufferedReader) {
        this.bufferedReader = bufferedReader;
    }

    /**
     * @return true when a block or a partial line is held back
     */
    public boolean areBlocking() {
        return !block.isEmpty() || line.length() > 0;
    }

    /**
     * Reads what the reader has now, and sends every block that a following block start completes.
     */
    public void sendFromReader() throws IOException, Exceptions.ClientException, Exceptions.RemoteRestException {
        int c;
        while ((c = bufferedReader.read()) >= 0) {
            if (c == '\n') {
                addLine(StringUtils.removeEnd(line.toString(), "\r"));
                line.setLength(0);
            } else {
                line.append((char) c);
            }
        }
    }

    protected void addLine(String text) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        if (excludePattern != null && excludePattern.matcher(text).find()) {
            return;
        }
        if (blockStartPattern == null || blockStartPattern.matcher(text).find()) {
            sendBlock();
        }
        block.add(text);
        if (blockStartPattern == null) {
            sendBlock();
        }
    }

    /**
     * Sends the held block, with a held partial line as its last line.
     */
    public void send() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        if (line.length() > 0) {
            addLine(line.toString());
            line.setLength(0);
        }
        sendBlock();
    }

    protected void sendBlock() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String text = String.join("\n", block);
        block.clear();
        if (contentReplaceRegEx != null) {
            text = contentReplaceRegEx.matcher(text).replaceAll(replaceWith);
        }
        if (StringUtils.isNotBlank(text)) {
            numberSent += helper.getClient().getChatHelper().postMessage(channel, code ? "```\n" + text + "\n```" : text, color, notify);
        }
    }

    public void logInformation(String message) {
        if (outLog != null) {
            outLog.println(message);
        }
    }

    /**
     * @return the number of messages sent so far, over every reader
     */
    public int getNumberSent() {
        return numberSent;
    }
}
