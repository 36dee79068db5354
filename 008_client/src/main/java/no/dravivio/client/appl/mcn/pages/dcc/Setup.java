/*
 * Holds a DCC row's setup kind together with its IP address, subnet mask or LAPD role.
 */
package no.dravivio.client.appl.mcn.pages.dcc;

import no.dravivio.common.val.AxxEnum;

public class Setup {
    public final static int NONE = 0;
    public final static int LAPD = 1;
    public final static int IP = 2;

    public int type = NONE;
    public Object ip;
    public Object subnet;
    public Object lapd;

    /**
     * Copies references only, so ip, subnet and lapd are shared with the copy.
     */
    public Object clone() {
        Setup setup = new Setup();
        setup.type = this.type;
        setup.ip = this.ip;
        setup.subnet = this.subnet;
        setup.lapd = this.lapd;
        return setup;
    }

    public String toString() {
        if (type == IP && ip != null && subnet != null) {
            return ip.toString() + " / " + subnet.toString();
        }
        if (type == LAPD && lapd instanceof AxxEnum) {
            return ((AxxEnum) lapd).getLabel();
        }
        return "";
    }
}
