/*
 * Parses a client's command-line arguments with JSAP and runs the chosen action through the
 * client, turning every outcome into an ExitResult with an exit code and message. The string and
 * list forms of doWork normalize input into an argument array; the array form parses (registering
 * dynamic parameters when the action declares them) and either hands the result to the client or
 * builds help or problem text. The JSAPResult form applies settings, runs process, and then calls
 * client.finalProcessing. The JSAP definition, last parse result, parameter list and caret pattern
 * are cached in fields and reused across calls.
 */
package com.galdalin.common.cli.helpers;

import com.galdalin.cli.cli.I18n;
import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.ExitCode;
import com.galdalin.common.cli.ExitResult;
import com.galdalin.common.cli.Origin;
import com.galdalin.common.cli.metadata.ActionMetadata;
import com.galdalin.common.cli.metadata.ParameterMetadata;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsapUtils;
import com.martiansoftware.jsap.IDMap;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.Switch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;

/**
 * Helper class for command line argument parsing and command execution
 */
public class ParseHelper extends Helper {

    /**
     * Loaded lazily by getJsap from the metadata manager using the client name, then reused;
     * jsapParse may register extra parameters into it.
     */
    protected JSAP jsap;
    protected JSAPResult jsapResult;
    protected List<Parameter> parameterList;

    protected Origin origin;
    /**
     * Stays null until setCaretQuotePattern builds it; while null, caretQuoteReplace returns its
     * input unchanged.
     */
    protected Pattern caretQuotePattern;

    public ParseHelper(AbstractClient client) {
        super(client);
    }

    public JSAP getJsap() {
        if (jsap == null) {
            jsap = client.getBase().getMetadataManager().getJsapNoException(client.getClientName());
        }
        return jsap;
    }

    public void setJsap(JSAP jsap) {
        this.jsap = jsap;
    }

    public JSAPResult getJsapResult() {
        return jsapResult;
    }

    public void setJsapResult(JSAPResult jsapResult) {
        this.jsapResult = jsapResult;
    }

    /**
     * Reads the jsap field directly rather than calling getJsap, so getJsap or setJsap must have
     * run first. The list is built once, so parameters registered later are not included until
     * setParameterList replaces it.
     */
    public List<Parameter> getParameterList() {
        if (parameterList == null) {
            parameterList = new ArrayList<>();
            IDMap map = jsap.getIDMap();
            for (Iterator iter = map.idIterator(); iter.hasNext(); ) {
                Object x = iter.next();
                parameterList.add(jsap.getByID((String) x));
            }
        }
        return parameterList;
    }

    public void setParameterList(List<Parameter> parameterList) {
        this.parameterList = parameterList;
    }

    /**
     * Parses once to learn the action, looks up its metadata and stores it on the client. If the
     * action declares dynamic parameters and the client supplies some, they are registered and the
     * arguments are parsed again so those options are recognized. The jsapResult field keeps the
     * first parse, but doWork overwrites it with the returned value. If the metadata lookup fails,
     * the trace is printed and the first result is returned.
     */
    public JSAPResult jsapParse(JSAP jsap, String[] args) {
        JSAPResult result = getJsap().parse(args);
        String action = result.getString("action");
        jsapResult = result;

        ActionMetadata actionMetadata = null;
        try {
            actionMetadata = client.getBase().getMetadataManager().getActionMetadata(client.getClientName(), action, false);
            client.setActionMetadata(actionMetadata);
        } catch(Exceptions.ClientException ex) {
            ex.printStackTrace();
        }

        if (actionMetadata != null) {
            if (actionMetadata.hasDynamicParameters()) {

                Map<String, ParameterMetadata> map = client.getDynamicParameterMap();
                if (map != null && !map.isEmpty()) {
                    try {
                        // Registration messages go to the client's output only in verbose mode;
                        // otherwise null is passed as the stream.
                        JsapUtils.registerParametersWithForgiveness(jsap, map, client.getVerbose() ? client.getOut() : null);

                        result = getJsap().parse(args);
                    } catch (JSAPException ex) {
                        // On a registration error only a warning is printed, and the first parse
                        // result is returned.
                        client.getOut().println("Warning. Error registering automation defined parameters. " + ex.getMessage());
                    }
                }
            }
        }

        return result;
    }

