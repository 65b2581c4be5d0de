/*
 * Models one pull request read from a JSON object, with its parent repository, its people (author,
 * closer, reviewers), the source and destination sides and its state, and renders it as CSV or as
 * labelled text. The constructor is the only place the JSON is read. After that,
 * setReplacementVariables, appendCsv and appendFormattedOutput read the filled fields through the
 * getters. appendCsvHeader and appendCsv are static and instance counterparts, so they must write
 * columns in the same order. The static request helpers build the request path for pull requests
 * under a given repository.
 */
package com.galdalin.bitbucketcloud.cli.objects;

import com.galdalin.common.cli.entities.IdNameDescriptionEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@SuppressWarnings("unchecked")
public class RemotePullRequest extends IdNameDescriptionEntity {
	public static final String APPROVE = "approve";
	public static final String UNAPPROVE = "unapprove";

	public static final String DECLINE = "decline";

	public static final String MERGE = "merge";

	/**
	 * The repository this pull request belongs to, as passed to the constructor; it is distinct
	 * from the source and destination repositories parsed out of the JSON.
	 */
	protected RemoteRepository repository;
	protected RemoteUser author;
	protected RemoteUser closer;
	/**
	 * Created lazily by getReviewers, so it is null until first read or set.
	 */
	protected List<RemoteUser> reviewers;

	/**
	 * Null when the JSON state is missing or does not match a constant, because toState swallows
	 * the failure.
	 */
	protected STATE state;
	protected String created;
	protected String updated;
	protected int commentCount;

	protected String destinationCommit;
	protected String destinationBranch;
	protected RemoteRepository destinationRepository;
	protected String sourceCommit;
	protected String sourceBranch;
	protected RemoteRepository sourceRepository;
	protected String mergeCommit;
	protected String reason;
	protected String url;

	// @formatter:off
	public enum STATE {
		MERGED,
		SUPERSEDED,
		OPEN,
		DECLINED;

		public static String getListOfValues() {
			// Hand-written text rather than built from values(), so adding or renaming a constant
			// needs this string edited too.
			return "MERGED, SUPERSEDED, OPEN, DECLINED";
		}

