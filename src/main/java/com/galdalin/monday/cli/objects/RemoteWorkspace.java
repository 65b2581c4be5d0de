/*
 * Represents a workspace, treating id -1 or 0 as the default workspace. The constructor normalises
 * both ids to -1 with an empty name and kind "open", and isDefault relies on that. Instances come
 * from raw JSON, an id and name pair, a create_workspace response, or nullable JSON that falls
 * back to the default. getMessageReference names the default as the default workspace with no id,
 * and any other workspace by quoted name and id.
 */
package com.galdalin.monday.cli.objects;

import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.monday.cli.MondayUtils;
import com.galdalin.monday.cli.entities.MondayEntity;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Wrapper for monday.com workspaces feature
 */
public class RemoteWorkspace extends MondayEntity<RemoteNone>
{
    public static final String ENTITY_NAME = "Workspace";
    public static final String ENTITY_NAME_PLURAL = "workspaces";
    public static final long DEFAULT_ID = -1;
    public static final String DEFAULT_NAME = "";

    /*=========================================== Static Methods =============================================*/

    /**
    * Returns "Workspace %s not found."
    **/
    public static String getMessageNotFound(String name)
    {
        // The trailing empty argument leaves the suffix empty, matching the other entities'
        // one-argument not-found text.
        return String.format("%s %s not found%s.", ENTITY_NAME, CliUtils.quoteString(name), "");
    }

    /**
    * Returns "X workspaces in list"
    **/
    public static String getMessageGetList(int size)
    {
        return String.format("%d %s in list", size, ENTITY_NAME_PLURAL);
    }

    @Override
    public String getMessageReference(String prep)
    {
        // Example: for id 7 the result is prep, then the lower-case entity name and the quoted
        // name, then " with id 7". For the default it is prep, then "default " and the lower-case
        // entity name, with no id.
        return String.format("%s %s%s", prep, getMessageWorkspaceName(), getMessageWorkspaceId());
    }

    private String getMessageWorkspaceName()
    {
        return isDefault() ? "default " + getEntityNameLower() :
            getEntityNameLower() + " " + CliUtils.quoteString(getName());
    }

    private String getMessageWorkspaceId()
    {
        return isDefault() ? "" : String.format(" with id %s", getId());
    }

    /*============================================ Constructors ===============================================*/

    public RemoteWorkspace(JSONObject json)
    {
        super(json);
        // This runs after super has parsed the JSON, so getId sees the id from the response; an id
        // of 0 ends up as -1.
        if (getId() == DEFAULT_ID || getId() == 0)
        {
            // Handle Default Workspace (id is -1 or 0)
            setId(DEFAULT_ID);
            this.id = DEFAULT_ID;
            setName(DEFAULT_NAME);
            setType("open");
        }
    }

    public RemoteWorkspace(long id, String name)
    {
        // The one-key JSON goes through the same default check. Example: (0, "Main") gives id -1
        // and isDefault true, but the name stays "Main" because setName runs after the constructor
        // has cleared it.
        this(JsonUtils.getElementJson("id", id));
        setName(name);
    }

    /*---------------------------------- Construct from existing data ---------------------------------*/

    public static RemoteWorkspace getDefaultWorkspace()
    {
        RemoteWorkspace workspace = new RemoteWorkspace(DEFAULT_ID, DEFAULT_NAME);
        workspace.setType("open");
        return workspace;
    }

    public static RemoteWorkspace getInstanceFromAdd(JSONObject json)
    {
        RemoteWorkspace workspace = new RemoteWorkspace(JsonUtils.getJson(json, "data", "create_workspace"));
        workspace.setAccountId(MondayUtils.getAccountId(json));
        return workspace;
    }

    public static RemoteWorkspace getWorkspaceOrDefault(JSONObject json)
    {
        // Null JSON yields the default instance rather than null.
        return json == null ? getDefaultWorkspace() : new RemoteWorkspace(json);
    }

    /*======================================== Instance Methods ==============================================*/

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap)
    {
        replaceMap.put("workspace", getIdString());
        replaceMap.put("workspaceName", getName());
        replaceMap.put("account", getAccountIdString());
    }

    /**
    * Sets the workspace type.
     * @param type Type to set for the workspace
     */
    public void setType(String type)
    {
        // The type is stored under the JSON key "kind", written directly into the entity's JSON.
        getJson().put("kind", type);
    }

    public boolean isDefault()
    {
        // Comparing only with -1 is enough because the constructor has already turned an id of 0
        // into -1.
        return getId() == DEFAULT_ID;
    }
}
