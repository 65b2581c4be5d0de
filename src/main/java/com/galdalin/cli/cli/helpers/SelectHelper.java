/*
 * Filters entities against select patterns given as a select parameter, with one pattern per
 * field. get returns null when select was not given, so callers must check before use. The first
 * call to select reads the literal, negative and exact options. It also takes the field descriptor
 * from that first entity and compiles the patterns, so the same patterns are applied to every
 * later entity.
 */
package com.galdalin.cli.cli.helpers;

import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.AbstractJsonEntity;
import com.galdalin.common.cli.entities.FieldDescriptor;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*note: each select entry is compiled into a pattern for its field, as a literal pattern when the
  literal option is set, otherwise as a regular expression.*/
public class SelectHelper extends Helper
{
    protected Map<String,String> map;
    protected Map<String,Pattern> patternMap;
    protected FieldDescriptor fieldDescriptor;
    protected boolean exact;
    protected boolean literal;
    protected boolean negative;

    protected SelectHelper(AbstractClient client, Map<String,String> map)
    {
        super(client);
        this.map = map;
    }

    /**
     * The select values are parsed into a field-to-pattern map using ":" as the separator.
     */
    public static SelectHelper get(AbstractClient client)
    {
        SelectHelper helper = null;

        if (client.getParseHelper().getJsapResult().userSpecified("select"))
        {
            helper = new SelectHelper(client, client.getArrayParameterAsMap("select",
                                             false, ":", true, true));
        }

        return helper;
    }

    public boolean select(AbstractJsonEntity entity) throws Exceptions.ParameterClientException
    {
        boolean selected = true;

        // Lazy set-up on the first entity; later entities are assumed to share its field
        // descriptor.
        if (fieldDescriptor == null)
        {
            fieldDescriptor = entity.getFieldDescriptor();
            literal = client.hasOption("literal");
            negative = client.hasOption("negative");
            exact = client.hasOption("exact");
            getPatternMap(); //populate on first entity use
        }

        for (Map.Entry<String,Pattern> entry : patternMap.entrySet())
        {
            String fieldValue = entity.getFieldValueString(entry.getKey());
            Matcher matcher = entry.getValue().matcher(fieldValue);

            // Exact requires the whole value to match and otherwise any substring match counts.
            // Example: pattern abc selects "xabcx" unless exact is set. With negative, any
            // matching field rejects the entity; without it, every field must match.
            if ((exact && matcher.matches()) || (!exact && matcher.find()))
            {
                if (negative)
                {
                    selected = false;
                }
            }
            else if (!negative)
            {
                selected = false;
            }

            //no reason to continue if we are not selected.
            if (!selected)
            {
                break;
            }
        }

        return selected;
    }

    /**
     * Every select field must exist in the descriptor, or a parameter exception is raised. With
     * literal set, "a.b" matches only a real dot; otherwise it is a regular expression, and
     * invalid syntax throws PatternSyntaxException.
     */
    protected void getPatternMap() throws Exceptions.ParameterClientException
    {
        patternMap = new HashMap<>();

        for (Map.Entry<String,String> entry : map.entrySet())
        {
            if (fieldDescriptor.contains(entry.getKey()))
            {
                patternMap.put(entry.getKey(), (this.literal) ?
                      Pattern.compile(entry.getValue(), Pattern.LITERAL) : Pattern.compile(entry.getValue()));
            }
            else
            {
                throw new Exceptions.ParameterClientException(AbstractClient.getNotAvailableColumnMessage(entry.getKey()));
            }
        }
    }
}
