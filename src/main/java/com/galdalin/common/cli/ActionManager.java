/*
 * Resolves which CLI client should handle a list of action arguments and can then run the action.
 * The client comes from a site entry in the configuration, an explicit client name, the parent
 * client, the configured "default" site, or a search that tries candidate clients until one parses
 * the arguments. The usual order is initialize, which handles help requests and takes a leading
 * site name off the arguments, then determineClient (or lookup for a site), then
 * runActionWithClient. Each step goes ahead only while the exit code is still null. The lazily
 * created exit result is the shared state: error paths record a code and message in it, and run,
 * getJsonResponse and the static helpers read it afterwards to print, exit or build a JSON reply.
 */
package com.galdalin.common.cli;

import com.galdalin.cli.cli.CliClient;
import com.galdalin.cli.cli.I18n;
import com.galdalin.common.cli.metadata.ActionMetadata;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsapUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;
import com.galdalin.remote.cli.DefaultRemoteClient;
import com.galdalin.upm.cli.UpmClient;
import com.galdalin.web.cli.helpers.WebHelper;
import com.martiansoftware.jsap.JSAPResult;

import java.io.PrintStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Resolves the client for a site or a list of action arguments and runs or looks up the action.
 */
public class ActionManager {
    /**
     * Core object that supplies configuration, settings, client instances by name, metadata and
     * localized text to every step.
     */
    private final Base base;

    /**
     * Site name. An empty string means the arguments began with a parameter. Null means no site
     * was chosen, or lookup found no config entry for it.
     */
    private String site;
    /**
     * Client chosen to handle the action. The parameter-problem, failure and not-found exits set
     * it back to null, but a help exit keeps it.
     */
    private CliClient client;
    /**
     * Explicit client name from the caller. lookup may also fill it from the site's config entry
     * or from the user's first argument.
     */
    private String clientName;
    /**
     * Passed on to the chosen client. When neither site nor client name is given, its client name
     * also supplies the candidate client names.
     */
    private AbstractClient parentClient;
    /**
     * When true, only the client is resolved: empty arguments are allowed instead of producing
     * help, and the action log is not initialized.
     */
    private boolean lookupOnly;

    /**
     * Set for internal-origin managers and from the JSON "skipActionLogging" flag; it stops
     * runActionWithClient from finalizing the action log.
     */
    private boolean skipActionLogging;
    private Origin origin;
    private String originId;
    /**
     * Captured once at construction as ISO-8601 text and handed to the action log as the action's
     * start time.
     */
    private String start = Instant.now().toString();

    /**
     * Optional explicit argument array; getArgs falls back to a copy of argList while this is
     * null.
     */
    private String[] args;
    /**
     * Working argument list that is changed in place: initialize and lookup remove a consumed site
     * or client name from the front, and lookup appends config parameters to the end, so it must
     * be modifiable.
     */
    private List<String> argList;
    /**
     * Holds exit code, message and data. It is created lazily by getExitResult, so a null exit
     * code means no outcome has been recorded yet.
     */
    private ExitResult exitResult;

    //--------------------------------------------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------------------------------------------

    public ActionManager(final Base base, final String argString) {
        this.base = base;
        // Newlines are converted before the string is split into arguments, so multi-line action
        // text becomes one argument list.
        this.argList = CliUtils.argStringToList(CliUtils.convertNewLine(argString));
    }

    public ActionManager(final Base base, final List<String> argList) {
        this.base = base;
        this.argList = argList;
    }

    public ActionManager(final Base base, final String[] args) {
        // The array is copied into an ArrayList because Arrays.asList alone is fixed-size, and
        // initialize and lookup remove and append elements. A null array stays null, which
        // initialize treats like an empty list.
        this(base, args == null ? null : new ArrayList<>(Arrays.asList(args)));
    }

    //--------------------------------------------------------------------------------------------------------------
    // Methods
    //--------------------------------------------------------------------------------------------------------------

    public void initialize() {
        // With no arguments, lookup mode swaps in an empty modifiable list so lookup can later
        // append config parameters; a run instead ends with the help exit.
        if (argList == null || argList.size() == 0) {
            if (lookupOnly) {
                argList = new ArrayList<>(0);
            } else {
                setExitWithHelp();
            }
        } else {
            // The trimmed copy is used only for comparisons; the list element itself is not
            // changed.
            String arg1 = argList.get(0).trim();

            // If the supported cmd help arg, then no further processing
            if (arg1.equalsIgnoreCase("help") || arg1.equals("?") || arg1.equals("~") ||
                    (argList.size() == 1 && arg1.equalsIgnoreCase("--help"))) {
                // Reached for "help", "?" or "~" as the first argument with any number of
                // arguments, but for "--help" only when it is the only one. For example,
                // ["--help", "-a", "x"] goes on to the client parser instead.
                setExitWithHelp();
            } else if (clientName == null && site == null) {
                // Site detection happens only when neither site nor client name was preset. For
                // example, ["mysite", "-a", "getInfo"] sets site "mysite" and leaves ["-a",
                // "getInfo"], while ["-a", "getInfo"] sets site "", which determineClient treats
                // as blank.
                if (arg1.startsWith("-")) {
                    // This is a parameter, so set to empty
                    setSite("");
                } else {
                    // Not a parameter, so treat as site and remove from arg list
                    setSite(arg1);
                    argList.remove(0);
                }
            }

            // Runs for any non-empty argument list outside lookup mode, including the help branch
            // above. Lookups never initialize the action log.
            if (!lookupOnly) {
                ActionLog.initialize(base, parentClient);
            }
        }
    }

