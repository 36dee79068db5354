package no.dravivio.im.tplgy.util;

import java.util.Iterator;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

//---------------------------------------------------------------------------
/**
 * SNCNode model object.
 * 
 */
public class SNCNode extends AttributeList {



    /**
     * The RoadMux {@link no.dravivio.mgt.mo.Ne}
     */
    public static final String A_NE = "Ne";

    /**
     * The RoadChannelAccessPoint (a node for this {@link
     * no.dravivio.mgt.mo.Ne}) that
     * starts (from a SNC A to Z perspective) the Signal TP
     */
    public static final String A_APORT = "APort";

    /**
     * The {@link no.dravivio.mgt.mo.Link} the SNC enters from with regard
     * to this {@link no.dravivio.mgt.mo.Ne}
     */
    public static final String A_ALINK = "ALink";

    /**
     * The {@link no.dravivio.mgt.mo.Ne} this {@link no.dravivio.mgt.mo.Ne} receives the Signal TP
     * from
     * with regard to
     */
    public static final String A_AOPPOSITE_NE = "AOppositeNe";

    /**
     * The {@link no.dravivio.mgt.mo.Ne}'s RoadChannelAccessPoint (a node for this
     * {@link no.dravivio.mgt.mo.Ne}) that
     * ends (from a SNC A to Z perspective) the Signal TP
     */
    public static final String A_ZPORT = "ZPort";

    /**
     * The {@link no.dravivio.mgt.mo.Link} the SNC departs on with regard to
     * this {@link no.dravivio.mgt.mo.Ne}
     */
    public static final String A_ZLINK = "ZLink";

    /**
     * The {@link no.dravivio.mgt.mo.Ne} this {@link no.dravivio.mgt.mo.Ne} passes the Signal TP to
     * from
     * with regard to
     */
    public static final String A_ZOPPOSITE_NE = "ZOppositeNe";

    /**
     * The Protection that this Signal TP is running on for this {@link
     * no.dravivio.mgt.mo.Ne} (if any (for the time being))
     */
    public static final String A_PROTECTION = "Protection";
    
    /**
     * The Protected Tp's AID for this {@link no.dravivio.mgt.mo.Ne} (if any 
     * (for the time being))
     */
    public static final String A_PROTECTED_TP = "ProtectedTp";
    
    /**
     * The Protected Tp's side for this {@link no.dravivio.mgt.mo.Ne} (if any 
     * (for the time being))
     */
    public static final String A_PROTECTION_SIDE = "ProtectionSide";

    /**
     * The protection link
     */
    public static final String A_PROTECTION_LINK = "ProtectionLink";
    
    /**
     * List of PPXCs found at this {@link no.dravivio.mgt.mo.Ne}
     */
    public static final String A_PP_XCS = "PPXCs";
    
    /**
     * List of WanSdhXcs found at this {@link no.dravivio.mgt.mo.Ne}
     */
    public static final String A_WANSDH_XCS = "WanSdhXCs";
    
    /**
     * Whether or not this node is an endpoint on the A-side of the link
     */
    public static final String A_IS_A_END_POINT = "IsAEndpoint";

    /**
     * Whether or not this node is an endpoint on the Z-side of the link
     */
    public static final String A_IS_Z_END_POINT = "IsZEndpoint";
    
    
    /**
     * Retrieval index
     */
    public static final String A_LINK_COUNT = "TotalLinkCount";
    
    
    /**
     * Retrieval index
     */
    public static final String A_XC_COUNT = "TotalPointToPointXCs";

    
    /**
     * Retrieval index
     */
    public static final String A_WANSDH_COUNT = "TotalWanMapping";
    

    // Xml tags
    /**
     * SNCNode XML tag
     */
    public static final String TAG_NODE = "SNCNode";

    /**
     * SNCNode XML node attribute
     */
    public static final String TAG_ATT_NE = "ne";

    /** SNCNode XML group tag */
    public static final String TAG_PP_XCS = "pp-xcs";

    /** SNCNode XML group tag */
    public static final String TAG_WANSDH_XCS = "wan-sdh-xcs";

    /** SNCNode XML group item */
    public static final String TAG_XC = "xc";

    /** SNCNode XML group item attribute */
    public static final String TAG_ATT_MOID = "moid";

