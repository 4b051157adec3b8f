/*
 * Payload for "createGroup" that carries a name, the member ids and a numeric type.
 */
package com.milalia.eptt.core.webservice;

public final class CreateGroupRequest extends WebserviceRequest.Request {
        public String request = "createGroup";
        public int type;
        public String name;
        public int[] members;
        public CreateGroupRequest(boolean emergency, String name, int[] members) {
            // The type is the inverse of the flag: emergency true gives 0 and false gives 1.
            this.type = !emergency ? 1 : 0;
            this.name = name;
            this.members = members;
        }
    }
