/*
 * Collects a snapshot of a network element for the simulator and runs once from startup. It waits
 * for an NE root, loads the SNMP mapping container for its equipment type and builds a live SNMP
 * adapter and a SimAdapter from the same properties. It then walks the NE's managed-object tree
 * and the NE's Alarms object. writeAttributesForMOID splits each MOID's attributes by kind and
 * recurses into struct references, table rows and "parent"/"child" children, storing values keyed
 * by resolved OID string in the shared values map. Each value is read from the management server
 * first and from SNMP second; the first value stored for an OID is kept. The finished map is
 * handed to the SimAdapter in one call.
 */
package no.dravivio.il.cyberons.sim;

import java.util.ArrayList;
import java.util.HashMap;

import no.dravivio.common.as.DefaultBaseService;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpBeanMapping;
import no.dravivio.il.snmp.SnmpFactory;
import no.dravivio.il.snmp.SnmpProperties;
import no.dravivio.il.snmp.strategy.ComplexScalarTypeEntry;
import no.dravivio.il.snmp.strategy.IndexEntry;
import no.dravivio.il.snmp.strategy.ScalarEntry;
import no.dravivio.im.IMLookup;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.IntrospectionException;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.ReflectionException;
import no.dravivio.mgt.TableRef;

/**
 * Reads all configured attributes from a NE and hands them to the SimAdapter.
 */
public class SimCollector extends DefaultBaseService {
  /**
   * Looked up by name in startup and used only to obtain cybadapter.
   */
  SnmpFactory snmpFactory;
  
  /**
   * Live SNMP adapter for the NE, used as the fallback value source and passed to
   * MappingEntry.getOID when OIDs are resolved.
   */
  SnmpAdapter cybadapter;
  
  /**
   * Receives the whole values map once, in the finally block of startup.
   */
  SimAdapter simadapter;
  
  /**
   * Stays null when getNeMOID is interrupted, in which case startup returns before anything else
   * is set up.
   */
  MOID neMoid = null;
  
  String eqType = null;
  
  /**
   * Holds SnmpBeanMapping objects keyed by MOID context plus class name, for the NE's equipment
   * type.
   */
  ConfigContainer<?> snmpMappingContainer = null;
  
  /**
   * Maps resolved OID string to value; created in startup before any collection, and every insert
   * goes through addAttributeEntry.
   */
  HashMap<String, Object> values;
  
  @Override
  public void startup() {
    super.startup();
    // Blocks, polling every 5 seconds until an NE root exists; null means the thread was
    // interrupted.
    neMoid = getNeMOID();
    if (neMoid == null) return;
    eqType = IMLookup.getMS().getEquipmentType(neMoid.getResourceId());
    
    // Calls getNeMOID again, so this blocks for at least another 5 seconds.
    snmpMappingContainer = getSnmpMappingContainer();
    // getNeMOID restores the interrupt flag before returning null, so this check catches an
    // interrupt during the second wait.
    if (Thread.currentThread().isInterrupted()) return;
    
    values = new HashMap<String, Object>();
    try {
      snmpFactory = (SnmpFactory) ServiceLocator.getInstance().lookup("SnmpFactory", true);
      // The same properties object feeds both adapters, so both address the same NE resource and
      // carry the same equipment id.
      SnmpProperties props = new SnmpProperties(neMoid.getResourceId().getId(), "public", 2, 5000);
      props.setEqId(eqType);
      cybadapter = snmpFactory.getAdapter(props);
      simadapter = new SimAdapter(props);
      
      // The NE tree is collected before the Alarms object; since the first stored value per OID
      // wins, NE-tree values take precedence for shared OIDs.
      writeAttributesForMOID(neMoid, snmpMappingContainer);
      
      // The result may be null, which writeAttributesForMOID ignores by returning at once.
      MOID trapLog = IMLookup.queryOne(new MOID("no.dravivio.im.Alarms", null, neMoid.getResourceId()));
      writeAttributesForMOID(trapLog, snmpMappingContainer);
      
      
    } catch (InstanceNotFoundException e) {
      e.printStackTrace();
    } catch (IntrospectionException e) {
      e.printStackTrace();
    } catch (ReflectionException e) {
      e.printStackTrace();
    } catch (OperationException e) {
      e.printStackTrace();
    } catch (MBeanException e) {
      e.printStackTrace();
    } catch (NullPointerException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    } catch (EnvironmentException e) {
      e.printStackTrace();
    } finally {
      // Runs even after an exception, so whatever was collected before the failure is still
      // written; simadapter is null only if setup failed before it was built.
      if (simadapter != null) {
        simadapter.setAttributes(values, null, true);
      }
      System.out.println("Finished!");
    }
  }
  
