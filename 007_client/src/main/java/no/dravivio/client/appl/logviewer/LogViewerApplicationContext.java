/*
 * Registers the log viewer's actions: the shared ones named in ACTIONS, plus the server-log, clear
 * and log-level actions that LogViewer later fetches by class.
 */
package no.dravivio.client.appl.logviewer;

import no.dravivio.client.appl.logviewer.cmd.ClearAction;
import no.dravivio.client.appl.logviewer.cmd.LogLevelAction;
import no.dravivio.client.appl.logviewer.cmd.ServerLogAction;
import no.dravivio.client.gui.template.CommonWindowApplicationContext;

/**
 * Application context for the LogViewer
 */
public class LogViewerApplicationContext extends CommonWindowApplicationContext {
  /**
   * Common action names; LogViewer.initUI passes this same array to build its window.
   */
  public static String[] ACTIONS = { "Save", "SaveAs", "Open", "Delete",
                                      "Close",
                                      "Copy", "SelectAll", "InvertSelection", "ClearSelection", // Edit Menu
                                      "CellSelection",           // View Menu
  };

  public LogViewerApplicationContext() {
    super("LogViewer", LogViewer.class);
  }

  /**
   * Initializes the application context.
   */
  public void initialize() {
    addActions(ACTIONS);
    add(new ServerLogAction());
    add(new ClearAction());
    add(new LogLevelAction());
   }
}
