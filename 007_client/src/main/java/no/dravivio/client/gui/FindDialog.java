/*
 * Builds a find/replace dialog that sends its input to an ISearchable and reports results as
 * status text on the parent DesktopWindow or as message dialogs. initUI must run first: it creates
 * every control, lays them out, wires the listeners and ends with setReplaceMode(false), so the
 * dialog starts in find-only mode. The find, replace and replace-all actions each read the
 * editable combo texts and add them to the combo history. Each then calls the searchable and hands
 * the returned int to showStatus, which decodes it. A shared key listener keeps the action buttons
 * enabled only while the find text is non-empty.
 */
package no.dravivio.client.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import no.dravivio.common.lang.TranslationManager;

public class FindDialog extends DialogWindow
{
  private static final int MARGIN = 4;
  private static final int BORDER = 10;

  /**
   * Passed to showStatus when a searchable call throws; it differs from -1, which showStatus
   * treats as not found, so the two branches stay distinct.
   */
  private static final int REGEXP_ERROR = -10;

  /**
   * Target of every search and replace call; it is set only in the constructor.
   */
  private ISearchable searchable;

  private JButton findButton;
  private JButton replaceButton;
  private JButton cancelButton;
  private JComboBox find;
  private JComboBox replace;
  private JButton replaceAllButton;
  private JCheckBox wholeWord;
  private JCheckBox matchCase;
  private JRadioButton up;
  private JRadioButton down;
  private JLabel replaceLabel;
  /**
   * Kept for showStatus, which writes the found message into this window's status text.
   */
  private DesktopWindow parent;
  private JPanel direction;

  public FindDialog(DesktopWindow parent, ISearchable searchable)
  {
    super(TranslationManager.getInstance().getString("$TextEditor.FIND"), parent, false);
    this.parent = parent;
    this.searchable = searchable;
  }

