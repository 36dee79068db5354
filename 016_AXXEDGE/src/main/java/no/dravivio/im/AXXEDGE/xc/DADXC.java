package no.dravivio.im.AXXEDGE.xc;

import java.util.ArrayList;
import java.util.List;

import no.dravivio.common.StringUtil;
import no.dravivio.im.common.CBKLM;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;

/**
 * MBean for a DAD cross connection with the termination points A, B, A2 and B2.
 */
public class DADXC extends DefaultDynamicMBean implements XcConstants
{

    // cached A and B 
    private SPCBKLM a1;
    private SPCBKLM b1;
    /**
     * a2 and b2 are loaded on first get and then kept; they are never reread.
     */
    private SPCBKLM a2;
    private SPCBKLM b2;

	/**
	 * Constructs an MBean with the specified managed object info.
	 *
	 * @param info the managed object info of this MBean.
	 */
	public DADXC(MBeanInfo info)
	{
		super(info);
	}

    /**
     * Gets the a1.
     * 
     * @return the a1.
     */
    public SPCBKLM getA()
    {
        // Set only in onCreate. It is null before that, or when the A part of the id cannot be
        // parsed.
        return a1;
    }
    
    /**
     * Gets the b1.
     * 
     * @return the b1.
     */
    public SPCBKLM getB()
    {
        return b1;
    }
    
    /**
     * Gets the a2.
     * 
     * @return the a2.
     */
    public SPCBKLM getA2()
    {
        if (a2 == null)
        {
            // Reads SlotA2, PortA2 and CBKLMA2 from the resource. join always returns an object,
            // so this read happens at most once.
            ManagedResource resource = getContext().getResource();
            List<String> names = splitNameAndAdd("A2", null);
            MOID id = getId();
            AttributeList atts = resource.getAttributes(id, names.toArray(new String[names.size()]));
            a2 = join("A2", atts);
        }
        return a2;
    }
    
    /**
     * Gets the b2.
     * 
     * @return the b2.
     */
    public SPCBKLM getB2()
    {
        if (b2 == null)
        {
            ManagedResource resource = getContext().getResource();
            List<String> names = splitNameAndAdd("B2", null);
            MOID id = getId();
            AttributeList atts = resource.getAttributes(id, names.toArray(new String[names.size()]));
            b2 = join("B2", atts);
        }
        return b2;
    }
    
    /**
     * Appends the Slot, Port and CBKLM names for id to list, creating the list when null. For
     * example, B2 gives SlotB2, PortB2 and CBKLMB2.
     */
    private static List<String> splitNameAndAdd(String id, List<String> list)
    {
        if (list == null)
        {
            list = new ArrayList<String>();
        }
        list.add("Slot" + id);
        list.add("Port" + id);
        list.add("CBKLM" + id);
        return list;
    }
  
    /**
     * Join the SL, PT and CBKLM with the given base id
     * @param id base id
     * @param list list of attributes
     * @return joined SPCBKLM
     */
    public static SPCBKLM join (String id, AttributeList list)
    {
        return join(id, list, false);
    }
    
    /**
     * Create SPCBKLM of the SL, PT and CBKLM with the given base id
     * @param id base id
     * @param list list of attributes
     * @param removeOriginal true to remove the original attributes
     * @return joined SPCBKLM
     */
    private static SPCBKLM join (String id, AttributeList list, boolean removeOriginal)
    {
        Integer slot = (Integer) list.getValue("Slot" + id);
        Integer port = (Integer) list.getValue("Port" + id);
        CBKLM cbklm = (CBKLM) list.getValue("CBKLM" + id);
        // Values are read before removal, so the result is the same either way.
        if (removeOriginal)
        {
          list.removeAttribute("Slot" + id);
          list.removeAttribute("Port" + id);
          list.removeAttribute("CBKLM" + id);
        }
        return new SPCBKLM(slot, port, cbklm);
    }

    /**
     * Join the SL, PT and CBKLM with the given base id and replace the original attributes with the created one
     * @param id base id
     * @param list list of attributes
     */
     public static void joinAndReplace (String id, AttributeList list)
     {
       // Replaces SlotX, PortX and CBKLMX with one attribute X that holds the SPCBKLM.
       SPCBKLM result = join(id, list, true);
       list.add(id, result);
     }
     
   
    /**
     *
     * @return sncp status of termination point A 
     */
    public AttRef getSncpStatus1() 
    {
    	AttRef ref = (AttRef) super.defaultGetObject("SncpA");
    	return ref;
    }
   
    /**
     *
     * @return sncp status of termination point B 
     */
    public AttRef getSncpStatus2() 
    {
    	AttRef ref = (AttRef) super.defaultGetObject("SncpB");
    	return ref;
    }
   
	/**
	 * Invoked immediately after this object has been created. Creates the A and B
	 * termination points from the managed object id.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// create a and b
		MOID id 		  = getId();
		String oid   = id.getObjectId().getId();
        // A and B are parsed from the index part of the object id, split around its seventh '.'.
        String idx     = StringUtil.substringFrom(oid, ':', 1);
        String idxA = StringUtil.substring(idx, '.', 7); 
        String idxB = StringUtil.substringFrom(idx, '.', 7); 
        a1 = create(idxA);
        b1 = create(idxB);
        
	}

    private static SPCBKLM create(String text)
    {
        SPCBKLM result = null;
        if (text != null)
        {
            // Expects slot.port.cbklm: "3.1.rest" gives slot 3, port 1 and a CBKLM built from
            // "rest". Fewer than two dots gives null, and a non-numeric slot or port throws
            // NumberFormatException.
            int dot1 = text.indexOf('.');
            int dot2 = text.indexOf('.', dot1+1);
            if ((dot1 >= 0) && (dot2 >= 0))
            {
              Integer slot = new Integer(text.substring(0, dot1));
              Integer port = new Integer(text.substring(dot1+1, dot2));
              CBKLM cbklm = new CBKLM(text.substring(dot2+1));
              result = new SPCBKLM(slot, port, cbklm);
            }
        }
        return result;
    }

}
