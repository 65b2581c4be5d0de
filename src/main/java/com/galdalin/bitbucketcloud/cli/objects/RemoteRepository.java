/*
 * Builds one repository record from a JSON object and renders it in several forms: CSV rows with a
 * matching header, labelled text lines, a short summary and a map of replacement variables. The
 * constructor fills the workspace, key and project before the plain fields, because the key can be
 * derived from full_name and the project is built with the workspace chosen here. Both CSV writers
 * put the workspace and project columns first, so each header method must stay in step with its
 * row writer. Static helpers pick a repository from a list by name, key or UUID and build request
 * paths under /repositories.
 */
package com.galdalin.bitbucketcloud.cli.objects;

import com.galdalin.common.cli.entities.UuidKeyNameDescriptionEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Key, name, description and UUID are inherited; this class reads them through getKey, getName,
 * getUuid and the name and description fields.
 */
public class RemoteRepository extends UuidKeyNameDescriptionEntity {

	protected RemoteWorkspace workspace;
	protected RemoteProject project;
	/**
	 * Holds the raw full_name value; a value such as "acme/site" gives the key "site" when the
	 * data has no key of its own.
	 */
	protected String fullKey;
	protected String scm;
	protected String state;
	protected String mainBranch;
	protected String forkPolicy;
	protected boolean isPrivate;
	protected boolean hasIssues;
	protected boolean hasWiki;
	protected long size;
	protected String language;
	protected String created;
	protected String updated;
	protected String website;
	protected String url;
	/**
	 * The constructor never sets this; it stays null until setPipelineCount is called, and the CSV
	 * writes it only when outputFormat is above 1.
	 */
	protected Integer pipelineCount;

	public static final String ENTITY_NAME = "Repository";

	public RemoteRepository(RemoteWorkspace workspace, JSONObject jsonObject) {
		super(jsonObject);

		this.workspace = workspace;

		// If workspace wasn't passed in or has no uuid, set it from the data
		if (workspace == null || workspace.getUuid() == null) {
			JSONObject jsonWorkspace = JsonUtils.getJson(jsonObject, "workspace");
			if (jsonWorkspace != null) {
				// A workspace that was passed in without a UUID is changed in place, so the
				// caller's object sees the slug, UUID and name read here.
				if (workspace == null) {
					this.workspace = new RemoteWorkspace("");
				}
				this.workspace.setKey(JsonUtils.getString(jsonWorkspace, "slug"));
				this.workspace.setUuid(JsonUtils.getString(jsonWorkspace, "uuid"));
				this.workspace.setName(JsonUtils.getString(jsonWorkspace, "name"));
			}
		}

		// Full key is the full_name, which includes the workspace
		setFullKey(JsonUtils.getString(jsonObject, "full_name"));

		// If key wasn't set, derive it from the full key (minus the workspace)
		if (getKey() == null && getFullKey() != null) {
			// substringAfter keeps the text after the first slash, so "acme/site" gives "site"; a
			// full key with no slash gives an empty key, not null.
			setKey(StringUtils.substringAfter(getFullKey(), "/"));
		}

		// Set project from data, parsed from its string form
		JSONObject jsonProject = JsonUtils.getJsonOrNull(JsonUtils.getString(jsonObject, "project"));
		// The project value is read as a string and parsed; when it is absent or does not parse,
		// the project stays null.
		if (jsonProject != null) {
			// Uses this.workspace, which may have been built or filled above, not the raw
			// constructor argument.
			setProject(new RemoteProject(this.workspace, jsonProject));
		}

		setScm(JsonUtils.getString(jsonObject, "scm"));
		setState(JsonUtils.getString(jsonObject, "state"));
		// Reads the nested path mainbranch then name, so only the branch name is kept.
		setMainBranch(JsonUtils.getString(jsonObject, "mainbranch", "name"));
		setForkPolicy(JsonUtils.getString(jsonObject, "fork_policy"));
		setPrivate(JsonUtils.getBoolean(jsonObject, "is_private"));
		setHasIssues(JsonUtils.getBoolean(jsonObject, "has_issues"));
		setHasWiki(JsonUtils.getBoolean(jsonObject, "has_wiki"));
		setSize(JsonUtils.getLong(jsonObject, "size"));
		setLanguage(JsonUtils.getString(jsonObject, "language"));
		setCreated(JsonUtils.getString(jsonObject, "created_on"));
		setUpdated(JsonUtils.getString(jsonObject, "updated_on"));
		setWebsite(JsonUtils.getString(jsonObject, "website"));
		// Reads the nested path links, html, href for the web address of the repository.
		setUrl(JsonUtils.getString(jsonObject, "links", "html", "href"));
	}