    /** SNCNode XML tag */
    public static final String TAG_PROTECTION = "protection";

    /** SNCNode XML protection attribute */
    public static final String TAG_ATT_TP = "tp";

    /** SNCNode XML protection attribute */
    public static final String TAG_ATT_PROT = "protection";

    /** SNCNode XML protection attribute side - a or z for this NE */
    public static final String TAG_SIDE = "side";

    /** SNCNode XML tag */
    public static final String TAG_ATT_A_OPPOSING_NE = "AOpposingNe";

    /** SNCNode XML tag */
    public static final String TAG_ATT_Z_OPPOSING_NE = "ZOpposingNe";

    /** SNCNode XML tag */
    public static final String TAG_ENDPOINT = "IsEndpoint";

    /** SNCNode XML tag */
    public static final String TAG_ATT_VALUE = "value";

    /** SNCNode XML tag */
    public static final String TAG_ATT_SIDE = "side";

    /** SNCNode XML tag */
    public static final String TAG_ATT_LINK = "link";

    /** SNCNode XML tag */
    public static final String TAG_ATT_PORT = "port";
    
    /** SNCNode XML tag */
    public static final String TAG_ATT_LINK_COUNT = "link_count";

    /** SNCNode XML tag */
    public static final String TAG_ATT_XC_COUNT = "xc_count";

    /** SNCNode XML tag */
    public static final String TAG_ATT_WANMAP_COUNT = "wansdh_count";


    /**
     * Get the NE S12K for this SDH node
     *
     * @return moid
     */
    public MOID getNe(  ) {
        // Every getter casts the stored value. An absent attribute gives null, and a value of
        // another type throws ClassCastException.
        return (MOID)getValue(A_NE);
    }


    /**
     * Get the A Port S12K for this SDH node
     *
     * @return moid
     */
    public MOID getAPort(  ) {
        return (MOID)getValue(A_APORT);
    }


    /**
     * Get the A Link for this SDH node
     *
     * @return moid
     */
    public MOID getALink(  ) {
        return (MOID)getValue(A_ALINK);
    }


    /**
     * Get the A Opposing Ethernet NE S12K this SDH node is route step with
     *
     * @return moid
     */
    public MOID getAOpposingNe(  ) {
        return (MOID)getValue(A_AOPPOSITE_NE);
    }


    /**
     * Get the Z Port S12K for this SDH node
     *
     * @return moid
     */
    public MOID getZPort(  ) {
        return (MOID)getValue(A_ZPORT);
    }


    /**
     * Get the Z Link for this SDH node
     *
     * @return moid
     */
    public MOID getZLink(  ) {
        return (MOID)getValue(A_ZLINK);
    }


    /**
     * Get the Z Opposing Ethernet NE S12K this SDH node is route step with
     *
     * @return moid
     */
    public MOID getZOpposingNe(  ) {
        return (MOID)getValue(A_ZOPPOSITE_NE);
    }


    /**
     * Get the protection S12K for this SDH node
     *
     * @return moid
     */
    public MOID getProtection(  ) {
        return (MOID)getValue(A_PROTECTION);
    }

    
    /**
     * Get the total link count reported
     * @return integer
     */
    public Integer getTotalLinkCount(  ) {
        return (Integer)getValue(A_LINK_COUNT);
    }

    
    /**
     * Get the total cross connection count reported
     * @return integer
     */
    public Integer getTotalXcCount(  ) {
        return (Integer)getValue(A_XC_COUNT);
    }
    

    /**
     * Get the total wan sdh count reported
     * @return integer
     */
    public Integer getTotalWanSdhCount(  ) {
        return (Integer)getValue(A_WANSDH_COUNT);
    }

    
    /**
     * RoM protection - the AID of the protected Tp for this {@link
     * no.dravivio.mgt.mo.Ne}
     *
     * @return a MOID
     */
    public MOID getProtectedTp(  ) {
        return (MOID)getValue(A_PROTECTED_TP);
    }

    
    /**
     * RoM protection - this {@link no.dravivio.mgt.mo.Ne}'s side leg of the
     * protection
     * group
     *
     * @return the side
     */
    public String getProtectionSide(  ) {
        return (String)getValue(A_PROTECTION_SIDE);
    }

