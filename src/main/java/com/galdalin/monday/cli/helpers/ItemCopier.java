/*
 * Copies one item to a target board and group by one of two strategies. When both subitems and
 * assets are wanted, the item is duplicated on its own board through ItemService, renamed if
 * needed, then moved. Otherwise a new item is added with the values of columns matched between the
 * two boards, and updates, file-column assets, update assets and subitems are copied one at a
 * time. ColumnMappings decides which source columns are copied and rejects a type mismatch. Raw
 * values are read through a typed view of the item over its board's columns and converted by the
 * shared ValueToStringMapper, with warnings and progress printed to the given stream.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.JsonIdEntity;
import com.galdalin.common.cli.model.Typed;
import com.galdalin.common.cli.model.ValueToStringMapper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CollUtils;
import com.galdalin.common.cli.utils.FunctionUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.monday.cli.enums.ColumnType;
import com.galdalin.monday.cli.objects.BoardItemEntityType;
import com.galdalin.monday.cli.objects.RemoteAsset;
import com.galdalin.monday.cli.objects.RemoteBoard;
import com.galdalin.monday.cli.objects.RemoteColumn;
import com.galdalin.monday.cli.objects.RemoteGroup;
import com.galdalin.monday.cli.objects.RemoteItem;
import com.galdalin.monday.cli.objects.RemoteSubitem;
import com.galdalin.monday.cli.objects.RemoteUpdate;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections4.MultiMapUtils;
import org.apache.commons.collections4.SetValuedMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;

/**
 * Holds only final collaborators set once in the constructor and keeps no per-copy state of its
 * own, so one instance can serve several copies.
 */
public class ItemCopier {
  private final ColumnService columnService;
  private final ItemService itemService;
  private final SubitemService subitemService;
  private final UpdateService updateService;
  private final GroupService groupService;
  private final AssetService assetService;
  private final ValueToStringMapper toStringMapper;
  private final PrintStream out;
  private final CopiedItemNameFactory copiedItemNameFactory;

  public ItemCopier(ColumnService columnService,
                    ItemService itemService,
                    SubitemService subitemService,
                    UpdateService updateService,
                    GroupService groupService,
                    AssetService assetService,
                    ValueToStringMapper toStringMapper,
                    CopiedItemNameFactory copiedItemNameFactory,
                    PrintStream out) {

    this.columnService = columnService;
    this.itemService = itemService;
    this.subitemService = subitemService;
    this.updateService = updateService;
    this.groupService = groupService;
    this.assetService = assetService;
    this.toStringMapper = toStringMapper;
    this.out = out;
    this.copiedItemNameFactory = copiedItemNameFactory;
  }

  /**
   * Resolves the name and the target group before any remote write, so a group lookup failure
   * stops the copy before anything is created. The duplicate path runs only when both withSubitems
   * and withAssets are true; for example withSubitems=true with withAssets=false still goes
   * through copyItemUsingAdd. A non-null group string marks the group as caller-chosen for the
   * duplicate path.
   */
  public RemoteItem copyItem(RemoteItem fromItem,
                      RemoteBoard toBoard,
                      @Nullable String toGroupString,
                      @Nullable String newItemName,
                      boolean withSubitems,
                      boolean withUpdates,
                      boolean withAssets) throws Exceptions.RemoteRestException, Exceptions.ClientException {
    // The requested name may be null; the returned object carries the name to use and whether it
    // is the default one.
    CopiedItemNameFactory.CopiedItemName copiedItemName = this.copiedItemNameFactory.create(fromItem, newItemName);
    RemoteGroup toGroup = resolveTargetGroup(fromItem, toBoard, toGroupString);

    RemoteItem addedItem = withSubitems && withAssets ?
        // duplicate the item on its own board, then move it to the target board or group
        copyItemUsingDuplicateThenMove(fromItem, toBoard, toGroup, toGroupString != null, withUpdates, copiedItemName) :

        // add a new item and copy the column values, updates, assets and subitems one by one
        copyItemUsingAdd(fromItem, toBoard, toGroup, copiedItemName.getName(), withSubitems, withUpdates, withAssets);
    return addedItem;
  }

