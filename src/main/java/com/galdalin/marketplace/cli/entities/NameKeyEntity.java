/*
 * Base entity for items identified by a name and a key. It writes them as two quoted CSV columns
 * or two formatted lines, and finds an item in a list by name or key. Subclasses call these
 * methods and then append their own columns, so header order and row order must stay in step.
 */
package com.galdalin.marketplace.cli.entities;

import com.galdalin.common.cli.entities.KeyNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class NameKeyEntity extends KeyNameEntity {
    public NameKeyEntity(String key, String name) {
        super(key, name);
    }

    NameKeyEntity(JSONObject jsonObject) {
        super(jsonObject);
    }

    public static void appendCsvHeader(StringBuilder sb) {
        sb.append("\"Name\",\"Key\"");
    }

    public void appendCsv(StringBuilder sb) {
        CliUtils.appendDoubleQuoteStringWithComma(sb, getName());
        CliUtils.appendDoubleQuoteString(sb, getKey());
    }

    public void appendFormattedOutput(StringBuilder sb) {
        PrettyUtils.appendLine(sb, "Name", getName());
        PrettyUtils.appendLine(sb, "Key", getKey());
    }

    /**
     * Works in two passes. The first pass takes the first element whose name matches ignoring
     * case, or whose key matches exactly. Only if that finds nothing does the second pass take the
     * first key ending in a dot plus the input, so input abc matches key x.y.abc. A null list or
     * blank input returns null. A matched element is cast, so it must be a NameKeyEntity.
     */
    public static NameKeyEntity findByNameOrKey(String nameOrKey, List<? extends KeyNameEntity> list) {
        NameKeyEntity item = null;
        if (list != null && StringUtils.isNotBlank(nameOrKey)) {
            for (KeyNameEntity vendor : list) {
                if (nameOrKey.equalsIgnoreCase(vendor.getName()) || nameOrKey.equals(vendor.getKey())) {
                    item = (NameKeyEntity)vendor;
                    break;
                }
            }
            if (item == null) {
                for (KeyNameEntity vendor : list) {
                    if (vendor.getKey().endsWith("." + nameOrKey)) {
                        item = (NameKeyEntity)vendor;
                        break;
                    }
                }
            }
        }
        return item;
    }
}
