/*
 * Runs the cli client's actions as a user would, mostly in this JVM through Run and sometimes in a
 * child JVM started on Entry, and checks success plus the text a user would see. files() runs once
 * and writes a user configuration, scripts, data files and two automations into one shared
 * temporary directory. Tests write TMP in their argument strings, and run swaps it for that
 * directory. In-process runs get the configuration paths as system properties, which properties()
 * clears after all tests. Child JVMs get the same paths through their environment, and hosted()
 * adds JVM options that route the network to StandIn's HTTPS server.
 */
package com.galdalin.cli.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.common.cli.Entry;
import com.galdalin.common.cli.Run;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import standin.StandIn;

/**
 * The cli client's jobs and the output options of every action, run as a user runs them, with files and automations
 * in a temporary directory (TMP in the arguments); the shared actions of the keen, segment and trello clients.
 */
public class CliClientTest {

    @TempDir
    static Path dir;

    /**
     * The properties and files must be in place before any test builds a Run. In-process runs get
     * the paths as system properties, while start passes the same paths to child JVMs as
     * environment variables.
     */
    @BeforeAll
    static void files() throws Exception {
        // No service configuration (analytics sharing off) and a user configuration with one site.
        System.setProperty("ACLI_SERVICE_CONFIG", dir.resolve("none.properties").toString());
        System.setProperty("ACLI_CONFIG", dir.resolve("acli.properties").toString());
        // The site mysite maps to the cli client with table output, which
        // siteOfTheUserConfigurationGivesClientAndParameters checks by looking for a pipe-framed
        // row.
        write("acli.properties", "mysite = cli --outputType table\n");
        // Line two uses @x@ from line one, so the run row's expected "y","12" shows that each
        // script line sees variables set earlier; the # note line sits between the actions and the
        // script still succeeds.
        write("script.txt", "-a setReplacementVariables --field x=1 --field y=@x@2\n# note\n-a getReplacementVariableList --regex x|y\n");
        write("empty.txt", "");
        // Includes an empty file before a sleep, so the run row's expected sleep message shows
        // that an empty include does not stop the script.
        write("including.txt", "include empty.txt\n-a sleep --value 0\n");
        // Two data rows; the runFromCsv row expects the last one, beta, in the shown command.
        write("data.csv", "id,name\n1,alpha\n2,beta\n");
        write("p.properties", "color=red\n");
        write("d.json", "{\"items\":[\"one\",\"two\"]}");
        // hello requires a value parameter and has its commands in automation.acli, while bye puts
        // its command inline in cmd with no parameters.
        write("autos/hello/automation.yaml", "description: Say hello\nclients: [cli]\nparameters:\n  required: [value]\n");
        // With --value world, @value@ is replaced and greeting becomes hello-world, which the
        // runAutomation row expects.
        write("autos/hello/automation.acli", "-a setReplacementVariables --field greeting=hello-@value@\n");
        write("autos/bye/automation.yaml", "description: Say bye\ncmd: -a sleep --value 0\n");
    }

    /**
     * Clearing the properties keeps later test classes in the same JVM from reading this
     * directory's configuration.
     */
    @AfterAll
    static void properties() {
        System.clearProperty("ACLI_SERVICE_CONFIG");
        System.clearProperty("ACLI_CONFIG");
    }

    /**
     * The parent directories are created first so nested names such as autos/hello/automation.yaml
     * can be written.
     */
    static void write(String name, String text) throws Exception {
        Files.createDirectories(dir.resolve(name).getParent());
        Files.writeString(dir.resolve(name), text);
    }

    /** Runs an action on the run's base as "client args" on the command line; TMP stands for the temporary directory. */
    static Run run(Run run, String client, String args) {
        // The client goes into the argument string as the first word a user types, with null as
        // the explicit client; this is also how a site name such as mysite is resolved. Every TMP
        // is replaced, so "--file TMP/script.txt" becomes a path inside the directory.
        return run.again(null, client + " " + args.replace("TMP", dir.toString()));
    }

    /** What the user sees: message, printed output and the result's data. */
    static String text(Run run) {
        // Appends the result's data after Run.text(), so one assertion can match the message, the
        // printed output or the data.
        return run.text() + run.result.getData();
    }

