/*
 * Turns the entities produced by an action into the command's final output and result message.
 * standardFinish picks one of three shapes (raw JSON, a header row plus one row per entity, or
 * label/value rows for a single entity), then renders it with the built-in formatter or the
 * client's CSV helper. If the file flag is set, it writes the content to a file and replaces the
 * message with the file name. For database requests, the same rows are also handed to the client's
 * table update. The other overloads wrap a single entity, a JSON object or a bare message into the
 * same result type.
 */
package com.galdalin.cli.cli.helpers;

import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.Constants;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.ExitResult2;
import com.galdalin.common.cli.entities.AbstractJsonEntity;
import com.galdalin.common.cli.entities.FieldDefinition;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;
import com.galdalin.system.cli.Action;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;
import org.json.simple.JSONObject;

/*Base helper with common access to the client and the standard finish handling of entity lists and
  single entities: output as json, csv or key/value rows, optional file output and database table update.*/
public class Helper
{
    /**
     * Shared client that all settings, flags, replace variables and output streams are read from;
     * subclasses reach it directly or through the small delegating getters below.
     */
    protected final AbstractClient client;

    protected Helper(AbstractClient client)
    {
        this.client = client;
    }

    protected boolean getVerbose()
    {
        return client.getVerbose();
    }

    protected boolean getDebug()
    {
        return client.getDebug();
    }

    protected String findReplace(String s) throws Exceptions.ClientException
    {
        return client.findReplace(s);
    }

    protected PrintStream getOut()
    {
        return client.getOut();
    }

    protected InputStream getIn()
    {
        return client.getIn();
    }

    /**
     * Builds the header labels in the field map's order, so column i lines up with the value that
     * getRow writes in column i. An entry with a null definition takes its label from the parent
     * and gets a definition generated in place. That lets the later getRow calls read the value
     * with a real definition. Without a parent, such an entry is an error.
     */
    private List<String> getHeaderRow(LinkedHashMap<String,FieldDefinition> fieldMap, AbstractJsonEntity parent)
        throws Exceptions.ClientException
    {
        List<String> list = new ArrayList<>();

        for (Map.Entry<String,FieldDefinition> entry : fieldMap.entrySet())
        {
            String s;

            if (entry.getValue() == null)
            {
                if (parent == null)
                {
                    throw new Exceptions.ClientException("Internal error. Available field definition not found for key " +
                                       entry.getKey() + ". A common mistake is the configuration key is not lowercase.");
                }

                s = parent.getFieldLabel(entry.getKey());
                // Replaces the value of a key that already exists, so the entry set being iterated
                // is not structurally changed.
                fieldMap.put(entry.getKey(), parent.generateFieldDefinition(entry.getKey()));
            }
            else
            {
                s = WordUtils.capitalize(entry.getValue().getName());
            }
            list.add(s);
        }

        return list;
    }


    /**
     * One value per field map entry, in the same order as the header row.
     */
    private List<String> getRow(AbstractJsonEntity entity, LinkedHashMap<String,FieldDefinition> fieldMap)
    {
        List<String> list = new ArrayList<>();

        for (Map.Entry<String,FieldDefinition> entry : fieldMap.entrySet())
        {
            list.add(entity.getFieldValueString(entry.getKey(), entry.getValue()));
        }

        return list;
    }

    /**
     * Produces two-element rows (label, value) for a single entity, in the shape that
     * getRowListAsString expects when not in CSV mode.
     */
    private List<List<String>> getKeyValueRows(AbstractJsonEntity entity, LinkedHashMap<String,FieldDefinition> fieldMap,
                                               AbstractJsonEntity parent)
    {
        // The entity's descriptor is set from the action metadata before any value is read.
        entity.setFieldDescriptor(client.getActionMetadata().getAvailableFieldDescriptor());
        List<List<String>> rowList = new ArrayList<>();
        String jsonPostFixName;
        String fieldName;
        boolean hasJsonPostFix;

        // Iterates over a copy of the keys because the loop may add the stripped base name as a
        // new key, which would break iteration over the live key set.
        for (String key : new ArrayList<>(fieldMap.keySet()))
        {
            jsonPostFixName = null;
            fieldName = key;
            hasJsonPostFix = AbstractJsonEntity.isFieldWithJsonPostfix(fieldName);

            // A key carrying the JSON postfix shares the definition of its base field. The label
            // gets the postfix added back, while the value is still read under the full postfixed
            // key.
            if (hasJsonPostFix)
            {
                jsonPostFixName = fieldName;
                fieldName = AbstractJsonEntity.removeJsonFieldPostfix(fieldName);
            }

            FieldDefinition fieldDefinition = fieldMap.get(fieldName);

            if ((fieldDefinition == null) && (parent != null))
            {
                fieldDefinition = parent.generateFieldDefinition(fieldName);
                fieldMap.put(fieldName, fieldDefinition);
            }

            String label;
            String value;

            if (fieldDefinition == null)
            {
                label = "not available";
            }
            else
            {
                label = fieldDefinition.getName();
            }

            if (hasJsonPostFix)
            {
                label = AbstractJsonEntity.addJsonFieldPostfix(label);
            }

            value = entity.getFieldValueString((jsonPostFixName == null) ? fieldName : jsonPostFixName, fieldDefinition);

            // Null values are always dropped. Empty values are dropped only for postfixed JSON
            // fields, so an empty plain field still shows as a label with a blank value.
            if ((value != null) && (!hasJsonPostFix || !value.isEmpty()))
            {
                List<String> list = new ArrayList<>(2);
                list.add(label);
                list.add(value);
                rowList.add(list);
            }
        }

        return rowList;
    }

