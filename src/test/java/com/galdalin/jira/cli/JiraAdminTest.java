/*
 * Drives jira administration actions through the jiracloud client against the server at
 * StandIn.shared()'s URL and checks each command's success flag and output text. The parameterized
 * table runs its rows in declaration order against that one server. Every row's expected text
 * therefore depends on what earlier rows made, changed or removed, and rows cannot be reordered or
 * run alone. The four tests after it send their commands through JiraIssueWorkTest.check. Three of
 * them work on objects named with a 7 (N7, WF7, S7), names no table row uses; the membership test
 * uses a group called gone.
 */
package com.galdalin.jira.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.common.cli.Run;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.StandIn;

/**
 * The jira administration jobs through the cloud client against the stand-in, in order: each kind is made twice,
 * changed, read back, removed and listed again.
 */
class JiraAdminTest {

    /**
     * Each row is a command and a fragment its output must contain, split at the bar. Chains to
     * keep intact when editing: qa-team gets two members and loses one, so its user list shows 1.
     * DEF gets an issue and is deleted, so both its project search and its issue search come back
     * empty. PSA is archived and hidden, restored, given PSA-1, trashed and restored, after which
     * PSA-1 is found again. Version 4.0 is deleted with --fixVersions 3.0, so GHI-1, which had
     * 4.0, is then found under fixVersion 3.0 and under no affectedVersion 4.0.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "-a addUser --userId jdoe --userEmail jdoe@example.com --userFullName \"John Doe\" | User \"jdoe\" added.",
        "-a addUser --userId ann --userEmail ann@example.com --userFullName \"Ann Lee\"   | User \"ann\" added.",
        "-a addGroup --group qa-team                                                     | Group \"qa-team\" added.",
        "-a addGroup --group ops                                                         | Group \"ops\" added.",
        "-a addUserToGroup --userId \"John Doe,Ann Lee\" --group qa-team                 | 2 group memberships added.",
        "-a removeUserFromGroup --userId \"Ann Lee\" --group qa-team                      | 1 group memberships removed.",
        "-a getUserList --group qa-team                                                  | 1 users in list",
        "-a getUser --userId \"John Doe\"                                                  | : qa-team",
        "-a removeGroup --group ops                                                      | Group \"ops\" removed.",
        "-a getGroupList --regex o.*                                                     | 0 groups in list",
        "-a removeUser --userId \"Ann Lee\"                                                | User \"Ann Lee\" removed.",
        "-a getUserList --regex A.*                                                      | \"Alana Grant\",\"5b10a2844c20165700ede21g\"",
        "-a getUserList --regex An.*                                                     | 0 users in list",
        "-a createProject --project DEF --name Delta --lead mia@example.com --category Teams | created with key DEF",
        "-a createIssue --project DEF --type Task --summary Doomed                        | Issue DEF-1 created.",
        "-a createProject --project GHI --name Gamma --lead mia@example.com               | created with key GHI",
        "-a getProject --project GHI                                                     | : Default Issue Type Scheme",
        "-a createIssue --project GHI --type Task --summary Hello --priority Medium      | Issue GHI-1 created.",
        "-a updateIssue --issue GHI-1 --summary \"Hello again\" --priority Highest        | Issue GHI-1 updated.",
        "-a getIssueList --jql \"project = GHI\"                                          | \"GHI-1\",\"GHI\",\"Task\",\"Hello again\",\"To Do\",\"Highest\"",
        "-a createIssue --project GHI --type nobody --summary Hello                      | Issue type \"nobody\" not found.",
        "-a updateProject --project GHI --description Changed                            | Project GHI updated.",
        "-a getProjectList --regex Gamma                                                 | \"Gamma\",\"Changed\",\"Mia Krystof\"",
        "-a deleteProject --project DEF                                                  | Project DEF deleted.",
        "-a getProjectList --regex D.*                                                   | 0 projects in list",
        "-a getIssueList --jql \"project = DEF\"                                          | 0 issues in list",
        "-a createProject --project PSA --name Psa --lead mia@example.com                 | created with key PSA",
        "-a archiveProject --project PSA                                                 | Project PSA archived.",
        "-a getProjectList --regex Psa                                                   | 0 projects in list",
        "-a unarchiveProject --project PSA                                               | Project PSA restored.",
        "-a createIssue --project PSA --type Task --summary Kept                         | Issue PSA-1 created.",
        "-a deleteProject --project PSA --options trash                                  | Project PSA moved to the trash.",
        "-a getProjectList --regex Psa                                                   | 0 projects in list",
        "-a getIssueList --jql \"project = PSA\"                                          | 0 issues in list",
        "-a restoreProject --project PSA                                                 | Project PSA restored.",
        "-a getIssueList --jql \"project = PSA\"                                          | \"PSA-1\"",
        "-a getProjectList --regex Psa                                                   | \"PSA\",",
        "-a cloneProject --project ABC --toProject PSC --cloneIssues                     | Successfully completed clone of project ABC to project PSC.",
        "-a getFieldValue --issue PSC-1 --field Severity --withId                        | High (10300)",
        "-a getProject --project PSC                                                     | : First project",
        "-a addVersion --project GHI --version 3.0                                       | Version \"3.0\" with id",
        "-a addVersion --project GHI --version 4.0                                       | Version \"4.0\" with id",
        "-a updateVersion --project GHI --version 3.0 --description Third                | Version \"3.0\" updated",
        "-a getVersion --project GHI --version 3.0                                       | : Third",
        "-a updateIssue --issue GHI-1 --fixVersions 4.0 --affectsVersions 4.0            | Issue GHI-1 updated.",
        "-a deleteVersion --project GHI --version 4.0 --fixVersions 3.0                  | Version \"4.0\" deleted",
        "-a getIssueList --jql \"project = GHI and fixVersion = 3.0\"                     | \"GHI-1\"",
        "-a getIssueList --jql \"project = GHI and affectedVersion = 4.0\"                | 0 issues in list",
        "-a getVersionList --project GHI                                                 | 1 versions in list",
        "-a addComponent --project GHI --component API --lead mia@example.com            | Component \"API\" with id",
        "-a addComponent --project GHI --component DB                                    | Component \"DB\" with id",
        "-a updateComponent --project GHI --component DB --description Storage           | Component \"DB\" updated",
        "-a removeComponent --project GHI --component API                                | Component \"API\" removed",
        "-a getComponentList --project GHI                                               | 1 components in list",
        "-a getComponent --project GHI --component DB                                    | : Storage",
        "-a addProjectRole --name Auditors                                               | Project role \"Auditors\" added",
        "-a addProjectRole --name Ops                                                    | Project role \"Ops\" added",
        "-a updateProjectRole --role Auditors --description Audit                        | Project role \"Auditors\" updated.",
        "-a removeProjectRole --role Ops                                                 | Project role \"Ops\" removed.",
        "-a getProjectRoleList --regex Au.*                                              | \"Auditors\",\"Audit\"",
        "-a getProjectRoleList --regex Op.*                                              | 0 project roles in list",
        "-a getProjectRoleList --project GHI --regex Au.*                                | \"Auditors\",\"Audit\"",
        "-a addProjectRoleActors --project GHI --role Auditors --group admins            | 1 actors added",
        "-a getProjectRoleActorList --project GHI --role Auditors                        | \"admins\"",
        "-a addProjectRoleActors --project XYZ --role Administrators --group admins --userId alana@example.com | 2 actors added",
        "-a removeProjectRoleActors --project XYZ --role Administrators --group admins   | 1 actors removed",
        "-a getProjectRoleActorList --project XYZ --role Administrators                  | \"5b10a2844c20165700ede21g\",\"Alana Grant\"",
        "-a addCustomField --field Squad --type textfield                                | Custom field \"Squad\" added with id",
        "-a addCustomField --field Size --type select                                    | Custom field \"Size\" added with id",
        "-a getCustomFieldContextList --field Size                                       | \"Default Configuration Scheme for Size\",\"\",\"true\",\"true\"",
        "-a updateCustomField --field Squad --description People                         | Custom field \"Squad\" updated.",
        "-a removeCustomField --field Squad                                              | Custom field \"Squad\" with id",
        "-a getCustomFieldList --regex S.*                                               | 2 fields in list",
        "-a addCustomFieldContext --field Size --name First                              | Context",
        "-a addCustomFieldContext --field Size --name Second                             | Context",
        "-a updateCustomFieldContext --field Size --context First --description One      | Context",
        "-a removeCustomFieldContext --field Size --context Second                       | Context",
        "-a getCustomFieldContextList --field Size                                       | \"First\",\"One\",\"true\",\"true\",\"\",\"\"",
        "-a addCustomFieldOptions --field Size --options S --options M --options L       | 3 options added",
        "-a disableCustomFieldOptions --field Size --options M                           | 1 options disabled",
        "-a updateCustomFieldOptions --field Size --options L=XL                         | 1 options updated",
        "-a removeCustomFieldOptions --field Size --options S                            | 1 options removed",
        "-a getCustomFieldOptionList --field Size                                        | \"M\",\"\",\"true\"",
        "-a addCustomFieldContextToProject --field Size --context First --project XYZ   | added to projects \"XYZ\".",
        "-a getCustomFieldContextList --field Size                                       | \"First\",\"One\",\"true\",\"false\",\"\",\"XYZ\"",
        "-a updateCustomFieldContext --field Size --context First --issueType Task       | Context",
        "-a getCustomFieldContextList --field Size                                       | \"First\",\"One\",\"false\",\"false\",\"Task\",\"XYZ\"",
        "-a addCustomFieldContext --field Size --name Third --project GHI --issueType Task | Context",
        "-a getCustomFieldContextList --field Size                                       | \"Third\",\"\",\"false\",\"false\",\"Task\",\"GHI\"",
        "-a removeCustomFieldContextFromProject --field Size --context Third --project GHI | removed from projects \"GHI\".",
        "-a getCustomFieldContextList --field Size                                       | \"Third\",\"\",\"false\",\"true\",\"Task\",\"\"",
        "-a addScreen --screen S1 --description One                                      | Screen \"S1\" added",
        "-a addScreen --screen S2                                                        | Screen \"S2\" added",
        "-a updateScreen --screen S1 --description First                                 | updated.",
        "-a removeScreen --screen S2                                                     | removed.",
        "-a getScreenList --regex S\\d                                                   | \"S1\",\"First\"",
        "-a addScreenFields --screen S1 --field summary --autoTab                        | added to screen \"S1\".",
        "-a copyScreen --screen S1 --name S3                                             | Screen \"S1\" copied to \"S3\".",
        "-a getScreenFieldList --screen S3                                               | \"S3\",\"Field Tab\",\"summary\",\"Summary\"",
        "-a copyScreen --screen \"ABC: Task Screen\" --name S4                         | Screen \"ABC: Task Screen\" copied to \"S4\".",
        "-a getScreenTabList --screen S4                                                 | \"S4\",",
        "-a createScreenScheme --name SS1 --screen S1                                    | Screen scheme \"SS1\" created",
        "-a createScreenScheme --name SS2 --screen 1                                     | Screen scheme \"SS2\" created",
        "-a updateScreenScheme --screenScheme SS1 --description Changed                  | Screen scheme \"SS1\" updated.",
        "-a deleteScreenScheme --name SS2                                                | Screen scheme \"SS2\" deleted.",
        "-a getScreenSchemeList --regex SS.*                                             | \"SS1\",\"Changed\"",
        "-a createPermissionScheme --name P1                                             | Permission scheme \"P1\" created",
        "-a createPermissionScheme --name P2                                             | Permission scheme \"P2\" created",
        "-a updatePermissionScheme --permissionScheme P1 --description One               | Permission scheme \"P1\" updated.",
        "-a deletePermissionScheme --name P2                                             | Permission scheme \"P2\" deleted.",
        "-a getPermissionSchemeList --regex P\\d                                         | \"P1\",\"One\"",
        "-a addPermission --permissionScheme P1 --permission BROWSE_PROJECTS --group developers | added",
        "-a addPermission --permissionScheme P1 --permission ADMINISTER --group admins   | added",
        "-a addPermission --permissionScheme P1 --permission BROWSE_PROJECTS --role Developers | added to projectRole \"Developers\"",
        "-a removePermission --permissionScheme P1 --permission ADMINISTER --group admins | removed",
        "-a getPermissionList --permissionScheme P1                                      | 2 permissions in list",
        "-a exportData --permissionScheme P1                                             | --action addPermission --permissionScheme \"P1\" --permission \"BROWSE_PROJECTS\"",
        "-a createWorkflow --name WF1                                                    | Workflow \"WF1\" created.",
        "-a addWorkflowStep --workflow WF1 --step Check --status Done                    | WorkflowStep \"Check\" with id",
        "-a getTransitionFunctionList --workflow WF1                                     | 0 transition functions in list",
        "-a copyWorkflow --workflow jira --name WF2                                      | Workflow \"WF2\" created as a copy of \"jira\".",
        "-a deleteWorkflow --workflow WF1                                                | Workflow 'WF1' deleted.",
        "-a createWorkflow --name WF1                                                    | Workflow \"WF1\" created.",
        "-a getWorkflowStepList --workflow WF1                                           | 1 workflow steps in list",
        "-a deleteWorkflow --workflow WF1                                                | Workflow 'WF1' deleted.",
        "-a getWorkflowList --regex WF.*                                                 | 1 workflows in list",
        "-a addWorkflowStep --workflow WF2 --step Review --status \"In Progress\"        | WorkflowStep \"Review\" with id",
        "-a addWorkflowStep --workflow WF2 --step Closed --status Done                   | WorkflowStep \"Closed\" with id",
        "-a removeWorkflowStep --workflow WF2 --step Review                              | WorkflowStep \"Review\" with id",
        "-a removeWorkflowStep --workflow WF2 --step Done                                | Remote error: Invalid request. Response code: 400",
        "-a getWorkflowStepList --workflow WF2                                           | 4 workflow steps in list",
        "-a getWorkflowStep --workflow WF2 --step Closed                                 | Workflow step information for Closed",
        "-a addWorkflowStep --workflow jira --step Triage --status \"To Do\"            | WorkflowStep \"Triage\" with id",
        "-a getWorkflowStepList --workflow jira                                          | 4 workflow steps in list",
        "-a exportWorkflow --workflow WF2                                                | <workflow name=\"WF2\"",
        "-a removeWorkflowStep --workflow WF2 --step nobody                              | Workflow step \"nobody\" not found.",
        "-a addCustomEvent --event Shipped --template \"Generic Event\"                  | Event \"Shipped\" added with id",
        "-a addCustomEvent --event Reviewed --description Checked --template 2          | Event \"Reviewed\" added with id",
        "-a removeCustomEvent --event Shipped                                           | Event \"Shipped\" with id",
        "-a getEventList --regex [SR].*                                                  | 1 events in list",
        "-a getEventList --regex Re.*                                                   | \"Reviewed\",\"Checked\",\"Inactive\",\"Yes\",\"Yes\",\"Issue Updated\"",
        "-a removeCustomEvent --event nobody                                            | Event \"nobody\" not found.",
        "-a createNotificationScheme --name N1 --description One                        | Notification scheme \"N1\" created with id",
        "-a createNotificationScheme --name N2                                          | Notification scheme \"N2\" created with id",
        "-a updateNotificationScheme --notificationScheme N1 --description Changed      | Notification scheme \"N1\" with id",
        "-a deleteNotificationScheme --notificationScheme N2                            | Notification scheme \"N2\" with id",
        "-a getNotificationSchemeList --regex N\\d                                      | 1 notification schemes in list",
        "-a addNotification --notificationScheme N1 --event \"Issue Created\" --recipientType Group --recipient developers | Notification for \"Group\" with id",
        "-a addNotification --notificationScheme N1 --event \"Issue Updated\" --recipientType \"Current Assignee\" | Notification for \"Current Assignee\" with id",
        "-a removeNotification --notificationScheme N1 --event \"Issue Updated\" --recipientType \"Current Assignee\" | removed from notification scheme \"N1\"",
        "-a getNotificationList --notificationScheme N1                                 | 1 notifications in list",
        "-a exportData --notificationScheme N1                                          | --event \"Issue Created\" --recipientType \"Group\" --recipient \"developers\"",
        "-a addNotification --notificationScheme N1 --event nobody --recipientType Group --recipient developers | Event \"nobody\" not found.",
        "-a exportData --notificationScheme N1                                          | --action createNotificationScheme --name \"N1\" --description \"Changed\"",
        "-a getIssueSecuritySchemeList                                                  | \"10101\",\"Partners\",\"Staff and partners.\"",
        "-a deleteIssueSecurityScheme --id 10101                                        | Entry 10101 deleted.",
        "-a getIssueSecuritySchemeList                                                  | 1 entries in list",
        "-a createIssueTypeScheme --issueTypeScheme ITS1 --issueType Task                | Issue type scheme \"ITS1\" created",
        "-a createIssueTypeScheme --issueTypeScheme ITS2 --issueType Task                | Issue type scheme \"ITS2\" created",
        "-a updateIssueTypeScheme --issueTypeScheme ITS1 --description One               | Issue type scheme \"ITS1\" updated.",
        "-a deleteIssueTypeScheme --issueTypeScheme ITS2                                 | deleted.",
        "-a getIssueTypeSchemeList                                                       | \"ITS1\",\"One\",\"\",\"Task\"",
        "-a createIssueTypeScreenScheme --name I1 --screenScheme SS1                     | \"I1\" created",
        "-a getIssueTypeScreenSchemeList                                                 | \"I1\"",
        "-a addIssueTypeScreenSchemeAssociation --issueTypeScreenScheme I1 --issueType Task --screenScheme SS1 | Association added",
        "-a addIssueTypeScreenSchemeAssociation --issueTypeScreenScheme I1 --issueType Sub-task --screenScheme SS1 | Association added",
        "-a removeIssueTypeScreenSchemeAssociation --issueTypeScreenScheme I1 --issueType Task | Association removed",
        "-a removeIssueTypeScreenSchemeAssociation --issueTypeScreenScheme I1 --issueType nobody | Issue type \"nobody\" not found.",
        "-a addIssueTypeScreenSchemeAssociation --issueTypeScreenScheme I1 --issueType Sub-task --screenScheme SS1 | Remote error: An issue type is already mapped",
        "-a getIssueTypeScreenSchemeList --outputFormat 2                                | \"I1\",\"\",\"true\",\"\",\"Sub-task:SS1,default:SS1\"",
        "-a createWorkflowScheme --name W1 --workflow jira                               | Workflow scheme \"W1\" created.",
        "-a getWorkflowSchemeList                                                        | \"W1\"",
        "-a associateWorkflow --workflowScheme W1 --workflow \"ABC workflow\" --issueType Task | associated to issue type \"Task\"",
        "-a getWorkflowScheme --workflowScheme W1                                        | 10001 . . . . . . . . . . . : ABC workflow",
        "-a addFieldConfiguration --name F1                                              | Field configuration \"F1\" created",
        "-a getFieldConfigurationList                                                    | \"F1\"",
        "-a createFieldConfigurationScheme --name FS1                                    | Field configuration scheme \"FS1\" created",
        "-a getFieldConfigurationSchemeList                                              | \"FS1\"",
        "-a addFieldConfigurationSchemeAssociation --fieldConfigurationScheme FS1 --fieldConfiguration F1 --issueType Task | Association added",
        "-a addFieldConfigurationSchemeAssociation --fieldConfigurationScheme FS1 --fieldConfiguration F1 --issueType Sub-task | Association added",
        "-a removeFieldConfigurationSchemeAssociation --fieldConfigurationScheme FS1 --issueType Task | Association removed",
        "-a getFieldConfigurationSchemeList --outputFormat 2                              | \"FS1\",\"\",\"true\",\"\",\"Sub-task:F1\"",
        "-a createIssueType --name Spike --type subtask                                   | Issue type \"Spike\" created",
        "-a createIssueType --name Bug --description Defect                              | Issue type \"Bug\" created",
        "-a createIssue --project GHI --type Bug --summary Bugged                         | Issue GHI-2 created.",
        "-a getIssueTypeList --regex Sp.*                                                | \"Yes\",\"Spike\",\"\"",
        "-a deleteIssueType --issueType Bug                                              | deleted.",
        "-a getIssueTypeList --regex B.*                                                 | 0 issue types in list",
        "-a createIssue --project GHI --type Bug --summary nobody                        | Issue type \"Bug\" not found.",
        "-a getUser --userId nobody.here                                                 | User \"nobody.here\" is not valid.",
        "-a getWorkflow --workflow nobody                                                | Workflow \"nobody\" not found."})
    void madeChangedReadBackAndRemoved(String args, String expected) throws Exception {
        // Every row gets the same server URL with /jira appended. More chains: First's row in the
        // Size context list changes in its last columns as First is tied to project XYZ and then
        // to issue type Task. The Third context, added for GHI, shows an empty last column once
        // GHI is removed from it. The Bug issue type is created, used for GHI-2 and deleted, so a
        // later createIssue with it fails.
        Run run = Run.of(null, "jiracloud --server " + StandIn.shared().getUrl() + "/jira " + args);
        // A row is expected to fail only when its arguments contain nobody or its fragment begins
        // with Remote error; every other row must succeed. The Bug row near the end fails because
        // that type was deleted two rows before, and its summary text nobody is what marks it as
        // failing; nobody.here marks the invalid user row the same way. Removing step Done from
        // WF2 and mapping Sub-task in I1 a second time are the rows expected to fail remotely.
        assertEquals(!args.contains("nobody") && !expected.startsWith("Remote error"), run.success(), run.text());
        // Containment rather than equality lets a row pin only a fragment, such as the text up to
        // with id, one quoted CSV row, or a count line like 0 projects in list, without fixing the
        // rest of the output.
        assertTrue(run.text().contains(expected), run.text());
    }

    /**
     * Adds one user to a new group and to developers named twice, removes the new group, and
     * counts how often developers shows in the user's details.
     */
    @Test
    void membershipsAreKeptOnceAndGoWithTheirGroup() throws Exception {
        JiraIssueWorkTest.check("-a addGroup --group gone");
        // The group list repeats developers, and the count below requires that this gives a single
        // membership, not two.
        JiraIssueWorkTest.check("-a addUserToGroup --userId mia@example.com --group gone,developers,developers");
        // Both outputs are joined into one string, so the count below covers the removal's text as
        // well as the user's group lines.
        String user = JiraIssueWorkTest.check("-a removeGroup --group gone") + JiraIssueWorkTest.check("-a getUser --userId mia@example.com", "!gone");
        // split leaves one more piece than there are separators inside the text, so one ":
        // developers" gives two pieces and the result 1. A membership listed twice would give 2.
        assertEquals(1, user.split(": developers").length - 1, user);
    }

