package no.dravivio.client.gui.sdi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.plaf.basic.BasicTextAreaUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.PlainView;
import javax.swing.text.Segment;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.Utilities;
import javax.swing.text.View;
import javax.swing.text.WrappedPlainView;
import javax.swing.undo.UndoManager;

import no.dravivio.client.gui.AxxTextArea;
import no.dravivio.client.gui.ISearchable;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.template.CommonWindow;
import no.dravivio.client.gui.template.IClipboardOperations;
import no.dravivio.client.gui.template.IDocumentOperations;
import no.dravivio.client.gui.template.IFileOperations;
import no.dravivio.client.gui.template.ISelectOperations;
import no.dravivio.client.gui.template.IUndoRedoOperations;

/**
 * A window showing one text document ({@link IDocument}) in a text area: new, open, save, the
 * clipboard, undo and redo, find and word wrap work on it. The document class is set by
 * {@link #setDocumentType(Class)} (a plain undoable text by default); a colored document is
 * shown in its colors.
 */
public class SDIWindow extends CommonWindow implements IFileOperations, IDocumentOperations,
        IClipboardOperations, IUndoRedoOperations, ISelectOperations, ISearchable
{
    /** The text area showing the document. */
    protected AxxTextArea textArea;
    /** The scroll pane of the text area. */
    protected JScrollPane scrollPane;

    private Class documentType = UndoableTextDocument.class;
    private IDocument document;
    private final UndoManager noUndo = new UndoManager();
    private boolean wordWrap;

    private final DocumentListener changeListener = new DocumentListener()
    {
        public void insertUpdate(DocumentEvent e)
        {
            updateActions();
        }

        public void removeUpdate(DocumentEvent e)
        {
            updateActions();
        }

        public void changedUpdate(DocumentEvent e)
        {
        }
    };

    private final UndoableEditListener undoListener = new UndoableEditListener()
    {
        public void undoableEditHappened(UndoableEditEvent e)
        {
            updateActions();
        }
    };

    /**
     * The class of the documents made by {@link #createDocument()}: an {@link IDocument} that is
     * a Swing Document.
     */
    public void setDocumentType(Class type)
    {
        documentType = type;
    }

    public Class getDocumentType()
    {
        return documentType;
    }

    public void initUI(String[] actions)
    {
        super.initUI(actions);
        textArea = new ColoredTextArea();
        textArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        textArea.addCaretListener(new CaretListener()
        {
            public void caretUpdate(CaretEvent e)
            {
                updateActions();
            }
        });
        scrollPane = new JScrollPane(textArea);
        layoutEditor();
        setDocument(createDocument());
        setMainFocus(textArea);
        if (appContext != null)
        {
            appContext.activate(this);
        }
    }

    /**
     * Puts the text area in the window; the center of the content.
     */
    protected void layoutEditor()
    {
        add(scrollPane, BorderLayout.CENTER);
    }

    public AxxTextArea getTextArea()
    {
        return textArea;
    }

    // ------------------------------------------------------------------ documents

    /**
     * A new, empty document of the document type.
     */
    protected IDocument createDocument()
    {
        try
        {
            return (IDocument) documentType.getDeclaredConstructor().newInstance();
        }
        catch (Exception e)
        {
            log.error("Unable to make a document of " + documentType, e);
            return new UndoableTextDocument();
        }
    }

    public IDocument getDocument()
    {
        return document;
    }

    /**
     * Shows a document in the text area.
     */
    public void setDocument(IDocument doc)
    {
        if (document instanceof Document)
        {
            ((Document) document).removeDocumentListener(changeListener);
            ((Document) document).removeUndoableEditListener(undoListener);
        }
        document = doc;
        if (doc instanceof Document)
        {
            ((Document) doc).addDocumentListener(changeListener);
            ((Document) doc).addUndoableEditListener(undoListener);
            textArea.setDocument((Document) doc);
        }
        setFileName(doc != null ? doc.getName() : null);
        updateActions();
    }

    public String getText()
    {
        return textArea.getText();
    }

    public void setText(String text)
    {
        textArea.setText(text);
        textArea.setCaretPosition(0);
        if (document != null)
        {
            document.setChanged(false);
        }
        updateActions();
    }

    public void setEditable(boolean editable)
    {
        textArea.setEditable(editable);
        updateActions();
    }

    public boolean isEditable()
    {
        return textArea.isEditable();
    }

    /**
     * Enables the actions by the state of the document: undo and redo, cut and paste.
     */
    protected void updateActions()
    {
        if (appContext == null || textArea == null)
        {
            return;
        }
        UndoManager mgr = getUndoManager();
        setEnabled("Undo", textArea.isEditable() && mgr.canUndo());
        setEnabled("Redo", textArea.isEditable() && mgr.canRedo());
        boolean selection = textArea.getSelectionStart() != textArea.getSelectionEnd();
        setEnabled("Cut", textArea.isEditable() && selection);
        setEnabled("Paste", textArea.isEditable());
    }

    private void setEnabled(String action, boolean enabled)
    {
        AxxAction a = appContext.getAction(action);
        if (a != null)
        {
            a.setEnabled(enabled);
        }
    }

    /**
     * Whether the document may be left: asks to save a changed one.
     */
    protected boolean confirmLeave()
    {
        if (document == null || !document.isChanged() || !textArea.isEditable())
        {
            return true;
        }
        int answer = showWarningDialog("Save the changes to " + (document.getName() != null ? document.getName() : "the document") + "?",
                JOptionPane.YES_NO_CANCEL_OPTION);
        if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION)
        {
            return false;
        }
        if (answer == JOptionPane.YES_OPTION && document.getName() == null)
        {
            return false;
        }
        if (answer == JOptionPane.YES_OPTION && document.getName() != null)
        {
            try
            {
                save(document.getName());
            }
            catch (IOException e)
            {
                showExceptionDialog("Unable to save " + document.getName(), e);
                return false;
            }
        }
        return true;
    }

    public void newaction()
    {
        if (confirmLeave())
        {
            setDocument(createDocument());
        }
    }

    public void open(String location) throws IOException
    {
        IDocument doc = createDocument();
        doc.open(location);
        setDocument(doc);
        textArea.setCaretPosition(0);
        addRecent(location);
    }

    public void save(String location) throws IOException
    {
        if (document == null)
        {
            return;
        }
        document.save(location);
        setFileName(location);
        addRecent(location);
        updateActions();
    }

    // ------------------------------------------------------------------ editing

    public void cut()
    {
        textArea.cut();
    }

    public void copy()
    {
        textArea.copy();
    }

    public void paste()
    {
        textArea.paste();
    }

    public void selectAll()
    {
        textArea.requestFocus();
        textArea.selectAll();
    }

    public void invertSelection()
    {
    }

    public void clearSelection()
    {
        textArea.select(textArea.getCaretPosition(), textArea.getCaretPosition());
    }

    public void toggleCellSelection()
    {
    }

    public UndoManager getUndoManager()
    {
        if (document instanceof UndoableTextDocument)
        {
            return ((UndoableTextDocument) document).getUndoManager();
        }
        return noUndo;
    }

    // ------------------------------------------------------------------ word wrap

    public boolean isWordWrap()
    {
        return wordWrap;
    }

    public void setWordWrap(boolean wrap)
    {
        wordWrap = wrap;
        textArea.setLineWrap(wrap);
        textArea.setWrapStyleWord(wrap);
    }

    // ------------------------------------------------------------------ search

    public int search(String text, boolean forward, boolean matchCase, boolean wholeWord)
    {
        if (text == null || text.length() == 0)
        {
            return 0;
        }
        String all = textArea.getText();
        int at = find(all, text, forward, matchCase, wholeWord,
                forward ? textArea.getSelectionEnd() : textArea.getSelectionStart() - 1);
        if (at == -1)
        {
            at = find(all, text, forward, matchCase, wholeWord, forward ? 0 : all.length());
        }
        if (at == -1)
        {
            return 0;
        }
        textArea.select(at, at + text.length());
        textArea.getCaret().setSelectionVisible(true);
        return 1;
    }

    private static int find(String all, String text, boolean forward, boolean matchCase, boolean wholeWord, int from)
    {
        String hay = matchCase ? all : all.toLowerCase();
        String needle = matchCase ? text : text.toLowerCase();
        int at = forward ? hay.indexOf(needle, Math.max(0, from)) : hay.lastIndexOf(needle, from);
        while (at != -1 && wholeWord && !isWord(hay, at, needle.length()))
        {
            at = forward ? hay.indexOf(needle, at + 1) : hay.lastIndexOf(needle, at - 1);
        }
        return at;
    }

    private static boolean isWord(String s, int at, int len)
    {
        boolean before = at == 0 || !Character.isLetterOrDigit(s.charAt(at - 1));
        boolean after = at + len >= s.length() || !Character.isLetterOrDigit(s.charAt(at + len));
        return before && after;
    }

    public int replace(String text, String replacement, boolean forward, boolean matchCase, boolean wholeWord)
    {
        String selected = textArea.getSelectedText();
        if (selected != null && (matchCase ? selected.equals(text) : selected.equalsIgnoreCase(text)))
        {
            textArea.replaceSelection(replacement);
            search(text, forward, matchCase, wholeWord);
            return 1;
        }
        search(text, forward, matchCase, wholeWord);
        return 0;
    }

    public int replaceAll(String text, String replacement, boolean matchCase, boolean wholeWord)
    {
        int n = 0;
        textArea.select(0, 0);
        while (search(text, true, matchCase, wholeWord) > 0 && n < 100000)
        {
            int start = textArea.getSelectionStart();
            textArea.replaceSelection(replacement);
            textArea.select(start + replacement.length(), start + replacement.length());
            n++;
            if (find(textArea.getText(), text, true, matchCase, wholeWord, start + replacement.length()) == -1)
            {
                break;
            }
        }
        return n;
    }

    // ------------------------------------------------------------------ colored text

    /**
     * A text area that shows the foreground colors of a styled document.
     */
    static class ColoredTextArea extends AxxTextArea
    {
        private static final long serialVersionUID = 1L;

        public void updateUI()
        {
            setUI(new BasicTextAreaUI()
            {
                public View create(Element elem)
                {
                    if (getDocument() instanceof StyledDocument)
                    {
                        return getLineWrap() ? new ColoredWrappedView(elem, getWrapStyleWord()) : new ColoredView(elem);
                    }
                    return super.create(elem);
                }
            });
        }
    }

    /**
     * Draws runs of text in the foreground color of the document's characters.
     */
    static float drawColored(View view, Graphics2D g, float x, float y, int p0, int p1, boolean selected)
    {
        Document doc = view.getDocument();
        StyledDocument sdoc = (StyledDocument) doc;
        Segment seg = new Segment();
        int pos = p0;
        Color base = g.getColor();
        try
        {
            while (pos < p1)
            {
                Element run = sdoc.getCharacterElement(pos);
                int end = Math.min(p1, run.getEndOffset());
                if (!selected)
                {
                    Color c = StyleConstants.getForeground(run.getAttributes());
                    g.setColor(c != null && run.getAttributes().isDefined(StyleConstants.Foreground) ? c : base);
                }
                doc.getText(pos, end - pos, seg);
                x = Utilities.drawTabbedText(seg, x, y, g, (javax.swing.text.TabExpander) view, pos);
                pos = end;
            }
        }
        catch (BadLocationException e)
        {
            // nothing more to draw
        }
        g.setColor(base);
        return x;
    }

    static class ColoredView extends PlainView
    {
        ColoredView(Element elem)
        {
            super(elem);
        }

        protected float drawUnselectedText(Graphics2D g, float x, float y, int p0, int p1) throws BadLocationException
        {
            g.setColor(getContainer().isEnabled() ? getContainer().getForeground() : Color.gray);
            return drawColored(this, g, x, y, p0, p1, false);
        }
    }

    static class ColoredWrappedView extends WrappedPlainView
    {
        ColoredWrappedView(Element elem, boolean wordWrap)
        {
            super(elem, wordWrap);
        }

        protected float drawUnselectedText(Graphics2D g, float x, float y, int p0, int p1) throws BadLocationException
        {
            g.setColor(getContainer().isEnabled() ? getContainer().getForeground() : Color.gray);
            return drawColored(this, g, x, y, p0, p1, false);
        }
    }
}
