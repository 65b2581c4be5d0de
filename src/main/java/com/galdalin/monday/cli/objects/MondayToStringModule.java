/*
 * Converts board column values between the maps an API returns and single strings, in both
 * directions, by registering serializers and deserializers keyed by column type name with the
 * ValueToStringMapper module base. Serializers read fields of the column map, or for some types a
 * nested JSON string under "value", and render readable labels or ids depending on the style
 * supplier, read on each call. Deserializers get trimmed user input, validate it and build the map
 * the API expects, throwing ParameterClientException with a format hint. When a deserializer
 * rejects input that is a JSON object, the wrapper returns the parsed JSON instead. Dates use
 * patterns taken lazily from the date format supplier and are shifted between the server time zone
 * and UTC, while people and teams are resolved through the user and team services.
 */
package com.galdalin.monday.cli.objects;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.ParameterClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.model.ValueToStringMapper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CollUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.FunctionUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.LazyVal;
import com.galdalin.monday.cli.enums.ColumnType;
import com.galdalin.monday.cli.helpers.TeamService;
import com.galdalin.monday.cli.helpers.UserService;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MondayToStringModule extends ValueToStringMapper.Module {

    /**
     * Chooses whether serializers emit readable labels (HUMAN) or ids and codes (KEY); only the
     * STATUS, TAGS, COUNTRY, PEOPLE, LOCATION, FILES and DROPDOWN output depends on it.
     */
    public static enum STYLE {
        HUMAN, KEY;

        /**
         * Matching ignores case; any other text, null included, yields null, so callers must
         * handle a missing style.
         */
        public static STYLE fromString(String s) {
            if (StringUtils.equalsIgnoreCase(s, "human")) {
                return HUMAN;
            }
            if (StringUtils.equalsIgnoreCase(s, "key")) {
                return KEY;
            }
            return null;
        }
    }

    /**
     * Supplies the user's date pattern with or without the time part; only its pattern string is
     * used, turned into a DateTimeFormatter by the constructor's lazy values.
     */
    public static interface SimpleDateFormatSupplier {
        SimpleDateFormat getDateFormat(boolean withHours) throws ClientException;
    }

    /**
     * Returned by the FILES and MONDAY_DOC deserializers for blank input, in place of null.
     */
    private final static Map<String, Boolean> CLEAR_ALL = Map.of("clear_all", true);

    /**
     * Read during every serialization, so a style change applies without registering the
     * serializers again.
     */
    private final Supplier<STYLE> style;

    /**
     * Both formatters are built from the supplier the first time a date is parsed or formatted,
     * then reused.
     */
    private final LazyVal<DateTimeFormatter> localDateFormatter;
    private final LazyVal<DateTimeFormatter> zonedDateTimeFormatter;
    /**
     * Zone in which user-entered and displayed times are read and shown; API times are converted
     * to and from it.
     */
    private final Supplier<ZoneId> serverTimeZoneSupplier;

    private final UserService userService;
    private final TeamService teamService;

    private static final DateTimeFormatter ISO_DATE_FORMAT = DateTimeFormatter.ofPattern("uuuu-MM-dd");
    private static final DateTimeFormatter ISO_TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");
    /**
     * Week-based year and two-digit week, e.g. "2024-W05"; parsing defaults the day of week to
     * Monday so the text resolves to a full LocalDate, with Locale.US fixing the week rules.
     */
    private static final DateTimeFormatter ISO_WEEK_FORMAT = new DateTimeFormatterBuilder().appendPattern("YYYY-'W'ww")
            .parseDefaulting(ChronoField.DAY_OF_WEEK, DayOfWeek.MONDAY.getValue()).toFormatter(Locale.US);

    /**
     * Single-letter fields accept one or two digits, so "9:5" and "09:05" both parse.
     */
    private static final DateTimeFormatter HOUR_FORMAT = DateTimeFormatter.ofPattern("H:m");
    /**
     * 12-hour clock with an AM/PM marker, e.g. "2:30 PM".
     */
    private static final DateTimeFormatter HOUR_FORMAT_US = DateTimeFormatter.ofPattern("h:m a", Locale.US);

    /**
     * Registers a serializer for each listed column type plus a raw "json" serializer, then
     * deserializers for the types that accept input; the style, zone and date format suppliers are
     * not called here, only when values are converted.
     */
    public MondayToStringModule(Supplier<STYLE> style, Supplier<ZoneId> serverTimeZoneSupplier, SimpleDateFormatSupplier df, UserService userService, TeamService teamService) {
        this.style = style;

        // fetch these lazily
        this.localDateFormatter = LazyVal.of(() -> {
            // Only the pattern string is kept; the SimpleDateFormat instance is discarded after
            // toPattern.
            SimpleDateFormat dfWithoutHours = df.getDateFormat(false);
            return DateTimeFormatter.ofPattern(dfWithoutHours.toPattern());
        });
        this.zonedDateTimeFormatter = LazyVal.of(() -> {
            SimpleDateFormat dfWithHours = df.getDateFormat(true);
            return DateTimeFormatter.ofPattern(dfWithHours.toPattern());
        });
        this.serverTimeZoneSupplier = serverTimeZoneSupplier;
        this.userService = userService;
        this.teamService = teamService;

        registerSer(ColumnType.BUTTON, (json) -> getString(json, "label"));
        registerSer(ColumnType.CHECKBOX, (json) -> getString(json, "checked"));
        registerSer(ColumnType.COLOR_PICKER, (json) -> getString(json, "color"));
        registerSer(ColumnType.CONNECTED_BOARDS, this::getRelatedIds);
        registerSer(ColumnType.COUNTRY, this::getCountry);
        registerSer(ColumnType.CREATION_LOG, this::getCreationLog);
        registerSer(ColumnType.DATE, this::getDate);
        registerSer(ColumnType.DEPENDENCY, (json) -> removeEnclosingBrackets(getString(json, "linked_item_ids")));
        registerSer(ColumnType.DROPDOWN, this::getDropdownString);
        registerSer(ColumnType.EMAIL, this::getEmail);
        registerSer(ColumnType.FILES, this::getFiles);
        // FORMULA, MIRROR and PROGRESS always serialize to an empty string.
        registerSer(ColumnType.FORMULA, MondayToStringModule::unsupported);
        registerSer(ColumnType.HOUR, MondayToStringModule::getHourString);
        registerSer(ColumnType.ITEM_ID, MondayToStringModule::getText);
        registerSer(ColumnType.LAST_UPDATED, this::getLastUpdated);
        registerSer(ColumnType.LINK, MondayToStringModule::getLink);
        registerSer(ColumnType.LOCATION, this::getLocation);
        registerSer(ColumnType.LONG_TEXT, MondayToStringModule::getText);
        registerSer(ColumnType.MIRROR, MondayToStringModule::unsupported);
        registerSer(ColumnType.MONDAY_DOC, MondayToStringModule::getDoc);
        registerSer(ColumnType.NUMBERS, MondayToStringModule::getText);
        registerSer(ColumnType.PEOPLE, this::getPeopleString);
        registerSer(ColumnType.PHONE, this::getPhoneString);
        registerSer(ColumnType.PROGRESS, MondayToStringModule::unsupported);
        registerSer(ColumnType.RATING, (json) -> getString(json, "rating"));
        // Style is read per value: HUMAN emits the status label, KEY its index.
        registerSer(ColumnType.STATUS, (json) -> getString(json, style.get() == STYLE.HUMAN ? "label" : "index"));
        registerSer(ColumnType.SUBTASKS, this::getSubtasks);
        registerSer(ColumnType.TAGS, this::getTags);
        registerSer(ColumnType.TEXT, MondayToStringModule::getText);
        registerSer(ColumnType.TIMELINE, MondayToStringModule::getTimeline);
        registerSer(ColumnType.TIME_TRACKING, MondayToStringModule::getText);
        registerSer(ColumnType.VOTE, (json) -> getString(json, "vote_count"));
        registerSer(ColumnType.WEEK, MondayToStringModule::getWeek);
        registerSer(ColumnType.WORLD_CLOCK, (json) -> getString(json, "timezone"));
        // Registered under the name "json" rather than a column type; renders the raw value JSON.
        registerSer("json", MondayToStringModule::getJson);

        registerDeser(ColumnType.CHECKBOX, MondayToStringModule::parseCheckbox);
        registerDeser(ColumnType.CONNECTED_BOARDS, MondayToStringModule::parseLinkedItemIds);
        registerDeser(ColumnType.COUNTRY, MondayToStringModule::parseCountry);
        registerDeser(ColumnType.DATE, this::parseDate);
        registerDeser(ColumnType.DEPENDENCY, MondayToStringModule::parseLinkedItemIds);
        registerDeser(ColumnType.DROPDOWN, MondayToStringModule::parseDropdown);
        registerDeser(ColumnType.EMAIL, this::parseEmail);
        // Blank input for files or docs becomes CLEAR_ALL instead of null; anything else must be a
        // JSON object.
        registerDeser(ColumnType.FILES.getName(), MondayToStringModule::parseAsJson, CLEAR_ALL);
        registerDeser(ColumnType.HOUR, this::parseHour);
        registerDeser(ColumnType.LINK, this::parseLink);
        registerDeser(ColumnType.LOCATION, MondayToStringModule::parseLocation);
        registerDeser(ColumnType.LONG_TEXT, MondayToStringModule::parseLongText);
        registerDeser(ColumnType.MONDAY_DOC.getName(), MondayToStringModule::parseAsJson, CLEAR_ALL);
        registerDeser(ColumnType.NUMBERS, MondayToStringModule::parseNumber);
        registerDeser(ColumnType.PEOPLE, this::parsePeople);
        registerDeser(ColumnType.PHONE, this::parsePhone);
        registerDeser(ColumnType.RATING, MondayToStringModule::parseRating);
        // STATUS and TEXT pass the trimmed input through unchanged, so their delegates never
        // throw.
        registerDeser(ColumnType.STATUS, s -> s);
        registerDeser(ColumnType.TAGS, MondayToStringModule::parseTags);
        registerDeser(ColumnType.TEXT, s -> s);
        registerDeser(ColumnType.TIMELINE, this::parseTimeline);
        registerDeser(ColumnType.WEEK, this::parseWeek);
        registerDeser(ColumnType.WORLD_CLOCK, this::parseWorldClock);
    }

    /**
     * e.g. "Europe/Paris" gives {"timezone":"Europe/Paris"}; ZoneId.of signals unknown or
     * malformed ids with DateTimeException subclasses, all caught here.
     */
    private Object parseWorldClock(String s) throws ParameterClientException {
        try {
            ZoneId zoneId = ZoneId.of(s);
            return Map.of("timezone", zoneId.getId());
        } catch (DateTimeException e) {
            throw new ParameterClientException("Invalid timezone " + CliUtils.quoteString(s));
        }
    }

    /**
     * Validates only: the original text, not the parsed double, is returned as the column value.
     */
    private static Object parseNumber(String s) throws ParameterClientException {
        if (CliUtils.getDouble(s, null) == null) {
            throw new ParameterClientException("Invalid number " + CliUtils.quoteString(s));
        }
        return s;
    }

    /**
     * Accepts whole numbers 1 to 5: "3" gives {"rating":3}, while "0" or "6" are rejected.
     */
    private static Object parseRating(String s) throws ParameterClientException {
        Integer rating = CliUtils.getInteger(s, null);
        if (rating == null || rating <= 0 || rating > 5) {
            throw new ParameterClientException("Invalid rating " + CliUtils.quoteString(s));
        }
        return Map.of("rating", rating);
    }

    /**
     * BooleanUtils.toBoolean treats "true", "yes" and "on" in any case as true and unrecognised
     * text such as "no" or "maybe" as false; the result is sent as the string "true" or "false".
     */
    private static Object parseCheckbox(@Nonnull String s) {
        return Map.of("checked", Boolean.toString(BooleanUtils.toBoolean(s)));
    }

    /**
     * The first element decides the mode: "1,2" gives {"ids":[1,2]}, "High,Low" gives
     * {"labels":["High","Low"]}, and a mix starting with an id such as "1,Low" fails in
     * parseIdList.
     */
    private static Object parseDropdown(@Nonnull String csvString) throws ParameterClientException {
        List<String> strings = CsvUtilities.csvDataAsListWithSingleQuote(csvString);

        if (looksLikeIdList(strings)) {
            return Map.of("ids", parseIdList(strings, ColumnType.DROPDOWN, csvString));
        } else {
            return Map.of("labels", strings);
        }
    }

    /**
     * Uses the same first-element test as dropdowns; id lists are sent as Long values, other lists
     * as their strings.
     */
    private static Object parseTags(@Nonnull String csvString) throws ParameterClientException {
        List<String> strings = CsvUtilities.csvDataAsListWithSingleQuote(csvString);

        if (looksLikeIdList(strings)) {
            return Map.of("tag_ids", parseIdList(strings, ColumnType.TAGS, csvString));
        } else {
            return Map.of("tag_ids", strings);
        }
    }

    /**
     * An empty list counts as labels, so it never reaches parseIdList.
     */
    private static boolean looksLikeIdList(List<String> strings) {
        return !strings.isEmpty() && CliUtils.isLong(strings.get(0));
    }

    /**
     * Called after the first value parsed as a long; every value must then pass
     * CliUtils.isNumeric, and each is converted with 0 as the fallback.
     */
    private static List<Long> parseIdList(List<String> strings, ColumnType type, String csvString) throws ParameterClientException {
        boolean allNumeric = strings.stream().allMatch(CliUtils::isNumeric);
        if (!allNumeric) {
            throw new ParameterClientException(String.format("Invalid %s values %s, all values must be ids or all must be labels separated by comma", type.getName(), CliUtils.quoteString(csvString)));
        }
        return CollUtils.mapList(strings, s -> CliUtils.getLong(s, 0L));
    }

    /**
     * Blank entries are skipped and every invalid id is collected, deduplicated in input order, so
     * "12, abc, 7, abc" reports "abc" once; input holding only separators gives {"item_ids":[]}.
     */
    private static Object parseLinkedItemIds(@Nonnull String csvString) throws ParameterClientException {
        Set<String> errors = new LinkedHashSet<>();
        List<Long> itemIds = new ArrayList<>();

        for (String s : CsvUtilities.csvDataAsListWithSingleQuote(csvString)) {
            String id = s.trim();
            if (!id.isEmpty()) {
                Long itemId = CliUtils.getLong(id, null);
                if (itemId == null) {
                    errors.add(id);
                } else {
                    itemIds.add(itemId);
                }
            }
        }
        if (!errors.isEmpty()) {
            String invalidIds = errors.stream().map(CliUtils::quoteString).collect(Collectors.joining(", "));
            throw new ParameterClientException("Invalid item id(s) " + invalidIds);
        }

        return Map.of("item_ids", itemIds);
    }

    private static Object parseLocation(@Nonnull String input) throws ParameterClientException {
        // The limit of 3 keeps spaces inside the address: "48.85 2.35 Paris, France" splits into
        // "48.85", "2.35" and "Paris, France".
        String[] parts = input.split("\\s", 3);

        if (parts.length < 2) {
            throw new ParameterClientException("Invalid location " + CliUtils.quoteString(input) + ", format should be <lat> <lng> [<address>]");
        }

        Double lat = CliUtils.getDouble(parts[0], null);
        if (lat ==null || lat < -90d || lat > 90d) {
            throw new ParameterClientException("Invalid latitude " + CliUtils.quoteString(parts[0]) + ", must be between -90 and 90");
        }

        Double lng = CliUtils.getDouble(parts[1], null);
        if (lng == null || lng < -180d || lng > 180d) {
            throw new ParameterClientException("Invalid longitude " + CliUtils.quoteString(parts[1]) + ", must be between -180 and 180");
        }

        if (parts.length == 3) {
            return Map.of("lat", lat, "lng", lng, "address", parts[2].trim());
        }
        return Map.of("lat", lat, "lng", lng);
    }

    /**
     * The code is upper-cased only for the lookup; countryCode keeps the input case, so "fr" gives
     * countryCode "fr" and countryName "France" when the default locale is English.
     */
    private static Object parseCountry(@Nonnull String s) throws ParameterClientException {
        String displayCountry = new Locale("", s.toUpperCase()).getDisplayCountry();
        if (displayCountry.startsWith("Unknown")) {
            throw new ParameterClientException("Invalid country code " + CliUtils.quoteString(s));
        }
        return Map.of("countryCode", s, "countryName", StringUtils.capitalize(displayCountry));
    }

    /**
     * Tries date plus time first, then date only, and replaces either failure with one "Invalid
     * date" error; with the server zone at UTC+2, a time of 10:00 is sent as "08:00:00".
     */
    private Object parseDate(@Nonnull String s) throws ParameterClientException {
        try {
            LocalDateTime localDateTime = parseLocalDateTimeAndSetInUTC(s);
            return Map.of("date", ISO_DATE_FORMAT.format(localDateTime), "time", ISO_TIME_FORMAT.format(localDateTime));
        } catch (Exception ex) {
            try {
                LocalDate localDate = parseLocalDate(s);
                return Map.of("date", ISO_DATE_FORMAT.format(localDate));
            } catch (Exception ex2) {
                throw new ParameterClientException("Invalid date " + CliUtils.quoteString(s));
            }
        }
    }

    /**
     * Reads the text as wall-clock time in the server zone and returns the same instant as a UTC
     * local date-time.
     */
    private LocalDateTime parseLocalDateTimeAndSetInUTC(String s) {
        LocalDateTime ldt = LocalDateTime.parse(s, zonedDateTimeFormatter.get());
        ZonedDateTime zdt = ldt.atZone(serverTimeZoneSupplier.get());
        return zdt.withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
    }

    /**
     * Uses the date-only pattern; a mismatch surfaces as DateTimeParseException.
     */
    private LocalDate parseLocalDate(String s) throws ParseException {
        return LocalDate.parse(s, localDateFormatter.get());
    }

    /**
     * Upper-casing lets "2024-w05" match the "W" literal; the result is
     * {"week":{"startDate":Monday,"endDate":Monday plus six days}} as ISO dates.
     */
    private Object parseWeek(@Nonnull String s) throws ParameterClientException {
        try {
            LocalDate monday = LocalDate.parse(s.trim().toUpperCase(), ISO_WEEK_FORMAT);
            LocalDate sunday = monday.plusDays(6);

            return Map.of("week", Map.of("startDate", ISO_DATE_FORMAT.format(monday), "endDate", ISO_DATE_FORMAT.format(sunday)));
        } catch (DateTimeParseException e) {
            throw new ParameterClientException("Invalid week " + CliUtils.quoteString(s) + ", format should be <year>-W<week_num>");
        }
    }

    /**
     * Input ending in "M" after upper-casing uses the 12-hour pattern, so "2:30 pm" gives hour 14,
     * minute 30; otherwise "14:05" gives hour 14, minute 5.
     */
    private Object parseHour(@Nonnull String s) throws ParameterClientException {
        try {
            String upper = s.toUpperCase();
            LocalTime localTime = upper.endsWith("M") ? LocalTime.parse(upper, HOUR_FORMAT_US) : LocalTime.parse(upper, HOUR_FORMAT);

            return Map.of("hour", localTime.getHour(), "minute", localTime.getMinute());
        } catch (DateTimeParseException e) {
            throw new ParameterClientException("Invalid hour " + CliUtils.quoteString(s) + ", format should be <h24>:<min> or <h12>:<min> <AM|PM>");
        }
    }

    /**
     * One date becomes a range whose from and to are equal; two give from and to; none or more
     * than two are rejected before any date is parsed, and both ends are sent as ISO dates.
     */
    private Object parseTimeline(String s) throws ParameterClientException {
        List<String> list = csvSplitTimeline(s);
        if (list.isEmpty() || list.size() > 2) {
            throw new ParameterClientException("Value " + CliUtils.quoteString(s) + " must represent a single day or a time range.");
        }

        try {
            Map<String, String> res = new HashMap<>();
            res.put("from", ISO_DATE_FORMAT.format(parseLocalDate(list.get(0))));
            if (list.size() == 2) {
                res.put("to", ISO_DATE_FORMAT.format(parseLocalDate(list.get(1))));
            } else {
                res.put("to", res.get("from"));
            }
            return res;
        } catch (ParseException | DateTimeParseException e) {
            throw new ParameterClientException("Invalid date " + CliUtils.quoteString(s));
        }
    }

    private Object parseEmail(String s) throws ParameterClientException {
        String[] split = s.split("\\s+", 2);
        if (split.length < 2 || !split[0].contains("@")) {
            throw new ParameterClientException("Invalid email " + CliUtils.quoteString(s) + ", format should be <email> <text>");
        }
        return Map.of("email", split[0], "text", split[1]);
    }

    /**
     * Same split as emails; the url must start with "http" and the display text is required.
     */
    private Object parseLink(String s) throws ParameterClientException {
        String[] split = s.split("\\s+", 2);
        if (split.length < 2 || !split[0].startsWith("http")) {
            throw new ParameterClientException("Invalid link " + CliUtils.quoteString(s) + ", format should be <http[s]://site.com> <text>");
        }
        return Map.of("url", split[0], "text", split[1]);
    }

    /**
     * Needs exactly two tokens after upper-casing: "+33123456789 fr" gives phone "+33123456789"
     * and countryShortName "FR"; a missing "+", non-numeric digits, or a country code not two
     * characters long or whose display name starts with "Unknown" throws.
     */
    private Object parsePhone(String s) throws ParameterClientException {
        String[] split = s.toUpperCase().split("\\s+");

        if (split.length != 2) {
            throw invalidPhoneException(s);
        }

        if (! split[0].startsWith("+") || !CliUtils.isNumeric(split[0].substring(1))) {
            throw invalidPhoneException(s);
        }

        if (split[1].length() != 2) {
            throw invalidPhoneException(s);
        }

        String displayCountry = new Locale("", split[1]).getDisplayCountry();
        if (displayCountry.startsWith("Unknown")) {
             throw invalidPhoneException(s);
        }

        return Map.of("phone", split[0], "countryShortName", split[1]);
    }

    @Nonnull
    private static ParameterClientException invalidPhoneException(String s) {
        return new ParameterClientException("Invalid phone " + CliUtils.quoteString(s) + ", format should be +<phone_number> <country_code>");
    }

    /**
     * A comma means the dates are comma-separated; otherwise the text is split on '-' and the
     * dates rebuilt, so the dash form only covers dates written as three dash-separated parts.
     */
    @Nonnull
    private static List<String> csvSplitTimeline(String s) throws ParameterClientException {
        char separator = s.contains(",") ? ',' : '-';

        List<String> list = CsvUtilities.csvDataAsListWithSingleQuote(s, separator);
        if (separator == ',') {
            return list;
        }

        // need to reconstruct dates
        if (list.size() != 3 && list.size() != 6) {
            throw new ParameterClientException("Invalid timeline " + CliUtils.quoteString(s));
        }

        List<String> newList = new ArrayList<>();
        // e.g. "2024-01-01-2024-01-31" splits into six parts rebuilt as "2024-01-01" and
        // "2024-01-31"; three parts give a single date.
        newList.add(list.get(0) + "-" + list.get(1) + "-" + list.get(2));
        if (list.size() == 6) {
            newList.add(list.get(3) + "-" + list.get(4) + "-" + list.get(5));
        }
        return newList;
    }

    /**
     * Returns null when the input splits into no values; otherwise each value is resolved in order
     * and the first one that cannot be resolved aborts the whole list.
     */
    private Object parsePeople(String s) throws ParameterClientException {
        List<String> personOrTeams = CsvUtilities.csvDataAsListWithSingleQuote(s);
        if (personOrTeams.isEmpty()) {
            return null;
        }

        List<Map<String, Object>> result = new ArrayList<>();
        for (String personOrTeam : personOrTeams) {
            result.add(resolveUserOrTeam(personOrTeam));
        }

        return Map.of("personsAndTeams", result);
    }

    private static Object parseLongText(String s) {
        return Map.of("text", s);
    }

    /**
     * A "person/" or "team/" prefix limits the lookup to one kind, and a numeric remainder is used
     * as the id without calling the services; unprefixed text is tried as a user first, then as a
     * team, so a name matching both resolves to the user.
     */
    private Map<String, Object> resolveUserOrTeam(String personOrTeam) throws ParameterClientException {
        if (personOrTeam.startsWith("person/")) {
            String personIdOrName = personOrTeam.substring("person/".length());
            Long personId = CliUtils.getLong(personIdOrName, null);
            if (personId != null) {
                return Map.of("id", personId, "kind", "person");
            }
            RemoteUser user = resolveUser(personIdOrName);
            if (user != null) {
                return Map.of("id", user.getId(), "kind", "person");
            }
        } else if (personOrTeam.startsWith("team/")) {
            String teamIdOrName = personOrTeam.substring("team/".length());
            Long teamId = CliUtils.getLong(teamIdOrName, null);
            if (teamId != null) {
                return Map.of("id", teamId, "kind", "team");
            }
            RemoteTeam team = resolveTeam(teamIdOrName);
            if (team != null) {
                return Map.of("id", team.getId(), "kind", "team");
            }
        } else {
            RemoteUser user = resolveUser(personOrTeam);
            if (user != null) {
                return Map.of("id", user.getId(), "kind", "person");
            }
            RemoteTeam team = resolveTeam(personOrTeam);
            if (team != null) {
                return Map.of("id", team.getId(), "kind", "team");
            }
        }
        // Strips the prefix again only so the error message shows the name as looked up.
        String s;
        if (personOrTeam.startsWith("person/")) {
            s = personOrTeam.substring("person/".length());
        } else if (personOrTeam.startsWith("team/")) {
            s = personOrTeam.substring("team/".length());
        } else {
            s = personOrTeam;
        }
        throw new ParameterClientException("User or team " + CliUtils.quoteString(s) + " could not be found.");
    }

    /**
     * Searches the full team list from the service; remote failures and other client errors are
     * rethrown as ParameterClientException, the only checked exception the deserializer delegates
     * may throw.
     */
    private RemoteTeam resolveTeam(String personOrTeam) throws ParameterClientException {
        try {
            return RemoteTeam.findByIdOrName(personOrTeam, teamService.getTeamList(), false);
        } catch (RemoteRestException rre) {
            throw new ParameterClientException("Could not access monday to resolve team " + CliUtils.quoteString(personOrTeam));
        } catch (ClientException ex) {
            if (ex instanceof ParameterClientException) {
                throw (ParameterClientException) ex;
            } else {
                throw new ParameterClientException("Could not resolve team " + ex.getMessage());
            }
        }
    }

    /**
     * Same as resolveTeam but against the user list; a ParameterClientException from the lookup
     * passes through unchanged.
     */
    private RemoteUser resolveUser(String personOrTeam) throws ParameterClientException {
        try {
            return RemoteUser.findByIdOrName(personOrTeam, userService.getUserList(), false);
        } catch (RemoteRestException rre) {
            throw new ParameterClientException("Could not access monday to resolve user " + CliUtils.quoteString(personOrTeam));
        } catch (ClientException ex) {
            if (ex instanceof ParameterClientException) {
                throw (ParameterClientException) ex;
            } else {
                throw new ParameterClientException("Could not resolve user " + ex.getMessage());
            }
        }
    }

    /**
     * Keeps the date part of start_date, e.g. "2024-01-01T00:00:00" becomes "2024-01-01", moves
     * two days later and prints that day's week-based year and week; no start_date gives "".
     */
    private static String getWeek(Map<String, ?> json) {
        DateTimeFormatter isoWeek = DateTimeFormatter.ofPattern("YYYY-'W'ww");
        Object start = json.get("start_date");

        if (start == null) {
            return "";
        }

        String startStr = ((String) start).split("T")[0];
        LocalDate weekDay = LocalDate.parse(startStr).plusDays(2);
        return isoWeek.format(weekDay);
    }

    /**
     * HUMAN shows the abbreviated text field, KEY the tag ids joined with ", ".
     */
    private String getTags(Map<String, ?> json) {
        if (style.get() == STYLE.HUMAN) {
            return getText(json);
        }

        // keys
        return getList(json, "tag_ids");
    }

    /**
     * Reads the nested country object: its name in HUMAN style, its code in KEY; a missing object
     * yields "".
     */
    private String getCountry(Map<String, ?> json) {
        return style.get() == STYLE.HUMAN ? getString(json, "country", "name") : getString(json, "country", "code");
    }

    /**
     * The value is a JSON string; only the first file is shown, as "name (objectId id)", and no
     * files gives "".
     */
    private static String getDoc(Map<String, ?> json) {
        Object value = json.get("value");
        if (value instanceof String) {
            JSONObject valueJson = JsonUtils.getJsonFromDoubleQuotedString((String) value);
            JSONArray files = JsonUtils.getJsonArray(valueJson, "files");
            if (CollectionUtils.isNotEmpty(files)) {
                JSONObject o = (JSONObject) files.get(0);
                return JsonUtils.getString(o, "name") + " (objectId " + JsonUtils.getString(o, "objectId") + ")";
            }
        }
        return "";
    }

    /**
     * Joins url and url_text with a space, leaving out any that is not a string, so a bare url
     * prints alone.
     */
    private static String getLink(Map<String, ?> json) {
        Object url = json.get("url");
        StringJoiner sj = new StringJoiner(" ");
        if (url instanceof String) {
            sj.add((String) url);
        }
        Object text = json.get("url_text");
        if (text instanceof String) {
            sj.add((String) text);
        }
        return sj.toString();
    }

    /**
     * Joins the linked item ids with ", ".
     */
    private String getRelatedIds(Map<String, ?> json) {
        return getList(json, "linked_item_ids");
    }

    /**
     * Both ends are cut to their day part and a one-day range prints once: from and to
     * "2024-03-01" give "2024-03-01", different days give "2024-03-01,2024-03-05".
     */
    private static String getTimeline(Map<String, ?> json) {
        StringJoiner sj = new StringJoiner(",");
        String from = extractDay(json, "from");
        String to = extractDay(json, "to");
        if (from != null) {
            sj.add(from);
        }
        if (to != null && !Objects.equals(from, to)) {
            sj.add(to);
        }
        return sj.toString();
    }

    /**
     * Returns the text before the first 'T', e.g. "2024-03-01T00:00:00Z" gives "2024-03-01"; a
     * string without 'T' or starting with it is returned whole, and non-strings give null.
     */
    @Nullable
    private static String extractDay(Map<String, ?> json, String key) {
        Object text = json.get(key);
        if (text instanceof String) {
            String s = (String) text;
            int dayIdx = s.indexOf('T');
            return dayIdx > 0 ? s.substring(0, dayIdx) : s;
        }
        return null;
    }

    /**
     * e.g. phone "33123456789" and country "FR" give "+33123456789 FR"; the trim drops the
     * trailing space when no country is stored.
     */
    private String getPhoneString(Map<String, ?> json) {
        Object phone = json.get("phone");
        if (! (phone instanceof String)) {
            return "";
        }
        String country = getString(json, "country_short_name");
        return ("+" + phone + " " + country).trim();
    }

    /**
     * KEY output uses the "kind/id" form, e.g. "person/12, team/3", the prefixes resolveUserOrTeam
     * reads.
     */
    private String getPeopleString(Map<String, ?> json) {
        if (style.get() == STYLE.HUMAN) {
            return getString(json, "text");
        }

        // keys
        StringJoiner sj = new StringJoiner(", ");
        Object values = json.get("persons_and_teams");
        if (values instanceof List) {
            for (Object o : (List<?>) values) {
                if (o instanceof Map<?, ?>) {
                    @SuppressWarnings("unchecked")
                    Map<String, ?> map = (Map<String, ?>) o;

                    sj.add(getString(map, "kind") + "/" + getString(map, "id"));
                }
            }
        }
        return sj.toString();
    }

    /**
     * KEY output is "lat lng [address]" with up to six decimals in US notation, the layout
     * parseLocation accepts.
     */
    private String getLocation(Map<String, ?> json) {
        if (style.get() == STYLE.HUMAN) {
            return getString(json, "text");
        }

        // keys
        StringJoiner sj = new StringJoiner(" ");
        sj.add(getDecimal(json, "lat", 6));
        sj.add(getDecimal(json, "lng", 6));

        String address = getString(json, "address");
        // An address made only of digits, commas, dots and spaces, e.g. "48.85, 2.35", is left
        // out; an empty address is not numeric to isNumeric, so it is added as "" and the final
        // trim removes the trailing space.
        boolean hasAddressText = !StringUtils.isNumeric(address.replace(",", "").replace(".", "").replace(" ", ""));
        if (hasAddressText) {
            sj.add(address);
        }

        return sj.toString().trim();
    }

    /**
     * HUMAN lists file names, KEY asset ids, each joined with ", ".
     */
    private String getFiles(Map<String, ?> json) {
        String elementTag = style.get() == STYLE.HUMAN ? "name" : "asset_id";
        return getList(json, "files", elementTag);
    }

    /**
     * Both fields must be numbers, else ""; LocalTime.toString pads to "HH:mm", so 9 and 5 give
     * "09:05", and out-of-range values throw DateTimeException.
     */
    private static String getHourString(Map<String, ?> json) {
        if (!(json.get("hour") instanceof Number) || !(json.get("minute") instanceof Number)) {
            return "";
        }

        return LocalTime.of(((Number) json.get("hour")).intValue(), ((Number) json.get("minute")).intValue()).toString();
    }

    /**
     * HUMAN lists the labels of the values array, KEY their ids.
     */
    private String getDropdownString(Map<String, ?> json) {
        String elementTag = style.get() == STYLE.HUMAN ? "label" : "id";

        return getList(json, "values", elementTag);
    }

    /**
     * updated_at must be an ISO timestamp with offset or zone; it is shown in the server zone with
     * the date-time pattern.
     */
    private String getLastUpdated(Map<String, ?> json) {
        Object text = json.get("updated_at");
        if (text instanceof String) {
            return formatZonedDateTime((String) text);
        }
        return "";
    }

    /**
     * The stored date and optional time are UTC: "2024-03-01" with time "10:00:00" becomes
     * "2024-03-01T10:00:00Z", shifted to the server zone; without a time the day is printed
     * unshifted with the date-only pattern.
     */
    private String getDate(Map<String, ?> json) {
        Object value = json.get("value");
        if (value instanceof String) {
            Map<String, ?> valueJson = JsonUtils.getJsonFromDoubleQuotedString((String) value);

            String day = getString(valueJson, "date");
            Object time = valueJson.get("time");

            return time == null ? formatLocalDate(day) : formatZonedDateTime(day + "T" + time + "Z");
        }
        return "";
    }

    /**
     * Yields "email text", the two-part form parseEmail reads; a missing field leaves an empty
     * side around the space.
     */
    private String getEmail(Map<String, ?> json) {
        Object value = json.get("value");
        if (value instanceof String) {
            Map<String, ?> valueJson = JsonUtils.getJsonFromDoubleQuotedString((String) value);

            String email = getString(valueJson, "email");
            String text = getString(valueJson, "text");
            return email + " " + text;
        }
        return "";
    }

    /**
     * Counts the linked subitems; "0" when the value or the list is missing.
     */
    private String getSubtasks(Map<String, ?> json) {
        Object value = json.get("value");
        if (value instanceof String) {
            Map<String, ?> valueJson = JsonUtils.getJsonFromDoubleQuotedString((String) value);

            Object ary = valueJson.get("linkedPulseIds");
            if (ary instanceof List) {
                return Integer.toString(((List<?>) ary).size());
            }
        }
        return "0";
    }

    /**
     * Parses an ISO date and formats its start of day with the date-only pattern.
     */
    private String formatLocalDate(String ld) {
        return localDateFormatter.get().format(LocalDate.parse(ld).atStartOfDay());
    }

    /**
     * ZonedDateTime.parse needs ISO text with an offset or zone; the instant is moved to the
     * server zone before formatting.
     */
    @Nonnull
    private String formatZonedDateTime(String s) {
        ZonedDateTime zdt = ZonedDateTime.parse(s);
        ZonedDateTime zdtServerZone = zdt.withZoneSameInstant(serverTimeZoneSupplier.get());
        return zonedDateTimeFormatter.get().format(zdtServerZone);
    }

    private String getCreationLog(Map<String, ?> json) {
        Object text = json.get("text");
        if (text instanceof String) {
            // "2024-03-01 10:00:00 UTC" becomes "2024-03-01T10:00:00Z"; " UTC" must be replaced
            // first, otherwise its leading space would also turn into a 'T'.
            String cleanText = ((String) text).replace(" UTC", "Z").replace(" ", "T");
            return formatZonedDateTime(cleanText);
        }
        return "";
    }

    /**
     * JSON object strings are reserialized after the removals below; any other string goes through
     * CliUtils.stripQuotes with '"', and non-string values give "".
     */
    private static String getJson(Map<String, ?> json) {
        Object value = json.get("value");
        if (value instanceof String) {
            String s = (String) value;
            if (s.startsWith("{") && s.endsWith("}")) {
                Map<String, ?> valueJson = JsonUtils.getJsonFromDoubleQuotedString(s);

                // drop the change timestamp and null fields
                valueJson.remove("changed_at");
                valueJson.entrySet().removeIf(e -> e.getValue() == null);

                return JSONObject.toJSONString(valueJson);
            } else {
                return CliUtils.stripQuotes(s, '"');
            }
        }
        return "";
    }

    /**
     * Takes one field from each map element of the list and joins them with ", "; non-map elements
     * are skipped and a missing field adds an empty entry.
     */
    private static String getList(Map<String, ?> json, String listTag, String elementTag) {
        Object values = json.get(listTag);
        StringJoiner sj = new StringJoiner(", ");
        if (values instanceof List) {
            for (Object o : (List<?>) values) {
                if (o instanceof Map<?, ?>) {
                    @SuppressWarnings("unchecked")
                    Map<String, ?> map = (Map<String, ?>) o;
                    sj.add(getString(map, elementTag));
                }
            }
        }
        return sj.toString();
    }

    /**
     * For lists of scalars: each non-null element's toString, joined with ", ", e.g. [12, 34]
     * gives "12, 34".
     */
    private static String getList(Map<String, ?> json, String tagName) {
        StringJoiner sj = new StringJoiner(", ");
        Object values = json.get(tagName);
        if (values instanceof List) {
            for (Object o : (List<?>) values) {
                if (o != null) {
                    sj.add(o.toString());
                }
            }
        }
        return sj.toString();
    }

    /**
     * Longer text is cut by StringUtils.abbreviate to 255 characters, the trailing "..." included.
     */
    private static String getText(Map<String, ?> json) {
        return StringUtils.abbreviate(getString(json, "text"), 255);
    }

    /**
     * Returns "" when the outer value is absent or not a map.
     */
    private static String getString(Map<String, ?> json, String outerKey, String innerKey) {
        Object outer = json.get(outerKey);
        if (outer instanceof Map<?, ?>) {
            @SuppressWarnings("unchecked")
            Map<String, ?> outerMap = (Map<String, ?>) outer;
            return getString(outerMap, innerKey);
        }
        return "";
    }

    @Nonnull
    private static String getString(Map<String, ?> map, String tag) {
        Object o = map.get(tag);
        return o == null ? "" : o.toString();
    }

    /**
     * e.g. 48.8566123 with 6 decimals gives "48.856612"; Locale.US keeps a dot whatever the
     * default locale, and non-numbers give "".
     */
    @Nonnull
    private static String getDecimal(Map<String, ?> map, String tag, int decimals) {
        Object o = map.get(tag);
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMaximumFractionDigits(decimals);
        return o instanceof Number ? nf.format(o) : "";
    }

    /**
     * e.g. "[1,2]" becomes "1,2"; text without both brackets is returned as is.
     */
    @Nonnull
    private static String removeEnclosingBrackets(String s) {
        if (s.startsWith("[") && s.endsWith("]")) {
            return s.substring(1, s.length() - 1);
        } else {
            return s;
        }
    }

    @Nonnull
    private static String unsupported(Map<String, ?> json) {
        return "";
    }

    /**
     * Keys the serializer by the column type's name.
     */
    private void registerSer(ColumnType type, Function<Map<String, ?>, String> delegate) {
        registerSer(type.getName(), delegate);
    }

    /**
     * Guards the cast: any non-map value, null included, serializes to "" without calling the
     * delegate.
     */
    private void registerSer(String s, Function<Map<String, ?>, String> delegate) {
        registerSerializer(s, o -> {
            if (!(o instanceof Map<?, ?>)) {
                return "";
            } else {
                @SuppressWarnings("unchecked")
                Map<String, ?> map = (Map<String, ?>) o;
                return delegate.apply(map);
            }
        });
    }

    private void registerDeser(ColumnType type, FunctionUtils.ThrowingFunction<String, Object, ParameterClientException> delegate) {
        registerDeser(type.getName(), delegate, null);
    }

    /**
     * Blank or null input returns nullValueObject (null, or CLEAR_ALL for files and docs) without
     * calling the delegate; other input is trimmed first.
     */
    private void registerDeser(String s,  FunctionUtils.ThrowingFunction<String, Object, ParameterClientException> delegate, Object nullValueObject) {
        registerDeserializer(s, o -> {
            if (StringUtils.isBlank(o)) {
                return nullValueObject;
            }

            String trimmed = o.trim();
            try {
                return delegate.apply(trimmed);
            } catch (ParameterClientException e) {
                // retry to see if it is a json object
                if (looksLikeJson(trimmed)) {
                    try {
                        return JsonUtils.getJson(trimmed);
                    } catch (Exception ignore) {
                    }
                }
                throw e;
            }
        });
    }

    /**
     * Only JSON objects are accepted; non-object and unparseable text get the same "Invalid JSON
     * value" error.
     */
    private static JSONObject parseAsJson(String s) throws ParameterClientException {
        if (looksLikeJson(s)) {
            try {
                return JsonUtils.getJson(s);
            } catch (Exception e) {
                throw new ParameterClientException("Invalid JSON value");
            }
        } else {
            throw new ParameterClientException("Invalid JSON value");
        }
    }

    /**
     * Checks only the outer braces after trimming; the content is validated when parsed.
     */
    private static boolean looksLikeJson(String s) {
        String trim = s.trim();
        return StringUtils.startsWith(trim, "{") && StringUtils.endsWith(trim, "}");
    }
}
