/*
 * Supplies one list entry, an optional second entry and optional positions as named replacement
 * variables for an entity. The constructor fixes the entries and names. setIndex and setIndex2 may
 * be called later, but must come before setReplacementVariables for their values to be added.
 */
package com.galdalin.cli.cli.objects;

import com.galdalin.common.cli.entities.AbstractEntity;

import java.util.Map;

public class RunFromListEntity extends AbstractEntity
{
    protected final String entry;
    protected final String entry2;
    protected final String variableName;
    protected final String variable2Name;
    protected final String indexPrefix;
    /**
     * Boxed so that an index that was never set can be told apart from zero.
     */
    protected Integer index;
    protected Integer index2;

    public RunFromListEntity(String entry, String entry2, String variableName, String variable2Name, String indexPrefix)
    {
        this.entry = entry;
        this.entry2 = entry2;
        this.variableName = variableName;
        this.variable2Name = variable2Name;
        this.indexPrefix = indexPrefix;
    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap)
    {
        // Nothing is added unless a first variable name is set; the second name and entry are then
        // put without a null check.
        if (variableName != null) {
            replaceMap.put(variableName, entry);
            replaceMap.put(variable2Name, entry2);
            // Positions go under the prefix and the prefix plus '2', so prefix 'i' gives keys 'i'
            // and 'i2'. An index that was never set stays null and is skipped.
            if (indexPrefix != null) {
                if (index != null)
                    replaceMap.put(indexPrefix, Integer.toString(index));
                if (index2 != null)
                    replaceMap.put(indexPrefix + "2", Integer.toString(index2));
            }
        }
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public void setIndex2(int index2)
    {
        this.index2 = index2;
    }
}