  /**
   * Duplicates within the source board because the duplicate call is given the source item's
   * parent. A rename is sent only for a non-default name, and the local object is updated to match
   * so the caller sees the new name. Moving to another board carries the resolved group; on the
   * same board the item changes group only when the caller named one, otherwise it stays where the
   * duplicate landed.
   */
  private RemoteItem copyItemUsingDuplicateThenMove(RemoteItem fromItem,
                                             RemoteBoard toBoard,
                                             RemoteGroup toGroup,
                                             boolean customGroup,
                                             boolean withUpdates,
                                             CopiedItemNameFactory.CopiedItemName copiedItemName) throws Exceptions.ClientException, Exceptions.RemoteRestException {
    RemoteItem duplicatedItem = itemService.duplicateItem(fromItem, fromItem.getParent(), withUpdates,
        true);
    if (!copiedItemName.isDefault()) {
      itemService.updateItem(duplicatedItem, copiedItemName.getName(), Map.of(), false);
      duplicatedItem.setName(copiedItemName.getName());
    }
    if (!Objects.equals(fromItem.getParent().getId(), toBoard.getId())) {
      itemService.moveItemToBoard(duplicatedItem, toBoard, toGroup, null, null);
    } else if (customGroup) {
      itemService.moveItemToGroup(duplicatedItem, toGroup);
    }
    return duplicatedItem;
  }

  // Adds a new item with the copiable column values, then copies updates, assets and subitems as requested
  public RemoteItem copyItemUsingAdd(RemoteItem fromItem,
                               RemoteBoard toBoard,
                               RemoteGroup toGroup,
                               @NotNull String newItemName,
                               boolean withSubitems,
                               boolean withUpdates,
                               boolean withAssets) throws Exceptions.RemoteRestException, Exceptions.ClientException {
    // Columns are matched from the source item's own board to the target board.
    RemoteBoard fromBoard = fromItem.getParent();

    // Throws a ParameterClientException before any item is added when a matched column differs in
    // type between the boards.
    Set<RemoteColumn> columnsToCopy = checkAndGetCopiableColumns(toBoard, fromBoard);
    // The typed view lets column values be read by column id string, as every later value and
    // asset lookup does.
    Typed.Entity<RemoteItem> typedItem = asItemOfBoard(fromItem, fromBoard);
    Map<String, Object> itemValues = getColumnValuesAsJson(typedItem, columnsToCopy);

    // All copied column values are sent in the same call that creates the item.
    RemoteItem addedItem = itemService.addItem(toBoard, newItemName, toGroup, itemValues,
        true, true);

    // maps each original update to its copy, used for copying the update assets
    HashMap<RemoteUpdate, RemoteUpdate> fromAndToUpdate = new HashMap<>();

    // copyUpdates returns each original update paired with its copy; the pairs are kept for the
    // asset step below.
    if (withUpdates) {
      fromAndToUpdate.putAll(updateService.copyUpdates(fromItem, addedItem));
    }

    if (withAssets) {
      copyAssetsFromItem(typedItem, columnsToCopy, addedItem);
    }

    // Both flags are required; without updates the map is empty and this avoids an asset query for
    // no update ids.
    if (withAssets && withUpdates) {
      copyAssetsFromUpdates(fromAndToUpdate);
    }

    // Subitems come last because they are added under the newly created item.
    if (withSubitems) {
      copySubitems(fromItem, toBoard, withUpdates, withAssets, typedItem, fromBoard, addedItem);
    }
    return addedItem;
  }

  /**
   * Does nothing when the item's subitems count is zero, so no sub-board lookups happen then.
   * Otherwise the source and target sub-boards are matched for columns on their own, all subitems
   * are added in list order, and only then are updates, file assets and update assets copied, each
   * pass walking the original-to-copy map.
   */
  private void copySubitems(RemoteItem fromItem,
                            RemoteBoard toBoard,
                            boolean withUpdates,
                            boolean withAssets,
                            Typed.Entity<RemoteItem> typedItem,
                            RemoteBoard fromBoard,
                            RemoteItem addedItem) throws Exceptions.ClientException, Exceptions.RemoteRestException {
    boolean isSubitemsCopyNeeded = hasSubItems(typedItem);

    if (isSubitemsCopyNeeded) {
      List<RemoteSubitem> fromSubitems = subitemService.getSubitemList(fromItem);
      RemoteBoard fromSubBoard = subitemService.getSubItemsBoard(fromBoard, false);
      RemoteBoard toSubBoard = subitemService.getSubItemsBoard(toBoard, false);
      Set<RemoteColumn> subitemsColumnsToCopy = checkAndGetCopiableColumns(toSubBoard, fromSubBoard);

      // maintaining the map of original and copies subitems for asset copying
      Map<RemoteSubitem, RemoteSubitem> copiedSubitems = new HashMap<>();
      for (RemoteSubitem fromSubitem : fromSubitems) {
        Typed.Entity<RemoteItem> typedSubitem = asItemOfBoard(fromSubitem, fromSubBoard);
        Map<String, Object> subitemValues =
            getColumnValuesAsJson(typedSubitem, subitemsColumnsToCopy);

        RemoteSubitem copiedSubItem = subitemService.addSubitem(addedItem, fromSubitem.getName(),
            subitemValues, toSubBoard, false,
            true);
        copiedSubitems.put(fromSubitem, copiedSubItem);
        // Logs the original subitem name, which is also the name given to the copy.
        out.println("Added subitem " + fromSubitem.getName() + " to " + addedItem.getName());
      }

      // One map across all subitems lets the update assets be fetched in a single batch below.
      HashMap<RemoteUpdate, RemoteUpdate> fromAndToUpdate = new HashMap<>();
      if (withUpdates) {
        for (Map.Entry<RemoteSubitem, RemoteSubitem> e : copiedSubitems.entrySet()) {
          fromAndToUpdate.putAll(updateService.copyUpdates(e.getKey(), e.getValue()));
        }
      }
      if (withAssets) {
        for (Map.Entry<RemoteSubitem, RemoteSubitem> e : copiedSubitems.entrySet()) {
          // The typed view is rebuilt here rather than kept from the add loop.
          Typed.Entity<RemoteItem> typedSubitem = asItemOfBoard(e.getKey(), fromSubBoard);
          copyAssetsFromItem(typedSubitem, subitemsColumnsToCopy, e.getValue());
        }
      }

      if (withAssets && withUpdates) {
        copyAssetsFromUpdates(fromAndToUpdate);
      }
    }
  }

