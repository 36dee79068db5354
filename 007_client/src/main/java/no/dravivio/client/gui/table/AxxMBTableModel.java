/*
 * Holds the rows of a remote MBean table that is addressed by a MOID. setMOID creates the MBean
 * proxy and, where it can, the business rule for the table's row class. load pulls rows in batches
 * into ordered maps, reports progress to a desktop window on the Swing thread, and then evaluates
 * the rules. The row listener turns the inherited add, delete and edit requests into addRows,
 * deleteRows and editRows calls on the MBean, and commits GUIAttRef values through the application
 * context captured in load. setValueAt evaluates the business rule again after each edit of an
 * attribute the rule uses.
 */
package no.dravivio.client.gui.table;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.table.model.AxxMultiPersistenceTableModel;
import no.dravivio.client.util.ConvUtil;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.GUIAttRef;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.OrderedMap;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MoAttributeList;

import org.apache.commons.collections.Predicate;

public class AxxMBTableModel extends AxxMultiPersistenceTableModel {

    private static final long       serialVersionUID  = -5604527382875111925L;

    /**
     * -1 means no size was set here, so getBatchSize falls back to the MBean's size and then to
     * the inherited one.
     */
    public static final int DEFAULT_BATCH_SIZE = -1;

    protected AxxMBTableMBean       mbtable;

    private int                     batchSize = DEFAULT_BATCH_SIZE;
    /**
     * Set by load, and null when load had no window; setRows uses it to commit object references.
     */
    private ApplicationContext      appContext;

    /**
     * The listener that triggers all updates.
     */
    private AxxMultiTableRowListener rowListener = new AxxMultiTableRowListener() {
        // Converts each row map to an AttributeList and sends them all in one addRows call.
        public AxxIterator createRows(ArrayList rows) throws Exception {
            int num = rows.size();
            AttributeList list [] = new AttributeList[num];
            for (int i = 0; i < num; i++) {
                list[i] = ConvUtil.toAttributeList((Map)rows.get(i));
            }
            return mbtable.addRows(list);
        }

        public AxxIterator deleteRows(ArrayList rows) throws Exception {
            int num = rows.size();
            MOIDList list = new MOIDList();
            for (int i = 0; i < num; i++) {
                // Rows are deleted by the MOID stored under "Id".
                list.add((MOID) ((Map)rows.get(i)).get("Id"));
            }
            return mbtable.deleteRows(list);
        }

        public void rowReplaced(Map oldRow, Map newRow) {
            AxxMBTableModel.this.rowReplaced(oldRow, newRow);
        }

        // Drops the null slots left by setRows for rows that had no attributes to send.
        private MoAttributeList[] removeEmpty(MoAttributeList[] list) {
            List<MoAttributeList> tmp = new ArrayList<MoAttributeList>();
            for (int i = 0; i < list.length; i++) {
                if (list[i] != null) {
                    tmp.add(list[i]);
                }
            }
            return tmp.toArray(new MoAttributeList[0]);
        }

        // Keeps GUIAttRef values out of the attributes sent to editRows; setRows commits them
        // separately afterwards.
        private Predicate predicate = new Predicate() {
            public boolean evaluate(Object value) {
                return !(value instanceof GUIAttRef);
            }
        };

        public AxxIterator setRows(ArrayList rows, ArrayList attributes) throws Exception {
            int num = rows.size();
            MoAttributeList list [] = new MoAttributeList[num];
            boolean edited = false;
            for (int i = 0; i < num; i++) {
                Map row = (Map)rows.get(i);
                MOID moid = (MOID)row.get("Id");
                Map attr = (Map)attributes.get(i);
                AttributeList alist = ConvUtil.toAttributeList(attr, predicate);
                // With three rows where only the second has non-reference edits, list becomes
                // [null, L, null] and removeEmpty makes it [L]. If no row has any, editRows is not
                // called and an EmptyIterator is returned.
                if (alist.size() > 0) {
                    list[i] = new MoAttributeList(moid);
                    list[i].addAll(alist);
                    edited = true;
                }
            }

            Map editedRows = getEditedRows();
            list = removeEmpty(list);
            Object o;
            if (edited) {
                o = mbtable.editRows(list);
            } else {
                o = new EmptyIterator();
            }

            // After the edit, each GUIAttRef in a row's edited attributes is committed and then
            // removed. The keys are collected first and removed afterwards, because removing them
            // during keySet iteration would break the iterator.
            for (int i = 0; i < num; i++) {
                Map row = (Map)rows.get(i);
                // Get attributes:
                Map editedAttributes = (Map)editedRows.get(row);

                // Commit all object references and drop them from the edited attributes:
                ArrayList remove = new ArrayList();
                Iterator iter2 = editedAttributes.keySet().iterator();
                while (iter2.hasNext()) {
                    Object name = iter2.next();
                    Object value = editedAttributes.get(name);
                    if (value instanceof GUIAttRef) {
                        remove.add(name);
                        ((GUIAttRef)value).commit(appContext);
                    }
                }
                int count = remove.size();
                for (int j = 0; j < count; j++ ) {
                    editedAttributes.remove(remove.get(j));
                }
            }
            return (AxxIterator) o;
        }
    };

    /**
     * Posts one progress value to the window; load queues it with invokeLater so the window is
     * updated on the Swing thread.
     */
    protected class StatusRunnable implements Runnable {
        private DesktopWindow   app;
        private int     value;
        public StatusRunnable(DesktopWindow app, int value) {
            super();
            this.app = app;
            this.value = value;
        }

        public void run() {
            app.setStatusProgress(value);
        }
    }

	public AxxMBTableModel() {
		this(null, null);
	}

	public AxxMBTableModel(Filter filter) {
		this(null, filter);
	}