    /**
     * Given a site, finds the client.
     *
     * @param base core Base object
     * @param site site name to look up
     * @return the client bound to the site
     */
    public static CliClient getClientForSite(Base base, String site) {
        return getActionManagerForSite(base, site).getClient();
    }

    /**
     * Given a site, finds the ActionManager.
     *
     * @param base core Base object
     * @param site site name to look up
     * @return the action manager bound to the site
     */
    public static ActionManager getActionManagerForSite(Base base, String site) {
        // An empty list plus lookup mode keeps initialize from producing a help exit. Setting the
        // site first stops initialize from deriving a site from the arguments.
        ActionManager am = new ActionManager(base, new ArrayList<>());
        am.setSite(site);
        am.setLookupOnly(true);

        am.initialize();
        // Any resolution error ends up as a parameter-problem exit with a null client, so
        // getClientForSite then returns null.
        am.determineClient();

        return am;
    }

    public void run() {
        // Each later step runs only while no exit code exists, so help, lookup errors and action
        // results all end at the same reporting block below.
        initialize();
        if (getExitCode() == null) {
            determineClient();
            if (getExitCode() == null) {
                runActionWithClient();
            }
        }

        // Report the result and exit
        if (getExitCode() != null) {
            // The stream is picked by success. A found client's own settings take priority over
            // the base settings, so output follows the client's configuration when there is one.
            PrintStream ps = client == null
                    ? base.getSettings().getResultMessageStream(getExitCode() == ExitCode.SUCCESS)
                    : client.getSettings().getResultMessageStream(getExitCode() == ExitCode.SUCCESS);
            ps.println(getMessage());
            // Result data is printed only for the ExitResult2 subtype and only when data is
            // present.
            if (exitResult instanceof ExitResult2 && exitResult.getData() != null) {
                // Output the result data
                ps.println(exitResult.getData());
            }
            // Ends the JVM with the exit code's numeric value. This only happens when an exit code
            // was recorded; a run with no outcome returns normally.
            System.exit(getExitCode().value());
        }
    }

    public void determineClient() {
        try {
            // Precedence: a non-blank site, then an explicit client name, then the parent's client
            // name, then the configured "default" site, and last a search over every known client.
            if (StringUtils.isBlank(site)) {
                if (StringUtils.isNotBlank(clientName)) {
                    // Client name passed in
                    client = findClient(getArgs(), getClientNameListFromClient(clientName));
                } else if (parentClient != null) {
                    // Deduce client from parent
                    client = findClient(getArgs(), getClientNameListFromClient(parentClient.getClientName()));
                } else if (base.getConfig().hasKey("default")) {
                    // Use the default site
                    setSite("default");
                    lookup(site);
                } else {
                    client = findClient(getArgs(), getClientNameListAll());
                }
            } else {
                lookup(site);
            }
        } catch (Exceptions.ParameterClientException | Exceptions.InvalidActionClientException e) {
            // Search failures become a parameter-problem exit, which also clears the client so
            // that runActionWithClient does nothing.
            setExitWithParameterProblem(e.getMessage());
        }
    }

    public void runActionWithClient() {
        if (client != null) {
            // The parent and origin are set before doWork so that the parse helper sees them while
            // running the action.
            client.setParentClient(parentClient);

            // Execute the parsed client
            client.getParseHelper().setOrigin(origin);
            ExitResult exitResult = client.getParseHelper().doWork(argList);
            // The result file is applied before the result is stored, so the stored message and
            // data already reflect the file's contents.
            adjustForResultFile(exitResult);
            setExitResult(exitResult);

            // Runs only when analytics sharing is on and the origin is unset or cmd. A non-null
            // ACLI_SESSION property becomes the origin id, and ACLI_ORIGIN matching Origin.vscode
            // chooses that origin; any other value chooses Origin.shell.
            if (base.getService().getShareAnalytics() && (origin == null || origin == Origin.cmd)) {
                originId = CliUtils.resolveRuntimeProperty("ACLI_SESSION");
                if (originId != null) {
                    String value = CliUtils.resolveRuntimeProperty("ACLI_ORIGIN");
                    origin = Origin.vscode.isEqual(value) ? Origin.vscode : Origin.shell;
                }
            }

            // The client is attached to the result before finalizing, so the log can record which
            // client handled the action along with site, arguments and timing.
            if (base.getActionLog() != null && !skipActionLogging) {
                exitResult.setClient(client);
                base.getActionLog().finalize(exitResult, site, argList, start, origin, originId);
            }
        }
    }

