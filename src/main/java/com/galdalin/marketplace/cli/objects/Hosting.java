package com.galdalin.marketplace.cli.objects;

import com.galdalin.common.cli.Exceptions;

import org.apache.commons.lang3.StringUtils;

/**
 * Hosting of an app or version; toString gives the value the marketplace API takes.
 */
public enum Hosting {

    CLOUD, SERVER, DATACENTER;

    /**
     * @param value a hosting in any case, "data center" and "data_center" too
     * @return the hosting, null for a blank value
     * @throws Exceptions.ParameterClientException for an unknown value
     */
    public static Hosting to(String value) throws Exceptions.ParameterClientException {

        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            return valueOf(value.trim().toUpperCase().replaceAll("[ _]", ""));
        } catch (IllegalArgumentException e) {
            throw new Exceptions.ParameterClientException("Invalid hosting value " + value + ". Valid values are " + getListOfValuesAsString() + ".");
        }
    }

    /**
     * As to, but a blank value is an error too.
     */
    public static Hosting toRequired(String value) throws Exceptions.ParameterClientException {

        Hosting hosting = to(value);
        if (hosting == null) {
            throw new Exceptions.ParameterClientException("A hosting is required. Valid values are " + getListOfValuesAsString() + ".");
        }
        return hosting;
    }

    /**
     * @return the valid values, for messages
     */
    public static String getListOfValuesAsString() {

        return "cloud, server, datacenter";
    }

    @Override
    public String toString() {

        return name().toLowerCase();
    }
}
