package no.dravivio.im.common.fabric;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.expr.IWhere;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MoAttributeList;

/**
 * Serves one entity type of an entity domain manager. The batch operations may return null, in
 * which case the manager falls back to one entity at a time.
 */
public interface IObjectTypeHandler {

    /** @return true when the handler serves the MBean class of the MOID */
    boolean supports(MOID moid);

    MBeanAttributeInfo[] getSelectInfo();

    MBeanAttributeInfo[] getWhereInfo();

    AxxIterator query(String[] select, IWhere where);

    MOID create(AttributeList parameters, IStatusFeedback fb) throws MBeanException, IllegalArgumentException;

    AttributeList delete(MOID victim, Boolean cascade, IStatusFeedback fb) throws MBeanException, IllegalArgumentException;

    AttributeList delete(IMultiStatusFeedback mfb, MOID victim, Boolean cascade) throws MBeanException,
        IllegalArgumentException;

    AttributeList setAttributes(MOID moid, AttributeList atts) throws MBeanException;

    AttributeList getAttributes(MOID moid, String[] attributes);

    AxxIterator batchCreate(AttributeList[] parameters, IStatusFeedback fb) throws MBeanException,
        IllegalArgumentException;

    AxxIterator batchDelete(MOIDList victims, Boolean cascade, IStatusFeedback fb) throws MBeanException,
        IllegalArgumentException;

    AxxIterator batchSet(MoAttributeList[] moAtts, IStatusFeedback fb) throws MBeanException, IllegalArgumentException;
}
