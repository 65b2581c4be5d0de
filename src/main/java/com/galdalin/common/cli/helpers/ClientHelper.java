package com.galdalin.common.cli.helpers;

import com.galdalin.cli.cli.objects.DatabaseParameters;
import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.Constants;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.common.cli.utils.PrettyUtils;
import com.google.re2j.Matcher;
import com.google.re2j.Pattern;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class ClientHelper extends Helper {
    public ClientHelper(AbstractClient client) {
        super(client);
    }

    /**
     * Replace values in the text parameter. The findReplace parameter pairs are applied first as simple text,
     * then the findReplaceRegex parameter pairs are applied as regular expressions.
     *
     * @param text text
     * @throws Exceptions.ClientException ClientException
     * @return text replaced
     */
    public String findReplace(String text) throws Exceptions.ClientException {
        String result = text;

        // Null and empty text are returned as is. Plain pairs run before regex pairs, so regex
        // finds see the already replaced text.
        if (result != null && result.length() > 0) {
            List<Pair<String,String>> list = convertFindReplaceParameters(false);
            result = findReplace(result, list, false);
            // Apply patterns
            list = convertFindReplaceParameters(true);
            result = findReplace(result, list, true);
        }

        return result;
    }

    /**
     * Replace the parameter text with the list received. For instance: if text = "blue" and pairList=["blue":"green"],
     * the returned value will be "green".
     *
     * @param text text
     * @param pairList pairList
     * @param useRegex treat the find values as regular expressions
     * @throws Exceptions.ClientException ClientException
     * @return text replaced with pairList
     */
    protected String findReplace(String text, List<Pair<String,String>> pairList, boolean useRegex)
            throws Exceptions.ClientException {
        String result = text;
        String specialDoubleQuote = client.getSpecialDoubleQuote();
        // Pairs apply in order, each on the previous output, so an earlier replacement can create
        // or destroy a later match.
        for (Pair<String, String> pair : pairList) {
            String previousResult = result;
            // Replace special double quote character... with double quote
            String find = pair.getLeft().replace(specialDoubleQuote, "\"");
            String replace = CliUtils.convertNewLine(pair.getRight().replace(specialDoubleQuote, "\""));

            // RE2/J runs in linear time but rejects constructs such as backreferences that
            // java.util.regex accepts, so the same pattern can behave differently outside the app.
            if (useRegex && client.getSettings().isRunApp()) {
                // when running as an app, use the RE2/J regex engine
                result = replaceAllSafe(result, find, replace);
            }
            else if (useRegex) {
                // In String.replaceAll, '$' and '\' in the replacement are group references and
                // escapes, not literal characters.
                result = result.replaceAll(find, replace);
            } else {
                // Literal replacement of every occurrence. An empty find leaves the text
                // unchanged.
                result = StringUtils.replace(result, find, replace);
            }
            if (client.getDebug() || client.hasOption("debugFindReplace")) {
                // Only the first 100 characters of the input and output are printed.
                int lengthText = previousResult.length() > 100 ? 100 : previousResult.length();
                int lengthResult = result.length() > 100 ? 100 : result.length();
                StringBuilder sb = new StringBuilder();
                PrettyUtils.appendLine(sb, "Text size", previousResult.length());
                PrettyUtils.appendLine(sb, "Use regex", useRegex);
                PrettyUtils.appendLine(sb, "Find", find);
                PrettyUtils.appendLine(sb, "Replace", replace);
                PrettyUtils.appendLine(sb, "Replace size", replace.length());
                PrettyUtils.appendLine(sb, "In (start)", previousResult.substring(0, lengthText));
                PrettyUtils.appendLine(sb, "Out (start)", result.substring(0, lengthResult));
                PrettyUtils.appendLine(sb, "Out size", result.length());
                client.getOut().println(sb.toString());
            }
        }
        return result;
    }

    /**
     * Convert find/replace parameter values into a list of pairs. If regex is set to true, the findReplaceRegex
     * parameter is used, otherwise the findReplace parameter. Each entry is split on the special colon character;
     * a missing replace value becomes an empty string.
     *
     * @param regex regex
     * @return list of pairs of values
     */
    public List<Pair<String, String>> convertFindReplaceParameters(boolean regex) {
        List<Pair<String, String>> list = new ArrayList<>();
        String parameterId = regex ? "findReplaceRegex" : "findReplace";
        // Only the first character of the special colon and special quote strings is used as
        // separator and quote.
        char separator = client.getSpecialColon().charAt(0);
        char quoteChar = client.getSpecialQuote().charAt(0);
        for (String entry : client.getStringArray(parameterId)) {
            List<String> tmp = CsvUtilities
                    .csvDataAsList(entry, false, separator, quoteChar, Constants.EOL_CHAR);
            // Entries that yield no fields are skipped. A single field becomes (find, ""), which
            // deletes the find text. Fields after the second are ignored.
            if (tmp.size() > 0) {
                String find = tmp.get(0);
                String replace = tmp.size() > 1 ? tmp.get(1) : "";

                if (CliUtils.isQuoted(find)) {
                    find = CliUtils.stripQuotes(find, '\'');
                }
                if (CliUtils.isQuoted(replace)) {
                    replace = CliUtils.stripQuotes(replace, '\'');
                }
                Pair<String, String> pair = new ImmutablePair<>(find, replace);
                list.add(pair);
            }
        }
        return list;
    }


    /**
     * Replace all matches of the pattern using the RE2/J regex engine.
     *
     * @param orig orig
     * @param find find
     * @param replace replace
     * @return text replaced
     */
    public static String replaceAllSafe(String orig, String find, String replace) {
        // The pattern is compiled on every call. An invalid pattern raises RE2/J's
        // PatternSyntaxException.
        Pattern pattern = Pattern.compile(find);
        Matcher matcher = pattern.matcher(orig);

        return matcher.replaceAll(replace);
    }

    /**
     * Return a database connection using the given database parameters. Loads the db driver.
     *
     * @return connection to use
     * @throws Exceptions.ClientException ClientException
     */
    public Connection getDatabaseConnectionFromParameters(DatabaseHelper databaseHelper, DatabaseParameters databaseParameters)
            throws Exceptions.ClientException {
        databaseParameters.getNonEmptyUrl();
        if (client.getVerbose()) {
            client.getOut().println("Get database connection with driver: " + databaseParameters.getDriver()
                    + ", url: " + CliUtils.hidePassword(databaseParameters.getUrl()));
            if (client.getDebug()) {
                databaseParameters.debug();
            }
        }
        // Every checked failure is rewrapped as a ClientException. The URL in messages always
        // passes through hidePassword.
        Connection con = null;
        try {
            // this takes care of loading the jdbc driver and getting the connection
            con = databaseHelper.getConnection(databaseParameters);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new Exceptions.ClientException("Unexpected exception loading jdbc driver " + databaseParameters.getDriver()
                    + ". " + e.getMessage());
        } catch (ClassNotFoundException e) {
            if (StringUtils.isNotBlank(databaseParameters.getDbJar())) {
                throw new Exceptions.ClientException("Could not load database driver " + databaseParameters.getDriver()
                        + " from " + databaseParameters.getDbJar() + ".");
            } else {
                throw new Exceptions.ClientException(
                        "Could not load database driver from lib/jdbc directory. Ensure the jdbc driver is available in the CLI lib/jdbc directory or provide a dbJar parameter.");
            }
        } catch (SQLException e) {
            throw new Exceptions.ClientException("Exception getting database connection to "
                    + CliUtils.hidePassword(databaseParameters.getUrl()) + ". Exception: " + e.getMessage());
        } catch (IllegalArgumentException | InvocationTargetException | NoSuchMethodException
                | SecurityException e) {
            throw new Exceptions.ClientException("Other exception loading jdbc driver. Exception: " + e.getMessage());
        }
        return con;
    }

    public DatabaseParameters getDatabaseParameters(Properties properties, PrintStream out)
            throws Exceptions.ClientException {
        DatabaseParameters parameters = new DatabaseParameters(properties, out);
        parameters.setConfigFromParameters(client, client.getDatabaseParameter());

        String dbTablePrefix = client.getOptionValue("dbTablePrefix", client.getClientName() + "_");

        // Derives a table name from the action: an underscore goes before each capital, the text
        // is lower-cased, "_list" becomes "s" and "_get" is removed. For example, prefix "x_" with
        // action getCategoryList gives "x_get_category_list", then "x_get_categorys", then
        // "x_categorys". fixPluralEnding then turns this into "x_categories".
        String tableToUse = (dbTablePrefix + client.getString("action"))
                .replaceAll("(.)([A-Z])", "$1_$2")
                .toLowerCase()
                .replace("_list", "s")
                .replaceAll("_get", "");

        parameters.setDbTableDefault(fixPluralEnding(tableToUse));
        parameters.setDbTableKeys(client.getStringOrNull("dbTableKeys"));

        String sql = client.getString("sql");
        // "@name" reads the SQL from that file. "-" is passed as the name along with the client
        // input stream. Any other value is inline SQL.
        String filename = sql.startsWith("@") ? sql.substring(1) : sql.equals("-") ? sql : null;

        // Only SQL read this way gets find/replace and then the replace map, in that order. Inline
        // SQL is used as given.
        if (filename != null) {
            sql = FileUtilities.getFileAsString(
                    filename,
                    client.getIn(),
                    client.getString("encoding"));
            sql = client.findReplace(sql);
            sql = client.getRunHelper().applyReplaceMap(sql, client.getReplaceMap());
        }
        parameters.setSql(sql);

        parameters.updateParametersAndIncludeProperties();

        return parameters;
    }

    /**
     * Rules run in sequence on the previous result and change only the ending. Later rules undo
     * some earlier ones: "statuss" becomes "statuses" then "status", "trashs" becomes "trashes"
     * then "trash", and "historys" becomes "histories" then "history". "works$" also turns
     * "networks" into "network".
     */
    protected static String fixPluralEnding(String s) {
        // Add none english rules if needed
        return s
                .replaceFirst("(.*)ys$", "$1ies")
                .replaceFirst("(.*)ss$", "$1ses")
                .replaceFirst("(.*)hs$", "$1hes")
                .replaceFirst("statuses$", "status")
                .replaceFirst("works$", "work")
                .replaceFirst("histories$", "history")
                .replaceFirst("trashes$", "trash")
                .replaceFirst("feedbacks$", "feedback");
    }

}
