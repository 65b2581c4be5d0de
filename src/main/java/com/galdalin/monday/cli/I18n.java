/*
 * Message keys for token retrieval, browser authentication, timeout and general error texts.
 */
package com.galdalin.monday.cli;

public enum I18n
{
	token_retrieval_complete, token_retrieval_message, browser_auth_page, error_timeout, error_general
}
