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
                return graphql(path, body instanceof String ? formParts((String) body) : body, text, baseUrl);
            }
            if ("POST".equals(method) && data.get("signIn") instanceof Map && path.equals(((Map<?, ?>) data.get("signIn")).get("path"))) {
                return signIn(text);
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

        static final Pattern FILE_PART = Pattern.compile("(?s)name=\"([^\"]+)\"; filename=\"([^\"]*)\"\r\n(?:[^\r]+\r\n)*\r\n(.*?)\r\n--");
        static final Pattern TEMPLATE = Pattern.compile("\\{([^{}]+)\\}");

        /**
         * A GraphQL request, driven by graphqlStore in the data. A query's root field reads base/field (an object,
         * a list, or the objects stored below that path); lists are narrowed by every ids-style argument (ids: id,
         * x_ids: x_id or x.id, [null] for none) and paged by limit or first and page, at every level; the answer
         * holds the selected fields, where graphqlStore.fields may fill a field from other objects. A mutation's root
         * field runs the store operation that graphqlStore.mutations names for it, and answers the object it wrote.
         */
        Answer graphql(String path, Object body, String text, String baseUrl) {

            JSONObject settings = graphqlSettings();
            JSONObject request = body instanceof JSONObject ? (JSONObject) body : new JSONObject();
            JSONObject variables = new JSONObject();
            if (request.get("variables") instanceof Map) {
                variables.putAll((Map<String, Object>) request.get("variables"));
            }
            for (Matcher file = FILE_PART.matcher(text); file.find(); ) {
                variables.put(file.group(1), new JSONObject(Map.of("name", file.group(2), "content", file.group(3),
                        "size", file.group(3).getBytes(StandardCharsets.UTF_8).length, "extension", file.group(2).replaceFirst("^[^.]*", ""))));
            }
            String base = String.valueOf(settings.getOrDefault("base", path));
            try {
                GraphqlParser query = new GraphqlParser(String.valueOf(request.get("query")), variables);
                boolean mutation = query.peek("mutation");
                while (!query.peek("{")) {
                    if ("(".equals(query.next())) {
                        query.skip();
                    }
                }
                JSONObject answer = new JSONObject();
                for (Field field : query.selection()) {
                    Object value = mutation ? mutate(field, settings, base, baseUrl) : load(base + "/" + field.name());
                    if (value == null && !mutation) {
                        throw new IllegalArgumentException("Field '" + field.name() + "' doesn't exist on type 'Query'");
                    }
                    answer.put(field.alias(), mutation ? value : shape(value, field.name(), field.args(), field.selection(), base));
                }
                return new Answer(200, new JSONObject(Map.of("data", answer)));
            } catch (IllegalArgumentException e) {
                JSONArray errors = new JSONArray();
                errors.add(new JSONObject(Map.of("message", e.getMessage())));
                return new Answer(200, new JSONObject(Map.of("errors", errors)));
            }

        }

        JSONObject graphqlSettings() {

            return data.get("graphqlStore") instanceof JSONObject ? (JSONObject) data.get("graphqlStore") : new JSONObject();

        }

        /**
         * Run the mutation of a root field: its entry in graphqlStore.mutations (or the first of a list of entries whose
         * when argument is given), once, or once per element of its each argument.
         */
        Object mutate(Field field, JSONObject settings, String base, String baseUrl) {

            Object spec = ((Map<String, Object>) settings.getOrDefault("mutations", new JSONObject())).get(field.name());
            for (Object entry : spec instanceof List ? (List<Object>) spec : List.of()) {
                Object when = ((JSONObject) entry).get("when");
                if (when == null || get(field.args(), (String) when) != null) {
                    spec = entry;
                    break;
                }
            }
            if (!(spec instanceof JSONObject)) {
                throw new IllegalArgumentException("Field '" + field.name() + "' doesn't exist on type 'Mutation'");
            }
            JSONObject s = (JSONObject) spec;
            Object each = s.get("each") == null ? null : get(field.args(), (String) s.get("each"));
            JSONArray answers = new JSONArray();
            for (Object one : each instanceof List ? (List<Object>) each : java.util.Collections.singletonList(each)) {
                answers.add(operate(s, field, one, base, baseUrl));
            }
            return s.get("each") == null ? answers.get(0) : answers;

        }

        /**
         * One store operation of a mutation: create (below the to path, new id, set fields and values), duplicate (of
         * the object at to), change (merge into it) or delete (it, or the objects below to that match where); then
         * the put values, and the answer: the object written, or the one at answer, with result's fields, in wrap.
         */
        Object operate(JSONObject s, Field field, Object each, String base, String baseUrl) {

            JSONObject scope = new JSONObject(field.args());
            scope.put("each", each);
            scope.put("base", baseUrl);
            scope.put("now", java.time.Instant.now().toString());
            JSONObject[] target = {null};
            java.util.function.Function<String, Object> lookup = name -> "n".equals(name) ? fresh()
                    : scope.containsKey(name.split("\\.")[0]) ? get(scope, name) : get(target[0], name);
            Map<String, Object> with = (Map<String, Object>) s.getOrDefault("with", Map.of());
            for (int pass = 0; pass < with.size(); pass++) {
                with.forEach((name, template) -> {
                    String at = fill((String) template, lookup);
                    if (!scope.containsKey(name) && at != null) {
                        scope.put(name, at(full(base, at)));
                    }
                });
            }
            String op = String.valueOf(s.getOrDefault("op", "change"));
            String to = fill(String.valueOf(s.get("to")), lookup);
            if (to == null) {
                throw new IllegalArgumentException(field.name() + ": an argument that names the object is missing.");
            }
            String path = full(base, to);
            Object found = "create".equals(op) ? null : at(path);
            if (!"create".equals(op) && s.get("where") == null && !(found instanceof JSONObject)) {
                throw new IllegalArgumentException(field.name() + ": no object " + to + ".");
            }
            if ("create".equals(op) || "duplicate".equals(op)) {
                target[0] = found == null ? new JSONObject() : (JSONObject) JSONValue.parse(JSONValue.toJSONString(found));
                target[0].put("id", value(s.getOrDefault("id", "{n}"), lookup));
                apply(s, target[0], lookup, base);
                Object same = null;
                for (Object other : s.get("unique") == null || !(load(path) instanceof List) ? List.of() : (List<Object>) load(path)) {
                    same = ((List<Object>) s.get("unique")).stream().allMatch(key -> String.valueOf(get(other, (String) key))
                            .equals(String.valueOf(get(target[0], (String) key)))) ? other : same;
                }
                if (same != null) {
                    target[0] = (JSONObject) same;
                } else {
                    insert("duplicate".equals(op) ? parent(path) : path, target[0]);
                }
            } else if (s.get("where") != null) {
                for (Object other : load(path) instanceof List ? new ArrayList<>((List<Object>) load(path)) : List.of()) {
                    if (((Map<String, Object>) s.get("where")).entrySet().stream().allMatch(
                            match -> String.valueOf(get(other, match.getKey())).equals(fill((String) match.getValue(), lookup)))) {
                        remove(path + "/" + get(other, "id"));
                    }
                }
            } else {
                target[0] = (JSONObject) found;
                apply(s, target[0], lookup, base);
                if ("delete".equals(op)) {
                    remove(path);
                }
            }
            ((Map<String, Object>) s.getOrDefault("put", Map.of())).forEach((at, value) -> store.put(fill(at, lookup), value(value, lookup)));
            Object answer = s.get("answer") == null ? target[0] : at(full(base, String.valueOf(fill((String) s.get("answer"), lookup))));
            if (answer instanceof JSONObject && s.get("result") instanceof Map) {
                answer = new JSONObject((JSONObject) answer);
                ((JSONObject) answer).putAll((Map<String, Object>) s.get("result"));
            }
            String type = typeOf(String.valueOf(s.getOrDefault("answer", s.get("to"))));
            return s.get("wrap") != null ? wrapped((String) s.get("wrap"), answer, type, new JSONObject(), field.selection(), base)
                    : shape(answer, type, new JSONObject(), field.selection(), base);

        }

        /**
         * Write a mutation's set fields (dotted names make nested objects; values that resolve to null are left out)
         * and its values: the entries of a JSON object argument as a list of {id, value (JSON text), text, the
         * value's own fields, or for a value that is not an object the field that scalar names for its type}, by id,
         * with the copy fields taken from the matching objects of the columns path.
         */
        void apply(JSONObject s, JSONObject target, java.util.function.Function<String, Object> lookup, String base) {

            ((Map<String, Object>) s.getOrDefault("set", Map.of())).forEach((name, template) -> {
                Object value = value(template, lookup);
                String key = fill(name, lookup);
                String[] parts = key == null || value == null ? new String[0] : key.split("\\.");
                JSONObject at = target;
                for (int i = 0; i < parts.length - 1; i++) {
                    at = (JSONObject) (at.get(parts[i]) instanceof JSONObject ? at.get(parts[i]) : put(at, parts[i], new JSONObject()));
                }
                if (parts.length > 0) {
                    at.put(parts[parts.length - 1], value);
                }
            });
            Map<String, Object> values = (Map<String, Object>) s.get("values");
            if (values == null) {
                return;
            }
            Object given = lookup.apply((String) values.get("arg"));
            given = given instanceof String ? JSONValue.parse((String) given) : given;
            List<Object> fields = (List<Object>) values.getOrDefault("fields", List.of());
            String into = String.valueOf(values.get("into"));
            JSONArray list = target.get(into) instanceof JSONArray ? (JSONArray) target.get(into) : new JSONArray();
            target.put(into, list);
            String columnsAt = values.get("columns") == null ? null : fill((String) values.get("columns"), lookup);
            Object columns = columnsAt == null ? null : load(full(base, columnsAt));
            List<Object> copied = (List<Object>) values.getOrDefault("copy", List.of());
            for (Object column : columns instanceof List ? (List<Object>) columns : List.of()) {
                Object id = get(column, "id");
                if (!fields.contains(id) && get(list, String.valueOf(id)) == null) {
                    JSONObject entry = new JSONObject(Map.of("id", id, "text", ""));
                    entry.put("value", null);
                    copied.forEach(key -> entry.put(key, get(column, (String) key)));
                    list.add(entry);
                }
            }
            for (Map.Entry<String, Object> value : given instanceof Map ? ((Map<String, Object>) given).entrySet() : Set.<Map.Entry<String, Object>>of()) {
                if (fields.contains(value.getKey())) {
                    target.put(value.getKey(), value.getValue());
                    continue;
                }
                JSONObject entry = new JSONObject(Map.of("id", value.getKey()));
                Object old = get(list, value.getKey());
                Object column = get(columns, value.getKey());
                copied.forEach(key -> entry.put(key, get(old != null ? old : column, (String) key)));
                Object v = value.getValue();
                if (v instanceof Map) {
                    entry.putAll((Map<String, Object>) v);
                } else if (v != null && get(values.get("scalar"), String.valueOf(entry.get("type"))) != null) {
                    entry.put(String.valueOf(get(values.get("scalar"), String.valueOf(entry.get("type")))), v);
                }
                entry.put("value", v == null ? null : JSONValue.toJSONString(v));
                Object text = v instanceof Map ? null : v;
                for (Object key : (List<Object>) values.getOrDefault("text", List.of())) {
                    text = text == null && v instanceof Map ? ((Map<String, Object>) v).get(key) : text;
                }
                entry.put("text", text == null ? "" : String.valueOf(text));
                list.remove(old);
                list.add(entry);
            }

        }

        static Object put(JSONObject object, String key, Object value) {

            object.put(key, value);
            return value;

        }

        /**
         * The value at a path: a stored value, else a field of the object (or the element, by id, of the list) at
         * the path's parent.
         */
        Object at(String path) {

            if (store.containsKey(path)) {
                return store.get(path);
            }
            int cut = path.lastIndexOf('/');
            Object parent = cut <= 0 ? null : at(path.substring(0, cut));
            return parent instanceof JSONObject ? ((JSONObject) parent).get(path.substring(cut + 1))
                    : parent instanceof List ? get(parent, path.substring(cut + 1)) : null;

        }

        /**
         * The value at a path, or the objects stored below it as a list (empty for a path that had objects), or null.
         */
        Object load(String path) {

            Object value = at(path);
            if (value != null) {
                return value;
            }
            JSONArray children = new JSONArray();
            store.subMap(path + "/", path + "0").forEach((key, child) -> {
                if (key.indexOf('/', path.length() + 1) < 0) {
                    children.add(child);
                }
            });
            return children.isEmpty() && !lists.contains(path) ? null : children;

        }

        /**
         * Add an object to the list at a path, to a new list field of the object above it, or store it below the path.
         */
        void insert(String path, JSONObject object) {

            Object list = at(path);
            Object parent = at(parent(path));
            if (list instanceof List) {
                ((List<Object>) list).add(object);
            } else if (parent instanceof JSONObject) {
                JSONArray made = new JSONArray();
                made.add(object);
                ((JSONObject) parent).put(path.substring(path.lastIndexOf('/') + 1), made);
            } else {
                lists.add(path);
                store.put(path + "/" + object.get("id"), object);
            }

        }

        /**
         * Remove what a path names: a stored value with all below it, a list element by id or an object's field.
         */
        void remove(String path) {

            String last = path.substring(path.lastIndexOf('/') + 1);
            Object parent = at(parent(path));
            if (store.containsKey(path)) {
                store.remove(path);
                store.subMap(path + "/", path + "0").clear();
                lists.add(parent(path));
            } else if (parent instanceof List) {
                ((List<Object>) parent).removeIf(entry -> last.equals(String.valueOf(get(entry, "id"))));
            } else if (parent instanceof JSONObject) {
                ((JSONObject) parent).remove(last);
            }

        }

        /**
         * A new number id, above every numeric id held.
         */
        String fresh() {

            long[] top = {nextId - 1};
            java.util.function.Consumer<Object>[] scan = new java.util.function.Consumer[1];
            scan[0] = value -> {
                if (value instanceof Map) {
                    Object id = ((Map<String, Object>) value).get("id");
                    if (id != null && String.valueOf(id).matches("\\d{1,15}")) {
                        top[0] = Math.max(top[0], Long.parseLong(String.valueOf(id)));
                    }
                    ((Map<String, Object>) value).values().forEach(scan[0]);
                } else if (value instanceof List) {
                    ((List<Object>) value).forEach(scan[0]);
                }
            };
            store.values().forEach(scan[0]);
            nextId = top[0] + 2;
            return String.valueOf(top[0] + 1);

        }

        /**
         * A list narrowed by ids-style arguments and paged, each element with the selected fields; or one object so.
         */
        Object shape(Object value, String type, Map<String, Object> args, List<Field> selection, String base) {

            if (!(value instanceof List)) {
                return project(value, type, selection, base);
            }
            List<Object> kept = new ArrayList<>((List<Object>) value);
            args.forEach((name, wanted) -> {
                if (wanted != null && (name.equals("ids") || name.endsWith("_ids"))) {
                    Set<String> ids = new HashSet<>();
                    (wanted instanceof List ? (List<Object>) wanted : List.of(wanted)).forEach(id -> ids.add(String.valueOf(id)));
                    String prefix = name.substring(0, name.length() - 3);
                    kept.removeIf(entry -> !ids.contains(String.valueOf(prefix.isEmpty() ? get(entry, "id")
                            : get(entry, prefix + "id") != null ? get(entry, prefix + "id") : get(entry, prefix.replaceFirst("_$", ".id")))));
                }
            });
            Object limit = args.get("limit") != null ? args.get("limit") : args.get("first");
            if (limit instanceof Number) {
                long size = ((Number) limit).longValue();
                long from = Math.min(kept.size(), (args.get("page") instanceof Number ? ((Number) args.get("page")).longValue() - 1 : 0) * size);
                kept.subList((int) Math.min(kept.size(), from + size), kept.size()).clear();
                kept.subList(0, (int) from).clear();
            }
            JSONArray list = new JSONArray();
            kept.forEach(entry -> list.add(project(entry, type, selection, base)));
            return list;

        }

        /**
         * The selected fields of an object. A field of graphqlStore.fields (type.field) is read from its from path
         * (with the object's fields in braces): the objects there whose on field is this object's id, or the value,
         * in wrap when given.
         */
        Object project(Object value, String type, List<Field> selection, String base) {

            if (!(value instanceof JSONObject) || selection == null) {
                return value;
            }
            JSONObject object = (JSONObject) value;
            JSONObject projected = new JSONObject();
            for (Field field : selection) {
                String key = type + "." + field.name();
                Map<String, Object> rule = (Map<String, Object>) ((Map<String, Object>) graphqlSettings().getOrDefault("fields", Map.of())).get(key);
                Object found = object.get(field.name());
                if (rule != null) {
                    String from = fill((String) rule.get("from"), name -> get(object, name));
                    key = typeOf((String) rule.get("from"));
                    Object linked = from == null ? null : load(full(base, from));
                    found = linked != null || rule.get("on") != null ? linked : found;
                    if (rule.get("on") != null) {
                        JSONArray joined = new JSONArray();
                        for (Object entry : found instanceof List ? (List<Object>) found : List.of()) {
                            if (String.valueOf(get(entry, (String) rule.get("on"))).equals(String.valueOf(object.get("id")))) {
                                joined.add(entry);
                            }
                        }
                        found = joined;
                    }
                    if (rule.get("wrap") != null) {
                        projected.put(field.alias(), wrapped((String) rule.get("wrap"), found, key, field.args(), field.selection(), base));
                        continue;
                    }
                }
                if (found != null || object.containsKey(field.name())) {
                    projected.put(field.alias(), shape(found, key, field.args(), field.selection(), base));
                }
            }
            return projected;

        }

        /**
         * An object whose wrap field holds the value (shaped by the arguments and that field's selection).
         */
        Object wrapped(String wrap, Object value, String type, Map<String, Object> args, List<Field> selection, String base) {

            JSONObject wrapper = new JSONObject();
            for (Field field : selection == null ? List.of(new Field(wrap, wrap, new JSONObject(), null)) : selection) {
                wrapper.put(field.alias(), field.name().equals(wrap) ? shape(value, type, args, field.selection(), base) : null);
            }
            return wrapper;

        }

        /**
         * A dotted path's value in an object: fields of objects, elements of lists by id (else by index), and the
         * fields of JSON text.
         */
        static Object get(Object value, String dotted) {

            for (String part : dotted.split("\\.")) {
                value = value instanceof String && ((String) value).startsWith("{") ? JSONValue.parse((String) value) : value;
                if (value instanceof Map) {
                    value = ((Map<String, Object>) value).get(part);
                } else if (value instanceof List) {
                    List<Object> list = (List<Object>) value;
                    value = list.stream().filter(entry -> entry instanceof Map && part.equals(String.valueOf(((Map<?, ?>) entry).get("id"))))
                            .findFirst().orElse(part.matches("\\d+") && Integer.parseInt(part) < list.size() ? list.get(Integer.parseInt(part)) : null);
                } else {
                    return null;
                }
            }
            return value;

        }

        /**
         * A template's text with each {name} (or {name|other}: the first given) looked up, or null when one is not given.
         */
        static String fill(String template, java.util.function.Function<String, Object> lookup) {

            if (template == null) {
                return null;
            }
            StringBuilder filled = new StringBuilder();
            Matcher matcher = TEMPLATE.matcher(template);
            while (matcher.find()) {
                Object value = null;
                for (String name : matcher.group(1).split("\\|")) {
                    value = value != null ? value : name.startsWith("'") ? name.replace("'", "") : lookup.apply(name);
                }
                if (value == null) {
                    return null;
                }
                matcher.appendReplacement(filled, Matcher.quoteReplacement(String.valueOf(value)));
            }
            return matcher.appendTail(filled).toString();

        }

        /**
         * A set value: a template that is one {name} gives the value itself, another template its text, anything else
         * a copy.
         */
        static Object value(Object template, java.util.function.Function<String, Object> lookup) {

            if (!(template instanceof String)) {
                return JSONValue.parse(JSONValue.toJSONString(template));
            }
            Matcher whole = TEMPLATE.matcher((String) template);
            if (whole.matches()) {
                for (String name : whole.group(1).split("\\|")) {
                    Object value = name.startsWith("'") ? name.replace("'", "") : lookup.apply(name);
                    if (value != null) {
                        return value;
                    }
                }
                return null;
            }
            return fill((String) template, lookup);

        }

        static String full(String base, String path) { return path.startsWith("/") ? path : base + "/" + path; }

        /** The type of what a path names: its segments without templates, joined by dots (boards/{id}/groups: boards.groups). */
        static String typeOf(String path) {

            return java.util.Arrays.stream(path.replaceFirst("^/", "").split("/")).filter(part -> !part.contains("{")).collect(Collectors.joining("."));

        }

        /**
         * The sign-in stand-in (data signIn: path, scope): a form post with a code is answered with a new token for
         * it, once per code.
         */
        Answer signIn(String form) {

            Map<String, String> fields = new TreeMap<>();
            for (String pair : form.split("&")) {
                String[] parts = pair.split("=", 2);
                fields.put(java.net.URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? java.net.URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
            Map<String, Object> signIn = (Map<String, Object>) data.get("signIn");
            String code = fields.getOrDefault("code", "");
            String issued = signIn.get("path") + "/" + code;
            if (code.isBlank() || store.containsKey(issued)) {
                return new Answer(400, new JSONObject(Map.of("error", code.isBlank() ? "invalid_request" : "invalid_grant")));
            }
            JSONObject token = new JSONObject(Map.of("access_token", UUID.randomUUID().toString(), "token_type", "Bearer",
                    "scope", String.valueOf(signIn.getOrDefault("scope", ""))));
            store.put(issued, token);
            return new Answer(200, token);

        }

        /** A GraphQL field: its alias, name, arguments (variables put in) and selected fields (null for none). */
        record Field(String alias, String name, JSONObject args, List<Field> selection) { }

        /**
         * The tokens of a GraphQL document and a reader of its selections, with the variables' values put in.
         */
        static final class GraphqlParser {

            static final Pattern TOKEN = Pattern.compile("\"(?:\\\\.|[^\"\\\\])*\"|#[^\n]*|\\.\\.\\.|[-\\w.]+|[^\\s,]");
            final List<String> tokens = new ArrayList<>();
            final Map<String, Object> variables;
            int next;

            GraphqlParser(String text, Map<String, Object> variables) {

                this.variables = variables;
                for (Matcher token = TOKEN.matcher(text); token.find(); ) {
                    if (!token.group().startsWith("#")) {
                        tokens.add(token.group());
                    }
                }

            }

            String next() {

                if (next >= tokens.size()) {
                    throw new IllegalArgumentException("The query ends too soon.");
                }
                return tokens.get(next++);

            }

            boolean peek(String token) { return next < tokens.size() && tokens.get(next).equals(token); }

            /** Skip to the end of the parentheses just opened. */
            void skip() {

                for (int depth = 1; depth > 0; ) {
                    String token = next();
                    depth += "(".equals(token) ? 1 : ")".equals(token) ? -1 : 0;
                }

            }

            /** The fields of the selection that starts here, those of inline fragments included. */
            List<Field> selection() {

                next();
                List<Field> fields = new ArrayList<>();
                while (!peek("}")) {
                    if (!peek("...")) {
                        fields.add(field());
                        continue;
                    }
                    next();
                    if (peek("on")) {
                        next();
                        next();
                    }
                    if (peek("{")) {
                        fields.addAll(selection());
                    } else {
                        next();
                    }
                }
                next();
                return fields;

            }

            Field field() {

                String alias = next();
                String name = alias;
                if (peek(":")) {
                    next();
                    name = next();
                }
                JSONObject args = new JSONObject();
                if (peek("(")) {
                    next();
                    while (!peek(")")) {
                        String arg = next();
                        next();
                        args.put(arg, value());
                    }
                    next();
                }
                while (peek("@")) {
                    next();
                    next();
                    if (peek("(")) {
                        next();
                        skip();
                    }
                }
                return new Field(alias, name, args, peek("{") ? selection() : null);

            }

            Object value() {

                String token = next();
                switch (token) {
                    case "$":
                        return variables.get(next());
                    case "[":
                        JSONArray list = new JSONArray();
                        while (!peek("]")) {
                            list.add(value());
                        }
                        next();
                        return list;
                    case "{":
                        JSONObject object = new JSONObject();
                        while (!peek("}")) {
                            String name = next();
                            next();
                            object.put(name, value());
                        }
                        next();
                        return object;
                    default:
                        return token.matches("\".*|-?\\d.*|true|false|null") ? JSONValue.parse(token) : token;
                }

            }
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
