/*
 * Iterates the activity log entries of one board, building each RemoteActivity with that board as
 * parent from the boards/activity_logs array of a page-number query. Name filtering, limit and
 * duplicate skipping come from BaseIterator; for example, with no pattern, no row filtering and
 * limit 10, each page requests max(10, 30) = 30 entries.
 */
package com.galdalin.monday.cli.iterators;

import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.objects.RemoteActivity;
import com.galdalin.monday.cli.objects.RemoteBoard;

import java.util.regex.Pattern;

import org.json.simple.JSONObject;

public class ActivityIterator extends BaseIterator<RemoteActivity, RemoteBoard> {
	
	public ActivityIterator(MondayClient client, RemoteBoard board, int limit, Pattern pattern,
			boolean allowRowFiltering) {

		super(client, board, limit, pattern, allowRowFiltering, pagedQuery(client, board));

	}

	/**
	 * The board must not be null, since its id is read here unconditionally.
	 */
	private static PageNumberBasedQuery pagedQuery(MondayClient client, RemoteBoard board) {
		return PageNumberBasedQuery.pageNumberBuilder(client)
				.baseVariable("ids", board.getId())
				.query(Query.activities_by_boards)
				.jsonArrayPath("boards", "activity_logs").build();
	}

	/**
	 * Propagate to the base class
	 * @return true to select
	 */
	@Override
	protected boolean select() {
		return super.select();
	}

	@Override
	protected RemoteActivity getNewInstance(JSONObject json, RemoteBoard parent) {
		return new RemoteActivity(json, parent);
	}
}
