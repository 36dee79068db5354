/*
 * Reuses the base DadXcHandler and appends the layer numbers this equipment accepts to the
 * caller's list, keeping any entries already in it.
 */
package no.dravivio.im.AXXCONNECT.xc;

import java.util.List;

import no.dravivio.mgt.MBeanContext;

public class DadXcHandler extends no.dravivio.im.AXXEDGE.xc.DadXcHandler {
  
  public DadXcHandler(MBeanContext context) {
    super(context);
  }
  
  // supported layers: 1, 2 and 3
  protected void setAllSupportedLayers(List<Integer> layers) {
    layers.add(Integer.valueOf(1));
    layers.add(Integer.valueOf(2));
    layers.add(Integer.valueOf(3));
  }

}
