/*
 * Models one Bamboo variable with its value, attached either to a plan or project (first
 * constructor) or to a deployment environment (second constructor). Which owner field is non-null
 * decides the variable's kind and the CSV columns written. appendCsvHeader must be called with
 * flags matching the variables later written by appendCsv, so that header and row columns line up.
 * The static helpers find a variable by name in a list and check that a name uses only allowed
 * characters.
 */
package com.galdalin.bamboo.cli.objects;

import com.galdalin.common.cli.entities.IdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;

import java.util.List;

/**
 * Holds either a Bamboo build or a deployment variable.
 */
public class RemoteVariable extends IdNameEntity {

    public enum VARIABLE_ACTION {
        ADD,
        UPDATE,
        REMOVE
    }

    protected String value;
    /**
     * The first constructor sets only plan and project, and the second sets only environment. The
     * isPlan, isProject and isEnvironment tests just check these fields for null.
     */
    protected RemotePlan plan;
    protected RemoteProject project;
    protected RemoteEnvironment environment;

    protected static final String BAMBOO_PASSWORD_VALUE_INDICATOR = "********";

    public RemoteVariable(final RemotePlan plan, final RemoteProject project, final Long id, final String name, final String value) {
        super(id, name);
        this.plan = plan;
        this.project = project;
        this.value = value;
    }

    public RemoteVariable(final RemoteEnvironment environment, final Long id, final String name, final String value) {
        super(id, name);
        this.environment = environment;
        this.value = value;
    }

    public static void appendCsvHeader(final StringBuilder sb, boolean isDeploymentVariable, boolean isProjectVariable) {
        // The deployment flag wins over the project flag. For example, (true, true) yields the two
        // environment columns, not a Project column.
        sb.append(isDeploymentVariable ? "\"Environment\",\"Environment Name\"" : isProjectVariable ? "\"Project\"" : "\"Plan\"");
        sb.append(",\"Id\",\"Name\",\"Value\"");
        if (isDeploymentVariable) {
            sb.append(",\"Deployment Project\",\"Deployment Project Name\"");
        }
    }

    @Override
    public void appendCsv(StringBuilder sb) {
        // This branch writes the same columns as appendCsvHeader: either environment key and name,
        // or one owner column, then id, name and value.
        if (isEnvironment()) {
            CliUtils.appendDoubleQuoteStringWithComma(sb, environment.getKey());
            CliUtils.appendDoubleQuoteStringWithComma(sb, environment.getName());
        } else {
            // Plan takes precedence when both plan and project are set. A variable with neither
            // gets an empty first column.
            CliUtils.appendDoubleQuoteStringWithComma(sb, isPlan() ? plan.getKey() : isProject() ? project.getKey() : "");
        }
        CliUtils.appendDoubleQuoteStringWithComma(sb, Long.toString(getId()));
        CliUtils.appendDoubleQuoteStringWithComma(sb, getName());
        CliUtils.appendDoubleQuoteString(sb, getValue());

        if (isEnvironment()) {
            // getValue was written without a trailing comma, so the comma before the two
            // deployment-project columns is added here.
            sb.append(',');
            CliUtils.appendDoubleQuoteStringWithComma(sb, environment.getDeploymentProject().getId());
            CliUtils.appendDoubleQuoteString(sb, environment.getDeploymentProject().getName());
        }
    }

    public boolean isPlan() { return plan != null; }
    public boolean isProject() { return project != null; }
    public boolean isEnvironment() { return environment != null; }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public RemotePlan getPlan() {
        return plan;
    }

    public void setPlan(RemotePlan plan) {
        this.plan = plan;
    }

    public boolean isPasswordVariable() {
        // This is true only when the value exactly equals the mask constant. A null value yields
        // false.
        return BAMBOO_PASSWORD_VALUE_INDICATOR.equals(getValue());
    }

    /**
     * Returns the first variable whose name matches exactly, case-sensitively, or null when none
     * does.
     */
    public static RemoteVariable lookupVariable(final String name, final List<RemoteVariable> remoteVariables) {
        for (RemoteVariable variable : remoteVariables) {
            if (variable.getName().equals(name)) {
                return variable;
            }
        }
        return null;
    }

    public static boolean isValidVariableName(final String name) {
        // Needs at least one letter, digit, dot or underscore. For example, "build.number" passes,
        // while "my-var" and the empty string fail.
        return name.matches("[0-9a-zA-Z\\._]+");
    }
}