    /**
     * Builds a scheme in which one of two recipients for Issue Created is removed, then pins the
     * columns of the notification, scheme and event listings.
     */
    @Test
    void notificationsListedWithTheirColumns() throws Exception {
        // N7 starts empty; the next two commands give the Issue Created event a group recipient
        // and a user recipient.
        JiraIssueWorkTest.check("-a createNotificationScheme --name N7");
        JiraIssueWorkTest.check("-a addNotification --notificationScheme N7 --event \"Issue Created\" --recipientType Group --recipient developers");
        JiraIssueWorkTest.check("-a addNotification --notificationScheme N7 --event \"Issue Created\" --recipientType User --recipient mia@example.com");
        // The user recipient is removed again, so only the group recipient should remain in the
        // list below.
        JiraIssueWorkTest.check("-a removeNotification --notificationScheme N7 --event \"Issue Created\" --recipientType User --recipient mia@example.com");
        // The fragments pin the header, the event name that opens a row, and the group recipient
        // that closes it. The last fragment carries the ! prefix, as do the fragments in the other
        // tests that name items earlier steps removed.
        JiraIssueWorkTest.check("-a getNotificationList --notificationScheme N7", "\"Event\",\"Id\",\"Recipient Type\",\"Recipient\"\n",
            "\"Issue Created\",", "\"Group\",\"developers\"\n", "!5b10ac8d82e05b22cc7d4ef5");
        // The scheme listing is checked only for its header row.
        JiraIssueWorkTest.check("-a getNotificationSchemeList --regex N7", "\"Id\",\"Name\",\"Description\",\"Delete Enabled\",\"Projects\"\n");
        // The event listing is also checked only for its header row, from Status through
        // Workflows.
        JiraIssueWorkTest.check("-a getEventList", "\"Status\",\"Custom\",\"Delete Enabled\",\"Template\",\"Notification Schemes\",\"Workflows\"\n");
    }

