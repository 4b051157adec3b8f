/*
 * Payload for a paged "search" by value, with 1000 items per page unless the field is changed.
 */
package com.milalia.eptt.core.webservice;

public final class SearchRequest extends WebserviceRequest.Request {
        public String request = "search";
        public int type;
        public String value;
        public int pageNumber;
        public int itemsPerPage = 1000;
        public SearchRequest(boolean userSearch, String value, int pageNumber) {
            // true gives 1 and false gives 0.
            this.type = (userSearch ? 1 : 0);
            this.value = value;
            // Callers pass 1-based page numbers and the sent value is 0-based, so page 1 is sent
            // as 0.
            this.pageNumber = pageNumber - 1;
        }
    }
