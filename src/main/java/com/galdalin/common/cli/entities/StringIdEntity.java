package com.galdalin.common.cli.entities;

import com.galdalin.common.cli.utils.PrettyUtils;

/**
 * An entity with a String id that is not kept in a JSON object: a JsonStringIdEntity whose id is a plain field.
 * Subclasses may keep their own JSON and override getJson, so setting the id never touches the JSON.
 */
public class StringIdEntity extends JsonStringIdEntity {

    /**
     * An entity without an id yet.
     */
    public StringIdEntity() {

        this((String) null);
    }

    /**
     * An entity with an id.
     *
     * @param id the id
     */
    public StringIdEntity(String id) {

        super(id);
    }

    /**
     * Set the id field only.
     *
     * @param id the id
     */
    @Override
    public void setId(String id) {

        this.id = id;
    }

    /**
     * The Id line.
     *
     * @param sb the output
     */
    @Override
    public void appendFormattedOutput(StringBuilder sb) {

        PrettyUtils.appendLine(sb, "Id", getId());
    }
}
