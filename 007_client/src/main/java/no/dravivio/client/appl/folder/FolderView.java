/*
 * Builds a desktop window that shows a bar of folders, each holding command items, read from an
 * XML file chosen by the window's id parameter. initUI wires the tag mappers so that the folders
 * root leads to folder tags and folder tags lead to item tags. setParams then parses the file.
 * Each folder tag creates a ContentFolder, adds it and makes it current, and each item tag adds a
 * command action to that current folder. getParams writes the id back into an Env.
 */
package no.dravivio.client.appl.folder;

import java.awt.BorderLayout;

import javax.swing.Action;

import no.dravivio.client.gui.ClientUtil;
import no.dravivio.client.gui.ContentBar;
import no.dravivio.client.gui.ContentFolder;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.action.CommandAction;
import no.dravivio.common.Env;
import no.dravivio.common.IEnvParam;
import no.dravivio.common.xml.DefaultXmlParser;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FolderView extends DesktopWindow implements IEnvParam {

    private ContentBar contentBar = new ContentBar();

    private Env         envRoot   = Env.getInstance().getEnv("FOLDERS");

    private XmlTagMapper foldersMapper = new XmlTagMapper();
    private XmlTagMapper folderMapper = new XmlTagMapper();

    private static String foldersRoot = ClientUtil.configRoot;
    private static String foldersExt = ".folders.xml";

    private String folderId;
    /**
     * Folder opened by the most recent folder tag, which item tags add to, so in the file every
     * item must follow a folder tag.
     */
    private ContentFolder currentFolder;

    /**
     * Must run before setParams: it registers folderQuery under foldersMapper and itemQuery under
     * folderMapper, which lets the parser descend from folders to folder to item.
     */
    public void initUI() {
        foldersMapper.addHandlers(new XmlTagHandler[] { folderQuery });
        folderMapper.addHandlers(new XmlTagHandler[] { itemQuery });

        setLayout(new BorderLayout());

        add(contentBar, BorderLayout.CENTER);
        setTitle("FolderView");
    }

    public void setParams(Env params) {
        if (params != null) {
            folderId = params.getString("id");
            if (folderId != null) {
                try {
                    // The bar is emptied first, so a second call replaces the folders instead of
                    // appending. A null params or a missing id leaves the bar unchanged.
                    contentBar.removeAll();
                    DefaultXmlParser parser = new DefaultXmlParser();
                    XmlTagHandler[] handlers = { foldersQuery };
                    parser.initParser(handlers);
                    // For example, the id Test gives configRoot followed by Test.folders.xml.
                    String filename = foldersRoot + folderId + foldersExt;
                    parser.parseDocument(filename);
                    // Runs only after a successful parse. If parsing throws, the exception is
                    // printed and layoutAll is skipped, leaving whatever folders were already
                    // added.
                    contentBar.layoutAll();
                } catch (Exception ex) { ex.printStackTrace(); }
            }
        }
    }

    /**
     * Creates a new Env when given null, and sets the id key only when an id is known.
     */
    public Env getParams(Env env) {
        if (env == null)
            env = new Env();
        if (folderId != null)
            env.set("id", folderId);
        return env;
    }

    public static void main(String[] args) {
        ClientUtil.preInit();
        Env params = new Env();
        params.set("id", "Test");
        ClientUtil.runApplication(FolderView.class, params);
    }

    /**
     * Handler for the root tag, whose only role is to pass child tags to foldersMapper. It is
     * declared after the mapper fields, so the mapper already exists when this handler is
     * constructed.
     */
    public XmlTagHandler foldersQuery = new XmlTagHandler("folders", foldersMapper);

    public XmlTagHandler folderQuery = new XmlTagHandler("folder", folderMapper) {
        public void startElement(Attributes atts, XmlContext context) throws SAXException {
            String name = atts.getValue("name");
            currentFolder = new ContentFolder(name);
            contentBar.addFolder(currentFolder);
        }
    };

    /**
     * Each item becomes a CommandAction built from its name, icon and action attributes.
     */
    public XmlTagHandler itemQuery = new XmlTagHandler("item") {
        public void startElement(Attributes atts, XmlContext context) throws SAXException {
            String name = atts.getValue("name");
            String icon = atts.getValue("icon");
            String action = atts.getValue("action");
            Action executeAction = new CommandAction(name, icon, action);
            currentFolder.addItem(executeAction);
        }
    };
}
