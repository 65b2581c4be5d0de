/*
 * Exercises JiraClient's helpers three ways against the shared StandIn server. Most jobs run as
 * jiracloud command lines on the /jira path and are judged by a fragment of their output, as
 * successes or as failures. Some checks read stored state back from the server through
 * RemoteClients.standIn to see what the requests actually sent. Other jobs call helper methods
 * directly on an in-process client: runFrom prepares a jiracloud client from Run's base with
 * parse-only arguments and action metadata, while RemoteClients.of builds jira server clients.
 * Rows share one server, so several read or change what earlier rows created.
 */
package com.galdalin.jira.cli;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.common.cli.Run;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.remote.cli.RemoteClients;

import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.StandIn;

/**
 * The jira helpers' jobs through the cloud client against the stand-in; server-only jobs by calling the helper on a
 * server client that the program set up.
 */
class JiraHelpersTest {

    /**
     * Every command line targets the jiracloud client at the server's /jira path, so a row only
     * supplies the action and its options.
     */
    static Run run(String args) throws Exception {
        return Run.of(null, "jiracloud --server " + StandIn.shared().getUrl() + "/jira " + args);
    }

    /**
     * Rows run in the order listed on one server, so some depend on earlier ones: addWebhook Hook
     * comes before getWebhookList --regex Hook and removeWebhook --name Hook, addShortcut Wiki
     * before its list and removal, and comment 200 is read, updated, then removed. Rows ending in
     * --continue expect a success whose text ends in "Ignore.", because the missing or duplicate
     * object is skipped. The '|' delimiter keeps commas inside the expected CSV fragments, and
     * double quotes stay literal because CsvSource quotes with single quotes.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "-a getProjectCategoryList                                       | \"10000\",\"Teams\",\"Team projects\"",
        "-a getProjectCategory --category teams                          | Name  . . . . . . . . . . . . : Teams",
        "-a addProjectCategory --name Ops --description Operations        | Project category \"Ops\" added with id",
        "-a getPriorityList --regex M.*                                  | 1 priorities in list",
        "-a getApplicationList                                           | \"jira-software\",\"Jira Software\",\"jira-software-users, developers\",\"jira-software-users\",\"10\",\"2\"",
        "-a getStatusList --project ABC                                  | \"10001\",\"Task\",\"1\",\"To Do\",\"Not started.\",\"To Do\"",
        "-a getGroupList --regex dev.*                                   | \"g1\",\"developers\"",
        "-a addGroup --group Testers                                     | Group \"testers\" added.",
        "-a getUser --userId 5b10ac8d82e05b22cc7d4ef5                    | Email . . . . . . . . . . . . : mia@example.com",
        "-a getUserList --group developers --outputFormat 2             | \"developers\",\"Mia Krystof\",\"5b10ac8d82e05b22cc7d4ef5\",\"Mia Krystof\",\"mia@example.com\"",
        "-a updateUserProperty --userId 5b10bot --name color --value blue | Property \"color\" set for user 5b10bot.",
        "-a getAuditLogList                                              | \"7\",\"2024-05-01 10:00:00\",\"User created\",\"user management\",\"\",\"5b10a2844c20165700ede21g\",\"mia\",\"10.0.0.1\"",
        "-a getComponentList --project ABC                               | \"10200\",\"UI\",\"User interface\",\"Alana Grant\"",
        "-a getComponent --project ABC --component ui                    | Default assignee  . . . . . . : PROJECT_DEFAULT",
        "-a addComponent --project ABC --component API --lead mia@example.com        | Component \"API\" with id",
        "-a addComponent --project ABC --component UI --continue         | \"UI\" is already a component for project ABC.  Ignore.",
        "-a getVersionList --project ABC --options excludeReleased       | 1 versions in list",
        "-a getVersion --project ABC --version 1.0                       | Release date  . . . . . . . . : 2024-03-01",
        "-a addVersion --project ABC --version 3.0 --date 2025-01-02     | Version \"3.0\" with id",
        "-a releaseVersion --project ABC --version 2.0                   | Version \"2.0\" released for project ABC.",
        "-a deleteVersion --project ABC --version 9.9 --continue         | \"9.9\" is not a version for project ABC.  Ignore.",
        "-a getProjectRoleList --project ABC                             | \"10001\",\"Developers\",\"Project developers\"",
        "-a getProjectRoleActorList --project ABC --role developers      | \"atlassian-user-role-actor\",\"5b10ac8d82e05b22cc7d4ef5\",\"Mia Krystof\"",
        "-a addProjectRoleActors --project ABC --role Developers --group developers | 1 actors added to role \"Developers\" for project ABC.",
        "-a getLinkTypeList                                              | \"10000\",\"Blocks\",\"is blocked by\",\"blocks\"",
        "-a getLinkList --issue ABC-2                                    | \"ABC-2\",\"ABC-1\",\"Blocks\",\"10000\",\"blocks\",\"outward\",\"20000\"",
        "-a getCommentList --issue ABC-2                                 | \"100\",\"Alana Grant\",\"2024-05-02 09:00:00\",\"2024-05-02 09:00:00\",\"\",\"Looks good\"",
        "-a getComments --issue ABC-2                                    | Body  . . . . . . . . . . . . : Looks good",
        "-a addComment --issue ABC-2 --comment Hello --role Developers   | added to issue ABC-2.",
        "-a getWatcherList --issue ABC-2                                 | \"5b10ac8d82e05b22cc7d4ef5\",\"Mia Krystof\",\"\",\"Yes\"",
        "-a addWatchers --issue ABC-2                                    | 1 watchers added to issue ABC-2.",
        "-a addVote --issue ABC-2                                        | Vote added to issue ABC-2.",
        "-a getRemoteLinkList --issue ABC-2                              | \"5\",\"Spec\",\"mentioned in\",\"http://wiki.example/spec\"",
        "-a getAttachmentList --issue ABC-2                              | \"30000\",\"notes.txt\",\"5\",\"text/plain\",\"Alana Grant\",\"2024-05-03 08:00:00\"",
        "-a getTransitionList --issue ABC-2                              | \"11\",\"Start\",\"\",\"In Progress\",\"2\"",
        "-a transitionIssue --issue ABC-2 --transition start --comment Go | Successfully transitioned issue ABC-2 with transition \"Start\".",
        "-a getFilterList --favorite                                     | \"My open\",\"10400\"",
        "-a getFilter --filter \"my open\"                               | Filter \"My open\" with id 10400",
        "-a createFilter --name Mine --jql \"project = ABC\"             | Filter \"Mine\" created with id",
        "-a getFilterPermissionList --filter 10400                       | \"10400\",\"My open\",\"1\",\"group\",\"Yes\",\"No\",\"\",\"\",\"developers\"",
        "-a getPermissionSchemeList                                      | \"0\",\"Default Permission Scheme\",\"The default.\"",
        "-a createPermissionScheme --name Extra                          | Permission scheme \"Extra\" created with id",
        "-a getScreenSchemeList                                          | \"1\",\"Default Screen Scheme\",\"The default.\"",
        "-a getCustomFieldList --outputFormat 2                          | \"customfield_10010\",\"Severity\",\"true\",\"option\",\"\",\"com.atlassian.jira.plugin.system.customfieldtypes:select\"",
        "-a addCustomField --field Team --type textfield                 | Custom field \"Team\" added with id",
        "-a getCustomFieldOptionList --field severity                    | \"10301\",\"Low\",\"\",\"true\"",
        "-a addCustomFieldContext --field Severity --name Extra          | Context",
        "-a disableCustomFieldOptions --field Severity --options High    | 1 options disabled for field \"Severity\".",
        "-a getCustomFieldOptionList --field severity                    | \"10300\",\"High\",\"\",\"true\"",
        "-a getIssueList --project ABC --outputFormat 2                  | \"ABC-1\",\"ABC\",\"Task\",\"First issue\",\"To Do\",\"Medium\",\"\",\"\",\"\",\"\",\"red, blue\",\"UI\"",
        "-a getIssueCount --project ABC --jql \"summary ~ issue\"          | 3 issues found.",
        "-a getIssueList --jql \"affectedVersion = 9.9\"                  | 0 issues in list",
        "-a getIssue --issue ABC-2                                       | Summary . . . . . . . . . . . : Second issue",
        "-a getFieldValue --issue ABC-2 --field summary --quiet          | Second issue",
        "-a getFieldValue --issue ABC-1 --field priority --withId        | Priority  . . . . . . . . . . : Medium (3)",
        "-a getSubstitutionValues --issue ABC-2 --field summary          | %summary% . . . . . . . . . . : Second issue",
        "-a createIssue --project ABC --type Task --summary New          | created.",
        "-a addLabels --issue ABC-3 --labels \"p q\"                     | 2 labels added to issue ABC-3.",
        "-a deleteIssue --issue ABC-999 --continue                       | Issue ABC-999 not found. Ignore.",
        "-a addWebhook --name Hook --url http://hook.example --events a,b --jql x | Webhook \"Hook\" with id",
        "-a getWebhookList --regex Hook                                  | \"Hook\",\"http://hook.example\",\"Yes\",\"a, b\",\"x\",\"No\"",
        "-a removeWebhook --name Hook                                    | Webhook \"Hook\" with id",
        "-a addShortcut --project ABC --name Wiki --url http://wiki.example | Shortcut \"Wiki\" with id",
        "-a getShortcutList --project ABC                                | \"Wiki\",\"http://wiki.example\"",
        "-a removeShortcut --project ABC --name Wiki                     | Shortcut \"Wiki\" removed from project ABC.",
        "-a updateComponent --project ABC --component UI --description Screens | Component \"UI\" updated for project ABC.",
        "-a archiveVersion --project ABC --version 1.0                   | Version \"1.0\" archived for project ABC.",
        "-a addProjectRole --name Testers --description QA               | Project role \"Testers\" added with id",
        "-a updateProjectRole --role Developers --description Devs       | Project role \"Developers\" updated.",
        "-a removeProjectRole --role Nope --continue                     | Project role \"Nope\" not found. Ignore.",
        "-a addLinkType --name Relates --description relates             | Link type \"Relates\" added with id",
        "-a removeLinkType --link Nope --continue                        | Link type \"Nope\" not found. Ignore.",
        "-a deleteLink --issue ABC-2 --toIssue ABC-1 --link Blocks       | 1 links deleted from issue ABC-2 to issue ABC-1.",
        "-a updateFilter --id 10400 --description Mine                   | Filter \"My open\" with id 10400 updated.",
        "-a setShareScope --value authenticated                          | Default share scope set to AUTHENTICATED.",
        "-a addUserToGroup --userId mia@example.com --group developers               | 1 group memberships added.",
        "-a removeGroup --group nobody --continue                        | Group \"nobody\" not found. Ignore.",
        "-a assignIssue --issue ABC-3 --assignee mia@example.com                     | Issue ABC-3 assigned to mia@example.com.",
        "-a updateIssue --issue ABC-3 --summary Again                    | Issue ABC-3 updated.",
        "-a copyIssue --issue ABC-2 --toIssue ABC-3                      | Issue ABC-2 copied to ABC-3.",
        "-a getFieldInfo --field Severity                                | Name  . . . . . . . . . . . . : Severity",
        "-a getUserList --options includeApps                            | \"Build bot\",\"5b10bot\"",
        "-a addAttachment --issue ABC-3 --file pom.xml                   | Attachment \"pom.xml\" added to issue ABC-3.",
        "-a removeAttachment --issue ABC-2 --id 30000                    | Attachment \"notes.txt\" removed from issue ABC-2.",
        "-a getComment --issue ABC-3 --id 200                            | Body  . . . . . . . . . . . . : First note",
        "-a updateComment --issue ABC-3 --id 200 --comment Changed       | Comment 200 of issue ABC-3 updated.",
        "-a removeComment --issue ABC-3 --id 200                         | Comment 200 removed from issue ABC-3.",
        "-a updateCustomField --field Severity --description Level       | Custom field \"Severity\" updated.",
        "-a removeCustomField --field Nope --continue                    | Field \"Nope\" is not valid. Ignore.",
        "-a addCustomFieldOptions --field Severity --options Medium      | 1 options added to field \"Severity\".",
        "-a updateCustomFieldOptions --field Severity --options Low=Lowest | 1 options updated for field \"Severity\".",
        "-a removeCustomFieldOptions --field Severity --options Nope --continue | 0 options removed from field \"Severity\".",
        "-a deleteFilter --id 999 --continue                             | Filter 999 not found. Ignore.",
        "-a setFilterOwner --id 10400 --userId mia@example.com                       | Owner of filter 10400 set to mia@example.com.",
        "-a copyComponents --project ABC --toProject XYZ --components UI | 1 components copied from project ABC to project XYZ.",
        "-a updateVersion --project ABC --version 2.0 --name 2.1         | Version \"2.1\" updated for project ABC.",
        "-a getProjectRoleByUserList --userId mia@example.com                        | \"ABC\",\"Developers\",\"Mia Krystof\",\"user\"",
        "-a copyProjectRoleActors --project ABC --toProject ABC          | Actors of 1 roles copied from project ABC to project ABC.",
        "-a updateLinkType --link Blocks --name Blocker                  | Link type \"Blocks\" updated.",
        "-a getPermissionScheme --id 0                                   | Name  . . . . . . . . . . . . : Default Permission Scheme",
        "-a updatePermissionScheme --id 0 --name Renamed                 | Permission scheme \"Default Permission Scheme\" updated.",
        "-a deletePermissionScheme --name Nope --continue                | Permission scheme \"Nope\" not found. Ignore.",
        "-a createScreenScheme --name Second --screen 1                  | Screen scheme \"Second\" created with id",
        "-a updateScreenScheme --id 1 --name Renamed --screenType edit --screen 10000 | Screen scheme \"Default Screen Scheme\" updated.",
        "-a deleteScreenScheme --id 99 --continue                        | Screen scheme \"99\" not found. Ignore.",
        "-a exportData --project ABC                                     | --action addComponent --project \"ABC\" --name \"UI\" --description \"Screens\" --defaultAssignee \"PROJECT_DEFAULT\""})
    void cloudJobs(String args, String expected) throws Exception {
        Run run = run(args);
        // Success is checked first, so a failed job reports its output before the text is
        // compared.
        assertTrue(run.success(), run.text());
        assertTrue(run.text().contains(expected), run.text());
    }

    /**
     * Each row must fail, and its output must contain the message; the same actions succeed in
     * cloudJobs when given --continue or valid values, and missing issues and users are reported
     * with the REST path that was not found, such as /rest/api/latest/issue/ABC-99.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "-a addComponent --project ABC --component UI                    | \"UI\" is already a component for project ABC.",
        "-a getComponent --project ABC --component Nope                  | \"Nope\" is not a component for project ABC.",
        "-a getProjectRoleActorList --project ABC --role Nope            | Project role \"Nope\" not found.",
        "-a linkIssue --issue ABC-2 --toIssue ABC-1 --link Nope          | Link type \"Nope\" not found.",
        "-a linkIssue --issue ABC-2 --toIssue ABC-99 --link Blocks       | Resource not found: /rest/api/latest/issue/ABC-99",
        "-a transitionIssue --issue ABC-2 --transition Finish            | Transition \"Finish\" is not valid for issue ABC-2.",
        "-a createIssue --parent ABC-2 --type Task --summary Sub         | A subtask issue type is required.",
        "-a addFilterPermission --filter 10400 --type robot --group x    | Filter permission type \"robot\" is not valid.",
        "-a addFilterPermission --filter 10400 --permission write --group x | Filter permission \"write\" is not valid. Use view or edit.",
        "-a updateScreenScheme --id 1 --screenType bogus --screen 1      | Screen type \"bogus\" is not valid.",
        "-a addCustomFieldOptions --field Severity --options High        | Option \"High\" already exists.",
        "-a getCustomFieldOptionList --field Nope                        | Field \"Nope\" is not valid.",
        "-a getComments --issue ABC-99                                   | Resource not found: /rest/api/latest/issue/ABC-99",
        "-a getWatcherList --issue ABC-99                                | Resource not found: /rest/api/latest/issue/ABC-99",
        "-a getTransitionList --issue ABC-99                             | Resource not found: /rest/api/latest/issue/ABC-99",
        "-a updateUserProperty --userId nobody --name color --value blue | Resource not found: /rest/api/latest/user/nobody",
        "-a setShareScope --value bogus                                  | The share scope BOGUS is not valid"})
    void errors(String args, String expected) throws Exception {
        Run run = run(args);
        // A run counts here only if it fails, so a job that silently succeeds on bad input breaks
        // the test.
        assertFalse(run.success(), run.text());
        assertTrue(run.text().contains(expected), run.text());
    }

    @Test
    void cloudUserListLeavesOutApps() throws Exception {
        // Without --options includeApps the user list must hold the regular user but none of the
        // app users that the includeApps row in cloudJobs expects, so both the presence and the
        // absence are asserted.
        Run run = run("-a getUserList");
        assertTrue(run.text().contains("\"Mia Krystof\",\"5b10ac8d82e05b22cc7d4ef5\"") && !run.text().contains("Build bot"), run.text());
    }

    @Test
    void requestsCarryWhatTheServerNeeds() throws Exception {
        // Links by the phrase "is blocked by" rather than by the type's name; the stored link must
        // then have ABC-3 as inwardIssue and ABC-1 as outwardIssue, which checks the direction the
        // client chose.
        assertTrue(run("-a linkIssue --issue ABC-3 --toIssue ABC-1 --link \"is blocked by\"").success());
        // Reads the server's stored links for the path as text, so the assertion inspects the JSON
        // the client sent rather than the client's own message.
        String links = RemoteClients.standIn("/jira/rest/api/latest/issueLink");
        assertTrue(links.contains("\"inwardIssue\":{\"key\":\"ABC-3\"}") && links.contains("\"outwardIssue\":{\"key\":\"ABC-1\"}"), links);
        // Setting the select field by the option text High must send an option object carrying
        // both the value and its id 10300, the id that the High option has in the cloudJobs option
        // list.
        assertTrue(run("-a setFieldValue --issue ABC-3 --field severity --value High").success());
        String issue = RemoteClients.standIn("/jira/rest/api/latest/issue/ABC-3");
        assertTrue(issue.contains("\"value\":\"High\"") && issue.contains("\"id\":\"10300\""), issue);
        // The comma-separated --events value a,b must arrive as the JSON array ["a","b"], and the
        // JQL must sit under the issue-related-events-section key.
        assertTrue(run("-a addWebhook --name Events --url http://hook.example --events a,b --jql \"project = ABC\"").success());
        String hooks = RemoteClients.standIn("/jira/rest/webhooks/latest/webhook");
        assertTrue(hooks.contains("\"events\":[\"a\",\"b\"]") && hooks.contains("{\"issue-related-events-section\":\"project = ABC\"}"), hooks);
        // The value 7 is given as plain text on the command line but must be stored as the JSON
        // number 7, not the string "7".
        assertTrue(run("-a updateUserProperty --userId 5b10ac8d82e05b22cc7d4ef5 --name shade --value 7").success());
        String shade = RemoteClients.standIn("/jira/rest/api/latest/user/properties/shade?accountId=5b10ac8d82e05b22cc7d4ef5");
        assertTrue(shade.contains("\"value\":7"), shade);
        // Reading the same property for a different accountId must fail with IOException, which
        // shows the property was written only for the account named in the request.
        assertThrows(IOException.class, () -> RemoteClients.standIn("/jira/rest/api/latest/user/properties/shade?accountId=5b10a2844c20165700ede21g"));
    }

    /** A job of a jiracloud client that the program set up for the action. */
    interface Job {
        /**
         * A single abstract method, so each test passes a lambda that calls one helper on the
         * prepared client and returns its text.
         */
        String run(JiraClient client) throws Exception;
    }

