/*
 * Serves PM data requests for one managed resource by looking up, for its equipment type and the
 * requested PM class, a list of collector class names from the "pmcollectors" configuration. It
 * creates those collectors by reflection and tries each in turn until one returns data. getPMData
 * is the entry point: it checks the connection, then calls getCollectors and collectPMData, and
 * turns each failure into a result that carries an "ERROR" info attribute instead of throwing. The
 * inherited resource and moid fields are the state every step reads.
 */
package no.dravivio.im.common.pm;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.im.IMLookup;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.EquipmentCommunicationException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

import org.apache.log4j.Category;

/**
 * This class implements an 'abstract' PMDataCollector that can be used
 * in subclasses where implementation specific collectors needs to be
 * used.
 */
public class PMDataCollector extends DefaultDynamicMBean {

    /**
     * Shared logger for all instances; getPMData failures, collector creation errors and each
     * collector that fails in collectPMData are reported here.
     */
    private static Category cat = Category.getInstance("im.common.pm.PMDataCollector");

    public PMDataCollector(MBeanInfo info) {
        super(info);
    }

    /**
     * Returns a fixed string whatever the resource or collector state.
     */
    public String getPMDataValues() {
        return "NOK!!!!";
    }

    /**
     * This method handels the collection of PM data using a set of DataCollectors.
     * Each collector is called in order to collect and return a set of PM data.
     * Possible errors are filtered through or if nothing can be returned an error
     * message is added to the result object.
     *
     * @param pqs A PMQuerySettings object.
     * @return A DataCollectorResult object.
     */
    public PMDataCollectorResult getPMData(PMQuerySettings pqs) {
        // Checked before any configuration lookup, so a disconnected resource gets an error result
        // without any collectors being instantiated.
        if (!resource.isConnected()) {
            PMDataCollectorResult emptyRes = new PMDataCollectorResult();
            emptyRes.putInfoAttribute("ERROR", "Resource not connected.");
            return emptyRes;
        }
        // Declared outside the try so the catch block can list the collectors in use; it stays
        // null if getCollectors itself threw.
        AbstractCollector[] collectors = null;
        try {
            collectors = getCollectors(pqs.getPMClass());
            // With an empty array, collectPMData throws PMDataException, which the generic catch
            // below turns into an ERROR result holding that exception.
            if (collectors != null) {
                return collectPMData(pqs, collectors);
            } else {
                PMDataCollectorResult emptyRes = new PMDataCollectorResult();
                emptyRes.putInfoAttribute("ERROR", "No collector found.");
                return emptyRes;
            }
        } catch (EquipmentCommunicationException ece) {
            PMDataCollectorResult emptyRes = new PMDataCollectorResult();
            emptyRes.putInfoAttribute("ERROR", "Resource not connected.");
            return emptyRes;
        } catch (Exception ex) {
            PMDataCollectorResult exeptionRes = new PMDataCollectorResult();
            exeptionRes.putInfoAttribute("ERROR", ex);

            StringBuffer message = new StringBuffer();
            message.append("getPMData(PMQuerySettings pqs) caught ").append(ex.getClass().getName()).append("\n");
            message.append("PMQuerySettings: ");
            message.append(
                    (pqs != null) ? pqs.getPMClass() + ", slot:" : "null");

            if (pqs != null) {
                // Only the first slot's number is logged, and a null or empty slot array or a null
                // first entry is guarded against.
                if (pqs.getSlotSettings() != null && pqs.getSlotSettings().length > 0
                        && pqs.getSlotSettings()[0] != null) {
                    message.append(pqs.getSlotSettings()[0].getSlotNumber());
                } else {
                    message.append("null");
                }
            }

            message.append(", resource=");
            message.append((resource == null) ? "null" : resource.getRID().toString());

            message.append("\nCollectors used:");
            StringBuffer colStr = new StringBuffer("[");
            if (collectors != null) {
                // Commas go between names only, so collectors A and B give "[A,B]" and no
                // collectors give "[]".
                for (int i = 0; i < collectors.length; i++) {
                    colStr.append(collectors[i].getClass().getName());
                    if (i != collectors.length - 1) {
                        colStr.append(",");
                    }
                }
            }
            colStr.append("]");
            message.append(colStr.toString());

            cat.error(message.toString(), ex);

            return exeptionRes;
        }
    }

