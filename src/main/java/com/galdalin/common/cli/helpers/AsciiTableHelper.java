package com.galdalin.common.cli.helpers;

import com.galdalin.common.cli.AbstractClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Lays out rows of cells as a monospaced table: bordered, plain text or markdown. Cells may hold
 * several lines (a newline or "<br>" breaks a line) and are word-wrapped so that the table fits
 * the given width.
 */
public class AsciiTableHelper extends Helper {

    /** Narrowest width a wrapped column is cut to, even when the table then gets wider. */
    protected static final int MIN_COLUMN_WIDTH = 8;

    /**
     * Table layouts: TABLE draws +---+ borders, GRID also rules off every row, TEXT only pads
     * the columns and underlines the header, MARKDOWN gives a pipe table with a dashed line after
     * the header.
     */
    public enum Style {
        TABLE, GRID, TEXT, MARKDOWN
    }

    /**
     * Initialiser.
     *
     * @param client client whose screen width is used
     */
    public AsciiTableHelper(AbstractClient client) {

        super(client);

    }

    /**
     * Two-column label and value table, wrapped to the screen width. Labels are wrapped to at
     * most maxHeaderWidth characters and the values fill the rest of the line.
     *
     * @param rows labels and values in display order
     * @param maxHeaderWidth widest label column
     * @param table true for a bordered table with a rule between rows, false for plain padded
     *     lines
     * @return the table text
     */
    public String getHelpTable(Map<String, String> rows, int maxHeaderWidth, boolean table) {

        List<List<String>> list = new ArrayList<>();
        for (Map.Entry<String, String> entry : rows.entrySet()) {

            // The label is wrapped here, so its column is never wrapped again by the layout.
            List<String> labelLines = new ArrayList<>();
            for (String line : splitLines(entry.getKey())) {

                labelLines.add(WordUtils.wrap(line, maxHeaderWidth, "\n", true));

            }
            list.add(Arrays.asList(String.join("\n", labelLines), entry.getValue()));

        }
        return getTable(list, false, table ? Style.GRID : Style.TEXT, client.getScreenWidth(),
                Collections.singleton(0));

    }

    /**
     * Table of JSON objects, one row per object and one column per key of keyToHeader. It is not
     * wrapped, as it goes into a cell of another table.
     *
     * @param rows JSON objects
     * @param keyToHeader keys to show, in order, with their column headers
     * @param table true for a bordered table, false for plain padded lines
     * @return the table text, or "" for a null or empty array
     */
    public String convertJsonToTextTable(JSONArray rows, Map<String, String> keyToHeader,
            boolean table) {

        if (rows == null || rows.isEmpty()) {

            return "";

        }
        List<List<String>> list = new ArrayList<>();
        list.add(new ArrayList<>(keyToHeader.values()));
        for (Object element : rows) {

            List<String> row = new ArrayList<>();
            for (String key : keyToHeader.keySet()) {

                Object value = ((JSONObject) element).get(key);
                row.add(value == null ? "" : value.toString());

            }
            list.add(row);

        }
        return getTable(list, true, table ? Style.TABLE : Style.TEXT, 0, Collections.emptySet());

    }

    /**
     * Lay out rows as a table. Rows may differ in length; missing and null cells are blank.
     *
     * @param rows rows of cells, the first one being the header when header is true
     * @param header true to set the first row apart as the header
     * @param style layout to draw
     * @param width widest line wanted, 0 or less for no wrapping
     * @param noWrap indexes (0-based) of the columns that are never wrapped
     * @return the table text without a trailing newline, "" when there are no cells
     */
    public String getTable(List<List<String>> rows, boolean header, Style style, int width,
            Set<Integer> noWrap) {

        int columns = 0;
        for (List<String> row : rows) {

            columns = Math.max(columns, row.size());

        }
        if (columns == 0) {

            return "";

        }

        // Cells as lines, and the natural width of each column.
        List<List<List<String>>> cells = new ArrayList<>();
        int[] widths = new int[columns];
        for (List<String> row : rows) {

            List<List<String>> cellRow = new ArrayList<>();
            for (int c = 0; c < columns; c++) {

                List<String> lines = splitLines(c < row.size() ? row.get(c) : null);
                for (String line : lines) {

                    widths[c] = Math.max(widths[c], line.length());

                }
                cellRow.add(lines);

            }
            cells.add(cellRow);

        }
        if (width > 0) {

            fitWidths(widths, width - (style == Style.TEXT ? 2 * (columns - 1) : 3 * columns + 1),
                    noWrap);

        }

        List<String> out = new ArrayList<>();
        String rule = getRule(widths, style);
        boolean boxed = style == Style.TABLE || style == Style.GRID;
        if (boxed) {

            out.add(rule);

        }
        for (int r = 0; r < cells.size(); r++) {

            appendRow(out, cells.get(r), widths, style);
            if (header && r == 0 || style == Style.GRID && r < cells.size() - 1) {

                out.add(rule);

            }

        }
        if (boxed && !(header && cells.size() == 1)) {

            out.add(rule);

        }
        return String.join("\n", out);

    }

