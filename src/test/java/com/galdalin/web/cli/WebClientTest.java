/*
 * Runs the web client's server and client actions end to end against real servers on the loopback
 * address. Each test takes a free port and launches `startServer` in a separate JVM, logging to
 * `server-<port>.log`. It waits for that log to report client information, then drives the server
 * with plain `java.net.http` requests and in-process `web` runs. Finally it asks the server to
 * stop and checks that the process exits with 0 and the port refuses connections. All tests share
 * the `DIR` folder and the `hook.acli` action file made in `setUp`, which writes the variables it
 * receives into `SEEN`.
 */
package com.galdalin.web.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.common.cli.Entry;
import com.galdalin.common.cli.Run;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The web client's jobs against servers that the program starts on this machine (127.0.0.1, a free port). Each test
 * starts its own server and stops it.
 */
public class WebClientTest {

    /**
     * Made absolute so that the `--file` folder, the `SEEN` path written into `hook.acli`, and the
     * expected "not found in" text all name the same place in this JVM and in the child JVMs.
     */
    static final File DIR = new File("target/web-test").getAbsoluteFile();
    static final File SEEN = new File(DIR, "seen.csv");
    /**
     * Pinned to HTTP/1.1 because the client's default `HTTP_2` setting would try an upgrade on
     * plain `http`; this way every request goes out as plain HTTP/1.1.
     */
    static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /** A server process that the program started; close kills it if a test failed before stopping it. */
    record Server(int port, Process process) implements AutoCloseable {

        String url(String path) {
            return "http://127.0.0.1:" + port + path;
        }

        @Override
        public void close() throws Exception {
            // After a normal stop the process has already exited, so this returns at once;
            // otherwise it kills a server left running by a failed assertion.
            process.destroyForcibly().waitFor();
        }
    }

    @BeforeAll
    static void setUp() throws Exception {
        // Must run before any server starts, since each server's log file and the hook file live
        // in this folder; it does nothing if the folder exists.
        Files.createDirectories(DIR.toPath());
        // No configuration or service of the machine's user for the client side
        System.setProperty("ACLI_CONFIG", new File(DIR, "no-acli.properties").getPath());
        System.setProperty("ACLI_SERVICE_CONFIG", new File(DIR, "no-service.properties").getPath());
        // The webhook's action file writes the variables it was given
        Files.writeString(new File(DIR, "hook.acli").toPath(), "-a getReplacementVariableList --regex \"event|payload\" --file " + SEEN + "\n");
    }

    /** Run a web client action in this process as the command line does (web as the first argument). */
    static Run web(String args) {
        // The action runs inside the test JVM, unlike `start`, which uses a child process.
        return Run.of(null, "web " + args);
    }

