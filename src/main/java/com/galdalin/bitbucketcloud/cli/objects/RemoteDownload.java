/*
 * Represents one file in a repository's downloads area, built either from download JSON or from
 * just a repository and a file name. The JSON constructor fills the author, creation time, name,
 * self link, size and download count. CSV and formatted output chain the workspace, repository and
 * author writers together with these fields. The static helpers build the listing path and the
 * path for one named file.
 */
package com.galdalin.bitbucketcloud.cli.objects;

import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.Map;

import org.json.simple.JSONObject;

public class RemoteDownload extends AbstractEntity {

    protected RemoteRepository repository;
    protected RemoteUser author;
    protected String name;
    protected String created;
    protected String url;
    protected Integer size;
    protected Integer downloads;
    static final String ENTITY_NAME = "Download";

    public static String getRequestBase(RemoteRepository repo) {
        return repo.getRequest() + "/downloads";
    }

    /**
     * Unlike the listing path, the entry name is passed through CliUtils.encode before it is
     * appended.
     */
    public static String getRequest(RemoteRepository repo, String entry) {
        return repo.getRequest() + "/downloads/" + CliUtils.encode(entry);
    }

    /**
     * The owning repository is stored as passed, and appendCsv needs both it and its workspace to
     * be non-null.
     */
    public RemoteDownload(RemoteRepository repository, JSONObject json) {
        this.repository = repository;
        // An author is created for every JSON-built instance, so the CSV and formatted writers
        // call it without a null check.
        author = new RemoteUser(JsonUtils.getJson(json, "user"));
        created = JsonUtils.getString(json, "created_on");
        name = JsonUtils.getString(json, "name");
        url = JsonUtils.getString(json, "links", "self", "href");
        size = JsonUtils.getInteger(json, "size");
        downloads = JsonUtils.getInteger(json, "downloads");
    }

    /**
     * Only the repository and name are set; every other field stays null. Methods that dereference
     * author therefore cannot be used on such an instance.
     */
    public RemoteDownload(RemoteRepository repository, String name) {
        this.repository = repository;
        this.name = name;
    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        // The download itself contributes only its name. Repository and workspace keys written
        // afterwards overwrite entries with the same name.
        replaceMap.put("downloadName", getName());

        if (repository != null) {
            repository.setReplacementVariables(replaceMap);
            if (repository.getWorkspace() != null) {
                repository.getWorkspace().setReplacementVariables(replaceMap);
            }
        }

    }

    /**
     * Columns are workspace, repository, name, size, download count, date, the author columns, and
     * last the URL with no trailing comma, matching the value order in appendCsv.
     */
    public static void appendCsvHeader(StringBuilder builder) {
        RemoteWorkspace.appendCsvSummaryHeader(builder);
        RemoteRepository.appendCsvSummaryHeader(builder);
        builder.append("\"Name\",\"Size\",\"Downloads\",\"Date\",");
        RemoteUser.appendCsvSummaryHeader(builder, "Author");
        builder.append("\"URL\"");
    }

    @Override
    public void appendCsv(StringBuilder builder, DateFormatHelper dateFormatHelper) {
        getRepository().getWorkspace().appendCsvSummary(builder);
        getRepository().appendCsvSummary(builder);
        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getSize());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getDownloads());
        // The CSV row uses the helper-formatted creation date, while appendFormattedOutput prints
        // the raw created string.
        CliUtils.appendDoubleQuoteStringWithComma(builder, getCreated(dateFormatHelper));
        author.appendCsvSummary(builder);
        CliUtils.appendDoubleQuoteString(builder, getUrl());
    }

    @Override
    public void appendFormattedOutput(StringBuilder builder, DateFormatHelper dateFormatHelper) {

        // Fields print at the top level, and the author's own block follows Date. After URL come
        // the author summary and the repository summary, each only when set.
        PrettyUtils.appendLine(builder, "Name", getName());
        PrettyUtils.appendLine(builder, "Size", getSize());
        PrettyUtils.appendLine(builder, "Downloads", getDownloads());
        PrettyUtils.appendLine(builder, "Date", getCreated());
        author.appendFormattedOutput(builder);
        PrettyUtils.appendLine(builder, "URL", getUrl());

        if (getAuthor() != null) {
            getAuthor().appendFormattedOutputSummary(builder, 0, "Author");
        }

        if (getRepository() != null) {
            getRepository().appendFormattedOutputSummary(builder, 0);
        }

    }

    public RemoteRepository getRepository() {
        return repository;
    }

    public void setRepository(RemoteRepository repository) {
        this.repository = repository;
    }

    public RemoteUser getAuthor() {
        return author;
    }

    public void setAuthor(RemoteUser author) {
        this.author = author;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreated() {
        return created;
    }

    /**
     * Formats the stored created value through the helper, whereas getCreated() alone returns it
     * unchanged.
     */
    public String getCreated(DateFormatHelper dateFormatHelper) {
        return dateFormatHelper.getJsonDateAsString(getCreated(), true);
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public Integer getDownloads() {
        return downloads;
    }

    public void setDownloads(Integer downloads) {
        this.downloads = downloads;
    }

}
