/*
 * Checks ServerInfo.checkAndSetLicenseMessage in three states. It sets nothing before
 * forceCloudLicenseCheck is called, and nothing for a non-cloud server after it. On a cloud
 * address after forcing, it records a false status and the default cloud licence message.
 */
package com.galdalin.remote.cli.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.galdalin.remote.cli.DefaultRemoteClient;
import com.galdalin.remote.cli.RemoteClients;

import org.junit.jupiter.api.Test;

/**
 * The cloud licence check asks only when forced on a cloud address, and grants only a valid licence message.
 */
class ServerInfoTest {

    @Test
    void cloudLicenseCheckRunsOnlyWhenForcedForCloudAndFailsClosed() throws Exception {
        DefaultRemoteClient client = RemoteClients.of("jira");
        ServerInfo info = new ServerInfo();
        // This call comes before the check is forced, so even a cloud address leaves the status
        // unset.
        info.checkAndSetLicenseMessage("https://site.atlassian.net", client);
        info.forceCloudLicenseCheck();
        // The client's server is the StandIn address, not a cloud address, so the status stays
        // null.
        info.checkAndSetLicenseMessage(client.getServer(), client);
        assertNull(info.getLicenseStatus());

        info.checkAndSetLicenseMessage("https://site.atlassian.net", client);
        assertEquals(false, info.getLicenseStatus());
        assertEquals(DefaultRemoteClient.getDefaultCloudLicenseMessage(), info.getLicenseMessage());
    }
}