    static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free loopback port; the socket closes before the
        // port is returned, so the port is free only until another process takes it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /** Start the program (web client) in a JVM of its own and wait until its server is ready. */
    static Server start(int port, Map<String, String> env, String... args) throws Exception {
        // Uses the test JVM's own `java` binary and class path, so the child runs the same classes
        // through `Entry` with `web -a startServer` followed by the test's arguments.
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), Entry.class.getName(), "web", "-a", "startServer"));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into the per-port log, so a crash's output appears in the
        // assertion messages that print `log(port)`.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(new File(DIR, "server-" + port + ".log"));
        // System properties do not cross the process boundary, so the child gets the same "no
        // configuration" files through environment variables.
        builder.environment().put("ACLI_CONFIG", new File(DIR, "no-acli.properties").getPath());
        builder.environment().put("ACLI_SERVICE_CONFIG", new File(DIR, "no-service.properties").getPath());
        // Applied last, so a test's map (such as the `ACLI_SERVICE_CONFIG` from `managedService`)
        // overrides the defaults above.
        builder.environment().putAll(env);
        Server server = new Server(port, builder.start());
        // The routes are in place once the server has logged its client information
        for (int i = 0; i < 300 && !log(port).contains("Client information"); i++) {
            // A server that died during startup fails here, with its log as the message, instead
            // of waiting out the full 30 seconds.
            assertTrue(server.process().isAlive(), () -> log(port));
            Thread.sleep(100);
        }
        return server;
    }

    /**
     * Any failure to connect, not only a refused connection, counts as "not listening".
     */
    static boolean listening(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static String log(int port) {
        return read(new File(DIR, "server-" + port + ".log"));
    }

    /**
     * Returns the exception's text instead of throwing, so it can be used inside lambdas and
     * messages; a missing file then simply contains none of the expected strings.
     */
    static String read(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (Exception e) {
            return e.toString();
        }
    }

    /** Wait up to 10 seconds for a condition. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Returns quietly after 100 polls; callers assert the condition again afterwards to get a
        // real failure.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    /** What curl -X method -d body -H header... would get: "code body". */
    static String curl(String method, String url, String body, String... headers) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Headers are name/value pairs; `HttpRequest.Builder.headers` rejects an empty array, so
        // it is called only when some are given.
        if (headers.length > 0) {
            builder.headers(headers);
        }
        HttpResponse<String> response = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
        // An empty body still leaves the space, so a bare 202 reads "202 " and the tests compare
        // it exactly.
        return response.statusCode() + " " + response.body();
    }

    static void assertStopped(Server server) throws Exception {
        // Exit code 0 shows the server shut down on request rather than being killed; a nonzero
        // code fails with the server's log.
        assertEquals(0, server.process().waitFor(), () -> log(server.port()));
        assertFalse(listening(server.port()));
    }

    @Test
    void foregroundServerAnswersItsRoutesAndStopsOnRequest() throws Exception {
        int port = freePort();
        Files.deleteIfExists(SEEN.toPath());
        // The try-with-resources block kills the server even when an assertion fails before the
        // stop request.
        try (Server server = start(port, Map.of(), "--port", "" + port, "--path", "/acli", "--file", DIR.getPath(), "--options", "enableStop")) {
            // Without wait: 202 at once, the action file runs after
            assertEquals("202 ", curl("POST", server.url("/acli/webhook?file=hook.acli&event=nowait"), "{}"));
            await(() -> read(SEEN).contains("nowait"));
            // Each row is method, path, body (null for none), expected status prefix and expected
            // text; an empty text matches any body.
            String[][] cases = {
                {"GET", "/acli", null, "200", "Client name . . . . . . . . . : Web"},
                {"GET", "/acli?noWait", null, "202", ""},
                {"POST", "/acli", "{\"a\":1}", "200", "Post request received for /acli."},
                {"POST", "/acli/webhook?wait&file=hook.acli&event=push", "{\"b\":2}", "200", "Run completed. 1 action successful"},
                {"POST", "/acli/webhook?wait&file=../pom.xml", "{}", "200", "Action file \"../pom.xml\" not found in " + DIR},
                {"POST", "/acli/webhook?wait", "{}", "200", "Webhook request must name an action file"},
                {"GET", "/other", null, "404", "Not Found"},
            };
            for (String[] c : cases) {
                String got = curl(c[0], server.url(c[1]), c[2]);
                assertTrue(got.startsWith(c[3]) && got.contains(c[4]), c[0] + " " + c[1] + ": " + got);
            }
            // `SEEN` is CSV, so the payload's inner quotes are doubled: the body `{"b":2}` appears
            // as `"{""b"":2}"`.
            assertTrue(read(SEEN).contains("\"event\",\"push\"\n\"payload\",\"{\"\"b\"\":2}\""), read(SEEN));

            // The client side builds the server URL from these port and path flags; the webhook
            // call below gives the full URL with `--url` instead.
            String client = " --port " + port + " --path /acli";
            Run get = web("-a webRequest" + client);
            assertTrue(get.success() && get.text().startsWith("Response code: 200"), get.text());
            Run post = web("-a webRequest --requestType POST --data {} --requestParameters file=hook.acli&wait --url " + server.url("/acli/webhook"));
            assertTrue(post.text().contains("Response code: 200\n\nRun completed"), post.text());
            assertTrue(read(SEEN).contains("\"payload\",\"{}\""), read(SEEN));

            // With the `wait` option the reply also confirms the server is no longer active;
            // `assertStopped` then checks the exit code and the port.
            Run stop = web("-a stopServer --options wait" + client);
            assertTrue(stop.text().contains("Stop server request successful on port " + port + ". Server is not active."), stop.text());
            assertStopped(server);
        }
    }

    @Test
    void tokenAndSecretRefuseWrongRequests() throws Exception {
        int port = freePort();
        // The server is given both a token and an HMAC secret, so each request below lacks one,
        // the other, or neither.
        try (Server server = start(port, Map.of(), "--port", "" + port, "--path", "/acli", "--token", "T0k", "--secret", "s3cret",
            "--file", DIR.getPath(), "--options", "enableStop")) {
            String client = " --port " + port + " --path /acli";
            Run wrongToken = web("-a webRequest --token wrong" + client);
            assertTrue(!wrongToken.success() && wrongToken.text().contains("Response code: 403\nAuthorization token is invalid."), wrongToken.text());
            assertEquals("403 Authorization header not found.", curl("GET", server.url("/acli"), null));

            String bearer = "Bearer VDBr"; // Base64 of T0k
            // The token is valid but the signature is wrong, so the refusal here comes from the
            // HMAC check alone.
            assertEquals("403 HMAC signature match failed.", curl("POST", server.url("/acli"), "{\"a\":1}", "Authorization", bearer, "X-Hub-Signature", "sha256=00"));
            // HMAC-SHA256 over exactly the body text sent next, in hex, as the `X-Hub-Signature`
            // value.
            String signature = "sha256=" + new HmacUtils(HmacAlgorithms.HMAC_SHA_256, "s3cret").hmacHex("{\"a\":1}");
            assertEquals("200 Post request received for /acli.", curl("POST", server.url("/acli"), "{\"a\":1}", "Authorization", bearer, "X-Hub-Signature", signature));
            // The webhook path needs the signature but no token
            assertEquals("403 HMAC signature match failed.", curl("POST", server.url("/acli/webhook"), "{}"));
            // The client is given the same token and secret, and the request succeeds.
            Run signed = web("-a webRequest --requestType POST --data x=1 --token T0k --secret s3cret" + client);
            assertTrue(signed.success() && signed.text().contains("Post request received"), signed.text());

            // A refused stop leaves the server running, so the correct stop that follows still has
            // a server to stop.
            assertFalse(web("-a stopServer --token wrong" + client).success());
            Run stop = web("-a stopServer --token T0k" + client);
            // Without `wait`, the client reports only the 202 reply; `assertStopped` waits for the
            // process to exit.
            assertTrue(stop.text().startsWith("Response code: 202"), stop.text());
            assertStopped(server);
        }
    }

    @Test
    void asyncStartRunsTheServerInABackgroundProcess() throws Exception {
        int port = freePort();
        String client = " --port " + port + " --path /acli";
        try {
            // The test keeps no `Process` handle here, so the `finally` block stops the server by
            // request and checks it only through the port.
            Run start = web("-a startServer --options async,wait,enableStop" + client);
            assertTrue(start.text().contains("Server is active."), start.text());
            assertTrue(curl("POST", "http://127.0.0.1:" + port + "/acli", "x").startsWith("200 Post request received"));
        } finally {
            Run stop = web("-a stopServer" + client);
            assertTrue(stop.text().startsWith("Response code: 202"), stop.text());
            // Waits up to 10 seconds for the port to close before asserting it.
            await(() -> !listening(port));
            assertFalse(listening(port));
        }
    }

    /** The managed service's settings: its port and path, and a public automation repository made here. */
    static Map<String, String> managedService(int port) throws Exception {
        File properties = new File(DIR, "service-" + port + ".properties");
        // Each port gets its own properties file and log folder, so tests never share a service's
        // log or pid file.
        Files.writeString(properties.toPath(), "port=" + port + "\npath=/svc\nactionLogging=true\nlogDirectory=" + new File(DIR, "logs-" + port) + "\n");
        File repository = new File(DIR, "automations-" + port);
        // A fixed author and committer plus `setSign(false)` let the commit succeed without the
        // machine user's git identity or signing setup.
        try (Git git = Git.init().setInitialBranch("main").setDirectory(repository).call()) {
            Files.writeString(new File(repository, "README.md").toPath(), "automations");
            git.add().addFilepattern("README.md").call();
            git.commit().setMessage("first").setSign(false).setAuthor("t", "t@localhost").setCommitter("t", "t@localhost").call();
        }
        return Map.of("ACLI_SERVICE_CONFIG", properties.getPath(), "ACLI_AUTOMATIONS_REPOSITORY", repository.getPath(),
            "ACLI_AUTOMATIONS_CACHE_DIR", new File(DIR, "cache-" + port).getPath());
    }

    @Test
    void managedServiceRunsActionsAndAnswersConfig() throws Exception {
        int port = freePort();
        // No `--port` argument is passed; the port comes from the service properties file in the
        // environment map.
        try (Server server = start(port, managedService(port), "--options", "managedService")) {
            String run = curl("POST", server.url("/acli/run"), "{\"client\":\"cli\",\"args\":\"-a sleep --value 0\"}");
            assertTrue(run.startsWith("200 {") && run.contains("\"exitCode\":\"SUCCESS\""), run);
            // A number for `args` is refused with 400; only a text or a JSON array of texts is
            // accepted.
            assertEquals("400 Missing or invalid args value. Should be a action string or JSON array of strings.", curl("POST", server.url("/acli/run"), "{\"args\":5}"));
            String config = curl("GET", server.url("/acli/config?site=jira"), null);
            assertTrue(config.startsWith("200 ") && config.contains("\"client\":\"jira\"") && config.contains("\"isClient\":true"), config);
            // An unknown site answers 404 with an empty body.
            assertEquals("404 ", curl("GET", server.url("/acli/config?site=nowhere"), null));
            String lookup = curl("POST", server.url("/acli/config"), "{\"client\":\"cli\",\"args\":\"-a getClientInfo\"}");
            assertTrue(lookup.contains("Successful lookup of client cli."), lookup);
            // A command's action log reaches the service's log route, which stays at /acli/log with a path of its own
            System.setProperty("ACLI_SERVICE_CONFIG", new File(DIR, "service-" + port + ".properties").getPath());
            Run.of(null, "cli -a sleep --value 0");
            System.setProperty("ACLI_SERVICE_CONFIG", new File(DIR, "no-service.properties").getPath());
            // The action log file is named by today's date inside the service's `logDirectory`.
            File actionLog = new File(DIR, "logs-" + port + "/action-" + LocalDate.now() + ".log");
            await(() -> read(actionLog).contains("\"a\":\"sleep\""));
            assertTrue(read(actionLog).contains("\"a\":\"sleep\""), () -> log(port));
            // The pid file holds the child process's id followed by a newline.
            assertEquals(server.process().pid() + "\n", Files.readString(new File(DIR, "logs-" + port + "/pid").toPath()));
            // The automations repository made in `managedService` is copied into the cache folder,
            // which can happen after startup, hence the wait.
            File copied = new File(DIR, "cache-" + port + "/acli-automations/repository/README.md");
            await(copied::exists);
            assertTrue(copied.exists(), () -> log(port));

            // The stop request uses `/svc`, the path from the properties file.
            Run stop = web("-a stopServer --options wait --path /svc --port " + port);
            assertTrue(stop.text().contains("Server is not active."), stop.text());
            assertStopped(server);
        }
    }

    @Test
    void ipAllowListRefusesOtherAddresses() throws Exception {
        int port = freePort();
        // The service port: bound to 127.0.0.1 alone, whatever the allow list says
        try (Server server = start(port, managedService(port), "--port", "" + port, "--ipAllowRegex", "10\\..*")) {
            // The allow list admits only addresses that start with "10.", so the test's own
            // loopback request is refused with 403.
            assertEquals("403 IP 127.0.0.1 not allowed.", curl("GET", server.url("/acli"), null));
        }
    }
}
