package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.IdNameDescriptionEntity;
import com.galdalin.common.cli.utils.CliUtils;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * A screen: id, name, description and whether it may be deleted.
 */
public class RemoteScreen extends IdNameDescriptionEntity {

    protected Boolean deleteEnabled;

    public RemoteScreen(JSONObject json) {

        super(json);

    }

    public RemoteScreen(Long id, String name) {

        super(id, name);

    }

    public RemoteScreen(Long id, String name, String description) {

        super(id, name, description);

    }

    /**
     * Whether the screen may be deleted; when not known, it may.
     *
     * @return True when it may be deleted.
     */
    public boolean isDeleteEnabled() {

        return deleteEnabled == null || deleteEnabled;

    }

    public void setDeleteEnabled(Boolean deleteEnabled) {

        this.deleteEnabled = deleteEnabled;

    }

    /**
     * The CSV header matching appendCsv.
     *
     * @param builder The output.
     * @param outputFormat Above 1 adds whether the screen may be deleted.
     */
    public static void appendCsvHeader(StringBuilder builder, int outputFormat) {

        builder.append("\"Id\",\"Name\",\"Description\"").append(outputFormat > 1 ? ",\"Delete Enabled\"" : "");

    }

    /**
     * The screen as a CSV row.
     *
     * @param builder The output.
     * @param outputFormat Above 1 adds whether the screen may be deleted.
     */
    public void appendCsv(StringBuilder builder, int outputFormat) {

        super.appendCsv(builder);
        if (outputFormat > 1) {
            builder.append(',');
            CliUtils.appendDoubleQuoteString(builder, isDeleteEnabled());
        }

    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        replaceMap.put("screen", getName());
        replaceMap.put("screenId", getIdString());

    }
}
