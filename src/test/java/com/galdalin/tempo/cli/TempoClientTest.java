/*
 * Runs tempocloud and tempo commands in this JVM through Run against the /tempo path of the shared
 * StandIn and checks their printed text. tempo() builds a tempocloud command with token t.
 * standIn() reads the raw data StandIn holds under /tempo/core/3, so tests can check what a
 * command sent and not only what it printed. The StandIn data is shared, and commands here add
 * accounts, teams, members and worklogs to it, so later reads see those changes. The last test
 * compares the tempo.json metadata with the Action enum.
 */
package com.galdalin.tempo.cli;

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
 * Tempo actions from the program's start against the stand-in's Tempo API: the cloud variant runs the whole path,
 * the server variant is refused at the licence check.
 */
class TempoClientTest {

    static Run tempo(String args) throws Exception {
        // The server URL and token come before the action, so every call made through here uses
        // the cloud variant.
        return Run.of(null, "tempocloud --server " + StandIn.shared().getUrl() + "/tempo --token t " + args);
    }

    static String standIn(String path) throws Exception {
        // Returns the JSON text StandIn keeps at that path.
        return RemoteClients.standIn("/tempo/core/3" + path);
    }

    @Test
    void jobs() throws Exception {
        // Each row pairs a command with a piece of text its output must contain; the check uses
        // contains, not equality, so a row needs only the telling part.
        String[][] table = {
            {"-a getServerInfo", "url: " + StandIn.shared().getUrl() + "/tempo\n"},
            {"-a getAccountList --regex ACC1", "1 accounts in list\n\"Id\",\"Key\",\"Name\",\"Status\",\"Global\",\"Lead\",\"Category\",\"Customer\"\n"
                + "\"1\",\"ACC1\",\"Account 1\",\"OPEN\",\"false\",\"abc\",\"C1\",\"CU1\""},
            {"-a getAccount --account \"account 1\"", "Customer  . . . . . . . . . . : CU1"},
            {"-a getCategoryList", "\"1\",\"C1\",\"Cat\",\"BILLABLE\""},
            {"-a getCustomerList --regex CU1", "1 customers in list"},
            {"-a getTeam --team red", "Program . . . . . . . . . . . : Prog"},
            {"-a getTeamList", "\"1\",\"Red\",\"Red team\",\"abc\",\"Prog\""},
            {"-a getMemberList --team 1", "\"abc\",\"Ann\",\"7\",\"Member\",\"50\",\"2024-01-01\",\"\""},
            {"-a getMember --team Red --userId ann", "Membership id . . . . . . . . : 7"},
            {"-a getRoleList", "2 roles in list"},
            {"-a getProgramList", "\"1\",\"Prog\",\"abc\""},
            {"-a getPermissionList", "\"1\",\"Approvers\",\"TEAM\",\"true\""},
            {"-a getWorkAttributeList", "1 work attributes in list\n\"Key\",\"Name\",\"Type\",\"Required\"\n\"_Account_\",\"Account\",\"ACCOUNT\",\"false\""},
            {"-a getWorklogList --issue P-1", "\"1\",\"P-1\",\"2024-02-01\",\"09:00:00\",\"3600\",\"3600\",\"abc\",\"Work\""},
            {"-a getWorklog --worklog 1", "Description . . . . . . . . . : Work"},
            {"-a addAccountLink --account ACC1 --project P", " added to account ACC1 for project P."},
            {"-a addCategory --key C2 --name Two --type internal", "Category \"C2\" with id "},
            {"-a addTeam --name Blue --program Prog", "Team \"Blue\" with id "},
            {"-a addMembers --team Blue --userId def", "1 members added to team \"Blue\"."},
            {"-a getMember --team Blue --userId def", "Role  . . . . . . . . . . . . : Member\n"},
            {"-a removeAccount --account ACC9 --continue", "Account \"ACC9\" not found. "},
        };
        for (String[] row : table) {
            Run run = tempo(row[0]);
            assertTrue(run.success() && run.text().contains(row[1]), row[0] + "\n" + run.text());
        }
    }

