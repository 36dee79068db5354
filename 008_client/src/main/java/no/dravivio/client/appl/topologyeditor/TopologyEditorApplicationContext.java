/*
 * Registers the topology editor's actions by name and by instance, so TopologyEditor can build its
 * menus and toolbar from them. initialize() always registers the full ACTIONS list plus five
 * action objects, and TopologyEditor picks which name list to show.
 */
package no.dravivio.client.appl.topologyeditor;

import no.dravivio.client.appl.topologyeditor.cmd.DiscoveryAction;
import no.dravivio.client.appl.topologyeditor.cmd.FixAction;
import no.dravivio.client.appl.topologyeditor.cmd.ValidateLinkAction;
import no.dravivio.client.gui.template.ExplorerWindowApplicationContext;
import no.dravivio.client.gui.template.fabric.cmd.SetAAction;
import no.dravivio.client.gui.template.fabric.cmd.SetZAction;

public class TopologyEditorApplicationContext extends ExplorerWindowApplicationContext {
  public static final String[] ACTIONS = new String[]{"Add",
          "Delete",
          "Copy",
          "Paste",
          "Commit",
          "Stop",
          "SelectAll",
          "InvertSelection",
          "ClearSelection",
          "CellSelection",
          "Refresh",
          "Close"
  };
  /**
   * Same as ACTIONS without Add and Delete; TopologyEditor uses it when the window is not
   * editable.
   */
  public static final String[] NON_EDITABLE_ACTIONS = new String[]{
          "Copy",
          "Paste",
          "Commit",
          "Stop",
          "SelectAll",
          "InvertSelection",
          "ClearSelection",
          "CellSelection",
          "Refresh",
          "Close"
  };

  public TopologyEditorApplicationContext() {
    super("TopologyEditor", TopologyEditor.class);
  }

  /**
   * The superclass is initialized first, then the named actions, then the action objects that
   * TopologyEditor later fetches by class.
   */
  public void initialize() {
    super.initialize();
    addActions(ACTIONS);
    add(new SetAAction());
    add(new SetZAction());
    add(new DiscoveryAction());
    add(new FixAction());
    add(new ValidateLinkAction());
  }
}
