/*
 * Maps sort-order names to int codes and back.
 */
package com.milalia.eptt.core.common;

public final class MessageSort {

    public static final int ASC = 0;
    public static final int DESC = 1;

  /**
   * Matching is exact and case-sensitive; anything else, null included, gives -1.
   */
  public static final int parseString(String str)
  {
      if ("ASC".equals(str)) {
          return ASC;
      } else if ("DESC".equals(str)) {
          return DESC;
      } else {
          return -1;
      }
  }

  public static final String toString(int type)
  {
      if (type == 0) {
          return "ASC";
      } else {
          // Assume anything other than 0 indicates descending.
          return "DESC";
      }
  }

}
