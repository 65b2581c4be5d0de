/*
 * Registers five named serializers with the value mapper so typed field values render as readable
 * text. Two timestamp forms and a date go through the DateFormatHelper from the supplier,
 * requested on each call, while locale and country codes become display names in the JVM default
 * locale.
 */
package com.galdalin.common.cli.model;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FunctionUtils;

import java.util.Locale;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.apache.commons.lang3.LocaleUtils;

public class CoreToStringModule extends ValueToStringMapper.Module {

    private final Supplier<DateFormatHelper> df;

    public CoreToStringModule(FunctionUtils.ThrowingSupplier<DateFormatHelper, Exceptions.ClientException> dfs) {

        // Any exception raised while formatting, including one from this supplier, is caught by
        // ValueToStringMapper.writeValue, which then falls back to the value's toString.
        this.df = FunctionUtils.sneakySupplier(dfs);

        registerSerializer("timestamp", this::formatTimestamp);
        registerSerializer("timestamp17", this::formatTimestamp17);
        registerSerializer("date", this::formatDate);
        // The code must parse as a full locale string such as en_US; a malformed code throws, and
        // writeValue then shows the raw text instead.
        registerSerializer("locale", o -> LocaleUtils.toLocale(o.toString()).getDisplayName());
        // The language is left empty and the code becomes the country, so "DE" yields that
        // country's display name in the default locale.
        registerSerializer("country", o -> new Locale("", o.toString()).getDisplayCountry());
    }

    private String formatTimestamp17(Object o) {
        return df.get().getLong17DateAsString(asLong(o));
    }

    private String formatTimestamp(Object o) {
        return df.get().getJsonDateAsString(o.toString(), true);
    }

    public String formatDate(Object o) {
        return df.get().getJsonDateAsString(o.toString(), false);
    }

    @Nullable
    private static Long asLong(Object value) {
        // Long values pass through, strings go to CliUtils.getLong with null passed as the
        // default, and any other type, e.g. an Integer, yields null.
        return value instanceof Long
               ? (Long) value : value instanceof String
                                ? CliUtils.getLong((String) value, null) : null;
    }
}
