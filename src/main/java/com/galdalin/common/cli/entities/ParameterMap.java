package com.galdalin.common.cli.entities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Special HashMap to help with processing of Command Line Parameters.
 * 
 */
public class ParameterMap extends HashMap<String, List<String>> {
    private static final long serialVersionUID = 1L;

    public ParameterMap(Map<String, List<String>> map) {
        // Copies the entries into a new map. The value lists themselves are shared with the source
        // map.
        super(map);
    }

    /**
     * Returns the first value from the List mapped to this key.
     */
    public String getFirst(String key) {
        return getByIndex(key, 0);
    }

    /**
     * Returns the Second value from the List mapped to this key.
     */
    public String getSecond(String key) {
        return getByIndex(key, 1);
    }

    /**
     * Returns the i-th value from the List mapped to this key.
     */
    public String getByIndex(String key, int index) {
        List<String> list = get(key);
        // Returns null when the key is missing or the list is too short, for example index 1 on a
        // one-element list. A negative index throws IndexOutOfBoundsException.
        return (list == null || list.size() <= index) ? null : list.get(index);
    }

    /**
     * Returns a List containing the key's matching the values, excluding those in the given
     * excludeList. The given value list will end up as "--field fieldName = Value". excludeList =
     * Should contain the keys of the map that are not fields.
     */
    public List<String> convertToFieldList(final List<String> excludeList) {
        final List<String> list = new ArrayList<String>();
        // Order follows HashMap iteration, not insertion. excludeList must not be null. Only the
        // first value of each key is used, and keys whose first value is null are skipped. For
        // example, {"summary": ["x"]} gives ["--field", "summary = x"].
        for (final String key : keySet()) {
            if (!excludeList.contains(key) && getFirst(key) != null) {
                list.add("--field");
                list.add(key + " = " + getFirst(key));
            }
        }
        return list;
    }
}
