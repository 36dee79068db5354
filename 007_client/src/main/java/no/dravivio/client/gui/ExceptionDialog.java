/*
 * Shows an error dialog with an icon, a message, an OK button and a Details toggle that reveals a
 * list of lines taken from one or more Throwables. setException turns each Throwable into list
 * entries, with special handling for attribute operation exceptions and for MBeanException, whose
 * nested targets are unwrapped and whose parsed message replaces the dialog text. The static
 * showDialog methods find the owner, build the dialog with createDialog, show it modally and then
 * dispose it; on an OpThread they go through ApplicationContext.showAndWait. The expanded state of
 * the details is static, so it carries over to later dialogs.
 */
package no.dravivio.client.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

import no.dravivio.common.OpThread;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;

public class ExceptionDialog extends JDialog {
    /**
     * This is the left inset, in pixels, that separates the button column from the message.
     */
    private final static int SPACE = 45;
    /**
     * This field is shared by all instances. Toggling Details in one dialog sets the starting
     * state of every dialog created after it.
     */
    private static boolean expanded = false;
    private JPanel panel = new JPanel(new BorderLayout());
    private JList list = new JList();
    private AxxScrollPane scrollPane = new AxxScrollPane(list);
    private JButton ok = new JButton("OK");
    private JButton details = new JButton("Details <<");
    private AxxLabelSeparator separator = new AxxLabelSeparator("Details");
    private JLabel msg = new JLabel();
    private JLabel icon = new JLabel("");
    private JPanel buttons = new JPanel();
    private JPopupMenu popup = new JPopupMenu();

    public ExceptionDialog(Frame parent, String title, String text, 
                           Throwable e, boolean modal) {
        super(parent, title, modal);
        init(text, e);
    }

    public ExceptionDialog(Dialog parent, String title, String text, 
                           Throwable e, boolean modal) {
        super(parent, title, modal);
        init(text, e);
    }

