package no.dravivio.coreim.domain;

import no.dravivio.mgt.MBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.OperationException;

/**
 * Domain for directly manageable NEs.
 */
public interface DomainMBean extends MBean {

    /** Value used when no domain is selected. */
    public static final String NO_DOMAIN = "none";

    /** Id of the default domain of managed NEs. */
    public static final String DEFAULT_DOMAIN_ID = "Default";

    /** Constant used to identify unmanaged NE holders. */
    public static final String UNMANAGED_POSTFIX = ":Unmanaged";

    /** Id of the default holder of unmanaged NEs. */
    public static final String UNMANAGED_DOMAIN_ID =
        DEFAULT_DOMAIN_ID+UNMANAGED_POSTFIX;

    /** Moves the given NE to this domain.
     * Removes the NE from any domains of which it was a member before.
     * @param ne MOID
     */
    public void moveTo (MOID ne);

    /** Adds the given NE to this domain.
     * @param ne MOID
     */
    public void addNE (MOID ne);

    /** Removes the given NE from this domain if it is a parent of the NE.
     * @param ne MOID
     */
    public void removeNE (MOID ne);

    /** Unmanages all NEs in this domain.
     */
    public void unmanageAll ();

    /** Returns a list of MOIDs of all NEs in this domain.
     * @return MOIDList
     */
    public MOIDList listNEs ();

    /** Deletes the domain mbean.
     * @throws OperationException
     * @throws MBeanException
     */
    public void delete ()
            throws OperationException, MBeanException;

}