    protected void adjustForResultFile(final ExitResult exitResult) {
        // Applies only to successful results whose client has a non-blank "resultFile" option. The
        // placeholders "@temp" and "@temp2" match in any case and resolve to the settings' temp
        // files.
        if (exitResult != null && exitResult.isSuccess()) {
            String resultFile = client.getOptionValue("resultFile");
            if (StringUtils.isNotBlank(resultFile)) {
                try {
                    if (resultFile.equalsIgnoreCase("@temp")) {
                        resultFile = client.getBase().getSettings().getTempFile().getAbsolutePath();
                    } else if (resultFile.equalsIgnoreCase("@temp2")) {
                        resultFile = client.getBase().getSettings().getTemp2File().getAbsolutePath();
                    }
                    // The file's UTF-8 text replaces the result data. The message is then cleared
                    // under "quiet" or cut to its summary otherwise.
                    exitResult.setData(client.getFileAsString(resultFile, "UTF-8"));
                    if (client.getFlag("quiet")) {
                        exitResult.setMessage(null);
                    } else {
                        exitResult.setMessage(exitResult.getMessageSummary());
                    }
                } catch (Exceptions.ClientException e) {
                    // If reading fails, only a warning is printed, and the result keeps its
                    // original data and message.
                    client.getOut().println("Warning. Ignored resultFile request due to a problems. " + e.getMessage());
                }
            }
        }
    }

    /**
     * Provide a list of possible clients. The search ends when it is successful.
     *
     * @param args           list of arguments that should include the "action" parameter
     * @param clientNameList possible client names
     * @return the client based on the full list of arguments
     */
    protected CliClient findClient(String[] args, List<String> clientNameList) throws Exceptions.ParameterClientException, Exceptions.InvalidActionClientException {
        // Candidates are tried in list order and the first that parses successfully wins. An empty
        // list skips the loop and ends with the "Unexpected error finding client." exception.
        final long start = System.currentTimeMillis();
        CliClient client = null;
        CliClient firstClient = null;
        CliClient firstGoodActionClient = null;
        for (String clientName : clientNameList) {
            Triple<CliClient, Boolean, Boolean> search = getClient(clientName, args);
            // A successful parse, including an accepted help request, ends the search at once.
            if (search.getMiddle()) {
                client = search.getLeft();
                break;
            }

            if (client == null) {
                if (firstClient == null) {
                    firstClient = search.getLeft();
                }

                // A missing action or duplicated argument is reported by the first client
                if (firstClient != null) {
                    // The first non-null candidate's parse errors are checked on every pass. A
                    // missing 'action' or a repeated argument would fail the same way for every
                    // client, so the search stops there and that client is returned even though
                    // its parse failed.
                    String message = getParseException(firstClient.getParseHelper().getJsapResult());
                    if (message.contains("'action' is required") || message.contains("cannot be declared more than once")) {
                        client = firstClient;
                        break;
                    }
                }

                // Remembers the first candidate whose action has metadata, even if its other
                // parameters failed to parse, so its parse error can be reported instead of an
                // invalid action.
                if (search.getRight()) {
                    if (firstGoodActionClient == null) {
                        firstGoodActionClient = search.getLeft();
                    }
                }
            }
        }

        if (client == null) {
            // No candidate knew the action. When at least one client loaded, the error names the
            // first client's action value; when none loaded at all, the generic error is thrown.
            if (firstGoodActionClient == null) {
                if (firstClient != null) {
                    throw new Exceptions.InvalidActionClientException(base.getText("cli", I18n.error_action_invalid,
                            firstClient.getString("action")));
                }
                throw new Exceptions.ParameterClientException("Unexpected error finding client.");
            }

            // Found a client with a valid action, but invalid parameters
            String shortProblem = getParseException(firstGoodActionClient.getParseHelper().getJsapResult());

            // A help request on a known action returns that client despite the parse errors, so
            // its help output is shown.
            if (firstGoodActionClient.getFlag("help")) {
                return firstGoodActionClient;
            }

            // Report the error
            if (!firstGoodActionClient.getSettings().isRunApp()) {
                // Full client help is logged first unless the settings mark this as running inside
                // an application.
                firstGoodActionClient.logMessage(firstGoodActionClient.getClientHelp());
            }
            // For example, the problem "Missing parameter x" with action "getIssue" on client "c1"
            // gives "Missing parameter x. Action was getIssue for the c1 client.", with the extra
            // sentence added when several candidates were tried.
            String error = CliUtils.endWithPeriod(shortProblem) + " Action was " + firstGoodActionClient.getString("action")
                    + " for the " + firstGoodActionClient.getClientName() + " client.";

            if (clientNameList.size() != 1) {
                error += " Other related clients were also attempted without success.";
            }

            throw new Exceptions.ParameterClientException(error);
        }

        // Search timing is logged only for a successful search; the error paths above leave
        // without it.
        base.settings.debugPerformance(start, "total client search");
        return client;
    }

