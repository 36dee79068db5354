package no.dravivio.im.AXXEDGE.xc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel;
import no.dravivio.im.common.CBKLM;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

import org.apache.log4j.Category;

/**
 * The TpUtil is an utility class providing various method related to handling of
 * Termination Points for UniDirectional Cross Connects.
 *
 *
 * Termination Point types (tpType):
 *               name                                                 type
 *    sdh AU4      no.dravivio.im.AXXEDGE.sdh.AU4                      0
 *    sdh VC4      no.dravivio.im.AXXEDGE.sdh.VC4                      1
 *    sdh TU3      no.dravivio.im.AXXEDGE.sdh.TU3                      2
 *    pdh VC3      no.dravivio.im.AXXEDGE.pdh.VC3                      3
 *    sdh TU12     no.dravivio.im.AXXEDGE.sdh.TU12                     4
 *    pdh VC12     no.dravivio.im.AXXEDGE.pdh.VC12                     5
 *    WAN VC12     no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel      6
 *    AU4-4c       no.dravivio.im.AXXEDGE.sdh.AU44c                    7
 *    VC4-4c       no.dravivio.im.AXXEDGE.sdh.VC44c                    8
 *
 */
final public class TpUtil implements XcConstants {

  private final static Category cat = XCFabric.cat;

  /**
   * The array index is the tptype. The order must match the table above, tptype_to_layer and
   * tptype_to_xctype.
   */
  private static String tp_classes[] = new String[9];

/**
 * Class names of the Termination point types, indexed by tptype.
 */
  static {
    tp_classes[0] = "no.dravivio.im.AXXEDGE.sdh.AU4";
    tp_classes[1] = "no.dravivio.im.AXXEDGE.sdh.VC4";
    tp_classes[2] = "no.dravivio.im.AXXEDGE.sdh.TU3";
    tp_classes[3] = "no.dravivio.im.AXXEDGE.pdh.VC3";
    tp_classes[4] = "no.dravivio.im.AXXEDGE.sdh.TU12";
    tp_classes[5] = "no.dravivio.im.AXXEDGE.pdh.VC12";
    tp_classes[6] = WANVC12Channel.class.getName();
    tp_classes[7] = "no.dravivio.im.AXXEDGE.sdh.AU44c";
    tp_classes[8] = "no.dravivio.im.AXXEDGE.sdh.VC44c";
  }


  /** Mapping between class names and tptypes (AU4-4c and VC4-4c are not mapped) */
  private static Map classnameToType = new HashMap();
  static {
    // Only tptypes 0 to 6 are mapped, so getTpType returns -1 and isTpClassname returns false for
    // the AU4-4c and VC4-4c class names.
    for (int i = 0; i < 7; i++) {
      classnameToType.put(tp_classes[i], new Integer(i));
    }
  }



/**
 * Mapping between tptype and layer
 */
  private static int[] tptype_to_layer = new int[7];
  static {
    tptype_to_layer[0] = 3;
    tptype_to_layer[1] = 3;
    tptype_to_layer[2] = 2;
    tptype_to_layer[3] = 2;
    tptype_to_layer[4] = 1;
    tptype_to_layer[5] = 1;
    tptype_to_layer[6] = 1;
  }


/**
 * Mapping between tptype and xctype
 */
  private static int[] tptype_to_xctype = new int[9];
  static {
    tptype_to_xctype[0] = 65;
    tptype_to_xctype[1] = 65;
    tptype_to_xctype[2] = 65;
    tptype_to_xctype[3] = 65;
    tptype_to_xctype[4] = 65;
    tptype_to_xctype[5] = 65;
    tptype_to_xctype[6] = 72;
    tptype_to_xctype[7] = 65;
    tptype_to_xctype[8] = 65;
  }


/**
 * Returns the layer of a tptype.
 *
 * Possible return values:
 *
 *   - 1: VC12/ethernet
 *   - 2: TU3/VC3
 *   - 3: AU4/VC4
 */
  public static final int getLayer(int tptype) {
    // There is no range check. Only 0 to 6 are valid; 7, 8 or -1 throw
    // ArrayIndexOutOfBoundsException.
    return tptype_to_layer[tptype];
  }


/**
 * Returns the xctype of a tptype.
 *
 * Possible return values:
 *
 *   - 65: all tptypes except the WAN VC12
 *   - 72: WAN VC12
 */
  public static final int getXcType(int tptype) {
    // Valid for tptypes 0 to 8; any other value throws ArrayIndexOutOfBoundsException.
    return tptype_to_xctype[tptype];
  }




/**
 * Returns the class name of a tptype.
 */
  public static final String getTpClassname(int tptype) {
    return tp_classes[tptype];
  }


/**
 * Returns the TP type for a class name. If class name is not mapped,
 * -1 is returned
 */
  public static final int getTpType(String tpClassname) {
    int result = -1;
    Integer tpType = (Integer) classnameToType.get(tpClassname);
    if (tpType != null) {
      result = tpType.intValue();
    }
    return result;
  }


/**
 * Returns whether a class name is mapped to a TP type
 */
  public static final boolean isTpClassname(String tpClassname) {
    return classnameToType.containsKey(tpClassname);
  }


/**
 * Filters 'list' in place based on the contents in 'select' and 'attTypes'.
 * Attributes not in 'select' or not defined by 'attTypes' are removed, and
 * selected attributes defined by 'attTypes' but missing in 'list' are added
 * with the default value decided by 'attTypes'.
 *
 * @param list list of attributes to build from.
 * @param select set of attributes to filter / add.
 * @param attTypes attribute types.
 * @return 'list', modified in place. If 'select' is null, 'list' is returned unchanged.
 */
  public static AttributeList filterList(AttributeList list, Set select, XcConstants.AttTypes attTypes) {
    if (select != null) {
      // This works on a copy, so the caller's set is untouched. Each name is removed when matched,
      // so a second attribute with the same name in 'list' is also removed. Whatever is left
      // afterwards is selected but missing.
      Set selectSet = new HashSet(select);

      // first remove attributes not selected, or not defined
      ListIterator iter = list.listIterator();
      while (iter.hasNext()) {
  	    Attribute att = (Attribute) iter.next();
  	    String name = att.getName();
  	    boolean wasInSelectSet = selectSet.remove(name);
  	    boolean isDefined = attTypes.hasAttribute(name);
  	    if (!wasInSelectSet || !isDefined) {
  	      iter.remove();
  	    }
      }

      // add default values for attributes not specified
      if (!selectSet.isEmpty()) {
        Iterator names = selectSet.iterator();
  	    while (names.hasNext()) {
          String name = (String)names.next();
  	      // Selected names that attTypes does not define are neither kept nor added.
  	      if (attTypes.hasAttribute(name)) {
  		    Object val = attTypes.getDefault(name);
  		    list.add(name, val);
  		  }
  	    }
      }
    }
    return list;
  }