    @Test
    void changesSendKeysIdsAndSeconds() throws Exception {
        // matches needs the whole text, ending in one newline, while the id is whatever StandIn
        // assigns.
        assertTrue(tempo("-a addAccount --key ACC2 --name Two --lead abc --category Cat --customer cu1").text().matches("Account \"ACC2\" with id \\d+ added\\.\n"));
        assertEquals("Account \"ACC2\" updated.\n", tempo("-a updateAccount --account ACC2 --status CLOSED").text());
        // The customer was given as cu1 and is listed as CU1, so the lookup ignores case, and
        // category Cat shows as its key C1.
        assertTrue(tempo("-a getAccountList --regex ACC2").text().endsWith("\"ACC2\",\"Two\",\"CLOSED\",\"false\",\"abc\",\"C1\",\"CU1\"\n\n"));

        // Durations are sent in seconds: 1h 30m becomes 5400 and the billable 1h becomes 3600, as
        // the StandIn data below shows.
        assertTrue(tempo("-a addWorklog --issue P-1 --timeSpent \"1h 30m\" --billable 1h --date 2024-02-02 --attribute _Color_=red --account ACC1")
            .text().matches("Worklog with id \\d+ added\\.\n"));
        String worklogs = standIn("/worklogs");
        // The author me1 is filled in even though no --userId was given.
        assertTrue(worklogs.contains("\"timeSpentSeconds\":5400") && worklogs.contains("\"billableSeconds\":3600") && worklogs.contains("\"value\":\"ACC1\"")
            && worklogs.contains("\"startDate\":\"2024-02-02\"") && worklogs.contains("\"author\":{\"accountId\":\"me1\"}"), worklogs);

        // Red already exists in StandIn, and def joins it with an explicit role and start date.
        assertEquals("1 members added to team \"Red\".\n", tempo("-a addMembers --team Red --userId def --role member --from 2024-03-01").text());
        assertTrue(tempo("-a getMemberList --team Red").text().contains("\"def\",\"Dan\",\"") && tempo("-a getMember --team Red --userId def").text()
            .contains("Role  . . . . . . . . . . . . : Member\nAvailability  . . . . . . . . : 100\nFrom  . . . . . . . . . . . . : 2024-03-01\n"));
        // Its output is not checked; instead the permission role's StandIn data must list def
        // after abc.
        tempo("-a grantPermission --permission Approvers --userId def");
        assertTrue(standIn("/permission-roles/1").contains("\"permittedAccountIds\":[\"abc\",\"def\"]"));
    }

