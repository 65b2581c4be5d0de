package com.galdalin.monday.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.JsonIdEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CollUtils;
import com.galdalin.common.cli.utils.FunctionUtils;
import com.galdalin.common.cli.utils.MapUtils;
import com.galdalin.monday.cli.objects.IdNameValue;
import com.galdalin.monday.cli.objects.RemoteColumn;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Maps and validates source-target column mappings.
 */
public class ColumnMappings {

    private final BoardColumns sourceBoardCols;
    private final BoardColumns targetBoardCols;
    // key: filtered source columns, value: target column id
    private final Map<RemoteColumn, String> mappings;

    /**
     * Report with all validation issues of column mappings.
     */
    public static class ValidationReport {
        /**
         * Fields are assigned only by validate(); isValid and the message getters expect all of
         * them to be set.
         */
        List<RemoteColumn> unmappedSourceColumns;
        Map<RemoteColumn, String> mappingsToMissingColumn;
        Map<RemoteColumn, RemoteColumn> columnMappedButTypeNotMatching;
        Map<RemoteColumn, RemoteColumn> columnMappedButLabelsNotMatching;
        Set<RemoteColumn> mappedSourceColumnsOnly;

        public Set<RemoteColumn> getMappedSourceColumnsOnly() {
            return mappedSourceColumnsOnly;
        }

        /**
         * An unmapped mappable source column, a mapping to a missing target, a type mismatch or a
         * label mismatch each makes the report invalid. mappedSourceColumnsOnly is informational
         * and does not affect validity.
         */
        public boolean isValid() {
            return unmappedSourceColumns.isEmpty()
                    && mappingsToMissingColumn.isEmpty()
                    && columnMappedButTypeNotMatching.isEmpty()
                    && columnMappedButLabelsNotMatching.isEmpty();
        }

        public Optional<String> getUnmappedSourceColumnMessage() {
            if (!unmappedSourceColumns.isEmpty()) {
                String msg = unmappedSourceColumns.stream().map(this::colIdAndName).collect(Collectors.joining(", "));
                return Optional.of("Unmapped source columns: " + msg);
            }
            return Optional.empty();
        }

        public Optional<String> getMappingsToMissingColumnMessage() {
            if (!mappingsToMissingColumn.isEmpty()) {
                // The target is only an unresolved id or name string here. A placeholder column is
                // built with that string as both id and name and with the source column's type, so
                // it uses the same format as the other messages.
                String msg = mappingsToMissingColumn.entrySet().stream()
                        .map(k -> RemoteColumn.column(k.getValue(), k.getValue(), k.getKey().getType()))
                        .map(this::colIdAndName)
                        .collect(Collectors.joining(", "));
                return Optional.of("Missing target columns: " + msg);
            }
            return Optional.empty();
        }

        public Optional<String> getColumnMappedButTypeNotMatchingMessage() {
            return getColumnMismatchErrorMessage(columnMappedButTypeNotMatching, "types");
        }

        public Optional<String> getColumnMappedButLabelNotMatchingMessage() {
            return getColumnMismatchErrorMessage(columnMappedButLabelsNotMatching, "labels");
        }

        private Optional<String> getColumnMismatchErrorMessage(Map<RemoteColumn, RemoteColumn> errors,
                String mismatchDescription) {
            if (!errors.isEmpty()) {
                // Each entry reads source -> target, both in the colIdAndName format, and entries
                // are joined by commas.
                String msg = errors.entrySet().stream()
                        .map(e -> colIdAndName(e.getKey()) + " -> " + colIdAndName(e.getValue()))
                        .collect(Collectors.joining(", "));
                return Optional.of("Column mapped but " + mismatchDescription + " do not match: " + msg);
            }
            return Optional.empty();
        }

        private String colIdAndName(RemoteColumn c) {
            // Gives the id, the quoted name and the type, followed by the label names when the
            // column restricts labels, for example id, quoted name, then (type: T, labels: A, B).
            return String.format("%s %s (type: %s%s)",
                    c.getIdString(), CliUtils.quoteString(c.getName()), c.getType(), labelsSuffix(c));
        }