	@Override
	public void setReplacementVariables(Map<String, String> replaceMap) {
		// The four repository entries are written first; any key the workspace also writes will
		// overwrite them through Map.put.
		replaceMap.put("repository", getKey());
		replaceMap.put("repositoryFullKey", getFullKey());
		replaceMap.put("repositoryName", getName());
		replaceMap.put("repositoryUuid", getUuid());

		if (workspace != null) {
			workspace.setReplacementVariables(replaceMap);
		}
	}

	/**
	 * Column order here must match appendCsv exactly: workspace summary, project summary,
	 * seventeen repository columns, then Pipeline Count only when outputFormat is above 1.
	 */
	public static void appendCsvHeader(StringBuilder sb, int outputFormat) {
		RemoteWorkspace.appendCsvSummaryHeader(sb);
		RemoteProject.appendCsvSummaryHeader(sb);

		sb.append("\"Repository\",\"Full Key\",\"Name\",\"Description\",\"UUID\",");
		sb.append("\"SCM\",\"Main Branch\",\"Fork Policy\",\"Private\",\"Has Issues\",\"Has Wiki\",\"Size\",\"Language\",\"Created\",\"Updated\",\"Website\",\"URL\"");

		if (outputFormat > 1) {
			sb.append(",\"Pipeline Count\"");
		}
	}

	/**
	 * Writes three header columns; appendCsvSummaryEmpty writes the same count of empty fields so
	 * rows without a repository stay aligned.
	 */
	public static void appendCsvSummaryHeader(StringBuilder sb) {
		CliUtils.appendDoubleQuoteStringWithComma(sb, ENTITY_NAME);
		CliUtils.appendDoubleQuoteStringWithComma(sb, "Repository Name");
		CliUtils.appendDoubleQuoteStringWithComma(sb, "Repository UUID");
	}

	public static void appendCsvSummaryEmpty(StringBuilder sb) {
		CliUtils.appendEmptyFields(sb, 3);
	}

	public void appendCsv(StringBuilder sb, int outputFormat, DateFormatHelper dateFormatHelper) {
		// With no workspace, empty fields fill its columns and the added comma separates them from
		// the project columns that follow.
		if (getWorkspace() == null) {
			RemoteWorkspace.appendCsvSummaryEmpty(sb);
			sb.append(",");
		}
		else {
			getWorkspace().appendCsvSummary(sb);
		}

		if (getProject() == null) {
			RemoteProject.appendCsvSummaryEmpty(sb);
			sb.append(",");
		}
		else {
			getProject().appendCsvSummary(sb);
		}

		CliUtils.appendDoubleQuoteStringWithComma(sb, getKey());
		CliUtils.appendDoubleQuoteStringWithComma(sb, getFullKey());
		CliUtils.appendDoubleQuoteStringWithComma(sb, name);
		CliUtils.appendDoubleQuoteStringWithComma(sb, description);
		CliUtils.appendDoubleQuoteStringWithComma(sb, getUuid());
		CliUtils.appendDoubleQuoteStringWithComma(sb, scm);
		CliUtils.appendDoubleQuoteStringWithComma(sb, getMainBranch());
		CliUtils.appendDoubleQuoteStringWithComma(sb, getForkPolicy());
		CliUtils.appendDoubleQuoteStringWithComma(sb, CliUtils.getYesNo(isPrivate));
		CliUtils.appendDoubleQuoteStringWithComma(sb, CliUtils.getYesNo(hasIssues));
		CliUtils.appendDoubleQuoteStringWithComma(sb, CliUtils.getYesNo(hasWiki));
		CliUtils.appendDoubleQuoteStringWithComma(sb, getSize());
		CliUtils.appendDoubleQuoteStringWithComma(sb, getLanguage());
		CliUtils.appendDoubleQuoteStringWithComma(sb, getCreated(dateFormatHelper));
		CliUtils.appendDoubleQuoteStringWithComma(sb, getUpdated(dateFormatHelper));
		CliUtils.appendDoubleQuoteStringWithComma(sb, getWebsite());
		// The URL column uses the form without a trailing comma, so the row ends cleanly when no
		// pipeline column follows.
		CliUtils.appendDoubleQuoteString(sb, getUrl());

		if (outputFormat > 1) {
			// The separator is added only here, before the optional pipeline count, so a row
			// written with outputFormat of 1 or less has no trailing comma.
			sb.append(",");
			CliUtils.appendDoubleQuoteString(sb, getPipelineCount());
		}
	}

