package com.galdalin.marketplace.cli.helpers;

import com.galdalin.marketplace.cli.MarketplaceClient;

/**
 * Base of the marketplace helpers, with typed access to the client.
 */
public class Helper extends com.galdalin.cli.cli.helpers.Helper {

    protected MarketplaceClient client;

    /**
     * @param client the marketplace client
     */
    public Helper(MarketplaceClient client) {

        super(client);
        this.client = client;
    }
}
