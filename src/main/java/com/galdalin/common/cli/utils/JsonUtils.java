package com.galdalin.common.cli.utils;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.AbstractJsonEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * JSON support methods
 */
public class JsonUtils {

    /**
     * Determine if the string can be parsed as JSON
     * @param string The string to examine
     * @return true if <parm>string</parm> is parseable as JSON; otherwise false.
     */
    public static boolean isJson(String string) {
        // Any JSON value counts, so "42" and "\"x\"" are true. Blank input, unparseable input and
        // the literal null all give false.
        return getJsonObjectOrNullAsObject(string) != null;
    }

    /**
     * Returns a copy of the supplied string without any leading and trailing whitespace, and omitting
     *   the leading and trailing curly braces.
     *
     * @param string The string to process
     * @return The trimmed string
     */
    @SuppressWarnings("UnusedReturnValue")
    public static String stripJsonBrackets(String string) {
        String analyzeStr = string;
        if (isJson(string)) {
            String trimmed = string.trim();
            // The first and last characters of the trimmed text are removed whatever they are, so
            // "[1,2]" becomes "1,2" as well. Non-JSON input comes back unchanged and untrimmed.
            analyzeStr = trimmed.length() < 2 ? "" : trimmed.substring(1, trimmed.length() - 1);
        }
        return analyzeStr;
    }

    /**
     * Parses the supplied string to extract a Json Object if possible. If not, attempt to extract a Json Array; if
     * that also fails, return {@code null}.
     *
     * @param string The source string to parse
     * @return A {@link JSONObject} or {@link JSONArray}; otherwise {@code null}.
     */
    @SuppressWarnings("unused")
    public static Object getJsonObjectOrJsonArray(String string) {
        // A non-object string is parsed twice, once as an object and once as an array.
        JSONObject json = getJsonOrNull(string);
        return json != null ? json : getJsonArrayOrNull(string);
    }

    /**
     * Return a real JSONObject given a string representing a JSON block
     * @param string The string to analyze
     * @return JSONObject matching the <parm>string</parm>. If <parm>string</parm> is not a valid JSONObject, an empty
     *      JSONObject is returned.
     */
    public static JSONObject getJson(String string) {
        JSONObject json = getJsonOrNull(string);
        // The empty fallback is a fresh object that is stored nowhere, so changes made to it are
        // lost.
        return json == null ? new JSONObject() : json;
    }

    /**
     * Get a {@link JSONObject} from the supplied <b>doubly quoted</b> string.
     *
     * @param string Look for a json string in this string.
     * @return The {@code JSONObject}, or an empty {@code JSONObject} if no json could be extracted.
     */
    public static JSONObject getJsonFromDoubleQuotedString(String string) {
        // Null is handled here, before stripQuotes is called.
        JSONObject json = string == null ? null : getJsonOrNull(CliUtils.stripQuotes(string, '"'));
        return json == null ? new JSONObject() : json;
    }

    /**
     * Returns the JSONObject or null.
     * @param string The string to parse
     * @return the JSONObject or null.
     */
    public static JSONObject getJsonOrNull(String string) {
        Object json = getJsonObjectOrNullAsObject(string);
        return json instanceof JSONObject ? (JSONObject) json : null;
    }

    /**
     * Returns the JSONObject or an empty JSONObject.
     *
     * @param string The string to parse
     * @return the JSONObject or an empty JSONObject.
     */
    @Nonnull
    public static JSONObject getJsonObject(String string) {
        final Object json = getJsonObjectOrNullAsObject(string);
        // Same result as getJson(String): a JSON array or scalar also gives an empty object.
        return json instanceof JSONObject ? (JSONObject)json : new JSONObject();
    }