    /**
     * Get the protection link
     *
     * @return a MOID
     */
    public MOID getProtectionLink(  ) {
        return (MOID)getValue(A_PROTECTION_LINK);
    }
    
    
    /**
     * @return a MOIDList of PP XCs which is never null
     */
    public MOIDList getPPXCs() {
        MOIDList rc = (MOIDList)getValue(A_PP_XCS);
        // A missing list yields a new empty MOIDList that is not stored, so adding to it leaves
        // this node unchanged.
        return null == rc?new MOIDList():rc;
    }
    
    
    /** 
     * @return a MOIDList of WAN SDH XCs which is never null
     */
    public MOIDList getWanSdhXCs() {
        MOIDList rc = (MOIDList)getValue(A_WANSDH_XCS);
        return null == rc?new MOIDList():rc;
    }
    
    
    /**
     * Whether this node is an endpoint or not
     * @return a <code>boolean</code>
     */
    public boolean isAEndPoint() {
        Boolean rc = (Boolean)getValue(A_IS_A_END_POINT);
        // A missing flag counts as false.
        return (null == rc?false:rc.booleanValue());
    }
    

    /**
     * Whether this node is an endpoint or not
     * @return a <code>boolean</code>
     */
    public boolean isZEndPoint() {
        Boolean rc = (Boolean)getValue(A_IS_Z_END_POINT);
        return (null == rc?false:rc.booleanValue());
    }
    
    
    /**
     * Return this SNCNode object transformed to XML. No CDATA. Using &lt; and
     * &gt; aswell as &quot; instead of the &#.. forms.
     * @return a <code>java.lang.String</code>
     */
    public String toXml() {
        StringBuffer sb = new StringBuffer();
        // The ne attribute is left out when no NE is set. Child elements always come in the order
        // endpoint, A side, Z side, cross-connects, protection.
        sb.append("<").append(TAG_NODE).append(getNe( ) != null?" " + TAG_ATT_NE + "=\"" + xmlEncode(getNe( ).toString( )) + "\"":"").append(">");
        
        sb.append(endpointInfoXml());
        sb.append(aSideInfoXml());
        sb.append(zSideInfoXml());
        sb.append(xcInfoXml());
        
        sb.append(protectionInfoXml());
        sb.append("</").append(TAG_NODE).append(">");
        
        return sb.toString( );
    }


    private String xcInfoXml() {
        StringBuffer sb = new StringBuffer();
        
        MOIDList pps = getPPXCs();
        // Empty lists produce no group element at all.
        if (!pps.isEmpty()) {
            sb.append(xcsToXml(TAG_PP_XCS, pps));
        }
        
        MOIDList wss = getWanSdhXCs();
        if (!wss.isEmpty()) {
            sb.append(xcsToXml(TAG_WANSDH_XCS, wss));
        }
        
        return sb.toString();
    }


    private String xcsToXml(String tag, MOIDList xcs) {
        StringBuffer sb = new StringBuffer();
        
        sb.append("<").append(tag).append(">");
        
        for (Iterator it = xcs.iterator();it.hasNext();) {
            // Each MOID string is XML-encoded before it becomes the moid attribute.
            sb. append("<").append(TAG_XC).append(" ").append(TAG_ATT_MOID).append("=\"").append(xmlEncode(it.next().toString())).append("\"").append("/>");
        }
        
        sb.append("</").append(tag).append(">");
        
        return sb.toString();
    }


    /**
     * Change characters like '&', '<', '>' and '"' to their proper xml-encoded
     * representation
     *
     * @param s String to encode
     *
     * @return the encoded String
     */
    private String xmlEncode(String s) {
        // '&' must be replaced first, or the '&' inside the entities added below would be encoded
        // again. For example, '<' gives '&lt;', not '&amp;lt;'.
        s = s.replaceAll("&", "&amp;");
        s = s.replaceAll("\\<", "&lt;");
        s = s.replaceAll("\\>", "&gt;");
        s = s.replaceAll("\"", "&quot;");

        return s;
    }

