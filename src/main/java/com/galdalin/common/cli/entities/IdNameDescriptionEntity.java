/*
 * Adds a free-text description to an id and name, extending CSV, formatted-text and JSON output
 * with a third Description column or line. Header, empty-field and row methods all agree on three
 * columns in id, name, description order, and lookup by description mirrors the name search of the
 * parent.
 */
package com.galdalin.common.cli.entities;

import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.Comparator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class IdNameDescriptionEntity extends IdNameEntity
{
	protected String description;

	public IdNameDescriptionEntity()
	{
		super();
	}

	public IdNameDescriptionEntity( Long id, String name )
	{
		super( id, name );
	}

	public IdNameDescriptionEntity( Long id, String name, String description )
	{
		super( id, name );
		this.description = description;
	}

	public IdNameDescriptionEntity( JSONObject json )
	{
		this( JsonUtils.getLong( json, "id" ), JsonUtils.getString( json, "name" ), JsonUtils.getString( json, "description" ) );
	}

	public static void appendCsvHeader( StringBuilder sb )
	{
		sb.append( "\"Id\",\"Name\",\"Description\"" );
	}

	public static void appendCsvHeader( StringBuilder sb, String prefix )
	{
		// With prefix "Filter" the header reads "Filter Id","Filter Name","Filter Description".
		sb.append( "\"" + prefix + " Id\",\"" + prefix + " Name\",\"" + prefix + " Description\"" );
	}

	public static void appendEmptyFields( StringBuilder sb )
	{
		// Three blanks match the three header columns when no entity is present.
		CliUtils.appendEmptyFields( sb, 3 );
	}

	@Override
	public void appendFormattedOutput( StringBuilder sb )
	{
		appendFormattedOutput( sb, 0 );
	}

	@Override
	public void appendFormattedOutput( StringBuilder sb, int sectionOffset )
	{
		PrettyUtils.appendLine( sb, "Id", getIdString(), sectionOffset );
		PrettyUtils.appendLine( sb, "Name", getName(), sectionOffset );
		PrettyUtils.appendLine( sb, "Description", getDescription(), sectionOffset );
	}

	/**
	 * Adds three label and value entries to the given array instead of text, in the same order as
	 * the text output.
	 */
	public void appendFormattedOutput( JSONArray childArray )
	{
		PrettyUtils.appendJson( childArray, "Id", getIdString() );
		PrettyUtils.appendJson( childArray, "Name", getName() );
		PrettyUtils.appendJson( childArray, "Description", getDescription() );
	}

	@Override
	public void appendCsv( StringBuilder sb )
	{
		// The parent writes id and name; the comma here separates them from the quoted
		// description.
		super.appendCsv( sb );
		sb.append( "," );
		CliUtils.appendDoubleQuoteString( sb, getDescription() );
	}

	// appends id and name only
	public void appendCsvNoDescription( StringBuilder sb )
	{
		super.appendCsv( sb );
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}

	@Override
	public JSONObject getJson()
	{
		JSONObject json = new JSONObject();
		// A new object is built on each call, with the id stored as a string or null.
		json.put( "id", getIdString() );
		json.put( "name", getName() );
		json.put( "description", getDescription() );

		return json;
	}

	// find entity with matching description
	public static IdNameDescriptionEntity findByDescription( String compareTo, List<? extends IdNameDescriptionEntity> entityList, boolean ignoreCase )
	{
		if ( entityList != null && compareTo != null )
		{
			for ( IdNameDescriptionEntity entity : entityList )
			{
				// The first match wins; entities with a null description never match in either
				// mode.
				if ( ( !ignoreCase && compareTo.equals( entity.getDescription() ) ) || ( ignoreCase && compareTo.equalsIgnoreCase( entity.getDescription() ) ) )
				{
					return entity;
				}
			}
		}
		return null;
	}

	public static Comparator<? extends IdNameDescriptionEntity> comparator = new Comparator<IdNameDescriptionEntity>()
	{
		@Override
		public int compare( IdNameDescriptionEntity o1, IdNameDescriptionEntity o2 )
		{
			// Uses the name comparison inherited from IdNameEntity, so this orders by name, not
			// description.
			return o1.compareTo( o2 );
		}
	};
}
