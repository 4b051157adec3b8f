/*
 * Provides a TaskProcessor whose process call and contact add and remove calls all do nothing.
 */
package com.milalia.eptt.jcommon;

import app.ptt.network.TaskProcessor;

public final class RealPim implements TaskProcessor {
  @Override
  public void process() {
  }

  public void addContact(String first, String last, String number, String country) {
  }

  public void removeContact(String id) {
  }
}
