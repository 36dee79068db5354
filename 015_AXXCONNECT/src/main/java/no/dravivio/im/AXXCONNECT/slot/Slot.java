/*
 * Slot managed object for AXXCONNECT. It picks the installed and expected module enums from the
 * enabled feature set, checked in order: modules_2_0, then axxconnect_1_1, then axxconnect.
 * getExpectedModule works out the expected module from the install state and queries the slot's
 * children whenever that value changes. getLCASHoldOffAndWtr uses the expected module's label to
 * decide whether the LCAS hold-off object applies, creating it once and caching it.
 */
package no.dravivio.im.AXXCONNECT.slot;

import no.dravivio.common.feature.FeatureList;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.query.AnyElement;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reference description for class Slot
 */
public class Slot extends no.dravivio.im.AXXEDGE.slot.Slot {
  private static final String ENUM_EXPMODULE = "no.dravivio.im.AXXCONNECT.slot.Slot:ExpectedModule";

  private static final String ENUM_EXPMODULE_SLOT3 = "no.dravivio.im.AXXCONNECT.slot.Slot:ExpectedModule_SLOT3";
  private static final String ENUM_EXPMODULE_R11_SLOT3 = "no.dravivio.im.AXXCONNECT.slot.Slot:ExpectedModuleR11_SLOT3";
  private static final String ENUM_EXPMODULE_R20_SLOT3 = "no.dravivio.im.AXXCONNECT.slot.Slot:ExpectedModuleR20_SLOT3";

  private static final String ENUM_EXPMODULE_SLOT4 = "no.dravivio.im.AXXCONNECT.slot.Slot:ExpectedModule_SLOT4";
  private static final String ENUM_EXPMODULE_R11_SLOT4 = "no.dravivio.im.AXXCONNECT.slot.Slot:ExpectedModuleR11_SLOT4";
  private static final String ENUM_EXPMODULE_R20_SLOT4 = "no.dravivio.im.AXXCONNECT.slot.Slot:ExpectedModuleR20_SLOT4";

  private static final String ENUM_INSMODULE = "no.dravivio.im.AXXCONNECT.slot.Slot:InstalledModule";
  private static final String ENUM_INSMODULE_R11 = "no.dravivio.im.AXXCONNECT.slot.Slot:InstalledModuleR11";
  private static final String ENUM_INSMODULE_R20 = "no.dravivio.im.AXXCONNECT.slot.Slot:InstalledModuleR20";
  
  private static final String CONSTRAINT_LCAS = "no.dravivio.im.AXXCONNECT.slot.Slot:LCASModules";
  private static final String FEATURE_AXXCONNECT = "axxconnect";
  private static final String FEATURE_AXXCONNECT_1_1 = "axxconnect_1_1";
  private static final String FEATURE_MODULES_2_0 = "modules_2_0";
  
  /**
   * Cached reference to the created LCAS hold-off object. It stays null until creation succeeds,
   * so a failed attempt is tried again on the next call.
   */
  private AttRef lCASHoldOffAndWtr = null;

  public Slot(final String slotNumber) {
    super(slotNumber);
  }

  public Slot(final String slotNumber, final String loadChildren) {
    super(slotNumber, loadChildren);
  }

  protected String _getInstalledModuleEnumId() {
    // The first enabled feature in the chain wins. With no feature enabled, the base AXXCONNECT
    // enum is used, the same as for plain axxconnect.
    FeatureList fl = resource.getFeatures(false);
    if (fl.isEnabled(FEATURE_MODULES_2_0)) {
      return ENUM_INSMODULE_R20;
    } else if (fl.isEnabled(FEATURE_AXXCONNECT_1_1)) {
      return ENUM_INSMODULE_R11;
    } else if (fl.isEnabled(FEATURE_AXXCONNECT)) {
      return ENUM_INSMODULE;
    } else {
      
      return ENUM_INSMODULE;
    }
  }

