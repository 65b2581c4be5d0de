package com.galdalin.monday.cli.entities;

import com.galdalin.common.cli.entities.FieldDescriptor;

import org.json.simple.JSONObject;

/**
 * The available fields of a monday action.
 */
public class MondayFieldDescriptor extends FieldDescriptor
{
	public MondayFieldDescriptor( JSONObject json )
	{
		super( json );
	}
}
