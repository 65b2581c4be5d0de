/*
 * Calls the client's helpers directly, on a BambooClient taken from a new Run after the program
 * has parsed a line of arguments, so parameter reads inside the helpers, such as --id, --field or
 * --continue, see those arguments. A map of jobs is run in insertion order by check, and each
 * job's result plus the run's output must contain the expected text and may be required to lack
 * another. Jobs in one map share the server's state: a later job reads back what an earlier one
 * created, renamed, moved or removed, and the first number of each result can feed the next job's
 * arguments. Only the licence test goes through the program's normal start.
 */
package com.galdalin.bamboo.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.bamboo.cli.objects.RemoteJob;
import com.galdalin.bamboo.cli.objects.RemoteVariable;
import com.galdalin.common.cli.Run;
import com.galdalin.common.cli.utils.CliUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.StandIn;

/**
 * The Bamboo client: its licence refusal, then its jobs behind the check, called on a client that the program set up
 * (base.getClientByName and the parsed arguments) against the stand-in.
 */
class BambooClientTest {

    /**
     * A job is a lambda on the client; it may throw any exception, so the helpers' checked
     * exceptions reach the test, and its result may be any object, including null.
     */
    interface Job {
        Object run(BambooClient client) throws Exception;
    }

    /** The result of a job on the client of a new program run with these arguments parsed, and the run's output. */
    static String job(String args, Job job) throws Exception {
        // A new Run for each job, so parsed arguments and action metadata from the job before
        // never leak into this one.
        Run run = new Run();
        // The client is looked up by the name "bamboo" and cast, so a lookup that returned another
        // client type would throw ClassCastException.
        BambooClient client = (BambooClient) run.base.getClientByName("bamboo");
        // The server, user and password are appended after the job's own arguments; the helpers'
        // explicit parameters come from the lambda, while these parsed values serve only the
        // lookups made inside the client.
        client.getParseHelper().doParseOnly(CliUtils.argStringToList(args + " --server " + StandIn.shared().getUrl()
                + "/bamboo --user admin --password secret"));
        // The action is the second word of the arguments, so every key must start "-a action": for
        // "-a getPlanList --labels nightly" the metadata of getPlanList is set.
        client.setActionMetadata(run.base.getMetadataManager().getActionMetadata("bamboo", args.split(" ")[1]));
        // String concatenation turns a null result into "null", which is why some keys expect the
        // text null for a plan that no longer exists.
        return job.run(client) + "\n" + run.text();
    }

    /**
     * Run each job in turn (key: arguments|expected text[|text that must be missing]; {id} in the arguments is the first
     * number of the job before) and check that its result and output hold the text.
     */
    static void check(Map<String, Job> jobs) throws Exception {
        // Starts empty, so a {id} in the first job of a map becomes an empty string.
        String id = "";
        for (Map.Entry<String, Job> entry : jobs.entrySet()) {
            // The limit of 3 keeps any further "|" in the text that must be missing; the pipe is
            // escaped because split takes a regular expression.
            String[] parts = entry.getKey().split("\\|", 3);
            String args = parts[0].replace("{id}", id);
            String text = job(args, entry.getValue());
            // With only two parts nothing has to be missing; the message gives the arguments as
            // sent, after {id} was replaced, with the whole text.
            assertTrue(text.contains(parts[1]) && (parts.length < 3 || !text.contains(parts[2])), args + ": " + text);
            // Skips everything before the first digit and keeps that run of digits: for "Build
            // NA-P2-1 queued." the next {id} is "2", from the plan key and not the build number.
            // Text without digits gives an empty id.
            id = text.replaceFirst("(?s)^\\D*(\\d*).*", "$1");
        }
    }

    @Test
    void theLicenceIsRefused() throws Exception {
        // The plain command line is refused at the licence check before any helper runs, so the
        // run fails with the licence message.
        Run run = Run.of(null, "bamboo -a getPlanList --project PRJ --server " + StandIn.shared().getUrl() + "/bamboo --user admin --password secret");
        assertTrue(!run.success() && run.text().contains(StandIn.LICENSE_MESSAGE), run.text());
    }

    @Test
    void jobsReadTheServer() throws Exception {
        // Keys must differ: putting a key that is already in the map replaces the earlier job in
        // its first position, so one of the two would never run.
        Map<String, Job> jobs = new LinkedHashMap<>();
        // The flag false is passed directly to getServerInfo; the text checked is the version and
        // build line.
        jobs.put("-a getServerInfo|Bamboo version: 9.2.1, build: 90201", c -> c.getServerInfo(false));
        // The pattern b.* is passed as the regex filter, so only users matching it are listed;
        // "builder" must be among them.
        jobs.put("-a getUserList|\"builder\",\"Build Bot\"", c -> c.getUserHelper().getUserList("", 10, java.util.regex.Pattern.compile("b.*")));
        jobs.put("-a getProjectList|\"OPS\",\"Operations\",\"Deployments\"", c -> c.getProjectHelper().getProjectList(10, null));
        jobs.put("-a getProject|Description . . . . . . . . . : Stand-in project", c -> c.getProjectHelper().getProject("PRJ"));
        // The --labels value in the key only reaches the parsed arguments; the helper gets
        // "nightly" from the lambda, and exactly 1 plan must carry it.
        jobs.put("-a getPlanList --labels nightly|1 plans in list", c -> c.getPlanHelper().getPlanList("PRJ", false, false, false, "nightly", 1,
                c.getDateFormatHelper(), 10, null));
        // The third flag true matches --excludeEnabled in the key, and the result must include the
        // plan PRJ-OLD.
        jobs.put("-a getPlanList --excludeEnabled|\"PRJ-OLD\",\"Old\"", c -> c.getPlanHelper().getPlanList("PRJ", false, true, false, "", 1,
                c.getDateFormatHelper(), 10, null));
        jobs.put("-a getPlan|Stage . . . . . . . . . . . . : Release", c -> c.getPlanHelper().getPlan("PRJ-PLAN"));
        jobs.put("-a getStageList|\"Release\",\"102\",\"\",\"Yes\",\"No\"", c -> c.getPlanHelper().getStageList("PRJ-PLAN", null));
        jobs.put("-a getStage|Manual  . . . . . . . . . . . : Yes", c -> c.getPlanHelper().getStage("PRJ-PLAN", "release"));
        jobs.put("-a getJobList --stage Build|\"Build\",\"101\",\"Compile\",\"JOB1\",\"Compile\",\"Compile job\",\"Yes\"", c -> c.getPlanHelper()
                .getJobList("PRJ-PLAN", "Build", 10, null));
        jobs.put("-a getJob|Job PRJ-PLAN-REL found.", c -> c.getPlanHelper().getJob("PRJ-PLAN", "REL"));
        jobs.put("-a getBuildList|\"PRJ-PLAN-11\",\"11\",\"Failed\"", c -> c.getBuildHelper().getBuildList("PRJ-PLAN", "", "", 25, 1,
                c.getDateFormatHelper()));
        jobs.put("-a getBuild|Reason  . . . . . . . . . . . : Manual run by Admin", c -> c.getBuildHelper().getBuild("PRJ-PLAN-12"));
        // The plan is fetched first because getLatestBuildNumber takes the plan object, not its
        // key; the latest build of PRJ-PLAN is 12.
        jobs.put("-a getLatestBuildNumber|12", c -> c.getBuildHelper().getLatestBuildNumber(c.getPlanHelper().getRemotePlan("PRJ-PLAN")));
        // Build 12 must verify as successful here, while wrongValuesAreRefused expects verifying
        // build 11 to throw.
        jobs.put("-a verifyBuild|Build PRJ-PLAN-12 was successful.", c -> c.getBuildHelper().verifyBuild("PRJ-PLAN-12", false, 0));
        jobs.put("-a getCommentList|\"admin\",\"2024-06-01", c -> c.getCommentHelper().getCommentList("PRJ-PLAN-12"));
        jobs.put("-a getLabelList|\"nightly\"", c -> c.getLabelHelper().getLabelList("PRJ-PLAN", null));
        jobs.put("-a getVariableList --reference env|\"PRJ-PLAN\",\"11\",\"env\",\"test\"", c -> c.getVariableHelper().getVariableList("PRJ-PLAN", "",
                "env", 10, null));
        jobs.put("-a getRequirementList|\"system.jdk.JDK 17\"", c -> c.getRequirementHelper().getRequirementList("PRJ-PLAN", "JOB1", 10, null));
        // The output format 2 appears both in the key and as the last argument, and the expected
        // row comes from that format.
        jobs.put("-a getAgentList --excludeEnabled --outputFormat 2|\"2\",\"Remote agent\",\"REMOTE\",\"No\",\"No\",\"No\"", c -> c.getAgentHelper()
                .getAgentList(true, false, 10, null, 2));
        jobs.put("-a getDeploymentProjectList|\"31\",\"Website\",\"Web site\",\"PRJ-PLAN\"", c -> c.getDeploymentHelper().getDeploymentProjectList(10, null));
        jobs.put("-a getDeploymentProject|Environments  . . . . . . . . : 2", c -> c.getDeploymentHelper().getDeploymentProject("website"));
        jobs.put("-a getEnvironmentList|\"Website\",\"42\",\"Production\",\"Live\"", c -> c.getEnvironmentHelper().getEnvironmentList("31", 10,
                java.util.regex.Pattern.compile("Prod.*")));
        jobs.put("-a getArtifactDefinitionList --job JOB1|\"PRJ-PLAN-JOB1\",\"61\",\"jar\",\"target\",\"*.jar\",\"Yes\",\"No\"", c -> c
                .getArtifactHelper().getArtifactDefinitionList("PRJ-PLAN", "JOB1", 10, null));
        jobs.put("-a getBranchList|\"PRJ-PLAN\",\"PRJ-PLAN0\",\"feature-x\",\"Feature\",\"Yes\"", c -> c.getBranchHelper().getBranchList("PRJ-PLAN", 10, null));
        jobs.put("-a getBranch|Branch key  . . . . . . . . . : PRJ-PLAN0", c -> c.getBranchHelper().getBranch("PRJ-PLAN", "feature-x"));
        jobs.put("-a getBuildQueueList --project PRJ|\"PRJ-PLAN\",\"13\",\"Manual build\"", c -> c.getBuildHelper().getBuildQueueList("PRJ", "", 10, null));
        jobs.put("-a getArtifactList|\"app.jar\",\"PRJ-PLAN-JOB1\",\"true\",\"44\"", c -> c.getArtifactHelper().getArtifactList("PRJ-PLAN-12", null, 0, 10, null));
        // The list is split by csvStandardSplit into two plan keys; PRJ-OLD must give a row with
        // blank build columns, before the PRJ-PLAN row with build PRJ-PLAN-12.
        jobs.put("-a getBuildReportList --list PRJ-OLD,PRJ-PLAN|\"Project - Old\",\"\",\"\",\"\",\"\",\"\",\"\",\"\"\n\"PRJ-PLAN\",\"Project - Main\",\"PRJ-PLAN-12\"",
                c -> c.getBuildHelper().getBuildReportList(c.csvStandardSplit("PRJ-OLD,PRJ-PLAN"), "", false, false, false, "", 1,
                c.getDateFormatHelper(), 10, null));
        jobs.put("-a getEnvironment|Environment \"Staging\" found.", c -> c.getEnvironmentHelper().getEnvironment("Website", "41"));
        // Moves PRJ-PLAN to the key PRJ-MV within project PRJ, so the next job can read the log
        // under the new key.
        jobs.put("-a movePlans --toPlan PRJ-MV|1 plans moved", c -> c.getPlanHelper().movePlans("", "PRJ", "PRJ-PLAN", "PRJ-MV", "", false, false, "", 9, null));
        jobs.put("-a getBuildLog|3 log lines of PRJ-MV-JOB1-12", c -> {
            try {
                // Build 12 is read through the moved plan as PRJ-MV-12; the expected count names
                // the job result PRJ-MV-JOB1-12.
                return c.getBuildHelper().getBuildLog("PRJ-MV-12", "", 10, null);
            } finally {
                // The finally block moves the plan back to PRJ-PLAN even when reading the log
                // throws, so later jobs and other tests still find PRJ-PLAN.
                c.getPlanHelper().movePlans("", "PRJ", "PRJ-MV", "PRJ-PLAN", "", false, false, "", 9, null);
            }
        });
        check(jobs);
    }

