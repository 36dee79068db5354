package no.dravivio.client.gui.mdi;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.io.IOException;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import no.dravivio.client.gui.ClosePane;
import no.dravivio.client.gui.SplitPane;
import no.dravivio.client.gui.sdi.IDocument;
import no.dravivio.client.gui.sdi.SDIWindow;
import no.dravivio.common.lang.TranslationManager;

/**
 * A window of several text documents: a list of the open documents beside the text area showing
 * the one selected. New and open add a document to the list.
 */
public class MDIWindow extends SDIWindow
{
    private final DefaultListModel documents = new DefaultListModel();
    private JList list;
    private ClosePane listPane;
    private SplitPane splitPane;
    private boolean selecting;

    protected void layoutEditor()
    {
        list = new JList(documents);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new DefaultListCellRenderer()
        {
            private static final long serialVersionUID = 1L;

            public Component getListCellRendererComponent(JList l, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                super.getListCellRendererComponent(l, value, index, isSelected, cellHasFocus);
                IDocument doc = (IDocument) value;
                String name = doc.getName() != null ? new File(doc.getName()).getName() : untitled();
                setText(doc.isChanged() ? name + " *" : name);
                return this;
            }
        });
        list.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                if (!e.getValueIsAdjusting() && !selecting && list.getSelectedValue() != null)
                {
                    MDIWindow.super.setDocument((IDocument) list.getSelectedValue());
                }
            }
        });
        listPane = new ClosePane("", new JScrollPane(list));
        listPane.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent e)
            {
                listPane.setVisible(false);
            }
        });
        splitPane = new SplitPane(SplitPane.HORIZONTAL_SPLIT, listPane, scrollPane);
        splitPane.setDividerLocation(150);
        add(splitPane, BorderLayout.CENTER);
    }

    private String untitled()
    {
        Object nofile = appContext != null ? appContext.get("nofile") : null;
        return nofile != null ? nofile.toString() : "Untitled";
    }

    /**
     * The split pane of the document list and the text.
     */
    public SplitPane getSplitPane()
    {
        return splitPane;
    }

    /**
     * The title over the document list (a "$" key is translated).
     */
    public void setListTitle(String title)
    {
        listPane.setText(TranslationManager.getInstance().getString(title));
    }

    /**
     * Shows a document, adding it to the list when it is not there.
     */
    public void setDocument(IDocument doc)
    {
        super.setDocument(doc);
        if (list == null || doc == null)
        {
            return;
        }
        selecting = true;
        try
        {
            if (!documents.contains(doc))
            {
                documents.addElement(doc);
            }
            list.setSelectedValue(doc, true);
        }
        finally
        {
            selecting = false;
        }
        list.repaint();
    }

    public void newaction()
    {
        setDocument(createDocument());
    }

    public void open(String location) throws IOException
    {
        for (int i = 0; i < documents.size(); i++)
        {
            IDocument doc = (IDocument) documents.get(i);
            if (location.equals(doc.getName()))
            {
                setDocument(doc);
                return;
            }
        }
        IDocument current = getDocument();
        IDocument doc = createDocument();
        doc.open(location);
        // an untouched new document gives way to the one opened
        if (current != null && current.getName() == null && !current.isChanged())
        {
            documents.removeElement(current);
        }
        setDocument(doc);
        textArea.setCaretPosition(0);
        addRecent(location);
    }

    public void save(String location) throws IOException
    {
        super.save(location);
        list.repaint();
    }

    /**
     * Takes the document shown out of the list and shows another.
     */
    public void closeDocument()
    {
        IDocument doc = getDocument();
        if (doc == null || !confirmLeave())
        {
            return;
        }
        documents.removeElement(doc);
        if (documents.isEmpty())
        {
            setDocument(createDocument());
        }
        else
        {
            setDocument((IDocument) documents.get(documents.size() - 1));
        }
    }

    public IDocument[] getDocuments()
    {
        IDocument[] result = new IDocument[documents.size()];
        documents.copyInto(result);
        return result;
    }

    protected void updateActions()
    {
        super.updateActions();
        if (list != null)
        {
            list.repaint();
        }
    }
}
