package no.dravivio.im.tplgy.link;

import no.dravivio.im.common.fabric.IEntityDomainManager;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

public interface LinkManagerMBean extends IEntityDomainManager {

    /**
     * Handler kind for topological links.
     */
    public static final int KIND_LINK = 1;

    /**
     * Handler kind for trunks.
     */
    public static final int KIND_TRUNK = 2;

    /**
     * Handler kind for link discovery, registered by LinkManager.onCreate.
     */
    public static final int KIND_DISCOVERY = 3;

    /**
     * Fallback kind; LinkManager registers a RedirectHandler for it.
     */
    public static final int KIND_UNKNOWN = 4;

    /**
     * Returns the create structure associated with the LinkManager.
     */
    public String getCreateStructure();

    /**
     * Returns true only when every link ends up associated. A link that is already a child in any
     * relation counts as associated.
     */
    public Boolean associate(MOID trunk, MOIDList links)
            throws MBeanException, IllegalArgumentException;

    /**
     * Disassociates the given links from the trunk if they are associated.
     * 
     * @param trunk
     *            the trunk MOID.
     * @param links
     *            the link MOIDs.
     * @return true if all links were successfully disassociated, otherwise false.
     */
    public Boolean disassociate(MOID trunk, MOIDList links)
            throws MBeanException, IllegalArgumentException;
}
