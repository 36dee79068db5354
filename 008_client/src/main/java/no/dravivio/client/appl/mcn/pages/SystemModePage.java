/*
 * A wizard step that offers two system modes as radio buttons and writes the one picked to the
 * "SYSMODE" key. initPlugin reads the OSI_SUPPORTED branding flag, and getComponent uses it to
 * choose the text and icon of the IP Numbered option, so initPlugin must run before the page is
 * built. On each uncached visit, pageWillBecomeVisible shows IP Broadcast only for two element
 * classes, disables IP Numbered on an AXX155_R2 without the osi feature, and clicks a default
 * choice when IP Numbered is enabled. setCached(false) selects a hidden third button so that
 * neither visible option stays selected.
 */
package no.dravivio.client.appl.mcn.pages;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import no.dravivio.client.gui.AxxSpace;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.radio.AxxParagraphRadioButton;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.mgt.MOID;

/**
 * Presents the possible system modes to the user.
 */
public class SystemModePage extends WorkflowPage
{
    private AxxParagraphRadioButton ipBroadcast;
    private AxxParagraphRadioButton ipOsi;
    /**
     * A hidden third member of the group: selecting it is how setCached(false) clears both visible
     * choices, because a ButtonGroup keeps one member selected once any has been.
     */
    private JRadioButton dummy;
    
    // Whether the OSI protocol stack is offered, taken from the branding properties
    private boolean osiSupported;
    
    public SystemModePage()
    {
    }

    public void initPlugin()
    {
        // Throws if the branding property is absent (NullPointerException) or is not a Boolean
        // (ClassCastException).
        osiSupported = ((Boolean)MgtUtil.getInstance().getBrandingProperty("OSI_SUPPORTED")).booleanValue();
    }
    
    public String getId()
    {
        return "SYSTEM_MODE";
    }

    public Icon getSmallIcon()
    {
        return ResourceService.getInstance().getImage("16x16/NeConfig.gif");
    }

    public String getName()
    {
        return "System Mode";
    }

    public Icon getIcon()
    {
        return ResourceService.getInstance().getImage("64x64/NeConfig.gif");
    }

    public String getDescription()
    {
        return "This step allows you to set the system mode. Note that not all network elements support "
            + "every mode. Only valid modes for the current selected network element are listed here.";
    }

    public java.awt.Component getComponent()
    {
        if (panel == null)
        {
            super.getComponent();
            ResourceService svc = ResourceService.getInstance();
            JPanel center = new JPanel(new GridBagLayout());
            center.setOpaque(false);
            
            Font f = DesktopWindow.getFont();
            // Both option titles use the desktop font in bold, four points larger.
            Font font = new Font(f.getName(), Font.BOLD, f.getSize() + 4);
            
            ipBroadcast = new AxxParagraphRadioButton();
            ipBroadcast.setTitle("IP Broadcast");
            ipBroadcast.setText("Select this item if you want to configure the network element to use the " + 
                "proprietary IP Broadcast protocol");
            ipBroadcast.setIcon(svc.getImage("32x32/Proprietary.gif"));
            ipBroadcast.setTitleFont(font);
            
            ipOsi = new AxxParagraphRadioButton();
            ipOsi.setTitle("IP Numbered"); 
            
            if (osiSupported)
            {
                ipOsi.setText("Select this item if you want to configure the network element to use " + 
                    "IP and/or OSI protocol stacks.");
                ipOsi.setIcon(svc.getImage("32x32/IPOSI.gif"));
            }
            else
            {
                ipOsi.setText("Select this item if you want to configure the network element to use " + 
                    "IP protocol stacks.");
                ipOsi.setIcon(svc.getImage("32x32/IP.gif"));                
            }
            
            ipOsi.setTitleFont(font);
            // The spacer weights of 0.1 above and 0.5 below send one sixth of the extra height
            // above the options and five sixths below them.
            center.add(new AxxSpace(), new GridBagConstraints(0, 0, 1, 1, 0, 0.1, GridBagConstraints.NORTHWEST, 
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            center.add(ipOsi, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, 
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
            center.add(ipBroadcast, new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.WEST, 
                GridBagConstraints.HORIZONTAL, new Insets(20, 0, 0, 10), 0, 0));
            center.add(new AxxSpace(), new GridBagConstraints(0, 4, 1, 1, 0, 0.5, GridBagConstraints.NORTHWEST, 
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            addCenter(center);
            ButtonGroup grp = new ButtonGroup();
            grp.add(ipBroadcast.getRadioButton());
            grp.add(ipOsi.getRadioButton());
            grp.add(dummy = new JRadioButton());
            // Each click writes its mode string under "SYSMODE", including clicks made by doClick
            // in pageWillBecomeVisible.
            ipBroadcast.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    set("SYSMODE", "MODE_IPBROADCAST");
                }
                
            });
            ipOsi.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    set("SYSMODE", "MODE_IPOSI");
                }
                
            });
            // IP Numbered comes first in the tab order, matching its position above IP Broadcast.
            setTabOrder(new JComponent[] { ipOsi.getRadioButton(), ipBroadcast.getRadioButton() });
        }
        return panel;
    }
    
    /**
     * Clearing the cache also clears the visible selection; the null check covers a call made
     * before getComponent has created dummy.
     */
    public void setCached(boolean cached)
    {
        super.setCached(cached);
        if (!cached)
        {
            if (dummy != null) dummy.setSelected(true);
        }
    }
    

    public void pageWillBecomeVisible()
    {
        super.pageWillBecomeVisible();

        if (!isCached())
        {
            MOID moid = (MOID)getApplicationContext().get(MOID.class);
            String className = moid.getClassname();
            
            // IP Broadcast is shown only for these two element classes, and IP Numbered is
            // preselected exactly when IP Broadcast is hidden.
            boolean visible = (className.equals("no.dravivio.im.AXX155_R2.AXX155_R2") 
                            || className.equals("no.dravivio.im.AXX155E.AXX155E"));

            ipOsi.setSelected(!visible);
            ipBroadcast.setVisible(visible);
            
            boolean enabled = true;

            // For example, an AXX155_R2 without the osi feature gets a disabled IP Numbered and no
            // automatic click, so this visit writes no SYSMODE. An AXX155E stays enabled whatever
            // its features.
            if (className.equals("no.dravivio.im.AXX155_R2.AXX155_R2") && 
                !MgtUtil.getInstance().isFeatureEnabled(moid, "osi"))
            {
                enabled = false;
            }
            ipOsi.setEnabled(enabled);
            
            // doClick fires the listener and writes the default mode: MODE_IPOSI for other classes
            // and MODE_IPBROADCAST for the two listed ones.
            if (enabled)
            {
                if (!visible)
                    ipOsi.doClick();
                else
                    ipBroadcast.doClick();
            }
            

            // Set last so the defaults above are applied only once per uncached visit.
            setCached(true);
        }
    }
}
