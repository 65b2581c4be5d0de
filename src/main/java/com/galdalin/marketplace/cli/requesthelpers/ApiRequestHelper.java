/*
 * Keeps RequestHelper's authentication, error parsing and retry loop, but overrides
 * getServerWithService to return a fixed marketplace API base URL.
 */
package com.galdalin.marketplace.cli.requesthelpers;

import com.galdalin.marketplace.cli.MarketplaceClient;

public class ApiRequestHelper extends RequestHelper
{
	public ApiRequestHelper (final MarketplaceClient client,
	                         final String restService)
	{
		super(client, restService);
	}

	@Override
	public String getServerWithService()
	{
		return "https://api.atlassian.com/marketplace";
	}
}
