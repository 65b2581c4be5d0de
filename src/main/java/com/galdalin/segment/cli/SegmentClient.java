package com.galdalin.segment.cli;

import com.galdalin.cli.cli.CliClient;
import com.galdalin.common.cli.Base;

/**
 * Client for Segment. It offers the actions shared by every client.
 */
public class SegmentClient extends CliClient
{
    /**
     * Constructor.
     *
     * @param base  A cli.Base instance. Contains context information.
     */
    public SegmentClient(Base base)
    {
        super(base);
    }


    @Override
    public String getClientName()
    {
        return "segment";
    }
}
