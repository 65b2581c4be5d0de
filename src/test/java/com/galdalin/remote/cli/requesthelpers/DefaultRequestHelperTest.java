/*
 * Runs renderRequest of the system client against the jira REST paths of the shared StandIn
 * server, in a separate JVM for each case. Each JVM starts from Entry on the test class path. Each
 * case holds the expected outcome, a text the output must contain, and the command arguments. The
 * environment fixes both configuration paths to files under target.
 */
package com.galdalin.remote.cli.requesthelpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.common.cli.Entry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandIn;

/**
 * renderRequest from the program's start (a JVM of its own, as a user's command) against the stand-in. The system
 * client renders any address; the product clients put their licence check first.
 */
class DefaultRequestHelperTest {

    @Test
    void renderRequestGetsAndPostsAndAMissingPathFails() throws Exception {
        String api = StandIn.shared().getUrl() + "/jira/rest/api/latest/";
        // The second row posts JSON with --requestType POST and expects the created board to come
        // back with an id. The third row expects a failing exit for a path the server does not
        // hold.
        String[][] cases = {
            {"0", "\"serverTitle\":\"Jira\"", "--url", api + "serverInfo"},
            {"0", "{\"name\":\"board\",\"id\":", "--requestType", "POST", "--data", "{\"name\":\"board\"}", "--url", api + "board"},
            {"1", "Resource not found: /rest/api/latest/nothing", "--url", api + "nothing"}};
        for (String[] c : cases) {
            List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), Entry.class.getName(), "system", "-a", "renderRequest"));
            // Drops the two expectation columns, so only the arguments follow the fixed command.
            command.addAll(List.of(c).subList(2, c.length));
            // Standard error is merged into the output, so error messages count toward the
            // contains check.
            ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
            builder.environment().put("ACLI_CONFIG", new File("target/no-acli.properties").getAbsolutePath());
            builder.environment().put("ACLI_SERVICE_CONFIG", new File("target/no-service.properties").getAbsolutePath());
            Process process = builder.start();
            // The whole output is read before waitFor, so the child cannot block on a full pipe
            // while the test waits for it to end.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // Only success or failure is compared, not the exact exit code; a row marked 1 passes
            // on any non-zero exit.
            assertEquals(c[0].equals("0"), process.waitFor() == 0, output);
            assertTrue(output.contains(c[1]), output);
        }
    }
}
