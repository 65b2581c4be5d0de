package com.galdalin.remote.cli;

import com.galdalin.common.cli.Entry;
import com.galdalin.common.cli.utils.CliUtils;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import standin.StandIn;

/**
 * Runs a command from the program's start in a JVM of its own, for clients whose hosts the code names itself: the
 * hosts file sends them to this machine, where the stand-in serves them over HTTPS with a certificate the trust store
 * holds.
 */
public final class HostedRuns {

    private HostedRuns() {
    }

    /**
     * @param dir A folder for the configuration; its acli.properties is the configuration file.
     * @param config Lines of acli.properties (sites), may be empty.
     * @param args The command as a user types it, client first; TMP stands for the folder.
     * @return The exit code, a blank, and what the program printed.
     */
    public static String start(Path dir, String config, String args) throws Exception {
        return start(dir, config, Entry.class, args);
    }

    /**
     * As {@link #start(Path, String, String)}, with another main class of the class path, such as a test's own that
     * calls a helper on a client the program set up.
     */
    public static String start(Path dir, String config, Class<?> main, String args) throws Exception {
        return start(dir, config, main, args, printed -> { });
    }

    /**
     * As {@link #start(Path, String, Class, String)}, handing what the program printed so far to printed as it comes.
     */
    public static String start(Path dir, String config, Class<?> main, String args, Consumer<String> printed) throws Exception {
        StandIn standIn = StandIn.shared().https(443);
        Files.writeString(dir.resolve("acli.properties"), config);
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djdk.net.hosts.file=" + new File("stubs/standin/hosts").getAbsolutePath(),
            "-Djavax.net.ssl.trustStore=" + standIn.getTrustStore(), "-Djavax.net.ssl.trustStorePassword=standin",
            "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(CliUtils.argStringToList(args.replace("TMP", dir.toString())));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("ACLI_CONFIG", dir.resolve("acli.properties").toString());
        builder.environment().put("ACLI_SERVICE_CONFIG", dir.resolve("service.properties").toString());
        Process process = builder.start();
        StringBuilder output = new StringBuilder();
        try (Reader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
            char[] buffer = new char[4096];
            for (int count; (count = reader.read(buffer)) > 0; ) {
                printed.accept(output.append(buffer, 0, count).toString());
            }
        }
        return process.waitFor() + " " + output;
    }
}
