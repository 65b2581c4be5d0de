/*
 * Represents a field configuration built from explicit values or from JSON, where only the
 * isDefault flag is read beyond the base fields, and writes itself as CSV or replacement
 * variables. Whether it may be deleted is computed from the default flag and the attached schemes
 * list, which is created empty on first access.
 */
package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.IdNameDescriptionEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;

public class RemoteFieldConfiguration extends IdNameDescriptionEntity {

	public static final Long DEFAULT_FIELD_CONFIGURATION_ID = 10000L;

	protected Boolean deleteEnabled;
	protected Boolean isDefault;

	protected List<RemoteFieldConfigurationScheme> fieldConfigurationSchemes;

	public RemoteFieldConfiguration(Long id, String name, String description) {
		super(id, name, description);
	}

	public RemoteFieldConfiguration(JSONObject json) {
		super(json);
		this.isDefault = JsonUtils.getBooleanOrNull(json, "isDefault");
	}

	public void setReplacementVariables(Map<String, String> replaceMap) {
		replaceMap.put("fieldConfiguration", this.getName());
		replaceMap.put("fieldConfigurationId", this.getIdString());
	}

	public static void appendCsvHeader(StringBuilder builder) {
		builder.append("\"Id\",\"Name\",\"Description\",\"Delete Enabled\",\"Field Configuration Schemes\"");
	}

	public void appendCsv(StringBuilder builder) {
		super.appendCsv(builder); // Id, name, description
		builder.append(",");
		CliUtils.appendDoubleQuoteStringWithComma(builder, this.isDeleteEnabled());
		List<String> names = this.getFieldConfigurationSchemes().stream().map(s -> s.getName()).collect(Collectors.toList());
		// Scheme names form the final column, which keeps the row at the five columns of
		// appendCsvHeader.
		CliUtils.appendDoubleQuoteString(builder, names);
	}

	// getters/setters
	public boolean isDefault() {
		// A missing (null) flag counts as not default.
		return isDefault != null && true == isDefault;
	}

	// deletable only when not default and not used by any scheme
	public Boolean isDeleteEnabled() {
		// Computed on every call. For example, a non-default configuration with no schemes gives
		// true, and adding one scheme to the list makes it false.
		return !isDefault() && this.getFieldConfigurationSchemes().size() == 0;
	}

	public List<RemoteFieldConfigurationScheme> getFieldConfigurationSchemes() {
		if (fieldConfigurationSchemes == null) fieldConfigurationSchemes = new ArrayList<>();
		return fieldConfigurationSchemes;
	}

}