    /**
     * Copies the jira workflow and edits transitions of its To Do step, tracking the order of
     * Skip's post functions through a move and two removals.
     */
    @Test
    void workflowCopiedWithItsTransitionsAndTheirFunctions() throws Exception {
        // WF7 starts as a copy of jira, so it already has the To Do step and the Start Progress
        // transition that the later list shows.
        JiraIssueWorkTest.check("-a copyWorkflow --workflow jira --name WF7");
        // The copy is listed with the description The default workflow.
        JiraIssueWorkTest.check("-a getWorkflowList --regex WF7", "\"WF7\",\"The default workflow.\"");
        // Skip gets --transition 3 and a description, which appears as Shortcut in the list below;
        // Loop gets neither.
        JiraIssueWorkTest.check("-a addTransition --workflow WF7 --step \"To Do\" --name Skip --transition 3 --description Shortcut");
        JiraIssueWorkTest.check("-a addTransition --workflow WF7 --step \"To Do\" --name Loop");
        JiraIssueWorkTest.check("-a addTransitionFunction --workflow WF7 --step \"To Do\" --transition Loop --type validator --functionKey com.example:v");
        // Loop is removed together with the validator just added to it, so the list below must not
        // show Loop.
        JiraIssueWorkTest.check("-a removeTransition --workflow WF7 --step \"To Do\" --transition Loop");
        // Shared tail for the commands on Skip's post functions; each command puts its own
        // --functionKey or --name in front of it.
        String skip = " --workflow WF7 --step \"To Do\" --transition Skip --type postfunction";
        // a is added before b, which fixes their starting positions for the move below.
        JiraIssueWorkTest.check("-a addTransitionFunction --functionKey com.example:a" + skip);
        JiraIssueWorkTest.check("-a addTransitionFunction --functionKey com.example:b" + skip);
        // With a and b at positions 1 and 2, moving position 2 after position 0 puts b first,
        // reported as one slot up. This leaves a at 2, the position the next removal reports.
        JiraIssueWorkTest.check("-a moveTransitionFunction --name 2 --after 0" + skip, "moved up 1 slots.");
        // Here --name takes a function key; in the later removal it takes a position.
        JiraIssueWorkTest.check("-a removeTransitionFunction --name com.example:a" + skip, "at position 2 removed");
        // Skip now holds only b at position 1, while the copied Start Progress transition still
        // shows a post function at position 2. Neither the removed transition nor the removed
        // function appears.
        JiraIssueWorkTest.check("-a getTransitionFunctionList --workflow WF7", "\"Skip\",\"Shortcut\",\"1\",\"To Do\",\"POST_FUNCTION\",\"1\",\"com.example:b\"\n",
            "\"Start Progress\",\"\",\"1\",\"To Do\",\"POST_FUNCTION\",\"2\",", "!Loop", "!com.example:a");
        // Removing position 1 takes b, the last function left on Skip.
        JiraIssueWorkTest.check("-a removeTransitionFunction --name 1" + skip, "at position 1 removed");
        // The list covers every transition of WF7, so b must not show anywhere in it.
        JiraIssueWorkTest.check("-a getTransitionFunctionList --workflow WF7", "!com.example:b");
    }

