/*
 * Interface of a VLAN managed object. Description and address type can be set. The other
 * properties have only getters, including references to the VLAN's interface statistics and its
 * table of VLAN ports.
 */
package no.dravivio.im.AXXEDGE.bridge;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.MacAddress;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.TableRef;

public interface VLANMBean extends Mo{

	public abstract String getDescription();

	public abstract void setDescription(String description);

	public abstract Integer getVlanIfIndex();

	public abstract MacAddress getMacAddress();

	public abstract AxxEnum getAddressType();

	public abstract void setAddressType(AxxEnum addressType);

	public abstract Integer getVlanId();

	public abstract AxxEnum getProtocol();

	public abstract AttRef getInterfaceStatistics();

	public abstract TableRef getVlanPort();
}
