package com.galdalin.common.cli.utils;

import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.metadata.ParameterMetadata;
import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.StringParser;
import com.martiansoftware.jsap.Switch;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * JSAP utilities.
 *
 */
public class JsapUtils {
    /**
     * Add problems with parsing command-line args.
     * while being parsed.
     * @param base The base class
     * @param jsapResult The result object
     * @param sb The stringbuilder to append results to
     */
    public static void addProblemsToBuilder(Base base, JSAPResult jsapResult, StringBuilder sb) {
        // Each JSAP error message is sanitized first and then formatted by base before it is
        // appended.
        Iterator<?> itr = jsapResult.getErrorMessageIterator();
        while (itr.hasNext()) {
            String errString = CliUtils.sanitizeJsapParsingMessage(itr.next().toString());
            sb.append(base.getParameterErrorMessage(errString));
            // The later messages are dropped after a password or token problem, with no newline.
            if (errString.contains("password") || errString.contains("token")) {
                // Never show multiple problems with the password option.
                break;
            }
            // A newline goes only between messages, so a full run leaves no trailing newline.
            if (itr.hasNext()) {
                sb.append('\n');
            }
        }
    }

    /**
     * Register JSAP parameters.
     *
     * @param jsap The JSAP instance
     * @param parameterMap The map of paramameters used to create command
     * @throws JSAPException If there are issues with the parameters
     */
    public static void registerParameters(JSAP jsap, Map<String, ParameterMetadata> parameterMap) throws JSAPException {
        // A null map registers nothing. Registration follows the map's iteration order.
        if (parameterMap != null) {
            for (String id : parameterMap.keySet()) {
                // Any JSAPException stops the loop. Parameters registered before it stay
                // registered.
                jsap.registerParameter(JsapUtils.getParameter(parameterMap.get(id)));
            }
        }
    }

    /**
     * Register parameters, just like JsapUtils.registerParameters, except be forgiving if a definition exists, i.e., don't throw
     *   an exeption.
     *
     * @param jsap The JSAP instance
     * @param parameterMap The map of paramameters used to create command
     * @param out The PrintStream reference, can be null
     * @throws JSAPException If there are unrecoverable issues with the parameters
     */
    public static void registerParametersWithForgiveness(JSAP jsap, Map<String, ParameterMetadata> parameterMap, PrintStream out) throws JSAPException {
        if (parameterMap != null) {
            for (String id : parameterMap.keySet()) {
                String message = null;
                // Only the id is checked. A new id whose short or long flag clashes with an
                // existing parameter still goes to registerParameter and can throw.
                if (jsap.getByID(id) == null) {
                    jsap.registerParameter(JsapUtils.getParameter(parameterMap.get(id)));
                    // New registrations print nothing; only clashes with an existing id produce a
                    // message.
                    continue;
                } else {
                    if (parameterMap.get(id).getDefault() != null) {
                        // Okay to update default values
                        jsap.getByID(id).addDefault(parameterMap.get(id).getDefault());
                        message = "Existing parameter definition for " + id + " updated with new default value.";
                    } else {
                        message = "Parameter definition for " + id + " already exists. Request to define is ignored.";
                    }
                }
                // A null stream silences the messages but not the default updates.
                if (out != null) {
                    out.println(message);
                }
            }
        }
    }

    /**
     * Create a JSAP parameter based on the metadata definition.
     *
     * @param entry The metadata
     * @return Return a JSAP parameter
     */
    public static Parameter getParameter(ParameterMetadata entry) {
        Parameter parameter;
        String id = entry.getName();
        // '\0' is JSAP's value for "no short flag".
        char shortFlag = getShortFlag(entry.getShort());
        if (entry.hasValue()) {
            // The long flag is always the same as the id.
            parameter = new FlaggedOption(id, getParser(entry.getType()), entry.getDefault(), entry.isRequired(), shortFlag, id);
            if (entry.multipleUseAllowed()) {
                ((FlaggedOption)parameter).setAllowMultipleDeclarations(true);
            }
        } else {
            // A switch takes no value, so the metadata's default, type and required settings are
            // not used.
            parameter = new Switch(id, shortFlag, id);
        }
        return parameter;
    }

