package com.galdalin.cli.cli.objects;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.utils.CliUtils;

import java.math.BigDecimal;
import java.util.Properties;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Per-column output settings from the property file: "column.name" gives the column another
 * name in the output, "column.type" (number or boolean) gives its JSON values that type instead
 * of text. Column is the header of the source column.
 */
public class OutputCustomizer {

    protected final Properties properties;

    /**
     * Initialiser.
     *
     * @param properties properties of the property file, may be null for none
     */
    public OutputCustomizer(Properties properties) {

        this.properties = properties == null ? new Properties() : properties;

    }

    /**
     * Output name of a column.
     *
     * @param column column header
     * @return the name from property "column.name", else the header
     */
    public String getName(String column) {

        return properties.getProperty(column + ".name", column);

    }

    /**
     * JSON value of a cell, by the type from property "column.type". A blank value of a typed
     * column is null.
     *
     * @param column column header
     * @param value cell text
     * @return the text, a BigDecimal, a Boolean or null
     * @throws ClientException when the type is unknown or the value is not of the type
     */
    public Object getJsonValue(String column, String value) throws ClientException {

        String type = properties.getProperty(column + ".type", "string").toLowerCase();
        if (!type.equals("string") && !type.equals("number") && !type.equals("boolean")) {

            throw new ClientException("Type " + CliUtils.quoteString(type) + " of column "
                    + CliUtils.quoteString(column) + " is not valid. Valid types are: string, number,"
                    + " boolean.");

        }
        if (type.equals("string") || StringUtils.isBlank(value)) {

            // Text as it is; a typed column has no value.
            return type.equals("string") ? value : null;

        }
        String text = value.trim();
        Object result = type.equals("number") ? NumberUtils.isParsable(text) ? new BigDecimal(text) : null
                : BooleanUtils.toBooleanObject(text);
        if (result == null) {

            throw new ClientException("Value " + CliUtils.quoteString(value) + " of column "
                    + CliUtils.quoteString(column) + " is not a " + type + ".");

        }
        return result;

    }
}
