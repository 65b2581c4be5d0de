package com.galdalin.remote.cli.helpers;

import com.galdalin.cli.cli.I18n;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.cli.cli.objects.TrackingCounts;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.remote.cli.DefaultRemoteClient;
import com.galdalin.remote.cli.objects.RemoteEntityProperty;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Helper class for operations related to remote client entity properties operations.
 */
public class EntityPropertyHelper extends Helper {

	public EntityPropertyHelper(DefaultRemoteClient client) {
		super(client);
	}

	/**
	 * Retrieves a name parameter.
	 *
	 * @return a string (this should not contain spaces unless the legacy option is set).
	 */
	public String getEntityPropertyNameParameter() throws Exceptions.ClientException, Exceptions.RemoteRestException {
		String name = client.getRequiredString("name");
		// Blanks are accepted only when the legacy option is set.
		if (name.contains(" ") && !client.hasOption("legacy")) {
			throw new Exceptions.ParameterClientException("Property name must not contain blanks.");
		}
		return name;
	}

	/**
	 * Get an entity property.
	 *
	 * @param entity		an entity to get the property for.
	 * @param name			the name of the property (e.g. remote entity property name).
	 * @return a string suitable for writing to out/file
	 * @throws Exceptions.ClientException
	 * @throws Exceptions.RemoteRestException
	 */
	public String getEntityProperty(AbstractEntity entity, String name)
			throws Exceptions.ClientException, Exceptions.RemoteRestException {
		// Passing true makes a missing property throw, so property is never null below.
		RemoteEntityProperty property = getEntityProperty(entity, name, true);
		StringBuilder builder = new StringBuilder();
		property.appendFormattedOutput(builder);
		property.setReplacementVariables(client.getReplaceMap());
		return client.standardFinishNew(client.getText(I18n.completion_properties_get), builder);
	}

	/**
	 * Get an entity property.
	 *
	 * @param entity			an entity to get the property for.
	 * @param name				the name of the property (e.g. remote entity property name).
	 * @param throwException	throws exception if set to true and the property is not found.
	 * @return the property, or null if not found
	 * @throws Exceptions.ClientException
	 * @throws Exceptions.RemoteRestException
	 */
	protected RemoteEntityProperty getEntityProperty(AbstractEntity entity, String name, boolean throwException)
			throws Exceptions.ClientException, Exceptions.RemoteRestException {
		RemoteEntityProperty property = null;
		DefaultRequestHelper helper = client.getRequestHelper();
		try {
			// The name is appended as-is to the entity's property path. Only not-found is
			// swallowed; other failures propagate even when throwException is false.
			helper.makeStandardRequest(entity.getEntityPropertyRequest() + name);
			property = new RemoteEntityProperty(entity, helper.getResponseJson());
		} catch (Exceptions.RemoteResourceNotFoundException e) {
			if (throwException) {
				throw e;
			}
		}
		return property;
	}

	/**
	 * Set an entity property.
	 *
	 * @param entity		an entity to get the property for.
	 * @param name			the name of the property (e.g. remote entity property name).
	 * @param value			the JSON formatted value.
	 * @param replace		optional boolean to replace existing properties or not. If this is set to false and a
	 *                   	property already exists, an error will be thrown. If true, the property will be
	 *                   	replaced, regardless of whether it existed prior.
	 * @return a string suitable for writing to out/file
	 * @throws Exceptions.ClientException
	 * @throws Exceptions.RemoteRestException
	 */
	public String setEntityProperty(AbstractEntity entity, String name, String value, boolean replace)
			throws Exceptions.ClientException, Exceptions.RemoteRestException {
		RemoteEntityProperty property = new RemoteEntityProperty(entity, name, value);
		// For a Jira client, a value held as a plain String is rejected as invalid JSON before any
		// request.
		if (property.getValue() instanceof String && client instanceof JiraClient) {
			throw new Exceptions.ParameterClientException(client.getText(I18n.error_misc_invalidJson));
		}
		boolean wasAdded = setEntityProperty(property, replace);
		// The key has the form completion_properties_<entity>_add or _update, depending on whether
		// the property was created.
		String messageKey = "completion_properties_" + property.getEntity().getEntityNameLower()
				+ (wasAdded ? "_add" : "_update");
		return client.getBase().getText(client.getClientName(), messageKey, CliUtils.quoteString(name), entity.getPrimaryEntityKey());
	}

