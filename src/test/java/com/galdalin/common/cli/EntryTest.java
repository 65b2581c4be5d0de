/*
 * Starts Entry in a child JVM for each case, with the test's java binary and class path, and
 * checks the exit code and the combined output. start points both configuration variables at files
 * this test never creates, so the machine user's configuration cannot change the results. The
 * cases cover general help, one client's help, getClientInfo without a client, and an unknown
 * action.
 */
package com.galdalin.common.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The program's start: each case runs Entry in a JVM of its own, as a user's command does.
 */
public class EntryTest {

    /** Exit code and combined output of one start. */
    record Started(int exitCode, String output) {
    }

    /**
     * Returns the exit code from waitFor only after all output is read, so a long help text cannot
     * block the child on a full pipe.
     */
    static Started start(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), Entry.class.getName()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // No user configuration or service configuration of the machine's user.
        builder.environment().put("ACLI_CONFIG", new File("target/no-acli.properties").getAbsolutePath());
        builder.environment().put("ACLI_SERVICE_CONFIG", new File("target/no-service.properties").getAbsolutePath());
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Started(process.waitFor(), output);
    }

    @Test
    void helpPrintsThePanel() throws Exception {
        Started started = start("--help");
        // Masks to the low 8 bits because a process exit status is reported in the range 0 to 255.
        assertEquals(ExitCode.HELP.value() & 0xff, started.exitCode());
        assertTrue(started.output().contains("--action"), started.output());
    }

    @Test
    void clientHelpListsActionsAndParameters() throws Exception {
        Started started = start("cli", "--help");
        assertTrue(started.output().contains("getClientInfo") && started.output().contains("outputFormat"), started.output());
    }

    @Test
    void getClientInfoPrintsInfoAndActionList() throws Exception {
        // No client is named, yet getClientInfo must succeed and show the service configuration.
        Started info = start("--action", "getClientInfo", "--outputFormat", "2");
        assertEquals(0, info.exitCode(), info.output());
        assertTrue(info.output().contains("Service configuration"), info.output());

        Started actions = start("--action", "getClientInfo", "--outputFormat", "11");
        assertEquals(0, actions.exitCode(), actions.output());
        assertTrue(actions.output().contains("\"cli\",") && actions.output().contains("\"runFromCsv\""), actions.output());
    }

    @Test
    void unknownActionFails() throws Exception {
        // No client given: every client is tried before the action is refused.
        Started started = start("--action", "noSuchAction");
        assertTrue(started.exitCode() != 0, started.output());
        // The message keeps the action name as typed.
        assertTrue(started.output().contains("Invalid action: noSuchAction."), started.output());
    }
}
