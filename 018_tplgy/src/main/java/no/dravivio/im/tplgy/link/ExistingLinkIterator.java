/*
 * Filters a list of candidate link MOIDs against criteria that the constructor reads once from the
 * where list: NEs at either end, A and Z ports or one port at either end, direction, an exact link
 * Id, and a set of NEs matched fully or partially. Port MOIDs of the PTP class are swapped for
 * their "PTP" attribute from the management server, and NE and A/Z port MOIDs go through
 * LinkUtility.convertMoid before isMatch compares them. isMatch accepts or rejects one link, and
 * collectAttributes then fetches the selected attributes, computing "TrunkParent" through
 * HandlerHelper instead of reading it.
 */
package no.dravivio.im.tplgy.link;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import no.dravivio.common.Logger;
import no.dravivio.common.msg.Msg;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.FilteredIterator;
import no.dravivio.im.common.util.AttributeNotfoundRemovalClosure;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeNotFoundException;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.OperationException;

/**
 * Iterates over the available links for a specified port or ne.
 * This check does not take free ports into consideration, it only considers links.
 */
public class ExistingLinkIterator extends FilteredIterator {
    /**
     * NE criteria; each is matched against both the ANe and ZNe of a link, so the order in which
     * the two ends were given does not matter.
     */
    private MOID aNe = null;
    private MOID zNe = null;
    private MOID aPort = null;
    /**
     * Set when where holds AnyPort; aPort then holds that port, it may sit at either end of the
     * link, and zPort is ignored.
     */
    private boolean queryAnyport = false;
    private MOID zPort = null;
    private AxxEnum direction = null;
    private MOID linkId = null;

    private AttributeNotfoundRemovalClosure exceptionCleaner = null;
    private static Logger logger = Logger.getLogger();
    /**
     * True when select is null or empty or names "TrunkParent"; that column is not read from the
     * server but computed per link in collectAttributes.
     */
    private boolean trunkTagPresent;
    /**
     * The select names without "TrunkParent", which are the ones requested from the management
     * server; e.g. {"Id","TrunkParent"} gives {"Id"}.
     */
    private String[] onlyRealOnes;
    /**
     * Built from SetOfNEs as a TreeSet, so its MOIDs must be mutually comparable; null when
     * SetOfNEs is absent.
     */
    private Set neSet;
    /**
     * With partial, a link passes the NE set test if either end is in the set; otherwise both ends
     * must be.
     */
    private boolean partial;

    /**
     * Lets the Direction criterion be compared by numeric enum value: compareTo gives 1, 0 or -1
     * as this value is greater than, equal to or less than the other's (2 against 1 gives 1), and
     * -1 for any argument that is not an AxxEnum.
     */
    private class AxxEnumComparable implements Comparable {
        private AxxEnum src;

        public AxxEnumComparable(AxxEnum src) {
            this.src = src;
        }

        public int compareTo(Object o) {
            int rc = -1;
            if (o instanceof AxxEnum) {
                AxxEnum other = (AxxEnum) o;
                if (src.value() > other.value()) {
                    rc = 1;
                } else if (src.value() == other.value()) {
                    rc = 0; // equality
                }
            }
            return rc;
        }
    }