	/**
	 * Writes only the workspace and project columns, not the three repository columns named by
	 * appendCsvSummaryHeader.
	 */
	public void appendCsvSummary(StringBuilder sb, DateFormatHelper dateFormatHelper) {
		if (getWorkspace() == null) {
			RemoteWorkspace.appendCsvSummaryEmpty(sb);
			sb.append(",");
		}
		else {
			getWorkspace().appendCsvSummary(sb);
		}

		if (getProject() == null) {
			RemoteProject.appendCsvSummaryEmpty(sb);
			sb.append(",");
		}
		else {
			getProject().appendCsvSummary(sb);
		}
	}

	@Override
	public void appendFormattedOutput(StringBuilder sb, DateFormatHelper dateFormatHelper) {
		// Identity lines come first, then the workspace and project summaries at level 0, then the
		// remaining details.
		PrettyUtils.appendLine(sb, ENTITY_NAME, getKey());
		PrettyUtils.appendLine(sb, "Full key", getFullKey());
		PrettyUtils.appendLine(sb, "Name", name);
		PrettyUtils.appendLine(sb, "Description", description);
		PrettyUtils.appendLine(sb, "UUID", getUuid());

		if (getWorkspace() != null) {
			getWorkspace().appendFormattedOutputSummary(sb, 0);
		}
		if (getProject() != null) {
			getProject().appendFormattedOutputSummary(sb, 0);
		}

		PrettyUtils.appendLine(sb, "SCM type", scm);
		PrettyUtils.appendLine(sb, "Main branch", getMainBranch());
		PrettyUtils.appendLine(sb, "Fork policy", getForkPolicy());
		PrettyUtils.appendLine(sb, "Private", CliUtils.getYesNo(isPrivate));
		PrettyUtils.appendLine(sb, "Has issues", CliUtils.getYesNo(hasIssues));
		PrettyUtils.appendLine(sb, "Has wiki", CliUtils.getYesNo(hasWiki));
		PrettyUtils.appendLine(sb, "Size", getSize());
		PrettyUtils.appendLine(sb, "Language", getLanguage());

		PrettyUtils.appendLine(sb, "Created", getCreated(dateFormatHelper));
		PrettyUtils.appendLine(sb, "Updated", getUpdated(dateFormatHelper));

		PrettyUtils.appendLine(sb, "Pipeline count", getPipelineCount());

		PrettyUtils.appendLine(sb, "Website", website);
		PrettyUtils.appendLine(sb, "URL", url);
	}

	/**
	 * The workspace summary is printed at the same level just before the repository line;
	 * appendFormattedOutputSummaryNoWorkspace differs only by leaving it out.
	 */
	public void appendFormattedOutputSummary(StringBuilder sb, int level) {
		if (workspace != null) {
			workspace.appendFormattedOutputSummary(sb, level);
		}
		super.appendFormattedOutputSummary(sb, level, ENTITY_NAME);
	}

	public void appendFormattedOutputSummaryNoWorkspace(StringBuilder sb, int level) {
		super.appendFormattedOutputSummary(sb, level, ENTITY_NAME);
	}

	@Override
	public String getFormattedOutput() {
		StringBuilder sb = new StringBuilder();
		// A new DateFormatHelper is made for each call, so the created and updated dates use that
		// helper's default settings.
		appendFormattedOutput(sb, new DateFormatHelper());

		return sb.toString();
	}

