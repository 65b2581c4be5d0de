/*
 * Base for iterators of top-level entities. It passes a null parent and forwards the two-argument
 * factory to a one-argument one.
 */
package com.galdalin.monday.cli.iterators;

import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.entities.MondayEntity;
import com.galdalin.monday.cli.objects.RemoteNone;

import java.util.regex.Pattern;

import org.json.simple.JSONObject;

public abstract class NoParentBaseIterator<E extends MondayEntity<RemoteNone>> extends BaseIterator<E, RemoteNone> {

    public NoParentBaseIterator(MondayClient client, int limit, Pattern namePattern, boolean allowRowFiltering, PagedQuery pagedQuery) {
        super(client, null, limit, namePattern, allowRowFiltering, pagedQuery);
    }

    @Override
    protected E getNewInstance(JSONObject json, RemoteNone parent) {
        // The parent is always null here, so subclasses build entities from the JSON alone.
        return getNewInstance(json);
    }

    protected abstract E getNewInstance(JSONObject json);
}