    /**
     * Tries collectors in array order and returns the first result obtained; a PMDataException
     * from one collector is logged and the next is tried, while other exceptions propagate to
     * getPMData. An empty array, or one where all collectors fail, ends in PMDataException.
     */
    protected PMDataCollectorResult collectPMData(PMQuerySettings pqs,
                                                   AbstractCollector[] collectors) throws PMDataException {
        AbstractCollector collector = null;
        for (int i = 0; i < collectors.length; i++) {
            try {
                collector = collectors[i];
                PMDataCollectorResult res = collector.getData(pqs, resource);
                // Sets the NE type so the result's slot, port and CBKLM lookups use the rules for
                // this equipment type.
                res.setNeType(resource.getEquipmentType());
                if (pqs.resolveNeMoid()) {
                    // The NE MOID lookup is done only when the query asks for it.
                    res.putInfoAttribute("NE_MOID", IMLookup.getNeMoid(moid));
                }
                return res;
            } catch (PMDataException ex) {
                cat.warn("collectData: Failed using " + collector.getClass().getName());
            }
        }
        throw new PMDataException("Unable to collect any data.");
    }

    /**
     * Returns all data collectors for a certain class from configuration.
     *
     * @return An array of abstract collectors.
     */
    protected AbstractCollector[] getCollectors(String pmclass) {
        String eqType = resource.getEquipmentType();
        ConfigManager cm = ConfigManager.Default.lookup();
        ConfigContainer cfgCont = cm.getContainer("pmcollectors", eqType, true);
        ArrayList collectorClasses = (ArrayList) cfgCont.get(pmclass);
        ArrayList implHolder = new ArrayList();
        if (collectorClasses != null) {
            Iterator iter = collectorClasses.iterator();
            while (iter.hasNext()) {
                String collectorClass = (String) iter.next();
                try {
                    Class cc = Class.forName(collectorClass);
                    // Needs an accessible no-argument constructor; a class that is not an
                    // AbstractCollector fails the cast and is caught below.
                    implHolder.add((AbstractCollector) cc.newInstance());
                } catch (Exception ex) {
                    cat.error("Error when creating collector:" + collectorClass, ex);
                }
            }
        } else {
            cat.error("No collectors found for '" + pmclass + "'");
        }
        AbstractCollector[] retval = new AbstractCollector[implHolder.size()];
        implHolder.toArray(retval);
        return retval;
    }

    /**
     * Builds a text dump with a header holding the NE MOID and end time, the error status, and
     * then one line per MOID in sorted order, and writes it to the named file.
     */
    private void printResultToFile(PMDataCollectorResult res, String fn) {
        StringBuffer buf = new StringBuffer();

        buf.append("PMDATA from " + res.getNeMoid() + "\n\n");
        buf.append("  END_TIME " + res.getEndTime() + "\n");

        if (res.hasError()) {
            Object err = res.getErrorValue();
            buf.append("  Error detected -> " + err + "\n");
        } else {
            buf.append("  No errors detected.\n");
        }

        Set keys = res.keySet();

        // sort the keys...
        TreeSet sorted = new TreeSet(keys);
        // TreeSet uses natural ordering, so every MOID key must be comparable with the others or
        // iteration setup throws ClassCastException.
        Iterator iter = sorted.iterator();
        while (iter.hasNext()) {
            MOID key = (MOID) iter.next();
            AttributeList list = res.getResult(key);
            buf.append(key + " -> " + list.toString() + "\n");
        }

        try {
            File f = new File(fn);
            FileWriter writer = new FileWriter(f);
            writer.write(buf.toString());
            writer.close();
        } catch (Exception ex) {
            // If writing fails, the whole dump goes to standard output so its content is still
            // visible.
            System.out.println("Problems writing to file!!!");
            System.out.println("\n\nRESULT:\n\n" + buf.toString());
            ex.printStackTrace();
        }
    }
}
