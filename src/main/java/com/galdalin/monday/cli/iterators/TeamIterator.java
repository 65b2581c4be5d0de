/*
 * Lists teams with one request that reads data.teams and wraps each entry as a RemoteTeam with no
 * parent.
 */
package com.galdalin.monday.cli.iterators;

import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.objects.RemoteTeam;

import java.util.regex.Pattern;

import org.json.simple.JSONObject;

public class TeamIterator extends NoParentBaseIterator<RemoteTeam> {

    public TeamIterator(MondayClient client, int limit, Pattern namePattern, boolean allowRowFiltering) {
        super(client, limit, namePattern, allowRowFiltering, query(client));
    }

    private static SinglePageQuery query(MondayClient client) {
        return SinglePageQuery.basicBuilder(client)
                .query(Query.teams)
                .jsonArrayPath("teams")
                .build();
    }

    @Override
    protected RemoteTeam getNewInstance(JSONObject json) {
        return new RemoteTeam(json);
    }

    @Override
    protected int getMaxPageSize() {
        return Integer.MAX_VALUE;
    }
}
