package no.dravivio.mgt;

import java.io.Serializable;

/**
 * <tt>MBeanAttrConstraint</tt> is a filter that restricts the allowed
 * attribute values of some attribute. These <i>MBean</i> <i>attribute
 * constraints</i> may be tested against values provided by users to make
 * sure the users enter legal attribute values.
 */
public interface MBeanAttrConstraint extends Serializable {
}
