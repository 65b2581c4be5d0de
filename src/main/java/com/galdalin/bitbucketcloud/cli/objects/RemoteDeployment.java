/*
 * Models one repository deployment parsed from JSON and renders it as CSV, formatted text or
 * replacement variables. The constructor runs super(json) first, then overwrites name with the
 * deployable's name and pulls out the commit hash, environment UUID and state. Only the
 * environment UUID comes from JSON. The environment object is attached through setEnvironment, and
 * until then CSV rows carry empty environment columns.
 */
package com.galdalin.bitbucketcloud.cli.objects;

import com.galdalin.common.cli.entities.UuidKeyNameEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

public class RemoteDeployment extends UuidKeyNameEntity {

    protected RemoteRepository repository;
    protected String environmentUuid;
    protected RemoteEnvironment environment;
    protected RemoteState state;
    protected String commit;
    public static final String ENTITY_NAME = "Deployment";

    public RemoteDeployment(RemoteRepository repository, JSONObject json) {

        super(json);

        this.repository = repository;
        JSONObject deployable = JsonUtils.getJson(json, "deployable");
        name = JsonUtils.getString(deployable, "name");
        commit = JsonUtils.getString(json, "deployable", "commit", "hash");
        environmentUuid = JsonUtils.getString(json, "environment", "uuid");
        // State is wrapped on every construction, so appendCsv and appendFormattedOutput call it
        // without a null check unless setState later clears it.
        state = new RemoteState(JsonUtils.getJson(json, "state"));

    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        // Own keys go in first, and repository and workspace keys added afterwards overwrite any
        // entry with the same name.
        replaceMap.put("deployment", getKey());
        replaceMap.put("deploymentName", getName());
        replaceMap.put("deploymentUuid", getUuid());

        if (repository != null) {
            repository.setReplacementVariables(replaceMap);
            if (repository.getWorkspace() != null) {
                repository.getWorkspace().setReplacementVariables(replaceMap);
            }
        }

    }

    /**
     * The header follows the row order of appendCsv: workspace, repository, key, name, UUID, three
     * environment columns, commit, then the state columns.
     */
    public static void appendCsvHeader(StringBuilder builder) {
        RemoteWorkspace.appendCsvSummaryHeader(builder);
        RemoteRepository.appendCsvSummaryHeader(builder);
        CliUtils.appendDoubleQuoteStringWithComma(builder, "Deployment");
        CliUtils.appendDoubleQuoteStringWithComma(builder, "Name");
        CliUtils.appendDoubleQuoteStringWithComma(builder, "UUID");
        RemoteEnvironment.appendCsvSummaryHeader(builder);
        builder.append("\"Commit\",");
        RemoteState.appendCsvHeader(builder);
    }

    @Override
    public void appendCsv(StringBuilder builder, DateFormatHelper dateFormatHelper) {
        getRepository().getWorkspace().appendCsvSummary(builder);
        getRepository().appendCsvSummary(builder);

        CliUtils.appendDoubleQuoteStringWithComma(builder, key);
        CliUtils.appendDoubleQuoteStringWithComma(builder, name);
        CliUtils.appendDoubleQuoteStringWithComma(builder, uuid);
        // With no environment, three empty fields plus a comma stand in for the three
        // comma-terminated summary columns, which keeps the commit and state columns aligned with
        // the header.
        if (environment != null) {
            environment.appendCsvSummary(builder);
        } else {
            RemoteEnvironment.appendCsvSummaryEmpty(builder);
            builder.append(",");
        }
        CliUtils.appendDoubleQuoteStringWithComma(builder, commit);
        state.appendCsv(builder, dateFormatHelper);
    }

    @Override
    public void appendFormattedOutput(StringBuilder builder, DateFormatHelper dateFormatHelper) {
        super.appendFormattedOutput(builder);
        state.appendFormattedOutput(builder, dateFormatHelper);
    }

    @Override
    public String getFormattedOutput() {
        StringBuilder builder = new StringBuilder();
        appendFormattedOutput(builder);
        return builder.toString();
    }

    /**
     * The matching rules come from findUuidKeyNameEntity in the superclass.
     */
    public static RemoteDeployment findDeployment(String name, List<? extends RemoteDeployment> list) {
        return findUuidKeyNameEntity(name, list);
    }

    public RemoteRepository getRepository() {
        return repository;
    }

    public void setRepository(RemoteRepository repository) {
        this.repository = repository;
    }

    public RemoteState getState() {
        return state;
    }

    public void setState(RemoteState state) {
        this.state = state;
    }

    public String getCommit() {
        return commit;
    }

    public void setCommit(String commit) {
        this.commit = commit;
    }

    public String getEnvironmentUuid() {
        return environmentUuid;
    }

    public void setEnvironmentUuid(String environmentUuid) {
        this.environmentUuid = environmentUuid;
    }

    public RemoteEnvironment getEnvironment() {
        return environment;
    }

    public void setEnvironment(RemoteEnvironment environment) {
        this.environment = environment;
    }

    /**
     * Workspace and repository are joined as given, without URL encoding, and the path ends with a
     * slash.
     */
    public static String getRequest(String workspace, String repository) {
        return "/repositories/" + workspace + "/" + repository + "/deployments/";
    }
}
