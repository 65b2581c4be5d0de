package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.KeyNameDescriptionEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import java.util.List;

import org.json.simple.JSONObject;

/**
 * A project template: its module key (the key sent to create a project), name, project type, whether it is a
 * simplified (team-managed) template and whether projects can be created from it.
 */
public class RemoteProjectTemplate extends KeyNameDescriptionEntity {

    protected String itemModuleCompleteKey;
    protected String projectTypeKey;
    protected boolean simplified;
    protected boolean allowCreateProject = true;

    public RemoteProjectTemplate() {

    }

    /**
     * From an entry of a template list.
     *
     * @param json The entry: projectTemplateModuleCompleteKey (or key), name, description, projectTypeKey,
     *             simplified, createProject.
     */
    public RemoteProjectTemplate(JSONObject json) {

        super(JsonUtils.getString(json, json.containsKey("projectTemplateModuleCompleteKey") ? "projectTemplateModuleCompleteKey" : "key"),
                JsonUtils.getString(json, "name"), JsonUtils.getString(json, "description"));
        itemModuleCompleteKey = key;
        projectTypeKey = JsonUtils.getString(json, "projectTypeKey");
        simplified = JsonUtils.getBoolean(json, "simplified");
        allowCreateProject = JsonUtils.getBoolean(json, "createProject", true);

    }

    public RemoteProjectTemplate(String name, String key, String projectTypeKey, boolean simplified) {

        super(key, name, null);
        itemModuleCompleteKey = key;
        this.projectTypeKey = projectTypeKey;
        this.simplified = simplified;

    }

    /**
     * The template id: its module key.
     *
     * @return The id.
     */
    public String getId() {

        return key;

    }

    /**
     * The key sent as projectTemplateKey when a project is created.
     *
     * @return The key.
     */
    public String getItemModuleCompleteKey() {

        return itemModuleCompleteKey;

    }

    public void setItemModuleCompleteKey(String itemModuleCompleteKey) {

        this.itemModuleCompleteKey = itemModuleCompleteKey;
        if (key == null) {
            key = itemModuleCompleteKey;
        }

    }

    public String getProjectTypeKey() {

        return projectTypeKey;

    }

    /**
     * Whether the template makes company-managed (classic) projects.
     *
     * @return True unless simplified.
     */
    public boolean isClassic() {

        return !simplified;

    }

    public boolean getAllowCreateProject() {

        return allowCreateProject;

    }

    /**
     * The template with a name (any case) or key.
     *
     * @param nameOrKey The name or key.
     * @param list The templates.
     * @return The template, or null.
     */
    public static RemoteProjectTemplate findTemplate(String nameOrKey, List<RemoteProjectTemplate> list) {

        return nameOrKey == null ? null : list.stream().filter(template -> nameOrKey.equalsIgnoreCase(template.getName()) || nameOrKey.equals(template.getKey()))
                .findFirst().orElse(null);

    }

    /**
     * The CSV header matching appendCsv.
     *
     * @param builder The output.
     */
    public static void appendCsvHeader(StringBuilder builder) {

        builder.append("\"Key\",\"Name\",\"Project Type\",\"Classic\",\"Description\"");

    }

    @Override
    public void appendCsv(StringBuilder builder) {

        CliUtils.appendDoubleQuoteStringWithComma(builder, getKey());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, projectTypeKey);
        CliUtils.appendDoubleQuoteStringWithComma(builder, isClassic());
        CliUtils.appendDoubleQuoteString(builder, getDescription());

    }
}
