/*
 * Holds two encoding name strings as constants: iso-latin-1 and utf8.
 */
package com.milalia.eptt.core.common;

public final class Encoding {

    public static final String ISOLATIN1 = "iso-latin-1";
    public static final String UTF8 = "utf8";

}