  public static AttributeList getTPData(MOID moid) {
    AttributeList tpData = new AttributeList();
    SPCBKLM spcbklm = computeSPCBKLM(moid.getObjectId().getId());
    tpData.add("Slot",  spcbklm.getSlot());
    tpData.add("Port",  spcbklm.getPort());
    tpData.add("Cbklm", spcbklm.getCbklm());
    return tpData;
  }



  /**
   * Parses the index after ':' as slot.port[.cbklm]. For example, "x:3.2.1.1.1" gives slot 3, port
   * 2 and a CBKLM built from "1.1.1". "x:3.2" gives slot 3, port 2 and a null CBKLM. A null oid,
   * or a NumberFormatException while parsing, gives null; the exception is logged.
   */
  public static final SPCBKLM computeSPCBKLM(String oid) {

    SPCBKLM result = null;

    if (oid != null) {
      String index = getIndex(oid);
      try {
        int slotIndex = index.indexOf('.');
        int portIndex = index.indexOf('.', slotIndex + 1);
        // With no second '.', the port runs to the end of the index.
        if (portIndex == -1) {
          portIndex = index.length();
        }
        Integer slot = new Integer(index.substring(0, slotIndex));
        Integer port = new Integer(index.substring(slotIndex + 1, portIndex));
        CBKLM cbklm = null;
        // A trailing '.' after the port, as in "3.2.", leaves cbklm null.
        if (index.length() > portIndex + 1) {
          cbklm = new CBKLM(index.substring(portIndex + 1));
        }
        result = new SPCBKLM(slot, port, cbklm);

      } catch (NumberFormatException nfe) {
        cat.warn("Failed to parse slot, port, cbklm for " + oid);
      }
    }

    return result;
  }



  /**
   * Returns the text after the first ':', or the whole oid when it has no ':'. A null oid gives
   * "".
   */
  public static final String getIndex(String oid) {

    String index = "";

    if (oid != null) {
      int indexPos = oid.indexOf(':');
      index = oid.substring(indexPos + 1);
    }

    return index;
  }


  /**
   * Keys get the id as suffix. For example, id "A" gives "SlotA", "PortA" and "CBKLMA".
   */
  static void splitTpAndAdd(SPCBKLM tp, String id, AttributeList resParams) {
    resParams.add("Slot"  + id, tp.getSlot());
    resParams.add("Port"  + id, tp.getPort());
    resParams.add("CBKLM" + id, tp.getCbklm());
  }


}
