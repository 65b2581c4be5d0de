package com.galdalin.jsm.cli.objects;

import com.galdalin.common.cli.entities.JsonStringIdNameEntity;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * A customer organization.
 */
public class RemoteOrganization extends JsonStringIdNameEntity {

    /**
     * Constructor from the organization JSON (id, name).
     */
    public RemoteOrganization(JSONObject json) {

        super(json);
    }

    /**
     * Sets organization and organizationId.
     */
    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        replaceMap.put("organization", getName());
        replaceMap.put("organizationId", getId());
    }
}
