package com.galdalin.bitbucketcloud.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.bitbucketcloud.cli.objects.RemoteRepository;
import com.galdalin.bitbucketcloud.cli.objects.RemoteRunner;
import com.galdalin.bitbucketcloud.cli.objects.RemoteVariable;
import com.galdalin.bitbucketcloud.cli.objects.RemoteWorkspace;
import com.galdalin.common.cli.Run;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.HostedRuns;

import java.nio.file.Path;
import java.util.List;

import org.json.simple.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The Bitbucket Cloud client's jobs from the program's start, against the stand-in serving api.bitbucket.org.
 */
public class BitbucketCloudClientTest {

    @TempDir
    Path dir;

    /** Runs a bitbucketcloud action with credentials; gives the exit code, a blank and the output. */
    String bitbucket(String args) throws Exception {
        return HostedRuns.start(dir, "", "bitbucketcloud --user admin --token secret " + args);
    }

    @Test
    void metadataListsEveryAction() {
        Run run = Run.of(null, "bitbucketcloud --user admin --token secret -a getClientInfo --outputFormat 11");
        assertTrue(run.success(), run.text());
        for (Action action : Action.values()) {
            assertTrue(run.text().toLowerCase().contains('"' + action.name().toLowerCase() + '"'), action.name());
        }
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "-a getWorkspaceList | 2 workspaces in list",
        "-a getProject --workspace ws1 --project PRJ | Description . . . . . . . . . : First project",
        "-a getProjectList --workspace ws1 --regex PRJ | \"ws1\",\"WS One\",\"{11111111-2222-3333-4444-555555555555}\",\"PRJ\",\"Project One\"",
        "-a getPipelineStepList --repository ws1/repo1 --pipeline 1 --regex D.* | 1 pipeline steps in list",
        "-a getPipelineStep --repository ws1/repo1 --pipeline 1 --step build | Data for pipeline step Build",
        "-a startPipelineStep --repository ws1/repo1 --pipeline 1 --step Deploy | Pipeline step Deploy started.",
        "-a getFileList --repository ws1/repo1 --path docs | \"repo1\",\"docs/hello.txt\",\"false\",\"text/plain\",\"12\",\"abc123\"",
        "-a getSource --repository ws1/repo1 --path docs/hello.txt | Hello world",
        "-a getProject --workspace ws1 --project NONE | Project \"NONE\" not found."})
    void jobsGiveTheirData(String args, String expected) throws Exception {
        String output = bitbucket(args);
        assertTrue(output.contains(expected), output);
    }

    @Test
    void getSourceShowsTheContentOnce() throws Exception {
        String output = bitbucket("-a getSource --repository ws1/repo1 --path docs/hello.txt");
        assertEquals(output.indexOf("Hello world"), output.lastIndexOf("Hello world"), output);
    }

    @Test
    void createCommitWithDataGetsPastTheUpload() throws Exception {
        String output = bitbucket("-a createCommit --repository ws1/repo1 --path docs/new.txt --data text --name Added");
        assertTrue(output.contains("Commit created") || output.contains("/repo1/commits"), output);
    }

    @Test
    void startPipelineStepRefusesACompletedStepWithoutRedeploy() throws Exception {
        String output = bitbucket("-a startPipelineStep --repository ws1/repo1 --pipeline 1 --step Build --continue");
        assertTrue(output.startsWith("0 Pipeline step Build cannot be started. Current state is COMPLETED. Ignore."), output);
    }

    @Test
    void projectIsCreatedUpdatedAndDeleted() throws Exception {
        String[][] steps = {
            {"-a createProject --workspace ws1 --project NEWP --description Temporary", "0 Project \"NEWP\" created."},
            {"-a updateProject --workspace ws1 --project NEWP --name Renamed", "0 Project \"NEWP\" updated."},
            {"-a getProject --workspace ws1 --project NEWP", "0 Data for project NEWP"},
            {"-a deleteProject --workspace ws1 --project NEWP", "0 Project \"NEWP\" deleted."},
            {"-a deleteProject --workspace ws1 --project NEWP --continue", "0 Project \"NEWP\" not found. Ignore."},
            {"-a deleteProject --workspace ws1 --project NEWP", "255 Client error: Project \"NEWP\" not found."}};
        for (String[] step : steps) {
            String output = bitbucket(step[0]);
            assertTrue(output.startsWith(step[1]), output);
        }
    }

    @Test
    void rowsWithEmptyOwnerColumnsHaveTheHeaderColumnCount() throws Exception {
        RemoteWorkspace workspace = new RemoteWorkspace("ws1");
        JSONObject json = JsonUtils.getJson("{\"key\":\"K1\",\"labels\":[]}");
        StringBuilder variables = new StringBuilder(), runners = new StringBuilder(), repositories = new StringBuilder();
        RemoteVariable.appendCsvHeader(variables);
        new RemoteVariable(workspace, json).appendCsv(variables.append('\n'));
        new RemoteVariable(new RemoteRepository(workspace, json), json).appendCsv(variables.append('\n'));
        RemoteRunner.appendCsvHeader(runners, 2);
        new RemoteRunner(workspace, null, json).appendCsv(runners.append('\n'), new DateFormatHelper(), 2);
        RemoteRepository.appendCsvHeader(repositories, 1);
        new RemoteRepository(workspace, json).appendCsv(repositories.append('\n'), 1, new DateFormatHelper());
        for (StringBuilder csv : List.of(variables, runners, repositories)) {
            List<List<String>> rows = CsvUtilities.csvDataAsListOfRows(csv.toString());
            for (List<String> row : rows) {
                assertEquals(rows.get(0).size(), row.size(), csv.toString());
            }
        }
    }
}
