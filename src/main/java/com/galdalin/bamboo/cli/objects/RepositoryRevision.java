/*
 * Builds a revision from a JSON object. repositoryId becomes the id (null when absent),
 * repositoryName becomes the name, the description is empty, and vcsRevisionKey becomes the
 * revision.
 */
package com.galdalin.bamboo.cli.objects;

import com.galdalin.common.cli.entities.IdNameDescriptionEntity;
import com.galdalin.common.cli.utils.JsonUtils;

import org.json.simple.JSONObject;

/**
 * A repository revision.
 */
public class RepositoryRevision extends IdNameDescriptionEntity {
    protected String revision;

    public RepositoryRevision(final JSONObject revisionObject) {
        super(JsonUtils.getLongOrNull(revisionObject,"repositoryId"), JsonUtils.getString(revisionObject,"repositoryName"), "");
        this.revision = JsonUtils.getString(revisionObject, "vcsRevisionKey");
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }
}
