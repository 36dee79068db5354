/*
 * Keeps the child MOs of an AUG4 in step with its Structure attribute, creating ghost AU44c or
 * AUG1 MOs with relations to the AUG4 and deleting them when the structure changes. queryMBeans is
 * the entry point: a one-element query fans out into slot and AUG4 sub-queries and answers from
 * the container DB, while a longer query asks loadStructure whether the children are missing, runs
 * load if so, and answers from the relation DB. load calls unload before building, so children
 * from an earlier structure are cleared first. Creation failures hand the MOs made so far to
 * performRollback.
 */
package no.dravivio.im.AXXEDGE.sdh;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.QueryExp;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.query.AnyElement;
import no.dravivio.mgt.query.Loader;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;
import no.dravivio.mgt.relation.RelationNotFoundException;
import no.dravivio.mgt.relation.RelationResult;

import org.apache.log4j.Category;

/**
 * AUG4 Loader.
 * Creates or deletes affected MOs based on the Structure attribute of the AUG4.
 *
 */
public class Aug4SynchLoader extends Loader {

  //Logger
  private static Category cat = Category.getInstance("im.AXXEDGE.sdh.Aug4SynchLoader");
  /**
   * Codes of the Structure attribute that get special handling; any other value makes
   * loadStructure return false and makes load fall back to the unstructured case.
   */
  private static final int UNSTRUCTURED = 1;
  private static final int AU44C_TO_XC = 2;
  private static final int AUG1x4 = 6;
  private static final String SLOT_SLOT = "no.dravivio.im.AXXEDGE.slot.Slot";
  private static final String SDH_AUG4_CLASS = "no.dravivio.im.AXXEDGE.sdh.AUG4";
  private static final String SDH_AU44C_CLASS = "no.dravivio.im.AXXEDGE.sdh.AU44c";
  private static final String SDH_AUG1_CLASS = "no.dravivio.im.AXXEDGE.sdh.AUG1";
  /**
   * Id prefixes joined to an index part to form object ids, e.g. "aug4:" + "1.2.3.0.0.0.0".
   */
  private static final String SLOT_SLOT_OID = "slot:";
  private static final String SDH_AUG4_OID = "aug4:";
  private static final String SDH_AU44C_OID = "au44c:";
  private static final String SDH_AUG1_OID = "aug1:";
  private static final String ATTR_STRUCTURE = "Structure";

  /**
   * Creates an AUG4 Loader.
   */
  public Aug4SynchLoader() {
    // The patterns are registered during construction, before the loader serves any query.
    init();
  }

  /**
   * Returns true only when load should rebuild the children. A missing Structure counts as
   * UNSTRUCTURED, which unloads the children here and returns false. For AU44C_TO_XC it returns
   * true if the AU44c with the AUG4's index is absent. For AUG1x4 only the first AUG1 is checked.
   */
  public boolean loadStructure(MOID aug4Moid) {
    // With no colon in the id, lastIndexOf gives -1 and the whole id becomes the index.
    int colonIndex = aug4Moid.getObjectId().getId().lastIndexOf(":");
    String spcIndex = aug4Moid.getObjectId().getId().substring(colonIndex + 1);
    Integer structure = (Integer) resource.getAttribute(aug4Moid, ATTR_STRUCTURE);
    String idx;
    if (structure == null) structure = new Integer(UNSTRUCTURED);
    switch (structure.intValue()) {
      case UNSTRUCTURED:
        unload(aug4Moid);
        return false;
      case AU44C_TO_XC:
        if (foundInstance(SDH_AU44C_CLASS, SDH_AU44C_OID + spcIndex)) {
          return false;
        } else {
          return true;
        }
      case AUG1x4:
        // Puts port 1 at character 6, so "1.2.3.0.0.0.0" becomes "1.2.3.1.0.0.0". An index shorter
        // than 7 characters throws StringIndexOutOfBoundsException.
        idx = spcIndex.substring(0, 6) + "1" + spcIndex.substring(7);
        if (foundInstance(SDH_AUG1_CLASS, SDH_AUG1_OID + idx)) {
          return false;
        } else {
          return true;
        }
      default:
        return false;
    }
  }

