package com.galdalin.agile.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.common.cli.Run;
import com.galdalin.remote.cli.RemoteClients;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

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

    static Run agile(String args) throws Exception {
        return Run.of(null, "agilecloud --server " + StandIn.shared().getUrl() + "/agile --user u --token t " + args);
    }

    static String standIn(String path) throws Exception {
        return RemoteClients.standIn("/agile/rest/greenhopper/1.0" + path);
    }

    /**
     * The saved columns as name=statuses.
     */
    static String columns() throws Exception {
        Map<String, Object> columns = new LinkedHashMap<>();
        for (Object column : (JSONArray) ((JSONObject) JSONValue.parse(standIn("/rapidviewconfig/columns"))).get("mappedColumns")) {
            columns.put((String) ((JSONObject) column).get("name"), ((JSONObject) column).get("mappedStatuses"));
        }
        return columns.toString();
    }

    @Test
    void jobs() throws Exception {
        String[][] table = {
            {"-a getBoardList --outputFormat 2 --regex .1", "2 boards in list\n\"Id\",\"Name\",\"Type\",\"Project\",\"Filter id\"\n\"1\",\"B1\",\"scrum\",\"P\",\"10100\""},
            {"-a getBoard --board b1 --type scrum", "Filter id . . . . . . . . . . : 10100"},
            {"-a getSprintList", "\"5\",\"B1 Sprint 1\",\"active\",\"2024-02-01 "},
            {"-a getSprint --board 1 --sprint \"b1 sprint 1\"", "Goal  . . . . . . . . . . . . : Ship"},
            {"-a getQuickFilterList --board 1", "\"3\",\"Mine\",\"assignee = currentUser()\",\"My issues\",\"0\""},
            {"-a getQuickFilter --board B1 --filter 3", "Quick filter \"Mine\" information"},
            {"-a getBoardColumnList --board B1", "\"Done\",\"3\",\"0\",\"5\""},
            {"-a createSprint --board B1 --startDate 2024-03-01", "Sprint \"B1 Sprint 2\" with id "},
            {"-a createSprint --board B1 --name \"B1 Sprint 1\" --continue", "Sprint \"B1 Sprint 1\" with id 5 already exists. "},
            {"-a startSprint --sprint 5", "Sprint \"B1 Sprint 1\" with id 5 started."},
            {"-a completeSprint --sprint \"B1 Sprint 1\"", "Sprint \"B1 Sprint 1\" with id 5 completed."},
            {"-a addIssuesToSprint --sprint 5 --jql \"project = P\" --issue P-1,P-3", "3 issues added to sprint \"B1 Sprint 1\"."},
            {"-a createBoard --name New --type kanban --filter \"p issues\"", " created on filter 10100."},
            {"-a copyBoard --board B1 --name Copy", "Board \"B1\" copied to board \"Copy\" with id "},
            {"-a updateBoard --board B1 --name B1 --estimation issueCount", "Board \"B1\" with id 1 updated."},
            {"-a addQuickFilter --board B1 --filter Bugs --jql \"type = Bug\"", "Quick filter \"Bugs\" added on board \"B1\"."},
            {"-a releaseVersion --board B1 --project P --version 1.0 --date 2024-03-01", "Version \"1.0\" of project P released from board \"B1\"."},
            {"-a removeBoardColumn --board B1 --column Nope --continue", "Column \"Nope\" not found on board \"B1\". "},
            {"-a deleteBoard --board Gone --continue", "Board \"Gone\" not found. "},
        };
        for (String[] row : table) {
            Run run = agile(row[0]);
            assertTrue(run.success() && run.text().contains(row[1]), row[0] + "\n" + run.text());
        }
    }

    @Test
    void boardConfigurationChangesKeepTheRest() throws Exception {
        assertEquals("Column \"Doing\" with 1 statuses added to board \"B1\".\n", agile("-a addBoardColumn --board B1 --column Doing --statusCategory indeterminate").text());
        assertEquals("{To Do=[{\"name\":\"Open\",\"id\":\"1\"}], Done=[{\"name\":\"Closed\",\"id\":\"3\"}], Doing=[{\"id\":\"2\"}]}", columns());
        agile("-a updateBoardColumn --board B1 --column \"To Do\" --name Backlog --status Closed");
        assertEquals("{Backlog=[{\"id\":\"3\"}], Done=[]}", columns());
        agile("-a addBoardAdministrators --board B1 --userId bob,admin");
        assertTrue(standIn("/rapidviewconfig/boardadmins").contains("\"userKeys\":[\"admin\",\"bob\"]"));
        assertEquals("1 card fields set on board \"B1\".\n", agile("-a updateBoardCard --board B1 --field Labels").text());
        assertTrue(standIn("/cardlayout/1/WORK/field").contains("\"fieldId\":\"labels\""));
    }

    @Test
    void refusalsAndRules() throws Exception {
        String[][] table = {
            {"agilecloud", "-a createBoard --name X --type list --filter 1", "Board type \"list\" is not valid. Use scrum or kanban."},
            {"agilecloud", "-a createSprint --board B1 --name \"b1 sprint 1\"", "Sprint \"b1 sprint 1\" with id 5 already exists."},
            {"agilecloud", "-a updateSprint --sprint 5 --state done", "Sprint state \"done\" is not valid"},
            {"agilecloud", "-a updateBoardColumn --board B1 --column Done --status Nope", "Status \"Nope\" not found for the board."},
            {"agilecloud", "-a getQuickFilter --board B1", "A quick filter is required: use the filter parameter."},
            {"agilecloud", "-a getBoard --board Gone", "Board \"Gone\" not found."},
            {"agilecloud", "-a getSprint --id 1 --sprint 5", "The id parameter is no longer valid"},
            {"agilecloud", "-a runFromBoardList --common \"-a sleep --value 0\"", "No valid license for org.swift.jira.cli."},
            {"agile", "-a getBoardList --password p", StandIn.LICENSE_MESSAGE},
        };
        for (String[] row : table) {
            Run run = Run.of(null, row[0] + " --server " + StandIn.shared().getUrl() + "/agile --user u --token t " + row[1]);
            assertTrue(!run.success() && run.text().contains(row[2]), row[1] + "\n" + run.text());
        }
    }

    @Test
    void everyActionOfTheMetadataIsHandled() throws Exception {
        JSONObject actions = (JSONObject) ((JSONObject) JSONValue.parse(new String(getClass().getResourceAsStream(
            "/json/com/galdalin/common/cli/agile.json").readAllBytes(), StandardCharsets.UTF_8))).get("actions");
        assertEquals(Action.values().length - 19, actions.size());
        actions.keySet().forEach(action -> assertNotNull(Action.toAction((String) action), (String) action));
    }
}
