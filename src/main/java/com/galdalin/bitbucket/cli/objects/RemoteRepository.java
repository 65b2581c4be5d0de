/*
 * Represents one repository from the REST API together with the project it belongs to. The
 * constructor records the slug and project key, builds a browse link and picks the self URL. Clone
 * URLs are looked up from the links.clone array only when the "cloneurl" or "clonesshurl" field is
 * requested. The prefix CSV and formatted-output hooks put project and slug ahead of the inherited
 * columns, and the request helpers nest repository paths under the project path.
 */
package com.galdalin.bitbucket.cli.objects;

import com.galdalin.common.cli.entities.JsonIdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RemoteRepository extends JsonIdNameEntity {
    protected String slug;
    protected String project;
    protected RemoteProject remoteProject;
    public static final String ENTITY_NAME = "repository";
    public static final String ENTITY_NAME_PLURAL = "repositories";

    @Override
    public String getMessageGet() {
        return String.format("%s information", ENTITY_NAME, getName());
    }

    public static String getMessageGetList(int count) {
        return String.format("%d %s in list", count, ENTITY_NAME_PLURAL);
    }

    public RemoteRepository(RemoteProject project, JSONObject repository) {
        super(repository);
        remoteProject = project;
        // The key from the given project is stored first. setProject below then replaces it with
        // the key under the JSON's project object, so the browse link and getProject use the JSON
        // value.
        this.project = project.getKey();

        setSlug(JsonUtils.getString(repository, "slug"));
        setProject(JsonUtils.getString((JsonUtils.getJson(JsonUtils.getString(repository, "project"))), "key"));
        // The link uses the repository slug. For example, slug "my-repo" in project "ABC" gives
        // "/projects/ABC/repos/my-repo/browse".
        setField("link", "/projects/" + this.project + "/repos/" + getSlug() + "/browse");

        JSONArray links = JsonUtils.getJsonArray((JsonUtils.getString((JsonUtils.getJson((JsonUtils.getString(repository, "links")))), "self")));
        if (links.size() > 0 && links.get(0) instanceof JSONObject) {
            setField("url", JsonUtils.getString((JSONObject) links.get(0), "href"));
        }

    }

    @Override
    public void setReplacementVariables(Map<String, String> replace) {
        // The project variables come from the RemoteProject passed to the constructor, not from
        // the key read out of the JSON.
        replace.put("project", remoteProject.getKey());
        replace.put("projectId", remoteProject.getIdString());
        replace.put("repository", getSlug());
        replace.put("repositoryId", getIdString());
        replace.put("repositoryName", getName());
        replace.put("repositoryUrl", getUrl());
    }

    @Override
    public Object getFieldValueObject(String field) {
        Object result;

        // These two field names are computed from the clone links; any other field name falls
        // through to the inherited lookup.
        switch (field) {
            case "cloneurl":
                result = getCloneUrl(json, "http");
                break;
            case "clonesshurl":
                result = getCloneUrl(json, "ssh");
                break;
            default:
                result = super.getFieldValueObject(field);
        }

        return result;
    }

    /**
     * Scans every entry in links.clone and compares its name with type, ignoring case, so "ssh"
     * matches an entry named "SSH". When several entries match, the last one wins. With no clone
     * array or no match, the result is an empty string.
     */
    protected String getCloneUrl(JSONObject json, String type) {
        String result = "";
        JSONArray jsonLinks = JsonUtils.getJsonArray((JsonUtils.getJson(JsonUtils.getString(json, "links"))), "clone");

        if (jsonLinks != null) {
            for (Object linkObject : jsonLinks) {
                if (linkObject instanceof JSONObject) {
                    JSONObject link = (JSONObject) linkObject;
                    if (JsonUtils.getString(link, "name").equalsIgnoreCase(type)) {
                        result = JsonUtils.getString(link, "href");
                    }
                }
            }
        }

        return result;
    }

    public String getMessageSegment() {
        return "for repository " + CliUtils.quoteString(getName()) + " in project " + getProject();
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getUrl() {
        return getFieldValueString("url");
    }

    public String getCloneUrl() {
        return getCloneUrl(json, "http");
    }

    public String getCloneSshUrl() {
        return getCloneUrl(json, "ssh");
    }

    @Override
    public void appendCsvHeaderForPrefix(StringBuilder msg) {
        msg.append("\"Project\",\"Repository\",");
    }

    @Override
    public void appendCsvForPrefix(StringBuilder msg) {
        CliUtils.appendDoubleQuoteStringWithComma(msg, project);
        CliUtils.appendDoubleQuoteStringWithComma(msg, slug);
    }

    @Override
    public void appendFormattedOutputForPrefix(StringBuilder msg) {
        PrettyUtils.appendLine(msg, "Project", project);
        PrettyUtils.appendLine(msg, "Repository", slug);
    }

    /**
     * The instance path uses the stored slug without URL-encoding it, while the static
     * getRequest(project, slug) encodes it.
     */
    public String getRequest() {
        return getRequestBase(project) + "/" + slug;
    }

    public static String getRequestBase(RemoteProject project) {
        return getRequestBase(project.getKey());
    }

    public static String getRequestBase(String project) {
        return RemoteProject.getRequest(project) + "/repos";
    }

    /**
     * For example, project "abc" and slug "my-repo" give "/projects/ABC/repos/my-repo".
     */
    public static String getRequest(String project, String repositorySlug) {
        return getRequestBase(project) + "/" + CliUtils.encode(repositorySlug);
    }
}