    /**
     * Returns (client, success, goodAction): the loaded client or null, whether it should handle
     * the arguments, and whether its action has metadata or is otherwise accepted.
     */
    protected Triple<CliClient, Boolean, Boolean> getClient(String clientName, String[] args) throws Exceptions.ParameterClientException {
        long start = System.currentTimeMillis();
        CliClient client = null;
        boolean goodAction = false;
        JSAPResult result = null;
        boolean success = false;
        try {
            client = base.getClientByName(clientName);
            result = client.getParseHelper().jsapParse(client.getParseHelper().getJsap(), args);
            // The parse result is stored on the client's parse helper because findClient,
            // handleErrorCase and getJsonResponse read it back from there later.
            client.getParseHelper().setJsapResult(result);
            success = result.success();
            base.settings.debugLog9("Parse success: " + success);

            // An empty action means no action was given.
            String action = client.getString("action"); // could be ""

            ActionMetadata metadata = base.getMetadataManager().getActionMetadata(clientName, action, false);
            // goodAction starts as "metadata exists for this client and action", and the metadata
            // is stored on the client even when it is null.
            goodAction = metadata != null;
            client.setActionMetadata(metadata);

            if (success) {
                // On a successful parse, an empty action is accepted. An unknown action is
                // accepted only as an action-list help request, which prints the invalid-action
                // help right away; otherwise success turns false so the next candidate is tried.
                if ("".equals(action)) {
                    goodAction = true;
                } else if (!goodAction) {
                    goodAction = client.getParseHelper().isActionListHelpRequest(action);
                    if (goodAction) {
                        String listHelp = client.getHelpHelper().getInvalidActionHelp(action, null);
                        client.getOut().println(listHelp);
                    }
                    success = goodAction;
                }

                if (!success) {
                    base.settings.debugLog9("Action " + action + " not valid for client " + client.getClientName());
                }
            } else {
                // Parse failed; accept a help request unless there are other problems
                boolean hasProblems = hasProblemsOtherThanAction(result);
                // After a failed parse, a help flag or a "HELP" action counts as success only when
                // the only parse error concerns 'action'.
                boolean isHelp = result.userSpecified("help") || isHelpAction(action);

                success = isHelp && !hasProblems;
                if (!success && hasProblems) {
                    // Any other problem whose first message is an unexpected argument throws at
                    // once, which ends the whole search instead of moving on to the next
                    // candidate.
                    findAndThrowParsingUnexpectedArgumentException(result);
                }
            }
        } catch (Exceptions.ParameterClientException e) {
            // Rethrown so that a parameter problem stops findClient; other client exceptions below
            // only mark this candidate unsuccessful.
            throw e;
        } catch (Exceptions.ClientException e) {
            success = false;
        } finally {
            // In debug mode each attempt reports whether this client takes the action, and at
            // debug9 the failed attempts also log their parse problems.
            if (client != null && base.settings.debug) {
                String message = (success ? "Action being handled by " :
                        "Attempt unsuccessful for the ") + client.getClientName() + " client.";
                base.settings.getOut().println(message);
            }
            if (!success && base.settings.debug9 && result != null) {
                logProblems(client, result, clientName);
            }
        }
        base.settings.debugPerformance(start, clientName);
        return new ImmutableTriple<>(client, success, goodAction);
    }

    protected List<String> getClientNameListAll() {
        // An empty prefix asks Base for the full candidate list used when nothing narrows the
        // search.
        return Base.getClientNameList("");
    }

    protected List<String> getClientNameListFromClient(String clientName) {
        List<String> nameList = Base.getClientNameList(clientName);
        // When Base has no related names, the given name itself becomes the only candidate.
        if (nameList.isEmpty()) {
            nameList.add(clientName);
        }
        return nameList;
    }

    protected boolean isHelpAction(String action) {
        return action.equalsIgnoreCase("HELP");
    }

    protected boolean hasProblemsOtherThanAction(final JSAPResult result) {
        Iterator<?> iterator = result.getErrorMessageIterator();
        Object firstMessage = iterator.hasNext() ? iterator.next() : null;
        // True when there are two or more errors, or exactly one that does not mention 'action'.
        // For example, a single "Parameter 'action' is required." gives false, and no errors at
        // all also gives false.
        return firstMessage != null && (iterator.hasNext() || !firstMessage.toString().contains("'action'"));
    }

    public void findAndThrowParsingUnexpectedArgumentException(final JSAPResult result) throws Exceptions.ParameterClientException {
        Iterator<?> iterator = result.getErrorMessageIterator();
        // Only the first error message is inspected, and nothing is thrown unless it reports an
        // unexpected argument.
        Object message = iterator.hasNext() ? iterator.next() : null;
        if (message != null && message.toString().contains("Unexpected argument")) {
            throw new Exceptions.ParameterClientException(CliUtils.sanitizeJsapParsingMessage(message.toString()));
        }
    }

    protected String getParseException(final JSAPResult result) throws Exceptions.ParameterClientException {
        Iterator<?> iterator = result.getErrorMessageIterator();
        // Returns the sanitized first parse error, or "" when there is none, so callers can call
        // contains on it without a null check.
        return iterator.hasNext() ? CliUtils.sanitizeJsapParsingMessage(iterator.next().toString()) : "";
    }

    protected List<String> getParseMessageList(final JSAPResult result) throws Exceptions.ParameterClientException {
        List<String> messageList = new ArrayList<>();
        Iterator<?> iterator = result.getErrorMessageIterator();
        while (iterator.hasNext()) {
            // Collects every parse error in order, each passed through the same sanitizer as the
            // single-message helpers.
            messageList.add(CliUtils.sanitizeJsapParsingMessage(iterator.next().toString()));
        }
        return messageList;
    }

    protected void logProblems(final AbstractClient client, final JSAPResult result, final String clientName) {
        // Nothing is logged when the client failed to load, because there is no parse result to
        // describe.
        if (client != null) {
            StringBuilder stringBuilder = new StringBuilder();
            JsapUtils.addProblemsToBuilder(base, result, stringBuilder);
            base.settings.debugLog9(stringBuilder.toString().trim());
        }
    }

    //--------------------------------------------------------------------------------------------------------------
    // Static methods to get client info based on args
    //--------------------------------------------------------------------------------------------------------------


    public static JSONObject getLookupResponse(final Base base, final JSONObject args) throws Exceptions.ClientException {
        // Lookup mode resolves the client and reports whether the action can run, without running
        // it or logging it.
        return getResponse(base, args, true, null, null);
    }

