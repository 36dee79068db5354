/*
 * Builds an MDI window for editing macro documents and running them, with a lower pane whose
 * Output, Errors and Shell text areas are switched by a tabbed scroll bar. initUI must run first,
 * because it creates the fields that getConfig, setConfig, run and toggleOutput use. run takes the
 * macro from the current MacroDocument and sends its standard and error streams to the Output and
 * Errors areas. When the run fails, run switches to the Errors tab and either selects the failing
 * line or shows the stack trace. The outputItem check box mirrors whether the lower pane is shown.
 */
package no.dravivio.client.appl.macroeditor;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;

import no.dravivio.client.appl.macroeditor.cmd.PauseAction;
import no.dravivio.client.appl.macroeditor.cmd.PlayAction;
import no.dravivio.client.appl.macroeditor.cmd.StopAction;
import no.dravivio.client.appl.macroeditor.cmd.ToggleOutputAction;
import no.dravivio.client.gui.AxxSimpleTabPage;
import no.dravivio.client.gui.AxxTabScrollBar;
import no.dravivio.client.gui.AxxTextArea;
import no.dravivio.client.gui.ClosePane;
import no.dravivio.client.gui.SplitPane;
import no.dravivio.client.gui.Toolbar;
import no.dravivio.client.gui.mdi.MDIWindow;
import no.dravivio.client.gui.sdi.DocumentCaretEvent;
import no.dravivio.client.gui.sdi.IDocument;
import no.dravivio.client.gui.sdi.SyntaxColoredDocument;
import no.dravivio.client.gui.sdi.TextDocumentListener;
import no.dravivio.client.gui.template.cmd.RedoAction;
import no.dravivio.client.gui.template.cmd.UndoAction;
import no.dravivio.client.macro.AxxMacro;
import no.dravivio.common.Env;

import org.mozilla.javascript.EcmaError;

/**
 * The macro editor is used to write code and run it.
 */
public class MacroEditor extends MDIWindow
{
   private final static String DIVIDER = "Divider";
   private final static String OUTPUT_DIVIDER = "OutputDivider";
   private final static String OUTPUT = "Output";
   private final static String ERRORS = "Errors";
   private final static String SHELL = "Shell";
   private final static String PROMPT = "shell> |";
   private final static String TOOLBAR_ID = "Macro";

   private SplitPane splitPane;
   private ClosePane closePane;
   private AxxTextArea output;
   private AxxTextArea errors;
   private AxxTextArea shell;
   private JCheckBoxMenuItem outputItem;
   private CardLayout cardLayout;
   private JPanel panel;
   private AxxTabScrollBar scrollBar;
   private AxxMacro macro;
   private Toolbar macroBar;
   private AxxPrintStream macroOut;
   private AxxPrintStream macroErr;

