package com.galdalin.confluence.cli.objects;

import com.galdalin.common.cli.entities.IdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * RPC Label class
 */
public class RemoteLabel extends IdNameEntity {
    protected String prefix;

    /**
     * Constructor from JSON
     */
    public RemoteLabel(JSONObject obj) {
        super(obj);
        prefix = JsonUtils.getString(obj, "prefix");
    }

    /**
     * Constructor
     *
     * @param id Id
     * @param name name
     */
    public RemoteLabel(long id, String name) {
        // The prefix stays null, so getLabelAsString returns just the name.
        super(id, name);
    }

    /**
     * getPrefix method
     *
     * @return prefix
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * Return the label as a label string
     *
     * @return The label text
     */
    public String getLabelAsString() {
        StringBuilder sb = new StringBuilder();

        // Add the prefix if there is one and it is not global or team
        if (StringUtils.isNotBlank(getPrefix()) && !"global".equals(getPrefix()) && !"team".equals(getPrefix())) {
            sb.append(getPrefix()).append(":");
        }

        sb.append(getName());

        return sb.toString();
    }

    /**
     * Return a list of Labels as a space-delimited String
     *
     * @param labelSet The sorted set of labels
     * @return The labelSet joined by spaces
     */
    public static String getLabelSetAsString(SortedSet<RemoteLabel> labelSet) {
        // A null set gives null here, while getLabelSetAsStringList gives an empty set.
        return labelSet == null ? null : CliUtils.listToSeparatedString(getLabelSetAsStringList(labelSet), " ");
    }

    /**
     * Return a list of Labels as a List
     *
     * @param labelSet The sorted set of labels
     * @return The labels List
     */
    public static SortedSet<String> getLabelSetAsStringList(SortedSet<RemoteLabel> labelSet) {
        // The TreeSet sorts the rendered strings and drops duplicates. Labels that render the same
        // appear once, and blank ones are skipped.
        SortedSet<String> ss = new TreeSet<>();
        if (labelSet != null) {
            for (RemoteLabel rl : labelSet) {
                String labelString = rl.getLabelAsString();
                if (StringUtils.isNotBlank(labelString)) {
                    ss.add(labelString);
                }
            }
        }

        return ss;
    }

}
