package no.dravivio.client.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import no.dravivio.common.Env;
import no.dravivio.common.OrderedMap;
import no.dravivio.common.lang.TranslationManager;

/**
 * The logon window: a branded dialog (see {@link BrandDialog}, configured as "LogonDialog") with
 * the given fields (label to component), a status line, a progress bar and OK/Cancel buttons.
 * OK hands the field values to the callback on a thread of its own; when the callback returns the
 * window closes, when it fails the error is shown and the user may try again. Cancel tells the
 * callback. With automatic logon the fields are only shown and there are no buttons.
 */
public class LogonDialog extends BrandDialog
{
    private final OrderedMap fields;
    private final ILogonCallback callback;
    private final boolean autoLogon;

    private JLabel status = new JLabel(" ");
    private JProgressBar progress = new JProgressBar(0, 100);
    private JButton okButton = new JButton();
    private JButton cancelButton = new JButton();
    private JPanel form;

    public LogonDialog(OrderedMap fields, ILogonCallback callback, boolean autoLogon)
    {
        this.fields = fields;
        this.callback = callback;
        this.autoLogon = autoLogon;
        setId("LogonDialog");
        TranslationManager tm = TranslationManager.getInstance();
        okButton.setText(tm.getString("$OK"));
        cancelButton.setText(tm.getString("$CANCEL"));
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                startLogon();
            }
        });
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                LogonDialog.this.callback.cancelLogon();
            }
        });
        progress.setVisible(false);
    }

    /**
     * Builds the branded window, then places the fields in it.
     */
    public void setConfig(Env config)
    {
        super.setConfig(config);
        form = new JPanel(new GridBagLayout());
        form.setOpaque(false);
        int y = 0;
        for (Iterator i = fields.keySet().iterator(); i.hasNext();)
        {
            String label = (String) i.next();
            Component comp = (Component) fields.get(label);
            JLabel l = new JLabel(TranslationManager.getInstance().getString(label));
            l.setForeground(fgColor);
            form.add(l, new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 0, 2, 6), 0, 0));
            if (comp instanceof JTextComponent || comp instanceof JComboBox)
            {
                comp.setPreferredSize(new Dimension(180, comp.getPreferredSize().height));
            }
            form.add(comp, new GridBagConstraints(1, y++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 0), 0, 0));
        }
        status.setForeground(fgColor);
        form.add(status, new GridBagConstraints(0, y++, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 0, 2, 0), 0, 0));
        form.add(progress, new GridBagConstraints(0, y++, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 0), 0, 0));
        if (!autoLogon)
        {
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
            buttons.setOpaque(false);
            buttons.add(okButton);
            buttons.add(cancelButton);
            form.add(buttons, new GridBagConstraints(0, y, 2, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 0, 0, 0), 0, 0));
            setDefaultButton(okButton);
        }
        Dimension d = form.getPreferredSize();
        d.width = Math.max(d.width, 280);
        int x = Math.max(0, (width - d.width) / 2);
        int top = Math.max(0, height - d.height - 10);
        form.setBounds(x, top, d.width, d.height);
        centerPanel.add(form);
        centerPanel.revalidate();
    }

    /**
     * The current text of each field, by its label.
     */
    private Map getValues()
    {
        Map values = new HashMap();
        for (Iterator i = fields.keySet().iterator(); i.hasNext();)
        {
            String label = (String) i.next();
            Object comp = fields.get(label);
            Object value = null;
            if (comp instanceof JPasswordField)
            {
                value = new String(((JPasswordField) comp).getPassword());
            }
            else if (comp instanceof JTextComponent)
            {
                value = ((JTextComponent) comp).getText();
            }
            else if (comp instanceof JComboBox)
            {
                JComboBox box = (JComboBox) comp;
                value = box.isEditable() ? box.getEditor().getItem() : box.getSelectedItem();
            }
            else if (comp instanceof JLabel)
            {
                value = ((JLabel) comp).getText();
            }
            values.put(label, value != null ? value.toString() : null);
        }
        return values;
    }

    private void startLogon()
    {
        final Map values = getValues();
        if (!callback.canLogon(values))
        {
            setStatusText("$LogonDialog.FIELDS_REQUIRED");
            return;
        }
        setInputEnabled(false);
        Thread t = new Thread("Logon")
        {
            public void run()
            {
                try
                {
                    callback.logon(values, LogonDialog.this);
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            setVisible(false);
                        }
                    });
                }
                catch (Exception e)
                {
                    setStatusProgress(0);
                    setStatusText(e.getMessage() != null ? e.getMessage() : e.toString());
                    setInputEnabled(true);
                }
            }
        };
        t.start();
    }

    /**
     * Enables or disables the fields and the OK button, e.g. while a logon runs.
     */
    public void setInputEnabled(final boolean enabled)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                okButton.setEnabled(enabled);
                for (Iterator i = fields.values().iterator(); i.hasNext();)
                {
                    ((Component) i.next()).setEnabled(enabled);
                }
            }
        });
    }

    public void setStatusText(final String text)
    {
        super.setStatusText(text);
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                String s = text != null ? TranslationManager.getInstance().getString(text) : null;
                status.setText(s == null || s.length() == 0 ? " " : s);
            }
        });
    }

    public void setStatusText(String text, int mode)
    {
        setStatusText(text);
    }

    public void setStatusProgress(final int value)
    {
        super.setStatusProgress(value);
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                progress.setIndeterminate(value == -2);
                progress.setValue(Math.max(0, value));
                progress.setVisible(value != 0);
            }
        });
    }
}
