/*
 * Holds a registry of cross-connection attribute metadata, nested in a constants interface whose
 * CLASSNAME_* constants it inherits. The AttTypes constructor fills an ordered map from attribute
 * name to an MBeanAttributeInfo paired with a bitmask. getInfo(int) selects the attributes whose
 * mask fits a requested cross-connection type, and getInfo(String) and hasAttribute look up a
 * single name. getDefault builds and caches default values on its first call, so setConstraint and
 * removeAttribute must run before that call for the defaults to reflect them.
 */
package no.dravivio.im.AXXEDGE.xc;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.common.OrderedMap;
import no.dravivio.common.val.AxxValue;
import no.dravivio.im.common.CBKLM;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.mgt.MBeanAttributeInfo;

public interface XcConstants extends no.dravivio.im.common.xc.XcConstants {

	public final static class AttTypes
    {
        /**
         * Stays null until the first getDefault call. It then holds defaults keyed by attribute
         * name and defaults keyed by class name, in one map.
         */
        Map defvals = null;
        /**
         * Maps each attribute name to its AttInfo, and getInfo(int) iterates it in the map's own
         * order.
         */
        Map attinfos = new OrderedMap();

        public AttTypes()
        {
            // A mask of -1 sets every bit, so this attribute is listed only for requests that
            // contain all of 0xc0f and also bit 16 or bit 64.
            add(
                "Slot",
                CLASSNAME_AXXINT,
                "Slot",
                "Slot number for termination point",
                true, true,
                -1);

            add(
                "Port",
                CLASSNAME_AXXINT,
                "Port",
                "Port number for termination point",
                true, true,
                -1);

            add(
                "Cbklm",
                CLASSNAME_CBKLM,
                null,
                "CBKLM for termination point",
                true, true,
                -1);

            // 80 is 0x50, which has no bits inside 0xc0f, so any request carrying bit 16 or bit 64
            // includes this attribute.
            add(
                "Layer",
                CLASSNAME_ENUM,
                "LayerRate",
                "Layer Rate",
                true,
                true,
                80);

            add(
                "XcType",
                CLASSNAME_ENUM,
                "XcType",
                "Cross Connection type",
                true, true,
                -1);

            add(
                "Id",
                CLASSNAME_MOID,
                null,
                "Cross Connection",
                false,
                false,
                64);

            add(
                "AMOID",
                CLASSNAME_MOID,
                null,
                "TP A MOID",
                false,
                false,
                80
                );

            add(
                "A",
                CLASSNAME_SPCBKLM,
                null,
                "TP A slot, port and CBKLM",
                false,
                true,
                80);

            add(
                "BMOID",
                CLASSNAME_MOID,
                null,
                "TP B MOID",
                false,
                false,
                64);

            add(
                "B",
                CLASSNAME_SPCBKLM,
                null,
                "TP B slot, port and CBKLM",
                false,
                true,
                64);

            add(
                "ProtectionMOID",
                CLASSNAME_MOID,
                null,
                "Protection termination point",
                false,
                false,
                64);

            add(
                "Protection",
                CLASSNAME_SPCBKLM,
                null,
                "TP Prot slot, port and CBKLM",
                true, true,
                64);


            // 65 is 0x41, which requires bit 1 and bit 64 in the request.
            add(
                "ProtectedTp",
                CLASSNAME_ENUM,
                "ProtectedTp",
                "Protected TP",
                true, true,
                65);


            add(
                "Direction",
                CLASSNAME_ENUM,
                "Direction",
                "Direction",
                false,
                true,
                65);

            add(
                "Termination",
                CLASSNAME_ENUM,
                "Termination",
                "Termination",
                true, true,
                65);

            add(
                "Description",
                CLASSNAME_STRING,
                null,
                "Description",
                true, true,
                64);

            // 17 is 0x11, which requires bit 1 and bit 16 in the request.
            add(
                "Availability",
                CLASSNAME_ENUM,
                "TpAvailability",
                "Availability",
                false, false,
                17);

            // 8 has no bits inside 0x50, so bit 8 alone in the request is enough.
            add(
                "Channel",
                CLASSNAME_AXXINT,
                "WanChannel",
                "Channel",
                false,
                false,
                8);

            add(
                "WithinCapacity",
                CLASSNAME_BOOL,
                null,
                "Within Capacity",
                false, false,
                8);

            add(
                "RxSeqNumber",
                CLASSNAME_INT,
                null,
                "RxSeqNumber",
                false, false,
                8);

            add(
                "AdminStatus",
                CLASSNAME_ENUM,
                "AXX155E:EnableStatus",
                "Administrative State",
                true,
                true,
                8);
        }

        /**
         * Every entry is built with the same fixed 0, true and false arguments. Adding a name that
         * is already present replaces its earlier entry.
         */
        private void add(String name,
                               String type,
                               String constrid,
                               String descr,
                               boolean isWrite,
                               boolean isCreate,
                               int xctype)
        {
            attinfos.put(
                name,
                new AttInfo(
                    new MBeanAttributeInfo(
                        name,
                        type,
                        0,
                        constrid,
                        descr,
                        true,
                        isWrite,
                        isCreate,
                        false),
                    xctype));
        }

        public final void removeAttribute(String id)
        {
            attinfos.remove(id);
        }

