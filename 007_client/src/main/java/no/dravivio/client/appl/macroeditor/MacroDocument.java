package no.dravivio.client.appl.macroeditor;

import java.awt.Color;
import java.io.IOException;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import no.dravivio.client.gui.sdi.UndoableTextDocument;
import no.dravivio.client.macro.AxxMacro;

/**
 * The macro document handles macro objects. It also serves as a tool to configure them.
 * The document handles saving and loading a macro environment, so the macro can be run
 * or it can be edited by other client types.
 */
public class MacroDocument extends UndoableTextDocument
{
   private static final String TAB = "  ";
   private AxxMacro macro = new AxxMacro();
   private int caret;

   /**
    * Java reserved words plus importPackage and function, all shown in the bold navy keyword
    * style.
    */
   private final static String[] KEYWORDS = new String[]
      {
         "abstract", "boolean", "break", "byte", "byvalue", "case", "cast", "catch", "char",
         "class", "continue", "default", "do", "double", "else", "extends", "false", "final",
         "finally", "float", "for", "if", "implements", "import", "instanceof", "int", "interface",
         "long", "new", "null", "package", "private", "protected", "public", "return", "short",
         "static", "super", "switch", "synchronized", "this", "throw", "throws", "transient",
         "true", "try", "void", "volatile", "while", "importPackage", "function"
      };

   public MacroDocument()
   {
      setColoring(true);

      SimpleAttributeSet keywordStyle = new SimpleAttributeSet();
      keywordStyle.addAttribute(StyleConstants.Foreground, new Color(0x00, 0x00, 0x80));
      keywordStyle.addAttribute(StyleConstants.Bold, Boolean.TRUE);
      setKeywords(KEYWORDS, keywordStyle);
   }

   /**
    * Prepare for running.
    */
   public AxxMacro getMacro()
   {
      // Copies the current name and text into the one shared macro object on every call, so the
      // caller gets the same instance each time.
      macro.setName(getName());
      macro.setBody(getText());
      return macro;
   }

   /**
    * Reads the contents in the file.
    */
   public void open(String id) throws IOException
   {
      macro.read(id);
      setName(id);
      setText(macro.getBody());
      setChanged(false);
      // Loading a file must not be undoable, so the undo history is cleared after the text is set.
      mgr.discardAllEdits();
   }

   /**
    * Writes the contents out to a file.
    */
   public void save(String id) throws IOException
   {
      setName(id);
      macro.setName(id);
      macro.setBody(getText());
      macro.write(id);
      setChanged(false);
   }

   /**
    * We might add matching } or ) when writing and we have to do some
    * indenting as well.
    */
   public void insertString(int offset, String text, AttributeSet a) throws BadLocationException
   {
      // -1 means the caret is left alone. Pair branches put it between the two characters: "("
      // typed at offset 5 becomes "()" with the caret at 6. A newline copies the current line's
      // indent.
      caret = -1;
      if (text.equals("("))
      {
         text = "()";
         caret = offset + 1;
      }
      else if (text.equals("\""))
      {
         text = "\"\"";
         caret = offset + 1;
      }
      else if (text.equals("["))
      {
         text = "[]";
         caret = offset + 1;
      }
      else if (text.equals("\n")) text = "\n" + getLeadingWhitespace(offset);
      else if (text.equals("\t"))
      {
         // A tab key press inserts two spaces, never a tab character.
         text = TAB;
      }
      else if (text.equals("{"))
      {
         text = addMatchingBrace(offset);
      }
      super.insertString(offset, text, a);
      // Fired after the insert, so the target offset already exists in the document.
      if (caret != -1) fireCaretUpdate(caret);
   }

   /**
    * Someone hit the opening brace, so we have to add the closing brace and some indenting.
    */
   protected String addMatchingBrace(int offset) throws BadLocationException
   {
      String whiteSpace = getLeadingWhitespace(offset);
      String indent = whiteSpace;
      // Lands at the end of the indented middle line. With offset 10 and an indent of two spaces:
      // 10 + 2 ("{\n") + 2 + 2 = 16.
      caret = offset + 2 + TAB.length() + indent.length();
      // The closing brace gets the same indent as the line holding the opening brace.
      return "{\n" + indent + TAB + "\n" + whiteSpace + "}";
   }

   /**
    * Figure out the indenting for this line.
    */
   protected String getLeadingWhitespace(int offset) throws BadLocationException
   {
      Element root = getDefaultRootElement();
      StringBuffer whiteSpace = new StringBuffer();
      int line = root.getElementIndex(offset);
      // Scans from the start of the line holding offset, not from offset, and stops at the first
      // character that is neither a space nor a tab.
      int i = root.getElement(line).getStartOffset();
      while (i < getLength())
      {
         String temp = getText(i, 1);
         if (temp.equals(" ") || temp.equals("\t"))
         {
            whiteSpace.append(temp);
            i++;
         }
         else break;
      }
      return whiteSpace.toString();
   }
}
