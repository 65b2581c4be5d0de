package com.galdalin.cli.cli.objects;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.helpers.DatabaseHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes the rows of a list to a database table: creates the table (text columns named after the list
 * headings) when asked, empties it for a replace, then updates the rows matching the dbTableKeys columns and
 * inserts the others. Values are passed as statement parameters.
 */
public class DatabaseUpdateRequest {

    protected final DatabaseHelper databaseHelper;
    protected final String table;
    protected final boolean createTable;
    protected final boolean createTableIfNotFound;
    protected final boolean replace;
    protected final List<Map<String, String>> rows;
    protected final boolean allowInserts;

    /**
     * Initialiser.
     *
     * @param databaseHelper helper holding the connection and the database parameters
     * @param table table name as given
     * @param createTable drop and create the table
     * @param createTableIfNotFound create the table only when it does not exist
     * @param replace delete the table's rows first
     * @param rows heading to value maps, one a row
     * @param allowInserts go on with the remaining rows after a row fails (the continue parameter)
     */
    public DatabaseUpdateRequest(DatabaseHelper databaseHelper, String table, boolean createTable,
            boolean createTableIfNotFound, boolean replace, List<Map<String, String>> rows, boolean allowInserts) {

        this.databaseHelper = databaseHelper;
        this.table = table;
        this.createTable = createTable;
        this.createTableIfNotFound = createTableIfNotFound;
        this.replace = replace;
        this.rows = rows;
        this.allowInserts = allowInserts;
    }

