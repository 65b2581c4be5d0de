package com.galdalin.monday.cli.enums;

import com.galdalin.common.cli.Exceptions;

/**
 * The kinds of a board (board_kind), also used for docs.
 */
public enum BoardType {

    PUBLIC, PRIVATE, SHARE;

    /**
     * The API value: public, private or share.
     */
    @Override
    public String toString() {

        return name().toLowerCase();
    }

    /**
     * The kind of a name in any case; null for a blank name.
     */
    public static BoardType to(String type) throws Exceptions.ParameterClientException {

        return EnumNames.to(BoardType.class, type);
    }
}
