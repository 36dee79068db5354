/*
 * Table model for WAN cross-connect rows, built on XcTableModel. Deleting rows first blanks them
 * through clearRows, which also drops their user data, and only then runs the superclass delete.
 * Rows without user data count as new: isCellEditable opens "B" and "InternalTp" for them. For
 * such edited rows, save moves them into the added map, tags them with the page key and enum, and
 * moves them back if the superclass save fails. Set, add and delete all walk a row through
 * ChannelIterator.
 */
package no.dravivio.client.appl.xc.wan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.newxc.AbstractXcPanel;
import no.dravivio.client.gui.newxc.XcTableModel;
import no.dravivio.client.util.ConvUtil;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.DCBKLM;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.im.common.SPContainerId;
import no.dravivio.im.common.fabric.IEntityDomainManager;
import no.dravivio.im.common.xc.XCFabricMBean;

public class WANTableModel extends XcTableModel {
    /**
     * This is the key under which save stores en in each new row before the superclass save runs.
     */
    private String page;
    private AxxEnum en;    

    public WANTableModel(AbstractXcPanel owner, int type, IEntityDomainManager fabric, String page, AxxEnum en) {        
        super(owner,type,fabric);
        this.page = page;
        this.en = en;
        setDeleteRows(false);
    }


    /**
     * Because clearing runs first, the superclass delete sees rows that already hold empty values
     * and no user data.
     */
    protected AxxIterator deleteRows(ArrayList args) throws Exception {
        clearRows(args);
        return super.deleteRows(args);
    }

    /**
     * Blanks each row in place. "B" and "Protection" get one shared empty instance, text columns
     * become "", and optional columns present in the row are reset. Each row must hold non-null
     * "B" and "Id" values and must belong to this model, since its position comes from indexOf.
     */
    public void clearRows(ArrayList rows) {
        int num = rows.size();
        Object emptyValue;
        try {
            // The empty value is a new object of the first row's "B" class, made with its
            // no-argument constructor. Any failure, including an empty list or a null "B", falls
            // back to a new SPCBKLM; with an empty list the loop then clears nothing.
            emptyValue = Class.forName(((Map)rows.get(0)).get("B").getClass().getName()).newInstance();
        } catch (Throwable t) {
            emptyValue = new SPCBKLM();
        }
        for (int i=0;i<num;i++) {
            Map row = (Map)rows.get(i);
            int pos = indexOf(row);
            // The original "B" text and the Id are read before "B" is overwritten below, so the
            // usage checks compare the old value against ZERO_SPCBKLM.
            String TPB = row.get("B").toString();
            String Id =  row.get("Id").toString();

            setValueAt(emptyValue, "B", pos);
            setValueAt("", "Description", pos);
            if (row.containsKey("Label")) {
                setValueAt("", "Label", pos);
            }
            if (row.containsKey("Protection")) {
                setValueAt(emptyValue, "Protection", pos);
            }
            if (row.containsKey("BNE")) {
                setValueAt(null, "BNE", pos);
            }
            if (row.containsKey("SncpStatus")) {
                setValueAt(null, "SncpStatus", pos);
            }
            if (row.containsKey("LcasChannelStatus")) {
                setValueAt(Boolean.valueOf(false), "LcasChannelStatus", pos);
            }
			// ProtectedTp is changed in place on the row's own enum, not through setValueAt.
			AxxEnum ptp = (AxxEnum)row.get("ProtectedTp");
			if (ptp != null) {
            	ptp.setValue(1);
			}
            // Without user data the row counts as new again, so isCellEditable reopens "B" and
            // "InternalTp" and save would add it.
            removeUserData(row);
            if (row.containsKey("InternalTp")) {
                setValueAt(new DCBKLM(), "InternalTp", pos);
            }
            if (row.containsKey("AdminCapacity")) {
                setValueAt(Boolean.FALSE, "AdminCapacity", pos);
            }
            if (row.containsKey("OperCapacity")) {
                setValueAt(Boolean.FALSE, "OperCapacity", pos);
            }
            
            // A usage column is cleared only when its value is used, the original "B" is not
            // ZERO_SPCBKLM and the Id matches. For example, an Id containing "xc.UpWANXC" with
            // SinkXcUsage 2 clears only SinkXcUsage.
            AxxEnum sinkXcUsage = (AxxEnum) row.get("SinkXcUsage");
            if (isValidSink(sinkXcUsage)) {
            	if (!TPB.equals(XCFabricMBean.ZERO_SPCBKLM)) {
					if (isUniDirUpWanXC(Id)) {
						setValueAt(null, "SinkXcUsage", pos);
					}
                }
			}
            
            AxxEnum sourceXcUsage = (AxxEnum) row.get("SourceXcUsage");
            if (isValidSource(sourceXcUsage)) {
				if (!TPB.equals(XCFabricMBean.ZERO_SPCBKLM)) {
					if (isUniDirDownWanXC(Id)) {
						setValueAt(null, "SourceXcUsage", pos);
					}
				}
            }
          
            // The local usage values were read before the clears above, so clearing in the
            // one-direction branches does not change this test.
            if (isValidSink(sinkXcUsage) && isValidSource(sourceXcUsage)) {
				if (!TPB.equals(XCFabricMBean.ZERO_SPCBKLM)) {
					if(isBiDirWanXC(Id)) {
						setValueAt(null, "SinkXcUsage", pos);
						setValueAt(null, "SourceXcUsage", pos);
					}
				}
			}
        }
    }

