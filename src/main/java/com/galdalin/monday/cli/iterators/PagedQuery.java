/*
 * Contract for fetching results page by page. A caller asks for a size, reads the array and stops
 * once isLastPage is true. augmentedQuery wraps another query and appends extra entries as one
 * final page.
 */
package com.galdalin.monday.cli.iterators;

import com.galdalin.common.cli.Exceptions;

import org.json.simple.JSONArray;

public interface PagedQuery {
    class Page {
        private final JSONArray array;
        private final boolean lastPage;

        public Page(JSONArray array, boolean lastPage) {
            this.array = array;
            this.lastPage = lastPage;
        }

        public JSONArray getArray() {
            return array;
        }

        public boolean isLastPage() {
            return lastPage;
        }
    }

    Page nextPage(int nextPageSize) throws Exceptions.RemoteRestException, Exceptions.ClientException;

    Long getAccountId();

    /**
     * Every delegate page is reported as not last. Once the delegate says it is done, the next
     * call returns additionalPages as the last page. For example, a delegate with two pages takes
     * three calls in all.
     */
    static PagedQuery augmentedQuery(PagedQuery delegateQuery, JSONArray additionalPages) {
        return new PagedQuery() {
            private boolean delegateQueryExhausted = false;

            @Override
            public Page nextPage(int nextPageSize) throws Exceptions.RemoteRestException, Exceptions.ClientException {
                if (delegateQueryExhausted) {
                    return new Page(additionalPages, true);
                }
                Page page = delegateQuery.nextPage(nextPageSize);
                delegateQueryExhausted = page.isLastPage();
                return new Page(page.getArray(), false);
            }

            @Override
            public Long getAccountId() {
                return delegateQuery.getAccountId();
            }
        };
    }
}
