/*
 * String and integer constants for page permissions, @-prefixed reference tokens, content format
 * names and an export task key, added to the inherited common constants.
 */
package com.galdalin.confluence.cli;

public class Constants extends com.galdalin.common.cli.Constants {

  public static final String PAGE_PERMISSION_VIEW = "View";
  public static final String PAGE_PERMISSION_EDIT = "Edit";

  /**
   * Reference tokens all begin with '@'; TITLE_VARIABLE is the only one also closed by a trailing
   * '@'.
   */
  public static final String REFERENCE_HOME_PAGE = "@home";
  public static final String REFERENCE_SOURCE = "@source";
  public static final String TITLE_VARIABLE = "@title@";
  public static final String BLOG_UNDEFINED_POSTING_DATE = "*";

  public static final int ATTACHMENT_CURRENT_VERSION = 0;

  public static final String TASK_KEY_PAGE_EXPORT = "com.atlassian.confluence.extra.flyingpdf.exporttaskname.singlepage";
  public static final String REFERENCE_FIRST = "@first";
  public static final String REFERENCE_LAST = "@last";


  /**
   * The short alias and the full format string are separate values, so a value equal to one does
   * not equal the other.
   */
  public static final String ADF_ALIAS = "adf";
  public static final String ADF_FORMAT = "atlas_doc_format";
  public static final String STORAGE_FORMAT = "storage";
  public static final String WIKI_FORMAT = "wiki";
  public static final String VIEW_FORMAT = "view";
  public static final String STYLED_VIEW_FORMAT = "styled_view";

  public static final String EDITOR_V2 = "v2";

  public static final String SERVER_REST_EXPERIENTAL = "/rest/experimental";
}
