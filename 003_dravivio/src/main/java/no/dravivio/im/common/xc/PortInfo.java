/*
 * Describes one port as an attribute list read through typed getters such as Id, Layer,
 * LcasOperationalMode, Groups and SelectInfo. When Slot and Port are not stored, they are parsed
 * from the text after ':' in the port Id. FilteredXcIterator uses getPortId, getGroups and the
 * indexed attributes to build its query. compareTo orders ports by slot and then by port number.
 */
package no.dravivio.im.common.xc;

import java.util.Comparator;

import no.dravivio.common.StringUtil;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MOID;

import org.apache.commons.collections.comparators.NullComparator;

public class PortInfo extends AttributeList implements XcConstants
{
    /**
     * A NullComparator created without arguments sorts null slots after non-null ones.
     */
    private static Comparator comp = new NullComparator();

	/**
	 * The list argument is ignored; the where clause is built from this port.
	 */
	public IWhere createWhereStatement(AttributeList list)
	{
	    return new XcWhere(this);
	}

    public int getLayer()
    {
        // Layer must be set, or this throws NullPointerException.
        return ((AxxEnum)getValue("Layer")).value();
    }

    public MOID getPortId()
    {
        return (MOID)getValue("Id");
    }

    /**
     * Modes 1 and 2 count as unidirectional; an absent mode or any other value counts as
     * bidirectional.
     */
    public boolean isBidir() {
        boolean bidir = true;
        AxxEnum opmode = (AxxEnum)getValue("LcasOperationalMode");
        if (opmode != null) {
            switch(opmode.value()) {
            case 1:
                case 2:
                    bidir = false;
                    break;
            }
        }

        return bidir;
    }

    // Slot and port are parsed from the port id when not stored, then cached
	public Integer getSlot(){
		Integer slot = (Integer)getValue("Slot");
		if(slot == null){
			MOID moid = getPortId();
			 // A null result is stored as well, so the next call parses the Id again.
			 slot = getSlot(moid);
			 set("Slot", slot);
		}
		return slot;
	}

	public Integer getPort(){
		Integer port = (Integer)getValue("Port");
		if(port == null){
			MOID moid = getPortId();
			port = getPort(moid);
			set("Port", port);
		}
		return port;
	}

	public void setPort(Integer port){
			set("Port", port);
	}

	public void setSlot(Integer slot){
		set("Slot", slot);
	}
	
	/**
	 * A slot exists only when the part after ':' contains a dot; then the field before the first
	 * dot is parsed, so "3.4" gives 3 and "7" gives null. Text that is not a number throws
	 * NumberFormatException.
	 */
	public static Integer getSlot(MOID moid){
		String oid = moid.getObjectId().getId();
		String idx = StringUtil.substringFrom(oid, ':', 1);
		String slotStr = StringUtil.substring(idx, '.', 1);
		Integer slot = null;
		if(idx.indexOf('.') != -1){
			slot = new Integer(slotStr); 
		}
		return slot;
	}

	/**
	 * Takes the field after the first dot, up to the next dot, so "3.4" gives 4. When there is no
	 * dot, the whole part is the port, so "7" gives 7.
	 */
	public static Integer getPort(MOID moid){
		String oid = moid.getObjectId().getId();
		String idx = StringUtil.substringFrom(oid, ':', 1);
		String portStr = StringUtil.substringFrom(idx, '.', 1);
		Integer port = null;
		if(portStr != null) {
			portStr = StringUtil.substring(portStr, '.', 1);
		}
		else {
			portStr = idx;			
		}
		if(portStr != null){
			port = new Integer(portStr); 
		}
		return port;
	}

    public Attribute getGroups()
    {
        return (Attribute)getValue("Groups");
    }

    public MBeanAttributeInfo[] getSelectInfo (int group){
		// Use select info for filtering (value type information) for the requested group.
		// If none is supplied use default selection
		MBeanAttributeInfo[] info = 
		(MBeanAttributeInfo[])getValue("SelectInfo_"+group);
    	if(info == null) info = (MBeanAttributeInfo[])getValue("SelectInfo");
    	return info;
    }
    public void setSelectInfo (MBeanAttributeInfo[] info, int group){
    	set("SelectInfo_"+group, info);
    }
    public void setSelectInfo (MBeanAttributeInfo[] info){
    	set("SelectInfo", info);
    }

    /**
     * Prints WanPort(slot.port), or WanPort(port) when there is no slot, then the direction, then
     * the layer name looked up in layerString by the layer value.
     */
    public String toString()
    {
		StringBuffer sb = new StringBuffer();

        if (getSlot() != null)
           sb.append("WanPort(" + getSlot() + "." + getPort() + "), ");
        else
           sb.append("WanPort(" + getPort() + "), ");

        sb.append(isBidir() ? "Bidir" : "Unidir");
        sb.append(", Layer " + layerString[getLayer()]);

		return sb.toString();
    }

    /**
     * The slot comes from getSlot, which may cache it, while the port is always parsed again from
     * each Id.
     */
    public int compareTo(Object o)
    {
    	int result = 0;
        PortInfo p = (PortInfo)o;
        result = comp.compare(getSlot(), p.getSlot());
        if(result == 0)
        result = comp.compare(getPort(getPortId()), getPort(p.getPortId()));
        return result;
    }

    public void setLayer(AxxEnum layer )
    {
        set("Layer", layer);
    }

    public AxxEnum getLayerEnum()
    {
        return (AxxEnum)getValue("Layer");
    }

    public void setOperationalMode(AxxEnum opMode )
    {
        set("LcasOperationalMode", opMode);
    }

    public AxxEnum getOperationalMode( )
    {
        return (AxxEnum)getValue("LcasOperationalMode");
    }

    /**
     * True only when the given id equals this port's Id.
     */
    public boolean includes(MOID something) {
        return getPortId().equals(something);
    }
}
