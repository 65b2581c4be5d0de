package com.galdalin.common.cli.entities;

import com.galdalin.common.cli.utils.JsonUtils;

import org.json.simple.JSONObject;

/**
 * Wraps one entry of a FieldDescriptor. A missing "type" means string, and a missing "path" means
 * the field's id.
 */
public class FieldDefinition extends JsonIdNameEntity
{
	// defaults are of type string and field name is key in the FieldDescriptor
	protected static final String JSON_KEY_TYPE = "type";
	protected static final String JSON_KEY_PATH = "path";

	public FieldDefinition( String fieldName, JSONObject json )
	{
		super( json );
		// the field name is used as id and as default path
		setId( fieldName );
	}

	public String getType()
	{
		String strType = JsonUtils.getStringOrNull( json, JSON_KEY_TYPE );
		return strType == null ? FIELD_TYPE_STRING : strType;
	}

	public String getPath()
	{
		String strPath = JsonUtils.getStringOrNull( json, JSON_KEY_PATH );
		// Without an explicit path, the field name itself is used as the lookup key.
		return strPath == null ? getIdString() : strPath;
	}

	public boolean isEmpty()
	{
		return json.isEmpty();
	}
}