    /**
     * where must be non-null since it is read directly; select may be null, meaning all
     * attributes.
     */
    public ExistingLinkIterator(MOIDList candidates,
                                String[] select,
                                AttributeList where,
                                TopologyLinkManager handler) {
        super(candidates, select, where, handler);

        MOIDList neList = (MOIDList) where.getValue("SetOfNEs");
        if (null != neList) {
            neSet = new TreeSet(neList);
        }
        Boolean _partial = (Boolean) where.getValue("PartialMatch");
        // An absent PartialMatch means both ends must be in the NE set.
        partial = (null == _partial ? false : _partial.booleanValue());
        
        exceptionCleaner = new AttributeNotfoundRemovalClosure();
        Attribute attr = null;
        // ANe
        attr = where.getAttribute("ANe");
        aNe = ensureMoid(attr);
        // ZNe
        attr = where.getAttribute("ZNe");
        zNe = ensureMoid(attr);
        
        // Direction
        attr = where.getAttribute("Direction");
        if (null != attr) {
            direction = (AxxEnum) attr.getValue();
        }
        
        // APort
        attr = where.getAttribute("APort");
        if (null != attr) {
            aPort = ensureMoid(attr);
            // A PTP-class port is replaced by the MOID in its "PTP" attribute; if that lookup
            // throws MBeanException the warning is logged and the unresolved MOID is kept.
            if ("no.dravivio.im.common.PTP".equals(aPort.getClassname())) {
                try {
                    aPort = (MOID) LinkManager.getManagementServer().
                            getAttribute(aPort, "PTP");
                } catch (MBeanException e) {
                    logger.warn("MBean exception when constructing iterator and extracting PTP from A_Port:" + aPort,
                            e.getTargetException());
                }
            }
        }

        // When Id is given, isMatch compares only the link MOID with it and ignores every other
        // criterion.
        linkId = (MOID) where.getValue("Id");
        
        // ZPort
        attr = where.getAttribute("ZPort");
        if (null != attr) {
            zPort = ensureMoid(attr);
            // Same PTP resolution as for APort.
            if ("no.dravivio.im.common.PTP".equals(zPort.getClassname())) {
                try {
                    zPort = (MOID) LinkManager.getManagementServer().
                            getAttribute(zPort, "PTP");
                } catch (MBeanException e) {
                    logger.warn("MBean exception when constructing iterator and extracting PTP from Z_Port:" + zPort,
                            e.getTargetException());
                }
            }
        }

        // any port (a or z)
        attr = where.getAttribute("AnyPort");
        // AnyPort overwrites any APort value read above and, unlike APort, is not passed through
        // ensureMoid.
        if (null != attr) {
            queryAnyport = true;
            aPort = (MOID) attr.getValue();
            if ("no.dravivio.im.common.PTP".equals(aPort.getClassname())) {
                try {
                    aPort = (MOID) LinkManager.getManagementServer().
                            getAttribute(aPort, "PTP");
                } catch (MBeanException e) {
                    logger.warn("MBean exception when constructing iterator and extracting PTP from A_Port:" + aPort,
                            e.getTargetException());
                }
            }
        }
        

        
        // The loop stops at the first "TrunkParent"; a null or empty select already counts as
        // present.
        trunkTagPresent = (null == select || 0 == select.length);
        for (int i = 0; !trunkTagPresent && i < select.length; i++) {
            trunkTagPresent = "TrunkParent".equals(select[i]);
        }
        onlyRealOnes = null;
        ArrayList l = new ArrayList();
        // A null select leaves onlyRealOnes empty; collectAttributes fills it on first use.
        for (int i = 0; null != select && i < select.length; i++) {
            String s = select[i];
            if (!"TrunkParent".equals(s)) {
                l.add(s);
            }
        }
        onlyRealOnes = new String[l.size()];
        l.toArray(onlyRealOnes);
    }

    /**
     * Returns null for a missing attribute or a null value, otherwise the MOID after
     * LinkUtility.convertMoid.
     */
    private MOID ensureMoid(Attribute attr) {
        MOID rc = null;
        if (null != attr) {
            rc = (MOID) attr.getValue();
            if (null != rc) {
                rc = LinkUtility.convertMoid(rc);
            }
        }
        return rc;
    }

    /**
     * @inheritDoc
     */
    protected boolean isMatch(MOID m) {
        boolean rc = false;
        try {
            // When where holds nothing beyond the Type, QueryType or Kind markers, every candidate
            // link matches.
            if (getHasAttributeMatches()) {
                rc = null == aNe && null == zNe;
    
                if (null != linkId) {
                    rc = m.equals(linkId);
                } else {
                    // aNe may be either end of the link; with no aNe set, rc starts as true.
                    if (null != aNe) {
                        rc = HandlerHelper.compareAttribute(m, "ANe", aNe);
                        if (!rc) {
                            rc = HandlerHelper.compareAttribute(m, "ZNe", aNe);
                        }
                    } else {
                        rc = true; // assume true if not set
                    }
                    // zNe may also be either end, so aNe=N1 and zNe=N2 accept a link from N2 to N1
                    // as well as one from N1 to N2.
                    if (null != zNe) {
                        rc = rc && (HandlerHelper.compareAttribute(m, "ZNe", zNe)
                                || HandlerHelper.compareAttribute(m, "ANe", zNe));
                    }
                    // Without AnyPort, aPort must be the link's APort; with AnyPort a hit on ZPort
                    // also counts.
                    if (null != aPort) {
                        rc = rc && comparePort(m, "APort", aPort);
                        if (!rc && queryAnyport) {
                            boolean chk = comparePort(m, "ZPort", aPort);
                            rc = chk;
                        }
                    }
                    if (null != zPort && !queryAnyport) {
                        rc = rc && comparePort(m, "ZPort", zPort);
                    }
                    if (null != direction) {
                        // The wrapper makes compareAttribute compare by numeric direction value.
                        rc = rc && HandlerHelper.compareAttribute(m, "Direction", new AxxEnumComparable(direction));
                    }
                    
                    /* Neset test */
                    if (null != neSet && !neSet.isEmpty()) {
                        try {
                            AttributeList azNes = LinkManager.getManagementServer().
                                    getAttributes(m, new String[]{ "ANe",
                                            "ZNe" });
                            MOID a = (MOID) azNes.getValue("ANe");
                            MOID z = (MOID) azNes.getValue("ZNe");
                            boolean containsA = (null != a && neSet.contains(a));
                            boolean containsZ = (null != z && neSet.contains(z));
                            rc = (!partial && containsA && containsZ) || (partial && (containsA || containsZ));
                        } catch (MBeanException me) {
                            // Unlike the other lookups here, an MBeanException on this read is not
                            // logged but rethrown as an OperationException with the original as
                            // cause.
                            Msg msg = new Msg(2, -1,
                                    "Unable to get attributes for link.");
                            OperationException oe = new OperationException(msg);
                            oe.initCause(me);
                            throw oe;
                        }
                    }
                }
            } else {
                // nothing to filter on
                rc = true;
            }
        } catch (InstanceNotFoundException e) {
            // A vanished link is only logged at debug level; the exception does not propagate.
            logger.debug("Link not found.", e);
        }
        return rc;
    }

