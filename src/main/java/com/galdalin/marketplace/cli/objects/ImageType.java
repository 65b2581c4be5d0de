package com.galdalin.marketplace.cli.objects;

import com.galdalin.common.cli.Exceptions;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * Kinds of image asset; toString gives the segment of /assets/image/{type}.
 */
public enum ImageType {

    BANNER, HERO, HIGHLIGHT, LOGO, SCREENSHOT, THUMBNAIL, TITLE_LOGO;

    /**
     * @param value an image type in any case, with - or _
     * @return the type, null for a blank value
     * @throws Exceptions.ParameterClientException for an unknown value
     */
    public static ImageType to(String value) throws Exceptions.ParameterClientException {

        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            return valueOf(value.trim().toUpperCase().replace('-', '_'));
        } catch (IllegalArgumentException e) {
            throw new Exceptions.ParameterClientException("Invalid type " + value + ". Valid values are "
                    + StringUtils.join(Arrays.asList(values()), ", ") + ".");
        }
    }

    @Override
    public String toString() {

        return name().toLowerCase().replace('_', '-');
    }
}