    /**
     * Traces the field order on one tab through two moves.
     */
    @Test
    void screenFieldMovedAfterAnother() throws Exception {
        JiraIssueWorkTest.check("-a addScreen --screen S7");
        // S7 gets an explicit tab T1, and all three fields go onto it, as the T1 column in the
        // listing below shows.
        JiraIssueWorkTest.check("-a addScreenTab --screen S7 --tab T1");
        // Fields start in the order description, summary, priority.
        JiraIssueWorkTest.check("-a addScreenFields --screen S7 --tab T1 --field description,summary,priority");
        // Moving description after summary gives summary, description, priority; the message names
        // the field by display name and id.
        JiraIssueWorkTest.check("-a updateScreenField --screen S7 --field description --after summary", "Field \"Description\" (\"description\") moved.");
        // After this move the expected listing puts priority first, so the order becomes priority,
        // summary, description.
        JiraIssueWorkTest.check("-a updateScreenField --screen S7 --field priority --after @first");
        // The fragment spans three listing rows, so it fixes their order, each row giving screen,
        // tab, field id and field name.
        JiraIssueWorkTest.check("-a getScreenFieldList --screen S7", "\"priority\",\"Priority\"\n\"S7\",\"T1\",\"summary\",\"Summary\"\n\"S7\",\"T1\",\"description\"");
    }
}
