/*
 * Extends the id entity with a name, writing id and name as two CSV columns or two labelled lines.
 * findByNameOrId runs the name search over the whole list before the id search, and natural
 * ordering and the shared comparator both compare names, so every entity sorted must have a name.
 */
package com.galdalin.common.cli.entities;

import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.json.simple.JSONObject;

// entities can often be referenced by either name or ID, so these helpers find
// an entity in a list by name or id and return lists of names

public class IdNameEntity extends IdEntity implements Comparable<IdNameEntity>
{
	/**
	 * Plain text shown in output and used for lookups and ordering; may be null.
	 */
	protected String name;

	public IdNameEntity()
	{
		super();
	}

	public IdNameEntity( Long id, String name )
	{
		super( id );
		this.name = name;
	}

	public IdNameEntity( JSONObject json )
	{
		this( JsonUtils.getLong( json, "id" ), JsonUtils.getString( json, "name" ) );
	}

	public static void appendCsvHeader( StringBuilder sb )
	{
		sb.append( "\"Id\",\"Name\"" );
	}

	public static void appendCsvHeader( StringBuilder sb, String prefix )
	{
		// With prefix "Filter" this writes "Filter Id","Filter Name".
		sb.append( "\"" + prefix + " Id\",\"" + prefix + " Name\"" );
	}

	public static void appendEmptyFields( StringBuilder sb )
	{
		// Two blanks keep rows aligned with the two header columns when no entity is present.
		CliUtils.appendEmptyFields( sb, 2 );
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
	}

	public void appendFormattedOutput( StringBuilder sb, String prefix )
	{
		// Filter Id:, Permission Scheme Id:
		PrettyUtils.appendLine( sb, prefix + " id", getId() );
		PrettyUtils.appendLine( sb, prefix + " name", getName() );
	}

	@Override
	public void appendCsv( StringBuilder sb )
	{
		// Writes the two columns named by appendCsvHeader, id first.
		CliUtils.appendDoubleQuoteStringWithComma( sb, getId() );
		CliUtils.appendDoubleQuoteString( sb, getName() );
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	// do not ignore case on this one
	public static <T extends IdNameEntity> T findByName( String compareTo, Collection<? extends T> entityList )
	{
		return findByName( compareTo, entityList, false );
	}

	// do ignore case on this one
	public static <T extends IdNameEntity> T findByNameIgnoreCase( String compareTo, Collection<? extends T> entityList )
	{
		return findByName( compareTo, entityList, true );
	}

	// find entity with matching name
	public static <T extends IdNameEntity> T findByName( String compareTo, Collection<? extends T> entityList, boolean ignoreCase )
	{
		if ( entityList != null && compareTo != null )
		{
			for ( T entity : entityList )
			{
				// A null list or name yields null; an entity with a null name never matches, and
				// the first match in iteration order is returned.
				if ( ( !ignoreCase && compareTo.equals( entity.getName() ) ) || ( ignoreCase && compareTo.equalsIgnoreCase( entity.getName() ) ) )
				{
					return entity;
				}
			}
		}
		return null;
	}

	public static <T extends IdNameEntity> T findByNameOrId( String compareTo, List<? extends T> entityList )
	{
		return findByNameOrId( compareTo, entityList, false );
	}

	public static <T extends IdNameEntity> T findByNameOrIdIgnoreCase( String compareTo, List<? extends T> entityList )
	{
		return findByNameOrId( compareTo, entityList, true );
	}

	// find entity with matching name or ID
	public static <T extends IdNameEntity> T findByNameOrId( String compareTo, List<? extends T> entityList, boolean ignoreCase )
	{
		// Names are checked across the whole list before any id, so for input "7" an entity named
		// "7" wins over another whose id is 7.
		T returnEntity = findByName( compareTo, entityList, ignoreCase );

		if ( returnEntity == null )
		{
			// The id lookup compares getIdString, so it matches numeric ids given as text.
			returnEntity = findById( compareTo, entityList );
		}

		return returnEntity;
	}

	public static List<String> getNameList( Collection<? extends IdNameEntity> objectList )
	{
		List<String> nameList = new ArrayList<String>();

		// A null collection gives an empty list; null names are kept as null entries.
		if( objectList != null )
			for ( IdNameEntity object : objectList )
			{
				nameList.add( object.getName() );
			}

		return nameList;
	}

	public static String getNameListAsString( Collection<? extends IdNameEntity> objectList )
	{
		return CliUtils.listToSeparatedString( getNameList( objectList ), "," );
	}

	public static String getNameListAsStringWithCommaBlank( Collection<? extends IdNameEntity> objectList )
	{
		// Same names, joined with the default separator of CliUtils instead of a bare comma.
		return CliUtils.listToSeparatedString( getNameList( objectList ) );
	}

	@Override
	public int compareTo( IdNameEntity idName )
	{
		// The receiver's name must not be null.
		return this.getName().compareTo( idName.getName() );
	}

	static public Comparator<? extends IdNameEntity> comparator = new Comparator<IdNameEntity>()
	{
		@Override
		public int compare( IdNameEntity o1, IdNameEntity o2 )
		{
			return o1.compareTo( o2 );
		}
	};
}
