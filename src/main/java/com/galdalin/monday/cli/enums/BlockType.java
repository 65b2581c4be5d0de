package com.galdalin.monday.cli.enums;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * The content types of a doc block.
 */
public enum BlockType {

    NORMAL_TEXT, LARGE_TITLE, MEDIUM_TITLE, SMALL_TITLE, BULLETED_LIST, NUMBERED_LIST, CHECK_LIST, QUOTE, CODE, DIVIDER,
    PAGE_BREAK, TABLE, IMAGE, VIDEO, NOTICE_BOX, LAYOUT;

    /**
     * The type of a name in any case (normal_text or NORMAL_TEXT), or empty.
     */
    public static Optional<BlockType> fromString(String type) {

        return Arrays.stream(values()).filter(blockType -> blockType.name().equalsIgnoreCase(type)).findFirst();
    }

    /**
     * The error for a type that is not known; it lists the valid types.
     */
    public static Exceptions.ParameterClientException invalidBlockTypeException(String type) {

        return new Exceptions.ParameterClientException("Invalid block type " + CliUtils.quoteString(type) + ". Valid types are: "
                + Arrays.stream(values()).map(BlockType::toJsonValue).collect(Collectors.joining(", ")) + ".");
    }

    /**
     * The API value, for example normal_text.
     */
    public String toJsonValue() {

        return name().toLowerCase();
    }
}
