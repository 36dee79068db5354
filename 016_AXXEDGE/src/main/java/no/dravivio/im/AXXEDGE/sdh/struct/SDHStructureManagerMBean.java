/*
 * Management interface for SDH structures, answering which cross-connects, NIMs and MSPs a root is
 * affected by, and whether it has MSP protection.
 */
package no.dravivio.im.AXXEDGE.sdh.struct;

import no.dravivio.common.AxxIterator;
import no.dravivio.im.common.StructureManagerMBean;
import no.dravivio.im.common.struct.Structure;
import no.dravivio.mgt.MOID;

public interface SDHStructureManagerMBean extends StructureManagerMBean {
	
	AxxIterator getAffectedXCs(MOID root, Structure toApply);
    
    AxxIterator getAffectedNIMs (MOID root, Structure toApply);
    
    MOID[] getAffectedMSPs (MOID root);
    
    Boolean getHasMspProtection (MOID root);
}
