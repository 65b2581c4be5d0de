package com.galdalin.tempo.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
 * Tempo actions from the program's start against the stand-in's Tempo API: the cloud variant runs the whole path,
 * the server variant is refused at the licence check.
 */
class TempoClientTest {

    static Run tempo(String args) throws Exception {
        return Run.of(null, "tempocloud --server " + StandIn.shared().getUrl() + "/tempo --token t " + args);
    }

    static String standIn(String path) throws Exception {
        return RemoteClients.standIn("/tempo/core/3" + path);
    }

    @Test
    void jobs() throws Exception {
        String[][] table = {
            {"-a getAccountList", "1 accounts in list\n\"Id\",\"Key\",\"Name\",\"Status\",\"Global\",\"Lead\",\"Category\",\"Customer\"\n"
                + "\"1\",\"ACC1\",\"Account 1\",\"OPEN\",\"false\",\"abc\",\"C1\",\"CU1\""},
            {"-a getAccount --account \"account 1\"", "Customer  . . . . . . . . . . : CU1"},
            {"-a getCategoryList", "\"1\",\"C1\",\"Cat\",\"BILLABLE\""},
            {"-a getCustomerList", "1 customers in list"},
            {"-a getTeam --team red", "Program . . . . . . . . . . . : Prog"},
            {"-a getTeamList", "\"1\",\"Red\",\"Red team\",\"abc\",\"Prog\""},
            {"-a getMemberList --team 1", "\"abc\",\"Ann\",\"7\",\"Member\",\"50\",\"2024-01-01\",\"\""},
            {"-a getMember --team Red --userId ann", "Membership id . . . . . . . . : 7"},
            {"-a getRoleList", "1 roles in list"},
            {"-a getProgramList", "\"1\",\"Prog\",\"abc\""},
            {"-a getPermissionList", "\"1\",\"Approvers\",\"TEAM\",\"true\""},
            {"-a getWorkAttributeList", "1 work attributes in list\n\"Key\",\"Name\",\"Type\",\"Required\"\n\"_Account_\",\"Account\",\"ACCOUNT\",\"false\""},
            {"-a getWorklogList --issue P-1", "\"1\",\"P-1\",\"2024-02-01\",\"09:00:00\",\"3600\",\"3600\",\"abc\",\"Work\""},
            {"-a getWorklog --worklog 1", "Description . . . . . . . . . : Work"},
            {"-a addAccountLink --account ACC1 --project P", " added to account ACC1 for project P."},
            {"-a addCategory --key C2 --name Two --type internal", "Category \"C2\" with id "},
            {"-a addTeam --name Blue --program Prog", "Team \"Blue\" with id "},
            {"-a removeAccount --account ACC9 --continue", "Account \"ACC9\" not found. "},
        };
        for (String[] row : table) {
            Run run = tempo(row[0]);
            assertTrue(run.success() && run.text().contains(row[1]), row[0] + "\n" + run.text());
        }
    }

    @Test
    void changesSendKeysIdsAndSeconds() throws Exception {
        assertTrue(tempo("-a addAccount --key ACC2 --name Two --lead abc --category Cat --customer cu1").text().matches("Account \"ACC2\" with id \\d+ added\\.\n"));
        String stored = standIn("/accounts/ACC2");
        assertTrue(stored.contains("\"categoryKey\":\"C1\"") && stored.contains("\"customerKey\":\"CU1\"") && stored.contains("\"status\":\"OPEN\""), stored);
        assertEquals("Account \"ACC2\" updated.\n", tempo("-a updateAccount --account ACC2 --status CLOSED").text());
        assertTrue(standIn("/accounts/ACC2").contains("\"status\":\"CLOSED\""));

        assertTrue(tempo("-a addWorklog --issue P-1 --timeSpent \"1h 30m\" --billable 1h --date 2024-02-02 --attribute _Color_=red --account ACC1")
            .text().matches("Worklog with id \\d+ added\\.\n"));
        String worklogs = standIn("/worklogs");
        assertTrue(worklogs.contains("\"timeSpentSeconds\":5400") && worklogs.contains("\"billableSeconds\":3600") && worklogs.contains("\"value\":\"ACC1\"")
            && worklogs.contains("\"startDate\":\"2024-02-02\"") && worklogs.contains("\"authorAccountId\":\"me1\""), worklogs);

        assertEquals("1 members added to team \"Red\".\n", tempo("-a addMembers --team Red --userId def --role member --from 2024-03-01").text());
        String members = standIn("/team-memberships");
        assertTrue(members.contains("\"roleId\":1") && members.contains("\"commitmentPercent\":100") && members.contains("\"from\":\"2024-03-01\""), members);
        tempo("-a grantPermission --permission Approvers --userId def");
        assertTrue(standIn("/permission-roles/1").contains("\"permittedAccountIds\":[\"abc\",\"def\"]"));
    }

    @Test
    void refusalsAndMissingObjects() throws Exception {
        String[][] table = {
            {"tempocloud", "-a getTeam --team Green", "Team \"Green\" not found."},
            {"tempocloud", "-a removeCategory --category C9", "Category \"C9\" not found."},
            {"tempocloud", "-a runFromTeamList --common \"-a sleep --value 0\"", "No valid license for org.swift.jira.cli."},
            {"tempo", "-a getAccountList --user u --password p", StandIn.LICENSE_MESSAGE},
        };
        for (String[] row : table) {
            Run run = Run.of(null, row[0] + " --server " + StandIn.shared().getUrl() + "/tempo --token t " + row[1]);
            assertTrue(!run.success() && run.text().contains(row[2]), row[1] + "\n" + run.text());
        }
    }

    @Test
    void everyActionOfTheMetadataIsHandled() throws Exception {
        JSONObject actions = (JSONObject) ((JSONObject) JSONValue.parse(new String(getClass().getResourceAsStream(
            "/json/com/galdalin/common/cli/tempo.json").readAllBytes(), StandardCharsets.UTF_8))).get("actions");
        assertEquals(Action.values().length - 19, actions.size());
        actions.keySet().forEach(action -> assertNotNull(Action.toAction((String) action), (String) action));
    }
}