  /**
   * Collects all attributes for a MOID, its struct and table rows and its
   * children into the attribute map that is later written to the SimAdapter.
   * @param moid MOID
   * @param snmpMappingContainer container holding the SNMP bean mappings
   * @throws OperationException
   * @throws MBeanException
   * @throws NullPointerException
   * @throws ClassNotFoundException
   */
  public void writeAttributesForMOID(MOID moid, ConfigContainer snmpMappingContainer) 
          throws OperationException, MBeanException, NullPointerException,
          ClassNotFoundException  {
    // A missing MOID or missing MBeanInfo ends this branch of the walk silently.
    if (moid == null) return;
    MBeanInfo info = getMBeanInfo(moid);
    if (info == null) return;
    MBeanAttributeInfo[] beanAttList = info.getAttributes();
    // beanMapping is null when the class has no mapping; simple attributes then fall to the else
    // branch, whose helper returns at once on a null mapping.
    SnmpBeanMapping beanMapping = (SnmpBeanMapping) snmpMappingContainer.get(moid.getContext() + moid.getClassname());
    ArrayList<String> beanMappingAttributeNames = new ArrayList<String>();
    
    // attribute kinds: 0 = simple, 1 = struct, 2 = table
    for (int i = 0; i < beanAttList.length; i++) {
      MBeanAttributeInfo attInfo = beanAttList[i];
      // The name list is passed only to the three-argument helper, which appends to it again.
      beanMappingAttributeNames.add(attInfo.getName());
      if (attInfo.getKind() == 0 
              && beanMapping != null) {
        writeAttributeForKindSimple(moid, attInfo, beanMapping, beanAttList[i]);
      } else if (attInfo.getKind() == 1) {
        writeAttributesForKindStruct(moid, attInfo);
      } else if (attInfo.getKind() == 2) {
        writeAttributesForKindTable(moid, attInfo);
      } else {
        // Reached for kinds other than 0, 1 and 2, and for simple attributes without a mapping;
        // with a mapping it reprocesses every attribute of the MOID.
        writeAttributesForSnmpWithNoBeanMapping(moid, beanMapping, beanMappingAttributeNames);
      }
    }
    // When the mapping has more entries than the bean has attributes, for example 5 entries
    // against 3 attributes, the mapping is swept for index entries that no bean attribute covers.
    if (beanMapping != null && beanAttList.length < beanMapping.getAttEntries().size()) {
      writeAttributesForSnmpWithNoBeanMapping(moid, beanMapping);
    }
    
    // Children are collected depth first after the MOID's own attributes, structs and tables.
    MOID[] children = IMLookup.getRS().getReferencedMBeans(moid, "parent", "child", null);
    if (children != null && children.length > 0) {
      for (int i = 0; i < children.length; i++) {
        IMLookup.query(children[i]);
        writeAttributesForMOID(children[i], snmpMappingContainer);
      }
    }
  }
  
  /**
   * Handles only IndexEntry items; the MBeanInfo lookup just confirms the MOID is still known
   * before reading over SNMP.
   */
  private void writeAttributesForSnmpWithNoBeanMapping(MOID moid, SnmpBeanMapping beanMapping) {
    if (beanMapping == null || beanMapping.getAttEntries() == null) return;
    MBeanInfo info = getMBeanInfo(moid);
    if (info == null) return;
    
    Object[] beanMappingEntries = beanMapping.getAttEntries().toArray();
    
    for (int i = 0; i < beanMappingEntries.length; i++) {
      MappingEntry entry = (MappingEntry) beanMappingEntries[i];
      if (entry != null && entry instanceof IndexEntry) {
        writeAttributeForIndexEntry(moid, entry);
      }
    }
  }
  
