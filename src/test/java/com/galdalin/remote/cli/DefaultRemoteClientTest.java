/*
 * Drives the licence path of a client that RemoteClients points at the jira host data of the
 * shared StandIn server. validateLicense must throw a LicenseValidationException carrying
 * StandIn.LICENSE_MESSAGE. The server info read afterwards must report product, version, a false
 * licence status and an available connector.
 */
package com.galdalin.remote.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galdalin.common.cli.Exceptions.LicenseValidationException;
import com.galdalin.remote.cli.objects.ServerInfo;

import org.junit.jupiter.api.Test;

import standin.StandIn;

/**
 * The licence path of a server client: the connector's validation (GaldalinRequestHelper) and its verdict.
 */
class DefaultRemoteClientTest {

    @Test
    void validateLicenseEndsInTheStandInsRefusal() throws Exception {
        DefaultRemoteClient client = RemoteClients.of("jira");
        LicenseValidationException refusal = assertThrows(LicenseValidationException.class, client::validateLicense);
        assertEquals(StandIn.LICENSE_MESSAGE, refusal.getMessage());

        ServerInfo info = client.getServerInfoInternal(false);
        // The four fields are joined with blanks, so a null field would print as null and fail the
        // comparison.
        assertEquals("Jira 9.4.0 false true", info.getProduct() + " " + info.getVersion() + " " + info.getLicenseStatus()
            + " " + info.getConnectorAvailable());
        assertEquals(true, client.isConnectorRequired());
    }
}
