package no.dravivio.client.appl.template;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * A template (named by its id) dragged from an element bar, as {@link #templateFlavor} or as
 * text.
 */
public class TemplateTransferable implements Transferable {
    public static final DataFlavor templateFlavor =
            new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=java.lang.String", "Template");

    private static final DataFlavor[] FLAVORS = {templateFlavor, DataFlavor.stringFlavor};

    private final String templateId;

    public TemplateTransferable(String templateId) {
        this.templateId = templateId;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return FLAVORS.clone();
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return templateFlavor.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return templateId;
    }
}