    /**
     * Return a real JSONArray given a string representing a JSON block
     * @param string The string to analyze
     * @return JSONArray matching the <parm>string</parm>. If <parm>string</parm> is not a valid JSONArray, an empty
     *      JSONArray is returned.
     */
    public static JSONArray getJsonArray(String string) {
        JSONArray json = getJsonArrayOrNull(string);
        return json == null ? new JSONArray() : json;
    }

    /**
     * Return a real JSONArray given a string representing a JSON block
     * @param string The string to analyze, must be a JSONArray block
     * @return JSONArray matching the <parm>string</parm>. If <parm>string</parm> is not a valid JSONArray, null is
     *      returned.
     */
    public static JSONArray getJsonArrayOrNull(String string) {
        Object json = getJsonObjectOrNullAsObject(string);
        return json instanceof JSONArray ? (JSONArray) json : null;
    }

    /**
     * Return the parsed JSON value given a string representing a JSON block. If <parm>string</parm> is blank or
     * can not be parsed, null is returned.
     *
     * @param string The string to analyze
     * @return Return the parsed value (e.g. JSONObject or JSONArray), or null if the <parm>string</parm> is not valid JSON.
     */
    public static Object getJsonObjectOrNullAsObject(String string) {
        Object json = null;
        // Null or blank input returns null without parsing. A new parser is made per call, so
        // parser state is never shared between callers. Only ParseException is swallowed.
        if (StringUtils.isNotBlank(string)) try {
            json = new JSONParser().parse(string);
        } catch (ParseException ignored) { }
        return json;
    }

    /**
     * A 2-in-1 function that can be used to verify if an arbitrary string represent a valid Json block OR to provide
     * a nice exception string describing the issue with the string.
     *
     * @param string Look for a JSON block in this string
     * @return Returns a zero-length string if the <parm>string</parm> is a valid JSON block. Returns a string
     *      describing the error if <parm>string</parm> can not be parsed.
     */
    public static String debugJsonString(String string) {
        // Null counts as valid and returns "", unlike isJson, which treats null as not JSON.
        if (string != null) try {
            new JSONParser().parse(string);
        } catch (ParseException pe) {
            return "Error parsing json data. Data was:\n" + string + "\nCause: " + pe;
        }
        return "";
    }

    /**
     * Get the value that this key represents in the parent json. If {@code key} does not exist in {@code parent}
     * return an empty string.
     *
     * @param parent The source JSON object.
     * @param key     The value of this key will be returned.
     * @return The value for {@code key} in the {@code parent} or an empty string if key not found in parent.
     */
    public static String getString(JSONObject parent, String key) {
        Object value = parent == null ? null : parent.get(key);
        // Non-string values are turned into text, e.g. a Long 5 becomes "5" and a nested object
        // becomes its JSON text. The nested getters rely on this by parsing that text again. A
        // stored JSON null reads as "".
        return value == null ? "" : value.toString().trim();
    }

    /**
     * Nested get. For example, getString(p,key,subkey) equals:
     *   getJson(getString(p,key), subkey)
     *
     * @param parent The source JSON object.
     * @param key1 The key of the sub-element to get
     * @param key2 The key of the value to get
     * @return The value for {@code key} in the {@code parent/key1} or an empty string if keys not found in parent
     */
    public static String getString(JSONObject parent, String key1, String key2) {
        // The nested object is serialized and parsed again. A missing key1 yields an empty object,
        // so the result is "".
        return getString(getJson(getString(parent,key1)), key2);
    }

    /**
     * Nested get. This implementation returns {@code null} if the value does not exist in the JSON.
     *
     * @param parent The source JSON object.
     * @param key1 The key of the sub-element to get
     * @param key2 The key of the value to get
     * @return The value for {@code key} in the {@code parent/key1} or {@code null} if keys not found in parent
     */
    public static String getStringOrNull(JSONObject parent, String key1, String key2) {
        // Every level yields null when it is missing, including when key1's value is not a JSON
        // object.
        return getStringOrNull(getJsonOrNull(getStringOrNull(parent,key1)), key2);
    }