    /**
     * Each job creates two, lists both, changes one, reads it back, removes one and lists again (regex per step).
     */
    @Test
    void writesReadBack() throws Exception {
        // Each add prints its new id, and some adds leave out optional fields, so the lists below
        // show empty columns for them.
        String[] adds = {"-a addCategory --key K1 --name One --type internal", "-a addCategory --key K2 --name Two", "-a addCustomer --key KU1 --name Cu1",
            "-a addCustomer --key KU2 --name Cu2", "-a addAccount --key KA1 --name A1 --lead abc --category K1 --customer KU1",
            "-a addAccount --key KA2 --name A2 --lead def --category two", "-a addTeam --name T1 --program Prog --lead abc",
            "-a addTeam --name T2 --program Other --summary Second", "-a addAccountLink --account KA1 --project Q",
            "-a addAccountLink --account KA1 --project P", "-a addWorklog --issue P-2 --timeSpent 30m --date 2024-03-20 --userId def",
            "-a addWorklog --issue P-2 --timeSpent 2h --date 2024-03-05 --comment First --account KA1"};
        String id = "";
        for (String add : adds) {
            Run run = tempo(add);
            assertTrue(run.success() && run.text().contains(" with id "), add + "\n" + run.text());
            // Keeps the id from the last add, the 2h worklog on P-2 commented First, for the
            // update and remove rows below; (?s) lets .* cross lines.
            id = run.text().replaceAll("(?s).* with id (\\d+) .*", "$1");
        }
        // Patterns run with find, so they need not match the whole output, and the paired
        // lookaheads require two rows in either order; KA2 was given the category by the name two
        // and shows key K2.
        String[][] table = {
            {"-a getAccountList --regex KA.", "2 accounts in list(?=.*\"KA1\",\"A1\",\"OPEN\",\"false\",\"abc\",\"K1\",\"KU1\")(?=.*\"KA2\",\"A2\",\"OPEN\",\"false\",\"def\",\"K2\",\"\")"},
            {"-a updateAccount --account KA1 --status CLOSED --lead def --category K2 --customer KU2", "Account \"KA1\" updated."},
            {"-a getAccount --account ka1", "Status[ .]+: CLOSED\n.*Lead[ .]+: def\nCategory[ .]+: K2\nCustomer[ .]+: KU2"},
            {"-a removeAccount --account KA2", "Account \"KA2\" removed."},
            {"-a getAccountList --regex KA.", "1 accounts in list.*\"KA1\",\"A1\",\"CLOSED\""},
            {"-a getCategoryList --regex K.", "2 categories in list(?=.*\"K1\",\"One\",\"INTERNAL\")(?=.*\"K2\",\"Two\",\"\")"},
            {"-a updateCategory --category K2 --name Deux --type billable", "Category \"K2\" updated."},
            {"-a removeCategory --category K1", "removed"},
            {"-a getCategoryList --regex K.", "1 categories in list.*\"K2\",\"Deux\",\"BILLABLE\""},
            {"-a getCustomerList --regex KU.", "2 customers in list(?=.*\"KU1\",\"Cu1\")(?=.*\"KU2\",\"Cu2\")"},
            {"-a updateCustomer --customer KU2 --name Second", "updated"},
            {"-a removeCustomer --customer KU1", "removed"},
            {"-a getCustomerList --regex KU.", "1 customers in list.*\"KU2\",\"Second\""},
            {"-a getAccountLinkList --account KA1", "2 account links in list(?=.*\"PROJECT\",\"10000\",\"KA1\")(?=.*\"PROJECT\",\"10001\",\"KA1\")"},
            {"-a getAccountLinkList --account KA1 --regex .*", "2 account links in list"},
            {"-a getTeamList --regex T.", "2 teams in list(?=.*\"T1\",\"\",\"abc\",\"Prog\")(?=.*\"T2\",\"Second\",\"\",\"Other\")"},
            {"-a removeTeam --team T2", "removed"},
            {"-a getTeamList --regex T.", "1 teams in list.*\"T1\""},
            {"-a addMembers --team T1 --userId abc,def --role Lead --availability 50 --from 2024-03-01", "2 members added to team \"T1\"."},
            {"-a getMemberList --team T1", "2 members in list(?=.*\"abc\",\"Ann\",\"\\d+\",\"Lead\",\"50\",\"2024-03-01\")(?=.*\"def\",\"Dan\")"},
            {"-a getWorklogList --team T1", "2 worklogs in list(?=.*\"P-1\",.*\"abc\")(?=.*\"P-2\",.*\"def\")"},
            {"-a removeMembers --team T1 --userId abc", "1 members removed"},
            {"-a getWorklogList --team T1", "1 worklogs in list.*\"1800\",\"\",\"def\""},
            {"-a getMemberList --team T1", "1 members in list.*\n\"def\",\"Dan\""},
            {"-a getWorklogList --issue P-2", "2 worklogs in list(?=.*\"P-2\",\"2024-03-05\",\"\",\"7200\",\"\",\"me1\",\"First\")(?=.*\"def\")"},
            {"-a updateWorklog --timeSpent 45m --comment Later --worklog " + id, "updated."},
            {"-a getWorklog --worklog " + id, "Time spent seconds[ .]+: 2700\n.*Author[ .]+: me1\nDescription[ .]+: Later"},
            {"-a getWorklogList --account KA1", "1 worklogs in list.*\"" + id + "\",\"P-2\""},
            {"-a getWorklogList --from 2024-03-01 --to 2024-03-10", "1 worklogs in list.*\"" + id + "\",\"P-2\",\"2024-03-05\""},
            {"-a removeWorklog --worklog " + id, "removed"},
            {"-a getWorklogList --issue P-2", "1 worklogs in list.*\"2024-03-20\",\"\",\"1800\",\"\",\"def\""},
        };
        for (String[] row : table) {
            Run run = tempo(row[0]);
            assertTrue(run.success() && Pattern.compile("(?s)" + row[1]).matcher(run.text()).find(), row[0] + "\n" + run.text());
        }
        // abc was removed from T1 above, so removing it again must fail.
        assertFalse(tempo("-a removeMembers --team T1 --userId abc").success());
    }

