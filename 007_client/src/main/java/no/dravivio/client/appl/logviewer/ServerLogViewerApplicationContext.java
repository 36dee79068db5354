/*
 * Registers only the shared actions named in ACTIONS for the server log viewer;
 * ServerLogViewer.initUI passes the same array when building its window.
 */
package no.dravivio.client.appl.logviewer;

import no.dravivio.client.gui.template.CommonWindowApplicationContext;

/**
 * ApplicationContext for ServerLogViewer
 */
public class ServerLogViewerApplicationContext extends CommonWindowApplicationContext {
  public final static String[] ACTIONS = { "Save", "SaveAs", "Close",
                                      "Copy", "SelectAll",
                                      "Find", "FindNext",
                                      "Refresh"};

  public ServerLogViewerApplicationContext() {
    super("ServerLogViewer", ServerLogViewer.class);
  }

  /**
   * Initializes the ApplicationContext.
   */
  public void initialize() {
    addActions(ACTIONS);
  }
}
