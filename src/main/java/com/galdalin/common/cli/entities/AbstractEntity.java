/*
 * Base for entities that render themselves as CSV rows, aligned text or JSON, with every render
 * hook an empty no-op for subclasses to override. The plain overloads do the real work;
 * getFormattedOutput and debug wrap appendFormattedOutput, adding a trailing newline that println
 * then follows with another. Entity name, plural and property request path all derive from the
 * class name, and getPrimaryEntityKey feeds both the property request and the entity-property
 * columns.
 */
package com.galdalin.common.cli.entities;

import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.io.PrintStream;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public abstract class AbstractEntity
{
	public void appendCsv( StringBuilder sb )
	{

	}

	/**
	 * When a helper is given, nothing is written here; only a null helper falls back to the plain
	 * overload, so subclasses that format dates override this version.
	 */
	public void appendCsv( StringBuilder sb, DateFormatHelper dateFormatHelper ) throws Exceptions.ClientException
	{
		if (dateFormatHelper == null )
			appendCsv( sb );
	}

	public void appendFormattedOutput( StringBuilder sb )
	{

	}

	public void appendFormattedOutput( StringBuilder sb, DateFormatHelper dateFormatHelper )
	{
		if (dateFormatHelper == null )
			appendFormattedOutput( sb );
	}

	public String getFormattedOutput()
	{
		StringBuilder sb = new StringBuilder();
		appendFormattedOutput( sb );
		sb.append( '\n' );
		return sb.toString();
	}

	public String getFormattedOutput( DateFormatHelper dateFormatHelper )
	{
		StringBuilder sb = new StringBuilder();
		appendFormattedOutput( sb, dateFormatHelper );
		sb.append( '\n' );
		return sb.toString();
	}

	public void setReplacementVariables( Map<String, String> replaceMap )
	{

	}

	/**
	 * Requires a non-null client; its replace map goes to the map overload, which does nothing
	 * unless overridden.
	 */
	public void setReplacementVariables( AbstractClient client )
	{
		setReplacementVariables( client.getReplaceMap() );
	}

	// Something with an ID or other identifier that needs to be appended to all other fields
	public void appendCsvHeaderForPrefix( StringBuilder sb )
	{

	}

	public void appendCsvForPrefix( StringBuilder sb )
	{

	}

	public void appendFormattedOutputForPrefix( StringBuilder sb )
	{

	}

	public void appendCsvHeaderForEntityProperty( StringBuilder sb )
	{
		sb.append( CliUtils.doubleQuoteString( getEntityName() ) );
	}

	public void appendCsvForEntityProperty( StringBuilder sb )
	{
		CliUtils.appendDoubleQuoteStringWithComma( sb, getPrimaryEntityKey() );
	}

	public void appendFormattedOutputForEntityProperty( StringBuilder sb )
	{
		PrettyUtils.appendLine( sb, getEntityName(), getPrimaryEntityKey() );
	}

	/**
	 * Returns the part of the class name after "Remote" (Dashboard for RemoteDashboard)
	 * (or name of subclass if subclass overrides this method)
	 */
	public String getEntityName()
	{
		// The fully qualified name is searched, so the text after the first "Remote" anywhere in
		// it is used; with no "Remote" the result is empty and the plural becomes just "s".
		return StringUtils.substringAfter( this.getClass().getName(), "Remote" );
	}

	/**
	 * Returns entity name in lowercase
	 */
	public String getEntityNameLower()
	{
		return getEntityName().toLowerCase();
	}

	/**
	 * Returns entity name in lowercase plus "s"
	 */
	public String getEntityNamePlural()
	{
		return getEntityName().toLowerCase() + 's';
	}

	public String getEntityPropertyRequest()
	{
		// For name "Dashboard" and key "42" this yields "/dashboard/42/properties/"; with the
		// default null key the middle segment reads "null".
		return "/" + getEntityNameLower() + "/" + getPrimaryEntityKey() + "/properties/";
	}

	/**
	 * Returns key string
	 */
	public String getPrimaryEntityKey()
	{
		return null;
	}

	public boolean supportsRealJson()
	{
		return false;
	}

	public JSONObject getJson()
	{
		return null;
	}

	public void debug()
	{
		debug( System.out );
	}

	public void debug( PrintStream out )
	{
		out.println( getFormattedOutput() );
	}

	public void debug( DateFormatHelper dateFormatHelper )
	{
		debug( System.out, dateFormatHelper );
	}

	public void debug( PrintStream out, DateFormatHelper dateFormatHelper )
	{
		out.println( getFormattedOutput( dateFormatHelper ) );
	}
}