    /**
     * Nested get. This implementation returns {@code null} if the value does not exist in the JSON.
     *
     * @param parent The source JSON object.
     * @param key1 The key of the sub-element to get
     * @param key2 The key of the value to get
     * @return The value for {@code key} in the {@code parent/key1} or {@code null} if keys not found in parent
     */
    public static String getStringOrNull(JSONObject parent, String key1, String key2, String key3) {
        return getStringOrNull(getJsonOrNull(getStringOrNull(parent, key1, key2)), key3);
    }

    /**
     * Nested get. For example, getString(p,key,subkey) equals:
     *   getJson(getString(p,key), subkey)
     *
     * @param parent The source JSON object.
     * @param key1 The key of the value to get
     * @param key2 The key of the sub-element to get
     * @return The value for {@code key} in the {@code parent/key1} or an empty string if keys not found in parent
     */
    public static Integer getInteger(JSONObject parent, String key1, String key2) {
        // A missing value gives 0. Non-integer text such as "1.5" throws NumberFormatException.
        return getInteger(getJson(getString(parent,key1)), key2);
    }

    /**
     * Nested get. This implementation returns {@code null} if the value does not exist in the JSON.
     *
     * @param parent The source JSON object.
     * @param key1 The key of the sub-element to get
     * @param key2 The key of the value to get
     * @return The value for {@code key} in the {@code parent/key1} or {@code null} if keys not found in parent
     */
    public static Integer getIntegerOrNull(JSONObject parent, String key1, String key2) {
        return getIntegerOrNull(getJsonOrNull(getStringOrNull(parent, key1)), key2);
    }

    /**
     * Nested get. For example, getString(p,key,subkey) equals:
     *   getJson(getString(p,key), subkey)
     *
     * @param parent The source JSON object.
     * @param key1 The key of the value to get
     * @param key2 The key of the sub-element to get
     * @return The value for {@code key} in the {@code parent/key1} or an empty string if keys not found in parent
     */
    public static String getString(JSONObject parent, String key1, String key2, String key3) {
        // A missing key1 or key2 leaves a null parent, which getString turns into "".
        return getString(getJsonOrNull(getStringOrNull(parent,key1,key2)), key3);
    }

    /**
     * Nested get. For example, getString(p,key,subkey) equals:
     *   getJson(getString(p,key), subkey)
     *
     * @param parent The source JSON object.
     * @param key1 The key of the value to get
     * @param key2 The key of the sub-element to get
     * @return The value for {@code key} in the {@code parent/key1} or an empty string if keys not found in parent
     */
    public static String getString(JSONObject parent, String key1, String key2, String key3, String key4) {
        return getString(getJsonOrNull(getStringOrNull(parent,key1,key2)), key3, key4);
    }

    /**
     * Get the value that this key represents in the parent json. If {@code key} does not exist in {@code parent}
     * return {@code null}.
     *
     * @param parent The source JSON object.
     * @param key     The value of this key will be returned.
     * @return The value for {@code key} in the {@code parent} or {@code null} if key not found in parent.
     */
    public static String getStringOrNull(JSONObject parent, String key) {
        Object value = parent == null ? null : parent.get(key);
        // A key with an empty string gives "", while a missing key or a JSON null gives null.
        return value == null ? null : value.toString().trim();
    }

    /**
     * Nested get. For example, getString(p,key,subkey) equals:
     *   getJson(getString(p,key), subkey)
     *
     * @param parent The source JSON object.
     * @param key1 The key of the value to get
     * @param key2 The key of the sub-element to get
     * @return The value for {@code key} in the {@code parent/key1} or an empty string if keys not found in parent
     */
    public static Integer getInteger(JSONObject parent, String key1, String key2, String key3) {
        return getInteger(getJson(getString(parent, key1, key2)), key3);
    }