        private static String labelsSuffix(RemoteColumn c) {
            // The checked exception is rethrown unchecked because this runs inside the stream
            // lambdas of the message getters.
            try {
                // Both unrestricted columns and restricted columns with no labels get an empty
                // suffix, so no bare "labels:" appears.
                if (!c.hasRestrictedSetOfLabels() || c.getRestrictedSetOfLabels().isEmpty()) {
                    return "";
                }
                return c.getRestrictedSetOfLabels().stream()
                        .map(IdNameValue::getName)
                        .collect(Collectors.joining(", ", ", labels: ", ""));
            } catch (Exceptions.ParameterClientException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public ColumnMappings(Collection<RemoteColumn> sourceBoardCols, Collection<RemoteColumn> targetBoardCols) {
        // Without explicit mappings, this starts from the id-then-name defaults.
        this(sourceBoardCols, targetBoardCols, createDefaultMapping(sourceBoardCols, targetBoardCols));
    }

    private ColumnMappings(Collection<RemoteColumn> sourceBoardCols, Collection<RemoteColumn> targetBoardCols,
            Map<RemoteColumn, String> mappings) {
        this.sourceBoardCols = new BoardColumns(sourceBoardCols);
        this.targetBoardCols = new BoardColumns(targetBoardCols);
        // Immutable copy: every with... method returns a new instance instead of changing this
        // one. Map.copyOf rejects null keys and values.
        this.mappings = Map.copyOf(mappings);
    }

    /**
     * Creates default column mappings.
     * <p>
     * The criteria:
     * <ol>
     *   <li>Map source columns by id</li>
     *   <li>Mapping by name - for unmapped source columns, find targets with the same names</li>
     * </ol>
     * @param sourceBoardCols the source board columns
     * @param targetBoardCols the target board columns
     * @return the default column mapping, source columns without a match have no entry
     */
    private static Map<RemoteColumn, String> createDefaultMapping(Collection<RemoteColumn> sourceBoardCols,
            Collection<RemoteColumn> targetBoardCols) {
        BoardColumns sourceCols = new BoardColumns(sourceBoardCols);
        BoardColumns targetCols = new BoardColumns(targetBoardCols);

        // Id matching runs first, so name matching only sees the source columns that id matching
        // left over.
        Map<RemoteColumn, String> maps = defaultMappingsMatchingColumnIds(sourceCols, targetCols);
        return addMappingsMatchingColumnNames(sourceCols, targetCols, maps);
    }

    private static Map<RemoteColumn, String> defaultMappingsMatchingColumnIds(BoardColumns sourceCols,
            BoardColumns targetCols) {
        // Takes mappable columns present on both boards, as judged by RemoteColumn equality. Each
        // one maps to its own id string.
        Set<RemoteColumn> intersection = new HashSet<>(sourceCols.getMappableColumns());
        intersection.retainAll(targetCols.getMappableColumns());
        return intersection.stream().collect(Collectors.toMap(c -> c, JsonIdEntity::getIdString));
    }

    /**
     * Mapping by name - for unmapped source columns, find targets with the same names.
     */
    private static Map<RemoteColumn, String> addMappingsMatchingColumnNames(BoardColumns sourceCols,
            BoardColumns targetCols, Map<RemoteColumn, String> alreadyMapped) {
        List<RemoteColumn> unmappedSourceCols = sourceCols.getMappableColumns().stream()
                .filter(col -> !alreadyMapped.containsKey(col))
                .collect(Collectors.toList());

        HashMap<RemoteColumn, String> updatedMapping = new HashMap<>(alreadyMapped);
        for (RemoteColumn sourceCol : unmappedSourceCols) {
            // Both name and type must be equal; a column with a matching name but a different type
            // is not used.
            List<RemoteColumn> foundNameMatches = targetCols.getMappableColumns().stream()
                    .filter(col -> col.getName().equals(sourceCol.getName())
                            && col.getType().equals(sourceCol.getType()))
                    .collect(Collectors.toList());

            // No candidate and two or more candidates both leave the source unmapped, so an
            // ambiguous name is never guessed.
            if (foundNameMatches.size() == 1) {
                RemoteColumn targetCol = foundNameMatches.get(0);
                // A target already taken, by an id match or an earlier name match, is not reused,
                // so no target gets two sources. When several sources share a name, which one wins
                // depends on set iteration order.
                if (!updatedMapping.containsValue(targetCol.getIdString())) {
                    updatedMapping.put(sourceCol, targetCol.getIdString());
                }
            }
        }

        return updatedMapping;
    }

    /**
     * Create a new instance by extending target columns with passed newTargetBoardColumns.
     *
     * @param newTargetBoardColumns columns to add to targetBoardCols
     * @return a new instance by extending target columns with passed newTargetBoardColumns
     */
    public ColumnMappings withTargetBoardColumns(Collection<RemoteColumn> newTargetBoardColumns) {
        // Existing mappings are kept. A stored target string that was missing may now resolve
        // against the added columns. Duplicate columns collapse in the set copy made by
        // BoardColumns.
        return new ColumnMappings(sourceBoardCols.columns,
                CollectionUtils.union(targetBoardCols.columns, newTargetBoardColumns), mappings);
    }

    /**
     * Create a new instance with new mappings.
     *
     * @param sourceColIdOrNames {@code columnId} or {@code columnName}, must exist in source board columns
     * @param targetColIdOrNames {@code columnId} or {@code columnName}, does not have to point to existing target col
     * @return a new instance with new mappings
     */
    public ColumnMappings withMappings(List<String> sourceColIdOrNames, List<String> targetColIdOrNames) {
        return withMappings(CollUtils.zip(sourceColIdOrNames, targetColIdOrNames));
    }

    /**
     * Create a new instance with new mappings.
     *
     * @param userDeclaredMappings source column id or name mapped to target column id or name.
     *                             Source column must exist in source board columns
     * @return a new instance with new mappings
     */
    public ColumnMappings withMappings(Map<String, String> userDeclaredMappings) {
        // Source keys are resolved to columns here, and an unknown source id or name makes this
        // fail. Targets are resolved later.
        Map<RemoteColumn, String> newMappings = MapUtils.mapKeysThrowing(userDeclaredMappings, this::mandatoryColumnId);
        return updateMappingsInternal(newMappings);
    }

    /**
     * Create a new instance with new mapping.
     *
     * @param sourceColumnIdOrName {@code columnId} or {@code columnName}, must exist in source board columns
     * @param targetColumnIdOrName {@code columnId} or {@code columnName}
     * @return a new instance with new mapping
     */
    public ColumnMappings withMapping(String sourceColumnIdOrName, String targetColumnIdOrName)
            throws Exceptions.ParameterClientException {
        return withMapping(mandatoryColumnId(sourceColumnIdOrName), targetColumnIdOrName);
    }

    /**
     * Create a new instance with new mapping.
     *
     * @param sourceColumn    source column (must exist in source board columns)
     * @param targetColumnIdOrName {@code columnId} or {@code columnName}
     * @return a new instance with new mapping
     */
    public ColumnMappings withMapping(RemoteColumn sourceColumn, String targetColumnIdOrName) {
        return updateMappingsInternal(Map.of(sourceColumn, targetColumnIdOrName));
    }

    private ColumnMappings updateMappingsInternal(Map<RemoteColumn, String> newMappings) {
        // Targets found on the target board are stored by id. Unknown targets stay as given, so
        // validate() reports them as missing.
        Map<RemoteColumn, String> newMappingsToIds = MapUtils.mapValues(newMappings, this::resolveColumnId);
        // Drops existing mappings to any target the new mappings claim, so each target keeps a
        // single source. Example: {A->x, B->y} with new {C->x} gives {B->y, C->x}.
        Map<RemoteColumn, String> updatedMappings = MapUtils.filterValues(mappings,
                Predicate.not(newMappingsToIds.values()::contains));
        // Applied after the filter, so a remapped source replaces its previous target.
        updatedMappings.putAll(newMappingsToIds);
        return new ColumnMappings(sourceBoardCols.columns, targetBoardCols.columns, updatedMappings);
    }

    private RemoteColumn mandatoryColumnId(String sourceColumnIdOrName) throws Exceptions.ParameterClientException {
        return sourceBoardCols.findByIdOrName(sourceColumnIdOrName)
                .orElseThrow(() -> newMissingSourceColumnError(sourceColumnIdOrName));
    }

    private String resolveColumnId(String targetColumnIdOrName) {
        // Falls back to the raw string instead of failing, so a target that does not exist yet can
        // still be mapped.
        return targetBoardCols.findByIdOrName(targetColumnIdOrName).map(JsonIdEntity::getIdString)
                .orElse(targetColumnIdOrName);
    }

    public ValidationReport validate() throws Exceptions.ParameterClientException {
        ValidationReport report = new ValidationReport();

        report.unmappedSourceColumns = getUnmappedSourceColumns();
        report.mappingsToMissingColumn = getMappingsToMissingColumn();
        report.columnMappedButTypeNotMatching = getColumnMappedButTypeNotMatching();
        report.columnMappedButLabelsNotMatching = getColumnMappedButLabelsNotMatching();
        report.mappedSourceColumnsOnly = getMappedSourceColumnsOnly();
        return report;
    }

    /**
     * Get source columns, which are supposed to be mapped but no mapping exists.
     *
     * @return the source columns, which are supposed to be mapped but no mapping exists
     */
    public List<RemoteColumn> getUnmappedSourceColumns() {
        // Non-mappable source columns never count as unmapped.
        return sourceBoardCols.getMappableColumns().stream()
                .filter(col -> !mappings.containsKey(col))
                .collect(Collectors.toList());
    }

    /**
     * Get mappings, which do not point to existing target column. Keys of the results are source columns
     * and values are the mapped target column ids or names.
     *
     * @return the mappings, which do not point to existing target column
     */
    public Map<RemoteColumn, String> getMappingsToMissingColumn() {
        Map<RemoteColumn, String> result = new HashMap<>();
        for (Map.Entry<RemoteColumn, String> m : mappings.entrySet()) {
            // Values are looked up again by id or name, so a stored name that now matches a target
            // column is not reported.
            if (targetBoardCols.findByIdOrName(m.getValue()).isEmpty()) {
                result.put(m.getKey(), m.getValue());
            }
        }
        return result;
    }

    /**
     * Get column mapped but types do not match.
     *
     * @return the column mapped but types do not match
     */
    public Map<RemoteColumn, RemoteColumn> getColumnMappedButTypeNotMatching() {
        return collectInvalidMappings(FunctionUtils.sneakyBiPredicate((s, t) -> s.getColumnType()
                .equals(t.getColumnType())));
    }

    /**
     * Get column mapped but labels do not match.
     *
     * @return the column mapped but labels do not match
     */
    public Map<RemoteColumn, RemoteColumn> getColumnMappedButLabelsNotMatching() {
        return collectInvalidMappings(FunctionUtils.sneakyBiPredicate(ColumnMappings::possibleLabelsMatch));
    }

    private static boolean possibleLabelsMatch(RemoteColumn s, RemoteColumn t)
            throws Exceptions.ParameterClientException {
        // Checked only when the source restricts labels and the types are equal. A type mismatch
        // is left to the type check, so it is not reported twice.
        if (s.hasRestrictedSetOfLabels() && t.getColumnType() == s.getColumnType()) {
            Set<String> restrictedSetOfLabels = CollUtils.mapSet(s.getRestrictedSetOfLabels(), IdNameValue::getName);
            Set<String> targetRestrictedSetOfLabels = CollUtils.mapSet(t.getRestrictedSetOfLabels(), IdNameValue::getName);
            // Every source label name must exist on the target, and extra target labels are
            // allowed. Example: source {A, B} against target {A, B, C} matches; against target {A}
            // it does not.
            List<String> missingTargetLabels = CollUtils.difference(restrictedSetOfLabels, targetRestrictedSetOfLabels);
            return missingTargetLabels.isEmpty();
        }
        return true;
    }

    @Nonnull
    private Map<RemoteColumn, RemoteColumn> collectInvalidMappings(
            BiPredicate<RemoteColumn, RemoteColumn> validityCondition) {
        Map<RemoteColumn, RemoteColumn> nonMatchingTypeColumns = new HashMap<>();
        for (Map.Entry<RemoteColumn, String> m : mappings.entrySet()) {
            RemoteColumn sourceCol = m.getKey();
            Optional<RemoteColumn> targetCol = targetBoardCols.findByIdOrName(m.getValue());

            // Mappings to missing targets are skipped here, because getMappingsToMissingColumn
            // reports them.
            if (targetCol.isPresent()) {
                RemoteColumn tc = targetCol.orElseThrow();
                if (!validityCondition.test(sourceCol, tc)) {
                    nonMatchingTypeColumns.put(sourceCol, tc);
                }
            }
        }
        return nonMatchingTypeColumns;
    }

    /**
     * Get mappings (source id -> target id)
     *
     * @return mappings (source id -> target id)
     */
    public Map<String, String> getColumnIdMappings() {
        // A value can be an unresolved target name rather than an id when the target was not
        // found.
        return mappings.entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey().getIdString(), Map.Entry::getValue));
    }