    /**
     * Cached result of getHasAttributeMatches, computed from where on the first call.
     */
    private Boolean containesMatchees = null;

    private boolean getHasAttributeMatches() {
        if (null == containesMatchees) {
            // n counts the marker keys as one if any is present; e.g. where {QueryType, ANe} has
            // size 2 and n is 1, so there are real criteria, while {QueryType} alone gives false.
            int n = (null == where.getValue("Type") &&
                    null == where.getValue("QueryType") &&
                    null == where.getValue("Kind")) ? 0 : 1;
            containesMatchees = new Boolean(n != where.size());
        }
        return containesMatchees.booleanValue();
    }

    private boolean determineBidirectional(MOID m) {
        return true;
    }

    /**
     * Reads the link's port attribute and compares it with port; a missing attribute is logged as
     * an error and compares as null, and MBean or missing-instance errors make the result false.
     */
    private boolean comparePort(MOID link, String ptpAttrib, MOID port) {
        boolean rc = false;
        try {
            MOID ptp = null;
            try {
                ptp = (MOID) LinkManager.getManagementServer().getAttribute(link, ptpAttrib);
            } catch (AttributeNotFoundException anfe) {
                logger.error("Couldn't find attribute '" + ptpAttrib + "' on " + link);
            }
            rc = port.equals(ptp);
        } catch (MBeanException e) {
            logger.warn("Failed to compare " + port + " against '" + ptpAttrib + "' " +
                    "on " + link, e);
        } catch (InstanceNotFoundException infe) {
            if (logger.isDebugEnabled()) {
                logger.debug("Exception when comparing " + port +
                        " to " + ptpAttrib + " of " + link, infe);
            }
        }
        return rc;
    }

    /**
     * @inheritDoc
     */
    protected AttributeList collectAttributes(MOID m) throws MBeanException {
        AttributeList rc = null;
        // With no selection, the attribute names from the first collected link's MBeanInfo become
        // select and onlyRealOnes; select is then non-empty, so later links reuse those names.
        if (null == select || 0 == select.length) {
            MBeanInfo mbi  = LinkManager.getManagementServer().getMBeanInfo(m);
            MBeanAttributeInfo[] atts = mbi.getAttributes();
            select = new String[atts.length];
            for (int i = 0; i < atts.length; i++) {
                select[i] = atts[i].getName();
            }
            onlyRealOnes = select;
        }
        try {
            rc = LinkManager.getManagementServer().getAttributes(m, onlyRealOnes);
            if (trunkTagPresent) {
                MOID parentTrunkMoid = HandlerHelper.getTrunkForLink(m);
                Attribute trunkParent = new Attribute("TrunkParent", parentTrunkMoid);
                // Any TrunkParent read from the server is removed first so the row holds only the
                // computed one.
                rc.removeAttribute("TrunkParent");
                rc.add(trunkParent);
            }
        } catch (InstanceNotFoundException infe) {
            // A vanished link leaves rc null.
            logger.debug("Failed to get attributes for " + m, infe);
        }
        exceptionCleaner.execute(rc);
        return rc;
    }
    
}
