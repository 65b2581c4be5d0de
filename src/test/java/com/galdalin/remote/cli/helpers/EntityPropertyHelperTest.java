/*
 * Drives EntityPropertyHelper through setting, reading, listing and copying one property on issue
 * PROP-1 of the jira host data. A small anonymous AbstractEntity supplies only an entity name and
 * a key. The steps must run in this order, since each one relies on what the step before it
 * stored.
 */
package com.galdalin.remote.cli.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.remote.cli.DefaultRemoteClient;
import com.galdalin.remote.cli.RemoteClients;
import com.galdalin.remote.cli.objects.RemoteEntityProperty;

import org.junit.jupiter.api.Test;

/**
 * Entity properties through the helper, as the issue and project actions call it, against the stand-in's Jira data.
 */
class EntityPropertyHelperTest {

    /** An issue as the property requests see it. */
    static AbstractEntity issue(String key) {
        // Returns an entity whose name is always Issue and whose primary key is the given key; no
        // other method is overridden.
        return new AbstractEntity() {
            @Override
            public String getEntityName() {
                return "Issue";
            }

            @Override
            public String getPrimaryEntityKey() {
                return key;
            }
        };
    }

    @Test
    void propertiesAreAddedUpdatedReadListedAndCopied() throws Exception {
        DefaultRemoteClient client = RemoteClients.of("jira");
        EntityPropertyHelper helper = new EntityPropertyHelper(client);
        AbstractEntity source = issue("PROP-1");
        // setEntityProperty returns true when the property is new, and false when it replaces a
        // value already set, as the second call shows.
        assertTrue(helper.setEntityProperty(new RemoteEntityProperty(source, "color", "{\"a\":1}"), true));
        assertFalse(helper.setEntityProperty(new RemoteEntityProperty(source, "color", "{\"a\":2}"), true));
        // The client's replace map holds the value sent last, which here is the updated JSON.
        assertEquals("{\"a\":2}", client.getReplaceMap().get("propertyValue"));

        // The result of the read is not checked; the step passes as long as the call does not
        // throw.
        helper.getEntityProperty(source, "color");
        assertEquals(1, helper.getEntityPropertyList(source, true, 10, null).size());
        // Copying to PROP-2 reports one good copy, and the later listing of PROP-2 shows the
        // updated value, not the first one.
        assertEquals(1, helper.copyEntityProperties(source, issue("PROP-2"), true).getGoodCount());
        RemoteEntityProperty copy = helper.getEntityPropertyList(issue("PROP-2"), true, 10, null).get(0);
        assertEquals("color {\"a\":2}", copy.getName() + " " + copy.getValueAsString());
    }
}