    /**
     * Narrow the wrappable columns so that the total fits the available width: columns narrower
     * than an even share of what is left keep their width, the others share the rest.
     *
     * @param widths natural column widths, changed in place
     * @param available width left for the cells after borders and gaps
     * @param noWrap columns that keep their natural width
     */
    protected void fitWidths(int[] widths, int available, Set<Integer> noWrap) {

        boolean[] settled = new boolean[widths.length];
        int open = 0;
        for (int c = 0; c < widths.length; c++) {

            settled[c] = noWrap.contains(c);
            if (settled[c]) {

                available -= widths[c];

            } else {

                open++;

            }

        }
        boolean changed = true;
        while (changed && open > 0) {

            changed = false;
            int share = available / open;
            for (int c = 0; c < widths.length; c++) {

                if (!settled[c] && widths[c] <= share) {

                    settled[c] = true;
                    available -= widths[c];
                    open--;
                    changed = true;

                }

            }

        }
        for (int c = 0; c < widths.length; c++) {

            if (!settled[c]) {

                widths[c] = Math.max(Math.min(widths[c], MIN_COLUMN_WIDTH), available / open);

            }

        }

    }

    /**
     * Append the lines of one table row, wrapping each cell to its column width.
     *
     * @param out lines of the table
     * @param row cells of the row as lines
     * @param widths column widths
     * @param style layout to draw
     */
    protected void appendRow(List<String> out, List<List<String>> row, int[] widths, Style style) {

        List<List<String>> wrapped = new ArrayList<>();
        int height = 1;
        for (int c = 0; c < widths.length; c++) {

            List<String> lines = new ArrayList<>();
            for (String line : row.get(c)) {

                lines.addAll(Arrays.asList(
                        WordUtils.wrap(line, Math.max(1, widths[c]), "\n", true).split("\n", -1)));

            }
            wrapped.add(lines);
            height = Math.max(height, lines.size());

        }
        for (int i = 0; i < height; i++) {

            StringBuilder sb = new StringBuilder(style == Style.TEXT ? "" : "| ");
            for (int c = 0; c < widths.length; c++) {

                List<String> lines = wrapped.get(c);
                sb.append(StringUtils.rightPad(i < lines.size() ? lines.get(i) : "", widths[c]));
                if (c < widths.length - 1) {

                    sb.append(style == Style.TEXT ? "  " : " | ");

                }

            }
            out.add(style == Style.TEXT ? StringUtils.stripEnd(sb.toString(), " ")
                    : sb.append(" |").toString());

        }

    }

    /**
     * The line drawn around a table and under its header.
     *
     * @param widths column widths
     * @param style layout to draw
     * @return the rule line
     */
    protected String getRule(int[] widths, Style style) {

        String corner = style == Style.MARKDOWN ? "|" : "+";
        StringBuilder sb = new StringBuilder(style == Style.TEXT ? "" : corner);
        for (int c = 0; c < widths.length; c++) {

            if (style == Style.TEXT) {

                sb.append(c > 0 ? "  " : "").append(StringUtils.repeat('-', widths[c]));

            } else {

                sb.append(StringUtils.repeat('-', widths[c] + 2)).append(corner);

            }

        }
        return sb.toString();

    }

    /**
     * Split a cell into its lines: "<br>", CR LF and LF break lines, tabs become blanks.
     *
     * @param cell cell text, may be null
     * @return the lines, one empty line for a null or empty cell
     */
    protected List<String> splitLines(String cell) {

        String text = cell == null ? ""
                : cell.replace("<br>", "\n").replace("\r\n", "\n").replace('\t', ' ');
        return Arrays.asList(StringUtils.stripEnd(text, "\n").split("\n", -1));

    }
}