  /**
   * The first query element's MOID picks the branch: a single element loads eagerly and reads the
   * container DB, while more elements go through loadStructure and the relation DB.
   */
  public synchronized MOIDList queryMBeans(QueryPath query) {
    MOIDList list;
    QueryPathElement[] paths;
    MOID[] moids;
    int slotNr;
    String idx = null;                                                          //spcIndex
    int indexStartsAt;
    MOID aug4Moid;
    MOID auMoid = query.getQueryPathElements()[0].getElementMOID();
    if (query.getQueryPathElements().length == 1) { //loading one step
      paths = new QueryPathElement[2];
      moids = new MOID[1];
      // A null object id means the whole class was asked for, so every slot and every AUG4 on the
      // resource is loaded.
      if (auMoid.getObjectId() == null) { //load all AUG4 and SLOT

        //Query all SLOTS
        for (slotNr = 1; slotNr < 5; slotNr++) {
          moids[0] = new MOID(SLOT_SLOT, SLOT_SLOT_OID + slotNr, resource.getRID());
          paths[0] = new QueryPathElement(null, null, null, moids[0], null);
          paths[1] = new AnyElement();
          resource.queryMBeans(new QueryPath(paths));
        }
        //Get all the AUG(4)s, and query them too ...
        paths = new QueryPathElement[1];
        moids[0] = new MOID(SDH_AUG4_CLASS, null, resource.getRID());
        paths[0] = new QueryPathElement(null, null, null, moids[0], null);
        // A null object id in the AUG4 MOID queries all AUG4s of this resource.
        list = resource.queryMBeans(new QueryPath(paths));
        if (list.size() > 0) {
          paths = new QueryPathElement[2];
          for (int i = 0; i < list.size(); i++) {
            moids[0] = (MOID) list.get(i);
            paths[0] = new QueryPathElement(null, null, null, moids[0], null);
            paths[1] = new AnyElement();
            resource.queryMBeans(new QueryPath(paths));
          }
        }
      } else {  //load slot, aug4 and client MOs.

        //Get and query SLOT
        int colonIndex = auMoid.getObjectId().getId().indexOf(":");
        // The slot number is the single character after the first colon, so an id such as
        // "au44c:2.…" loads slot:2. A non-digit there throws NumberFormatException, and a
        // two-digit slot would be cut to its first digit.
        slotNr = new Integer(auMoid.getObjectId().getId().substring(colonIndex + 1, colonIndex + 2));
        moids[0] = new MOID(SLOT_SLOT, SLOT_SLOT_OID + slotNr, resource.getRID());
        paths[0] = new QueryPathElement(null, null, null, moids[0], null);
        paths[1] = new AnyElement();
        resource.queryMBeans(new QueryPath(paths));

        idx = auMoid.getObjectId().getId().substring(colonIndex + 1);
        // The AUG4 index keeps the first five characters and zeros the rest: "1.2.3.4.0.0.0"
        // becomes "1.2.3.0.0.0.0".
        idx = idx.substring(0, 5) + ".0.0.0.0";
        aug4Moid = new MOID(SDH_AUG4_CLASS, SDH_AUG4_OID + idx, resource.getRID());
        paths = new QueryPathElement[1];
        moids[0] = aug4Moid;
        paths[0] = new QueryPathElement(null, null, null, moids[0], null);
        list = resource.queryMBeans(new QueryPath(paths));
        if (list.size() > 0) {
          paths = new QueryPathElement[2];
          for (int i = 0; i < list.size(); i++) {
            moids[0] = (MOID) list.get(i);
            paths[0] = new QueryPathElement(null, null, null, moids[0], null);
            paths[1] = new AnyElement();
            resource.queryMBeans(new QueryPath(paths));
          }
        }
      }
      //get all ghostmos registered with loader
      return resource.getContainerDB().find(auMoid, (QueryExp) null);
    } else { //loading transparently
      RelationResult[] results;
      // Unlike the slot branch, this takes the text after the last colon.
      indexStartsAt = auMoid.getObjectId().getId().lastIndexOf(":");
      idx = auMoid.getObjectId().getId().substring(indexStartsAt + 1);
      idx = idx.substring(0, 5) + ".0.0.0.0";
      aug4Moid = new MOID(SDH_AUG4_CLASS, SDH_AUG4_OID + idx, resource.getRID());
      // loadStructure may already have unloaded the children when the AUG4 is unstructured; load
      // runs only when it reports missing children.
      if (loadStructure(aug4Moid)) {
        load(aug4Moid);
      }
      MOIDList moidList = new MOIDList();
      try {
        results = resource.getRelationDB().queryMBeans(query);
        if (results != null && results.length > 0) {
          for (int i = 0; i < results.length; i++) {
            moidList.add(results[i].getMOID());
          }
        }
      }
      catch (RelationNotFoundException rnfEx) {
        // The exception is logged and the list, empty in this case, is still returned.
        cat.error("Error when trying to load MOIDs!", rnfEx);
      }
      return moidList;
    }
  }

