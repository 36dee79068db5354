/*
 * Keeps the relations from a parent LANX object to its target-class children in step with the
 * network element, but only while the parent reports Layer 1. queryMBeans checks that state first.
 * It then builds a one-element query for the target class, whose context filter may point at a
 * different index through a fixed lookup table. It reads matches from the element and from the
 * relation store, adds the missing relations and returns the children. A parent not at Layer 1
 * instead has its child relations dropped and yields an empty list.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;
import no.dravivio.mgt.query_new.GenericRelationLoader;
import no.dravivio.mgt.relation.RelationNotFoundException;
import no.dravivio.mgt.relation.RelationResult;

public class LANXVCGroupRelationLoader extends GenericRelationLoader
{

  public LANXVCGroupRelationLoader()
  {
    super();
  }

  public MOIDList queryMBeans(QueryPath qp)
  {
    // Only the first path element is used; it names the parent instance the relations start from.
    MOID fci = qp.getQueryPathElements()[0].getElementMOID();
    // Relations made while the parent was at Layer 1 are removed here, so they do not outlive a
    // layer change.
    if(validFromClassState(fci) == false) {
      removeChildRelation(fci);
      return new MOIDList();
    }

    QueryPathElement[] qp_elems = new QueryPathElement[1];
    QueryPathElement qp1 = new QueryPathElement();
    // The object id is left open; the context filter set next gives the query its scope.
    MOID query_moid = new MOID(getToClass(), null, getRID());
    qp1.setElementMOID(query_moid);
    createContextFilter(fci, qp1);
    qp_elems[0] = qp1;
    MOIDList ne_instances = readFromNE(fci, qp_elems);
    MOIDList rel_instances = readFromDB(fci);
    // Both lists go to createMissingRelations, and the result is read back through getChildren, so
    // the returned list comes from the stored relations rather than the raw element read.
    createMissingRelations(fci, ne_instances, rel_instances);
    return getChildren(fci);
  }

  /**
   * True only when the Layer attribute is present and equals 1; a null value or a RemoteException
   * gives false.
   */
  protected boolean validFromClassState(MOID fc)
  {
    boolean isL1 = false;
    try {
      Integer layer = (Integer)getManagedResource().getAttribute(fc, "Layer");
      isL1 = (layer != null && layer.intValue() == 1);
    } catch(RemoteException re) {
    }

    return isL1;
  }

  protected void createContextFilter(MOID fci, QueryPathElement qpe)
  {
    Integer exp_mod = null;
    try
    {
      exp_mod = (Integer)getManagedResource().getAttribute(fci, "ExpectedModule");
    }
    catch(RemoteException re)
    {
    }
    // The key is "MODE", the ExpectedModule value, a colon and the parent's second index. A null
    // module yields "MODEnull:..." and matches no entry. Example: module 20 with second index 3
    // gives "MODE20:3", which maps to ".19".
    String map_key = "MODE" +
                      exp_mod + ":" +
                      MOIDUtil.getIndexAt(fci, 2);
    MOID redirected = null;
    String new_idx = getRedirectedIndex(map_key);
    // On a hit, the filter uses an id made of the parent's base oid, a colon, its first index and
    // the mapped suffix; with first index 2 the example above ends in ":2.19". Class and resource
    // stay those of the parent.
    if(new_idx != null) {
      String redirected_oid = MOIDUtil.getBaseOid(fci) +
                               ":" +
                               MOIDUtil.getIndexAt(fci, 1) +
                               new_idx;
      redirected =
          new MOID(fci.getClassname(), redirected_oid, fci.getResourceId());
    }

    // Without a table entry the parent itself sets the filter.
    if(redirected == null) {
      redirected = fci;
    }

    super.createContextFilter(redirected, qpe);
  }

  private void removeChildRelation(MOID topMoid)
  {
    try
    {
      // Looks up every relation of this loader's type with the parent in the from-role and the
      // target class at the other end; each one is removed by its relation id.
      RelationResult[] results =
          managedResource.getRelationDB().getReferencedMBeans(
          getRelationType(),
          getFromRole(),
          topMoid,
          getToRole(),
          getToClass()
          );
      if (results != null && results.length > 0)
      {
        for (int i = 0; i < results.length; i++)
        {
          managedResource.getRelationDB().removeRelation(results[i].getRelationId());
        }
      }
    }
    catch (RelationNotFoundException rnfEx)
    {
      //nothing to remove...
    }
  }

  /**
   * Maps a "MODE<module>:<index>" key to an index suffix; stays null until initRedirectMap runs.
   */
  private Map redirectMap = null;
  private boolean redirectMapInited = false;

  /**
   * Always initializes the table first, so callers need no separate setup; unknown keys return
   * null.
   */
  private String getRedirectedIndex(String key)
  {
    initRedirectMap();
    return (String)redirectMap.get(key);
  }

  /**
   * Init redirect map
   *
   */
  private void initRedirectMap()
  {
    if(redirectMapInited == false) {
      redirectMap = new HashMap();
      // GE Mode
      redirectMap.put("MODE19:1", ".3");
      redirectMap.put("MODE19:2", ".4");
      // FE Mode
      redirectMap.put("MODE20:1", ".17");
      redirectMap.put("MODE20:2", ".18");
      redirectMap.put("MODE20:3", ".19");
      redirectMap.put("MODE20:4", ".20");
      redirectMap.put("MODE20:5", ".21");
      redirectMap.put("MODE20:6", ".22");
      redirectMap.put("MODE20:7", ".23");
      redirectMap.put("MODE20:8", ".24");
      // E-FEC Mode
      redirectMap.put("MODE26:1", ".5");
      redirectMap.put("MODE26:2", ".6");
      redirectMap.put("MODE26:3", ".7");
      redirectMap.put("MODE26:4", ".8");
      // Module values 26 and 27 share the same four suffixes.
      redirectMap.put("MODE27:1", ".5");
      redirectMap.put("MODE27:2", ".6");
      redirectMap.put("MODE27:3", ".7");
      redirectMap.put("MODE27:4", ".8");
      // Double FE mode
      redirectMap.put("MODE29:1", ".2");

      // Set only after every entry is in, so later calls skip the rebuild.
      redirectMapInited = true;
    }
  }

}
