package com.galdalin.monday.cli.enums;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the kinds that users give as a type parameter.
 */
final class EnumNames {

    private EnumNames() {

    }

    /**
     * The constant of a name in any case; null for a blank name.
     */
    static <E extends Enum<E>> E to(Class<E> type, String name) throws Exceptions.ParameterClientException {

        if (StringUtils.isBlank(name)) {
            return null;
        }
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equalsIgnoreCase(name.trim())) {
                return constant;
            }
        }
        throw new Exceptions.ParameterClientException("Invalid type " + CliUtils.quoteString(name) + ". Valid types are: "
                + Arrays.stream(type.getEnumConstants()).map(constant -> constant.name().toLowerCase()).collect(Collectors.joining(", ")) + ".");
    }
}
