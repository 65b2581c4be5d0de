package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * A stand-in for the product hosts this tool talks to (the product servers and cloud services, the app manager, the
 * app marketplace, the chat and work management services, the analytics service). It is not a rebuild of any of
 * them: it is a small generic in-memory JSON store, and what differs between hosts is data.
 *
 * <p>Store: GET gives the object at a path, or the objects directly below it as a list (an empty list for a declared
 * collection or a path that had objects made below it); POST to a path makes an object below it (with a new id) from
 * the body's fields; PUT merges into the object at a path, or makes it; DELETE removes it; anything else is 404 with
 * {"errorMessages":[...]}. A POST to a GraphQL path (a JSON body, or multipart with query and variables parts) is
 * answered by the root field of its query, from the object stored at path/field; a list there is narrowed to the
 * entries whose id is in the ids variable, when the request has one.
 *
 * <p>Licences: every licence or connector validation (a path with /validatelicense) is answered 200 with licenseStatus
 * false, and the app manager's licence lookup (/rest/plugins/.../license) with 404: no data, setting or request
 * changes that.
 *
 * <p>Hosts: a request for a host name with a data file (data/api.example.com.json) uses that host; otherwise the
 * first path segment names it when it has a data file (--server http://127.0.0.1:PORT/jira uses data/jira.json);
 * otherwise the request goes to a host without data. Data file keys, all optional:
 * objects (path to the JSON stored there at start), collections (path pattern, * for one segment, to {list: key that
 * wraps a listing, key: field that names a new object's path segment, id: number, uuid or none, idField: field of a new
 * object's id, wrap: field that holds a PUT body that is not an object}), list (default list key; none gives a bare
 * array), idField (default id),
 * session (path of a session resource: POST makes a session cookie, DELETE ends it), graphql (paths of GraphQL
 * requests), serverInfo (fields of the licence refusal), reply (fields added to every successful JSON object answer,
 * such as a status flag).
 *
 * <p>HTTPS: the hosts that the code names itself are listed in the hosts file beside the data (for the JVM's
 * -Djdk.net.hosts.file); https(port) serves them with a self-signed certificate made with keytool at run time and
 * trusts it in this JVM. By hand: java -cp json-simple.jar stubs/standin/java/standin/StandIn.java [port [httpsPort]]
 * from the project folder; it prints the settings for the tool's JVM.
 */
public final class StandIn implements HttpHandler {

    public static final String LICENSE_MESSAGE = "No valid license. The stand-in refuses every license and connector validation.";
    static final Pattern LICENSE_CHECK = Pattern.compile(".*/validatelicense(/.*)?|/rest/plugins/.*/license(/.*)?");
    static final Pattern GRAPHQL_ROOT = Pattern.compile("^\\s*(?:(?:query|mutation)\\b[^{]*)?\\{\\s*([A-Za-z_]\\w*)");
    static final Pattern FORM_PART = Pattern.compile("(?s)name=\"(query|variables)\"\r\n(?:[^\r]+\r\n)*\r\n(.*?)\r\n--");
    static final String PASSWORD = "standin";

    private static StandIn shared;

    private final File dir;
    private final Map<String, Host> hosts = new ConcurrentHashMap<>();
    private final List<HttpServer> servers = new ArrayList<>();
    private final int port;
    private File trustStore;
    private PrintStream log;

    private StandIn(File dir, int port) throws IOException {

        this.dir = dir;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        servers.add(server);
        this.port = server.getAddress().getPort();

    }

    /**
     * Start on 127.0.0.1 with the data of stubs/standin (or the folder in system property standin.dir).
     *
     * @param port The port, 0 for a free one.
     * @return The stand-in.
     * @throws IOException When the port cannot be used.
     */
    public static StandIn start(int port) throws IOException {

        return new StandIn(new File(System.getProperty("standin.dir", "stubs/standin")), port);

    }

    /**
     * One stand-in for all tests of a JVM, on a free port.
     *
     * @return The stand-in.
     * @throws IOException When it cannot start.
     */
    public static synchronized StandIn shared() throws IOException {

        if (shared == null) {
            shared = start(0);
        }
        return shared;

    }

    public int getPort() { return port; }
    public String getUrl() { return "http://127.0.0.1:" + port; }
    public File getTrustStore() { return trustStore; }

    /**
     * Serve the hosts of the hosts file over HTTPS and trust the certificate in this JVM. Does nothing when already
     * serving.
     *
     * @param httpsPort The port, 443 for the hosts' own addresses.
     * @return This stand-in.
     * @throws IOException When keytool fails or the port cannot be used.
     */
    public synchronized StandIn https(int httpsPort) throws IOException {

        if (trustStore != null) {
            return this;
        }
        StringBuilder names = new StringBuilder();
        for (String line : Files.readAllLines(hostsFile().toPath())) {
            String[] words = line.trim().split("\\s+");
            for (int i = 1; i < words.length && words[0].startsWith("127."); i++) {
                names.append(names.length() == 0 ? "SAN=" : ",").append("dns:").append(words[i]);
            }
        }
        File work = Files.createTempDirectory("standin").toFile();
        File keys = new File(work, "keys.p12");
        File certificate = new File(work, "standin.cer");
        File trust = new File(work, "trust.p12");
        for (File file : new File[] {work, keys, certificate, trust}) {
            file.deleteOnExit();
        }
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=standin",
                "-ext", names.toString(), "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        keytool("-exportcert", "-alias", "standin", "-keystore", keys.getPath(), "-storepass", PASSWORD, "-file", certificate.getPath());
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", certificate.getPath(), "-keystore", trust.getPath(),
                "-storetype", "PKCS12", "-storepass", PASSWORD);
        try {
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(load(keys), PASSWORD.toCharArray());
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(load(trust));
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(context));
            server.createContext("/", this);
            server.start();
            servers.add(server);
            SSLContext.setDefault(context);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        trustStore = trust;
        return this;

    }

    /**
     * Stop serving.
     */
    public void stop() {

        servers.forEach(server -> server.stop(0));

    }

    /**
     * Answer one request: find the host, then the answer of its store.
     *
     * @param exchange The request.
     * @throws IOException When the answer cannot be sent.
     */
    @Override
    public void handle(HttpExchange exchange) throws IOException {

        String name = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
        String path = exchange.getRequestURI().getPath();
        String prefix = "";
        if (!new File(dir, "data/" + name + ".json").isFile()) {
            String first = path.replaceFirst("^/([^/]*).*", "$1");
            boolean named = !first.isEmpty() && new File(dir, "data/" + first + ".json").isFile();
            name = named ? first : "";
            prefix = named ? "/" + first : "";
            path = path.substring(prefix.length());
        }
        path = path.length() > 1 ? path.replaceFirst("/+$", "") : "/";
        Host host = hosts.computeIfAbsent(name, this::loadHost);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Answer answer;
        synchronized (host) {
            answer = host.answer(exchange.getRequestMethod(), path, body,
                    (servers.size() > 1 && exchange.getLocalAddress().getPort() != port ? "https://" : "http://")
                    + exchange.getRequestHeaders().getFirst("Host") + prefix);
            if (answer.code < 300 && answer.body instanceof JSONObject && host.data.get("reply") instanceof Map) {
                JSONObject replied = new JSONObject((JSONObject) answer.body);
                replied.putAll((Map<?, ?>) host.data.get("reply"));
                answer = new Answer(answer.code, replied, answer.cookie);
            }
        }
        if (log != null) {
            log.println(exchange.getRequestMethod() + " " + (name.isEmpty() ? "" : name + ": ") + path + " -> " + answer.code);
        }
        byte[] bytes = answer.body == null ? new byte[0] : (answer.body instanceof String ? (String) answer.body
                : JSONValue.toJSONString(answer.body)).getBytes(StandardCharsets.UTF_8);
        boolean text = answer.body instanceof String;
        exchange.getResponseHeaders().set("Content-Type", text ? (((String) answer.body).startsWith("<") ? "text/html" : "text/plain")
                + "; charset=utf-8" : "application/json; charset=utf-8");
        if (answer.cookie != null) {
            exchange.getResponseHeaders().add("Set-Cookie", answer.cookie + "; Path=/");
        }
        boolean empty = answer.code == 204 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(answer.code, empty ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!empty) {
                out.write(bytes);
            }
        }

    }

    /**
     * A host and its data file, if it has one.
     */
    private Host loadHost(String name) {

        File file = new File(dir, "data/" + name + ".json");
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return new Host(name.isEmpty() ? new JSONObject() : (JSONObject) JSONValue.parseWithException(reader));
        } catch (IOException e) {
            return new Host(new JSONObject());
        } catch (org.json.simple.parser.ParseException | ClassCastException e) {
            throw new IllegalStateException("Data file " + file + " is not a JSON object: " + e);
        }

    }

    /**
     * The hosts file: system property jdk.net.hosts.file, else the one beside the data.
     */
    private File hostsFile() {

        String file = System.getProperty("jdk.net.hosts.file");
        return file != null ? new File(file) : new File(dir, "hosts");

    }

    /**
     * Run keytool of this JVM.
     */
    private static void keytool(String... args) throws IOException {

        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/keytool").getPath()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }

    }

    /**
     * Load a PKCS12 store.
     */
    private static KeyStore load(File file) throws IOException, GeneralSecurityException {

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;

    }

    /** An answer: status, JSON value or text, and a cookie to set. */
    record Answer(int code, Object body, String cookie) {

        Answer(int code, Object body) {
            this(code, body, null);
        }
    }

    /**
     * One host: its data and its store.
     */
    @SuppressWarnings("unchecked")
    static final class Host {

        final JSONObject data;
        final TreeMap<String, Object> store = new TreeMap<>();
        final Set<String> lists = new HashSet<>();
        long nextId = 1;

        Host(JSONObject data) {

            this.data = data;
            JSONObject objects = (JSONObject) data.get("objects");
            if (objects != null) {
                objects.forEach((path, value) -> store.put((String) path, value));
            }

        }

        /**
         * The answer of the store, after the licence rule and the session and GraphQL paths.
         */
        Answer answer(String method, String path, String text, String baseUrl) {

            if (LICENSE_CHECK.matcher(path).matches()) {
                if (!path.contains("/validatelicense")) {
                    return notFound("No license.");
                }
                JSONObject refusal = new JSONObject();
                refusal.put("baseUrl", baseUrl);
                refusal.putAll((Map<String, Object>) data.getOrDefault("serverInfo", new JSONObject()));
                refusal.put("licenseStatus", false);
                refusal.put("licenseMessage", LICENSE_MESSAGE);
                return new Answer(200, refusal);
            }
            Object body = text.isBlank() ? null : JSONValue.parse(text);
            body = body == null && !text.isBlank() ? text : body;
            if (path.equals(data.get("session"))) {
                String session = UUID.randomUUID().toString();
                return "DELETE".equals(method) ? new Answer(204, null) : new Answer(200,
                        JSONValue.parse("{\"session\":{\"name\":\"JSESSIONID\",\"value\":\"" + session + "\"}}"), "JSESSIONID=" + session);
            }
            if ("POST".equals(method) && data.get("graphql") instanceof JSONArray && ((JSONArray) data.get("graphql")).contains(path)) {
                body = body instanceof String ? formParts((String) body) : body;
                Matcher root = GRAPHQL_ROOT.matcher(body instanceof JSONObject ? String.valueOf(((JSONObject) body).get("query")) : "");
                Object value = root.find() ? store.get(path + "/" + root.group(1)) : null;
                Object ids = body instanceof JSONObject && ((JSONObject) body).get("variables") instanceof JSONObject
                        ? ((JSONObject) ((JSONObject) body).get("variables")).get("ids") : null;
                if (value instanceof JSONArray && ids != null) {
                    Set<String> wanted = new HashSet<>();
                    (ids instanceof List ? (List<Object>) ids : List.of(ids)).forEach(id -> wanted.add(String.valueOf(id)));
                    value = ((JSONArray) value).stream().filter(entry -> entry instanceof JSONObject
                            && wanted.contains(String.valueOf(((JSONObject) entry).get("id")))).collect(Collectors.toCollection(JSONArray::new));
                }
                return new Answer(200, value == null ? JSONValue.parse("{\"errors\":[{\"message\":\"No data for this query.\"}]}")
                        : new JSONObject(Map.of("data", new JSONObject(Map.of(root.group(1), value)))));
            }
            Object value = store.get(path);
            switch (method) {
                case "GET":
                case "HEAD":
                    if (value != null) {
                        return new Answer(200, value);
                    }
                    List<Object> children = new ArrayList<>(store.subMap(path + "/", path + "0").entrySet().stream()
                            .filter(entry -> entry.getKey().indexOf('/', path.length() + 1) < 0).map(Map.Entry::getValue).toList());
                    if (children.isEmpty() && collection(path) == null && !lists.contains(path)) {
                        return notFound("Resource not found: " + path);
                    }
                    JSONArray list = new JSONArray();
                    list.addAll(children);
                    Object key = setting(collection(path), "list");
                    return new Answer(200, key == null || "none".equals(key) ? list : new JSONObject(Map.of(key, list)));
                case "POST":
                    return new Answer(201, create(path, body));
                case "PUT":
                case "PATCH":
                    Object wrap = setting(collection(parent(path)), "wrap");
                    if (value instanceof JSONObject && (wrap != null || body instanceof JSONObject)) {
                        if (wrap != null) {
                            ((JSONObject) value).put(wrap, body);
                        } else {
                            ((JSONObject) value).putAll((JSONObject) body);
                        }
                        return new Answer(200, value);
                    }
                    if (value == null && collection(path) != null) {
                        return new Answer(201, create(path, body));
                    }
                    JSONObject made = wrap != null ? new JSONObject(Map.of(wrap, body)) : asObject(body);
                    made.putIfAbsent(String.valueOf(setting(collection(parent(path)), "key", idField())), path.substring(parent(path).length() + 1));
                    store.put(path, made);
                    return new Answer(value == null ? 201 : 200, made);
                case "DELETE":
                    boolean held = value != null || !store.subMap(path + "/", path + "0").isEmpty();
                    store.remove(path);
                    store.subMap(path + "/", path + "0").clear();
                    return held ? new Answer(204, null) : notFound("Resource not found: " + path);
                default:
                    return new Answer(405, JSONValue.parse("{\"errorMessages\":[\"Method not allowed.\"]}"));
            }

        }

        /**
         * A new object below the collection path, with an id, stored under its key.
         */
        Object create(String path, Object body) {

            Map<String, Object> collection = collection(path);
            JSONObject object = asObject(body);
            Object kind = setting(collection, "id", "number");
            String idField = String.valueOf(setting(collection, "idField", "id"));
            if (!"none".equals(kind)) {
                object.putIfAbsent(idField, "uuid".equals(kind) ? UUID.randomUUID().toString() : nextId++);
            }
            Object key = object.get(setting(collection, "key", idField));
            lists.add(path);
            store.put(path + "/" + (key == null ? nextId++ : key), object);
            return object;

        }

        /**
         * The query and variables parts of a multipart GraphQL request as its JSON body, or the text itself.
         */
        static Object formParts(String text) {

            JSONObject parts = new JSONObject();
            for (Matcher part = FORM_PART.matcher(text); part.find(); ) {
                parts.put(part.group(1), "query".equals(part.group(1)) ? part.group(2) : JSONValue.parse(part.group(2)));
            }
            return parts.isEmpty() ? text : parts;

        }

        String idField() { return String.valueOf(data.getOrDefault("idField", "id")); }
        static String parent(String path) { return path.substring(0, Math.max(0, path.lastIndexOf('/'))); }

        static JSONObject asObject(Object body) {

            return body instanceof JSONObject ? new JSONObject((JSONObject) body) : body == null ? new JSONObject()
                    : new JSONObject(Map.of("content", body));

        }

        /**
         * The collection settings of a path (its pattern, * for one segment), or null.
         */
        Map<String, Object> collection(String path) {

            Map<String, Object> collections = (Map<String, Object>) data.getOrDefault("collections", new JSONObject());
            for (Map.Entry<String, Object> entry : collections.entrySet()) {
                if (path.matches(entry.getKey().replace(".", "\\.").replace("*", "[^/]+"))) {
                    return (Map<String, Object>) entry.getValue();
                }
            }
            return null;

        }

        /**
         * A collection setting, else the host's setting of that name, else the default.
         */
        Object setting(Map<String, Object> collection, String name, Object... fallback) {

            Object value = collection == null ? null : collection.get(name);
            value = value != null ? value : data.get(name);
            return value != null ? value : fallback.length > 0 ? fallback[0] : null;

        }

        static Answer notFound(String message) {

            JSONArray messages = new JSONArray();
            messages.add(message);
            return new Answer(404, new JSONObject(Map.of("errorMessages", messages, "errors", new JSONObject())));

        }
    }

    /**
     * Start by hand: HTTP on the port (default 8990) and, when the port can be used, HTTPS (default 443, 0 for none).
     *
     * @param args [port [httpsPort]]
     * @throws IOException When the HTTP port cannot be used.
     */
    public static void main(String[] args) throws IOException {

        StandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8990);
        standIn.log = System.out;
        System.out.println("Stand-in at " + standIn.getUrl() + " (a server of a data file: " + standIn.getUrl() + "/<name>), data in "
                + new File(standIn.dir, "data").getAbsolutePath());
        int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        try {
            if (httpsPort > 0) {
                standIn.https(httpsPort);
                System.out.println("HTTPS on 127.0.0.1:" + httpsPort + " for the hosts in " + standIn.hostsFile().getAbsolutePath()
                        + ". Run the tool with -Djdk.net.hosts.file=" + standIn.hostsFile().getAbsolutePath() + " -Djavax.net.ssl.trustStore="
                        + standIn.trustStore.getAbsolutePath() + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
            }
        } catch (IOException e) {
            System.out.println("No HTTPS: " + e.getMessage());
        }

    }
}
