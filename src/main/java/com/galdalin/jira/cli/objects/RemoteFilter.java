/*
 * Represents a saved filter with its search string, owner, URLs, subscription count, favourite
 * flag, and share and edit permission lists, built mainly from JSON. The JSON constructor reads
 * the scalar values, wraps the owner and subscriptions objects, and turns each object in
 * sharePermissions and editPermissions into a RemoteFilterPermission that refers back to this
 * filter. Output is a CSV row matching getCsvHeader, a labelled text block, or replacement
 * variables; the permission lists appear in none of them.
 */
package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.IdNameDescriptionEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RemoteFilter extends IdNameDescriptionEntity {
	protected String search; // JQL search string
	protected RemoteUser owner;
	protected String viewUrl;
	protected String searchUrl;
	protected Integer subscriptionCount;
	protected Boolean favorite;

	protected List<RemoteFilterPermission> sharePermissions;
	protected List<RemoteFilterPermission> editPermissions;

	RemoteFilter(long id, String name, String description) {
		// The primitive id is cast to Long to match the base constructor that takes a Long id.
		super((Long) id, name, description);
	}

	public RemoteFilter(JSONObject json) {
		super(json);
		// The JSON key uses the spelling favourite, while the field is named favorite.
		this.setFavorite(JsonUtils.getBoolean(json, "favourite"));
		this.setSearch(JsonUtils.getString(json, "jql"));

		// The owner value is fetched with getString and passed through JsonUtils.getJson before
		// RemoteUser receives it. A RemoteUser is always assigned here, so getOwnerAsString
		// returns its empty result only after setOwner(null).
		this.setOwner(new RemoteUser(JsonUtils.getJson(JsonUtils.getString(json, "owner"))));

		this.setViewUrl(JsonUtils.getString(json, "viewUrl"));
		this.setSearchUrl(JsonUtils.getString(json, "searchUrl"));
		// The count is the size member of the subscriptions object, read through the same
		// getString and getJson path as the owner.
		this.setSubscriptionCount(JsonUtils.getInteger(JsonUtils.getJson(JsonUtils.getString(json, "subscriptions")), "size"));

		JSONArray jarray;
		jarray = JsonUtils.getJsonArray(json, "sharePermissions");
		// Non-object elements are skipped, and a missing array leaves the list unset until its
		// getter creates it empty.
		if (jarray != null) for (Object s : jarray) {
			if (s instanceof JSONObject) {
				// The flag is false here and true for the editPermissions entries below, and each
				// permission receives this filter.
				RemoteFilterPermission filterPermission = new RemoteFilterPermission((JSONObject) s, false, this);
				this.getSharePermissions().add(filterPermission);
			}
		}

		jarray = JsonUtils.getJsonArray(json, "editPermissions");
		if (jarray != null) for (Object s : jarray) {
			if (s instanceof JSONObject) {
				RemoteFilterPermission filterPermission = new RemoteFilterPermission((JSONObject) s, true, this);
				this.getEditPermissions().add(filterPermission);
			}
		}
	}

	public void setReplacementVariables(Map<String, String> replaceMap) {
		replaceMap.put("filter", this.getName());
		replaceMap.put("filterId", this.getIdString());
	}

	// getters/setters
	public String getSearch() {
		return search;
	}

	public void setSearch(String search) {
		this.search = search;
	}

	public RemoteUser getOwner() {
		return owner;
	}

	public String getOwnerAsString() {
		return owner == null ? "" : owner.getUserId();
	}

	public void setOwner(RemoteUser owner) {
		this.owner = owner;
	}

	public Boolean getFavorite() {
		return favorite;
	}

	public String getViewUrl() {
		return viewUrl;
	}

	public void setViewUrl(String viewUrl) {
		this.viewUrl = viewUrl;
	}

	public String getSearchUrl() {
		return searchUrl;
	}

	public void setSearchUrl(String searchUrl) {
		this.searchUrl = searchUrl;
	}

	public Integer getSubscriptionCount() {
		return subscriptionCount;
	}

	public void setSubscriptionCount(Integer subscriptionCount) {
		this.subscriptionCount = subscriptionCount;
	}

	public void setFavorite(Boolean favorite) {
		this.favorite = favorite;
	}

	public List<RemoteFilterPermission> getSharePermissions() {
		if (sharePermissions == null) sharePermissions = new ArrayList<>();
		return sharePermissions;
	}

	public void setSharePermissions(List<RemoteFilterPermission> sharePermissions) {
		this.sharePermissions = sharePermissions;
	}

	public List<RemoteFilterPermission> getEditPermissions() {
		if (editPermissions == null) editPermissions = new ArrayList<>();
		return editPermissions;
	}

	public void setEditPermissions(List<RemoteFilterPermission> editPermissions) {
		this.editPermissions = editPermissions;
	}

	public static String getCsvHeader() {
		return "\"Name\",\"Id\",\"Description\",\"Owner\",\"Favorite\",\"Subscription Count\",\"View URL\",\"Search URL\",\"Search\"";
	}

	@Override
	public void appendCsv(StringBuilder builder) {
		// Name comes before id here, matching the column order of getCsvHeader, and the search
		// string ends the row.
		CliUtils.appendDoubleQuoteStringWithComma(builder, this.name);
		CliUtils.appendDoubleQuoteStringWithComma(builder, this.id);
		CliUtils.appendDoubleQuoteStringWithComma(builder, this.description);

		CliUtils.appendDoubleQuoteStringWithComma(builder, this.getOwnerAsString());
		CliUtils.appendDoubleQuoteStringWithComma(builder, this.getFavorite());
		CliUtils.appendDoubleQuoteStringWithComma(builder, this.getSubscriptionCount());
		CliUtils.appendDoubleQuoteStringWithComma(builder, this.getViewUrl());
		CliUtils.appendDoubleQuoteStringWithComma(builder, this.getSearchUrl());
		CliUtils.appendDoubleQuoteString(builder, this.getSearch());
	}

	@Override
	public String getFormattedOutput() {
		StringBuilder builder = new StringBuilder();

		PrettyUtils.appendLine(builder, "Id", this.id);
		PrettyUtils.appendLine(builder, "Name", this.name);
		PrettyUtils.appendLine(builder, "Description", this.description);

		PrettyUtils.appendLine(builder, "Owner", this.getOwnerAsString());
		PrettyUtils.appendLine(builder, "Favorite", this.getFavorite());
		PrettyUtils.appendLine(builder, "Subscription Count", this.getSubscriptionCount());
		PrettyUtils.appendLine(builder, "View URL", this.getViewUrl());
		PrettyUtils.appendLine(builder, "Search URL", this.getSearchUrl());
		PrettyUtils.appendLine(builder, "Search", this.getSearch());

		// Ends the block with an extra newline after the last labelled line.
		builder.append('\n');

		return builder.toString();
	}
}
