package com.galdalin.monday.cli.queries;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.FunctionUtils;
import com.galdalin.monday.cli.enums.ApiVersion;
import com.galdalin.monday.cli.enums.Query;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Looks for queries in a repository of queries, by version, with fall-back to earlier version queries.
 */
public class VersionedQueryRepository {
    public static final String QUERIES_FOLDER = "/graphql/monday";

    private final FunctionUtils.ThrowingFunction<String, List<Path>, Exceptions.ClientException> listFilesInDirFunction;
    private final FunctionUtils.ThrowingFunction<String, Optional<String>, Exceptions.ClientException> getFileContentFunction;

    public VersionedQueryRepository(
            FunctionUtils.ThrowingFunction<String, List<Path>, Exceptions.ClientException> listFilesInDirFunction,
            FunctionUtils.ThrowingFunction<String, Optional<String>, Exceptions.ClientException> getFileContentFunction) {
        this.listFilesInDirFunction = listFilesInDirFunction;
        this.getFileContentFunction = getFileContentFunction;
    }

    /**
     * @throws Exceptions.ClientException if no query file is found for the requested or any earlier version.
     */
    public VersionedQuery find(@Nonnull Query queryId, @Nonnull ApiVersion requestedVersion)
            throws Exceptions.ClientException {
        // If the query supports the requested version, the result keeps that version even when its
        // text comes from an earlier folder. Otherwise the result carries the version of the
        // folder where the text was found.
        return find(queryId, requestedVersion, queryId.supportsVersion(requestedVersion));
    }

    /**
     * Walks from the requested version back through previous() and stops at the first folder that
     * holds the file. A newer folder's copy therefore overrides any older one.
     */
    private VersionedQuery find(Query queryId, ApiVersion requestedVersion, boolean keepRequestedVersion)
            throws Exceptions.ClientException {
        // find the .graphql file for the query id in the version directory, if not found go to the previous version directory and look there
        //  if the .graphql is found, make a VersionedQuery of the text and version.
        for (Optional<ApiVersion> v = Optional.of(requestedVersion);
             v.isPresent();
             v = v.get().previous()) {
            Optional<String> q = findQueryText(queryId, v.get().getName());
            if (q.isPresent()) {
                return new VersionedQuery(
                        q.orElseThrow(),
                        keepRequestedVersion ? requestedVersion : v.get());
            }
        }
        // Reached only when no version in the chain, down to the earliest, has the file.
        throw new Exceptions.ClientException(String.format("Could not find query %s for version %s", queryId.name(), requestedVersion));
    }

    private Optional<String> findQueryText(Query queryId, String folderName) throws Exceptions.ClientException {
        // Builds a path like "/graphql/monday/<version name>/<query>.graphql", where the query's
        // toString gives the file name.
        return getFileContentFunction.apply(String.format("%s/%s/%s.graphql", QUERIES_FOLDER, folderName, queryId));
    }

    /**
     * Find graphql files that are used neither by the preview version nor by the default version.
     */
    public Set<String> findUnusedQueryFiles(LocalDate now)
            throws Exceptions.ClientException {
        // generate the query enum to folder of query mapping for the preview and the default version
        // check entire tree for a path that doesn't match, only return them if they don't match *both*
        Set<String> unusedInPreview = findUnusedQueryFilesForVersion(ApiVersion.previewVersion(now));
        Set<String> unusedInDefault = findUnusedQueryFilesForVersion(ApiVersion.defaultVersion(now));
        // A file counts as unused only if both the preview and the default version leave it
        // unused. The intersection keeps every file that either version still resolves to.
        HashSet<String> unusedInAll = new HashSet<>(unusedInPreview);
        unusedInAll.retainAll(unusedInDefault);
        return unusedInAll;
    }

    private Set<String> findUnusedQueryFilesForVersion(ApiVersion version)
            throws Exceptions.ClientException {
        Map<Query, String> queryFolders = findQueryFileFolderNames(version);
        HashSet<String> unusedQueries = new HashSet<>();
        for (Path queryFile : listFilesInDirFunction.apply(QUERIES_FOLDER)) {
            // Strips only a trailing ".graphql", so "items.graphql" becomes "items".
            String queryFileName = queryFile.getFileName().toString().replaceFirst("[.]graphql$", "");
            // The parent folder name is the version name the file sits under.
            String queryFolderName = queryFile.getParent().getFileName().toString();
            Query q = Query.to(queryFileName);
            // A file name that maps to no Query is unused for every version.
            if (q == null) {
                unusedQueries.add(queryFolderName + "/" + queryFileName);
            } else {
                String expectedFolderName = queryFolders.get(q);
                // A known query's file is unused here if this version doesn't support the query,
                // or resolves it from a different folder. For example, an older copy shadowed by a
                // newer folder is unused.
                if (expectedFolderName == null || !expectedFolderName.equals(queryFolderName)) {
                    unusedQueries.add(queryFolderName + "/" + queryFileName);
                }
            }
        }
        return unusedQueries;
    }

    private Map<Query, String> findQueryFileFolderNames(ApiVersion apiVersion)
            throws Exceptions.ClientException {
        LinkedHashMap<Query, String> folderNames = new LinkedHashMap<>();
        for (Query q : Query.values()) {
            if (q.supportsVersion(apiVersion)) {
                // Passes false so the map records the folder the text was actually found in, not
                // the requested version. Throws if a supported query has no file in any folder.
                VersionedQuery vq = find(q, apiVersion, false);
                folderNames.put(q, vq.getVersion().getName());
            }
        }
        return folderNames;
    }
}
