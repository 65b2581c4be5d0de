/*
 * Runs the jira, jiracloud and jiraconnect command lines end to end through Run.of against the
 * shared StandIn server, then checks Run.success and that Run.text contains an expected fragment.
 * Every command line is built by one helper that joins the client name, the server's base URL with
 * a path suffix, and the job's arguments. The cases cover successful cloud jobs, refusals and
 * errors, a sequence of entity-property steps that read each other's server state, and a login
 * that writes a cookie file.
 */
package com.galdalin.jira.cli;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.common.cli.Run;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.StandIn;

/**
 * The jira clients from the program's start against the stand-in: the server client stops at the licence check, the
 * cloud client runs the jobs.
 */
class JiraClientTest {

    /**
     * Builds one command line such as "jiracloud --server <base>/jira -a getServerInfo" by joining
     * the client name, the StandIn base URL plus the path suffix, and the arguments, and passes
     * null as Run.of's first argument; a wrong suffix such as /jirax is how the error cases reach
     * a path the server does not serve.
     */
    static Run run(String client, String server, String args) throws Exception {
        return Run.of(null, client + " --server " + StandIn.shared().getUrl() + server + " " + args);
    }

    /**
     * The '|' delimiter keeps the commas of the expected CSV rows inside one value, and the double
     * quotes stay literal because CsvSource quotes with single quotes; each row is arguments |
     * fragment the output must contain.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "-a getServerInfo                 | Jira version: 9.4.0, build: 940000, time: 2024-01-01 00:00:00, description: Jira, url: http://jira.example",
        "-a getProjectTemplateList        | \"com.pyxis.greenhopper.jira:gh-simplified-kanban-classic-with-parent\",\"Kanban-classic\",\"software\",\"true\",\"Visualize work.\"",
        "-a getPermissionList             | \"ADMINISTER\",\"Administer Jira\",\"GLOBAL\",\"Create and administer projects.\"",
        "-a getPermissionHolderTypeList   | \"applicationRole\",\"Application access\",\"primary\",\"any\",\"Any logged in user\"",
        "-a getProjectList                | \"ABC\",\"10000\",\"Alpha\",\"First project\",\"Alana Grant\",\"http://alpha.example\",\"Teams\",\"software\"",
        "-a getProject --project ABC      | Issue type scheme . . . . . . : Default Issue Type Scheme",
        "-a getWorkflowList               | \"jira\",\"The default workflow.\",\"\",\"Yes\",\"2024-02-01 10:00:00\",\"\",\"\"",
        "-a getScreenList --outputFormat 2 | \"10000\",\"ABC: Task Screen\",\"\",\"true\""})
    void cloudJobs(String args, String expected) throws Exception {
        Run run = run("jiracloud", "/jira", args);
        // Passing run.text() as the message puts the client's whole output into any failure
        // report.
        assertTrue(run.success(), run.text());
        assertTrue(run.text().contains(expected), run.text());
    }

    /**
     * Each row is client | path suffix | arguments | expected fragment; StandIn.LICENSE_MESSAGE
     * can be joined into the annotation only because it is a compile-time constant.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "jira       | /jira  | --user admin --password x -a getProjectList | " + StandIn.LICENSE_MESSAGE,
        "jiracloud  | /jira  | -a validateLicense                           | No valid license for org.swift.jira.cli.",
        "jiracloud  | /jirax | -a getServerInfo                             | did not answer as a Jira server. Check the server address. Response code: 404.",
        "jiracloud  | /jira  | -a getProject --project NOPE                 | Project \"NOPE\" not found.",
        "jiraconnect| /jira  | -a getServerInfo                             | No connect adapter is available to authorize the request."})
    void refusalsAndErrors(String client, String server, String args, String expected) throws Exception {
        Run run = run(client, server, args);
        assertFalse(run.success(), run.text());
        assertTrue(run.text().contains(expected), run.text());
    }

    @Test
    void entityPropertyIsAddedRemovedAndTheMessagesNameTheIssue() throws Exception {
        // The steps run in order on the same server, so each expectation depends on the step
        // before it: the second remove only succeeds because --continue turns the missing property
        // into "Ignore.", and the final empty list holds only if the earlier add and remove both
        // took effect.
        String[][] steps = {
            {"-a setEntityProperty --issue ABC-1 --name p.two --value 5", "Property \"p.two\" added to issue ABC-1."},
            {"-a getEntityPropertyList --issue ABC-1", "\"ABC-1\",\"p.two\",\"5\""},
            {"-a removeEntityProperty --issue ABC-1 --name p.two", "Property \"p.two\" removed from issue ABC-1."},
            {"-a removeEntityProperty --issue ABC-1 --name p.two --continue", "Property \"p.two\" not found for issue ABC-1. Ignore."},
            {"-a getEntityPropertyList --issue ABC-1", "0 properties in list"}};
        for (String[] step : steps) {
            Run run = run("jiracloud", "/jira", step[0]);
            // Success and the expected text are checked together, and the message names the
            // failing step's arguments before its output.
            assertTrue(run.success() && run.text().contains(step[1]), step[0] + "\n" + run.text());
        }
    }

    @Test
    void loginKeepsTheSessionCookieInTheCookieFile(@TempDir Path dir) throws Exception {
        // The cookie file starts empty, so any content it has after the run was written by the
        // login job.
        Path cookies = Files.createFile(dir.resolve("cookies.txt"));
        Run run = run("jira", "/jira", "--user admin --password x -a login --cookies " + cookies);
        // Reads the file back and requires it to begin with the session cookie's name, and shows
        // the output and file contents if it does not.
        assertTrue(run.success() && Files.readString(cookies).startsWith("JSESSIONID="), run.text() + Files.readString(cookies));
    }
}
