package no.dravivio.im.common.xc;

/**
 * A WAN cross-connection: channel A of a WAN port to B, with an optional protection. Besides the
 * attributes of a BasicXc it carries Channel, WithinCapacity and RxSeqNumber.
 */
public class WanXc extends BasicXc {

    public WanXc() {
    }
}