    /**
     * Create or empty the table as asked, then update or insert each row.
     *
     * @param tableComment comment for a created table, blank for none
     * @return counts of the work done
     * @throws ClientException when the table cannot be created or emptied
     */
    public Counts handleTableUpdateProcessing(String tableComment) throws ClientException {

        DatabaseParameters given = databaseHelper.getDatabaseParameters();
        DatabaseParameters parameters = given != null ? given : new DatabaseParameters(new Properties(), null);
        parameters.updateParametersWithPropertiesForUpdateRequest();

        // heading -> column name, in the order the headings first appear
        Map<String, String> columns = new LinkedHashMap<>();
        for (Map<String, String> row : rows) {
            for (String heading : row.keySet()) {
                columns.computeIfAbsent(heading, h -> toColumnName(h, parameters));
            }
        }
        List<String> keys = new ArrayList<>();
        for (String key : StringUtils.split(StringUtils.defaultString(parameters.getDbTableKeys()), ',')) {
            if (StringUtils.isNotBlank(key)) {
                keys.add(toColumnName(key, parameters));
            }
        }

        Counts counts = new Counts();
        Connection connection = databaseHelper.getConnection();
        try {
            String quote = connection.getMetaData().getIdentifierQuoteString().trim();
            List<String> quoted = new ArrayList<>();
            for (String column : columns.values()) {
                quoted.add(quote + column + quote);
            }
            if (createTable || (createTableIfNotFound && !tableExists(connection))) {
                databaseHelper.runNonSelectSql("drop table if exists " + table, true);
                databaseHelper.runNonSelectSql("create table " + table + " (" + String.join(" text, ", quoted) + " text)", true);
                if (StringUtils.isNotBlank(tableComment)) {
                    setComment(connection, tableComment);
                }
                counts.created = true;
            } else if (replace) {
                counts.deleted = databaseHelper.runNonSelectSql("delete from " + table, true);
            }

            List<String> where = new ArrayList<>();
            for (String key : keys) {
                where.add(quote + key + quote + " = ?");
            }
            String insertSql = "insert into " + table + " (" + String.join(", ", quoted) + ") values ("
                    + StringUtils.repeat("?", ", ", quoted.size()) + ")";
            String updateSql = "update " + table + " set " + String.join(" = ?, ", quoted) + " = ? where "
                    + String.join(" and ", where);
            try (PreparedStatement insert = connection.prepareStatement(insertSql);
                 PreparedStatement update = keys.isEmpty() ? null : connection.prepareStatement(updateSql)) {

                int rowNumber = 0;
                for (Map<String, String> row : rows) {

                    rowNumber++;
                    try {
                        if (update == null || setValues(update, row, columns, keys).executeUpdate() == 0) {
                            setValues(insert, row, columns, null).executeUpdate();
                            counts.inserted++;
                        } else {
                            counts.updated++;
                        }
                    } catch (SQLException e) {
                        counts.addError(rowNumber, e);
                        if (!allowInserts) {
                            break;
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new ClientException("SQL reported: " + e);
        }
        return counts;
    }

    /**
     * Set the row's values in column order, followed by the key values when keys are given.
     */
    protected static PreparedStatement setValues(PreparedStatement statement, Map<String, String> row,
            Map<String, String> columns, List<String> keys) throws SQLException {

        List<String> values = new ArrayList<>();
        Map<String, String> byColumn = new LinkedHashMap<>();
        for (Map.Entry<String, String> column : columns.entrySet()) {
            values.add(row.get(column.getKey()));
            byColumn.put(column.getValue(), row.get(column.getKey()));
        }
        if (keys != null) {
            for (String key : keys) {
                values.add(byColumn.get(key));
            }
        }
        for (int i = 0; i < values.size(); i++) {
            statement.setString(i + 1, values.get(i));
        }
        return statement;
    }

    /**
     * Column name for a heading: characters to remove dropped, characters to convert and blanks replaced,
     * lower-cased unless mixed case names were asked for. For example "Output Formats" becomes output_formats.
     */
    protected static String toColumnName(String heading, DatabaseParameters parameters) {

        StringBuilder name = new StringBuilder();
        for (char c : heading.trim().toCharArray()) {
            if (parameters.getCharactersToConvert().indexOf(c) >= 0) {
                name.append(parameters.getTargetConvertCharacter());
            } else if (Character.isWhitespace(c)) {
                name.append(parameters.getBlankConvertCharacter());
            } else if (parameters.getCharactersToRemove().indexOf(c) < 0) {
                name.append(c);
            }
        }
        return parameters.isLowerCaseColumnNames() ? name.toString().toLowerCase() : name.toString();
    }

    /**
     * Whether the table can be queried.
     */
    protected boolean tableExists(Connection connection) {

        try (Statement statement = connection.createStatement()) {
            statement.executeQuery("select * from " + table + " where 1 = 0").close();
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Comment on the table, in the MySQL/MariaDB form or the standard one. The comment is quoted by the
     * driver, as these statements take no parameters.
     */
    protected void setComment(Connection connection, String comment) throws SQLException, ClientException {

        String literal;
        try (Statement statement = connection.createStatement()) {
            literal = statement.enquoteLiteral(comment);
        }
        String product = connection.getMetaData().getDatabaseProductName().toLowerCase();
        databaseHelper.runNonSelectSql(product.contains("mysql") || product.contains("mariadb") ?
                "alter table " + table + " comment = " + literal : "comment on table " + table + " is " + literal, true);
    }

    /**
     * What a table update did.
     */
    public static class Counts {

        protected boolean created;
        protected int deleted;
        protected int inserted;
        protected int updated;
        protected int errors;
        protected String firstError = "";

        /**
         * Count a failed row, keeping the first failure's text.
         */
        protected void addError(int rowNumber, SQLException e) {

            if (errors++ == 0) {
                firstError = "Row " + rowNumber + ": " + e.getMessage() + " ";
            }
        }

        /**
         * For example: Table created. Rows deleted: 0, inserted: 2, updated: 1, errors: 0. (ends with a blank)
         *
         * @return message
         */
        public String getResultMessage() {

            return (created ? "Table created. " : "") + "Rows deleted: " + deleted + ", inserted: " + inserted
                    + ", updated: " + updated + ", errors: " + errors + ". " + firstError;
        }

        /**
         * @return rows that failed
         */
        public int getErrorCount() {

            return errors;
        }
    }
}
