package com.galdalin.monday.cli.helpers;

import com.galdalin.common.cli.AnnotatedPair;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.ColumnType;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.iterators.ColumnIterator;
import com.galdalin.monday.cli.objects.RemoteBoard;
import com.galdalin.monday.cli.objects.RemoteColumn;
import com.galdalin.monday.cli.requesthelpers.Request;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Service to manage Collections of {@link RemoteColumn}.
 *
 * @see RemoteColumn
 * @see RemoteBoard
 */
public class ColumnService {

    /**
     * Lowercase letters, digits and underscores. Input of this shape is also tried as a column id
     * before the name search.
     */
    public static final Pattern COLUMN_ID_PATTERN = Pattern.compile("[_a-z0-9]+");

    private final MondayClient client;

    public ColumnService(MondayClient client) {
        this.client = client;
    }

    /**
     * Get column by id or name.
     *
     * @param parent         the board that may have the column
     * @param idOrName       identifier of column to get: id or name
     * @param throwException if {@code true}, then throw a {@link Exceptions.NotDefinedException} if the column is not found
     * @return a column by id or name
     * @throws Exceptions.NotDefinedException no column found
     * @throws Exceptions.RemoteRestException error returned from REST interface
     */
    public RemoteColumn getColumn(RemoteBoard parent, String idOrName, boolean throwException)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteColumn column = null;

        MondayClient.verifyRequiredParent(parent, "Board".toLowerCase());
        // Splits the input against COLUMN_ID_PATTERN. A non-blank right part is treated as a
        // candidate id.
        AnnotatedPair pair = new AnnotatedPair(idOrName, COLUMN_ID_PATTERN);

        // get column with this id, if the id exists
        if (StringUtils.isNotBlank(pair.getRight())) {
            // The direct id query is tried first: one filtered request instead of listing every
            // column.
            column = getColumnById(parent, pair.getRight());

            // validate
            if (column != null) {
                // The fetched column's name is checked through the pair before the column is
                // accepted.
                pair.verifyNameMatch(client, column.getName());
            }
        }

        // get column by name
        if (column == null) {
            // Reached when the input has no id part or the id query found nothing. The full list
            // is then fetched and matched by id or name, so this path costs a second request.
            List<RemoteColumn> list = getColumnList(parent);
            column = RemoteColumn.findByIdOrName(idOrName, list, false);

            // handle result
            if (throwException && column == null) {
                throw new Exceptions.NotDefinedException(RemoteColumn.getMessageNotFound(idOrName, parent));
            }
        }
        return column;
    }

    public Optional<RemoteColumn> getColumnByIdOrName(RemoteBoard board, String idOrName)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // A missing column becomes an empty Optional rather than an exception.
        List<RemoteColumn> boardColumns = board.getColumnList(this);
        RemoteColumn column = RemoteColumn.findByIdOrName(idOrName, boardColumns, false);
        return Optional.ofNullable(column);
    }

    /**
     * Gets column by id.
     *
     * @param parent the board that may have the column
     * @param id     column id
     * @return column, or {@code null} if not found
     * @throws Exceptions.ClientException     issue with the parameters used
     * @throws Exceptions.RemoteRestException error returned from REST interface
     */
    public RemoteColumn getColumnById(RemoteBoard parent, String id) throws Exceptions.ClientException,
            Exceptions.RemoteRestException {
        // The query is restricted by both board id and column id.
        JSONObject json = requestBuilder().queryId(Query.columns_by_boards)
                .variable("ids", parent.getId())
                .variable("column_ids", id)
                .execute();
        RemoteColumn column = RemoteColumn.getInstanceFromColumnQueryResult(json, parent);
        // Only a found column gets the client's date format helper. Null means not found and is
        // returned as is.
        if (column != null) {
            column.setDateFormatHelper(client.getDateFormatHelper());
        }
        return column;
    }

    /**
     * Create a new column on the indicated board.
     *
     * @param board       the board that will have the column
     * @param name        name of column to create
     * @param description description of column to create
     * @param type        type of column to create
     * @return a new column
     * @throws Exceptions.ClientException     issue with the parameters used, or no result was found for operation
     * @throws Exceptions.RemoteRestException error returned from REST interface
     */
    public RemoteColumn addColumn(RemoteBoard board, String name, String description, ColumnType type)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject json = requestBuilder().queryId(Query.columns_add)
                .variable("title", name)
                .variable("description", description)
                .variable("column_type", type.getWriteName(client.getApiVersionToUse()))
                .variable("board_id", board.getId())
                .execute();
        return RemoteColumn.getInstanceFromAdd(json, board);
    }

    /**
     * Update a column attribute.
     *
     * @param column    to update
     * @param attribute name of attribute
     * @param value     new value of attribute
     * @throws Exceptions.ClientException     issue with the {@code GraphQL} parameters used, or no result was found for operation
     * @throws Exceptions.RemoteRestException error returned from REST interface
     */
    public void updateColumnAttribute(RemoteColumn column, String attribute, String value)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        requestBuilder().queryId(Query.columns_update)
                .variable("board_id", column.getParent().getId())
                .variable("column_id", column.getIdString())
                .variable("column_attribute", attribute)
                .variable("value", value)
                .execute();
        // The local copy is updated only after the request returns without throwing, so it stays
        // in line with the remote column.
        column.setField(attribute, value);
    }

    /**
     * Delete a column from a board.
     *
     * @param board containing column to delete
     * @param id    id of the column to delete
     * @throws Exceptions.ClientException     issue with the {@code GraphQL} parameters used, or no result was found for operation
     * @throws Exceptions.RemoteRestException error returned from REST interface
     */
    public void removeById(RemoteBoard board, String id) throws Exceptions.ClientException,
            Exceptions.RemoteRestException {
        requestBuilder().queryId(Query.columns_remove)
                .variable("id", id)
                .variable("board_id", board.getId())
                .execute();
    }

    /**
     * Gets the columns of an indicated board.
     *
     * @param parent             the board to search
     * @param limit              count of columns to request
     * @param columnIdPattern    optional pattern that columns on result must match, if {@code null} then no filtering
     * @param allowRowFiltering  whether client-side filtering is allowed
     * @return column list from indicated board
     * @throws Exceptions.ClientException     argument invalid
     * @throws Exceptions.RemoteRestException error returned from REST interface
     */
    List<RemoteColumn> getColumnList(
            RemoteBoard parent, int limit, Pattern columnIdPattern, boolean allowRowFiltering)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return new ColumnIterator(client, parent, limit, columnIdPattern, allowRowFiltering).toList();
    }

    /**
     * Gets all columns of an indicated board.
     *
     * @param board the board to search
     * @return column list from indicated board
     * @throws Exceptions.ClientException     issue with the parameters used
     * @throws Exceptions.RemoteRestException error returned from REST interface
     */
    public List<RemoteColumn> getColumnList(RemoteBoard board) throws Exceptions.ClientException,
            Exceptions.RemoteRestException {
        // No limit, no id pattern and no client-side filtering, so every column of the board is
        // returned.
        return getColumnList(board, Integer.MAX_VALUE, null, false);
    }

    // create a requestBuilder
    private Request.Builder requestBuilder() {
        return Request.builder(client);
    }

}
