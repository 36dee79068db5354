/*
 * Management interface for adding, removing and looking up equipment by IP address.
 */
package no.dravivio.im;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.RID;

public interface AXXNeMBean extends Mo
{
    public MOID addNe(String ip, String community);
    public RID removeNe(String ip);
    public RID getRID(String ip);
}
