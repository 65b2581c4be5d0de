/*
 * Keys for this client's locale text, passed to getText together with arguments.
 */
package com.galdalin.cli.cli;

/**
 * Locale text definitions for this client.
 */
public enum I18n 
{
    completion_run_actions,
    error_parameter_required,
    warning_audit_limit,
    completion_audit_list,
    info_help_more,
    completion_properties_list,
    completion_properties_get,
    error_run_actions,
    error_parameter_required2,
    error_parameter_required3,
    info_help_panel,
    error_remote,
    /**
     * The runIf action throws a ParameterClientException built from this key, with the regex
     * parameter name as argument, when the regex flag is absent.
     */
    error_parameter_required_blank_ok,
    error_misc_invalidJson,
    completion_run,
    error_client,
    error_parameter,
    segment_misc_ignore,
    completion_variables_list,
    warning_run_actions,
    error_action_invalid,
    error_sql,
    error_misc_annotated_not_matching
}
