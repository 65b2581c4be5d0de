/*
 * Builds export text for a workspace or repository: a header from ExportUtils, then one section
 * per requested export type. Each section lists the entity's variables as addVariables entries.
 * The export types come from the comma-separated exportType option and default to the type
 * matching the entity. Both types export the same variable list through appendExportVariableList.
 */
package com.galdalin.bitbucketcloud.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;
import com.galdalin.bitbucketcloud.cli.objects.RemoteRepository;
import com.galdalin.bitbucketcloud.cli.objects.RemoteVariable;
import com.galdalin.bitbucketcloud.cli.objects.RemoteWorkspace;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.UuidKeyNameEntity;
import com.galdalin.common.cli.utils.ExportUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExportHelper extends Helper {

    //  Constructors

    public ExportHelper(final BitbucketCloudClient client) {
        super(client);
    }

    //  Export Methods

    public String exportData(final UuidKeyNameEntity entity
    ) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        final Set<String> exportTypes = new HashSet<>();
        final String typeText = client.getString("exportType");
        // Types are trimmed and kept in a set, so repeats with the same spelling are exported
        // once; for example, " REPOSITORY ," leaves only REPOSITORY after the empty entry is
        // removed.
        final String[] typeArr = typeText.split(",");
        for (final String type : typeArr) {
            exportTypes.add(type.trim());
        }
        exportTypes.remove("");                  //  remove empty option
        // With no types given, a workspace entity exports WORKSPACE and any other entity exports
        // REPOSITORY.
        if (exportTypes.size() == 0) {
            exportTypes.add(
                    (entity instanceof RemoteWorkspace) ? "WORKSPACE" : "REPOSITORY");
        }
        final StringBuilder dataString = new StringBuilder();
        //  Add header
        dataString.append(ExportUtils.getHeaderString(client)).append('\n');
        //  Check each type to export
        for (final String exportType : exportTypes) {
            if (exportType.equalsIgnoreCase("WORKSPACE")) {
                exportWorkspaceData(dataString, (RemoteWorkspace) entity);
            }
            if (exportType.equalsIgnoreCase("REPOSITORY")) {
                exportRepositoryData(dataString, (RemoteRepository) entity);
            }
        }
        return client.standardFinishNew("Data exported", dataString);
    }

    public void exportWorkspaceData(final StringBuilder dataString,
                                    final RemoteWorkspace workspace
    ) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        appendExportVariableList(dataString, workspace);
    }

    protected void appendExportVariableList(final StringBuilder dataString,
                                            final UuidKeyNameEntity entity
    ) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        final List<RemoteVariable> variableList =
                client.getVariableHelper().getVariableListInternal(entity, Integer.MAX_VALUE, null);
        // A blank line always starts the section, and a second one follows only when at least one
        // variable was written.
        dataString.append('\n');
        if (variableList != null && !variableList.isEmpty()) {
            for (final RemoteVariable variable : variableList) {
                appendExportVariable(dataString, variable);
            }
            dataString.append('\n');
        }
    }

    public void exportRepositoryData(final StringBuilder dataString,
                                     final RemoteRepository repository
    ) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        appendExportVariableList(dataString, repository);
    }

    protected void appendExportVariable(final StringBuilder dataString,
                                        final RemoteVariable variable
    ) {
        // A secured variable never exports its value; a placeholder built from its key is written
        // instead, for example ${TOKEN}:secured for key TOKEN.
        final String value = variable.isSecured() ? "${" + variable.getKey() + "}:secured" : variable.getValue();
        // Each variable becomes an addVariables entry holding its export key and value pair and a
        // field line of the form key = value.
        ExportUtils.appendField(dataString, 0, 1, "addVariables", null, false, true);
        ExportUtils.appendField(dataString, 1, 0, variable.getExportKey(), variable.getExportValue(), true, false);
        ExportUtils.appendField(dataString, 1, 0, "field", variable.getKey() + " = " + value, true, false);
    }
}
