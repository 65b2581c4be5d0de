package com.galdalin.common.cli.entities;

import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import org.json.simple.JSONObject;

/**
 * An entity from JSON that is identified by a "uuid" (for example {0a1b...}).
 */
public class UuidEntity extends AbstractJsonEntity {

    protected String uuid;

    /**
     * An entity from its JSON.
     *
     * @param json the JSON
     */
    public UuidEntity(JSONObject json) {

        super(json);
        uuid = JsonUtils.getString(json, "uuid");
    }

    /**
     * @return the uuid
     */
    public String getUuid() {

        return uuid;
    }

    /**
     * @param uuid the uuid
     */
    public void setUuid(String uuid) {

        this.uuid = uuid;
    }

    /**
     * @return the web address, links.html.href of the JSON
     */
    public String getUrl() {

        return JsonUtils.getString(json, "links", "html", "href");
    }

    /**
     * The summary columns, each followed by a comma: uuid.
     *
     * @param builder the output
     */
    public void appendCsvSummary(StringBuilder builder) {

        CliUtils.appendDoubleQuoteStringWithComma(builder, getUuid());
    }
}