    public static JSONObject getRunResponse(final Base base, final JSONObject args, Origin origin, final String originId) throws Exceptions.ClientException {
        return getResponse(base, args, false, origin, originId);
    }

    public static JSONObject getResponse(final Base base, final JSONObject args, boolean lookupOnly, Origin origin, final String originId) {
        long start = System.currentTimeMillis();
        // Expected request keys: "args" as an action string or a JSON array of strings, plus
        // optional "client", "site" and "skipActionLogging".
        Object argProperty = args == null ? null : args.get("args");
        String clientName = JsonUtils.getStringOrNull(args, "client");
        JSONObject json;
        if ((argProperty instanceof String) || (argProperty instanceof JSONArray)) {
            ActionManager actionManager;
            if (argProperty instanceof String) {
                actionManager = new ActionManager(base, (String) argProperty);
            } else {
                JSONArray array = (JSONArray) argProperty;
                String[] code = array == null ? null : new String[array.size()];
                if (code != null) {
                    for (int i = 0; i < array.size(); i++) {
                        // Array elements that are not strings leave null in their slots, so the
                        // argument array keeps the request's length and positions.
                        if (array.get(i) != null && (array.get(i) instanceof String)) {
                            code[i] = (String) array.get(i);
                        }
                    }
                }
                actionManager = new ActionManager(base, code);
            }

            actionManager.setClientName(clientName);
            actionManager.setOrigin(origin);
            actionManager.setOriginId(originId);

            actionManager.setLookupOnly(lookupOnly);

            // A non-null site set here stops initialize from reading the first argument as a site.
            actionManager.setSite(JsonUtils.getStringOrNull(args, "site"));
            actionManager.setSkipActionLogging(JsonUtils.getBoolean(args, "skipActionLogging"));

            actionManager.initialize();
            if (actionManager.getExitCode() == null) {
                actionManager.determineClient();
                if (!lookupOnly && actionManager.getExitCode() == null) {
                    actionManager.runActionWithClient();
                }
            }
            // The JSON reply is built for every outcome, including help and errors. Only lookups
            // that ended with no exit code also get the access-parameter check.
            json = actionManager.getJsonResponse(start);
            if (lookupOnly && actionManager.getExitCode() == null) {
                actionManager.verifyRequiredAccessParameters(json);
            }
        } else {
            // Requests without a usable "args" value get an HTTP 400 style error object and never
            // reach client resolution.
            json = WebHelper.getErrorResponse(400, "Missing or invalid args value. Should be a action string or JSON array of strings.");
        }
        return json;
    }

    public static ActionManager getActionManager(final Base base, final String clientName, final String argString,
                                                 boolean lookupOnly, Origin origin, final String originId) {
        List<String> list = CliUtils.argStringToList(argString);
        return getActionManager(base, clientName, list, lookupOnly, origin, originId);
    }

    public static ActionManager getActionManager(final Base base, final String clientName, final List<String> argList,
                                                 boolean lookupOnly, Origin origin, final String originId) {
        ActionManager actionManager = new ActionManager(base, argList);
        actionManager.setClientName(clientName);
        actionManager.setOrigin(origin);
        actionManager.setOriginId(originId);
        actionManager.setLookupOnly(lookupOnly);
        // Internal-origin calls always skip action logging, so nested actions are not logged as
        // separate user actions.
        if (Origin.isInternal(origin)) {
            actionManager.setSkipActionLogging(true);
        }

        actionManager.initialize();
        if (actionManager.getExitCode() == null) {
            actionManager.determineClient();
            if (!lookupOnly && actionManager.getExitCode() == null) {
                actionManager.runActionWithClient();
            }
        }

        return actionManager;
    }

    public static ExitResult runInternalAction(final Base base, final String clientName, final String argString) {
        // Runs the action with internal origin and returns its exit result, which getExitResult
        // creates if none was recorded, so it is never null.
        return getActionManager(base, clientName, argString, false, Origin.internal, null).getExitResult();
    }

    public static ExitResult runInternalAction(final Base base, final String clientName, final List<String> argList) {
        return getActionManager(base, clientName, argList, false, Origin.internal, null).getExitResult();
    }

    //--------------------------------------------------------------------------------------------------------------
    // JSON
    //--------------------------------------------------------------------------------------------------------------

    public JSONObject getJsonResponseBase(final long start) throws Exceptions.ClientException {
        JSONObject json = new JSONObject();

        // With no exit code recorded, the reply reports SUCCESS and an exit value of 0.
        ExitCode exitCode = getExitCode() == null ? ExitCode.SUCCESS : getExitCode();
        json.put("exitCode", exitCode.toString());
        json.put("exitValue", getExitCode() == null ? 0 : getExitCode().value());
        long end = System.currentTimeMillis();
        // Elapsed milliseconds measured from the caller's start time, not from this object's
        // construction.
        json.put("responseTime", end - start);
        return json;
    }

    protected String getMessageForLookup(String site, final String clientName) {
        // For example, blank site with client "c1" gives "Successful lookup of client c1.", and
        // site "s1" gives "Successful lookup of site s1.".
        String siteOrClient = StringUtils.isBlank(site) ? "client " + clientName : "site " + site;
        return "Successful lookup of " + siteOrClient + ".";
    }