  /**
   * Registers AUG4 paired with AU44c and with AUG1, AUG4 with null, AU44c with null, and the AU44c
   * and AUG1 classes alone.
   */
  public void init() {
    registerPattern(SDH_AUG4_CLASS, SDH_AU44C_CLASS);      //qry for relation loading
    registerPattern(SDH_AUG4_CLASS, SDH_AUG1_CLASS);      //qry for relation loading
    registerPattern(SDH_AUG4_CLASS, null);                 //qry to land on AU44C etc...
    registerPattern(SDH_AU44C_CLASS, null);                         //unregistered qry to MOs
    registerPattern(SDH_AU44C_CLASS);                               //registers wildcard qry to MOs
    registerPattern(SDH_AUG1_CLASS);
  }

  /**
   * Needs an SnmpResource; with any other resource it logs and returns without touching existing
   * children. A null Structure also returns early, leaving old children in place.
   */
  public void load(MOID aug4Moid) {
    SnmpResource snmpResource;
    try {
      snmpResource = (SnmpResource) resource;
    }
    catch (ClassCastException ex) {
      cat.error("ManagedResource was not SNMPResource....", ex);
      return;//No point in continuing, we cant get full ResourceId without cast...
    }
    Integer structValue = (Integer) snmpResource.getAttribute(aug4Moid, ATTR_STRUCTURE);
    if (structValue == null)    //MO was deleted
      return;
    // Clears children left by an earlier structure. For example, switching from AUG1x4 to
    // AU44C_TO_XC removes the four AUG1s before the AU44c is created.
    unload(aug4Moid);              //Remove old stuff, in case state is faulty.
    switch (structValue.intValue()) {
      case UNSTRUCTURED:
        if (cat.isDebugEnabled())
          cat.debug("Setting aug4-structure to unStructured for Mo " + aug4Moid.toString());
        loadUnStructured();
        break;
      case AU44C_TO_XC:
        if (cat.isDebugEnabled())
          cat.debug("Setting aug1-structure to au4ToCrossConnect for Mo " + aug4Moid.toString());
        loadAu44cToCrossConnect(aug4Moid);
        break;
      case AUG1x4:
        if (cat.isDebugEnabled())
          cat.debug("Setting aug1-structure to tug3x3 for Mo " + aug4Moid.toString());
        loadAug1(aug4Moid, 1, 4);
        break;
      default:
        //Unknown mode, load unstructured!
        if (cat.isDebugEnabled()) {
          cat.error("Unknown structure:" + structValue.intValue() + ", for Mo " + aug4Moid.toString());
        }
        loadUnStructured();
    }
  }

  /**
   * Deletes each MO in the AUG4's subtree and every AXXRelation that references it. Each MO's
   * failure is caught and recorded so the remaining MOs are still processed, and all failures go
   * into one error entry at the end. The cast throws ClassCastException for a non-SNMP resource
   * before any deletion.
   */
  private void unload(MOID aug4Moid) {
    //Unload
    HashMap fail_log = null;
    SnmpResource snmpResource = (SnmpResource) resource;
    MOIDList children = getSubtree(aug4Moid, false);
    Iterator iter = children.iterator();
    while (iter.hasNext()) {
      MOID item = (MOID) iter.next();
      try {
        // If the delete throws, that MO's relations are not removed.
        resource.getContainerDB().delete(item);
        //Delete relations too, in case some created twice...
        RelationResult[] results = snmpResource.getRelationDB()
            .getReferencedMBeans("AXXRelation", "*", item, "*", "*");
        for (int r = 0; r < results.length; r++) {
          snmpResource.getRelationDB().removeRelation(results[r].getRelationId());
        }
      } catch (Exception ex) {
        if (fail_log == null) {
          fail_log = new HashMap();
        }
        fail_log.put(item, ex);
      }
    }
    // The report is built only when something failed. Each entry has the MOID, exception class,
    // message and stack trace.
    if (fail_log != null) {
      StringBuffer error = new StringBuffer("Aug4SynchLoader failed to unload the structure:\n");
      Set keySet = fail_log.keySet();
      Iterator iter1 = keySet.iterator();
      while (iter1.hasNext()) {
        MOID key = (MOID) iter1.next();
        Exception ex = (Exception) fail_log.get(key);
        error.append(key.toString()).append(" was not deleted!\n");
        error.append("Caught ").append(ex.getClass().getName()).append(" during delete.\n");
        error.append("Message: ").append(ex.getMessage());
        error.append("StackTrace:\n");
        StringWriter out = new StringWriter();
        PrintWriter stream = new PrintWriter(out, true);
        ex.printStackTrace(stream);
        error.append(out.getBuffer().toString()).append("\n\n");
      }
      cat.error(error);
    }
  }

