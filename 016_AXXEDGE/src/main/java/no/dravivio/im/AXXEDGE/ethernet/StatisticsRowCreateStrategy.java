/*
 * Creates a statistics row on the device over SNMP, adapting the generic create-and-go row
 * strategy to three port access modes: ROS, LANX and WANX. invoke first calls init, which reads
 * the DataSource IfIndex from the attribute list, picks the mode by probing the agent, derives the
 * interface index, rejects an index already in the mode's table and adds it as the Index
 * attribute. Varbinds are then built from the row status column plus each mapped attribute, and
 * checkTable renames the etherStats columns to the mode's table. setAttributes sends them, sends
 * status 1 in ROS mode only, and builds the MOID of the new row. The three mode flags are instance
 * state set in init and read by every later step, so init must run first.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpBeanMapping;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.strategy.ComplexTableEntry;
import no.dravivio.il.snmp.strategy.IndexEntry;
import no.dravivio.il.snmp.strategy.RowCreateAndGoEntry;
import no.dravivio.il.snmp.strategy.RowCreateAndGoStrategy;
import no.dravivio.im.common.IfIndex;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OperationException;

import org.apache.log4j.Category;

public class StatisticsRowCreateStrategy extends RowCreateAndGoStrategy
{
    /**
     * After resolveMappingType exactly one of these flags is true; ros starts true, so the ROS
     * tables are used until a mode is resolved.
     */
    protected boolean ros  = true;
    protected boolean lanx = false;
    protected boolean wanx = false;
    protected static Category cat =
       Category.getInstance("im.AXXEDGE.ethernet.StatisticsRowCreateStrategy");

    public void init(Object[] params, SnmpAdapter adapter,
                     OperationMappingEntry opEntry)
    {
       // params[1] must be an AttributeList whose DataSource value is an IfIndex. The mode is
       // resolved before calculateIfIndex because the WANX branch may set a positive index, which
       // calculateIfIndex then keeps; validation needs the mode to pick its table.
       AttributeList attributes = (AttributeList)params[1];
       Attribute ds = attributes.getAttribute("DataSource");
       IfIndex oidVal = (IfIndex)ds.getValue();
       resolveMappingType(oidVal, adapter);
       oidVal = calculateIfIndex(adapter, oidVal);
       validateIfIndex(adapter, oidVal);
       attributes.add(new Attribute("Index", oidVal.getIfIndex()));
    }

    protected void resolveMappingType(IfIndex oidVal, SnmpAdapter adapter)
    {
       int slot = oidVal.getSlot();
       int port = oidVal.getPort();
       if (slot == 0 || port == 0)
       {
          // A missing slot or port is recovered from the ifIndex in blocks of 16 per slot: ifIndex
          // 37 gives slot (36/16)+1 = 3 and port (36%16)+1 = 5.
          slot = ((oidVal.getIfIndex()-1) / 16) + 1;
          port = ((oidVal.getIfIndex()-1) % 16) + 1;
       }
       Integer layer = null;
       try
       {
          // Any non-null answer from the LANX layer-mode column means LANX. A RemoteException is
          // swallowed and leaves layer null, which falls through to the WAN/LAN probing in
          // getWanxLayer.
          layer = (Integer) adapter.getAttribute(
                getLanXPortLayerModeOid()+slot+"."+port, true,null);
       }
       catch(RemoteException re){}
       if (layer != null)
       {
          //This is LANX
          ros=false;
          lanx=true;
          wanx=false;
       } else
       {
          // getWanxLayer returns 0 for ROS and 1 for WANX. Any other value, such as 2 or a LANX
          // layer value read from the agent, falls to the final ROS default.
          int lr = getWanxLayer(adapter, slot, port);
          if (lr == 0)
          {
             //ROS is used
             ros=true;
             lanx=false;
             wanx=false;
          } else if (lr == 1)
          {
             //WANX is used
             ros=false;
             lanx=false;
             // The index is rewritten inside the slot's block of 16: slot 2 port 3 gives 16+(3-2)
             // = 17, and slot 2 port 17 gives 16+(17-16) = 17.
             wanx=true;

             //if last port on type, data source selection should be empty,
             //and those will not reach here. Those ports that have interfaces
             //will be points to by ROS

             if (port < 5)
             {
                //WAN x 1/x traffic, the first two used by lanx
                //Also, the first port can be LAN x 3/1 which will be rejected earlier
                oidVal.setIfIndex((slot-1)*16+(port-2));
             } else
             {
                //WAN x 2/x traffic, the first and last two used by lanx
                //Also, the last port can be LAN x 3/2 which will be rejected earlier
                oidVal.setIfIndex((slot-1)*16+(port-16));
             }
          } else
          {
             //probably both one and two layer mode lanx, or unknown
             //just set to ros mode to operate receiver, and let this throw exception
             ros=true;
             lanx=false;
             wanx=false;
          }
       }
    }


    public Object invoke(Object[] params, SnmpAdapter adapter,
                         OperationMappingEntry opEntry)
    {
       // Must come first: it sets the mode flags that checkTable and setAttributes read, and it
       // adds Index to the same attribute list iterated below.
       init(params, adapter, opEntry);
       RowCreateAndGoEntry entry = (RowCreateAndGoEntry)opEntry;
       MOID tableMoid = (MOID) params[0];
       String context = tableMoid.getContext();
       AttributeList attributes = (AttributeList) params[1];
       SnmpBeanMapping beanMapping = entry.getBeanMapping();
       String[] indices = getIndices(entry);

       boolean sendIndices = entry.isSendingIndices();
       if (cat.isDebugEnabled()) cat.debug("sendIndices was " + sendIndices);

       String rowStatusOid = entry.getRowStatusOid();

       if (cat.isDebugEnabled())
       {
           cat.debug(
                  "Row create, rowClass="
                + beanMapping.getBeanClassname()
                + ", rowStatusOid="
                + rowStatusOid
                + ", indices="
                + printStrArr(indices)
                + ", values="
                + attributes);
       }

       //add index part
       String oidAppend = createIndexPart(attributes, indices, !sendIndices);

       //find value for create and go
       Integer createVal =
           (Integer)entry.getRowStatusCreateValue();

       // Keys are column name plus index suffix. All keys are built with the etherStats names
       // here, and checkTable renames them for LANX and WANX.
       Map varbinds = new HashMap();
       //this puts invalid varbinds for lanx,needs to be translated to lanx
       varbinds.put(rowStatusOid + oidAppend, createVal);

       //iterate through attribute list and create map for storing in adapter
       Iterator i = attributes.iterator();
       while (i.hasNext())
       {
           Attribute att = (Attribute)i.next();

           String attname = att.getName();
           // Mapping entries are keyed with the MOID context prefix, so the lookup fails without
           // it.
           if (context != null) attname = context + attname;
           // An attribute with no mapping entry is logged and skipped, so the create still goes
           // ahead without that column.
           IndexEntry indexEntry = (IndexEntry)
               beanMapping.getAttributeEntry(attname);
           if (indexEntry != null)
           {
               //find oid of index
               String rootOid = indexEntry.getSnmpOid();

               //find value for oid
               Object adval = toAdapterVal(att.getValue());

               //add to varbinds
               varbinds.put(rootOid+oidAppend,adval);


           } else
           {
                cat.warn("Could not find index mapping entry for attribute "
                      + attname + "[" + beanMapping.getBeanClassname()+"]");
           }
       }

       //set attributes in agent
       return setAttributes(adapter, tableMoid, entry, oidAppend,
                            checkTable(varbinds));
    };

    /**
     * Builds a new map instead of editing vb, because keys are renamed while iterating. For WANX,
     * a key such as etherStatsStatus.5 becomes axxPolicePmRmonWanStatus.5. It then matches
     * RmonWanStatus and becomes axxPolicePmRmonWanRowStatus.5 with value 4. In ROS mode,
     * etherStats keys contain no "RmonStatus", so their names and values pass unchanged.
     */
    protected Map checkTable(Map vb)
    {
       //swap traffic statistics table oids for wan/lan access
       Map varbinds = new HashMap();
       Map oldVbs = vb;
       Iterator i = oldVbs.keySet().iterator();
       while (i.hasNext())
       {
          String key = (String)i.next();
          Object newVB = oldVbs.get(key);
          if (wanx)
          {
            key = key.replaceAll("etherStats","axxPolicePmRmonWan");
          } else if (lanx)
          {
            key = key.replaceAll("etherStats","axxPolicePmRmon");
          }
          //check RmonStatus
          if (key.indexOf("RmonStatus") > 0 ||
              key.indexOf("RmonWanStatus")>0)
          {
            // The value is forced to 4 whatever the caller put in, including the status 1 that
            // setAttributes passes through here.
            key = key.replaceAll("Status","RowStatus");
            newVB = new Integer(4); //createAndGo
          }
          //don't overwrite data source
          if (key.indexOf("DataSource") < 0 ||
              key.indexOf("etherStatsDataSource")>=0)
          {
              // A DataSource key is kept only while still in etherStats form, so the data source
              // column is sent in ROS mode and dropped once renamed for LANX or WANX.
              varbinds.put(key, newVB);
          }
       }
       return varbinds;
    }

    /**
     * Each prefix ends with '.', so slot and port are appended as prefix+slot+"."+port. Because
     * these getters are protected, subclasses can override the column names.
     */
    protected String getWanPortIfIndexOid()
    {
        return "axxEdgeWanPortIfIndex.";
    }
    protected String getLanPortIfIndexOid()
    {
        return "axxEdgeEthPortIfIndex.";
    }
    protected String getWanXPortIfIndexOid()
    {
        return "axxEdgeWanXPortIfIndex.";
    }
    protected String getLanXPortIfIndexOid()
    {
        return "axxEdgeEthLanXPortIfIndex.";
    }
    protected String getLanXPortLayerModeOid()
    {
       return "axxEdgeEthLanXPortL1L2Mode.";
    }

    protected IfIndex calculateIfIndex(SnmpAdapter adapter, IfIndex ifIdx)
    {
        // Only a non-positive index is looked up; a positive one, including one set by the WANX
        // branch, passes through unchanged. Slot and port must both be nonzero, or
        // AttributesOperationException is thrown.
        int ifIndex = ifIdx.getIfIndex();
        if (ifIndex <= 0 && ifIdx != null)
        {
            //all must be set
            int slotI = ifIdx.getSlot();
            int portI = ifIdx.getPort();
            if (slotI == 0 ||portI == 0)
            {
                //all values must be given
                throw new AttributesOperationException("Unable to " +
                    "add interface. Slot or port missing");
            }
            if (ifIndex > 64)
                throw new AttributesOperationException("Illegal IfIndex!");

           //read oid values from axxtreme
           Integer wanInd = null;
           // Lookup order is WAN, then WANX if WAN gave nothing, then LAN, then LANX. Each
           // RemoteException is ignored and just leaves that value null.
           try
           {
               wanInd = (Integer)adapter.getAttribute(
                   getWanPortIfIndexOid()+slotI+"."+portI, true, null);
           } catch(RemoteException re){}
           if (wanInd == null)
           {
               try
               {
                   wanInd = (Integer)adapter.getAttribute(
                       getWanXPortIfIndexOid()+slotI+"."+portI, true, null);
               } catch(RemoteException re){}
           }
           Integer lanInd =null;
           try
           {
               lanInd = (Integer)adapter.getAttribute(
                   getLanPortIfIndexOid()+slotI+"."+portI, true, null);
           } catch(RemoteException re){}
           if (lanInd == null)
           {
               try
               {
                   lanInd = (Integer)adapter.getAttribute(
                  getLanXPortIfIndexOid()+slotI+"."+portI, true, null);
               } catch(RemoteException re){}
           }
           // When no lookup gives a nonzero index, the index is (slot-1)*16+port; slot 3 port 5
           // gives 37. Otherwise the nonzero WAN value wins over the LAN value.
           if ((wanInd == null || wanInd.intValue() == 0) &&
               (lanInd == null || lanInd.intValue() == 0))
            {
                //no interface
                ifIndex = (slotI-1)*16+portI;
            } else
            {
                if (wanInd != null && wanInd.intValue() != 0) ifIndex = wanInd.intValue();
                else if (lanInd !=null) ifIndex = lanInd.intValue();
            }
        }
        ifIdx.setIfIndex(ifIndex);
        return ifIdx;
    }

    /**
     * Returns {table, index column, data source column} for the current mode; LANX is the final
     * else, reached when neither ros nor wanx is set.
     */
    protected String[] getIfIndexValidationParams()
    {
        if (ros)
        {
          //{table, index and datasource oids}
          String[] params = { "etherStatsTable", "etherStatsIndex",
                              "etherStatsDataSource" };
          return params;
        } else if (wanx)
        {
          String[] params = {"axxPolicePmRmonWanTable.", "axxPolicePmRmonWanIndex",
                             "axxPolicePmRmonWanIndex" };
          return params;
        } else
        {
          String[] params = {"axxPolicePmRmonTable.", "axxPolicePmIndex",
                             "axxPolicePmIndex" };
          return params;
        }
    }

    protected void validateIfIndex(SnmpAdapter adapter, IfIndex ifIdx)
    {
       Integer newIndex = new Integer(ifIdx.getIfIndex());
       String[] params = getIfIndexValidationParams();
       //check if interface is used
       //table keeps track of datasource indices
       String[] colOids = new String[] {params[1], params[2]};
       SnmpTable dsTable = adapter.getTable(params[0], colOids,-1,null);
       // Only column 0, the index column, is compared. An empty table passes, and any row equal to
       // the new index throws OperationException.
       for (int i=0;i<dsTable.getRowCount(); i++)
       {
           Integer idx = (Integer) dsTable.getValueAt(i, 0);
           if (idx.intValue() == newIndex.intValue())
           {
               throw new OperationException("The entry " + idx + " is used!");
           }
       }
    }

    /**
     * A null result from the first set means the create failed and throws. A non-null result leads
     * to status 1, passed through checkTable, which is sent only in ROS mode. In LANX and WANX the
     * first result stands, and the renamed map is kept only to find the table name below.
     */
    protected Object setAttributes(SnmpAdapter adapter, MOID tableMoid,
                                   RowCreateAndGoEntry entry,
                                   String oidAppend, Map varbinds)
    {
        MOID result = null;

        if (cat.isDebugEnabled()) cat.debug("values to adapter: "
                                                + varbinds);
        Map adapterResult = adapter.setAttributes((HashMap)varbinds,
                                                  this);
        if (cat.isDebugEnabled()) cat.debug("adapter result: "
                                            + adapterResult);
        if (adapterResult != null)
        {
           varbinds.clear();
           //now set status to valid
           varbinds.put(entry.getRowStatusOid()+oidAppend,
               toAdapterVal(new Integer(1)));
           varbinds = checkTable(varbinds);
           if (ros) adapterResult = adapter.setAttributes((HashMap)varbinds, this);
           if (adapterResult != null)
           {
                  //must create moid!
                  //find containing table and add index (oidAppend)

                  MappingEntry containingAtt =
                      entry.getBeanMapping().getContainingAttribute();
                  String tableOid = "";
                  if (containingAtt instanceof ComplexTableEntry)
                  {
                     tableOid = ((ComplexTableEntry)containingAtt).getSnmpOid();
                  } else
                  {
                     cat.error("Could not find table entry oid after row added! Use getRows() on table mbean");
                     cat.error("Entry was of type " +
                               containingAtt.getClass().getName() + "!!!!");
                  }
                  // For a comma-separated table list, the status key is turned into its Entry name
                  // to pick one item: axxPolicePmRmonRowStatus.5 gives axxPolicePmRmonEntry. The
                  // list is then cut from that name to the next comma.
                  if (tableOid.indexOf(",")>=0)
                  {
                          //list of entries (strange). need filter
                          String statusEntry =
                                   (String)varbinds.keySet().toArray()[0];
                          if (statusEntry.indexOf("RowStatus")>=0)
                          {
                              statusEntry = statusEntry.replaceAll("RowStatus",
                                                                   "Entry");
                          } else
                          {
                              statusEntry = statusEntry.replaceAll("Status",
                                                                   "Entry");
                          }
                          statusEntry = statusEntry.substring(0,
                                          statusEntry.indexOf("."));
                          int entryIndex = tableOid.indexOf(statusEntry);
                          tableOid = tableOid.substring(entryIndex);
                          if (tableOid.indexOf(",")>=0)
                          {
                              tableOid = tableOid.substring(0,tableOid.indexOf(","));
                          }
                  }

                  String rowClassName =
                           entry.getBeanMapping().getBeanClassname();
                  String context = null;
                  // A tableOid of the form prefix:table;context is split into table and context,
                  // and a nonempty context is written as <context> in front of the row id.
                  if (tableOid.indexOf(":") > 0)
                  {
                          int contextStart = tableOid.indexOf(";");
                          if (contextStart >=0)
                          {
                              context = tableOid.substring(
                                             contextStart+1);
                          } else
                          {
                              contextStart = tableOid.length();
                          }
                          tableOid = tableOid.substring(
                                            tableOid.indexOf(":")+1,
                                            contextStart);
                  }
                  if (context != null && context.length()>0)
                  {
                      context = "<"+context+">";
                  } else context = "";
                  // The first character of oidAppend is dropped. If oidAppend is ".5" and tableOid
                  // is "etherStatsTable" with no context, rowid is "etherStatsTable:5".
                  String rowid =
                      context+tableOid+":"+oidAppend.substring(1);
                  result = new MOID(rowClassName,
                                    rowid, tableMoid.getResourceId());
           } else
           {
               throw new OperationException(
                "Row creation failed. Check parameters and config");
           }
        } else
        {
            throw new OperationException(
                "Row creation failed. Check parameters and config");
        }


         return result;

    }

    protected int getWanxLayer(SnmpAdapter adapter, int slot, int port)
    {
        // A WAN or LAN port ifIndex answer means ROS (0). Port 4 gives 1. Ports 1 to 3 return the
        // LANX layer of port-2, or 0 if unread. Ports 17 and 18 give 1, ports above 18 return the
        // LANX layer of port-16 or 0, and ports 5 to 16 give 2.
        String oid = getWanPortIfIndexOid() +slot+"."+port;
        Integer ifindex = null;
        try
        {
            ifindex = (Integer)adapter.getAttribute(oid, true, null);
        } catch(RemoteException re){}
        if (ifindex != null) return 0;//this is ROS access!

        //yetanother check
        oid = getLanPortIfIndexOid() +slot+"."+port;
        try
        {
           ifindex = (Integer)adapter.getAttribute(oid, true, null);
        } catch(RemoteException re){}
        if (ifindex != null) return 0;//this is ROS access!

        if (port < 5)
        {

            if (port == 4) return 1;//Incomplete result should be wanx

            //check lanx mode
            oid = getLanXPortLayerModeOid() +slot+"."+(port-2);//first port not LAN
            Integer lanxLayer =null;
            try
            {
              lanxLayer = (Integer)adapter.getAttribute(oid, true, null);
            } catch(RemoteException re){}
            if (lanxLayer != null) return lanxLayer.intValue();
            return 0;
        } else if (port > 16)
        {
            if (port < 19 && port > 16)
            {
              return 1; //wan x 2/x
            } else if (port <= 16)
            {
               return 2;
            } else
            {
               //check lanx mode
               oid = getLanXPortLayerModeOid() +slot+"."+(port-16);//first port not LAN
               Integer lanxLayer =null;
               try
               {
                 lanxLayer = (Integer)adapter.getAttribute(oid, true, null);
               } catch(RemoteException re){}
               if (lanxLayer != null) return lanxLayer.intValue();
               return 0;
            }
        } else
        {
            return 2;
        }
    }
}
