/*
 * Presents a management interface's DCC channels as an editable table and writes edits back to the
 * device. getValue walks the ManagementDCC MBean table. A transformer turns each row's device
 * DccMode and linked IP configuration into one display Mode plus IP address, mask and description,
 * and caches that IP configuration by row Id. setValue collects edits by row Id in editMap. commit
 * later writes each pending row back as DccMode on the DCC row and as IpAddressType, address, mask
 * and description on the row's IP configuration object. Rows that commit with no failure leave
 * editMap, and clear empties both maps.
 */
package no.dravivio.bs.mcn.ne.att;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import no.dravivio.bs.mcn.MCNEngine;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.IPAddress;
import no.dravivio.im.common.wfm.TableView;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTable;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;

import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.map.LinkedMap;

public class AXXMETRODccEncapsulationTable extends AbstractManagementInterfaceChildAttribute implements TableView
{
    private String [] dccAtts = {"Id", "DccType", "DccMode", "Mode", "Slot", "Port", "IpAddress", "SubnetMask", "Description"};
    private AXXMETRODccTransparencyTable transparency;
    /**
     * Pending edits keyed by row Id MOID; each value holds Id plus every attribute set for that
     * row since its last successful commit, and LinkedMap keeps insertion order, so commit handles
     * rows in the order they were first edited.
     */
    private Map editMap = new LinkedMap();
    /**
     * IP configuration lists read by getValue for unedited rows, keyed by row Id; used to fill in
     * IP fields when a row later shown from the edit map carries an IpAddress.
     */
    private Map cachedIpAtts = new LinkedMap();
    /**
     * Constraint holding the single value 101 labelled Undefined, built in the constructor.
     */
    protected AxxEnumConstraint undefConstraint;
    /**
     * Columns reported by getAllColumnNames, with Id as the row key.
     */
    protected static final String[] WIZ_COLUMNS = new String[]{"Id", "Mode", "IpAddress", "SubnetMask", "Description"};

    public AXXMETRODccEncapsulationTable(AXXMETRODccTransparencyTable trans)
    {
        super("DccTable", "DCC_CHANNELS", null);
        this.transparency = trans;
        this.undefConstraint = new AxxEnumConstraint();
        undefConstraint.addValue(101, "Undefined", "undefined");
    }

    public List getAllColumnNames()
    {
        return Arrays.asList(WIZ_COLUMNS);        
    }

    /**
     * Drops pending edits and cached IP configuration along with the superclass state, so a later
     * getValue shows every row as read from the device.
     */
    public void clear()
    {
        super.clear();
        cachedIpAtts.clear();
        editMap.clear();
    }

    /**
     * A new empty map on every call, so nothing put into it is kept; commit reads only the edit
     * map.
     */
    public Map getAddMap()
    {
        return new HashMap();
    }

    /**
     * Same as getAddMap: a fresh empty set each call, never read back.
     */
    public Set getDeleteSet()
    {
        return new TreeSet();
    }

    public Map getEditMap()
    {
        return editMap;
    }

