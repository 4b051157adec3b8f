/*
 * Holds an empty listener type that filter-host receivers refer to.
 */
package com.milalia.eptt.android.common;

public interface FilterHost {
    interface FilterHostListener {
    }
}