    /*Used when no output type is set: rows as csv lines, or key and value pairs as aligned lines*/
    private String getRowListAsString(List<List<String>> rowList, boolean isCsv)
    {
        StringBuilder csvContent = new StringBuilder();

        for (List<String> list : rowList)
        {
            if (isCsv)
            {
                if (!list.isEmpty())
                {
                    for (String s : list)
                    {
                        CliUtils.appendDoubleQuoteStringWithComma(csvContent, s);
                    }

                    // Each value is written quoted and followed by a separator, so the last
                    // character of a non-empty row is that trailing separator and is overwritten
                    // to end the line; empty rows are skipped because there is nothing to
                    // overwrite.
                    csvContent.setCharAt(csvContent.length() - 1, '\n');
                }
            }
            else
            {
                // Key/value mode reads exactly positions 0 and 1 and lets PrettyUtils align them.
                PrettyUtils.appendLine(csvContent, list.get(0), list.get(1));
            }
        }

        return csvContent.toString();
    }

    /*If the entityList argument is empty, the json output is [] for a list and {} for a single entity.
      When the data is written to a file, the returned message names the file written*/
    protected ExitResult2 standardFinish(String message, List<? extends AbstractJsonEntity> entityList,
                                         AbstractJsonEntity parent, String nameIfDirectory,
                                         boolean asList) throws Exceptions.ClientException
    {
        // The filtered field map decides which columns appear and in what order. Helper methods
        // may add generated definitions to it while building rows.
        LinkedHashMap<String,FieldDefinition> fieldMap = client.getAvailableFieldsHelper().getFilteredAvailableFieldMap();
        boolean quiet = client.getFlag("quiet");
        boolean handleFileFlag = client.getFlag("file");
        boolean useFileMode = client.getFlag("append");
        boolean isMessageEmpty = "".equals(message);
        Constants.OUTPUT_TYPE outputType = client.getOutputType();
        boolean hasItemList = !entityList.isEmpty();
        List<List<String>> rowList = null;
        int itemCount = 0;
        String contentString;

        if (hasItemList)
        {
            // Real JSON is used only when the first entity supports it; otherwise JSON output
            // falls through to the row-based paths below.
            if ((outputType == Constants.OUTPUT_TYPE.JSON) && (entityList.get(0) != null) && (entityList.get(0).supportsRealJson()))
            {
                if (asList)
                {
                    contentString = client.getJsonForOutput(JsonUtils.getJsonArrayFromEntities(entityList));

                    // Even when JSON is the output, a table update still needs header and data
                    // rows, so they are built alongside.
                    if (isDatabaseRequest())
                    {
                        rowList = new ArrayList<>();
                        rowList.add(getHeaderRow(fieldMap, parent));

                        for (AbstractJsonEntity entity : entityList)
                        {
                            rowList.add(getRow(entity, fieldMap));
                        }
                    }
                }
                else
                {
                    contentString = client.getJsonForOutput(entityList.get(0).getJson());
                }
            }
            else if (asList)
            {
                rowList = new ArrayList<>();

                // When appending to a file that already exists, the header is left out so the file
                // does not get a second header row.
                if (!client.isExistingFileWithAppend())
                {
                    rowList.add(getHeaderRow(fieldMap, parent));
                }

                for (AbstractJsonEntity entity : entityList)
                {
                    rowList.add(getRow(entity, fieldMap));
                }

                if (outputType == null)
                {
                    contentString = getRowListAsString(rowList, true);
                }
                else
                {
                    // A set output type is rendered by the client's CSV helper, which is told
                    // whether append mode is off.
                    contentString = client.getCsvHelper().convertCsv(rowList, outputType, !useFileMode);
                }

                itemCount = entityList.size();
            }
            else
            {
                assert (!entityList.isEmpty());

                // The single-entity overloads pass a one-element list, so the rows kept here come
                // from that one entity.
                for (AbstractJsonEntity item : entityList)
                {
                    rowList = getKeyValueRows(item, fieldMap, parent);
                }

                if (outputType == null)
                {
                    contentString = getRowListAsString(rowList, false);
                }
                else
                {
                    contentString = client.getCsvHelper().convertCsv(rowList, outputType, !useFileMode);
                }
            }
        }
        //we have no item list or item
        else
        {
            //if it is json and we still have none, we want a blank array or object
            if (outputType == Constants.OUTPUT_TYPE.JSON)
            {
                // An empty result still yields valid JSON: [] when a list was requested, {} for a
                // single entity.
                if (asList)
                {
                    contentString = "[]";
                }
                else
                {
                    contentString = "{}";
                }
            }
            else
            {
                contentString = "";
            }
        }

        if (asList)
        {
            // Publishes the count as the listCount replacement variable, so later lines that
            // reference it get the value through findReplace.
            client.getReplaceMap().put("listCount", Integer.toString(itemCount));
        }

        /*message printed is the success message unless we are writing to a file, in which
          case it is the file name written*/
        String memoryMessage;
        boolean noContent = StringUtils.isBlank(contentString);

        if (handleFileFlag && (!noContent))
        {
            String fileName = client.getFileParameter();

            // A blank file parameter, or one whose file name part is literally null, writes
            // nothing; with an empty message the text is "Data discarded".
            if (StringUtils.isBlank(fileName) || (new File(fileName).getName().equals("null")))
            {
                memoryMessage = quiet ? "" : (isMessageEmpty ? "Data" : message) + " discarded";
            }
            else
            {
                File file = CliUtils.getFileWithDirectoryHanding(FileUtilities.getFile(fileName), nameIfDirectory);
                String absolutePath = file.getAbsolutePath();

                // The file always ends with a newline, so a later append starts on a fresh line.
                if (!contentString.endsWith("\n"))
                {
                     //this is to ensure the content has a newline at the end
                    contentString += "\n";
                }

                client.writeToFile(contentString, file, client.getEncodingParameter(), useFileMode);
                // Clearing the content means the returned result carries no content once it has
                // gone to the file. Example message: "Users appended to file: /tmp/out.csv", with
                // the path quoted only if it contains a space.
                contentString = null;
                memoryMessage = quiet ? "" : (isMessageEmpty ? "Data" : message) + (useFileMode ? " appended" : " written") +
                                " to file: " + (!absolutePath.contains(" ") ? absolutePath : CliUtils.quoteString(absolutePath));
                client.setRunFromHeaderAlreadyAdded(true);
            }
        }
        else
        {
            memoryMessage = quiet ? "" : (isMessageEmpty ? "" : message);
        }

        // The table update runs for list output, or when there was no content at all, and only for
        // database requests.
        if ((asList || noContent) && isDatabaseRequest())
        {
            String dbTableName = client.getDatabaseParameters().getDbTable();

            if (StringUtils.isNotBlank(dbTableName))
            {
                //print the current message before it is replaced by the table update result
                getOut().println(memoryMessage);

                if (entityList.isEmpty())
                {
                    memoryMessage = "The list has no rows. Request for table update ignored.";
                }
                else
                {
                    // rowList holds the header and data rows built above, which the client loads
                    // into the named table.
                    memoryMessage = client.handleCsvToDb(dbTableName, rowList);
                }
            }
        }

        return new ExitResult2(memoryMessage, contentString);
    }

