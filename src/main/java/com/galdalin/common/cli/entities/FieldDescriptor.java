/*
 * Maps field names to JSON definition objects, wrapping the entry stored under a name in a new
 * FieldDefinition on every lookup; addFieldDefinition stores definitions under the same key.
 */
package com.galdalin.common.cli.entities;

import com.galdalin.common.cli.utils.JsonUtils;

import org.json.simple.JSONObject;

public class FieldDescriptor extends AbstractJsonEntity
{
	public FieldDescriptor( JSONObject json )
	{
		super( json );
	}

	public FieldDefinition getFieldDefinition( String fieldName )
	{
		return new FieldDefinition( fieldName, JsonUtils.getJson( json, fieldName ) );
	}

	public boolean contains( String fieldName )
	{
		return json.containsKey( fieldName );
	}

	public void addFieldDefinition( String fieldName, FieldDefinition fieldDefinition )
	{
		json.put( fieldName, fieldDefinition );
	}
}
