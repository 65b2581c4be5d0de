/*
 * Pairs GraphQL query text with the API version it is sent under. The constructor throws a
 * ClientException for null, empty or whitespace-only text and for a null version, so both getters
 * return non-null values.
 */
package com.galdalin.monday.cli.queries;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.monday.cli.enums.ApiVersion;

import org.apache.commons.lang3.StringUtils;

public class VersionedQuery {
    private final String graphQL;
    private final ApiVersion version;

    public VersionedQuery(String graphQL, ApiVersion version)
            throws Exceptions.ClientException {
        if (StringUtils.isBlank(graphQL)) {
            throw new Exceptions.ClientException("Query must not be blank.");
        }
        if (version == null) {
            throw new Exceptions.ClientException("Version must not be null.");
        }
        this.graphQL = graphQL;
        this.version = version;
    }

    public String getGraphQL() {
        return graphQL;
    }

    public ApiVersion getVersion() {
        return version;
    }
}
