/*
 * Checks how AnnotatedPair splits a "name (id)" reference into a name part and an id part that
 * must match a given pattern, and how verifyNameMatch compares the name part with the name of the
 * item found by id.
 */
package com.galdalin.common.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galdalin.common.cli.Exceptions.ParameterClientException;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * "name (id)" references: the id part and the check of the name part.
 */
public class AnnotatedPairTest {

    @Test
    void theIdPartIsKeptOnlyWhenItMatches() {
        // LONG_PATTERN rejects -1 while LONG2_PATTERN accepts it, and a bare 456 counts as the id.
        // When the id does not match, as with east, getRightAsLong is null and hasRight is false.
        Object[][] cases = {
            {"Sales board (123)", AnnotatedPair.LONG_PATTERN, 123L},
            {"456", AnnotatedPair.LONG_PATTERN, 456L},
            {"Home (-1)", AnnotatedPair.LONG2_PATTERN, -1L},
            {"Home (-1)", AnnotatedPair.LONG_PATTERN, null},
            {"Sales (east)", AnnotatedPair.LONG_PATTERN, null}};
        for (Object[] c : cases) {
            AnnotatedPair pair = new AnnotatedPair((String) c[0], (Pattern) c[1]);
            assertEquals(c[2], pair.getRightAsLong(), (String) c[0]);
            assertEquals(c[2] != null, pair.hasRight(), (String) c[0]);
        }
        // With a non-numeric pattern, the matched id part is kept as the string status.
        assertEquals("status", new AnnotatedPair("Status (status)", Pattern.compile("[_a-z0-9]+")).getRight());
    }

    @Test
    void aNameThatDiffersFromTheFoundNameIsAnError() throws Exception {
        // verifyNameMatch needs a client, so one is taken from a new Run's base.
        AbstractClient client = new Run().base.getClientByName("cli");
        new AnnotatedPair("Sales (1)", AnnotatedPair.LONG_PATTERN).verifyNameMatch(client, "Sales");
        // A reference without a name part has nothing to compare, so it passes.
        new AnnotatedPair("1", AnnotatedPair.LONG_PATTERN).verifyNameMatch(client, "Sales");
        ParameterClientException e = assertThrows(ParameterClientException.class,
            () -> new AnnotatedPair("Sale (1)", AnnotatedPair.LONG_PATTERN).verifyNameMatch(client, "Sales"));
        assertEquals("Name \"Sale\" does not match name \"Sales\" of the item found by id.", e.getMessage());
    }
}