    /**
     * Get the mappable source {@link RemoteColumn}s that have a mapping.
     *
     * @return the mappable source {@link RemoteColumn}s that have a mapping
     */
    public Set<RemoteColumn> getMappedSourceColumnsOnly() {
        Set<RemoteColumn> mappableColumns = sourceBoardCols.getMappableColumns();
        // getMappableColumns builds a new set on every call, so removing from it leaves the board
        // columns untouched.
        getUnmappedSourceColumns().forEach(mappableColumns::remove);
        return mappableColumns;
    }

    /** Helper wrapper to search by {@code id} or {@code name} among all columns on the board. */
    private static class BoardColumns {

        private final Set<RemoteColumn> columns;

        BoardColumns(Collection<RemoteColumn> columns) {
            // The set copy drops duplicate columns and rejects null ones.
            this.columns = Set.copyOf(columns);
        }

        /**
         * Get all columns on the board where {@link RemoteColumn#isMappableColumn()} is {@code true}.
         *
         * @return all columns on the board where {@link RemoteColumn#isMappableColumn()} is {@code true}
         */
        public Set<RemoteColumn> getMappableColumns() {
            return columns.stream().filter(RemoteColumn::isMappableColumn).collect(Collectors.toSet());
        }

        /**
         * Finds column among all columns on the board.
         *
         * @param columnIdOrName Monday column id or name
         * @return column found by {@code id} or {@code name}
         * @see RemoteColumn#findByIdOrName(String, Collection, boolean)
         */
        public Optional<RemoteColumn> findByIdOrName(String columnIdOrName) {
            RemoteColumn column = RemoteColumn.findByIdOrName(columnIdOrName, columns, false);
            return Optional.ofNullable(column);
        }
    }

    private static Exceptions.ParameterClientException newMissingSourceColumnError(String columnIdOrName) {
        // The message reads Column, then the quoted id or name, then "not found for SourceBoard."
        return new Exceptions.ParameterClientException(String.format("%s %s not found%s.", "Column",
                CliUtils.quoteString(columnIdOrName), " for SourceBoard"));
    }

}
