/*
 * Runs the Bitbucket Cloud command-line client end to end and checks each action's exit code and
 * printed text. The `bitbucket` helper adds fixed credentials to every command, and `steps` feeds
 * it command/expectation pairs. Sequences within one test build on each other's remote changes, so
 * their order matters. Outputs start with the exit code the tests depend on: 0 for success, 253
 * for a remote error, 255 for a client error. The last test builds CSV directly from the model
 * objects, without running a command, to check column counts.
 */
package com.galdalin.bitbucketcloud.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.bitbucketcloud.cli.objects.RemoteProject;
import com.galdalin.bitbucketcloud.cli.objects.RemoteRepository;
import com.galdalin.bitbucketcloud.cli.objects.RemoteRunner;
import com.galdalin.bitbucketcloud.cli.objects.RemoteVariable;
import com.galdalin.bitbucketcloud.cli.objects.RemoteWorkspace;
import com.galdalin.common.cli.Run;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.HostedRuns;

import java.nio.file.Files;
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

    /**
     * JUnit gives each test a new empty directory here; tests write input files into it and read
     * output files back, relying on TMP in a command argument to name this directory (c2.txt
     * written here is read as TMP/c2.txt).
     */
    @TempDir
    Path dir;

    /** Runs a bitbucketcloud action with credentials; gives the exit code, a blank and the output. */
    String bitbucket(String args) throws Exception {
        // Every action runs with the same user and token, so tests pass only the action and its
        // options; the empty second argument is passed unchanged to the runner.
        return HostedRuns.start(dir, "", "bitbucketcloud --user admin --token secret " + args);
    }

    @Test
    void metadataListsEveryAction() {
        // Uses Run.of with no directory, because the metadata action needs no remote data or
        // files.
        Run run = Run.of(null, "bitbucketcloud --user admin --token secret -a getClientInfo --outputFormat 11");
        assertTrue(run.success(), run.text());
        // Each enum constant must appear in lower case inside double quotes, so getProject cannot
        // pass by matching inside "getprojectlist"; adding an Action without exposing it in the
        // metadata fails here.
        for (Action action : Action.values()) {
            assertTrue(run.text().toLowerCase().contains('"' + action.name().toLowerCase() + '"'), action.name());
        }
    }

    /**
     * The '|' delimiter lets expected texts hold commas, and JUnit treats only single quotes as
     * quoting, so the double quotes are matched literally; unquoted values are trimmed, so spaces
     * around '|' are dropped.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "-a getWorkspaceList | 2 workspaces in list",
        "-a getProject --workspace ws1 --project PRJ | Description . . . . . . . . . : First project",
        "-a getProjectList --workspace ws1 --regex PRJ | \"ws1\",\"WS One\",\"{11111111-2222-3333-4444-555555555555}\",\"PRJ\",\"Project One\"",
        "-a getPipelineStepList --repository ws1/repo1 --pipeline 1 --regex D.* | 1 pipeline steps in list",
        "-a getPipelineStep --repository ws1/repo1 --pipeline 1 --step build | Data for pipeline step Build",
        "-a getFileList --repository ws1/repo1 | \"repo1\",\"docs\",\"true\",\"\",\"0\",\"abc123\"",
        "-a getFileList --repository ws1/repo1 --path docs | \"repo1\",\"docs/hello.txt\",\"false\",\"text/plain\",\"12\",\"abc123\"",
        "-a getSource --repository ws1/repo1 --path docs/hello.txt | Hello world",
        "-a getProject --workspace ws1 --project NONE | Project \"NONE\" not found."})
    void jobsGiveTheirData(String args, String expected) throws Exception {
        // Only containment is checked, so an expected text may sit anywhere in the output,
        // including after the exit code.
        String output = bitbucket(args);
        assertTrue(output.contains(expected), output);
    }

    @Test
    void getSourceShowsTheContentOnce() throws Exception {
        String output = bitbucket("-a getSource --repository ws1/repo1 --path docs/hello.txt");
        // Equal first and last positions mean the file content is not printed twice, for example
        // once as data and once again in a summary.
        assertEquals(output.indexOf("Hello world"), output.lastIndexOf("Hello world"), output);
    }

    @Test
    void getSourceWritesANewFile(@TempDir Path dir) throws Exception {
        // The sub folder does not exist in the fresh directory, so the action must create parent
        // folders before writing.
        Path file = dir.resolve("sub/hello.txt");
        bitbucket("-a getSource --repository ws1/repo1 --path docs/hello.txt --file " + file);
        assertTrue(Files.readString(file).contains("Hello world"));
    }

    @Test
    void createCommitGivesAHashThatGetCommitReads() throws Exception {
        String output = bitbucket("-a createCommit --repository ws1/repo1 --path docs/new.txt --data text --name Added");
        // With (?s) the pattern spans line breaks and keeps only the 40-hex-digit hash; if the
        // message does not match, replaceFirst returns the whole output unchanged and the
        // following getCommit fails.
        String hash = output.replaceFirst("(?s)^0 Commit created with message \"Added\" and hash ([0-9a-f]{40})\\.\\s*$", "$1");
        assertTrue(bitbucket("-a getCommit --repository ws1/repo1 --commit " + hash).contains("Message . . . . . . . . . . . : Added"), output);
    }

    @Test
    void startPipelineStepRefusesACompletedStepWithoutRedeploy() throws Exception {
        // Build is already COMPLETED, and --continue turns the refusal into exit code 0 with an
        // "Ignore." note instead of an error.
        String output = bitbucket("-a startPipelineStep --repository ws1/repo1 --pipeline 1 --step Build --continue");
        assertTrue(output.startsWith("0 Pipeline step Build cannot be started. Current state is COMPLETED. Ignore."), output);
    }

    @Test
    void projectIsCreatedUpdatedAndDeleted() throws Exception {
        // Each row depends on the rows before it: the lower-case key newp clashes with NEWP, a
        // name with a space cannot serve as a key, and a second delete is reported as not found,
        // with exit code 0 under --continue and 255 without it.
        String[][] steps = {
            {"-a createProject --workspace ws1 --project NEWP --description Temporary", "0 Project \"NEWP\" created."},
            {"-a updateProject --workspace ws1 --project NEWP --name Renamed", "0 Project \"NEWP\" updated."},
            {"-a getProject --workspace ws1 --project NEWP", "0 Data for project NEWP"},
            {"-a createProject --workspace ws1 --project newp", "253 Remote error: Project with key newp already exists"},
            {"-a createProject --workspace ws1 --name \"New P\"", "253 Remote error: Project key New P must start with a letter"},
            {"-a deleteProject --workspace ws1 --project NEWP", "0 Project \"NEWP\" deleted."},
            {"-a deleteProject --workspace ws1 --project NEWP --continue", "0 Project \"NEWP\" not found. Ignore."},
            {"-a deleteProject --workspace ws1 --project NEWP", "255 Client error: Project \"NEWP\" not found."}};
        for (String[] step : steps) {
            String output = bitbucket(step[0]);
            assertTrue(output.startsWith(step[1]), output);
        }
        // Afterwards, the existing project PRJ must still show its repository and creation date,
        // which the temporary project must not have changed.
        String output = bitbucket("-a getProject --workspace ws1 --project PRJ");
        assertTrue(output.contains("Repository  . . . . . . . . : repo1") && output.contains("Created . . . . . . . . . . . : 2024-02-01"), output);
    }

    /** Runs each command (R stands for the repository) in turn; each output must hold the text after it. */
    void steps(String... pairs) throws Exception {
        // Pairs are read two at a time, so the argument count must be even. The trailing space
        // lets an R at the end match too: "-a getDeploymentList R" becomes "-a getDeploymentList
        // --repository ws1/repo1 ". An R inside a word is left alone.
        for (int i = 0; i < pairs.length; i += 2) {
            String output = bitbucket((pairs[i] + " ").replace(" R ", " --repository ws1/repo1 "));
            assertTrue(output.contains(pairs[i + 1]), pairs[i] + ": " + output);
        }
    }

    @Test
    void branchesAndCommitsAreMadeReadAndRemoved() throws Exception {
        // Written before the commit steps because the c2 commit reads its content from TMP/c2.txt.
        Files.writeString(dir.resolve("c2.txt"), "two");
        // The list counts only add up if regexes match whole names: "b." finds b1 and b2 but not
        // feature/b3, which needs ".*b3", so after deleting b1 one match remains. The odd file
        // name checks that spaces, plus, ampersand, hash and non-ASCII letters survive the upload
        // and a read by path. The c3 commit has no data, and the later getSource of c1.txt must
        // then fail.
        steps("-a createBranch R --branch b1 --from main", "0 Branch \"b1\" created.",
            "-a createBranch R --branch b2 --from main", "0 Branch \"b2\" created.",
            "-a getBranchList R --regex b.", "0 2 branches in list",
            "-a createBranch R --branch b1 --from main", "255 Client error: Branch with name \"b1\" already exists.",
            "-a createBranch R --branch b3 --type feature --from main", "0 Branch \"feature/b3\" created.",
            "-a createBranch R --branch b3 --type feature --from main", "255 Client error: Branch with name \"feature/b3\" already exists.",
            "-a getBranchList R --regex .*b3", "\"feature/b3\",\"merge_commit\",\"abc123\"",
            "-a deleteBranch R --branch b1", "0 Branch \"b1\" deleted.",
            "-a deleteBranch R --branch main", "253 Remote error: The main branch main of a repository can't be deleted.",
            "-a getBranchList R --regex b.", "0 1 branches in list",
            "-a createBranch R --branch x --from nothere", "255 Client error: Branch \"nothere\" not found.",
            "-a createCommit R --path c1.txt --data one --name c1", "0 Commit created with message \"c1\" and hash",
            "-a createCommit R --path \"c 2+&#\u00fc.txt\" --file TMP/c2.txt --name c2", "0 Commit created with message \"c2\" and hash",
            "-a getCommitList R --regex c.", "0 2 commits in list",
            "-a getSource R --path \"c 2+&#\u00fc.txt\"", "two",
            "-a getCommitList R --regex c1 --outputFormat 2", "\"Ada Admin\",\"{d301aafa-d676-4ee0-88be-962be7417567}\"",
            "-a createCommit R --path c1.txt --name c3", "0 Commit created",
            "-a getSource R --path c1.txt", "255 Client error: Source not found with path \"c1.txt\"",
            "-a approveCommit R --commit abc123", "0 Commit approved with hash abc123.",
            "-a unapproveCommit R --commit abc123", "0 Commit unapproved with hash abc123.",
            "-a unapproveCommit R --commit abc123 --continue", "0 Commit abc123 has not been approved. Ignore.",
            "-a getCommit R --commit abc123", "Message . . . . . . . . . . . : First commit");
    }

    @Test
    void pullRequestsAndPipelinesFollowTheirChanges() throws Exception {
        // PRb is declined, and afterwards the "PR." list shows one entry, so declined requests are
        // not listed as open; pull request 1 and pipeline 1 are existing data. Pipeline @last is
        // resolved within the given selector or branch. Restarting pipeline 1 moves its run number
        // from 1 to 2 before step Deploy is started.
        steps("-a createBranch R --branch pr --from main", "0 Branch",
            "-a createPullRequest R --name PRa --from pr", "0 Pull request created with id",
            "-a createPullRequest R --name PRb --from pr", "0 Pull request created with id",
            "-a createPullRequest R --name PRc --from pr --to pr", "253 Remote error: Source and destination branches are the same.",
            "-a getPullRequestList R --regex PR.", "\"OPEN\",\"\",\"\",\"repo1\",\"Repo One\"",
            "-a updatePullRequest R --pullRequest PRa --description changed", "updated with name \"PRa\"",
            "-a getPullRequest R --pullRequest PRa", "Description . . . . . . . . . : changed",
            "-a declinePullRequest R --pullRequest PRb", "declined with name \"PRb\".",
            "-a getPullRequestList R --regex PR.", "0 1 pull requests in list",
            "-a declinePullRequest R --pullRequest 1", "255 Client error: Pull request 1 is already declined.",
            "-a getPullRequest R --pullRequest 1", "State . . . . . . . . . . . . : MERGED",
            "-a mergePullRequest R --pullRequest 99", "255 Client error: Pull request 99 not found.",
            "-a startPipeline R --branch main", "started with URL",
            "-a startPipeline R --branch pr", "started with URL",
            "-a startPipeline R --branch nothere", "253 Remote error: Resource not found",
            "-a startPipeline R --branch main --selector deploy --field TARGET=prod", "started with URL",
            "-a getPipeline R --pipeline @last --selector deploy", "Has variables . . . . . . . . : Yes",
            "-a getPipelineList R --selector deploy", "\"main\",\"branch\",\"abc123\",\"deploy\",\"custom\"",
            "-a startPipeline R --branch main --selector nosuch", "255 Client error: Bitbucket reports an error usually caused by incorrect selector",
            "-a getPipelineList R --branch pr", "0 1 of",
            "-a stopPipeline R --pipeline @last --branch pr", "stopped.",
            "-a getPipeline R --pipeline @last --branch pr", "Result  . . . . . . . . . . : STOPPED",
            "-a getPipeline R --pipeline 1", "Trigger . . . . . . . . . . . : PUSH",
            "-a restartPipeline R --pipeline 1", "0 Pipeline 1 started",
            "-a getPipeline R --pipeline 1", "Run number  . . . . . . . . . : 2",
            "-a startPipelineStep R --pipeline 1 --step Deploy", "0 Pipeline step Deploy started.",
            "-a getPipelineStep R --pipeline 1 --step Deploy", "  Name  . . . . . . . . . . . : IN_PROGRESS",
            "-a getPipeline R --pipeline 99", "255 Client error: Pipeline 99 not found.");
    }

    @Test
    void environmentsAndVariablesAreAddedChangedAndRemoved() throws Exception {
        // Environment, workspace-variable and repository-variable steps each build on earlier
        // rows: after V2 is removed only V1 remains, holding the updated value uno. Adding R1 a
        // second time is refused with 255 and names the skipped variable, while the earlier R1 and
        // R2 stay. The Production environment already exists and is not created here.
        steps("-a addEnvironment R --name E1 --type Test", "0 Environment E1 added",
            "-a addEnvironment R --name E2 --type Staging", "0 Environment E2 added",
            "-a getEnvironmentList R --regex E.", "0 2 environments in list",
            "-a removeEnvironment R --environment E1", "0 Environment E1 removed.",
            "-a getEnvironment R --environment E2", "Type  . . . . . . . . . . . . : Staging",
            "-a getEnvironmentList R --regex E.", "0 1 environments in list",
            "-a removeEnvironment R --environment E1", "255 Client error: Environment \"E1\" not found.",
            "-a getDeploymentList R", "0 2 deployments in list",
            "-a addVariables --workspace ws1 --field V1=one --field V2=two", "0 Variable",
            "-a updateVariables --workspace ws1 --field V1=uno", "1 variables updated for workspace.",
            "-a removeVariables --workspace ws1 --field V2=x", "1 variables removed from workspace.",
            "-a getVariableList --workspace ws1 --regex V.", "0 1 variables in list",
            "-a getVariableList --workspace ws1 --regex V.", "\"V1\",\"uno\"",
            "-a addVariables R --field R1=a --field R2=b", "2 variables added to repository.",
            "-a addVariables R --field R1=c", "255 Variable already exists. Use replace to replace it. Ignore R1.",
            "-a addVariables R --environment Production --field P1=a", "1 variables added to environment.",
            "-a getVariableList R --environment Production --regex P.", "\"Production\",\"{5c5c5c5c-0000-0000-0000-000000000002}\",\"P1\",\"a\"");
    }

    @Test
    void cachesDownloadsStatusesAndMembersAreShown() throws Exception {
        // Source for the addDownload steps, whose copy is read back later as out.txt.
        Files.writeString(dir.resolve("d1.txt"), "download one");
        // The download list shows names percent-encoded in UTF-8, so the space, plus, ampersand,
        // hash and ü appear as %20, %2B, %26, %23 and %C3%BC. Removing node twice shows that the
        // second removal is a client error; the cache list and runner list counts depend on the
        // removals before them.
        steps("-a getPipelineCache R --name maven --file TMP/m.gz", "0 Cache data written to file",
            "-a removePipelineCache R --name node", "0 Pipeline cache \"node\" removed",
            "-a getPipelineCacheList R", "0 1 pipelines in list",
            "-a removePipelineCache R --name node", "255 Client error: Pipeline cache \"node\" not found in repository",
            "-a addDownload R --file TMP/d1.txt", "0 Download \"d1.txt\" added to repository ws1/repo1.",
            "-a addDownload R --file TMP/d1.txt --name \"d 2+&#\u00fc.txt\"", "0 Download \"d 2+&#\u00fc.txt\" added",
            "-a getDownloadList R", "/downloads/d%202%2B%26%23%C3%BC.txt\"",
            "-a getDownload R --name \"d 2+&#\u00fc.txt\" --file TMP/out.txt", "0 Download data written to file",
            "-a removeDownload R --name d1.txt", "0 Download \"d1.txt\" removed",
            "-a getDownloadList R", "0 1 downloads in list",
            "-a getDownload R --name d1.txt --file TMP/gone.txt", "255 Client error: Download \"d1.txt\" not found",
            "-a getBuildStatusList R --branch main", "\"main\",\"Unit tests\",\"All passed\"",
            "-a getWorkspace --workspace ws1 --outputFormat 2", "Display name  . . . . . . : Bo Builder",
            "-a addRunner --workspace ws1 --name run1", "0 Runner \"run1\" with UUID",
            "-a addRunner --workspace ws1 --name run2", "0 Runner \"run2\" with UUID",
            "-a removeRunner --workspace ws1 --name run1", "0 Runner \"run1\" with UUID",
            "-a getRunnerList --workspace ws1 --regex run.", "0 1 runners in list");
        // Compares whole file contents, so the download and cache files must hold exactly the
        // remote bytes, including the cache data's trailing newline.
        assertEquals("download one", Files.readString(dir.resolve("out.txt")));
        assertEquals("maven cache data\n", Files.readString(dir.resolve("m.gz")));
    }

    @Test
    void rowsWithEmptyOwnerColumnsHaveTheHeaderColumnCount() throws Exception {
        // The JSON holds only a key and empty labels, so every column filled from other fields or
        // from missing owners comes out empty.
        RemoteWorkspace workspace = new RemoteWorkspace("ws1");
        JSONObject json = JsonUtils.getJson("{\"key\":\"K1\",\"labels\":[]}");
        StringBuilder variables = new StringBuilder(), runners = new StringBuilder(), repositories = new StringBuilder(), projects = new StringBuilder();
        RemoteVariable.appendCsvHeader(variables);
        // Appends a newline before each row so the header stays the first CSV row; the same JSON
        // serves as a workspace variable and as a repository variable, covering both owner kinds.
        new RemoteVariable(workspace, json).appendCsv(variables.append('\n'));
        new RemoteVariable(new RemoteRepository(workspace, json), json).appendCsv(variables.append('\n'));
        // The number passed to appendCsvHeader must equal the one passed to appendCsv for the same
        // type, or the header and rows could differ in width.
        RemoteRunner.appendCsvHeader(runners, 2);
        // The runner is built with null for its second constructor argument, so the row must still
        // produce every header column.
        new RemoteRunner(workspace, null, json).appendCsv(runners.append('\n'), new DateFormatHelper(), 2);
        RemoteRepository.appendCsvHeader(repositories, 1);
        new RemoteRepository(workspace, json).appendCsv(repositories.append('\n'), 1, new DateFormatHelper());
        RemoteProject.appendCsvHeader(projects, 1);
        new RemoteProject(workspace, json).appendCsv(projects.append('\n'), new DateFormatHelper(), 1);
        // Each table is parsed back from CSV, and every row must have as many cells as the header
        // row, so a skipped empty field shows up as a short row.
        for (StringBuilder csv : List.of(variables, runners, repositories, projects)) {
            List<List<String>> rows = CsvUtilities.csvDataAsListOfRows(csv.toString());
            for (List<String> row : rows) {
                assertEquals(rows.get(0).size(), row.size(), csv.toString());
            }
        }
    }
}
