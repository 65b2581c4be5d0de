/*
 * Drives the command-line client's helper methods through JUnit against the server from
 * StandIn.shared(), and checks the printed results. Each test fills a LinkedHashMap whose keys are
 * pipe-separated strings: the action arguments first, then text that must appear, or must not
 * appear when it starts with "!". check passes each key to job, which gets a freshly parsed client
 * from client(), runs the lambda, and joins the result with the run's output. The ordered tests
 * share server state, so later jobs read back what earlier ones wrote, such as project ALPHA and
 * the repository renamed uno. JUnit's OrderAnnotation orderer runs the methods without @Order
 * after the ordered ones, so those tests see that state too.
 */
package com.galdalin.bitbucket.cli;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.bitbucket.cli.objects.RemoteBranchRestriction;
import com.galdalin.bitbucket.cli.objects.RemoteMatcher;
import com.galdalin.common.cli.ExitResult2;
import com.galdalin.common.cli.Run;
import com.galdalin.common.cli.utils.CliUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.StandIn;

/**
 * The Bitbucket server client: its licence refusal at the program's start, then its jobs behind the check, called on
 * a client that the program set up (base.getClientByName and the parsed arguments) against the stand-in.
 * The list jobs run first, then each job that writes is read back by a get or list.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BitbucketClientTest {

    /**
     * One call on an already parsed client. An ExitResult2 result is rendered as its summary and
     * data; any other result is rendered through string concatenation.
     */
    interface Job {
        Object run(BitbucketClient client) throws Exception;
    }

    /**
     * Starts with a space so it can be appended directly to an action string. It points the client
     * at the /bitbucket path under the shared server's base URL and supplies the admin
     * credentials.
     */
    static String server() throws Exception {
        return " --server " + StandIn.shared().getUrl() + "/bitbucket --user admin --password secret";
    }

    /** The client of a new program run, with these arguments parsed, and the run's output. */
    static Object[] client(String args) throws Exception {
        // A new Run is built on every call. Its base supplies the client by name, and its text()
        // later supplies the output collected while the job ran.
        Run run = new Run();
        BitbucketClient client = (BitbucketClient) run.base.getClientByName("bitbucket");
        // Parses without running an action. The connection options go after the job's own
        // arguments, so "-a getUserList --regex d.*" becomes "-a getUserList --regex d.* --server
        // ... --user admin --password secret".
        client.getParseHelper().doParseOnly(CliUtils.argStringToList(args + server()));
        // The action name is taken as the second space-separated word, so args must begin with "-a
        // <action>". For example, "-a getFileList --descendents" selects the getFileList metadata.
        // An args string with no space would throw ArrayIndexOutOfBoundsException.
        client.setActionMetadata(run.base.getMetadataManager().getActionMetadata("bitbucket", args.split(" ")[1]));
        // Returned as an untyped pair, with the client at index 0 and the Run at index 1; callers
        // cast each element.
        return new Object[] {client, run};
    }

    /**
     * Builds the text that check searches, so an expected fragment may come from the returned
     * value or from what the program printed.
     */
    static String job(String args, Job job) throws Exception {
        Object[] set = client(args);
        Object result = job.run((BitbucketClient) set[0]);
        // For an ExitResult2, the summary and the data go on separate lines; any other value,
        // including null, is concatenated as it is. A newline and the run's text follow either
        // way.
        return (result instanceof ExitResult2 ? ((ExitResult2) result).getMessageSummary() + "\n" + ((ExitResult2) result).getData() : result)
                + "\n" + ((Run) set[1]).text();
    }

    /** Run each job (key: arguments|expected text|!text not expected ...) and check its result and output. */
    static void check(Map<String, Job> jobs) throws Exception {
        // Jobs run in insertion order because the map is a LinkedHashMap. Each key must be unique,
        // since putting a repeated key replaces the earlier job. That is why some keys carry an
        // extra option, such as --project BETA or --limit n, that tells them apart.
        for (Map.Entry<String, Job> entry : jobs.entrySet()) {
            // The pipe is escaped because split takes a regex. "-a getFileList|2 files in
            // list|\"README.md\"\n\"src\"" gives the arguments plus two fragments, the second
            // spanning two lines.
            String[] parts = entry.getKey().split("\\|");
            String text = job(parts[0], entry.getValue());
            for (int i = 1; i < parts.length; i++) {
                // Compares presence with the "!" flag. A plain fragment passes only when it is
                // contained; "!BETA" has its leading "!" removed and passes only when "BETA" is
                // absent. The failure message shows the arguments, the fragment and the whole
                // text.
                assertTrue(text.contains(parts[i].replaceFirst("^!", "")) != parts[i].startsWith("!"), parts[0] + ": " + parts[i] + " in " + text);
            }
        }
    }

    /**
     * Runs the full program through Run.of, not through a parsed client, so this test sees the
     * licence check that the later tests reach past by calling the helpers directly.
     */
    @Test
    void actionsAreRefusedAtTheLicenceCheckButServerInfoIsShown() throws Exception {
        // A list action fails, and its output must carry StandIn.LICENSE_MESSAGE.
        Run refused = Run.of(null, "bitbucket -a getProjectList" + server());
        assertFalse(refused.success());
        assertTrue(refused.text().contains(StandIn.LICENSE_MESSAGE), refused.text());

        // Server information is still produced under the same check. The output must include the
        // product name, the version string and the admin user.
        Run info = Run.of(null, "bitbucket -a getServerInfo --outputFormat 2" + server());
        assertTrue(info.text().contains("Bitbucket") && info.text().contains("8.9.0") && info.text().contains("Admin"), info.text());
    }

    @Test
    @Order(1)
    void listsReadThePagesAndFilter() throws Exception {
        Map<String, Job> jobs = new LinkedHashMap<>();
        // The regex appears both in the arguments and as a compiled Pattern passed to the helper.
        // The expected fragment is a quoted CSV row for user dev.
        jobs.put("-a getUserList --regex d.*|\"2\",\"dev\",\"Dev One\"", c -> c.getUserHelper().getUserList("", 10, java.util.regex.Pattern.compile("d.*")));
        jobs.put("-a getGroupList|\"developers\"", c -> c.getUserHelper().getGroupList(null, 10, null));
        jobs.put("-a getPermissionList|\"SYS_ADMIN\",\"\",\"admin\"", c -> c.getPermissionHelper().getPermissionList(null));
        // With outputFormat 2 and alphabetical order, the row for main shows "Yes" and the
        // branch's commit id.
        jobs.put("-a getBranchList --outputFormat 2|\"main\",\"Yes\",\"0a1b2c3d4e5f60718293\"", c -> c.getBranchHelper().getBranchList("PRJ", "app", "alphabetical", 2, null));
        jobs.put("-a getHookList --enabled|1 hooks in list", c -> c.getHookHelper().getHookList("PRJ", "app", true, 1, 10, null));
        jobs.put("-a getCommitList --userId dev --startDate 2024-05-01|1 commits in list", c -> c.getCommitHelper().getCommitList("PRJ", "app", "main", "", "", "dev", 10, null, "2024-05-01", "", ""));
        // A non-recursive listing of src shows util as a DIRECTORY row.
        jobs.put("-a getFileList --outputFormat 2|\"util\",\"DIRECTORY\"", c -> c.getSourceHelper().getFileList("PRJ", "app", "", "src", false, 2, 10, null));
        // At the root, non-recursive, exactly two entries come back, README.md then src, on
        // consecutive lines.
        jobs.put("-a getFileList|2 files in list|\"README.md\"\n\"src\"", c -> c.getSourceHelper().getFileList("PRJ", "app", "", "", false, 1, 10, null));
        // With descendents from the root, three files are counted and paths are full, as in
        // src/util/Text.java.
        jobs.put("-a getFileList --descendents|3 files in list|\"src/util/Text.java\"", c -> c.getSourceHelper().getFileList("PRJ", "app", "", "", true, 1,
                10, null));
        jobs.put("-a getSource --path src/Main.java|Stand-in app", c -> c.getSourceHelper().getSource("PRJ", "app", "", "src/Main.java", ""));
        // With descendents below src, paths are relative to src, giving util/Text.java rather than
        // the full path.
        jobs.put("-a getFileList --descendents|\"util/Text.java\"", c -> c.getSourceHelper().getFileList("PRJ", "app", "main", "src", true, 1, 10, null));
        // Lists incoming open pull requests. The row checks number 1 with its title, state, source
        // and target branches, and both people.
        jobs.put("-a getPullRequestList|\"1\",\"Add feature\",\"OPEN\",\"feature\",\"main\",\"dev\",\"admin\"", c -> c.getPullRequestHelper().getPullRequestList("PRJ", "app", "incoming", "open", 10, null));
        jobs.put("-a getReviewConditionList|\"ANY_REF\",\"ANY\",\"BRANCH\",\"main\",\"1\",\"admin\"", c -> c.getReviewConditionHelper().getReviewConditionList("PRJ", "app", 10, null));
        jobs.put("-a getAuditLogList|\"admin\",\"Projects\",\"Project created\"", c -> c.getAuditLogHelper().getAuditLogList("", "", "", "", 10, null));
        // With an empty name, the user found is admin, the same user that server() logs in as.
        jobs.put("-a getUser|User \"admin\" found.", c -> c.getUserHelper().getUser("", ""));
        jobs.put("-a getCommit|Initial commit", c -> c.getCommitHelper().getCommit("PRJ", "app", "0a1b2c3d4e5f60718293", ""));
        // The feature branch's latest commit differs from the id shown for main in the branch list
        // above.
        jobs.put("-a getBranch|Latest commit . . . . . . . . : 1b2c3d4e5f6071829304", c -> c.getBranchHelper().getBranch("PRJ", "app", "feature", ""));
        jobs.put("-a getHook|Reject force push", c -> c.getHookHelper().getHook("PRJ", "app", "com.example.hooks:no-force", ""));
        jobs.put("-a getFileInfo|FILE", c -> c.getSourceHelper().getFileInfo("PRJ", "app", "", "README.md"));
        jobs.put("-a getFileInfo --path src|DIRECTORY", c -> c.getSourceHelper().getFileInfo("PRJ", "app", "", "src"));
        jobs.put("-a getSource|Stand-in readme.", c -> c.getSourceHelper().getSource("PRJ", "app", "", "README.md", ""));
        // The pull request is looked up by its title "Add feature" rather than by its number.
        jobs.put("-a getPullRequest|Reviewers . . . . . . . . . . : admin", c -> c.getPullRequestHelper().getPullRequest("PRJ", "app", "Add feature", ""));
        check(jobs);
    }

    @Test
    @Order(2)
    void projectsRepositoriesAndTheirPermissionsReadBack() throws Exception {
        Map<String, Job> jobs = new LinkedHashMap<>();
        // The key is given in lower case as "alpha" and reported upper-cased as ALPHA.
        jobs.put("-a createProject|Project ALPHA created with name: 'Alpha', id: 3", c -> c.getProjectHelper().createProject("alpha", "Alpha", "", false));
        jobs.put("-a createProject|Project BETA created", c -> c.getProjectHelper().createProject("BETA", "", "", false));
        // Three projects are counted at limit 9: ALPHA, BETA and the existing PRJ, which is
        // checked on the later list.
        jobs.put("-a getProjectList --limit 9|3 projects in list|ALPHA|BETA", c -> c.getProjectHelper().getProjectList("", 1, 9, null, null));
        jobs.put("-a updateProject|Project: ALPHA updated with name: 'Alpha Two'", c -> c.getProjectHelper().updateProject("ALPHA", "Alpha Two", null, true));
        // The project is fetched inside the lambda, so it reflects the update above. With both
        // user and group empty, the lower-case "project_write" is reported as the upper-case
        // default permission.
        jobs.put("-a grantProjectPermissions|Default permission for project ALPHA set to PROJECT_WRITE.", c -> c.getProjectPermissionHelper()
                .grantOrRevokeProjectPermissions(c.getProjectHelper().getRemoteProject("ALPHA", true), "project_write", "", ""));
        jobs.put("-a getProject --outputFormat 2|Alpha Two|PROJECT_WRITE", c -> c.getProjectHelper().getProject("ALPHA", ""));
        // Adds a project-level review condition to BETA (the repository is empty) with empty
        // matchers, so that deleting and re-creating BETA can show the condition does not survive.
        jobs.put("-a addReviewCondition| added.", c -> c.getReviewConditionHelper().addReviewCondition("BETA", "", new RemoteMatcher(null, ""),
                new RemoteMatcher(null, ""), "admin", 1));
        jobs.put("-a deleteProject|Project BETA deleted.", c -> c.getProjectHelper().deleteProject("BETA", false));
        jobs.put("-a getProjectList|2 projects in list|ALPHA|PRJ|!BETA", c -> c.getProjectHelper().getProjectList("", 1, 10, null, null));
        // --project BETA keeps this key apart from the first createProject BETA key, which would
        // otherwise be replaced in the map.
        jobs.put("-a createProject --project BETA|Project BETA created", c -> c.getProjectHelper().createProject("BETA", "", "", false));
        // The re-created BETA lists no review conditions, although the earlier BETA had one.
        jobs.put("-a getReviewConditionList|0 review conditions", c -> c.getReviewConditionHelper().getReviewConditionList("BETA", "", 10, null));
        jobs.put("-a deleteProject --project BETA|deleted.", c -> c.getProjectHelper().deleteProject("BETA", false));
        for (String name : new String[] {"one", "Two Words"}) {
            // name is the loop variable, captured by the lambda. "Two Words" is read back below as
            // the slug two-words.
            jobs.put("-a createRepository|created with name: '" + name + "'", c -> c.getRepositoryHelper().createRepository("ALPHA", name, "git", false, true));
        }
        jobs.put("-a getRepositoryList --limit 9|2 repositories in list|one|two-words", c -> c.getRepositoryHelper().getRepositoryList("ALPHA", 9, null, null));
        for (String repository : new String[] {"one", "two-words"}) {
            // The same NO_DELETES restriction on main for group developers is added to both
            // repositories. The --repository option keeps the two keys distinct.
            jobs.put("-a addBranchRestriction --repository " + repository + "| added.", c -> c.getBranchRestrictionHelper().addRestriction("ALPHA", repository,
                    RemoteBranchRestriction.TYPE.NO_DELETES, RemoteMatcher.TYPE.BRANCH, "main", "developers", "", false, false));
        }
        // Renaming "one" to "Uno" makes the message report the slug uno.
        jobs.put("-a updateRepository|Repository: uno updated with name: 'Uno'", c -> c.getRepositoryHelper().updateRepository("ALPHA", "one", "Uno", true, null));
        jobs.put("-a getRepository|Uno|/projects/ALPHA/repos/uno/browse", c -> c.getRepositoryHelper().getRepository("ALPHA", "uno", ""));
        // The repository is deleted by its name "Two Words", and the message reports the slug
        // two-words.
        jobs.put("-a deleteRepository|Repository two-words deleted.", c -> c.getRepositoryHelper().deleteRepository("ALPHA", "Two Words", false));
        jobs.put("-a getRepositoryList|1 repositories in list|Uno|!two", c -> c.getRepositoryHelper().getRepositoryList("ALPHA", 10, null, null));
        jobs.put("-a createRepository|created", c -> c.getRepositoryHelper().createRepository("ALPHA", "Two Words", "git", false, true));
        // two-words was deleted and re-created, so it has no restrictions, while uno kept its
        // restriction through the rename.
        jobs.put("-a getBranchRestrictionList|0 branch restrictions", c -> c.getBranchRestrictionHelper().getBranchRestrictionList("ALPHA", "two-words",
                null, "", 10, null));
        jobs.put("-a getBranchRestrictionList|1 branch restrictions", c -> c.getBranchRestrictionHelper().getBranchRestrictionList("ALPHA", "uno",
                null, "", 10, null));
        // Each pair is {user, group} with exactly one side set, so who[0] + who[1] is the single
        // name. Rows: dev, admin, then group developers.
        for (String[] who : new String[][] {{"dev", ""}, {"admin", ""}, {"", "developers"}}) {
            // The group goes in the third argument and the user in the fourth.
            jobs.put("-a grantProjectPermissions|PROJECT_ADMIN permission granted for|" + who[0] + who[1], c -> c.getProjectPermissionHelper().grantOrRevokeProjectPermissions(
                    c.getProjectHelper().getRemoteProject("PRJ", true), "PROJECT_ADMIN", who[1], who[0]));
            // The last argument is true only for the group row, where who[0] is empty.
            jobs.put("-a grantRepositoryPermissions|granted|" + who[0] + who[1], c -> c.getRepositoryPermissionHelper().grantOrRevokeRepositoryPermissions("PRJ", "app",
                    "REPO_ADMIN", who[0] + who[1], who[0].isEmpty()));
        }
        // A null permission revokes, here for user dev only.
        jobs.put("-a revokeProjectPermissions|revoked for user \"dev\"", c -> c.getProjectPermissionHelper().grantOrRevokeProjectPermissions(
                c.getProjectHelper().getRemoteProject("PRJ", true), null, "", "dev"));
        // After dev's revocation, the list holds the developers group and admin, and no quoted
        // "dev" cell.
        jobs.put("-a getProjectPermissionList|2 project permissions|\"PROJECT_ADMIN\",\"developers\"|Admin|!\"dev\"", c -> c.getProjectPermissionHelper()
                .getProjectPermissionList("PRJ", null));
        // A null permission with the group flag true revokes the developers group.
        jobs.put("-a revokeRepositoryPermissions|revoked", c -> c.getRepositoryPermissionHelper().grantOrRevokeRepositoryPermissions("PRJ", "app", null,
                "developers", true));
        // The repository list keeps REPO_ADMIN for the two users, shown by display name, and no
        // longer names developers.
        jobs.put("-a getRepositoryPermissionList|REPO_ADMIN|Dev One|Admin|!developers", c -> c.getRepositoryPermissionHelper()
                .getRepositoryPermissionList("PRJ", "app", null));
        check(jobs);
    }

    @Test
    @Order(3)
    void usersGroupsPermissionsAndKeysReadBack(@TempDir File dir) throws Exception {
        File key = new File(dir, "id.pub");
        // Writes a one-line public key whose trailing comment is matched later by getSshKeyList.
        Files.writeString(key.toPath(), "ssh-rsa AAAAB3Nza admin@host\n");
        Map<String, Job> jobs = new LinkedHashMap<>();
        for (String name : new String[] {"Carol", "erin"}) {
            // The user is given as "Carol" but reported lower-cased as carol, while the e-mail
            // keeps the capital C, as the getUser check shows. Each user also gets a group named
            // with an added "s".
            jobs.put("-a addUser|User \"" + name.toLowerCase() + "\" added.", c -> c.getUserHelper().addUser(name, "pw", name + "@example.com", "", false, false));
            jobs.put("-a addGroup|Group \"" + name.toLowerCase() + "s\" added.", c -> c.getUserHelper().addGroup(name + "s", false));
        }
        jobs.put("-a updateUser|User \"carol\" updated.", c -> c.getUserHelper().updateUser("carol", null, "Carol Two"));
        // Four users: the two just added plus the two that existed before.
        jobs.put("-a getUserList --limit 9|4 users in list|carol|erin", c -> c.getUserHelper().getUserList("", 9, null));
        jobs.put("-a getGroupList --limit 9|3 groups in list|carols|erins", c -> c.getUserHelper().getGroupList(null, 9, null));
        jobs.put("-a getUser|Carol Two|Carol@example.com", c -> c.getUserHelper().getUser("carol", ""));
        // The last argument is false here, for a user; in the next job it is true, for a group.
        jobs.put("-a grantPermissions|granted to 1 user: erin.", c -> c.getPermissionHelper().grantOrRevokePermissions("LICENSED_USER", "erin", false));
        jobs.put("-a grantPermissions|granted to 1 group: erins.", c -> c.getPermissionHelper().grantOrRevokePermissions("PROJECT_CREATE", "erins", true));
        jobs.put("-a removeUser|User \"erin\" removed.", c -> c.getUserHelper().removeUser("erin"));
        jobs.put("-a getUserList|3 users in list|Carol Two|Dev One|!erin", c -> c.getUserHelper().getUserList("", 10, null));
        // The group is given as "CAROLS" and matched to the existing lower-case carols.
        jobs.put("-a addUserToGroup|added to group \"carols\"", c -> c.getUserHelper().addUserToGroup("carol", "CAROLS", false, false));
        // Removing dev from developers leaves that group empty, which the later list by group
        // shows.
        jobs.put("-a removeUserFromGroup|removed from group", c -> c.getUserHelper().removeUserFromGroup("dev", "developers"));
        jobs.put("-a getUserList --group carols|1 users in list|carol", c -> c.getUserHelper().getUserList("carols", 10, null));
        jobs.put("-a getUserList --group developers|0 users", c -> c.getUserHelper().getUserList("developers", 10, null));
        // "Erins" removes the group erins, so the name matches regardless of case.
        jobs.put("-a removeGroup|Group \"erins\" removed.", c -> c.getUserHelper().removeGroup("Erins", ""));
        jobs.put("-a getGroupList|2 groups in list|\"carols\"|\"developers\"|!erins", c -> c.getUserHelper().getGroupList(null, 10, null));
        // The lower-case "admin" is reported as ADMIN and granted to both groups in the
        // comma-separated list.
        jobs.put("-a grantPermissions|Permission ADMIN granted to 2 groups: carols, developers.", c -> c.getPermissionHelper()
                .grantOrRevokePermissions("admin", "carols,developers", true));
        jobs.put("-a grantPermissions|granted to 1 user: dev.", c -> c.getPermissionHelper().grantOrRevokePermissions("LICENSED_USER", "dev", false));
        jobs.put("-a grantPermissions|granted to 1 user: carol.", c -> c.getPermissionHelper().grantOrRevokePermissions("PROJECT_CREATE", "carol", false));
        // A null permission revokes everything for dev, so the list below has no "dev" row.
        jobs.put("-a revokePermissions|Permissions revoked for 1 user: dev.", c -> c.getPermissionHelper().grantOrRevokePermissions(null, "dev", false));
        // Exactly four global rows remain, and developers does not hold PROJECT_CREATE.
        jobs.put("-a getPermissionList|4 permissions|\"ADMIN\",\"developers\"|\"ADMIN\",\"carols\"|\"SYS_ADMIN\",\"\",\"admin\",\"Admin\"|"
                + "\"PROJECT_CREATE\",\"\",\"carol\",\"Carol Two\"|!\"dev\"|!\"PROJECT_CREATE\",\"developers\"", c -> c.getPermissionHelper().getPermissionList(null));
        jobs.put("-a addSshKey|added for user \"admin\"", c -> c.getSshKeyHelper().addSshKey("admin", key.getPath()));
        jobs.put("-a getSshKeyList|1 SSH keys|admin@host|!dev@host", c -> c.getSshKeyHelper().getSshKeyList("admin"));
        // Only admin's keys are removed, so dev still has one key, as the next job checks.
        jobs.put("-a removeSshKeys|SSH keys removed for user \"admin\".", c -> c.getSshKeyHelper().removeSshKeys("admin"));
        jobs.put("-a getSshKeyList|1 SSH keys|dev@host", c -> c.getSshKeyHelper().getSshKeyList("dev"));
        // The quoted --input is one argument naming the action to run for each group, with @group@
        // replaced. runFromSetUp must run before runFromGroupList.
        jobs.put("-a runFromGroupList --input \"-a setReplacementVariables --field g=@group@\"|successful", c -> {
            c.runFromSetUp();
            return c.getUserHelper().runFromGroupList(10, null);
        });
        check(jobs);
    }

    @Test
    @Order(4)
    void branchesAndPullRequestsReadBack() throws Exception {
        Map<String, Job> jobs = new LinkedHashMap<>();
        for (String name : new String[] {"topic", "release"}) {
            // Each branch starts from main. A pull request from the branch into main follows,
            // titled with the branch name and with admin as the last argument.
            jobs.put("-a addBranch|Branch \"" + name + "\" added", c -> c.getBranchHelper().addBranch("PRJ", "app", name, "main", ""));
            jobs.put("-a createPullRequest|name: " + name + ", URL: http", c -> c.getPullRequestHelper()
                    .createPullRequest("PRJ", "app", name, "", name, "main", "admin"));
        }
        // Four branches: main, feature, and the two added. release is shown with "No" in the
        // second column.
        jobs.put("-a getBranchList|4 branches|\"release\",\"No\"|\"topic\"", c -> c.getBranchHelper().getBranchList("PRJ", "app", null, 1, null));
        // An empty branch name finds main.
        jobs.put("-a getBranch|Branch \"main\" found.", c -> c.getBranchHelper().getBranch("PRJ", "app", "", ""));
        // The new topic branch has the same latest commit that main showed in the branch list.
        jobs.put("-a getBranch|Latest commit . . . . . . . . : 0a1b2c3d4e5f60718293", c -> c.getBranchHelper().getBranch("PRJ", "app", "topic", ""));
        // Three pull requests: the existing one plus the two just created.
        jobs.put("-a getPullRequestList --limit 9|3 pull requests|\"topic\"|\"release\"", c -> c.getPullRequestHelper()
                .getPullRequestList("PRJ", "app", "", "", 9, null));
        jobs.put("-a removeBranch|Branch \"release\" removed", c -> c.getBranchHelper().removeBranch("PRJ", "app", "release", false));
        jobs.put("-a getBranchList|3 branches|!release", c -> c.getBranchHelper().getBranchList("PRJ", "app", null, 1, null));
        // The pull request is found by its title "topic" and gets a new title, description and
        // reviewer dev.
        jobs.put("-a updatePullRequest|updated with name: Topic", c -> c.getPullRequestHelper().updatePullRequest("PRJ", "app", "topic", "Topic", "New text", "dev"));
        // Found by number 1. The null title keeps "Add feature", and only the description changes.
        jobs.put("-a updatePullRequest --pullRequest 1|updated with name: Add feature", c -> c.getPullRequestHelper().updatePullRequest("PRJ", "app", "1",
                null, "Changed", null));
        // The negated fragment checks that one particular timestamp line is not followed directly
        // by the URL line.
        jobs.put("-a getPullRequest --pullRequest 1|Changed|!2024-06-01 12:00:00\nURL", c -> c.getPullRequestHelper().getPullRequest("PRJ", "app", "1", ""));
        jobs.put("-a declinePullRequest| declined. Name was: release.", c -> c.getPullRequestHelper().action("PRJ", "app", "release", "decline"));
        jobs.put("-a mergePullRequest|Pull request 1 merged.", c -> c.getPullRequestHelper().action("PRJ", "app", "1", "merge"));
        // Found by its new title. Author admin comes from creation, reviewer dev from the update.
        jobs.put("-a getPullRequest|Topic|New text|OPEN|topic|Author  . . . . . . . . . . . : admin|Reviewers . . . . . . . . . . : dev|Created . . . . . . . . . . . : 2",
                c -> c.getPullRequestHelper().getPullRequest("PRJ", "app", "Topic", ""));
        // The default listing shows only open requests, so the merged one is gone.
        jobs.put("-a getPullRequestList|1 pull requests|Topic|!Add feature", c -> c.getPullRequestHelper()
                .getPullRequestList("PRJ", "app", "", "", 10, null));
        // State "all" brings back the merged and the declined requests.
        jobs.put("-a getPullRequestList --state all|\"1\",\"Add feature\",\"MERGED\"|\"release\",\"DECLINED\"", c -> c.getPullRequestHelper()
                .getPullRequestList("PRJ", "app", "", "all", 10, null));
        check(jobs);
        // Called outside check so that assertThrows can catch the failure of merging an already
        // merged request.
        Exception again = assertThrows(Exception.class, () -> job("-a mergePullRequest", c -> c.getPullRequestHelper().action("PRJ", "app", "1", "merge")));
        assertTrue(again.getMessage().contains("Pull request 1 is MERGED"), again.getMessage());
    }

    @Test
    @Order(5)
    void restrictionsConditionsAndHooksReadBack() throws Exception {
        Map<String, Job> jobs = new LinkedHashMap<>();
        RemoteMatcher.TYPE branch = RemoteMatcher.TYPE.BRANCH;
        for (RemoteBranchRestriction.TYPE type : new RemoteBranchRestriction.TYPE[] {RemoteBranchRestriction.TYPE.NO_DELETES,
            RemoteBranchRestriction.TYPE.READ_ONLY}) {
            // The --restriction option in the key keeps the two added restrictions from sharing
            // one map key.
            jobs.put("-a addBranchRestriction --restriction " + type + "| added.", c -> c.getBranchRestrictionHelper().addRestriction("PRJ", "app", type, branch, "main",
                    "developers", "", false, false));
        }
        // With a null id, the restriction is found by its type, matcher type and branch, and its
        // users are set to dev.
        jobs.put("-a updateBranchRestriction|updated.", c -> c.getBranchRestrictionHelper().updateRestriction("PRJ", "app", null,
                RemoteBranchRestriction.TYPE.NO_DELETES, branch, "main", null, "dev", false, false));
        jobs.put("-a getBranchRestrictionList --limit 9|2 branch restrictions", c -> c.getBranchRestrictionHelper()
                .getBranchRestrictionList("PRJ", "app", null, "", 9, null));
        // Read back by the same type, matcher type and branch, now showing user dev.
        jobs.put("-a getBranchRestriction|Users . . . . . . . . . . . . : dev", c -> c.getBranchRestrictionHelper().getRestriction("PRJ", "app", null,
                RemoteBranchRestriction.TYPE.NO_DELETES, branch, "main", false));
        // Removing READ_ONLY leaves only the NO_DELETES restriction, with dev and developers.
        jobs.put("-a removeBranchRestriction|1 branch restrictions removed.", c -> c.getBranchRestrictionHelper().removeRestriction("PRJ", "app", null,
                false, RemoteBranchRestriction.TYPE.READ_ONLY, branch, "main", false));
        jobs.put("-a getBranchRestrictionList|1 branch restrictions|\"NO_DELETES\",\"BRANCH\",\"main\",\"dev\",\"developers\"|!READ_ONLY", c -> c
                .getBranchRestrictionHelper().getBranchRestrictionList("PRJ", "app", null, "", 10, null));
        // Lambdas cannot assign locals, so each add's result is stored in this array; n is an
        // effectively final copy of i.
        String[] added = new String[3];
        for (int i = 0; i < 3; i++) {
            int n = i;
            // n 0 and 1 add repository conditions; n 2 passes an empty repository and so adds a
            // project-level one. --limit n keeps the three keys distinct.
            jobs.put("-a addReviewCondition --limit " + n + "| added.", c -> added[n] = c.getReviewConditionHelper().addReviewCondition("PRJ",
                    n < 2 ? "app" : "", new RemoteMatcher(null, ""), new RemoteMatcher(RemoteMatcher.TYPE.MODEL, "release"), "admin,dev", 1));
        }
        // Condition 1 is the one that existed before; it is given reviewer dev.
        jobs.put("-a updateReviewCondition|Review condition 1 updated.", c -> c.getReviewConditionHelper().updateReviewCondition("PRJ", "app", "1", "dev", 1));
        // Three repository conditions: condition 1 plus the two just added.
        jobs.put("-a getReviewConditionList --limit 9|3 review conditions", c -> c.getReviewConditionHelper().getReviewConditionList("PRJ", "app", 9, null));
        // Removing every non-digit from the second add's message leaves its id; "Review condition
        // 5 added." gives "5".
        jobs.put("-a removeReviewCondition| removed.", c -> c.getReviewConditionHelper().removeReviewCondition("PRJ", "app", added[1].replaceAll("\\D", "")));
        // Left behind are condition 1, now with dev, and the first added condition with the MODEL
        // matcher and both reviewers.
        jobs.put("-a getReviewConditionList|2 review conditions|\"MODEL_CATEGORY\",\"RELEASE\",\"1\",\"admin, dev\"|\"1\",\"dev\"", c -> c
                .getReviewConditionHelper().getReviewConditionList("PRJ", "app", 10, null));
        // The project level holds only the condition added with n 2.
        jobs.put("-a getReviewConditionList|1 review conditions|PROJECT", c -> c.getReviewConditionHelper().getReviewConditionList("PRJ", "", 10, null));
        jobs.put("-a enableHook|Hook \"com.example.hooks:notify\" enabled.", c -> c.getHookHelper().enableOrDisableHook("PRJ", "app",
                "com.example.hooks:notify", true));
        jobs.put("-a disableHook|disabled.", c -> c.getHookHelper().enableOrDisableHook("PRJ", "app", "com.example.hooks:no-force", false));
        // An empty repository enables the hook at the project level, while it stays disabled on
        // app.
        jobs.put("-a enableHook|enabled.", c -> c.getHookHelper().enableOrDisableHook("PRJ", "", "com.example.hooks:no-force", true));
        jobs.put("-a updateHook|Hook \"com.example.hooks:notify\" updated.", c -> c.getHookHelper().updateHook("PRJ", "app", "com.example.hooks:notify", "{\"to\":\"x\"}"));
        // On app only the notify hook is enabled, so Reject force push is absent.
        jobs.put("-a getHookList --enabled|1 hooks in list|Notify|!Reject", c -> c.getHookHelper().getHookList("PRJ", "app", true, 1, 10, null));
        // At the project level the force-push hook is listed as an enabled PRE_RECEIVE hook.
        jobs.put("-a getHookList|1 hooks in list|\"Reject force push\",\"PRE_RECEIVE\",\"Yes\"", c -> c.getHookHelper().getHookList("PRJ", "", true, 1, 10, null));
        check(jobs);
    }

    @Test
    void webhooksStatusesTokensLinksAndAppsReadBack() throws Exception {
        Map<String, Job> jobs = new LinkedHashMap<>();
        // The repository is fetched and the webhook body is built by the helper, then both are
        // passed to addWebhook.
        jobs.put("-a addWebhook --events pr:opened|Webhook \"ci\" with id", c -> c.getWebhookHelper().addWebhook(c.getRepositoryHelper()
                .getRemoteRepository("PRJ", "app", true), c.getWebhookHelper().getJsonForAdd("ci", "", "http://ci.example", "", false)));
        // The webhook is looked up by its name "ci" twice: once as the update target, and once as
        // the base for the JSON, where only the URL changes.
        jobs.put("-a updateWebhook --url http://ci2.example|Webhook \"ci\" with id", c -> c.getWebhookHelper().updateWebhook(c.getRepositoryHelper()
                .getRemoteRepository("PRJ", "app", true), c.getWebhookHelper().getWebhookInternal(c.getRepositoryHelper().getRemoteRepository("PRJ",
                "app", true), null, "ci"), c.getWebhookHelper().getJsonForUpdate(c.getWebhookHelper().getWebhookInternal(c.getRepositoryHelper()
                .getRemoteRepository("PRJ", "app", true), null, "ci"), null, null, "http://ci2.example", null, null)));
        jobs.put("-a getWebhookList|\"ci\",\"http://ci2.example\",\"Yes\",\"pr:opened\"", c -> c.getWebhookHelper().getWebhookList(c.getRepositoryHelper()
                .getRemoteRepository("PRJ", "app", true), 10, null));
        jobs.put("-a removeWebhook|removed.", c -> c.getWebhookHelper().removeWebhook(c.getRepositoryHelper().getRemoteRepository("PRJ", "app", true),
                "ci", null, false));
        // A second helper handles post webhooks, selected in the arguments by --options
        // postWebhooks.
        jobs.put("-a addWebhook --options postWebhooks --events repo_push|Webhook \"jenkins\" with id", c -> c.getPostWebhookHelper().addWebhook(c
                .getRepositoryHelper().getRemoteRepository("PRJ", "app", true), c.getPostWebhookHelper().getJsonForAdd("jenkins", null, "http://j", null, false)));
        jobs.put("-a getWebhookList --options postWebhooks|\"jenkins\",\"http://j\",\"Yes\",\"REPO_PUSH\"", c -> c.getPostWebhookHelper()
                .getWebhookList(c.getRepositoryHelper().getRemoteRepository("PRJ", "app", true), 10, null));
        // The lower-case state "failed" is reported as FAILED for the key ci-1.
        jobs.put("-a setBuildStatus|Build status FAILED set for ci-1", c -> c.getBuildStatusHelper().setBuildStatus("0a1b2c3d4e5f60718293", "failed", "ci-1",
                "http://ci.example/1", "", ""));
        // The client's date format helper is passed in to render the status list.
        jobs.put("-a getBuildStatusList|\"FAILED\",\"ci-1\",\"ci-1\",\"http://ci.example/1\"", c -> c.getBuildStatusHelper()
                .getBuildStatusList("0a1b2c3d4e5f60718293", c.getDateFormatHelper(), null));
        jobs.put("-a addAccessToken|Access token \"deploy\" added", c -> c.getAccessTokenHelper().addAccessToken("deploy", "repo_read", ""));
        jobs.put("-a getAccessTokenList|\"deploy\",\"REPO_READ\"", c -> c.getAccessTokenHelper().getAccessTokenList("admin", 10, null));
        jobs.put("-a removeAccessToken|Access token \"deploy\" removed.", c -> c.getAccessTokenHelper().removeAccessToken("deploy", "", true));
        // name is captured by each lambda. The link URL is built from the name.
        for (String name : new String[] {"Wiki", "Builds"}) {
            jobs.put("-a addApplicationLink|Application link \"" + name + "\" with id", c -> c.getApplicationLinksHelper().addApplicationLink(
                    "http://" + name + ".example", name, false));
        }
        // Three links: the two added plus an existing link named Issues.
        jobs.put("-a getApplicationLinkList --limit 9|3 application links|Builds", c -> c.getApplicationLinksHelper().getApplicationLinkList("", 1, 9, null));
        jobs.put("-a removeApplicationLink|\"Builds\" with id", c -> c.getApplicationLinksHelper().removeApplicationLink("Builds", false));
        jobs.put("-a getApplicationLinkList|2 application links|Wiki|Issues|!Builds", c -> c.getApplicationLinksHelper().getApplicationLinkList("", 1, 10, null));
        check(jobs);
        // The same connection options as server(), appended to full program runs.
        String app = " --server " + StandIn.shared().getUrl() + "/bitbucket --user admin --password secret";
        // Installs and reads back an app through Run.of rather than a parsed client.
        assertTrue(Run.of(null, "bitbucket -a installApp --app com.example.mirror" + app).text().contains("mirror-2.1.0.jar\" installed."));
        assertTrue(Run.of(null, "bitbucket -a getApp --app com.example.mirror" + app).text().contains("Version . . . . . . . . . . . : 2.1.0"));
        // A client parsed from "-a getApp" with no --app option supplies getAppKey, and that key
        // is then used as the --app value.
        String connector = ((BitbucketClient) client("-a getApp")[0]).getAppKey();
        assertTrue(Run.of(null, "bitbucket -a getApp --app " + connector + app).text().contains("Version . . . . . . . . . . . : 11.0.0"));
    }

    @Test
    void wrongValuesAreRefused() throws Exception {
        // One client is parsed once and shared by every job below, so these jobs do not get fresh
        // parsing.
        Object[] set = client("-a setBuildStatus");
        BitbucketClient client = (BitbucketClient) set[0];
        // Each job must throw. The cases include an unknown build state, an unknown permission, an
        // unknown sort order, an unknown restriction id or key label, unknown users, duplicate
        // project, repository or user names, and deleting PRJ.
        for (Job job : new Job[] {c -> c.getBuildStatusHelper().setBuildStatus("1", "broken", "k", "u", "", ""),
            c -> c.getPermissionHelper().grantOrRevokePermissions("OWNER", "a", true),
            c -> c.getBranchHelper().getBranchList("PRJ", "app", "newest", 1, null),
            c -> c.getBranchRestrictionHelper().removeRestriction("PRJ", "app", "999", false, null, null, "", false),
            c -> c.getSshKeyHelper().removeSshKey("admin", "no-such-label"),
            c -> c.getUserHelper().getUserInternal("nobody", true),
            c -> c.getPullRequestHelper().createPullRequest("PRJ", "app", "x", "", "nosuch", "main", ""),
            c -> c.getProjectHelper().deleteProject("PRJ", false),
            c -> c.getProjectHelper().createProject("PRJ", "Again", "", false),
            c -> c.getRepositoryHelper().createRepository("PRJ", "App", "git", false, true),
            c -> c.getRepositoryHelper().updateRepository("ALPHA", "uno", "two words", null, null),
            c -> c.getUserHelper().addUser("dev", "pw", "x@example.com", "", false, false),
            c -> c.getUserHelper().addUserToGroup("nobody", "developers", false, false),
            c -> c.getProjectPermissionHelper().grantOrRevokeProjectPermissions(c.getProjectHelper().getRemoteProject("PRJ", true), "PROJECT_READ", "",
                    "nobody")}) {
            assertThrows(Exception.class, () -> job.run(client));
        }
        // toType accepts the hyphenated lower-case form "read-only".
        assertTrue(RemoteBranchRestriction.TYPE.toType("read-only") == RemoteBranchRestriction.TYPE.READ_ONLY);
        // A MODEL matcher is serialised in its JSON as MODEL_CATEGORY.
        assertTrue(new RemoteMatcher(RemoteMatcher.TYPE.MODEL, "release").getJsonForAddOrUpdate().toString().contains("MODEL_CATEGORY"));
    }
}
