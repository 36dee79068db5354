/*
 * Reuses the AXXEDGE AUG4 managed object and changes only the structure enum id it reports,
 * through structureEnumId.
 */
package no.dravivio.im.AXXCONNECT.sdh;

import no.dravivio.mgt.MBeanInfo;

/**
 * Managed Object AUG4
 */
public class AUG4 extends no.dravivio.im.AXXEDGE.sdh.AUG4 {
  private static final String ENUM_STRUCT = "no.dravivio.im.AXXCONNECT.sdh.AUG4:Structure";

  public AUG4(final MBeanInfo mbi) {
    super(mbi);
  }

  protected String structureEnumId() {
    return ENUM_STRUCT;
  }

}
