/*
 * Lists account users through one unpaged query, builds a RemoteUser from each JSON object, and
 * declares no page-size cap.
 */
package com.galdalin.monday.cli.iterators;

import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.objects.RemoteUser;

import java.util.regex.Pattern;

import org.json.simple.JSONObject;

public class UserIterator extends NoParentBaseIterator<RemoteUser> {

    public UserIterator(final MondayClient api, final int limit, final Pattern pattern, final boolean columnFiltering) {
        super(api, limit, pattern, columnFiltering, query(api));
    }

    private static SinglePageQuery query(MondayClient api) {
        return SinglePageQuery
            .basicBuilder(api)
            .query(Query.users)
            .jsonArrayPath("users")
            .build();
    }

    @Override
    protected RemoteUser getNewInstance(final JSONObject json) {
        return new RemoteUser(json);
    }

    @Override
    protected int getMaxPageSize() {
        // No cap, because users come from a single-page query rather than from numbered pages.
        return Integer.MAX_VALUE;
    }
}
