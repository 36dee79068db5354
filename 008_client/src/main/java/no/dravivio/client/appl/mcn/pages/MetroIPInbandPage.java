/*
 * Builds a wizard page that selects a management VLAN and configures Layer 1 ports for management
 * IP traffic, reusing the inherited inband page and replacing its management table with a VLAN
 * panel. getComponent creates the panel once and registers a VLAN notification listener.
 * pageWillBecomeVisible queues a fetch on opThread. Both paths write the VLAN value into the combo
 * model with the combo's action listener detached, so that programmatic updates are not written
 * back through set("VLAN ID"). The fetching flag keeps notifications from resyncing the combo
 * while a fetch is running.
 */
package no.dravivio.client.appl.mcn.pages;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import no.dravivio.client.appl.mcn.pages.inband.IPInbandTableModel;
import no.dravivio.client.gui.AxxGroupLabel;
import no.dravivio.client.gui.AxxMOIDComboBox;
import no.dravivio.client.gui.AxxMOIDEnumComboBoxModel;
import no.dravivio.client.gui.wfwizard.comps.WorkflowLabel;
import no.dravivio.client.gui.wfwizard.comps.WorkflowTextfield;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Operation;
import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.im.common.IPAddress;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.notification.filter.ListFilter;
import no.dravivio.mgt.notification.filter.OCFilter;
import no.dravivio.mgt.notification.filter.ODFilter;

public class MetroIPInbandPage extends IPInbandExtendedPage {

