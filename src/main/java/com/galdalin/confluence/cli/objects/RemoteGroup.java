package com.galdalin.confluence.cli.objects;

import com.galdalin.common.cli.entities.StringIdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Store the Remote Group information
 */
public class RemoteGroup extends StringIdNameEntity {

    /**
     * Both id and name are read as strings from the "id" and "name" fields.
     */
    public RemoteGroup(JSONObject obj) {
        super(JsonUtils.getString(obj, "id"), JsonUtils.getString(obj, "name"));
    }

    @Override
    public void setReplacementVariables(final Map<String, String> replaceMap) {
        // Exposes this group to replacement as "group" (the name) and "groupId".
        replaceMap.put("group", getName());
        replaceMap.put("groupId", getId());
    }

    /**
     * Return a csv list of the group names
     *
     * @param groupList The group list
     * @return The csv list
     */
    public static String getGroupListAsString(List<RemoteGroup> groupList) {
        // Names are joined with a bare comma in list order; groups a and b give "a,b".
        return CliUtils.listToSeparatedString(getGroupListAsStringList(groupList), ",");
    }

    /**
     * Return a list of the group names
     *
     * @param groupList The group list
     * @return The list of group names
     */
    public static List<String> getGroupListAsStringList(List<RemoteGroup> groupList) {
        List<String> sl = new ArrayList<>();
        for (RemoteGroup rg : groupList) {
            sl.add(rg.getName());
        }

        return sl;
    }

    /**
     * Uses the entity's own compareTo ordering.
     */
    public static Comparator<RemoteGroup> comparator = new Comparator<RemoteGroup>() {
        @Override
        public int compare(RemoteGroup o1, RemoteGroup o2) {
            return o1.compareTo(o2);
        }
    };

}
