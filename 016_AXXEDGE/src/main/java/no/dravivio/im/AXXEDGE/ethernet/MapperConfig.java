/*
 * Presents a mapper's Mode attribute as an enumeration whose type depends on the mapper's Type
 * value: 19 selects the GE mode set and anything else the FE set. Reading the mode also re-queries
 * the owning slot so its child objects are reloaded for that mode. Setting the mode writes only on
 * a change and then reads it back through getMode.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.query.AnyElement;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;

public class MapperConfig extends DefaultDynamicMBean {


    private static final int FE_MAPPER = 20;
    private static final int GE_MAPPER = 19;


    private static final String ATTR_MODE = "Mode";
    private static final String ATTR_TYPE = "Type";
    private static final String FE_MAPPER_ENUM = "no.dravivio.im.AXXEDGE.ethernet.MapperConfig:FEMode";
    private static final String GE_MAPPER_ENUM = "no.dravivio.im.AXXEDGE.ethernet.MapperConfig:GEMode";

    /**
     * Type is read on the first getMode call and cached afterwards.
     */
    private Integer mapperId = null;
    /**
     * Last mode seen by getMode; it is -1 until then, so the first setMode always writes.
     */
    private int currentMode = -1;

    public MapperConfig(MBeanInfo instance) {
        super(instance);
    }


    /**
     * Getter for property MODE.
     * @return Value of property MODE.
     */
    public AxxEnum getMode() {
        if(mapperId == null) {
            mapperId = (Integer) (resource.getAttribute(moid, ATTR_TYPE));
        }

        Integer value = (Integer) (resource.getAttribute(moid, ATTR_MODE));
        if(value != null) {
            currentMode = value.intValue();
            // Reload mapper for new mode
            QueryPathElement[] paths = new QueryPathElement[2];
            // The slot is named from this object's index part; for example, index 2 gives
            // "slot:2".
            MOID slot = new MOID("no.dravivio.im.AXXEDGE.slot.Slot", "slot:" +
                                 MOIDUtil.getIndexPart(moid), moid.getResourceId());
            paths[0] = new QueryPathElement(null, null, null, slot, null);
            // AnyElement as the second element asks for all children of the slot.
            paths[1] = new AnyElement();
            resource.queryMBeans(new QueryPath(paths));
        }
        if(value == null) {
            return null;
        }
        switch(mapperId.intValue()) {
            case GE_MAPPER:
                return new AxxEnum(value.intValue(), GE_MAPPER_ENUM, getContainerId());
            case FE_MAPPER:
                return new AxxEnum(value.intValue(), FE_MAPPER_ENUM, getContainerId());
            // Any Type other than 19 or 20 falls back to the FE enumeration.
            default:
                // The default mapper to be considered is this one
                return new AxxEnum(value.intValue(), FE_MAPPER_ENUM, getContainerId());
        }
    }

    /**
     * Setter for property MODE.
     * @param val New value of property MODE.
     */
    public void setMode(AxxEnum val){
        Integer ival = new Integer (val.value()) ;
        // Writing the last-read value again is skipped, which avoids both the write and the slot
        // reload.
        if(ival.intValue() != currentMode) {
            resource.setAttribute(moid, ATTR_MODE, ival);
            // Reading back updates currentMode and triggers the slot reload for the new mode.
            getMode();
        }
    }
}
