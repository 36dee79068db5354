package no.dravivio.client.gui;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.mgt.MOID;

/**
 * Status bar panel showing attributes of the current equipment ("EQUIPMENT.MOID" of the Env),
 * read again every "interval" seconds (30 by default). The configuration ("gui.status" of the
 * equipment type's gui file) lists "items", each with an "attribute", a "label" and an optional
 * "icon".
 */
public class StatusPanel extends JPanel implements ICleanUp
{
    private static Logger log = Logger.getLogger(StatusPanel.class);

    private ArrayList labels = new ArrayList();
    private ArrayList attributes = new ArrayList();
    private ArrayList texts = new ArrayList();
    private Timer timer;

    public StatusPanel(String name)
    {
        setName(name);
        setLayout(new FlowLayout(FlowLayout.LEFT, 4, 0));
        setOpaque(false);
    }

    public void setConfig(Env config)
    {
        ArrayList items = config.getList("items");
        if (items != null)
        {
            for (int i = 0; i < items.size(); i++)
            {
                Env item = (Env) items.get(i);
                String attribute = item.getString("attribute");
                if (attribute == null)
                {
                    continue;
                }
                JLabel label = new JLabel();
                String icon = item.getString("icon");
                if (icon != null)
                {
                    label.setIcon(ResourceService.getInstance().getImage(icon));
                }
                labels.add(label);
                attributes.add(attribute);
                texts.add(TranslationManager.getInstance().getString(item.getString("label", attribute)));
                add(label);
            }
        }
        timer = new Timer(config.getInt("interval", 30) * 1000, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                refresh();
            }
        });
        timer.setInitialDelay(0);
        timer.start();
    }

    /**
     * Reads the attributes of the current equipment into the labels.
     */
    void refresh()
    {
        Object eq = Env.getInstance().getObject("EQUIPMENT.MOID");
        MgtUtil mgt = MgtUtil.getInstance();
        for (int i = 0; i < labels.size(); i++)
        {
            JLabel label = (JLabel) labels.get(i);
            String value = "?";
            if (eq instanceof MOID && mgt != null)
            {
                try
                {
                    Object v = mgt.getAttribute((MOID) eq, (String) attributes.get(i));
                    value = String.valueOf(v);
                }
                catch (Exception e)
                {
                    log.debug("Reading status attribute " + attributes.get(i) + " failed", e);
                }
            }
            label.setText(texts.get(i) + ": " + value);
        }
    }

    public void cleanUp()
    {
        if (timer != null)
        {
            timer.stop();
        }
    }
}
