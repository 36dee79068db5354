/*
 * Holds one value per UNI, keyed by the MOID of the UNI currently selected in the model, so one
 * model attribute carries separate data for each selected UNI. The no-argument getValue and
 * setValue find that key through getCurrentSelectedUNI, while the keyed overloads use the caller's
 * key directly.
 */
package no.dravivio.bs.esc.v1;

import java.util.HashMap;

import no.dravivio.bs.esc.UNIContextAttribute;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

public class UNIContextAttributeImpl extends ModelAttribute implements UNIContextAttribute {

   protected HashMap uniDataMap = new HashMap();
   protected Object defaultValue = null;

   public UNIContextAttributeImpl(String name, String act, Object def) {
      super(name, act, null);
      defaultValue = def;
   }

   /**
    * Reads the Id MOID from the UNI column of the EsSelectedUnis add-map row for EsCurrentUNI.
    * Returns null when the selection is not a MOID or has no row.
    */
   protected Object getCurrentSelectedUNI() {
      Object currentSelection = getModel().getValue("EsCurrentUNI");
      if (currentSelection instanceof MOID) {
         UNISelectionTableImpl table =(UNISelectionTableImpl)getModel().getAttribute("EsSelectedUnis");
         AttributeList currentRow = (AttributeList)table.getAddMap().get(currentSelection);
         if (currentRow != null)
         {
            AxxAttributeListEnum currentUNIData = (AxxAttributeListEnum)currentRow.getValue("UNI");

            return (MOID)((AttributeList)currentUNIData.getLabel()).getValue("Id");
         }

      }
      return null;
   }

   @Override
   public Object getValue() {
      // With no selection the key is null, so the lookup uses the null key of the HashMap.
      MOID m = (MOID) getCurrentSelectedUNI();
      Object rc = uniDataMap.get(m);
      if (rc == null) {
         // A stored null also falls back to the default value.
         rc = defaultValue;
      }

      return rc;
   }

   public Object getValue(Object unikey) {
      return uniDataMap.get(unikey);
   }

   @Override
   public void setValue(Object data) {
      MOID m = (MOID) getCurrentSelectedUNI();
      // With no current selection the data is stored under the null key.
      uniDataMap.remove(m);
      uniDataMap.put(m, data);
   }

   public void setValue(Object unikey, Object data) {
      uniDataMap.put(unikey, data);
   }

}
