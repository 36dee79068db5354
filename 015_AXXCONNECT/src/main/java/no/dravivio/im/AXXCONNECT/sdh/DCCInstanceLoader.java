/*
 * Builds the DCC instances that belong under each SDH port, using at most two port indexes. Each
 * port always gets a dccR instance; a dccM instance is added only when the second index is 1.
 */
package no.dravivio.im.AXXCONNECT.sdh;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.query_new.BasedOnInstanceLoader;

public class DCCInstanceLoader extends BasedOnInstanceLoader {
    protected MOIDList generateInstances( MOID based_on ) {
        MOIDList rc = new MOIDList();

        final String idx       = MOIDUtil.getIndexPart( based_on );
        // The index gets a fixed ".1" suffix. For a port index 3.1 this gives dccR:3.1.1, and the
        // check below also adds dccM:3.1.2. For port 3.2 only dccR:3.2.1 is made.
        final MOID dccR        = new MOID( "no.dravivio.im.AXXEDGE.sdh.DCC", "dccR:" + idx + ".1", getRID() );
        rc.add( dccR );

        // A MSDCC is only added when the second index of the port is 1
        if ( MOIDUtil.parseIntIndexAt( based_on, 1 ) == 1 ) {
            final MOID dccM = new MOID( "no.dravivio.im.AXXEDGE.sdh.DCC", "dccM:" + idx + ".2", getRID() );
            rc.add( dccM );
        }
        return rc;
    }

    protected String getBasedOnClass() {
        return "no.dravivio.im.AXXEDGE.sdh.SDHPort";
    }

    protected int getMaximumIndexCount() {
        return 2;
    }
}