    @Test
    void wrongValuesAreRefused() throws Exception {
        // Each lambda must throw. The list mixes keys or names that don't exist (PRJ-NOPE,
        // PRJ-PLAN-NOPE, PRJ-PLAN-99, Moon, no-such-group) with refusals such as the failed build
        // 11 and the user builder, which already exists.
        for (Job job : new Job[] {c -> c.getBuildHelper().verifyBuild("PRJ-PLAN-11", false, 0),
            c -> c.getPlanHelper().getRemoteJob("PRJ-PLAN-NOPE"),
            c -> c.getEnvironmentHelper().getEnvironmentInternal("Website", "Moon"),
            c -> c.getEnvironmentHelper().deployEnvironment("Website", "Staging", "release-1", "", false, false, 0),
            c -> c.getVariableHelper().addOrRemoveVariables("PRJ-PLAN", "", RemoteVariable.VARIABLE_ACTION.UPDATE, false, false),
            c -> c.getPlanHelper().createPlan("PRJ-PLAN", "", "", "", "", true, false, false, false, false),
            c -> c.getBuildHelper().queueBuild("PRJ-NOPE", null, "", false, 0, "", "", false, null),
            c -> c.getPlanHelper().addStage("PRJ-PLAN", "build", "", false, false, false),
            c -> c.getPlanHelper().setJobIsolationOptions("PRJ-PLAN", "JOB1", RemoteJob.ISOLATION_TYPE.DOCKER, ""),
            c -> c.getPlanHelper().enableJob("PRJ-PLAN", "JOB1", "Release", true),
            c -> c.getCapabilityHelper().addCapability("", "custom", "system.git.executable", "x", false, false),
            c -> c.getRepositoryHelper().addOrUpdateRepository("new", "", null, "", "", "", true, false, false),
            c -> c.getExportHelper().exportPlan("PRJ-PLAN", null, "xml", ""),
            c -> c.getCommentHelper().addComment("PRJ-PLAN-99", "x", "", ""),
            c -> c.getLabelHelper().addLabels("PRJ-NOPE", null, "x"),
            c -> c.getDeploymentHelper().createDeploymentProject("PRJ-NOPE", "DX", "", "", false),
            c -> c.getBuildHelper().restartBuild("PRJ-PLAN", false, false, 0, ""),
            c -> c.getUserHelper().addUser("builder", "pw", "b@x", "", "developers", false),
            c -> c.getUserHelper().addUser("u9", "pw", "u9@x", "", "no-such-group", false),
            c -> c.getProjectHelper().createProject("prx", "Project", ""),
            c -> c.getRequirementHelper().addOrUpdateRequirement("PRJ-PLAN", "JOB1", 999L, null, "", "", false)}) {
            // All jobs run with the same parsed arguments and verifyBuild metadata; any Exception
            // type passes.
            assertThrows(Exception.class, () -> job(("-a verifyBuild --field missing=1"), job));
        }
        // toType must accept a leading space and lower case: " docker" gives DOCKER.
        assertEquals(RemoteJob.ISOLATION_TYPE.DOCKER, RemoteJob.ISOLATION_TYPE.toType(" docker"));
        // Map.of holds these three independent cases in no set order; each job must throw with a
        // message that contains its key.
        for (Map.Entry<String, Job> refused : Map.<String, Job>of("Project key PRJ is already used.", c -> c.getProjectHelper().createProject("PRJ", "P",
                ""), "User builder already exists.", c -> c.getUserHelper().addUser("builder", "pw", "b@x", "", "", false),
                "Group developers already exists.", c -> c.getUserHelper().addGroup("developers", false)).entrySet()) {
            // The message of the exception that assertThrows returns is checked, so a job that
            // fails for another reason does not pass.
            assertTrue(assertThrows(Exception.class, () -> job("-a createProject", refused.getValue())).getMessage().contains(refused.getKey()));
        }
    }

    @Test
    void restartBuildRestartsTheLatestFailedBuildOnce() throws Exception {
        Map<String, Job> jobs = new LinkedHashMap<>();
        // Only the latest failed build of OPS-FIX is restarted; its number 1 appears in the text.
        jobs.put("-a restartBuild --plan OPS-FIX|Build OPS-FIX-1 restarted.", c -> c.getBuildHelper().restartBuild("OPS-FIX", false, false, 0, ""));
        // After the restart the same build must read as successful and finished, two lines in a
        // row.
        jobs.put("-a getBuild --plan OPS-FIX|State . . . . . . . . . . . . : Successful\nLife cycle state  . . . . . . : Finished",
                c -> c.getBuildHelper().getBuild("OPS-FIX"));
        check(jobs);
        // A second restart must be refused, because build OPS-FIX-1 is now successful.
        assertTrue(assertThrows(Exception.class, () -> job("-a restartBuild --plan OPS-FIX", c -> c.getBuildHelper().restartBuild("OPS-FIX",
                false, false, 0, ""))).getMessage().contains("Build OPS-FIX-1 was successful"));
        // PRJ-OLD has no latest build, so reading or restarting it must fail with a message that
        // names PRJ-OLD-latest.
        for (Job job : new Job[] {c -> c.getBuildHelper().getBuild("PRJ-OLD"), c -> c.getBuildHelper().restartBuild("PRJ-OLD", false, false, 0, "")}) {
            assertTrue(assertThrows(Exception.class, () -> job("-a getBuild --plan PRJ-OLD", job)).getMessage().contains("PRJ-OLD-latest"));
        }
    }