    /**
     * List form with no parent; the entities are finished as a list.
     */
    protected ExitResult2 standardFinish(String message, List<? extends AbstractJsonEntity> entityList)
        throws Exceptions.ClientException
    {
        return standardFinish(message, entityList, null);
    }

    protected ExitResult2 standardFinish(String message, List<? extends AbstractJsonEntity> entityList,
                                         AbstractJsonEntity parent) throws Exceptions.ClientException
    {
        return standardFinish(message, entityList, parent, null, true);
    }

    protected ExitResult2 standardFinish(String message, AbstractJsonEntity entity) throws Exceptions.ClientException
    {
        return standardFinish(message, entity, null);
    }

    /**
     * Wraps the entity in a one-element list and finishes with asList false, which selects JSON
     * object or key/value row output.
     */
    protected ExitResult2 standardFinish(String message, AbstractJsonEntity entity, AbstractJsonEntity parent)
        throws Exceptions.ClientException
    {
        List<AbstractJsonEntity> list = new ArrayList<>();
        list.add(entity);
        return standardFinish(message, list, parent, null, false);
    }

    /**
     * Converts the JSON object for output and lets the client's standardFinishNew decide where the
     * text goes. The returned result holds only that message and empty content.
     */
    protected ExitResult2 standardFinish(String message, JSONObject jsonObject) throws Exceptions.ClientException
    {
        String contentString = client.getJsonForOutput(jsonObject);
        StringBuilder builder = new StringBuilder();
        builder.append(contentString);
        String memoryMessage = client.standardFinishNew(message, builder);
        return new ExitResult2(memoryMessage, "");
    }

    protected ExitResult2 standardFinish(String message)
    {
        return new ExitResult2(message,"");
    }

    /**
     * Removes spaces and lowercases, so "First Name" becomes "firstname".
     */
    public static String normalizedColumnId(String s)
    {
        return s.replace(" ", "").toLowerCase();
    }

    /**
     * True when a dbTable or propertyFile flag is set, except for the UPDATEPROPERTYFILE action,
     * which uses those flags for other purposes.
     */
    protected boolean isDatabaseRequest()
    {
        return (client.getFlag("dbTable") || client.getFlag("propertyFile")) &&
               !client.getActionMetadata().getName().equals(Action.UPDATEPROPERTYFILE.toString());
    }
}
