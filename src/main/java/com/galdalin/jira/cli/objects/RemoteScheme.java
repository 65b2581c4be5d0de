package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.IdNameDescriptionEntity;
import com.galdalin.common.cli.entities.IdNameEntity;

import java.util.List;

import org.json.simple.JSONObject;

/**
 * A scheme of one type (IssueSecurityScheme, NotificationScheme, PermissionScheme, ...).
 */
public class RemoteScheme extends IdNameDescriptionEntity {

    protected final String type;

    public RemoteScheme(JSONObject json, String type) {

        super(json);
        this.type = type;

    }

    public RemoteScheme(String description, Long id, String name, String type) {

        super(id, name, description);
        this.type = type;

    }

    /**
     * The REST path of the schemes of a type.
     *
     * @param type The scheme type.
     * @return The path relative to the REST API.
     */
    public static String getRequest(String type) {

        return "IssueSecurityScheme".equals(type) ? "/issuesecurityschemes" : "/" + type.toLowerCase();

    }

    /**
     * The scheme with a name (any case) or id.
     *
     * @param list The schemes.
     * @param nameOrId The name or id.
     * @return The scheme, or null.
     */
    public static RemoteScheme lookupScheme(List<RemoteScheme> list, String nameOrId) {

        return IdNameEntity.findByNameOrIdIgnoreCase(nameOrId, list);

    }

    /**
     * The scheme type.
     *
     * @return The type.
     */
    public String getType() {

        return type;

    }
}
