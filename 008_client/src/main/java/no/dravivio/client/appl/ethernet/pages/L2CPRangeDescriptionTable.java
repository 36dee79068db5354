package no.dravivio.client.appl.ethernet.pages;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.util.Filter;
import no.dravivio.common.OrderedMap;

/**
 * Read-only table describing the layer 2 control protocols of the reserved destination MAC
 * addresses 01-80-C2-00-00-xx (the last byte is what an L2CP range gives).
 */
public class L2CPRangeDescriptionTable extends JPanel {
    private static final long serialVersionUID = 1L;

    public static final String ADDRESS = "Address";
    public static final String PROTOCOL = "Protocol";

    /** Last byte of the address (or range of them) and protocol. */
    private static final String[][] RANGES = {
        {"00", "Bridge group address (Spanning Tree Protocols)"},
        {"01", "MAC control (PAUSE, IEEE 802.3x)"},
        {"02", "Slow protocols (LACP, Ethernet OAM)"},
        {"03", "Port authentication (IEEE 802.1X)"},
        {"04 - 0D", "Reserved"},
        {"0E", "Link Layer Discovery Protocol (LLDP)"},
        {"0F", "Reserved"},
        {"20", "GARP Multicast Registration Protocol (GMRP)"},
        {"21", "GARP VLAN Registration Protocol (GVRP)"},
        {"22 - 2F", "Reserved for GARP applications"}
    };

    private final Filter filter = new Filter(0, new String[] {ADDRESS, PROTOCOL});
    private final AxxTableModel model = new AxxTableModel();
    private final AxxTable table = new AxxTable(model);

    public L2CPRangeDescriptionTable() {
        super(new BorderLayout());
        table.installDefaultCells();
        table.setEditable(false);
        table.setAlternateForeground(true);
        for (int i = 0; i < RANGES.length; i++) {
            OrderedMap row = new OrderedMap();
            row.put(ADDRESS, RANGES[i][0]);
            row.put(PROTOCOL, RANGES[i][1]);
            model.add(row);
        }
        add(new AxxScrollPane(table), BorderLayout.CENTER);
    }

    public AxxTable getTable() {
        return table;
    }

    /**
     * @return the columns of the table
     */
    public Filter getFilter() {
        return filter;
    }
}
