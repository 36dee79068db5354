/*
 * Defines an action that gets the ServerLogViewer through the CommandManager, asks it to fetch the
 * log, then shows its window.
 */
package no.dravivio.client.appl.logviewer.cmd;

import no.dravivio.client.appl.logviewer.ServerLogViewer;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.action.CommandManager;

/**
 * Bring up a log viewer window for the server log
 */
public class ServerLogAction extends AxxAction
{
   public ServerLogAction()
   {
      super("ServerLog", "View server log...", "Open.gif", "View the server console log", "", 'G');
   }

   public AxxResult execute(AxxParam param)
   {
      // The result object is cast directly, so the command must return a ServerLogViewer or a
      // ClassCastException follows.
      ServerLogViewer app = (ServerLogViewer) CommandManager.getInstance().execute("ServerLogViewer.Run(views:single,onClose:hide)", null).getResultObject();
      app.getLog();
      app.setVisible(true);
      return OK;
   }
}
