package no.dravivio.client.gui.sdi;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * A text document that may color its text: keywords in their style, "//" and "/* *&#47;"
 * comments and quoted strings in theirs. The lines touched by an edit are colored again after it.
 * It reads and writes its text as a file, and tells its {@link TextDocumentListener}s where it
 * wants the caret.
 */
public class SyntaxColoredDocument extends DefaultStyledDocument implements IDocument
{
    private static final long serialVersionUID = 1L;

    private String name;
    private boolean changed;
    private boolean coloring;
    private boolean hadBlockComment;
    private final Set keywords = new HashSet();
    private AttributeSet keywordStyle;
    private final SimpleAttributeSet normalStyle = new SimpleAttributeSet();
    private final SimpleAttributeSet commentStyle = new SimpleAttributeSet();
    private final SimpleAttributeSet stringStyle = new SimpleAttributeSet();

    public SyntaxColoredDocument()
    {
        StyleConstants.setForeground(normalStyle, Color.black);
        StyleConstants.setForeground(commentStyle, new Color(0x3f, 0x7f, 0x5f));
        StyleConstants.setItalic(commentStyle, true);
        StyleConstants.setForeground(stringStyle, new Color(0x2a, 0x00, 0xff));
    }

    // ------------------------------------------------------------------ IDocument

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public boolean isChanged()
    {
        return changed;
    }

    public void setChanged(boolean changed)
    {
        this.changed = changed;
    }

    public String getText()
    {
        try
        {
            return getText(0, getLength());
        }
        catch (BadLocationException e)
        {
            return "";
        }
    }

    public void setText(String text)
    {
        try
        {
            remove(0, getLength());
            insertString(0, text != null ? text : "", null);
        }
        catch (BadLocationException e)
        {
            // the whole text is always a valid range
        }
    }

    public void open(String file) throws IOException
    {
        InputStream in = new FileInputStream(file);
        try
        {
            byte[] data = new byte[(int) new File(file).length()];
            int n = 0;
            while (n < data.length)
            {
                int r = in.read(data, n, data.length - n);
                if (r < 0)
                {
                    break;
                }
                n += r;
            }
            setText(new String(data, 0, n, "UTF-8"));
        }
        finally
        {
            in.close();
        }
        setName(file);
        setChanged(false);
    }

    public void save(String file) throws IOException
    {
        OutputStream out = new FileOutputStream(file);
        try
        {
            out.write(getText().getBytes("UTF-8"));
        }
        finally
        {
            out.close();
        }
        setName(file);
        setChanged(false);
    }

    // ------------------------------------------------------------------ coloring

    public void setColoring(boolean coloring)
    {
        this.coloring = coloring;
        if (coloring)
        {
            color(0, getLength());
        }
    }

    public boolean isColoring()
    {
        return coloring;
    }

    /**
     * The words shown in the keyword style.
     */
    public void setKeywords(String[] words, AttributeSet style)
    {
        keywords.clear();
        for (int i = 0; words != null && i < words.length; i++)
        {
            keywords.add(words[i]);
        }
        keywordStyle = style;
        if (coloring)
        {
            color(0, getLength());
        }
    }

    public void insertString(int offset, String str, AttributeSet a) throws BadLocationException
    {
        super.insertString(offset, str, a);
        changed = true;
        if (coloring && str != null)
        {
            color(offset, str.length());
        }
    }

    public void remove(int offset, int length) throws BadLocationException
    {
        super.remove(offset, length);
        changed = true;
        if (coloring)
        {
            color(offset, 0);
        }
    }

    /**
     * Colors the lines from the one holding offset to the one holding offset + length (the whole
     * text when it has or had block comments, since they span lines).
     */
    protected void color(int offset, int length)
    {
        String text = getText();
        Element root = getDefaultRootElement();
        int start;
        int end;
        boolean blockComment = text.indexOf("/*") != -1;
        boolean recolorAll = blockComment || hadBlockComment;
        hadBlockComment = blockComment;
        if (recolorAll)
        {
            start = 0;
            end = text.length();
        }
        else
        {
            start = root.getElement(root.getElementIndex(offset)).getStartOffset();
            end = Math.min(text.length(), root.getElement(root.getElementIndex(Math.min(offset + length, text.length()))).getEndOffset());
        }
        if (end <= start)
        {
            return;
        }
        setCharacterAttributes(start, end - start, normalStyle, true);
        int i = start;
        while (i < end)
        {
            char c = text.charAt(i);
            if (c == '/' && i + 1 < text.length() && text.charAt(i + 1) == '/')
            {
                int e = text.indexOf('\n', i);
                e = e == -1 ? text.length() : e;
                setCharacterAttributes(i, e - i, commentStyle, true);
                i = e;
            }
            else if (c == '/' && i + 1 < text.length() && text.charAt(i + 1) == '*')
            {
                int e = text.indexOf("*/", i + 2);
                e = e == -1 ? text.length() : e + 2;
                setCharacterAttributes(i, e - i, commentStyle, true);
                i = e;
            }
            else if (c == '"' || c == '\'')
            {
                int e = i + 1;
                while (e < text.length() && text.charAt(e) != c && text.charAt(e) != '\n')
                {
                    if (text.charAt(e) == '\\')
                    {
                        e++;
                    }
                    e++;
                }
                e = Math.min(text.length(), e + 1);
                setCharacterAttributes(i, e - i, stringStyle, true);
                i = e;
            }
            else if (Character.isJavaIdentifierStart(c))
            {
                int e = i + 1;
                while (e < text.length() && Character.isJavaIdentifierPart(text.charAt(e)))
                {
                    e++;
                }
                if (keywordStyle != null && keywords.contains(text.substring(i, e)))
                {
                    setCharacterAttributes(i, e - i, keywordStyle, true);
                }
                i = e;
            }
            else
            {
                i++;
            }
        }
    }

    // ------------------------------------------------------------------ caret

    /**
     * Tells the {@link TextDocumentListener}s that the caret should be at the offset.
     */
    protected void fireCaretUpdate(int dot)
    {
        DocumentListener[] listeners = getDocumentListeners();
        DocumentCaretEvent e = null;
        for (int i = listeners.length - 1; i >= 0; i--)
        {
            if (listeners[i] instanceof TextDocumentListener)
            {
                if (e == null)
                {
                    e = new DocumentCaretEvent(this, dot);
                }
                ((TextDocumentListener) listeners[i]).caretUpdate(e);
            }
        }
    }
}