    /**
     * Writes each pending row in two calls: DCC attributes to the row's own MOID, IP attributes to
     * the MOID its IpDccConfiguration refers to. Failures go to fb and are counted per row without
     * stopping the loop; returns true only when every pending row committed without a failure.
     */
    public boolean commit(IStatusFeedback fb)
    {
        boolean rc = true;
        // Ids of rows whose reads and writes all succeeded; only these are removed from the edit
        // map afterwards.
        Stack done = new Stack();
        ManagementServer ms = getManagementServer();
        try
        {
            Iterator iter = getEditMap().values().iterator();
            while(iter.hasNext())
            {
                int fails = 0;
                AttributeList atts = (AttributeList) iter.next();
                AxxEnum mdccMode = null;
                AxxEnum ipAddrType = null;

                IPAddress theIpAddress = (IPAddress) atts.getValue("IpAddress");
                IPAddress theSubnetMask = (IPAddress) atts.getValue("SubnetMask");

                MOID id = (MOID) atts.getValue("Id");
                // Resolved before any write; null when the reference cannot be read, since
                // getIpConfig logs and swallows that error.
                MOID ipCfg = getIpConfig(ms, id);
                AxxEnum mode = (AxxEnum) atts.getValue("Mode");
                AttributeList dccAtts = new AttributeList();
                AttributeList ipAtts = new AttributeList();

                // Display mode to device values: 101 gives DCC mode 1 (not used); 103 and 104 give
                // DCC mode 2 with IP type 1 (un-numbered); 105 and 106 give DCC mode 2 with IP
                // type 2 (numbered). For any other mode, such as 102 (transparency), a warning is
                // logged and neither enum is written.
                if(null != mode)
                {
                    mdccMode = new AxxEnum(1, "DCC_MODE" );
                    ipAddrType = new AxxEnum(2, "IP_ADDRESS_TYPE" );

                    switch(mode.value())
                    {
                        case MCNEngine.METRODCC_ENCAP_MODE_NOT_USED:
                            // not used
                            mdccMode.setValue(1);
                            break;
                        case MCNEngine.METRODCC_ENCAP_MODE_IPUN_PPPCRC16:
                            // ip un-numbered
                            mdccMode.setValue(2);
                            ipAddrType.setValue(1);
                            break;
                        case MCNEngine.METRODCC_ENCAP_MODE_IPUN_PPPCRC32:
                            // ip un-numbered
                            mdccMode.setValue(2);
                            ipAddrType.setValue(1);
                            break;
                        case MCNEngine.METRODCC_ENCAP_MODE_IP_PPPCRC16:
                            // ip numbered
                            mdccMode.setValue(2);
                            ipAddrType.setValue(2);
                            break;

                        case MCNEngine.METRODCC_ENCAP_MODE_IP_PPPCRC32:
                            // ip numbered
                            mdccMode.setValue(2);
                            ipAddrType.setValue(2);
                            break;
                        default:
                            log.warn("Don't know how to commit changes to DCC encapsulation: " + mode.getLabel());
                            mdccMode = null;
                            ipAddrType = null;
                    }
                }

                if ( null != ipAddrType && 2 == ipAddrType.value() )
                {
                    // only set ip address and subnet if IP Addr type is set explicitly to numbered:
                    String s = (String) atts.getValue("Setup");
                    String ip = null;
                    String mask = null;
                    if(null != s && -1 < s.indexOf('/'))
                    {
                        String [] ipAndMask = s.split("/");
                        ip = ipAndMask[0];
                        mask = ipAndMask[1];
                    }

                    if(null != ip)
                    {
                        theIpAddress = new IPAddress(ip);
                    }
                    if(null != mask)
                    {
                        theSubnetMask = new IPAddress(mask);
                    }
                }

                // For the not-used mode, ipAddrType keeps its initial value 2, so Setup is still
                // parsed above and IpAddressType is still added here, but the IP write below is
                // skipped because DccMode is 1.
                if(null != mdccMode)
                {
                    dccAtts.set("DccMode", mdccMode );
                    if(null != ipAddrType)
                    {
                        ipAtts.set("IpAddressType", ipAddrType);
                    }
                }

                if(null != theIpAddress)
                {
                    try
                    {
                        // Reads the current IpAddress object from the IP configuration and gives
                        // it the new address text, so the object written back is the one the
                        // device returned; a failed read counts as a failure for the row.
                        IPAddress tmp = (IPAddress) ms.getAttribute(ipCfg, "IpAddress");
                        tmp.setIPAddress(theIpAddress.toString());
                        ipAtts.set("IpAddress", tmp);
                    }
                    catch(MBeanException me)
                    {
                        fb.setStatusText("FAIL: " + me.getTargetException().getMessage());
                        fails++;
                    }
                }

                if(null != theSubnetMask)
                {
                    ipAtts.set("SubnetMask", theSubnetMask);
                }

                // Sends the remaining edited attributes to the right target: Description goes to
                // the IP configuration, the four handled above are left out, and any other name is
                // written to the DCC row unchanged.
                for (Iterator iterator = atts.iterator(); iterator.hasNext();)
                {
                    Attribute att = (Attribute)iterator.next();
                    if("Description".equals(att.getName()))
                    {
                        // -- description is stored in the ip table
                        ipAtts.set("Description", att.getValue());
                    }
                    else if( !"Mode".equals(att.getName())
                             && !"Id".equals(att.getName())
                             && !"IpAddress".equals(att.getName())
                             && !"SubnetMask".equals(att.getName()) )
                    {
                        dccAtts.set(att.getName(), att.getValue());
                    }
                }

                // Skipped when nothing maps to the DCC row, for example when the mode fell into
                // the default branch and only Mode and IP fields were edited.
                if(!dccAtts.isEmpty())
                {
                    fb.setStatusText("Updating DCC Encapsulation row: " + IMUtil.getInstance().getLabel(id));
                    try
                    {
                        ms.setAttributes(id, dccAtts);
                    }
                    catch(MBeanException e)
                    {
                        fails++;
                        fb.setStatusText( "FAIL: " + e.getTargetException().getMessage());
                    }
                }

                if(null != ipAtts
                   && !ipAtts.isEmpty()
                   && ( null == mdccMode || (null != mdccMode && 1 != mdccMode.value()) )) // skip ip information if the channel is not used
                {
                    fb.setStatusText("Updating IP configuration for DCC Encapsulation row: " + IMUtil.getInstance().getLabel(id));
                    try
                    {
                        ms.setAttributes(ipCfg, ipAtts);
                    }
                    catch(MBeanException e)
                    {
                        fails++;
                        fb.setStatusText( "FAIL: " + e.getTargetException().getMessage());
                    }
                }

                // A row with any failed read or write stays in the edit map, so a later commit
                // tries it again.
                if( 0 == fails )
                {
                    done.push(id);
                }
            }
        }
        finally
        {
            // Computed before any removal, and true only if every pending row reached done.
            // Because this runs in finally, an exception escaping the loop still removes the rows
            // that finished before it.
            rc = done.size() == editMap.size();
            Iterator iter = done.iterator();
            while(iter.hasNext())
            {
                Object k = iter.next();
                getEditMap().remove(k);
            }
        }
         return rc;
    }