    @Test
    void configurationIsRead() throws Exception {
        Map<String, Job> jobs = new LinkedHashMap<>();
        // Repository 71 is listed with plan PRJ-PLAN in its first column.
        jobs.put("-a getRepositoryList|\"PRJ-PLAN\",\"71\",\"app\",\"GIT\",\"GIT\"", c -> c.getRepositoryHelper().getRepositoryList("PRJ-PLAN", 10, null));
        jobs.put("-a getRepository|repository.git.repositoryUrl", c -> c.getRepositoryHelper().getRepository("71", "PRJ-PLAN"));
        // With a blank plan, the list must include repository 72 with an empty plan column.
        jobs.put("-a getRepositoryList|\"\",\"72\",\"shared lib\",\"GIT\",\"BITBUCKET_SERVER\"", c -> c.getRepositoryHelper().getRepositoryList("",
                10, null));
        jobs.put("-a getTriggerList|\"81\",\"Repository polling\",\"Poll every minute\"", c -> c.getTriggerHelper().getTriggerList("PRJ-PLAN", null,
                null, 10, null));
        // getLongOrNull reads the --id 81 parsed from the key, which is why the arguments matter
        // here; the two getTrigger keys differ only in their expected text.
        jobs.put("-a getTrigger --id 81|Name  . . . . . . . . . . . . : Repository polling", c -> c.getTriggerHelper().getTrigger("PRJ-PLAN", null,
                null, c.getLongOrNull("id"), null));
        // Found by deployment project, environment and the name "deploy main", with plan and id
        // both null.
        jobs.put("-a getEnvironmentTrigger|Trigger 82 found.", c -> c.getTriggerHelper().getTrigger(null, "Website", "Production", null, "deploy main"));
        jobs.put("-a getTrigger --id 81|Trigger 81 found.", c -> c.getTriggerHelper().getTrigger("PRJ-PLAN", null, null, c.getLongOrNull("id"), null));
        jobs.put("-a getCredentialsList|\"91\",\"deploy key\"", c -> c.getCredentialsHelper().getCredentialsList(10, null));
        jobs.put("-a getCapabilityList|\"system.git.executable\",\"/usr/bin/git\"", c -> c.getCapabilityHelper().getCapabilityList("", 10, null));
        jobs.put("-a getCapabilityList --agent 1|\"system.jdk.JDK 17\",\"/opt/jdk17\"", c -> c.getCapabilityHelper().getCapabilityList("local agent", 10,
                null));
        jobs.put("-a getNotificationList|\"96\",\"All Builds Completed\",\"group\",\"developers\"", c -> c.getNotificationHelper()
                .getNotificationList("PRJ-PLAN", null, java.util.regex.Pattern.compile("dev.*")));
        jobs.put("-a getEnvironmentNotificationList|\"97\",\"Deployment Failed\"", c -> c.getEnvironmentNotificationHelper().getNotificationList(
                "Website", "Production", null));
        jobs.put("-a getEnvironmentVariableList|\"42\",\"Production\",\"13\",\"url\",\"https://www.example.com\",\"31\",\"Website\"", c -> c
                .getEnvironmentVariableHelper().getVariableList("Website", "42", 10, null));
        jobs.put("-a getArtifactDependencyList|\"PRJ-PLAN-REL\",\"65\",\"jar\",\"PRJ-PLAN-JOB1\",\"lib\"", c -> c.getArtifactHelper()
                .getArtifactDependencyList("PRJ-PLAN", "", 10, null));
        jobs.put("-a getBranchingOptions|branchRemovalCleanUpPeriodInDays", c -> c.getBranchingOptionsHelper().getBranchingOptions("PRJ-PLAN"));
        // The last argument is passed as a date string; the yaml export must contain an indented
        // project-key line for PRJ.
        jobs.put("-a exportPlan --type yaml|  project-key: PRJ", c -> c.getExportHelper().exportPlan("PRJ-PLAN", null, "yaml", "2024-06-01"));
        jobs.put("-a exportJob|-a addArtifact", c -> c.getExportHelper().exportPlan("PRJ-PLAN", "JOB1", "CLI", "2024-06-01"));
        // The new key is given as "cpx" and is expected as CPX; the jobs after this one read the
        // clone's variables, repositories, triggers and notifications.
        jobs.put("-a cloneProject|plans cloned from project PRJ to project CPX.", c -> c.getProjectHelper().cloneProject("PRJ", "cpx", "Copy X", false));
        jobs.put("-a getVariableList|\"env\",\"test\"", c -> c.getVariableHelper().getVariableList("CPX-PLAN", "", "", 10, null));
        jobs.put("-a getRepositoryList|\"app\",\"GIT\",\"GIT\"", c -> c.getRepositoryHelper().getRepositoryList("CPX-PLAN", 10, null));
        jobs.put("-a getTriggerList|\"Repository polling\",\"Poll every minute\"", c -> c.getTriggerHelper().getTriggerList("CPX-PLAN", null, null, 10,
                null));
        jobs.put("-a getNotificationList|\"All Builds Completed\",\"group\",\"developers\"", c -> c.getNotificationHelper()
                .getNotificationList("CPX-PLAN", null, null));
        // The third part requires that PRJ is missing, so the cloned dependency must point to
        // CPX-PLAN-JOB1 and not back to the source plan.
        jobs.put("-a getArtifactDependencyList|\"jar\",\"CPX-PLAN-JOB1\",\"lib\"|PRJ", c -> c.getArtifactHelper().getArtifactDependencyList("CPX-PLAN",
                "", 10, null));
        check(jobs);
    }

    @Test
    void plansStagesAndJobsReadBack() throws Exception {
        Map<String, Job> jobs = new LinkedHashMap<>();
        // Two projects are made so that deleting NB can be checked against NA, which is kept.
        jobs.put("-a createProject|Project NA created.", c -> c.getProjectHelper().createProject("NA", "A", "d"));
        jobs.put("-a createProject|Project NB created.", c -> c.getProjectHelper().createProject("NB", "B", "d"));
        jobs.put("-a getProjectList|\"NA\",\"A\",\"d\"\n\"NB\",\"B\"", c -> c.getProjectHelper().getProjectList(10, null));
        jobs.put("-a createPlan|Plan NB-P1 created.", c -> c.getPlanHelper().createPlan("NB-P1", "One", "", "", "", true, false, false, false, false));
        // Deleting project NB also removes its plan: the next job requires NB-P1 to be missing
        // from the list of all plans.
        jobs.put("-a deleteProject|Project NB deleted.", c -> c.getProjectHelper().deleteProject("NB", false));
        jobs.put("-a getPlanList|plans in list|NB-P1", c -> c.getPlanHelper().getPlanList("", false, false, false, "", 1, c.getDateFormatHelper(), 10, null));
        jobs.put("-a getProjectList|\"NA\"|\"NB\"", c -> c.getProjectHelper().getProjectList(10, null));
        // The key is given as "na-p1" and the output names NA-P1.
        jobs.put("-a createPlan|Plan NA-P1 created.", c -> c.getPlanHelper().createPlan("na-p1", "One", "", "", "", true, false, false, false, false));
        // Against 967, the key's case, the blank name and the ninth argument true differ; the
        // existing plan is then reported and ignored instead of the job failing.
        jobs.put("-a createPlan --continue|Plan NA-P1 already exists. Ignore.", c -> c.getPlanHelper().createPlan("NA-P1", "", "", "", "", true,
                false, false, true, false));
        jobs.put("-a clonePlan|Plan NA-P1 cloned to NA-P2.", c -> c.getPlanHelper().clonePlan("NA-P1", "na-p2", "Two", "", "", false));
        jobs.put("-a updatePlan|Plan NA-P1 updated.", c -> c.getPlanHelper().updatePlan("NA-P1", null, "first"));
        jobs.put("-a disablePlan|Plan NA-P2 disabled.", c -> c.getPlanHelper().enablePlan("NA-P2", false));
        jobs.put("-a setFavoritePlan|Plan NA-P1 set as favorite.", c -> c.getPlanHelper().setFavoritePlan("NA-P1", true));
        // Only the disabled plan NA-P2 must be listed, and NA-P1 must be missing.
        jobs.put("-a getPlanList --excludeEnabled|\"NA-P2\",\"Two\"|NA-P1", c -> c.getPlanHelper().getPlanList("NA", false, true, false, "", 1,
                c.getDateFormatHelper(), 10, null));
        // The first flag true lists favourites only, so NA-P1, set as favourite above, is present
        // and NA-P2 missing.
        jobs.put("-a getPlanList --favourite|\"NA-P1\",\"One\",\"first\",\"Yes\",\"Yes\"|NA-P2", c -> c.getPlanHelper().getPlanList("NA", true,
                false, false, "", 1, c.getDateFormatHelper(), 10, null));
        // Enabling the project turns on its 1 disabled plan, NA-P2.
        jobs.put("-a enableProject|1 plans enabled in project NA.", c -> c.getProjectHelper().enableProject("NA", true));
        jobs.put("-a queueBuild|Build NA-P2-1 queued.", c -> c.getBuildHelper().queueBuild("NA-P2", null, "", false, 0, "", "", false, null));
        // The branch key is the plan key with a number added, NA-P21.
        jobs.put("-a addBranch|with key NA-P21.", c -> c.getBranchHelper().addBranch("NA-P2", "b1", "", "", true, false, false));
        jobs.put("-a addTask --taskKey script --field scriptBody=echo|added", c -> c.getTaskHelper().addOrUpdateTask("NA-P2", "JOB1", "t1", null,
                false, true));
        jobs.put("-a addArtifact|added", c -> c.getArtifactHelper().addArtifact("NA-P2", "JOB1", "logs", "*.log", "", true, false));
        jobs.put("-a addArtifactDependency|added", c -> c.getArtifactHelper().addArtifactDependency("NA-P2", "JOB1", "logs", "in"));
        jobs.put("-a createDeploymentProject|created", c -> c.getDeploymentHelper().createDeploymentProject("NA-P2", "DNA", "", "", false));
        // Moves NA-P2 to project OPS as OPS-P3; the following jobs require its build, branch,
        // task, artifacts, queued build and deployment project to follow under the new key.
        jobs.put("-a movePlans --toPlan OPS-P3|1 plans moved to project OPS.", c -> c.getPlanHelper().movePlans("", "OPS", "NA-P2", "OPS-P3", "", false,
                false, "", 10, null));
        jobs.put("-a getPlanList|\"OPS\",\"Operations\",\"OPS-P3\",\"Two\"|NA-P2", c -> c.getPlanHelper().getPlanList("", false, false, false, "",
                1, c.getDateFormatHelper(), 10, null));
        jobs.put("-a getBuildList|\"OPS-P3-1\",\"1\"|NA-P2", c -> c.getBuildHelper().getBuildList("OPS-P3", "", "", 9, 1, null));
        jobs.put("-a getBranchList|\"OPS-P3\",\"OPS-P31\",\"b1\"", c -> c.getBranchHelper().getBranchList("OPS-P3", 10, null));
        jobs.put("-a getTaskList|\"t1\"", c -> c.getTaskHelper().getTaskList("OPS-P3", "JOB1", 10, null));
        jobs.put("-a getBuildQueueList --project OPS|\"OPS-P3\",\"1\",\"Manual build\"", c -> c.getBuildHelper().getBuildQueueList("OPS", "", 10,
                null));
        jobs.put("-a getArtifactDefinitionList|\"OPS-P3-JOB1\",\"", c -> c.getArtifactHelper().getArtifactDefinitionList("OPS-P3", "JOB1", 10, null));
        jobs.put("-a getArtifactDependencyList|\"logs\",\"OPS-P3-JOB1\"", c -> c.getArtifactHelper().getArtifactDependencyList("OPS-P3", "JOB1", 10, null));
        jobs.put("-a getDeploymentProject|Plan  . . . . . . . . . . . . : OPS-P3", c -> c.getDeploymentHelper().getDeploymentProject("DNA"));
        // The old branch key NA-P21 no longer resolves, so the job returns null and the text
        // starts with "null".
        jobs.put("-a getPlan|null", c -> c.getPlanHelper().getRemotePlan("NA-P21", false));
        jobs.put("-a updatePlan --name Deux|Plan OPS-P3 updated.", c -> c.getPlanHelper().updatePlan("OPS-P3", "Deux", null));
        jobs.put("-a addAgentAssignment|assigned", c -> c.getAgentHelper().addOrRemoveAgentAssignment("local agent", "OPS-P3", "plan", false, true));
        jobs.put("-a addAgentAssignment|assigned to job", c -> c.getAgentHelper().addOrRemoveAgentAssignment("local agent", "OPS-P3-JOB1", "job",
                false, true));
        // The plan's name Deux, set just before, must appear, and the old name Two must be
        // missing.
        jobs.put("-a getAgentAssignmentList|\"Operations - Deux\"\n\"Local agent\",\"JOB\",\"|Two", c -> c.getAgentHelper().getAgentAssignmentList(
                "local agent", null, 9, null));
        jobs.put("-a getAgentAssignmentList|\"Operations - Deux - Default Job\"", c -> c.getAgentHelper().getAgentAssignmentList("local agent", null,
                9, null));
        // After deleting OPS-P3 the next jobs require it to be gone from the build queue, the
        // agent assignments and the branch keys.
        jobs.put("-a deletePlan|Plan OPS-P3 deleted.", c -> c.getPlanHelper().deletePlan("OPS-P3", false));
        jobs.put("-a getBuildQueueList --project OPS|queued builds in list|OPS-P3", c -> c.getBuildHelper().getBuildQueueList("OPS", "", 10, null));
        jobs.put("-a getAgentAssignmentList|2 assignments in list|Deux", c -> c.getAgentHelper().getAgentAssignmentList("local agent", null, 9, null));
        jobs.put("-a getBranch|null", c -> c.getPlanHelper().getRemotePlan("OPS-P31", false));
        jobs.put("-a getPlan|Plan name . . . . . . . . . . : One", c -> c.getPlanHelper().getPlan("NA-P1"));
        jobs.put("-a getPlanList|NA-P1|NA-P2", c -> c.getPlanHelper().getPlanList("", false, false, false, "", 1, c.getDateFormatHelper(), 10, null));
        jobs.put("-a addStage|Stage \"S1\" added to plan NA-P1.", c -> c.getPlanHelper().addStage("NA-P1", "S1", "", false, false, false));
        // The same call as for S1 with the fourth argument true; the stage list below shows the
        // two stages differing in a Yes/No column.
        jobs.put("-a addStage|Stage \"S2\" added", c -> c.getPlanHelper().addStage("NA-P1", "S2", "", true, false, false));
        jobs.put("-a getStageList|\"No\",\"No\"\n\"NA\",\"A\",\"NA-P1\",\"A - One\",\"S2\"", c -> c.getPlanHelper()
                .getStageList("NA-P1", null));
        // Moving with a blank target puts S2 at position 1 of the plan.
        jobs.put("-a moveStage|Stage \"S2\" moved to position 1 in plan NA-P1.", c -> c.getPlanHelper().moveStage("NA-P1", "S2", ""));
        jobs.put("-a getStageList|\"Yes\",\"No\"\n\"NA\",\"A\",\"NA-P1\",\"A - One\",\"Default Stage\"", c -> c.getPlanHelper().getStageList("NA-P1", null));
        jobs.put("-a updateStage|Stage \"S1\" updated", c -> c.getPlanHelper().updateStage("NA-P1", "S1", null, "first stage", null, false));
        jobs.put("-a getStage|Description . . . . . . . . . : first stage", c -> c.getPlanHelper().getStage("NA-P1", "S1"));
        // Removing S2 must leave only S1, as the next job checks.
        jobs.put("-a removeStage|Stage \"S2\" removed", c -> c.getPlanHelper().removeStage("NA-P1", "S2", null, false, false, 0));
        jobs.put("-a getStageList|\"S1\"|S2", c -> c.getPlanHelper().getStageList("NA-P1", null));
        // The job key "j1" is stored upper case, giving NA-P1-J1.
        jobs.put("-a addJob|Job NA-P1-J1 added to stage \"S1\".", c -> c.getPlanHelper().addJob("NA-P1", "S1", "j1", "Job one", "", null, "", false));
        jobs.put("-a cloneJob|Job NA-P1-J1 cloned to NA-P1-J2.", c -> c.getPlanHelper().cloneJob("NA-P1", "J1", "", "", "j2", "Job two", null,
                false));
        jobs.put("-a getJobList|\"J1\",\"Job one\",\"\",\"Yes\"\n\"NA\",\"A\",\"NA-P1\",\"A - One\",\"S1\",", c -> c.getPlanHelper().getJobList("NA-P1", "", 10, null));
        jobs.put("-a disableJob|Job NA-P1-J2 disabled.", c -> c.getPlanHelper().enableJob("NA-P1", "J2", "", false));
        jobs.put("-a getJob|Enabled . . . . . . . . . . : No", c -> c.getPlanHelper().getJob("NA-P1", "J2"));
        jobs.put("-a removeJob|Job NA-P1-J2 removed.", c -> c.getPlanHelper().removeJob("NA-P1", "J2", false));
        jobs.put("-a getJobList|\"J1\"|J2", c -> c.getPlanHelper().getJobList("NA-P1", "", 10, null));
        // The stage is named "default stage" and matched to Default Stage without regard to case.
        jobs.put("-a moveJob|Job NA-P1-J1 moved to stage \"Default Stage\".", c -> c.getPlanHelper().moveJob("NA-P1", "J1", "default stage", false));
        jobs.put("-a getJobList --stage Default|\"J1\",\"Job one\"", c -> c.getPlanHelper().getJobList("NA-P1", "Default Stage", 10, null));
        jobs.put("-a setJobOptions|Options set for job NA-P1-J1.", c -> c.getPlanHelper().setJobOptions("NA-P1", "J1", true, null, "a b"));
        jobs.put("-a restoreAgentAssignments|Agent assignments restored for plan NA-P1.", c -> c.getPlanHelper().restoreAgentAssignments("NA-P1"));
        // A blank name gives the new project its key as name, so the list shows "NC","NC".
        jobs.put("-a cloneProject|1 plans cloned from project NA to project NC.", c -> c.getProjectHelper().cloneProject("NA", "nc", "", false));
        jobs.put("-a getPlanList|\"NC\",\"NC\",\"NC-P1\",\"One\"", c -> c.getPlanHelper().getPlanList("NC", false, false, false, "", 1, c.getDateFormatHelper(),
                10, null));
        check(jobs);
    }

