/*
 * Performs the monday.com API calls behind the block commands. Listing goes through
 * BlocksIterator, while adding, updating and removing send query requests built with Request.
 * Content maps are sent as serialized JSON text. Update and remove report a not-found response as
 * false instead of throwing, and invalid-request errors from add and update become parameter
 * errors. getBlocksByIds resolves ids by scanning every block of a doc rather than querying each
 * id.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.JsonIdEntity;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.BlockType;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.iterators.BlocksIterator;
import com.galdalin.monday.cli.objects.RemoteBlock;
import com.galdalin.monday.cli.objects.RemoteDoc;
import com.galdalin.monday.cli.requesthelpers.MondayErrorDecoder;
import com.galdalin.monday.cli.requesthelpers.Request;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.json.simple.JSONObject;

/**
 * Helper to manage operations with blocks.
 */
public class BlockService {
  private final MondayClient client;

  public BlockService(MondayClient client) {
    this.client = client;
  }

  public List<RemoteBlock> getBlockList(RemoteDoc doc, int limit, @Nullable Pattern pattern, boolean allowRowFiltering)
      throws Exceptions.ClientException, Exceptions.RemoteRestException {
    return new BlocksIterator(client, doc, limit, pattern, allowRowFiltering).toList();
  }

  public RemoteBlock add(RemoteDoc doc, BlockType blockType, Map<String, ?> content,
                         @Nullable RemoteBlock parentBlock, @Nullable RemoteBlock afterBlock)
      throws Exceptions.RemoteRestException, Exceptions.ClientException {

    // Parent and after ids are sent as null when no block is given; an invalid-request error from
    // the API becomes a ParameterClientException with the same message.
    try {
      JSONObject json = requestBuilder()
          .queryId(Query.blocks_add)
          .variable("doc_id", doc.getId())
          .variable("type", blockType.toJsonValue())
          .variable("content", serialize(content))
          .variable("parent_block_id", Optional.ofNullable(parentBlock).map(JsonIdEntity::getIdString).orElse(null))
          .variable("after_block_id", Optional.ofNullable(afterBlock).map(JsonIdEntity::getIdString).orElse(null))
          .execute();
      return toRemoteBlock(json, doc);
    } catch (MondayErrorDecoder.MondayInvalidRequestException e) {
      throw new Exceptions.ParameterClientException(e.getMessage());
    }
  }

  public boolean updateById(String blockId, Map<String, ?> content) throws Exceptions.RemoteRestException, Exceptions.ClientException {
    try {
      requestBuilder()
          .queryId(Query.blocks_update)
          .variable("id", blockId)
          .variable("content", serialize(content))
          .execute();
      // A completed request counts as success; only a not-found error yields false, and other
      // failures propagate to the caller.
      return true;
    } catch (Exceptions.RemoteResourceNotFoundException e) {
      return false;
    } catch (MondayErrorDecoder.MondayInvalidRequestException e) {
      throw new Exceptions.ParameterClientException(e.getMessage());
    }
  }

  public boolean removeById(String blockId) throws Exceptions.ClientException, Exceptions.RemoteRestException {
    try {
      requestBuilder()
          .queryId(Query.blocks_remove)
          .variable("id", blockId)
          .execute();
      // Unlike update, an invalid-request error is not converted here and propagates as is.
      return true;
    } catch (Exceptions.RemoteResourceNotFoundException e) {
      return false;
    }
  }

  @Nonnull
  private static RemoteBlock toRemoteBlock(JSONObject json, RemoteDoc doc) {
    // Reads data.create_doc_block from the add response; if either step yields null, orElseThrow
    // throws NoSuchElementException.
    JSONObject responseJson = Optional.ofNullable(JsonUtils.getJson(json, "data"))
        .map(data -> JsonUtils.getJson(data, "create_doc_block"))
        .orElseThrow();
    return new RemoteBlock(responseJson, doc);
  }

  private static String serialize(Map<String, ?> values) {
    // A JSONObject is used as is and any other map is wrapped; toString produces the JSON text
    // sent as the content variable.
    JSONObject jsonObject = (values instanceof JSONObject) ? ((JSONObject) values) : new JSONObject(values);
    return jsonObject.toString();
  }

  private Request.Builder requestBuilder() {
    return Request.builder(client);
  }

  public Map<String, RemoteBlock> getBlocksByIds(RemoteDoc doc, Collection<String> blockIds) {
    // A null or empty id collection returns an immutable empty map without any request.
    if (CollectionUtils.isEmpty(blockIds)) {
      return Map.of();
    }

    // Reads every block (limit Integer.MAX_VALUE, no pattern, no row filtering) and keeps those
    // whose id string was asked for. Ids not found are simply absent for the caller to check, and
    // toMap would throw IllegalStateException if the same id came back twice.
    return new BlocksIterator(client, doc, Integer.MAX_VALUE, null, false).toStream()
        .filter(block -> blockIds.contains(block.getIdString()))
        .collect(Collectors.toMap(JsonIdEntity::getIdString, b -> b));
  }
}
