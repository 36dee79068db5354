package no.dravivio.client.gui.table;

import java.awt.Component;

import javax.swing.JTable;

import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.addressing.IAddressable;
import no.dravivio.client.gui.addressing.MOIDPath;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.TableRef;

/**
 * A link cell for attribute references (AttRef) and table references (TableRef): it shows the
 * referenced object and a click opens it in the addressable it was made for.
 */
public class AxxAttRefCell extends AxxHyperlinkCell {

    private static final long serialVersionUID = 1L;

    private IAddressable addressable;
    private MOIDPath moidPath;

    public AxxAttRefCell(IAddressable addressable) {
        this.addressable = addressable;
    }

    /**
     * The path of the object whose attributes the table shows; the links are opened below it.
     */
    public void setMOIDPath(MOIDPath moidPath) {
        this.moidPath = moidPath;
    }

    private static MOID target(Object value) {
        if (value instanceof AttRef) {
            return ((AttRef) value).getMoid();
        }
        if (value instanceof TableRef) {
            return ((TableRef) value).getMoid();
        }
        return null;
    }

    /**
     * The address a reference in a cell opens: <code>object://</code> the path with the target
     * added (or the target alone), with the parameters constraints (the attribute holding the
     * reference), name (its label) and row.
     */
    public static Address getAddress(AxxTable table, Object value, int row, int col, MOIDPath path) {
        MOID moid = target(value);
        if (moid == null) {
            return null;
        }
        String target;
        if (path != null) {
            MOIDPath p = path.getClone();
            p.add(moid);
            target = p.toString();
        } else {
            target = moid.toString();
        }
        String attribute;
        if (table.getDirection() == 1 && table.getModel() instanceof AxxAttributeTableModel) {
            attribute = String.valueOf(((AxxAttributeTableModel) table.getModel()).getRowId(row));
        } else {
            attribute = table.getColumnName(col);
        }
        String label = attribute;
        if (table.getConstraints() != null) {
            PropertyConstraint pc = (PropertyConstraint) table.getConstraints().get(attribute);
            if (pc != null && pc.getUserLabel() != null) {
                label = pc.getUserLabel();
            }
        }
        Address address = new Address("object://" + target);
        address.setParam("constraints", attribute);
        address.setParam("name", label);
        address.setParam("row", String.valueOf(row));
        return address;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        MOID moid = target(value);
        if (value instanceof TableRef) {
            setIcon(ResourceService.getInstance().getImage("sw/TableLink.gif"));
            setText(moid != null ? GUIMOID.getInstance(moid).getLabel() : "");
        } else if (moid != null) {
            GUIMOID g = GUIMOID.getInstance(moid);
            setIcon(g.getIcon());
            setText(g.getLabel());
        } else {
            setText("");
        }
        return this;
    }

    protected void openLink(JTable table, Object value, int row, int column) {
        if (addressable != null && table instanceof AxxTable) {
            Address address = getAddress((AxxTable) table, value, row, column, moidPath);
            if (address != null) {
                addressable.setAddress(address);
            }
        }
    }
}
