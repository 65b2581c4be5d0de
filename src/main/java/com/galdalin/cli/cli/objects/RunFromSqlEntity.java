/*
 * Exposes one row's field values and the SQL parameter text as replacement variables for an
 * entity.
 */
package com.galdalin.cli.cli.objects;

import com.galdalin.common.cli.entities.AbstractEntity;

import java.util.Map;

public class RunFromSqlEntity extends AbstractEntity
{
    protected final Map<String, String> fieldValueMap;
    protected final String sqlParameters;

    public RunFromSqlEntity(Map<String, String> fieldValueMap, String sqlParameters)
    {
        this.fieldValueMap = fieldValueMap;
        this.sqlParameters = sqlParameters;
    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap)
    {
        // field names are used as variable names with blanks removed
        if (fieldValueMap != null)
            for(Map.Entry<String, String> entry : fieldValueMap.entrySet())
                replaceMap.put(entry.getKey().replace(" ", ""), entry.getValue());

        // Put last and unconditionally, so it overwrites any field whose name collapses to
        // 'sqlParameters', and it is put even when null.
        replaceMap.put("sqlParameters", sqlParameters);
    }
}
