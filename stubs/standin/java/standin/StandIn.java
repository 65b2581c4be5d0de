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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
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
 * hold (a parameter without a value narrows nothing); POST to a path makes an object below it from the body's fields (with a
 * new id that no object holds or held, a number above those that the collection's objects hold or held), and POST to an
 * object merges into it; PUT and PATCH merge into the object at a path (nested objects too; a JSON Patch
 * array of add, replace and remove operations changes the fields of its paths), or make it; DELETE removes it with
 * what is below it and the bytes served at or below its path (a declared collection, empty or not, too) and answers
 * what it removed (sent when a setting gives a status other than 204); PUT and DELETE on a list with
 * such parameters change or remove only the objects they pick (and what is below them); a create or change without a
 * body takes its fields from the query parameters (as form pages get them), a delete turned into a change none;
 * anything else is 404 with {"errorMessages":[...]}. A form post is read as fields; a multipart post (CRLF or LF line breaks) makes one object
 * per file (setting file; part names read as UTF-8) and serves its bytes (at the download path with its %-escapes
 * decoded, as a request's path is), or (merged into an object) gives it the file's fields and new bytes.
 * A POST to a GraphQL path (a JSON body, or multipart with query and
 * variables parts) is parsed: each root field of a query reads its collection (graphqlStore.base/field), narrowed by
 * every ids-style argument at any level and shaped by the selection; a mutation writes its arguments into the store as
 * the host's graphqlStore.mutations say, and answers the object it names.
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
 * settings (to, where, rename, pick, list, one), or a list of them}: the field is filled with the objects of other
 * paths, each as it is read (two levels deep), or a dotted field of each (pick), when the object is read, with the
 * fields that rename moves; setting one gives the first of them (the field kept when none); a field that starts with .
 * fills the fields that the object (or its dotted field after the ., made when missing) lacks from the first object of
 * each view and then from that view's defaults; where, query parameters and search terms see these fields too), list (default
 * list key; none gives a bare array), idField (default id), alias ({collection path: field}: a segment below the
 * collection that names no object there but the field of one, such as an id in place of a key, stands for that
 * object's segment, also in the paths of setting copy), session (path of a session resource: POST makes a session
 * cookie, for the username it names, DELETE ends it), graphql (paths of GraphQL requests), graphqlStore (base: the store path of root fields;
 * fields: {"type.field": {from, on, wrap}} fills a selected field from another path
 * (ids and where: only the objects there whose id an element of this object's list field ids, matching where, holds;
 * every, except and links: one element per object there, see every); mutations: {root field: {op
 * (create, duplicate, change or delete), to, id, set ({json: template} stores a value as JSON text), values ({arg, into, fields, columns, copy, scalar, text, rename, names}: an object
 * argument written as a list of column values, see apply), with, each, unique, where (a duplicate copies, a
 * change changes, each match, its dotted fields templates; with from, the name of the object copied or changed, then
 * runs once per copy or match, as naming the copy), put,
 * answer, result, wrap, remap (ids of a list field's elements changed by an argument), as (the name of the object
 * written, for later steps), first and then (steps run before the with lookups are retried, or after:
 * mutations run when their if ({dotted path: text, text* for a prefix, "" for none}) matches)}, or a list of them
 * chosen by the argument when}), signIn ({path, scope}: a form post of a code to the path answers a new token, once
 * per code), serverInfo (fields of the licence refusal), reply
 * (fields added to every successful JSON object answer that does not hold them itself, such as a status flag), error
 * ({path prefix: JSON}: an error answer at a path that starts with the prefix is that JSON in place of
 * {"errorMessages":[...]}, for hosts whose errors have another shape, its texts resolved on {message} and {status}, a
 * number when alone).
 * Settings of a collection or route (a route's settings come first, then its target's collection, then the host's):
 * to (target path template), op (get, list, create, merge, delete, or view: the object, or an empty one, with its
 * embedded fields; by default the method's), unique ({dotted field: message template, or [template, status]}: a
 * create whose new object, or a change whose changes, hold the value of another object already in the collection,
 * ignoring case, is refused with 400, or that status, and the message), valid
 * ({dotted field: [pattern, message template]}: a create whose new object, or a change of an object of the collection
 * whose changes, hold a field whose text the pattern does not match is refused the same way), list (key that wraps a
 * listing, dotted for nested wrappers), paging (fields added to the object that holds a wrapped list, or to the
 * answer's top for a name that starts with /: {total}, {size} and {start} give the count of all, of those answered
 * and the first answered; other values as they are), one
 * (a list answers its first object, 404 when none), sort (dotted field that orders a list, numbers by value, -field
 * from the highest; in a view too), order ({field, same, index, after, before}: a merge numbers the field of the
 * object and of its siblings, those below the same path with the same value (as text) of field same, from 1 so that it stands
 * at the index or after or before the sibling whose id is given, else first), versions ({field: dotted number field,
 * to: path template}: the number of a new object is 1, of a changed one one more, and the object that holds it, made
 * anew by each change, is kept below the path under the number; file, a path template that may hold a query, keeps the
 * bytes then served at the object's download path there too, as that version's (removed with the version's object),
 * and a GET of that path and query answers them, while one whose parameter of such a kept query has a value kept by
 * none is 404), chain ({dotted list field: {to: path template, fields}}: the list becomes the whole chain that ends in
 * its last element, the list of the object at the path followed by that element with the named fields of that object,
 * and the objects beside it that hold it in their lists take its new chain, as ancestors), empty (what a one lookup
 * answers when none: a host's unset value), map ({key: dotted field, value: template}: a list answers as an object
 * from each object's key field to the template resolved on that object), values (a list answers the distinct values of this dotted field
 * of its objects), where ({dotted field: template} that the objects must match, text* for a prefix; a template that
 * gives a list, of lists too, matches any of its elements; a template that starts with ! keeps those that match none,
 * with ~ those whose field's text it holds; the field # keeps the n-th (from 1) of the objects picked, in their order),
 * query ({parameter: field} for parameters named otherwise than the field;
 * fields joined by | match when any does; a field ending in &gt;= or &lt;= keeps the objects whose field is not below
 * or above the value (&gt; or &lt; only those above or below it), numbers by value, else as text, for date
 * ranges), params ({parameter: {value given, "" for
 * none: value used}}: a list takes a host's default, or a value that means all, in place of what was given), text as
 * {parameter: field} (the objects whose field holds the parameter's text, in any case), sortParam (query parameter
 * that orders a list by a dotted field, - first for descending), orderBy (the field that orders a list without such a
 * parameter), search and terms (the parameter with "field = value", "field in (a,
 * b)", "field ~ text" terms, maybe in parentheses, joined by and, and {term: field}; parameters and terms match the
 * objects as they are read, with their embedded fields; a term that terms names narrows even when no object holds its
 * field; paging parameters and fields never narrow a list), key (field
 * that names a new object's path segment; a key that holds / names segments, and the object is still listed with the
 * collection's), slug ({field: dotted field}: a new object lacking the field, or a changed one
 * whose other field the change alters, gets the other field's text in lower case, with - for each run of other
 * characters than letters, digits, _ and .), if (a list of
 * {where, settings}: the first whose where the object at the path (with the request's fields that it lacks), or for op
 * list or create the request's fields, matches adds its settings, such as a JSON or text export by a parameter, or a
 * delete that the host turns into a change: op merge and set), refuse (a message template: the request is refused with
 * 409, or with setting code when that is an error status, and the message, resolved on the object, such as a change
 * that the object's state forbids), also ({path template: settings}:
 * a create also makes a copy of each new object, with a new id, below that path, with those settings (keep lists the
 * fields that the copy keeps; each among them makes one copy per element; source names the copy's field that takes
 * the id of the object copied), such as a queue entry beside a result or a mapping row; a delete also removes the
 * objects at those paths, * for any segment, {field} a field of each object removed first, such as a user's group
 * memberships), id (number, string, uuid, braced, hex: 40 hex digits as a commit hash, or none), idField, rename ({field: dotted
 * field}), defaults and set ({dotted field: template} set when missing, or always; field names may be templates,
 * values lists (of the values that are not empty) or objects of templates; {field} names a query parameter, else a field of the object; {#} takes the first number that no object of
 * the collection holds or held in the field (alone, as a number), {#0} the same from 0, {#+} one more than the highest
 * number that ends the field in the collection, now or before; a value other than a text is copied,
 * and {"of": field, "each": {field: template}} makes a list with one object per element of the field's list or entry
 * of its object, the templates resolved on the element, or on {value} or {key, value}; {"of": field, "map": {text:
 * value}} sets the value that the field's text ("" when missing) maps to, and nothing for another text; {"of": field, "units": {unit:
 * number}} sets the sum of each number in the field's text times its unit's number, as of a duration 1d 3h), copy
 * ({dotted field: path template, or a list of them of which the first that holds an object counts}: on create and
 * merge a field takes the object stored at the path; for the field "" a new object takes the
 * fields it lacks of that object, but its id), inherit ({dotted field: path template} copies a field that a new object
 * lacks from the object at that path), adopt (view settings to and where: a new object takes the fields it lacks from
 * the first object there, as an install takes an offered app's), fetch ({dotted field: {from: path template, where, field: dotted
 * field, refuse: message template}}: a create or merge sets the field from a field of another stored object, or the
 * whole object without field, the one at the path or with where the first below it that matches; with refuse, a request
 * that holds the field and finds none is refused with 400 and the message), each and as (one object per element of a
 * body field, held in field as; each can
 * also map body fields to the settings of the objects made from their elements, such as as and set; a merge with each
 * merges each element into the object below the path that its id names), single (one object made from an array or an
 * upload answers as an object), ops ({body field: field}: add, remove and set operations on the fields below), file
 * (name, size, type and link field names of an uploaded file, its download path template, absolute for a link with the
 * host's address, field for the name of the form field that carried it, fields for the text fields of a multipart post
 * when its other text parts are files named by their field), reply (key that wraps an answer other than a list),
 * missing (the JSON answered with status 200 instead of a 404 when the request finds no object, for hosts that tell errors in the body),
 * refused (the same in place of a refusal by unique, valid, fetch or refuse, its texts resolved on {message}, the refusal's message),
 * whole (a successful request answers the list of the collection at its path, after its further steps, as hosts that
 * answer a share's whole list to a new share), text as a template (a text answer, such as an
 * HTML page, resolved against the answer object), code (its status), wrap (field that holds a PUT
 * body that is not an object), html (the answer as HTML text: this template for each object answered, {form} giving an
 * input element per field, as form pages show them; frame, HTML text around all of them at {items}; inner, {list field:
 * template}: the field's place gives this template for each of its elements), then (a list of
 * further operations that a successful request also makes, each with its own to, op (create by default, merge,
 * delete, or copy: what is stored at and below the path from is copied to the path to) and settings; body names the dotted field of the request that is its body, a create with no or an empty
 * body is skipped; a step with a where changes only the objects it picks, the request's query aside; its templates
 * see the request's fields, then the answer's, such as a new object's key; a step with from, a path template, copies
 * each object below that path that its where picks as a create at its to, whose templates see the request's fields
 * over the object's, those that the object lacked not kept, such as a plan's jobs for a clone), drop (names of fields
 * that a create or merge does not keep once its templates have seen them, and that a get leaves out of its answer,
 * such as a form's bookkeeping or what an edit form does not show), exists
 * (path templates that must each hold an object, else the answer is 404; one that ends with /, its last field empty,
 * is not checked), find ({field: lookup template}: the request's field takes the first value found, before the route's
 * target is resolved; none found is 404), add ({dotted list field: template}: a merge adds the value to the list once), swap
 * ({dotted list field, or field of its elements: [template, template]}, texts or lookups: a merge gives the elements
 * that are, or whose field holds, a text of the first the first text of the second, or removes them when it gives none,
 * and those then repeated), move
 * (path template resolved on the changed object, then the request: a merge moves the object, with what is below it,
 * there, as a new key moves it), carry ({path template: path template}: a merge also moves what is stored at and below
 * the first, resolved on the object before the change, to the second, resolved after it, such as a plan's results (with
 * the bytes served below it, the first's last segment in their names taking the second's, such as a job's logs); in a
 * step with from it copies what is stored below the first, resolved on the object copied, to the second, resolved on
 * the copy, such as a cloned job's tasks, once every object is copied; a second that is settings makes them anew below
 * its to as a step with from does, such as a cloned job's artifact dependencies), history
 * ({to: path template, of: dotted field, list: field, item: {field: template}}, also a setting of the collection that
 * holds the object: a merge that changes the fields below of, or of the object when none (before its set fields), also makes an object below
 * the path, as a create there, with a list of one item per changed field, its templates resolved on field, from and to,
 * the values before and after, and fromText and toText, their texts: a text itself, an object's name, value,
 * displayName or key, a list's texts joined by spaces; such as an issue's change log). In a dotted field a
 * number picks an element of a list, -1 the last. Templates: {n} for the n-th * of the route's pattern (of the
 * collection's without a route), {field} for a dotted field of the request (query, form, multipart text or JSON body)
 * or the object ({field|other}: the first given), {%field} the same URL-encoded (a link's path segment or query; a space as %20), {field+n} or
 * {field-n} a number field plus or minus n,
 * {base} for the host's address, {uuid}, {login} for the user of the request's basic authentication (else of its session
 * cookie), {now} for the time
 * of the request as 2024-01-31T12:00:00.000+0000, {epoch} for it in seconds since 1970 (a number when alone),
 * {epochMicros} as seconds.microseconds (six digits, later than each one the host gave before), {epochMillis} alone as a
 * number of milliseconds; a stored text with {base} (a
 * seeded download link) is answered with the host's address in its place. In where, set, defaults and each a template
 * may be a lookup {from: path template, field: dotted field, where}: the field of the object stored at the path, or
 * with where the list of the field of each object below it that matches; a where template that starts with ! keeps
 * the objects that match none. Lists are in the order of the last path segment, numbers by value.
 *
 * <p>Each request is answered on a thread of its own (those of one host one at a time), so a request that the tool
 * makes while it still writes another, such as a download that feeds an upload, is answered.
 *
 * <p>HTTPS: the hosts that the code names itself are listed in the hosts file beside the data (for the JVM's
 * -Djdk.net.hosts.file); https(port) serves them with a self-signed certificate made with keytool at run time and
 * trusts it in this JVM. By hand: java -cp json-simple.jar stubs/standin/java/standin/StandIn.java [port [httpsPort]]
 * from the project folder; it prints the settings for the tool's JVM.
 */
public final class StandIn implements HttpHandler {

    public static final String LICENSE_MESSAGE = "No valid license. The stand-in refuses every license and connector validation.";
    static final Pattern LICENSE_CHECK = Pattern.compile(".*/validatelicense(/.*)?|/rest/plugins/.*/license(/.*)?");
    static final Pattern FORM_PART = Pattern.compile("(?s)name=\"(query|variables)\"\r\n(?:[^\r]+\r\n)*\r\n(.*?)\r\n--");
    static final String PASSWORD = "standin";
    /** Threads that answer the requests, so that a request the tool sends while it still writes another is answered. */
    static final java.util.concurrent.Executor POOL = java.util.concurrent.Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "standin");
        thread.setDaemon(true);
        return thread;
    });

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
        server.setExecutor(POOL);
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
            server.setExecutor(POOL);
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
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
            host.request = new Request(Host.params(exchange.getRequestURI().getRawQuery()), type, raw, auth.startsWith("Basic ")
                    ? new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).replaceFirst(":.*", "")
                    : host.sessions.entrySet().stream().filter(one -> cookie.contains(one.getKey())).map(Map.Entry::getValue).findFirst().orElse(""));
            host.now = new Date();
            answer = host.answer(exchange.getRequestMethod(), path, new String(raw, StandardCharsets.UTF_8), address);
            if (answer.code < 300 && answer.body instanceof JSONObject && host.data.get("reply") instanceof Map) {
                JSONObject replied = new JSONObject((Map<?, ?>) host.data.get("reply"));
                replied.putAll((JSONObject) answer.body);
                answer = new Answer(answer.code, replied, answer.cookie);
            }
            String at = path;
            Object shape = ((Map<String, Object>) host.data.getOrDefault("error", Map.of())).entrySet().stream()
                    .filter(one -> at.startsWith(one.getKey())).map(Map.Entry::getValue).findFirst().orElse(null);
            if (answer.code >= 400 && shape != null && answer.body instanceof Map && ((Map<?, ?>) answer.body).get("errorMessages") instanceof List) {
                Map<String, Object> said = Map.of("message", ((List<?>) ((Map<?, ?>) answer.body).get("errorMessages")).get(0), "status", answer.code);
                answer = new Answer(answer.code, Host.resolve(shape, said::get), answer.cookie);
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
    record Request(Map<String, List<String>> query, String type, byte[] raw, String login) {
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
        final TreeMap<String, Object> ever = new TreeMap<>();
        final TreeMap<String, Object> store = new TreeMap<>() {
            @Override
            public Object put(String path, Object value) {
                ever.put(path, value);
                return super.put(path, value);
            }
        };
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
        /** The served path of the bytes kept as each version record's (setting versions with file), by the record's path. */
        final Map<String, String> kept = new HashMap<>();
        final Set<String> lists = new HashSet<>();
        final Set<String> ids = new HashSet<>();
        final Map<String, String> sessions = new HashMap<>();
        Request request = new Request(Map.of(), "", new byte[0], "");
        Date now = new Date();
        String base = "";
        long nextId = 1;
        long stamped;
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
         * The path with a segment that setting alias makes stand for an object's segment put in its place.
         */
        String alias(String path) {

            for (Map.Entry<String, Object> alias : ((Map<String, Object>) data.getOrDefault("alias", Map.of())).entrySet()) {
                String below = alias.getKey() + "/";
                String[] rest = path.startsWith(below) ? path.substring(below.length()).split("/", 2) : new String[0];
                Optional<String> named = rest.length == 0 || store.containsKey(below + rest[0]) ? Optional.empty()
                        : store.subMap(below, alias.getKey() + "0").entrySet().stream().filter(entry -> entry.getKey().indexOf('/', below.length()) < 0
                        && rest[0].equals(String.valueOf(get(entry.getValue(), String.valueOf(alias.getValue()))))).map(Map.Entry::getKey).findFirst();
                path = named.map(found -> found + (rest.length > 1 ? "/" + rest[1] : "")).orElse(path);
            }
            return path;

        }

        /**
         * The answer of the store, after the licence rule and the session and GraphQL paths.
         */
        Answer answer(String method, String path, String text, String baseUrl) {

            base = baseUrl;
            path = alias(path);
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
                if (body instanceof Map && !"DELETE".equals(method)) {
                    sessions.put(session, Objects.toString(((Map<?, ?>) body).get("username"), ""));
                }
                return "DELETE".equals(method) ? new Answer(204, null) : new Answer(200,
                        JSONValue.parse("{\"session\":{\"name\":\"JSESSIONID\",\"value\":\"" + session + "\"}}"), "JSESSIONID=" + session);
            }
            if ("POST".equals(method) && data.get("graphql") instanceof JSONArray && ((JSONArray) data.get("graphql")).contains(path)) {
                return graphql(path, body instanceof String ? formParts((String) body) : body, text, baseUrl);
            }
            if ("POST".equals(method) && data.get("signIn") instanceof Map && path.equals(((Map<?, ?>) data.get("signIn")).get("path"))) {
                return signIn(text);
            }
            String asked = path + request.query().entrySet().stream().map(one -> one.getKey() + "=" + String.join(",", one.getValue()))
                    .collect(Collectors.joining("&", "?", ""));
            String plain = Pattern.quote(path) + "\\?(.*&)?";
            boolean versioned = request.query().keySet().stream().anyMatch(name -> files.keySet().stream()
                    .anyMatch(key -> key.matches(plain + Pattern.quote(name) + "=.*")));
            if (("GET".equals(method) || "HEAD".equals(method)) && (files.containsKey(asked) || files.containsKey(path) && !versioned)) {
                return new Answer(200, files.getOrDefault(asked, files.get(path)));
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
            for (Map.Entry<String, Object> find : ((Map<String, Object>) (route == null ? Map.of() : route.getOrDefault("find", Map.of()))).entrySet()) {
                Optional<Object> found = flat(lookup((Map<String, Object>) find.getValue(), caps, context)).filter(Objects::nonNull).findFirst();
                if (found.isEmpty()) {
                    return notFound("Resource not found: " + path);
                }
                context.put(find.getKey(), found.get());
            }
            String to = route == null || route.get("to") == null ? path : alias(String.valueOf(resolve((String) route.get("to"), caps, context)));
            Map<String, Object> conf = new HashMap<>(Objects.requireNonNullElse(collection(to), Map.of()));
            if (route == null) {
                caps.addAll(captures(to));
            }
            conf.putAll(route == null ? Map.of() : route);
            for (Object needed : (List<Object>) conf.getOrDefault("exists", List.of())) {
                String held = String.valueOf(resolve(String.valueOf(needed), caps, context));
                if (!held.endsWith("/") && !store.containsKey(held)) {
                    return notFound("Resource not found: " + held);
                }
            }
            List<JSONObject> uploads = multipart ? multipart((JSONObject) body, conf) : List.of();
            if (multipart) {
                context.putAll((JSONObject) body);
            }
            Object value = store.get(to);
            Object subject = value instanceof JSONObject ? seen((JSONObject) present(to, value), context) : value == null && List.of("list", "create").contains(String.valueOf(conf.get("op"))) ? context : null;
            for (Object one : subject != null ? (List<Object>) conf.getOrDefault("if", List.of()) : List.of()) {
                if (fits(subject, (Map<String, Object>) ((Map<String, Object>) one).get("where"), caps, context)) {
                    conf.putAll(without(new JSONObject((Map<String, Object>) one), "where"));
                    break;
                }
            }
            if (conf.get("refuse") != null) {
                int refused = conf.get("code") instanceof Number && ((Number) conf.get("code")).intValue() >= 400 ? ((Number) conf.get("code")).intValue() : 409;
                return refusal(conf, refused, String.valueOf(resolve(String.valueOf(conf.get("refuse")), caps, (Map<String, Object>) present(to, value))), caps);
            }
            String op = (String) conf.getOrDefault("op", "POST".equals(method) && value instanceof JSONObject ? "merge"
                    : Map.of("GET", "get", "HEAD", "get", "POST", "create", "PUT", "merge", "PATCH", "merge", "DELETE", "delete").get(method));
            Answer answer;
            switch (String.valueOf(op)) {
                case "get":
                case "list":
                    if (value != null && "get".equals(op)) {
                        Object shown = present(to, value);
                        answer = new Answer(200, shown instanceof JSONObject && conf.get("drop") != null ? drop(copy((JSONObject) shown), conf) : shown);
                        break;
                    }
                    preset((Map<String, Map<String, Object>>) conf.get("params"), context);
                    List<Object> found = sort(select(to, conf, caps, context, true).stream().map(entry -> present(entry.getKey(), entry.getValue())).toList(), conf);
                    if (conf.get("values") != null) {
                        found = found.stream().map(item -> get(item, (String) conf.get("values"))).flatMap(item -> item instanceof List
                                ? ((List<Object>) item).stream() : Stream.ofNullable(item))
                                .distinct().toList();
                    }
                    if (found.isEmpty() && route == null && collection(to) == null && !lists.contains(to)) {
                        return notFound("Resource not found: " + to);
                    }
                    if (Boolean.TRUE.equals(conf.get("one"))) {
                        answer = !found.isEmpty() ? new Answer(200, found.get(0)) : conf.get("empty") != null ? new Answer(200, conf.get("empty"))
                                : notFound("Not found: " + path);
                        break;
                    }
                    if (conf.get("map") instanceof Map) {
                        Map<String, Object> map = (Map<String, Object>) conf.get("map");
                        JSONObject mapped = new JSONObject();
                        found.forEach(item -> mapped.put(String.valueOf(get(item, String.valueOf(map.get("key")))),
                                resolve(String.valueOf(map.get("value")), caps, item instanceof Map ? (Map<String, Object>) item : Map.of())));
                        return new Answer(200, mapped);
                    }
                    return new Answer(200, conf.get("html") != null ? html(found, conf) : page(found, conf));
                case "view":
                    answer = new Answer(200, present(to, value instanceof JSONObject ? value : new JSONObject()));
                    break;
                case "create":
                    try {
                        answer = new Answer(201, create(to, body == null ? context : body, uploads, conf, caps));
                    } catch (Refused refused) {
                        return refusal(conf, refused.code, refused.getMessage(), caps);
                    }
                    break;
                case "merge":
                    try {
                        answer = merge(to, value, !uploads.isEmpty() ? uploads.get(0) : body == null && !"DELETE".equals(method) ? context : body, conf, caps, context);
                    } catch (Refused refused) {
                        return refusal(conf, refused.code, refused.getMessage(), caps);
                    }
                    break;
                case "delete":
                    answer = delete(to, value, conf, caps, context);
                    break;
                default:
                    return new Answer(405, JSONValue.parse("{\"errorMessages\":[\"Method not allowed.\"]}"));
            }
            if (answer.body() instanceof Map) {
                ((Map<String, Object>) answer.body()).forEach(context::putIfAbsent);
            }
            for (Object next : answer.code() < 300 ? (List<Object>) conf.getOrDefault("then", List.of()) : List.<Object>of()) {
                Map<String, Object> step = (Map<String, Object>) next;
                Object part = step.get("body") == null ? body : get(body, String.valueOf(step.get("body")));
                String target = String.valueOf(resolve(String.valueOf(step.get("to")), caps, context));
                Map<String, Object> settings = new HashMap<>(Objects.requireNonNullElse(collection(target), Map.of()));
                settings.putAll(step);
                Request own = request;
                if (step.get("where") != null) {
                    request = new Request(Map.of(), own.type(), own.raw(), own.login());
                }
                if ("delete".equals(step.get("op"))) {
                    delete(target, store.get(target), settings, caps, context);
                } else if ("merge".equals(step.get("op"))) {
                    if (step.get("where") == null || !select(target, settings, caps, context, false).isEmpty()) {
                        merge(target, store.get(target), part, settings, caps, context);
                    }
                } else if ("copy".equals(step.get("op"))) {
                    String from = String.valueOf(resolve(String.valueOf(step.get("from")), caps, context));
                    Optional.ofNullable(store.get(from)).ifPresent(at -> store.put(target, clone(at)));
                    duplicate(from, target);
                } else if (step.get("from") != null) {
                    copyBelow(target, step, settings, caps, context, fields(own.query()), body);
                } else if (part instanceof List ? !((List<Object>) part).isEmpty() : part != null) {
                    create(target, part, List.of(), settings, caps);
                }
                request = own;
            }
            if (conf.get("whole") != null && answer.code() < 300) {
                answer = new Answer(answer.code(), page(sort(select(to, conf, caps, context, false).stream()
                        .map(entry -> present(entry.getKey(), entry.getValue())).toList(), conf), conf));
            }
            Object reply = conf.get("reply");
            if (answer.code() == 404 && conf.get("missing") != null) {
                return new Answer(200, conf.get("missing"));
            }
            if (conf.get("html") != null && answer.code() < 300 && answer.body() instanceof JSONObject) {
                return new Answer(answer.code(), html(List.of(answer.body()), conf));
            }
            Object page = conf.get("text") instanceof String ? conf.get("text") : null;
            return new Answer(answer.code() < 300 && conf.get("code") != null ? ((Number) conf.get("code")).intValue() : answer.code(),
                    answer.code() >= 300 ? answer.body() : page != null && answer.body() instanceof Map
                    ? resolve(String.valueOf(page), caps, (Map<String, Object>) answer.body())
                    : reply == null ? answer.body() : nest(String.valueOf(reply), answer.body()));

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
            unique(path, object, null, conf, caps);
            validate(object, conf.get("valid"), caps);
            if (!"none".equals(kind) && object.get(idField) == null) {
                Object id;
                long floor = next(path, idField, true);
                do {
                    id = "uuid".equals(kind) ? UUID.randomUUID().toString() : "braced".equals(kind) ? "{" + UUID.randomUUID() + "}"
                            : "hex".equals(kind) ? (UUID.randomUUID() + "" + UUID.randomUUID()).replace("-", "").substring(0, 40)
                            : (Object) (nextId >= floor ? nextId++ : floor++);
                    id = "string".equals(kind) ? String.valueOf(id) : id;
                } while (ids.contains(String.valueOf(id)) || ever.containsKey(path + "/" + id));
                object.put(idField, id);
            }
            ids.add(String.valueOf(object.get(idField)));
            Object upload = object.remove("\u0000bytes");
            ((Map<String, String>) conf.getOrDefault("inherit", Map.of())).forEach((field, from) -> {
                Object value = get(store.get(String.valueOf(resolve(from, caps, object))), field);
                if (get(object, field) == null && value != null) {
                    put(object, field, value instanceof JSONObject ? copy((JSONObject) value) : value);
                }
            });
            Map<String, Object> from = (Map<String, Object>) conf.get("adopt");
            if (from != null) {
                select(String.valueOf(resolve((String) from.get("to"), caps, object)), from, caps, object, false).stream().findFirst()
                        .ifPresent(entry -> copy((JSONObject) entry.getValue()).forEach(object::putIfAbsent));
            }
            slug(object, null, conf);
            setFields(path, object, (Map<String, Object>) conf.get("defaults"), caps, false);
            setFields(path, object, (Map<String, Object>) conf.get("set"), caps, true);
            serve(object, upload, conf, caps);
            chain(path, object, conf, caps);
            version(object, null, conf, caps);
            Object key = get(object, String.valueOf(setting(conf, "key", idField)));
            lists.add(path);
            drop(object, conf);
            store.put(path + "/" + (key == null ? nextId++ : key), object);
            ((Map<String, Map<String, Object>>) conf.getOrDefault("also", Map.of())).forEach((also, settings) -> {
                JSONObject copy = without(copy(object), idField);
                if (settings.get("keep") instanceof List) {
                    copy.keySet().retainAll((List<?>) settings.get("keep"));
                }
                if (settings.get("source") != null) {
                    put(copy, String.valueOf(settings.get("source")), object.get(idField));
                }
                create(String.valueOf(resolve(also, caps, object)), copy, List.of(), settings, caps);
            });
            return object;

        }

        /**
         * Serve the bytes of an uploaded file at the download path of setting file, and link the object to it.
         */
        void serve(JSONObject object, Object upload, Map<String, Object> conf, List<String> caps) {

            Map<String, Object> file = (Map<String, Object>) conf.get("file");
            if (upload instanceof byte[] && file != null && file.get("download") != null) {
                String download = String.valueOf(resolve((String) file.get("download"), caps, object));
                files.put(served(download), (byte[]) upload);
                put(object, String.valueOf(file.getOrDefault("link", "link")), (file.get("absolute") != null ? base : "") + download);
            }

        }

        /**
         * Setting versions ({field: dotted number field, to: path template}): the number of a new object is 1, of a
         * changed one one more than before, and the object that holds the number is kept below the path (resolved on
         * the object) under the number, as a version record; with file, the bytes served at the object's download
         * path are kept at that path template too.
         */
        void version(JSONObject object, Object before, Map<String, Object> conf, List<String> caps) {

            Map<String, Object> versions = (Map<String, Object>) conf.get("versions");
            if (versions != null) {
                String field = String.valueOf(versions.get("field"));
                put(object, field, before == null ? 1L : Long.parseLong(String.valueOf(before)) + 1);
                String to = String.valueOf(resolve(String.valueOf(versions.get("to")), caps, object));
                lists.add(to);
                Object holder = field.contains(".") ? get(object, field.substring(0, field.lastIndexOf('.'))) : object;
                store.put(to + "/" + get(object, field), clone(holder));
                Map<String, Object> file = (Map<String, Object>) conf.get("file");
                byte[] bytes = versions.get("file") == null || file == null ? null : files.get(served(String.valueOf(resolve((String) file.get("download"), caps, object))));
                if (bytes != null) {
                    String at = served(String.valueOf(resolve((String) versions.get("file"), caps, object)));
                    files.put(at, bytes);
                    kept.put(to + "/" + get(object, field), at);
                }
            }

        }

        /** The version number of an object before a change (setting versions); the object that holds it is made empty. */
        Object unversion(JSONObject object, Map<String, Object> conf) {

            String field = conf.get("versions") instanceof Map ? String.valueOf(((Map<?, ?>) conf.get("versions")).get("field")) : null;
            Object before = field == null ? null : get(object, field);
            if (field != null && field.contains(".")) {
                put(object, field.substring(0, field.lastIndexOf('.')), new JSONObject());
            }
            return before;

        }

        /**
         * Setting chain ({dotted list field: {to: path template, fields: [names]}}): the list of an object becomes the
         * whole chain that ends in its last element, as the host keeps ancestors: the list of the object at the path
         * (resolved on that element), then the element with that object's fields named; the objects beside it whose
         * list holds it take its new chain before it.
         */
        void chain(String path, JSONObject object, Map<String, Object> conf, List<String> caps) {

            ((Map<String, Map<String, Object>>) conf.getOrDefault("chain", Map.of())).forEach((field, settings) -> {
                List<Object> names = (List<Object>) settings.getOrDefault("fields", List.of());
                BiFunction<Object, Object, JSONObject> link = (element, source) -> {
                    JSONObject linked = copy(asObject(element));
                    names.forEach(name -> Optional.ofNullable(get(source, String.valueOf(name)))
                            .ifPresent(value -> linked.put(name, clone(value))));
                    return linked;
                };
                if (get(object, field) instanceof List && !((List<Object>) get(object, field)).isEmpty()) {
                    List<Object> given = (List<Object>) get(object, field);
                    Object last = given.get(given.size() - 1);
                    Object parent = store.get(String.valueOf(resolve(String.valueOf(settings.get("to")), caps, asObject(last))));
                    JSONArray whole = get(parent, field) instanceof List ? (JSONArray) clone(get(parent, field)) : new JSONArray();
                    whole.add(link.apply(last, parent));
                    put(object, field, whole);
                }
                String id = String.valueOf(object.get(idField()));
                store.subMap(path + "/", path + "0").forEach((key, other) -> {
                    List<Object> theirs = other != object && other instanceof JSONObject && key.indexOf('/', path.length() + 1) < 0
                            && get(other, field) instanceof List ? (List<Object>) get(other, field) : List.of();
                    for (int i = 0; i < theirs.size(); i++) {
                        if (id.equals(String.valueOf(get(theirs.get(i), idField())))) {
                            JSONArray whole = get(object, field) instanceof List ? (JSONArray) clone(get(object, field)) : new JSONArray();
                            whole.add(link.apply(theirs.get(i), object));
                            whole.addAll(theirs.subList(i + 1, theirs.size()));
                            put((JSONObject) other, field, whole);
                            break;
                        }
                    }
                });
            });

        }

        /**
         * Merge the body (or an uploaded file) into the object at the path, or into the objects of the collection there
         * that the request's parameters or setting where pick; a path with neither is made, as PUT makes it.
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
            List<String> moved = new ArrayList<>();
            for (Map.Entry<String, Object> target : targets) {
                JSONObject object = (JSONObject) target.getValue();
                Object before = unversion(object, conf);
                JSONObject earlier = copy(object);
                Map<String, String> carried = new LinkedHashMap<>();
                ((Map<String, String>) conf.getOrDefault("carry", Map.of())).forEach((from, to) ->
                        carried.put(String.valueOf(resolve(from, caps, seen(object, context))), to));
                JSONObject changes = body instanceof JSONObject ? new JSONObject((JSONObject) body) : new JSONObject();
                Object upload = changes.remove("\u0000bytes");
                rename(changes, conf);
                validate(changes, conf.getOrDefault("valid", setting(collection(parent(path)), "valid")), caps);
                unique(parent(target.getKey()), changes, target.getKey(), conf, caps);
                fetch(changes, conf, caps, context);
                ((Map<String, String>) conf.getOrDefault("ops", Map.of())).forEach((operations, field) ->
                        operate(object, field, changes.remove(operations)));
                if (body instanceof JSONArray && ((JSONArray) body).stream().allMatch(one -> get(one, "op") != null && get(one, "path") != null)) {
                    ((JSONArray) body).forEach(one -> patch(object, (Map<String, Object>) one));
                } else if (wrap != null && body != null) {
                    object.put(wrap, body);
                } else {
                    deepMerge(object, changes);
                }
                slug(object, earlier, conf);
                copy(object, conf, caps, null);
                history(earlier, object, (Map<String, Object>) conf.getOrDefault("history", setting(collection(parent(target.getKey())), "history")));
                setFields(path, object, (Map<String, Object>) conf.get("set"), caps, true);
                drop(object, conf);
                add(object, conf, caps, context);
                swap(object, conf, caps, context);
                serve(object, upload, conf, caps);
                chain(parent(target.getKey()), object, conf, caps);
                version(object, before, conf, caps);
                moved.add(move(target.getKey(), object, conf, caps, context));
                carried.forEach((from, to) -> relocate(from, String.valueOf(resolve(to, caps, seen(object, context)))));
            }
            if (conf.get("order") instanceof Map) {
                reorder(targets.get(0).getKey(), (JSONObject) targets.get(0).getValue(), (Map<String, Object>) conf.get("order"), caps, context);
            }
            return new Answer(200, present(moved.get(0), targets.get(0).getValue()));

        }

        /**
         * Setting history: an object below its path with one item per field of the object (below field of) that the
         * change gave another value.
         */
        void history(JSONObject before, JSONObject object, Map<String, Object> history) {

            String of = history == null ? null : (String) history.get("of");
            Object was = of == null ? before : get(before, of);
            Object now = of == null ? object : get(object, of);
            Map<String, Object> old = was instanceof Map ? (Map<String, Object>) was : Map.of();
            Map<String, Object> changed = now instanceof Map ? (Map<String, Object>) now : Map.of();
            JSONArray items = new JSONArray();
            Set<String> names = new TreeSet<>(old.keySet());
            names.addAll(changed.keySet());
            for (String name : history == null ? Set.<String>of() : names) {
                if (!Objects.equals(old.get(name), changed.get(name))) {
                    JSONObject change = new JSONObject(Map.of("field", name, "fromText", text(old.get(name)), "toText", text(changed.get(name))));
                    change.put("from", old.get(name));
                    change.put("to", changed.get(name));
                    items.add(fill(history.get("item"), List.of(), change));
                }
            }
            if (!items.isEmpty()) {
                String to = String.valueOf(resolve(String.valueOf(history.get("to")), List.of(), object));
                createOne(to, new JSONObject(Map.of(String.valueOf(history.getOrDefault("list", "items")), items)),
                        Objects.requireNonNullElse(collection(to), Map.of()), captures(to));
            }

        }

        /** The text of a value: a text itself, an object's name, value, displayName or key (else its JSON), a list's texts joined by spaces. */
        static String text(Object value) {

            if (value instanceof List) {
                return ((List<Object>) value).stream().map(Host::text).collect(Collectors.joining(" "));
            }
            Object named = value instanceof Map ? Stream.of("name", "value", "displayName", "key").<Object>map(((Map<?, ?>) value)::get)
                    .filter(Objects::nonNull).findFirst().orElse(JSONValue.toJSONString(value)) : value;
            return named == null ? "" : String.valueOf(named);

        }

        /**
         * Setting unique: refuse a new object, or the changes of the object at path mine, that hold a field's value (in
         * any case) that another object directly below the path holds (with 400, or the status given beside the message).
         */
        void unique(String path, JSONObject object, String mine, Map<String, Object> conf, List<String> caps) {

            ((Map<String, Object>) conf.getOrDefault("unique", Map.of())).forEach((field, message) -> {
                Object value = get(object, field);
                if (value != null && store.subMap(path + "/", path + "0").entrySet().stream().anyMatch(entry -> listed(path, setting(collection(path), "key"), entry)
                        && !entry.getKey().equals(mine) && String.valueOf(value).equalsIgnoreCase(String.valueOf(get(entry.getValue(), field))))) {
                    List<?> rule = message instanceof List ? (List<?>) message : List.of(message, 400);
                    throw new Refused(String.valueOf(resolve(String.valueOf(rule.get(0)), caps, object)), ((Number) rule.get(1)).intValue());
                }
            });

        }

        /**
         * Setting slug: a field that a new object lacks, or (earlier given) one whose other field a change alters, takes
         * that field's text in lower case, with - for each run of other characters than letters, digits, _ and .
         */
        static void slug(JSONObject object, JSONObject earlier, Map<String, Object> conf) {

            ((Map<String, String>) conf.getOrDefault("slug", Map.of())).forEach((field, words) -> {
                if ((earlier == null ? get(object, field) == null : !Objects.equals(get(earlier, words), get(object, words))) && get(object, words) != null) {
                    put(object, field, String.valueOf(get(object, words)).toLowerCase().replaceAll("[^a-z0-9_.-]+", "-").replaceAll("^-|-$", ""));
                }
            });

        }

        /**
         * Setting move (path template, resolved on the changed object, then the request): the object at the path, with
         * what is below it, moves there, as a change of key moves it on the host; the path where the object is now.
         */
        String move(String path, JSONObject object, Map<String, Object> conf, List<String> caps, JSONObject context) {

            String to = conf.get("move") == null ? path : String.valueOf(resolve(String.valueOf(conf.get("move")), caps, seen(object, context)));
            if (!to.equals(path)) {
                relocate(path, to);
                store.put(to, object);
            }
            return to;

        }

        /** The request's fields with the object's over them. */
        static JSONObject seen(JSONObject object, JSONObject context) {

            JSONObject seen = new JSONObject(context);
            seen.putAll(object);
            return seen;

        }

        /**
         * Move what is stored at the path and below it to another path, and the bytes served below it, the path's last
         * segment in their names taking the new one's (a job's build log named by its key).
         */
        void relocate(String path, String to) {

            Map<String, Object> below = new TreeMap<>(store.subMap(path + "/", path + "0"));
            Object value = store.remove(path);
            store.subMap(path + "/", path + "0").clear();
            if (value != null) {
                store.put(to, value);
            }
            below.forEach((key, held) -> store.put(to + key.substring(path.length()), held));
            String old = path.substring(path.lastIndexOf('/') + 1);
            String now = to.substring(to.lastIndexOf('/') + 1);
            new ArrayList<>(files.keySet()).stream().filter(served -> served.startsWith(path + "/"))
                    .forEach(served -> files.put(to + served.substring(path.length()).replace(old, now), files.remove(served)));

        }

        /** Copy what is stored below a path to the same places below another. */
        void duplicate(String path, String to) {

            new TreeMap<>(store.subMap(path + "/", path + "0")).forEach((key, held) -> store.put(to + key.substring(path.length()), clone(held)));

        }

        /**
         * A then step with from: each object stored below that path that its where picks is made anew below the step's
         * path, as a create with the step's settings whose templates see the request's fields over the object's (those
         * that the object lacked are not kept); then, once all are made, what is stored below each first path of setting
         * carry, resolved on the object copied, is copied below the second, resolved on the copy, or, when the second is
         * settings, made anew below their to as by a step with from.
         */
        void copyBelow(String to, Map<String, Object> step, Map<String, Object> settings, List<String> caps, JSONObject context,
                JSONObject asked, Object body) {

            String from = String.valueOf(resolve(String.valueOf(step.get("from")), caps, context));
            List<Map.Entry<JSONObject, JSONObject>> copies = new ArrayList<>();
            for (Map.Entry<String, Object> source : select(from, step, caps, context, false)) {
                JSONObject original = (JSONObject) source.getValue();
                JSONObject over = new JSONObject(asked);
                over.putAll(body instanceof JSONObject ? (JSONObject) body : Map.of());
                JSONObject made = without(copy(original), String.valueOf(setting(settings, "idField", "id")));
                made.putAll(over);
                made = createOne(to, made, settings, caps);
                made.keySet().removeIf(field -> over.containsKey(field) && !original.containsKey(field));
                copies.add(Map.entry(original, made));
            }
            for (Map.Entry<JSONObject, JSONObject> copied : copies) {
                for (Map.Entry<String, Object> carry : ((Map<String, Object>) settings.getOrDefault("carry", Map.of())).entrySet()) {
                    String at = String.valueOf(resolve(carry.getKey(), caps, copied.getKey()));
                    if (carry.getValue() instanceof Map) {
                        Map<String, Object> inner = new HashMap<>((Map<String, Object>) carry.getValue());
                        String into = String.valueOf(resolve(String.valueOf(inner.get("to")), caps, copied.getValue()));
                        inner.put("from", at);
                        Map<String, Object> own = new HashMap<>(Objects.requireNonNullElse(collection(into), Map.of()));
                        own.putAll(inner);
                        copyBelow(into, inner, own, caps, context, asked, body);
                    } else {
                        duplicate(at, String.valueOf(resolve(String.valueOf(carry.getValue()), caps, copied.getValue())));
                    }
                }
            }

        }

        /** Add the values of the templates of setting add, resolved on the request, to the object's list fields. */
        void add(JSONObject object, Map<String, Object> conf, List<String> caps, JSONObject context) {

            ((Map<String, String>) conf.getOrDefault("add", Map.of())).forEach((field, template) -> {
                JSONArray list = new JSONArray();
                list.addAll(get(object, field) instanceof List ? (List<Object>) get(object, field) : List.of());
                Object value = resolve(template, caps, context);
                if (!"".equals(value) && !list.contains(value)) {
                    list.add(value);
                    put(object, field, list);
                }
            });

        }

        /** The elements of a value, of lists in lists too. */
        static Stream<Object> flat(Object value) {

            return value instanceof List ? ((List<Object>) value).stream().flatMap(Host::flat) : Stream.of(value);

        }

        /**
         * A lookup template {from: path template, field: dotted field, where}: a copy of the field of the object stored
         * at the path, or with where, the list of the field of every object below it that matches.
         */
        Object lookup(Map<String, Object> from, List<String> caps, Map<String, Object> context) {

            String path = String.valueOf(resolve((String) from.get("from"), caps, context));
            if (from.get("where") == null) {
                return clone(get(store.get(path), (String) from.get("field")));
            }
            return clone(select(path, from, caps, new JSONObject(context), false).stream().map(entry -> get(entry.getValue(), (String) from.get("field")))
                    .flatMap(Host::flat).filter(Objects::nonNull).collect(Collectors.toCollection(JSONArray::new)));

        }

        /**
         * Set the fields of setting fetch from a field of another stored object (or the whole object, without field):
         * the one at its path, or with where, the first object below the path that matches; with refuse, a request
         * that holds the field and finds none is refused.
         */
        void fetch(JSONObject object, Map<String, Object> conf, List<String> caps, Map<String, Object> context) {

            ((Map<String, Map<String, Object>>) conf.getOrDefault("fetch", Map.of())).forEach((field, from) -> {
                String path = String.valueOf(resolve((String) from.get("from"), caps, context));
                List<Map.Entry<String, Object>> found = from.get("where") == null ? List.of() : select(path, from, caps, new JSONObject(context), false);
                Object source = from.get("where") == null ? store.get(path) : found.isEmpty() ? null : found.get(0).getValue();
                Object fetched = from.get("field") == null ? source : get(source, (String) from.get("field"));
                if (fetched == null && from.get("refuse") != null && get(object, field) != null) {
                    throw new Refused(String.valueOf(resolve((String) from.get("refuse"), caps, context)));
                }
                if (fetched != null) {
                    put(object, field, clone(fetched));
                }
            });

        }

        /**
         * Remove the object at the path with what is below it (and the bytes served there), or the objects of the
         * collection there that the request's parameters or setting where pick, with what is below them; the answer
         * holds what was removed (sent with a status other than 204, such as setting code gives).
         */
        Answer delete(String path, Object value, Map<String, Object> conf, List<String> caps, JSONObject context) {

            if (value == null && (conf.get("where") != null || narrowed(path, conf))) {
                List<Map.Entry<String, Object>> targets = select(path, conf, caps, context, true);
                targets.forEach(target -> {
                    store.remove(target.getKey());
                    store.subMap(target.getKey() + "/", target.getKey() + "0").clear();
                    removeAlso(target.getValue(), conf, caps, context);
                });
                return targets.isEmpty() ? notFound("Resource not found: " + path) : new Answer(204, targets.size() == 1 ? targets.get(0).getValue()
                        : targets.stream().map(Map.Entry::getValue).collect(Collectors.toCollection(JSONArray::new)));
            }
            boolean held = value != null || !store.subMap(path + "/", path + "0").isEmpty() || collection(path) != null;
            store.remove(path);
            store.subMap(path + "/", path + "0").clear();
            files.keySet().removeIf(served -> served.equals(path) || served.startsWith(path + "/"));
            kept.keySet().stream().filter(record -> record.equals(path) || record.startsWith(path + "/")).toList()
                    .forEach(record -> files.remove(kept.remove(record)));
            if (held) {
                removeAlso(value, conf, caps, context);
            }
            return held ? new Answer(204, value) : notFound("Resource not found: " + path);

        }

        /** Remove the objects at the paths of setting also (* for any segment), resolved on the removed object, then the request. */
        void removeAlso(Object removed, Map<String, Object> conf, List<String> caps, JSONObject context) {

            JSONObject seen = new JSONObject(context);
            seen.putAll(removed instanceof Map ? (Map<String, Object>) removed : Map.of());
            for (String also : ((Map<String, Object>) conf.getOrDefault("also", Map.of())).keySet()) {
                Pattern others = Pattern.compile(Stream.of(String.valueOf(resolve(also, caps, seen)).split("\\*", -1)).map(Pattern::quote)
                        .collect(Collectors.joining("[^/]+")));
                store.keySet().removeIf(other -> others.matcher(other).matches());
            }

        }

        /**
         * The objects directly below a path, narrowed by setting where, by the request's parameters that name a
         * field the objects hold (setting query renames them), by the text parameters of setting text and by the terms
         * of the search parameter.
         */
        List<Map.Entry<String, Object>> select(String path, Map<String, Object> conf, List<String> caps, JSONObject context, boolean byQuery) {

            Object keyField = setting(collection(path), "key");
            List<Map.Entry<String, Object>> found = new ArrayList<>(store.subMap(path + "/", path + "0").entrySet().stream()
                    .filter(entry -> listed(path, keyField, entry)).sorted(Map.Entry.comparingByKey(Comparator.comparing(key -> {
                        String last = key.substring(key.lastIndexOf('/') + 1);
                        return last.matches("\\d{1,19}") ? "0".repeat(20 - last.length()) + last : last;
                    }))).map(entry -> Map.entry(entry.getKey(), entry.getValue())).toList());
            Map<String, Object> shown = new HashMap<>();
            Function<Map.Entry<String, Object>, Object> view = entry -> shown.computeIfAbsent(entry.getKey(), key -> {
                depth++;
                Object item = depth > 2 ? entry.getValue() : present(key, entry.getValue());
                depth--;
                return item;
            });
            ((Map<String, Object>) conf.getOrDefault("where", Map.of())).forEach((field, template) -> {
                if ("#".equals(field)) {
                    return;
                }
                boolean not = template instanceof String && ((String) template).startsWith("!");
                boolean within = template instanceof String && ((String) template).startsWith("~");
                List<String> values = wanted(template, caps, context);
                found.removeIf(entry -> within ? get(view.apply(entry), field) == null || !String.join(" ", values)
                        .contains(String.valueOf(get(view.apply(entry), field))) : matches(get(view.apply(entry), field), values) == not);
            });
            Map<String, String> names = (Map<String, String>) conf.getOrDefault("query", Map.of());
            (byQuery ? request.query() : Map.<String, List<String>>of()).forEach((name, wanted) -> {
                String field = names.getOrDefault(name, name).replaceFirst("[<>]=?$", "");
                int side = names.getOrDefault(name, "").matches(".*>=?") ? 1 : names.getOrDefault(name, "").matches(".*<=?") ? -1 : 0;
                int strict = side != 0 && !names.get(name).endsWith("=") ? 1 : 0;
                if (!PAGING.contains(name) && !String.join("", wanted).isBlank()
                        && found.stream().anyMatch(entry -> get(view.apply(entry), field) != null)) {
                    found.removeIf(entry -> side == 0 ? !matches(get(view.apply(entry), field), wanted)
                            : compare(String.valueOf(get(view.apply(entry), field)), wanted.get(0)) * side < strict);
                }
            });
            ((Map<String, String>) (conf.get("text") instanceof Map ? conf.get("text") : Map.of())).forEach((name, field) -> {
                String wanted = String.valueOf(context.getOrDefault(name, "")).toLowerCase();
                found.removeIf(entry -> !wanted.isBlank() && !String.valueOf(get(entry.getValue(), field)).toLowerCase().contains(wanted));
            });
            Object search = conf.get("search") == null ? null : context.get(conf.get("search"));
            Map<String, String> terms = (Map<String, String>) conf.getOrDefault("terms", Map.of());
            for (String term : search == null ? new String[0] : String.valueOf(search).replaceFirst("(?is)\\border\\s+by\\b.*", "")
                    .split("(?i)\\s+and\\s+")) {
                term = term.trim().replaceFirst("^\\(+", "");
                while (term.endsWith(")") && term.chars().filter(c -> c == '(').count() < term.chars().filter(c -> c == ')').count()) {
                    term = term.substring(0, term.length() - 1).trim();
                }
                Matcher matcher = TERM.matcher(term);
                String field = matcher.matches() ? terms.getOrDefault(matcher.group(1), matcher.group(1)) : null;
                if (field != null && (terms.containsKey(matcher.group(1)) || found.stream().anyMatch(entry -> get(view.apply(entry), field) != null))) {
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
                Comparator<Map.Entry<String, Object>> order = Comparator.comparing(entry -> String.valueOf(get(entry.getValue(), field)), Host::compare);
                found.sort(String.valueOf(conf.get("sort")).startsWith("-") ? order.reversed() : order);
            }
            Object nth = ((Map<String, Object>) conf.getOrDefault("where", Map.of())).get("#");
            if (nth != null) {
                String at = String.join("", wanted(nth, caps, context));
                found.retainAll(at.matches("\\d+") && Integer.parseInt(at) > 0 && Integer.parseInt(at) <= found.size()
                        ? List.of(found.get(Integer.parseInt(at) - 1)) : List.of());
            }
            return found;

        }

        /** Two texts in order: whole numbers by value, else as text. */
        static int compare(String a, String b) {

            return a.matches("-?\\d+") && b.matches("-?\\d+") ? Long.compare(Long.parseLong(a), Long.parseLong(b)) : a.compareTo(b);

        }

        /** The texts that a where template (! or ~ aside) resolves to: its value, a lookup's, or the elements of a list. */
        List<String> wanted(Object template, List<String> caps, JSONObject context) {

            boolean marked = template instanceof String && (((String) template).startsWith("!") || ((String) template).startsWith("~"));
            Object wanted = template instanceof String ? resolve(((String) template).substring(marked ? 1 : 0), caps, context)
                    : template instanceof Map && ((Map<?, ?>) template).get("from") != null ? lookup((Map<String, Object>) template, caps, context) : template;
            return Stream.of(wanted).flatMap(Host::flat).map(String::valueOf).toList();

        }

        /** Whether an object matches each template of a where setting (one that starts with ! when it matches none). */
        boolean fits(Object object, Map<String, Object> where, List<String> caps, JSONObject context) {

            return where.entrySet().stream().allMatch(entry -> matches(get(object, entry.getKey()), wanted(entry.getValue(), caps, context))
                    != (entry.getValue() instanceof String && ((String) entry.getValue()).startsWith("!")));

        }

        /**
         * The request's query with the values that setting params ({parameter: {value given, "" for none: value
         * used}}) gives in place of those given, such as a host's default or a value that means all.
         */
        void preset(Map<String, Map<String, Object>> params, JSONObject context) {

            Map<String, List<String>> query = new TreeMap<>(request.query());
            (params == null ? Map.<String, Map<String, Object>>of() : params).forEach((name, values) -> {
                Object used = values.get(query.getOrDefault(name, List.of("")).get(0));
                if (used != null) {
                    query.put(name, List.of(String.valueOf(used)));
                    context.put(name, used);
                }
            });
            request = new Request(query, request.type(), request.raw(), request.login());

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
                    .filter(other -> other != object && (same == null || String.valueOf(get(other, same)).equals(String.valueOf(get(object, same))))).toList());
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
            return request.query().keySet().stream().anyMatch(name -> !PAGING.contains(name)
                    && !String.join("", request.query().get(name)).isBlank() && store.subMap(path + "/", path + "0")
                    .entrySet().stream().anyMatch(entry -> get(present(entry.getKey(), entry.getValue()), names.getOrDefault(name, name)) != null));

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
                        if (first.get("pick") != null) {
                            JSONArray picked = new JSONArray();
                            list.forEach(item -> {
                                Object part = get(item, String.valueOf(first.get("pick")));
                                picked.addAll(part instanceof List ? (List<Object>) part : part == null ? List.of() : List.of(part));
                            });
                            list.clear();
                            list.addAll(picked);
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
         * A list in the order that the request's parameter named by setting sortParam asks for, else setting orderBy: a
         * dotted field, led by - for descending; objects without the field come last.
         */
        List<Object> sort(List<Object> found, Map<String, Object> conf) {

            Object parameter = setting(conf, "sortParam");
            String field = parameter == null ? "" : request.query().getOrDefault(String.valueOf(parameter), List.of("")).get(0);
            field = field.isBlank() ? String.valueOf(setting(conf, "orderBy", "")) : field;
            if (field.isBlank()) {
                return found;
            }
            String name = field.replaceFirst("^[-+]", "");
            int way = field.startsWith("-") ? -1 : 1;
            List<Object> sorted = new ArrayList<>(found);
            sorted.sort((one, other) -> {
                Object a = get(one, name);
                Object b = get(other, name);
                return a == null || b == null ? (a == null ? 1 : 0) - (b == null ? 1 : 0) : way * (a instanceof Number && b instanceof Number
                        ? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue()) : String.valueOf(a).compareTo(String.valueOf(b)));
            });
            return sorted;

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
                (field.getKey().startsWith("/") ? wrapper : holder).put(field.getKey().replaceFirst("^/", ""),
                        counts.getOrDefault(String.valueOf(field.getValue()), field.getValue()));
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
                    Object inner = ((Map<String, Object>) conf.getOrDefault("inner", Map.of())).get(place.group(1));
                    if ("form".equals(place.group(1))) {
                        object.forEach((name, field) -> inputs.append("<input type=\"text\" name=\"").append(escape(name)).append("\" value=\"")
                                .append(escape(field instanceof String || field instanceof Number || field instanceof Boolean ? field : "")).append("\"/>"));
                    } else if (inner != null && get(object, place.group(1)) instanceof List) {
                        inputs.append(html((List<Object>) get(object, place.group(1)), Map.of("html", inner)));
                    } else {
                        inputs.append(escape(Objects.toString(get(object, place.group(1)), "")));
                    }
                    place.appendReplacement(text, Matcher.quoteReplacement(inputs.toString()));
                }
                place.appendTail(text);
            }
            return conf.get("frame") == null ? text.toString() : String.valueOf(conf.get("frame")).replace("{items}", text);

        }

        static String escape(Object value) {

            return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");

        }

        /**
         * Setting swap ({dotted list field, or dotted field of its elements: [template, template]}, each a text or a
         * lookup, resolved on the request): the elements that are, or whose field holds, a text of the first take the
         * first text of the second, or go when it gives none; an element that another already equals goes too.
         */
        void swap(JSONObject object, Map<String, Object> conf, List<String> caps, JSONObject context) {

            ((Map<String, List<Object>>) conf.getOrDefault("swap", Map.of())).forEach((dotted, pair) -> {
                String parent = dotted.substring(0, Math.max(0, dotted.lastIndexOf('.')));
                String at = !parent.isEmpty() && get(object, parent) instanceof List ? parent : dotted;
                String field = at.equals(dotted) ? null : dotted.substring(dotted.lastIndexOf('.') + 1);
                Object list = get(object, at);
                List<String> old = wanted(pair.get(0), caps, context);
                Optional<String> now = wanted(pair.get(1), caps, context).stream().filter(text -> !text.isEmpty()).findFirst();
                JSONArray kept = new JSONArray();
                for (Object element : list instanceof List ? (List<Object>) list : List.of()) {
                    boolean hit = old.contains(String.valueOf(field == null ? element : get(element, field)));
                    if (hit && now.isPresent() && field == null) {
                        element = now.get();
                    } else if (hit && now.isPresent() && element instanceof JSONObject) {
                        element = copy((JSONObject) element);
                        ((JSONObject) element).put(field, now.get());
                    }
                    if (!(hit && now.isEmpty()) && !kept.contains(element)) {
                        kept.add(element);
                    }
                }
                if (list instanceof List) {
                    put(object, at, kept);
                }
            });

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
         * Set fields from the templates of a setting (resolved against the object, then the request's query
         * parameters); a template {#} part takes the first number that no object of
         * the collection holds or held in that field (a template that is {#} alone gives it as a number).
         */
        void setFields(String path, JSONObject object, Map<String, Object> fields, List<String> caps, boolean replace) {

            if (fields == null) {
                return;
            }
            JSONObject context = new JSONObject(object);
            context.putAll(fields(request.query()));
            fields.forEach((name, template) -> {
                String field = String.valueOf(resolve(name, caps, context));
                Object map = template instanceof Map ? ((Map<?, ?>) template).get("map") : null;
                Object units = template instanceof Map ? ((Map<?, ?>) template).get("units") : null;
                if (units instanceof Map && (replace || get(object, field) == null)) {
                    sum(object, field, get(context, String.valueOf(((Map<?, ?>) template).get("of"))), (Map<String, Object>) units);
                } else if (map instanceof Map && (replace || get(object, field) == null)) {
                    Object mapped = ((Map<?, ?>) map).get(String.valueOf(Objects.requireNonNullElse(get(context, String.valueOf(((Map<?, ?>) template).get("of"))), "")));
                    if (mapped != null) {
                        put(object, field, clone(mapped));
                    }
                } else if (replace || get(object, field) == null) {
                    Object value = template instanceof String ? resolve(((String) template).replace("{#+}", String.valueOf(next(path, field, false))), caps, context)
                            : template instanceof Map && ((Map<?, ?>) template).get("each") instanceof Map
                            ? each(get(object, String.valueOf(((Map<?, ?>) template).get("of"))), (Map<String, Object>) ((Map<?, ?>) template).get("each"), caps)
                            : template instanceof Map && ((Map<?, ?>) template).get("from") != null ? lookup((Map<String, Object>) template, caps, context)
                            : template instanceof List ? ((List<Object>) fill(template, caps, context)).stream().filter(item -> !"".equals(item))
                            .collect(Collectors.toCollection(JSONArray::new)) : fill(template, caps, context);
                    boolean zero = template instanceof String && ((String) template).contains("{#0}");
                    for (int n = zero ? 0 : 1; template instanceof String && ((String) template).matches("(?s).*\\{#0?\\}.*"); n++) {
                        String candidate = String.valueOf(resolve(((String) template).replaceAll("\\{#0?\\}", String.valueOf(n)), caps, context));
                        if (ever.subMap(path + "/", path + "0").values().stream().noneMatch(other -> other != object
                                && candidate.equals(String.valueOf(get(other, field))))) {
                            value = "{#}".equals(template) ? (Object) Long.valueOf(n) : candidate;
                            break;
                        }
                    }
                    put(object, field, value);
                }
            });

        }

        /** Set the field to the sum of each number of the text times the value of the unit that follows it (1d 3h). */
        static void sum(JSONObject object, String field, Object text, Map<String, Object> units) {

            Matcher part = Pattern.compile("(\\d+)\\s*([a-z]+)").matcher(text == null ? "" : String.valueOf(text));
            long total = 0;
            boolean found = false;
            while (part.find()) {
                Object unit = units.get(part.group(2));
                found |= unit != null;
                total += unit == null ? 0 : Long.parseLong(part.group(1)) * ((Number) unit).longValue();
            }
            if (found) {
                put(object, field, total);
            }

        }

        /**
         * One more than the highest number that ends the field of an object that the collection (directly below the
         * path, or at any depth) holds or held.
         */
        long next(String path, String field, boolean direct) {

            long highest = 0;
            for (Map.Entry<String, Object> other : ever.subMap(path + "/", path + "0").entrySet()) {
                Matcher number = Pattern.compile("(\\d{1,18})$").matcher(String.valueOf(get(other.getValue(), field)));
                highest = number.find() && (!direct || other.getKey().indexOf('/', path.length() + 1) < 0)
                        ? Math.max(highest, Long.parseLong(number.group(1))) : highest;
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
                    Object value = template instanceof String ? resolve((String) template, caps, (Map<String, Object>) element)
                            : template instanceof Map && ((Map<?, ?>) template).get("from") != null
                            ? lookup((Map<String, Object>) template, caps, (Map<String, Object>) element) : template;
                    if (!"".equals(value) && value != null) {
                        put(made, field, value);
                    }
                });
                list.add(made);
            }
            return list;

        }

        /**
         * Fill fields from the objects at the paths of setting copy ({dotted field: path template, or a list of them of
         * which the first that holds an object counts}, "" for the object itself): a field takes the object there, the
         * object itself its fields that it lacks, but for its id.
         */
        void copy(JSONObject object, Map<String, Object> conf, List<String> caps, String idField) {

            ((Map<String, Object>) conf.getOrDefault("copy", Map.of())).forEach((field, templates) -> {
                Object source = null;
                for (Object template : templates instanceof List ? (List<Object>) templates : List.of(templates)) {
                    source = source != null ? source : store.get(alias(String.valueOf(resolve(String.valueOf(template), caps, object))));
                }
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

        /** A template, or a list or object whose texts are templates, resolved. */
        Object fill(Object template, List<String> caps, Map<String, Object> context) {

            if (template instanceof Map) {
                JSONObject filled = new JSONObject();
                ((Map<String, Object>) template).forEach((name, value) ->
                        filled.put(resolve(name, caps, context), fill(value, caps, context)));
                return filled;
            }
            return template instanceof List ? ((List<Object>) template).stream().map(value -> fill(value, caps, context))
                    .collect(Collectors.toCollection(JSONArray::new))
                    : template instanceof String ? resolve((String) template, caps, context) : template;

        }

        /** Apply one JSON Patch operation (add, replace or remove of a /path) to an object. */
        static void patch(JSONObject object, Map<String, Object> operation) {

            String field = String.valueOf(operation.get("path")).replaceFirst("^/", "").replace('/', '.');
            if ("remove".equals(operation.get("op"))) {
                Object holder = field.contains(".") ? get(object, field.substring(0, field.lastIndexOf('.'))) : object;
                if (holder instanceof Map) {
                    ((Map<String, Object>) holder).remove(field.substring(field.lastIndexOf('.') + 1));
                }
            } else {
                put(object, field, operation.get("value"));
            }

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
         * A template with {n} for the path's n-th * segment, {base} for the host's address, {uuid} for a new one, {now}
         * for the time and {field} for a (dotted) field of the context; a template that is one {field} gives the field's
         * value.
         */
        Object resolve(String template, List<String> caps, Map<String, Object> context) {

            if (template.contains("{epoch}") || template.contains("{epochMicros}") || template.equals("{epochMillis}")) {
                return stamp(template, caps, context);
            }
            Matcher whole = PLACE.matcher(template);
            if (whole.matches() && !whole.group(1).matches("\\d+|base|uuid|login|now|%.*")) {
                Object value = field(context, whole.group(1));
                return value instanceof String || value == null ? Objects.toString(value, "") : value;
            }
            StringBuilder text = new StringBuilder();
            Matcher place = PLACE.matcher(template);
            while (place.find()) {
                String name = place.group(1);
                String value = name.matches("\\d+") ? (Integer.parseInt(name) <= caps.size() ? caps.get(Integer.parseInt(name) - 1) : "")
                        : "base".equals(name) ? base : "uuid".equals(name) ? UUID.randomUUID().toString() : "login".equals(name) ? request.login()
                        : "now".equals(name) ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(now)
                        : name.startsWith("%") ? URLEncoder.encode(Objects.toString(get(context, name.substring(1)), ""), StandardCharsets.UTF_8).replace("+", "%20")
                        : Objects.toString(field(context, name), "");
                place.appendReplacement(text, Matcher.quoteReplacement(value));
            }
            return place.appendTail(text).toString();

        }

        /**
         * A dotted field of the context (for names joined by |, the first given), or for a name such as count+1 or up-1
         * a whole number field plus or minus the number.
         */
        static Object field(Map<String, Object> context, String name) {

            if (name.contains("|")) {
                return java.util.Arrays.stream(name.split("\\|")).map(one -> field(context, one)).filter(Objects::nonNull).findFirst().orElse(null);
            }
            Matcher sum = Pattern.compile("(.+?)([+-]\\d+)").matcher(name);
            Object value = get(context, name);
            return value == null && sum.matches() && String.valueOf(get(context, sum.group(1))).matches("-?\\d+")
                    ? (Object) (Long.parseLong(String.valueOf(get(context, sum.group(1)))) + Long.parseLong(sum.group(2))) : value;

        }

        /**
         * A template with {epoch} for the time in seconds since 1970 (a number when it is alone), {epochMicros} for
         * seconds.microseconds (six digits), later than each one the host gave before, or alone {epochMillis} for it in ms.
         */
        Object stamp(String template, List<String> caps, Map<String, Object> context) {

            long micros = now.getTime() * 1000;
            stamped = template.contains("{epochMicros}") ? Math.max(stamped + 1, micros) : stamped;
            if ("{epoch}".equals(template) || "{epochMillis}".equals(template)) {
                return micros / ("{epoch}".equals(template) ? 1_000_000 : 1000);
            }
            return resolve(template.replace("{epoch}", String.valueOf(micros / 1_000_000))
                    .replace("{epochMicros}", String.format("%d.%06d", stamped / 1_000_000, stamped % 1_000_000)), caps, context);

        }

        /**
         * A dotted field of an object (or a field whose name holds dots); through a list, the list of the field of each
         * element, or the element that a number names (-1 for the last); for fields joined by |, the list of those that
         * the object holds.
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
                int at = name.matches("-?\\d+") && value instanceof List
                        ? Integer.parseInt(name) + (name.startsWith("-") ? ((List<?>) value).size() : 0) : -1;
                if (at >= 0) {
                    value = at < ((List<?>) value).size() ? ((List<?>) value).get(at) : null;
                } else if (value instanceof List) {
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

        /** The object without the fields that setting drop names. */
        static JSONObject drop(JSONObject object, Map<String, Object> conf) {

            object.keySet().removeAll((List<?>) conf.getOrDefault("drop", List.of()));
            return object;

        }

        static JSONObject copy(JSONObject object) {

            return (JSONObject) clone(object);

        }

        /** The path that a request for a download link asks: its %-escapes decoded (a + kept), as the request's path is. */
        static String served(String link) {

            try {
                return URLDecoder.decode(link.replace("+", "%2B"), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return link;
            }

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
         * The parts of a multipart body: text parts go into the fields, each file part (and with setting file.fields
         * each text part not listed there) becomes an object with its name, size and media type (named by setting
         * file) and the text fields, its bytes held for the download.
         */
        List<JSONObject> multipart(JSONObject fields, Map<String, Object> conf) {

            String boundary = "--" + request.type().replaceFirst(".*boundary=\"?([^\";]+).*", "$1");
            String text = new String(request.raw(), StandardCharsets.ISO_8859_1);
            List<JSONObject> uploads = new ArrayList<>();
            Map<String, Object> names = (Map<String, Object>) setting(conf, "file", new JSONObject());
            for (String part : text.split(Pattern.quote(boundary))) {
                Matcher gap = Pattern.compile("\r?\n\r?\n").matcher(part);
                if (!gap.find()) {
                    continue;
                }
                String head = new String(part.substring(0, gap.start()).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                byte[] content = part.substring(gap.end()).replaceFirst("\r?\n\\z", "").getBytes(StandardCharsets.ISO_8859_1);
                Matcher name = Pattern.compile("(?i)\\bname=\"([^\"]*)\"").matcher(head);
                Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
                Matcher type = Pattern.compile("(?i)content-type:\\s*([^\\s;]+)").matcher(head);
                boolean named = name.find();
                String fileName = file.find() ? file.group(1) : named && names.get("fields") instanceof List
                        && !((List<?>) names.get("fields")).contains(name.group(1)) ? name.group(1) : null;
                if (fileName != null) {
                    JSONObject upload = new JSONObject();
                    put(upload, String.valueOf(names.getOrDefault("name", "name")), fileName);
                    if (named && names.get("field") != null) {
                        put(upload, String.valueOf(names.get("field")), name.group(1));
                    }
                    put(upload, String.valueOf(names.getOrDefault("size", "size")), content.length);
                    put(upload, String.valueOf(names.getOrDefault("type", "mediaType")), type.find() ? type.group(1) : "application/octet-stream");
                    upload.put("\u0000bytes", content);
                    uploads.add(upload);
                } else if (named) {
                    fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            uploads.forEach(upload -> fields.forEach(upload::putIfAbsent));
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
                if (when == null || getPath(field.args(), (String) when) != null) {
                    spec = entry;
                    break;
                }
            }
            if (!(spec instanceof JSONObject)) {
                throw new IllegalArgumentException("Field '" + field.name() + "' doesn't exist on type 'Mutation'");
            }
            JSONObject s = (JSONObject) spec;
            Object each = s.get("each") == null ? null : getPath(field.args(), (String) s.get("each"));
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
                    : scope.containsKey(name.split("\\.")[0]) ? getPath(scope, name) : getPath(target[0], name);
            Map<String, Object> with = (Map<String, Object>) s.getOrDefault("with", Map.of());
            for (int pass = 0; pass <= 2 * with.size(); pass++) {
                if (pass == with.size()) {
                    steps(s.get("first"), scope, field, each, base, baseUrl, lookup);
                }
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
            if ("create".equals(op) || "duplicate".equals(op) && s.get("where") == null) {
                target[0] = found == null ? new JSONObject() : (JSONObject) clone(found);
                target[0].put("id", value(s.getOrDefault("id", "{n}"), lookup));
                apply(s, target[0], lookup, base);
                Object same = null;
                for (Object other : s.get("unique") == null || !(load(path) instanceof List) ? List.of() : (List<Object>) load(path)) {
                    same = ((List<Object>) s.get("unique")).stream().allMatch(key -> String.valueOf(getPath(other, (String) key))
                            .equals(String.valueOf(getPath(target[0], (String) key)))) ? other : same;
                }
                if (same != null) {
                    target[0] = (JSONObject) same;
                } else {
                    insert("duplicate".equals(op) ? parent(path) : path, target[0]);
                }
            } else if (s.get("where") != null) {
                for (Object other : load(path) instanceof List ? new ArrayList<>((List<Object>) load(path)) : List.of()) {
                    if (((Map<String, Object>) s.get("where")).entrySet().stream().allMatch(
                            match -> String.valueOf(getPath(other, fill(match.getKey(), lookup))).equals(fill((String) match.getValue(), lookup)))) {
                        if ("duplicate".equals(op)) {
                            JSONObject copy = (JSONObject) clone(other);
                            copy.put("id", value(s.getOrDefault("id", "{n}"), lookup));
                            apply(s, copy, lookup, base);
                            insert(path, copy);
                            if (s.get("from") != null) {
                                scope.put((String) s.get("as"), copy);
                                scope.put((String) s.get("from"), other);
                                steps(s.get("then"), scope, field, each, base, baseUrl, lookup);
                            }
                        } else if ("change".equals(op)) {
                            apply(s, (JSONObject) other, lookup, base);
                            if (s.get("from") != null) {
                                scope.put((String) s.get("from"), other);
                                steps(s.get("then"), scope, field, each, base, baseUrl, lookup);
                            }
                        } else {
                            remove(path + "/" + getPath(other, "id"));
                        }
                    }
                }
            } else {
                target[0] = (JSONObject) found;
                apply(s, target[0], lookup, base);
                if ("delete".equals(op)) {
                    remove(path);
                }
            }
            if (s.get("as") != null) {
                scope.put((String) s.get("as"), target[0]);
                field.args().put(s.get("as"), target[0]);
            }
            if (s.get("from") == null) {
                steps(s.get("then"), scope, field, each, base, baseUrl, lookup);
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
         * Run the mutation steps of a list (setting first or then) whose if fields all match: the value at each dotted
         * path of the scope, "" when missing, is the text given, or starts with it before a *. Each step takes the scope
         * as its arguments; with as, the object it writes joins the scope under that name.
         */
        void steps(Object list, JSONObject scope, Field field, Object each, String base, String baseUrl,
                java.util.function.Function<String, Object> lookup) {

            for (Object step : list instanceof List ? (List<Object>) list : List.of()) {
                if (((Map<String, String>) ((JSONObject) step).getOrDefault("if", Map.of())).entrySet().stream()
                        .allMatch(wanted -> matches(Objects.toString(lookup.apply(wanted.getKey()), ""), List.of(wanted.getValue())))) {
                    operate((JSONObject) step, new Field(field.alias(), field.name(), scope, List.of()), each, base, baseUrl);
                }
            }

        }

        /**
         * Write a mutation's set fields (dotted names make nested objects; values that resolve to null are left out; a
         * value {json: template} is the JSON text of what the template gives, a text as it is),
         * the new ids of remap ({arg, into, from, to}: each element of the list argument arg gives the element of the
         * list field into whose id is its from field the id in its to field) and its values: the entries of a JSON object argument (or
         * of arg itself when it is an object, its keys and texts templates) as a list of {id, value (JSON text), text, the
         * value's own fields (and, by rename {type: {dotted field: dotted field}}, copies of them under the names the host
         * reads them by for the entry's type), or for a value that is not an object the field that scalar names for its type}, by id,
         * with the copy fields taken from the matching objects of the columns path; names ({type: {of, from, in, list, fields}}) gives the
         * text of an entry of that type: the elements of the value's list field of joined by ", ", each the name of the
         * object at from (a path template on the element, {value} for one that is not an object, or a list of them of which
         * the first that holds an object counts), or the element of that name, else id, of the column's dotted list field in;
         * of may name fields joined by | (the first the value holds); with list, the entry's field list takes one object
         * per element, fields ({field: template} on the object named, {value} the element).
         */
        void apply(JSONObject s, JSONObject target, java.util.function.Function<String, Object> lookup, String base) {

            ((Map<String, Object>) s.getOrDefault("set", Map.of())).forEach((name, template) -> {
                boolean json = template instanceof Map && ((Map<?, ?>) template).containsKey("json");
                Object value = value(json ? ((Map<?, ?>) template).get("json") : template, lookup);
                value = json && value != null && !(value instanceof String) ? JSONValue.toJSONString(value) : value;
                String key = fill(name, lookup);
                String[] parts = key == null || value == null ? new String[0] : key.split("\\.");
                JSONObject at = target;
                for (int i = 0; i < parts.length - 1; i++) {
                    at = (JSONObject) (at.get(parts[i]) instanceof JSONObject ? at.get(parts[i]) : putField(at, parts[i], new JSONObject()));
                }
                if (parts.length > 0) {
                    at.put(parts[parts.length - 1], value);
                }
            });
            Map<String, Object> remap = (Map<String, Object>) s.get("remap");
            Object pairs = remap == null ? null : lookup.apply((String) remap.get("arg"));
            for (Object pair : pairs instanceof List ? (List<Object>) pairs : List.of()) {
                Object entry = getPath(target.get(remap.get("into")), String.valueOf(getPath(pair, (String) remap.get("from"))));
                if (entry instanceof JSONObject) {
                    ((JSONObject) entry).put("id", getPath(pair, (String) remap.get("to")));
                }
            }
            Map<String, Object> values = (Map<String, Object>) s.get("values");
            if (values == null) {
                return;
            }
            Object given = values.get("arg") instanceof String ? lookup.apply((String) values.get("arg")) : resolve(values.get("arg"), lookup);
            given = given instanceof String ? JSONValue.parse((String) given) : given;
            List<Object> fields = (List<Object>) values.getOrDefault("fields", List.of());
            String into = String.valueOf(values.get("into"));
            JSONArray list = target.get(into) instanceof JSONArray ? (JSONArray) target.get(into) : new JSONArray();
            target.put(into, list);
            String columnsAt = values.get("columns") == null ? null : fill((String) values.get("columns"), lookup);
            Object columns = columnsAt == null ? null : load(full(base, columnsAt));
            List<Object> copied = (List<Object>) values.getOrDefault("copy", List.of());
            for (Object column : columns instanceof List ? (List<Object>) columns : List.of()) {
                Object id = getPath(column, "id");
                if (!fields.contains(id) && getPath(list, String.valueOf(id)) == null) {
                    JSONObject entry = new JSONObject(Map.of("id", id, "text", ""));
                    entry.put("value", null);
                    copied.forEach(key -> entry.put(key, getPath(column, (String) key)));
                    list.add(entry);
                }
            }
            for (Map.Entry<String, Object> value : given instanceof Map ? ((Map<String, Object>) given).entrySet() : Set.<Map.Entry<String, Object>>of()) {
                if (fields.contains(value.getKey())) {
                    target.put(value.getKey(), value.getValue());
                    continue;
                }
                JSONObject entry = new JSONObject(Map.of("id", value.getKey()));
                Object old = getPath(list, value.getKey());
                Object column = getPath(columns, value.getKey());
                copied.forEach(key -> entry.put(key, getPath(old != null ? old : column, (String) key)));
                Object v = value.getValue();
                if (v instanceof Map) {
                    entry.putAll((Map<String, Object>) v);
                    Object renames = getPath(values.get("rename"), String.valueOf(entry.get("type")));
                    for (Map.Entry<String, Object> rename : renames instanceof Map ? ((Map<String, Object>) renames).entrySet() : Set.<Map.Entry<String, Object>>of()) {
                        put(entry, String.valueOf(rename.getValue()), getPath(v, rename.getKey()));
                    }
                } else if (v != null && getPath(values.get("scalar"), String.valueOf(entry.get("type"))) != null) {
                    entry.put(String.valueOf(getPath(values.get("scalar"), String.valueOf(entry.get("type")))), v);
                }
                entry.put("value", v == null ? null : JSONValue.toJSONString(v));
                Object text = v instanceof Map ? null : v;
                for (Object key : (List<Object>) values.getOrDefault("text", List.of())) {
                    text = text == null && v instanceof Map ? ((Map<String, Object>) v).get(key) : text;
                }
                Map<String, Object> names = (Map<String, Object>) getPath(values.get("names"), String.valueOf(entry.get("type")));
                Object of = names == null ? null : Stream.of(String.valueOf(names.get("of")).split("\\|")).map(f -> getPath(v, f)).filter(Objects::nonNull).findFirst().orElse(null);
                if (of instanceof List) {
                    List<String> texts = new ArrayList<>();
                    JSONArray listed = new JSONArray();
                    Object in = names.get("in") == null ? null : getPath(column, (String) names.get("in"));
                    for (Object one : (List<Object>) of) {
                        Object found = in instanceof List ? ((List<Object>) in).stream().filter(label -> String.valueOf(one).equals(String.valueOf(getPath(label, "name"))))
                                .findFirst().orElse(getPath(in, String.valueOf(one))) : names.get("from") == null ? one : null;
                        for (Object from : names.get("from") instanceof List ? (List<Object>) names.get("from") : java.util.Collections.singletonList(names.get("from"))) {
                            String at = found != null || from == null ? null : fill((String) from, f -> "value".equals(f) ? one : getPath(one, f));
                            found = at == null || load(full(base, at)) == null ? found : load(full(base, at));
                        }
                        Object named = found;
                        texts.add(String.valueOf(named instanceof Map ? getPath(named, "name") : one));
                        JSONObject element = new JSONObject();
                        ((Map<String, Object>) names.getOrDefault("fields", Map.of())).forEach((to, template) -> element.put(to, value(template, f -> "value".equals(f) ? one : getPath(named, f))));
                        listed.add(element);
                    }
                    text = String.join(", ", texts);
                    if (names.get("list") != null) {
                        entry.put(names.get("list"), listed);
                    }
                }
                entry.put("text", text == null ? "" : String.valueOf(text));
                list.remove(old);
                list.add(entry);
            }

        }

        static Object putField(JSONObject object, String key, Object value) {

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
                    : parent instanceof List ? getPath(parent, path.substring(cut + 1)) : null;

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
                ((List<Object>) parent).removeIf(entry -> last.equals(String.valueOf(getPath(entry, "id"))));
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
                    kept.removeIf(entry -> !ids.contains(String.valueOf(prefix.isEmpty() ? getPath(entry, "id")
                            : getPath(entry, prefix + "id") != null ? getPath(entry, prefix + "id") : getPath(entry, prefix.replaceFirst("_$", ".id")))));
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
                    String from = fill((String) rule.get("from"), name -> getPath(object, name));
                    key = typeOf((String) rule.get("from"));
                    Object linked = from == null ? null : load(full(base, from));
                    found = linked != null || rule.get("on") != null ? linked : found;
                    if (rule.get("on") != null) {
                        JSONArray joined = new JSONArray();
                        for (Object entry : found instanceof List ? (List<Object>) found : List.of()) {
                            if (String.valueOf(getPath(entry, (String) rule.get("on"))).equals(String.valueOf(object.get("id")))) {
                                joined.add(entry);
                            }
                        }
                        found = joined;
                    }
                    if (rule.get("ids") != null) {
                        Set<String> ids = new HashSet<>();
                        Object held = getPath(object, (String) rule.get("ids"));
                        for (Object entry : held instanceof List ? (List<Object>) held : List.of()) {
                            if (((Map<String, Object>) rule.getOrDefault("where", Map.of())).entrySet().stream()
                                    .allMatch(wanted -> String.valueOf(wanted.getValue()).equals(String.valueOf(getPath(entry, wanted.getKey()))))) {
                                ids.add(String.valueOf(getPath(entry, "id")));
                            }
                        }
                        JSONArray picked = new JSONArray();
                        (found instanceof List ? (List<Object>) found : List.of()).stream().filter(entry -> ids.contains(String.valueOf(getPath(entry, "id")))).forEach(picked::add);
                        found = picked;
                    }
                    if (rule.get("every") instanceof Map && linked instanceof List) {
                        found = every(rule, (List<Object>) linked, object, field.name(), base);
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
         * A list field read with one element per object of the rule's from path, but those whose id the rule's except
         * lists: the object's own element of that id, else the every template filled on that object; an element whose
         * type the rule's links name takes as value the JSON text {key: [{each: id}]} of the objects at the link's from
         * path whose on field is this object's id and whose column field, when the link names one, the element's id
         * (null when none), each element with the link's fields ({field: template on that object}) too, also as the
         * element's list field when the link names one, and as text their names joined by ", ".
         */
        JSONArray every(Map<String, Object> rule, List<Object> from, JSONObject object, String name, String base) {

            JSONArray list = new JSONArray();
            for (Object each : from) {
                String id = String.valueOf(getPath(each, "id"));
                if (((List<Object>) rule.getOrDefault("except", List.of())).contains(id)) {
                    continue;
                }
                JSONObject element = new JSONObject();
                ((Map<String, Object>) rule.get("every")).forEach((key, template) ->
                        element.put(key, template instanceof String ? fill((String) template, field -> getPath(each, field)) : template));
                (object.get(name) instanceof List ? (List<Object>) object.get(name) : List.of()).stream()
                        .filter(own -> own instanceof Map && id.equals(String.valueOf(((Map<?, ?>) own).get("id")))).findFirst()
                        .ifPresent(own -> element.putAll((Map<String, Object>) own));
                Map<String, Object> link = (Map<String, Object>) getPath(rule.get("links"), String.valueOf(element.get("type")));
                Object all = link == null ? null : load(full(base, String.valueOf(link.get("from"))));
                if (all instanceof List) {
                    JSONArray ids = new JSONArray();
                    List<String> names = new ArrayList<>();
                    for (Object other : (List<Object>) all) {
                        String otherId = String.valueOf(getPath(other, "id"));
                        if (String.valueOf(getPath(other, (String) link.get("on"))).equals(String.valueOf(object.get("id")))
                                && (link.get("column") == null || id.equals(String.valueOf(getPath(other, (String) link.get("column")))))) {
                            JSONObject one = new JSONObject(Map.of(link.get("each"), otherId.matches("\\d{1,15}") ? (Object) Long.valueOf(otherId) : otherId));
                            ((Map<String, String>) link.getOrDefault("fields", Map.of())).forEach((to, at) -> one.put(to, value(at, f -> getPath(other, f))));
                            ids.add(one);
                            names.add(String.valueOf(getPath(other, "name")));
                        }
                    }
                    element.put("value", ids.isEmpty() ? null : JSONValue.toJSONString(Map.of(link.get("key"), ids)));
                    element.put("text", String.join(", ", names));
                    if (link.get("list") != null) {
                        element.put(link.get("list"), ids);
                    }
                }
                list.add(element);
            }
            return list;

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
        static Object getPath(Object value, String dotted) {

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
                return clone(template);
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

        /** A template object or list with each key and text resolved (see value). */
        static Object resolve(Object template, java.util.function.Function<String, Object> lookup) {

            if (template instanceof Map) {
                JSONObject object = new JSONObject();
                ((Map<String, Object>) template).forEach((key, inner) -> object.put(fill(key, lookup), resolve(inner, lookup)));
                return object;
            }
            return template instanceof List ? ((List<Object>) template).stream().map(inner -> resolve(inner, lookup))
                    .collect(Collectors.toCollection(JSONArray::new)) : value(template, lookup);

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

        /** The * segments of a path in the pattern of its collection. */
        List<String> captures(String path) {

            List<String> caps = new ArrayList<>();
            for (Object pattern : ((Map<String, Object>) data.getOrDefault("collections", new JSONObject())).keySet()) {
                Matcher matcher = Pattern.compile(((String) pattern).replace(".", "\\.").replace("*", "([^/]+)")).matcher(path);
                if (matcher.matches()) {
                    for (int i = 1; i <= matcher.groupCount(); i++) {
                        caps.add(matcher.group(i));
                    }
                    break;
                }
            }
            return caps;

        }

        /**
         * A collection setting, else the host's setting of that name, else the default.
         */
        Object setting(Map<String, Object> collection, String name, Object... fallback) {

            Object value = collection == null ? null : collection.get(name);
            value = value != null ? value : data.get(name);
            return value != null ? value : fallback.length > 0 ? fallback[0] : null;

        }

        /** Refuse with 400 a new object or changes holding a field whose text the pattern of valid ({field: [pattern, message]}) does not match. */
        void validate(JSONObject object, Object valid, List<String> caps) {

            ((Map<String, List<String>>) Objects.requireNonNullElse(valid, Map.of())).forEach((field, rule) -> {
                if (get(object, field) != null && !String.valueOf(get(object, field)).matches(rule.get(0))) {
                    throw new Refused(String.valueOf(resolve(rule.get(1), caps, object)));
                }
            });

        }

        static Answer notFound(String message) {

            return error(404, message);

        }

        static Answer error(int code, String message) {

            JSONArray messages = new JSONArray();
            messages.add(message);
            return new Answer(code, new JSONObject(Map.of("errorMessages", messages, "errors", new JSONObject())));

        }

        /** Whether a stored entry below the path is in its list: directly below it, or where its key field's text (with /) puts it. */
        static boolean listed(String path, Object keyField, Map.Entry<String, Object> entry) {

            return entry.getKey().indexOf('/', path.length() + 1) < 0 || keyField instanceof String
                    && entry.getKey().substring(path.length() + 1).equals(String.valueOf(get(entry.getValue(), (String) keyField)));

        }

        /** A refusal with its status and message, or with setting refused that JSON, its texts resolved on {message}, with status 200. */
        Answer refusal(Map<String, Object> conf, int code, String message, List<String> caps) {

            if (!(setting(conf, "refused") instanceof Map)) {
                return error(code, message);
            }
            JSONObject answer = new JSONObject();
            ((Map<String, Object>) setting(conf, "refused")).forEach((field, template) -> answer.put(field,
                    template instanceof String ? resolve((String) template, caps, Map.of("message", message)) : template));
            return new Answer(200, answer);

        }

        /** A create that the host refuses (setting unique), with its message and status. */
        static final class Refused extends RuntimeException {

            final int code;

            Refused(String message) {
                this(message, 400);
            }

            Refused(String message, int code) {
                super(message);
                this.code = code;
            }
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
