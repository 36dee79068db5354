package no.dravivio.im.AXXEDGE.device;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.common.val.ConstraintRepository;
import no.dravivio.im.common.IfIndex;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

public class InterfaceStatistics extends DefaultDynamicMBean {

  /** constructor, takes MBeanInfo as argument */
  public InterfaceStatistics(MBeanInfo info) {
    super(info);
  }

  private static String ENUM_CLEAR = "ClearPM";
  private static String ATTR_STATUS = "EtherStatsStatus";

  /**
   * Get the ClearPM attribute of the InterfaceStatistics object
   *
   * @return the ClearPM value (only used as a function call)
   */
  public AxxEnum getClearPM() {
    // A fixed ClearPM enum is returned. The attribute only has an effect when it is set.
    return new AxxEnum(ENUM_CLEAR);
  }

/**
 * Invalidates the statistics row by setting its status to 4.
 * @return false if the status of the row could not be read, otherwise true
 */
    private boolean deleteRow(MOID neMoid) {
        // Any read failure means there is no row to recreate, so addRow is skipped.
        try { // Does the statistics exist??
            resourceGetAttribute(neMoid, ATTR_STATUS);
        } catch(Exception e) {
            return false;
        }

        AttributeList atts = new AttributeList();
        Integer value = new Integer(4);
        atts.add(new Attribute(ATTR_STATUS, value));

        resourceSetAttributes(neMoid, atts);
        return true;
    }

/**
 * Create the row that supplies statistics for the given interface.
 * @param idx is the interface identifier
 */

   private void addRow(IfIndex idx, MOID neMoid) {

        // The first write sets status 2 with the data source and an empty owner. Status 1 is set
        // in a second, separate write, and these two steps must stay in this order.
        Integer create = new Integer(2);
        AttributeList atts = new AttributeList();
        atts.add(new Attribute(ATTR_STATUS,create));
        atts.add(new Attribute("DataSource", idx));

        atts.add(new Attribute("Owner",""));
        resourceSetAttributes(neMoid, atts);
        Integer valid = new Integer(1);

        atts = new AttributeList();
        atts.add(new Attribute(ATTR_STATUS, valid));
        resourceSetAttributes(neMoid, atts);
    }
/**
 * Deletes and recreates the WAN etherStats row for the interface index
 * taken from this mbean's object id, so that the statistics are reloaded
 * after ClearPM has been set.
 */
  private void recreateRow() {
      moid.getContext();

      String oid = moid.getObjectId().getId();
      // Object ids without ':' skip recreation. For example, "wanx:5" gives index "5" and row
      // "etherStatsEntry:5". A non-numeric index throws NumberFormatException.
      int n = oid.indexOf(':'); if(n < 0) return;  //Catch ':'

      String idxString = oid.substring(n+1, oid.length());
      boolean isWan = true;
      IfIndex idx = new IfIndex(Integer.parseInt(idxString), isWan);

      MOID neMoid= new MOID("no.dravivio.im.AXXEDGE.ethernet.AXXEDGE_3_4_Statistics", "etherStatsEntry:"+idxString, moid.getResourceId());

      if(deleteRow(neMoid)) addRow(idx, neMoid);
  }

  public void setClearPM(AxxEnum en)  {
    ConstraintRepository cr = resource.getConstraintRepository();

    AxxEnumConstraint counterTypes = (AxxEnumConstraint) cr.getConstraint("IfType");

    // A '.' and the counter-type index are appended. For example, "wanx:5" becomes "wanx:5."
    // followed by the value of "ethsta".
    String oid = moid.getObjectId().toString()+'.';
    String ctType = "";
    boolean reCreate = false;

    // Only WAN interfaces get their statistics row recreated.
    if(oid.contains("wanx:"))  {  ctType = "ethsta"; reCreate = true;
    } else if(oid.contains("lanx:"))  { ctType = "ethsta";
    } else if(oid.contains("dccR:"))  { ctType = "dccsta";
    } else if(oid.contains("dccM:"))   { ctType = "dccsta";
    }

    oid += Integer.toString(counterTypes.getValue(ctType)); // Get index (ethsta or dccsta)
    MOID m = new MOID(moid.getClassname(), oid, moid.getResourceId());

    AttributeList atts = new AttributeList();
    atts.add(new Attribute("ClearPM", en.value()));
    resourceSetAttributes(m, atts);

    // The row is recreated only after the clear has been written.
    if(reCreate) recreateRow();
  }
} // InterfaceStatistics