  /**
   * Creates all controls, so it must run before setReplaceMode, setVisible or any key event,
   * because all of them dereference these fields.
   */
  public void initUI()
  {
    TranslationManager trsmgr = TranslationManager.getInstance();

    setShowButtons(false);

    replaceLabel = new JLabel(trsmgr.getString("$TextEditor.REPLACE"));
    find = new JComboBox(new HistoryComboBoxModel());
    replace = new JComboBox(new HistoryComboBoxModel());
    find.setEditable(true);
    replace.setEditable(true);
    findButton = new JButton(trsmgr.getString("$TextEditor.FIND_NEXT2"));
    replaceButton = new JButton(trsmgr.getString("$TextEditor.REPLACE2"));
    replaceAllButton = new JButton(trsmgr.getString("$TextEditor.REPLACE_ALL"));
    cancelButton = new JButton(trsmgr.getString("$CANCEL"));
    wholeWord = new JCheckBox(trsmgr.getString("$TextEditor.MATCH_WHOLE_WORD"), false);
    matchCase = new JCheckBox(trsmgr.getString("$TextEditor.MATCH_CASE"), false);
    wholeWord.setMargin(new Insets(0, 0, 0, 0));
    matchCase.setMargin(new Insets(0, 0, 0, 0));
    up = new JRadioButton(trsmgr.getString("$TextEditor.UP"), false);
    down = new JRadioButton(trsmgr.getString("$TextEditor.DOWN"), true);
    up.setMargin(new Insets(0, 0, 0, 0));
    down.setMargin(new Insets(0, 0, 0, 0));

    setLayout(new GridBagLayout());

    JLabel findLabel = new JLabel(trsmgr.getString("$TextEditor.FIND_WHAT"));

    // Rows 0 and 1 hold the find and replace fields spanning columns 1 and 2 with weightx 1.0, so
    // they take any extra width while the labels keep their natural size.
    add(findLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(BORDER, BORDER, 0, MARGIN), 0, 0));
    add(find, new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(BORDER, 0, 0, BORDER), 0, 0));
    add(replaceLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(MARGIN, BORDER, 0, MARGIN), 0, 0));
    add(replace, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(MARGIN, 0, 0, BORDER), 0, 0));

    JPanel buttonGroup = new JPanel();
    buttonGroup.setLayout(new GridBagLayout());
    buttonGroup.add(findButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(BORDER, 0, 0, BORDER), 0, 0));
    buttonGroup.add(replaceButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(MARGIN, 0, 0, BORDER), 0, 0));
    buttonGroup.add(replaceAllButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(MARGIN, 0, 0, BORDER), 0, 0));
    buttonGroup.add(cancelButton, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(MARGIN, 0, BORDER, BORDER), 0, 0));
    // The button panel occupies column 3 across all four rows, so the fields, checkboxes and
    // direction box stay to its left.
    add(buttonGroup, new GridBagConstraints(3, 0, 1, 4, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, MARGIN, 0, 0), 0, 0));
    // weighty 1.0 on this row absorbs spare vertical space, and SOUTHWEST anchoring keeps both
    // checkboxes at the bottom left.
    add(wholeWord, new GridBagConstraints(0, 2, 2, 1, 0.0, 1.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(BORDER, BORDER, MARGIN, BORDER), 0, 0));
    add(matchCase, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(0, BORDER, BORDER, BORDER), 0, 0));

    direction = new JPanel();
    direction.setBorder(new TitledBorder(trsmgr.getString("$TextEditor.DIRECTION")));
    direction.setLayout(new GridBagLayout());
    // The negative top inset pulls the radio buttons up into the space under the titled border.
    direction.add(up, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(-MARGIN, 0, 0, 0), 0, 0));
    direction.add(down, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(-MARGIN, MARGIN, 0, 0), 0, 0));

    // Grouping makes Up and Down mutually exclusive; Down starts selected, so down.isSelected() is
    // initially true.
    ButtonGroup group = new ButtonGroup();

    group.add(up);

    group.add(down);

    add(direction, new GridBagConstraints(2, 2, 1, 2, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(BORDER, BORDER, BORDER, BORDER), 0, 0));

    // Enter in the find field runs a search directly and consumes the event; keyListener, added
    // below to the same editor, also handles Enter and moves focus to the find button when that
    // button is enabled.
    find.getEditor().getEditorComponent().addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent e)
      {
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
        {
          find();
          e.consume();
        }
      }
    });

    findButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        find();
      }
    });

    replaceButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        replace();
      }
    });

    replaceAllButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Text comes from the editor component rather than the selected item, so text typed but
        // not committed to the combo is what gets used.
        String findString = ((JTextField)find.getEditor().getEditorComponent()).getText();
        String replaceString = ((JTextField)replace.getEditor().getEditorComponent()).getText();

        find.addItem(findString);
        replace.addItem(replaceString);

        try
        {
          // Unlike find(), no direction is passed; the return value goes through the same
          // showStatus decoding.
          int found = searchable.replaceAll(findString, replaceString, matchCase.isSelected(), wholeWord.isSelected());
          showStatus(findString, found);
        }
        catch (Throwable ex)
        {
          // Any throwable, an invalid pattern included, becomes REGEXP_ERROR and so produces the
          // "is not valid" error dialog.
          showStatus(findString, REGEXP_ERROR);
        }
      }
    });

    cancelButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        setVisible(false);
      }
    });
    ((JTextField)find.getEditor().getEditorComponent()).addKeyListener(keyListener);
    ((JTextField)replace.getEditor().getEditorComponent()).addKeyListener(keyListener);
    // Starts in find-only mode, which also installs the initial tab order.
    setReplaceMode(false);
    setAutoPack(true);
  }

  /**
   * Shared by the find and replace editors.
   */
  private KeyListener keyListener = new KeyAdapter()
  {
    public void keyPressed(KeyEvent e)
    {
      // Called on both press and release because a typed character is inserted after keyPressed;
      // the release call sees the new text, so typing the first letter enables the buttons only on
      // release.
      maintainButtons();
      if (e.getKeyCode() == KeyEvent.VK_ENTER)
      {
        // Enter moves focus to the action button that matches the source field, but only when that
        // button is enabled.
        if (e.getSource() == find.getEditor().getEditorComponent())
        {
          if (findButton.isEnabled())
          {
            findButton.requestFocus();
          }
        }
        else if (e.getSource() == replace.getEditor().getEditorComponent())
        {
          if (replaceButton.isEnabled())
          {
            replaceButton.requestFocus();
          }
        }
      }
    }

    public void keyReleased(KeyEvent e)
    {
      maintainButtons();
    }
  };

  /**
   * Shows or hides the replace row and its buttons, and shows the direction box only in find mode,
   * because the replace calls ignore the direction radios.
   */
  public void setReplaceMode(boolean show)
  {
    replaceLabel.setVisible(show);
    replace.setVisible(show);
    replaceButton.setVisible(show);
    replaceAllButton.setVisible(show);
    direction.setVisible(!show);
    TranslationManager trsmgr = TranslationManager.getInstance();
    setTitle(show ? trsmgr.getString("$TextEditor.FIND") + "/" + trsmgr.getString("$TextEditor.REPLACE2") : trsmgr.getString("$TextEditor.FIND"));
    // Revalidates so the layout drops or restores the hidden rows before the window is shown
    // again.
    getContentPane().validate();
    if (isVisible())
    {
      // Calling setVisible(true) on an already visible dialog goes through the override below,
      // which refreshes the button states and returns focus to the find field with its text
      // selected.
      setVisible(true);
    }
    if (show)
    {
      // Each tab order lists only the controls visible in that mode; the find-mode order has the
      // direction radios in place of the replace controls.
      setTabOrder(new JComponent[] { (JComponent)find.getEditor().getEditorComponent(), (JComponent)replace.getEditor().getEditorComponent(), findButton, replaceButton, replaceAllButton, wholeWord, matchCase, cancelButton });
    }
    else
    {
      setTabOrder(new JComponent[] { (JComponent)find.getEditor().getEditorComponent(), findButton, wholeWord, matchCase, up, down, cancelButton });
    }
  }

  private void maintainButtons()
  {
    // The buttons are enabled exactly when the find text is non-empty; an empty replace text is
    // allowed, so a match can be replaced with nothing.
    boolean enabled = !((JTextField)find.getEditor().getEditorComponent()).getText().equals("");
    findButton.setEnabled(enabled);
    replaceButton.setEnabled(enabled);
    replaceAllButton.setEnabled(enabled);
  }

  public void setVisible(boolean visible)
  {
    super.setVisible(visible);
    if (visible)
    {
      maintainButtons();
      // Focus and select-all are deferred to the event queue so they run after showing completes;
      // selecting all lets the next typed text overwrite the previous search.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          if (!find.hasFocus())
            find.requestFocus();
          ((JTextField)find.getEditor().getEditorComponent()).selectAll();
        }});
    }
  }
  /**
   * Decodes the searchable's result: REGEXP_ERROR gives an error dialog, -1 a "cannot find"
   * message, and any other value a found message in the parent's status text; the number itself is
   * not displayed.
   */
  private void showStatus(String find, int found)
  {
    if (found == REGEXP_ERROR)
    {
      showErrorDialog(find + " " + TranslationManager.getInstance().getString("$TextEditor.IS_NOT_VALID"));
    }
    else if (found == -1)
    {
      showMessageDialog(TranslationManager.getInstance().getString("$TextEditor.CANNOT_FIND") + " '" + find + "'");
    }
    else
    {
      parent.setStatusText("'" + find + "' " + TranslationManager.getInstance().getString("$TextEditor.FOUND"));
    }
  }
  private void find()
  {
    String findString = ((JTextField)find.getEditor().getEditorComponent()).getText();
    find.addItem(findString);
    try
    {
      // down.isSelected() supplies the direction; matchCase and wholeWord are passed through
      // unchanged.
      int found = searchable.search(findString, down.isSelected(), matchCase.isSelected(), wholeWord.isSelected());
      showStatus(findString, found);
    }
    catch (Throwable t)
    {
      showStatus(findString, REGEXP_ERROR);
    }
  }

  private void replace()
  {
    String findString = ((JTextField)find.getEditor().getEditorComponent()).getText();
    String replaceString = ((JTextField)replace.getEditor().getEditorComponent()).getText();

    find.addItem(findString);
    replace.addItem(replaceString);

    try
    {
      // The third argument is the constant true instead of the direction radio, which
      // setReplaceMode hides in replace mode.
      int found = searchable.replace(findString, replaceString, true, matchCase.isSelected(), wholeWord.isSelected());
      showStatus(findString, found);
    }
    catch (Throwable t)
    {
      showStatus(findString, REGEXP_ERROR);
    }
  }
}
