/*
 * Payload for the fixed "bulkLocationUpload" request, carrying an array of location records.
 */
package com.milalia.eptt.core.webservice;

import com.milalia.eptt.core.common.LocationInfo;

public final class BulkUploadRequest extends WebserviceRequest.Request {
        public String request = "bulkLocationUpload";
        /**
         * Stored by reference, so a later change to the caller's array also shows in this request.
         */
        public LocationInfo[] locations;
        public BulkUploadRequest(LocationInfo[] locations) {
            this.locations = locations;
        }
    }
