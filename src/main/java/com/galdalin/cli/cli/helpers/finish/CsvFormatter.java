/*
 * Converts a string table to the requested output type through the client's CSV helper, passing
 * true as the last argument unless the client's "append" flag is set.
 */
package com.galdalin.cli.cli.helpers.finish;

import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.Constants;
import com.galdalin.common.cli.Exceptions;

import java.util.List;

public class CsvFormatter {

    private final AbstractClient client;

    public CsvFormatter(AbstractClient client) {
        this.client = client;
    }

    public String format(List<List<String>> stringTable, Constants.OUTPUT_TYPE outputType) throws Exceptions.ClientException {
        return client
                .getCsvHelper()
                .convertCsv(stringTable, outputType, !client.getFlag("append"));
    }
}