    /**
     * Reads the jsapResult field, so a parse must already have happened. A help request yields
     * help text with ExitCode.HELP; any other failure yields the parse problems with
     * PARAMETER_PROBLEM, preceded by the client help unless the client runs as an app.
     */
    public ExitResult handleErrorCase() {

        StringBuilder sb = new StringBuilder();

        ExitCode exitCode;
        if (getJsapResult().getBoolean("help")) {
            client.getHelpHelper().addHelpToBuilder(sb);
            exitCode = ExitCode.HELP;
        } else {

            if (!client.getSettings().isRunApp()) {
                sb.append(client.getClientHelp());
            }

            JsapUtils.addProblemsToBuilder(client.getBase(), getJsapResult(), sb);
            exitCode = ExitCode.PARAMETER_PROBLEM;
        }

        return new ExitResult(exitCode, sb.toString());
    }

    /**
     * Edits the map in place, keyed by usage name. A switch whose value is null, "", "false" or
     * "f" is removed; any other value is kept with a null value, so presence alone means on. A
     * non-switch with a null value is removed. Example: {verbose=true, file=null} becomes
     * {verbose=null}. Keys that match no parameter are left alone.
     */
    public Map<String, String> handleSwitchParameters(Map<String, String> map) throws Exceptions.ClientException {

        for (Parameter p: getParameterList()) {

            String v = map.get(p.getUsageName());
            if (p instanceof Switch) {
                if (v == null || v.equals("") || v.equals("false") || v.equals("f")) {
                    map.remove(p.getUsageName());
                } else {
                    map.put(p.getUsageName(), null);
                }
            } else if (v == null) {
                map.remove(p.getUsageName());
            }
        }

        return map;
    }

    /**
     * Run JSAP parse only and does not process the command
     * @param origList
     */
    public ExitResult doParseOnly(List<String> origList) {
        // Returns null when the parse succeeds without help, so callers treat null as no problem.
        // Unlike jsapParse, no dynamic parameters are registered here.
        ExitResult result = null;
        try {
            jsapResult = getJsap().parse(origList.toArray(new String[0]));

            if (!jsapResult.success() || jsapResult.getBoolean("help")) {
                result = handleErrorCase();
            }
        } catch (Exception e) {
            result = new ExitResult(ExitCode.FAILURE, "Exception: " + CliUtils.exceptionMessage(e));
        }
        return result;
    }

