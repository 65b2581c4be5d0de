package com.galdalin.common.cli.parameters;

import com.galdalin.cli.cli.helpers.Helper;
import com.galdalin.common.cli.utils.CsvUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;

/**
 * Parses the value of a command-line parameter which designates selected columns. This does not advance any command-specific logic.
 */
public class ColumnsParameterParser
{
    /**
     * Held in normalized form because each modification is normalized the same way before it is
     * looked up here.
     */
    private final Set<String> allColumns;
    /**
     * Numeric indexes in the parameter string count positions in this list from 1, even when the
     * parse is absolute and the result starts empty.
     */
    private List<String> defaultColumns = new ArrayList<>();
    private String columnParameterString = "";
    private final Set<Integer> invalidColumnIndexes = new HashSet<>();
    private final Set<String> invalidColumnIds = new HashSet<>();
    /**
     * Stays null until parsing finishes; the getters use a non-null value as proof that parse()
     * has run.
     */
    private List<String> finalColumns = null;

    /**
     Constructs a {@code ColumnsParameterParser} with a collection of all available columns.
     The parser determines which columns are included or excluded based on the modifications
     applied to the default column set.

     @param allColumns a non-null collection of strings representing all available columns
     */
    public ColumnsParameterParser(Collection<String> allColumns)
    {
        Validate.notNull(allColumns, "allColumns cannot be null");
        this.allColumns = allColumns.stream().map(Helper::normalizedColumnId).collect(Collectors.toSet());
    }

    /**
     Sets the default columns for the parser. If this method is not called, an empty default list is used.

     @param defaultColumns a list of default column names
     @return the current instance of {@code ColumnsParameterParser} for method chaining
     */
    public ColumnsParameterParser withDefaultColumns(List<String> defaultColumns)
    {
        // Duplicates after normalization are dropped and the first occurrence is kept, so an index
        // counts distinct columns only. Defaults are not checked against the full column set.
        LinkedHashSet<String> uniqueColumns = defaultColumns.stream()
                .map(Helper::normalizedColumnId).collect(Collectors.toCollection(LinkedHashSet::new));
        this.defaultColumns = List.copyOf(uniqueColumns);
        return this;
    }

    /**
     Sets the command-line parameter string that specifies column modifications.

     @param columnParameterString the CLI parameter string specifying column modifications
     @return the current instance of {@code ColumnsParameterParser} for method chaining
     */
    public ColumnsParameterParser withColumnParameterString(String columnParameterString)
    {
        // A null value makes parsing fail at the relative check. The empty default keeps the
        // default columns unchanged.
        this.columnParameterString = columnParameterString;
        return this;
    }

    /**
     Parses the column parameter string and applies modifications to the default columns.

     @return the current instance of {@code ColumnsParameterParser}, allowing method chaining
     */
    public ColumnsParameterParser parse()
    {
        processColumnParameterString();
        return this;
    }

    /**
     Processes a command-line parameter string that specifies column modifications.
     The resulting list of columns can start either from the default columns (if modifications are relative to defaults) or from an empty set.
     The method handles the following prefixes:
     <ul>
         <li>'+' switches to additive mode; the column and following unprefixed columns are ADDED</li>
         <li>'-' switches to removal mode; the column and following unprefixed columns are REMOVED</li>
         <li>Without a prefix, the current mode is kept (additive at the start).</li>
     </ul>

     Supports both column names and numeric indexes, where numbers refer to positions in the default columns list.
     The modifications are considered "relative" if the parameter string is empty or contains either a + or -
     character. Otherwise, the parameter string should be considered "absolute". In other words, for absolute
     parameter strings, the starting list of columns is empty and only consists of user-defined additions.
     Invalid column names and indexes are collected and can be retrieved after parsing.
     */
    public void processColumnParameterString()
    {
        // Example: defaults [a, b, c] with "-b,c" start from all defaults and give [a]. "c,a" has
        // no sign, so it starts empty and gives [c, a].
        LinkedHashSet<String> result = areModificationsRelativeToDefaultColumns()
                ? new LinkedHashSet<>(defaultColumns)
                : new LinkedHashSet<>();
        // The mode carries over to later unprefixed entries until another sign appears.
        boolean isAdditiveMode = true;
        for(String modification : CsvUtilities.csvDataAsListWithSingleQuote(columnParameterString))
        {
            // Blank entries are ignored rather than reported as invalid.
            if(modification.isBlank())
            {
                continue;
            }

            // Normalized the same way as allColumns and the defaults, so lookups compare like with
            // like.
            modification = Helper.normalizedColumnId(modification);

            //--------------------------------------------------------------------------------
            // Check for prefixes. If no prefix is present, the current mode is kept
            //--------------------------------------------------------------------------------
            if(modification.startsWith("+"))
            {
                isAdditiveMode = true;
                //------------------------------------------------
                // Everything after the '+' is meaningful
                //------------------------------------------------
                modification = modification.substring(1);
            }
            else if(modification.startsWith("-"))
            {
                isAdditiveMode = false;
                //------------------------------------------------
                // Everything after the '-' is meaningful
                //------------------------------------------------
                modification = modification.substring(1);
            }

            // An unresolved entry changes nothing in the result; it is recorded in one of the
            // invalid sets instead.
            String columnId = determineColumnId(modification);
            if(columnId != null)
            {
                if(isAdditiveMode)
                {
                    // Adding a column already present keeps its current position. A column removed
                    // and then added again moves to the end.
                    result.add(columnId);
                }
                else
                {
                    result.remove(columnId);
                }
            }
        }
        // Stored as an immutable copy. A non-null value here is what marks the parser as parsed.
        finalColumns = List.copyOf(result);
    }

