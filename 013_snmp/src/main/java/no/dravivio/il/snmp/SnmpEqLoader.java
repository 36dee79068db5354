package no.dravivio.il.snmp;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.il.snmp.discovery.SnmpDiscovery;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.relation.RelationService;

/**
 * Loads the network element at the address of the given SNMP properties: finds its equipment
 * type by signature, loads its MBeans under the given resource id and relates the root to each
 * parent (relation type TMN_EQ_RELATION, parent role "parent", child role "child").
 */
public class SnmpEqLoader {

    private static Logger log = Logger.getLogger();

    private SnmpProperties props;
    private RID rid;
    private MOIDList parents = new MOIDList();

    public SnmpEqLoader(SnmpProperties props, RID rid) {
        this.props = props;
        this.rid = rid;
    }

    public void setParents(MOIDList parents) {
        this.parents = (parents == null) ? new MOIDList() : parents;
    }

    /**
     * @return the root MOID of the loaded element, or null when it does not answer, its type is
     *         not known or loading fails
     */
    public MOID load() {
        SnmpDiscovery discovery = new SnmpDiscovery();
        if (!discovery.connect(props.getIp(), props.getCommunity(), props.getUser(), null, props)) {
            log.warn("No SNMP answer from " + props.getIp());
            return null;
        }
        if (!discovery.discover()) {
            log.warn("Equipment at " + props.getIp() + " is of no known type");
            return null;
        }
        MOID root = discovery.load(rid);
        if (root != null && parents.size() > 0) {
            RelationService relations = (RelationService) ServiceLocator.getInstance().lookup("RelationService", false);
            for (int i = 0; i < parents.size(); i++) {
                MOID parent = parents.getMOID(i);
                try {
                    relations.createRelation(parent.getObjectId() + "<->" + root.getObjectId(), "TMN_EQ_RELATION",
                                             "parent", parent, "child", root);
                } catch (Exception e) {
                    log.error("Could not relate " + root + " to " + parent, e);
                }
            }
        }
        return root;
    }
}