    @Test
    void jobConfigurationReadsBack() throws Exception {
        Map<String, Job> jobs = new LinkedHashMap<>();
        // Builds plan ND-P1 with stage S1 and job J1; every job after this works inside it.
        jobs.put("-a createPlan|Plan ND-P1 created.", c -> c.getPlanHelper().createPlan("nd-p1", "One", "", "", "", false, false, false, false, false));
        jobs.put("-a addStage|added", c -> c.getPlanHelper().addStage("ND-P1", "S1", "", false, false, false));
        jobs.put("-a addJob|added", c -> c.getPlanHelper().addJob("ND-P1", "S1", "j1", "Job one", "", null, "", false));
        jobs.put("-a getTaskTypeList|\"com.atlassian.bamboo.plugins.scripttask:task.builder.script\",\"Script\",\"Runs a script\",\"BUILDER\",\"SCRIPT\"",
                c -> c.getTaskHelper().getTaskTypeList(10, null));
        jobs.put("-a addTask --taskKey script --field scriptBody=echo|Task description is \"first\".", c -> c.getTaskHelper().addOrUpdateTask("ND-P1",
                "J1", "first", null, false, true));
        // The fourth argument false gives a final task, unlike the first task's null.
        jobs.put("-a addTask --taskKey script --field scriptBody=ls|added as a final task.", c -> c.getTaskHelper().addOrUpdateTask("ND-P1",
                "J1", "second", false, true, true));
        // {id} is the first run of digits in the result and output of the job before.
        jobs.put("-a updateTask --id {id} --field scriptBody=pwd|updated in job ND-P1-J1. Task description is \"changed\".", c -> c.getTaskHelper()
                .addOrUpdateTask("ND-P1", "J1", "changed", null, false, false));
        // getLongOrNull reads the id substituted into --id, so the task updated just before is
        // read back.
        jobs.put("-a getTask --id {id}|scriptBody  . . . . . . . . : pwd", c -> c.getTaskHelper().getTask("ND-P1", "J1", null, c.getLongOrNull("id")));
        jobs.put("-a moveTask|Task \"Script\" moved for job ND-P1-J1.", c -> c.getTaskHelper().moveTask("ND-P1", "J1", "first", "changed", "", false));
        jobs.put("-a getTaskList|\"Script\",\"changed\",\"1\",\"No\",\"Yes\"", c -> c.getTaskHelper()
                .getTaskList("ND-P1", "J1", 10, null));
        // The task is named by its description "first", and the output echoes that description.
        jobs.put("-a removeTask --task first|Task had description: first.", c -> c.getTaskHelper().removeTask("ND-P1", "J1", null, "first"));
        jobs.put("-a getTaskList|\"changed\"|first", c -> c.getTaskHelper().getTaskList("ND-P1", "J1", 10, null));
        jobs.put("-a addRequirement|added.", c -> c.getRequirementHelper().addOrUpdateRequirement("ND-P1", "J1", null, "os", "equals", "linux", true));
        // Updates the requirement added just before through the {id} taken from that job's text,
        // changing it to matches lin.*.
        jobs.put("-a updateRequirement --id {id}|updated.", c -> c.getRequirementHelper().addOrUpdateRequirement("ND-P1", "J1", c.getLongOrNull("id"),
                null, "matches", "lin.*", false));
        jobs.put("-a addRequirement --requirement jdk|added.", c -> c.getRequirementHelper().addOrUpdateRequirement("ND-P1", "J1", null, "jdk", "", "", true));
        // Removes the jdk requirement by {id}; getRequiredLong fails when --id is missing instead
        // of returning null.
        jobs.put("-a removeRequirement --id {id}|removed.", c -> c.getRequirementHelper().removeRequirement("ND-P1", "J1", c.getRequiredLong("id")));
        // Only the updated os requirement must remain, and jdk must be gone.
        jobs.put("-a getRequirementList|\"os\",\"MATCHES\",\"lin.*\"|jdk", c -> c.getRequirementHelper().getRequirementList("ND-P1", "J1", 10, null));
        jobs.put("-a addArtifact|Artifact \"logs\" added to job ND-P1-J1.", c -> c.getArtifactHelper().addArtifact("ND-P1", "J1", "logs", "*.log", "",
                true, false));
        jobs.put("-a addArtifact|Artifact \"jars\" added", c -> c.getArtifactHelper().addArtifact("ND-P1", "J1", "jars", "*.jar", "target", false, false));
        jobs.put("-a getArtifactDefinitionList|\"jars\",\"target\",\"*.jar\",\"No\",\"No\"", c -> c.getArtifactHelper().getArtifactDefinitionList(
                "ND-P1", "J1", 10, null));
        // A blank job is passed, yet the artifact jars of plan ND-P1 is removed.
        jobs.put("-a removeArtifact|Artifact \"jars\" removed.", c -> c.getArtifactHelper().removeArtifact("ND-P1", "", "jars"));
        jobs.put("-a getArtifactDefinitionList|\"logs\",\"\",\"*.log\",\"Yes\"|jars", c -> c.getArtifactHelper().getArtifactDefinitionList(
                "ND-P1", "J1", 10, null));
        // The clone J7 must carry J1's task, requirement and artifact, as the next three jobs
        // check.
        jobs.put("-a cloneJob|Job ND-P1-J1 cloned to ND-P1-J7.", c -> c.getPlanHelper().cloneJob("ND-P1", "J1", "", "", "j7", "Job 7", null, false));
        jobs.put("-a getTaskList --job J7|\"Script\",\"changed\",\"1\"", c -> c.getTaskHelper().getTaskList("ND-P1", "J7", 10, null));
        jobs.put("-a getRequirementList --job J7|\"os\",\"MATCHES\",\"lin.*\"", c -> c.getRequirementHelper().getRequirementList("ND-P1", "J7", 10,
                null));
        jobs.put("-a getArtifactDefinitionList --job J7|\"logs\",\"\",\"*.log\",\"Yes\"", c -> c.getArtifactHelper().getArtifactDefinitionList(
                "ND-P1", "J7", 10, null));
        // Adds a dependency of PRJ-PLAN-REL on the jar artifact of PRJ-PLAN-JOB1, read back by the
        // next job.
        jobs.put("-a addArtifactDependency|Artifact dependency on \"jar\" added to job PRJ-PLAN-REL.", c -> c.getArtifactHelper()
                .addArtifactDependency("PRJ-PLAN", "REL", "jar", "in"));
        jobs.put("-a getArtifactDependencyList|\"jar\",\"PRJ-PLAN-JOB1\",\"in\"", c -> c.getArtifactHelper().getArtifactDependencyList("PRJ-PLAN", "REL",
                10, null));
        // The variables come from the --field values parsed from the key, not from the lambda: a=1
        // and b=2 give 2 added.
        jobs.put("-a addVariables --field a=1 --field b=2|2 variables added.", c -> c.getVariableHelper().addOrRemoveVariables("ND-P1", "",
                RemoteVariable.VARIABLE_ACTION.ADD, false, false));
        jobs.put("-a updateVariables --field a=9|1 variables updated.", c -> c.getVariableHelper().addOrRemoveVariables("ND-P1", "",
                RemoteVariable.VARIABLE_ACTION.UPDATE, false, false));
        // An empty value after "b=" names the variable to remove.
        jobs.put("-a removeVariables --field b=|1 variables removed.", c -> c.getVariableHelper().addOrRemoveVariables("ND-P1", "",
                RemoteVariable.VARIABLE_ACTION.REMOVE, false, false));
        jobs.put("-a getVariableList|1 variables in list|\"b\"", c -> c.getVariableHelper().getVariableList("ND-P1", "", "", 10, null));
        // Copies the plan's remaining variable a, updated to 9, to project ND.
        jobs.put("-a copyVariables --toProject ND|1 variables copied.", c -> c.getVariableHelper().copyVariables("ND-P1", "", "", "ND", false, null));
        jobs.put("-a getVariableList --project ND|\"a\",\"9\"", c -> c.getVariableHelper().getVariableList("", "ND", "", 10, null));
        // Blank plan and project; the list read after this must show the row region=eu.
        jobs.put("-a addVariables --field zone=b|1 variables added.", c -> c.getVariableHelper().addOrRemoveVariables("", "",
                RemoteVariable.VARIABLE_ACTION.ADD, false, false));
        jobs.put("-a getVariableList|\"region\",\"eu\"\n\"\",\"", c -> c.getVariableHelper().getVariableList("", "", "", 10, null));
        jobs.put("-a addRepository|Repository \"p1\" added.", c -> c.getRepositoryHelper().addOrUpdateRepository("p1", "", null, "ND-P1",
                "git", "", true, false, false));
        jobs.put("-a addRepository|added.", c -> c.getRepositoryHelper().addOrUpdateRepository("p2", "", null, "ND-P1", "git", "", true, false, false));
        // p2 moves to the top, so the list must show it first.
        jobs.put("-a orderRepository|Repository \"p2\" moved to the top.", c -> c.getRepositoryHelper().orderRepository("p2", "ND-P1", ""));
        jobs.put("-a getRepositoryList|\"p2\",\"GIT\",\"GIT\"\n\"ND-P1\",\"", c -> c.getRepositoryHelper().getRepositoryList("ND-P1", 10, null));
        jobs.put("-a removeRepository|removed.", c -> c.getRepositoryHelper().removeRepository("p2", null, "ND-P1", false));
        jobs.put("-a getRepositoryList|\"p1\"|p2", c -> c.getRepositoryHelper().getRepositoryList("ND-P1", 10, null));
        jobs.put("-a addLabels|2 labels added to ND-P1.", c -> c.getLabelHelper().addLabels("ND-P1", null, "x,y"));
        jobs.put("-a removeLabels|1 labels removed from ND-P1.", c -> c.getLabelHelper().removeLabels("ND-P1", null, "y", false));
        jobs.put("-a getLabelList|\"x\"|\"y\"", c -> c.getLabelHelper().getLabelList("ND-P1", null));
        jobs.put("-a addTrigger|Trigger \"nightly\" added to plan ND-P1.", c -> c.getTriggerHelper().addTrigger("ND-P1", "nightly", "cron",
                "0 0 1 * * ?", "", "", null, "", false));
        // The last flag differs from the cron trigger, and the listing expects true for the cron
        // trigger and false for poll.
        jobs.put("-a addTrigger|Trigger \"poll\" added", c -> c.getTriggerHelper().addTrigger("ND-P1", "poll", "polling", "", "", "", null, "", true));
        jobs.put("-a getTriggerList|:cron\",\"true\"\n\"", c -> c.getTriggerHelper().getTriggerList("ND-P1", null, null, 10, null));
        jobs.put("-a getTriggerList --name poll|\"poll\",\"com.atlassian.bamboo.triggers.atlassian-bamboo-triggers:polling\",\"false\"", c -> c
                .getTriggerHelper().getTriggerList("ND-P1", null, null, 10, null));
        // Removed by name, so the next list must keep nightly and lack poll.
        jobs.put("-a removeTrigger --name poll|removed.", c -> c.getTriggerHelper().removeTrigger("ND-P1", null, null, null, "poll", false));
        jobs.put("-a getTriggerList|\"nightly\"|poll", c -> c.getTriggerHelper().getTriggerList("ND-P1", null, null, 10, null));
        jobs.put("-a addNotification|Notification for \"All Builds Completed\" added.", c -> c.getNotificationHelper().addNotification("ND-P1",
                "All Builds Completed", "email", "ci@example.com"));
        jobs.put("-a addNotification|added.", c -> c.getNotificationHelper().addNotification("ND-P1", "Failed Builds", "user", "admin"));
        jobs.put("-a getNotificationList|\"Failed Builds\",\"user\",\"admin\"", c -> c.getNotificationHelper()
                .getNotificationList("ND-P1", null, null));
        // The notification is matched as "failed builds" in lower case and removed.
        jobs.put("-a removeNotification|1 notifications removed.", c -> c.getNotificationHelper().removeNotification("ND-P1", null, "failed builds",
                "user", false));
        jobs.put("-a getNotificationList|\"All Builds Completed\"|Failed", c -> c.getNotificationHelper().getNotificationList("ND-P1", null, null));
        jobs.put("-a addBranch|Branch \"br1\" added to plan ND-P1 with key ND-P11.", c -> c.getBranchHelper().addBranch("ND-P1", "br1", "", "d1", true,
                false, false));
        // Branches get keys in sequence: br1 became ND-P11 and br2 becomes ND-P12.
        jobs.put("-a addBranch|with key ND-P12.", c -> c.getBranchHelper().addBranch("ND-P1", "br2", "", "d2", true, false, false));
        jobs.put("-a removeBranch|Branch \"br2\" with key ND-P12 removed from plan ND-P1.", c -> c.getBranchHelper().removeBranch("ND-P1", "br2"));
        jobs.put("-a getBranchList|\"ND-P1\",\"ND-P11\",\"br1\",\"d1\",\"Yes\"|br2", c -> c.getBranchHelper().getBranchList("ND-P1", 10, null));
        jobs.put("-a queueBuild|Build ND-P1-", c -> c.getBuildHelper().queueBuild("ND-P1", null, "", false, 0, "", "", false, c.getDateFormatHelper()));
        // The two queued builds of ND-P1 give the count of 2 queued builds checked below.
        jobs.put("-a queueBuild|queued.", c -> c.getBuildHelper().queueBuild("ND-P1", null, "", false, 0, "", "", false, c.getDateFormatHelper()));
        // Queuing on branch br1 builds the branch plan ND-P11, so the build is ND-P11-1.
        jobs.put("-a queueBuild --branch br1|Build ND-P11-1 queued.", c -> c.getBuildHelper().queueBuild("ND-P1", null, "br1", false, 0, "", "",
                false, null));
        jobs.put("-a getBuildQueueList|2 queued builds in list", c -> c.getBuildHelper().getBuildQueueList("", "ND-P1", 10, null));
        jobs.put("-a getBuildList|\"ND-P11-1\",\"1\",\"Successful\"", c -> c.getBuildHelper().getBuildList("ND-P11", "", "", 9, 1, null));
        // The CLI export must hold the script field "scriptBody = pwd" and not the word confirm.
        jobs.put("-a exportPlan|--field \"scriptBody = pwd\"|confirm", c -> c.getExportHelper().exportPlan("ND-P1", null, "CLI", "2024-06-02"));
        // After the clone NF-P1 must keep ND-P1's variable, repository, trigger and notification,
        // and its export must repeat the requirement and artifact.
        jobs.put("-a cloneProject|1 plans cloned from project ND to project NF.", c -> c.getProjectHelper().cloneProject("ND", "nf", "", false));
        jobs.put("-a getVariableList|\"a\",\"9\"", c -> c.getVariableHelper().getVariableList("NF-P1", "", "", 10, null));
        jobs.put("-a getRepositoryList|\"p1\",\"GIT\",\"GIT\"", c -> c.getRepositoryHelper().getRepositoryList("NF-P1", 10, null));
        jobs.put("-a getTriggerList|\"nightly\"", c -> c.getTriggerHelper().getTriggerList("NF-P1", null, null, 10, null));
        jobs.put("-a getNotificationList|\"All Builds Completed\"", c -> c.getNotificationHelper().getNotificationList("NF-P1", null, null));
        // The expected export text is exact, including the padding between parameters.
        jobs.put("-a exportPlan|RUN_AS_EXECUTABLE\" \n-a addRequirement        --plan \"NF-P1\"  --job \"J1\"  --requirement \"os\"  "
                + "--type \"MATCHES\"  --value \"lin.*\" \n-a addArtifact           --plan \"NF-P1\"  --job \"J1\"  --artifact \"logs\"|finalClass",
                c -> c.getExportHelper().exportPlan("NF-P1", null, "CLI", "2024-06-02"));
        // Clones REL of PRJ-PLAN into stage S1 of another plan as R2, so the new job key is
        // ND-P1-R2.
        jobs.put("-a cloneJob --toPlan ND-P1|Job PRJ-PLAN-REL cloned to ND-P1-R2.", c -> c.getPlanHelper().cloneJob("PRJ-PLAN", "REL", "ND-P1", "S1",
                "r2", "R two", null, false));
        jobs.put("-a getArtifactDependencyList --job R2|\"ND-P1-R2\",\"", c -> c.getArtifactHelper().getArtifactDependencyList("ND-P1", "R2", 10, null));
        jobs.put("-a addArtifactDependency|Artifact dependency on \"logs\" added to job ND-P1-R2.", c -> c.getArtifactHelper().addArtifactDependency(
                "ND-P1", "R2", "logs", "out"));
        // One more dependency on R2 gives 3; the source job REL must still have 2 and no "out"
        // dependency.
        jobs.put("-a getArtifactDependencyList --job R2|3 artifact dependencies in list", c -> c.getArtifactHelper().getArtifactDependencyList("ND-P1",
                "R2", 10, null));
        jobs.put("-a getArtifactDependencyList --job REL|2 artifact dependencies in list|out", c -> c.getArtifactHelper().getArtifactDependencyList(
                "PRJ-PLAN", "REL", 10, null));
        check(jobs);
    }

