/*
 * Iterates the blocks of a single doc using a page-number query that reads the docs/blocks array
 * and passes the doc id as "ids", creating each RemoteBlock with the doc as parent.
 */
package com.galdalin.monday.cli.iterators;

import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.objects.RemoteBlock;
import com.galdalin.monday.cli.objects.RemoteDoc;

import java.util.regex.Pattern;

import org.json.simple.JSONObject;

public class BlocksIterator extends BaseIterator<RemoteBlock, RemoteDoc> {


	public BlocksIterator(final MondayClient client, RemoteDoc doc, final int limit,
			final Pattern pattern,
			final boolean allowRowFiltering) {
		super(client, doc, limit, pattern, allowRowFiltering, queryBySingleDoc(client, doc));
	}

	/**
	 * Reads parent.getId() directly, so a null doc fails here.
	 */
	private static PagedQuery queryBySingleDoc(MondayClient client, RemoteDoc parent) {
		return PageNumberBasedQuery.pageNumberBuilder(client).query(Query.blocks)
				.baseVariable("ids", parent.getId()).jsonArrayPath("docs", "blocks").build();
	}
	@Override
	protected RemoteBlock getNewInstance(JSONObject block, RemoteDoc parent) {
		return new RemoteBlock(block, parent);
	}

}