    @Test
    void refusalsAndMissingObjects() throws Exception {
        // Each row names the client, the arguments and a piece of the error text, and every run
        // must fail.
        String[][] table = {
            {"tempocloud", "-a getTeam --team Green", "Team \"Green\" not found."},
            {"tempocloud", "-a removeCategory --category C9", "Category \"C9\" not found."},
            {"tempocloud", "-a addAccount --key acc1 --name Dup", "Account key acc1 is already in use."},
            {"tempocloud", "-a addCustomer --key CU1 --name Dup", "Customer key CU1 is already in use."},
            {"tempocloud", "-a updateAccount --account ACC1 --status inactive", "Account status INACTIVE is not valid: use OPEN, CLOSED or ARCHIVED."},
            {"tempocloud", "-a addCategory --key C7 --name Seven --type nope", "Category type NOPE is not valid"},
            {"tempocloud", "-a addTeam --name red", "Team name red is already in use."},
            {"tempocloud", "-a addMembers --team Red --userId nobody", "Resource not found: /rest/api/latest/user/nobody"},
            {"tempocloud", "-a addWorklog --issue P-1 --timeSpent 1h --userId nobody", "Resource not found: /rest/api/latest/user/nobody"},
            {"tempocloud", "-a addWorklog --issue P-9 --timeSpent 1h", "Resource not found: /rest/api/latest/issue/P-9"},
            {"tempocloud", "-a updateWorklog --worklog 999 --comment x", "/core/3/worklogs/999"},
            {"tempocloud", "-a removeWorklog --worklog 999", "/core/3/worklogs/999"},
            {"tempocloud", "-a runFromTeamList --common \"-a sleep --value 0\"", "No valid license for org.swift.jira.cli."},
            {"tempo", "-a getAccountList --user u --password p", StandIn.LICENSE_MESSAGE},
        };
        for (String[] row : table) {
            Run run = Run.of(null, row[0] + " --server " + StandIn.shared().getUrl() + "/tempo --token t " + row[1]);
            assertTrue(!run.success() && run.text().contains(row[2]), row[1] + "\n" + run.text());
        }
        // getServerInfo on the server variant still succeeds and prints the version StandIn
        // reports.
        assertTrue(Run.of(null, "tempo --server " + StandIn.shared().getUrl() + "/tempo --user u --password p -a getServerInfo").text().startsWith("Jira version: 9.4.0,"));
    }

    @Test
    void everyActionOfTheMetadataIsHandled() throws Exception {
        // Reads the action keys of the tempo.json metadata from the class path.
        JSONObject actions = (JSONObject) ((JSONObject) JSONValue.parse(new String(getClass().getResourceAsStream(
            "/json/com/galdalin/common/cli/tempo.json").readAllBytes(), StandardCharsets.UTF_8))).get("actions");
        // The enum has 19 more constants than the metadata lists, so adding an action to only one
        // side changes this count.
        assertEquals(Action.values().length - 19, actions.size());
        // toAction must map every metadata key to a constant, and a null result fails with that
        // key's name.
        actions.keySet().forEach(action -> assertNotNull(Action.toAction((String) action), (String) action));
    }
}