  /**
   * Fetches assets for all original update ids in one query and groups them by the update id each
   * asset records. For example, assets a and b on update 11 and none on update 12 give 11→[a, b];
   * update 12 falls back to an empty list and its copy gets no assets.
   */
  private void copyAssetsFromUpdates(Map<RemoteUpdate, RemoteUpdate> fromAndToUpdate) throws Exceptions.ClientException,
      Exceptions.RemoteRestException {
    Set<Long> fromUpdateIds =
        CollUtils.mapSet(fromAndToUpdate.keySet(), JsonIdEntity::getId);
    Map<Long, List<RemoteAsset>> fromAssetsByUpdateId =
        assetService.getAssetsByUpdates(fromUpdateIds)
            .stream()
            .collect(Collectors.groupingBy(this::getUpdateId));

    for (Map.Entry<RemoteUpdate, RemoteUpdate> e : fromAndToUpdate.entrySet()) {
      Long fromUpdateId = e.getKey().getId();
      List<RemoteAsset> fromAssets = fromAssetsByUpdateId.getOrDefault(fromUpdateId, List.of());

      RemoteUpdate toUpdate = e.getValue();
      copyAssetsToUpdate(fromAssets, toUpdate);
    }
  }

  /**
   * Reads the raw updateid field and parses its text as a long, passing 0 as the fallback to
   * CliUtils.getLong.
   */
  private Long getUpdateId(RemoteAsset asset) {
    Object updateId = RemoteAsset.TYPE.getField("updateid").getRawValue(asset);
    return CliUtils.getLong(updateId.toString(), 0L);
  }

  /**
   * Each asset is copied into the files column it was found in on the source item, one remote call
   * per asset.
   */
  private void copyAssetsFromItem(Typed.Entity<RemoteItem> fromItem,
                                  Set<RemoteColumn> fileColumns,
                                  RemoteItem toItem) throws Exceptions.ClientException, Exceptions.RemoteRestException {
    SetValuedMap<RemoteColumn, RemoteAsset> assetsForItem = getAssetsForItem(fromItem, fileColumns);
    if (!assetsForItem.isEmpty()) {
      for (RemoteColumn column : assetsForItem.keySet()) {
        for (RemoteAsset assetToCopy : assetsForItem.get(column)) {
          assetService.copyAssetToItemFilesColumn(assetToCopy, toItem, column);
        }
      }
    }
  }

  private void copyAssetsToUpdate(List<RemoteAsset> assetsToCopy,
                                  RemoteUpdate toUpdate) throws Exceptions.ClientException, Exceptions.RemoteRestException {
    for (RemoteAsset fromAsset : assetsToCopy) {
      assetService.copyAssetToUpdate(fromAsset, toUpdate);
    }
  }

