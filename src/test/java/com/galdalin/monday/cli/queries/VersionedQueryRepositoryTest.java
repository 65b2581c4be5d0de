/*
 * Checks two things: how ApiVersion maps a calendar date to a current version and a preview
 * version, and how VersionedQueryRepository picks query text for a query at a version. The
 * repository gets folder listings and file contents only through the two ResourceUtils functions
 * passed to its constructor, so the query texts come from the class path resources.
 */
package com.galdalin.monday.cli.queries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.common.cli.utils.ResourceUtils;
import com.galdalin.monday.cli.enums.ApiVersion;
import com.galdalin.monday.cli.enums.Query;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Which API version a date gives, and which query text each version uses.
 */
public class VersionedQueryRepositoryTest {

    /**
     * One repository serves every test in the class; finding a query does not change it, so no
     * test depends on another.
     */
    final VersionedQueryRepository repository = new VersionedQueryRepository(ResourceUtils::listFilesInDirectory, ResourceUtils::getFileContent);

    /**
     * Each row holds a date, the expected current version and the expected preview version. The
     * first row shows that a date before 2023 still gets 2023-07 and 2023-10. The last row shows
     * that past the newest quarter, current and preview both stop at 2025-10.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', textBlock = """
        2020-01-01 | 2023-07 | 2023-10
        2023-09-30 | 2023-07 | 2023-10
        2024-05-01 | 2024-04 | 2024-07
        2030-01-01 | 2025-10 | 2025-10
        """)
    void theCurrentVersionIsTheQuartersAndThePreviewTheNext(String date, String current, String preview) {
        assertEquals(current, ApiVersion.defaultVersion(LocalDate.parse(date)).getName());
        assertEquals(preview, ApiVersion.previewVersion(LocalDate.parse(date)).getName());
    }

    @Test
    void everyQueryResolvesAtEveryVersionFromTheNewestFolderThatHasIt() throws Exception {
        // Every pair of version and query is checked, and the assertion message names the query
        // and version when they differ.
        for (ApiVersion version : ApiVersion.values()) {
            for (Query query : Query.values()) {
                VersionedQuery found = repository.find(query, version);
                // A query the version still has keeps the version; the old item list falls back to the version that had it.
                assertEquals(query.supportsVersion(version) ? version : ApiVersion.V2023_07, found.getVersion(), query + " " + version);
            }
        }
        // The query text tells the two item list forms apart: the 2024-01 text uses items_page,
        // while the 2023-07 text does not.
        assertTrue(repository.find(Query.items_by_boards, ApiVersion.V2024_01).getGraphQL().contains("items_page"));
        assertFalse(repository.find(Query.items_by_boards, ApiVersion.V2023_07).getGraphQL().contains("items_page"));
    }
}