    public JSONObject getJsonResponse(final long start) {
        JSONObject json;
        try {
            // Special case to handle a client with help while in lookup mode
            if (lookupOnly && client != null && client.getParseHelper().getJsapResult() == null &&
                    (getExitCode() == null || getExitCode().value() == 0)) {
                setExitResult(client.getParseHelper().doParseOnly(argList));
            }

            json = getJsonResponseBase(start);

            if (lookupOnly) {
                // A lookup reports its recorded message with trailing whitespace removed, or a
                // generated success message when none exists.
                json.put("message", getMessage() == null ? getMessageForLookup(site, getClientName())
                        : StringUtils.stripEnd(getMessage(), null));
            } else {
                // Run mode reports the result's summary message and its data.
                json.put("message", getExitResult().getMessageSummary());
                json.put("data", getExitResult().getData());
            }

            json.put("site", site == null ? "" : site);

            // A lookup reports the related cloud client name when the server address is a cloud
            // address.
            json.put("client", lookupOnly ? getCloudAdjustedClientName() : getClientName());

            boolean hasAction = false;
            if (client != null) {
                String action = client.getString("action");
                json.put("action", action);

                ActionMetadata actionMetadata = base.getMetadataManager().getActionMetadata(client.getClientName(), action, false);
                // An action without metadata rewrites the reply as a parameter problem, dropping
                // "site" and "action" from it. An empty action without metadata leaves the reply
                // unchanged.
                if (actionMetadata == null) {
                    if (!"".equals(action)) {
                        // Not a valid action
                        json.remove("site");
                        json.remove("action");

                        json.put("exitCode", ExitCode.PARAMETER_PROBLEM.toString());
                        json.put("exitValue", ExitCode.PARAMETER_PROBLEM.value());
                        json.put("message", client.getBase().getParameterErrorMessage(
                                client.getText(I18n.error_action_invalid, action)));
                    }
                } else {
                    client.setActionMetadata(actionMetadata);
                    // The action counts as runnable only when metadata was found and the exit
                    // value recorded in the reply is 0.
                    hasAction = JsonUtils.getInteger(json, "exitValue") == 0;
                    json.put("category", actionMetadata.getCategory());
                }
            }
            if (lookupOnly) {
                json.put("runnable", hasAction);
            }

            if (StringUtils.isNotBlank(getClientName())) {
                // The metadata superclass of the reported client name is added whenever that name
                // is not blank.
                String superClassName = base.getMetadataManager().getSuperClass(getClientName());
                json.put("superClass", superClassName);
            }
        } catch (Exceptions.ClientException e) {
            // A client exception replaces the whole reply with a single "error" element holding
            // its message.
            json = JsonUtils.getElementJson("error", e.getMessage());
        }
        return json;
    }

    //--------------------------------------------------------------------------------------------------------------
    // Lookup-related
    //--------------------------------------------------------------------------------------------------------------

    public void lookup(final String site) {
        // Expands a site through its config entry, an argument string whose first token may name a
        // client, and merges those arguments behind the user's. The site parameter shadows the
        // field, so the code below still sees the name after the field is cleared.
        CliClient foundClient = null;
        boolean dynamic = false;
        List<String> clientNameList = null;
        final long start = System.currentTimeMillis();

        String helpClientName = null;
        String configLookup = base.getConfig().lookup(site);
        if (configLookup != null) {
            configLookup = configLookup.trim();
            List<String> tempArgList = CliUtils.argStringToList(CliUtils.convertNewLine(configLookup).trim());

            if (StringUtils.isBlank(clientName)) {
                // Try for the client name
                clientName = tempArgList.get(0);
                // A config entry that starts with a parameter names no client. The user's first
                // argument is then used as the client name when it is not a parameter, and it is
                // removed from the arguments.
                dynamic = stringIsParameter(clientName);
                if (dynamic) {
                    clientName = null;
                    if (argList.size() > 0 && !stringIsParameter(argList.get(0))) {
                        clientName = argList.get(0);
                        dynamic = false;
                        argList.remove(0);
                    }
                } else {
                    // There is a client name, so remove it from the list
                    clientName = tempArgList.get(0);
                    tempArgList.remove(0);
                }
            }

            if (!dynamic) {
                // When it is not a parameter, the user's first remaining argument may name a
                // client directly. It is removed whether or not a client by that name exists.
                if (argList.size() > 0 && !stringIsParameter(argList.get(0))) {
                    // First argument may name the client
                    foundClient = base.getClientByNameOrNull(argList.get(0));
                    helpClientName = null;
                    argList.remove(0);
                }
                if (foundClient == null) {
                    helpClientName = clientName;
                    // Related names for the configured client turn this into a search. With no
                    // related names, the exact client is loaded; if that fails too, nothing is
                    // found and no help client name remains.
                    clientNameList = Base.getClientNameList(clientName);
                    if (clientNameList.isEmpty()) {
                        // Find the generic client
                        foundClient = base.getClientByNameOrNull(clientName);
                        if (foundClient == null) {
                            helpClientName = null;
                            base.settings.debugLog("Client not found for " + clientName);
                        }
                    } else {
                        dynamic = true;
                    }
                }
            }

            // Put the parameters from the config file after the ones from the user
            argList.addAll(tempArgList);
            base.settings.debugLog9("Augmented args: " + CliUtils.listToSeparatedString(argList, " "));
        } else {
            // Without a config entry the site field is cleared, so the reply reports an empty
            // site.
            setSite(null);
        }

        if (!dynamic && foundClient == null) {
            // When there is no config entry and no search, the site text itself is tried as a
            // client name, so a client's own name works as a site.
            foundClient = base.getClientByNameOrNull(site);
        }

        if (foundClient == null) {
            if (dynamic) {
                try {
                    if (clientNameList == null) {
                        clientNameList = getClientNameListAll();
                    }
                    // The search runs over the related names, or over every client when there are
                    // none. Its errors become a parameter problem below.
                    foundClient = findClient(argList.toArray(new String[0]), clientNameList);
                    // Records a parse or invalid-action error from the found client, which blocks
                    // the follow-up steps guarded by the exit code check.
                    handleErrorCase(foundClient);
                    if (getExitCode() == null) {
                        if (foundClient == null) {
                            if (helpClientName == null) {
                                setExitWithNotFound();
                            } else {
                                // When the search finds nothing, the configured client is loaded
                                // by name so that its help can still be shown; a not-found exit
                                // happens only if that fails too.
                                foundClient = base.getClientByNameOrNull(helpClientName);
                                if (foundClient == null) {
                                    setExitWithNotFound();
                                }
                            }
                        } else if (foundClient != null) {
                            if (foundClient.getFlag("help")) {
                                // A help request found by the search is handed to the parse
                                // helper's error handling, which produces the help output.
                                foundClient.getParseHelper().handleErrorCase();
                            } else {
                                if (parentClient != null) {
                                    foundClient.setParentClient(parentClient);
                                    // The parent's configuration is shared only when the site had
                                    // no config entry of its own.
                                    foundClient.setShareParentConfig(configLookup == null);
                                }
                            }
                        }
                    }
                } catch (Exceptions.ParameterClientException | Exceptions.InvalidActionClientException e) {
                    setExitWithParameterProblem(e.getMessage());
                }
            } else {
                // The message depends on the case: no client name gives the site not-found
                // message, a client name equal to the site gives the client not-found message, and
                // anything else means the site's config names a missing client.
                setExitWithParameterProblem(clientName == null ? base.getNotFoundMessage(site)
                        : (clientName.equals(site) ? base.getNotFoundClientMessage(site) : base.getBadConfigMessage(site)));
            }
        }

        if (foundClient != null) {
            // The parent is attached again here, so every successful lookup path leaves the client
            // linked to it.
            foundClient.setParentClient(parentClient);
            this.client = foundClient;
        }
        base.settings.debugPerformance(start, "total");

        // Set the application name for UPM clients
        if (client instanceof UpmClient) {
            ((UpmClient) client).setApplication(helpClientName);
        }
    }