    /**
     * Nested get. For example, getString(p,key,subkey) equals:
     *   getJson(getString(p,key), subkey)
     *
     * @param parent The source JSON object.
     * @param key1 The key of the value to get
     * @param key2 The key of the sub-element to get
     * @return The value for {@code key} in the {@code parent/key1} or {@code null} if keys not found in parent
     */
    public static Integer getIntegerOrNull(JSONObject parent, String key1, String key2, String key3) {
        return getIntegerOrNull(getJsonOrNull(getStringOrNull(parent, key1, key2)), key3);
    }

    /**
     * Get the date that this key represents in the parent json, formatted by the supplied helper.
     *
     * @param parent The source JSON object.
     * @param key     The value of this key will be returned.
     * @return The value for {@code key} in the {@code parent}.
     */
    public static String getDateString(JSONObject parent, String key, DateFormatHelper localDateFormatHelper) {
        String datetime = getString(parent, key);

        // A missing key passes "" to the helper. The helper must not be null.
        return localDateFormatHelper.getJsonDateAsString(datetime, true);
    }

    /**
     * Get the json element for the key in the parent json. If key does not exist in parent
     * return null.
     *
     * @param parent The source JSON object.
     * @param key    The value of this key will be returned.
     * @return The json value for {@code key} in the {@code parent}.
     */
    public static JSONObject getJson(JSONObject parent, String key) {
        // A stored JSONObject is returned as the same instance, so edits write through to parent.
        // Any other Map is copied into a new JSONObject, so edits to it do not. A JSON string
        // value gives null here, unlike the nested overload.
        Object object = (parent == null || StringUtils.isBlank(key)) ? null : parent.get(key);
        return object instanceof JSONObject ? (JSONObject)object : (object instanceof Map ? new JSONObject((Map)object) : null);
    }

    /**
     * Nested get. For example, getJson(p,key1,key2) equals:
     *   gettJson(getString(p,key1), key2)
     *
     * @param parent The source JSON object.
     * @param key1  The first key to get.
     * @param key2  The second key to get.
     * @return The json value for {@code key1->key2} in the {@code parent}.
     */
    public static JSONObject getJson(JSONObject parent, String key1, String key2) {
        // This route goes through the text of key1's value, so the result is a fresh copy and
        // edits do not reach parent. A missing key1 gives null.
        return getJson(getJson(getString(parent, key1)), key2);
    }

    public static JSONObject getJson2(JSONObject parent, String key1, String key2) {
        // This walks the live objects instead of the text. A nested value stored as a JSON string
        // is therefore not found and gives null.
        return getJson(getJson(parent, key1), key2);
    }

    /**
     * Convenience method to check if a JSON array is null or empty.
     *
     * @param array The array to check.
     * @return A result.
     */
    public static boolean isEmpty(JSONArray array) {
        return array == null || array.isEmpty();
    }

    /**
     * Get the json array element for the key in the parent json. If key does not exist in parent return null.
     *
     * @param parent The source JSON object.
     * @param key    The value of this key will be returned.
     * @return The json value for {@code key} in the {@code parent}.
     */
    @Nullable
    public static JSONArray getJsonArray(JSONObject parent, String key) {
        final Object object = (parent == null || StringUtils.isBlank(key)) ? null : parent.get(key);
        // Any Collection is accepted. Anything other than a collection, including JSON text, gives
        // null.
        return asJsonArrayOrNull(object);
    }

    public static JSONArray mandatoryJsonArray(JSONObject parent, String key) {
        // A missing key, or a value that is not a collection, throws NullPointerException with the
        // key in its message.
        return Objects.requireNonNull(getJsonArray(parent, key), "Missing mandatory json array: " + key);
    }

    /**
     * Simple utility to ensure we return a {@link JSONArray}.
     */
    @SuppressWarnings("rawtypes")
    @Nullable
    private static JSONArray asJsonArrayOrNull(@Nullable Object o) {
        if (o instanceof Collection) {
            return asJsonArray((Collection) o);
        }
        return null;
    }