    public ExitResult doWork(String[] args) {
        ExitResult result;

        try {
            // An earlier result, for example from doParseOnly, is reused and args are ignored,
            // unless the client runs as an app, where each call brings new arguments.
            if (jsapResult == null || client.getSettings().isRunApp()) {
                jsapResult = jsapParse(getJsap(), args);
            }

            if (jsapResult.success() && !jsapResult.getBoolean("help")) {
                result = client.doWork(jsapResult);
            } else {
                result = handleErrorCase();
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = new ExitResult(ExitCode.FAILURE, "Exception: " + CliUtils.exceptionMessage(e));
        }

        return result;



    }

    /**
     * finalProcessing sits in a finally block, so it runs even when process throws. Its own
     * exceptions are swallowed and shown only in debug mode. doWorkSetup runs before the try, so
     * an exception there skips finalProcessing.
     */
    public ExitResult doWork(JSAPResult result) {

        ExitResult exitResult;

        doWorkSetup(result);

        try {
            exitResult = process();

        } finally {
            try {
                client.finalProcessing();
            } catch (Exception e) {
                if (client.getDebug()) {
                    client.getOut().println("Exception in final processing ignored: " + CliUtils.exceptionMessage(e));
                    e.printStackTrace();
                }
            }
        }

        return exitResult;

    }

    /**
     * Applies the special, verbose and debug settings from the parse result.
     * @param result
     */
    public void doWorkSetup(JSAPResult result) {
        // userSpecified guards keep parser defaults from overwriting settings already on the
        // client.
        if (result.userSpecified("special")) {
            client.setSpecial(result.getString("special"));
        }
        // The pattern is rebuilt from the client's current special caret after the special value
        // has been applied.
        setCaretQuotePattern();

        if (result.userSpecified("verbose")) {
            client.setVerbose(result.getBoolean("verbose"));
        }
        if (result.userSpecified("debug")) {
            client.setDebug(result.getBoolean("debug"));
        }

        if (client.getDebug() && getJsap() != null) {
            client.getInfoHelper().printJsapParameters(getJsap().getIDMap(), result);
        }

    }

    /**
     * Unlike doWorkForRunApps, this form does no caret-quote replacement before splitting.
     */
    public ExitResult doWork(String args) {

        return doWork(CliUtils.argStringToList(CliUtils.convertNewLine(args)));
    }

    /**
     * Converts new lines and caret quoting in the command string before processing it.
     * @param args
     */
    public ExitResult doWorkForRunApps(String args) {

        // The caret replacement runs on the whole trimmed string before it is split, so each
        // caret-quoted segment is already in double quotes when argStringToList sees it.
        String command = CliUtils.convertNewLine(args).trim();
        setCaretQuotePattern();
        command = caretQuoteReplace(command);
        return doWork(CliUtils.argStringToList(command));

    }

    /**
     * Drops entries made up only of new lines, then processes the remaining arguments.
     * @param inList
     */
    public ExitResult doWork(List<String> inList) {

        // The explicit empty-string branch is needed because StringUtils.containsOnly returns true
        // for an empty string, which would otherwise drop it. Example: ["-a", "\n\n", ""] becomes
        // ["-a", ""].
        List<String> list = new ArrayList<>();
        for (String s : inList) {
            if ("".equals(s)) {
                list.add(s);
            } else if (!StringUtils.containsOnly(s, "\n")) {
                list.add(s);
            }
        }

        return doWork(list.toArray(new String[list.size()]));
    }

    /**
     * Validates and runs the requested action, mapping exceptions to exit results.
     */
    protected ExitResult process() {
        // The upper-cased action is used for validation and permission checks, while the original
        // spelling appears in the denial message.
        ExitResult exitResult;

        try {
            String ac = client.getString("action");
            String action = ac.toUpperCase();

            Map<String, String> saveMap = null;
            if (client.getParentClient() != null) {
                // For a child client running a RUN action without keepreplacementvariables, the
                // replacement map is copied and restored in the finally block. Changes the nested
                // run makes to it are therefore discarded.
                if (!client.hasOption("keepreplacementvariables") && action.startsWith("RUN")) {
                    saveMap = new HashMap<>(client.getReplaceMap());
                }
            }

            try {
                // An action must have metadata to be valid and must not be denied for the current
                // origin; either failure is thrown so it is mapped by the catches below.
                if (client.getParseHelper().isValidAction(action)) {
                    if (isAllowedAction(action, origin)) {
                        exitResult = client.handleActionRequest();
                    } else {
                        throw new Exceptions.ClientSpecificException("Client " + client.getClientName() + " denied action " + ac +
                                " for origin " + origin + ".");
                    }
                } else {
                    throw new Exceptions.InvalidActionClientException(client.getText(I18n.error_action_invalid, action));
                }
            } finally {
                if (saveMap != null) {
                    client.setReplaceMap(saveMap);
                }
            }
        } catch (Exceptions.RemoteRestException e) {
            if (client.getVerbose()) {
                e.printStackTrace(client.getErr());
            }
            // With continue set on a single-item get action, a not-found error becomes SUCCESS
            // with an ignore note, so a batch can go on.
            if (e instanceof Exceptions.RemoteResourceNotFoundException && isContinueWithGetActions()) {
                exitResult = new ExitResult(ExitCode.SUCCESS, e.getMessage() + client.getText(I18n.segment_misc_ignore));
            } else {
                exitResult = new ExitResult(ExitCode.REMOTE_EXCEPTION, client.getText(I18n.error_remote) + " " + CliUtils.exceptionMessage(e));
            }
        } catch (Exceptions.ParameterClientException e) {
            if (client.getVerbose()) {
                e.printStackTrace(client.getErr());
            }
            exitResult = new ExitResult(ExitCode.PARAMETER_PROBLEM, client.getBase().getParameterErrorMessage(CliUtils.exceptionMessage(e)));
        } catch (Exceptions.InvalidActionClientException e) {
            if (client.getVerbose()) {
                e.printStackTrace(client.getErr());
            }
            // Tries to turn the invalid action into context help, falling back to the exception
            // message.
            exitResult = new ExitResult(ExitCode.PARAMETER_PROBLEM, client.getParseHelper().handleInvalidActionHelp(e));

        } catch (Exceptions.ClientSpecificException e) {
            if (client.getVerbose()) {
                e.printStackTrace(client.getErr());
            }
            exitResult = new ExitResult(ExitCode.CLIENT_SPECIFIC_EXCEPTION, client.getText(I18n.error_client) + " " + CliUtils.exceptionMessage(e));
        } catch (Exceptions.SqlClientException e) {
            if (client.getVerbose()) {
                e.printStackTrace(client.getErr());
            }
            exitResult = new ExitResult(ExitCode.SQL_EXCEPTION, client.getText(I18n.error_sql) + " " + CliUtils.exceptionMessage(e));
        } catch (Exceptions.ClientException e) {
            if (client.getVerbose()) {
                e.printStackTrace(client.getErr());
            }
            if (e instanceof Exceptions.NotDefinedException && isContinueWithGetActions()) {
                exitResult = new ExitResult(ExitCode.SUCCESS, e.getMessage() + client.getText(I18n.segment_misc_ignore));
            } else {
                exitResult = new ExitResult(ExitCode.CLIENT_EXCEPTION, client.getText(I18n.error_client) + " " + CliUtils.exceptionMessage(e));
            }
        } catch (Exception e) {
            // Unexpected exceptions are always printed with their stack trace, whatever the
            // verbose setting.
            client.getErr().println("Unexpected error occurred handling request.\nCause: " + CliUtils.exceptionMessage(e));
            e.printStackTrace(client.getErr());
            exitResult = new ExitResult(ExitCode.FAILURE, "Unexpected error occurred handling request.\nCause: " + CliUtils.exceptionMessage(e));
        }

        return exitResult;
    }

    /**
     * @return
     *  True if -continue flag is true and is a Get type action (not listType)
     */

    protected boolean isContinueWithGetActions() {
        // Needs action metadata already set on the client. Example: continue plus a get action
        // that is not a list action gives true; a list action gives false.
        return (client.getFlag("continue") && client.getActionMetadata().isTypeGet() && !client.getActionMetadata().isListAction());
    }

    protected void setCaretQuotePattern() {

        // When the caret is a single space no pattern is built, and any earlier pattern is kept
        // because the field is not cleared.
        if (!" ".equals(client.getSpecialCaret())) {
            String caret = CliUtils.escapeRegex(client.getSpecialCaret());

            // Group 1 captures the start of a line or a preceding space, so the quote must begin a
            // word. Group 2 lazily captures the text between doubled carets, and the lookahead
            // needs a space or line end after the closing pair without consuming it, so adjacent
            // quoted words can still match. DOTALL lets the quoted text span new lines. Example
            // with caret ^: "x ^^a b^^ y" gives group 1 " " and group 2 "a b".
            caretQuotePattern = Pattern.compile(
                    "((?:^)|(?: ))" + caret + "{2}(.*?)" + caret + "{2}(?=(?:$)|(?: ))",
                    Pattern.MULTILINE | Pattern.DOTALL);


        }

    }
    /**
     * A null pattern returns the input as is, even null; with a pattern set, a null input returns
     * an empty string.
     */
    public String caretQuoteReplace(String s) {
        if (caretQuotePattern == null) {
            return s;
        }

        StringBuffer sb = new StringBuffer();

        if (s != null) {
            Matcher matcher = caretQuotePattern.matcher(s);

            while (matcher.find()) {
                // A single trailing backslash is doubled so it cannot escape the closing quote,
                // as in JsapUtils.jsapParameter.
                String text = matcher.group(2);
                // Group 1 is put back so the space or line start before the quote survives the
                // replacement.
                String replacement = matcher.group(1) + CliUtils.doubleQuoteString(text + (text.endsWith("\\") && !text.endsWith("\\\\") ? "\\" : ""));
                // quoteReplacement keeps any $ or backslash in the replacement literal instead of
                // letting appendReplacement read them as group references.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
            }
            matcher.appendTail(sb);
        }

        return sb.toString();
    }

    public void setOrigin(Origin origin) {
        this.origin = origin;
    }

    /**
     * Return action context exception message for the action.
     *
     * @param e - exception thrown by jsap
     * @return exception message for the invalid action (may just be generic message)
     */
    protected String handleInvalidActionHelp(Exception e) {

        // When help text is found, the builder it filled is printed to the client's output and the
        // help result is returned; otherwise the raw exception message is returned.
        String result = null;
        String action = getActionFromException(e);
        if (action != null) {
            StringBuilder sb = new StringBuilder();
            result = client.getHelpHelper().getInvalidActionHelp(action, sb);
            if (result != null) {
                client.getOut().println(sb.toString());
            }
        }

        return (result == null) ? e.getMessage() : result;
    }

    protected String getActionFromException(Exception e) {

        return getActionFromExceptionMessage(e.getMessage());
    }

    protected String getActionFromExceptionMessage(String exMessage) {

        // Takes the shortest text between "action: " and the next period. Example: "Invalid
        // action: LISTX." gives "LISTX"; with no match the result is null.
        Pattern pattern = Pattern.compile("action: (.*?)\\.");
        Matcher matcher = pattern.matcher(exMessage);

        String result = null;
        if (matcher.find()) {
            result = matcher.group(1);
        }

        return result;
    }

    protected boolean isActionListHelpRequest(Exception e) {
        return isActionListHelpRequest(getActionFromException(e));
    }
    /**
     * @param action - action passed on failed call in "action" property.
     * @return
     *      True if action ends with "?" or "~" or contains "*"
     */
    public boolean isActionListHelpRequest(String action) {

        // Example: "list?", "get~" and "a*b" all count as list help requests; null does not.
        return (action != null &&
                (action.endsWith("?") || action.endsWith("~") || action.contains("*")));
    }

    public boolean isValidAction(String action) {

        return (client.getActionMetadata(action) != null);
    }

    /**
     * A null origin or an action without metadata is always allowed. Otherwise the action is
     * denied only when its deny list contains origin.toString(). Example: a deny list holding the
     * text of the current origin makes this return false.
     */
    public boolean isAllowedAction(String action, Origin origin) {

        boolean result = true;

        if (origin != null) {
            ActionMetadata actionMetadata = client.getActionMetadata(action);
            if (actionMetadata != null) {
                JSONArray deny;
                deny = actionMetadata.getDenyOrigins();
                if (deny != null) {
                    result = !deny.contains(origin.toString());
                }
            }
        }
        return result;
    }
}