    /**
     * Return the parser associated with the supplied data type.
     *
     * @param paramType The parameter type
     * @return The matching parser type
     */
    public static StringParser getParser(String paramType) {
        // A null type throws NullPointerException from the switch. Any other unlisted text,
        // including "Integer" with a capital, falls through to the string parser.
        switch (paramType) {
            case "integer":
                return JSAP.INTEGER_PARSER;
            case "long":
                return JSAP.LONG_PARSER;
            case "float":
                return JSAP.FLOAT_PARSER;
            case "string":
            default:
                return JSAP.STRING_PARSER;
        }
    }

    /**
     * If the shortflag field is available, return the first character, otherwise return '\0'.
     *
     * @param shortFlag Look for a value in this string
     * @return The shortflag character
     */
    public static char getShortFlag(String shortFlag) {
        // Only the first character is used, so "ab" gives 'a'. Null or blank gives '\0'.
        return StringUtils.isBlank(shortFlag) ? '\0' : shortFlag.charAt(0);
    }

    /**
     * Return a JSAPResult from a generic string of parameters. This method will
     *   return null instead of exceptions.
     *
     * @param jsap The JSAP instance
     * @param paramString The string of parameters, same format as passed to a command line invocation
     * @return The JSAPResult instance, null if the parsing paramters are not clean
     */
    public static JSAPResult quickParse(JSAP jsap, String paramString) {
        // A failure while splitting the string or parsing gives null. A non-null result can still
        // carry JSAP parse errors.
        JSAPResult jsapResult = null;
        try {
            List<String> fileInvocationArgs = CliUtils.argStringToList(paramString);
            jsapResult = jsap.parse(fileInvocationArgs.toArray(new String[0]));
        } catch (Exception ex) {
            // ignore errors here
        }

        return jsapResult;
    }

    /**
     * Return the value for a simple string parameter, e.g., --projectkey.
     *
     * @param jsap The JSAP instance
     * @param paramStr The string of parameters, same format as passed to a command line invocation
     * @param key The query key to find in the result
     * @return The matching value, if found
     */
    public static String getString(JSAP jsap, String paramStr, String key) {
        String value = null;
        JSAPResult jsapResult = JsapUtils.quickParse(jsap, paramStr);
        if (jsapResult != null) {
            // userSpecified is false for a value that comes only from a default, so defaults come
            // back as null here.
            value = jsapResult.userSpecified(key) ? jsapResult.getString(key) : null;
        }
        return value;
    }

    /**
     * Return a string that can be used as a simple invocation string. Could be part of a larger command string.
     * @param parameterMap The map of parameters.
     * @return The param string representaion
     */
    public static String jsapParameter(Map<String, String> parameterMap) {
        StringBuilder result = new StringBuilder();
        for (String key : parameterMap.keySet()) {
            String value = parameterMap.get(key);
            if (value != null) {
                // The special key "#field" is written as "--field", and its value is emitted raw,
                // without quoting.
                if (key.equals("#field")) {
                    key = key.substring(1);
                } else {
                    // A single trailing backslash is doubled so it cannot escape the closing
                    // quote: C:\dir\ becomes "C:\dir\\". A value that already ends in two
                    // backslashes is left as is.
                    value = CliUtils.doubleQuoteString(value + ((value.endsWith("\\") && !value.endsWith("\\\\")) ? "\\" : ""));
                }
            }
            // The dash count comes from the key length after the '#' is stripped: "v" gives -v,
            // "field" gives --field.
            String leader = key.length() == 1 ? "-" : "--";
            // Only the first letter is lowered: "ProjectKey" becomes --projectKey.
            key = StringUtils.uncapitalize(key);
            // A null value emits the bare flag, as for a switch. Every entry ends with a space, so
            // a non-empty result has a trailing space and an empty map gives "".
            result.append(leader + key + " " + (value != null ? value + " " : ""));
        }
        return result.toString();
    }
}
