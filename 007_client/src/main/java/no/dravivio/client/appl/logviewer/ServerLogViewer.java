/*
 * Shows the server's log file as read-only text, fetched by queued operations on an OpThread that
 * initUI starts. refresh and getLog clear the text and queue a fetch. The fetch reads the log as a
 * binary resource from the "serverlog" datasource, picking the file name by server kind, and
 * reports progress and the outcome in the status bar.
 */
package no.dravivio.client.appl.logviewer;

import no.dravivio.client.gui.sdi.SDIWindow;
import no.dravivio.client.gui.template.IRefreshOperations;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.OpThread;
import no.dravivio.common.Operation;
import no.dravivio.common.db.Datasource;
import no.dravivio.common.db.Storage;
import no.dravivio.common.resource.ResourceService;

import org.xmldb.api.modules.BinaryResource;

/**
 * Window for viewing the servers log file
 */
public class ServerLogViewer extends SDIWindow implements IRefreshOperations {
  private OpThread thread = new OpThread("ServerLogViewer", 1);

  public void initUI() {
    initUI(ServerLogViewerApplicationContext.ACTIONS);
    setCaptionIcon(ResourceService.getInstance().getImage("Document.gif"));
    setTitle("Server log viewer");
    setSize(800, 600);
    textArea.setEditable(false);
    getStatusbar().addProgressBar();
    getViewMenu(viewMenu);
    viewMenu.setVisible(true);

    thread.start();

  }

  public void refresh() {
    getLog();
  }

  public void getLog() {
    // The old text is cleared at once, before the queued fetch runs.
    textArea.setText("");
    thread.addOp(new Operation() {
      public Object execute() {
        setStatusText("Getting server log...");
        // -2 shows an indeterminate progress
        setStatusProgress(-2);
        String storageId = "serverlog";
        try {
          Datasource ds = Storage.getInstance().getDatasource(storageId);
          String file = null;
          // NM servers read NMServer.log and EM servers read EMServer.log.
          if (MgtUtil.isNM()) {
            file = "NMServer.log";
          }
          else if (MgtUtil.isEM()) {
            file = "EMServer.log";
          }
          BinaryResource br = ds.getBinaryResource(storageId, file);
          if(br != null) {
            // The bytes are decoded with the platform's default charset.
            textArea.setText(new String((byte[])br.getContent()));
          }
          else {
            // A missing resource shows empty text but is still reported as received.
            textArea.setText("");
          }

          setStatusText("Server log received!");
          setStatusProgress(100);
          return SUCCESS;
        }
        catch(Exception e) {
          // On failure the error is logged, the status shows the failure with progress at 100, and
          // ERROR is returned.
          log.error("Unable to get server log!", e);
          setStatusText("Failed to get server log!");
          setStatusProgress(100);
        }
        return ERROR;
      }
    });

  }
}
