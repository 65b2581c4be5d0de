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

    interface Job {
        Object run(BambooClient client) throws Exception;
    }

    /** The result of a job on the client of a new program run with these arguments parsed, and the run's output. */
    static String job(String args, Job job) throws Exception {
        Run run = new Run();
        BambooClient client = (BambooClient) run.base.getClientByName("bamboo");
        client.getParseHelper().doParseOnly(CliUtils.argStringToList(args + " --server " + StandIn.shared().getUrl()
                + "/bamboo --user admin --password secret"));
        client.setActionMetadata(run.base.getMetadataManager().getActionMetadata("bamboo", args.split(" ")[1]));
        return job.run(client) + "\n" + run.text();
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
    void theLicenceIsRefused() throws Exception {
        Run run = Run.of(null, "bamboo -a getPlanList --project PRJ --server " + StandIn.shared().getUrl() + "/bamboo --user admin --password secret");
        assertTrue(!run.success() && run.text().contains(StandIn.LICENSE_MESSAGE), run.text());
    }

    @Test
    void jobsReadTheServer() throws Exception {
        Map<String, Job> jobs = new LinkedHashMap<>();
        jobs.put("-a getServerInfo|Bamboo version: 9.2.1, build: 90201", c -> c.getServerInfo(false));
        jobs.put("-a getUserList|\"builder\",\"Build Bot\"", c -> c.getUserHelper().getUserList("", 10, java.util.regex.Pattern.compile("b.*")));
        jobs.put("-a getProjectList|\"OPS\",\"Operations\",\"Deployments\"", c -> c.getProjectHelper().getProjectList(10, null));
        jobs.put("-a getProject|Description . . . . . . . . . : Stand-in project", c -> c.getProjectHelper().getProject("PRJ"));
        jobs.put("-a getPlanList --labels nightly|1 plans in list", c -> c.getPlanHelper().getPlanList("PRJ", false, false, false, "nightly", 1,
                c.getDateFormatHelper(), 10, null));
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
        jobs.put("-a getLatestBuildNumber|12", c -> c.getBuildHelper().getLatestBuildNumber(c.getPlanHelper().getRemotePlan("PRJ-PLAN")));
        jobs.put("-a verifyBuild|Build PRJ-PLAN-12 was successful.", c -> c.getBuildHelper().verifyBuild("PRJ-PLAN-12", false, 0));
        jobs.put("-a getCommentList|\"admin\",\"2024-06-01", c -> c.getCommentHelper().getCommentList("PRJ-PLAN-12"));
        jobs.put("-a getLabelList|\"nightly\"", c -> c.getLabelHelper().getLabelList("PRJ-PLAN", null));
        jobs.put("-a getVariableList --reference env|\"PRJ-PLAN\",\"0\",\"env\",\"test\"", c -> c.getVariableHelper().getVariableList("PRJ-PLAN", "",
                "env", 10, null));
        jobs.put("-a getRequirementList|\"system.jdk.JDK 17\"", c -> c.getRequirementHelper().getRequirementList("PRJ-PLAN", "JOB1", 10, null));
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
        jobs.put("-a getArtifactList|\"app.jar\",\"PRJ-PLAN-JOB1\",\"true\",\"2048\"", c -> c.getArtifactHelper().getArtifactList("PRJ-PLAN-12", null, 0, 10, null));
        jobs.put("-a getBuildReportList --list PRJ-PLAN|\"PRJ-PLAN\",\"Project - Main\",\"PRJ-PLAN-12\",\"12\",\"Successful\"", c -> c.getBuildHelper()
                .getBuildReportList(c.csvStandardSplit("PRJ-PLAN"), "", false, false, false, "", 1, c.getDateFormatHelper(), 10, null));
        jobs.put("-a getEnvironment|Environment \"Staging\" found.", c -> c.getEnvironmentHelper().getEnvironment("Website", "41"));
        check(jobs);
    }

    @Test
    void changesAreSentAndReported() throws Exception {
        Map<String, Job> jobs = new LinkedHashMap<>();
        jobs.put("-a pauseServer|Server paused.", c -> c.getSystemHelper().pauseServer(true));
        jobs.put("-a createProject|Project NEW created.", c -> c.getProjectHelper().createProject("NEW", "", "d"));
        jobs.put("-a deleteProject --continue|Project GONE not found. Ignore.", c -> c.getProjectHelper().deleteProject("GONE", true));
        jobs.put("-a enableProject|1 plans enabled in project PRJ.", c -> c.getProjectHelper().enableProject("PRJ", true));
        jobs.put("-a setFavoritePlan|Plan PRJ-PLAN set as favorite.", c -> c.getPlanHelper().setFavoritePlan("PRJ-PLAN", true));
        jobs.put("-a deletePlan --continue|Plan PRJ-NONE not found. Ignore.", c -> c.getPlanHelper().deletePlan("PRJ-NONE", true));
        jobs.put("-a addLabels|2 labels added to PRJ-PLAN-12.", c -> c.getLabelHelper().addLabels(null, "PRJ-PLAN-12", "a,b"));
        jobs.put("-a removeLabels --continue|0 labels removed from PRJ-PLAN.", c -> c.getLabelHelper().removeLabels("PRJ-PLAN", null, "zz", true));
        jobs.put("-a addComment|Comment added to PRJ-PLAN-12.", c -> c.getCommentHelper().addComment("PRJ-PLAN-12", "Looks good", "", ""));
        jobs.put("-a addVariables --field os=linux|1 variables added.", c -> c.getVariableHelper().addOrRemoveVariables("PRJ-PLAN", "",
                RemoteVariable.VARIABLE_ACTION.ADD, false, false));
        jobs.put("-a addRequirement|Requirement", c -> c.getRequirementHelper().addOrUpdateRequirement("PRJ-PLAN", "JOB1", null, "os", "equals",
                "linux", true));
        jobs.put("-a disableAgent|Agent 1 disabled.", c -> c.getAgentHelper().enableAgent("local agent", null, false));
        jobs.put("-a copyVariables --toProject OPS|1 variables copied.", c -> c.getVariableHelper().copyVariables("PRJ-PLAN", "", "", "OPS", false, null));
        jobs.put("-a deployEnvironment --replace|Version \"release-1\" deployment", c -> c.getEnvironmentHelper().deployEnvironment("Website", "Staging",
                "release-1", "", true, false, 0));
        jobs.put("-a queueBuildFromList --simulate|1 builds would be queued.", c -> c.getBuildHelper().queueBuildFromList("PRJ", "", "", 0, 10, null,
                false, true, c.getDateFormatHelper()));
        jobs.put("-a addGroup|Group \"ci\" added.", c -> c.getUserHelper().addGroup("ci", false));
        check(jobs);
    }

    @Test
    void wrongValuesAreRefused() throws Exception {
        for (Job job : new Job[] {c -> c.getBuildHelper().verifyBuild("PRJ-PLAN-11", false, 0),
            c -> c.getPlanHelper().getRemoteJob("PRJ-PLAN-NOPE"),
            c -> c.getEnvironmentHelper().getEnvironmentInternal("Website", "Moon"),
            c -> c.getEnvironmentHelper().deployEnvironment("Website", "Staging", "release-1", "", false, false, 0),
            c -> c.getVariableHelper().addOrRemoveVariables("PRJ-PLAN", "", RemoteVariable.VARIABLE_ACTION.UPDATE, false, false),
            c -> c.getPlanHelper().createPlan("PRJ-PLAN", "", "", "", "", true, false, false, false, false),
            c -> c.getPlanHelper().addStage("PRJ-PLAN", "build", "", false, false, false),
            c -> c.getPlanHelper().setJobIsolationOptions("PRJ-PLAN", "JOB1", RemoteJob.ISOLATION_TYPE.DOCKER, ""),
            c -> c.getPlanHelper().enableJob("PRJ-PLAN", "JOB1", "Release", true),
            c -> c.getCapabilityHelper().addCapability("", "custom", "system.git.executable", "x", false, false),
            c -> c.getRepositoryHelper().addOrUpdateRepository("new", "", null, "", "", "", true, false, false),
            c -> c.getExportHelper().exportPlan("PRJ-PLAN", null, "xml", "")}) {
            assertThrows(Exception.class, () -> job(("-a verifyBuild --field missing=1"), job));
        }
        assertEquals(RemoteJob.ISOLATION_TYPE.DOCKER, RemoteJob.ISOLATION_TYPE.toType(" docker"));
    }

    @Test
    void configurationIsRead() throws Exception {
        Map<String, Job> jobs = new LinkedHashMap<>();
        jobs.put("-a getRepositoryList|\"PRJ-PLAN\",\"71\",\"app\",\"GIT\",\"GIT\"", c -> c.getRepositoryHelper().getRepositoryList("PRJ-PLAN", 10, null));
        jobs.put("-a getRepository|repository.git.repositoryUrl", c -> c.getRepositoryHelper().getRepository("71", "PRJ-PLAN"));
        jobs.put("-a getRepositoryList|\"\",\"72\",\"shared lib\",\"GIT\",\"BITBUCKET_SERVER\"", c -> c.getRepositoryHelper().getRepositoryList("",
                10, null));
        jobs.put("-a getTriggerList|\"81\",\"Repository polling\",\"Poll every minute\"", c -> c.getTriggerHelper().getTriggerList("PRJ-PLAN", null,
                null, 10, null));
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
        jobs.put("-a getEnvironmentVariableList|\"42\",\"Production\",\"1\",\"url\",\"https://www.example.com\",\"31\",\"Website\"", c -> c
                .getEnvironmentVariableHelper().getVariableList("Website", "42", 10, null));
        jobs.put("-a getArtifactDependencyList|\"PRJ-PLAN-REL\",\"65\",\"jar\",\"PRJ-PLAN-JOB1\",\"lib\"", c -> c.getArtifactHelper()
                .getArtifactDependencyList("PRJ-PLAN", "", 10, null));
        jobs.put("-a getBranchingOptions|branchRemovalCleanUpPeriodInDays", c -> c.getBranchingOptionsHelper().getBranchingOptions("PRJ-PLAN"));
        jobs.put("-a exportPlan --type yaml|  project-key: PRJ", c -> c.getExportHelper().exportPlan("PRJ-PLAN", null, "yaml", "2024-06-01"));
        jobs.put("-a exportJob|-a addArtifact", c -> c.getExportHelper().exportPlan("PRJ-PLAN", "JOB1", "CLI", "2024-06-01"));
        check(jobs);
    }

    @Test
    void configurationIsChanged() throws Exception {
        Map<String, Job> jobs = new LinkedHashMap<>();
        jobs.put("-a createPlan --addDefaultJob|Plan PRJ-NEW created.", c -> c.getPlanHelper().createPlan("prj-new", "New", "", "", "shared lib", true, false,
                false, false, false));
        jobs.put("-a createPlan --continue|Plan PRJ-PLAN already exists. Ignore.", c -> c.getPlanHelper().createPlan("PRJ-PLAN", "", "", "", "", true,
                false, false, true, false));
        jobs.put("-a updatePlan|Plan PRJ-PLAN updated.", c -> c.getPlanHelper().updatePlan("PRJ-PLAN", "Main", null));
        jobs.put("-a clonePlan|Plan PRJ-PLAN cloned to OPS-COPY.", c -> c.getPlanHelper().clonePlan("PRJ-PLAN", "ops-copy", "", "", "", true));
        jobs.put("-a movePlans --excludeEnabled|1 plans moved to project OPS.", c -> c.getPlanHelper().movePlans("PRJ", "OPS", "", "", "", true, false,
                "", 10, null));
        jobs.put("-a cloneProject|2 plans cloned from project PRJ to project NEWP.", c -> c.getProjectHelper().cloneProject("PRJ", "newp", "", false));
        jobs.put("-a addStage|Stage \"Deploy\" added to plan PRJ-PLAN.", c -> c.getPlanHelper().addStage("PRJ-PLAN", "Deploy", "", false, true, false));
        jobs.put("-a updateStage|Stage \"Release\" updated", c -> c.getPlanHelper().updateStage("PRJ-PLAN", "102", null, null, null, false));
        jobs.put("-a moveStage|moved to position 2 in plan", c -> c.getPlanHelper().moveStage("PRJ-PLAN", "Build", "Release"));
        jobs.put("-a removeStage --continue|Stage \"Test\" not found. Ignore.", c -> c.getPlanHelper().removeStage("PRJ-PLAN", "Test", null, true,
                false, 0));
        jobs.put("-a addJob|Job PRJ-PLAN-PKG added to stage \"Release\".", c -> c.getPlanHelper().addJob("PRJ-PLAN", "release", "pkg", "", "",
                RemoteJob.ISOLATION_TYPE.DOCKER, "maven:3", false));
        jobs.put("-a cloneJob|Job PRJ-PLAN-JOB1 cloned to PRJ-PLAN-JOB2.", c -> c.getPlanHelper().cloneJob("PRJ-PLAN", "JOB1", "", "", "job2", null, null,
                false));
        jobs.put("-a moveJob|Job PRJ-PLAN-REL moved to stage \"Build\".", c -> c.getPlanHelper().moveJob("PRJ-PLAN", "REL", "Build", false));
        jobs.put("-a enableJob|Job PRJ-PLAN-REL enabled.", c -> c.getPlanHelper().enableJob("PRJ-PLAN", "REL", "Release", true));
        jobs.put("-a removeJob|Job PRJ-PLAN-REL removed.", c -> c.getPlanHelper().removeJob("PRJ-PLAN", "REL", false));
        jobs.put("-a setJobOptions|Options set for job PRJ-PLAN-JOB1.", c -> c.getPlanHelper().setJobOptions("PRJ-PLAN", "JOB1", true, null, "a b"));
        jobs.put("-a restoreAgentAssignments|Agent assignments restored for plan PRJ-PLAN.", c -> c.getPlanHelper().restoreAgentAssignments("PRJ-PLAN"));
        jobs.put("-a removeBuildHistory|1 build results removed for PRJ-PLAN-12.", c -> c.getBuildHelper().removeBuildHistory("PRJ-PLAN-12", false));
        jobs.put("-a removeBuildArtifacts|2 build results had artifacts removed for PRJ-PLAN.", c -> c.getBuildHelper().removeBuildArtifacts("PRJ-PLAN",
                "JOB1", false));
        jobs.put("-a addArtifact|Artifact \"logs\" added to job PRJ-PLAN-JOB1.", c -> c.getArtifactHelper().addArtifact("PRJ-PLAN", "JOB1", "logs",
                "*.log", "", false, false));
        jobs.put("-a removeArtifact|Artifact \"jar\" removed.", c -> c.getArtifactHelper().removeArtifact("PRJ-PLAN", "", "jar"));
        jobs.put("-a addArtifactDependency|Artifact dependency on \"jar\" added to job PRJ-PLAN-REL.", c -> c.getArtifactHelper()
                .addArtifactDependency("PRJ-PLAN", "REL", "jar", "lib"));
        jobs.put("-a setDependencyOptions --field x=1|Dependency options set for plan PRJ-PLAN.", c -> c.getDependencyHelper().setDependencyOptions(
                "PRJ-PLAN", null));
        jobs.put("-a updateBranchingOptions --field branchRemovalCleanUpPeriodInDays=9|Branching options updated", c -> c.getBranchingOptionsHelper()
                .updateBranchingOptions("PRJ-PLAN"));
        check(jobs);
    }

    @Test
    void settingsAreChanged() throws Exception {
        Map<String, Job> jobs = new LinkedHashMap<>();
        jobs.put("-a addRepository|Repository \"lib\" added.", c -> c.getRepositoryHelper().addOrUpdateRepository("lib", "", null, "", "git", "deploy key",
                true, false, false));
        jobs.put("-a addRepository --continue|Repository \"app\" already exists. Ignore.", c -> c.getRepositoryHelper().addOrUpdateRepository("app", "",
                null, "PRJ-PLAN", "git", "", true, false, true));
        jobs.put("-a updateRepository --field repository.git.branch=next|Repository \"web\" updated.", c -> c.getRepositoryHelper()
                .addOrUpdateRepository("app", "web", null, "PRJ-PLAN", null, null, false, true, false));
        jobs.put("-a orderRepository|Repository \"app\" moved to the top.", c -> c.getRepositoryHelper().orderRepository("app", "PRJ-PLAN", ""));
        jobs.put("-a testRepository|Connection to repository \"shared lib\" succeeded.", c -> c.getRepositoryHelper().testRepository("shared lib", ""));
        jobs.put("-a removeRepository|Repository \"shared lib\" removed.", c -> c.getRepositoryHelper().removeRepository("", 72L, "", false));
        jobs.put("-a addTrigger|Trigger \"nightly\" added to plan PRJ-PLAN.", c -> c.getTriggerHelper().addTrigger("PRJ-PLAN", "nightly", "cron",
                "0 0 1 * * ?", "", "app", null, "", false));
        jobs.put("-a addEnvironmentTrigger|added to environment \"Staging\".", c -> c.getEnvironmentHelper().addEnvironmentTrigger("Website",
                "Staging", "after build", "afterSuccessfulPlan", "", "", "main", "", false));
        jobs.put("-a removeTrigger|Trigger 81 removed.", c -> c.getTriggerHelper().removeTrigger("PRJ-PLAN", null, null, 81L, null, false));
        jobs.put("-a addCredentials|Credentials \"ci user\" added.", c -> c.getCredentialsHelper().addOrUpdateCredentials("ci user", null, "ci", "pw",
                null, null, null, null, false, true));
        jobs.put("-a removeCredentials --continue|Credentials \"none\" not found. Ignore.", c -> c.getCredentialsHelper().removeCredentials("none",
                true));
        jobs.put("-a addCapability --replace|Capability \"system.git.executable\" updated.", c -> c.getCapabilityHelper().addCapability("", "executable",
                "system.git.executable", "/bin/git", true, false));
        jobs.put("-a removeCapability|Capability \"system.jdk.JDK 17\" removed.", c -> c.getCapabilityHelper().removeCapability("1",
                "system.jdk.jdk 17", false));
        jobs.put("-a addNotification|Notification for \"All Builds Completed\" added.", c -> c.getNotificationHelper().addNotification("PRJ-PLAN",
                "All Builds Completed", "email", "ci@example.com"));
        jobs.put("-a removeNotification|1 notifications removed.", c -> c.getNotificationHelper().removeNotification("PRJ-PLAN", null,
                "failed builds and first successful", "USER", false));
        jobs.put("-a removeEnvironmentNotification|1 notifications removed.", c -> c.getEnvironmentNotificationHelper().removeNotification("Website",
                "Production", 97L, "", "", false));
        jobs.put("-a addWebhookTemplate|Webhook template \"chat\" added.", c -> c.getNotificationHelper().addWebhookTemplate("chat", "{}", null, "",
                false));
        jobs.put("-a addEnvironmentVariables --field region=eu|1 variables added.", c -> c.getEnvironmentVariableHelper().addOrRemoveVariables("Website",
                "Production", RemoteVariable.VARIABLE_ACTION.ADD, false, false));
        jobs.put("-a addAgent --continue|Agent \"Local agent\" already exists. Ignore.", c -> c.getAgentHelper().addAgent("Local agent", "", true));
        jobs.put("-a removeAgent|Agent \"Remote agent\" removed.", c -> c.getAgentHelper().removeAgent("", 2L, false));
        jobs.put("-a getAgentAssignmentList|1 assignments in list", c -> c.getAgentHelper().getAgentAssignmentList("1", "project", 10, null));
        jobs.put("-a addAgentAssignment --type project|Agent \"Local agent\" assigned to deployment_project \"Website\".", c -> c.getAgentHelper()
                .addOrRemoveAgentAssignment("Local agent", "Website", "deployment_project", false, true));
        jobs.put("-a addEnvironment|Environment \"QA\" added to deployment project \"Website\".", c -> c.getEnvironmentHelper().addEnvironment(
                "Website", "QA", ""));
        jobs.put("-a moveEnvironment|Environment \"Production\" moved.", c -> c.getEnvironmentHelper().moveEnvironment("Website", "Production", "",
                "Staging"));
        jobs.put("-a cloneEnvironment|Environment \"Staging\" cloned to \"QA2\".", c -> c.getEnvironmentHelper().cloneEnvironment("Website",
                "Staging", "QA2", ""));
        jobs.put("-a removeEnvironment --continue|Environment \"Moon\" not found. Ignore.", c -> c.getEnvironmentHelper().removeEnvironment("Website",
                "Moon", true));
        jobs.put("-a exportSite|Site exported to \"site.zip\" on the server.", c -> c.getExportHelper().exportSite("site.zip", c.getDateFormatHelper()));
        check(jobs);
    }
}
