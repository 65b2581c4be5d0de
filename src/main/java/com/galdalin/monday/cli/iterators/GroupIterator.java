/*
 * Fetches the groups of boards with one groups_by_boards request. It reads the array at
 * data.boards.groups and wraps each entry as a RemoteGroup tied to the given board.
 */
package com.galdalin.monday.cli.iterators;

import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.objects.RemoteBoard;
import com.galdalin.monday.cli.objects.RemoteGroup;

import java.util.Map;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

public class GroupIterator extends BaseIterator<RemoteGroup, RemoteBoard> {

    public GroupIterator(MondayClient client,
                         RemoteBoard parent, int limit, Pattern namePattern, boolean allowRowFiltering) {
        super(client, parent, limit, namePattern, allowRowFiltering, query(client, parent));
    }

    private static SinglePageQuery query(MondayClient client, RemoteBoard parent) {
        return SinglePageQuery.basicBuilder(client)
                .query(Query.groups_by_boards)
                .jsonArrayPath("boards", "groups")
                .baseVariables(parent != null ? Map.of("ids", parent.getId()) : Map.of())
                .build();
    }

    @Override
    protected RemoteGroup getNewInstance(JSONObject json, RemoteBoard parent) {
        return new RemoteGroup(json, parent);
    }
}