		public static STATE toState(String s) {
			try {
				// Upper-casing makes the match case-insensitive: "merged" gives MERGED. Any
				// exception, whether from a null input or from an unknown name such as "closed",
				// gives null.
				return STATE.valueOf(s.toUpperCase());
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public String toString() {
			return this.name().toUpperCase();
		}

		public static STATE getDefault() {
			return OPEN;
		}
	}
	// @formatter:on

	public RemotePullRequest(RemoteRepository repository, JSONObject json) {
		super(json);

		this.repository = repository;

		// The JSON "title" becomes the entity name; id and description come from the superclass
		// constructor reading the same object.
		setName(JsonUtils.getString(json, "title"));
		setCreated(JsonUtils.getString(json, "created_on"));
		setUpdated(JsonUtils.getString(json, "updated_on"));
		setState(STATE.toState(JsonUtils.getString(json, "state")));
		setReason(JsonUtils.getString(json, "reason"));

		// Each nested block below is optional; when it is absent its fields stay null and no
		// RemoteRepository or RemoteUser is made.
		JSONObject jsonSrc = JsonUtils.getJson(JsonUtils.getString(json, "source"));
		if (jsonSrc != null) {
			setSourceCommit(JsonUtils.getString(JsonUtils.getJson(jsonSrc, "commit"), "hash"));
			setSourceBranch(JsonUtils.getString(JsonUtils.getJson(jsonSrc, "branch"), "name"));

			JSONObject jsonRep = JsonUtils.getJson(jsonSrc, "repository");
			if (jsonRep != null) {
				// Source and destination repositories get null as the first argument, unlike the
				// owning repository passed in as the repository parameter.
				sourceRepository = new RemoteRepository(null, jsonRep);
			}
		}

		JSONObject jsonDest = JsonUtils.getJson(JsonUtils.getString(json, "destination"));
		if (jsonDest != null) {
			setDestinationCommit(JsonUtils.getString(JsonUtils.getJson(jsonDest, "commit"), "hash"));
			setDestinationBranch(JsonUtils.getString(JsonUtils.getJson(jsonDest, "branch"), "name"));

			JSONObject jsonRep = JsonUtils.getJson(jsonDest, "repository");
			if (jsonRep != null) {
				destinationRepository = new RemoteRepository(null, jsonRep);
			}
		}

		JSONObject jsonAuthor = JsonUtils.getJson(JsonUtils.getString(json, "author"));
		if (jsonAuthor != null) {
			setAuthor(new RemoteUser(jsonAuthor));
		}

		JSONArray jsonReviewers = JsonUtils.getJsonArray(json, "reviewers");
		// Reviewers are appended through getReviewers so the list exists before the first add; an
		// empty or absent array leaves the field null.
		if (jsonReviewers != null && jsonReviewers.size() > 0) {
			for (Object jsonObj : jsonReviewers) {
				RemoteUser reviewer = new RemoteUser((JSONObject) jsonObj);
				getReviewers().add(reviewer);
			}
		}

		JSONObject jsonCloser = JsonUtils.getJson(JsonUtils.getString(json, "closed_by"));
		if (jsonCloser != null) {
			setCloser(new RemoteUser(jsonCloser));
		}

		JSONObject jsonMergeCommit = JsonUtils.getJson(JsonUtils.getString(json, "merge_commit"));
		if (jsonMergeCommit != null) {
			setMergeCommit(JsonUtils.getString(jsonMergeCommit, "hash"));
		}

		// The value is stored in an int field, so the count is kept as a primitive number.
		setCommentCount(JsonUtils.getInteger(json, "comment_count"));

		// Follows the chain links, then html, then href to reach the web address of the pull
		// request.
		setUrl(JsonUtils.getString(JsonUtils.getJson(JsonUtils.getJson(json, "links"), "html"), "href"));
	}

	@Override
	public void setReplacementVariables(Map<String, String> replaceMap) {
		// Adds the pull request keys first, then lets the repository and its workspace add theirs
		// to the same map; any key they share would be overwritten by the later call.
		replaceMap.put("pullRequest", getIdString());
		replaceMap.put("pullRequestName", getName());

		if (repository != null) {
			repository.setReplacementVariables(replaceMap);
			if (repository.getWorkspace() != null) {
				repository.getWorkspace().setReplacementVariables(replaceMap);
			}
		}
	}

	/**
	 * Column order here must match appendCsv exactly: workspace, repository, author, pull request
	 * details, source, destination, closer, then comment count and URL.
	 */
	public static void appendCsvHeader(StringBuilder sb) {
		RemoteWorkspace.appendCsvSummaryHeader(sb);
		RemoteRepository.appendCsvSummaryHeader(sb);
		RemoteUser.appendCsvSummaryHeader(sb, "Author");

		// pull request details
		sb.append("\"Pull Request\",\"Name\",\"Description\",\"Created\",\"Updated\",\"State\",\"Reason\",\"Merge Commit\",");

		// source and destination
		sb.append("\"Source Repository\",\"Source Repository Name\",\"Source Repository UUID\",\"Source Branch\",\"Source Commit\",");
		sb.append("\"Destination Repository\",\"Destination Repository Name\",\"Destination Repository UUID\",\"Destination Branch\",\"Destination Commit\",");

		// closer, comments and URL
		RemoteUser.appendCsvSummaryHeader(sb, "Closer");
		// The last header column has no trailing comma, so a row ends cleanly after URL.
		sb.append("\"Comment Count\",\"URL\"");
	}

	@Override
	public void appendCsv(StringBuilder sb, DateFormatHelper dateFormatHelper) {
		// Reads the repository, its workspace, author, state, source repository and destination
		// repository without null checks, unlike appendFormattedOutput. Each must be set before a
		// CSV row is written.
		getRepository().getWorkspace().appendCsvSummary(sb);
		getRepository().appendCsvSummary(sb);
		getAuthor().appendCsvSummary(sb);

		CliUtils.appendDoubleQuoteStringWithComma(sb, getId());
		CliUtils.appendDoubleQuoteStringWithComma(sb, getName());
		CliUtils.appendDoubleQuoteStringWithComma(sb, getDescription());
		CliUtils.appendDoubleQuoteStringWithComma(sb, getCreated(dateFormatHelper));
		CliUtils.appendDoubleQuoteStringWithComma(sb, getUpdated(dateFormatHelper));
		// name() gives the constant name, which matches toString here since toString upper-cases
		// the name.
		CliUtils.appendDoubleQuoteStringWithComma(sb, getState().name());
		CliUtils.appendDoubleQuoteStringWithComma(sb, getReason());
		CliUtils.appendDoubleQuoteStringWithComma(sb, getMergeCommit());

		getSourceRepository().appendCsvSummary(sb);
		CliUtils.appendDoubleQuoteStringWithComma(sb, getSourceBranch());
		CliUtils.appendDoubleQuoteStringWithComma(sb, getSourceCommit());

		getDestinationRepository().appendCsvSummary(sb);
		CliUtils.appendDoubleQuoteStringWithComma(sb, getDestinationBranch());
		// Written without a trailing comma, so the branch below places the separator before or
		// after the closer columns.
		CliUtils.appendDoubleQuoteString(sb, getDestinationCommit());

		if (getCloser() == null) {
			// With no closer, appendCsvSummaryEmpty is written instead of a user summary so that
			// the closer position in the row is still filled.
			RemoteUser.appendCsvSummaryEmpty(sb);
			sb.append(",");
		} else {
			sb.append(",");
			getCloser().appendCsvSummary(sb);
		}
		// The int count goes through the same quoting helper as the string values.
		CliUtils.appendDoubleQuoteStringWithComma(sb, getCommentCount());
		CliUtils.appendDoubleQuoteString(sb, getUrl());
	}

	@Override
	public void appendFormattedOutput(StringBuilder sb, DateFormatHelper dateFormatHelper) {
		PrettyUtils.appendLine(sb, "Pull request", getId());
		PrettyUtils.appendLine(sb, "Name", getName());
		PrettyUtils.appendLine(sb, "Description", getDescription());
		PrettyUtils.appendLine(sb, "Created", getCreated(dateFormatHelper));
		PrettyUtils.appendLine(sb, "Updated", getUpdated(dateFormatHelper));

		// Unlike the other optional parts, state is not null-checked here.
		PrettyUtils.appendLine(sb, "State", getState().name());
		PrettyUtils.appendLine(sb, "Reason", getReason());
		PrettyUtils.appendLine(sb, "Merge commit", getMergeCommit());

		if (getRepository() != null) {
			getRepository().appendFormattedOutputSummary(sb, 0);
		}

		if (getAuthor() != null) {
			getAuthor().appendFormattedOutputSummary(sb, 0, "Author");
		}

		// Section label with an empty value; the following lines pass level 1, presumably to nest
		// them under it.
		PrettyUtils.appendLine(sb, "Source", (""));
		if (getSourceRepository() != null) {
			getSourceRepository().appendFormattedOutputSummary(sb, 1);
		}
		PrettyUtils.appendLine(sb, "Branch", getSourceBranch(), 1);
		PrettyUtils.appendLine(sb, "Commit", getSourceCommit(), 1);

		PrettyUtils.appendLine(sb, "Destination", (""));
		if (getDestinationRepository() != null) {
			getDestinationRepository().appendFormattedOutputSummary(sb, 1);
		}
		PrettyUtils.appendLine(sb, "Branch", getDestinationBranch(), 1);
		PrettyUtils.appendLine(sb, "Commit", getDestinationCommit(), 1);

		// The author appears twice: first as a summary above, then here through the full
		// appendFormattedOutput of the user.
		if (getAuthor() != null) {
			getAuthor().appendFormattedOutput(sb);
		}

		if (getCloser() != null) {
			getCloser().appendFormattedOutputSummary(sb, 0, "Closer");
		}

		PrettyUtils.appendLine(sb, "Comment count", getCommentCount());

		PrettyUtils.appendLine(sb, "URL", getUrl());

		// The Reviewers heading is printed only when at least one reviewer exists; getReviewers
		// never returns null, so the size check is safe to call.
		if (getReviewers().size() > 0) {
			PrettyUtils.appendLine(sb, "Reviewers", "");
			for (RemoteUser u : getReviewers()) {
				u.appendFormattedOutputSummary(sb, 1, "Reviewer");
			}
		}
	}

	// getters and setters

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

	public RemoteUser getCloser() {
		return closer;
	}

	public void setCloser(RemoteUser closer) {
		this.closer = closer;
	}

	/**
	 * Lazily creates an empty list so callers can add to it directly without checking for null.
	 */
	public List<RemoteUser> getReviewers() {
		if (reviewers == null) {
			reviewers = new ArrayList<>();
		}
		return reviewers;
	}

	public void setReviewers(List<RemoteUser> reviewers) {
		this.reviewers = reviewers;
	}

	public STATE getState() {
		return state;
	}

	public void setState(STATE state) {
		this.state = state;
	}

	public String getCreated() {
		return created;
	}

	public String getCreated(DateFormatHelper dateFormatHelper) {
		// Formats the raw JSON date string kept in created through the helper; the stored value
		// itself is not changed.
		return dateFormatHelper.getJsonDateAsString(getCreated(), true);
	}

	public void setCreated(String createdOn) {
		this.created = createdOn;
	}

	public String getUpdated() {
		return updated;
	}

	public String getUpdated(DateFormatHelper dateFormatHelper) {
		// Same formatting as getCreated(DateFormatHelper), applied to the updated timestamp.
		return dateFormatHelper.getJsonDateAsString(getUpdated(), true);
	}

	public void setUpdated(String updated) {
		this.updated = updated;
	}

	public String getDestinationCommit() {
		return destinationCommit;
	}

	public void setDestinationCommit(String destinationCommit) {
		this.destinationCommit = destinationCommit;
	}

	public String getDestinationBranch() {
		return destinationBranch;
	}

	public void setDestinationBranch(String destinationBranch) {
		this.destinationBranch = destinationBranch;
	}

	public RemoteRepository getDestinationRepository() {
		return destinationRepository;
	}

	public void setDestinationRepository(RemoteRepository destinationRepository) {
		this.destinationRepository = destinationRepository;
	}

	public String getSourceCommit() {
		return sourceCommit;
	}

	public void setSourceCommit(String sourceCommit) {
		this.sourceCommit = sourceCommit;
	}

	public String getSourceBranch() {
		return sourceBranch;
	}

	public void setSourceBranch(String sourceBranch) {
		this.sourceBranch = sourceBranch;
	}

	public RemoteRepository getSourceRepository() {
		return sourceRepository;
	}

	public void setSourceRepository(RemoteRepository sourceRepository) {
		this.sourceRepository = sourceRepository;
	}

	public String getMergeCommit() {
		return mergeCommit;
	}

	public void setMergeCommit(String mergeCommit) {
		this.mergeCommit = mergeCommit;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public static String getRequestBase(RemoteRepository repo) {
		// Appends the pullrequests collection to the repository request path: if repo.getRequest()
		// returns R, this gives R/pullrequests.
		return repo.getRequest() + "/pullrequests";
	}

	public static String getRequest(RemoteRepository repo, String id) {
		// The id is passed through CliUtils.encode before joining, so with base B and id "42" the
		// result is B/pullrequests/42.
		return getRequestBase(repo) + "/" + CliUtils.encode(id);
	}

}
