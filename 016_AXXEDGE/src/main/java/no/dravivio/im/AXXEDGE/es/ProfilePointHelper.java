/*
 * Switches a profile pointer attribute on a managed object between shared and private profiles.
 * bandwidthProfileSwitch either turns the current bandwidth profile into a new private copy or
 * points the attribute at a chosen profile. It also deletes a private profile that is no longer
 * referenced. profileSwitch only sets the pointer.
 */
package no.dravivio.im.AXXEDGE.es;

import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagedResource;

public class ProfilePointHelper {

    public static void bandwidthProfileSwitch(ManagedResource mgtRes, MOID moid, AxxStringEnum value, String name) {
        // Profile indexes at or above 250 are treated as private profiles, below as shared ones.
        int private_profile_index_start = 250;

        // Must be non-null; the later intValue calls throw NullPointerException otherwise.
        Integer currentProfile = (Integer) mgtRes.getAttribute(moid, name);
        
        String v = (String)value.getValue();
        if ("zzzz".equals(v)) {
            // Already private: nothing is created, so repeated requests do not pile up profiles.
            if (currentProfile.intValue() < private_profile_index_start) {
                String[] bwpAtts = { "Cir", "Cbs", "Eir", "Ebs",
                                     "ColourMode", "CouplingFlag", "RedAdmission" };
                AttributeList createAtts = null;
                // Index 0 means no profile; defaults are built with Cir and Eir taken from
                // PortType (1 gives 1, 2 gives 2), and any other port type is rejected.
                if (currentProfile.intValue() == 0) {
                    Integer portType = (Integer)mgtRes.getAttribute(moid, "PortType");
                    createAtts = new AttributeList();
                    createAtts.add("Cbs", new AxxEnum(512));
                    createAtts.add("Ebs", new AxxEnum(512));
                    createAtts.add("ColourMode", new AxxEnum(1));
                    createAtts.add("CouplingFlag",  new AxxEnum(1));
                    createAtts.add("RedAdmission",  new AxxEnum(1));
                    switch (portType.intValue()) {
                        case 1:
                            createAtts.add("Cir", new Integer(1));
                            createAtts.add("Eir", new Integer(1));
                            break;
                        case 2:
                            createAtts.add("Cir", new Integer(2));
                            createAtts.add("Eir", new Integer(2));
                            break;
                        default:
                            throw new ApplicationException("Unknown port type "+portType);
                    }
                } else {
                    // Copy the values of the current shared profile
                    MOID currentProfileMoid = new MOID("no.dravivio.im.AXXEDGE.es.BandwidthProfile",
                                                       "dummy:" + currentProfile,
                                                       moid.getResourceId());
                    // Copies the seven bwpAtts values from the shared profile so the private one
                    // starts identical.
                    createAtts = mgtRes.getAttributes(currentProfileMoid, bwpAtts);
                }
                String profileName = "private profile";
                createAtts.add("Name", profileName);
                MOID pBwp = mgtRes.create("no.dravivio.im.AXXEDGE.es.PrivateBandwidthProfile",
                                          null, createAtts);
                // The new profile's id is index 1 of the MOID returned by create.
                int profileId = MOIDUtil.parseIntIndexAt(pBwp, 1);

                // Point to the newly created private profile
                mgtRes.setAttribute(moid, name, new Integer(profileId));
            }
        } else {
            // New bwp
            boolean deleteCurrent = currentProfile.intValue() >= private_profile_index_start;

            // Handle the new profile
            String int_v = v.substring(v.indexOf(":")+1);
            // A non-numeric remainder throws NumberFormatException before anything changes.
            Integer newValue = new Integer(int_v);
            // Pointing at the new profile first means the attribute never refers to a profile that
            // is being deleted.
            mgtRes.setAttribute(moid, name, newValue);

            // Remove the current profile if it was a private one
            if (deleteCurrent) {
                MOID currentProfileMoid = new MOID("no.dravivio.im.AXXEDGE.es.PrivateBandwidthProfile",
                                                   "dummy:" + currentProfile,
                                                   moid.getResourceId());
                mgtRes.delete(currentProfileMoid);
            }
        }
    }

    /**
     * Same "prefix:number" parsing as bandwidthProfileSwitch, with no private-profile handling.
     */
    public static void profileSwitch(ManagedResource mgtRes, MOID moid, AxxStringEnum value, String name) {
        String v = (String)value.getValue();
        String int_v = v.substring(v.indexOf(":")+1);
        Integer newValue = new Integer(int_v);
        mgtRes.setAttribute(moid, name, newValue);
    }
}
