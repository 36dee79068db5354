/*
 * Builds and rebuilds the LANX and WANX port objects under a slot from the mapper configuration
 * read over SNMP. queryMBeans derives the slot and its config object from the queried id. It then
 * lets loadStructure compare the ports already related to the slot with the configured counts. On
 * a change the slot's children are unloaded and loadMapper creates LANX ports, then WANX ports,
 * relating each to the slot. queryMBeans is synchronized, and the load steps share the result list
 * and a layer flag as instance fields.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import java.util.ArrayList;
import java.util.Iterator;

import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.im.AXXEDGE.slot.Slot;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.QueryExp;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.ReflectionException;
import no.dravivio.mgt.query.Loader;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.relation.RelationNotFoundException;
import no.dravivio.mgt.relation.RelationResult;

import org.apache.log4j.Category;

public class MapperModuleSynchLoader extends Loader
{
  //Instantiate the category of the classname
  private static Category cat = Category.getInstance("im.AXXEDGE.ethernet.MapperModuleSynchLoader");

  protected String MAPPER_CONFIG = "no.dravivio.im.AXXEDGE.ethernet.MapperConfig";
  protected String MAPPER_SLOT   = "no.dravivio.im.AXXEDGE.slot.Slot";
  protected String MAPPER_SLOT_A   = "no.dravivio.im.AXX155A.slot.Slot";
  protected String MAPPER_SLOT_CONNECT   = "no.dravivio.im.AXXCONNECT.slot.Slot";
  protected String MAPPER_LANX   = "no.dravivio.im.AXXEDGE.ethernet.LANX";
  protected String MAPPER_WANX   = "no.dravivio.im.AXXEDGE.ethernet.WANX";
  protected String MAPPER_CONFIG_OID = "config:";
  protected String MAPPER_SLOT_OID   = "slot:";
  protected String MAPPER_LANX_OID   = "lanx:";
  protected String MAPPER_WANX_OID   = "wanx:";

  protected String ATTR_MAPPER_TYPE = "Type";
  /**
   * The WANX count comes from the mapper's Mode attribute and the LANX count from its Lanx
   * attribute.
   */
  protected String ATTR_NUM_WANX = "Mode";
  protected String ATTR_NUM_LANX = "Lanx";
  protected String ATTR_LANX_LAYER = "Layer";

  /**
   * Assigned from resource in loadStructure and loadMapper; unLoadMapper reads it for relation
   * lookups, so one of those must have run first on this instance.
   */
  protected SnmpResource snmpResource;

  /**
   * True when LANX port 1 is at Layer 1; set by loadLANX or loadStructure and read by loadWANX to
   * skip ports 3 and 4.
   */
  private boolean LANX1_L1 = false;

  /**
   * Collects the MOIDs for the current query; reset at the start of each queryMBeans call and
   * filled by loadLANX and loadWANX.
   */
  private MOIDList moidList = new MOIDList();


  public MapperModuleSynchLoader() {
    init();
  }

  protected void init()
  {
    // Register the pattern
    registerPattern(MAPPER_CONFIG, null);
    registerPattern(MAPPER_CONFIG, MAPPER_LANX);
    registerPattern(MAPPER_CONFIG, MAPPER_WANX);
    registerPattern(MAPPER_CONFIG);
    registerPattern(MAPPER_LANX);
    registerPattern(MAPPER_WANX);
  }

  public synchronized MOIDList queryMBeans(QueryPath query)
  {

    moidList = new MOIDList();

    MOID sMoid = query.getQueryPathElements()[0].getElementMOID();

    //Retrieve all slots
    if(sMoid.getObjectId() == null)
    {

      // Without an object id, slots 1 to 4 are queried one by one so that each loads its own
      // ports. The container lookup is repeated after each slot, and the last result is the one
      // kept.
      for(int i = 1; i<5 ;i++){
        MOID slot = new MOID(Slot.class.getName(), "slot:" + i,  sMoid.getResourceId());
        resource.queryMBeans(new QueryPath(slot,null));
      moidList = resource.getContainerDB().find(sMoid, query);
      }
     }
  else {

    // Example: object id "lanx:3.2" gives index part "3.2", and its first character gives slot
    // "3". From that, "config:3" and "slot:3" are built.
    String objectid = sMoid.getObjectId().getId();
    int colonIndex = objectid.lastIndexOf(":");
    String indexPart = objectid.substring(colonIndex + 1);

    String slotPort = indexPart.substring(0, 1);
    MOID mapperMoid =
        new MOID(MAPPER_CONFIG,
                 MAPPER_CONFIG_OID + slotPort, sMoid.getResourceId());

    // Set correct slot class depending on the version of the NE
    String slotClass = (resource.getFeatures(true).containsKey("axx155a_2_0")) ?
                       MAPPER_SLOT_A : MAPPER_SLOT;

    // The axxconnect feature wins over axx155a_2_0, which wins over the default slot class.
    slotClass = (resource.getFeatures(true).containsKey("axxconnect")) ?
                       MAPPER_SLOT_CONNECT : slotClass;

    MOID rootMoid =
        new MOID(slotClass,
                 MAPPER_SLOT_OID + slotPort,
                 sMoid.getResourceId());

    // Ports are created only when loadStructure reports an unprovisioned or changed slot.
    if(loadStructure(rootMoid, mapperMoid)) {
      Integer slotNumber = new Integer(slotPort.substring(0,1));

      loadMapper(resource, slotNumber, mapperMoid, rootMoid);
    }
    // Longer paths are answered from the relation store and appended to the ports just created; a
    // single-element path replaces the list with a container lookup.
    if (query.getQueryPathElements().length > 1)
    {
      if (sMoid.getObjectId() != null)

      {
        try
        {
          //get relations...
          RelationResult[] results = resource.getRelationDB().queryMBeans(query);
          if (results != null && results.length > 0)
          {
            for (int i = 0; i < results.length; i++)
            {
              moidList.add(results[i].getMOID());
            }
          }

        }
        catch (RelationNotFoundException rnfEx)
        {
          cat.error("Error when trying to load MOIDs!", rnfEx);
        }
      }
    } //normal query
    else {
      moidList =
          resource.getContainerDB().find(sMoid, query);
    }

    // Filtering applies only to two-element paths whose last element names a class rather than
    // AnyElement; entries of any other class, compared without case, are removed.
    int queryLength = query.getQueryPathElements().length -1;
    if (queryLength == 1 && !query.getQueryPathElements()[queryLength].getClass().getName().equalsIgnoreCase(
        "no.dravivio.mgt.query.AnyElement"))
      {
          for(int i =0 ; i < moidList.size() ; i++) {
          String classname = query.getQueryPathElements()[queryLength].getElementMOID().getClassname();
          String moidClass = moidList.getMOID(i).getClassname();
          if (!moidClass.equalsIgnoreCase(classname))
          {
            //removing illegal moid from moidList...
            moidList.remove(i);
            // Stepping back keeps the entry that shifted into position i from being skipped.
            i--;
          }
        }
      }
    }
    return moidList;
  }

  /**
   * Checks if the LANX/WANX port structure has changed and unloads it if so.
   *
   * @param rootMoid MOID
   * @param mapperMoid MOID
   * @return true if the mapper must be loaded
   */
  private boolean loadStructure(MOID rootMoid, MOID mapperMoid)
  {
    snmpResource = (SnmpResource) resource;

    Integer num_wanx = (Integer) snmpResource.getAttribute(mapperMoid, ATTR_NUM_WANX, true);
    Integer num_lanx = (Integer) snmpResource.getAttribute(mapperMoid, ATTR_NUM_LANX, true);
    // Mode and Lanx combine as Mode*10 + Lanx; for example, Mode 1 and Lanx 2 give 12. A missing
    // count gives 0, which takes the general branch below.
    int mapper_mode = (num_wanx == null || num_lanx == null) ? 0 : (num_wanx.intValue()*10) + num_lanx.intValue();

    // Counts only the children currently related to the slot, by exact class name.
    int prevW = childCount(rootMoid, MAPPER_WANX);
    int prevL = childCount(rootMoid, MAPPER_LANX);
    //check if its a previously unprovisioned mapper
    if(prevW == 0 && prevL == 0){
      //unprovisioned mapper, must unload portdriver
      unload(rootMoid);
      // A slot with no ports yet is cleared and reported as needing a load.
      return true;
    }
    if (mapper_mode == 12) {

      // In this mode a single WANX child is taken to mean WANX port 3 exists; it should exist when
      // LANX port 1 is at Layer 2.
      boolean hasWanx3 = prevW == 1;

      String port1Idx = MOIDUtil.getIndexAt(rootMoid, 1) + ".1";
      MOID lanxMoid = new MOID(MAPPER_LANX, MAPPER_LANX_OID + port1Idx, snmpResource.getRID());
      Integer layer = (Integer) resource.getAttribute(lanxMoid, ATTR_LANX_LAYER);
      // The Layer of LANX port 1 decides both whether WANX 3 is expected and the LANX1_L1 flag
      // that loadWANX reads.
      boolean shouldHaveWan3 = layer.intValue() == 2;

      LANX1_L1 = layer.intValue() == 1;

      // Every case of this mode returns false; the structural edits are made here directly rather
      // than through loadMapper.
      if (hasWanx3 == shouldHaveWan3) {
        return false;
      }
      else if(hasWanx3) {
        // Remove wanx3
        String idx = MOIDUtil.getIndexPart(rootMoid) + ".3";
        // Only the WANX 3 subtree is removed; the LANX ports stay.
        MOID wanxMoid = new MOID(MAPPER_WANX, MAPPER_WANX_OID + idx, snmpResource.getRID());
        unLoadMapper(new MOID[]{wanxMoid});
        return false;
      }
      else {
        // Unload the LANX children and load wanx-3 only
        int slotNr = MOIDUtil.parseIntIndexAt(rootMoid, 1);

        // The children of LANX port 1 are unloaded, then one WANX port is created at index 3 with
        // grooming off. LANX1_L1 is false here because the layer is 2, so port 3 is not skipped.
        MOIDList vcg = getChildren(lanxMoid);
        unLoadMapper(vcg.toMOIDArray());
        loadWANX(rootMoid, slotNr, 1, 3, false);

        return false;
      }
    }
    else {
      // Other modes: unchanged or missing counts keep the structure. Any difference clears the slot and
      // requests a reload.
      if(num_wanx == null || num_lanx == null || num_wanx.intValue() == prevW && num_lanx.intValue() == prevL) {
        // Example: a config of 2 WANX and 1 LANX, matched by 2 WANX and 1 LANX children, keeps the
        // structure.
        return false;
      }
      // Any count difference clears every child of the slot, so loadMapper rebuilds everything.
      unload(rootMoid);
      return true;
    }
  }

  protected int childCount(MOID rootMoid, String classname)
  {
    MOIDList list = getChildren(rootMoid);
    int cnt = 0;
    for(int i = 0; i < list.size(); ++i) {
      if(list.getMOID(i).getClassname().equals(classname)) {
        cnt++;
      }
    }
    return cnt;
  }

  public void loadMapper(ManagedResource _resource,
                         Integer slotNr,
                         MOID mapperMoid,
                         MOID rootMoid)
  {
    snmpResource = (SnmpResource) _resource;

    // Type is read without the extra flag that the two counts use.
    Integer map_type = (Integer) snmpResource.getAttribute(mapperMoid, ATTR_MAPPER_TYPE);
    Integer num_lanx = (Integer) snmpResource.getAttribute(mapperMoid, ATTR_NUM_LANX, true);
    Integer num_wanx = (Integer) snmpResource.getAttribute(mapperMoid, ATTR_NUM_WANX, true);

    // Mode 14 or 2 turns on grooming, which makes loadWANX leave WANX indexes 17 and 18 unused.
    boolean grooming = num_wanx != null && (num_wanx.intValue() == 14 || num_wanx.intValue() == 2);

    // Nothing is created when either count is missing.
    if (num_lanx != null && num_wanx != null)
    {
      // create slot portdriver object
      int wanx_start = 9;
      // WANX numbering starts at 9, or at 3 for mapper Type 19.
      if(map_type.intValue() == 19) {
        wanx_start = 3;
      }
      // LANX goes first because it sets LANX1_L1 from port 1, and loadWANX reads that flag.
      loadLANX(rootMoid, slotNr, num_lanx, 1);
      loadWANX(rootMoid, slotNr, num_wanx, wanx_start, grooming);
    }
  }

  private void loadLANX(MOID root, int slotNr, int ports, int start) {

    ArrayList rollBack = new ArrayList();
    RID resourceId = root.getResourceId();

    // Ports are numbered from start as "lanx:<slot>.<i>"; for example, slot 2 with 2 ports gives
    // "lanx:2.1" and "lanx:2.2".
    for(int i = start; i < start+ports; i++) {
      String portSlot = slotNr + "." + i;

      try {
        // LANX
        MOID m = createMOID(MAPPER_LANX, MAPPER_LANX_OID + portSlot, resourceId);
        // Each port enters the result list and the rollback list before its relation to the slot
        // is added, so a failing relation also rolls the port back.
        moidList.add(m);
        rollBack.add(m);
        addRelation(root, m);
        // Check if layer is 1 or 2
        if(i == 1) {
          // Only port 1's Layer sets LANX1_L1.
          Integer layer = (Integer)resource.getAttribute(m, ATTR_LANX_LAYER);
          LANX1_L1 = layer.intValue() == 1;
        }
      } catch(Exception ex) {
        cat.error(ex.getClass().getName() + " caught when loading " +
                  ports + "xLAN", ex);
        // Ports created so far in this call are handed to performRollback. No further ports are
        // created.
        moidList.removeAll(rollBack);
        performRollback(rollBack);
        return;
      }
    }
  }

  private void loadWANX(MOID root, int slotNr, int ports, int start,
                        boolean grooming) {

    ArrayList rollBack = new ArrayList();
    RID resourceId = root.getResourceId();

    // The loop bound uses ports, which grooming raises by one for each skipped index. Example:
    // start 9, 14 ports and grooming skip 17 and 18, so the loop ends at 24 and creates 9–16 and
    // 19–24, still 14 ports. Index 4, and also index 3 when LANX1_L1 is set, creates nothing.
    for(int i = start; i < start+ports; i++) {

      if(grooming && (i == 17 || i == 18)) {
        // don't create the mbean, extend the range instead
        ports++;
      }
      else if((i == 3 || i == 4) && LANX1_L1) {
        // Dont create VC4s when layer is 1
      }
      else if(i == 4) {
        // wanx 4 is never created
      }
      else {
        // WANX ports are named "wanx:<slot>.<i>".
        String portSlot = slotNr + "." + i;
        try {
          MOID m = createMOID(MAPPER_WANX, MAPPER_WANX_OID + portSlot, resourceId);
          moidList.add(m);
          rollBack.add(m);
          addRelation(root, m);
        } catch (Exception ex) {
          cat.error(ex.getClass().getName() + " caught when loading " +
                    ports + "xLAN", ex);
          // A failure rolls back only this call's WANX ports; the LANX ports created by loadLANX
          // stay.
          moidList.removeAll(rollBack);
          performRollback(rollBack);
          return;
        }
      }
    }
  }

  protected void unload(MOID slotMoid)
  {

    RelationResult[] results = new RelationResult[0];
    try
    {
      // Collects every object of any class related as a child of the slot under AXXRelation. A
      // missing relation is logged and leaves the array empty, so nothing is unloaded.
      results = resource.getRelationDB().getReferencedMBeans(
          "AXXRelation", "parent", slotMoid, "child", "*");
    }
    catch (RelationNotFoundException rnfEx)
    {
      cat.error("Error when trying to load MOIDs!", rnfEx);
    }
    if (results != null && results.length > 0)
    {
      MOID[] moid = new MOID[results.length];
      for (int i = 0; i < moid.length; i++)
      {
        moid[i] = results[i].getMOID();
      }

      unLoadMapper(moid);
    }
  }


  public void unLoadMapper(MOID[] top)
  {
    for (int i = 0; i < top.length; i++)
    {
      // For each top object, every MOID in its subtree except mapper config objects is deleted
      // from the container store, and every AXXRelation that names it in any role is removed. A
      // failure on one item is logged and the loop moves on to the next.
      MOIDList children = getSubtree(top[i]);

      for (Iterator iter = children.iterator(); iter.hasNext(); )
      {
        MOID item = (MOID) iter.next();
        if (!item.getClassname().equals(MAPPER_CONFIG))
        {
          try
          {
            resource.getContainerDB().delete(item);
            RelationResult[] results = snmpResource.getRelationDB().getReferencedMBeans(
                "AXXRelation", "*", item, "*", "*");
            for (int r = 0; r < results.length; r++)
            {
              snmpResource.getRelationDB().removeRelation(results[r].getRelationId());
            }
          }
          catch (Exception ex)
          {
            cat.error("Unable to delete " + item, ex);
          }
        }
      }
    }

  }


  protected MOID createMOID(String className, String oid, RID rid) throws MBeanException, ReflectionException
  {
    MOID retval = null;
    try
    {
      // Returns the new MOID. On InstanceAlreadyExistsException it returns the first existing
      // match instead, so repeated loads reuse ports. Other exceptions go to the caller, where
      // loadLANX and loadWANX roll back.
      retval = resource.getContainerDB().create(new MOID(className, oid, rid), null, null).getId();
    }
    catch (InstanceAlreadyExistsException e)
    {
      MOIDList m = resource.getContainerDB().find(new MOID(className, oid, rid), (QueryExp) null);
      if (m.size() > 0)
      {
        return m.getMOID(0);
      }
    }
    // Null only when creation hit an existing instance and the lookup found no match.
    return retval;
  }
}
