package no.dravivio.im.common.wfm;

import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.Mo;

/**
 * The workflow factory of the server (object id "WorkflowFactory").
 */
public interface WFFactoryMBean extends Mo {

    /**
     * @param workflowId the id of a workflow, e.g. "COM", "MCN", "ESC", "PUB", "TPLGY"
     * @return a new engine running that workflow
     * @throws MBeanException for an unknown id or an engine that cannot be made
     */
    WFEngine createWorkflowEngine(String workflowId) throws MBeanException;

    /**
     * @return the ids of the workflows the factory knows
     */
    String[] getWorkflowIds();
}