    /** The JVM options that send the hosts the code names itself to the stand-in's HTTPS server. */
    static List<String> hosted() throws Exception {
        // Asks the shared StandIn for HTTPS on port 443, the default HTTPS port, so names mapped
        // by the hosts file reach it without a port. The trust store makes the child JVM accept
        // its certificate.
        StandIn standIn = StandIn.shared().https(443);
        return List.of("-Djdk.net.hosts.file=" + new File("stubs/standin/hosts").getAbsolutePath(),
            "-Djavax.net.ssl.trustStore=" + standIn.getTrustStore(), "-Djavax.net.ssl.trustStorePassword=standin");
    }

    /** Starts the program in TMP in a JVM of its own with a service configuration; returns the combined output. */
    static String start(String service, List<String> options, String... args) throws Exception {
        // Uses the running JVM's java binary and class path, so the child runs the same classes
        // and libraries as the test.
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath()));
        command.addAll(options);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), Entry.class.getName()));
        command.addAll(List.of(args));
        // The working directory is TMP, so relative paths resolve there, and merging stderr into
        // stdout puts errors into the returned output.
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
        builder.environment().put("ACLI_CONFIG", dir.resolve("acli.properties").toString());
        builder.environment().put("ACLI_SERVICE_CONFIG", dir.resolve(service).toString());
        Process process = builder.start();
        // The whole output is read before waitFor, so a child that prints a lot cannot block on a
        // full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Joins the exit code and output, for example "0 Feedback sent. Thank you.", so callers
        // check success with startsWith("0 ").
        return process.waitFor() + " " + output;
    }

    /**
     * Each row holds the arguments, the expected success and a substring of the text. Rows are
     * split on | because arguments contain commas, and the backtick quote lets double quotes reach
     * the command parser unchanged. The expected texts fix edge cases, for example --value x
     * sleeping 1 second and a bad --limit failing conversion.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '`', textBlock = """
        -a getClientInfo --outputFormat 1                          | true  | Client name: CLI, Client version:
        -a getClientInfo --outputFormat 12 --regex action          | true  | "action","a",
        -a getClientInfo --outputFormat 14 --regex Run             | true  | "Run","Run actions from files
        -a getClientInfo --outputFormat 22                         | true  | {"helpArguments":
        -a getClientInfo --outputFormat x --limit y                | false | Parameter error: Unable to convert 'y' to an Integer.
        -a sleep --value 0                                         | true  | Continue after sleeping for 0 seconds.
        -a sleep --value x                                         | true  | Continue after sleeping for 1 seconds.
        -a setReplacementVariables --field a=1 --field b=@a@2      | true  | 2 replacement variables set. 2 entries were new.
        -a setReplacementVariables --field 1x=1                    | false | Invalid replacement variable name "1x".
        -a getReplacementVariableList --regex [                    | false | Invalid regex.
        -a run --file TMP/script.txt                               | true  | "y","12"
        -a run --file TMP/including.txt                            | true  | Continue after sleeping for 0 seconds.
        -a run --file TMP/none.txt                                 | false | none.txt" not found.
        -a runIf --regex a.* --value abc --input "-a sleep --value 0" | true | Continue after sleeping for 0 seconds.
        -a runIf --regex z --value abc --input "-a sleep --value 0"   | true | Condition not met for running actions.
        -a runIf --value abc --input "-a sleep --value 0"          | false | Parameter regex is required.
        -a runFromCsv --file TMP/data.csv --input "-a setReplacementVariables --field x=@name@" --options setReplacementVariables | true | --field x=beta
        -a runFromCsv --file TMP/data.csv --input "-a sleep"       | false | input parameter is not allowed unless
        -a runFromCsv --file TMP/none.csv --common "-a sleep"      | false | File not found
        -a runFromJson --file TMP/d.json --list $.items[*] --common "-a setReplacementVariables --field v=@entry@" | true | --field v=two
        -a runFromJson --data {bad --common "-a sleep"             | false | Data provided is not JSON.
        -a runFromJson --common "-a sleep"                         | false | either data or file
        -a runFromList --list a,b --common "-a setReplacementVariables --field v=@entry@" | true | --field v=b
        -a runFromList --common "-a sleep"                         | false | non-blank value is required for parameter list.
        -a runFromPropertyFile --propertyFile TMP/p.properties --common "-a setReplacementVariables --field v=@propertyKey@:@propertyValue@" | true | --field v=color:red
        -a runFromPropertyFile --propertyFile TMP/none.properties --common "-a sleep" | false | none.properties" not found.
        -a getAutomationList --directory TMP/autos                 | true  | "hello","Say hello","@local",
        -a getAutomationList --directory TMP/none                  | false | none" does not exist.
        -a getAutomation --directory TMP/autos --name hello        | true  | Say hello
        -a getAutomation --directory TMP/autos --name nope         | false | Automation "nope" not found.
        -a runAutomation --directory TMP/autos --name hello --value world | true | --field greeting=hello-world
        -a runAutomation --directory TMP/autos --name hello        | false | non-blank value is required for parameter value.
        -a runFromAutomationList --directory TMP/autos --common "-a setReplacementVariables --field n=@automationName@" | true | --field n=hello
        -a runFromAutomationList --directory TMP/autos             | false | either input, common, or file
        -a provideFeedback --comment Nice                          | false | sharing analytics is not enabled in
        -a provideFeedback                                         | false | non-blank value is required for parameter comment.
        """)
    void jobs(String args, boolean success, String expected) {
        // Each row gets a fresh Run, so replacement variables set by one row never reach the next.
        Run run = run(new Run(), "cli", args);
        assertEquals(success, run.success(), text(run));
        assertTrue(text(run).contains(expected), text(run));
    }

    /**
     * Each option is added to a listing narrowed to the Automation and Database rows. An empty
     * third column arrives as null, meaning there is nothing that must be absent. The table row is
     * backtick-quoted because its text contains the delimiter.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '`', textBlock = """
        --outputType text                        | Database    Run SQL and actions built from SQL results. |
        --outputType table                       | `| Database   | Run SQL and actions built from SQL results. |` |
        --outputType html                        | <td>Automation</td><td>Find and run automations.</td>   |
        --outputType json                        | "Name":"Automation"                                      |
        --outputType variables                   | [1].name  . . . . . . . . . . : Database                 |
        --outputType bogus                       | Invalid outputType parameter value.                      |
        --columns -Client,-Version               | "Automation","Find and run automations."                 | "cli"
        --quiet                                  | "Automation","Find and run automations."                 | categories in list
        --select Name:^D                         | "Database",                                              | "Automation",
        --select Nope:x                          | Column "Nope" not found in output list.                  |
        --file TMP/a.csv --append --columns Name | Columns must be specified by number when append is also specified. |
        --file TMP/a.csv --encoding BOGUS        | Encoding "BOGUS" is not supported.                       |
        --options resultFile=TMP/p.properties    | color=red                                                |
        """)
    void outputOptions(String option, String shown, String notShown) {
        String text = text(run(new Run(), "cli", "-a getClientInfo --outputFormat 14 --regex (Automation|Database) " + option));
        assertTrue(text.contains(shown) && (notShown == null || !text.contains(notShown)), text);
    }

    /**
     * The first run writes the Automation row and the second appends the Run row on the same Run.
     * The file must hold the header once and both names, read back as UTF-16BE, and the message
     * counts only the one appended row.
     */
    @Test
    void fileIsWrittenThenAppendedInTheEncoding() throws Exception {
        String args = "-a getClientInfo --outputFormat 14 --columns 3 --file TMP/out.csv --encoding UTF-16BE --regex ";
        // The inner call runs first on a new Run and the outer call reuses that same Run.
        Run run = run(run(new Run(), "cli", args + "Automation"), "cli", args + "Run --append");
        assertTrue(text(run).contains("1 categories in list appended to file"), text(run));
        assertEquals("\"Name\"\n\"Automation\"\n\"Run\"\n", Files.readString(dir.resolve("out.csv"), StandardCharsets.UTF_16BE));
    }

    @Test
    void siteOfTheUserConfigurationGivesClientAndParameters() {
        // mysite is defined only in acli.properties, so a framed table row shows that both the
        // client and the table output type came from the site.
        Run run = run(new Run(), "mysite", "-a getClientInfo --outputFormat 14 --regex Automation");
        assertTrue(text(run).contains("| Automation | Find and run automations. |"), text(run));
        // nosite is in no configuration, so the run must fail.
        assertFalse(run(new Run(), "nosite", "-a getClientInfo").success());
    }

    @Test
    void runFromListShowsEachResultWithItsDataOnce() {
        // Run.text() is used without the result's data, so two matches for two list entries means
        // each nested result printed its data once.
        String text = run(new Run(), "cli", "-a runFromList --list a,b --common \"-a getAutomation --directory TMP/autos --name bye\"").text();
        assertEquals(2, StringUtils.countMatches(text, "Description . . . . . . . . . : Say bye"), text);
    }

    @ParameterizedTest
    @ValueSource(strings = {"keen", "segment", "trello"})
    void keenSegmentAndTrelloOfferTheSharedActions(String client) {
        // The same Run is reused for all three actions of one client.
        Run run = run(new Run(), client, "-a getClientInfo --outputFormat 11 --regex sleep");
        // (?s) lets .* cross line breaks; the row must hold the client's name, any second column,
        // then sleep.
        assertTrue(text(run).matches("(?s).*\"" + client + "\",\"[^\"]*\",\"sleep\",.*"), text(run));
        assertTrue(text(run(run, client, "-a runFromList --list a --common \"-a sleep --value 0\"")).contains("1 action successful"));
        // These clients report the action upper-cased, while EntryTest expects the name as typed
        // when no client is given.
        assertTrue(text(run(run, client, "-a noSuchAction")).contains("Invalid action: NOSUCHACTION."));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '`', textBlock = """
        13 | clients in list
        21 | "getClientInfo"
        """)
    void clientListAndAllMetadataReadEveryClientsMetadata(String format, String expected) throws Exception {
        // Runs in a child JVM with analytics sharing off; exit code 0 and the expected text must
        // both appear.
        String output = start("none.properties", List.of(), "cli", "-a", "getClientInfo", "--outputFormat", format);
        assertTrue(output.startsWith("0 ") && output.contains(expected), output);
    }

    @Test
    void provideFeedbackSendsTheCommentToTheAnalyticsHost() throws Exception {
        // The analytics host is this machine by the hosts file, its certificate trusted by the trust store.
        write("share.properties", "shareAnalytics=true\nanalyticsProject=p1\nanalyticsKey=k1\n");
        // Sharing is turned on with project p1 and key k1, and hosted() makes the analytics host
        // resolve to the StandIn server.
        String output = start("share.properties", hosted(), "cli", "-a", "provideFeedback", "--comment", "Nice tool");
        assertTrue(output.startsWith("0 Feedback sent. Thank you."), output);
        // The StandIn server is then asked for the feedback events of project p1, which must
        // contain the comment sent.
        String events = new String(new URL(StandIn.shared().getUrl() + "/3.0/projects/p1/events/feedback").openStream().readAllBytes(),
            StandardCharsets.UTF_8);
        assertTrue(events.contains("\"comment\":\"Nice tool\""), events);
    }

    @Test
    void automationListShowsTheLocalAndThePublicAutomations() throws Exception {
        // The output must list the local hello, marked @local, and the public welcome from
        // acli-automations, with four automations in all.
        String output = start("none.properties", hosted(), "cli", "-a", "getAutomationList");
        assertTrue(output.startsWith("0 ") && output.contains("\"hello\",\"Say hello\",\"@local\"")
            && output.contains("\"welcome\",\"Welcome a new user\",\"acli-automations\"") && output.contains("4 automations in list"), output);
    }

    @Test
    void publicAutomationsFollowNewCommitsOfTheirRepository(@TempDir Path tmp) throws Exception {
        // Points the public automations at a fresh git repository and a separate cache, both
        // inside this test's own temporary directory.
        System.setProperty("ACLI_AUTOMATIONS_REPOSITORY", tmp.resolve("public").toString());
        System.setProperty("ACLI_AUTOMATIONS_CACHE_DIR", tmp.resolve("cache").toString());
        try (Git git = Git.init().setInitialBranch("main").setDirectory(tmp.resolve("public").toFile()).call()) {
            // Each pass adds one automation and commits it, then looks it up and runs it by name
            // without --directory. The second pass therefore needs the commit made after the first
            // lookup to be picked up.
            for (String name : List.of("greet", "later")) {
                Files.createDirectories(tmp.resolve("public/" + name));
                Files.writeString(tmp.resolve("public/" + name + "/automation.yaml"), "description: Public " + name + "\ncmd: -a sleep --value 0\n");
                // The pattern "." stages every new file in the work tree.
                git.add().addFilepattern(".").call();
                git.commit().setMessage(name).setAuthor("t", "t@example.com").setCommitter("t", "t@example.com").call();
                assertTrue(text(run(new Run(), "cli", "-a getAutomation --name " + name)).contains("Public " + name));
                Run run = run(new Run(), "cli", "-a runAutomation --name " + name);
                assertTrue(text(run).contains("Automation \"" + name + "\" completed successfully"), text(run));
            }
        } finally {
            // Cleared in finally, even when an assertion fails, so later tests do not read this
            // repository.
            System.clearProperty("ACLI_AUTOMATIONS_REPOSITORY");
            System.clearProperty("ACLI_AUTOMATIONS_CACHE_DIR");
        }
    }
}
