/*
 * Describes a task type, identified by its plugin key rather than by an id, with optional
 * categories and an optional CLI alias set after construction. appendCsv writes these in the
 * column order of getCsvHeader.
 */
package com.galdalin.bamboo.cli.objects;

import com.galdalin.common.cli.entities.IdNameDescriptionEntity;
import com.galdalin.common.cli.utils.CliUtils;

import java.util.List;

/**
 * Task type: its plugin key, name, description, categories and CLI alias.
 */
public class RemoteTaskType extends IdNameDescriptionEntity {

    protected final String key;
    protected List<String> categoryList;
    protected TaskAlias alias;

    public RemoteTaskType(String key, String name, String description) {
        // The id is passed as null because task types are identified by key.
        super(null, name, description);
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setCategoryList(List<String> categoryList) {
        this.categoryList = categoryList;
    }

    public void setAlias(TaskAlias alias) {
        this.alias = alias;
    }

    public static String getCsvHeader() {
        return "\"Key\",\"Name\",\"Description\",\"Categories\",\"Alias\"";
    }

    @Override
    public void appendCsv(StringBuilder msg) {
        CliUtils.appendDoubleQuoteStringWithComma(msg, key);
        CliUtils.appendDoubleQuoteStringWithComma(msg, getName());
        CliUtils.appendDoubleQuoteStringWithComma(msg, getDescription());
        // The categories are joined into one cell; the alias cell is empty when no alias was set.
        CliUtils.appendDoubleQuoteStringWithComma(msg, CliUtils.listToSeparatedString(categoryList));
        CliUtils.appendDoubleQuoteString(msg, alias == null ? "" : alias.toString());
    }
}
