/*
 * Adds the runtime property name read by Options.mondayApiVersion when the option is unset.
 */
package com.galdalin.monday.cli;

public class Constants extends com.galdalin.common.cli.Constants
{
	public static final String MONDAY_API_VERSION = "ACLI_MONDAY_API_VERSION";
}
