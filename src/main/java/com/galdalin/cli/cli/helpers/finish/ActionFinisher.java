/*
 * Turns a command's entity results into final output text and a status message, optionally writing
 * the output to a file or to a database table. Output is real JSON when the type is JSON and the
 * entities support it; otherwise entities become a string table rendered by the CSV formatter, or
 * as a default quoted table when the output type is null. Columns come from a
 * ColumnsParameterParser that combines the entity type's field ids, the default columns and the
 * user's column string, and column warnings go to the print stream unless quiet is set. The list
 * string table is built lazily, so JSON output without a database export never builds it.
 */
package com.galdalin.cli.cli.helpers.finish;

import com.galdalin.common.cli.Constants;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.AbstractJsonEntity;
import com.galdalin.common.cli.entities.JsonIdNameEntity;
import com.galdalin.common.cli.model.EntityToStringMapper;
import com.galdalin.common.cli.model.EntityType;
import com.galdalin.common.cli.model.Typed;
import com.galdalin.common.cli.parameters.ColumnsParameterParser;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.LazyVal;
import com.galdalin.common.cli.utils.MapUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ActionFinisher {

    private final EntityToStringMapper toStringMapper;

    private final CsvFormatter csvFormatter;

    private final JsonFormatter jsonFormatter;


    private final DatabaseOutputExporter databaseOutputExporter;

    private final FileOutputExporter fileOutputExporter;

    /**
     * Passed to every column parser as the default columns.
     */
    private final List<String> defaultColumns;

    /**
     * Column warnings are printed here, separate from the returned message.
     */
    private final PrintStream out;

    /**
     * Per-call settings: a null output type selects the default text format, quiet blanks the
     * message and suppresses column warnings, and the two export flags turn on the exporters.
     */
    public static class Options {

        private final Constants.OUTPUT_TYPE outputType;
        private final String columnParameterString;
        private final boolean quiet;
        private final boolean dbExport;
        private final boolean fileExport;

        public Options(Constants.OUTPUT_TYPE outputType, String columnParameterString, boolean quiet, boolean dbExport, boolean fileExport) {
            this.outputType = outputType;
            this.columnParameterString = columnParameterString;
            this.quiet = quiet;
            this.dbExport = dbExport;
            this.fileExport = fileExport;
        }

    }

    public ActionFinisher(EntityToStringMapper toStringMapper,
                          DatabaseOutputExporter databaseOutputExporter,
                          FileOutputExporter fileOutputExporter,
                          JsonFormatter jsonFormatter,
                          CsvFormatter csvFormatter,
                          PrintStream out,
                          List<String> defaultColumns) {
        this.toStringMapper = toStringMapper;
        this.databaseOutputExporter = databaseOutputExporter;
        this.fileOutputExporter = fileOutputExporter;
        this.jsonFormatter = jsonFormatter;
        this.csvFormatter = csvFormatter;
        this.out = out;
        this.defaultColumns = defaultColumns;
    }

    public ActionResult exportList(Typed.Entities<?> typedEntities, String message, Options opt) throws Exceptions.ClientException {
        // The replacement map always starts with listCount, for example "3" for three entities.
        HashMap<String, String> replaceMap = MapUtils.newHashMap("listCount", Integer.toString(typedEntities.getEntities().size()));

        String finalMessage = message;
        // Wrapped in LazyVal so that JSON rendering and database export share one table and it is
        // built only when needed.
        LazyVal<List<List<String>>> stringTable = LazyVal.of(() -> toStringTable(typedEntities, opt));
        String finalValue = stringifyEntities(typedEntities, opt.outputType, stringTable);

        // File export runs only for non-blank output; the exporter's message, result and map
        // entries then replace the current ones, so the value becomes null once written.
        if (opt.fileExport && StringUtils.isNotBlank(finalValue)) {
            ActionResult exportResult = fileOutputExporter.export(finalMessage, finalValue);
            finalMessage = exportResult.getMessage();
            finalValue = exportResult.getResult();
            replaceMap.putAll(exportResult.getReplaceMap());
        }

        // Database export runs after file export and its returned message replaces any message set
        // before.
        if (opt.dbExport) {
            boolean hasData = !typedEntities.getEntities().isEmpty();
            finalMessage = databaseOutputExporter.export(stringTable.get(), hasData, message);
        }
        // Quiet blanks only the message; the value and replacement map are still returned.
        return new ActionResult(opt.quiet ? "" : finalMessage, finalValue, replaceMap);
    }

    public ActionResult exportOne(Typed.Entity<?> typedEntity, String message, Options opt) throws Exceptions.ClientException {
        HashMap<String, String> replaceMap = new HashMap<>();

        String finalMessage = message;
        String finalValue = stringifyEntity(typedEntity, opt);
        // Unlike exportList, a single entity is sent to the file exporter even when its text is
        // blank.
        if (opt.fileExport) {
            ActionResult result = fileOutputExporter.export(finalMessage, finalValue);
            finalMessage = result.getMessage();
            finalValue = result.getResult();
            replaceMap.putAll(result.getReplaceMap());
        }

        return new ActionResult(opt.quiet ? "" : finalMessage, finalValue, replaceMap);
    }

    private boolean isJsonFormat(List<? extends AbstractJsonEntity> entities, Constants.OUTPUT_TYPE outputType) {
        // A list is rendered as real JSON if every entity supports it (an empty list gives an
        // empty array); otherwise JSON output goes through the table formatter.
        return outputType == Constants.OUTPUT_TYPE.JSON && entities.stream().allMatch(AbstractJsonEntity::supportsRealJson);
    }

    private boolean isJsonFormat(AbstractJsonEntity entity, Options opt) {
        return opt.outputType == Constants.OUTPUT_TYPE.JSON && entity.supportsRealJson();
    }

    /**
     * The casts assume every entity is a JsonIdNameEntity; the table is fetched from the shared
     * lazy value only on the non-JSON path.
     */
    public String stringifyEntities(Typed.Entities<?> typedEntities, Constants.OUTPUT_TYPE outputType, LazyVal<List<List<String>>> stringTable) throws Exceptions.ClientException {
        List<? extends JsonIdNameEntity> entities = (List<? extends JsonIdNameEntity>) typedEntities.getEntities();
        if (isJsonFormat((List<? extends AbstractJsonEntity>) typedEntities.getEntities(), outputType)) {
            // An empty list in JSON mode gives "[]" directly without calling the formatter.
            return entities.isEmpty()
                    ? "[]"
                    : jsonFormatter.format(JsonUtils.getJsonArrayFromEntities(entities));
        } else {
            List<List<String>> table = stringTable.get();
            return tableToString(table, outputType);
        }
    }

    public String stringifyEntity(Typed.Entity<?> entity, Options opt) throws Exceptions.ClientException {
        // A single entity falls back to label and value pairs when JSON is not requested or not
        // supported.
        if (isJsonFormat(entity.getEntity(), opt)) {
            return jsonFormatter.format(entity.getEntity().getJson());
        }
        Map<String, String> map = toLabelValueMap(entity, opt);
        return labelValueMapToString(map, opt.outputType);
    }

    private List<List<String>> toStringTable(Typed.Entities<?> typedEntities, Options opt) throws Exceptions.ParameterClientException {
        ColumnsParameterParser parser = parseColumnParameter(typedEntities.getType(), opt);
        return toStringMapper.toTable(typedEntities, parser.getFinalColumns());
    }


    private ColumnsParameterParser parseColumnParameter(EntityType<?> type, Options opt) throws Exceptions.ParameterClientException {
        ColumnsParameterParser parser = new ColumnsParameterParser(type.getFieldIds())
                .withDefaultColumns(defaultColumns)
                .withColumnParameterString(opt.columnParameterString)
                .parse();
        // In quiet mode neither the warnings nor the non-positive index check run, so a column
        // number of 0 does not throw.
        if (!opt.quiet) {
            parser.getInvalidColumnIds().forEach(id -> out.println("Column " + CliUtils.quoteString(id) + " is not an available column. Ignore."));
            Set<Integer> invalidColumnIndexes = parser.getInvalidColumnIndexes();
            // The check runs before any index warning is printed, so a non-positive number stops
            // the command before that output.
            throwParameterExceptionIfLessZero(invalidColumnIndexes);
            invalidColumnIndexes.forEach(id -> out.println("Column " + id + " is an invalid column number. Ignore."));

        }
        return parser;
    }

    private static void throwParameterExceptionIfLessZero(Set<Integer> invalidColumnIndexes) throws Exceptions.ParameterClientException {
        // Zero counts as invalid as well as negatives; for example, index 0 gives "0 is an invalid
        // column number. It must be a positive number."
        Optional<Integer> negative = invalidColumnIndexes.stream().filter(i -> i <= 0).findFirst();
        if (negative.isPresent()) {
            throw new Exceptions.ParameterClientException(negative.get() + " is an invalid column number. It must be a positive number.");
        }
    }

    private Map<String, String> toLabelValueMap(Typed.Entity<?> typedEntity, Options opt) throws Exceptions.ParameterClientException {
        ColumnsParameterParser parser = parseColumnParameter(typedEntity.getType(), opt);
        return toStringMapper.toLabelValueMap(typedEntity, parser.getFinalColumns());
    }

    /**
     * A null output type selects the built-in quoted format; any other type goes to the CSV
     * formatter.
     */
    private String tableToString(List<List<String>> stringTable, Constants.OUTPUT_TYPE outputType) throws Exceptions.ClientException {
        return (outputType == null)
                ? defaultTableToString(stringTable) : csvFormatter.format(stringTable, outputType);
    }

    private String labelValueMapToString(Map<String, String> stringTable, Constants.OUTPUT_TYPE outputType) throws Exceptions.ClientException {
        // Each map entry becomes a two-cell row in the map's own iteration order, so the CSV
        // formatter can treat labels and values as a table.
        List<List<String>> list = stringTable.entrySet().stream()
                .map(e -> newArrayList(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
        return (outputType == null) ?
                defaultLabelValueMapToString(stringTable) : csvFormatter.format(list, outputType);
    }

    private static String defaultTableToString(List<List<String>> stringTable) {
        StringBuilder builder = new StringBuilder();
        for (List<String> row : stringTable) {
            // Empty rows are skipped; otherwise the trailing-comma replacement below would
            // overwrite the previous row's line end, or fail on an empty builder.
            if (row.isEmpty()) {
                continue;
            }
            for (String column : row) {
                CliUtils.appendDoubleQuoteStringWithComma(builder, column);
            }
            // replace the trailing comma with a line end
            builder.setCharAt(builder.length() - 1, '\n');
        }
        return builder.toString();
    }

    private static String defaultLabelValueMapToString(Map<String, String> stringTable) {
        StringBuilder builder = new StringBuilder();
        // Each entry is written as one label and value line through PrettyUtils.
        stringTable.forEach((key, value) -> PrettyUtils.appendLine(builder, key, value));
        return builder.toString();
    }

    private static List<String> newArrayList(String key, String value) {
        ArrayList<String> list = new ArrayList<String>();
        list.add(key);
        list.add(value);
        return list;
    }
}
