/*
 * Lists this resource's SDH ports as rows for cross-connect port choice, each row giving the layer
 * rates that port accepts. The constructor builds an iterator stack once: IdToList turns each port
 * MOID into an SdhPortInfo row, then SdhFillClosure adds Layer, Groups and select info. The
 * transformer has to run before the closure, because the closure casts its input to PortInfo.
 * query feeds all SDHPort MBeans of the resource through a fresh iterator made from that shared
 * template.
 */
package no.dravivio.im.AXXEDGE.xc;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorStack;
import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.config.ContId;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.feature.FeatureList;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.im.AXXEDGE.sdh.SDHPort;
import no.dravivio.im.common.xc.AbstractXcTypeHandler;
import no.dravivio.im.common.xc.PortInfo;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.Transformer;

/**
 * Returns AXXEDGEPorts with Layer info.
 */
public class DadPortHandler extends AbstractXcTypeHandler {
  protected static final Logger log = Logger.getLogger();
  
  /**
   * Shared by every query call; each call makes its own iterator from it.
   */
  protected AxxIteratorStack sdhItTemplate = null;
  /**
   * Attribute metadata of the DADCrossConnect class, read once and set as select info on every
   * filled row.
   */
  protected MBeanAttributeInfo[] dadxcSelectInfo = null;
  
  public DadPortHandler(MBeanContext context) {
    final String xcInfoClass = "no.dravivio.im.AXXEDGE.xc.DADCrossConnect";
    
    sdhItTemplate = new AxxIteratorStack(null);
    sdhItTemplate.push(new IdToList());
    sdhItTemplate.push(new SdhFillClosure());
    
    dadxcSelectInfo = getAttInfos(context, xcInfoClass);
  }
  
  /**
   * Row identified only by its "Id" MOID: equals, hashCode and compareTo all ignore the other
   * columns. equals gives false when either Id is null, while hashCode and compareTo expect Id to
   * be set.
   */
  private static class SdhPortInfo extends PortInfo {
    private static final long serialVersionUID = 1L;

    public String toString() {
      return toColumnString();
    }
    
    public int hashCode() {
      MOID idA = (MOID) getValue("Id");
      return idA.hashCode();
    }

    public boolean equals(Object o) {
      boolean res = false;
      
      if (o != null) {
        PortInfo p = (PortInfo) o;

        MOID idA = (MOID) getValue("Id");
        MOID idB = (MOID) p.getValue("Id");
        
        if (idA != null && idB != null) {
          res = idA.equals(idB);
        }
      }

      return res;
    }
    
    public int compareTo(Object o) {
      PortInfo p = (PortInfo) o;

      MOID idA = (MOID) getValue("Id");
      MOID idB = (MOID) p.getValue("Id");

      return idA.compareTo(idB);
    }
  }
  
  /**
   * Starts each row with only the Id column; the fill closure adds the rest.
   */
  public class IdToList implements Transformer {
    public Object transform(Object arg) {
      MOID moid = (MOID) arg;
      
      AttributeList list = new SdhPortInfo();
      list.add("Id", moid);
      
      return list;
    }
  }

  private class SdhFillClosure implements Closure {
    private static final int STM_1 = 1;
    
    /**
     * STM-1 ports (SdhRate value 1) always drop layer value 4. Other rates drop it only when the
     * "vc4-4c" feature is off, and otherwise get the full LayerRate enum. Any failure is logged,
     * and the row is then returned without Layer, Groups or select info.
     */
    public void execute(Object o) {
      PortInfo info = (PortInfo) o;
      
      MOID port = (MOID) info.getValue("Id");

      try {
        // The constraint repository id scopes the LayerRate constraint lookup.
        ContId contId = new ContId(getContext().getResource().getConstraintRepository().getId().getId());
        AxxEnum layer = null;

        AxxEnum rate = (AxxEnum)getMgt().getAttribute(port, "SdhRate");
        if (rate.value() == STM_1) {
          int[] excludes = new int[] {4};
          
          layer = createReducedEnum(new AxxEnum(1, "LayerRate", contId), 
              excludes, 1);
        } else {
          FeatureList flist = getContext().getResource().getFeatures(false);
          
          if (!flist.isEnabled("vc4-4c")) {
            int[] excludes = new int[] {4};
            
            layer = createReducedEnum(new AxxEnum(1, "LayerRate", contId), 
                excludes, 1);
          } else {
            layer = new AxxEnum(1, "LayerRate", contId);
          }
        }
        
        info.add("Layer", layer);

        // Attribute groups
        info.add("Groups", new Attribute("Layer", layer));
        
        info.setSelectInfo(dadxcSelectInfo);
        
      } catch (Exception e) {
        log.error("Could not read SDH rate", e);
      }
    }
  }
  /**
   * select and where are not used here; every SDHPort MBean found under this resource's RID
   * becomes one row.
   */
  public AxxIterator query(String[] select, IWhere where) {
    RID rid = getContext().getResource().getRID();
    
    MOIDList sdhRes = getMgt().queryMBeans(
        new MOID(SDHPort.class.getName(), null, rid));
    
    ChainedAxxIterator chain = new ChainedAxxIterator();
    chain.add(sdhItTemplate.createIterator(sdhRes.iterator()));
    
    return chain;
  }

  /**
   * Copies the original constraint's values, leaving out those in excludeFilter, and returns a new
   * enum set to defValue. Example: an original set of 1, 2, 3, 4 with excludes {4} gives a
   * constraint holding 1, 2, 3 with their labels and descriptions, and the enum value is 1.
   */
  protected AxxEnum createReducedEnum(AxxEnum orgEnum, int[] excludeFilter, int defValue) {
    AxxEnum newEnum = new AxxEnum(defValue);
    
    AxxEnumConstraint orgConstr = (AxxEnumConstraint) orgEnum.getConstraint();
    
    // The "xc:" prefix gives the reduced constraint an id of its own, apart from the original's.
    AxxEnumConstraint newConstr = new AxxEnumConstraint("xc:" + orgConstr.getConstraintId());
    
    AxxEnum valueSet[] = orgConstr.getAxxValueSet();
    
    for (int i = 0; i < valueSet.length; i++) {
      AxxEnum tmpEnum = valueSet[i];
      
      int tmpValue = tmpEnum.value();
      
      boolean exclude = false;
      for (int j = 0; j < excludeFilter.length; j++) {
        int tmpExclude = excludeFilter[j];
        
        if (tmpExclude == tmpValue) {
          exclude = true;
          break;
        }
      }
      
      if (!exclude) {
        newConstr.addValue(tmpValue, tmpEnum.getLabel(), tmpEnum.getDescription());
      }
    }
    
    newEnum.setDynamicConstraint(newConstr);
    
    return newEnum;
  }

  protected ManagementServer getMgt() {
    return super.getContext().getManagementServer();
  }
}
