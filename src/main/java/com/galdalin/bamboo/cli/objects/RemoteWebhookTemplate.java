/*
 * Holds a webhook template's id, name and request type. It can render them as labelled lines or as
 * a CSV row whose three columns follow appendCsvHeader.
 */
package com.galdalin.bamboo.cli.objects;

import com.galdalin.common.cli.entities.IdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

/**
 * Remote Bamboo webhook template class.
 */
public class RemoteWebhookTemplate extends IdNameEntity {

    protected String requestType;

    public RemoteWebhookTemplate(final Long id, final String name, final String requestType) {
        super(id, name);
        this.requestType = requestType;
    }

    public static void appendCsvHeader(final StringBuilder sb) {
        sb.append("\"Id\",\"Name\",\"Request Type\"");
    }

    @Override
    public void appendFormattedOutput(StringBuilder sb) {
        PrettyUtils.appendLine(sb, "Id", getIdString());
        PrettyUtils.appendLine(sb, "Name", getName());
        PrettyUtils.appendLine(sb, "RequestType", getRequestType());
    }

    @Override
    public void appendCsv(StringBuilder sb) {
        // The parent's CSV output is followed by a comma and the quoted request type, filling the
        // third header column.
        super.appendCsv(sb);
        sb.append(",");
        CliUtils.appendDoubleQuoteString(sb, getRequestType());
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }
}
