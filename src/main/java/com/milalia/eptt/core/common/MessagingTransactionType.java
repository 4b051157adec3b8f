/*
 * Numbers the kinds of messaging transaction from 0 to 7 and maps them to their names and back,
 * with -1 and "UNKNOWN" as the fallbacks.
 */
package com.milalia.eptt.core.common;

public final class MessagingTransactionType {

    public static final int GET_MESSAGE_LIST = 0;
    public static final int GET_MESSAGE = 1;
    public static final int SEND_MESSAGE = 2;
    public static final int STATUS_MESSAGE = 3;
    public static final int MARK_ALL_AS_READ = 4;
    public static final int DELETE_ALL = 5;
    public static final int GET_STATUS_LIST = 6;
    public static final int GET_MESSAGE_STATE = 7;

  /**
   * Exact, case-sensitive names only. A null str throws NullPointerException from the String
   * switch, and unmatched text returns -1.
   */
  public static final int parseString(String str)
  {
      switch (str) {
          case "GET_MESSAGE_LIST":
              return GET_MESSAGE_LIST;
          case "GET_MESSAGE":
              return GET_MESSAGE;
          case "SEND_MESSAGE":
              return SEND_MESSAGE;
          case "STATUS_MESSAGE":
              return STATUS_MESSAGE;
          case "MARK_ALL_AS_READ":
              return MARK_ALL_AS_READ;
          case "DELETE_ALL":
              return DELETE_ALL;
          case "GET_STATUS_LIST":
              return GET_STATUS_LIST;
          case "GET_MESSAGE_STATE":
              return GET_MESSAGE_STATE;
          default:
              return -1;
      }
    }

    /**
     * Codes outside 0 to 7 give "UNKNOWN".
     */
    public static final String getName(int type) {
        switch (type) {
            case GET_MESSAGE_LIST:
                return "GET_MESSAGE_LIST";
            case GET_MESSAGE:
                return "GET_MESSAGE";
            case SEND_MESSAGE:
                return "SEND_MESSAGE";
            case STATUS_MESSAGE:
                return "STATUS_MESSAGE";
            case MARK_ALL_AS_READ:
                return "MARK_ALL_AS_READ";
            case DELETE_ALL:
                return "DELETE_ALL";
            case GET_STATUS_LIST:
                return "GET_STATUS_LIST";
            case GET_MESSAGE_STATE:
                return "GET_MESSAGE_STATE";
        }

        return "UNKNOWN";
    }

}
