package com.galdalin.jsm.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.common.cli.Run;
import com.galdalin.remote.cli.RemoteClients;

import java.nio.charset.StandardCharsets;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

import standin.StandIn;

/**
 * Service Management actions from the program's start against the stand-in: the cloud variant runs the whole path,
 * the server variant is refused at the licence check.
 */
class JsmClientTest {

    static Run jsm(String args) throws Exception {
        return Run.of(null, "jsmcloud --server " + StandIn.shared().getUrl() + "/jsm --user u --token t " + args);
    }

    static String standIn(String path) throws Exception {
        return RemoteClients.standIn("/jsm/rest/servicedeskapi" + path);
    }

    @Test
    void jobs() throws Exception {
        String[][] table = {
            {"-a getServerInfo", "Jira Service Management version: 5.12.0, platform version: 1000.0.0, build: abc, build date: 2024-01-01 00:00:00, url: http://jsm.example"},
            {"-a getProjectList --regex S.*", "1 projects in list\n\"Key\",\"Name\",\"Project id\",\"Service desk id\"\n\"SD\",\"Service desk\",\"10000\",\"1\""},
            {"-a getRequestTypeList --project \"Service desk\"", "\"11\",\"Get IT help\",\"Help with IT\",\"Ask us\",\"10001\",\"1\""},
            {"-a getRequestType --project 1 --type 11", "Help text . . . . . . . . . . : Ask us"},
            {"-a getFieldList --project SD --type \"get it help\"", "\"customfield_10010\",\"Urgency\",\"No\",\"option\",\"High,Low\""},
            {"-a getMyRequestList --project SD --outputFormat 2", "\"SD-1\",\"10100\",\"Printer down\",\"Waiting for support\",\"11\",\"1\",\"Ann\",\"2024-02-01"},
            {"-a getRequest --request SD-1 --outputFormat 2", "Description . . . . . . . . . : On floor 2"},
            {"-a getParticipantList --request SD-1", "\"abc\",\"Ann\",\"ann@example.com\",\"Yes\""},
            {"-a addParticipants --request SD-1 --participants abc", "Participants added to request SD-1."},
            {"-a getCustomerList --project SD", "\"cu1\",\"Carl\",\"carl@example.com\",\"Yes\""},
            {"-a getCustomer --customer carl@example.com --project SD", "Customer \"carl@example.com\" information"},
            {"-a getOrganizationList", "\"1\",\"Acme\""},
            {"-a getOrganizationUserList --organization acme", "1 users in list"},
            {"-a addOrganization --name Acme --continue", "Organization \"Acme\" already exists. "},
            {"-a removeOrganization --organization Globex --continue", "Organization \"Globex\" not found. "},
        };
        for (String[] row : table) {
            Run run = jsm(row[0]);
            assertTrue(run.success() && run.text().contains(row[1]), row[0] + "\n" + run.text());
        }
    }

    @Test
    void createRequestSendsTheTypeAndFieldIdsOfTheNames() throws Exception {
        Run run = jsm("-a createRequest --project SD --type \"Get IT help\" --summary Help --priority High --field Urgency=1 --field1 labels --value1 x");
        assertTrue(run.text().endsWith(" created in project SD.\n"), run.text());
        String stored = standIn("/request");
        assertTrue(stored.contains("\"requestTypeId\":\"11\"") && stored.contains("\"customfield_10010\":\"1\""), stored);
        assertTrue(stored.contains("\"summary\":\"Help\"") && stored.contains("\"labels\":\"x\"") && stored.contains("\"priority\":{\"name\":\"High\"}"), stored);
    }

    @Test
    void organizationsAreMadeWhenMissingAndRemovedWhereGiven() throws Exception {
        assertTrue(jsm("-a addOrganization --organization Globex --project SD").text()
            .matches("Organization \"Globex\" with id \\d+ added\\. Organization added to project SD\\.\n"));
        assertTrue(standIn("/servicedesk/1/organization").contains("\"organizationId\""));
        assertEquals("Organization \"Globex\" removed from project SD.\n", jsm("-a removeOrganization --organization globex --project SD").text());
        assertTrue(jsm("-a removeOrganization --organization Globex").text().matches("Organization \"Globex\" with id \\d+ removed\\.\n"));
        assertFalse(jsm("-a removeOrganization --organization Globex").success());
        assertFalse(jsm("-a addOrganization --organization Acme").success());
    }

    @Test
    void lookupsAndLicencesFailClearly() throws Exception {
        String[][] table = {
            {"-a getRequestType --project XX --type 1", "Project \"XX\" not found."},
            {"-a getRequestType --project SD --type Nope", "Request type \"Nope\" not found in project SD."},
            {"-a getFieldList --project SD", "Both project and type are required for the field list of a request type."},
            {"-a getMyRequestList --type 11", "A request type needs a project."},
            {"-a removeCustomer --customer nobody --project SD", "Customer \"nobody\" not found in project SD."},
            {"-a runFromProjectList --common \"-a sleep --value 0\"", "No valid license for org.swift.jira.cli."},
        };
        for (String[] row : table) {
            Run run = jsm(row[0]);
            assertTrue(!run.success() && run.text().contains(row[1]), row[0] + "\n" + run.text());
        }
        Run server = Run.of(null, "jsm --server " + StandIn.shared().getUrl() + "/jsm --user u --password p -a getProjectList");
        assertTrue(!server.success() && server.text().contains(StandIn.LICENSE_MESSAGE), server.text());
    }

    @Test
    void everyActionOfTheMetadataIsHandled() throws Exception {
        JSONObject actions = (JSONObject) ((JSONObject) JSONValue.parse(new String(getClass().getResourceAsStream(
            "/json/com/galdalin/common/cli/jsm.json").readAllBytes(), StandardCharsets.UTF_8))).get("actions");
        assertEquals(Action.values().length - 19, actions.size());
        actions.keySet().forEach(action -> assertNotNull(Action.toAction((String) action), (String) action));
    }
}
