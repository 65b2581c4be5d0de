/*
 * Drives the command-line program end to end: each case builds a command string, runs it with
 * Run.of and checks the run's success flag and its text. Rows of a table run in order against the
 * one server from StandIn.shared(), so a row may rely on boards, sprints, filters or columns that
 * an earlier row created, renamed or removed. The helpers editModel and versions read JSON from
 * the server without the command line, so a test can confirm what a command stored. The last test
 * ties the action metadata file to the Action enum.
 */
package com.galdalin.agile.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.common.cli.Run;
import com.galdalin.remote.cli.RemoteClients;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

import standin.StandIn;

/**
 * Agile actions from the program's start against the stand-in: the cloud variant runs the whole path, the server
 * variant is refused at the licence check.
 */
class AgileClientTest {

    /**
     * The caller's arguments go last, after the fixed server, user and token, so every case
     * reaches the server's /agile path with the same login.
     */
    static Run agile(String args) throws Exception {
        return Run.of(null, "agilecloud --server " + StandIn.shared().getUrl() + "/agile --user u --token t " + args);
    }

    /**
     * The board configuration model of board 1 as JSON text.
     */
    static String editModel() throws Exception {
        // The query picks board 1 by rapidViewId; tests call this after a command to see what the
        // server kept, not what the command printed.
        return RemoteClients.standIn("/agile/rest/greenhopper/1.0/rapidviewconfig/editmodel.json?rapidViewId=1");
    }

    /**
     * The versions of project P as name=released.
     */
    static String versions() throws Exception {
        // A LinkedHashMap keeps the server's order, and its toString gives "{name=released, ...}",
        // so a released version named 2.0 shows as "2.0=true", the form that the assertion after
        // writesReadBack looks for.
        Map<Object, Object> versions = new LinkedHashMap<>();
        // The casts need the response to be a JSON array of objects; anything else throws
        // ClassCastException and fails the calling test.
        for (Object version : (JSONArray) JSONValue.parse(RemoteClients.standIn("/agile/rest/api/latest/project/P/versions"))) {
            // A repeated version name overwrites the earlier entry, so only the last released flag
            // for that name is kept.
            versions.put(((JSONObject) version).get("name"), ((JSONObject) version).get("released"));
        }
        return versions.toString();
    }

    @Test
    void jobs() throws Exception {
        // Each row is the arguments and a substring that the output must contain. Lookups by name
        // ignore case: "--board b1" finds board B1, as the row's expected filter id 10100 shows.
        // The createSprint row with --continue still succeeds; the refusal "already exists" is
        // printed instead of failing the run.
        String[][] table = {
            {"-a getServerInfo", "url: " + StandIn.shared().getUrl() + "/agile\n"},
            {"-a getBoardList --outputFormat 2 --regex .1", "2 boards in list\n\"Id\",\"Name\",\"Type\",\"Project\",\"Filter id\"\n\"1\",\"B1\",\"scrum\",\"P\",\"10100\""},
            {"-a getBoard --board b1 --type scrum", "Filter id . . . . . . . . . . : 10100"},
            {"-a getSprintList", "\"5\",\"B1 Sprint 1\",\"active\",\"2024-02-01 "},
            {"-a getSprint --board 1 --sprint \"b1 sprint 1\"", "Goal  . . . . . . . . . . . . : Ship"},
            {"-a getQuickFilterList --board 1", "\"3\",\"Mine\",\"assignee = currentUser()\",\"My issues\",\"0\""},
            {"-a getQuickFilter --board B1 --filter 3", "Quick filter \"Mine\" information"},
            {"-a getBoardColumnList --board K1", "\"Doing\",\"2\",\"\",\"\""},
            {"-a createSprint --board B1 --startDate 2024-03-01", "Sprint \"B1 Sprint 2\" with id "},
            {"-a createSprint --board B1 --name \"B1 Sprint 1\" --continue", "Sprint \"B1 Sprint 1\" with id 5 already exists. "},
            {"-a startSprint --sprint 5", "Sprint \"B1 Sprint 1\" with id 5 started."},
            {"-a completeSprint --sprint \"B1 Sprint 1\"", "Sprint \"B1 Sprint 1\" with id 5 completed."},
            {"-a addIssuesToSprint --sprint 5 --jql \"project = P\" --issue P-1", "2 issues added to sprint \"B1 Sprint 1\"."},
            {"-a updateBoard --board B1 --name B1 --estimation issueCount", "Board \"B1\" with id 1 updated."},
            {"-a releaseVersion --board B1 --project P --version 1.0 --date 2024-03-01", "Version \"1.0\" of project P released from board \"B1\"."},
            {"-a removeBoardColumn --board B1 --column Nope --continue", "Column \"Nope\" not found on board \"B1\". "},
            {"-a deleteBoard --board Gone --continue", "Board \"Gone\" not found. "},
        };
        for (String[] row : table) {
            // Each row starts a new run of the program, so nothing carries over between rows
            // except what the server holds.
            Run run = agile(row[0]);
            // The loop stops at the first failing row; the message holds that row's arguments and
            // the whole output.
            assertTrue(run.success() && run.text().contains(row[1]), row[0] + "\n" + run.text());
        }
    }

