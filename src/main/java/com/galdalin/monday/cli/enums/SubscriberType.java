package com.galdalin.monday.cli.enums;

import com.galdalin.common.cli.Exceptions;

/**
 * How a user is added to a board, sent as kind.
 */
public enum SubscriberType {

    subscriber, owner;

    /**
     * The kind of a name in any case; null for a blank name.
     */
    public static SubscriberType to(String type) throws Exceptions.ParameterClientException {

        return EnumNames.to(SubscriberType.class, type);
    }
}
