/*
 * Most tests run one slack action per JVM through HostedRuns.start and check that the output
 * contains the expected texts; the output starts with the exit code and a blank. The shared
 * StandIn server keeps channels, messages and files between runs. For that reason,
 * writesShowInLaterReads and messagesAreSentChangedAndRemoved rely on their steps running in the
 * order written. The check helper returns the output, so a test can parse ids from it.
 * SendFromFile is a second main class, started the same way, that calls SlackCommon.sendFromFile
 * directly.
 */
package com.galdalin.slack.cli;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.common.cli.Run;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.remote.cli.HostedRuns;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The Slack client's jobs from the program's start, against the stand-in serving slack.com; the site slack of the
 * configuration gives the token.
 */
public class SlackClientTest {

    /**
     * check and the long-message and outputType tests write this line into acli.properties.
     * everyActionNeedsTheToken passes an empty configuration instead, to show the token is then
     * missing.
     */
    static final String SITE = "slack = slack --token xoxb-1\n";

    /**
     * JUnit gives each test a new folder. HostedRuns writes acli.properties into it and replaces
     * TMP in the arguments with its path.
     */
    @TempDir
    Path dir;

    @Test
    void metadataListsEveryAction() {
        // Runs inside this JVM through Run.of rather than as a separate process, with the token on
        // the command line.
        Run run = Run.of(null, "slack --token xoxb-1 -a getClientInfo --outputFormat 11");
        assertTrue(run.success(), run.text());
        // Both sides are lowercased, and each Action name must appear in double quotes somewhere
        // in the output.
        for (Action action : Action.values()) {
            assertTrue(run.text().toLowerCase().contains('"' + action.name().toLowerCase() + '"'), action.name());
        }
    }

