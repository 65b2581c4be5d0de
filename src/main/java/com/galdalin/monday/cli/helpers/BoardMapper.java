package com.galdalin.monday.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.ParameterClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.entities.JsonIdEntity;
import com.galdalin.common.cli.utils.FunctionUtils;
import com.galdalin.monday.cli.enums.ColumnType;
import com.galdalin.monday.cli.objects.RemoteBoard;
import com.galdalin.monday.cli.objects.RemoteColumn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;

/**
 * The board mapper performs processing different from other helpers, is heavily dependent on a {@link ColumnMappings} object
 */
public class BoardMapper {
    private final ColumnService columnService;

    public BoardMapper(ColumnService columnService) {
        this.columnService = columnService;
    }

    /**
     * Final processing of fully specified, but unrealized, {@link ColumnMappings}
     * @return map with no un-created or non-matching cols
     */
    public ColumnMappings addMissingColumns(RemoteBoard targetBoard, ColumnMappings mappings) throws ClientException, RemoteRestException {

        // Type mismatches must already be resolved by the caller; Validate.isTrue throws
        // IllegalArgumentException if any remain.
        Validate.isTrue(mappings.getColumnMappedButTypeNotMatching().isEmpty());

        // Unmapped source columns are created first, and the second check reads the mappings
        // returned by that step, not the ones passed in.
        if (!mappings.getUnmappedSourceColumns().isEmpty()) {
            mappings = addUnmappedSourceColumns(targetBoard, mappings);
        }
        if (!mappings.getMappingsToMissingColumn().isEmpty()) {
            mappings = addMissingTargetColumns(targetBoard, mappings);
        }

        return mappings;
    }

    /**
     * Creates the target columns that mappings refer to but that don't exist on the target board
     * @return new mappings containing the created target columns
     */
    private ColumnMappings addMissingTargetColumns(RemoteBoard targetBoard, ColumnMappings mappings) throws ClientException, RemoteRestException {
        // Copied into a LinkedHashMap so the column specs and the source ids below are built in
        // the same iteration order. The pairing at the return depends on that.
        var sourceColsWithNoMatchingTargetCol = new LinkedHashMap<>(mappings.getMappingsToMissingColumn());

        // Every column is checked before any is created, so a non-writable type fails without
        // leaving partial columns on the target board.
        validateColumnsWritable(sourceColsWithNoMatchingTargetCol);

        // this is a remote column, the creation specs from the source board (name, type etc), that doesn't exist on the target
        var newColumnSpecs = sourceColsWithNoMatchingTargetCol.entrySet().stream()
                .map(k -> RemoteColumn.column(k.getValue(), k.getKey().getName(), k.getKey().getType()))
                .collect(Collectors.toList());

        var createdColumns = addMissingColumns(targetBoard, newColumnSpecs);

        var sourceIds = sourceColsWithNoMatchingTargetCol.keySet().stream().map(JsonIdEntity::getIdString).collect(Collectors.toList());
        var targetIds = createdColumns.stream().map(JsonIdEntity::getIdString).collect(Collectors.toList());

        // Source id i is paired with created column i; this relies on addMissingColumns returning
        // results in spec order.
        return mappings.withTargetBoardColumns(createdColumns).withMappings(sourceIds, targetIds);
    }

    /**
     * All unmapped source columns must be mapped to columns of the same type
     * @return new mappings with valid values for source / target cols
     */
    private ColumnMappings addUnmappedSourceColumns(RemoteBoard toBoard, ColumnMappings mappings) throws ClientException, RemoteRestException {
        var unmappedSourceColumns = mappings.getUnmappedSourceColumns();

        // All columns are validated before the first remote create.
        validateColumnsWritable(unmappedSourceColumns);

        // create target columns from the source column specs
        var newTargetCols = addMissingColumns(toBoard, unmappedSourceColumns);

        return mappings.withTargetBoardColumns(newTargetCols).withMappings(
                unmappedSourceColumns.stream().map(JsonIdEntity::getIdString).collect(Collectors.toList()),
                newTargetCols.stream().map(JsonIdEntity::getIdString).collect(Collectors.toList()));
    }

    private static void validateColumnsWritable(List<RemoteColumn> unmappedSourceColumns) {
        unmappedSourceColumns.forEach(FunctionUtils.sneakyConsumer(c -> validateIsWritable(c, "a column")));
    }

    private static void validateColumnsWritable(Map<RemoteColumn, String> missingTargets) {
        missingTargets.forEach(FunctionUtils.sneakyBiConsumer((c, targetColName) -> validateIsWritable(c, "column " + targetColName)));
    }

    private static void validateIsWritable(RemoteColumn c, String colToCreate) throws ParameterClientException {
        if (!c.getColumnType().isWritable()) {
            throw new ParameterClientException(String.format("Cannot auto-create %s of type %s via api to match source column %s (id %s).", colToCreate, c.getColumnType(), c.getName(), c.getIdString()));
        }
    }

    /**
     * Makes one remote call per spec, in order, so the output list lines up with the input by
     * index. If a call fails partway, columns already created stay on the board and none are
     * returned.
     */
    private List<RemoteColumn> addMissingColumns(RemoteBoard toBoard, List<RemoteColumn> columnSpecs) throws ClientException, RemoteRestException {
        List<RemoteColumn> newColumns = new ArrayList<>();


        for (RemoteColumn spec : columnSpecs) {
            var ct = ColumnType.toWritable(spec.getType());
            var newTargetCol = columnService.addColumn(toBoard, spec.getName(), spec.getDescription(), ct);
            newColumns.add(newTargetCol);
        }

        return newColumns;
    }
}