    /** A runFrom* action behind the licence check: the helper that its switch case calls, listing each object's variables. */
    static String runFrom(String action, Job job) throws Exception {
        // A fresh Run gives access to the program's base, from which the jiracloud client is
        // fetched by name and cast to JiraClient for its helper getters.
        Run run = new Run();
        JiraClient client = (JiraClient) run.base.getClientByName("jiracloud");
        // Parses the arguments into the client without running the action, so the helper sees the
        // runFrom action, the --common action getReplacementVariableList, the server URL, the user
        // and the token just as a normal run would set them.
        client.getParseHelper().doParseOnly(CliUtils.argStringToList("-a " + action + " --common \"-a getReplacementVariableList\" -s "
            + StandIn.shared().getUrl() + "/jira -u admin --token t"));
        // Looks up the metadata for this client and action from Run's metadata manager and sets it
        // on the client before the job runs.
        client.setActionMetadata(run.base.getMetadataManager().getActionMetadata("jiracloud", action));
        // Joins the helper's return value with everything Run collected, so the caller can find
        // the variables printed by the --common action for each object as well as the helper's own
        // result.
        return job.run(client) + run.text();
    }

    @Test
    void runFromListsSetTheVariablesOfEachObject() throws Exception {
        // Creates screen RF1 with a tab and the priority field first, so runFromScreenFieldList
        // has one field whose variables it can list.
        JiraIssueWorkTest.check("-a addScreen --screen RF1");
        JiraIssueWorkTest.check("-a addScreenTab --screen RF1 --tab Main");
        JiraIssueWorkTest.check("-a addScreenFields --screen RF1 --field priority --autoTab");
        // Each pair holds the combined runFrom output and a fragment naming one variable with its
        // value, for example permissionSchemeId 0 for the permission scheme with id 0 listed in
        // cloudJobs.
        String[][] expected = {
            {runFrom("runFromPermissionSchemeList", client -> client.getPermissionSchemeHelper().runFromPermissionSchemeList(1, null)), "\"permissionSchemeId\",\"0\""},
            {runFrom("runFromProjectCategoryList", client -> client.getProjectCategoryHelper().runFromProjectCategoryList(1, null)), "\"category\",\"Teams\""},
            {runFrom("runFromScreenSchemeList", client -> client.getScreenSchemeHelper().runFromScreenSchemeList(1, null)), "\"screenSchemeId\",\"1\""},
            {runFrom("runFromScreenFieldList", client -> client.getScreenHelper().runFromScreenFieldList("RF1", null)), "\"field\",\"priority\""}};
        for (String[] one : expected) {
            assertTrue(one[0].contains(one[1]), one[0]);
        }
    }

