/*
 * Builds and caches the ordered map of output columns for a client action from the "columns"
 * parameter. On the first call, getFilteredAvailableFieldMap parses the parameter and fetches the
 * columns available for the output format. It then resolves each selected entry by name or by
 * 1-based position, adding it or, with a leading '-', removing it from the defaults. Finally it
 * pairs each surviving column with its field definition. The map and availableList are instance
 * state, so later calls reuse the first result.
 */
package com.galdalin.common.cli.helpers;

import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.FieldDefinition;
import com.galdalin.common.cli.entities.FieldDescriptor;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class AvailableFieldsHelper extends com.galdalin.cli.cli.helpers.Helper {
    /**
     * Null until the first getFilteredAvailableFieldMap call; its insertion order follows the
     * normalized column list.
     */
    protected LinkedHashMap<String, FieldDefinition> fieldMap;

    /**
     * Set while the parameters are normalized, and initializeFieldMap reads it afterwards, so
     * normalization must run first.
     */
    private List<String> availableList;

    public AvailableFieldsHelper(AbstractClient client) {
        super(client);
    }

    public LinkedHashMap<String, FieldDefinition> getFilteredAvailableFieldMap() throws Exceptions.ClientException {
        // The map is built once; parameters changed after the first call do not rebuild it.
        if (fieldMap==null) {
            List<String> normalizedList = getNormalizedColumnListFromParameters();
            initializeFieldMap(normalizedList);
        }

        return fieldMap;
    }

    private void initializeFieldMap(List<String> normalizedColumnList) {
        fieldMap = new LinkedHashMap<>();

        FieldDescriptor fd = client.getActionMetadata().getAvailableFieldDescriptor();

        for (String entry : normalizedColumnList) {
            // Columns with a field descriptor map to their definition; the others are kept with a
            // null value only if they are in availableList, and dropped otherwise.
            if (fd.contains(entry)) {
                fieldMap.put(entry, fd.getFieldDefinition(entry));
            }
            else {
                // Include standard fields
                if (availableList!=null && availableList.contains(entry)) {
                    fieldMap.put(entry, null);
                }
            }
        }
    }

    private List<String> getNormalizedColumnListFromParameters() throws Exceptions.ParameterClientException {
        String columns = client.getStringOrNull("columns");

        // if it starts with '-', the columns are removed from the ones selected by default
        boolean doRemove = columns!=null && columns.startsWith("-");
        // For example "-2,name" turns on remove mode and leaves "2,name" to be parsed.
        if (doRemove) {
            columns = columns.substring(1);
        }

        List<String> columnList = columns==null ? null:CsvUtilities.csvDataAsListWithSingleQuote(columns);

        // The available columns depend on the output format value, whether -f was given
        // explicitly, and the bestView flag.
        availableList = client.getActionMetadata().getColumnsForOutputFormat(
            client.getInteger("outputFormat"),
            client.getFlag("outputFormat"), // To make the difference between user defined -f and default generated -f
            client.getFlag("bestView"));

        if (client.getDebug()) {
            client.getOut().println("column available list before update: " + availableList);
        }

        List<String> list = getNormalizedColumnList(
                availableList,
                columnList,
                doRemove);

        if (list.isEmpty() && columnList!=null) {
            throw new Exceptions.ParameterClientException("No valid columns found in the columns parameter specified. Use -v or --verbose for more information.");
        }

        if (client.getDebug()) {
            client.getOut().println("column normalized: " + list);
        }

        return list;
    }

    private List<String> getNormalizedColumnList(List<String> availableList, List<String> columnList, boolean doRemove) throws Exceptions.ParameterClientException {
        List<String> list;
        if (availableList==null) {
            list = new ArrayList<>();
            if (columnList!=null) {
                for (String entry : columnList) {
                    list.add(normalizedColumnId(entry));
                }
            }
        }
        else {
            if (columnList==null) {
                // With no columns parameter the available list object itself is returned as the
                // selection.
                list = availableList;
            } else {
                // if (doRemove) start with all availableList
                list = doRemove ? new ArrayList<>(availableList):new ArrayList<>();

                // For each column selected:
                for (String entry : columnList) {
                    // If column selected is an integer (position number)
                    Integer number = CliUtils.getInteger(entry, null);
                    // Entries that are not integers are matched by normalized column id against
                    // availableList.
                    if (number == null) {
                        String normalized = normalizedColumnId(entry);
                        // If the normalized column ID is found in the normalized availableList
                        if (availableList.contains(normalized)) {
                            // If no doRemove, add to list. Otherwise, remove it from the list
                            if (doRemove) {
                                list.remove(normalized);
                            }
                            else {
                                // Selecting the same column twice adds it twice; the map built
                                // later keeps a single key for it.
                                list.add(normalized);
                            }
                        } else {
                            if (!client.getQuiet()) {
                                client.getOut().println(AbstractClient.getNotAvailableColumnMessage(entry) + " Ignore.");
                            }
                        }
                    }
                    else {
                        // The column selected is a position number
                        if (number <= 0) {
                            // Zero or negative positions stop processing with an error, while
                            // names not found and positions past the end are only reported (unless
                            // quiet) and skipped.
                            throw new Exceptions.ParameterClientException(
                                    number + " is an invalid column number. It must be a positive number.");
                        }
                        // Positions are 1-based: with availableList [id, name, size], "-2" removes
                        // name to give [id, size], and "3" adds size.
                        if (number <= availableList.size()) {
                            // If it is a given position number
                            if (doRemove) {
                                list.remove(availableList.get(number - 1));
                            } else {
                                list.add(availableList.get(number - 1));
                            }
                        } else {
                            if (!client.getQuiet()) {
                                client.getOut().println(AbstractClient.getNotAvailableColumnMessage(entry) + " Ignore.");
                            }
                        }
                    }
                }
            }
        }
        // An empty result is an error only when a columns parameter was given; with no parameter
        // an empty list is returned.
        if (list.isEmpty() && columnList!=null) {
            throw new Exceptions.ParameterClientException("No valid columns found in the columns parameter specified. Use -v or --verbose for more information.");
        }
        return list;
    }

}
