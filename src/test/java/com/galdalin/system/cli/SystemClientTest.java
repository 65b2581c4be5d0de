/*
 * Drives the system client's actions end to end in two ways. system() runs a command in this JVM
 * through Run and returns its captured result. start() launches Entry in a child JVM and returns
 * its merged console text, which the tests need where an action calls out over HTTPS. Both replace
 * TMP in the command with the JUnit temporary directory, so every file an action reads or writes
 * sits in a fresh folder per test. make() and makeLater() create input files whose content is
 * their own relative name, so assertions can check both where a file went and what it holds.
 */
package com.galdalin.system.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.common.cli.Entry;
import com.galdalin.common.cli.Run;
import com.galdalin.common.cli.utils.CliUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.StandIn;

/**
 * The system client's jobs on files and folders made in a temporary directory.
 */
public class SystemClientTest {

    /**
     * JUnit sets this to a new empty directory before each test and deletes it afterwards, so
     * tests share no files.
     */
    @TempDir
    Path dir;

    /** Runs a system action as a user types it; TMP in the arguments stands for the temporary directory. */
    Run system(String args) {
        // The client name system is put in front and the whole text goes to Run.of as one command
        // line.
        return Run.of(null, "system " + args.replace("TMP", dir.toString()));
    }

    /** Makes the files, with their names as content. */
    void make(String... names) throws Exception {
        for (String name : names) {
            // Parent folders are made first so nested names such as src/sub/c.txt work; for a
            // top-level name the parent is the temp directory, which already exists.
            Files.createDirectories(dir.resolve(name).getParent());
            // Content equals the relative name, so in/b.txt holds the 8 characters of in/b.txt,
            // which later tests use for sizes and copied content.
            Files.writeString(dir.resolve(name), name);
        }
    }

    /** Makes the files in the monitored folder a second after the monitor starts. */
    void makeLater(String... names) {
        // A separate thread lets the test block inside the monitor action while the files appear,
        // and the 1.5 second pause gives the monitor time to start watching first.
        new Thread(() -> {
            try {
                Thread.sleep(1500);
                make(names);
            } catch (Exception e) {
                // This ends only the background thread, so in the test it shows up as missing
                // events.
                throw new RuntimeException(e);
            }
        }).start();
    }

