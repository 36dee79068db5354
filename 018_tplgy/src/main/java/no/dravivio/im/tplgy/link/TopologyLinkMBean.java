/*
 * Management interface of a topology link between an A port and a Z port. The ports, direction,
 * physical media, layer rate, labels and origin can be set. The NEs, port-connected flags, link
 * and configuration state, protection flags and free capacity are read-only. Of these, the NE
 * getters, the connected flags and getFreeCapacity may throw MBeanException, and the port,
 * direction, media and layer-rate setters may reject a value with IllegalArgumentException.
 * validate returns a Boolean and takes a feedback object through which it can report its findings.
 */
package no.dravivio.im.tplgy.link;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.Mo;

public interface TopologyLinkMBean extends Mo {
    String getAdditionalInformation();

    void setAdditionalInformation( String additionalInformation );

    MOID getAPort();

    MOID getAPtp();

    void setAPort( MOID aPort ) throws IllegalArgumentException;

    AxxEnum getDirection();

    void setDirection( AxxEnum direction ) throws IllegalArgumentException;

    AxxEnum getPhysicalMedia();

    void setPhysicalMedia( AxxEnum physicalMedia ) throws IllegalArgumentException;

    String getUserLabel();

    void setUserLabel( String userLabel );

    MOID getANe() throws MBeanException;

    Boolean getAPortConnected() throws MBeanException;

    AxxEnum getConfigurationState();

    AxxEnum getLayerRate();

    void setLayerRate( AxxEnum layerRate ) throws IllegalArgumentException;

    AxxEnum getLinkState();

    Boolean getProtectedLink();

    AttributeList getProtectionAssociation();

    Boolean getProtectionLink();

    MOID getZNe() throws MBeanException;

    Boolean getZPortConnected() throws MBeanException;

    MOID getZPort();

    Integer getFreeCapacity() throws MBeanException;

    void setZPort( MOID zPort ) throws IllegalArgumentException;

    MOID getZPtp();

    AxxStringEnum getOrigin();

    void setOrigin( AxxStringEnum origin );

    Boolean validate( IMultiStatusFeedback feedback );
}
