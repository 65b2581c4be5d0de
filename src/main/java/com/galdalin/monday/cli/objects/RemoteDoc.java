/*
 * Wraps a monday Doc's JSON and ties it to a parent workspace: either the given one, or one built
 * from the doc JSON's "workspace" section. Account ids set on the doc are pushed down to a parent
 * workspace that has none, and replacement variables gather the workspace's values before the
 * doc's own.
 */
package com.galdalin.monday.cli.objects;

import com.galdalin.common.cli.model.EntityType;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.monday.cli.entities.MondayEntity;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * The type representing Doc resource of Monday.com REST API.
 */
public class RemoteDoc extends MondayEntity<RemoteWorkspace> {
    public static EntityType<RemoteDoc> TYPE;

    /**
     * Constructor.
     *
     * @param json JSON object representing monday Doc
     */
    public RemoteDoc(JSONObject json, RemoteWorkspace workspace) {
        super(json);
        // A workspace with a blank name is not used as the parent; the parent is rebuilt from the
        // doc JSON instead. A null workspace leaves the parent null.
        if (workspace != null && StringUtils.isBlank(workspace.getName())) {
            setWorkspaceRefFromJson(json);
        } else {
            setParent(workspace);
        }
    }

    public RemoteDoc(JSONObject json, long accountId) {
        super(json);
        // The parent must be set before setAccountId, so the override can copy the id to the
        // workspace.
        setWorkspaceRefFromJson(json);
        setAccountId(accountId);
    }

    private void setWorkspaceRefFromJson(JSONObject json) {
        JSONObject workspaceJson = JsonUtils.getJson(json, "workspace");
        if (json != null) {
            setParent(new RemoteWorkspace(workspaceJson));
        }
    }

    @Override
    public void setAccountId(Long accountId) {
        super.setAccountId(accountId);
        RemoteWorkspace p = getParent();
        // For example, setAccountId(42) with a parent account id of 0 copies 42 to the parent;
        // null or 0 leaves the parent unchanged.
        boolean accountIdIsValid = (accountId != null && accountId > 0);
        boolean parentLacksAccountId = (p != null && p.getAccountId() <= 0);
        if (accountIdIsValid && parentLacksAccountId) {
            p.setAccountId(accountId);
        }
    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {
        // The workspace's values go in first, so the doc keys written next replace any keys with
        // the same name.
        if (getParent() != null) {
            getParent().setReplacementVariables(replaceMap);
        }
        replaceMap.put("doc", getIdString());
        replaceMap.put("docObjectId", JsonUtils.getString(json, "object_id"));
        replaceMap.put("docName", getName());
    }
}
