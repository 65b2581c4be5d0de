package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.IdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;

import org.json.simple.JSONObject;

/**
 * A tab of a screen.
 */
public class RemoteScreenTab extends IdNameEntity {

    protected RemoteScreen remoteScreen;

    public RemoteScreenTab(JSONObject json) {

        super(json);

    }

    public RemoteScreen getRemoteScreen() {

        return remoteScreen;

    }

    public void setRemoteScreen(RemoteScreen remoteScreen) {

        this.remoteScreen = remoteScreen;

    }

    /**
     * The CSV header matching appendCsv.
     *
     * @param builder The output.
     */
    public static void appendCsvHeader(StringBuilder builder) {

        builder.append("\"Screen\",\"Id\",\"Name\"");

    }

    /**
     * The tab with its screen name.
     */
    @Override
    public void appendCsv(StringBuilder builder) {

        CliUtils.appendDoubleQuoteStringWithComma(builder, remoteScreen == null ? "" : remoteScreen.getName());
        super.appendCsv(builder);

    }
}
