/*
 * Logs in through SharedAuthenticationHelper against the jira host data. It then logs out twice,
 * to show that the second logout has no session left to end.
 */
package com.galdalin.remote.cli.requesthelpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.remote.cli.RemoteClients;

import org.junit.jupiter.api.Test;

/**
 * Session login and logout against the stand-in's session resource.
 */
class SharedAuthenticationHelperTest {

    @Test
    void loginMakesASessionAndLogoutEndsIt() throws Exception {
        SharedAuthenticationHelper helper = new SharedAuthenticationHelper(RemoteClients.of("jira"));
        // The cookie must be JSESSIONID with a 36-character UUID value, and the helper must keep
        // that same text as its session cookie.
        String cookies = helper.login("admin", "secret", true);
        assertTrue(cookies.matches("JSESSIONID=[0-9a-f-]{36}"), cookies);
        assertEquals(cookies, helper.getSessionCookie());

        assertEquals("Session ended.", helper.logout());
        assertNull(helper.getSessionCookie());
        // With no session left, logout returns an empty string rather than throwing.
        assertEquals("", helper.logout());
    }
}
