/*
 * Defines int result codes for messaging calls: 0 to 5 for outcomes, plus a separate pair at 100
 * and 101. Codes map to names and back with getName and parseString.
 */
package com.milalia.eptt.core.common;

public final class MessagingResult {

    public static final int SUCCESS = 0;
    public static final int AUTHENTICATION_FAILURE = 1;
    public static final int COMMAND_FAILURE = 2;
    public static final int INVALID_PARAMS = 3;
    public static final int INVALID_MID = 4;
    public static final int NOT_ALLOWED = 5;

    public static final int BAD_RESPONSE = 100;
    public static final int UNKNOWN_FAILURE = 101;

    /**
     * Any code not listed, -1 included, gives "UNKNOWN", so parseString's -1 doesn't come back as
     * a name.
     */
    public static final String getName(int result) {

        switch (result) {
            case SUCCESS:
                return "SUCCESS";
            case AUTHENTICATION_FAILURE:
                return "AUTHENTICATION_FAILURE";
            case COMMAND_FAILURE:
                return "COMMAND_FAILURE";
            case INVALID_PARAMS:
                return "INVALID_PARAMS";
            case INVALID_MID:
                return "INVALID_MID";
            case NOT_ALLOWED:
                return "NOT_ALLOWED";
            case BAD_RESPONSE:
                return "BAD_RESPONSE";
            case UNKNOWN_FAILURE:
                return "UNKNOWN_FAILURE";
        }

        return "UNKNOWN";
    }

  /**
   * str must be non-null, because a switch on a null String throws NullPointerException. Unmatched
   * text returns -1.
   */
  public static final int parseString(String str)
  {
      switch (str) {
          case "SUCCESS":
              return SUCCESS;
          case "AUTHENTICATION_FAILURE":
              return AUTHENTICATION_FAILURE;
          case "COMMAND_FAILURE":
              return COMMAND_FAILURE;
          case "INVALID_PARAMS":
              return INVALID_PARAMS;
          case "INVALID_MID":
              return INVALID_MID;
          case "NOT_ALLOWED":
              return NOT_ALLOWED;
          case "BAD_RESPONSE":
              return BAD_RESPONSE;
          case "UNKNOWN_FAILURE":
              return UNKNOWN_FAILURE;
          default:
              return -1;
      }
  }

}
