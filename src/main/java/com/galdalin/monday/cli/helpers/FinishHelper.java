/*
 * Turns a fetched entity or entity list into the command's exit result. Each finish call builds a
 * fresh ActionFinisher from the client's current settings and exports the data with options read
 * from client flags. It then merges the finisher's replacement values into the client's shared
 * replace map before wrapping the message and result. Because settings are read at call time, any
 * flags set on the client must be in place before finishList or finishOne runs.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.cli.cli.helpers.finish.ActionFinisher;
import com.galdalin.cli.cli.helpers.finish.ActionResult;
import com.galdalin.cli.cli.helpers.finish.CsvFormatter;
import com.galdalin.cli.cli.helpers.finish.DatabaseOutputExporter;
import com.galdalin.cli.cli.helpers.finish.FileOutputExporter;
import com.galdalin.cli.cli.helpers.finish.JsonFormatter;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.ExitResult2;
import com.galdalin.common.cli.model.EntityType;
import com.galdalin.common.cli.model.Typed;
import com.galdalin.common.cli.utils.CollUtils;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.system.cli.Action;

import java.util.List;

import javax.annotation.Nonnull;

public class FinishHelper {
    private final MondayClient client;

    public FinishHelper(MondayClient client) {
        this.client = client;
    }

    public ExitResult2 finishList(Typed.Entities<?> list, String message) throws Exceptions.ClientException {
        ActionFinisher finisher = newActionFinisher(list.getType());
        ActionResult results = finisher.exportList(list, message, exportOptions());

        return asExitResult2(results);
    }

    public ExitResult2 finishOne(Typed.Entity<?> item, String message) throws Exceptions.ClientException {
        ActionFinisher finisher = newActionFinisher(item.getType());
        ActionResult results = finisher.exportOne(item, message, exportOptions());

        return asExitResult2(results);
    }

    @Nonnull
    private ExitResult2 asExitResult2(ActionResult results) {
        // The merge runs after export, so the exported values are available on the client for
        // later substitutions; keys already in the client's map are overwritten by the new
        // result's values.
        client.getReplaceMap().putAll(results.getReplaceMap());
        return new ExitResult2(results.getMessage(), results.getResult());
    }

    @Nonnull
    private ActionFinisher newActionFinisher(EntityType<?> type) throws Exceptions.ClientException {
        // Default columns are the configured columns for the selected output format, followed by
        // the entity type's dynamic field ids, so a type with extra fields shows them after the
        // configured ones.
        List<String> defaultColumnsFromConfig = client.getActionMetadata().getColumnsForOutputFormat(
                client.getInteger("outputFormat"),
                client.getFlag("outputFormat"), client.getFlag("bestView"));
        List<String> defaultColumns = CollUtils.concat(defaultColumnsFromConfig, type.getDynamicFieldIds());

        return new ActionFinisher(
            client.getToStringMapper(),
            new DatabaseOutputExporter(client),
            new FileOutputExporter(client.getFlag("append"), client.getFileParameter(), client.getEncodingParameter()),
            new JsonFormatter(client),
            new CsvFormatter(client),
            client.getOut(),
            defaultColumns);
    }

    @Nonnull
    private ActionFinisher.Options exportOptions() throws Exceptions.ParameterClientException {
        return new ActionFinisher.Options(client.getOutputType(), client.getString("columns"),
            client.getFlag("quiet"), isDatabaseRequest(), client.getFlag("file"));
    }


    /**
     * True only when a database table or property file target is requested and the running action
     * is not the property-file update; e.g. dbTable set while running UPDATEPROPERTYFILE gives
     * false, so the export options report no database request.
     */
    private boolean isDatabaseRequest() {
        return (client.getFlag("dbTable") || client.getFlag("propertyFile"))
            && !client.getActionMetadata().getName().equals(Action.UPDATEPROPERTYFILE.toString());
    }

}