    @Nonnull
    public static JSONArray asJsonArray(@Nonnull Collection<?> list) {
        // A JSONArray comes back as the same instance, so changes affect the original. Other
        // collections are copied. A null list throws NullPointerException.
        if(list instanceof JSONArray) {
            return (JSONArray) list;
        }
        JSONArray ja = new JSONArray();
        ja.addAll(list);
        return ja;
    }

    /**
     * Convert a list of entities into a JSONArray of their json representations. Null entries are skipped.
     *
     * @param entityList The list of entities to convert into a JSONArray.
     * @return The JSONArray.
     */
    public static JSONArray getJsonArrayFromEntities(List<? extends AbstractJsonEntity> entityList) {
        JSONArray array = new JSONArray();

        // A null list throws NullPointerException. Only null elements are skipped.
        for (AbstractJsonEntity entity : entityList) {
            if (entity != null) {
                array.add(entity.getJson());
            }
        }

        return array;
    }

    /**
     * Nested get. For example, getJsonArray(p,key1,key2) equals:
     *   getJsonArray(getString(p,key1), key2)
     *
     * @param parent The source JSON object.
     * @param key1  The first key to get.
     * @param key2  The second key to get.
     * @return The json value for {@code key1->key2} in the {@code parent}.
     */
    public static JSONArray getJsonArray(JSONObject parent, String key1, String key2) {
        // The value of key1 is read as text and parsed again before key2 is looked up.
        return getJsonArray(getJson(getString(parent, key1)), key2);
    }

    /**
     * Nested get. For example, getJsonArray(p,key1,key2,key3) equals:
     *   getJsonArray(getJson(getString(parent,key1,key2)),key3)
     *
     * @param parent The source JSON object.
     * @param key1 The first key to get.
     * @param key2 The second key to get.
     * @param key3 The third key to get.
     * @return The json value for {@code key1->key2->key3} in the {@code parent}.
     */
    public static JSONArray getJsonArray(JSONObject parent, String key1, String key2, String key3) {
        return getJsonArray(getJson(getString(parent, key1, key2)), key3);
    }

    /**
     * Utility to convert a query result into a sorted list of strings.
     *
     * @param json The object to analyze
     * @param key The key to locate the json array
     * @return The array as a sorted list of strings
     */
    public static List<String> getJsonArrayAsStringList(JSONObject json, String key) {
        return getJsonArrayAsStringList(getJsonArray(json, key));
    }

    public static List<String> getJsonArrayAsStringList(JSONArray jsonArray) {
        List<String> values = new ArrayList<>();

        if (jsonArray != null) {
            for (Object val : jsonArray) {
                // Strings are kept and nested arrays are flattened; numbers, booleans and objects
                // are dropped. ["b", ["a"], 3] gives [a, b].
                if (val instanceof String) {
                    values.add((String) val);
                } else if (val instanceof JSONArray) {
                    values.addAll(getJsonArrayAsStringList((JSONArray) val));
                }
            }
        }

        // Natural String order is case-sensitive, so "B" sorts before "a".
        Collections.sort(values);
        return values;
    }

    /**
     * Utility to convert a query result into a list of longs (java.lang.Long). Values that are not a java.lang.Long
     *   are not added to the returned list.
     *
     * @param json The object to analyze
     * @param key The key to locate the json array
     * @return The array as a list
     */
    public static List<Long> getJsonArrayAsLongList(JSONObject json, String key) {
        return getJsonArrayAsLongList(getJsonArray(json, key));
    }

    public static List<Long> getJsonArrayAsLongList(JSONArray jsonArray) {
        List<Long> values = new ArrayList<>();

        if (jsonArray != null) {
            for (Object val : jsonArray) {
                // Parsed whole numbers are Long in json-simple, so they match. Integer values put
                // in by code, and decimals, are dropped.
                if (val instanceof Long) {
                    values.add((Long) val);
                }
            }
        }

        return values;
    }

