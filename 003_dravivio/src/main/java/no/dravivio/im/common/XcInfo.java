/*
 * Holds one cross-connection as an MOID, a description line, A, B and protection endpoint
 * containers, a bit mask of reasons and optional raw attribute data. getXcType derives a display
 * type from the MOID class name unless setXcType has supplied one. toString(true) combines that
 * type with the endpoints and the original data into a multi-line dump.
 */
package no.dravivio.im.common;

import java.io.Serializable;

import no.dravivio.common.expr.IWhere;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * Bean class for holding information about a cross-connection,
 * consisting of a moid and a one-line description string.
 *
 */
public class XcInfo implements Serializable
{
    static final long serialVersionUID = 437117609110321504L;

    private String type = null;

    //Constants for reasons
    public static final int REASON_NO_REASON = 0;
    /**
     * Reason values are distinct bits, so several can be ORed into one int, e.g. REASON_TP_A |
     * REASON_TP_PROT gives 0x05, while REASON_NO_REASON means no bit is set.
     */
    public static final int REASON_TP_A = 0x01;
    public static final int REASON_TP_B = 0x02;
    public static final int REASON_TP_PROT=0x04;
    public static final int REASON_TP_A2 = 0x08;
    public static final int REASON_TP_B2 = 0x10;

    private int reason;
    private MOID  moid;
    private String info;
    private SPContainerId[] aSpc;
    private SPContainerId[] bSpc;
    private SPContainerId pSpc;
    private int queriedXcType;
    private AttributeList originalData;


    public static final String  XCTYPE_POINT_TO_POINT      = "Point to Point";
    public static final String  XCTYPE_WAN_VCAT            = "WAN Bidir VCAT";
	public static final String  XCTYPE_VCAT_UPSTREAM       = "VCAT Upstream";
	public static final String  XCTYPE_VCAT_DOWNSTREAM     = "VCAT Downstream";
	public static final String  XCTYPE_WAN_BIDIR           = "WAN Bidir";
	public static final String  XCTYPE_BROADCAST           = "Broadcast";
	public static final String  XCTYPE_DOUBLE_ADD_AND_DROP = "Double Add & Drop";
	public static final String  XCTYPE_DROP_AND_CONTINUE   = "Drop & Continue";
	public static final String  XCTYPE_PDH                 = "PDH";
	public static final String  XCTYPE_TUNNEL              = "Tunnel";
  public static final String XCTYPE_ECC="DCC over VC12";

	private IWhere whereData;

    /**
     * Wraps each single A and B container in a one-element array so that getA and getB return
     * arrays for both constructors.
     */
    public XcInfo(MOID m, String i, SPContainerId aSpc, SPContainerId bSpc, SPContainerId pSpc, int reason) {
        this.moid = m;
        this.info = i;
        this.aSpc = new SPContainerId[]{aSpc};
        this.bSpc = new SPContainerId[]{bSpc};
        this.pSpc = pSpc;
        this.reason = reason;
    }

    /**
     * The B array is stored as given, not copied, so later changes the caller makes to it show
     * through getB.
     */
    public XcInfo(MOID m, String i, SPContainerId aSpc, SPContainerId[] bSpc, SPContainerId pSpc, int reason) {
        this.moid = m;
        this.info = i;
        this.aSpc = new SPContainerId[]{aSpc};
        this.bSpc = bSpc;
        this.pSpc = pSpc;
        this.reason = reason;
    }

    public String getInfo() {
        return info;
    }

    public MOID getMoid() {
        return moid;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setMoid(MOID moid) {
        this.moid = moid;
    }

    public String toString() {
        return toString(false);
    }

    /**
     * The short form is the MOID and info; the elaborate form also calls toColumnString on
     * originalData, so setOriginalData must have been called first.
     */
    public String toString(boolean elaborate)
    {
        if(!elaborate){
            return moid.toString()+", "+info;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("\n----------------------\n");
        sb.append(this.getXcType()+"| " + moid + ", " + info);
        sb.append("\n");

        SPContainerId[] a = getA();
        SPContainerId[] b = getB();
        SPContainerId[] p = getP();

        // One row per A entry, indexed into B at the same position; getP has a single element, so
        // only the first row can show a protection container, e.g. with two A entries the second
        // row has an empty third column.
        for(int i = 0; i < a.length; i++)
        {
            sb.append(a[i]+" | "+b[i]+" | "+ (i<p.length ? (p[i]==null ? "" : p[i].toString()) : "") + "\n");
        }
        sb.append("Original data:\n"+this.getOriginalData().toColumnString());
        return sb.toString();
    }

    public SPContainerId[] getA(){return this.aSpc;}
    public SPContainerId[] getB(){return this.bSpc;}
    /**
     * Builds a fresh one-element array on every call, which holds null when no protection
     * container was given.
     */
    public SPContainerId[] getP(){return new SPContainerId[]{this.pSpc};}
	
	public String getXcType()
	{
       		// A type set through setXcType overrides derivation. Otherwise the class name is
       		// tested for substrings in this order and the first hit wins, so a name containing
       		// both "Upstream" and "WANXC" yields VCAT Upstream; with no match the raw class name
       		// is returned. The PDH, WAN VCAT and Tunnel types are never derived here and can only
       		// come from setXcType.
       		if(null == type)
       		{
       			if( -1 < getMoid().getClassname().indexOf("PP"))
       				return XCTYPE_POINT_TO_POINT;
       			else if( -1 < getMoid().getClassname().indexOf("DAD"))
       				return XCTYPE_DOUBLE_ADD_AND_DROP;
				else if( -1 < getMoid().getClassname().indexOf("Upstream"))
				 	return XCTYPE_VCAT_UPSTREAM;
				else if( -1 < getMoid().getClassname().indexOf("Downstream"))
				 	return XCTYPE_VCAT_DOWNSTREAM;
       			else if( -1 < getMoid().getClassname().indexOf("WANXC"))
       				return XCTYPE_WAN_BIDIR;
       			else if( -1 < getMoid().getClassname().indexOf("DCXC"))
       				return XCTYPE_DROP_AND_CONTINUE;
       			else if( -1 < getMoid().getClassname().indexOf("BCXC"))
       				return XCTYPE_BROADCAST;
        		else if( -1 < getMoid().getClassname().indexOf("ECCXC"))
          			return XCTYPE_ECC;
       			else
       				return getMoid().getClassname();
       		}
       		else
       			return type;
	}
	public void setXcType(String xctype){this.type = xctype;}


    public int getReason()
    {
        return reason;
    }

    public int getQueriedXcType()
    {
        return queriedXcType;
    }


    public void setQueriedXcType(int queriedXcType)
    {
        this.queriedXcType = queriedXcType;
    }

    public AttributeList getOriginalData()
    {
        return originalData;
    }


    public void setOriginalData(AttributeList originalData)
    {
        this.originalData = originalData;
    }
    
    public void setA(SPContainerId[] spcs) { aSpc = spcs; }
    public void setB(SPContainerId[] spcs) { bSpc = spcs; }
    
	public void setWhereData(IWhere xcWhere){this.whereData = xcWhere;}
	public IWhere getWhereData(){return this.whereData;}
	
}