	/**
	 * Set an entity property.
	 *
	 * @param property		an entity property object
	 * @param replace		optional boolean to replace existing properties or not. If this is set to false and a
	 *                   	property already exists, an error will be thrown. If true, the property will be
	 *                   	replaced, regardless of whether it existed prior.
	 * @return true if the property was added, false if it was updated
	 * @throws Exceptions.ClientException
	 * @throws Exceptions.RemoteRestException
	 */
	public boolean setEntityProperty(RemoteEntityProperty property, boolean replace)
			throws Exceptions.ClientException, Exceptions.RemoteRestException {
		if (!replace && getEntityProperty(property.getEntity(), property.getName(), false) != null) {
			throw new Exceptions.ParameterClientException("Property " + CliUtils.quoteString(property.getName())
					+ " already exists.");
		}
		DefaultRequestHelper helper = client.getRequestHelper();
		// One PUT both creates and updates; a 201 response marks a new property.
		helper.setRequestType(DefaultRequestHelper.RequestType.PUT);
		helper.setPostData(property.getValueAsString());
		helper.makeStandardRequest(property.getEntity().getEntityPropertyRequest() + property.getName());
		property.setReplacementVariables(client.getReplaceMap());
		return helper.getResponseCode() == 201;
	}

	/**
	 * Copy all properties for one entity to another.
	 *
	 * @param source	the source entity.
	 * @param target 	the target entity.
	 * @param replace	whether to replace properties if they already exist.
	 * @return a tracking object.
	 */
	public TrackingCounts copyEntityProperties(AbstractEntity source, AbstractEntity target, boolean replace)
			throws Exceptions.ClientException, Exceptions.RemoteRestException {
		TrackingCounts tracking = new TrackingCounts();
		// Integer.MAX_VALUE lifts the limit and true fetches each value, so every property is a
		// candidate.
		List<RemoteEntityProperty> list = getEntityPropertyList(source, true, Integer.MAX_VALUE, null);
		for (RemoteEntityProperty entry : list) {
			try {
				// Retargets the listed entry itself, so the following set writes to the target's
				// path.
				entry.setEntity(target);
				// A null value is skipped and counted as neither good nor bad. The warning shows
				// only in verbose mode.
				if (entry.getValue() != null) {
					setEntityProperty(entry, replace);
					tracking.addGood();
				} else {
					if (client.getVerbose()) {
						client.getOut().println("Warning. Ignore copy of " + entry.getEntity().getEntityName()
								+ " property " + CliUtils.quoteString(entry.getName())
								+ " as it's value was not valid JSON.");
					}
				}
			} catch (Exceptions.ClientException | Exceptions.RemoteRestException e) {
				// One failing property is logged and counted bad, and the loop carries on with the
				// rest.
				String messageKey = "error_properties_" + entry.getEntity().getEntityNameLower() + "_copy";
				client.logMessage(client.getBase().getText(client.getClientName(), messageKey, CliUtils.quoteString(entry.getName()) + " " + e.getMessage()));
				tracking.addBad();
			}
		}
		return tracking;
	}

	/**
	 * Remove an entity property.
	 *
	 * @param entity		an entity to get the property for.
	 * @param name			the name of the property (e.g. remote entity property name).
	 * @param doContinue	true if the property does not exist, whether to continue or throw an exception.
	 * @return a string suitable for writing to out/file
	 * @throws Exceptions.ClientException
	 * @throws Exceptions.RemoteRestException
	 */
	public String removeEntityProperty(AbstractEntity entity, String name, boolean doContinue)
			throws Exceptions.ClientException, Exceptions.RemoteRestException {
		// doContinue inverts the throw flag. When continuing, a missing property returns null and
		// yields a not-found message with the ignore segment instead of failing.
		RemoteEntityProperty property = getEntityProperty(entity, name, !doContinue);
		String message;
		if (property == null) {
			String messageKey = "error_properties_" + entity.getEntityNameLower() + "_notFound";
			message = client.getBase().getText(client.getClientName(), messageKey, CliUtils.quoteString(name), entity.getPrimaryEntityKey())
					+ client.getText(I18n.segment_misc_ignore);
		} else {
			message = removeEntityProperty(property);
		}
		return message;
	}

	/**
	 * Remove an entity property.
	 *
	 * @param property  an entity property object, which will contain details about the entity to remove the property for.
	 * @return a string suitable for writing to out/file
	 * @throws Exceptions.ClientException
	 * @throws Exceptions.RemoteRestException
	 */
	protected String removeEntityProperty(RemoteEntityProperty property)
			throws Exceptions.ClientException, Exceptions.RemoteRestException {
		DefaultRequestHelper helper = client.getRequestHelper();
		helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
		helper.makeStandardRequest(property.getEntity().getEntityPropertyRequest() + property.getName());
		String messageKey = "completion_properties_" + property.getEntity().getEntityNameLower() + "_remove";
		return client.getBase().getText(client.getClientName(), messageKey, CliUtils.quoteString(property.getName()),
				property.getEntity().getPrimaryEntityKey());
	}

