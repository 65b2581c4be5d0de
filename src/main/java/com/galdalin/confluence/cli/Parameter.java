/*
 * Parameter name constants, each a string holding the camel-case form of the upper-case name
 * without separators, added to the inherited parameter names. Only names are held here: no
 * defaults, types or validation rules appear in this code.
 */
package com.galdalin.confluence.cli;

public class Parameter extends com.galdalin.cli.cli.Parameter {
  public static final String ACTIVATE = "activate";
  public static final String ANCESTORS = "ancestors";
  public static final String APP = "app";
  public static final String AUTOGROUP = "autoGroup";
  public static final String AVATAR = "avatar";
  public static final String BLUEPRINT = "blueprint";
  public static final String CHILDREN = "children";
  public static final String CLEAN = "clean";
  public static final String COMMENTPREFIX = "commentPrefix";
  public static final String CONTENT = "content";
  /**
   * CONTENT2 is a separate name from CONTENT, so text equal to content matches only the latter.
   */
  public static final String CONTENT2 = "content2";
  public static final String COOKIES = "cookies";

  /**
   * The COPY constants form a family of separate names, one per kind of item: attachments, blogs,
   * categories, comments, labels, permissions and properties.
   */
  public static final String COPYATTACHMENTS = "copyAttachments";
  public static final String COPYBLOGS = "copyBlogs";
  public static final String COPYCATEGORIES = "copyCategories";
  public static final String COPYCOMMENTS = "copyComments";
  public static final String COPYLABELS = "copyLabels";
  public static final String COPYPERMISSIONS = "copyPermissions";
  public static final String COPYPROPERTIES = "copyProperties";

  public static final String CQL = "cql";
  /**
   * DATE, DAYOFMONTH, MONTH, YEAR and their TO counterparts further down are separate names, one
   * for each date part.
   */
  public static final String DATE = "date";
  public static final String DAYOFMONTH = "dayOfMonth";
  public static final String DEACTIVATE = "deactivate";
  public static final String DEFAULTGROUP = "defaultGroup";
  public static final String DESCENDENTS = "descendents";
  public static final String DESCRIPTION = "description";
  public static final String ENDDATE = "endDate";
  public static final String EVENTS = "events";
  public static final String EXPORTATTACHMENTS = "exportAttachments";
  public static final String EXPORTTYPE = "exportType";
  public static final String FEATURED = "featured";

  public static final String FILTER = "filter";
  public static final String GROUP = "group";
  public static final String HOME = "home";
  /**
   * ID and USERID are distinct names; text equal to id matches only ID.
   */
  public static final String ID = "id";
  public static final String LABELS = "labels";
  public static final String LOGIN = "login";
  /**
   * LOGINFROMSTANDARDINPUT and LOGIN are separate names; text equal to login matches only LOGIN.
   */
  public static final String LOGINFROMSTANDARDINPUT = "loginFromStandardInput";
  public static final String MARKDOWN = "markdown";
  public static final String MERGEPERMISSIONS = "mergePermissions";
  public static final String MIME = "mime";
  public static final String MINOR = "minor";
  public static final String MONTH = "month";
  public static final String MOSTPOPULAR = "mostPopular";
  public static final String NAME = "name";
  public static final String NEWSPACE = "newSpace";
  public static final String NEWTITLE = "newTitle";
  public static final String NOCONVERT = "noConvert";
  public static final String NOINDEX = "noIndex";
  public static final String NOTIFY = "notify";
  public static final String PARENT = "parent";
  /**
   * PASSWORD, TOKEN and the TARGET credential names hold only parameter names, never credential
   * values.
   */
  public static final String PASSWORD = "password";
  public static final String PERMISSIONS = "permissions";
  public static final String PERSONAL = "personal";
  public static final String POSITION = "position";
  public static final String PRESERVECASE = "preserveCase";

  public static final String QUERY = "query";
  public static final String RECENTLYUSED = "recentlyUsed";
  public static final String RECURSIVE = "recursive";
  public static final String REFERENCEPAGE = "referencePage";
  /**
   * REGEX2 holds regex2 and has no REGEX counterpart declared in this class.
   */
  public static final String REGEX2 = "regex2";
  public static final String REPLACETITLE = "replaceTitle";
  public static final String SERVER = "server";
  public static final String SPACE = "space";
  public static final String STARTDATE = "startDate";
  public static final String TARGETPASSWORD = "targetPassword";
  /**
   * The TARGET names mirror SERVER, USER, PASSWORD and TOKEN, each as a separate string with a
   * target prefix.
   */
  public static final String TARGETSERVER = "targetServer";
  public static final String TARGETTOKEN = "targetToken";
  public static final String TARGETUSER = "targetUser";
  public static final String TITLE = "title";
  /**
   * TODAYOFMONTH, TOMONTH and TOYEAR are the to-side names paired with DAYOFMONTH, MONTH and YEAR.
   */
  public static final String TODAYOFMONTH = "toDayOfMonth";
  public static final String TOMONTH = "toMonth";
  public static final String TOYEAR = "toYear";
  public static final String TOKEN = "token";
  public static final String TOPIC = "topic";

  public static final String TYPE = "type";
  public static final String USER = "user";
  /**
   * USEREMAIL, USERFULLNAME, USERID and USERPASSWORD are each distinct from USER.
   */
  public static final String USEREMAIL = "userEmail";
  public static final String USERFULLNAME = "userFullName";
  public static final String USERID = "userId";
  public static final String USERPASSWORD = "userPassword";
  public static final String VERSION = "version";
  public static final String YEAR = "year";
}
