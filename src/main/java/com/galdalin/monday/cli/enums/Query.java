package com.galdalin.monday.cli.enums;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * The built-in GraphQL queries, one text file each, named like the constant (/graphql/monday/VERSION/NAME.graphql).
 */
public enum Query {

    activities_by_boards, assets_add_to_item_column, assets_add_to_update, assets_by_items, assets_by_updates,
    blocks, blocks_add, blocks_remove, blocks_update,
    boards, boards_add, boards_archive, boards_copy, boards_main_workspace, boards_remove, boards_update, boardviews_by_boards,
    columns_add, columns_by_boards, columns_remove, columns_update,
    docs, docs_add_to_item_column, docs_add_to_workspace, docs_by_ids,
    groups_add, groups_by_boards, groups_remove,
    // The root item list without board ids was dropped by version 2023-10.
    items(ApiVersion.V2023_07),
    items_add, items_by_boards, items_by_ids, items_duplicate, items_move_to_board, items_move_to_group, items_remove, items_update,
    notify, subitems, subitems_add, subitems_by_ids, tags_add, tags_by_boards, tags_by_ids,
    teams, teams_add_to_workspace, teams_remove_from_workspace,
    updates, updates_add, updates_by_items, updates_clear, updates_like, updates_remove,
    users, users_add_to_board, users_add_to_workspace, users_by_ids, users_me, users_remove_from_board, users_remove_from_workspace,
    workspaces, workspaces_add, workspaces_remove;

    /** The newest version that has the query, null for all. */
    private final ApiVersion until;

    Query() {

        this(null);
    }

    Query(ApiVersion until) {

        this.until = until;
    }

    /**
     * True when the API still has the query at the version; otherwise the newest older version that has it is sent.
     */
    public boolean supportsVersion(ApiVersion version) {

        return until == null || until.isAfterOrEqual(version);
    }

    /**
     * The query of a name in any case, or null for an unknown or null name.
     */
    public static Query to(String name) {

        return Arrays.stream(values()).filter(query -> query.name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /**
     * The query names, comma separated.
     */
    public static String getValues() {

        return Arrays.stream(values()).map(Query::name).collect(Collectors.joining(", "));
    }
}