        /**
         * The name must be registered, otherwise ainfo.info throws NullPointerException. The
         * constraint is set on a clone, so MBeanAttributeInfo objects handed out earlier keep the
         * old constraint. Defaults already cached by getDefault are not rebuilt.
         */
        public void setConstraint(String name, String constrid)
        {
            final AttInfo ainfo = (AttInfo)attinfos.get(name);
            MBeanAttributeInfo info = ainfo.info;
            info = (MBeanAttributeInfo)info.clone();
            info.setConstraintId(constrid);
            ainfo.info = info;
        }


        /**
         * An unregistered id makes info null and throws NullPointerException.
         */
        final String getClassname(String id)
        {
            String clname = null;
            AttInfo info = (AttInfo)attinfos.get(id);
            clname = info.info.getType();
            return clname;
        }

        /**
         * Per-name defaults come from the attribute's own type, constructed from its constraint
         * id. Class-name defaults are checked first and take precedence over per-name ones.
         */
        public final Object getDefault(String id)
        {
            if (defvals == null)
            {
                defvals = new HashMap();
                // The type class needs a public constructor that takes a single String.
                final Class[] defCon = { java.lang.String.class };

                Iterator atts = attinfos.values().iterator();

                while (atts.hasNext())
                {
                    AttInfo info = (AttInfo)atts.next();
                    MBeanAttributeInfo attinfo = info.info;
                    String cid = attinfo.getConstraintId();

                    // Only attributes with a constraint id get a default built from it
                    if (cid != null)
                    {
                        String clname = attinfo.getType();
                        try
                        {
                            // If any reflective step fails, the stack trace is printed and that
                            // attribute gets no per-name default.
                            Class cl = Class.forName(clname);
                            Constructor con = cl.getConstructor(defCon);
                            Object val = con.newInstance(
                                new Object[] { cid });
                            defvals.put(attinfo.getName(), val);
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                }

                // Defaults keyed by class name, shared by all attributes of that type
                defvals.put(CLASSNAME_MOID, null);
                // These class-keyed values are returned as the same shared instances on every
                // call.
                defvals.put(CLASSNAME_SPCBKLM, new SPCBKLM(0, 0, new CBKLM((String)null)));
                defvals.put(CLASSNAME_STRING, new String());
                defvals.put(CLASSNAME_INT, new Integer(0));
                defvals.put(CLASSNAME_CBKLM, new CBKLM((String)null));
            }

            Object result = null;
            String clname = getClassname(id);
            if (clname != null)
            {
                // The MOID key maps to null, so containsKey is tested rather than the value.
                // Attributes such as Id therefore get null instead of an exception.
                if (defvals.containsKey(clname))
                    result = defvals.get(clname);
                else {
                    // The type has no class-keyed default, so the per-name default is used. For
                    // example, WithinCapacity has no constraint id and the boolean type is not
                    // class-keyed, so it reaches the exception below.
                    result = (AxxValue)defvals.get(id);
                    if(result==null){
                        throw new RuntimeException("Could not get default val for "+id);
                    }
                    // The cached value is cloned so that a caller can modify the returned value
                    // without changing the cache. A stored value that is not an AxxValue throws
                    // ClassCastException here.
                    result = (AxxValue)((AxxValue)result).clone();
                }
            }
            return result;
        }


        /**
         * The mask bits 0xc0f must all appear in the request, and at least one of bits 16 and 64
         * must appear if the attribute has any of them. Other bits in an attribute's mask are
         * ignored. For a request of 65 (0x41), masks 80, 64 and 65 pass. Mask 17 fails because
         * 0x10 & 0x41 is 0, mask 8 fails because 8 & 65 is 0, and -1 fails because 0xc0f & 0x41 is
         * 1.
         */
        public final MBeanAttributeInfo[] getInfo(int xctype)
        {
            List keep = new ArrayList();

            Iterator atts = attinfos.values().iterator();
            while (atts.hasNext())
            {
                AttInfo info = (AttInfo)atts.next();
                // All category bits must be present; of the sub-category bits at least one must match
                int cat1 = info.xctype & 0xc0f;
                int cat2 = info.xctype & 0x50;

                if (((cat1 & xctype) == cat1) &&
                    (cat2 == 0 || (cat2 & xctype) > 0))
                {
                    keep.add(info.info);
                }
            }

            return (MBeanAttributeInfo[])
                keep.toArray(new MBeanAttributeInfo[keep.size()]);
        }

        public final boolean hasAttribute(String id)
        {
            return attinfos.containsKey(id);
        }

        /**
         * Unlike getClassname, an unknown id throws IllegalArgumentException here instead of
         * NullPointerException.
         */
        public final MBeanAttributeInfo getInfo(String id)
        {
            if(!attinfos.containsKey(id))
                throw new IllegalArgumentException("The att "+id+"is not registered");

            return ((AttInfo)attinfos.get(id)).info;
        }

        /**
         * The info field is not final because setConstraint swaps in a modified clone. xctype is
         * the bitmask that getInfo(int) tests.
         */
        private final static class AttInfo
        {
            MBeanAttributeInfo info;
            int xctype;

            public AttInfo(MBeanAttributeInfo info, int xctype)
            {
                this.info = info;
                this.xctype = xctype;
            }

        }

    }
}
