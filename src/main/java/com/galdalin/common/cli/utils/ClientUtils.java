package com.galdalin.common.cli.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ClientUtils
{
    public static String appendQueryTerm(String query, String newTerm)
    {
        String result;
        if (StringUtils.isBlank(newTerm))
        {
            result = query;
        }
        else if (StringUtils.isBlank(query))
        {
            result = newTerm;
        }
        else // Neither is blank
        {
            result = appendQueryTermNotBlank(query, newTerm);
        }
        return result;
    }
    
    public static String appendQueryTermNotBlank(String query, String newTerm)
    {
        String result;
        // A query holding order by, with a new term lacking one, is swapped into the new-term slot so its order by ends up last.
        // For example, ("a order by b", "c") gives "(c) and (a ) order by b".
        if (hasOrderBy(query) && !hasOrderBy(newTerm))
        {
            result = appendQueryTermNotBlank(newTerm, query);
        }
        else
        {
            Matcher matcher = Pattern.compile("(.*?)(order +by.*)").matcher(newTerm);
            if (matcher.matches())
            {
                result = "(" + query + ") and (" + matcher.group(1) + ") " + matcher.group(2);
            }
            else // No order by in the new term
            {
                result = "(" + query + ") and (" + newTerm + ")";
            }
        }
        return result;
    }

	public static boolean hasOrderBy(String cql)
	{
		// Matches lowercase "order" and "by" only, with one or more spaces between them.
		return cql.matches(".*order +by.*");
	}
}