  /**
   * Fetches all assets of the item once, then for each FILES column among the copied columns keeps
   * those whose id appears as an assetId in that column's JSON. The set-valued map stores an asset
   * once per column even if listed twice, but under each column it appears in. Columns of other
   * types and an item with no assets give an empty map.
   */
  private SetValuedMap<RemoteColumn, RemoteAsset> getAssetsForItem(
      Typed.Entity<RemoteItem> typedItem,
      Set<RemoteColumn> columnsToCopy) throws Exceptions.ClientException, Exceptions.RemoteRestException {
    List<RemoteAsset> assets = getAssetsForItem(typedItem.getEntity());
    SetValuedMap<RemoteColumn, RemoteAsset> assetsByColumn = MultiMapUtils.newSetValuedHashMap();
    if (!assets.isEmpty()) {
      for (RemoteColumn col : columnsToCopy) {
        if (col.getColumnType().equals(ColumnType.FILES)) {
          String columnRawValue = toStringMapper.writeValue("json",
              typedItem.getRawValue(col.getIdString()));
          Set<Long> assetIdsInColumn = extractAssetIdsFromFilesColumnValue(columnRawValue);
          List<RemoteAsset> assetsInColumn =
              assets.stream().filter(asset -> assetIdsInColumn.contains(asset.getId()))
                  .collect(Collectors.toList());
          assetsByColumn.putAll(col, assetsInColumn);
        }
      }
    }
    return assetsByColumn;
  }

  private List<RemoteAsset> getAssetsForItem(RemoteItem item) throws Exceptions.ClientException, Exceptions.RemoteRestException {
    // Queries by a one-element id set, reusing the batch lookup.
    return assetService.getAssetsByItems(Set.of(item.getId()));
  }

  /**
   * A blank or null group means default: on the same board the copy goes to the source item's own
   * group, read from its raw group value as a string; on another board it goes to the board's top
   * group. A non-blank string is looked up on the target board as given.
   */
  private RemoteGroup resolveTargetGroup(RemoteItem fromItem, RemoteBoard toBoard,
                                  @Nullable String toGroup) throws Exceptions.ClientException, Exceptions.RemoteRestException {
    if (StringUtils.isBlank(toGroup)) {
      if (Objects.equals(fromItem.getParent().getId(), toBoard.getId())) {
        Typed.Entity<RemoteItem> typedItem = Typed.entity(RemoteItem.ITEM_TYPE, fromItem);
        String fromGroupId = this.toStringMapper.writeValue("string", typedItem.getRawValue("group"));
        return groupService.getGroup(toBoard, fromGroupId, true);
      } else {
        return toBoard.getTopGroup();
      }
    }
    return groupService.getGroup(toBoard, toGroup, true);
  }

  /**
   * Builds mappings from each board's full column list with no explicit mappings, so columns are
   * paired only by ColumnMappings' own default matching.
   */
  @Nonnull
  private Set<RemoteColumn> checkAndGetCopiableColumns(RemoteBoard toBoard,
                                                 RemoteBoard fromBoard) throws Exceptions.RemoteRestException, Exceptions.ClientException {
    ColumnMappings columnMappings =
        new ColumnMappings(fromBoard.getColumnList(columnService), toBoard.getColumnList(columnService)).withMappings(Map.of());
    return getCopiableColumns(columnMappings.validate());
  }

  /**
   * Unmapped source columns and label mismatches only print warnings; a type mismatch throws.
   * Non-writable columns are reported but left in the returned set, and getColumnValueAsJson skips
   * them later through the same isWritable check.
   */
  private Set<RemoteColumn> getCopiableColumns(ColumnMappings.ValidationReport mappingReport) throws Exceptions.ParameterClientException {
    mappingReport.getUnmappedSourceColumnMessage()
        .map(msg -> "Warning: " + msg)
        .ifPresent(out::println);

    mappingReport.getColumnMappedButLabelNotMatchingMessage()
        .map(msg -> "Warning: " + msg + ". Missing labels will be added on the fly to column.")
        .ifPresent(out::println);

    Optional<String> error = mappingReport.getColumnMappedButTypeNotMatchingMessage();
    if (error.isPresent()) {
      throw new Exceptions.ParameterClientException(error.get());
    }

    Set<RemoteColumn> columnsToCopy = mappingReport.getMappedSourceColumnsOnly();

    // columns that are not directly writable will be ignored
    Set<String> nonWritableColumns =
        columnsToCopy.stream().filter(col -> !FunctionUtils.sneakyFunction(RemoteColumn::getColumnType).apply(col).isWritable())
            .map(RemoteColumn::getIdString)
            .collect(Collectors.toSet());
    if (!nonWritableColumns.isEmpty()) {
      out.println("Warning: Following columns are not writable and hence will be ignored: " +
                  String.join(", ", nonWritableColumns));
    }
    return columnsToCopy;
  }

