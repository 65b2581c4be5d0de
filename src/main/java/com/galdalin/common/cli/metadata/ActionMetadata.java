package com.galdalin.common.cli.metadata;

import com.galdalin.common.cli.entities.FieldDescriptor;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.monday.cli.entities.MondayFieldDescriptor;
import com.galdalin.tempo.cli.Action;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Metadata for one action of a client, read from its JSON object. The client name decides the
 * field descriptor type and which actions include dynamic fields.
 */
public class ActionMetadata extends MetadataJsonEntity {
	protected String client;
	protected JSONObject parameterJson;

	static final String SEPARATOR_AND_FIRST = ", ";
	static final String SEPARATOR_AND = " and ";
	static final String SEPARATOR_OR = " or ";

	public ActionMetadata(String client, JSONObject json, String name) {
		super(json, name);
		this.client = client;
	}

	public String getConcept() {
		return JsonUtils.getString(json, "concept");
	}

	public String getExplainer() {
		return JsonUtils.getString(json, "explainer");
	}

	public String getUsage() {
		return JsonUtils.getString(json, "usage");
	}

	public String getCategory() {
		return JsonUtils.getString(json, "category");
	}

	public JSONObject getParameter() {
		// A non-null parameterJson takes precedence over the "parameters" object in the action
		// JSON. All parameter getters below read through this method.
		if (parameterJson == null) {
			return JsonUtils.getJson(json, "parameters");
		}
		return parameterJson;
	}

	public JSONArray getRequiredParameters() {
		return JsonUtils.getJsonArray(getParameter(), "required");
	}

	public String getRequiredParametersAsString() {
		List<String> separatorList = new ArrayList<>();
		separatorList.add(SEPARATOR_AND_FIRST);
		separatorList.add(SEPARATOR_OR);
		separatorList.add(SEPARATOR_AND);
		separatorList.add(SEPARATOR_OR);
		String result = CliUtils.jsonToSeparatedString(getRequiredParameters(), separatorList);
		// The outer parentheses are removed only when no other "(" is left inside. For example,
		// "(a or b)" becomes "a or b". "(a or b) and (c)" is kept, because stripping would leave
		// "a or b) and (c".
		if (result.startsWith("(") && result.endsWith(")")) { // simplify string if entirely within parentheses
			String tempResult = result.substring(1, result.length()-1);
			if (!tempResult.contains("(")) {
				result = tempResult;
			}
		}
		return result;
	}

	public JSONArray getOptionalParameters() {
		return JsonUtils.getJsonArray(getParameter(), "optional");
	}

	public String getOptionalParametersAsString() {
		return CliUtils.jsonToSeparatedString(getOptionalParameters());
	}

	protected JSONObject getParameterOverrides() {
		return JsonUtils.getJson(getParameter(), "overrides");
	}

	protected JSONObject getParameterOverrideForOutputFormat() {
		return JsonUtils.getJson(getParameterOverrides(), "outputFormat");
	}

	public JSONObject getAvailableFields() {
		return JsonUtils.getJson(json, "availableFields");
	}

	public FieldDescriptor getAvailableFieldDescriptor() {
		// A null client throws a NullPointerException here.
		if (getClient().equals("monday")) {
			return new MondayFieldDescriptor(getAvailableFields());
		} else {
			return new FieldDescriptor(getAvailableFields());
		}
	}

	public JSONArray getOutputFormats() {
		JSONArray array = JsonUtils.getJsonArray(getParameterOverrideForOutputFormat(), "values", "static");
		if (array == null) array = new JSONArray();
		return array;
	}

