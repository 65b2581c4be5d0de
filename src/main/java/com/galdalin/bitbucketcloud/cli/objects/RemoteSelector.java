/*
 * Wraps one pipeline selector of a repository: its pattern, its selector type and a list of
 * variable strings read from JSON. The constructor fills these fields once. The CSV header and row
 * methods write the same three columns in the same order, and the text output nests the details
 * under a "Selector" heading. getRequestBase gives the repository path for pipeline definitions.
 */
package com.galdalin.bitbucketcloud.cli.objects;

import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Encapsulation for a Bitbucket pipeline selector.
 *
 */
@SuppressWarnings("PMD.CyclomaticComplexity")
public class RemoteSelector extends AbstractEntity {

    protected RemoteRepository repository;
    protected List<String> variables = new ArrayList<>();
    /**
     * Read from the JSON "pattern" key, not from "selector".
     */
    protected String selector; // the pattern
    protected String type;

    /**
     * Used both as the CSV column title and as the text heading.
     */
    public static final String ENTITY_NAME = "Selector";

    @SuppressWarnings("unchecked")
    public RemoteSelector(RemoteRepository repository, JSONObject json) {
        this.repository = repository;

        setSelector(JsonUtils.getString(json, "pattern"));
        setType(JsonUtils.getString(json, "type"));

        // A missing variables array is allowed and leaves the list empty. Entries that are not
        // strings are skipped.
        JSONArray array = JsonUtils.getJsonArray(json, "variables");
        if (array != null) {
            for (Object object : array) {
                if (object instanceof String) {
                    variables.add((String) object);
                }
            }
        }
    }

    /**
     * Three columns that match appendCsv: pattern, type, variables.
     */
    public static void appendCsvHeader(StringBuilder builder) {
        CliUtils.appendDoubleQuoteStringWithComma(builder, ENTITY_NAME);
        CliUtils.appendDoubleQuoteStringWithComma(builder, "Selector Type");
        CliUtils.appendDoubleQuoteString(builder, "Variables");
    }

    @Override
    public void appendCsv(StringBuilder builder) {
        CliUtils.appendDoubleQuoteStringWithComma(builder, getSelector());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getType());
        CliUtils.appendDoubleQuoteString(builder, getVariables());
    }

    /**
     * The heading sits at the given level and every detail one level below it. The "Variables"
     * heading appears only when there is at least one variable, followed by one line per variable.
     */
    public void appendFormattedOutput(StringBuilder builder, int level) {
        PrettyUtils.appendLine(builder, ENTITY_NAME, "", level);
        PrettyUtils.appendLine(builder, "Selector pattern", getSelector(), level + 1);
        PrettyUtils.appendLine(builder, "Selector type", getType(), level + 1);
        if (variables != null && !variables.isEmpty()) {
            PrettyUtils.appendLine(builder, "Variables", "", level + 1);
        }
        for (String entry : getVariables()) {
            PrettyUtils.appendLine(builder, "Variable", entry, level + 1);
        }
    }

    public RemoteRepository getRepository() {
        return repository;
    }

    public void setRepository(RemoteRepository repository) {
        this.repository = repository;
    }

    public List<String> getVariables() {
        return variables;
    }

    public void setVariables(List<String> variables) {
        this.variables = variables;
    }

    public String getSelector() {
        return selector;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Appends "/pipeline_definitions" to the repository's request path.
     */
    public static String getRequestBase(RemoteRepository repository) {
        return repository.getRequest() + "/pipeline_definitions";
    }

}
