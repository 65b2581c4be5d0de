/*
 * Reports API deprecation notices from HTTP response headers. logDeprecations reads the
 * Deprecation and Link headers and splits the request URL into path and query. It prints a report
 * unless the client is quiet, and inserts a row into the deprecations table when the client config
 * has the database-test site. Database errors become printed warnings instead of propagating.
 */
package com.galdalin.common.cli.utils;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.helpers.DatabaseHelper;
import com.galdalin.remote.cli.DefaultRemoteClient;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DeprecationUtils {
    public static final String databaseSite = "database-test";
    public static final String tableName = "deprecations";
    /**
     * Placeholders are the table name, the integer pipeline number, then five strings that the
     * caller has already quoted with CliUtils.quoteString.
     */
    public static final String insertFormat = "INSERT INTO %s (pipeline, action, api, parameters, deprecation, link) values(%d, %s, %s, %s, %s, %s)";

    /**
     * Logs any deprecation information from the response headers.
     *
     * @param client the client to use
     * @param fields the response header fields
     * @param url the URL of the request
     */
    public static void logDeprecations(final DefaultRemoteClient client, final Map<String, List<String>> fields, final String url) {
        String deprecation = getFirstEntryOrBlank(fields.get("Deprecation"));
        if (StringUtils.isNotBlank(deprecation)) {
            String link = getFirstEntryOrBlank(fields.get("Link"));
            link = link.replaceFirst("<(https://.*?)>.*", "$1");
            // Removes the server prefix, then splits on "?", e.g. "/rest/api?x=1" gives api
            // "/rest/api" and parameters "x=1".
            String[] split = StringUtils.split(url.replace(client.getServer(), ""), ("?"));
            String api = split[0];
            String parameters = split.length > 1  ? split[1] : "";
            String action = client.getActionMetadata().getName();
            // The build number comes from the BITBUCKET_BUILD_NUMBER environment variable, with 0
            // passed as the default.
            Integer pipeline = CliUtils.getInteger(System.getenv("BITBUCKET_BUILD_NUMBER"), 0);

            String report = String.format("\nDeprecation report:\n  Action: %s\n  API: %s\n  Parameters: %s\n  Date: %s\n  Link: %s\n",
                action, api, parameters, deprecation, link);
            if (!client.getQuiet()) {
                client.getOut().println(report);
            }

            if (client.getConfig().hasKey(databaseSite)) {
                String sql = String.format(insertFormat,
                    tableName,
                    pipeline,
                    CliUtils.quoteString(action),
                    CliUtils.quoteString(api),
                    CliUtils.quoteString(parameters),
                    CliUtils.quoteString(deprecation),
                    CliUtils.quoteString(link));
                try {
                    DatabaseHelper dbHelper = DatabaseHelper.getInstanceFromSiteWithConnection(client, databaseSite);
                    dbHelper.runNonSelectSql(sql, true);
                } catch (Exceptions.ClientException e) {
                    client.getOut().println("Warning. Unable to update deprecations database table. " + e.toString());
                }
            }
        }
    }


    /**
     * Returns "" for a null or empty header list, so callers can test the result for blankness
     * without a null check.
     */
    protected static String getFirstEntryOrBlank(final List<String> list) {
        return (list == null || list.size() == 0) ? "" : list.get(0);
    }
}