	/**
	 * Returns the first JSONObject entry whose "value" is at least number. If none qualifies, it
	 * returns the last JSONObject entry, and null if there are none. With values 1, 2, 5, number 3
	 * gives the entry with value 5, and so does 9. The result depends on array order.
	 */
	public JSONObject getOutputFormat(int number) {
		JSONArray array = getOutputFormats();
		JSONObject result = null;

		if (array == null) return null;
		for (Object o : array) {
			if (o instanceof JSONObject) {
				result = (JSONObject) o;
				if (JsonUtils.getInteger(result, "value") >= number) {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Keys follow the order of the format's "columns" list and map to display names from the field
	 * descriptor. The map is empty when the format has no columns.
	 */
	public LinkedHashMap<String, String> getOutputFormatHeaderMap(int number) {
		LinkedHashMap<String, String> map = new LinkedHashMap<>();
		JSONObject format = getOutputFormat(number);
		String columns = JsonUtils.getStringOrNull(format, "columns");
		if (columns != null) {
			FieldDescriptor descriptor = getAvailableFieldDescriptor();
			List<String> list = CsvUtilities.csvDataAsListWithSingleQuote(columns);
			for (String key : list) {
				map.put(key, descriptor.getFieldDefinition(key).getName());
			}
		}
		return map;
	}

	public LinkedHashMap<String, String> getOutputFormatFilteredHeaderMap(int number, List<String> normalizedColumnList) {
		// A null list means no filtering.
		if (normalizedColumnList == null) return getOutputFormatHeaderMap(number);
		LinkedHashMap<String, String> map = new LinkedHashMap<>();
		LinkedHashMap<String, String> originalMap = getOutputFormatHeaderMap(number);
		Set<String> originalKeySet = originalMap.keySet();
		// The result follows the order of normalizedColumnList and drops keys the format lacks.
		// For example, columns a,b,c filtered by c,x,a give c,a.
		for (String key: normalizedColumnList) {
			if (originalKeySet.contains(key)) {
				map.put(key, originalMap.get(key));
			}
		}
		return map;
	}

	public String getOutputFormatHeaderString(int number, List<String> normalizedColumnList) {
		StringBuilder builder = new StringBuilder();
		LinkedHashMap<String, String> map = getOutputFormatFilteredHeaderMap(number, normalizedColumnList);

		for (Map.Entry<String, String> entry : map.entrySet()) {
			CliUtils.appendDoubleQuoteStringWithComma(builder, entry.getValue());
		}
		if (builder.length() > 0) { // Strip final comma if output not empty.
			builder.setLength(builder.length()-1);
		}
		return builder.toString();
	}

	public String getOutputFormatsAsString() {
		Function<JSONObject, String> jsonHandler = json -> {
			String value = JsonUtils.getString(json, "value");
			String description = JsonUtils.getString(json, "description");
			// An entry missing either field yields "" instead of a half-built line. Value 1 with
			// description "Basic" gives "1 - Basic".
			if (StringUtils.isBlank(value) || StringUtils.isBlank(description)) {
				return "";
			} else {
				return value + " - " + description;
			}
		};
		return CliUtils.jsonToSeparatedString(getOutputFormats(), (String) null, jsonHandler);
	}

	public String getDefaultColumns() {
		return JsonUtils.getString(json, "defaultColumns");
	}

	protected JSONArray getReplacementVariables() {
		return JsonUtils.getJsonArray(json, "replacementVariables");
	}

	public String getReplacementVariablesAsString() {
		return CliUtils.jsonToSeparatedString(getReplacementVariables());
	}

	protected JSONArray getDbTableKeys() {
		return JsonUtils.getJsonArray(json, "dbTableKeys");
	}

	public String getDbTableKeysAsString() {
		return CliUtils.jsonToSeparatedString(getDbTableKeys(), ",");
	}

	public String getSinceVersion() {
		return JsonUtils.getString(json, "sinceVersion");
	}

	public String getStatusString() {
		return JsonUtils.getString(json, "status");
	}

	public Status getStatus() {
		return Status.to(JsonUtils.getString(json, "status"));
	}

	public boolean hasActiveStatus() {
		Status status = getStatus();
		return (status == Status.NORMAL ||
				status == Status.DEPRECATED);
	}

	public JSONArray getHosting() {
		return JsonUtils.getJsonArray(json, "hosting");
	}

	public String getHostingAsString() {
		return CliUtils.jsonToSeparatedString(getHosting(), ",");
	}

	public JSONArray getTags() {
		return JsonUtils.getJsonArray(json, "tags");
	}

	public String getTagsAsString() {
		return CliUtils.jsonToSeparatedString(getTags(), ",");
	}

	/**
	 * @return true if type is Get.
	 */
	public boolean isTypeGet() {
		return "Get".equals(getType());
	}

	public boolean includeDynamicFields() {
		// Both names are needed: the match is case-sensitive, so "Subitem" does not contain
		// "Item".
		final Set<String> dynamicIncludes = Set.of("Item", "Subitem");
		return dynamicIncludes.stream().anyMatch(substring -> getName().contains(substring)) &&
				getClient().equals("monday");
	}

	/**
	 * Returns list of columns configured for outputFormat value in metadata. For actions that are neither
	 * list actions nor Get actions with a specified outputFormat, it uses the default columns.
	 * @param outputFormatValue	outputFormat value
	 * @param outputFormatSpecified	true if value specified by user
	 * @param bestViewSpecified	true if bestView option is turned on by user
	 * @return list of columns configured for outputFormat
	 */
	public @Nonnull List<String> getColumnsForOutputFormat(int outputFormatValue,
														   boolean outputFormatSpecified,
														   boolean bestViewSpecified) {
		// Output format columns apply only to List actions, or to Get actions given an explicit
		// format. Otherwise defaultColumns is used.
		if (isListAction() || (isTypeGet() && outputFormatSpecified)) {
			// bestView without an explicit outputFormat forces 0, which selects defaultColumns.
			int outputFormat = (bestViewSpecified && !outputFormatSpecified) ? 0 : outputFormatValue;
			return getConfiguredColumnForOutputFormat(outputFormat)
					.orElse(List.of());
		}
		return CsvUtilities.csvDataAsListWithSingleQuote(getDefaultColumns());
	}

	/**
	 * When the `output_format=0` is used, the columns configured in the metadata for `defaultColumn` is picked.
	 * Configured column for the `outputFormatNumber`. The `outputFormatNumber=0` picks the `defaultColumns`.
	 * @param outputFormatNumber outputFormat value
	 * @return column configured for the outputFormat value if it is present in the metadata
	 */
	private Optional<List<String>> getConfiguredColumnForOutputFormat(int outputFormatNumber) {
		// 0 selects defaultColumns. Other numbers take the entry chosen by getOutputFormat, and an
		// empty Optional results when its "columns" value is null.
		String configuredColumnStringForOutputFormat = (outputFormatNumber == 0) ? getDefaultColumns()
				: JsonUtils.getString(getOutputFormat(outputFormatNumber), "columns");

		return Optional.ofNullable(configuredColumnStringForOutputFormat)
				.map(CsvUtilities::csvDataAsListWithSingleQuote);
	}

	public boolean hasDynamicParameters() {
		// Compared case-insensitively with the RUNAUTOMATION action name.
		return Action.RUNAUTOMATION.toString().equalsIgnoreCase(getName());
	}

	/**
	 * This method relies on the naming convention "<type>List".
	 * @return true if the action name ends with "List".
	 */
	public boolean isListAction() {
		// The suffix match is case-sensitive.
		return getName().endsWith("List");
	}

	/**
	 * Determine whether the command can be used in conjunction with CLI database options.
	 *
	 * <p>
	 * This is a simple method which bases the return value on the underlying naming convenstion of
	 * Jarvis action names and common parameter usage.</p>
	 *
	 * @return
	 *		{@code true} if database support is available for the command; {@code false} otherwise.
	 */
	public boolean isDatabaseCapable() {

		return isTypeGet()
				|| hasParameter("sql")
				|| hasParameter("afterSql");
	}

	/**
	 * Check whether the parameter exists in the array of optional or required parameters for the action.
	 *
	 * @param parameter
	 *		a parameter name (case-sensitive).
	 *
	 * @return
	 *		{@code true} if the parameter exists in the action's parameter list; {@code false} otherwise.
	 */
	public boolean hasParameter(String parameter) {

		// Only exact, case-sensitive string matches count. Optional parameters are checked first.
		for (Object o: Optional.ofNullable(getOptionalParameters()).orElse(new JSONArray())) {
			if (o.equals(parameter)) return true;
		}
		for (Object o: Optional.ofNullable(getRequiredParameters()).orElse(new JSONArray())) {
			if (o.equals(parameter)) return true;
		}
		return false;
	}

	public String getClient() {
		return client;
	}

	public JSONArray getDenyOrigins() {
		return JsonUtils.getJsonArray(json, "denyOrigins");
	}

	public String getDenyOriginsAsString() {
		return CliUtils.jsonToSeparatedString(getDenyOrigins(), ",");
	}

}