    /**
     * Each job creates two, lists both, changes one, reads it back, removes one and lists again (regex per step).
     */
    @Test
    void writesReadBack() throws Exception {
        // The second column is a regular expression: \\d+ stands for ids that the server makes up,
        // and the (?=.*...) lookaheads require several rows of a list in any order. Later rows use
        // names set by earlier ones, so Rb1 is renamed Rb3 and sprint S2 becomes S3 before they
        // are used again.
        String[][] table = {
            {"-a createBoard --name Rb1 --type scrum --filter 10100", "Board \"Rb1\" with id \\d+ created on filter 10100."},
            {"-a createBoard --name Rb2 --type kanban --project P --favorite", "Board \"Rb2\" with id \\d+ created on filter \\d+."},
            {"-a getBoardList --outputFormat 2 --regex Rb.", "2 boards in list(?=.*\"Rb1\",\"scrum\",\"P\",\"10100\")(?=.*\"Rb2\",\"kanban\",\"P\")"},
            {"-a updateBoard --board Rb1 --name Rb3 --estimation \"story points\"", "Board \"Rb1\" with id \\d+ updated."},
            {"-a getBoard --board rb3", "Name[ .]+: Rb3\n.*Filter id[ .]+: 10100"},
            {"-a copyBoard --board Rb3 --name Rb4", "copied to board \"Rb4\" with id \\d+."},
            {"-a deleteBoard --board Rb2 --deleteFilter", "Board \"Rb2\" with id \\d+ deleted with its filter \\d+."},
            {"-a getBoardList --regex Rb.", "2 boards in list(?=.*\"Rb3\")(?=.*\"Rb4\")"},
            {"-a createSprint --board Rb3 --name S1", "Sprint \"S1\" with id \\d+ created on board \"Rb3\"."},
            {"-a createSprint --board Rb3 --name S2 --startDate 2024-03-01", "Sprint \"S2\""},
            {"-a getSprintList --board Rb3", "2 sprints in list"},
            {"-a updateSprint --sprint S2 --name S3", "Sprint \"S3\" with id \\d+ updated."},
            {"-a updateSprint --sprint S1 --state active", "updated."},
            {"-a getSprint --sprint S1", "State[ .]+: active\nStart date[ .]+: \\d{4}-"},
            {"-a startSprint --sprint S3 --startDate 2024-03-04", "started."},
            {"-a getSprint --sprint s3 --board Rb3", "State[ .]+: active\nStart date[ .]+: 2024-03-04"},
            {"-a completeSprint --sprint S3", "completed."},
            {"-a deleteSprint --sprint S1", "deleted."},
            {"-a getSprintList --board Rb3", "1 sprints in list.*\"S3\",\"closed\",\"2024-03-04[^\"]*\",\"[^\"]*\",\"\\d{4}-"},
            {"-a addQuickFilter --board Rb3 --filter Q1 --jql \"type = Bug\"", "Quick filter \"Q1\" added on board \"Rb3\"."},
            {"-a addQuickFilter --board Rb3 --filter Q2 --jql \"type = Task\" --description Tasks", "added"},
            {"-a getQuickFilterList --board Rb3", "2 quick filters in list(?=.*\"Q1\",\"type = Bug\",\"\",\"0\")(?=.*\"Q2\",\"type = Task\",\"Tasks\",\"1\")"},
            {"-a updateQuickFilter --board Rb3 --filter Q1 --name Q3 --jql \"type = Story\"", "Quick filter \"Q3\" updated"},
            {"-a getQuickFilter --board Rb3 --filter q3", "JQL[ .]+: type = Story"},
            {"-a updateQuickFilter --board Rb3 --filter q3 --description Stories", "Quick filter \"Q3\" updated"},
            {"-a removeQuickFilter --board Rb3 --filter Q2", "1 quick filters removed"},
            {"-a getQuickFilterList --board Rb3", "1 quick filters in list\n.*\n\"\\d+\",\"Q3\""},
            {"-a addBoardColumn --board Rb3 --column Review", "Column \"Review\" with 0 statuses added"},
            {"-a addBoardColumn --board Rb3 --column QA --status Closed", "with 1 statuses added"},
            {"-a getBoardColumnList --board Rb3", "5 columns in list.*\"Done\",\"\".*\"QA\",\"3\""},
            {"-a updateBoardColumn --board Rb3 --column Review --name Check --status Open", "updated"},
            {"-a removeBoardColumn --board Rb3 --column QA", "removed"},
            {"-a getBoardColumnList --board Rb3", "4 columns in list.*\"To Do\",\"\".*\"Check\",\"1\""},
            {"-a addBoardColumn --board Rb3 --column Closed --statusCategory done", "with 1 statuses added"},
            {"-a removeBoardColumn --board Rb3 --column QA --continue", "Column \"QA\" not found on board \"Rb3\"."},
            {"-a releaseVersion --board Rb3 --project P --version 2.0 --date 2024-03-01", "released from board \"Rb3\"."},
            {"-a releaseVersion --project P --version 0.9 --date 2024-02-01", "Version \"0.9\" released for project P."},
        };
        for (String[] row : table) {
            Run run = agile(row[0]);
            // The "(?s)" flag lets "." match line breaks, so one pattern can span the rows of a
            // list, and find() accepts a match anywhere in the output.
            assertTrue(run.success() && Pattern.compile("(?s)" + row[1]).matcher(run.text()).find(), row[0] + "\n" + run.text());
        }
        // Version 0.9 was released without a board and 2.0 through board Rb3; both must now read
        // as released on project P.
        assertTrue(versions().contains("0.9=true") && versions().contains("2.0=true"), versions());
        // S3 was completed in the table, so starting it again must be refused; only the message is
        // checked, not the success flag.
        assertTrue(agile("-a startSprint --sprint S3").text().contains("Sprints that are in a closed state cannot be updated."));
        // Its output is not checked here; the next assertion reads the result from the server.
        agile("-a addIssuesToSprint --sprint S3 --issue P-2,P-1");
        // The sprint id is taken from the "Id . . . : N" line of getSprint by capturing its
        // digits; the sprint's issues must then list P-1 before P-2, although the arguments gave
        // P-2 first.
        assertTrue(RemoteClients.standIn("/agile/rest/agile/1.0/sprint/" + agile("-a getSprint --sprint S3").text().replaceAll("(?s).*Id[ .]+: (\\d+).*", "$1")
            + "/issue").contains("[{\"key\":\"P-1\"},{\"key\":\"P-2\"}]"));
    }

