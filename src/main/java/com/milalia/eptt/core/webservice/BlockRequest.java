/*
 * Request payload that blocks or unblocks a department, with the operation name carried in the
 * request field and the flag sent as an int.
 */
package com.milalia.eptt.core.webservice;

public final class BlockRequest extends WebserviceRequest.Request {
        /**
         * Pass BLOCK or UNBLOCK as the constructor's request argument.
         */
        public static final String BLOCK = "blockDepartment";
        public static final String UNBLOCK = "unblockDepartment";
        public String request;
        public int type;
        public int departmentId;

        public BlockRequest(String request, boolean isConfirmed, int departmentId) {
            this.request = request;
            // The confirmation flag goes out as an int: true becomes 1 and false becomes 0.
            this.type = isConfirmed ? 1 : 0;
            this.departmentId = departmentId;
        }
    }
