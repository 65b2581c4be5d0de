package com.galdalin.common.cli.helpers;

import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.Constants;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.JsonFlattener;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Converts rows of CSV values into the output types: text, table, html, json, variables and
 * slack. The first row is the header unless the caller says the rows have none (appending).
 */
public class CsvHelper extends Helper {

    /**
     * Initialiser.
     *
     * @param client client whose options and output settings are used
     */
    public CsvHelper(AbstractClient client) {

        super(client);

    }

    /**
     * Delimiter for a delimiter name: "tab" is a tab, null or empty a comma, anything else is
     * used as given.
     *
     * @param name delimiter name or text
     * @return the delimiter
     */
    public static String getDelimiter(String name) {

        return StringUtils.isEmpty(name) ? "," : "tab".equalsIgnoreCase(name) ? "\t" : name;

    }

    /**
     * Convert rows of values (quotes already removed) to an output type. TEXT and TABLE wrap to
     * the screen width except the columns named by option tablenowrap (column numbers or names
     * separated by colons; no value turns wrapping off). SLACK gives a markdown table for a code
     * block. VARIABLES stores each value as a replacement variable and lists them.
     *
     * @param rows rows of values
     * @param outputType output type wanted
     * @param withHeader true when the first row is the header
     * @return the converted text
     * @throws ClientException when tablenowrap names a column of rows without a header
     */
    public String convertCsv(List<List<String>> rows, Constants.OUTPUT_TYPE outputType,
            boolean withHeader) throws ClientException {

        AsciiTableHelper tableHelper = client.getAsciiTableHelper();
        switch (outputType) {
            case JSON:
                return client.getJsonForOutput(rowsToJson(rows, withHeader));
            case VARIABLES:
                return setVariables(rowsToJson(rows, withHeader));
            case HTML:
                return rowsToHtml(rows, withHeader);
            case SLACK:
                return tableHelper.getTable(rows, withHeader, AsciiTableHelper.Style.MARKDOWN, 0,
                        Collections.emptySet());
            default:
                // TEXT and TABLE.
                Set<Integer> noWrap = new HashSet<>();
                int width = client.getScreenWidth();
                String option = client.getOptionValue("tablenowrap");
                if (option != null && option.isBlank()) {

                    // The option without a value: nothing is wrapped.
                    width = 0;

                } else if (option != null && !rows.isEmpty()) {

                    for (String column : CsvUtilities.csvDataAsListWithSingleQuote(option, ':')) {

                        noWrap.add(CsvUtilities.findColumnIndex(column, !withHeader, false,
                                rows.get(0)));

                    }

                }
                return tableHelper.getTable(rows, withHeader,
                        outputType == Constants.OUTPUT_TYPE.TABLE ? AsciiTableHelper.Style.TABLE
                                : AsciiTableHelper.Style.TEXT, width, noWrap);
        }

    }

    /**
     * One JSON object per data row, keyed by the header, or by the column number (1-based) when
     * the rows have no header.
     *
     * @param rows rows of values
     * @param withHeader true when the first row is the header
     * @return array of objects
     */
    private JSONArray rowsToJson(List<List<String>> rows, boolean withHeader) {

        JSONArray array = new JSONArray();
        List<String> header = withHeader && !rows.isEmpty() ? rows.get(0) : null;
        for (int r = header == null ? 0 : 1; r < rows.size(); r++) {

            JSONObject object = new JSONObject();
            List<String> row = rows.get(r);
            for (int c = 0; c < row.size(); c++) {

                object.put(header != null && c < header.size() ? header.get(c)
                        : String.valueOf(c + 1), row.get(c));

            }
            array.add(object);

        }
        return array;

    }

    /**
     * Store the values of the rows as replacement variables, named as the pretty print output
     * names them (lower case, underscores). With more than one row the names start with the row
     * index, as in "[0].name". Quiet stores them without listing them.
     *
     * @param array rows as JSON objects
     * @return the variables as label and value lines, or "" when quiet
     */
    private String setVariables(JSONArray array) {

        Map<String, String> variables = new LinkedHashMap<>();
        for (int i = 0; i < array.size(); i++) {

            new JsonFlattener((JSONObject) array.get(i), variables,
                    array.size() == 1 ? "" : "[" + i + "]", true);

        }
        client.getReplaceMap().putAll(variables);
        if (client.getFlag("quiet")) {

            return "";

        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : variables.entrySet()) {

            PrettyUtils.appendLine(sb, entry.getKey(), entry.getValue());

        }
        // Each line starts with a newline; the first one is not wanted.
        return StringUtils.removeStart(sb.toString(), "\n");

    }

    /**
     * An HTML table: th cells for the header row, td cells for the others; values are escaped and
     * line breaks become br tags.
     *
     * @param rows rows of values
     * @param withHeader true when the first row is the header
     * @return the table
     */
    private String rowsToHtml(List<List<String>> rows, boolean withHeader) {

        StringBuilder sb = new StringBuilder("<table>\n");
        for (int r = 0; r < rows.size(); r++) {

            String tag = withHeader && r == 0 ? "th" : "td";
            sb.append("<tr>");
            for (String value : rows.get(r)) {

                String text = value == null ? "" : value.replace("<br>", "\n");
                sb.append('<').append(tag).append('>')
                        .append(StringEscapeUtils.escapeHtml4(text).replace("\r\n", "\n")
                                .replace("\n", "<br>"))
                        .append("</").append(tag).append('>');

            }
            sb.append("</tr>\n");

        }
        return sb.append("</table>").toString();

    }
}
