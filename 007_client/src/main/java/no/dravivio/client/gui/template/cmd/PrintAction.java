package no.dravivio.client.gui.template.cmd;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Prints what the window shows: the Printable active in the context, else the window content
 * scaled to one page.
 */
public class PrintAction extends AxxAction {

    private static final long serialVersionUID = 1L;

    public PrintAction() {
        super("Print", "Print...", "Print.gif", "Print the document", "control P", 'P');
    }

    public AxxResult execute(AxxParam params) {
        Printable printable = (Printable) appContext.get(Printable.class);
        if (printable == null) {
            DesktopWindow dw = appContext.getDesktopWindow();
            if (dw == null) {
                return ERROR;
            }
            printable = new ComponentPrintable(dw.getContentPane());
        }
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(printable);
        if (job.printDialog()) {
            try {
                job.print();
            } catch (Exception e) {
                appContext.showExceptionDialog("Printing failed", e);
                return ERROR;
            }
        }
        return OK;
    }

    /**
     * Prints a component on one page, scaled down to fit.
     */
    private static class ComponentPrintable implements Printable {
        private Component comp;

        ComponentPrintable(Component comp) {
            this.comp = comp;
        }

        public int print(Graphics g, PageFormat pf, int page) {
            if (page > 0) {
                return NO_SUCH_PAGE;
            }
            Graphics2D g2 = (Graphics2D) g;
            g2.translate(pf.getImageableX(), pf.getImageableY());
            double sx = pf.getImageableWidth() / Math.max(1, comp.getWidth());
            double sy = pf.getImageableHeight() / Math.max(1, comp.getHeight());
            double s = Math.min(1.0, Math.min(sx, sy));
            g2.scale(s, s);
            comp.printAll(g2);
            return PAGE_EXISTS;
        }
    }
}
