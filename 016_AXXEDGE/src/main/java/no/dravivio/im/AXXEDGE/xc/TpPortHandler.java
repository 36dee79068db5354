package no.dravivio.im.AXXEDGE.xc;

import java.util.Collections;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.expr.IWhere;
import no.dravivio.im.common.xc.AbstractXcTypeHandler;
import no.dravivio.im.common.xc.PortInfo;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.MoAttributeList;

import org.apache.commons.collections.Transformer;

/*
 * The TpPortHandler is the XcTypeHandler listing the SDH ports and the WAN ports
 */
public class TpPortHandler extends AbstractXcTypeHandler implements XcConstants {
    private static Logger log = Logger.getLogger();
    private MBeanContext context=null;
    
    

    public TpPortHandler(MBeanContext context) {
        this.context = context;
    }
    
    /**
     * Wraps each PortInfo in a MoAttributeList keyed by its port id and keeps the PortInfo itself
     * under "PortInfo".
     */
    private Transformer toMoAttListTransformer = new Transformer() {
        public Object transform(Object arg) {
            PortInfo portInfo = (PortInfo)arg;
            MoAttributeList list = new MoAttributeList(portInfo.getPortId());
            // make sure userspace client see the child
            list.add("childs", new MOIDList());
            list.add("PortInfo", arg);
            return list;
        }
    }; 
    
    /**
     * select and where are not used. The result is a single "all" entry for the SDH ports followed
     * by the fabric's WAN ports.
     */
    public AxxIterator query(String[] select, IWhere where) {
        ChainedAxxIterator chain = new ChainedAxxIterator();
        
        try {
        // a single entry standing for all SDH ports
        ManagedResource resource = context.getResource();
        MOID sdhPorts = new MOID("no.dravivio.im.AXXEDGE.sdh.SDHPort", "all", resource.getRID());
        MoAttributeList sdhPortsList = new MoAttributeList(sdhPorts);
        // make sure userspace client see the child
        sdhPortsList.add("childs", new MOIDList());
        // make sure these port look selected
        sdhPortsList.add("selected", Boolean.TRUE);
        
        chain.add(new AxxIteratorWrapper(Collections.singletonList(sdhPortsList)));
        
        // get the wanports from the fabric
        AxxIterator wanports = getFabric().query(100,null,null);
        chain.add(new AxxIteratorWrapper(wanports, toMoAttListTransformer));
        
        } catch(Exception e) {
            log.error("Could not retrieve port information", e);
        }
        
        return chain;       
    }
}