	/**
	 * Get all entity properties for an entity as CSV output.
	 *
	 * @param entity		an entity to get the properties for.
	 * @param limit			a limit on the number of items to find.
	 * @param pattern		an optional pattern to use.
	 * @return a string suitable for writing to out/file
	 * @throws Exceptions.ClientException
	 * @throws Exceptions.RemoteRestException
	 */
	public String getEntityPropertyList(AbstractEntity entity, int limit, Pattern pattern)
			throws Exceptions.ClientException, Exceptions.RemoteRestException {
		List<RemoteEntityProperty> list = getEntityPropertyList(entity, true, limit, pattern);
		StringBuilder builder = new StringBuilder();
		// The header is written only for new output, so appending to an existing file does not
		// repeat it.
		if (!client.isExistingFileWithAppend()) {
			entity.appendCsvHeaderForEntityProperty(builder);
			RemoteEntityProperty.appendCsvHeader(builder);
			builder.append("\n");
		}
		if (list.size() > 0) {
			for (RemoteEntityProperty entry : list) {
				entry.appendCsv(builder);
				builder.append("\n");
			}
		}
		return client.standardFinishNew(client.getText(I18n.completion_properties_list, list.size()), list.size() > 0, builder);
	}

	/**
	 * Get a list of remote entity properties.
	 *
	 * @param entity		an entity to get the properties for.
	 * @param addValues		optional boolean to add values to entity, and thus create full entity sets.
	 * @param limit			a limit on the number of items to find.
	 * @param pattern		an optional pattern to use.
	 * @return a list of remote entity properties.
	 * @throws Exceptions.ClientException
	 * @throws Exceptions.RemoteRestException
	 */
	public List<RemoteEntityProperty> getEntityPropertyList(AbstractEntity entity, boolean addValues, int limit, Pattern pattern)
			throws Exceptions.ClientException, Exceptions.RemoteRestException {
		DefaultRequestHelper helper = client.getRequestHelper();
		helper.makeStandardRequest(entity.getEntityPropertyRequest());
		List<RemoteEntityProperty> list = new ArrayList<>();
		// The array key comes from getListResultsKey, which subclasses override.
		JSONArray array = JsonUtils.getJsonArray(helper.getResponseJson(), getListResultsKey());
		for (Object object : array) {
			// Elements that are not JSON objects are skipped.
			if (!(object instanceof JSONObject)) {
				continue;
			}
			RemoteEntityProperty entry = new RemoteEntityProperty(entity, (JSONObject) object);
			// A null pattern matches every name; otherwise the whole name must match, not just
			// part of it.
			if (pattern == null || pattern.matcher(entry.getName()).matches()) {
				if (addValues) {
					// Off cloud, names containing blanks are dropped instead of fetched. A
					// property that is missing when fetched also comes back null and is dropped.
					entry = !client.isCloud() && entry.getName().contains(" ") ? null
							: getEntityProperty(entity, entry.getName(), false);
				}
				if (entry != null) {
					list.add(entry);
				}
			}
			// Checked after every element, matched or not. A limit of 2 stops as soon as two
			// entries are kept, while a limit of 0 can still let the first element in.
			if (list.size() >= limit) {
				break;
			}
		}
		return list;
	}

	/**
	 * Get the key to use for the list of results.
	 *
	 * @return a key.
	 */
	protected String getListResultsKey() {
		// Key of the property list in the base response.
		return "keys";
	}

	/**
	 * Get entity properties from a list and run the specified action on them.
	 *
	 * @param entity	an entity to get the properties for.
	 * @param limit		the limit to place on the results, which dictates how many to process.
	 * @param pattern	a pattern to match on the content.
	 * @return a message to output
	 * @throws Exceptions.ClientException
	 * @throws Exceptions.RemoteRestException
	 */
	public String runFromEntityPropertyList(AbstractEntity entity, int limit, Pattern pattern)
			throws Exceptions.ClientException, Exceptions.RemoteRestException {
		// Values are fetched so each entry passed to the run is complete.
		List<RemoteEntityProperty> list = getEntityPropertyList(entity, true, limit, pattern);
		return new RunTrackingHelper(client, true).run(list);
	}
}
