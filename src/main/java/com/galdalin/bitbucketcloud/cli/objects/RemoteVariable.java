/*
 * Represents a pipeline variable read from JSON and tied to the workspace, repository or
 * environment passed in as its parent. It renders the variable as a CSV row or as labelled text
 * lines. The CSV row follows the order of appendCsvHeader: the workspace, repository and
 * environment summary columns come first, with empty columns for the levels the variable lacks,
 * and then the variable's own six columns. Static helpers find a variable by key and check a
 * name's syntax.
 */
package com.galdalin.bitbucketcloud.cli.objects;

import com.galdalin.common.cli.entities.UuidKeyNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.List;

import org.json.simple.JSONObject;

/**
 * The Variable entity object.
 */
public class RemoteVariable extends UuidKeyNameEntity {
    /**
     * The constructor sets these from the parent's type: a workspace parent sets only workspace, a
     * repository parent sets only repository, and an environment parent sets environment plus that
     * environment's repository.
     */
    protected RemoteWorkspace workspace;
    protected RemoteRepository repository;
    protected RemoteEnvironment environment;
    protected String value;
    /**
     * Null when the JSON has no scope or an unrecognised one.
     */
    protected SCOPE scope;
    protected boolean system;
    protected boolean secured;

    public enum SCOPE {
        WORKSPACE,
        REPOSITORY;

        /**
         * Matching ignores case, and ACCOUNT is accepted as WORKSPACE, so "account" and
         * "Workspace" both give WORKSPACE; null or any other text ends in the catch and gives
         * null.
         */
        public static SCOPE toScope(String s) {
            try {
                s = s.toUpperCase();
                if ("ACCOUNT".equals(s)) {
                    s = "WORKSPACE";
                }
                return SCOPE.valueOf(s.toUpperCase());
            } catch (Exception e) {
                return null;
            }
        }
    }

    public RemoteVariable(UuidKeyNameEntity parent, JSONObject jsonObj) {
        super(jsonObj);
        workspace = parent instanceof RemoteWorkspace ? (RemoteWorkspace)parent : null;
        repository = parent instanceof RemoteRepository ? (RemoteRepository)parent : null;
        environment = parent instanceof RemoteEnvironment ? (RemoteEnvironment)parent : null;
        if (environment != null) {
            repository = environment.getRepository();
        }
        value = JsonUtils.getString(jsonObj, "value");
        scope = SCOPE.toScope(JsonUtils.getString(jsonObj, "scope"));
        system = JsonUtils.getBoolean(jsonObj, "system");
        secured = JsonUtils.getBoolean(jsonObj, "secured");
    }

    public static void appendCsvHeader(StringBuilder buffer) {
        RemoteWorkspace.appendCsvSummaryHeader(buffer);
        RemoteRepository.appendCsvSummaryHeader(buffer);
        RemoteEnvironment.appendCsvSummaryHeader(buffer);
        // The six variable columns follow the three summary header groups, in the order appendCsv
        // writes them.
        buffer.append("\"Key\",\"Value\",\"UUID\",\"Scope\",\"Secured\",\"System\"");
    }

    @Override
    public void appendCsv(StringBuilder buffer) {
        // A workspace-level variable has no repository, so the workspace summary's trailing comma
        // is cut and empty repository columns fill the gap; otherwise both summaries come from the
        // repository and its workspace.
        if (workspace != null) {
            getWorkspace().appendCsvSummary(buffer);
            buffer.setLength(buffer.length() - 1); // removes trailing comma
            RemoteRepository.appendCsvSummaryEmpty(buffer);
        } else {
            getRepository().getWorkspace().appendCsvSummary(buffer);
            getRepository().appendCsvSummary(buffer);
        }
        // With no environment, its columns are written empty and the separator is restored with an
        // explicit comma; otherwise the environment's own summary fills them.
        if (environment == null) {
            // needed trailing comma
            if (repository != null) {
                buffer.setLength(buffer.length() - 1); // removes trailing comma
            }
            // add Environment columns
            RemoteEnvironment.appendCsvSummaryEmpty(buffer);
            buffer.append(",");
        } else {
            environment.appendCsvSummary(buffer);
        }
        CliUtils.appendDoubleQuoteStringWithComma(buffer, getKey());
        CliUtils.appendDoubleQuoteStringWithComma(buffer, getValue());
        CliUtils.appendDoubleQuoteStringWithComma(buffer, getUuid());
        CliUtils.appendDoubleQuoteStringWithComma(buffer, getScope());
        CliUtils.appendDoubleQuoteStringWithComma(buffer, isSecured());
        CliUtils.appendDoubleQuoteString(buffer, isSystem());
    }

    @Override
    public void appendFormattedOutput(StringBuilder buffer) {
        // An environment variable takes the repository branch here, because the constructor copied
        // the environment's repository into repository.
        if (workspace != null) {
            workspace.appendFormattedOutput(buffer);
        } else {
            repository.appendFormattedOutput(buffer);
        }
        PrettyUtils.appendLine(buffer, "Key", getKey());
        PrettyUtils.appendLine(buffer, "UUID", getUuid());
        PrettyUtils.appendLine(buffer, "Value", getValue());
        PrettyUtils.appendLine(buffer, "Scope", getScope());
        PrettyUtils.appendLine(buffer, "Secured", isSecured());
        PrettyUtils.appendLine(buffer, "System", isSystem());
    }

    /**
     * Repository is checked before workspace, so an environment variable exports as repository; a
     * variable with neither gives an empty string.
     */
    public String getExportKey() {
        return repository != null ? "repository" : workspace != null ? "workspace" : "";
    }

    public String getExportValue() {
        return repository != null ? repository.getFullKey() : workspace != null ? workspace.getKey() : "";
    }

    public RemoteWorkspace getWorkspace() {
        return workspace;
    }

    public void setWorkspace(RemoteWorkspace workspace) {
        this.workspace = workspace;
    }

    public RemoteRepository getRepository() {
        return repository;
    }

    public void setRepository(RemoteRepository repository) {
        this.repository = repository;
    }

    public SCOPE getScope() {
        return scope;
    }

    public void setScope(SCOPE scope) {
        this.scope = scope;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public boolean isSecured() {
        return secured;
    }

    public void setSecured(boolean secured) {
        this.secured = secured;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * A linear scan that returns the first variable whose key equals the given one exactly, or
     * null when nothing matches or the list is empty.
     */
    public static RemoteVariable lookupVariable(String key, List<RemoteVariable> remoteVariables) {
        for (RemoteVariable variable : remoteVariables) {
            if (variable.getKey().equals(key)) {
                return variable;
            }
        }
        return null;
    }

    public static boolean isValidVariableName(String variableName) {
        // matches requires the whole string to fit the pattern: a letter or underscore, then
        // letters, digits or underscores, so "_A1" passes while "1A" and "MY-VAR" fail.
        String regex = "[a-zA-Z_][0-9a-zA-Z_]*";
        return variableName.matches(regex);
    }

    public static String TYPE = "pipeline_variable";

}
