/*
 * Contract for a tab's content: it hands out components by a string key, reports unsaved changes,
 * clears itself, and offers container-style layout calls.
 */
package no.dravivio.client.appl.commissioning.pages;

import java.awt.Component;

public interface TabComponent {
  Component getComponent(String what);

  String getId();

  void clearTab();

  boolean hasChanges();

  void revalidate();

  void removeAll();

  void add(Component component, Object o);

  Component getNextFocusableComponent();
}