    @Test
    void boardConfigurationChangesKeepTheRest() throws Exception {
        // The whole output is compared, so the status count must be exactly 1 for the
        // indeterminate category.
        assertEquals("Column \"Doing\" with 1 statuses added to board \"B1\".\n", agile("-a addBoardColumn --board B1 --column Doing --statusCategory indeterminate").text());
        agile("-a updateBoardColumn --board B1 --column \"To Do\" --name Backlog --status Closed");
        // The renamed column keeps its place, the column added above goes last and Done is left as
        // it was; endsWith also requires the blank line that ends the list.
        assertTrue(agile("-a getBoardColumnList --board B1").text().endsWith("\"Backlog\",\"3\",\"\",\"\"\n\"Done\",\"\",\"0\",\"5\"\n\"Doing\",\"2\",\"\",\"\"\n\n"));
        agile("-a addBoardAdministrators --board B1 --userId bob,admin");
        // The arguments gave bob first, but the stored user keys must read admin then bob.
        assertTrue(editModel().contains("\"userKeys\":[{\"key\":\"admin\"},{\"key\":\"bob\"}]"), editModel());
        assertEquals("1 card fields set on board \"B1\".\n", agile("-a updateBoardCard --board B1 --field Labels").text());
        // The field is given by its name Labels and must be stored as the single field id "labels"
        // in the card layout.
        assertEquals("[labels]", ((JSONArray) ((JSONObject) ((JSONObject) JSONValue.parse(editModel())).get("cardLayoutConfig")).get("currentFields"))
            .stream().map(field -> ((JSONObject) field).get("fieldId")).toList().toString());
    }

