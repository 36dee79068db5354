/*
 * Keeps a Swing combo box list of network element roots and domains in step with management
 * events, filtering elements by equipment type and feature. The constructor registers one listener
 * for submodule, element and domain events, then seeds the list from the element roots and all
 * domains. Every element passes through the overridden addElement, which decides whether it is
 * shown and also appends its remote modules. Removal drops the element and its matching AXX10
 * entries. cleanUp must be called to unregister the listener.
 */
package no.dravivio.client.appl.nl;

import java.util.Iterator;

import javax.swing.DefaultComboBoxModel;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.client.util.NeListener;
import no.dravivio.common.ICleanUp;
import no.dravivio.im.common.Domain;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.notification.filter.NotExprFilter;

/**
 * Only domains, filter expressions and MOIDs reach the list; any other item passed to addElement
 * is silently dropped.
 */
public class NeGroupComboBoxModel extends DefaultComboBoxModel implements ICleanUp{
   private String feature = null;
   /**
    * When null, elements are not filtered by equipment type.
    */
   private String[] equipmentTypes = null;

   public NeGroupComboBoxModel() {
      this(null);
   }

   public NeGroupComboBoxModel(String feature, String[] equipmentTypes) {
      this.feature = feature;
      this.equipmentTypes = equipmentTypes;
      // neListener is already set here, because field initializers run before this constructor
      // body.
      MgtUtil.getInstance().addSubModuleListener(neListener);
      MgtUtil.getInstance().addNeListener(neListener);
      MgtUtil.getInstance().addDomainListener(neListener);
      MOIDList list = BSLookup.getNeRoots();
      for (int i=0; i<list.size(); i++) {
         MOID moid = list.getMOID(i);
         GUIMOID guiMoid = GUIMOID.getInstance(moid);
         // The duplicate check happens here rather than in addElement, which never checks whether
         // an element is already present.
         if (getIndexOf(guiMoid) == -1)
            addElement(guiMoid);
      }

      list = MgtUtil.getInstance().getAllDomains();
      for(int i=0; i<list.size(); i++) {
         MOID moid = list.getMOID(i);
         GUIMOID guiMoid = GUIMOID.getInstance(moid);
         if (getIndexOf(guiMoid) == -1)
            addElement(guiMoid);
      }
   }

   public NeGroupComboBoxModel(String feature) {
      this(feature, null);
   }

   public void cleanUp() {
      MgtUtil.getInstance().removeNeListener(neListener);
      MgtUtil.getInstance().removeSubModuleListener(neListener);
      MgtUtil.getInstance().removeDomainListener(neListener);
   }

   public String getFeature() {
      return feature;
   }

   public void addElement(Object item) {
      if (item instanceof Domain || item instanceof NotExprFilter) {
         super.addElement(item);
      }
      else if (item instanceof MOID) {
         MOID ne = (MOID)item;
         MOID addItem = null;

         // Submodules bypass both the equipment type and the feature checks.
         if (MgtUtil.getInstance().isSubModule(ne))
            addItem = ne;
         else if (equipmentTypes != null) {
            String eType = MgtUtil.getInstance().getMgtService().getEquipmentType(ne.getResourceId());
            // An element is kept only if its type equals one of the listed types and, when a
            // feature is set, that feature is enabled on it; a disabled feature breaks out and
            // leaves addItem null.
            for (int i=0; i<equipmentTypes.length; i++) {
               String s = equipmentTypes[i];
               if (s.equals(eType)) {
                  if (feature != null) {
                     boolean ok = MgtUtil.getInstance().isFeatureEnabled(ne, feature);
                     if (!ok)
                        break;
                  }
                  addItem = ne;
                  break;
               }
            }
         }
         else if (feature != null) {
            boolean ok = MgtUtil.getInstance().isFeatureEnabled(ne, feature);
            if (ok)
               addItem = ne;
         }
         else {
            addItem = ne;
         }

         if (addItem != null) {
            if (!(addItem instanceof GUIMOID)) {
               // Stored entries are GUIMOIDs, so later getIndexOf lookups use the wrapped form.
               addItem = GUIMOID.getInstance(addItem);
            }
            super.addElement(addItem);

            // For a top-level element, its remote modules are appended right after it, each
            // wrapped and added only if absent, without passing the type or feature checks.
            if (!MgtUtil.getInstance().isSubModule(addItem)) {
               MOIDList list = IMUtil.getInstance().getRemoteModules(addItem);
               if (list != null) {
                  Iterator i = list.iterator();
                  while (i.hasNext()) {
                     MOID axx10 = (MOID)i.next();
                     axx10 = GUIMOID.getInstance(axx10);
                     if (getIndexOf(axx10) == -1)
                        super.addElement(axx10);
                  }
               }
            }
         }
      }
   }

   public void removeElement(Object item) {
      super.removeElement(item);
      if (item instanceof MOID) {
         MOID ne = (MOID)item;
         if (!MgtUtil.getInstance().isSubModule(ne)) {
            int cnt = super.getSize();
            for (int i=0; i<cnt; i++) {
               Object e = super.getElementAt(i);
               if (e instanceof MOID) {
                  MOID a = (MOID)e;
                  // Entries are matched by classname prefix and the removed element's resource id.
                  if (a.getClassname().startsWith("no.dravivio.im.AXX10.") && a.getResourceId().equals(ne.getResourceId())) {
                     super.removeElement(a);
                     // Removing shifts later entries down by one, so the same index is checked
                     // again.
                     i--;
                  }
               }
            }
         }

      }
   }

   /**
    * Shared by all three registrations in the constructor, so domain and submodule events use the
    * same add and remove paths as elements.
    */
   private NeListener neListener = new NeListener() {
      public void addNe(MOID ne) {
         if (getIndexOf(ne) == -1)
            addElement(ne);
      }

      public void removeNe(MOID ne) {
         removeElement(ne);
      }
   };
}