    /**
     * Get the value that this key represents in the parent json. If key does not exist in parent return false.
     *
     * @param parent The source JSON object.
     * @param key     The value of this key will be returned.
     * @return The value for {@code key} in the {@code parent}.
     */
    @SuppressWarnings("unused")
    public static boolean getBoolean(JSONObject parent, String key) {
        // Only the exact text "true" after trimming is accepted; "TRUE" gives false.
        return "true".equals(getString(parent, key));
    }

    /**
     * Nested get. For example, getBoolean(p,key1,key2) equals:
     *   getBoolean(getString(p,key1), key2)
     *
     * @param parent The source JSON object.
     * @param key1  The first key to get.
     * @param key2  The second key to get.
     * @return The json value for {@code key1->key2} in the {@code parent}.
     */
    public static boolean getBoolean(JSONObject parent, String key1, String key2) {
        return "true".equals(getString(getJson(getString(parent, key1)), key2));
    }

    /**
     * Get the value that this key represents in the parent json. If key does not exist in parent return
     * {@code null}.
     *
     * @param parent The source JSON object.
     * @param key     The value of this key will be returned.
     * @return The value for {@code key} in the {@code parent}.
     */
    @Nullable
    public static Boolean getBooleanOrNull(JSONObject parent, String key) {
        final String value = getStringOrNull(parent, key);
        // A value that is present but not "true" gives false, not null.
        return value == null ? null : value.equals("true");
    }

    public static Boolean getBoolean(JSONObject parent, String key, boolean defaultValue) {
        String val = getStringOrNull(parent, key);
        return (val == null) ? defaultValue : val.equals("true");
    }

    public static int getInteger(JSONObject parent, String key) {
        Integer val = getIntegerOrNull(parent, key);
        // A missing key and a stored 0 both give 0.
        return (val == null) ? 0 : val;
    }

    /** @throws NumberFormatException if the text is not parseable as an integer value. */
    @SuppressWarnings("DuplicatedCode")
    @Nullable
    public static Integer getIntegerOrNull(JSONObject parent, String key) {
        final String value = getString(parent, key);
        // A missing, null or blank value gives null. "5.0" and values past the int range, such as
        // 3000000000, throw NumberFormatException.
        return value.isEmpty() ? null : Integer.valueOf(value);
    }

    public static long getLong(JSONObject parent, String key) {
        Long val = getLongOrNull(parent, key);
        return (val == null) ? 0 : val;
    }

    public static long getLong(JSONObject parent, String key1, String key2) {
        // key1 is resolved as a live object here, not through its text, so a nested value stored
        // as a JSON string reads as 0.
        Long val = getLongOrNull(getJson(parent, key1), key2);
        return (val == null) ? 0 : val;
    }

    public static long getLong(JSONObject parent, String key1, String key2, String key3) {
        // Unlike the two-key form, key1 and key2 here go through text and are parsed again.
        final Long val = getLongOrNull(getJson(parent, key1, key2), key3);
        return (val == null) ? 0 : val;
    }

    @SuppressWarnings("DuplicatedCode")
    @Nullable
    public static Long getLongOrNull(JSONObject parent, String key) {
        // Missing or unconvertible values are handled by CliUtils.getLong, with null as the
        // default.
        return CliUtils.getLong(getString(parent, key), null);
    }

    @Nullable
    public static Long getLongOrNull(JSONObject parent, String key1, String key2) {
        return CliUtils.getLong(getString(parent, key1, key2), null);
    }


    /** @throws NumberFormatException if the text is not parseable as an integer value. */
    @SuppressWarnings("DuplicatedCode")
    @Nullable
    public static Long getLongOrNull(JSONObject parent, String key1, String key2, String key3) {
        final String value = getString(parent, key1, key2, key3);
        // A missing path gives null. Non-integer text throws NumberFormatException.
        return value.isEmpty() ? null : Long.valueOf(value);
    }

