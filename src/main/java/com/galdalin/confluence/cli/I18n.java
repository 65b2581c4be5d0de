/*
 * Lists message key identifiers for copy, update, add, remove and lookup outcomes.
 */
package com.galdalin.confluence.cli;

public enum I18n {
  error_properties_content_copy,
  segment_target_server,
  completion_properties_content_update,
  error_properties_content_notFound,
  completion_properties_content_remove,
  completion_properties_content_add,
}
