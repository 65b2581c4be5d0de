/*
 * Entity identified by an optional Long id, with CSV and formatted-text output of just that id and
 * static helpers to find entities in lists by numeric or string id, collect ids and sort by id.
 */
package com.galdalin.common.cli.entities;

import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.json.simple.JSONObject;

public class IdEntity extends AbstractEntity
{
	protected Long id;

	public IdEntity()
	{
	}

	public IdEntity( Long id )
	{
		this.id = id;
	}

	public IdEntity( JSONObject json )
	{
		this( JsonUtils.getLong( json, "id" ) );
	}

	public static void appendCsvHeader( StringBuilder sb )
	{
		sb.append( "\"Id\"" );
	}

	@Override
	public void appendFormattedOutput( StringBuilder sb )
	{
		appendFormattedOutput( sb, 999 );
	}

	@Override
	public void appendFormattedOutput( StringBuilder sb, DateFormatHelper dateFormatHelper )
	{
		// The helper is ignored, so every formatted variant ends in the single Id line.
		appendFormattedOutput( sb );
	}

	public void appendFormattedOutput( StringBuilder sb, int sectionOffset )
	{
		PrettyUtils.appendLine( sb, "Id", getIdString() );
	}

	@Override
	public void appendCsv( StringBuilder sb )
	{
		CliUtils.appendDoubleQuoteStringWithComma( sb, getId() );
	}

	@Override
	public void appendCsv( StringBuilder sb, DateFormatHelper dateFormatHelper )
	{
		appendCsv( sb );
	}

	public Long getId()
	{
		return id;
	}

	public String getIdString()
	{
		// Returns null, not an empty string, when no id is set.
		return id == null ? null : Long.toString( id );
	}

	public void setId( Long id )
	{
		this.id = id;
	}

	public void setId( long id )
	{
		setId( Long.valueOf( id ) );
	}

	// find entity with matching id
	public static IdEntity find( Long compareTo, List<? extends IdEntity> list )
	{
		// A null list or id yields null; otherwise the first entity whose id equals it is
		// returned.
		if ( list != null && compareTo != null )
		{
			for ( IdEntity id : list )
			{
				if ( compareTo.equals( id.getId() ) )
				{
					return id;
				}
			}
		}
		return null;
	}

	// find entity with matching id string
	public static <T extends IdEntity> T findById( String compareTo, Collection<? extends T> list )
	{
		if ( list != null && compareTo != null )
		{
			for ( T id : list )
			{
				// Compares against getIdString, so subclasses overriding it change what matches;
				// an entity here without an id never matches.
				if ( compareTo.equals( id.getIdString() ) )
				{
					return id;
				}
			}
		}
		return null;
	}

	public static List<Long> getIdList( Collection<? extends IdEntity> entityList )
	{
		List<Long> list = new ArrayList<Long>();

		// The collection must not be null; entities without an id contribute null entries.
		for ( IdEntity entity : entityList )
		{
			list.add( entity.getId() );
		}

		return list;
	}

	public int compareTo( IdEntity id )
	{
		// Both ids must be non-null or this throws a NullPointerException.
		return this.getId().compareTo( id.getId() );
	}

	static public Comparator<? extends IdEntity> comparator = new Comparator<IdEntity>()
	{
		@Override
		public int compare( IdEntity o1, IdEntity o2 )
		{
			return o1.compareTo( o2 );
		}
	};
}