    protected boolean stringIsParameter(String clientName) {
        // A leading "-" after trimming marks a parameter; the string must not be null.
        return clientName.trim().startsWith("-");
    }

    protected void verifyRequiredAccessParameters(final JSONObject json) {
        // Only remote clients are checked. Access parameter names come from the metadata of the
        // client name already written to the reply, which may be the cloud-adjusted name.
        if (getClient() instanceof DefaultRemoteClient) {
            DefaultRemoteClient client = (DefaultRemoteClient) getClient();

            JSONArray accessParameters = base.getMetadataManager().getClientMetadata(JsonUtils.getString(json, "client")).getAccessParameters();
            List<Object> list = accessParameters == null ? new ArrayList<>() : Arrays.asList(accessParameters.toArray());
            // When both "token" and "password" are listed, either one is enough, and each case
            // then calls the combined check.
            boolean dualToken = list.contains("token") && list.contains("password");
            for (final Object item : list) {
                if (item instanceof String) {
                    try {
                        switch ((String) item) {
                            case "server":
                                client.verifyRequiredServer();
                                break;
                            case "token":
                                // An anonymous user skips the token check. Control then falls
                                // through into the password case, whose own anonymous check also
                                // skips verification before the break.
                                if (!("anonymous".equalsIgnoreCase(client.getUser()))) {
                                    if (dualToken) {
                                        client.verifyRequiredTokenOrPassword();
                                    } else {
                                        client.verifyRequiredToken();
                                    }
                                    break;
                                }
                            case "password":
                                if (!("anonymous".equalsIgnoreCase(client.getUser()))) {
                                    if (dualToken) {
                                        client.verifyRequiredTokenOrPassword();
                                    } else {
                                        client.verifyRequiredPassword();
                                    }
                                }
                                break;
                        }
                    } catch (Exceptions.ClientException e) {
                        // The first failing check is written to the reply, and the loop stops so
                        // that only one missing parameter is reported.
                        json.put("requiredParameter", item);
                        json.put("requiredMessage", e.getMessage());
                        break;
                    }
                }
            }
        }
    }

    protected ExitResult handleErrorCase(final CliClient client) {
        if (client != null) {
            String action = client.getString("action");
            // Records the client's error result when its stored parse failed, or when a non-empty
            // action is not valid for it.
            if (!client.getParseHelper().getJsapResult().success() || ((!"".equals(action) && !client.getParseHelper().isValidAction(action)))) {
                setExitResult(client.getParseHelper().handleErrorCase());
            }
        }
        return null;
    }

    protected void setExitWithParameterProblem(final String error) {
        // Clearing the client makes run print through the base settings and lets getClientName
        // fall back to the stored client name.
        this.client = null;
        setExitCode(ExitCode.PARAMETER_PROBLEM);
        String message = base.getParameterErrorMessage(error);
        setMessage(message);
    }

