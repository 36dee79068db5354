/*
 * For each SDH port, derives two DCC MOIDs from the port's index part on this loader's resource:
 * dccR with suffix .1 and dccM with suffix .2.
 */
package no.dravivio.im.AXXEDGE.sdh;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.query_new.BasedOnInstanceLoader;

/**
 * Creates the two DCC instances (dccR and dccM) under each SDH port
 */
public class DCCInstanceLoader extends BasedOnInstanceLoader {

  protected MOIDList generateInstances(MOID based_on) {
    MOIDList rc=new MOIDList();
    String idx=MOIDUtil.getIndexPart(based_on);
    // A port with index "1.2" yields dccR:1.2.1 and dccM:1.2.2.
    MOID dccR=new MOID("no.dravivio.im.AXXEDGE.sdh.DCC","dccR:"+idx+".1",getRID());
    MOID dccM=new MOID("no.dravivio.im.AXXEDGE.sdh.DCC","dccM:"+idx+".2",getRID());
    rc.add(dccR);
    rc.add(dccM);
    return rc;
  }

  protected String getBasedOnClass() {
    return "no.dravivio.im.AXXEDGE.sdh.SDHPort";
  }

  protected int getMaximumIndexCount() {
    return 2;
  }
}
