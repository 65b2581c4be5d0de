/*
 * Creates or updates a content property through the remote API and reads property lists from the
 * "results" key instead of the base helper's "keys". The setter first looks up any existing
 * property, then sends either a POST or a PUT with a JSON body holding the key, the value and a
 * version block.
 */
package com.galdalin.remote.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.DefaultRemoteClient;
import com.galdalin.remote.cli.objects.RemoteEntityProperty;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import org.json.simple.JSONObject;

/**
 * Helper class for operations related to remote client entity properties (confluence) operations.
 */
public class EntityPropertyConfluenceHelper extends EntityPropertyHelper {

	public EntityPropertyConfluenceHelper(DefaultRemoteClient client) {
		super(client);
	}

	@Override
	public boolean setEntityProperty(RemoteEntityProperty property, boolean replace)
			throws Exceptions.ClientException, Exceptions.RemoteRestException {
		// Passing false makes a missing property come back as null instead of throwing.
		RemoteEntityProperty existingProperty = getEntityProperty(property.getEntity(), property.getName(), false);
		boolean add = (existingProperty == null);
		if (!add) {
			if (!replace) {
				throw new Exceptions.ClientException("Content entity " + CliUtils.quoteString(property.getName())
						+ " already exists. Specify the replace parameter to replace it.");
			}
		}
		// Only an update targets the named property; a new property is posted to the entity's
		// property path itself.
		String request = property.getEntity().getEntityPropertyRequest() + (add ? "" : property.getName());

		JSONObject valueJson = new JSONObject();
		valueJson.put("value", property.getValue());
		JSONObject json = JsonUtils.getElementJson("key", property.getName());
		json.put("value", property.getValue());

		boolean minor = client.getFlag("minor");
		JSONObject versionJson = new JSONObject();
		versionJson.put("minorEdit", minor);
		if (!add) {
			// The update must carry the next version, so an existing version 3 is sent as 4.
			versionJson.put("number", existingProperty.getVersion().getNumber() + 1);
		}
		json.put("version", versionJson);

		DefaultRequestHelper helper = client.getRequestHelper();
		helper.setRequestType(add ? DefaultRequestHelper.RequestType.POST : DefaultRequestHelper.RequestType.PUT);
		helper.setPostData(json);
		helper.makeStandardRequest(request);

		property = new RemoteEntityProperty(property.getEntity(), helper.getResponseJson());
		property.setReplacementVariables(client.getReplaceMap());
		// True means created and false means replaced, as in the base contract.
		return add;
	}

	@Override
	protected String getListResultsKey() {
		return "results";
	}
}
