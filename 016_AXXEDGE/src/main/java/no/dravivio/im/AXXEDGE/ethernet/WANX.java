/*
 * A WAN port type that inherits all the behaviour of WANPort unchanged.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.mgt.MBeanInfo;

public class WANX extends WANPort
{
   // Constructor
   public WANX(MBeanInfo info)
   {
      super(info);
   }
}
