package no.dravivio.im.common.wfm.oldimpl;

import no.dravivio.mgt.MBeanException;

/**
 * The model of a workflow that is not about one NE (e.g. a topology discovery over the network):
 * it has no NE attribute; subclasses add their attributes in initAttributes.
 */
public class ServiceModel extends WFModel {

    public ServiceModel() throws MBeanException {
        super();
    }

    /**
     * No attributes here (no NE).
     */
    protected void initAttributes() throws MBeanException {
    }
}