   /**
    * Sets up the toolbar, the menu item and the output panes.
    */
   public void initUI()
   {
      // Set before super.initUI, and run later casts the current document to MacroDocument.
      setDocumentType(MacroDocument.class);

      super.initUI(MacroEditorApplicationContext.ACTIONS);
      setTitle("Macro Editor");
      setLocation(100, 100);
      setSize(800, 600);

      macroBar = new Toolbar(TOOLBAR_ID, TOOLBAR_ID);
      macroBar.add(appContext.getAction(PlayAction.class));
      macroBar.add(appContext.getAction(PauseAction.class));
      macroBar.add(appContext.getAction(StopAction.class));
      addToolbar(macroBar);

      // Pause and Stop start disabled, so only Play is usable after setup.
      appContext.getAction(PauseAction.class).setEnabled(false);
      appContext.getAction(StopAction.class).setEnabled(false);

      outputItem = new JCheckBoxMenuItem(appContext.getAction(ToggleOutputAction.class));
      viewMenu.add(outputItem, 4);

      cardLayout = new CardLayout();
      panel = new JPanel(cardLayout);

      panel.add(output = new AxxTextArea(), OUTPUT);
      // All three panes take the editor's font so their text matches the source.
      Font font = textArea.getFont();
      output.setEditable(false);
      output.setFont(font);
      panel.add(errors = new AxxTextArea(), ERRORS);
      errors.setEditable(false);
      errors.setFont(font);
      panel.add(shell = new AxxTextArea(), SHELL);
      shell.setFont(font);
      // The shell pane is read-only and holds only the prompt text.
      shell.setEditable(false);
      shell.setText(PROMPT);
      scrollPane = new JScrollPane(panel);

      // Tab names equal the card names, so the listener can show the card named after the selected
      // tab and use that name as the close pane's title.
      scrollBar = new AxxTabScrollBar(new String[]{OUTPUT, ERRORS, SHELL});
      scrollBar.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            AxxSimpleTabPage tab = scrollBar.getSelectedTab();
            String name = tab.getName();
            cardLayout.show(panel, name);
            closePane.setText(name);
         }
      });
      scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
      scrollPane.setHorizontalScrollBar(scrollBar);

      // Closing the pane goes through toggleOutput(false) so the View menu check box is cleared
      // too.
      closePane = new ClosePane(OUTPUT, scrollPane);
      closePane.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            toggleOutput(false);
         }
      });

      // The base window's split pane is detached and nested as the top half of a new vertical
      // split, with the output pane below it.
      splitPane = getSplitPane();
      remove(splitPane);
      splitPane = new SplitPane(SplitPane.VERTICAL_SPLIT, splitPane, closePane);
      splitPane.setAttachOpposite(true);

      add(splitPane, BorderLayout.CENTER);
      macroOut = new AxxPrintStream(output);
      macroErr = new AxxPrintStream(errors);

      appContext.getAction(UndoAction.class).setEnabled(false);
      appContext.getAction(RedoAction.class).setEnabled(false);

      setListTitle("Macros");

      // Registers the untitled file name, the macro folder and the .js extension in the
      // application context.
      appContext.add("nofile", "Untitled.js");
      appContext.add("path", "../res/macros/");
      appContext.add("extension", ".js");
   }

   /**
    * Grab the current configuration, so we know how to come back.
    */
   public Env getConfig()
   {
      Env env = super.getConfig();
      // Stores both divider positions and the pane's visibility; setConfig reads them back,
      // defaulting to 400, 150 and true when absent.
      env.set(DIVIDER, new Integer(splitPane.getDividerLocation()));
      env.set(OUTPUT_DIVIDER, new Integer(scrollBar.getDividerLocation()));
      env.set(OUTPUT, new Boolean(outputItem.isSelected()));
      return env;
   }

   /**
    * Set the configuration and restore the user interface to what we came from.
    */
   public void setConfig(Env env)
   {
      super.setConfig(env);
      splitPane.setDividerLocation(env.getInt(DIVIDER, 400));
      scrollBar.setDividerLocation(env.getInt(OUTPUT_DIVIDER, 150));
      // Goes through toggleOutput so the pane and the check box stay in step.
      toggleOutput(env.getBoolean(OUTPUT, true));
   }

   /**
    * Run the macro and watch the output. Errors are captured too.
    */
   public void run()
   {
      // getMacro copies the document's name and text into the macro before each run.
      macro = ((MacroDocument)getDocument()).getMacro();
      output.setText("");
      errors.setText("");
      // Index 0 is the Output tab and 1 the Errors tab, following the order given to the scroll
      // bar.
      scrollBar.setSelectedIndex(0);

      setCursor(Cursor.WAIT_CURSOR);
      setStatusText("Running macro " + macro.getName() + "...");
      // A Throwable result is treated as failure, and any other result counts as success.
      Object result = macro.run(macroOut, macroErr);
      if (result instanceof Throwable)
      {
         scrollBar.setSelectedIndex(1);
         Toolkit.getDefaultToolkit().beep();
         if (result instanceof EcmaError)
         {
            EcmaError ecma = (EcmaError)result;
            int line = ecma.getLineNumber();
            String msg = "Error at line " + line + ": " + ecma.getMessage();

            try
            {
               // The script's line number is used as a text-area line index, and the end offset
               // minus one keeps the line break out of the selection. A line outside the text
               // throws BadLocationException, which is ignored so the message is still shown.
               textArea.select(textArea.getLineStartOffset(line), textArea.getLineEndOffset(line) - 1);
               textArea.requestFocus();
            }
            catch (BadLocationException e) {}

            errors.setText(msg);
            setStatusText(msg);
         }
         else
         {
            setStatusText("Macro aborted with errors");
            StringWriter sw = new StringWriter();
            ((Throwable)result).printStackTrace(new PrintWriter(sw));
            errors.setText(sw.toString());
         }
      }
      else setStatusText("$READY");
      // Restores the default cursor after either outcome.
      setCursor(null);
   }

   /**
    * Stop the current activity. Not yet implemented.
    */
   public void stop()
   {
   }

   /**
    * Toggle the output window. We just grab on to the toggle menu item to know the state.
    */
   public void toggleOutput()
   {
      // The check box's current state decides whether the pane is shown.
      toggleOutput(outputItem.isSelected());
   }

   private void toggleOutput(boolean enable)
   {
      closePane.setVisible(enable);
      outputItem.setSelected(enable);
   }

   /**
    * Keep the text area's caret in step with caret updates from the document.
    */
   protected IDocument createDocument()
   {
      // The cast requires the base window to create SyntaxColoredDocument instances.
      SyntaxColoredDocument doc = (SyntaxColoredDocument)super.createDocument();
      doc.addDocumentListener(new TextDocumentListener()
      {
         public void caretUpdate(DocumentCaretEvent e)
         {
            // Moves the text area's caret to the event's dot, which lets the document place the
            // caret inside pairs it inserts, such as () or a new brace block.
            textArea.setCaretPosition(e.getDot());
         }

         public void changedUpdate(DocumentEvent e)
         {
         }

         public void insertUpdate(DocumentEvent e)
         {
         }

         public void removeUpdate(DocumentEvent e)
         {
         }
      });
      return (IDocument)doc;
   }
}
