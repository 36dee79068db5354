package no.dravivio.im.common.wfm.oldimpl;

import java.util.Map;

/**
 * A model that reports the configuration of its NE itself (for the summary of the workflow).
 */
public interface NeConfigReporter {

    /**
     * @return label to value (both text) of the NE's configuration
     */
    Map getNeConfiguration();
}
