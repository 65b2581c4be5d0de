/*
 * Sends a list's string table to the database table named in the client's database parameters.
 * When a table is set, it prints the incoming message first, then returns the handler's message,
 * or a no-rows notice when there is no data. With no table set, it returns the message unchanged.
 */
package com.galdalin.cli.cli.helpers.finish;

import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.Exceptions;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DatabaseOutputExporter {

    private final AbstractClient client;

    public DatabaseOutputExporter(AbstractClient client) {
        this.client = client;
    }

    public String export(List<List<String>> rowList, boolean hasData, String message) throws Exceptions.ClientException {
        String dbTable = (client.getDatabaseParameters().getDbTable());
        if (StringUtils.isNotBlank(dbTable)) {
            client.getOut().println(message);

            return hasData
                    ? client.handleCsvToDb(dbTable, rowList)
                    : "The list has no rows. Request for table update ignored.";
        } else {
            return message;
        }
    }
}