    private void init(String text, Throwable e) {
        AxxMultilineLabelUI ui = new AxxMultilineLabelUI(false);

        msg.setUI(ui);
        initPanel();
        DefaultListModel model = new DefaultListModel();
        list.setModel(model);
        list.setCellRenderer(new IconListCellRenderer(null, true));
        // Several row ranges can be selected, so Copy can take any set of rows.
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        details.setText(expanded ? "Details <<" : "Details >>");

        // popup
        JMenuItem item = new JMenuItem("Copy");

        item.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                copy();
            }
        });
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_C, Event.CTRL_MASK);

        // Ctrl+C and Ctrl+A are bound while the list or a component inside it has focus. They call
        // the same copy and selectAll as the popup items.
        list.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "AXX_copy");
        list.getActionMap().put("AXX_copy", new AbstractAction() {

                public void actionPerformed(ActionEvent e) {
                    copy();
                }
            });
        popup.add(item);
        popup.addSeparator();
        item = new JMenuItem("Select all");
        item.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                selectAll();
            }
        });
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_A, Event.CTRL_MASK);
        list.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "AXX_selectAll");
        list.getActionMap().put("AXX_selectAll", new AbstractAction() {

                public void actionPerformed(ActionEvent e) {
                    selectAll();
                }
            });
        popup.add(item);

        list.addMouseListener(new MouseAdapter() {

            public void mousePressed(MouseEvent e) {
                // The popup opens when the right button is pressed.
                if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0) {
                    popup.show((Component) e.getSource(), e.getX(), e.getY());
                }
            }
        });

        // components
        ok.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // OK only hides the dialog; the static helpers dispose it after show returns.
                setVisible(false);
            }
        });
        details.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // The new state is the opposite of the list's current visibility. It is stored in
                // the shared flag, and the dialog is packed again to the new size.
                boolean visible = scrollPane.isVisible();

                visible = !visible;
                separator.setVisible(visible);
                scrollPane.setVisible(visible);
                expanded = visible;
                details.setText(expanded ? "Details <<" : "Details >>");
                pack();
            }
        });
        icon.setIcon((Icon) UIManager.get("OptionPane.errorIcon"));
        // The text is set before setException, because an MBeanException replaces it with its own
        // parsed message.
        setText(text);
        setException(e);
        // Visibility follows the shared flag, so the dialog opens expanded if the last toggle left
        // details open.
        scrollPane.setVisible(expanded);
        separator.setVisible(expanded);
        setContentPane(panel);
        pack();
    }

    private void initPanel() {
        // The icon is in column 0, and the message is in column 1, taking the spare width. OK and
        // Details are stacked in a two-row grid in column 2, and the separator and list span
        // columns 1 and 2 below. Only the list grows vertically.
        GridLayout grid = new GridLayout();

        panel.setLayout(new GridBagLayout());
        buttons.setLayout(grid);
        grid.setColumns(1);
        grid.setHgap(4);
        grid.setRows(2);
        grid.setVgap(4);
        panel.add(msg, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                                              , GridBagConstraints.WEST,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(10, 0, 10, 0), 0,
                                              0));
        panel.add(separator, new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0
                                                    , GridBagConstraints.CENTER,
                                                    GridBagConstraints.HORIZONTAL,
                                                    new Insets(0, 0, 0, 10), 
                                                    0, 0));
        panel.add(scrollPane, new GridBagConstraints(1, 2, 2, 1, 1.0, 1.0
                                                     , GridBagConstraints.CENTER,
                                                     GridBagConstraints.BOTH,
                                                     new Insets(0, 0, 10, 10), 
                                                     0, 0));
        panel.add(icon, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                               , GridBagConstraints.CENTER,
                                               GridBagConstraints.NONE,
                                               new Insets(10, 10, 10, 10), 0,
                                               0));
        panel.add(buttons, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                                                  , GridBagConstraints.CENTER,
                                                  GridBagConstraints.NONE,
                                                  new Insets(10, SPACE, 10, 10), 
                                                  0, 0));
        buttons.add(ok, null);
        buttons.add(details, null);
    }

    private void copy() {
        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();

        // Only selected rows are copied, each followed by a newline. With nothing selected, the
        // clipboard gets an empty string.
        cb.setContents(new StringSelection(convertRowsToText(true)),
                       null);
    }

    private void selectAll() {
        // Selects indices 0 to size - 1; an empty list gives an empty selection.
        int num = list.getModel().getSize();
        int[] set = new int[num];

        for (int i = 0; i < num; i++) {
            set[i] = i;
        }
        list.setSelectedIndices(set);
    }

    /**
     * Gets a string representation of the details list model
     */
    private String convertRowsToText(boolean selected) {
        DefaultListModel model = (DefaultListModel) list.getModel();
        StringBuffer buf = new StringBuffer(1000);

        buf.setLength(0);

        int num = model.size();

        for (int i = 0; i < num; i++) {
            // With selected false every row is returned; with true only selected rows are. A stack
            // trace is a single row, so it is copied whole.
            if (list.isSelectedIndex(i) || !selected) {
                buf.append(model.get(i));
                buf.append('\n');
            }
        }

        return buf.toString();
    }

    /**
     * Copies stack traces from the Throwable object into the details list.
     */
    public void setException(Throwable exception) {
        // For this type, the list gets its own message if present, then the message of each
        // AttributeOperationException in getExceptions. Other entries are skipped.
        if (exception instanceof AttributesOperationException) {
            AttributesOperationException ax = (AttributesOperationException)exception;
            String text = ax.getMessage();

            if (text != null) {
                addItem(text);
            }
            Iterator iter = ax.getExceptions().iterator();

            while (iter.hasNext()) {
                Object e = iter.next();

                if (e instanceof AttributeOperationException) {
                    addItem(
                        ((AttributeOperationException)e).getMessage());
                }
            }
        } else if (exception instanceof MBeanException) {
            MBeanException mx = (MBeanException)exception;

            setText(parseMessageText(mx.getMessage()));

            Throwable target = mx.getTargetException();

            // Nested MBeanExceptions are unwrapped until a target of another type, or null, is
            // reached. That target is then handled by the recursive call.
            while (target instanceof MBeanException) {
                target = ((MBeanException)target).getTargetException();
            }
            setException(target);
        } else if (exception instanceof AttributeOperationException) {
            addItem(((AttributeOperationException)exception).getMessage());
        } else if (exception != null) {
            // Any other Throwable adds its full stack trace as one list entry, with tabs replaced
            // by spaces.
            StringWriter out = new StringWriter();
            PrintWriter stream = new PrintWriter(out, true);

            exception.printStackTrace(stream);

            String s = out.getBuffer().toString().replace('\t', ' ');

            addItem(s);
            stream.close();
        }

        // The outer MBean call runs this after its recursion, so a null target still leaves
        // Details enabled. For an array, the last element decides.
        details.setEnabled((exception != null));
    }

    public void setException(Throwable[] exceptions) {
        for (int i = 0; i < exceptions.length; i++) {
            setException(exceptions[i]);
        }
    }

    private String parseMessageText(String text) {
        // the MOID text starts 4 characters before the '['
        int start = text.indexOf("[") - 4;

        // Example: '[' at index 10 and ']' at index 30 give start 6 and end 31, so characters 6 to
        // 30 are parsed as a MOID. With no '[' start is -5, and the text comes back unchanged.
        int end = text.indexOf("]") + 1;

        // If a MOID is found, simplify it down to its object id
        if (-1 < start) {
            MOID tmp = MOID.createMOID(text.substring(start, end));

            // If parsing returns null, the MOID text stays, but the " MBean" removal still runs.
            if (tmp != null) {
                text = text.substring(0,
                                      start) + tmp.getObjectId() + text
                                          .substring(end, text.length());
            }

            // Remove " MBean" from the message text, if present
            text = text.replaceAll(" MBean", "");
        }
        return text;
    }

    private void addItem(String item) {
        ((DefaultListModel) list.getModel()).addElement(item);
    }

    public void setText(String text) {
        msg.setText(text);
    }

    public void show() {
        // The list is clamped and the dialog packed on each show, so entries added after
        // createDialog are counted in the size.
        fit();
        super.show();
    }

    private void fit() {
        Dimension size = scrollPane.getPreferredSize();

        // Clamps the width to 300..550 pixels and the height to 50..300 pixels. Example: a list
        // preferring 800 by 20 becomes 550 by 50.
        size.width = Math.min(Math.max(300, size.width), 550);
        size.height = Math.min(Math.max(50, size.height), 300);
        scrollPane.setPreferredSize(size);
        scrollPane.invalidate(); // the dialog packs to the clamped size, not to the one it cached
        pack();
    }

    private static Window getWindowForComponent(Component parent) {
        if (parent == null) {
            // With no component, JOptionPane's shared root frame becomes the owner.
            return JOptionPane.getRootFrame();
        } else if (!(parent instanceof Frame) 
                       && !(parent instanceof Dialog)) {
            // Walks up the parent chain until a Frame or Dialog is found. A chain that ends
            // without one falls back to the root frame.
            return getWindowForComponent(parent.getParent());
        } else {
            return (Window) parent;
        }
    }

    public static ExceptionDialog createDialog(Component parent, String title
                                               , String msg, Throwable e, 
                                               boolean modal) {
        ExceptionDialog dialog = null;
        Window window = getWindowForComponent(parent);

        if (window instanceof Frame) {
            dialog = new ExceptionDialog((Frame) window, title, msg, e, modal);
        } else if (window instanceof Dialog) {
            dialog = new ExceptionDialog((Dialog) window, title, msg, e, modal);
        } else {
            dialog = new ExceptionDialog((Frame) null, title, msg, e, modal);
        }
        // fit runs before positioning, so centring uses the final packed size.
        dialog.fit();
        // Without a parent, the dialog is centred within the screen bounds. On
        // bounds 0,0 1920 by 1080, a 400 by 200 dialog lands at 760,440.
        if (parent != null) {
            dialog.setLocationRelativeTo(parent);
        } else {
            Dimension prefSize = dialog.getSize();

            // The bounds of the dialog's own screen, including their x and y offset, are used, so
            // centring also works on a screen that does not start at 0,0.
            Rectangle screen = dialog.getGraphicsConfiguration().getBounds();
            Dimension screenSize = new Dimension(screen.width, screen.height);
            
            dialog.setLocation(screen.x + (screenSize.width - prefSize.width) / 2, 
                               screen.y + (screenSize.height - prefSize.height) / 2);
        }
        return dialog;
    }

    private static void _showDialog(Component parent, String title, String msg, 
                                    Throwable e) {
        Container cont = null;

        // The owner is the content pane of the DesktopWindow holding parent. With no parent or no
        // such window, cont stays null and the dialog is centred on the screen.
        if (parent != null) {
            DesktopWindow dw = DesktopWindow.getDesktopWindow(parent);

            if (dw != null) {
                cont = dw.getContentPane();
            }
        }
        ExceptionDialog dlg = createDialog(cont, title, msg, e, 
                                                        true);

        // The dialog is modal, so show blocks until it is hidden; dispose then releases it.
        dlg.show();
        dlg.dispose();
    }

    public static void showDialog(final Component parent, final String title, 
                                  final String msg, final Throwable e) {
        // On an OpThread the dialog is shown through ApplicationContext.showAndWait with msg and a
        // runnable. On any other thread it is built and shown directly on the calling thread.
        if (Thread.currentThread() instanceof OpThread) {
            ApplicationContext.showAndWait(msg, new Runnable() {

                    public void run() {
                        _showDialog(parent, title, msg, e);
                    }
                });
        } else {
            _showDialog(parent, title, msg, e);
        }
    }

    private static void _showDialog(Component parent, String title, 
                                    String msg, Throwable[] exceptions) {
        Container cont = null;

        if (parent != null) {
            DesktopWindow dw = DesktopWindow.getDesktopWindow(parent);

            if (dw != null) {
                cont = dw.getContentPane();
            }
        }
        // The dialog is created with no exception, which disables Details, and the array is added
        // afterwards. show then re-fits the list to the added entries.
        ExceptionDialog dlg = createDialog(cont, title, msg, null, 
                                                        true);

        dlg.setException(exceptions);
        dlg.show();
        dlg.dispose();
    }

    public static void showDialog(final Component parent, final String title, 
                                  final String msg, final Throwable[] exceptions) {
        if (Thread.currentThread() instanceof OpThread) {
            ApplicationContext.showAndWait(msg, new Runnable() {

                    public void run() {
                        _showDialog(parent, title, msg, exceptions);
                    }
                });
        } else {
            _showDialog(parent, title, msg, exceptions);
        }
    }

    private static void _showDialog(Component parent, String title, 
                                    String msg, ArrayList exceptions) {
        Container cont = null;

        if (parent != null) {
            DesktopWindow dw = DesktopWindow.getDesktopWindow(parent);

            if (dw != null) {
                cont = dw.getContentPane();
            }
        }
        ExceptionDialog dlg = createDialog(cont, title, msg, null, 
                                                        true);
        // Every element must be a Throwable, or the cast in the copy below throws
        // ClassCastException.
        int num = exceptions.size();

        Throwable[] list = new Throwable[num];

        for (int i = 0; i < num; i++) {
            list[i] = (Throwable) exceptions.get(i);
        }
        dlg.setException(list);
        dlg.show();
        dlg.dispose();
    }

    public static void showDialog(final Component parent, final String title, 
                                  final String msg, final ArrayList exceptions) {
        if (Thread.currentThread() instanceof OpThread) {
            ApplicationContext.showAndWait(msg, new Runnable() {

                    public void run() {
                        _showDialog(parent, title, msg, exceptions);
                    }
                });
        } else {
            _showDialog(parent, title, msg, exceptions);
        }
    }
}
