/*
 * Implements the block commands for docs, checking user input and turning BlockService outcomes
 * into command results. Listing and adding build typed results through FinishHelper, while update
 * and remove report plain messages from the result helper. Block types and JSON content are parsed
 * from strings before the add or update request is sent, so bad input fails as a parameter error.
 * A service result of false, or a parent or after id not found in the doc, becomes a
 * NotDefinedException carrying that id.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.ExitResult;
import com.galdalin.common.cli.ExitResult2;
import com.galdalin.common.cli.model.Typed;
import com.galdalin.common.cli.utils.FunctionUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.BlockType;
import com.galdalin.monday.cli.objects.RemoteBlock;
import com.galdalin.monday.cli.objects.RemoteDoc;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * The block helper support class for managing blocks within a doc.
 */
public class BlockHelper extends Helper {
  /**
   * Builds RemoteBlock-specific texts for list counts, not-found, added, updated and removed
   * results.
   */
  private final HelperMessages messages;
  private final BlockService blockService;

  public BlockHelper(MondayClient client, BlockService blockService) {
    super(client);
    this.blockService = blockService;
    messages = new HelperMessages(RemoteBlock.class);
  }

  /**
   * May throw an exception.
   * Display a list of blocks.
   */
  public ExitResult2 getBlockList(RemoteDoc doc, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
    // The final true enables row filtering in the block iterator; limit and pattern are passed
    // through unchanged.
    List<RemoteBlock> list = blockService.getBlockList(doc, limit, pattern, true);
    String message = messages.entityList(list.size());
    Typed.Entities<RemoteBlock> typed = Typed.entities(RemoteBlock.TYPE, list);
    return new FinishHelper(client).finishList(typed, message);
  }

  /**
   * Add a new block to a doc.
   */
  public ExitResult addToDoc(RemoteDoc doc, String type, String content, String parentBlockId, String afterBlockId)
      throws Exceptions.ClientException, Exceptions.RemoteRestException {
    // Only non-blank ids are looked up, and the set merges a parent id equal to the after id into
    // one lookup; with no ids the service returns without reading the doc.
    Set<String> blockIds = Stream.of(parentBlockId, afterBlockId).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
    Map<String, RemoteBlock> blocksById = blockService.getBlocksByIds(doc, blockIds);
    // Each given id must be among the doc's blocks; the parent is checked first, so when both are
    // missing the error names the parent.
    if (StringUtils.isNotBlank(parentBlockId) && !blocksById.containsKey(parentBlockId)) {
      throw new Exceptions.NotDefinedException(messages.notFoundById(parentBlockId));
    }
    if (StringUtils.isNotBlank(afterBlockId) && !blocksById.containsKey(afterBlockId)) {
      throw new Exceptions.NotDefinedException(messages.notFoundById(afterBlockId));
    }
    // Type and content are parsed only after both ids are validated, so a not-found error is
    // reported before an unknown type or bad JSON.
    RemoteBlock addedBlock = blockService.add(
        doc, parseBlockType(type), parseJson(content),
        blocksById.get(parentBlockId), blocksById.get(afterBlockId));

    addedBlock.setReplacementVariables(client);

    Typed.Entity<RemoteBlock> typed = Typed.entity(RemoteBlock.TYPE, addedBlock);
    return new FinishHelper(client).finishOne(typed, messages.added(addedBlock, doc));
  }

  /**
   * May throw an exception.
   * Update a block with latest content.
   */
  public ExitResult updateById(String blockId, String content) throws Exceptions.ClientException, Exceptions.RemoteRestException {
    // Content is parsed before the request; the service reports a missing block as false rather
    // than throwing.
    boolean exists = blockService.updateById(blockId, parseJson(content));
    if (!exists) {
      throw new Exceptions.NotDefinedException(messages.notFoundById(blockId));
    }
    return client.getResultHelper().getResult(messages.updatedById(blockId));
  }

  /**
   * Remove a block from a doc.
   */
  public ExitResult removeBlockById(String blockId) throws Exceptions.ClientException, Exceptions.RemoteRestException {
    boolean exists = blockService.removeById(blockId);
    if (!exists) {
      throw new Exceptions.NotDefinedException(messages.notFoundById(blockId));
    }
    return client.getResultHelper().getResult(messages.removedById(blockId));
  }

  private static BlockType parseBlockType(String type) throws Exceptions.ParameterClientException {
    // An unknown type name leaves fromString empty, and the sneaky supplier lets orElseThrow raise
    // the checked exception built by invalidBlockTypeException.
    return BlockType.fromString(type).orElseThrow(FunctionUtils.sneakySupplier(() -> BlockType.invalidBlockTypeException(type)));
  }

  private static Map<String, Object> parseJson(String s) throws Exceptions.ParameterClientException {
    // Any parsing failure, whatever its type, is replaced by a ParameterClientException with a
    // fixed message, dropping the parser's detail.
    try {
      return JsonUtils.getJson(s);
    } catch (Exception e) {
      throw new Exceptions.ParameterClientException("Invalid JSON value");
    }
  }
}
