package no.dravivio.im.AXXEDGE.sdh;

import no.dravivio.im.common.CBKLM;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

/**
 * Dynamic MBean for a TUG2. It adds only the CBKLM key parsed from its own id.
 */
public class TUG2 extends DefaultDynamicMBean {

	private CBKLM cbklm;

	public TUG2(MBeanInfo info){
		super(info);
	}

	/**
	 * Builds the <code>CBKLM</code> from the index part of this instance's object id,
	 * cached after the first call.
	 * @return <code>CBKLM</code> object for this instance
	 */
	public CBKLM getCbklm() {
		if (cbklm == null) {
			String cbklmValue = moid.getObjectId().getId();
			// Without a colon the whole id is used. For example, "tug2:1.2.3" gives "1.2.3".
			int colIndex = cbklmValue.lastIndexOf(":");
			if (colIndex != -1){
				cbklmValue = cbklmValue.substring(colIndex+1);
			}
			cbklm = new CBKLM(cbklmValue);
		}
		return cbklm;
	}

}
