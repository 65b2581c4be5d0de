package com.galdalin.monday.cli;

import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FunctionUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import java.util.function.Supplier;

import org.json.simple.JSONObject;

public class MondayUtils
{
	public static long getAccountId (final JSONObject response)
	{
		// Reads the "account_id" field of the response as a long.
		return JsonUtils.getLong(response, "account_id");
	}

	public static String getUnexpectedResponseDataMessage ()
	{
		return "Unexpected response data for query. Use -v on action and send data to Galdalin Support.";
	}

	public static <R> Supplier<R> unexpectedResponseData ()
	{
		return FunctionUtils.throwClientException(getUnexpectedResponseDataMessage());
	}

	/**
	 * Is the value an ID?
	 *
	 * @param value The command ID value
	 * @return {@code true} if value is an ID, {@code false} otherwise.
	 */
	public static boolean isId (final String value)
	{
		// Anything that does not give a positive long is not an ID, e.g. "abc", "0" or "-5". "123"
		// is an ID.
		return CliUtils.getLong(value, 0L) > 0L;
	}
}
