/*
 * Column operations on a board for command output: get, list, find by type, add, update and
 * remove. Each operation turns the result of a ColumnService call into an exit result. Lookups,
 * creation and removal all go through the shared ColumnService. Add and update set the column's
 * replacement variables from the client before building their message. Removal can either fail or
 * report and carry on when the column is missing.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.NotDefinedException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.ExitResult2;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.ColumnType;
import com.galdalin.monday.cli.objects.RemoteBoard;
import com.galdalin.monday.cli.objects.RemoteColumn;

import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class ColumnHelper extends Helper {

    private final ColumnService columnService;

    public ColumnHelper(MondayClient client, ColumnService columnService) {
        super(client);
        this.columnService = columnService;
    }

    public ExitResult2 asExitResult2(RemoteColumn column) throws ClientException {
        return standardFinish(column.getMessageGet(), column);
    }

    /**
     * Passes true as the third argument, the same flag that removeColumn sets only when doContinue
     * is false.
     */
    public RemoteColumn getRequiredColumn(final RemoteBoard board, final String column) throws RemoteRestException, ClientException {
        return columnService.getColumn(board, column, true);
    }

    /**
     * @param columnType - the type of column to search for
     * @return a list of all found columns of the specified type
     */
    @Nonnull
    public List<RemoteColumn> getColumnsByType(final RemoteBoard board, final ColumnType columnType) throws ClientException, RemoteRestException {
        // Fetches the whole unfiltered column list and then matches each column's type string
        // against the enum's name. An empty list comes back when no column has that type.
        List<RemoteColumn> allColumns = columnService.getColumnList(board);
        return allColumns
                .stream()
                .filter(c -> Objects.equals(c.getType(), columnType.getName()))
                .collect(Collectors.toList());
    }

    public ExitResult2 addColumn(final RemoteBoard board, final String name, final String description, ColumnType type) throws ClientException, RemoteRestException {
        RemoteColumn column = columnService.addColumn(board, name, description, type);

        // Runs before the add message is built, in the same order as in updateColumn.
        column.setReplacementVariables(client);
        return client.getResultHelper().getResult(column.getMessageAdd(board));
    }

    /**
     * Update a column in a board
     * @param name - if blank or null, skip setting
     * @param description if null, skip setting
     */
    public ExitResult2 updateColumn(RemoteColumn column, String name, String description) throws ClientException, RemoteRestException {
        // A null, empty or whitespace-only name skips the title update entirely.
        if (StringUtils.isNotBlank(name)) {
            columnService.updateColumnAttribute(column, "title", name);
        }

        // Only null skips the description update. An empty string is still sent, so a description
        // can be cleared this way.
        if (description != null) {
            columnService.updateColumnAttribute(column, "description", description);
        }

        column.setReplacementVariables(client);
        return client.getResultHelper().getResult(column.getMessageUpdate());
    }

    public ExitResult2 removeColumn(@Nonnull RemoteBoard parent, String name, boolean doContinue) throws ClientException, RemoteRestException {
        // The id is parsed only to choose the message wording. For example, "12345" gives 12345
        // and the message without the board, while "Status" falls back to 0 and the message names
        // the parent board.
        long id = CliUtils.getLong(name, 0L);

        RemoteColumn column = columnService.getColumn(parent, name, !doContinue);

        String message;
        // With doContinue false, a null lookup result raises NotDefinedException here. With
        // doContinue true, the miss becomes a message ending in " Ignore.".
        if (column == null) {
            message = id > 0 ? RemoteColumn.getMessageNotFound(name): RemoteColumn.getMessageNotFound(name, parent);

            if (!doContinue) {
                throw new NotDefinedException(message);
            }

            message = message + " Ignore.";
        } else {
            // Removes by the found column's id string rather than by the name the user gave, which
            // may have been a title.
            columnService.removeById(parent, column.getIdString());

            message = id > 0 ? column.getMessageRemove() : column.getMessageRemove(parent);
        }

        return client.getResultHelper().getResult(message);
    }

    public ExitResult2 getColumnList(final RemoteBoard board, final int limit, final Pattern pattern) throws ClientException, RemoteRestException {
        // Passes true for row filtering, as runFromColumnList does. The list size gives the count
        // message.
        List<RemoteColumn> list = columnService.getColumnList(board, limit, pattern, true);

        String message = RemoteColumn.getMessageGetList(list.size());
        return standardFinish(message, list);
    }

    public ExitResult2 runFromColumnList(RemoteBoard board, final int limit, final Pattern pattern) throws ClientException, RemoteRestException {
        List<RemoteColumn> list = columnService.getColumnList(board, limit, pattern, true);

        String message = new RunTrackingHelper(client, true).run(list);
        return client.getResultHelper().getResult(message);
    }

}
