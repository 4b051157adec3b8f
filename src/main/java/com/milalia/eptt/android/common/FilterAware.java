/*
 * Holds an empty listener type that filter receivers refer to.
 */
package com.milalia.eptt.android.common;

public interface FilterAware {
    interface FilterListener {
    }
}