    @Test
    void refusalsAndRules() throws Exception {
        // Each row names the command, its arguments and the refusal that the output must contain.
        // All rows but the last use agilecloud; the last uses the agile command, which is refused
        // with the licence message.
        String[][] table = {
            {"agilecloud", "-a createBoard --name X --type list --filter 1", "Board type \"list\" is not valid. Use scrum or kanban."},
            {"agilecloud", "-a createSprint --board B1 --name \"b1 sprint 1\"", "Sprint \"b1 sprint 1\" with id 5 already exists."},
            {"agilecloud", "-a updateSprint --sprint 5 --state done", "Sprint state \"done\" is not valid"},
            {"agilecloud", "-a createSprint --board K1 --name KS", "The board does not support sprints."},
            {"agilecloud", "-a addIssuesToSprint --sprint 5 --issue P-3", "Issue P-3 does not exist or you do not have permission to see it."},
            {"agilecloud", "-a createBoard --name X --type scrum --filter 99999", "Filter with id 99999 does not exist."},
            {"agilecloud", "-a updateBoard --board K1 --filter 99999", "Filter with id 99999 does not exist."},
            {"agilecloud", "-a releaseVersion --board B1 --project P --version 0.9 --date 2024-03-01", "A version with this name already exists in this project."},
            {"agilecloud", "-a updateBoardColumn --board B1 --column Done --status Nope", "Status \"Nope\" not found for the board."},
            {"agilecloud", "-a getQuickFilter --board B1", "A quick filter is required: use the filter parameter."},
            {"agilecloud", "-a getBoard --board Gone", "Board \"Gone\" not found."},
            {"agilecloud", "-a deleteSprint --sprint Gone", "Sprint \"Gone\" not found."},
            {"agilecloud", "-a getSprint --id 1 --sprint 5", "The id parameter is no longer valid"},
            {"agilecloud", "-a runFromBoardList --common \"-a sleep --value 0\"", "No valid license for org.swift.jira.cli."},
            {"agile", "-a getBoardList --password p", StandIn.LICENSE_MESSAGE},
        };
        for (String[] row : table) {
            // The command is taken from the row, so this call builds the line itself instead of
            // using agile().
            Run run = Run.of(null, row[0] + " --server " + StandIn.shared().getUrl() + "/agile --user u --token t " + row[1]);
            // Every row must fail; a successful run with the right text would not pass.
            assertTrue(!run.success() && run.text().contains(row[2]), row[1] + "\n" + run.text());
        }
        // The agile command without a token still prints the server's version line for
        // getServerInfo; only the start of the text is checked.
        assertTrue(Run.of(null, "agile --server " + StandIn.shared().getUrl() + "/agile --user u --password p -a getServerInfo").text().startsWith("Jira version: 9.4.0,"));
    }

    @Test
    void everyActionOfTheMetadataIsHandled() throws Exception {
        // Reads the metadata file from the test classpath and keeps its "actions" object, whose
        // keys are action names.
        JSONObject actions = (JSONObject) ((JSONObject) JSONValue.parse(new String(getClass().getResourceAsStream(
            "/json/com/galdalin/common/cli/agile.json").readAllBytes(), StandardCharsets.UTF_8))).get("actions");
        // The metadata must list exactly 19 fewer actions than the Action enum has values.
        assertEquals(Action.values().length - 19, actions.size());
        // Each metadata name must resolve to an Action; a null from toAction fails with that name
        // as the message.
        actions.keySet().forEach(action -> assertNotNull(Action.toAction((String) action), (String) action));
    }
}
