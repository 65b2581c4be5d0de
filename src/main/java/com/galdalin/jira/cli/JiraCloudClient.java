/*
 * Specializes the Jira client for a cloud site: it fixes the client name and answers true to both
 * cloud checks directly, without any server call.
 */
package com.galdalin.jira.cli;

import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.Exceptions;

public class JiraCloudClient extends JiraClient
{
    public JiraCloudClient(Base base)
    {
        super(base);
    }

    @Override
    public String getClientName()
    {
        return "jiracloud";
    }

    @Override
    public boolean isCloud() throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        return true;
    }

    @Override
    public boolean isCloudAddress()
    {
        return true;
    }
}