    /**
     * Follows the row's IpDccConfiguration reference to the MOID of its IP configuration object;
     * returns null and logs a warning when the read fails.
     */
    private MOID getIpConfig(ManagementServer ms, MOID id)
    {
        MOID rc = null;
        try
        {
            AttRef r = (AttRef) ms.getAttribute(id, "IpDccConfiguration");
            rc = r.getMoid();
        }
        catch(MBeanException e)
        {
            log.warn("Unable to resolve IpDccConfiguration for " + IMUtil.getInstance().getLabel(id),
                     e.getTargetException() );
        }
        return rc;
    }

    /**
     * Merges the new values into the pending row for the same Id, so repeated edits of one row
     * accumulate. Id is removed from the caller's list and kept as the map key and in the pending row.
     */
    public void setValue(Object data)
    {
        AttributeList newData = (AttributeList) data;
        MOID id = (MOID) newData.getValue("Id");

        // The first edit of a row creates its pending list, seeded with Id and stored under that
        // Id; later edits merge into the same list.
        AttributeList row = (AttributeList) editMap.get(id);
        if(null == row)
        {
            row = new AttributeList();
            row.set("Id", id);
            editMap.put(id, row);
        }

        newData.remove("Id");
        row.setAll(newData);
    }

    /**
     * Returns an iterator over the ManagementDCC table rows, each passed through the transformer
     * below as it is read; any exception while building it is rethrown unchecked.
     */
    public Object getValue()
    {
        MOID tableMoid = null;
        AxxIterator it = null;
        try
        {
            AttRef r = (AttRef) getManagementServer().getAttribute(getManagementIFMOID(), "ManagementDCC");
            final AxxMBTableMBean table = (AxxMBTableMBean)IMLookup.createProxy(r.getMoid());
            // Only these three columns are read per row; the rest of each display row is derived
            // in transform.
            String [] mgtDccAtts = {"Id", "DccMode", "IpDccConfiguration"};
            it = new AxxMBTable.MBeanTableIterator(table, getManagementServer(), mgtDccAtts);
            it = new AxxIteratorWrapper(it, new Transformer()
            {
                public Object transform(Object data)
                {
                    AttributeList atts = (AttributeList) data;
                    MOID id = (MOID) atts.getValue("Id");

                    // A row with pending edits is shown from the edit map, not the device, so
                    // uncommitted edits stay visible.
                    AttributeList editAtts = (AttributeList) editMap.get(id);
                    if(null != editAtts)
                    {
                        // A new list replaces the device row, so only the edited attributes and Id
                        // appear, plus the cached IP configuration when an IpAddress was edited.
                        atts = new AttributeList();
                        atts.addAll(editAtts);
                        if(null != atts.getValue("IpAddress"))
                        {
                            atts.addAll((AttributeList) cachedIpAtts.get(atts.getValue("Id")));
                        }
                    }
                    else
                    {
                        AttributeList ipCfg = null;
                        try
                        {
                            AttRef r = (AttRef) getManagementServer().getAttribute(id, "IpDccConfiguration");
                            ipCfg = getManagementServer().getAttributes(r.getMoid(), new String [] {"IpEncapsulation",
                                                                                                    "IpAddressType",
                                                                                                    "Description",
                                                                                                    "IpAddress",
                                                                                                    "SubnetMask"});
                        }
                        catch(MBeanException me)
                        {
                            // A failed IP configuration read yields an empty list, so no IP fields
                            // are set below and the mode falls to the default branch unless
                            // transparency or DccMode 1 applies.
                            ipCfg = new AttributeList();
                        }

                        AxxEnumConstraint c = new AxxEnumConstraint();
                        AxxEnum mode =(AxxEnum) atts.getValue("DccMode");
                        // Starts as the raw device DccMode value under an empty constraint; each
                        // branch below sets the value and the choices offered to the user.
                        AxxEnum modeValue = new AxxEnum(mode.value(), c);
                        // Transparency is checked first: a channel used by the transparency table,
                        // or with device DccMode 4, is offered only the transparency choice.
                        if ( transparency.isUsedInTransparency((MOID) atts.getValue("Id"))
                             || 4 == mode.value() )
                        {
                            c.addValue(MCNEngine.METRODCC_ENCAP_MODE_TRANSPARENCY, "transparency", "DCC channel used for network transparency");
                            modeValue = new AxxEnum(MCNEngine.METRODCC_ENCAP_MODE_TRANSPARENCY, c);
                            modeValue.setDynamicConstraint(c);
                        }
                        else if(1 == mode.value())
                        {
                            addEncapsulationConstraints(c);
                            modeValue = new AxxEnum(MCNEngine.METRODCC_ENCAP_MODE_NOT_USED, c);
                            modeValue.setDynamicConstraint(c);
                        }
                        else
                        {
                            AxxEnum ipType = (AxxEnum) ipCfg.getValue("IpAddressType");

                            addEncapsulationConstraints(c);
                            modeValue.setDynamicConstraint(c);

                            // IP modes are always shown as the CRC32 variants, for example
                            // IpAddressType 2 gives IP_PPPCRC32. A missing IpAddressType counts as
                            // 0 and keeps the raw device value, with a warning.
                            switch(null == ipType ? 0 : ipType.value())
                            {
                                case 1:
                                    // un-numbered
                                    modeValue.setValue(MCNEngine.METRODCC_ENCAP_MODE_IPUN_PPPCRC32);
                                    break;
                                case 2:
                                    // numbered
                                    modeValue.setValue(MCNEngine.METRODCC_ENCAP_MODE_IP_PPPCRC32);
                                    break;
                                default:
                                    log.warn("Un-handled IP type: " + ipType);
                            }
                        }

                        atts.set("Mode", modeValue);

                        IPAddress setupValue = (IPAddress) ipCfg.getValue("IpAddress");
                        IPAddress tmp = (IPAddress) ipCfg.getValue("SubnetMask");
                        // Cached whether or not the read succeeded, so an edited row shown later
                        // gets these IP fields back.
                        cachedIpAtts.put(id, ipCfg);

                        if(null != setupValue && !"0.0.0.0".equals(setupValue.toString()))
                        {
                            atts.set("IpAddress", setupValue);
                            atts.set("SubnetMask", tmp);
                        }
                        if(null != tmp && !"0.0.0.0".equals(tmp.toString()))
                        {
                            atts.set("IpAddress", setupValue);
                            atts.set("SubnetMask", tmp);
                        }

                        String description = (String) ipCfg.getValue("Description");
                        atts.set("Description", description);
                    }
                    return atts;
                }

                // Choices offered to channels outside transparency; the CRC16 variants are not
                // among them.
                private void addEncapsulationConstraints(AxxEnumConstraint c)
                {
                    c.addValue(MCNEngine.METRODCC_ENCAP_MODE_NOT_USED, "not used", "DCC channel not used");
                    c.addValue(MCNEngine.METRODCC_ENCAP_MODE_IPUN_PPPCRC32, "ip un-numbered", "DCC channel runs in IP-unnummbered");
                    c.addValue(MCNEngine.METRODCC_ENCAP_MODE_IP_PPPCRC32, "ip numbered", "IP-numbered");
                }
            });
            return it;
        }
        catch (Exception e)
        {
            throw new RuntimeException("Could not load MBean table " + tableMoid, e);
        }
    }
}
