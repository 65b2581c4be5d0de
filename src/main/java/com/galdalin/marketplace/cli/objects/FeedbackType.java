package com.galdalin.marketplace.cli.objects;

import com.galdalin.common.cli.Exceptions;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * Kinds of app feedback in the vendor reports; the names are the API's values.
 */
public enum FeedbackType {

    disable, downgrade, uninstall, unsubscribe;

    /**
     * @param value a feedback type in any case
     * @return the type, null for a blank value
     * @throws Exceptions.ParameterClientException for an unknown value
     */
    public static FeedbackType validate(String value) throws Exceptions.ParameterClientException {

        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            return valueOf(value.trim().toLowerCase());
        } catch (IllegalArgumentException e) {
            throw new Exceptions.ParameterClientException("Invalid type " + value + ". Valid values are "
                    + StringUtils.join(Arrays.asList(values()), ", ") + ".");
        }
    }
}
