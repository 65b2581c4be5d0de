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
        String text = job("-a validateLicense", c -> c.getServerInfoInternal(false).getLicenseStatus() + " " + c.getServerInfoInternal(false)
                .getLicenseMessage());
        assertTrue(text.startsWith("false " + StandIn.LICENSE_MESSAGE), text);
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
            c -> c.getVariableHelper().addOrRemoveVariables("PRJ-PLAN", "", RemoteVariable.VARIABLE_ACTION.UPDATE, false, false)}) {
            assertThrows(Exception.class, () -> job(("-a verifyBuild --field missing=1"), job));
        }
        assertEquals(RemoteJob.ISOLATION_TYPE.DOCKER, RemoteJob.ISOLATION_TYPE.toType(" docker"));
    }
}
