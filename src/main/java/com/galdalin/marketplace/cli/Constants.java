/*
 * Shared constants for the marketplace command-line client, layered on the common constants class
 * so callers reach both sets through one type.
 */
package com.galdalin.marketplace.cli;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class Constants extends com.galdalin.common.cli.Constants
{
	public static final int			MAX_REST_REQUEST_SIZE			= 50;

	/**
	 * Pattern "#0.00" gives at least one integer digit and exactly two decimals, so 5 prints as
	 * 5.00 and 0.5 as 0.50.
	 */
	public static final NumberFormat currencyFormatter				= new DecimalFormat("#0.00");

	public static final String		MARKETPLACE_SERVER_URL			= "https://marketplace.atlassian.com";
	public static final String    REFERENCE_GALDALIN         = "@galdalin";
	public static final String    VENDOR_GALDALIN_ID         = "1221170";
}
