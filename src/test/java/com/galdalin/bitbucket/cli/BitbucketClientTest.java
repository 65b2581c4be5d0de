package com.galdalin.bitbucket.cli;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.bitbucket.cli.objects.RemoteBranchRestriction;
import com.galdalin.bitbucket.cli.objects.RemoteMatcher;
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
 * The list jobs run first: the stand-in ignores query strings, so a removal by query parameter empties a collection.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BitbucketClientTest {

    interface Job {
        Object run(BitbucketClient client) throws Exception;
    }

    static String server() throws Exception {
        return " --server " + StandIn.shared().getUrl() + "/bitbucket --user admin --password secret";
    }

    /** The client of a new program run, with these arguments parsed, and the run's output. */
    static Object[] client(String args) throws Exception {
        Run run = new Run();
        BitbucketClient client = (BitbucketClient) run.base.getClientByName("bitbucket");
        client.getParseHelper().doParseOnly(CliUtils.argStringToList(args + server()));
        client.setActionMetadata(run.base.getMetadataManager().getActionMetadata("bitbucket", args.split(" ")[1]));
        return new Object[] {client, run};
    }

    static String job(String args, Job job) throws Exception {
        Object[] set = client(args);
        Object result = job.run((BitbucketClient) set[0]);
        return result + "\n" + ((Run) set[1]).text();
    }

    /** Run each job (key: arguments|expected text) and check that its result and output hold the text. */
    static void check(Map<String, Job> jobs) throws Exception {
        for (Map.Entry<String, Job> entry : jobs.entrySet()) {
            String[] parts = entry.getKey().split("\\|", 2);
            String text = job(parts[0], entry.getValue());
            assertTrue(text.contains(parts[1]), parts[0] + ": " + text);
        }
    }

    @Test
    void actionsAreRefusedAtTheLicenceCheckButServerInfoIsShown() throws Exception {
        Run refused = Run.of(null, "bitbucket -a getProjectList" + server());
        assertFalse(refused.success());
        assertTrue(refused.text().contains(StandIn.LICENSE_MESSAGE), refused.text());

        Run info = Run.of(null, "bitbucket -a getServerInfo --outputFormat 2" + server());
        assertTrue(info.text().contains("Bitbucket") && info.text().contains("8.9.0") && info.text().contains("Admin"), info.text());
    }

    @Test
    @Order(1)
    void listsReadThePagesAndFilter() throws Exception {
        Map<String, Job> jobs = new LinkedHashMap<>();
        jobs.put("-a getUserList --regex d.*|\"2\",\"dev\",\"Dev One\"", c -> c.getUserHelper().getUserList("", 10, java.util.regex.Pattern.compile("d.*")));
        jobs.put("-a getGroupList|\"developers\"", c -> c.getUserHelper().getGroupList(null, 10, null));
        jobs.put("-a getPermissionList|\"SYS_ADMIN\",\"\",\"admin\"", c -> c.getPermissionHelper().getPermissionList(null));
        jobs.put("-a getBranchList --outputFormat 2|\"main\",\"Yes\",\"0a1b2c3d4e5f60718293\"", c -> c.getBranchHelper().getBranchList("PRJ", "app", "alphabetical", 2, null));
        jobs.put("-a getHookList --enabled|1 hooks in list", c -> c.getHookHelper().getHookList("PRJ", "app", true, 1, 10, null));
        jobs.put("-a getCommitList --userId dev --startDate 2024-05-01|1 commits in list", c -> c.getCommitHelper().getCommitList("PRJ", "app", "main", "", "", "dev", 10, null, "2024-05-01", "", ""));
        jobs.put("-a getFileList --outputFormat 2|\"util\",\"DIRECTORY\"", c -> c.getSourceHelper().getFileList("PRJ", "app", "", "src", false, 2, 10, null));
        jobs.put("-a getFileList --descendents|\"util/Text.java\"", c -> c.getSourceHelper().getFileList("PRJ", "app", "main", "src", true, 1, 10, null));
        jobs.put("-a getPullRequestList|\"1\",\"Add feature\",\"OPEN\",\"feature\",\"main\",\"dev\",\"admin\"", c -> c.getPullRequestHelper().getPullRequestList("PRJ", "app", "incoming", "open", 10, null));
        jobs.put("-a getReviewConditionList|\"ANY_REF\",\"ANY\",\"BRANCH\",\"main\",\"1\",\"admin\"", c -> c.getReviewConditionHelper().getReviewConditionList("PRJ", "app", 10, null));
        jobs.put("-a getAuditLogList|\"admin\",\"Projects\",\"Project created\"", c -> c.getAuditLogHelper().getAuditLogList("", "", "", "", 10, null));
        jobs.put("-a getUser|User \"admin\" found.", c -> c.getUserHelper().getUser("", ""));
        jobs.put("-a getCommit|Initial commit", c -> c.getCommitHelper().getCommit("PRJ", "app", "0a1b2c3d4e5f60718293", ""));
        jobs.put("-a getBranch|Latest commit . . . . . . . . : 1b2c3d4e5f6071829304", c -> c.getBranchHelper().getBranch("PRJ", "app", "feature", ""));
        jobs.put("-a getHook|Reject force push", c -> c.getHookHelper().getHook("PRJ", "app", "com.example.hooks:no-force", ""));
        jobs.put("-a getFileInfo|FILE", c -> c.getSourceHelper().getFileInfo("PRJ", "app", "", "README.md"));
        jobs.put("-a getSource|Stand-in readme.", c -> c.getSourceHelper().getSource("PRJ", "app", "", "README.md", ""));
        jobs.put("-a getPullRequest|Reviewers . . . . . . . . . . : admin", c -> c.getPullRequestHelper().getPullRequest("PRJ", "app", "Add feature", ""));
        check(jobs);
    }

    @Test
    void changesAreSentAndReported(@TempDir File dir) throws Exception {
        File key = new File(dir, "id.pub");
        Files.writeString(key.toPath(), "ssh-rsa AAAAB3Nza admin@host\n");
        Map<String, Job> jobs = new LinkedHashMap<>();
        jobs.put("-a addUser|User \"new.user\" added.", c -> c.getUserHelper().addUser("New.User", "pw", "n@example.com", "", false, false));
        jobs.put("-a updateUser|User \"dev\" updated.", c -> c.getUserHelper().updateUser("dev", null, "Dev Two"));
        jobs.put("-a removeUser|User \"gone\" removed.", c -> c.getUserHelper().removeUser("gone"));
        jobs.put("-a addGroup|Group \"testers\" added.", c -> c.getUserHelper().addGroup("Testers", false));
        jobs.put("-a addUserToGroup|added to group \"developers\"", c -> c.getUserHelper().addUserToGroup("dev", "DEVELOPERS", false, false));
        jobs.put("-a removeUserFromGroup|removed from group", c -> c.getUserHelper().removeUserFromGroup("dev", "developers"));
        jobs.put("-a grantPermissions|Permission ADMIN granted to 2 groups: a, b.", c -> c.getPermissionHelper().grantOrRevokePermissions("admin", "a,b", true));
        jobs.put("-a revokePermissions|Permissions revoked for 1 user: dev.", c -> c.getPermissionHelper().grantOrRevokePermissions(null, "dev", false));
        jobs.put("-a addSshKey|added for user \"admin\"", c -> c.getSshKeyHelper().addSshKey("admin", key.getPath()));
        jobs.put("-a getSshKeyList|\"\",\"ssh-rsa AAAAB3Nza admin@host\"", c -> c.getSshKeyHelper().getSshKeyList("admin"));
        jobs.put("-a removeSshKeys|SSH keys removed for user \"admin\".", c -> c.getSshKeyHelper().removeSshKeys("admin"));
        jobs.put("-a addBranch|Branch \"topic\" added", c -> c.getBranchHelper().addBranch("PRJ", "app", "topic", "0a1b2c3d4e5f60718293", ""));
        jobs.put("-a removeBranch|Branch \"topic\" removed for repository \"app\"", c -> c.getBranchHelper().removeBranch("PRJ", "app", "topic", false));
        jobs.put("-a addBranchRestriction| added.", c -> c.getBranchRestrictionHelper().addRestriction("PRJ", "app",
                RemoteBranchRestriction.TYPE.NO_DELETES, RemoteMatcher.TYPE.BRANCH, "main", "developers", "", false, false));
        jobs.put("-a getBranchRestrictionList --branch main|\"NO_DELETES\",\"BRANCH\",\"main\",\"\",\"developers\"", c -> c.getBranchRestrictionHelper()
                .getBranchRestrictionList("PRJ", "app", RemoteMatcher.TYPE.BRANCH, "main", 10, null));
        jobs.put("-a getBranchRestriction|Groups  . . . . . . . . . . . : developers", c -> c.getBranchRestrictionHelper().getRestriction("PRJ", "app", null,
                RemoteBranchRestriction.TYPE.NO_DELETES, RemoteMatcher.TYPE.BRANCH, "main", false));
        jobs.put("-a updateBranchRestriction|updated.", c -> c.getBranchRestrictionHelper().updateRestriction("PRJ", "app", null,
                RemoteBranchRestriction.TYPE.NO_DELETES, RemoteMatcher.TYPE.BRANCH, "main", null, "dev", false, false));
        jobs.put("-a removeBranchRestriction|1 branch restrictions removed.", c -> c.getBranchRestrictionHelper().removeRestriction("PRJ", "app", null,
                false, RemoteBranchRestriction.TYPE.NO_DELETES, RemoteMatcher.TYPE.BRANCH, "main", false));
        jobs.put("-a addReviewCondition| added.", c -> c.getReviewConditionHelper().addReviewCondition("PRJ", "app",
                new RemoteMatcher(null, ""), new RemoteMatcher(RemoteMatcher.TYPE.MODEL, "release"), "admin,dev", 1));
        jobs.put("-a updateReviewCondition|Review condition 1 updated.", c -> c.getReviewConditionHelper().updateReviewCondition("PRJ", "app", "1", "dev", null));
        jobs.put("-a updateHook|Hook \"com.example.hooks:notify\" updated.", c -> c.getHookHelper().updateHook("PRJ", "app", "com.example.hooks:notify", "{\"to\":\"x\"}"));
        jobs.put("-a enableHook|Hook \"com.example.hooks:notify\" enabled.", c -> c.getHookHelper().enableOrDisableHook("PRJ", "app", "com.example.hooks:notify", true));
        jobs.put("-a addWebhook --events pr:opened|Webhook \"ci\" with id", c -> c.getWebhookHelper().addWebhook(c.getRepositoryHelper()
                .getRemoteRepository("PRJ", "app", true), c.getWebhookHelper().getJsonForAdd("ci", "", "http://ci.example", "", false)));
        jobs.put("-a getWebhookList|\"ci\",\"http://ci.example\",\"Yes\",\"pr:opened\"", c -> c.getWebhookHelper().getWebhookList(c.getRepositoryHelper()
                .getRemoteRepository("PRJ", "app", true), 10, null));
        jobs.put("-a setBuildStatus|Build status FAILED set for ci-1", c -> c.getBuildStatusHelper().setBuildStatus("0a1b2c3d4e5f60718293", "failed", "ci-1",
                "http://ci.example/1", "", ""));
        jobs.put("-a getBuildStatusList|\"FAILED\",\"ci-1\",\"ci-1\",\"http://ci.example/1\"", c -> c.getBuildStatusHelper()
                .getBuildStatusList("0a1b2c3d4e5f60718293", c.getDateFormatHelper(), null));
        jobs.put("-a addAccessToken|Access token \"deploy\" added", c -> c.getAccessTokenHelper().addAccessToken("deploy", "repo_read", ""));
        jobs.put("-a getAccessTokenList|\"deploy\",\"REPO_READ\"", c -> c.getAccessTokenHelper().getAccessTokenList("admin", 10, null));
        jobs.put("-a removeAccessToken|Access token \"deploy\" removed.", c -> c.getAccessTokenHelper().removeAccessToken("deploy", "", true));
        jobs.put("-a createPullRequest|name: Fix", c -> c.getPullRequestHelper().createPullRequest("PRJ", "app", "Fix", "",
                "topic", "main", "admin"));
        jobs.put("-a declinePullRequest|Pull request 1 declined.", c -> c.getPullRequestHelper().action("PRJ", "app", "1", "decline"));
        jobs.put("-a updatePullRequest --reviewers dev|Pull request: 1 updated with name: Add feature", c -> c.getPullRequestHelper()
                .updatePullRequest("PRJ", "app", "1", null, "New text", "dev"));
        jobs.put("-a removeReviewCondition|Review condition 1 removed.", c -> c.getReviewConditionHelper().removeReviewCondition("PRJ", "app", "1"));
        jobs.put("-a disableHook|Hook \"com.example.hooks:notify\" disabled.", c -> c.getHookHelper().enableOrDisableHook("PRJ", "app",
                "com.example.hooks:notify", false));
        jobs.put("-a addWebhook --options postWebhooks --events repo_push|Webhook \"jenkins\" with id", c -> c.getPostWebhookHelper().addWebhook(c
                .getRepositoryHelper().getRemoteRepository("PRJ", "app", true), c.getPostWebhookHelper().getJsonForAdd("jenkins", null, "http://j", null, false)));
        jobs.put("-a getWebhookList --options postWebhooks|\"jenkins\",\"http://j\",\"Yes\",\"REPO_PUSH\"", c -> c.getPostWebhookHelper()
                .getWebhookList(c.getRepositoryHelper().getRemoteRepository("PRJ", "app", true), 10, null));
        jobs.put("-a updateWebhook --url http://ci2.example|Webhook \"ci\" with id", c -> c.getWebhookHelper().updateWebhook(c.getRepositoryHelper()
                .getRemoteRepository("PRJ", "app", true), c.getWebhookHelper().getWebhookInternal(c.getRepositoryHelper().getRemoteRepository("PRJ",
                "app", true), null, "ci"), c.getWebhookHelper().getJsonForUpdate(c.getWebhookHelper().getWebhookInternal(c.getRepositoryHelper()
                .getRemoteRepository("PRJ", "app", true), null, "ci"), null, null, "http://ci2.example", null, null)));
        jobs.put("-a removeWebhook|removed.", c -> c.getWebhookHelper().removeWebhook(c.getRepositoryHelper().getRemoteRepository("PRJ", "app", true),
                "ci", null, false));
        jobs.put("-a runFromGroupList --input \"-a setReplacementVariables --field g=@group@\"|successful", c -> {
            c.runFromSetUp();
            return c.getUserHelper().runFromGroupList(10, null);
        });
        jobs.put("-a removeGroup|Group \"developers\" removed.", c -> c.getUserHelper().removeGroup("Developers", ""));
        jobs.put("-a mergePullRequest|Pull request 1 merged.", c -> c.getPullRequestHelper().action("PRJ", "app", "1", "merge"));
        check(jobs);
    }

    @Test
    void wrongValuesAreRefused() throws Exception {
        Object[] set = client("-a setBuildStatus");
        BitbucketClient client = (BitbucketClient) set[0];
        for (Job job : new Job[] {c -> c.getBuildStatusHelper().setBuildStatus("1", "broken", "k", "u", "", ""),
            c -> c.getPermissionHelper().grantOrRevokePermissions("OWNER", "a", true),
            c -> c.getBranchHelper().getBranchList("PRJ", "app", "newest", 1, null),
            c -> c.getBranchRestrictionHelper().removeRestriction("PRJ", "app", "999", false, null, null, "", false),
            c -> c.getSshKeyHelper().removeSshKey("admin", "no-such-label"),
            c -> c.getUserHelper().getUserInternal("nobody", true)}) {
            assertThrows(Exception.class, () -> job.run(client));
        }
        assertTrue(RemoteBranchRestriction.TYPE.toType("read-only") == RemoteBranchRestriction.TYPE.READ_ONLY);
        assertTrue(new RemoteMatcher(RemoteMatcher.TYPE.MODEL, "release").getJsonForAddOrUpdate().toString().contains("MODEL_CATEGORY"));
    }
}
