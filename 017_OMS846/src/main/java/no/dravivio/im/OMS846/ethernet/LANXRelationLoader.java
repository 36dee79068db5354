/*
 * Before the generic creation of missing relations runs, narrows several candidate NE instances to
 * the single one whose id ends in the port number plus four.
 */
package no.dravivio.im.OMS846.ethernet;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.query_new.GenericRelationLoader;

/**
 * <DL>
 * <DT><B>LANXRelationLoader</B></DT>
 *
 * <DD>This relation loader handles initial creation of LANX interfaces.</DD>
 * </DL>
 */
public class LANXRelationLoader extends GenericRelationLoader {


  protected void createMissingRelations(MOID fc, MOIDList ne_instances, MOIDList rel_instances) {
      // Keep only the first instance whose index is the port number + 4
      if (ne_instances.size() > 1) {
          // Index 2 of the fc MOID is the port number. For example, port 3 keeps the first
          // instance whose id ends with ".7".
          int pnr = MOIDUtil.parseIntIndexAt(fc, 2);
          String search_for = "." + (pnr + 4);
          boolean found = false;
          MOIDList filtered = new MOIDList();
          for (int i = 0; i < ne_instances.size(); i++) {
              if (!found) {
                  MOID next_vcg = ne_instances.getMOID(i);

                  if (next_vcg.getObjectId().getId().endsWith(search_for)) {
                      filtered.add(next_vcg);
                      found = true;
                      continue;
                  }
              }
          }
          // If no instance matches, the list ends up empty and no relation is created for this fc.
          // Lists with one or no instances pass through unfiltered.
          ne_instances.clear();
          ne_instances.add(filtered);
      }
      super.createMissingRelations(fc, ne_instances, rel_instances);
  }

}
