package com.galdalin.slack.cli;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.common.cli.Run;
import com.galdalin.remote.cli.HostedRuns;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The Slack client's jobs from the program's start, against the stand-in serving slack.com; the site slack of the
 * configuration gives the token.
 */
public class SlackClientTest {

    static final String SITE = "slack = slack --token xoxb-1\n";

    @TempDir
    Path dir;

    @Test
    void metadataListsEveryAction() {
        Run run = Run.of(null, "slack --token xoxb-1 -a getClientInfo --outputFormat 11");
        assertTrue(run.success(), run.text());
        for (Action action : Action.values()) {
            assertTrue(run.text().toLowerCase().contains('"' + action.name().toLowerCase() + '"'), action.name());
        }
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "-a getServerInfo | 0 Slack url: https://team.slack.com/, user: bot, team: Team",
        "-a getServerInfo --outputFormat 2 | Team id . . . . . . . . . . . : T1",
        "-a getChannelList --regex gen.* | \"C1\",\"general\",\"Company wide\",\"News\",\"public\",\"No\"",
        "-a getChannel --channel #general | Purpose . . . . . . . . . . . : Company wide",
        "-a getChannelHistoryList --channel general --regex Build.* | 1 messages in list",
        "-a getMessage --channel C1 --id 1700000000.000100 | Message . . . . . . . . . . . : Hello",
        "-a getFileList --channel general | \"F1\",\"report.txt\",\"Report\"",
        "-a sendMessage --channel general --text Hi --pin | 0 Message sent to channel general (C1).",
        "-a updateMessage --channel general --id 1700000000.000100 --content a --content b | 0 Message updated in channel general (C1).",
        "-a removeMessage --channel C1 --id 1700000000.000100 | 0 Message 1700000000.000100 removed from channel general (C1).",
        "-a createChannel --name releases --purpose Releases | created.",
        "-a updateChannel --channel general --topic Today | 0 Channel general (C1) updated.",
        "-a archiveChannel --channel general | 0 Channel general (C1) archived.",
        "-a unarchiveChannel --channel general | 0 Channel general (C1) unarchived.",
        "-a deleteChannel --channel nosuch --continue | 0 Channel \"nosuch\" not found. Ignore.",
        "-a getChannel --channel nosuch | Channel \"nosuch\" not found.",
        "-a addFile --file TMP/acli.properties --channel general | 0 File \"acli.properties\" added",
        "-a shareFile --name report.txt --channel general | 0 File \"report.txt\" shared to channel general (C1).",
        "-a removeFile --name F1 | 0 File \"F1\" removed."})
    void jobsGiveTheirData(String args, String expected) throws Exception {
        String output = HostedRuns.start(dir, SITE, "slack " + args);
        assertTrue(output.contains(expected), output);
    }

    @Test
    void everyActionNeedsTheToken() throws Exception {
        String output = HostedRuns.start(dir, "", "slack -a getChannelList");
        assertTrue(output.contains("A non-blank value is required for parameter token."), output);
    }

    @Test
    void aLongMessageIsRefusedOrSentInParts() throws Exception {
        Files.writeString(dir.resolve("long.txt"), "# One\n" + "x".repeat(3000) + "\n# Two\n" + "y".repeat(3000) + "\n");
        String output = HostedRuns.start(dir, SITE, "slack -a sendMessage --channel general --file TMP/long.txt");
        assertTrue(output.contains("Message is too long. Message is limited to 4000 characters."), output);
        output = HostedRuns.start(dir, SITE, "slack -a sendMessage --channel general --file TMP/long.txt --autoSplit --options autoSplitHeadingCount=1");
        assertTrue(output.startsWith("0 2 messages sent to channel general (C1)."), output);
    }

    @Test
    void outputTypeSlackSendsTheOutputOfAnotherClient() throws Exception {
        String output = HostedRuns.start(dir, SITE, "cli -a getClientInfo --outputFormat 12 --regex action --outputType slack --channel general");
        assertTrue(output.startsWith("0 ") && output.contains("Message sent to channel general (C1)."), output);
    }
}
