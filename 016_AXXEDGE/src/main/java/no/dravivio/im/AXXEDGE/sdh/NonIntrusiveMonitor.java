/*
 * Keeps a second path-trace monitor in step with this one. Each setter first stores its own value,
 * then calls setSNCNTrace. setSNCNTrace reads the enabled flag, slot, port and CBKLM attributes in
 * one call. When the slot is non-zero, it writes the expected pattern and the enabled value to a
 * monitor whose id is built from those attributes.
 */
package no.dravivio.im.AXXEDGE.sdh;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.CBKLM;
import no.dravivio.im.common.PathTracePattern;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

public class NonIntrusiveMonitor extends DefaultDynamicMBean 
{	
	private static final String PT_ENABLED 	= "PathTraceEnabled";
	private static final String PT_EXPECTED = "PathTraceExpected";
	private static final String SNCN_SLOT	= "SncnSlot";
	private static final String SNCN_PORT	= "SncnPort";
	private static final String SNCN_CBKLM	= "SncnCbklm";
	
	/**
	 * These are the attributes fetched together by setSNCNTrace; PathTraceExpected is not among
	 * them and is read separately when needed.
	 */
	private static final String[] sncnTraceAtts = new String[] {
		PT_ENABLED, SNCN_SLOT, SNCN_PORT, SNCN_CBKLM
	};
	
	public NonIntrusiveMonitor(MBeanInfo info) 
	{
		super(info);
	}
	
	public void setPathTraceEnabled(AxxEnum val) 
	{
		super.defaultSetObject(PT_ENABLED, val);
		// Null tells setSNCNTrace to read the stored expected pattern instead of using a caller
		// value.
		setSNCNTrace(null);
	}
	
	public void setPathTraceExpected(PathTracePattern pattern)
	{
		super.defaultSetObject(PT_EXPECTED, pattern);
		setSNCNTrace(pattern);
	}
	
	private void setSNCNTrace(PathTracePattern pattern )
	{
		AttributeList list = resource.getAttributes(moid, sncnTraceAtts);
		Attribute pte = list.getAttribute(PT_ENABLED);
		Attribute sns = list.getAttribute(SNCN_SLOT);
		if (pte != null && sns != null) 
		{
			Integer pteVal = (Integer)pte.getValue();
			Integer snsVal = (Integer)sns.getValue();
			// A slot of 0 means there is no target, so nothing is forwarded.
			if (snsVal.intValue() != 0)
			{
				Integer snpVal = (Integer)list.getAttribute(SNCN_PORT).getValue();
				CBKLM sncVal = (CBKLM)list.getAttribute(SNCN_CBKLM).getValue();
				
				if (pattern == null)
					pattern = (PathTracePattern)resource.getAttribute(moid, PT_EXPECTED);
				
				String ghostOid = moid.getObjectId().toString();
				// Keeps the prefix up to and including the first colon. For example, "x:7" with
				// slot 4 and port 1 becomes "x:4.1." plus the CBKLM text. With no colon, indexOf
				// gives -1 and the prefix is empty.
				ghostOid = ghostOid.substring(0, ghostOid.indexOf(":")+1);
				ghostOid += snsVal + "." + snpVal + "." + sncVal.toString();
				MOID ghost = new MOID(moid.getClassname(), ghostOid, moid.getResourceId());
				// The target receives the same pattern and enabled value that this monitor holds.
				resource.setAttribute(ghost, PT_EXPECTED, pattern);
				resource.setAttribute(ghost, PT_ENABLED, pteVal);
			}
		}
	}
}
