/*
 * Option name strings for this client, added to the inherited remote option names. Each upper-case
 * constant holds its option name in camel case, while the VALUE_ constants at the end hold option
 * values rather than names.
 */
package com.galdalin.confluence.cli;

public class Options extends com.galdalin.remote.cli.Options {
  public static final String HISTORY = "history";
  public static final String ADD_ATTACHMENT = "addAttachment";
  /**
   * WAIT and NO_WAIT are two distinct option names, not a single option taking a true or false
   * value.
   */
  public static final String WAIT = "wait";
  public static final String NO_WAIT = "noWait";
  public static final String RENDER = "render";
  public static final String STATUS = "status";
  public static final String CLEAR_CONTENT = "clearContent";
  public static final String APPLY_FIND_REPLACE_ON_TITLES = "applyFindReplaceOnTitles";
  public static final String APPLY_FIND_REPLACE_ON_CONTENT = "applyFindReplaceOnContent";
  public static final String WEBSUDO = "websudo";
  public static final String AUTO_PAGE = "autoPage";
  public static final String REPRESENTATION = "representation";
  /**
   * JUST1 holds the literal string just1.
   */
  public static final String JUST1 = "just1";
  public static final String LOOKUP_GROUP = "lookupGroup";
  public static final String ADD_PAGE_NUMBERS = "addPageNumbers";
  public static final String EXPORT_CONTENT_OPTION = "exportContentOption";
  public static final String USE_UI_API = "useUIApi";
  public static final String MODIFY_HTML = "modifyHtml";
  public static final String TITLE_PREFIX = "titlePrefix";
  public static final String TITLE_FIND = "titleFind";
  public static final String TITLE_REPLACE = "titleReplace";
  public static final String CONVERT_CSV = "convertCsv";
  public static final String SEARCH_CONTENT = "searchContent";
  public static final String RENDER_ON_TARGET = "renderOnTarget";
  /**
   * Holds the same text, storage, as STORAGE_FORMAT in Constants, but the two are declared
   * separately and changing one leaves the other as it is.
   */
  public static final String STORAGE = "storage";
  public static final String REPORT_CONTENT_ERRORS = "reportContentErrors";
  public static final String WIKI_BLOCK = "wikiBlock";
  public static final String MAIN = "main";
  public static final String QUICK = "quick";

  /**
   * These are values an option can take, not option names; VALUE_MARKDOWN has the same text as
   * Parameter.MARKDOWN.
   */
  public static final String VALUE_BEFORE_PAGE_UPDATE = "beforePageUpdate";
  public static final String VALUE_TEXT = "text";
  public static final String VALUE_HTML = "html";
  public static final String VALUE_MARKDOWN = "markdown";

}
