/*
 * Reuses the shared DAD handler, adding layers 1, 2 and 3 to whatever list the caller passes in.
 */
package no.dravivio.im.OMS846.xc;

import java.util.List;

import no.dravivio.mgt.MBeanContext;

public class DadXcHandler extends no.dravivio.im.AXXEDGE.xc.DadXcHandler {
    public DadXcHandler(MBeanContext context) { super(context); }

    protected void setAllSupportedLayers(List<Integer> layers) {
        layers.add(Integer.valueOf(1));
        layers.add(Integer.valueOf(2));
        layers.add(Integer.valueOf(3));
    }
}
