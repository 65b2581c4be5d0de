package com.galdalin.marketplace.cli.objects;

import com.galdalin.common.cli.entities.AbstractEntity;

import org.json.simple.JSONObject;

/**
 * The privacy and security information of a cloud app, as the marketplace gives it.
 */
public class RemoteAppPrivacyAndSecurity extends AbstractEntity {

    protected final JSONObject json;

    public RemoteAppPrivacyAndSecurity(JSONObject json) {

        this.json = json;
    }

    @Override
    public JSONObject getJson() {

        return json;
    }
}