    private String protectionInfoXml(  ) {
        StringBuffer sb = new StringBuffer(  );
        
        MOID protTp = getProtectedTp();
        MOID prot = getProtection();
        MOID protLink = getProtectionLink();
        String side = getProtectionSide();

        // The element is written only when both the protected TP and the protection are set. Side
        // and link are added only if present.
        if (null != protTp && null != prot) {
            sb.append("<").
                    append(TAG_PROTECTION).append(" ").
                    append(TAG_ATT_TP).append("=\"").
                    append(xmlEncode(protTp.toString(  ))).append("\" ").
                    append(TAG_ATT_PROT).append("=\"").
                    append(xmlEncode(prot.toString(  ))).append("\" ");
            
            if (null != side) {
                sb.append(TAG_ATT_SIDE).append("=\"").append(side).append("\" ");
            }
            if (null != protLink) {
                sb.append(TAG_ATT_LINK).append("=\"").append(xmlEncode(protLink.toString())).append("\" ");
            }
            
            sb.append("/>");
        }

        return sb.toString();
    }


    private String zSideInfoXml(  ) {
        String s = "";
        
        // No Z element is written without a Z port.
        if (null != getZPort(  )) {
            s = sideInfo("z", getZLink(  ), getZPort(  ));
        }
        
        return s;
    }


    private String sideInfo(String side, MOID link, MOID port) {
        StringBuffer sb = new StringBuffer(  );
        
        // Without a port no element is written; the link attribute is optional.
        if (null != port) {
            sb.append("<").append(TAG_SIDE).append(" ").
                    append(TAG_ATT_SIDE).append("=\"").append(side).append("\" ");
                    
            if (null != link) {
                sb.append(TAG_ATT_LINK).append("=\"").append(xmlEncode(link.toString(  ))).append("\" ");
            }
                    
            // The port value's closing quote is left open. The opposing-NE appends start with '"
            // ', and the final append closes with '"/>'.
            sb.append(TAG_ATT_PORT).append("=\"").append(xmlEncode(port.toString(  )));
                    
            // Side is matched case-insensitively, and only the opposing NE of that side is
            // written.
            if ("a".equals(side.toLowerCase(  )) && null != getAOpposingNe(  )) {
                sb.append("\" ").append(TAG_ATT_A_OPPOSING_NE).append("=\"").append(xmlEncode(getAOpposingNe(  ).toString(  )));
            }
            if ("z".equals(side.toLowerCase(  )) && null != getZOpposingNe(  )) {
                sb.append("\" ").append(TAG_ATT_Z_OPPOSING_NE).append("=\"").append(xmlEncode(getZOpposingNe(  ).toString(  )));
            }
            
            sb.append("\"/>");
        }
        
        return sb.toString(  );
    }

    private String aSideInfoXml(  ) {
        String s = "";
        
        // The A side is skipped only when exactly one of Z link and Z port is set and A link and A
        // port are not both set. For example, Z port set with Z link and A link null gives no A
        // element. sideInfo also writes nothing without an A port.
        if ((null != getZLink(  ) && null != getZPort(  )) ||
            (null == getZLink(  ) && null == getZPort(  )) ||
            (null != getALink(  ) && null != getAPort(  ))) {
            s = sideInfo("a", getALink(  ), getAPort(  ));
        }
        
        return s;
    }


    private String endpointInfoXml(  ) {
        StringBuffer sb = new StringBuffer(  );
        sb.append("<").append(TAG_ENDPOINT).append(" ").
                append(TAG_ATT_VALUE).append("=\"");
                
        boolean a = isAEndPoint(  );
        boolean z = isZEndPoint(  );    
            
        // If both flags are set, side a is reported.
        if (!a && !z) {
            sb.append("false");
        }
        else if (a) {
            sb.append("true\" ").append(TAG_ATT_SIDE).append("=\"").append("a");
        }
        else if (z) {
            sb.append("true\" ").append(TAG_ATT_SIDE).append("=\"").append("z");
        }
        else {
            sb.append("indeterminable");
        }
        
        // Counts go through StringBuffer.append(Object), so a missing count is written as the text
        // null.
        if (a || z) {
            sb.append("\" ").append(TAG_ATT_LINK_COUNT).append("=\"").
                    append(getTotalLinkCount()).
                    append("\" ").append(TAG_ATT_XC_COUNT).append("=\"").
                    append(getTotalXcCount(  )).
                    append("\" ").append(TAG_ATT_WANMAP_COUNT).append("=\"").
                    append(getTotalWanSdhCount(  ));
        }
        
        // Closes the value attribute or, for an endpoint, the wansdh_count attribute.
        sb.append("\"/>");
        
        return sb.toString(  );
    }

}
