/*
 * Declares a predicate that accepts or rejects one call history entry.
 */
package app.ptt.network;

import com.milalia.eptt.core.common.CallHistEntry;

public interface CallHistEntryFilter {
  boolean matches(CallHistEntry callHistEntry);
}
