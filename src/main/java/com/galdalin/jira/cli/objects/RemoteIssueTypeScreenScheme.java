package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.IdNameDescriptionEntity;
import com.galdalin.common.cli.utils.CliUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;

/**
 * An issue type screen scheme: which screen scheme each issue type uses, and the projects using it.
 */
public class RemoteIssueTypeScreenScheme extends IdNameDescriptionEntity {

    public static final Long DEFAULT_ISSUE_TYPE_SCREEN_SCHEME_ID = 1L;

    protected final Map<String, String> associations = new LinkedHashMap<>();
    protected final List<RemoteProject> projects = new ArrayList<>();

    public RemoteIssueTypeScreenScheme(JSONObject json) {

        super(json);

    }

    public RemoteIssueTypeScreenScheme(Long id, String name, String description) {

        super(id, name, description);

    }

    /**
     * Issue type name (or "default") to screen scheme name.
     *
     * @return The mutable map.
     */
    public Map<String, String> getAssociations() {

        return associations;

    }

    /**
     * The projects using the scheme.
     *
     * @return The mutable list.
     */
    public List<RemoteProject> getProjects() {

        return projects;

    }

    /**
     * A scheme may be deleted unless it is the default or projects use it.
     *
     * @return True when it may be deleted.
     */
    public boolean isDeleteEnabled() {

        return !DEFAULT_ISSUE_TYPE_SCREEN_SCHEME_ID.equals(getId()) && projects.isEmpty();

    }

    /**
     * The CSV header matching appendCsv.
     *
     * @param builder The output.
     * @param outputFormat Above 1 adds the issue type associations.
     */
    public static void appendCsvHeader(StringBuilder builder, int outputFormat) {

        builder.append("\"Id\",\"Name\",\"Description\",\"Delete Enabled\",\"Projects\"");
        builder.append(outputFormat > 1 ? ",\"Issue Type To Screen Scheme\"" : "");

    }

    /**
     * The scheme as a CSV row.
     *
     * @param builder The output.
     * @param outputFormat Above 1 adds the issue type associations.
     */
    public void appendCsv(StringBuilder builder, int outputFormat) {

        super.appendCsv(builder);
        builder.append(',');
        CliUtils.appendDoubleQuoteStringWithComma(builder, isDeleteEnabled());
        CliUtils.appendDoubleQuoteString(builder, projects.stream().map(RemoteProject::getKey).sorted().collect(Collectors.toList()));
        if (outputFormat > 1) {
            builder.append(',');
            CliUtils.appendDoubleQuoteString(builder, associations.entrySet().stream().map(entry -> entry.getKey() + ":" + entry.getValue()).collect(Collectors.joining(",")));
        }

    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        replaceMap.put("scheme", getName());
        replaceMap.put("schemeId", getIdString());

    }
}