    /** @throws NumberFormatException if the text is not parseable as a double value. */
    public static double getDouble(JSONObject parent, String key) {
        Double val = getDoubleOrNull(parent, key);
        // A missing key gives 0.0.
        return (val == null) ? 0 : Double.parseDouble(getString(parent, key));
    }

    /** @throws NumberFormatException if the text is not parseable as a double value. */
    @SuppressWarnings("DuplicatedCode")
    @Nullable
    public static Double getDoubleOrNull(JSONObject parent, String key) {
        final String value = getString(parent, key);
        // Double.valueOf also accepts forms such as "1e3" and "NaN".
        return value.isEmpty() ? null : Double.valueOf(value);
    }

    /**
     * Returns the value associated with <parm>key</parm> as a Calendar object.
     *
     * @param parent The source JSON object.
     * @param key     The value of this key will be returned.
     * @return The calendar value for {@code key} in the {@code parent}. If the key does not exists, or if the value
     *      can not be converted, null is returned.
     */
    @Nullable
    public static Calendar getCalendar(JSONObject parent, String key) {
        final String value = getString(parent, key);
        Calendar calendar;
        try {
            // Any ClientException from the conversion yields null, the same as a missing key.
            calendar = value.isEmpty() ? null : CliUtils.getCalendar(value, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        } catch (Exceptions.ClientException ignored) {                                         // ignore error
            calendar = null;
        }
        return calendar;
    }

    public static JSONObject getElementJson(String key, String value) {
        JSONObject json = new JSONObject();
        json.put(key, value);
        return json;
    }

    public static JSONObject getElementJson(String key, int value) {
        JSONObject json = new JSONObject();
        // The int is stored as an Integer, not a Long, so getJsonArrayAsLongList-style filters on
        // Long skip it.
        json.put(key, value);
        return json;
    }

    public static JSONObject getElementJson(String key, long value) {
        JSONObject json = new JSONObject();
        json.put(key, value);
        return json;
    }

    public static JSONObject getElementJson(String key, boolean value) {
        JSONObject json = new JSONObject();
        json.put(key, value);
        return json;
    }

    public static JSONObject getElementJson(String key, JSONObject value) {
        JSONObject json = new JSONObject();
        json.put(key, value);
        return json;
    }

    public static JSONObject getElementJson(String key, JSONArray value) {
        JSONObject json = new JSONObject();
        json.put(key, value);
        return json;
    }

    public static JSONObject getElementJson(String key1, String key2, String value) {
        JSONObject json = new JSONObject();
        // Builds {key1: {key2: value}}.
        json.put(key1, getElementJson(key2, value));
        return json;
    }

    @SuppressWarnings({"unused"})
    public static JSONObject getElementJson(String key1, String key2, int value) {
        JSONObject json = new JSONObject();
        json.put(key1, getElementJson(key2, value));
        return json;
    }

    public static JSONArray getElementJsonArray(JSONObject element) {
        return newSingletonJsonArray(element);
    }

    public static JSONArray getElementJsonArray(String element) {
        return newSingletonJsonArray(element);
    }

    public static JSONArray getElementJsonArray(Number element) {
        return newSingletonJsonArray(element);
    }

    @Nonnull
    private static JSONArray newSingletonJsonArray(Object element) {
        JSONArray array = new JSONArray();
        array.add(element);
        return array;
    }

    /**
     * Return a string representation of a json array where each entry is separated by a separator string. The
     * containing brackets are omitted.
     *
     * @param stringArray  Create a string representation of this array. Only elements that are strings are included.
     * @param inSeparator The separator string, ", " if null. If the separator is "" or " ", no escaping of the data is
     *                    done. Otherwise any value that contains the first character of the separator is quoted.
     * @return A string representation of the JSON array.
     */
    @SuppressWarnings("CallToStringConcatCanBeReplacedByOperator")
    public static String listToSeparatedString(JSONArray stringArray, String inSeparator) {
        String separator = inSeparator == null ? ", " : inSeparator;
        // With "" or " " as the separator nothing is quoted; any other separator quotes values
        // that contain its first character.
        boolean escape = !separator.isEmpty() && !separator.equals(" ");
        String charFrom = escape ? separator.substring(0,1) : "";
        StringBuilder result = new StringBuilder();
        if (stringArray != null) {
            for (Object val : stringArray) {
                if (val instanceof String) {
                    String str = (String) val;
                    // Non-string elements are skipped. Every string is preceded by the separator,
                    // and the leading one is removed at the end.
                    result.append(separator).append((escape && str.contains(charFrom)) ? CliUtils.quoteString(str) : str);
                }
            }
        }
        // With ", ", the input ["a","b,c",1] gives a, followed by the quoted form of b,c. A single
        // empty string gives "".
        return (result.length() > separator.length()) ? result.substring(separator.length()) : "";
    }

    /**
     * Take a JSON object and convert it into a pretty-printed string. Also support string
     *   in case it is a string represetation of JSON data.
     *
     * @param jsonInput The input JSON object or the string representation
     * @return The pretty-printed JSON string
     */
    public static String prettyPrint(Object jsonInput) {
        Object json = jsonInput;
        if (json instanceof String) {
            String string = (String) json;
            json = getJsonObjectOrNullAsObject(string);
            if (json == null) {
                // Only non-JSON text is returned unchanged; JSON text, even a scalar like "42", is
                // re-rendered.
                return string;          // not JSON, return the string unchanged
            }
        }
        Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
        return gson.toJson(json);
    }

    /**
     * Remove all elements referenced by the passed in key name.
     * @param removeKey The key to remove. For simplicity, there is no support for sub elements, i.e,
     *      keys in the form "key1->key2".
     * @param jsonElement The JSONObject to strip the key from
     */
    @SuppressWarnings("unused")
    public static void removeKeys(List<String> removeKey, JSONObject jsonElement) {
        // Keys are removed from nested objects at any depth, but objects inside arrays are not
        // visited.
        for (String key : removeKey) {
            jsonElement.remove(key);
            // The removal finishes before values() is iterated, and the recursion changes only
            // nested maps, so this iteration is not modified while it runs.
            for (Object value : jsonElement.values()) {
                if (value instanceof JSONObject) {
                    removeKeys(removeKey, (JSONObject) value);
                }
            }
        }
    }

    /**
     * Take a JSONObject or a JSONArray and return a list of JSON objects.
     *
     * @param input The JSON object to convert
     * @return If input is a JSONObject, return it as a list contaiing just that object. If it is a JSON array, return
     *      all JSONObject elements in a list. If the input is neither a JSONObject or a JSONArray return an empty list.
     */
    public static List<Map<String, Object>> asListOfMaps(Object input) {
        if (input instanceof JSONObject) {
            // List.of is unmodifiable, and the returned maps are the input objects themselves, not
            // copies.
            return List.of(asMap((JSONObject) input));
        } else if (input instanceof JSONArray) {
            @SuppressWarnings("unchecked")
            List<?> array = (List) input;
            // Array elements that are not JSONObjects are dropped.
            return array.stream().filter(entry -> entry instanceof JSONObject)
                    .map(JSONObject.class::cast)
                    .map(JsonUtils::asMap)
                    .collect(Collectors.toList());
        } else {
            return List.of();
        }
    }

    /**
     * Simple transformer. A {@link JSONObject} is just a special type of {@link Map}.
     * @param input The input to transform to a Map. No null-protection. If you pass me null, i'll return null
     * @return The input, now a {@link Map}.
     */
    public static Map<String,Object> asMap(JSONObject input) {
        //noinspection unchecked
        return (Map<String,Object>) input;
    }
}
