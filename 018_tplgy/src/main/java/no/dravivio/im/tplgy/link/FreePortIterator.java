package no.dravivio.im.tplgy.link;

import java.util.ArrayList;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.im.common.Constants;
import no.dravivio.im.common.FilteredIterator;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.OperationException;

/**
 * Iterates over the available ports for the specified NE.
 */
public class FreePortIterator extends FilteredIterator {
    private MOID theNe;
    private Logger logger;
    private AttributeList[] theLinks = null;

    public FreePortIterator(MOIDList candidates,
                            String[] select,
                            MOID ne,
                            TopologyLinkManager handler) {
        // The where list is empty because all filtering happens in isMatch, based on port
        // availability.
        super(candidates, select, new AttributeList(), handler);
        theNe = ne;
        logger = Logger.getLogger();
    }

    protected boolean isMatch(MOID moid) {
        boolean rc = false;
        try {
            AxxStringEnum en = getAvailability(moid);
            // A port matches unless it cannot be used as either end.
            rc = !"unavail".equals(en.value());
        } catch (MBeanException mbe) {
            logger.warn("Failed to match port and NE (" + moid + " and " + theNe + ").", mbe);
        }
        return rc;
    }

    /**
     * Contains attributes of <i>all</i> links for given NE.
     * The direction of the link is not considered, all ports for resp. NE are returned.
     *
     * @param side The side to return ports for, should be ANe or ZNe.
     * @return All link attributes where the side is matched with theNe.
     */
    private AxxIterator getPortsForNe(String side)
            throws OperationException, MBeanException {
        AxxIterator rc = null;
        if (null == theLinks) {
            String[] select = new String[]{
                    "Id",
                    "APort",
                    "ANe",
                    "ZPort",
                    "ZNe",
                    "Direction"};
            AttributeList where = new AttributeList();
            AxxIterator it = ((TopologyLinkManager) handler).queryExistingLinks(select, where);

            ArrayList l = new ArrayList();
            while (it.hasNext()) {
                Object[] o = it.next_n(10);
                for (int i = 0; i < o.length; i++) {
                    if (null != o[i]) {
                        l.add(o[i]);
                    }
                }
            }
            theLinks = new AttributeList[l.size()];
            l.toArray(theLinks);
        }
        ArrayList _rc = new ArrayList();
        for (int i = 0; i < theLinks.length; i++) {
            Object _o = theLinks[i].getValue(side);
            // Only links whose NE on the given side is theNe are kept.
            if (null != _o && _o.equals(theNe)) {
                _rc.add(theLinks[i]);
            }
        }
        rc = new AxxIteratorWrapper(_rc);
        return rc;
    }

    /**
     * Gets the possible availability for the specified port, based on the other links
     * connected to the element.
     *
     * @param m - The port to decide free ends for.
     * @return On of: available for a/z, both, unavailable.
     */
    private AxxStringEnum getAvailability(MOID m)
            throws OperationException, MBeanException {
        AxxStringEnum rc = new AxxStringEnum("no.dravivio.im.tplgy.link.PortAvailability");
        rc.setValue("undef");
        boolean usedAsA = true;
        boolean usedAsZ = true;
        int hitCount = 0;

        hitCount = getPortHitsForNe(m, "A");
        if (-1 == hitCount) {
            // bi-directional link, ends already consumes
            rc.setValue("unavail");
        } else {
            usedAsA = 0 < hitCount;

            //check the other end:
            hitCount = getPortHitsForNe(m, "Z");
            if (-1 == hitCount) {
                // bi-directional link, ends already consumes
                rc.setValue("unavail");
            } else {
                usedAsZ = 0 < hitCount;
                if (usedAsA && !usedAsZ) {
                    rc.setValue("z");
                } else if (!usedAsA && usedAsZ) {
                    rc.setValue("a");
                } else if (!usedAsA && !usedAsZ) {
                    rc.setValue("both");
                } else {
                    rc.setValue("unavail");
                }
            }
        }
        return rc;
    }

    /**
     * Calculates the number of uni directional links for the specified port
     * at the specified end.
     *
     * @param m    - The port instance.
     * @param side - One of End_A / Z.
     * @return -1 if at least one bidirectional link for given port is found,
     *         or the number of unidirectional links found, at least zero.
     */
    private int getPortHitsForNe(MOID m, String side)
            throws OperationException, MBeanException {
        int rc = 0;
        String neAtt = null;
        String portAtt = null;
        if ("A".equals(side)) {
            neAtt = "ANe";
            portAtt = "APort";
        } else if ("Z".equals(side)) {
            neAtt = "ZNe";
            portAtt = "ZPort";
        }

        AxxIterator it = getPortsForNe(neAtt);
        while (it.hasNext() && -1 < rc) {
            Object[] o = it.next_n(1);
            if (0 < o.length) {
                AttributeList al = (AttributeList) o[0];
                Attribute att = al.getAttribute(portAtt);
                if (null != att) {
                    MOID somePort = (MOID) att.getValue();
                    if (somePort.equals(m)) {
                        if (isUniDir(al)) {
                            rc++;
                        } else if (isBiDir(al)) {
                            rc = -1;
                        }
                    }
                }
            }
        }
        return rc;
    }

    /**
     * @inheritDoc
     */
    protected AttributeList collectAttributes(MOID m) throws MBeanException {
        AttributeList rc = new AttributeList();
        rc.add(new Attribute(TopologyLinkManager.freeSelectable[0].getName(), m));
        AxxStringEnum avail = getAvailability(m);
        rc.add(new Attribute(TopologyLinkManager.freeSelectable[1].getName(), avail));

        rc.add(new Attribute(TopologyLinkManager.freeSelectable[2].getName(),
               LinkManager.getManagementServer().getAttribute(m, "SdhRate")));
        return rc;
    }

    private boolean isUniDir(AttributeList al) {
        boolean rc = false;
        Attribute attribute = al.getAttribute("Direction");
        if (null != attribute) {
            AxxEnum en = (AxxEnum) attribute.getValue();
            // The direction is compared by the enum's numeric value. A link without Direction
            // counts as neither unidirectional nor bidirectional.
            rc = Constants.PTP_DIR_UNIDIRECTIONAL.intValue() ==
                    en.value();
        }
        return rc;
    }

    private boolean isBiDir(AttributeList al) {
        boolean rc = false;
        Attribute attribute = al.getAttribute("Direction");
        if (null != attribute) {
            AxxEnum en = (AxxEnum) attribute.getValue();
            rc = Constants.PTP_DIR_BIDIRECTIONAL.intValue() ==
                    en.value();
        }
        return rc;
    }
}
