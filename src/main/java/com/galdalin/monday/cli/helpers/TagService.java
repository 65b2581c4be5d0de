/*
 * Gives remote access to tags. TagIterator serves paged lists of public tags or one board's
 * private tags. A full public list is loaded through a LazyList, and tags_add creates tags.
 * Account ids from responses are attached to the tags built from them.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.LazyList;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.MondayUtils;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.iterators.TagIterator;
import com.galdalin.monday.cli.objects.RemoteBoard;
import com.galdalin.monday.cli.objects.RemoteTag;
import com.galdalin.monday.cli.requesthelpers.Request;

import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.json.simple.JSONObject;

public class TagService {

	private final MondayClient client;
	/**
	 * Backs the no-argument getPublicTagList; allPublicTags is the loader handed to the LazyList.
	 */
	private final LazyList<RemoteTag> tagList = new LazyList<>(this::allPublicTags);

	public TagService(MondayClient client) {
		this.client = client;
	}

	public List<RemoteTag> getPublicTagList(int limit, @Nullable Pattern pattern, boolean allowRowFiltering) throws ClientException, RemoteRestException {
		return TagIterator.publicWithoutIds(client, limit, pattern, allowRowFiltering).toList();
	}

	public List<RemoteTag> getPrivateTagList(RemoteBoard board) throws ClientException, RemoteRestException {
		// No limit, no pattern and row filtering off, so the board's whole private tag list is
		// returned.
		return TagIterator.boardPrivate(client, board.getId(), Integer.MAX_VALUE, null, false).toList();
	}

	public List<RemoteTag> getPrivateTagList(RemoteBoard board, int limit, @Nullable Pattern pattern, boolean allowRowFiltering) throws ClientException, RemoteRestException {
		return TagIterator.boardPrivate(client, board.getId(), limit, pattern, allowRowFiltering).toList();
	}

	public List<RemoteTag> getPublicTagList() throws ClientException, RemoteRestException {
		return tagList.get();
	}

	private List<RemoteTag> allPublicTags() throws ClientException, RemoteRestException {
		return TagIterator.allPublic(client).toList();
	}

	public RemoteTag addTag(String name, @Nullable RemoteBoard board) throws ClientException, RemoteRestException {
		// A null board sends a null board_id. The tag is read from data.create_or_get_tag and
		// carries the response's account id.
		JSONObject json = requestBuilder().queryId(Query.tags_add)
		  .variable("tag_name", name)
		  .variable("board_id", board == null ? null : board.getId())
		  .execute();
		JSONObject tagJson = JsonUtils.getJson(json, "data", "create_or_get_tag");
		long accountId = MondayUtils.getAccountId(json);
		return new RemoteTag(tagJson, accountId);
	}

	private Request.Builder requestBuilder() {
		return Request.builder(client);
	}
}