    @Test
    void settingsReadBack() throws Exception {
        Map<String, Job> jobs = new LinkedHashMap<>();
        // The credentials "deploy key" are named in the sixth argument of the first repository.
        jobs.put("-a addRepository|Repository \"r1\" added.", c -> c.getRepositoryHelper().addOrUpdateRepository("r1", "", null, "", "git",
                "deploy key", true, false, false));
        // The branch dev comes from the parsed --field, while the lambda passes the name r2.
        jobs.put("-a addRepository --field repository.git.branch=dev|added.", c -> c.getRepositoryHelper().addOrUpdateRepository("r2", "", null, "",
                "git", "", true, false, false));
        // The last argument true matches --continue, so the existing r2 is reported and ignored.
        jobs.put("-a addRepository --continue|Repository \"r2\" already exists. Ignore.", c -> c.getRepositoryHelper().addOrUpdateRepository("r2", "",
                null, "", "git", "", true, false, true));
        // Renames r2 to r3 and, through the parsed --field, changes its branch to next, as
        // getRepository then shows.
        jobs.put("-a updateRepository --field repository.git.branch=next|Repository \"r3\" updated.", c -> c.getRepositoryHelper()
                .addOrUpdateRepository("r2", "r3", null, "", null, null, false, false, false));
        jobs.put("-a getRepository|repository.git.branch . . . : next", c -> c.getRepositoryHelper().getRepository("r3", ""));
        jobs.put("-a testRepository|Connection to repository \"r3\" succeeded.", c -> c.getRepositoryHelper().testRepository("r3", ""));
        jobs.put("-a removeRepository|Repository \"r1\" removed.", c -> c.getRepositoryHelper().removeRepository("r1", null, "", false));
        jobs.put("-a getRepositoryList|\"r3\",\"GIT\",\"GIT\"|r1", c -> c.getRepositoryHelper().getRepositoryList("", 10, null));
        jobs.put("-a addCredentials|Credentials \"c1\" added.", c -> c.getCredentialsHelper().addOrUpdateCredentials("c1", null, "ci", "pw", null, null,
                null, null, false, true));
        jobs.put("-a addCredentials|added.", c -> c.getCredentialsHelper().addOrUpdateCredentials("c2", null, null, null, null, null, "k", "s", false,
                true));
        jobs.put("-a updateCredentials|Credentials \"c9\" updated.", c -> c.getCredentialsHelper().addOrUpdateCredentials("c1", "c9", null, null, null,
                null, null, null, true, false));
        // The credentials are addressed by their id 91, and the output names them "deploy key".
        jobs.put("-a updateCredentials --credentials 91|Credentials \"deploy key\" updated.", c -> c.getCredentialsHelper()
                .addOrUpdateCredentials("91", null, null, "pw2", null, null, null, null, true, false));
        jobs.put("-a removeCredentials|Credentials \"c2\" removed.", c -> c.getCredentialsHelper().removeCredentials("c2", false));
        jobs.put("-a getCredentialsList|\"c9\",\"com.atlassian.bamboo.plugin.sharedCredentials:usernamePasswordCredentials\"|c2", c -> c
                .getCredentialsHelper().getCredentialsList(10, null));
        jobs.put("-a addAgent|Agent \"a1\" added.", c -> c.getAgentHelper().addAgent("a1", "", false));
        jobs.put("-a addAgent|added.", c -> c.getAgentHelper().addAgent("a2", "", false));
        // A second add of a2 with true passed for --continue is ignored instead of failing.
        jobs.put("-a addAgent --continue|Agent \"a2\" already exists. Ignore.", c -> c.getAgentHelper().addAgent("a2", "", true));
        jobs.put("-a disableAgent|disabled.", c -> c.getAgentHelper().enableAgent("a1", null, false));
        jobs.put("-a removeAgent|Agent \"a2\" removed.", c -> c.getAgentHelper().removeAgent("a2", null, false));
        // The list must show a1 disabled and lack the removed a2.
        jobs.put("-a getAgentList|\"a1\",\"LOCAL\",\"No\"|a2", c -> c.getAgentHelper().getAgentList(false, false, 10, null, 1));
        jobs.put("-a addCapability|Capability \"k1\" added.", c -> c.getCapabilityHelper().addCapability("a1", "custom", "k1", "v1", false, false));
        jobs.put("-a addCapability|added.", c -> c.getCapabilityHelper().addCapability("a1", "custom", "k2", "v2", false, false));
        jobs.put("-a updateCapability|Capability \"k1\" updated.", c -> c.getCapabilityHelper().updateCapability("a1", "k1", "v9"));
        jobs.put("-a removeCapability|Capability \"k2\" removed.", c -> c.getCapabilityHelper().removeCapability("a1", "k2", false));
        jobs.put("-a getCapabilityList|\"k1\",\"v9\",\"custom\"|k2", c -> c.getCapabilityHelper().getCapabilityList("a1", 10, null));
        // A blank agent is passed with --replace; the next list, also with a blank agent, must
        // show s1=v1.
        jobs.put("-a addCapability --replace|Capability \"s1\" added.", c -> c.getCapabilityHelper().addCapability("", "custom", "s1", "v1", true,
                false));
        jobs.put("-a getCapabilityList|\"s1\",\"v1\"", c -> c.getCapabilityHelper().getCapabilityList("", 10, null));
        jobs.put("-a addAgentAssignment|Agent \"a1\" assigned to project \"OPS\".", c -> c.getAgentHelper().addOrRemoveAgentAssignment("a1", "OPS",
                "project", false, true));
        jobs.put("-a addAgentAssignment|assigned to plan \"PRJ-OLD\".", c -> c.getAgentHelper().addOrRemoveAgentAssignment("a1", "PRJ-OLD", "plan",
                false, true));
        // Repeating the plan assignment of 1197 must still succeed.
        jobs.put("-a addAgentAssignment --type plan|assigned", c -> c.getAgentHelper().addOrRemoveAgentAssignment("a1", "PRJ-OLD", "plan", false, true));
        jobs.put("-a removeAgentAssignment|no longer assigned to project \"OPS\".", c -> c.getAgentHelper().addOrRemoveAgentAssignment("a1", "OPS",
                "project", false, false));
        // After removing the project assignment only 1 assignment of a1 is left, and no PROJECT
        // row.
        jobs.put("-a getAgentAssignmentList|1 assignments in list|PROJECT", c -> c.getAgentHelper().getAgentAssignmentList("a1", null, 10, null));
        // A blank agent lists assignments of all agents, with the first agent's OPS project row
        // before a1's plan row.
        jobs.put("-a getAgentAssignmentList --limit 9|\"Local agent\",\"PROJECT\",\"302\",\"Operations\"\n\"a1\",\"PLAN\",\"304\",\"Project - Old\"",
                c -> c.getAgentHelper().getAgentAssignmentList("", null, 9, null));
        jobs.put("-a addUser|User \"u1\" added to group \"developers\".", c -> c.getUserHelper().addUser("u1", "pw", "u1@x", "U One", "developers",
                false));
        jobs.put("-a addGroup|Group \"ci\" added.", c -> c.getUserHelper().addGroup("ci", false));
        jobs.put("-a addUser|added", c -> c.getUserHelper().addUser("u2", "pw", "u2@x", "U Two", "ci", false));
        jobs.put("-a getUserList --group ci|\"u2\"", c -> c.getUserHelper().getUserList("ci", 10, null));
        jobs.put("-a removeUser|User \"u2\" removed.", c -> c.getUserHelper().removeUser("u2", false));
        // After u2's removal the group ci must list 0 users.
        jobs.put("-a getUserList --group ci|0 users|u2", c -> c.getUserHelper().getUserList("ci", 10, null));
        jobs.put("-a getUserList|\"u1\",\"U One\",\"u1@x\"|u2", c -> c.getUserHelper().getUserList("", 10, null));
        jobs.put("-a getUserList --group developers|\"builder\",\"\",\"\"\n\"u1\"", c -> c.getUserHelper().getUserList("developers", 10, null));
        jobs.put("-a removeGroup|Group \"ci\" removed.", c -> c.getUserHelper().removeGroup("ci", false));
        // ci was removed by the job before, so with true passed for --continue the missing group
        // is ignored.
        jobs.put("-a removeGroup --continue|Group \"ci\" not found. Ignore.", c -> c.getUserHelper().removeGroup("ci", true));
        jobs.put("-a addWebhookTemplate|Webhook template \"chat\" added.", c -> c.getNotificationHelper().addWebhookTemplate("chat", "{}", null, "",
                false));
        jobs.put("-a addWebhookTemplate --replace|Webhook template \"chat\" replaced.", c -> c.getNotificationHelper().addWebhookTemplate("chat", "{}",
                null, "", true));
        jobs.put("-a getApplicationLinkList|\"Issues\",\"jira\",\"http://issues.example\"", c -> c.getApplicationLinksHelper().getApplicationLinkList(
                "", 1, 10, null));
        // Pausing is checked through getServerInfo(true), which must then show PAUSED.
        jobs.put("-a pauseServer|Server paused.", c -> c.getSystemHelper().pauseServer(true));
        jobs.put("-a getServerInfo --outputFormat 2|: PAUSED", c -> c.getServerInfo(true));
        // Resumes and appends the server info in one result, which must show RUNNING.
        jobs.put("-a resumeServer|: RUNNING", c -> c.getSystemHelper().pauseServer(false) + c.getServerInfo(true));
        jobs.put("-a exportSite|Site exported to \"site.zip\" on the server.", c -> c.getExportHelper().exportSite("site.zip", c.getDateFormatHelper()));
        check(jobs);
    }