    /**
     Determines whether the column modifications provided in {@code columnParameterString}
     should be considered relative to {@code defaultColumns}.

     <p>
     The modifications are considered "relative" if the parameter string is empty
     or contains either a + or -  character. Otherwise, the parameter string
     should be considered "absolute". In other words, for absolute parameter strings,
     the starting list of columns is empty and only consists of user-defined additions.
     </p>

     @return {@code true} if modifications should be considered relative to {@code defaultColumns};
     {@code false} otherwise.
     */
    public boolean areModificationsRelativeToDefaultColumns()
    {
        // A single '+' or '-' anywhere makes the whole string start from the defaults, including
        // entries that come before it.
        return columnParameterString.isEmpty()
                ||  columnParameterString.contains("+")
                    || columnParameterString.contains("-");
    }

    /**
     Resolves a column modification string to its corresponding column ID.
     Handles both direct column IDs and special suffixed IDs (those ending with "_json").

     @param modification the column modification string, either a direct column ID (can end with _json)
     or a numeric index (1-based, starting at 1)
     @return the resolved column ID, or {@code null} if the modification is invalid
     */
    private String determineColumnId(String modification)
    {
        String columnId;
        // The suffix is stripped and the base is resolved first, so "2_json" with defaults [a, b]
        // gives "b_json". An unknown base is recorded as invalid without the suffix.
        if(modification.endsWith("_json"))
        {
            columnId = modification.substring(0, modification.length() - "_json".length());
            String baseColumnId = determineColumnId(columnId);
            return baseColumnId == null ? null : baseColumnId + "_json";
        }
        // A number too large for int fails parsing and is then checked as a column name.
        try
        {
            //----------------------------------------------------------------
            // Try to parse as a number; error condition triggers catch block
            //----------------------------------------------------------------
            int number = Integer.parseInt(modification);
            //--------------------------------------------------------------
            // If has index of default columns list, get the corresponding value
            //--------------------------------------------------------------
            if(number - 1 >= 0 && number - 1 < defaultColumns.size())
            {
                columnId = defaultColumns.get(number - 1);
            }
            else
            {
                invalidColumnIndexes.add(number);
                columnId = null;
            }
        }
        catch(NumberFormatException e)
        {
            //----------------------------------------------------------------------
            // Happy path! If has an entry in all columns, mark as a valid column id
            //----------------------------------------------------------------------
            if(allColumns.contains(modification))
            {
                columnId = modification;
            }
            else
            {
                invalidColumnIds.add(modification);
                columnId = null;
            }
        }
        return columnId;
    }

    /**
     Returns the set of invalid column IDs encountered during parsing.

     @return a set of invalid column IDs
     @throws IllegalStateException if {@code parse()} has not been called
     */
    public Set<String> getInvalidColumnIds()
    {
        verifyParseCalled();
        // Returns the internal set, not a copy.
        return invalidColumnIds;
    }

    /**
     Returns the set of column indexes that were not recognized during parsing.

     @return a set of unknown column indexes
     @throws IllegalStateException if {@code parse()} has not been called
     */
    public Set<Integer> getInvalidColumnIndexes()
    {
        verifyParseCalled();
        return invalidColumnIndexes;
    }

    /**
     Returns the final list of columns after applying all modifications.

     @return the final list of columns
     @throws IllegalStateException if {@code parse()} has not been called
     */
    public List<String> getFinalColumns()
    {
        verifyParseCalled();
        return finalColumns;
    }

    /**
     Ensures that the parsing process has been executed before accessing results.

     @throws IllegalStateException if {@code parse()} has not been called
     */
    private void verifyParseCalled()
    {
        if(finalColumns == null)
        {
            throw new IllegalStateException("parse() must be called before getFinalColumns()");
        }
    }
}
