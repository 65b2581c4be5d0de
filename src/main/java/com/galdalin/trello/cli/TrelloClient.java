package com.galdalin.trello.cli;

import com.galdalin.cli.cli.CliClient;
import com.galdalin.common.cli.Base;

/**
 * Client for Trello. It offers the actions shared by every client.
 */
public class TrelloClient extends CliClient
{
    /**
     * Constructor.
     *
     * @param base  A cli.Base instance. Contains context information.
     */
    public TrelloClient(Base base)
    {
        super(base);
    }


    @Override
    public String getClientName()
    {
        return "trello";
    }
}
