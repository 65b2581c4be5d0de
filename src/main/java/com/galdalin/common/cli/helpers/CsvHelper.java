package com.galdalin.common.cli.helpers;

import com.galdalin.cli.cli.objects.OutputCustomizer;
import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.Constants;
import com.galdalin.common.cli.Constants.FindReplaceScope;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.ExitResult;
import com.galdalin.common.cli.JsonFlattener;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Converts rows of CSV values into the output types: text, table, html, json, variables and
 * slack. The first row is the header unless the caller says the rows have none (appending).
 * Also converts and copies CSV files for the csv client.
 */
public class CsvHelper extends Helper {

    protected final AugmentHelper augmentHelper;

    /**
     * Initialiser.
     *
     * @param client client whose options and output settings are used
     */
    public CsvHelper(AbstractClient client) {

        this(client, new AugmentHelper(client));

    }

    /**
     * Initialiser for the file conversions.
     *
     * @param client client whose options and output settings are used
     * @param augmentHelper helper that adds the augments to the rows of a file
     */
    public CsvHelper(AbstractClient client, AugmentHelper augmentHelper) {

        super(client);
        this.augmentHelper = augmentHelper;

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

    /**
     * Convert a CSV file: find and replace, select rows (select parameter on source columns), add
     * the augments, keep the columns, then give CSV or the output type. JSON comes from
     * convertCsvToJson; the other types and the file, append and database handling come from the
     * client's standard finish of the CSV.
     *
     * @param sourceFile file to read ("-" for standard input)
     * @param columns columns to keep by name or number, null for all
     * @param customizer names and JSON types of columns
     * @param findReplaceScope where find and replace apply
     * @param outputType output type, null for CSV
     * @param select true to select rows by the select parameter
     * @return the message and data
     * @throws ClientException when the file cannot be read or a column or value is not valid
     */
    public ExitResult convertCsv(String sourceFile, String columns, OutputCustomizer customizer,
            FindReplaceScope findReplaceScope, Constants.OUTPUT_TYPE outputType, boolean select)
            throws ClientException {

        List<List<String>> rows = readCsv(sourceFile, findReplaceScope);
        if (select && !rows.isEmpty()) {

            rows = CsvUtilities.selectRows(rows, false,
                    client.getArrayParameterAsMap("select", false, ":", false, false),
                    client.hasOption("literal"), client.hasOption("exact"), client.hasOption("negative"));

        }
        augmentHelper.setRows(rows);
        rows = augmentHelper.getRows();
        String data;
        if (outputType == Constants.OUTPUT_TYPE.JSON) {

            data = client.getJsonForOutput(convertCsvToJson(augmentHelper, columns == null ? null
                    : CsvUtilities.getColumnIndexList(columns, rows, false, false), customizer));

        } else {

            List<List<String>> selected = selectColumns(rows, columns);
            if (!selected.isEmpty()) {

                selected.set(0, selected.get(0).stream().map(customizer::getName)
                        .collect(Collectors.toList()));

            }
            data = toCsv(selected);

        }
        return new ExitResult(client.standardFinish(Math.max(0, rows.size() - 1) + " rows converted", true,
                data, client.getString("encoding"), client.getFlag("append"), false, null, true, null));

    }

    /**
     * Copy a CSV file to another after find and replace, augments and column selection. When
     * appending to a file that has content, the header row is left out.
     *
     * @param sourceFile file to read ("-" for standard input)
     * @param targetFile file to write
     * @param columns columns to keep by name or number, null for all
     * @param append true to append to the target
     * @param findReplaceScope where find and replace apply
     * @return the message
     * @throws ClientException when the file parameter is missing or a file cannot be read or written
     */
    public ExitResult copyCsv(String sourceFile, String targetFile, String columns, boolean append,
            FindReplaceScope findReplaceScope) throws ClientException {

        // The target comes from the file parameter, which the client reads as optional.
        client.verifyRequired("file");
        augmentHelper.setRows(readCsv(sourceFile, findReplaceScope));
        List<List<String>> rows = selectColumns(augmentHelper.getRows(), columns);
        File file = FileUtilities.getFile(targetFile);
        boolean withHeader = !append || file.length() == 0;
        client.writeToFile(toCsv(withHeader || rows.isEmpty() ? rows : rows.subList(1, rows.size())), file,
                null, append);
        return new ExitResult(Math.max(0, rows.size() - 1) + " rows " + (append ? "appended" : "copied")
                + " to file: " + file.getAbsolutePath());

    }

    /**
     * JSON objects for the data rows of the augment helper, keyed by the first row (the header)
     * or by the column number past its end, with names and value types from the customizer.
     *
     * @param augmentHelper rows to read, positioned before the first row
     * @param columnList 0-based columns to keep in order, null for all
     * @param customizer names and JSON types of columns
     * @return array of objects
     * @throws ClientException when a value is not of its column's type
     */
    public JSONArray convertCsvToJson(AugmentHelper augmentHelper, List<Integer> columnList,
            OutputCustomizer customizer) throws ClientException {

        JSONArray array = new JSONArray();
        List<String> header = null;
        while (augmentHelper.nextRow()) {

            List<String> row = new ArrayList<>();
            int size = augmentHelper.getRowSize();
            for (int c = 0; columnList == null ? c < size : c < columnList.size(); c++) {

                int column = columnList == null ? c : columnList.get(c);
                row.add(column < size ? augmentHelper.getColumn(column) : "");

            }
            if (header == null) {

                header = row;
                continue;

            }
            JSONObject object = new JSONObject();
            for (int c = 0; c < row.size(); c++) {

                String name = c < header.size() ? header.get(c) : String.valueOf(c + 1);
                object.put(customizer.getName(name), customizer.getJsonValue(name, row.get(c)));

            }
            array.add(object);

        }
        return array;

    }

    /**
     * Rows of a CSV file, values unquoted, with find and replace done in the given scope. Option
     * delimiter names the separator (see getDelimiter).
     *
     * @param sourceFile file to read
     * @param findReplaceScope the whole file, header cells, data cells or none
     * @return the rows, the header first
     * @throws ClientException when the file cannot be read
     */
    protected List<List<String>> readCsv(String sourceFile, FindReplaceScope findReplaceScope)
            throws ClientException {

        String text = client.getFileAsString(sourceFile, client.getString("encoding"));
        if (findReplaceScope == FindReplaceScope.FILE) {

            text = client.findReplace(text);

        }
        List<List<String>> rows = CsvUtilities.csvDataAsListOfRows(text,
                getDelimiter(client.getOptionValue("delimiter")).charAt(0), '\n', '"', false);
        for (int r = 0; r < rows.size(); r++) {

            List<String> row = rows.get(r);
            for (int c = 0; c < row.size(); c++) {

                String value = row.get(c);
                if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {

                    value = value.substring(1, value.length() - 1).replace("\"\"", "\"");

                }
                boolean replace = findReplaceScope == (r == 0 ? FindReplaceScope.HEADER_CELL
                        : FindReplaceScope.DATA_CELL);
                row.set(c, replace ? client.findReplace(value) : value);

            }

        }
        return rows;

    }

    /**
     * Keep the columns named or numbered in a comma separated list (a leading "-" removes them
     * instead).
     *
     * @param rows rows with a header
     * @param columns column list, null for all
     * @return the rows with those columns
     * @throws ClientException never for rows with a header
     */
    private List<List<String>> selectColumns(List<List<String>> rows, String columns) throws ClientException {

        return columns == null || rows.isEmpty() ? rows
                : CsvUtilities.selectColumns(rows, columns, null, false, false);

    }

    /**
     * CSV text with every value in double quotes.
     *
     * @param rows rows of values
     * @return one line per row
     */
    private String toCsv(List<List<String>> rows) {

        StringBuilder sb = new StringBuilder();
        for (List<String> row : rows) {

            sb.append(row.stream().map(CliUtils::doubleQuoteString).collect(Collectors.joining(",")))
                    .append('\n');

        }
        return sb.toString();

    }
}