  /**
   * Columns that yield no pair or a null value are dropped before collecting, since
   * Collectors.toMap throws on null values. Keys are column id strings.
   */
  private Map<String, Object> getColumnValuesAsJson(Typed.Entity<RemoteItem> item, Set<RemoteColumn> columnsToCopy) {
    return columnsToCopy.stream().map(FunctionUtils.sneakyFunction(col -> getColumnValueAsJson(col, item)))
        .filter(Objects::nonNull)
        .filter(p -> Objects.nonNull(p.getValue()))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  /**
   * Returns null for a null raw value or a non-writable type. FILES is checked first, then
   * restricted labels, then the general case: a blank value maps to a null value and is dropped by
   * the caller, a value that parses as a JSON object is sent as that object, and any other text is
   * sent as the raw string.
   */
  @Nullable
  private Pair<String, Object> getColumnValueAsJson(RemoteColumn col,
                                                    Typed.Entity<RemoteItem> typedItem) throws Exceptions.ParameterClientException {
    String rawValue =
        this.toStringMapper.writeValue("json", typedItem.getRawValue(col.getIdString()));
    ColumnType columnType = col.getColumnType();
    if (rawValue != null && columnType.isWritable()) {
      // files of asset needs to be stripped, else copied item will have copy of the assets
      if (columnType.equals(ColumnType.FILES)) {
        return Pair.of(col.getIdString(), stripAssetsFromFilesColumnValue(rawValue));
      }
      // columns with a restricted set of labels are converted through their label string
      if (col.hasRestrictedSetOfLabels()) {
        // The value is written out as a label string under the column type's name and read back
        // with the same mapper, so what is sent is built from the label text rather than the
        // source's raw JSON.
        String labelString = toStringMapper.writeValue(columnType.getName(),
            typedItem.getRawValue(col.getIdString()));
        Object labelValuesToSet = toStringMapper.readValue(columnType.getName(), labelString);
        return Pair.of(col.getIdString(), labelValuesToSet);
      }
      return Pair.of(col.getIdString(), rawValue.isBlank() ? null : Objects.requireNonNullElse(JsonUtils.getJsonObjectOrNullAsObject(rawValue), rawValue));
    }

    return null;
  }

  /**
   * Keeps every file entry whose fileType is not ASSET and wraps them as a files array; a value
   * with only assets, or one that does not parse, yields an empty files list.
   */
  private Map<String, Object> stripAssetsFromFilesColumnValue(String jsonRawValue) {
    List<JSONObject> filteredFiles = getIndividualFilesJson(jsonRawValue)
        .filter(file -> !Objects.equals(file.get("fileType"), "ASSET"))
        .collect(Collectors.toList());
    return Map.of("files", filteredFiles);
  }

  /**
   * Collects the assetId of each ASSET entry; duplicate ids collapse in the set.
   */
  private Set<Long> extractAssetIdsFromFilesColumnValue(String jsonRawValue) {
    return getIndividualFilesJson(jsonRawValue)
        .filter(file -> Objects.equals(file.get("fileType"), "ASSET"))
        .map(file -> JsonUtils.getLong(file, "assetId"))
        .collect(Collectors.toSet());
  }

  /**
   * Unparseable text yields an empty stream, but parsed JSON without a files array fails
   * Validate.notNull with a NullPointerException. Array entries that are not JSON objects are
   * skipped.
   */
  private static Stream<JSONObject> getIndividualFilesJson(String jsonRawValue) {
    JSONObject json = JsonUtils.getJsonOrNull(jsonRawValue);
    if (json == null) {
      return Stream.empty();
    }
    List<?> jsonFiles = JsonUtils.getJsonArray(json, "files");
    Validate.notNull(jsonFiles,
        "Files column must have a 'files' property that is an array");
    return jsonFiles.stream()
        .filter(JSONObject.class::isInstance)
        .map(JSONObject.class::cast);
  }

  /**
   * Converts the raw subitems value with the SUBTASKS column type's mapper and parses the text as
   * an int, so non-numeric text throws NumberFormatException.
   */
  private boolean hasSubItems(Typed.Entity<RemoteItem> typedItem) {
    Object subtasksRawValue = typedItem.getRawValue("subitems");
    int subtasksCount =
        Integer.parseInt(this.toStringMapper.writeValue(ColumnType.SUBTASKS.getName(), subtasksRawValue));
    return subtasksCount > 0;
  }

  private Typed.Entity<RemoteItem> asItemOfBoard(RemoteItem item,
                                        RemoteBoard board) throws Exceptions.RemoteRestException, Exceptions.ClientException {
    // Builds a fresh entity type from the given board and the column service on every call.
    BoardItemEntityType<RemoteItem> type = new BoardItemEntityType<>(board, RemoteItem.ITEM_TYPE, columnService);
    return Typed.entity(type, item);
  }
}