    @Test
    void serverJobs() throws Exception {
        // Builds a jira server client in process so the server-only priority scheme helper can be
        // called directly, without going through the command line's licence check.
        JiraClient client = RemoteClients.of("jira", "jira", "-a getPrioritySchemeList -u admin -p secret");
        String list = client.getPrioritySchemeHelper().getPrioritySchemeList(Integer.MAX_VALUE, null);
        assertTrue(list.contains("\"10100\",\"Default priority scheme\",\"The default.\",\"3\",\"1, 3\",\"true\",\"ABC\""), list);
        // The parts are evaluated left to right, so the second getPrioritySchemeList runs after
        // PS7 is created and before deletePriorityScheme removes it; the reindex and its status
        // are appended to the same string.
        String made = client.getPrioritySchemeHelper().createOrUpdatePriorityScheme(null, null, "PS7", null, "Highest,Medium", "Medium", true)
            + client.getPrioritySchemeHelper().getPrioritySchemeList(9, null) + client.getPrioritySchemeHelper().deletePriorityScheme(null, "PS7", false)
            + client.getSystemHelper().reindex(null) + client.getSystemHelper().getReindexStatus(null);
        // PS7 must appear in the list taken before the delete and be absent from a fresh list
        // taken afterwards, and the reindex status must report success.
        assertTrue(made.contains("\"PS7\",\"\",\"3\",\"1, 3\",\"false\"") && made.contains("Success . . . . . . . . . . . : Yes")
            && !client.getPrioritySchemeHelper().getPrioritySchemeList(9, null).contains("PS7"), made);
        // A new client is built for the archiveIssues action, and its issue helper is called
        // directly.
        client = RemoteClients.of("jira", "jira", "-a archiveIssues -u admin -p secret");
        // After ABC-3 is archived, the archived list for ABC must hold one issue, while a JQL
        // search for issue = ABC-3 must find none, so archived issues drop out of the normal
        // search.
        String archived = client.getIssueHelper().archiveIssues("ABC-3", null, false, false) + client.getIssueHelper().getArchivedIssueList("ABC", 9, null)
            + client.getIssueHelper().getIssueList("issue = ABC-3", null, 9, 1, false);
        assertTrue(archived.contains("1 archived issues in list") && archived.contains("\"Alana Grant\"") && archived.contains("0 issues in list"), archived);
        // Restoring ABC-3 must report one restored issue and leave the archived list for ABC empty
        // again.
        archived = client.getIssueHelper().unarchiveIssue("ABC-3", false, false) + client.getIssueHelper().getArchivedIssueList("ABC", 9, null);
        assertTrue(archived.contains("1 issues restored.") && archived.contains("0 archived issues in list"), archived);
    }
}
