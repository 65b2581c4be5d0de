/*
 * Wraps a JSON object and reads named fields from it under control of a FieldDescriptor, which
 * gives each field a type and an optional dotted path. getFieldValueString resolves the raw value
 * through getFieldValueObject, then getModifiedFieldValue turns dates, timestamps, locales,
 * countries and booleans into display text using the DateFormatHelper. A descriptor must be set
 * before any field lookup, and a date helper before date conversion has effect. An optional parent
 * entity supplies a lowercase field prefix, and static helpers add and strip the "_json" postfix.
 */
package com.galdalin.common.cli.entities;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

// abstract class for JSON entities
public abstract class AbstractJsonEntity extends AbstractEntity
{
	protected static final String FIELD_TYPE_STRING = "string";
	protected static final String FIELD_TYPE_INT = "int";
	protected static final String FIELD_TYPE_LONG = "long";
	protected static final String FIELD_TYPE_BOOLEAN = "boolean";
	protected static final String FIELD_TYPE_DATE = "date";
	protected static final String FIELD_TYPE_TIMESTAMP = "timestamp";
	protected static final String FIELD_TYPE_TIMESTAMP17 = "timestamp17";
	protected static final String FIELD_TYPE_LOCALE = "locale";
	protected static final String FIELD_TYPE_COUNTRY = "country";

	// Extra columns or properties will have this postfix added with addJsonFieldPostfix
	protected static final String FIELD_JSON_POSTFIX = "_json";

	protected JSONObject json;
	protected FieldDescriptor fieldDescriptor;
	protected DateFormatHelper dateFormatHelper;

	// parent is used to lookup field values from different JSON object:
	protected AbstractJsonEntity parent;
	protected String parentFieldPrefix; // set to the lowercase entity name of the parent by setParent

	public AbstractJsonEntity()
	{
		// The field is still null during construction, so this always installs a fresh empty
		// JSONObject.
		setJson( json );
	}

	public AbstractJsonEntity( JSONObject json )
	{
		setJson( json );
	}

	/**
	 * Pass-in a fieldDescriptor if you have one, to handle columns as needed
	 */
	public AbstractJsonEntity( JSONObject json, FieldDescriptor fieldDescriptor )
	{
		this( json );
		this.fieldDescriptor = fieldDescriptor;
	}

	public String getFieldValueString( String fieldName )
	{
		// Needs fieldDescriptor to be set; the descriptor supplies the definition whose type
		// drives conversion.
		return getFieldValueString( fieldName, fieldDescriptor.getFieldDefinition( fieldName ) );
	}

	public String getFieldValueString( String fieldName, FieldDefinition fieldDefinition )
	{
		Object objectValue = getFieldValueObject( fieldName );

		if ( objectValue != null )
		{
			objectValue = getModifiedFieldValue( fieldName, objectValue, fieldDefinition );
		}

		return objectValue == null ? "" : objectValue.toString();
	}

	protected Object getModifiedFieldValue( String fieldName, Object objectValue, FieldDefinition fieldDefinition )
	{
		// Without a definition the raw value is returned unchanged; string, int and long types
		// also fall through the switch untouched.
		if( fieldDefinition != null )
		{
			String strType = fieldDefinition.getType();
			try
			{
				// Any exception inside, including one from an unset dateFormatHelper, leaves the
				// raw value in place.
				switch ( strType )
				{
					case FIELD_TYPE_TIMESTAMP:
						objectValue = dateFormatHelper.getJsonDateAsString( objectValue.toString(), true );
						break;
					case FIELD_TYPE_DATE:
						objectValue = dateFormatHelper.getJsonDateAsString( objectValue.toString(), false );
						break;
					case FIELD_TYPE_LOCALE:
						// For example "en_US" becomes "English (United States)" under an English
						// default locale.
						objectValue = LocaleUtils.toLocale( objectValue.toString() ).getDisplayName();
						break;
					case FIELD_TYPE_TIMESTAMP17:
						Long longValue = null;
						// Longs are used directly and strings are parsed with a null default; any
						// other type passes null to the formatter.
						if ( objectValue instanceof Long )
							longValue = (Long)objectValue;
						else
							if ( objectValue instanceof String )
								longValue = CliUtils.getLong( (String)objectValue, null );
						objectValue = dateFormatHelper.getLong17DateAsString( longValue );
						break;
					case FIELD_TYPE_COUNTRY:
						// The value is taken as a region code, so "DE" shows as "Germany" under an
						// English default locale.
						objectValue = new Locale( "", objectValue.toString() ).getDisplayCountry();
						break;
					case FIELD_TYPE_BOOLEAN:
						objectValue = CliUtils.getYesNo( objectValue );
						break;
				}
			} catch ( Exception e )
			{
				// conversion failed, keep the value as it is
			}
		}
		return objectValue;
	}