    /**
     * Each row is the arguments and a text the output must contain. A text that starts with 0 also
     * checks the exit code, since HostedRuns puts the code first; for example, the getServerInfo
     * row needs exit 0. Rows such as C99 check only the message. With --continue, a missing
     * channel or file gives exit 0 and an Ignore message.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "-a getServerInfo | 0 Slack url: https://team.slack.com/, user: bot, team: Team",
        "-a getServerInfo --outputFormat 2 | Team id . . . . . . . . . . . : T1",
        "-a getChannelList --regex gen.* | \"C1\",\"general\",\"Company wide\",\"News\",\"public\",\"No\"",
        "-a getChannel --channel #general | Purpose . . . . . . . . . . . : Company wide",
        "-a getChannel --channel C2 | Name  . . . . . . . . . . . . : builds",
        "-a getChannelHistoryList --channel general --regex Build.* | 1 messages in list",
        "-a getMessage --channel C1 --id 1700000000.000100 | Message . . . . . . . . . . . : Hello",
        "-a getFileList --channel general | \"F1\",\"report.txt\",\"Report\"",
        "-a shareFile --name report.txt --channel general | 0 File \"report.txt\" shared to channel general (C1).",
        "-a deleteChannel --channel nosuch --continue | 0 Channel \"nosuch\" not found. Ignore.",
        "-a getChannel --channel C99 | Channel \"C99\" not found.",
        "-a removeFile --name F99 --continue | 0 File \"F99\" not found. Ignore."})
    void jobsGiveTheirData(String args, String expected) throws Exception {
        check(args, expected);
    }

    /** Steps in order: what a job makes, changes or removes, the next read shows. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "-a createChannel --channel ch-a --purpose A | 0 Channel ch-a (C",
        "-a createChannel --channel ch-b --topic B | 0 Channel ch-b (C",
        "-a createChannel --channel ch-b | 253 Remote error: Error code is name_taken.",
        "-a createChannel --channel ch-b --continue | 0 Channel \"ch-b\" already exists. Ignore.",
        "-a createChannel --channel \"Ch B\" | 253 Remote error: Error code is invalid_name_specials.",
        "-a getChannelList --regex ch-.* | 2 channels in list",
        "-a updateChannel --channel ch-a --name ch-c --topic C | 0 Channel ch-c (C",
        "-a updateChannel --channel ch-c --name ch-b | 253 Remote error: Error code is name_taken.",
        "-a getChannelList --regex ch-c | \"ch-c\",\"A\",\"C\",\"public\",\"No\"",
        "-a archiveChannel --channel ch-b | archived.",
        "-a archiveChannel --channel ch-b | 253 Remote error: Error code is already_archived.",
        "-a archiveChannel --channel ch-b --continue | was already archived. Ignore.",
        "-a getChannel --channel ch-b | Archived  . . . . . . . . . . : Yes",
        "-a getChannelList --regex ch-.* | 1 channels in list",
        "-a getChannelList --regex ch-.* --includeArchived | 2 channels in list",
        "-a unarchiveChannel --channel ch-b | unarchived.",
        "-a unarchiveChannel --channel ch-b --continue | was already unarchived. Ignore.",
        "-a sendMessage --channel ch-b --text gone | Message sent",
        "-a deleteChannel --channel ch-b | deleted.",
        "-a getChannel --channel ch-b | Channel \"ch-b\" not found.",
        "-a getChannelList --regex ch-.* | 1 channels in list",
        "-a addFile --file TMP/acli.properties --channel ch-c --fileName a1.txt | 0 File \"a1.txt\" added with id F",
        "-a addFile --file TMP/acli.properties --fileName \"a2 +&#\u00fc.txt\" | 0 File \"a2 +&#\u00fc.txt\" added with id F",
        "-a getFileList --regex a.*txt | 2 files in list",
        "-a getFileList --channel ch-c | \"a1.txt\",\"a1.txt\"",
        "-a getFileList --regex a1.txt --outputFormat 2 | \"text\",\"Plain Text\",\"text/plain\"",
        "-a shareFile --name \"a2 +&#\u00fc.txt\" --channel ch-c | 0 File \"a2 +&#\u00fc.txt\" shared to channel ch-c",
        "-a getFileList --channel ch-c | 2 files in list",
        "-a getChannelHistoryList --channel ch-c --regex .*/a2%20%2B%26%23%C3%BC.txt | 1 messages in list",
        "-a removeFile --name a1.txt | 0 File \"a1.txt\" removed.",
        "-a removeFile --name a1.txt --continue | 0 File \"a1.txt\" not found. Ignore.",
        "-a getFileList --regex a.*txt | 1 files in list",
        "-a createChannel --channel ch-d | created.",
        "-a getChannelHistoryList --channel ch-d | 0 messages in list",
        "-a addFile --file TMP/acli.properties --channel ch-d --text \"see it\" | added with id F",
        "-a getChannelHistoryList --channel ch-d | \"U1\",\"see it\""})
    void writesShowInLaterReads(String args, String expected) throws Exception {
        // The rows run in the order listed and share the server's data. For example, ch-b is
        // created, refused when created again unless --continue is given, then archived and hidden
        // from lists unless --includeArchived is set, then unarchived and deleted. Files added
        // from TMP are later listed, shared and removed, and a shared file shows up in the channel
        // history under its percent-encoded name.
        check(args, expected);
    }

    @Test
    void messagesAreSentChangedAndRemoved() throws Exception {
        // Creates a channel of its own, so the history counts below start from zero.
        check("-a createChannel --channel talk", "created.");
        // In "one --pin", the --pin becomes a separate argument, so the first message is sent
        // pinned with the text one; the history shows true for it and false for two.
        for (String text : new String[] {"one --pin", "two"}) {
            check("-a sendMessage --channel talk --text " + text, "0 Message sent to channel talk");
        }
        // The pattern takes the message id, made of digits and dots, that follows the channel name
        // and channel id in each history row, in the order of the output.
        Matcher ids = Pattern.compile("\"talk\",\"C\\d+\",\"([\\d.]+)\"").matcher(check("-a getChannelHistoryList --channel talk",
            "2 messages in list", "\"true\",\"U1\",\"one\"", "\"false\",\"U1\",\"two\""));
        // A missing first match leaves an empty string, which then fails the format check below.
        String first = ids.find() ? ids.group(1) : "", second = ids.find() ? ids.group(1) : "";
        String today = LocalDate.now().toString();
        // Each id must be ten digits, a dot and six digits. The first row's id must sort after the
        // second's, so the history lists the later id first.
        assertTrue(first.matches("\\d{10}\\.\\d{6}") && first.compareTo(second) > 0, first + " " + second);
        check("-a getChannel --channel talk", "Created . . . . . . . . . . . : " + today);
        // --from today keeps both messages while --to today keeps none, so the test expects the
        // --to bound to leave out messages created today.
        check("-a getChannelHistoryList --channel talk --from " + today, "2 messages in list");
        check("-a getChannelHistoryList --channel talk --to " + today, "0 messages in list");
        // The message in the first row is the one changed to uno, and the second is removed below,
        // so only uno remains.
        check("-a updateMessage --channel talk --id " + first + " --text uno", "0 Message updated in channel talk");
        check("-a getMessage --channel talk --id " + first, "Message . . . . . . . . . . . : uno");
        // The same id under another channel gives message_not_found, so a message is looked up
        // within its channel.
        check("-a removeMessage --channel general --id " + second, "Error code is message_not_found.");
        check("-a removeMessage --channel talk --id " + second, "0 Message " + second + " removed");
        check("-a getChannelHistoryList --channel talk", "1 messages in list", "\"uno\"");
    }

    @Test
    void sendFromFileSendsEachBlockOnce() throws Exception {
        // The file holds two blocks, each starting at a # line, which matches the ^# pattern that
        // SendFromFile passes.
        Files.writeString(dir.resolve("blocks.txt"), "# One\nfirst\n# Two\nsecond\n");
        // Starts SendFromFile as the main class with an empty configuration; the token comes from
        // that class's own parse.
        String output = HostedRuns.start(dir, "", SendFromFile.class, "builds TMP/blocks.txt");
        assertTrue(output.contains("2 messages sent to 'builds'."), output);
        // Each message keeps its heading line and the newline before its body.
        check("-a getChannelHistoryList --channel builds", "2 messages in list", "\"# One\nfirst\"", "\"# Two\nsecond\"");
    }

    @Test
    void everyActionNeedsTheToken() throws Exception {
        String output = HostedRuns.start(dir, "", "slack -a getChannelList");
        assertTrue(output.contains("A non-blank value is required for parameter token."), output);
    }

    @Test
    void aLongMessageIsRefusedOrSentInParts() throws Exception {
        // The file is 6014 characters: 6 for the first heading, 3000 x's, 7 for the newline and
        // second heading, 3000 y's, and a final newline. That is past the 4000 limit, while each
        // block alone is 3006 characters plus its newline. So --autoSplit with one heading per
        // part sends it as two messages.
        Files.writeString(dir.resolve("long.txt"), "# One\n" + "x".repeat(3000) + "\n# Two\n" + "y".repeat(3000) + "\n");
        String output = HostedRuns.start(dir, SITE, "slack -a sendMessage --channel general --file TMP/long.txt");
        assertTrue(output.contains("Message is too long. Message is limited to 4000 characters."), output);
        output = HostedRuns.start(dir, SITE, "slack -a sendMessage --channel general --file TMP/long.txt --autoSplit --options autoSplitHeadingCount=1");
        assertTrue(output.startsWith("0 2 messages sent to channel general (C1)."), output);
    }

    @Test
    void outputTypeSlackSendsTheOutputOfAnotherClient() throws Exception {
        // The cli client's own output is turned into a Slack message by --outputType slack with
        // --channel; the run must end with exit 0 and report the message as sent.
        String output = HostedRuns.start(dir, SITE, "cli -a getClientInfo --outputFormat 12 --regex action --outputType slack --channel general");
        assertTrue(output.startsWith("0 ") && output.contains("Message sent to channel general (C1)."), output);
    }

    /** Runs a slack job and checks that its output holds each expected text. */
    String check(String args, String... expected) throws Exception {
        // Each call starts a new JVM and rewrites acli.properties with SITE first.
        String output = HostedRuns.start(dir, SITE, "slack " + args);
        for (String text : expected) {
            // The whole output serves as the failure message, so a failing step shows everything
            // the program printed.
            assertTrue(output.contains(text), output);
        }
        return output;
    }

    /** Sends the blocks (from each # line) of a file to a channel once, with SlackCommon.sendFromFile on a slack client. */
    public static final class SendFromFile {
        public static void main(String[] args) throws Exception {
            // The client is obtained through Run, as the program gets it, and its arguments are
            // only parsed so that the token is set; no action runs.
            SlackClient client = (SlackClient) new Run().base.getClientByName("slack");
            client.getParseHelper().doParseOnly(CliUtils.argStringToList("-a sendMessage --token xoxb-1"));
            // The first argument names the channel and the second the file. ^# marks where each
            // block starts, and the printed summary is what the test reads back from the output.
            System.out.println(SlackCommon.sendFromFile(client.getChatHelper(), args[0], args[1], "^#", null, null, null, "text", null, false, 0, "UTF-8"));
        }
    }
}