  public AxxEnum getExpectedModule() {
    FeatureList fl = resource.getFeatures(false);
    // With no earlier value, oldval stays -1, so the first call always runs the child query below.
    int oldval = -1;
    if(expectedModule != null) oldval = expectedModule.value();

    AxxEnum instState = getInstallState();
    // Install states 0, 3, 5 and 6 force the expected value to 0. Every other state reads it from
    // the device.
    switch (instState.value()) {
      case 0:
      case 3:
      case 5:
      case 6:
        // expected module state should be non_existing

        if (fl.isEnabled(FEATURE_MODULES_2_0)) {
          // Slot 3 uses the SLOT3 enum and any other slot number uses the SLOT4 enum. For example,
          // slot 4 under modules_2_0 gets ExpectedModuleR20_SLOT4.
          int sn = getSlotNumber();
          String e_id =
            (sn==3)?ENUM_EXPMODULE_R20_SLOT3:
            ENUM_EXPMODULE_R20_SLOT4;
          expectedModule = new AxxEnum(0, e_id, getContainerId());

        } else if (fl.isEnabled(FEATURE_AXXCONNECT_1_1)) {
          int sn = getSlotNumber();
          String e_id =
            (sn==3)?ENUM_EXPMODULE_R11_SLOT3:
            ENUM_EXPMODULE_R11_SLOT4;
          expectedModule = new AxxEnum(0, e_id, getContainerId());
        } else if (fl.isEnabled(FEATURE_AXXCONNECT)) {
          int sn = getSlotNumber();
          String e_id =
            (sn==3)?ENUM_EXPMODULE_SLOT3:
            ENUM_EXPMODULE_SLOT4;
          expectedModule = new AxxEnum(0, e_id, getContainerId());
        }

        break;
      default:

        // Reads the device attribute ExpectedOrInstalledModule with the general enum. The branches
        // below keep only its numeric value and wrap it again in the feature- and slot-specific
        // enum.
        expectedModule = getEnum(expectedModule, "ExpectedOrInstalledModule", ENUM_EXPMODULE);

        if (fl.isEnabled(FEATURE_MODULES_2_0)) {
          int sn = getSlotNumber();
          String e_id =
            (sn==3)?ENUM_EXPMODULE_R20_SLOT3:
            ENUM_EXPMODULE_R20_SLOT4;
          expectedModule = new AxxEnum(expectedModule.value(), e_id, getContainerId());


        } else if (fl.isEnabled(FEATURE_AXXCONNECT_1_1)) {
          int sn = getSlotNumber();
          String e_id =
            (sn==3)?ENUM_EXPMODULE_R11_SLOT3:
            ENUM_EXPMODULE_R11_SLOT4;
          expectedModule = new AxxEnum(expectedModule.value(), e_id, getContainerId());
        } else if (fl.isEnabled(FEATURE_AXXCONNECT)) {
          int sn = getSlotNumber();
          String e_id =
            (sn==3)?ENUM_EXPMODULE_SLOT3:
            ENUM_EXPMODULE_SLOT4;
          expectedModule = new AxxEnum(expectedModule.value(), e_id, getContainerId());
        }

        break;
    }
    if(expectedModule.value() != oldval)//if different, do query
    {
      QueryPathElement [] paths = new QueryPathElement [2];
      MOID [] moids = new MOID[2];
      // Queries this slot and the elements beneath it, so the children reload after the expected
      // module changes.
      moids[0] = getId();
      paths[0] = new QueryPathElement(null, null, null, moids[0], null);
      paths[1] = new AnyElement();
      resource.queryMBeans(new QueryPath(paths));
    }
    return expectedModule;
  }
  public AttRef getLCASHoldOffAndWtr() {
    // The LCAS hold-off object applies only when the expected module's label is listed in the
    // LCASModules constraint.
    String label = getExpectedModule().getLabel();

    AxxEnumConstraint c = (AxxEnumConstraint)resource.getConstraintRepository().getConstraint(CONSTRAINT_LCAS);
    // A negative constraint value means the module does not use LCAS, and an empty AttRef is
    // returned.
    if(c.getValue(label) < 0)
    {
      return new AttRef();
    }
    if (lCASHoldOffAndWtr == null) {
      try {
        // The device attribute holds the MOID of the hold-off object. That MOID is created on the
        // management server before the reference is cached.
        MOID newMoid =  (MOID)resource.getAttribute(this.moid, "LCASHoldOffAndWtr");
        context.getManagementServer().create(newMoid, null, null);
        lCASHoldOffAndWtr = new AttRef(newMoid);
      } catch (Exception e) {
        // On failure a warning is logged and an empty AttRef is returned without caching anything.
        Logger.getLogger(Slot.class.getName()).log(Level.WARNING, "Could not read or create LCASHoldOffAndWtr", e);
        return new AttRef();
      }
    }
    return lCASHoldOffAndWtr;
  }
}
