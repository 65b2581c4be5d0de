package com.galdalin.remote.cli.objects;

import com.galdalin.common.cli.entities.JsonStringIdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * An application link of a server to another application: the JSON of the application link resource (id, typeId,
 * name, displayUrl, rpcUrl, isPrimary).
 */
public class RemoteApplicationLink extends JsonStringIdNameEntity {

    /**
     * Initialiser.
     *
     * @param json The application JSON.
     */
    public RemoteApplicationLink(JSONObject json) {

        super(json);

    }

    public String getUrl() { return JsonUtils.getString(json, "displayUrl"); }
    public String getType() { return JsonUtils.getString(json, "typeId"); }
    public boolean isPrimary() { return JsonUtils.getBoolean(json, "isPrimary"); }

    /**
     * The address the server uses to reach the application, else its display address.
     *
     * @return The address.
     */
    public String getApplicationUrl() {

        String url = JsonUtils.getString(json, "rpcUrl");
        return url.isEmpty() ? getUrl() : url;

    }

    /**
     * Find a link by name (ignoring case) or by address (ignoring a trailing slash).
     *
     * @param nameOrUrl The name or address; null finds nothing.
     * @param list The links; null finds nothing.
     * @return The link or null.
     */
    public static RemoteApplicationLink findByNameOrUrl(String nameOrUrl, List<RemoteApplicationLink> list) {

        if (nameOrUrl != null && list != null) {
            String url = StringUtils.removeEnd(nameOrUrl, "/");
            for (RemoteApplicationLink link : list) {
                if (nameOrUrl.equalsIgnoreCase(link.getName()) || url.equals(StringUtils.removeEnd(link.getUrl(), "/"))
                        || url.equals(StringUtils.removeEnd(link.getApplicationUrl(), "/"))) {
                    return link;
                }
            }
        }
        return null;

    }

    /**
     * CSV header, with the primary column for an output format above 1.
     *
     * @param sb The output.
     * @param outputFormat The output format.
     */
    public static void appendCsvHeader(StringBuilder sb, int outputFormat) {

        sb.append("\"Id\",\"Name\",\"Type\",\"URL\",\"Application URL\"").append(outputFormat > 1 ? ",\"Primary\"" : "");

    }

    /**
     * CSV row matching appendCsvHeader.
     *
     * @param sb The output.
     * @param outputFormat The output format.
     */
    public void appendCsv(StringBuilder sb, int outputFormat) {

        CliUtils.appendDoubleQuoteStringWithComma(sb, getId());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getName());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getType());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getUrl());
        CliUtils.appendDoubleQuoteString(sb, getApplicationUrl());
        if (outputFormat > 1) {
            sb.append(',');
            CliUtils.appendDoubleQuoteString(sb, CliUtils.getYesNo(isPrimary()));
        }

    }

    /**
     * The link as "label: value" lines.
     *
     * @param sb The output.
     */
    @Override
    public void appendFormattedOutput(StringBuilder sb) {

        PrettyUtils.appendLine(sb, "Id", getId());
        PrettyUtils.appendLine(sb, "Name", getName());
        PrettyUtils.appendLine(sb, "Type", getType());
        PrettyUtils.appendLine(sb, "URL", getUrl());
        PrettyUtils.appendLine(sb, "Application URL", getApplicationUrl());
        PrettyUtils.appendLine(sb, "Primary", isPrimary());

    }

    /**
     * Sets applicationLink (the name), applicationLinkId and applicationLinkUrl.
     *
     * @param replaceMap The replacement variables.
     */
    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        replaceMap.put("applicationLink", getName());
        replaceMap.put("applicationLinkId", getId());
        replaceMap.put("applicationLinkUrl", getUrl());

    }
}
