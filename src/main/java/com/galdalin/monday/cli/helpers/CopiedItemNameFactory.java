/*
 * Builds the name for a copied item. It is either the default template or a caller-supplied name,
 * and each has its replacement variables expanded from the client's replace map plus variables
 * taken from the source item. The returned CopiedItemName records whether the default was used.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.objects.RemoteItem;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class CopiedItemNameFactory {
    public static final String DEFAULT_COPIED_ITEM_NAME = "@itemName@ (copy)";
    private final MondayClient client;

    public static class CopiedItemName {
        private final String name;
        private final boolean isDefault;

        public CopiedItemName(@Nonnull String name, boolean isDefault) {
            this.name = name;
            this.isDefault = isDefault;
        }

        public String getName() {
            return name;
        }

        public boolean isDefault() {
            return isDefault;
        }
    }

    public CopiedItemNameFactory(MondayClient client) {
        this.client = client;
    }

    @Nonnull
    public CopiedItemName create(RemoteItem fromItem, @Nullable String newItemName) {
        Map<String, String> replaceMap = client.getReplaceMap();
        String defaultName = withReplacedVariables(fromItem, DEFAULT_COPIED_ITEM_NAME, replaceMap);
        var customName = Optional.ofNullable(newItemName)
                .filter(StringUtils::isNotBlank)
                .filter(n -> !n.equals("@default"))
                .map(n -> withReplacedVariables(fromItem, n, replaceMap))
                .filter(n -> !n.equals(defaultName));
        return customName
                .map(s -> new CopiedItemName(s, false))
                .orElse(new CopiedItemName(defaultName, true));
    }

    private String withReplacedVariables(RemoteItem fromItem, @Nullable String newItemName, Map<String, String> existingReplaceMap) {
        // The work is done on a copy, so whatever the item writes into the map stays out of the
        // map the client returned.
        Map<String, String> vars = new HashMap<>(existingReplaceMap);
        fromItem.setReplacementVariables(vars);
        return client.getRunHelper().applyReplaceMap(newItemName, vars);
    }
}
