/*
 * Converts user-supplied column parameters, keyed by column id or name, into a map from column id
 * to a value parsed for that column's type, and then checks the parsed value against what the
 * column allows. parse resolves each key through the column service, parseColumnValue reads the
 * string with the mapper, and validateValueSemantics picks a check. Dropdown and status columns
 * are checked by label or by id against the column's restricted labels. Tags are checked against
 * the public tags, plus the board's private tags when the board is not public. An unknown column
 * or a disallowed value raises ParameterClientException.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.JsonIdEntity;
import com.galdalin.common.cli.model.ValueToStringMapper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CollUtils;
import com.galdalin.monday.cli.enums.BoardType;
import com.galdalin.monday.cli.enums.ColumnType;
import com.galdalin.monday.cli.objects.IdNameValue;
import com.galdalin.monday.cli.objects.RemoteBoard;
import com.galdalin.monday.cli.objects.RemoteColumn;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class ColumnValuesParser {
    private final ValueToStringMapper mapper;
    private final ColumnService columnService;
    private final TagService tagService;

    public ColumnValuesParser(
            ValueToStringMapper mapper,
            ColumnService columnService,
            TagService tagService) {
        this.mapper = mapper;
        this.columnService = columnService;
        this.tagService = tagService;
    }

    /**
     * Results are keyed by the resolved column id, so two parameters naming the same column, one
     * by id and one by name, end up as one entry, and the later one in the map's iteration order
     * wins. An empty parameter map gives an empty result. The first failing parameter aborts the
     * whole parse.
     */
    public Map<String, Object> parse(RemoteBoard board, Map<String, String> fieldParameters,
                                     boolean createLabelsIfMissing)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Map<String, Object> json = new HashMap<>();
        for (var fieldParam : fieldParameters.entrySet()) {
            String columnIdOrName = fieldParam.getKey();
            String columnStringValue = fieldParam.getValue();
            // column parameters can specify column by id or name
            RemoteColumn column = resolveUserDeclaredColumn(board, columnIdOrName);
            Object parsed = parseColumnValue(board, column, columnStringValue, createLabelsIfMissing);
            json.put(column.getIdString(), parsed);
        }
        return json;
    }

    private Object parseColumnValue(RemoteBoard board, RemoteColumn column, String columnStringValue,
                                    boolean createLabelsIfMissing) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Parsing goes by the column's type before any semantic check, so a format error surfaces
        // from the mapper rather than from the validators below.
        Object parsed = mapper.readValue(column.getType(), columnStringValue);
        validateValueSemantics(board, column, parsed, createLabelsIfMissing);
        return parsed;
    }

    /**
     * A column with restricted labels takes the label or id path. Tags columns take the tag path.
     * Every other type is accepted as parsed.
     */
    private void validateValueSemantics(RemoteBoard board, RemoteColumn column, Object parsed,
                                        boolean createLabelsIfMissing) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        if (parsed == null) {
            // If the value is null the format of the object doesn't matter
            return;
        }
        if (column.hasRestrictedSetOfLabels()) {
            List<IdNameValue> restrictedValues = column.getRestrictedSetOfLabels();
            boolean specifiedByLabel = isSpecifiedByLabel(column, parsed);
            // When label creation is allowed, labels are passed through unchecked so new ones can
            // be created. Ids are always checked. For example, status "Done" is checked only when
            // createLabelsIfMissing is false, while status "5" is checked as an id either way.
            if (!createLabelsIfMissing && specifiedByLabel) {
                validateDropdownAndStatusLabels(column, parsed, restrictedValues);
            } else if (!specifiedByLabel) {
                validateDropdownAndStatusIds(column, parsed, restrictedValues);
            }
        } else if (column.getColumnType() == ColumnType.TAGS) {
            validateTagIds(board, parsed);
        }
    }

    private void validateTagIds(RemoteBoard board, Object parsed)
            throws Exceptions.RemoteRestException, Exceptions.ClientException {
        // The LinkedHashSet drops duplicate ids and keeps public tags before private ones, which
        // fixes the order of the valid ids listed in the error message.
        LinkedHashSet<Long> availableTagIds = tagService.getPublicTagList().stream()
                .map(JsonIdEntity::getId).collect(Collectors.toCollection(LinkedHashSet::new));
        // for non-public boards also accept the board's private tags
        if (board.getType() != BoardType.PUBLIC) {
            tagService.getPrivateTagList(board).stream().map(JsonIdEntity::getId)
                    .forEach(availableTagIds::add);
        }
        // The parsed tags value is taken to be a map whose "tag_ids" entry holds the chosen ids.
        // When that entry is absent, the null check below lets the value through.
        List<Long> actualTagIds = (List<Long>) ((Map<?, ?>)parsed).get("tag_ids");
        List<?> invalidIds = CollUtils.difference(actualTagIds, availableTagIds);
        if (actualTagIds != null && !invalidIds.isEmpty()) {
            throw new Exceptions.ParameterClientException(String.format(
                    "Id(s) %s not valid for column 'tags'. Valid ids are: %s.",
                    invalidIds.stream().map(Objects::toString).collect(Collectors.joining(", ")),
                    availableTagIds.stream().map(Objects::toString).collect(Collectors.joining(", "))
            ));
        }
    }

    /**
     * A dropdown value with no "ids" entry gives null and passes. A status value reaches here only
     * when it parses as a long, so getIds yields that single number.
     */
    private static void validateDropdownAndStatusIds(RemoteColumn column, Object parsed, List<IdNameValue> restrictedValues)
            throws Exceptions.ParameterClientException {
        List<Long> ids = getIds(column, parsed);
        Set<Long> restrictedIds = CollUtils.mapSet(restrictedValues, IdNameValue::getId);
        if (ids != null && !restrictedIds.containsAll(ids)) {
            // Invalid ids are listed in input order, so a repeated bad id appears once per
            // occurrence.
            String invalidIds = ids.stream().filter(id -> !restrictedIds.contains(id))
                    .map(Object::toString).collect(Collectors.joining(", "));
            String validIds = restrictedIds.stream().map(Objects::toString)
                    .collect(Collectors.joining(", "));
            throw new Exceptions.ParameterClientException(String.format(
                    "Id(s) %s not valid for column %s. Valid ids are: %s.",
                    invalidIds,
                    CliUtils.quoteString(column.getName()),
                    validIds
            ));
        }
    }

    private static void validateDropdownAndStatusLabels(RemoteColumn column, Object parsed, List<IdNameValue> restrictedValues)
            throws Exceptions.ParameterClientException {
        // Labels are matched by exact, case-sensitive string equality with the column's label
        // names.
        List<String> labels = getLabels(column, parsed);
        Set<String> restrictedLabels = restrictedValues.stream().map(IdNameValue::getName)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        if (labels != null && !restrictedLabels.containsAll(labels)) {
            String invalidLabels = labels.stream().filter(label -> !restrictedLabels.contains(label))
                    .map(CliUtils::quoteString).collect(Collectors.joining(", "));
            String validLabels = restrictedLabels.stream().map(CliUtils::quoteString)
                    .collect(Collectors.joining(", "));
            throw new Exceptions.ParameterClientException(String.format(
                    "Label(s) %s not valid for column %s. Valid labels are: %s.",
                    invalidLabels,
                    CliUtils.quoteString(column.getName()),
                    validLabels
            ));
        }
    }

    /**
     * A dropdown counts as label-specified when its parsed map has a non-null "labels" entry. A
     * status value is a plain string and counts as a label unless it parses as a long, so "3" is
     * an id and "Working" is a label. Any other restricted type returns false and goes to the id
     * path, where getIds returns an empty list, which always passes.
     */
    private static boolean isSpecifiedByLabel(RemoteColumn column, Object parsed)
            throws Exceptions.ParameterClientException {
        if (column.getColumnType() == ColumnType.DROPDOWN) {
            return ((Map<?, ?>)parsed).get("labels") != null;
        } else if (column.getColumnType() == ColumnType.STATUS) {
            return !CliUtils.isLong((String) parsed);
        } else {
            return false;
        }
    }

    private static List<String> getLabels(RemoteColumn column, Object parsed)
            throws Exceptions.ParameterClientException {
        if (column.getColumnType() == ColumnType.DROPDOWN) {
            return (List<String>) ((Map<?, ?>)parsed).get("labels");
        } else if (column.getColumnType() == ColumnType.STATUS) {
            return List.of((String)parsed);
        } else {
            return List.of();
        }
    }

    private static List<Long> getIds(RemoteColumn column, Object parsed)
            throws Exceptions.ParameterClientException {
        if (column.getColumnType() == ColumnType.DROPDOWN) {
            return (List<Long>) ((Map<?, ?>)parsed).get("ids");
        } else if (column.getColumnType() == ColumnType.STATUS) {
            // A non-numeric string falls back to 0. The caller only gets here for strings that
            // passed isLong.
            return List.of(CliUtils.getLong(parsed + "", 0L));
        } else {
            return List.of();
        }
    }

    /**
     * The lookup accepts either an id or a name. When neither matches, the message names the text
     * as the user typed it and the board.
     */
    private RemoteColumn resolveUserDeclaredColumn(RemoteBoard board, String userDeclaredColumn)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return columnService.getColumnByIdOrName(board, userDeclaredColumn).orElseThrow(() ->
                new Exceptions.ParameterClientException(RemoteColumn.getMessageNotFound(userDeclaredColumn, board)));
    }
}
