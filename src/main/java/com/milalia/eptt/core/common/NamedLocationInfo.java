/*
 * Extends LocationInfo with customer, username, userId and a gids array.
 */
package com.milalia.eptt.core.common;

public class NamedLocationInfo extends LocationInfo {
    public String customer;
    public String username;
    public int userId;
    public int[] gids;

}
