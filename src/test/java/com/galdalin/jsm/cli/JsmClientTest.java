/*
 * Runs the Service Management command line from its entry point against the shared StandIn server.
 * The cloud entry is exercised through read jobs on preloaded data, writes that are read back, and
 * jobs that must fail with a clear message, while the server entry must be refused at the licence
 * check. Most tests are tables of arguments and expected text, checked in row order, and in
 * writesReadBack later rows depend on what earlier rows created. The last test ties the bundled
 * action metadata to the Action enum.
 */
package com.galdalin.jsm.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.common.cli.Run;
import com.galdalin.remote.cli.RemoteClients;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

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
        // Every job goes to the jsmcloud entry with the StandIn URL plus a user and token, so
        // table rows only carry the action and its options.
        return Run.of(null, "jsmcloud --server " + StandIn.shared().getUrl() + "/jsm --user u --token t " + args);
    }

    @Test
    void jobs() throws Exception {
        // Each row pairs a job with a substring its output must contain. The rows also show that a
        // project resolves by key, name or id 1, a request type by name regardless of case, and a
        // request by key SD-1 or id 10100.
        String[][] table = {
            {"-a getServerInfo", "Jira Service Management version: 5.12.0, platform version: 1000.0.0, build: abc, build date: 2024-01-01 00:00:00, url: "
                + StandIn.shared().getUrl() + "/jsm\n"},
            {"-a getProjectList --regex S.*", "1 projects in list\n\"Key\",\"Name\",\"Project id\",\"Service desk id\"\n\"SD\",\"Service desk\",\"10000\",\"1\""},
            {"-a getRequestTypeList --project \"Service desk\"", "\"11\",\"Get IT help\",\"Help with IT\",\"Ask us\",\"10001\",\"1\""},
            {"-a getRequestType --project 1 --type 11", "Help text . . . . . . . . . . : Ask us"},
            {"-a getFieldList --project SD --type \"get it help\"", "\"customfield_10010\",\"Urgency\",\"No\",\"option\",\"High,Low\""},
            {"-a getMyRequestList --project SD --outputFormat 2", "\"SD-1\",\"10100\",\"Printer down\",\"Waiting for support\",\"11\",\"1\",\"Ann\",\"2024-02-01"},
            {"-a getRequest --request 10100 --outputFormat 2", "Description . . . . . . . . . : On floor 2"},
            {"-a getParticipantList --request SD-1", "\"abc\",\"Ann\",\"ann@example.com\",\"Yes\""},
            {"-a addParticipants --request SD-1 --participants 5b10a2844c20165700ede21h", "Participants added to request SD-1."},
            {"-a removeParticipants --request 10100 --participants abc", "Participants removed from request 10100."},
            {"-a getParticipantList --request 10100", "1 participants in list\n\"Key\",\"Name\",\"Email\",\"Active\"\n\"5b10a2844c20165700ede21h\""},
            {"-a getCustomerList --project SD", "\"cu1\",\"Carl\",\"carl@example.com\",\"Yes\""},
            {"-a getCustomer --customer carl@example.com --project SD", "Customer \"carl@example.com\" information"},
            {"-a getOrganizationList", "\"1\",\"Acme\""},
            {"-a getOrganizationUserList --organization acme", "1 users in list"},
            {"-a addOrganization --name Acme --continue", "Organization \"Acme\" already exists. "},
            {"-a removeOrganization --organization Globex --continue", "Organization \"Globex\" not found. "},
        };
        // A row passes only if the job succeeded and its output contains the expected text, and
        // the failure message shows the job and its output.
        for (String[] row : table) {
            Run run = jsm(row[0]);
            assertTrue(run.success() && run.text().contains(row[1]), row[0] + "\n" + run.text());
        }
    }

    @Test
    void createRequestSendsTheTypeAndFieldIdsOfTheNames() throws Exception {
        // Field and type names are given as the user sees them, so the job must resolve them to
        // ids before sending.
        Run run = jsm("-a createRequest --project SD --type \"Get IT help\" --summary Help --priority High --field Urgency=1 --field1 labels --value1 x --components C1");
        // The whole output must be exactly one line, ending in a newline, that reports the new
        // key.
        assertTrue(run.text().matches("Request SD-\\d+ created in project SD.\n"), run.text());
        // The key is the second space-separated word of the create message, for example SD-2 in
        // "Request SD-2 created in project SD.".
        String read = jsm("-a getRequest --outputFormat 2 --request " + run.text().split(" ")[1]).text();
        // Priority and components are shown as the JSON the request stored, objects that carry a
        // name, which proves names were sent for them.
        for (String line : new String[] {"Request type id . . . . . . . : 11", "Urgency . . . . . . . . . . . : 1", "Labels  . . . . . . . . . . . : x",
            "Summary . . . . . . . . . . . : Help", "Priority  . . . . . . . . . . : {\"name\":\"High\"}",
            "Components  . . . . . . . . . : [{\"name\":\"C1\"}]", "Reporter  . . . . . . . . . . : Admin"}) {
            // Appending "\n" makes each check match a whole value, so "Help" would not pass for a
            // longer summary.
            assertTrue(read.contains(line + "\n"), read);
        }
    }

    /**
     * Each job creates two, lists both, changes one, reads it back, removes one and lists again (regex per step).
     */
    @Test
    void writesReadBack() throws Exception {
        // The created request type's id is only required to be digits, since the server assigns
        // it.
        assertTrue(jsm("-a addRequestType --project SD --name Rt1 --issueType Task --description D1").text().matches("Request type \"Rt1\" with id \\d+ added to project SD.\n"));
        jsm("-a addRequestType --project SD --name Rt2 --issueType Bug");
        String key = jsm("-a createRequest --project SD --type Rt1 --summary R1 --description Text").text().split(" ")[1];
        // Participants are given once by account id and once by display name, and the list below
        // must show both resolved.
        String other = jsm("-a createRequest --project SD --type Rt2 --summary R2 --participants def,Carl --forUser Carl").text().split(" ")[1];
        // Each pattern is compiled with (?s) so "." crosses lines. Lookaheads such as (?=.*"Rt1")
        // let rows appear in any order, and ^(?!.*X) asserts that X is absent.
        String[][] table = {
            {"-a getRequestTypeList --project SD --regex Rt.", "2 request types in list(?=.*\"Rt1\",\"D1\",\"\",\"10001\")(?=.*\"Rt2\",\"\",\"\",\"10002\")"},
            {"-a getFieldList --project SD --type rt2", "2 fields in list.*\"description\",\"Description\",\"No\",\"string\""},
            {"-a getMyRequestList --project SD --type Rt2 --outputFormat 2", "1 requests in list.*\"SD-\\d+\",\"\\d+\",\"R2\",\"Waiting for support\",\"\\d+\",\"1\",\"Carl\",\"20\\d\\d-"},
            {"-a getParticipantList --request " + other, "2 participants in list(?=.*\"cu1\",\"Carl\")(?=.*\"def\",\"Dan\")"},
            {"-a getRequest --outputFormat 2 --request " + key, "^(?!.*Summary.*Summary).*Summary[ .]+: R1\n.*Description[ .]+: Text\n"},
            {"-a addParticipants --participants 5b10a2844c20165700ede21g,abc,def --request " + key, "Participants added"},
            {"-a removeParticipants --participants abc --request " + key, "Participants removed"},
            {"-a removeParticipants --participants abc,cu1 --request " + key, "Participants removed"},
            {"-a getParticipantList --request " + key, "2 participants in list.*\n\"5b10a2844c20165700ede21g\",\"Admin\",.*\n\"def\",\"Dan\",\"dan@example.com\",\"Yes\""},
            {"-a addCustomer --customer eve@example.com --name Eve --project SD", "Customer \"eve@example.com\" added with account id \\d+. Customer added to project SD."},
            {"-a addCustomer --customer fay@example.com --name Fay --project SD", "added to project SD"},
            {"-a addCustomer --customer EVE@example.com --name Eve2 --project SD --continue", "not added. An account already exists for this email"},
            {"-a getCustomerList --project SD --regex (Eve|Fay)", "2 customers in list(?=.*\"Eve\",\"eve@example.com\",\"Yes\")(?=.*\"Fay\")"},
            {"-a getCustomer --customer Eve --project SD", "Full name[ .]+: Eve"},
            {"-a removeCustomer --customer eve@example.com --project SD", "removed from project SD"},
            {"-a getCustomerList --project SD", "^(?!.*Eve).*\"Fay\""},
            {"-a addOrganization --organization O1 --project SD", "Organization \"O1\" with id \\d+ added. Organization added to project SD."},
            {"-a addOrganization --organization O2 --request " + key, "Organization added to request " + key},
            {"-a getOrganizationList --regex O.", "2 organizations in list(?=.*\"O1\")(?=.*\"O2\")"},
            {"-a getOrganizationList --project SD", "\"O1\""},
            {"-a addOrganizationUsers --organization O2 --participants abc,def", "Users added to organization \"O2\"."},
            {"-a removeOrganizationUsers --organization O2 --participants def", "Users removed"},
            {"-a removeOrganizationUsers --organization O2 --participants def", "Users removed"},
            {"-a getOrganizationUserList --organization O2", "1 users in list.*\n\"abc\",\"Ann\""},
            {"-a removeOrganization --organization O1 --project SD", "Organization \"O1\" removed from project SD."},
            {"-a getOrganizationList --project SD", "^(?!.*O1)"},
            {"-a removeOrganization --organization O1", "Organization \"O1\" with id \\d+ removed."},
            {"-a getOrganizationList --regex O.", "1 organizations in list.*\"O2\""},
        };
        for (String[] row : table) {
            Run run = jsm(row[0]);
            // find() rather than matches(), so a pattern only needs to occur somewhere in the
            // output unless it anchors itself with ^.
            assertTrue(run.success() && Pattern.compile("(?s)" + row[1]).matcher(run.text()).find(), row[0] + "\n" + run.text());
        }
        // The raw issue JSON is read from the server, and its customfield_10002 array must be
        // exactly the id of O2, which is cut out of the list row by the capture group.
        assertTrue(RemoteClients.standIn("/jsm/rest/api/latest/issue/" + key).contains("\"customfield_10002\":[" + jsm("-a getOrganizationList --regex O2")
            .text().replaceAll("(?s).*\"(\\d+)\",\"O2\".*", "$1") + "]"));
    }

    @Test
    void organizationsAreMadeWhenMissingAndRemovedWhereGiven() throws Exception {
        // An organization that does not exist yet is created and then added to the project in one
        // job.
        assertTrue(jsm("-a addOrganization --organization Globex --project SD").text()
            .matches("Organization \"Globex\" with id \\d+ added\\. Organization added to project SD\\.\n"));
        assertTrue(jsm("-a getOrganizationList --project SD").text().contains("\"Globex\""));
        // With a project given, removal matches the name regardless of case and only detaches the
        // organization, so the exact message carries no id.
        assertEquals("Organization \"Globex\" removed from project SD.\n", jsm("-a removeOrganization --organization globex --project SD").text());
        assertTrue(jsm("-a removeOrganization --organization Globex").text().matches("Organization \"Globex\" with id \\d+ removed\\.\n"));
        // Without a project the organization is deleted, so a second delete finds nothing and
        // fails.
        assertFalse(jsm("-a removeOrganization --organization Globex").success());
        // Adding an existing organization without --continue fails.
        assertFalse(jsm("-a addOrganization --organization Acme").success());
        jsm("-a addOrganization --organization Initech --project HR");
        jsm("-a removeOrganization --organization Initech");
        // Deleting an organization outright also removes it from every project it was added to.
        assertFalse(jsm("-a getOrganizationList --project HR").text().contains("Initech"));
    }

    @Test
    void lookupsAndLicencesFailClearly() throws Exception {
        // Each row must fail and print the given message. The NOPE-99 rows only need the bad key
        // to appear in the error.
        String[][] table = {
            {"-a getRequestType --project XX --type 1", "Project \"XX\" not found."},
            {"-a getRequestType --project SD --type Nope", "Request type \"Nope\" not found in project SD."},
            {"-a getFieldList --project SD", "Both project and type are required for the field list of a request type."},
            {"-a getMyRequestList --type 11", "A request type needs a project."},
            {"-a addCustomer --customer carl@example.com", "An account already exists for this email"},
            {"-a removeCustomer --customer nobody --project SD", "Customer \"nobody\" not found in project SD."},
            {"-a addParticipants --request SD-1 --participants nobody", "User \"nobody\" is not valid."},
            {"-a addParticipants --request NOPE-99 --participants abc", "NOPE-99"},
            {"-a getParticipantList --request NOPE-99", "NOPE-99"},
            {"-a runFromProjectList --common \"-a sleep --value 0\"", "No valid license for org.swift.jira.cli."},
        };
        for (String[] row : table) {
            Run run = jsm(row[0]);
            assertTrue(!run.success() && run.text().contains(row[1]), row[0] + "\n" + run.text());
        }
        // The server entry, signed in with a password, must stop at the licence check and print
        // StandIn's message.
        Run server = Run.of(null, "jsm --server " + StandIn.shared().getUrl() + "/jsm --user u --password p -a getProjectList");
        assertTrue(!server.success() && server.text().contains(StandIn.LICENSE_MESSAGE), server.text());
    }

    @Test
    void everyActionOfTheMetadataIsHandled() throws Exception {
        // The metadata file bundled as a test resource is parsed, and its "actions" object maps
        // action names to their entries.
        JSONObject actions = (JSONObject) ((JSONObject) JSONValue.parse(new String(getClass().getResourceAsStream(
            "/json/com/galdalin/common/cli/jsm.json").readAllBytes(), StandardCharsets.UTF_8))).get("actions");
        // The metadata must hold exactly 19 fewer actions than the enum has constants, so adding
        // either without the other breaks this count.
        assertEquals(Action.values().length - 19, actions.size());
        // Every metadata name must resolve to an Action, and a failing assertion names the action
        // that did not resolve.
        actions.keySet().forEach(action -> assertNotNull(Action.toAction((String) action), (String) action));
    }
}