  /**
   * An unstructured AUG4 has no children, so after the unload in load nothing is created.
   */
  private void loadUnStructured() {
  }

  /**
   * Creates one AU44c ghost with the AUG4's index, plus a relation to it. If the ghost already
   * exists it is deleted and created once more. A second failure goes to the outer catch and is
   * rolled back.
   */
  private void loadAu44cToCrossConnect(MOID aug4Moid) {
    int colonIndex = aug4Moid.getObjectId().getId().lastIndexOf(":");
    String spcIndex = aug4Moid.getObjectId().getId().substring(colonIndex + 1);
    MOID au44cMoid;
    // The new MOs take the resource id carried by the AUG4's MOID.
    RID resourceId = aug4Moid.getResourceId();
    ArrayList rollBack = new ArrayList();
    try {
      au44cMoid = null;
      MOID ghostAu44c = new MOID(SDH_AU44C_CLASS, SDH_AU44C_OID + spcIndex, resourceId);
      try {
        au44cMoid = resource.getContainerDB().create(ghostAu44c, null, null).getId();     //Creates an AU4Ghost
      }
      catch (InstanceAlreadyExistsException ex) {
        cat.error("Mo " + ghostAu44c.toString() + " already exists, trying to delete");
        resource.getContainerDB().delete(ghostAu44c);
        au44cMoid = resource.getContainerDB().create(ghostAu44c, null, null).getId();   //now Creates an AU4Ghost
      }
      // Added before addRelation, so a failing relation still rolls back the created MO.
      rollBack.add(au44cMoid);
      addRelation(aug4Moid, au44cMoid);
    }
    catch (Exception ex) {
      cat.error(ex.getClass().getName() + " caught when loading Au4ToCrossConnect", ex);
      performRollback(rollBack);
    }
  }

  /**
   * Creates number AUG1 ghosts starting at startPort, writing the port at character 6. With 1 and
   * 4, "1.2.3.0.0.0.0" yields indexes 1.2.3.1.0.0.0 through 1.2.3.4.0.0.0. A port of 10 or more
   * would insert two characters.
   */
  private void loadAug1(MOID aug4Moid, int startPort, int number) {
    int colonIndex = aug4Moid.getObjectId().getId().lastIndexOf(":");
    String spcIndex = aug4Moid.getObjectId().getId().substring(colonIndex + 1);
    RID resourceId = aug4Moid.getResourceId();
    // A single rollback list spans all ports, so a failure on port 3 also removes the AUG1s made
    // for ports 1 and 2.
    ArrayList rollBack = new ArrayList();
    try {
      for (int portNr = startPort; portNr < startPort + number; portNr++) {       //make 1 to 4, for full aug4
        MOID aug1Moid = null;
        String idx = spcIndex.substring(0, 6) + portNr + spcIndex.substring(7);
        MOID ghostAug1 = new MOID(SDH_AUG1_CLASS, SDH_AUG1_OID + idx, resourceId);
        try {
          aug1Moid = resource.getContainerDB().create(ghostAug1, null, null).getId();   //Creates an AUG1Ghost
        }
        catch (InstanceAlreadyExistsException ex) {
          cat.error("Mo " + ghostAug1.toString() + " already exists, trying to delete");
          resource.getContainerDB().delete(ghostAug1);
          aug1Moid = resource.getContainerDB().create(ghostAug1, null, null).getId();   //now Creates an AUG1Ghost
        }
        rollBack.add(aug1Moid);
        addRelation(aug4Moid, aug1Moid);
      }
    }
    catch (Exception ex) {
      cat.error(ex.getClass().getName() + " caught when loading Au4ToCrossConnect", ex);
      performRollback(rollBack);
    }
  }


}
