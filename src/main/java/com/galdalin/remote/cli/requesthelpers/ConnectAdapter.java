/*
 * Declares what a connection needs from a Connect setup: a base URL, a per-connection
 * Authorization header value and a user.
 */
package com.galdalin.remote.cli.requesthelpers;

import com.galdalin.common.cli.Exceptions;

import java.net.HttpURLConnection;

/**
 * Connect specific adapter for convenience
 */
public interface ConnectAdapter {
    String getBaseUrl();
    String getAuthorizationHeader(HttpURLConnection connection) throws Exceptions.ClientException;
    String getUser();
}
