/*
 * Fills a context bar with groups of form-element buttons read from FormElements.xml under a
 * relative config path. A SAX handler opens a new group for each tag other than elements and item,
 * and adds a button to it for each item, with a TemplateAction for that element's tag and
 * component class. It adds the group to the bar when the group's tag closes. Each button gets a
 * drag gesture recognizer, so dragging it starts a transfer carrying the element's tag, and when
 * the drag ends the button's pressed look is reset.
 */
package no.dravivio.client.appl.formdesigner;

import java.awt.Component;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.io.FileInputStream;

import javax.swing.AbstractButton;
import javax.swing.UIManager;

import no.dravivio.client.appl.template.TemplateTransferable;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.AxxContextBar;
import no.dravivio.client.gui.AxxGroupList;
import no.dravivio.common.Logger;
import no.dravivio.common.xml.AxxXmlReaderErrorHandler;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class ElementBar extends AxxContextBar {
    private class Handler extends DefaultHandler {
        /**
         * The group opened by the latest group tag; items attach to it, so item tags must sit
         * inside a group tag.
         */
        private AxxGroupList group;

        public void startElement(String uri, String localName,
                                 String tag, Attributes attributes) throws SAXException {
            if (tag.equals("elements")) {
            } else if (tag.equals("item")) {
                try {
                    String eTag = attributes.getValue("tag");
                    String comp = attributes.getValue("component");
                    String icon = attributes.getValue("icon");
                    // The component attribute must name a loadable class. Any failure here, such
                    // as a missing attribute or an item outside a group, is logged and only that
                    // item is skipped.
                    Class cls = Class.forName(comp);
                    Component btn = group.add(new TemplateAction(appContext, eTag, cls, icon));
                    DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(
                        btn, DnDConstants.ACTION_COPY, dragListener);
                } catch (Throwable t) {
                    Logger.getLogger().error("Unable to add element " + tag, t);
                }
            } else {
                // A group's title is its tag with the first letter capitalized, so the tag basic
                // becomes Basic.
                String name = Character.toUpperCase(tag.charAt(0)) + tag.substring(1);
                group = new AxxGroupList(name);
            }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Closing a group tag adds the finished group to the bar.
            if (!localName.equals("elements") && !localName.equals("item")) {
                addContext(group);
            }
        }
    }

    /**
     * One instance serves every button, and button holds the one being dragged.
     */
    private class DragListener implements DragGestureListener, DragSourceListener {
        private AbstractButton button;

        public void dragOver(DragSourceDragEvent dsde) {
        }

        public void dropActionChanged(DragSourceDragEvent dsde) {
        }

        public void dragEnter(DragSourceDragEvent dsde) {
        }

        public void dragExit(DragSourceEvent dse) {
        }

        /**
         * Whatever the drop result, the button's armed, pressed and rollover states are cleared so
         * it is not left looking pressed.
         */
        public void dragDropEnd(DragSourceDropEvent dsde) {
            if (dsde.getDropSuccess()) {
            }
            if (button != null) {
                button.getModel().setArmed(false);
                button.getModel().setPressed(false);
                button.getModel().setRollover(false);
            }
        }

        /**
         * The dragged component must be an AbstractButton whose action is a TemplateAction. A null
         * cursor in startDrag uses the default drag cursor.
         */
        public void dragGestureRecognized(DragGestureEvent dge) {
            button = (AbstractButton) dge.getComponent();

            // Each button carries the tag of its element.
            Transferable transferable = new TemplateTransferable(((TemplateAction) button.getAction()).getTag());
            dge.startDrag(null, transferable, this);
        }
    }

    private DragGestureListener dragListener = new DragListener();
    private ApplicationContext appContext;

    public ElementBar(ApplicationContext appContext) {
        // Set before parsing, because each item's TemplateAction is built with this context.
        this.appContext = appContext;

        setBackground(UIManager.getColor("Table.background"));
        setOpaque(true);

        // The path is resolved against the working directory, and the stream is closed in finally
        // whether parsing succeeds or not. Any failure, including a missing file, is logged and
        // leaves the bar with the groups added before it.
        try {
            XMLReader reader = XMLReaderFactory.createXMLReader();
            reader.setContentHandler(new Handler());
            String filename = "../res/config/FormElements.xml";
            reader.setErrorHandler(new AxxXmlReaderErrorHandler(filename));
            FileInputStream is = new FileInputStream(filename);
            try {
                reader.parse(new InputSource(is));
            } finally {
                is.close();
            }
        } catch (Throwable t) {
            Logger.getLogger().error("Unable to create element bar", t);
        }
    }
}