    @Test
    void deploymentsReadBack() throws Exception {
        Map<String, Job> jobs = new LinkedHashMap<>();
        // Two deployment projects are made on PRJ-PLAN so that deleting D2 can be checked against
        // D1.
        jobs.put("-a createDeploymentProject|Deployment project \"D1\" created with id ", c -> c.getDeploymentHelper().createDeploymentProject(
                "PRJ-PLAN", "D1", "", "", false));
        jobs.put("-a createDeploymentProject|created with id", c -> c.getDeploymentHelper().createDeploymentProject("PRJ-PLAN", "D2", "", "", false));
        jobs.put("-a deleteDeploymentProject|Deployment project \"D2\" deleted.", c -> c.getDeploymentHelper().deleteDeploymentProject("D2", false));
        jobs.put("-a getDeploymentProjectList|\"D1\",\"\",\"PRJ-PLAN\"|D2", c -> c.getDeploymentHelper().getDeploymentProjectList(10, null));
        jobs.put("-a addEnvironment|Environment \"E1\" added to deployment project \"D1\".", c -> c.getEnvironmentHelper().addEnvironment("D1", "E1",
                "one"));
        jobs.put("-a addEnvironment|added", c -> c.getEnvironmentHelper().addEnvironment("D1", "E2", "two"));
        jobs.put("-a cloneEnvironment|Environment \"E1\" cloned to \"E3\".", c -> c.getEnvironmentHelper().cloneEnvironment("D1", "E1", "E3", ""));
        // Moves E3 relative to E1, and the next list shows E3.
        jobs.put("-a moveEnvironment|Environment \"E3\" moved.", c -> c.getEnvironmentHelper().moveEnvironment("D1", "E3", "", "E1"));
        jobs.put("-a removeEnvironment|Environment \"E2\" removed.", c -> c.getEnvironmentHelper().removeEnvironment("D1", "E2", false));
        jobs.put("-a getEnvironmentList|\"E1\",\"one\"|E2", c -> c.getEnvironmentHelper().getEnvironmentList("D1", 10, null));
        jobs.put("-a getEnvironmentList|\"E3\",\"one\"\n\"D1\"", c -> c.getEnvironmentHelper().getEnvironmentList("D1", 10, null));
        jobs.put("-a getEnvironment|Environment \"E3\" found.", c -> c.getEnvironmentHelper().getEnvironment("D1", "E3"));
        jobs.put("-a addEnvironmentRequirement|added.", c -> c.getRequirementHelper().addOrUpdateEnvironmentRequirement("D1", "E1", null, "os", "", "",
                true));
        jobs.put("-a getEnvironmentRequirementList|\"E1\",\"", c -> c.getRequirementHelper().getEnvironmentRequirementList("D1", "E1", 10, null));
        jobs.put("-a getEnvironmentRequirementList|\"42\",\"Production\",\"8\",\"\",\"system.os\",\"EQUALS\",\"linux\"", c -> c
                .getRequirementHelper().getEnvironmentRequirementList("Website", "Production", 10, null));
        jobs.put("-a addEnvironmentVariables --field v=1 --field w=2|2 variables added.", c -> c.getEnvironmentVariableHelper().addOrRemoveVariables(
                "D1", "E1", RemoteVariable.VARIABLE_ACTION.ADD, false, false));
        jobs.put("-a removeEnvironmentVariables --field w=|1 variables removed.", c -> c.getEnvironmentVariableHelper().addOrRemoveVariables("D1", "E1",
                RemoteVariable.VARIABLE_ACTION.REMOVE, false, false));
        jobs.put("-a getEnvironmentVariableList|\"v\",\"1\"|\"w\"", c -> c.getEnvironmentVariableHelper().getVariableList("D1", "E1", 10, null));
        jobs.put("-a addEnvironmentTask --taskKey script --field scriptBody=echo|Task \"Script\" with id", c -> c.getEnvironmentHelper()
                .addOrUpdateEnvironmentTask("D1", "E1", "t1", null, false, true));
        jobs.put("-a addEnvironmentTask --taskKey script --field scriptBody=ls|added to environment \"E1\".", c -> c.getEnvironmentHelper()
                .addOrUpdateEnvironmentTask("D1", "E1", "t2", false, true, true));
        // {id} is the first digits of the text from the task added before.
        jobs.put("-a updateEnvironmentTask --id {id} --field scriptBody=pwd|updated in", c -> c.getEnvironmentHelper().addOrUpdateEnvironmentTask(
                "D1", "E1", "t9", null, false, false));
        // Moves task t1 relative to t9, the renamed task.
        jobs.put("-a moveEnvironmentTask|moved for environment \"E1\"", c -> c.getTaskHelper().moveEnvironmentTask("D1", "E1", "t1", "t9", "", false));
        jobs.put("-a getEnvironmentTaskList --limit 9|\"t9\",\"1\",\"No\",\"Yes\"\n\"PRJ-PLAN\",\"\",\"E1\",\"", c -> c.getEnvironmentHelper()
                .getEnvironmentTaskList("D1", "E1", 10, null));
        jobs.put("-a removeEnvironmentTask --task t1|removed from environment \"E1\".", c -> c.getEnvironmentHelper().removeEnvironmentTask("D1",
                "E1", null, "t1"));
        jobs.put("-a getEnvironmentTaskList|\"Script\",\"t9\",\"1\",\"No\",\"Yes\"", c -> c.getEnvironmentHelper().getEnvironmentTaskList("D1", "E1", 10, null));
        jobs.put("-a addEnvironmentTrigger|Trigger \"after\" added to environment \"E1\".", c -> c.getEnvironmentHelper().addEnvironmentTrigger("D1",
                "E1", "after", "afterSuccessfulPlan", "", "", "main", "", false));
        jobs.put("-a getEnvironmentTriggerList|\"after\"", c -> c.getTriggerHelper().getTriggerList(null, "D1", "E1", 10, null));
        jobs.put("-a addEnvironmentNotification|added.", c -> c.getEnvironmentNotificationHelper().addNotification("D1", "E1", "Deployment Failed",
                "email", "o@x"));
        jobs.put("-a getEnvironmentNotificationList|\"Deployment Failed\"", c -> c.getEnvironmentNotificationHelper().getNotificationList("D1", "E1",
                null));
        // With the replace and wait flags true the deployment of release-1 runs to completion and
        // must be successful.
        jobs.put("-a deployEnvironment --replace --wait|Deployment was successful.", c -> c.getEnvironmentHelper().deployEnvironment("Website",
                "Staging", "release-1", "", true, true, 0));
        // Creates version v1 on E1; the check after the map relies on it existing.
        jobs.put("-a deployEnvironment|Version \"v1\" deployment", c -> c.getEnvironmentHelper().deployEnvironment("D1", "E1", "v1", "", false, false, 0));
        jobs.put("-a deployEnvironment --wait|to environment \"Staging\" queued. Deployment was successful.", c -> c.getEnvironmentHelper().deployEnvironment("Website",
                "Staging", "release-9", "", false, true, 0));
        // Production is moved relative to Staging, and the list then shows Production before
        // Staging.
        jobs.put("-a moveEnvironment|Environment \"Production\" moved.", c -> c.getEnvironmentHelper().moveEnvironment("Website", "Production", "",
                "Staging"));
        jobs.put("-a getEnvironmentList|\"Production\",\"Live\"\n\"Website\",\"41\",\"Staging\"", c -> c.getEnvironmentHelper()
                .getEnvironmentList("31", 10, null));
        // The clone Copy must carry Production's variables and requirements, as the next two jobs
        // check, before it is removed.
        jobs.put("-a cloneEnvironment|cloned to \"Copy\".", c -> c.getEnvironmentHelper().cloneEnvironment("Website", "Production", "Copy", ""));
        jobs.put("-a getEnvironmentVariableList|\"Copy\",\"13\",\"url\",\"https://www.example.com\"", c -> c.getEnvironmentVariableHelper()
                .getVariableList("Website", "Copy", 10, null));
        jobs.put("-a getEnvironmentRequirementList|\"Copy\",\"8\",\"\",\"system.os\"", c -> c.getRequirementHelper().getEnvironmentRequirementList(
                "Website", "Copy", 10, null));
        jobs.put("-a removeEnvironment|removed.", c -> c.getEnvironmentHelper().removeEnvironment("Website", "Copy", false));
        check(jobs);
        // Deploying v1 to E1 again must be refused, because the version was created earlier in
        // this map.
        assertTrue(assertThrows(Exception.class, () -> job("-a deployEnvironment", c -> c.getEnvironmentHelper().deployEnvironment("D1", "E1", "v1",
                "", false, false, 0))).getMessage().contains("Version \"v1\" already exists."));
    }