    protected AxxMOIDEnumComboBoxModel model;
    protected WorkflowLabel operStatus;
    protected WorkflowTextfield ip,subnet,desc;
    /**
     * Created in getComponent, so getComponent must have run before pageWillBecomeVisible uses it.
     */
    private AxxMOIDComboBox combo;
    // True while the page fetch runs and the listener is detached.
    private volatile boolean fetching;
    /**
     * Writes the user's combo choice to "VLAN ID"; it is detached whenever code rather than the
     * user changes the model.
     */
    private ActionListener listener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            set("VLAN ID",model.getEnum());
        }
    };

    public String getId() {
        return "IP_INBAND_EXTENDED_METRO";
    }

    protected Filter getLayer1Filter() {
        // Limits the Layer 1 data to the Id, Mode, OperState and Description attributes.
        return new Filter(0,new String[]{"Id","Mode","OperState","Description"});
    }

    protected String getLayer1TableId() {
        return "AV-L1CC";
    }

    public String getDescription() {
        return "This step allows you to select and configure a VLAN for " +
                "management purposes, and to configure Layer 1 LAN ports to " +
                "run management IP traffic at DCC data rates (L1CC). If a " +
                "VLAN is not already configured, this can be done by clicking " +
                "the 'Configure VLANs' button.";
    }

    protected String getLayer1Label() {
        return "Layer 1 Communication Channel";
    }

    protected boolean includeSetup() {
        return false;
    }

    public Component getComponent() {
        if (panel == null) {
            super.getComponent();
            // Hides inherited parts so only the VLAN panel and the Layer 1 table remain.
            managementTable.setVisible(false);
            tmp.setVisible(false);
            ((IPInbandTableModel)getLayer1Table().getModel()).setIncludeSetup(false);
            JPanel mgtPanel = new JPanel(new GridBagLayout());
            mgtPanel.setOpaque(false);
            JPanel mgtPanelEast = new JPanel(new GridBagLayout());
            mgtPanelEast.setOpaque(false);
            model = new AxxMOIDEnumComboBoxModel();
            combo = new AxxMOIDComboBox(model);
            AxxGroupLabel mgtLabel = new AxxGroupLabel("Layer 2 Management VLAN");
            JLabel operStatusLabel = new JLabel("Operational State");
            JLabel ipLabel = new JLabel("IP Address");
            JLabel subnetLabel = new JLabel("Subnet Mask");
            JLabel descLabel = new JLabel("Description");
            JLabel vlanIdLabel = new JLabel("Mngt Vlan Id");
            operStatus = new WorkflowLabel(mgr,"OperState");
            ip = new WorkflowTextfield(mgr,IPAddress.class,"Ip Address");
            subnet = new WorkflowTextfield(mgr,IPAddress.class,"Subnet Mask");
            desc = new WorkflowTextfield(mgr,String.class,"Description");
            // The listener is registered inside the panel == null block, so at most once per page
            // instance.
            NotificationHandler nh = MgtUtil.getInstance().getNotificationHandler();
            NotificationListener nl = new NotificationListener() {
                public void handleNotification(Notification notification, Object handback) {
                   // Only notifications whose NE sequence number is not -1 resync the combo.
                   // While the page fetch runs, the fetch syncs the combo and re-attaches the listener.
                   if(notification.getNeSequenceNumber() != -1L && !fetching) {
                      combo.removeActionListener(listener);
                      // Reads the VLAN value before touching the model; a null result leaves the
                      // current selection unchanged.
                      AxxMOIDEnum moidEnum = (AxxMOIDEnum) get("VLAN ID");
                      if(moidEnum != null)
                      if(!moidEnum.equals(model.getEnum()))
                        model.setEnum(moidEnum);
                      // Re-attaching here restores forwarding of user choices after the
                      // programmatic update.
                      combo.addActionListener(listener);
                   }
                }

                public void handleNotifications(List notifications, Object handback) {
                    Iterator it = notifications.iterator();
                    while(it.hasNext()) {
                        // Each notification is passed through the single-notification path, so the
                        // sequence-number and fetching checks apply to every element.
                        handleNotification((Notification) it.next(),handback);
                    }
                }
            };
            // Notifications pass if either the OCFilter or the ODFilter accepts them.
            ListFilter lf = new ListFilter(new NotificationFilter[] {
               new OCFilter("no.dravivio.im.AXXMETRO.bridge.VLAN"),
               new ODFilter("no.dravivio.im.AXXMETRO.bridge.VLAN")
            });
            nh.addNotificationListener(nl,lf,"no.dravivio.im.AXXMETRO.bridge.VLAN");
            Insets inset1 = new Insets(5,0,0,5);
            Insets inset2 = new Insets(5,0,0,25);
            // Row 0 holds the group heading across all four columns; rows 1 to 3 hold label and
            // field pairs in two column groups.
            mgtPanel.add(mgtLabel,new GridBagConstraints(0,0,4,1,1,0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,25),0,0));
            mgtPanel.add(vlanIdLabel,new GridBagConstraints(0,1,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE,inset1,0,0));
            // Weights 0.46 and 0.54 split spare width between the two field columns; the labels
            // take none.
            mgtPanel.add(combo,new GridBagConstraints(1,1,1,1,0.46,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,inset2,0,0));
            mgtPanel.add(operStatusLabel,new GridBagConstraints(2,1,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE,inset1,0,0));
            mgtPanel.add(operStatus,new GridBagConstraints(3,1,1,1,0.54,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,inset2,0,0));
            mgtPanel.add(ipLabel,new GridBagConstraints(0,2,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE,inset1,0,0));
            mgtPanel.add(ip,new GridBagConstraints(1,2,1,1,0.46,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,inset2,0,0));
            mgtPanel.add(descLabel,new GridBagConstraints(2,2,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE,inset1,0,0));
            mgtPanel.add(desc,new GridBagConstraints(3,2,1,1,0.54,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,inset2,0,0));
            mgtPanel.add(subnetLabel,new GridBagConstraints(0,3,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE,inset1,0,0));
            mgtPanel.add(subnet,new GridBagConstraints(1,3,1,1,0.46,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,inset2,0,0));
            center.add(mgtPanel,new GridBagConstraints(0,0,1,1,1,0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,7),0,0));
            // Tab order runs down the left fields, then Description, then the Layer 1 table.
            setTabOrder(new JComponent[] {combo,ip,subnet,desc,getLayer1Table()});
        }
        return panel;
    }

    public void pageWillBecomeVisible() {
        // A cached page keeps its values, so nothing is fetched and the listener stays attached.
        if(!isCached()) {
            fetching = true;
            // Detached before super runs, so no combo event during the refresh reaches set("VLAN
            // ID").
            combo.removeActionListener(listener);
            super.pageWillBecomeVisible();
            opThread.addOp(new Operation() {
                public Object execute() {
                    // The fetches run on opThread rather than the caller's thread.
                    operStatus.fetch();
                    ip.fetch();
                    subnet.fetch();
                    desc.fetch();
                    AxxMOIDEnum moidEnum = (AxxMOIDEnum) get("VLAN ID");
                    if(moidEnum != null)
                        model.setEnum(moidEnum);
                    // Re-attaching through invokeLater puts it on the event thread after the model
                    // update, and fetching clears at the same moment, so notification resyncs
                    // resume only once the fetch has finished.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                           combo.addActionListener(listener);
                           fetching = false;
                        }
                    });
                    return null;
                }
            });
        }
    }

    /**
     * Builds a label with the VlanId first and the VlanName after it, separated by three spaces,
     * whatever their order in the list. For example, [VlanName="mgmt", VlanId=100] gives "mgmt"
     * and then "100   mgmt"; the order [VlanId=100, VlanName="mgmt"] gives the same result.
     */
    public String add(AttributeList aList) {
        Attribute attr;
        String name;
        Object value;
        String string = "";
        // Attributes other than VlanId and VlanName are ignored, and an empty list returns "".
        for(int i=0;i<aList.size();i++) {
            attr = aList.getAttribute(i);
            name = attr.getName();
            value = attr.getValue();
            if(name.equals("VlanId")) {
                if(!string.equals("")) {
                    // VlanId goes in front of any text already collected.
                    string = value + "   " + string;
                }else
                    string = value.toString();
            }else if(name.equals("VlanName")) {
                // VlanName is appended after a separator when text already exists.
                if(!string.equals(""))
                    string += "   ";
                string += value.toString();
            }
        }
        return string;
    }
}
