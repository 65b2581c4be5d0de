/*
 * Runs upm commands through Run against the /upm path of the shared StandIn as user admin and
 * checks app details, the ways installApp finds its source, and the refusal from the cloud licence
 * lookup. upm() only builds the command text, which each test hands to Run.of or RemoteClients.of.
 */
package com.galdalin.upm.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.common.cli.Run;
import com.galdalin.remote.cli.RemoteClients;
import com.galdalin.remote.cli.objects.ServerInfo;

import java.io.File;

import org.junit.jupiter.api.Test;

import standin.StandIn;

/**
 * The app manager client: app details, installation and the cloud licence lookup, against the stand-in.
 */
class UpmClientTest {

    static String upm(String args) throws Exception {
        return "upm --server " + StandIn.shared().getUrl() + "/upm --user admin --password x " + args;
    }

    @Test
    void getAppShowsTheInstalledApp() throws Exception {
        Run run = Run.of(null, upm("-a getApp --app k"));
        assertTrue(run.success(), run.text());
        // The (?s) flag lets .* cross lines, so version and vendor are found anywhere, in that
        // order.
        assertTrue(run.text().matches("(?s).*Version \\.[ .]*: 1\\.0\\.0.*Vendor[ .]*: V.*"), run.text());
    }

    @Test
    void installAppByUrlOrByTheOfferedVersionOnly() throws Exception {
        assertTrue(Run.of(null, upm("-a installApp --url http://apps.example/a.jar")).text()
            .startsWith("App from \"http://apps.example/a.jar\" installed."));
        // With only --app, the install uses the jar URL of the version StandIn offers for that
        // app, 1.0.0 for k and 2.1.0 for m.
        assertTrue(Run.of(null, upm("-a installApp --app k")).text().startsWith("App from \"http://apps.example/k-1.0.0.jar\" installed."));
        assertTrue(Run.of(null, upm("-a installApp --app m")).text().startsWith("App from \"http://apps.example/m-2.1.0.jar\" installed."));
        assertTrue(Run.of(null, upm("-a getApp --app m")).text().matches("(?s).*Name[ .]*: Macros.*Version[ .]*: 2\\.1\\.0.*Vendor[ .]*: W.*"));
        // A version other than the offered one is refused.
        Run other = Run.of(null, upm("-a installApp --app k --version 2.0"));
        assertFalse(other.success());
        assertTrue(other.text().contains("App \"k\" version 2.0 is not available"), other.text());
        // With no URL, app or file given, the run fails.
        assertFalse(Run.of(null, upm("-a installApp")).success());
        // An empty temp file is enough as a source, and deleteOnExit removes it when the JVM ends.
        File app = File.createTempFile("app", ".jar");
        app.deleteOnExit();
        assertTrue(Run.of(null, upm("-a installApp --file " + app)).text().startsWith("App from \"" + app.getName() + "\" installed."));
        // Appending x names a file that does not exist.
        assertTrue(Run.of(null, upm("-a installApp --file " + app + "x")).text().startsWith("Client error: File \"" + app + "x\" not found."));
    }

    @Test
    void cloudLicenseLookupRefusesWhatTheAppManagerDoesNotGrant() throws Exception {
        // Builds the upmcloud client directly, so its helper can be called without running an
        // action.
        UpmClient client = RemoteClients.of("upmcloud", "upm", "-a getApp --app k -u admin --password x");
        // Both values of the testing flag must give the same refusal.
        for (boolean testing : new boolean[] {false, true}) {
            String message = client.getAppHelper().getCloudLicenseMessage("org.swift.jira.cli", testing);
            assertFalse(message.startsWith(ServerInfo.VALID_LICENSE_PREFIX), message);
            assertTrue(message.startsWith("No valid license for org.swift.jira.cli."), message);
        }
    }
}