    @Test
    void buildsReadBack() throws Exception {
        Map<String, Job> jobs = new LinkedHashMap<>();
        jobs.put("-a addComment|Comment added to PRJ-PLAN-11.", c -> c.getCommentHelper().addComment("PRJ-PLAN-11", "one", "", ""));
        jobs.put("-a addComment|added", c -> c.getCommentHelper().addComment("PRJ-PLAN-11", "two", "", ""));
        // Comments are listed in the order added, with user and time columns.
        jobs.put("-a getCommentList|\"one\"\n\"admin\",\"2024-06-02 09:30:00\",\"two\"", c -> c.getCommentHelper().getCommentList("PRJ-PLAN-11"));
        jobs.put("-a addLabels|2 labels added to PRJ-PLAN-11.", c -> c.getLabelHelper().addLabels(null, "PRJ-PLAN-11", "a,b"));
        // One of the two labels, zz, is not on the build; with true for --continue the other is
        // still removed.
        jobs.put("-a removeLabels --continue|1 labels removed from PRJ-PLAN-11.", c -> c.getLabelHelper().removeLabels(null, "PRJ-PLAN-11", "a,zz",
                true));
        jobs.put("-a getLabelList|\"b\"|\"a\"", c -> c.getLabelHelper().getLabelList(null, "PRJ-PLAN-11"));
        // Only build 11 carries label b, so build 12 must be missing.
        jobs.put("-a getBuildList --labels b|1 builds in list|PRJ-PLAN-12", c -> c.getBuildHelper().getBuildList("PRJ-PLAN", "b", "", 25, 1,
                c.getDateFormatHelper()));
        jobs.put("-a getBuildLog|BUILD SUCCESS", c -> c.getBuildHelper().getBuildLog("PRJ-PLAN-12", "", 10, null));
        // With simulate true nothing is queued, and the output counts the 1 build that would be.
        jobs.put("-a queueBuildFromList --simulate|1 builds would be queued.", c -> c.getBuildHelper().queueBuildFromList("PRJ", "", "", 0, 10, null,
                false, true, c.getDateFormatHelper()));
        jobs.put("-a createPlan|created.", c -> c.getPlanHelper().createPlan("ne-p1", "One", "", "", "", true, false, false, false, false));
        jobs.put("-a getJobList|\"Default Stage\",\"", c -> c.getPlanHelper().getJobList("NE-P1", "", 10, null));
        jobs.put("-a getJob|Job NE-P1-JOB1 found.", c -> c.getPlanHelper().getJob("NE-P1", "JOB1"));
        // With the wait flag true, queue and result appear in one text.
        jobs.put("-a queueBuild --wait|Build NE-P1-1 queued. Build NE-P1-1 was successful.", c -> c.getBuildHelper().queueBuild("NE-P1", null, "",
                true, 5, "", "", false, c.getDateFormatHelper()));
        jobs.put("-a queueBuild|Build NE-P1-2 queued.", c -> c.getBuildHelper().queueBuild("NE-P1", null, "", false, 0, "", "", false, null));
        jobs.put("-a getBuildList|\"NE-P1-2\",\"2\",\"Successful\",\"Finished\",\"\",\"\",\"Manual build\"\n\"NE-P1-1\"", c -> c
                .getBuildHelper().getBuildList("NE-P1", "", "", 9, 1, null));
        jobs.put("-a getBuildQueueList|\"NE-P1\",\"2\",\"Manual build\"", c -> c.getBuildHelper().getBuildQueueList("NE", "", 10, null));
        jobs.put("-a removeBuildArtifacts|1 build results had artifacts removed for NE-P1-2.", c -> c.getBuildHelper().removeBuildArtifacts("NE-P1-2",
                "", false));
        // The build is given by plan, job JOB1 and number 12, not by a build key.
        jobs.put("-a getArtifactList --job JOB1 --number 12|\"app.jar\",\"PRJ-PLAN-JOB1\",\"true\",\"44\"", c -> c.getArtifactHelper().getArtifactList(
                "PRJ-PLAN", "JOB1", 12, 10, null));
        // With a null job, build 11 lists the artifacts of all its jobs, 2 in total.
        jobs.put("-a getArtifactList --number 11|2 artifacts in list", c -> c.getArtifactHelper().getArtifactList("PRJ-PLAN", null, 11, 10, null));
        // Removing the artifacts of job JOB1 of build 11 leaves the REL artifact, as the next job
        // requires.
        jobs.put("-a removeBuildArtifacts --job JOB1|1 build results had artifacts removed for PRJ-PLAN-11.", c -> c.getBuildHelper()
                .removeBuildArtifacts("PRJ-PLAN-11", "JOB1", false));
        jobs.put("-a getArtifactList --number 11|\"notes.txt\",\"PRJ-PLAN-REL\",\"true\",\"5\"|lib.jar", c -> c.getArtifactHelper().getArtifactList(
                "PRJ-PLAN", null, 11, 10, null));
        jobs.put("-a getArtifactList --job JOB1|0 artifacts in list|lib.jar", c -> c.getArtifactHelper().getArtifactList("PRJ-PLAN", "JOB1", 11, 10, null));
        // Removes the remaining artifacts of build 11, so REL's list for build 11 is then empty.
        jobs.put("-a removeBuildArtifacts|1 build results had", c -> c.getBuildHelper().removeBuildArtifacts("PRJ-PLAN-11", "", false));
        jobs.put("-a getArtifactList --job REL --number 11|0 artifacts in list for PRJ-PLAN-REL-11|notes.txt", c -> c.getArtifactHelper()
                .getArtifactList("PRJ-PLAN", "REL", 11, 10, null));
        // Removes NE-P1-1 from history, so only build 2 remains.
        jobs.put("-a removeBuildHistory|1 build results removed for NE-P1-1.", c -> c.getBuildHelper().removeBuildHistory("NE-P1-1", false));
        jobs.put("-a getBuildList|1 builds in list", c -> c.getBuildHelper().getBuildList("NE-P1", "", "", 9, 1, null));
        jobs.put("-a getBuild|Build NE-P1-2 found.", c -> c.getBuildHelper().getBuild("NE-P1-2"));
        jobs.put("-a getLatestBuildNumber|2", c -> c.getBuildHelper().getLatestBuildNumber(c.getPlanHelper().getRemotePlan("NE-P1")));
        jobs.put("-a setDependencyOptions --field x=1|Dependency options set for plan PRJ-PLAN.", c -> c.getDependencyHelper().setDependencyOptions(
                "PRJ-PLAN", null));
        jobs.put("-a updateBranchingOptions --field branchRemovalCleanUpPeriodInDays=9|Branching options updated", c -> c.getBranchingOptionsHelper()
                .updateBranchingOptions("NE-P1"));
        jobs.put("-a getBranchingOptions|branchRemovalCleanUpPeriodInDays: 9", c -> c.getBranchingOptionsHelper().getBranchingOptions("NE-P1"));
        // PRJ-PLAN keeps 7, so the update of NE-P1 to 9 above changed only that plan.
        jobs.put("-a getBranchingOptions|branchRemovalCleanUpPeriodInDays: 7", c -> c.getBranchingOptionsHelper().getBranchingOptions("PRJ-PLAN"));
        // Created before check runs, so the path is fixed for the lambda; createTempFile makes the
        // file, which is why the artifact is fetched with replace true.
        String file = java.nio.file.Files.createTempFile("app", ".jar").toString();
        // The result is followed by the file's contents, so the expected text checks what was
        // written to disk.
        jobs.put("-a getArtifact --replace|PK stand-in artifact app.jar", c -> c.getArtifactHelper().getArtifact("PRJ-PLAN-12", "app.jar", file, true)
                + java.nio.file.Files.readString(java.nio.file.Path.of(file)));
        check(jobs);
        // An unknown job NOPE must make removing artifacts throw.
        assertThrows(Exception.class, () -> job("-a removeBuildArtifacts --job NOPE", c -> c.getBuildHelper().removeBuildArtifacts("PRJ-PLAN-12",
                "NOPE", false)));
    }
}