	/**
	 * @param sourceXcUsage
	 * @return boolean
	 */
	private boolean isValidSource(AxxEnum sourceXcUsage) {
		return (sourceXcUsage != null) && isUsed(sourceXcUsage);
	}

	/**
	 * @param xcUsage
	 * @return boolean
	 */
	private boolean isUsed(AxxEnum xcUsage) {
		// Any value other than 1 counts as used; isValidSink and isValidSource add the null check
		// in front of this.
		return xcUsage.value() != 1;
	}

	/**
	 * @param sinkXcUsage
	 * @return boolean
	 */
	private boolean isValidSink(AxxEnum sinkXcUsage) {
		return (sinkXcUsage != null) && isUsed(sinkXcUsage);
	}


	/**
	 * @param id
	 * @return boolean
	 */
	private boolean isUniDirUpWanXC(String id) {
		// These are substring tests on the row Id. The bidirectional name "xc.WANXC" is not a
		// substring of the Up or Down names, so those names never satisfy isBiDirWanXC.
		return (id.contains("no.dravivio.im.AXXEDGE.xc.UpWANXC"));
	}

	/**
	 * @param id
	 * @return boolean
	 */
	private boolean isUniDirDownWanXC(String id) {
		return (id.contains("no.dravivio.im.AXXEDGE.xc.DownWANXC"));
	}

	/**
	 * @param id
	 * @return boolean
	 */
	private boolean isBiDirWanXC(String id) {
		return (id.contains("no.dravivio.im.AXXEDGE.xc.WANXC"));
	}

    protected Iterator getSetIterator(Map row) {
        // Set and add pass true to ChannelIterator, and delete passes false.
        return new ChannelIterator(row, true);
    }

    protected Iterator getDeleteIterator(Map row) {
        return new ChannelIterator(row, false);
    }

    protected Iterator getAddIterator(Map row) {
        return new ChannelIterator(row, true);
    }

    /**
     * Returns the first row at or after startRow whose "B" is an empty SPContainerId, or -1 if
     * there is none. A negative startRow also gives -1; for example, startRow -1 fails i > -1 at
     * once. Every scanned row needs a non-null SPContainerId in "B".
     */
    public int getNextFreeRow(int startRow) {
        int num = getRowCount();
        for (int i = startRow;i > -1 && i < num;i++) {
            if (((SPContainerId)getRow(i).get("B")).isEmpty()) return i;
        }
        return -1;
    }

    public boolean setRow(String col, Map entry, int row) {
        // The result comes only from writing "A" into col. If entry has no "A" key, null is
        // written and nothing else happens.
        boolean res = setValueAt(entry.get("A"), col, row);
        if (entry.containsKey("A")) {
            // Example: col "B" sends "ANE" to "BNE", and any other col, such as "Protection",
            // sends it to "PNE".
            if (col.equals("B")) col = "BNE";
            else col = "PNE";
            setValueAt(entry.get("ANE"), col, row);            
        }
        return res;
    }

    public boolean isCellEditable(int row, int col) {
        Map xc = getRow(row);
        String id = getColumnName(col);
        if (getUserData(xc) == null) {
            if (id.equals("B") || id.equals("InternalTp")) {
                return true;
            }
        }
        return super.isCellEditable(row, col);
    }

    public boolean save(DesktopWindow w) {
        Map edited = getEditedRows();
        // The edited rows are copied into a list first, so removing them from edited inside the
        // loop does not disturb the iteration, and the same list drives the rollback.
        ArrayList rows = ConvUtil.toArrayList(edited);
        int num = rows.size();
        Map added = getAddedRows();
        Map moved = new HashMap();
        if (edited.size() > 0) {
            for (int i=0;i<num;i++) {
                Map row = (Map)rows.get(i);
                Object moid = getUserData(row);
                if (moid == null) {
                  row.put(page, en);
                  added.put(row, null);
                  // The edited-map value is kept in moved so that a failed save can restore it
                  // unchanged.
                  moved.put(row, edited.remove(row));
                }
            }
        }
        boolean result = super.save(w);
        // If the save fails, those rows are moved from the added map back to the edited map.
        if (!result) {
            for (int i=0;i<num;i++) {
                Map row = (Map)rows.get(i);
                Object moid = getUserData(row);
                if (moid == null) {
                  added.remove(row);
                  edited.put(row, moved.get(row));
                }
            }
        }
        return result;
    }
}