	public Object getFieldValueObject( String fieldName )
	{
		// use the path of the field definition if there is one
		String path = fieldDescriptor.getFieldDefinition( fieldName ).getPath();

		// A null path means a plain top-level key lookup; otherwise the dotted path is walked.
		return path == null ? json.get( fieldName ) : getValueOrNullFromPath( json, path );
	}

	/**
	 * Walks nested objects one key at a time and returns, as a string, the value of the first key
	 * that does not resolve to an object. For path "fields.status.name" over
	 * {"fields":{"status":{"name":"Open"}}} it descends twice and returns "Open"; if every key
	 * resolves to an object the result is null.
	 */
	public static Object getValueOrNullFromPath( JSONObject json, String path )
	{
		// split based on dot:
		String[] keyArray = path.split( "\\." );
		Object returnString = null;

		for ( String key : keyArray )
		{
			JSONObject tempJson = JsonUtils.getJson( json, key );
			if ( tempJson == null )
			{
				returnString = json.get( key );
				break;
			}
			else
			{
				// Reassigns the parameter so the next key is looked up one level deeper.
				json = tempJson;
			}
		}

		return returnString == null ? null : returnString.toString();
	}

	public FieldDefinition generateFieldDefinition( String key )
	{
		return null;
	}

	@Override
	public boolean supportsRealJson()
	{
		return true;
	}

	@Override
	public JSONObject getJson()
	{
		return json;
	}

	public void setJson( JSONObject json )
	{
		// Null becomes an empty object so getJson and the id setters can always write into it.
		this.json = json == null ? new JSONObject() : json;
	}

	public FieldDescriptor getFieldDescriptor()
	{
		return fieldDescriptor;
	}

	public void setFieldDescriptor( FieldDescriptor fieldDescriptor )
	{
		this.fieldDescriptor = fieldDescriptor;
	}

	public DateFormatHelper getDateFormatHelper()
	{
		return dateFormatHelper;
	}

	public void setDateFormatHelper( DateFormatHelper dateFormatHelper )
	{
		this.dateFormatHelper = dateFormatHelper;
	}

	public AbstractJsonEntity getParent()
	{
		return parent;
	}

	public void setParent( AbstractJsonEntity parent )
	{
		this.parent = parent;
		if ( parent != null )
		{
			// A null parent leaves any earlier prefix unchanged.
			setParentFieldPrefix( parent.getEntityNameLower() );
		}
	}

	public void setParentFieldPrefix( String parentFieldPrefix )
	{
		// Blank prefixes such as "" or "  " are stored as null.
		this.parentFieldPrefix = StringUtils.isBlank( parentFieldPrefix ) ? null : parentFieldPrefix;
	}

	public String getParentFieldPrefix()
	{
		return parentFieldPrefix;
	}

	// a separate method in case we need to handle things differently for the 2nd level
	public Object getParentFieldValueObject( String fieldName )
	{
		// Cannot get object from parents of the parent yet:
		return parent == null ? null : null;
	}

	public String getFieldLabel( String strId ) throws Exceptions.ClientException
	{
		throw new Exceptions.ClientException( "No label available for field " + strId + "." );
	}

	public static boolean isFieldWithJsonPostfix( String fieldName )
	{
		return fieldName.endsWith( FIELD_JSON_POSTFIX );
	}

	public static String addJsonFieldPostfix( String fieldName )
	{
		return fieldName + FIELD_JSON_POSTFIX;
	}

	public static String removeJsonFieldPostfix( String fieldName )
	{
		return StringUtils.removeEnd( fieldName, FIELD_JSON_POSTFIX );
	}

	public void debugFieldDescriptor()
	{
		// Requires a descriptor to be set.
		CliUtils.debugLogJson( "debug " + getEntityName() + " fieldDescriptor:", fieldDescriptor.getJson() );
	}

	@Override
	public void debug()
	{
		// Unlike the inherited PrintStream overloads, this no-argument version logs the raw JSON
		// rather than formatted output.
		CliUtils.debugLogJson( "debug " + getEntityName() + ( parent != null ? " with parent " + parent.getEntityName() : "" ) + ":", json );
	}
}
