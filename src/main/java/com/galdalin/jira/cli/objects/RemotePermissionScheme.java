package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.IdNameDescriptionEntity;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * A permission scheme, with its permission entries once they are read.
 */
public class RemotePermissionScheme extends IdNameDescriptionEntity {

    protected List<RemotePermissionEntry> permissionEntryList;

    public RemotePermissionScheme(JSONObject json) {

        super(json);

    }

    /**
     * The permission entries.
     *
     * @return The entries, or null until set.
     */
    public List<RemotePermissionEntry> getPermissionEntryList() {

        return permissionEntryList;

    }

    /**
     * Set the permission entries.
     *
     * @param permissionEntryList The entries.
     */
    public void setPermissionEntryList(List<RemotePermissionEntry> permissionEntryList) {

        this.permissionEntryList = permissionEntryList;

    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        replaceMap.put("permissionScheme", getName());
        replaceMap.put("permissionSchemeId", getIdString());

    }
}
