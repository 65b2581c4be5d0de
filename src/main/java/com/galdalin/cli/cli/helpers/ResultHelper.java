/*
 * Wraps action messages and content into result objects for the client. The ExitResult2 methods
 * carry the message directly, with optional period handling. The legacy methods pass content
 * through the client's finish methods and wrap the returned message in an ExitResult.
 */
package com.galdalin.cli.cli.helpers;

import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.ExitResult;
import com.galdalin.common.cli.ExitResult2;
import com.galdalin.common.cli.utils.CliUtils;

import java.util.Map;

/*Builds action results. Methods ending with "Legacy" return the older ExitResult type.*/
public class ResultHelper
{
    protected final AbstractClient client;

    public ResultHelper(AbstractClient client)
    {
        this.client = client;
    }

    /**
     * Defaults to ending the message with a period via CliUtils.endWithPeriod.
     */
    public ExitResult2 getResult(String message)
    {
        return getResult(message, true);
    }

    public ExitResult2 getResult(String message, boolean endWithPeriod)
    {
        return new ExitResult2((endWithPeriod) ? CliUtils.endWithPeriod(message) : message);
    }

    /**
     * The map is attached to an ExitResult2 only to convert it through setData. The converted data
     * then goes to the matching legacy overload, which finishes it through the client.
     */
    public ExitResult getResult(String message, Map<String,String> parameterMap) throws Exceptions.ClientException
    {
        ExitResult2 result2 = new ExitResult2(message);
        result2.setData(parameterMap);
        return getResultLegacy(message, result2.getData());
    }

    public ExitResult getResultLegacy(String message) throws Exceptions.ClientException
    {
        return new ExitResult(message);
    }

    /**
     * Content is finished by the client's standardFinishNew, and the message it returns becomes
     * the result.
     */
    public ExitResult getResultLegacy(String message, String contentString) throws Exceptions.ClientException
    {
        return new ExitResult(client.standardFinishNew(message, contentString));
    }

    public ExitResult getResultLegacy(String message, StringBuilder contentStringBuilder) throws Exceptions.ClientException
    {
        return new ExitResult(client.standardFinishNew(message, contentStringBuilder));
    }

    public ExitResult getResultLegacy(String message, boolean hasData, StringBuilder contentStringBuilder)
        throws Exceptions.ClientException
    {
        return new ExitResult(client.standardFinishNew(message, hasData, contentStringBuilder));
    }

    /*The columns, useFileParameter and nameIfDirectory arguments are not used*/
    public ExitResult getResultLegacy(String message, StringBuilder contentStringBuilder, boolean hasData,
                                     boolean append, String columns, boolean useFileParameter, boolean nameIfDirectory)
        throws Exceptions.ClientException
    {
        // Reads encoding and the select flag from the client itself rather than from arguments,
        // and passes append and hasData through.
        message = client.standardFinish(message, hasData, contentStringBuilder.toString(), client.getString("encoding"),
                            append, client.getFlag("select"), null, true, null);
        return new ExitResult(message);
    }
}
