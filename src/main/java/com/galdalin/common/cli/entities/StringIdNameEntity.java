package com.galdalin.common.cli.entities;

import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import org.json.simple.JSONObject;

/**
 * An entity with a String id and a name, for output as Id and Name lines or columns. Sorted by name.
 */
public class StringIdNameEntity extends JsonStringIdNameEntity {

    /**
     * An entity from its id and name.
     *
     * @param id the id
     * @param name the name
     */
    public StringIdNameEntity(String id, String name) {

        super(new JSONObject(), id);
        setName(name);
    }

    /**
     * An entity from its JSON ("id" and "name").
     *
     * @param json the JSON
     */
    public StringIdNameEntity(JSONObject json) {

        super(json);
    }

    /**
     * The CSV header of appendCsv.
     *
     * @param sb the output
     */
    public static void appendCsvHeader(StringBuilder sb) {

        sb.append("\"Id\",\"Name\"");
    }

    /**
     * Id and name columns, without a trailing comma.
     *
     * @param sb the output
     */
    @Override
    public void appendCsv(StringBuilder sb) {

        CliUtils.appendDoubleQuoteStringWithComma(sb, getId());
        CliUtils.appendDoubleQuoteString(sb, getName());
    }

    /**
     * The Id and Name lines.
     *
     * @param sb the output
     */
    @Override
    public void appendFormattedOutput(StringBuilder sb) {

        PrettyUtils.appendLine(sb, "Id", getId());
        PrettyUtils.appendLine(sb, "Name", getName());
    }

    /**
     * Order by name, ignoring case.
     *
     * @param other the other entity
     * @return the comparison
     */
    public int compareTo(StringIdNameEntity other) {

        return getName().compareToIgnoreCase(other.getName());
    }
}
