/*
 * JSON-backed entity whose id is either a Long or a String, with the flag isStringId choosing
 * which one getIdString and compareTo use. Every setId also writes the id into the wrapped JSON
 * under "id", so getJson stays in step with the fields. Static helpers find entities by id and
 * collect id lists.
 */
package com.galdalin.common.cli.entities;

import com.galdalin.common.cli.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.json.simple.JSONObject;

public class JsonIdEntity extends AbstractJsonEntity
{
	public static final String JSON_KEY_ID = "id";

	// not all the IDs we will use are longs - some are ISSUE-1, etc
	protected Long id;
	protected String idString;
	protected boolean isStringId; // true if the id is a String instead of a Long

	public JsonIdEntity( JSONObject json )
	{
		super( json );
		setId( JsonUtils.getLong( json, JSON_KEY_ID ) );
	}

	public JsonIdEntity( JSONObject json, Long id )
	{
		super( json );
		setId( id );
	}

	public JsonIdEntity( JSONObject json, String id )
	{
		super( json );
		setId( id );
	}

	public JsonIdEntity( Long id )
	{
		// The implicit parent constructor has already installed an empty JSON object, so setId can
		// write into it.
		setId( id );
	}

	public JsonIdEntity( String id )
	{
		setId( id );
	}

	public String getIdString()
	{
		// String ids win when the flag is set; unset values give "" rather than null, and Long 42
		// gives "42".
		return isStringId ? idString == null ? "" : idString : id == null ? "" : Long.toString( id );
	}

	public Long getId()
	{
		return id;
	}

	public void setId( Long id )
	{
		this.id = id;
		// This leaves isStringId as it was, so after a string id has been set getIdString keeps
		// returning idString.
		getJson().put( JSON_KEY_ID, id );
	}

	public void setId( String id )
	{
		this.idString = id;
		this.isStringId = true;
		// must set to string instead of Long
		getJson().put( JSON_KEY_ID, id );
	}

	public boolean isStringId()
	{
		return isStringId;
	}

	// find entity with matching id
	public static JsonIdEntity find( Long compareTo, List<? extends JsonIdEntity> list )
	{
		if ( list != null && compareTo != null )
		{
			for ( JsonIdEntity id : list )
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
	@SuppressWarnings( "unchecked" )
	public static <T extends JsonIdEntity> T findById( String compareTo, Collection<? extends T> list )
	{
		if ( list != null && compareTo != null )
		{
			for ( T id : list )
			{
				if ( compareTo.equals( id.getIdString() ) )
				{
					return id;
				}
			}
		}
		return null;
	}

	public static List<Long> getIdList( Collection<? extends JsonIdEntity> entityList )
	{
		List<Long> list = new ArrayList<Long>();

		// The collection must not be null; string-id entities contribute whatever Long id they
		// hold, possibly null.
		for ( JsonIdEntity entity : entityList )
		{
			list.add( entity.getId() );
		}

		return list;
	}

	public static List<String> getIdStringList( Collection<? extends JsonIdEntity> entityList )
	{
		List<String> list = new ArrayList<String>();

		for ( JsonIdEntity entity : entityList )
		{
			list.add( entity.getIdString() );
		}

		return list;
	}

	public int compareTo( JsonIdEntity id )
	{
		// The receiver's flag picks the mode: string ids compare lexically, so "ISSUE-10" sorts
		// before "ISSUE-2"; Long ids must both be non-null.
		return this.isStringId() ? this.getIdString().compareTo( id.getIdString() ) : this.getId().compareTo( id.getId() );
	}

	static public Comparator<? extends JsonIdEntity> comparator = new Comparator<JsonIdEntity>()
	{
		@Override
		public int compare( JsonIdEntity o1, JsonIdEntity o2 )
		{
			return o1.compareTo( o2 );
		}
	};

	@Override
	public void debug()
	{
		super.debug();
	}

}
