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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
 * collection or a path that had objects made below it), narrowed by the query parameters that name a field the objects
 * hold; POST to a path makes an object below it (with a new id that no object holds yet) from the body's fields, and
 * POST to an object merges into it; PUT and PATCH merge into the object at a path (nested objects too), or make it;
 * DELETE removes it; PUT and DELETE on a list with such parameters change or remove only the objects they pick; a
 * create or change without a body takes its fields from the query parameters (as form pages get them);
 * anything else is 404 with {"errorMessages":[...]}. A form post is read as fields; a multipart post makes one object
 * per file (setting file) and serves its bytes. A POST to a GraphQL path (a JSON body, or multipart with query and
 * variables parts) is answered by the root field of its query, from the object stored at path/field; a list there is
 * narrowed to the entries whose id is in the ids variable, when the request has one.
 *
 * <p>Licences: every licence or connector validation (a path with /validatelicense) is answered 200 with licenseStatus
 * false, and the app manager's licence lookup (/rest/plugins/.../license) with 404: no data, setting or request
 * changes that.
 *
 * <p>Hosts: a request for a host name with a data file (data/api.example.com.json) uses that host; otherwise the
 * first path segment names it when it has a data file (--server http://127.0.0.1:PORT/jira uses data/jira.json);
 * otherwise the request goes to a host without data. Data file keys, all optional:
 * objects (path to the JSON stored there at start), files (path to a file below the stand-in's folder, served as bytes),
 * collections (path pattern, * for one segment, to its settings), routes ("METHOD pattern", * for any method, to a
 * route's settings: the request goes to another path or store operation; in its pattern # is a number, such as the
 * end of a key: /result/*-# gives {1} and {2}), embed (path pattern to {dotted field: view
 * settings (to, where, rename, one), or a list of them}: the field is filled with the objects of other paths, each as
 * it is read (two levels deep), when the object is read, with the fields that rename moves; setting one gives the
 * first of them (when there is one); a field that starts with . fills the fields that the object (or its dotted field
 * after the ., made when missing) lacks from the first object of each view and then from that view's defaults), list (default
 * list key; none gives a bare array), idField (default id), session (path of a session resource: POST makes a session
 * cookie, DELETE ends it), graphql (paths of GraphQL requests), serverInfo (fields of the licence refusal), reply
 * (fields added to every successful JSON object answer, such as a status flag).
 * Settings of a collection or route (a route's settings come first, then its target's collection, then the host's):
 * to (target path template), op (get, list, create, merge or delete; by default the method's), list (key that wraps a
 * listing, dotted for nested wrappers), paging (fields added to a wrapped list: {total}, {size} and {start} give
 * the count of all, of those answered and the first answered; other values as they are), one
 * (a list answers its first object, 404 when none), sort (dotted field that orders a list, numbers by value, -field
 * from the highest; in a view too), order ({field, same, index, after, before}: a merge numbers the field of the
 * object and of its siblings, those below the same path with the same value of field same, from 1 so that it stands
 * at the index or after or before the sibling whose id is given, else first), values (a list answers the distinct values of this dotted field
 * of its objects), where ({dotted field: template} that the objects must match, text* for a prefix; a template that
 * gives a list matches any of its elements), query ({parameter: field} for parameters named otherwise than the field;
 * fields joined by | match when any does; a field ending in &gt;= or &lt;= keeps the objects whose field is not below
 * or above the value, as text, for date ranges), search and terms (the parameter with "field = value", "field in (a,
 * b)", "field ~ text" terms, maybe in parentheses, joined by and, and {term: field}; parameters and terms match the
 * objects as they are read, with their embedded fields; paging parameters and fields never narrow a list), key (field
 * that names a new object's path segment), also ({path template: settings}: a create also makes a copy of each new
 * object, with a new id, below that path, with those settings, such as a queue entry beside a result; a delete
 * also removes the objects at those paths, * for any segment, such as a user's group memberships), id (number, string, uuid, braced or none), idField, rename ({field: dotted
 * field}), defaults and set ({dotted field: template} set when missing, or always; {#} takes the first free number,
 * {#+} one more than the highest number that ends the field in the collection; a value other than a text is copied,
 * and {"of": field, "each": {field: template}} makes a list with one object per element of the field's list or entry
 * of its object, the templates resolved on the element, or on {value} or {key, value}; {"of": field, "map": {text:
 * value}} sets the value that the field's text maps to, and nothing for another text), copy ({dotted field: path
 * template}: on create and merge a field takes the object stored at the path; for the field "" a new object takes the
 * fields it lacks of that object, but its id), fetch ({dotted field: {from: path template, where, field: dotted
 * field}}: a create or merge sets the field from a field of another stored object, the one at the path or with where
 * the first below it that matches), each and as (one object per element of a body field, held in field as; each can
 * also map body fields to the settings of the objects made from their elements, such as as and set; a merge with each
 * merges each element into the object below the path that its id names), single (one object made from an array or an
 * upload answers as an object), ops ({body field: field}: add, remove and set operations on the fields below), file
 * (name, size, type and link field names of an uploaded file, its download path template, absolute for a link with the
 * host's address), reply (key that wraps an answer other than a list), code (its status), wrap (field that holds a PUT
 * body that is not an object), html (the answer as HTML text: this template for each object answered, {form} giving an
 * input element per field, as form pages show them). Templates: {n} for the n-th * of the pattern, {field} for a dotted
 * field of the request (query, form or JSON body) or the object, {base} for the host's address, {uuid}; a stored text
 * with {base} (a seeded download link) is answered with the host's address in its place.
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
        byte[] raw = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String address = (servers.size() > 1 && exchange.getLocalAddress().getPort() != port ? "https://" : "http://")
                + exchange.getRequestHeaders().getFirst("Host") + prefix;
        Answer answer;
        synchronized (host) {
            host.request = new Request(Host.params(exchange.getRequestURI().getRawQuery()), type, raw);
            answer = host.answer(exchange.getRequestMethod(), path, new String(raw, StandardCharsets.UTF_8), address);
            if (answer.code < 300 && answer.body instanceof JSONObject && host.data.get("reply") instanceof Map) {
                JSONObject replied = new JSONObject((JSONObject) answer.body);
                replied.putAll((Map<?, ?>) host.data.get("reply"));
                answer = new Answer(answer.code, replied, answer.cookie);
            }
        }
        if (log != null) {
            log.println(exchange.getRequestMethod() + " " + (name.isEmpty() ? "" : name + ": ") + path + " -> " + answer.code);
        }
        byte[] bytes = answer.body == null ? new byte[0] : answer.body instanceof byte[] ? (byte[]) answer.body
                : (answer.body instanceof String ? (String) answer.body : JSONValue.toJSONString(answer.body).replace("{base}", address)).getBytes(StandardCharsets.UTF_8);
        boolean text = answer.body instanceof String;
        exchange.getResponseHeaders().set("Content-Type", answer.body instanceof byte[] ? "application/octet-stream" : text
                ? (((String) answer.body).startsWith("<") ? "text/html" : "text/plain") + "; charset=utf-8" : "application/json; charset=utf-8");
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
            return new Host(name.isEmpty() ? new JSONObject() : (JSONObject) JSONValue.parseWithException(reader), dir);
        } catch (IOException e) {
            return new Host(new JSONObject(), dir);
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

    /** An answer: status, JSON value, text or bytes, and a cookie to set. */
    record Answer(int code, Object body, String cookie) {

        Answer(int code, Object body) {
            this(code, body, null);
        }
    }

    /** What a request holds beside its method, path and text: query parameters, content type and raw body. */
    record Request(Map<String, List<String>> query, String type, byte[] raw) {
    }

    /**
     * One host: its data and its store.
     */
    @SuppressWarnings("unchecked")
    static final class Host {

        static final Pattern PLACE = Pattern.compile("\\{([^{}]+)\\}");
        static final Pattern TERM = Pattern.compile("(?is)\\s*([\\w.]+)\\s*(!=|=|~|\\bin\\b)\\s*(\\(.*\\)|\"[^\"]*\"|'[^']*'|\\S+)\\s*");
        static final Set<String> PAGING = Set.of("startAt", "start", "maxResults", "limit", "expand", "fields");

        final JSONObject data;
        final TreeMap<String, Object> store = new TreeMap<>();
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
        final Set<String> lists = new HashSet<>();
        final Set<String> ids = new HashSet<>();
        Request request = new Request(Map.of(), "", new byte[0]);
        String base = "";
        long nextId = 1;
        int depth;

        Host(JSONObject data, File dir) {

            this.data = data;
            JSONObject objects = (JSONObject) data.get("objects");
            if (objects != null) {
                objects.forEach((path, value) -> store.put((String) path, value));
            }
            store.values().forEach(value -> (value instanceof List ? (List<Object>) value : List.of(value)).forEach(item ->
                    ids.add(String.valueOf(item instanceof Map ? ((Map<String, Object>) item).get(idField()) : null))));
            ((Map<String, String>) data.getOrDefault("files", new JSONObject())).forEach((path, file) -> {
                try {
                    files.put(path, Files.readAllBytes(new File(dir, file).toPath()));
                } catch (IOException e) {
                    throw new IllegalStateException("Data file " + file + " cannot be read: " + e);
                }
            });

        }

        /**
         * The answer of the store, after the licence rule and the session and GraphQL paths.
         */
        Answer answer(String method, String path, String text, String baseUrl) {

            base = baseUrl;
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
            if (("GET".equals(method) || "HEAD".equals(method)) && files.containsKey(path)) {
                return new Answer(200, files.get(path));
            }
            boolean multipart = request.type().startsWith("multipart/form-data");
            body = request.type().startsWith("application/x-www-form-urlencoded") ? fields(params(text))
                    : multipart ? fields(new TreeMap<>()) : body;
            Map<String, Object> route = null;
            List<String> caps = new ArrayList<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) data.getOrDefault("routes", new JSONObject())).entrySet()) {
                String[] key = entry.getKey().split(" ", 2);
                Matcher matcher = Pattern.compile(key[1].replace(".", "\\.").replace("*", "([^/]+)").replace("#", "(\\d+)")).matcher(path);
                if ((key[0].equals(method) || "*".equals(key[0])) && matcher.matches()) {
                    route = (Map<String, Object>) entry.getValue();
                    for (int i = 1; i <= matcher.groupCount(); i++) {
                        caps.add(matcher.group(i));
                    }
                    break;
                }
            }
            JSONObject context = fields(request.query());
            if (body instanceof JSONObject) {
                context.putAll((JSONObject) body);
            }
            String to = route == null || route.get("to") == null ? path : String.valueOf(resolve((String) route.get("to"), caps, context));
            Map<String, Object> conf = new HashMap<>(Objects.requireNonNullElse(collection(to), Map.of()));
            conf.putAll(route == null ? Map.of() : route);
            List<JSONObject> uploads = multipart ? multipart((JSONObject) body, conf) : List.of();
            Object value = store.get(to);
            String op = (String) conf.getOrDefault("op", "POST".equals(method) && value instanceof JSONObject ? "merge"
                    : Map.of("GET", "get", "HEAD", "get", "POST", "create", "PUT", "merge", "PATCH", "merge", "DELETE", "delete").get(method));
            Answer answer;
            switch (String.valueOf(op)) {
                case "get":
                case "list":
                    if (value != null && "get".equals(op)) {
                        answer = new Answer(200, present(to, value));
                        break;
                    }
                    List<Object> found = select(to, conf, caps, context, true).stream().map(entry -> present(entry.getKey(), entry.getValue())).toList();
                    if (conf.get("values") != null) {
                        found = found.stream().map(item -> get(item, (String) conf.get("values"))).flatMap(item -> item instanceof List
                                ? ((List<Object>) item).stream() : Stream.ofNullable(item))
                                .distinct().toList();
                    }
                    if (found.isEmpty() && route == null && collection(to) == null && !lists.contains(to)) {
                        return notFound("Resource not found: " + to);
                    }
                    if (Boolean.TRUE.equals(conf.get("one"))) {
                        answer = found.isEmpty() ? notFound("Not found: " + path) : new Answer(200, found.get(0));
                        break;
                    }
                    return new Answer(200, conf.get("html") != null ? html(found, conf) : page(found, conf));
                case "create":
                    answer = new Answer(201, create(to, body == null ? context : body, uploads, conf, caps));
                    break;
                case "merge":
                    answer = merge(to, value, body == null ? context : body, conf, caps, context);
                    break;
                case "delete":
                    answer = delete(to, value, conf, caps, context);
                    break;
                default:
                    return new Answer(405, JSONValue.parse("{\"errorMessages\":[\"Method not allowed.\"]}"));
            }
            Object reply = conf.get("reply");
            if (conf.get("html") != null && answer.code() < 300 && answer.body() instanceof JSONObject) {
                return new Answer(answer.code(), html(List.of(answer.body()), conf));
            }
            return new Answer(answer.code() < 300 && conf.get("code") != null ? ((Number) conf.get("code")).intValue() : answer.code(),
                    reply == null || answer.code() >= 300 ? answer.body() : nest(String.valueOf(reply), answer.body()));

        }

        /**
         * New objects below the collection path: one from the body, one per file uploaded, one per element of a body
         * that is an array or of the body field that setting each names.
         */
        Object create(String path, Object body, List<JSONObject> uploads, Map<String, Object> conf, List<String> caps) {

            List<JSONObject> made = new ArrayList<>();
            if (conf.get("each") instanceof Map && body instanceof JSONObject) {
                JSONObject rest = new JSONObject((JSONObject) body);
                rest.keySet().removeAll(((Map<String, Object>) conf.get("each")).keySet());
                ((Map<String, Map<String, Object>>) conf.get("each")).forEach((field, settings) -> {
                    Object values = ((JSONObject) body).get(field);
                    for (Object element : values instanceof List ? (List<Object>) values : values == null ? List.of() : List.of(values)) {
                        Map<String, Object> kind = new HashMap<>(conf);
                        kind.putAll(settings);
                        JSONObject object = new JSONObject(rest);
                        if (element instanceof JSONObject && settings.get("as") == null) {
                            object.putAll((JSONObject) element);
                        } else {
                            put(object, String.valueOf(settings.getOrDefault("as", field)), element);
                        }
                        made.add(createOne(path, object, kind, caps));
                    }
                });
                return made.stream().collect(Collectors.toCollection(JSONArray::new));
            }
            Object each = conf.get("each") == null || !(body instanceof JSONObject) ? null : ((JSONObject) body).get(conf.get("each"));
            if (!uploads.isEmpty()) {
                uploads.forEach(upload -> made.add(createOne(path, upload, conf, caps)));
            } else if (body instanceof JSONArray || each instanceof List) {
                for (Object element : body instanceof JSONArray ? (List<Object>) body : (List<Object>) each) {
                    JSONObject object = element instanceof JSONObject ? new JSONObject((JSONObject) element) : new JSONObject();
                    if (!(element instanceof JSONObject) && body instanceof JSONObject) {
                        object.putAll((JSONObject) body);
                        object.remove(conf.get("each"));
                    }
                    if (!(element instanceof JSONObject)) {
                        object.put(String.valueOf(conf.getOrDefault("as", conf.getOrDefault("each", "value"))), element);
                    }
                    made.add(createOne(path, object, conf, caps));
                }
            } else {
                made.add(createOne(path, asObject(body), conf, caps));
            }
            return made.size() == 1 && (!(body instanceof JSONArray) && uploads.isEmpty() || conf.get("single") != null) ? made.get(0)
                    : made.stream().collect(Collectors.toCollection(JSONArray::new));

        }

        /**
         * One new object: renamed fields, a new id (never one already used), defaults, set fields, a download of an
         * uploaded file; stored below the path under its key field.
         */
        JSONObject createOne(String path, JSONObject object, Map<String, Object> conf, List<String> caps) {

            rename(object, conf);
            fetch(object, conf, caps, object);
            Object kind = setting(conf, "id", "number");
            String idField = String.valueOf(setting(conf, "idField", "id"));
            copy(object, conf, caps, idField);
            if (!"none".equals(kind) && object.get(idField) == null) {
                Object id;
                do {
                    id = "uuid".equals(kind) ? UUID.randomUUID().toString() : "braced".equals(kind) ? "{" + UUID.randomUUID() + "}"
                            : "string".equals(kind) ? String.valueOf(nextId++) : nextId++;
                } while (ids.contains(String.valueOf(id)) || store.containsKey(path + "/" + id));
                object.put(idField, id);
            }
            ids.add(String.valueOf(object.get(idField)));
            Object upload = object.remove("\u0000bytes");
            setFields(path, object, (Map<String, Object>) conf.get("defaults"), caps, false);
            setFields(path, object, (Map<String, Object>) conf.get("set"), caps, true);
            Map<String, Object> file = (Map<String, Object>) conf.get("file");
            if (upload instanceof byte[] && file != null && file.get("download") != null) {
                String download = String.valueOf(resolve((String) file.get("download"), caps, object));
                files.put(download, (byte[]) upload);
                put(object, String.valueOf(file.getOrDefault("link", "link")), (file.get("absolute") != null ? base : "") + download);
            }
            Object key = get(object, String.valueOf(setting(conf, "key", idField)));
            lists.add(path);
            store.put(path + "/" + (key == null ? nextId++ : key), object);
            ((Map<String, Map<String, Object>>) conf.getOrDefault("also", Map.of())).forEach((also, settings) ->
                    createOne(String.valueOf(resolve(also, caps, object)), without(copy(object), idField), settings, caps));
            return object;

        }

        /**
         * Merge the body into the object at the path, or into the objects of the collection there that the request's
         * parameters or setting where pick; a path with neither is made, as PUT makes it.
         */
        Answer merge(String path, Object value, Object body, Map<String, Object> conf, List<String> caps, JSONObject context) {

            Object each = conf.get("each") instanceof String && body instanceof JSONObject ? ((JSONObject) body).get(conf.get("each")) : null;
            if (each instanceof List) {
                Map<String, Object> one = new HashMap<>(conf);
                one.remove("each");
                JSONArray changed = new JSONArray();
                for (Object element : (List<Object>) each) {
                    String below = path + "/" + get(element, String.valueOf(setting(conf, "idField", "id")));
                    Answer answer = merge(below, store.get(below), element, one, caps, context);
                    if (answer.code() >= 300) {
                        return answer;
                    }
                    changed.add(answer.body());
                }
                return new Answer(200, changed);
            }

            List<Map.Entry<String, Object>> targets = value instanceof JSONObject ? List.of(Map.entry(path, value))
                    : value == null && (conf.get("where") != null || narrowed(path, conf)) ? select(path, conf, caps, context, true) : List.of();
            Object wrap = setting(collection(parent(path)), "wrap");
            if (targets.isEmpty()) {
                if (value == null && collection(path) != null) {
                    return new Answer(201, createOne(path, asObject(body), conf, caps));
                }
                if (conf.get("where") != null || narrowed(path, conf) || conf.containsKey("op")) {
                    return notFound("Resource not found: " + path);
                }
                JSONObject made = wrap != null ? new JSONObject(Map.of(wrap, body)) : asObject(body);
                made.putIfAbsent(String.valueOf(setting(collection(parent(path)), "key", idField())), path.substring(parent(path).length() + 1));
                store.put(path, made);
                return new Answer(value == null ? 201 : 200, made);
            }
            for (Map.Entry<String, Object> target : targets) {
                JSONObject object = (JSONObject) target.getValue();
                JSONObject changes = body instanceof JSONObject ? new JSONObject((JSONObject) body) : new JSONObject();
                rename(changes, conf);
                fetch(changes, conf, caps, context);
                ((Map<String, String>) conf.getOrDefault("ops", Map.of())).forEach((operations, field) ->
                        operate(object, field, changes.remove(operations)));
                if (wrap != null && body != null) {
                    object.put(wrap, body);
                } else {
                    deepMerge(object, changes);
                }
                copy(object, conf, caps, null);
                setFields(path, object, (Map<String, Object>) conf.get("set"), caps, true);
            }
            if (conf.get("order") instanceof Map) {
                reorder(targets.get(0).getKey(), (JSONObject) targets.get(0).getValue(), (Map<String, Object>) conf.get("order"), caps, context);
            }
            return new Answer(200, present(targets.get(0).getKey(), targets.get(0).getValue()));

        }

        /**
         * Set the fields of setting fetch from a field of another stored object: the one at its path, or with where,
         * the first object below the path that matches.
         */
        void fetch(JSONObject object, Map<String, Object> conf, List<String> caps, Map<String, Object> context) {

            ((Map<String, Map<String, Object>>) conf.getOrDefault("fetch", Map.of())).forEach((field, from) -> {
                String path = String.valueOf(resolve((String) from.get("from"), caps, context));
                List<Map.Entry<String, Object>> found = from.get("where") == null ? List.of() : select(path, from, caps, new JSONObject(context), false);
                Object fetched = get(from.get("where") == null ? store.get(path) : found.isEmpty() ? null : found.get(0).getValue(), (String) from.get("field"));
                if (fetched != null) {
                    put(object, field, clone(fetched));
                }
            });

        }

        /**
         * Remove the object at the path with what is below it, or the objects of the collection there that the
         * request's parameters or setting where pick.
         */
        Answer delete(String path, Object value, Map<String, Object> conf, List<String> caps, JSONObject context) {

            if (value == null && (conf.get("where") != null || narrowed(path, conf))) {
                List<Map.Entry<String, Object>> targets = select(path, conf, caps, context, true);
                targets.forEach(target -> store.remove(target.getKey()));
                return targets.isEmpty() ? notFound("Resource not found: " + path) : new Answer(204, null);
            }
            boolean held = value != null || !store.subMap(path + "/", path + "0").isEmpty();
            store.remove(path);
            store.subMap(path + "/", path + "0").clear();
            for (String also : held ? ((Map<String, Object>) conf.getOrDefault("also", Map.of())).keySet() : Set.<String>of()) {
                Pattern others = Pattern.compile(Stream.of(String.valueOf(resolve(also, caps, context)).split("\\*", -1)).map(Pattern::quote)
                        .collect(Collectors.joining("[^/]+")));
                store.keySet().removeIf(other -> others.matcher(other).matches());
            }
            return held ? new Answer(204, null) : notFound("Resource not found: " + path);

        }

        /**
         * The objects directly below a path, narrowed by setting where, by the request's parameters that name a
         * field the objects hold (setting query renames them), and by the terms of the search parameter.
         */
        List<Map.Entry<String, Object>> select(String path, Map<String, Object> conf, List<String> caps, JSONObject context, boolean byQuery) {

            List<Map.Entry<String, Object>> found = new ArrayList<>(store.subMap(path + "/", path + "0").entrySet().stream()
                    .filter(entry -> entry.getKey().indexOf('/', path.length() + 1) < 0).toList());
            ((Map<String, Object>) conf.getOrDefault("where", Map.of())).forEach((field, template) -> {
                Object wanted = template instanceof String ? resolve((String) template, caps, context) : template;
                List<String> values = (wanted instanceof List ? (List<Object>) wanted : List.of(wanted)).stream().map(String::valueOf).toList();
                found.removeIf(entry -> !matches(get(entry.getValue(), field), values));
            });
            Map<String, Object> shown = new HashMap<>();
            Function<Map.Entry<String, Object>, Object> view = entry -> shown.computeIfAbsent(entry.getKey(),
                    key -> present(key, entry.getValue()));
            Map<String, String> names = (Map<String, String>) conf.getOrDefault("query", Map.of());
            (byQuery ? request.query() : Map.<String, List<String>>of()).forEach((name, wanted) -> {
                String field = names.getOrDefault(name, name).replaceFirst("[<>]=$", "");
                int side = names.getOrDefault(name, "").endsWith(">=") ? 1 : names.getOrDefault(name, "").endsWith("<=") ? -1 : 0;
                if (!PAGING.contains(name) && found.stream().anyMatch(entry -> get(view.apply(entry), field) != null)) {
                    found.removeIf(entry -> side == 0 ? !matches(get(view.apply(entry), field), wanted)
                            : String.valueOf(get(view.apply(entry), field)).compareTo(wanted.get(0)) * side < 0);
                }
            });
            Object search = conf.get("search") == null ? null : context.get(conf.get("search"));
            Map<String, String> terms = (Map<String, String>) conf.getOrDefault("terms", Map.of());
            for (String term : search == null ? new String[0] : String.valueOf(search).replaceFirst("(?is)\\border\\s+by\\b.*", "")
                    .split("(?i)\\s+and\\s+")) {
                Matcher matcher = TERM.matcher(term.trim().startsWith("(") ? term.trim().replaceFirst("^\\((.*)\\)$", "$1") : term);
                String field = matcher.matches() ? terms.getOrDefault(matcher.group(1), matcher.group(1)) : null;
                if (field != null && found.stream().anyMatch(entry -> get(view.apply(entry), field) != null)) {
                    List<String> wanted = new ArrayList<>();
                    for (String one : matcher.group(3).replaceAll("^\\((.*)\\)$", "$1").split(matcher.group(2).equalsIgnoreCase("in") ? "," : "\\n")) {
                        wanted.add(one.trim().replaceAll("^[\"'](.*)[\"']$", "$1"));
                    }
                    String operator = matcher.group(2);
                    found.removeIf(entry -> "~".equals(operator) ? !String.valueOf(get(view.apply(entry), field)).toLowerCase()
                            .contains(wanted.get(0).toLowerCase()) : matches(get(view.apply(entry), field), wanted) == "!=".equals(operator));
                }
            }
            if (conf.get("sort") != null) {
                String field = String.valueOf(conf.get("sort")).replaceFirst("^-", "");
                Comparator<Map.Entry<String, Object>> order = Comparator.comparing(entry -> String.valueOf(get(entry.getValue(), field)),
                        (a, b) -> a.matches("-?\\d+") && b.matches("-?\\d+") ? Long.compare(Long.parseLong(a), Long.parseLong(b)) : a.compareTo(b));
                found.sort(String.valueOf(conf.get("sort")).startsWith("-") ? order.reversed() : order);
            }
            return found;

        }

        /**
         * Number the order field of an object and its siblings (the objects below the same path, with the same value
         * of field same when given) from 1 so that it stands at index, after or before the sibling whose id is given,
         * else first.
         */
        void reorder(String path, JSONObject object, Map<String, Object> order, List<String> caps, JSONObject context) {

            String field = String.valueOf(order.getOrDefault("field", "position"));
            String same = (String) order.get("same");
            Map<String, Object> settings = new HashMap<>(Map.of("sort", field));
            List<Object> siblings = new ArrayList<>(select(parent(path), settings, caps, context, false).stream().map(Map.Entry::getValue)
                    .filter(other -> other != object && (same == null || Objects.equals(get(other, same), get(object, same)))).toList());
            Map<String, String> wanted = new HashMap<>();
            List.of("index", "after", "before").forEach(name -> wanted.put(name, String.valueOf(resolve(String.valueOf(order.getOrDefault(name, "")),
                    caps, context))));
            int at = wanted.get("index").matches("\\d+") ? Math.min(Integer.parseInt(wanted.get("index")), siblings.size()) : 0;
            for (int i = 0; i < siblings.size(); i++) {
                String id = String.valueOf(get(siblings.get(i), idField()));
                at = id.equals(wanted.get("after")) ? i + 1 : id.equals(wanted.get("before")) ? i : at;
            }
            siblings.add(at, object);
            for (int i = 0; i < siblings.size(); i++) {
                put((JSONObject) siblings.get(i), field, (long) i + 1);
            }

        }

        /** Whether the request has a parameter that names a field of the objects below the path. */
        boolean narrowed(String path, Map<String, Object> conf) {

            Map<String, String> names = (Map<String, String>) conf.getOrDefault("query", Map.of());
            return request.query().keySet().stream().anyMatch(name -> !PAGING.contains(name) && store.subMap(path + "/", path + "0")
                    .values().stream().anyMatch(value -> get(value, names.getOrDefault(name, name)) != null));

        }

        /**
         * An object as it is read: with the fields that setting embed fills from the objects of another path.
         */
        Object present(String path, Object value) {

            Map<String, Object> embeds = (Map<String, Object>) data.getOrDefault("embed", new JSONObject());
            for (Map.Entry<String, Object> embed : embeds.entrySet()) {
                Matcher matcher = Pattern.compile(embed.getKey().replace(".", "\\.").replace("*", "([^/]+)")).matcher(path);
                if (value instanceof JSONObject && matcher.matches()) {
                    List<String> caps = new ArrayList<>();
                    for (int i = 1; i <= matcher.groupCount(); i++) {
                        caps.add(matcher.group(i));
                    }
                    JSONObject shown = copy((JSONObject) value);
                    ((Map<String, Object>) embed.getValue()).forEach((field, views) -> {
                        JSONArray list = new JSONArray();
                        Map<Map<String, Object>, Object> firsts = new LinkedHashMap<>();
                        Map<String, Object> first = (Map<String, Object>) (views instanceof List ? ((List<Object>) views).get(0) : views);
                        for (Object one : views instanceof List ? (List<Object>) views : List.of(views)) {
                            Map<String, Object> view = (Map<String, Object>) one;
                            int size = list.size();
                            select(String.valueOf(resolve((String) view.get("to"), caps, shown)), view, caps, shown, false).forEach(entry -> {
                                depth++;
                                Object item = depth > 2 ? entry.getValue() : present(entry.getKey(), entry.getValue());
                                depth--;
                                if (item instanceof JSONObject) {
                                    item = copy((JSONObject) item);
                                    rename((JSONObject) item, view);
                                }
                                list.add(item);
                            });
                            if (list.size() > size) {
                                firsts.put(view, list.get(size));
                            }
                        }
                        if (field.length() > 1 && field.startsWith(".") && !list.isEmpty() && !(get(shown, field.substring(1)) instanceof Map)) {
                            put(shown, field.substring(1), new JSONObject());
                        }
                        Object target = !field.startsWith(".") ? null : field.length() > 1 ? get(shown, field.substring(1)) : shown;
                        if (field.startsWith(".") && target instanceof Map) {
                            firsts.forEach((view, one) -> {
                                ((Map<String, Object>) one).forEach(((Map<String, Object>) target)::putIfAbsent);
                                ((Map<String, Object>) view.getOrDefault("defaults", Map.of())).forEach((name, template) -> {
                                    if (get(shown, name) == null) {
                                        put(shown, name, resolve(String.valueOf(template), caps, shown));
                                    }
                                });
                            });
                        } else if (!field.startsWith(".")) {
                            put(shown, field, first.get("one") != null ? list.stream().findFirst().orElse(get(shown, field))
                                    : first.get("list") == null ? list : nest(String.valueOf(first.get("list")), list));
                        }
                    });
                    return shown;
                }
            }
            return value;

        }

        /**
         * A list answer: from the start the request asks for, wrapped in the list key (dotted for nested wrappers)
         * with paging fields, or bare for none.
         */
        Object page(List<Object> found, Map<String, Object> conf) {

            int start = 0;
            for (String name : List.of("startAt", "start")) {
                String asked = request.query().getOrDefault(name, List.of("")).get(0);
                start = asked.matches("\\d+") ? Integer.parseInt(asked) : start;
            }
            JSONArray list = new JSONArray();
            list.addAll(found.subList(Math.min(start, found.size()), found.size()));
            Object key = setting(conf, "list");
            if (key == null || "none".equals(key)) {
                return list;
            }
            JSONObject wrapper = nest(String.valueOf(key), list);
            JSONObject holder = wrapper;
            while (holder.values().iterator().next() instanceof JSONObject) {
                holder = (JSONObject) holder.values().iterator().next();
            }
            Map<String, Object> counts = Map.of("{total}", found.size(), "{size}", list.size(), "{start}", start);
            for (Map.Entry<String, Object> field : ((Map<String, Object>) setting(conf, "paging", new JSONObject())).entrySet()) {
                holder.put(field.getKey(), counts.getOrDefault(String.valueOf(field.getValue()), field.getValue()));
            }
            return wrapper;

        }

        /**
         * An answer as HTML text: the template of setting html for each object, its {field} places filled with the
         * object's (escaped) fields and {form} with an input element per field.
         */
        String html(List<Object> found, Map<String, Object> conf) {

            StringBuilder text = new StringBuilder();
            for (Object value : found) {
                Map<String, Object> object = value instanceof Map ? (Map<String, Object>) value : Map.of();
                Matcher place = PLACE.matcher(String.valueOf(conf.get("html")));
                while (place.find()) {
                    StringBuilder inputs = new StringBuilder();
                    if ("form".equals(place.group(1))) {
                        object.forEach((name, field) -> inputs.append("<input type=\"text\" name=\"").append(escape(name)).append("\" value=\"")
                                .append(escape(field instanceof String || field instanceof Number || field instanceof Boolean ? field : "")).append("\"/>"));
                    } else {
                        inputs.append(escape(Objects.toString(get(object, place.group(1)), "")));
                    }
                    place.appendReplacement(text, Matcher.quoteReplacement(inputs.toString()));
                }
                place.appendTail(text);
            }
            return text.toString();

        }

        static String escape(Object value) {

            return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");

        }

        /**
         * Apply operations such as {"labels": [{"add": "x"}, {"remove": "y"}, {"set": [...]}]} to the fields of an
         * object below the field given.
         */
        static void operate(JSONObject object, String field, Object operations) {

            if (!(operations instanceof Map)) {
                return;
            }
            ((Map<String, Object>) operations).forEach((name, list) -> {
                for (Object operation : list instanceof List ? (List<Object>) list : List.of()) {
                    ((Map<String, Object>) operation).forEach((kind, operand) -> {
                        String target = field + "." + name;
                        JSONArray values = get(object, target) instanceof List ? new JSONArray() : null;
                        if (values != null) {
                            values.addAll((List<Object>) get(object, target));
                        }
                        if ("add".equals(kind)) {
                            values = values == null ? new JSONArray() : values;
                            values.add(operand);
                        } else if ("remove".equals(kind) && values != null) {
                            values.removeIf(item -> item.equals(operand) || operand instanceof Map && item instanceof Map
                                    && ((Map<String, Object>) operand).entrySet().stream().anyMatch(entry ->
                                    String.valueOf(entry.getValue()).equals(String.valueOf(((Map<?, ?>) item).get(entry.getKey())))));
                        } else if ("set".equals(kind)) {
                            put(object, target, operand);
                            return;
                        }
                        if (values != null) {
                            put(object, target, values);
                        }
                    });
                }
            });

        }

        /**
         * Set fields from the templates of a setting; a template {#} part takes the first number that no object of
         * the collection holds in that field.
         */
        void setFields(String path, JSONObject object, Map<String, Object> fields, List<String> caps, boolean replace) {

            if (fields == null) {
                return;
            }
            JSONObject context = fields(request.query());
            context.putAll(object);
            fields.forEach((field, template) -> {
                Object map = template instanceof Map ? ((Map<?, ?>) template).get("map") : null;
                if (map instanceof Map && (replace || get(object, field) == null)) {
                    Object mapped = ((Map<?, ?>) map).get(String.valueOf(get(context, String.valueOf(((Map<?, ?>) template).get("of")))));
                    if (mapped != null) {
                        put(object, field, clone(mapped));
                    }
                } else if (replace || get(object, field) == null) {
                    Object value = template instanceof String ? resolve(((String) template).replace("{#+}", String.valueOf(next(path, field))), caps, context)
                            : template instanceof Map && ((Map<?, ?>) template).get("each") instanceof Map
                            ? each(get(object, String.valueOf(((Map<?, ?>) template).get("of"))), (Map<String, Object>) ((Map<?, ?>) template).get("each"), caps)
                            : JSONValue.parse(JSONValue.toJSONString(template));
                    for (int n = 1; template instanceof String && ((String) template).contains("{#}"); n++) {
                        String candidate = String.valueOf(resolve(((String) template).replace("{#}", String.valueOf(n)), caps, context));
                        if (store.subMap(path + "/", path + "0").values().stream().noneMatch(other -> other != object
                                && candidate.equals(String.valueOf(get(other, field))))) {
                            value = candidate;
                            break;
                        }
                    }
                    put(object, field, value);
                }
            });

        }

        /** One more than the highest number that ends the field of an object of the collection. */
        long next(String path, String field) {

            long highest = 0;
            for (Object other : store.subMap(path + "/", path + "0").values()) {
                Matcher number = Pattern.compile("(\\d+)$").matcher(String.valueOf(get(other, field)));
                highest = number.find() ? Math.max(highest, Long.parseLong(number.group(1))) : highest;
            }
            return highest + 1;

        }

        /**
         * A list made from a list (or the entries of an object, as key and value) by one object of templates per
         * element; an element that is not an object is the context's value.
         */
        JSONArray each(Object from, Map<String, Object> templates, List<String> caps) {

            List<Object> elements = new ArrayList<>();
            if (from instanceof Map) {
                ((Map<String, Object>) from).forEach((key, value) -> elements.add(new JSONObject(Map.of("key", key, "value", value))));
            } else if (from instanceof List) {
                ((List<Object>) from).forEach(element -> elements.add(element instanceof Map ? element : new JSONObject(Map.of("value", element))));
            }
            JSONArray list = new JSONArray();
            for (Object element : elements) {
                JSONObject made = new JSONObject();
                templates.forEach((field, template) -> {
                    Object value = template instanceof String ? resolve((String) template, caps, (Map<String, Object>) element) : template;
                    if (!"".equals(value)) {
                        put(made, field, value);
                    }
                });
                list.add(made);
            }
            return list;

        }

        /**
         * Fill fields from the objects at the paths of setting copy ({dotted field: path template}, "" for the object
         * itself): a field takes the object there, the object itself its fields that it lacks, but for its id.
         */
        void copy(JSONObject object, Map<String, Object> conf, List<String> caps, String idField) {

            ((Map<String, String>) conf.getOrDefault("copy", Map.of())).forEach((field, template) -> {
                Object source = store.get(String.valueOf(resolve(template, caps, object)));
                if (!(source instanceof JSONObject)) {
                    return;
                }
                JSONObject copied = copy((JSONObject) source);
                if (!field.isEmpty()) {
                    JSONObject target = get(object, field) instanceof JSONObject ? (JSONObject) get(object, field) : new JSONObject();
                    deepMerge(target, copied);
                    put(object, field, target);
                } else {
                    copied.remove(idField);
                    copied.forEach(object::putIfAbsent);
                }
            });

        }

        /** Move renamed fields to their new (dotted) names. */
        static void rename(JSONObject object, Map<String, Object> conf) {

            ((Map<String, String>) conf.getOrDefault("rename", Map.of())).forEach((from, to) -> {
                if (object.containsKey(from)) {
                    put(object, to, object.remove(from));
                }
            });

        }

        /**
         * A template with {n} for the path's n-th * segment, {base} for the host's address, {uuid} for a new one and
         * {field} for a (dotted) field of the context; a template that is one {field} gives the field's value.
         */
        Object resolve(String template, List<String> caps, Map<String, Object> context) {

            Matcher whole = PLACE.matcher(template);
            if (whole.matches() && !whole.group(1).matches("\\d+|base|uuid")) {
                Object value = get(context, whole.group(1));
                return value instanceof String || value == null ? Objects.toString(value, "") : value;
            }
            StringBuilder text = new StringBuilder();
            Matcher place = PLACE.matcher(template);
            while (place.find()) {
                String name = place.group(1);
                String value = name.matches("\\d+") ? (Integer.parseInt(name) <= caps.size() ? caps.get(Integer.parseInt(name) - 1) : "")
                        : "base".equals(name) ? base : "uuid".equals(name) ? UUID.randomUUID().toString() : Objects.toString(get(context, name), "");
                place.appendReplacement(text, Matcher.quoteReplacement(value));
            }
            return place.appendTail(text).toString();

        }

        /**
         * A dotted field of an object (or a field whose name holds dots); through a list, the list of the field of each
         * element; for fields joined by |, the list of those that the object holds.
         */
        static Object get(Object value, String field) {

            if (field.contains("|")) {
                JSONArray any = new JSONArray();
                for (String one : field.split("\\|")) {
                    Object found = get(value, one);
                    if (found instanceof List) {
                        any.addAll((List<Object>) found);
                    } else if (found != null) {
                        any.add(found);
                    }
                }
                return any.isEmpty() ? null : any;
            }
            if (value instanceof Map && ((Map<?, ?>) value).containsKey(field)) {
                return ((Map<?, ?>) value).get(field);
            }
            for (String name : field.split("\\.")) {
                if (value instanceof List) {
                    value = ((List<Object>) value).stream().map(item -> get(item, name)).filter(Objects::nonNull)
                            .collect(Collectors.toCollection(JSONArray::new));
                } else {
                    value = value instanceof Map ? ((Map<String, Object>) value).get(name) : null;
                }
            }
            return value;

        }

        /** Set a dotted field, making the objects on its way. */
        static void put(JSONObject object, String field, Object value) {

            String[] names = field.split("\\.");
            for (int i = 0; i < names.length - 1; i++) {
                if (!(object.get(names[i]) instanceof JSONObject)) {
                    object.put(names[i], new JSONObject());
                }
                object = (JSONObject) object.get(names[i]);
            }
            object.put(names[names.length - 1], value);

        }

        /** A value wrapped in the (dotted) keys given. */
        static JSONObject nest(String keys, Object value) {

            JSONObject wrapper = new JSONObject();
            put(wrapper, keys, value);
            return wrapper;

        }

        /** Whether a value (or an element of a list value, or its name) is one of the wanted texts (text* for a prefix). */
        static boolean matches(Object value, List<String> wanted) {

            if (value instanceof List) {
                return ((List<Object>) value).stream().anyMatch(item -> matches(item instanceof Map ? ((Map<?, ?>) item).get("name") : item, wanted));
            }
            return value != null && wanted.stream().anyMatch(one -> one.equalsIgnoreCase(String.valueOf(value)) || one.endsWith("*")
                    && String.valueOf(value).toLowerCase().startsWith(one.substring(0, one.length() - 1).toLowerCase()));

        }

        static void deepMerge(JSONObject into, JSONObject from) {

            from.forEach((key, value) -> {
                if (value instanceof JSONObject && into.get(key) instanceof JSONObject) {
                    deepMerge((JSONObject) into.get(key), (JSONObject) value);
                } else {
                    into.put(key, value);
                }
            });

        }

        /** A value that shares no object or list with the one given. */
        static Object clone(Object value) {

            return value instanceof Map || value instanceof List ? JSONValue.parse(JSONValue.toJSONString(value)) : value;

        }

        static JSONObject without(JSONObject object, String field) {

            object.remove(field);
            return object;

        }

        static JSONObject copy(JSONObject object) {

            return (JSONObject) JSONValue.parse(object.toJSONString());

        }

        /** Query or form parameters, decoded. */
        static Map<String, List<String>> params(String text) {

            Map<String, List<String>> params = new TreeMap<>();
            for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
                String[] parts = pair.split("=", 2);
                params.computeIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), name -> new ArrayList<>())
                        .add(parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
            return params;

        }

        /** Parameters as fields: one value as text, more as a list. */
        static JSONObject fields(Map<String, List<String>> params) {

            JSONObject fields = new JSONObject();
            params.forEach((name, values) -> fields.put(name, values.size() == 1 ? values.get(0)
                    : values.stream().collect(Collectors.toCollection(JSONArray::new))));
            return fields;

        }

        /**
         * The parts of a multipart body: text parts go into the fields, each file part becomes an object with its
         * name, size and media type (named by setting file), its bytes held for the download.
         */
        List<JSONObject> multipart(JSONObject fields, Map<String, Object> conf) {

            String boundary = "--" + request.type().replaceFirst(".*boundary=\"?([^\";]+).*", "$1");
            String text = new String(request.raw(), StandardCharsets.ISO_8859_1);
            List<JSONObject> uploads = new ArrayList<>();
            Map<String, Object> names = (Map<String, Object>) setting(conf, "file", new JSONObject());
            for (String part : text.split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String head = part.substring(0, split);
                byte[] content = part.substring(split + 4, Math.max(split + 4, part.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
                Matcher name = Pattern.compile("(?i)\\bname=\"([^\"]*)\"").matcher(head);
                Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
                Matcher type = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(head);
                if (file.find()) {
                    JSONObject upload = new JSONObject();
                    upload.putAll(fields);
                    upload.put(String.valueOf(names.getOrDefault("name", "name")), file.group(1));
                    upload.put(String.valueOf(names.getOrDefault("size", "size")), content.length);
                    upload.put(String.valueOf(names.getOrDefault("type", "mediaType")), type.find() ? type.group(1) : "application/octet-stream");
                    upload.put("\u0000bytes", content);
                    uploads.add(upload);
                } else if (name.find()) {
                    fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            return uploads;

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