	// The idea here is to find the actual repository in a list of repositories when one is passed, so the user can use
	// name, key or uuid if desired.
	public static RemoteRepository findRepository(String repository, List<? extends RemoteRepository> remoteRepositories) {
		// Runs three full passes in a fixed order, name, then key, then UUID, each ignoring case,
		// so a name match anywhere wins over a key match earlier in the list. For example, with
		// repo A named "web" and keyed "x" and repo B keyed "web", searching "web" returns A. A
		// null list, a blank search or no match returns null.
		if (remoteRepositories != null && StringUtils.isNotBlank(repository)) {
			for (RemoteRepository remoteRepository : remoteRepositories) {
				// Exact name
				if (repository.equalsIgnoreCase(remoteRepository.getName())) {
					return remoteRepository;
				}
			}

			for (RemoteRepository remoteRepository : remoteRepositories) {
				// Key
				if (repository.equalsIgnoreCase(remoteRepository.getKey())) {
					return remoteRepository;
				}
			}

			for (RemoteRepository remoteRepository : remoteRepositories) {
				// UUID
				if (repository.equalsIgnoreCase(remoteRepository.getUuid())) {
					return remoteRepository;
				}
			}
		}

		return null;
	}

	public boolean isGit() {
		// A null SCM value gives false.
		return "git".equalsIgnoreCase(getScm());
	}

	public String getFullKey() {
		return fullKey;
	}

	public void setFullKey(String fullKey) {
		this.fullKey = fullKey;
	}

	public RemoteWorkspace getWorkspace() {
		return workspace;
	}

	public void setWorkspace(RemoteWorkspace workspace) {
		this.workspace = workspace;
	}

	public String getWorkspaceName() {
		// Gives an empty string only when there is no workspace; a workspace with no name still
		// returns null.
		return workspace == null ? "" : workspace.getName();
	}

	public RemoteProject getProject() {
		return project;
	}

	public void setProject(RemoteProject project) {
		this.project = project;
	}

	public String getScm() {
		return scm;
	}

	public void setScm(String scm) {
		this.scm = scm;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public boolean isPrivate() {
		return isPrivate;
	}

	public void setPrivate(boolean aPrivate) {
		isPrivate = aPrivate;
	}

	public String getForkPolicy() {
		return forkPolicy;
	}

	public void setForkPolicy(String forkPolicy) {
		this.forkPolicy = forkPolicy;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	@Override
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMainBranch() {
		return mainBranch;
	}

	public void setMainBranch(String mainBranch) {
		this.mainBranch = mainBranch;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public boolean isHasIssues() {
		return hasIssues;
	}

	public void setHasIssues(boolean hasIssues) {
		this.hasIssues = hasIssues;
	}

	public boolean isHasWiki() {
		return hasWiki;
	}

	public void setHasWiki(boolean hasWiki) {
		this.hasWiki = hasWiki;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getCreated() {
		return created;
	}

	public String getCreated(DateFormatHelper dateFormatHelper) {
		// Passes the stored created_on text to the helper; the unformatted value stays available
		// from getCreated().
		return dateFormatHelper.getJsonDateAsString(getCreated(), true);
	}

	public void setCreated(String createdOn) {
		this.created = createdOn;
	}

	public String getUpdated() {
		return updated;
	}

	public String getUpdated(DateFormatHelper dateFormatHelper) {
		// Formats the stored updated_on text the same way getCreated(DateFormatHelper) formats
		// created_on.
		return dateFormatHelper.getJsonDateAsString(getUpdated(), true);
	}

	public void setUpdated(String updated) {
		this.updated = updated;
	}

	public Integer getPipelineCount() {
		return pipelineCount;
	}

	public void setPipelineCount(Integer pipelineCount) {
		this.pipelineCount = pipelineCount;
	}

	public String getRequest() {
		// Needs a non-null workspace, since getRequest(RemoteWorkspace) calls workspace.getKey();
		// workspace key "team" and key "site" give "/repositories/team/site", with the repository
		// key appended as stored.
		return getRequest(workspace) + "/" + getKey();
	}

	public static String getRequestBase() {
		return "/repositories";
	}

	public static String getRequest(RemoteWorkspace workspace) {
		// A null workspace throws a NullPointerException here.
		return getRequestBase() + "/" + CliUtils.encode(workspace.getKey());
	}

	public static String getRequest(RemoteWorkspace workspace, String repository) {
		// Workspace key and repository go through CliUtils.encode separately, unlike
		// getRequest(), which encodes only the workspace key.
		return getRequestBase() + "/" + CliUtils.encode(workspace.getKey()) + "/" + CliUtils.encode(repository);
	}

	public static String getRequest(String repositoryFullSlug) {
		// The slug is appended as given with no encoding, so "team/site" gives
		// "/repositories/team/site".
		return getRequestBase() + "/" + repositoryFullSlug;
	}
}
