package com.galdalin.monday.cli.iterators;

import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.objects.RemoteBoard;
import com.galdalin.monday.cli.objects.RemoteWorkspace;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.json.simple.JSONObject;

public class BoardIterator extends BaseIterator<RemoteBoard, RemoteWorkspace> {
	// Private, instances are created through the static factory methods
	private BoardIterator(MondayClient client, @Nullable RemoteWorkspace workspace, int limit, Pattern pattern,
			boolean allowRowFiltering, @Nullable PageNumberBasedQuery query) {
		super(client, workspace, limit, pattern, allowRowFiltering, query);
	}

	/**
	 * Static factory method for iterators over boards matching pattern
	 * @param client the client
	 * @param workspace the parent workspace, maybe null
	 * @param limit the limit
	 * @param pattern the matching pattern for board name
	 * @param allowRowFiltering row filter
	 * @return a BoardIterator
	 */
	public static BoardIterator byPattern(MondayClient client, @Nullable RemoteWorkspace workspace,
			int limit, Pattern pattern, boolean allowRowFiltering) {
		return new BoardIterator(client, workspace, limit, pattern, allowRowFiltering,
				pagedQuery(client, workspace, null));
	}

	/**
	 * Factory method for iterators over all boards and optionally within a workspace
	 * @param client the client
	 * @param workspace the parent workspace, maybe null
	 * @return a BoardIterator
	 */
	public static BoardIterator all(MondayClient client, @Nullable RemoteWorkspace workspace) {
		return new BoardIterator(client, workspace, Integer.MAX_VALUE, null,  false, pagedQuery(
                client, workspace, null));
	}


	/**
	 * Factory method for single board given its id
	 * @param client the client
	 * @param id the id of the sole entry (or no entry if not found)
	 * @return a BoardIterator
	 */
	public static BoardIterator byId(MondayClient client, long id) {
		// The ids variable restricts the query to this one board, so the iterator yields it or
		// nothing.
		return new BoardIterator(client, null, 1, null,false, pagedQuery(client,
                null, Set.of(id)));
	}

	/**
	 * Build the paged query for boards, optionally within a workspace or restricted to the given ids
	 * @param client the client
	 * @param workspace optional parent workspace or null
	 * @param ids the board ids or null
	 * @return the paged query
	 */
	private static PageNumberBasedQuery pagedQuery(MondayClient client, @Nullable RemoteWorkspace workspace,
			@Nullable Collection<Long> ids) {
		// The default workspace uses its own query and never gets a workspace_ids variable.
		Query query = workspace != null && workspace.isDefault() ?
			Query.boards_main_workspace :
		Query.boards;

		final SinglePageQuery.Builder<PageNumberBasedQuery, PageNumberBasedQuery.BuilderImpl> builder =
				PageNumberBasedQuery.pageNumberBuilder(client)
						.query(query)
				.jsonArrayPath("boards");
		// The ids and workspace filters can be combined in the same query.
		if (ids != null) {
            builder.baseVariable("ids", ids);
        }
		if (workspace != null && !workspace.isDefault()) {
			builder.baseVariable("workspace_ids", List.of(workspace.getId()));
		}
		return builder.build();
	}

	@Override
	protected boolean select() {
		// Only selected boards pass the account id on to their parent workspace.
		boolean select = super.select();
		if (select) {
			RemoteBoard next = nextEntry;
			if (next.getParent() != null) {
				next.getParent().setAccountId(accountId);
			}
		}
		return select;
	}

	@Override
	protected RemoteBoard getNewInstance(JSONObject json, RemoteWorkspace workspace) {
		// Without a given workspace, each board's parent comes from its own "workspace" JSON.
		if (workspace == null) {
			workspace = RemoteWorkspace.getWorkspaceOrDefault(JsonUtils.getJson(json, "workspace"));
		}
		return new RemoteBoard(json, workspace);
	}


}