	/**
	 * A null MOID leaves mbtable unset until setMOID is called with a real one.
	 */
	public AxxMBTableModel(MOID moid, Filter filter) {
		super(filter);
        setMOID(moid);
        addRowListener(rowListener);
	}

    public void setMOID(MOID moid) {
		if (moid != null) {
			try {
				// A ClassNotFoundException leaves mbtable null and logs an error.
				mbtable = (AxxMBTableMBean) MBeanProxy.createInstance(moid, MgtUtil.getInstance().getMgtService());

                try {
                    String cls = mbtable.getRowClassname();
                    // The rule is looked up for the row class in the same resource; any failure
                    // here is ignored and leaves rule as it was.
                    MOID tmp = new MOID(cls, null, moid.getResourceId());

                    rule = MgtUtil.getInstance().getBusinessRule(tmp);
                    rule.addPropertyChangeListener(ruleListener);
                } catch (Throwable t) {
                    // Ignore
                }
			} catch (ClassNotFoundException e) {
				mbtable = null;
				Logger.getLogger().error("Unable set table MOID");
			}
		}
    }

    public Map addTemporaryRow(Map constraints, Filter filter) {
        Map m = super.addTemporaryRow(constraints, filter);
        evaluateBusinessRule(m, m);
        return m;
    }
    
    public MOID getMOID() {
        if (mbtable != null) {
            return mbtable.getId();
        }
        return null;
    }

    public void load(final DesktopWindow app) throws Exception {
        // Needs mbtable to be set, so setMOID must have been given a MOID first.
        AxxIterator iter = mbtable.getRowIterator(null);
        int num = iter.size();
        int soFar = 0;
        // A size of -2 means not yet known and is read again after the first batch. A size of -1
        // means unknown, as does a size still -2 after that, so -2 is sent to the status progress
        // and no percentages are reported.
        int batch = iter.getPreferredBatchSize();

        // The monitoring flag is saved here and restored in the finally block, so an exception
        // while loading still restores it.
        boolean orgMonitorAdd = isMonitoringAdd();

        appContext = null;
        if (app != null) {
			appContext = app.getApplicationContext();
			SwingUtilities.invokeLater(new StatusRunnable(app, 5));
		}
        // Don't notify listeners and don't monitor:
        setMonitorAdd(false);
		// stop() clears inProgress, which ends the loop after the current batch.
		inProgress = true;
        try {
        while (iter.hasNext() && inProgress) {
            Object [] rows = iter.next_n(batch);
            // Re-read the size while it is still undetermined:
            if (num == -2) {
                num = iter.size();
                if (app != null && num < 0) {
					SwingUtilities.invokeLater(new StatusRunnable(app, -2));
				}
            }
            for (int i = 0; i < rows.length; i++) {
                MoAttributeList row =  (MoAttributeList)rows[i];
                AttributeList list = row.getAttributeList();
                int size = list.size();
                
                // Anonymous map:
				OrderedMap line = new OrderedMap();
				MOID moid = null;
                for (int j = 0; j < size; j++) {
					Attribute att = list.getAttribute(j);
					String name = att.getName();
					Object value = att.getValue();
					if (value instanceof MOID) {
						// MOID values are wrapped as GUIMOID, so the row's "Id" and its map entry
						// both hold the wrapped value.
						value = GUIMOID.getInstance((MOID)value);
					}
					if (name.equals("Id")) {
						moid = (MOID)value;
					}
					line.put(name, value);
                }
                add(line, moid);
            }
            // Update progress:
            if (app != null && num >= 0) {
				// soFar is advanced inside the expression: after 250 of 1000 rows the window gets
				// 25.
				SwingUtilities.invokeLater(new StatusRunnable(app, (int)( ((double)(soFar+=rows.length)) / num * 100)));
			}
        }
        } finally {
        iter.close();
        inProgress = false;
        setMonitorAdd(orgMonitorAdd);
        }

        // Reached only when loading ends without an exception, including after stop(); rule
        // evaluation and the final status run on the Swing thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Evaluate rules:
                evaluateBusinessRules();

                if (app != null) {
					app.setStatusProgress(100);
					app.setStatusText("$READY");
				}
            }
		});
    }

    public void stop() {
		inProgress = false;
    }

    public int getBatchSize() {
        // An explicitly set size wins, then the MBean's size, then the inherited one.
        if (batchSize != -1) {
            return batchSize;
        }
        if (mbtable != null) {
            return mbtable.getBatchSize();
        }
        return super.getBatchSize();
    }

    public void setBatchSize(int size) {
        batchSize = size;
    }

    /**
     * Called when a row has been replaced. Does nothing by default.
     */
    protected void rowReplaced(Map oldRow, Map newRow) {

    }

	/**
	 * Sets the value through the inherited setValueAt and then
	 * evaluates the business rule for the row.
	 */
	public boolean setValueAt(Object value, String columnId, int rowIndex) {
        boolean result = super.setValueAt(value, columnId, rowIndex);

        // Runs only for attributes the rule declares valid, and evaluates only when its mandatory
        // attributes are present. Failures are logged, and the inherited result is returned either
        // way.
        if (rule != null && rule.isValidAttribute(columnId)) {
            try {
                Map row = (Map)data.get(rowIndex);
				AttributeList list = ConvUtil.toAttributeList(row);
                Object id = row.get("Id");
                if (id == null) {
                    id = new Integer(rowIndex);
                }
                if (rule.isMandatoryAttributesAvailable(list)) {
                    rule.evaluate(row, list, this, null);
                } else {
                    Logger.getLogger().debug("Mandatory attributes not available for rule " +
                                             rule.getDestinationAttributeName());
                }
            }
            catch (Throwable t) {
                Logger.getLogger().error("Unable to evaluate business rule", t);
            }

        }
		return result;
	}


}
