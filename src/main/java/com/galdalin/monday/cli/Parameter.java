/*
 * Extends the shared Parameter names with string constants for monday.com actions, such as boards,
 * groups, items, columns, workspaces, docs and tokens. Each value is the exact text looked up by
 * code using the constant, so changing a value changes the name every caller matches.
 */
package com.galdalin.monday.cli;

public class Parameter extends com.galdalin.cli.cli.Parameter
{
	public static final String AFTERBLOCK = "afterBlock";
	public static final String AUTOBOARD = "autoBoard";
	public static final String AUTOCOLUMN = "autoColumn";
	public static final String AUTOWORKSPACE = "autoWorkspace";
	public static final String BESTVIEW = "bestView";
	public static final String BLOCK = "block";
	public static final String BOARD = "board";
	public static final String COLOR = "color";
	public static final String COLUMN = "column";
	public static final String COMMUNICATION = "communication";
	public static final String COPYASSETS = "copyAssets";
	public static final String COPYITEMS = "copyItems";
	public static final String COPYSUBITEMS = "copySubitems";
	public static final String COPYUPDATES = "copyUpdates";
	public static final String CREATELABELSIFMISSING = "createLabelsIfMissing";
	public static final String DESCRIPTION = "description";
	public static final String DOC = "doc";
	public static final String GROUP = "group";
	public static final String ID = "id";
	public static final String INTOBLOCK = "intoBlock";
	public static final String ITEM = "item";
	public static final String LIMIT = "limit";
	public static final String MAPPING = "mapping";
	public static final String MONITORTOKEN = "monitorToken";
	public static final String NAME = "name";
	/**
	 * The value is all lower-case "objectid", unlike the camel-case values around it, so lookups
	 * must use that exact spelling.
	 */
	public static final String OBJECTID = "objectid";
	public static final String QUERY = "query";
	public static final String SCIMTOKEN = "scimToken";
	public static final String SHOWHIDDEN = "showHidden";
	public static final String SUBITEM = "subitem";
	public static final String SUBMAPPING = "submapping";
	public static final String TAG = "tag";
	public static final String TEAM = "team";
	public static final String TEXT = "text";
	public static final String TOBOARD = "toBoard";
	public static final String TOGROUP = "toGroup";
	public static final String TOKEN = "token";
	public static final String TOWORKSPACE = "toWorkspace";
	public static final String TYPE = "type";
	public static final String UPDATE = "update";
	public static final String USER = "user";
	/**
	 * Same text, "wait", as Options.WAIT.
	 */
	public static final String WAIT = "wait";
	public static final String WORKSPACE = "workspace";
}
