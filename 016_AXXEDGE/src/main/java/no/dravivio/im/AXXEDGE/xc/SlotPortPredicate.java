/*
 * Filters cross-connection attribute lists by layer and, optionally, by slot and port. The
 * constructor reads Layer, Slot and Port from a where-list. evaluate then rejects any list of
 * another layer. When slot or port filtering is on, it gathers the SPCBKLM termination points
 * named by tpIds plus the B point of every entry in Legs, and accepts the list if at least one of
 * those points matches.
 */
package no.dravivio.im.AXXEDGE.xc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.mgt.AttributeList;

import org.apache.commons.collections.Predicate;

/**
 * Matches cross connections of the same layer having a termination point (or leg B) on the given slot and/or port.
 */
public class SlotPortPredicate implements Predicate
{
    /**
     * These flags are set only when the where-list gives a non-null, non-zero value; zero or
     * absent means that coordinate is not filtered.
     */
    private boolean testSlot = false;
    private boolean testPort = false;

    private Integer slot = null;
    private Integer port = null;
    /**
     * The candidate's Layer must equal this code exactly; the where-list must hold an AxxEnum
     * under Layer.
     */
    private int layer = -1;
    private static String[] defaultTpIds = new String[]{"A","B","Protection"};
    private final String[] tpIds;

    public Integer getSlot()
    {
        return slot;
    }

    public Integer getPort()
    {
        return port;
    }

    public SlotPortPredicate(AttributeList list) {
        this(list, defaultTpIds);
    }

    public SlotPortPredicate( AttributeList list, String[] tpIds) {
        this.tpIds = tpIds;

        Integer slot = (Integer) list.getValue("Slot");
        Integer port = (Integer) list.getValue("Port");
        this.layer = ((AxxEnum) list.getValue("Layer")).value();

        if (slot != null && slot.intValue() != 0) {
            this.slot = slot;
            testSlot = true;
        }

        if (port != null && port.intValue() != 0) {
            this.port = port;
            testPort = true;
        }
    }

    public boolean evaluate( Object o )
    {

        AttributeList list = (AttributeList) o;
        int layerTmp = ((AxxEnum) list.getValue("Layer")).value();
        if (layerTmp != layer){
            return false;
        }
        // Starts true, so a list of the right layer matches when no slot or port filter is set,
        // and also when the filters are set but no termination point is found.
        boolean res = true;

        List<AttributeList> legs = (List<AttributeList>) list.getValue("Legs");
        if ( legs == null ) {
            legs = Collections.emptyList();
        }
        if ( testSlot || testPort ) {
            List<SPCBKLM> tps = new ArrayList<SPCBKLM>();

            for (int i=0; i<tpIds.length; i++) {
                SPCBKLM tp = (SPCBKLM) list.getValue(tpIds[i]);
                if( tp != null ) {
                    tps.add(tp);
                }
            }
            for ( AttributeList leg : legs ) {
                SPCBKLM tpB = (SPCBKLM) leg.getValue("B");
                if( tpB != null ) {
                    tps.add(tpB);
                }
            }
            // Each loop stops at the first matching point. With both filters, slot and port must
            // match on the same point; for example, slot 3 and port 7 accept a point (3,7) but not
            // points (3,1) and (5,7).
            if ( testSlot && testPort ) {
                for ( Iterator tpIt=tps.iterator(); tpIt.hasNext(); ) {
                    SPCBKLM tp = (SPCBKLM) tpIt.next();
                    res = slot.equals(tp.getSlot()) && port.equals( tp.getPort());
                    if ( res ) break;
                }
            } else if ( testSlot ) {
                for ( Iterator tpIt=tps.iterator(); tpIt.hasNext(); ) {
                    SPCBKLM tp = (SPCBKLM) tpIt.next();
                    res = slot.equals(tp.getSlot());
                    if ( res ) break;
                }
            } else if ( testPort ) {
                for ( Iterator tpIt=tps.iterator(); tpIt.hasNext(); ) {
                    SPCBKLM tp = (SPCBKLM) tpIt.next();
                    res = port.equals( tp.getPort());
                    if ( res ) break;
                 }
            }
        }
        return res;
    }
}
