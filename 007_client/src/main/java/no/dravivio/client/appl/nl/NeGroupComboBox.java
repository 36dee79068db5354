/*
 * Combo box of NEs and domains whose entries come from NeGroupComboBoxModel for a feature,
 * optionally narrowed by equipment type. A list data listener selects the first entry whenever
 * content is added or removed while nothing usable is selected. getSelectedNEList resolves the
 * selection to a MOIDList, expanding a domain MOID into its NEs plus their remote modules. cleanUp
 * detaches the listener and cleans up the model, and should be called when the combo is discarded.
 */
package no.dravivio.client.appl.nl;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import no.dravivio.client.util.GUIMOID;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.ICleanUp;
import no.dravivio.im.common.Domain;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

public class NeGroupComboBox extends JComboBox implements ICleanUp {
   private NeGroupComboBoxModel model = null;


   public NeGroupComboBox(String feature) {
      setRenderer(new DomainAndMOIDRenderer());
      model = new NeGroupComboBoxModel(feature);
      setModel(model);
      // Registered after setModel, so any entries the model already holds do not trigger the
      // automatic first selection.
      model.addListDataListener(dataListener);
   }


   public NeGroupComboBox(String feature, String[] equipmentType) {
      setRenderer(new DomainAndMOIDRenderer());
      model = new NeGroupComboBoxModel(feature, equipmentType);
      setModel(model);
      model.addListDataListener(dataListener);
   }


   private ListDataListener dataListener = new ListDataListener() {
      private void ensureSelection() {
         Object current;
         // Selects entry 0 only when getSelectedNEList finds nothing usable selected and entry 0
         // exists.
         if (getSelectedNEList() == null && (current = model.getElementAt(0)) != null) {
            setSelectedItem(current);
         }
      }


      public void intervalAdded(ListDataEvent e) {
         ensureSelection();
      }


      public void intervalRemoved(ListDataEvent e) {
         ensureSelection();
      }


      public void contentsChanged(ListDataEvent e) {
      }
   };


   /**
    * Returns the selected rootlevel moids as a MOIDList. The selected moid
    * might be a domain. The list returned will then be all the NEs in the
    * domain.
    */
   public MOIDList getSelectedNEList() {
      Object o = null;
      Object item = getSelectedItem();

      if (item instanceof MOID) {
         MOID moid = (MOID) item;
         // A MOID of the domain class stands for a whole domain rather than a single NE.
         if (moid.getClassname().equals("no.dravivio.coreim.domain.Domain")) {
            o = MgtUtil.getInstance().getNeListForDomain(moid);
            // When no NE list is found for the domain, an empty list is returned instead of null.
            if (o == null) { // Check for error...
               o = new MOIDList();
            } else {
               // Each NE's remote modules are appended after the NEs, so the list covers the NEs
               // and their modules.
               MOIDList subModules = getSubModules((MOIDList) o);
               ((MOIDList) o).addAll(subModules);
            }
         } else {
            // A plain NE is wrapped in a one-element list.
            o = new MOIDList();
            ((MOIDList) o).add(moid);
         }
      } else if (item instanceof Domain) {
         // A Domain entry is returned as it is; any other selection, including none, gives null.
         o = (Domain) item;
      }

      return (MOIDList) o;
   }


   private MOIDList getSubModules(MOIDList list) {
      MOIDList subRoots = new MOIDList();
      Iterator i = list.iterator();
      while (i.hasNext()) {
         MOID neMOID = (MOID) i.next();
         // NEs without remote modules return null here and add nothing.
         MOIDList axx10s = IMUtil.getInstance().getRemoteModules(neMOID);
         if (axx10s != null) {
            subRoots.addAll(axx10s);
         }
      }
      return subRoots;
   }


   public ArrayList getAllNes() {
      ArrayList list = new ArrayList();

      int size = model.getSize();
      for (int i = 0; i < size; i++) {
         Object o = model.getElementAt(i);
         // MOIDs of the domain class and Domain objects are left out.
         if (o instanceof MOID
               && !((MOID) o).getClassname().equals("no.dravivio.coreim.domain.Domain")) {
            // Only MOIDs that are not of the domain class are collected, in model order.
            list.add(o);
         }
      }

      return list;
   }


   public ArrayList getAllDomains() {
      ArrayList list = new ArrayList();

      int size = model.getSize();
      for (int i = 0; i < size; i++) {
         Object o = model.getElementAt(i);
         if (o instanceof Domain) {
            list.add(o);
         }
      }

      return list;
   }


   public void setSelectedNe(MOID moid) {
      boolean selectFirst = true;
      if (moid != null && model.getIndexOf(moid) != -1) {
         try {
            // Model entries are GUIMOIDs, so a plain MOID is wrapped before it is selected.
            if (!(moid instanceof GUIMOID)) {
               moid = GUIMOID.getInstance(moid);
            }
            setSelectedItem(moid);
            selectFirst = false;
         } catch (Exception e) {
         }
      }

      // A null NE, or one not in the model, selects the first entry when the model has any
      // entries.
      if (selectFirst && model.getSize() > 0) {
         setSelectedIndex(0);
      }
   }


   public void cleanUp() {
      // The listener is detached before the model cleans up, so cleanup changes do not trigger
      // automatic selection.
      model.removeListDataListener(dataListener);
      if (model instanceof ICleanUp) {
         ((ICleanUp) model).cleanUp();
      }
   }
}
