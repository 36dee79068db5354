package no.dravivio.im.common.fabric;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MoAttributeList;

/**
 * A manager of the entities of one domain (cross-connections, links, problems ...): it creates,
 * queries, changes and deletes entities of several types, each type served by an
 * IObjectTypeHandler.
 */
public interface IEntityDomainManager extends IQuery {

    /** @return the MOID of the manager */
    MOID getId();

    /** @return the number of entities worth fetching per batch */
    Integer getPreferredBatchSize();

    /** @return the attributes a query of the type can select */
    MBeanAttributeInfo[] getSelectInfo(int type);

    /** @return the attributes a query of the type can constrain */
    MBeanAttributeInfo[] getWhereInfo(int type);

    AttributeList getAttributes(MOID moid, String[] attributes);

    AttributeList setAttributes(MOID moid, AttributeList atts) throws MBeanException;

    MOID create(int type, AttributeList parameters, IStatusFeedback fb) throws MBeanException, IllegalArgumentException;

    AxxIterator batchCreate(int type, AttributeList[] parameters, IStatusFeedback fb) throws MBeanException,
        IllegalArgumentException;

    AxxIterator batchSet(MoAttributeList[] moAtts, IStatusFeedback fb) throws MBeanException, IllegalArgumentException;

    AttributeList delete(MOID victim, Boolean cascade, IStatusFeedback fb) throws MBeanException, IllegalArgumentException;

    AttributeList delete(IMultiStatusFeedback fb, MOID victim, Boolean cascade) throws MBeanException,
        IllegalArgumentException;

    AxxIterator batchDelete(MOIDList victims, Boolean cascade, IStatusFeedback fb) throws MBeanException,
        IllegalArgumentException;
}
