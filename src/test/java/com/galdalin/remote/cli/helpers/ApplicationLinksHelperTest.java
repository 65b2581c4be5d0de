/*
 * Exercises ApplicationLinksHelper over a client pointed at the jira host data. The first test
 * looks links up by name or address, with a type filter. The second adds and removes one link,
 * with and without the continue flag. Its steps run in order, because each add or remove changes
 * the links that the next call sees.
 */
package com.galdalin.remote.cli.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.NotDefinedException;
import com.galdalin.remote.cli.RemoteClients;
import com.galdalin.remote.cli.objects.RemoteApplicationLink;

import org.junit.jupiter.api.Test;

/**
 * Application links through the helper, as the link actions and the target server lookup call it.
 */
class ApplicationLinksHelperTest {

    @Test
    void linksAreFoundByNameOrAddressAndFilteredByType() throws Exception {
        ApplicationLinksHelper helper = new ApplicationLinksHelper(RemoteClients.of("jira"));
        // The lookup uses an address with a trailing slash, yet the link it returns carries a
        // different, internal application URL.
        RemoteApplicationLink wiki = helper.getApplicationLink("http://wiki.example/", "confluence", true);
        assertEquals("Wiki http://wiki.internal:8090", wiki.getName() + " " + wiki.getApplicationUrl());
        // With the last argument false, a lookup whose type does not match returns null. With
        // true, as for the unknown name on the next line, a miss throws NotDefinedException
        // instead.
        assertEquals(null, helper.getApplicationLink("wiki", "jira", false));
        assertThrows(NotDefinedException.class, () -> helper.getApplicationLink("Nothing", null, true));
    }

    @Test
    void linksAreAddedAndRemovedOnceWithContinueIgnoringRepeats() throws Exception {
        ApplicationLinksHelper helper = new ApplicationLinksHelper(RemoteClients.of("jira"));
        String added = helper.addApplicationLink("http://build.example", "Build", false);
        // The id must be 36 characters of hex digits and dashes, the length of a UUID in text
        // form.
        assertTrue(added.matches("Application link \"Build\" with id [0-9a-f-]{36} added."), added);
        // The same address with a trailing slash and a null name counts as the existing link. With
        // continue set, the repeat is reported by the link's own name rather than thrown.
        assertEquals("Application link \"Build\" already exists. Ignore.", helper.addApplicationLink("http://build.example/", null, true));
        // A new address whose name differs from Build only in case is refused, and the removal
        // below finds Build as build, so link names are matched without regard to case.
        assertThrows(ClientException.class, () -> helper.addApplicationLink("http://other.example", "build", false));

        assertTrue(helper.removeApplicationLink("build", false).startsWith("Application link \"Build\" with id "));
        // Once the link is gone, continue turns the miss into an Ignore message, and without it
        // the miss throws NotDefinedException.
        assertEquals("Application link \"Build\" not found. Ignore.", helper.removeApplicationLink("Build", true));
        assertThrows(NotDefinedException.class, () -> helper.removeApplicationLink("Build", false));
    }
}