  /**
   * The OID is resolved first and nothing is stored if that fails; a failed SNMP read leaves value
   * null, which addAttributeEntry drops.
   */
  private void writeAttributeForIndexEntry(MOID moid, MappingEntry entry) {
    Object value = null;
    String oidString = getEntryOidString(moid, entry);
    if (oidString == null) return;
    if (entry != null && entry.getSnmpOid() != null) {
      try {
        value = getValueFromCybAdapter(oidString);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    if (values.containsKey(oidString)) return;
    addAttributeEntry(oidString, value);
  }
  
  /**
   * Applies the same simple, struct and table dispatch as writeAttributesForMOID to every
   * attribute, but has no else branch, so unknown kinds stop here.
   */
  private void writeAttributesForSnmpWithNoBeanMapping(MOID moid, 
          SnmpBeanMapping beanMapping, ArrayList<String> beanMappingAttributeNames) {
      if (beanMapping == null || beanMapping.getAttEntries() == null) return;
      MBeanInfo info = getMBeanInfo(moid);
      if (info == null) return;
      MBeanAttributeInfo[] beanAttList = info.getAttributes();
      
      for (int i = 0; i < beanAttList.length; i++) {
        MBeanAttributeInfo attInfo = beanAttList[i];
        beanMappingAttributeNames.add(attInfo.getName());
        if (attInfo.getKind() == 0 
                && beanMapping != null) {
          writeAttributeForKindSimple(moid, attInfo, beanMapping, beanAttList[i]);
        } else if (attInfo.getKind() == 1) {
          writeAttributesForKindStruct(moid, attInfo);
        } else if (attInfo.getKind() == 2) {
          writeAttributesForKindTable(moid, attInfo);
        }
      }
  }

  /**
   * OIDs starting with "NA." are never read over SNMP; they and any read failure give null.
   */
  private Object getValueFromCybAdapter(String oidString) {
    Object value = null;
    try {
      if (oidString != null && !oidString.startsWith("NA.")) {
        value = cybadapter.getAttribute(oidString, true, null);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return value;
  }

  /**
   * Resolves the concrete OID for this MOID from the entry, using the SNMP adapter; any exception
   * gives null, which callers treat as "skip".
   */
  private String getEntryOidString(MOID moid, MappingEntry entry) {
    String oidString = null;
    try {
      oidString = entry.getOID(moid, entry.getAttribute(), true, cybadapter);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return oidString;
  }
  
  /**
   * Three cases: an entry with an SNMP OID is read directly; no entry for "Id" records the row
   * index when the mapping OID ends with "Entry"; no entry for another name sweeps the whole
   * mapping. An entry without an SNMP OID writes nothing.
   */
  private void writeAttributeForKindSimple(MOID moid, MBeanAttributeInfo attInfo, 
          SnmpBeanMapping beanMapping, MBeanAttributeInfo beanAttribute) {
    MappingEntry entry = beanMapping.getAttributeEntry(beanAttribute.getName());
    
    if (entry != null && entry.getSnmpOid() != null) {
      writeAttributeScalarOrIndexEntry(moid, entry, beanAttribute);
    } else if (entry == null && attInfo.getName() != null 
            && attInfo.getName().equals("Id")) {
      if (beanMapping != null) {
        String bmOid = null;
        try {
          bmOid = beanMapping.getOid();
        } catch (Exception e) {}
        if (bmOid != null && bmOid.endsWith("Entry")) {
          writeAttributeForTypeEntry(moid, beanMapping);
        }
      }
    } else if (entry == null && attInfo.getName() != null 
            && !attInfo.getName().equals("Id")) {
      writeAttributeForOtherEntry(moid, beanMapping, beanAttribute);
    }
  }
  
  /**
   * The management server is asked first; SNMP is tried only when that yields null, and it is
   * queried with the entry's raw SNMP OID, while the stored key is the resolved OID.
   */
  private void writeAttributeScalarOrIndexEntry(MOID moid, 
          MappingEntry entry, MBeanAttributeInfo beanAttribute) {
    Object value = null;
    try {
      value =  getValueFromServer(moid, beanAttribute);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (value == null && entry != null && entry.getSnmpOid() != null) {
      try {
        value = getValueFromCybAdapter(entry.getSnmpOid());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    if (value == null) return;
    
    String oidString = getEntryOidString(moid, entry);
    if (oidString == null) return;
    // Only scalar and index entries are stored; other entry types are read but discarded.
    if (entry instanceof ScalarEntry || entry instanceof IndexEntry) {
      if (values.containsKey(oidString)) return;
      addAttributeEntry(oidString, value);
    }
  }
  
  /**
   * Simple attributes go to writeAttributeForOtherKindSimple; each non-simple attribute triggers a
   * full mapping sweep that matches scalar and index entries to bean attributes by name and
   * records the row index for ComplexScalarTypeEntry items. Repeated sweeps are absorbed by the
   * first-value-wins map, and any exception ends the remaining loop.
   */
  private void writeAttributeForOtherEntry(MOID moid, SnmpBeanMapping beanMapping, 
          MBeanAttributeInfo beanAttribute) {
    MBeanInfo info = getMBeanInfo(moid);
    if (info == null) return;
    MBeanAttributeInfo[] beanAttList = info.getAttributes();
    ArrayList<String> beanMappingAttributeNames = new ArrayList<String>();
    
    try {
      for (int i = 0; i < beanAttList.length; i++) {
        MBeanAttributeInfo attInfo = beanAttList[i];
        beanMappingAttributeNames.add(attInfo.getName());
        if (attInfo.getKind() == 0 
                && beanMapping != null) {
          writeAttributeForOtherKindSimple(moid, attInfo, beanMapping, beanAttList[i]);
        } else if (beanMapping != null) {
          Object[] beanMappingEntries = beanMapping.getAttEntries().toArray();
          MBeanAttributeInfo beanAttributeInfo;
          for (int k = 0; k < beanMappingEntries.length; k++) {
            MappingEntry entry = (MappingEntry) beanMappingEntries[k];
            beanAttributeInfo = null;
            if (entry != null && (entry instanceof ScalarEntry || entry instanceof IndexEntry)) {
              for (int j = 0; j < beanAttList.length; j++) {
                if (entry != null && entry.getAttribute().equals(beanAttList[j].getName())) {
                  beanAttributeInfo = beanAttList[j];
                  break;
                }
              }
              // A scalar or index entry whose attribute is not on the bean is skipped.
              if (beanAttributeInfo == null) continue;
              writeAttributeScalarOrIndexEntry(moid, entry, beanAttributeInfo);
            } else if (entry != null && beanMapping != null && entry instanceof ComplexScalarTypeEntry) {
              writeAttributeForTypeEntry(moid, beanMapping);
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * With an SNMP-mapped entry the attribute is written directly; with no entry and a name other
   * than "Id", the mapping is swept in order.
   */
  private void writeAttributeForOtherKindSimple(MOID moid, MBeanAttributeInfo attInfo,
          SnmpBeanMapping beanMapping, MBeanAttributeInfo beanAttribute) {
    MappingEntry entry = beanMapping.getAttributeEntry(beanAttribute.getName());
    String oidString;
    
    if (entry != null && entry.getSnmpOid() != null) {
      if (attInfo == null) return;
      if (attInfo.getKind() == 0 
              && beanMapping != null) {
        writeAttributeScalarOrIndexEntry(moid, entry, beanAttribute);
      }
    } else if (entry == null && beanAttribute.getName() != null 
            && !beanAttribute.getName().equals("Id")) {
      Object[] beanMappingEntries = beanMapping.getAttEntries().toArray();
      MBeanAttributeInfo[] beanAttList = getMBeanInfo(moid).getAttributes();
      MBeanAttributeInfo beanAttributeInfo;
      for (int k = 0; k < beanMappingEntries.length; k++) {
        entry = (MappingEntry) beanMappingEntries[k];
        beanAttributeInfo = null;
        if (entry != null && (entry instanceof ScalarEntry || entry instanceof IndexEntry)) {
          oidString = getEntryOidString(moid, entry);
          for (int j = 0; j < beanAttList.length; j++) {
            if (entry != null && entry.getAttribute().equals(beanAttList[j].getName())) {
              beanAttributeInfo = beanAttList[j];
              break;
            }
          }
          // Unlike the sweep in writeAttributeForOtherEntry, this returns from the method, ending
          // the sweep at the first scalar or index entry that is already stored or has no matching
          // bean attribute.
          if (values.containsKey(oidString) || beanAttributeInfo == null) return;
          writeAttributeScalarOrIndexEntry(moid, entry, beanAttributeInfo);
        }
      }
    }
  }

  /**
   * Returns null on any failure; callers treat null as nothing to collect.
   */
  private MBeanInfo getMBeanInfo(MOID moid) {
    MBeanInfo info = null;
    try {
      info = IMLookup.getMS().getMBeanInfo(moid);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return info;
  }

  /**
   * The table attribute's value is a TableRef; rows come from a proxy for the table MBean, and
   * each row is collected as its own MOID.
   */
  private void writeAttributesForKindTable(MOID moid, MBeanAttributeInfo attInfo) {
    TableRef table = getTableRef(moid, attInfo);
    MOID tableMoid = null;
    if (table != null) {
      tableMoid = table.getMoid();
    }
    if (tableMoid == null) return;
    
    AxxMBTableMBean tableBean = getTableBean(table);
    if (tableBean == null) return;
    MOID[] rows = new MOID[0];
    
    try {
      // If getRows fails, rows stays the empty array and the table contributes nothing.
      rows = tableBean.getRows();
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    for (int j = 0; j < rows.length; j++) {
      try {
        // A failing row is logged and the remaining rows are still collected.
        writeAttributesForMOID(rows[j], snmpMappingContainer);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private AxxMBTableMBean getTableBean(TableRef table) {
    AxxMBTableMBean tableBean = null;
    try {
      tableBean = (AxxMBTableMBean) MBeanProxy.createInstance(table.getMoid(), IMLookup.getMS());
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return tableBean;
  }

  private TableRef getTableRef(MOID moid, MBeanAttributeInfo attInfo) {
    TableRef table = null;
    try {
      table = (TableRef) IMLookup.getMS().getAttribute(moid, attInfo.getName());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return table;
  }

  /**
   * A struct attribute's value is an AttRef naming another MOID, whose attributes are collected
   * recursively with the same mapping container.
   */
  private void writeAttributesForKindStruct(MOID moid, MBeanAttributeInfo attInfo) {
    AttRef att = getAttRef(moid, attInfo);
    
    if (att == null || att.getMoid() == null) return;
    
    try {
      writeAttributesForMOID(att.getMoid(), snmpMappingContainer);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private AttRef getAttRef(MOID moid, MBeanAttributeInfo attInfo) {
    AttRef att = null;
    try {
      att = (AttRef) IMLookup.getMS().getAttribute(moid, attInfo.getName());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return att;
  }
  
  /**
   * Looks up the "snmp" container for the NE's equipment type; returns null if the NE wait is
   * interrupted.
   */
  private ConfigContainer getSnmpMappingContainer() {
    ConfigManager cfgMgr = ConfigManager.Default.lookup();
    MOID ne = getNeMOID();
    if (ne == null) return null;
    return cfgMgr.getContainer("snmp", IMLookup.getMS().getEquipmentType(ne.getResourceId()), false);
  }
  
  private MOID getNeMOID() {
    MOIDList neList = new MOIDList();
    // The list is queried, then the thread sleeps, then the size is checked, so every call waits
    // at least 5 seconds even when an NE already exists.
    while (neList.size() == 0) {
      // Sleeps even after a non-empty list is returned. An interrupt stops polling and returns
      // null.
      neList = IMLookup.getNeRoots();
      try {
        Thread.sleep(5000); // so that we dont try to get until it really is there
      } catch (InterruptedException e) {
        // The interrupt flag is restored so that startup's isInterrupted check can see it.
        Thread.currentThread().interrupt();
        return null;
      }
    }
    
    // Only the first NE root is used.
    return (MOID) neList.get(0);
  }
  
  /**
   * Records a table row's index under the mapping OID plus "." plus the MOID's index part, with
   * the index part itself as the value; for index part 7 and mapping OID "xEntry" the key is
   * "xEntry.7".
   */
  private void writeAttributeForTypeEntry(MOID moid, SnmpBeanMapping beanMapping) {
    if (beanMapping == null) {
      beanMapping = getBeanMapping(moid);
    }
    String attrOid = null;
    try {
      // If beanMapping is still null after the lookup, the exception is swallowed, attrOid stays
      // null and the method returns.
      attrOid = beanMapping.getOid();
    } catch (Exception e) {}
    if (attrOid == null || !attrOid.endsWith("Entry")) return;
    Object value = MOIDUtil.getIndexPart(moid);
    String oidString = attrOid + "." + MOIDUtil.getIndexPart(moid);
    
    if (values.containsKey(oidString)) return;
    addAttributeEntry(oidString, value);
  }

  private SnmpBeanMapping getBeanMapping(MOID moid) {
    return (SnmpBeanMapping) snmpMappingContainer.get(moid.getContext() + moid.getClassname());
  }
  
  /**
   * Sole insert point for values: null keys, null values and already present keys are ignored, so
   * the first value stored for an OID is kept.
   */
  private void addAttributeEntry(String oidString, Object value) {
    try {
      if (!values.containsKey(oidString) 
              && oidString != null && value != null) {
        values.put(oidString, value);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads the attribute by name from the management server; null on failure makes the caller fall
   * back to SNMP.
   */
  private Object getValueFromServer(MOID moid, MBeanAttributeInfo beanAttribute) {
    Object value = null;
    try {
      value = IMLookup.getMS().getAttribute(moid, beanAttribute.getName());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return value;
  }
  
  
}
