/*
 * Represents a field configuration scheme with its projects and an association map of string
 * pairs, written as CSV rows or replacement variables. CSV comes in two shapes chosen by
 * outputFormat, where values above 1 add an association column. The header and every row must
 * therefore use the same outputFormat to keep the columns aligned.
 */
package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.IdNameDescriptionEntity;
import com.galdalin.common.cli.utils.CliUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;

public class RemoteFieldConfigurationScheme extends IdNameDescriptionEntity {

	public static final Long DEFAULT_FIELD_CONFIGURATION_SCHEME_ID = 10000L;
	public static final String SYSTEM_DEFAULT_FIELD_CONFIGURATION_SCHEME = "System Default Field Configuration";

	protected Boolean deleteEnabled;

	protected List<RemoteProject> projects;
	protected Map<String, String> associations;

	public RemoteFieldConfigurationScheme(JSONObject json) {
		super(json);
	}

	public RemoteFieldConfigurationScheme(Long id, String name, String description) {
		super(id, name, description);
	}

	public void setReplacementVariables(Map<String, String> replaceMap) {
		replaceMap.put("scheme", this.getName());
		replaceMap.put("schemeId", this.getIdString());
	}

	public static void appendCsvHeader(StringBuilder builder, int outputFormat) {
		builder.append("\"Id\",\"Name\",\"Description\",\"Delete Enabled\",\"Projects\"");
		if (outputFormat > 1) builder.append(",\"Issue Type To Field Configuration\"");
	}

	public void appendCsv(StringBuilder builder, int outputFormat) {
		super.appendCsv(builder); // Id, name, description
		builder.append(",");
		CliUtils.appendDoubleQuoteStringWithComma(builder, this.isDeleteEnabled());
		// Project keys are sorted, so the cell does not depend on the order of the list.
		List<String> projectKeys = this.getProjects().stream().map(p -> p.getKey()).sorted().collect(Collectors.toList());
		CliUtils.appendDoubleQuoteString(builder, projectKeys);

		if (outputFormat > 1) {
			builder.append(",");
			// as string: key:value,key:value,...,key:value
			String mappings = this.getAssociations().entrySet().stream().map(entry -> entry.getKey() + ":" + entry.getValue()).collect(Collectors.joining(","));
			CliUtils.appendDoubleQuoteString(builder, mappings);
		}
	}

	public static RemoteFieldConfigurationScheme getSystemDefaultFieldConfigurationScheme() {
		// The id and description stay null; only the name is set, to the fixed system default
		// label.
		return new RemoteFieldConfigurationScheme(null, SYSTEM_DEFAULT_FIELD_CONFIGURATION_SCHEME, null);
	}

	// getters/setters
	public Boolean isDeleteEnabled() {
		// Reads the field directly rather than through the getter, so asking does not create the
		// list. A null or empty project list both count as deletable.
		return this.projects == null || this.projects.size() == 0;
	}

	public List<RemoteProject> getProjects() {
		if (projects == null) projects = new ArrayList<>();
		return projects;
	}

	public Map<String, String> getAssociations() {
		if (associations == null) associations = new HashMap<>();
		return associations;
	}

	public void setAssociations(Map<String, String> associations) {
		this.associations = associations;
	}
}