    protected void setExitWithFailure(final String error) {
        this.client = null;
        setExitCode(ExitCode.FAILURE);
        String message = base.getParameterErrorMessage(error);
        setMessage(message);
    }

    protected void setExitWithHelp() {
        // Unlike the other exits, help keeps the client, so later output can still use it.
        setExitCode(ExitCode.HELP);
        setMessage(getHelpMessage());
    }

    protected void setExitWithNotFound() {
        this.client = null;
        // A missing client is reported with the CLIENT_EXCEPTION code, not as a parameter problem.
        setExitCode(ExitCode.CLIENT_EXCEPTION);
        String message = base.getNotFoundClientMessage();
        setMessage(message);
    }

    protected String getHelpMessage() {
        return base.getText("cli", I18n.info_help_panel);
    }

    //--------------------------------------------------------------------------------------------------------------
    // Getters and setters
    //--------------------------------------------------------------------------------------------------------------

    protected void setExitResult(final ExitResult exitResult) {
        // Null is ignored so that a result recorded earlier, such as a help exit, is not lost when
        // a later step returns nothing.
        if (exitResult != null) {
            this.exitResult = exitResult;
        }
    }

    public ExitResult getExitResult() {
        if (exitResult == null) {
            // Created on first access so that getters never return null; its exit code stays null
            // until a step records one.
            exitResult = new ExitResult(null, null);
        }
        return exitResult;
    }

    public String getCloudAdjustedClientName() {
        String clientName = getClientName();
        // Only a remote client whose metadata names a related cloud client is switched. Its
        // "server" option is checked first, and the site's raw config entry is used when that
        // option is blank.
        if (getClient() instanceof DefaultRemoteClient && StringUtils.isNotBlank(clientName)) {
            String cloudClientName = base.getMetadataManager().getClientMetadata(clientName).getRelatedCloudClient();
            if (cloudClientName != null) {
                String s = getClient().getString("server");
                if (StringUtils.isBlank(s) && StringUtils.isNotBlank(getSite())) {
                    s = base.getConfig().lookup(getSite());
                }
                if (CliUtils.isCloudAddress(s)) {
                    clientName = cloudClientName;
                }
            }
        }
        return clientName;
    }

    String[] getArgs() {
        // Returns the explicit array when present, otherwise a fresh array copied from the current
        // working list.
        return args == null ? argList.toArray(new String[0]) : args;
    }

    public boolean isNull() {
        // True while no step has recorded an outcome.
        return getExitCode() == null;
    }

    public boolean isSuccess() {
        return !isNull() && getExitCode() == ExitCode.SUCCESS;
    }

    public boolean isHelp() {
        return !isNull() && getExitCode() == ExitCode.HELP;
    }

    public ExitCode getExitCode() {
        return getExitResult().getExitCode();
    }

    public void setExitCode(final ExitCode exitCode) {
        getExitResult().setExitCode(exitCode);
    }

    public String getClientName() {
        // Uses the found client's own name first, then the stored client name, and "" when both
        // are missing.
        return client == null ? clientName == null ? "" : clientName : client.getClientName();
    }

    public CliClient getClient() {
        return client;
    }

    public void setClient(CliClient client) {
        this.client = client;
    }

    public String getSite() {
        return site;
    }

    public void setSite(final String site) {
        this.site = site;
    }

    public String getMessageSummary() {
        // A success is summarized by the first line of its message only; other outcomes keep the
        // full message.
        return isSuccess() ? StringUtils.substringBefore(getExitResult().getMessage(), "\n") : getExitResult().getMessage();
    }

    public String getMessage() {
        return getExitResult().getMessage();
    }

    public void setMessage(final String message) {
        getExitResult().setMessage(message);
    }

    public void setClientName(final String clientName) {
        this.clientName = clientName;
    }

    public String getParentName() {
        // Returns "" rather than null when there is no parent.
        return parentClient == null ? "" : parentClient.getClientName();
    }


    public AbstractClient getParentClient() {
        return parentClient;
    }

    public void setParentClient(final AbstractClient parentClient) {
        this.parentClient = parentClient;
    }

    public List<String> getArgList() {
        return argList;
    }

    public void setArgList(List<String> argList) {
        this.argList = argList;
    }

    public Origin getOrigin() {
        return origin;
    }

    public void setOrigin(Origin origin) {
        this.origin = origin;
    }

    public String getOriginId() {
        return originId;
    }

    public void setOriginId(String originId) {
        this.originId = originId;
    }

    public void setLookupOnly(boolean lookupOnly) {
        this.lookupOnly = lookupOnly;
    }

    public void setSkipActionLogging(boolean skipActionLogging) {
        this.skipActionLogging = skipActionLogging;
    }

    public void debug() {
        // Prints the resolved state straight to standard output, separate from the settings
        // streams used elsewhere.
        StringBuilder builder = new StringBuilder();
        PrettyUtils.appendLine(builder, "Site", site);
        PrettyUtils.appendLine(builder, "Client", getClient());
        PrettyUtils.appendLine(builder, "Client name", getClientName());
        PrettyUtils.appendLine(builder, "Lookup only", lookupOnly);
        PrettyUtils.appendLine(builder, "Arg list", argList);
        PrettyUtils.appendLine(builder, "Exit code", getExitCode());
        PrettyUtils.appendLine(builder, "Message", getMessage());
        System.out.println(builder.toString());
    }
}