    /**
     * Runs a system action from the program's start in a JVM of its own, with the hosts that the code names (the
     * download site, the marketplace) served by the stand-in.
     */
    String start(String args) throws Exception {
        // The shared StandIn serves every test, and its trust store is handed to the child so the
        // child accepts StandIn's HTTPS certificate.
        StandIn standIn = StandIn.shared().https(443);
        // The hosts file maps the host names the code calls to StandIn, and the child reuses this
        // JVM's class path, so it runs the same build.
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djdk.net.hosts.file=" + new File("stubs/standin/hosts").getAbsolutePath(),
            "-Djavax.net.ssl.trustStore=" + standIn.getTrustStore(), "-Djavax.net.ssl.trustStorePassword=standin",
            "-cp", System.getProperty("java.class.path"), Entry.class.getName(), "system"));
        // After TMP is replaced, the arguments are split like a typed command line and added after
        // the client name system.
        command.addAll(CliUtils.argStringToList(args.replace("TMP", dir.toString())));
        // Error output is merged into standard output, so the returned text holds both.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // Both config files point into the temp directory, so the child reads no user
        // configuration and writes none outside that directory.
        builder.environment().put("ACLI_CONFIG", dir.resolve("acli.properties").toString());
        builder.environment().put("ACLI_SERVICE_CONFIG", dir.resolve("acli-service.properties").toString());
        // readAllBytes returns only when the child closes its output, normally at exit, so this
        // call waits for the whole run.
        return new String(builder.start().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void metadataListsEveryAction() {
        Run run = system("-a getClientInfo --outputFormat 11");
        assertTrue(run.success(), run.text());
        // Each Action constant must appear in quotes in the output, compared in lower case, so an
        // action added to the enum but not to the metadata fails with its own name.
        for (Action action : Action.values()) {
            assertTrue(run.text().toLowerCase().contains('"' + action.name().toLowerCase() + '"'), action.name());
        }
    }

    @Test
    void copyFilesCopiesMatchingFilesOfTheTree() throws Exception {
        make("src/a.txt", "src/b.log", "src/sub/c.txt");
        // Of the three files, a.txt and sub/c.txt match .*txt, which gives the count of 2; recurse
        // is what reaches sub.
        Run run = system("-a copyFiles --sourceFile TMP/src --file TMP/out --regex .*txt --options recurse");
        assertTrue(run.success(), run.text());
        assertTrue(run.text().contains("2 files copied"), run.text());
        // The copy keeps the subfolder path under out, and the content shows the file came from
        // src/sub/c.txt.
        assertEquals("src/sub/c.txt", Files.readString(dir.resolve("out/sub/c.txt")));
        assertFalse(Files.exists(dir.resolve("out/b.log")));
    }

    @Test
    void writeFileWritesThenAppends() throws Exception {
        // The Java text passes a backslash and an n to the action, and the real newline in the
        // file shows it becomes a line break; the append on the next line adds two with no newline
        // of its own.
        assertTrue(system("-a writeFile --file TMP/w.txt --data 'one\\n'").success());
        assertTrue(system("-a writeFile --file TMP/w.txt --input two --append").success());
        assertEquals("one\ntwo", Files.readString(dir.resolve("w.txt")));
    }

    @Test
    void getFileListListsFilesWithOptions() throws Exception {
        make("a.txt", "sub/b.txt", ".hidden");
        // With recurse and includeDirectories the list holds a.txt, the folder sub and sub/b.txt,
        // which is the count of 3, and .hidden is left out.
        Run run = system("-a getFileList --directory TMP --options recurse,includeDirectories");
        assertTrue(run.success(), run.text());
        assertTrue(run.text().contains("3 files in list") && run.text().contains("\"b.txt\"") && !run.text().contains(".hidden"), run.text());
    }

    @Test
    void runFromFileListRunsPerFile() throws Exception {
        make("in/a.txt", "in/b.txt");
        // The inner command runs once per file with @fileBaseName@ and @fileSize@ filled in for
        // that file; the escaped quotes keep it a single --input value.
        Run run = system("-a runFromFileList --directory TMP/in --input \"system -a writeFile --file TMP/out/@fileBaseName@.seen --data @fileSize@\"");
        assertTrue(run.success(), run.text());
        // in/b.txt holds its own name, 8 bytes, so the written size is 8; writing into out also
        // shows that writeFile creates the missing folder.
        assertEquals("8", Files.readString(dir.resolve("out/b.seen")));
    }

    @Test
    void getFileMonitorListSeesCreatedFiles() throws Exception {
        makeLater("a.txt", "b.txt");
        // --limit 2 ends the listing after the two create events, and --timeout 30 only caps the
        // wait if they never come.
        Run run = system("-a getFileMonitorList --directory TMP --events create --limit 2 --timeout 30");
        assertTrue(run.success(), run.text());
        assertTrue(run.text().contains("2 file events in list") && run.text().contains("ENTRY_CREATE") && run.text().contains("\"b.txt\""), run.text());
    }

    @Test
    void runFromFileMonitorListRunsPerEventUntilTimeout() throws Exception {
        // The folder is made before the monitor starts, so its creation is not an event during the
        // run.
        Files.createDirectories(dir.resolve("out"));
        makeLater("in.txt");
        // Only in.txt matches the regex, and the run goes on until the 4 second timeout, after
        // which it must still report success.
        Run run = system("-a runFromFileMonitorList --directory TMP --events create --regex .*in.txt --timeout 4 --input \"system -a writeFile --file TMP/out/seen --data @fileName@\"");
        assertTrue(run.success(), run.text());
        // @fileName@ was replaced by the name of the created file.
        assertEquals("in.txt", Files.readString(dir.resolve("out/seen")));
    }

    @Test
    void returnEndsOnlyWhenTheConditionMatches() {
        // abc matches a.*, so the return happens; x.* does not match, so the return is ignored.
        assertTrue(system("-a return --value abc --regex a.*").text().contains("Condition met for return"));
        assertTrue(system("-a return --value abc --regex x.*").text().contains("Return request ignored"));
        // The error type makes the run fail, and the comment appears in its output.
        Run error = system("-a return --type error --comment Stopped.");
        assertTrue(!error.success() && error.text().contains("Stopped."), error.text());
    }

    @Test
    void updatePropertyFileReplacesAndAdds() throws Exception {
        // The file holds a comment line, a plain entry a, and an entry b whose value runs on to
        // the next line after a trailing backslash.
        Files.writeString(dir.resolve("p.properties"), "# note\na=1\nb = 2 \\\n  more\n");
        Run run = system("-a updatePropertyFile --propertyFile TMP/p.properties --field b=3 --field c=4");
        // Replacing b and adding c gives 1 replaced and 1 added.
        assertTrue(run.text().contains("1 properties replaced and 1 added"), run.text());
        Properties properties = new Properties();
        properties.load(new StringReader(Files.readString(dir.resolve("p.properties"))));
        // A TreeMap sorts the keys, and finding only a, b and c shows that the continued line was
        // removed together with b rather than left as an entry of its own.
        assertEquals("{a=1, b=3, c=4}", new java.util.TreeMap<>(properties).toString());
        // Lines that are not touched, such as the leading comment, stay in place.
        assertTrue(Files.readString(dir.resolve("p.properties")).startsWith("# note\n"));
    }

    @Test
    void securePropertiesRoundTrip() {
        // The real input stream is kept so the finally block can restore it.
        InputStream in = System.in;
        // Passwords typed at the prompts, in order: new and confirm, then one per later use.
        System.setIn(new ByteArrayInputStream("pw\npw\npw\npw\npw\npw\nout\nout\npw\nout\npw\npw\n".getBytes(StandardCharsets.UTF_8)));
        // The key store goes into the temp directory, and the property is cleared afterwards so it
        // does not reach other tests.
        System.setProperty("ACLI_SECURE_PROPERTIES", dir.resolve("keystore").toString());
        try {
            Run run = new Run();
            // Each step pairs a command with text its output must contain, and the order matters:
            // db is exported, removed, imported and read back to prove the round trip.
            String[][] steps = {
                {"-a setSecureProperty --name db --secret s1", "Value for key \"db\" set"},
                {"-a setSecureProperty --name api --secret s2", "Value for key \"api\" set"},
                {"-a getSecureProperty --name db --outputFormat 2", "Value of secure property \"db\": s1"},
                {"-a getSecurePropertyList --exclude api", "1 secure properties in list"},
                {"-a exportSecureProperties --file TMP/out.keystore --include db", "Exported 1 secure property: db."},
                {"-a removeSecureProperty --name db --force", "Removed value for key \"db\""},
                {"-a importSecureProperties --file TMP/out.keystore", "Imported 1 secure property: db."},
                {"-a getSecureProperty --name db --outputFormat 2", "Value of secure property \"db\": s1"},
                {"-a clearSecureProperties --force", "Secure properties cleared."}};
            for (String[] step : steps) {
                // One Run serves every step, and resetting its output first makes run.text() hold
                // only the current step.
                run.output.reset();
                run.again(null, "system " + step[0].replace("TMP", dir.toString()));
                assertTrue(run.success() && run.text().contains(step[1]), step[0] + ": " + run.text());
            }
        } finally {
            // This runs even when a step fails, so later tests read the normal input again.
            System.setIn(in);
            System.clearProperty("ACLI_SECURE_PROPERTIES");
        }
    }

    @Test
    void updateInstallationInstallsTheDownloadedJarOrZip() throws Exception {
        // This runs in a child JVM so the download reaches StandIn through the hosts file and
        // trust store set in start().
        String output = start("-a updateInstallation --type jar --directory TMP");
        assertTrue(output.contains("Installed 1 file of version latest from https://downloads.example/latest/cli.jar"), output);
        assertEquals("Stand-in content of the latest cli.jar.", Files.readString(dir.resolve("cli.jar")));
        // No .download file is left behind once the install is done.
        assertFalse(Files.exists(dir.resolve("cli.jar.download")));
        // The zip install overwrites cli.jar and also unpacks lib/README.txt, which gives the
        // count of 2 files.
        output = start("-a updateInstallation --type zip --directory TMP");
        assertTrue(output.contains("Installed 2 files of version latest from https://downloads.example/latest/cli.zip"), output);
        assertEquals("Stand-in content of the latest cli.jar in cli.zip.", Files.readString(dir.resolve("cli.jar")));
        assertTrue(Files.exists(dir.resolve("lib/README.txt")));
    }

    /** This build's version is not available outside a jar, which compares as 0. The version is removed again after. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "0.0 | Latest version available is 0.0. This version is Not available",
        "9.0.0 | An upgrade is available! Latest version available is 9.0.0."})
    void getUpgradeInfoComparesWithTheLatestServerVersion(String latest, String expected) throws Exception {
        URI version = URI.create(StandIn.shared().getUrl() + "/marketplace.atlassian.com/rest/2/addons/org.swift.atlassian.cli/versions/build/999999");
        // The PUT stores a build record under number 999999 whose name is the latest version under
        // test.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(version).PUT(HttpRequest.BodyPublishers.ofString("{\"name\":\"" + latest
            + "\",\"buildNumber\":999999,\"status\":\"public\",\"deployment\":{\"server\":true}}")).build(), HttpResponse.BodyHandlers.ofString());
        String output = start("-a getUpgradeInfo");
        // The record is deleted before the assertion, so a failed check still leaves StandIn
        // without it.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(version).DELETE().build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(output.startsWith(expected), output);
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "-a getFileList --directory TMP/missing | does not exist",
        "-a getFileMonitorList --directory TMP/missing --timeout 1 | does not exist",
        "-a getFileMonitorList --directory TMP --events rename --timeout 1 | not a valid event type",
        "-a copyFiles --sourceFile TMP/missing --file TMP/x | does not exist",
        "-a writeFile --file TMP --data x | already exists",
        "-a updatePropertyFile --propertyFile TMP/missing --field a=1 | does not exist",
        "-a updateInstallation --type exe --directory TMP | Valid types are: jar, zip",
        "-a return --type abort | not a valid type"})
    void mistakesAreReported(String args, String expected) {
        // Each row pairs a faulty command with part of the error it must report, and the run must
        // fail.
        Run run = system(args);
        assertTrue(!run.success() && run.text().contains(expected), run.text());
    }
}
