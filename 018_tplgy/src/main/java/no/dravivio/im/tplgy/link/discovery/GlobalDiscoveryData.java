/*
 * Shared lookup tables for one discovery run. They hold the NE scope and cross-references between
 * IP addresses, equipment MOIDs, bridge MAC strings and the topology nodes collected per MAC. Each
 * map is guarded by its own monitor, so a single get or put is atomic, but a pair of calls across
 * two maps is not. The constructor seeds the equipment-to-MAC table for every scoped NE. Upload
 * jobs then fill the other maps while resolving OSPF topology rows.
 */
package no.dravivio.im.tplgy.link.discovery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import no.dravivio.im.common.bulk.TopologyNode;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

import org.apache.commons.collections.FastArrayList;
import org.apache.commons.collections.SetUtils;

public class GlobalDiscoveryData {
    private Map ipToNeMoid = new HashMap();   // Map<ip, ne>
    /**
     * Replaced by the constructor argument, so the initial empty list is never returned by getNes.
     */
    private MOIDList nes = new MOIDList();

    private Map neMoidToIp = new HashMap();   // Map<neMOID, ip>

    private Map ipToId = new HashMap();  // Map<ip, mac>
    private Map idToIp = new HashMap();  // Map<mac, ip>
    private Map topologyByRouterId = new HashMap();  // Map<mac,List<TopologyNode>>
    /**
     * Keyed by equipment MOID; values are formatted bridge MAC strings and may be null when no MAC
     * could be read.
     */
    private Map eqToMac = new HashMap();

    /**
     * Sorted, read-only copy of the scope taken at construction, so later changes to the nes list
     * do not change inScope.
     */
    private Set neTree;

    public GlobalDiscoveryData(MOIDList nes) {
        this.nes = nes;
        neTree = SetUtils.unmodifiableSet(new TreeSet(nes));
        Iterator iter = nes.iterator();
        while (iter.hasNext()) {
            MOID ne = (MOID) iter.next();
            // One remote MAC read per NE happens here, before any job runs; a failed read stores
            // null, which getEqByMac skips.
            eqToMac.put(ne, TopologyUploadJob.getNeBridgeIdTranslated(ne));
        }
    }

    public MOID getIpToNeMoid (String ip) {
        synchronized (ipToNeMoid) {
            return (MOID)ipToNeMoid.get(ip);
        }
    }

    public void putIpToNeMoid (String ip, MOID ne) {
        synchronized (ipToNeMoid) {
            ipToNeMoid.put(ip, ne);
        }
    }

    public boolean inScope (MOID ne) {
        return neTree.contains(ne);
    }

    public MOIDList getNes() {
        return nes;
    }

    public String getNeMoidToIp (MOID ne) {
        synchronized (neMoidToIp) {
            return (String)neMoidToIp.get(ne);
        }
    }

    public void putNeMoidToIp (MOID ne, String ip) {
        synchronized (neMoidToIp) {
            neMoidToIp.put(ne, ip);
        }
    }

    public boolean hasIpToNeMoid (String ip) {
        synchronized (ipToNeMoid) {
            return ipToNeMoid.containsKey(ip);
        }
    }

    public String getIpToId (String ip) {
        synchronized (ipToId) {
            return (String)ipToId.get(ip);
        }
    }

    public void putIpToId (String ip, String id) {
        synchronized (ipToId) {
            ipToId.put(ip, id);
        }
    }

    public String getIdToIp (String id) {
        synchronized (idToIp) {
            return (String)idToIp.get(id);
        }
    }

    public void putIdToIp (String ip, String id) {
        synchronized (idToIp) {
            idToIp.put(ip, id);
        }
    }

    /**
     * Iterates a snapshot of the per-MAC lists taken under the lock; the lists themselves are the
     * live shared objects.
     */
    public Iterator getTopology () {
        synchronized (topologyByRouterId) {
            return new ArrayList(topologyByRouterId.values()).iterator();
        }
    }

    /**
     * Never returns null: an unknown MAC gets an empty list stored and returned, so even a plain
     * lookup adds an entry that getTopology will later yield.
     */
    public List getTopologyByRouterId (String macId) {
        synchronized (topologyByRouterId) {
            List rc = (List)topologyByRouterId.get(macId);
            if (null == rc) {
                rc = new FastArrayList();
                topologyByRouterId.put(macId, rc);
            }
            return rc;
        }
    }

    public void putTopologyByRouterId (String macId, TopologyNode node) {
        synchronized (topologyByRouterId) {
            // Locking the same map again inside the call is allowed because Java monitors are
            // re-entrant.
            List l = getTopologyByRouterId(macId);
            l.add(node);
        }
    }

    public void putMac (MOID eqroot, String mac) {
        synchronized (eqToMac) {
            eqToMac.put(eqroot, mac);
        }
    }

    public String getMac (MOID eqroot) {
        synchronized (eqToMac) {
            return (String) eqToMac.get(eqroot);
        }
    }

    /**
     * Get the first equipment which matches the MAC address
     */
    public MOID getEqByMac (String macId) {
        // Linear scan over all entries. When several equipments share the MAC, the one returned
        // depends on HashMap iteration order. A null or unmatched macId gives null.
        synchronized (eqToMac) {
            MOID rc = null;

            Iterator iter = eqToMac.keySet().iterator();
            while (iter.hasNext() && null == rc) {
                MOID eqroot = (MOID) iter.next();
                String _mac = (String) eqToMac.get(eqroot);
                if (null != _mac && _mac.equals(macId)) {
                    rc = eqroot;
                }
            }
            return rc;
        }
    }
}
