/*
 * Models a repository's deployment environment parsed from environment JSON and renders it as full
 * CSV rows, three-column CSV summaries, formatted text or replacement variables. The nested TYPE
 * enum turns user input into one of three environment types and back into display form. The
 * summary writers and appendCsvSummaryEmpty each produce three comma-terminated columns, which
 * lets rows in other classes, such as deployments, hold an environment or a blank in the same
 * slot. Request helpers build the environments path from names or from a repository.
 */
package com.galdalin.bitbucketcloud.cli.objects;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.UuidKeyNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.text.WordUtils;
import org.json.simple.JSONObject;

public class RemoteEnvironment extends UuidKeyNameEntity {

    protected RemoteRepository repository;
    protected String type;
    protected String category;
    protected boolean adminOnly;

    public enum TYPE {

        TEST, STAGING, PRODUCTION;

        /**
         * This list is written by hand and shown in error messages, so it has to be kept in step
         * with the enum constants.
         */
        public static String getListOfValues() {
            return "Test, Staging, Production";
        }

        /**
         * Input is upper-cased before valueOf, so "staging" or "Staging" both give STAGING. Any
         * failure, such as the unknown value "prod", is rethrown as a ParameterClientException
         * that names the valid values.
         */
        public static TYPE to(String string) throws Exceptions.ParameterClientException {
            TYPE theValue;
            try {
                theValue = TYPE.valueOf(string.toUpperCase());
            } catch (Exception e) {
                throw new Exceptions.ParameterClientException(CliUtils.quoteString(string) + " is not a valid environment type value. Valid values are: " + getListOfValues() + ".");
            }
            return theValue;
        }

        @Override
        public String toString() {
            // PRODUCTION prints as "Production", matching the casing in getListOfValues.
            return WordUtils.capitalize(name().toLowerCase());
        }

    }

    public static final String ENTITY_NAME = "Environment";

    public RemoteEnvironment(RemoteRepository repository, JSONObject json) {

        super(json);

        this.repository = repository;
        // Type and category are taken from the nested name fields, and admin-only comes from
        // restrictions.admin_only.
        type = JsonUtils.getString(json, "environment_type", "name");
        category = JsonUtils.getString(json, "category", "name");
        adminOnly = JsonUtils.getBoolean(json, "restrictions", "admin_only");
    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        // Own keys go in first, and repository and workspace keys added later replace entries with
        // the same name.
        replaceMap.put("environment", getKey());
        replaceMap.put("environmentName", getName());
        replaceMap.put("environmentUuid", getUuid());

        if (repository != null) {
            repository.setReplacementVariables(replaceMap);
            if (repository.getWorkspace() != null) {
                repository.getWorkspace().setReplacementVariables(replaceMap);
            }
        }

    }

    /**
     * The full header is workspace, repository, then the environment's key, name, UUID, type,
     * category and admin-only. The last column has no trailing comma, and the order matches the
     * values appendCsv writes.
     */
    public static void appendCsvHeader(StringBuilder builder) {
        RemoteWorkspace.appendCsvSummaryHeader(builder);
        RemoteRepository.appendCsvSummaryHeader(builder);
        CliUtils.appendDoubleQuoteStringWithComma(builder, "Environment");
        CliUtils.appendDoubleQuoteStringWithComma(builder, "Name");
        CliUtils.appendDoubleQuoteStringWithComma(builder, "UUID");
        builder.append("\"Type\",\"Category\",\"Admin Only\"");
    }

    public static void appendCsvSummaryHeader(StringBuilder builder) {
        CliUtils.appendDoubleQuoteStringWithComma(builder, "Environment");
        CliUtils.appendDoubleQuoteStringWithComma(builder, "Environment Name");
        CliUtils.appendDoubleQuoteStringWithComma(builder, "Environment UUID");
    }

    @Override
    public void appendCsv(StringBuilder builder) {
        getRepository().getWorkspace().appendCsvSummary(builder);
        getRepository().appendCsvSummary(builder);
        CliUtils.appendDoubleQuoteStringWithComma(builder, key);
        CliUtils.appendDoubleQuoteStringWithComma(builder, name);
        CliUtils.appendDoubleQuoteStringWithComma(builder, uuid);
        CliUtils.appendDoubleQuoteStringWithComma(builder, type);
        CliUtils.appendDoubleQuoteStringWithComma(builder, category);
        CliUtils.appendDoubleQuoteString(builder, adminOnly);
    }

    /**
     * Each value ends with a comma, matching appendCsvSummaryHeader, so the caller's next column
     * follows directly.
     */
    @Override
    public void appendCsvSummary(StringBuilder builder) {
        CliUtils.appendDoubleQuoteStringWithComma(builder, key);
        CliUtils.appendDoubleQuoteStringWithComma(builder, name);
        CliUtils.appendDoubleQuoteStringWithComma(builder, uuid);
    }

    public static void appendCsvSummaryEmpty(StringBuilder builder) {
        CliUtils.appendEmptyFields(builder, 3);
    }

    /**
     * Prints the superclass block, then the repository summary when set, then this environment's
     * own fields at the top level.
     */
    @Override
    public void appendFormattedOutput(StringBuilder builder) {

        super.appendFormattedOutput(builder);
        
        if (getRepository() != null) {
            getRepository().appendFormattedOutputSummary(builder, 0);
        }

        PrettyUtils.appendLine(builder, ENTITY_NAME, getKey());
        PrettyUtils.appendLine(builder, ENTITY_NAME + " name", getName());
        PrettyUtils.appendLine(builder, ENTITY_NAME + " UUID", getUuid());
        PrettyUtils.appendLine(builder, "Type", type);
        PrettyUtils.appendLine(builder, "Category", category);
        PrettyUtils.appendLine(builder, "Admin only", adminOnly);

    }

    public static RemoteEnvironment findEnvironment(String name, List<? extends RemoteEnvironment> list) {
        return findUuidKeyNameEntity(name, list);
    }

    public RemoteRepository getRepository() {
        return repository;
    }

    public void setRepository(RemoteRepository repository) {
        this.repository = repository;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isAdminOnly() {
        return adminOnly;
    }

    public void setAdminOnly(boolean adminOnly) {
        this.adminOnly = adminOnly;
    }

    /**
     * Names are joined as given, without URL encoding. Both this and getRequestBase end with a
     * slash, so getRequest appends the UUID directly.
     */
    public static String getRequest(String workspace, String repository) {
        return "/repositories/" + workspace + "/" + repository + "/environments/";
    }

    public static String getRequestBase(RemoteRepository repository) {
        return repository.getRequest() + "/environments/";
    }

    /**
     * Requires repository to be set. The UUID is appended URL-encoded.
     */
    public String getRequest() {
        return getRequestBase(repository) + CliUtils.encode(uuid);
    }

}
