/*
 * Converts spanning-tree timers between the whole seconds shown to users and the hundredths of a
 * second stored on the resource. Each new value is checked against the other stored timers before
 * it is written. Getters divide by 100 and truncate, and setters validate first and then multiply
 * by 100. Changing the STP type used after reset asks the user, through the context callback,
 * whether to restart the device. getMBeanInfo sets the stpdevice and stpvlan features from the
 * current StpType before it returns the base info.
 */
package no.dravivio.im.AXXEDGE.bridge;

import java.util.ArrayList;

import no.dravivio.common.msg.Msg;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.cb.AttributeHolder;
import no.dravivio.mgt.cb.MgtActions;
import no.dravivio.mgt.cb.NoAction;
import no.dravivio.mgt.cb.SetAttributesAction;

public class SpanningTree extends DefaultDynamicMBean
{
	private static final String ATTR_STP_AFTER = "StpTypeAfterReset";
	// Used to restart the device
	private static final String ATTR_RESTART = "Restart";
	private static final String ATTR_HELLOTIME = "HelloTime";
	private static final String ATTR_FORWDELAY = "ForwardDelay";
	private static final String ATTR_MAXAGE = "MaxAge";
	private static final String ATTR_STPTYPE = "StpType";
	private static final String FEATURE_STPDEVICE = "stpdevice";
	private static final String FEATURE_STPVLAN = "stpvlan";
	
	public SpanningTree(MBeanInfo info)
	{
		super(info);
	}

	/**
	 * Configure STP to use after next reboot
	 * @param val
	 */
	public void setStpTypeAfterReset(AxxEnum val)
	{
		// The raw enum value is written, and the restart prompt follows on every call.
		resource.setAttribute(moid, ATTR_STP_AFTER, val.getValue());
		propmtForRestart();
	}
	
	public Integer getHelloTime()
	{
		return getDividedValue(ATTR_HELLOTIME);
	}
	
	public Integer getForwardDelay()
	{
		return getDividedValue(ATTR_FORWDELAY);
	}
	
	public Integer getMaxAge()
	{
		return getDividedValue(ATTR_MAXAGE);
	}
	
	public void setHelloTime(Integer val)
	{
		validateHelloTime(val);
		setMultipliedValue(ATTR_HELLOTIME, val);
	}
	
	public void setForwardDelay(Integer val)
	{
		validateForwardDelay(val);
		setMultipliedValue(ATTR_FORWDELAY, val);
	}
	
	public void setMaxAge(Integer val)
	{
		validateMaxAge(val);
		setMultipliedValue(ATTR_MAXAGE, val);
	}
	
	private void propmtForRestart()
	{
		String text = "Device must be restarted before the change has any effect.\n";
		text += "Do you want to restart the device?";
		
		AttributeList setAtts = new AttributeList();
		setAtts.add(new Attribute(ATTR_RESTART, new Integer(1)));
		AttributeHolder holder = new AttributeHolder(moid, setAtts, false);
		
		ArrayList holderList = new ArrayList();
		holderList.add(holder);
		SetAttributesAction saa = new SetAttributesAction();
		saa.setAttributes(holderList);
		
		// The prompt offers two actions: do nothing, or set Restart to 1 on this same object.
		MgtActions actions = new MgtActions(new Msg (4,1,text));
		actions.addActions(new NoAction());
		actions.addActions(saa);
		
		context.getUserContext().getCallback().callback(actions);
	}
	
	/**
	 * Private method to get a dividable attribute (Hello/Fwd time and
	 * max age).
	 * @param attName - the attribute to get
	 * @return the value or 0 if no value
	 */
	private Integer getDividedValue(String attName)
	{
		Integer value = (Integer)resource.getAttribute(moid,attName);
		if(value != null)
		{
			// The value is truncated toward zero, so a stored 350 reads as 3 seconds, and a
			// missing value reads as 0.
			value=new Integer(new Double(value.doubleValue()/100.0).intValue());
		}
		else
		{
			value=new Integer(0);
		}
		return value;
	}
	
	/**
	 * Private method to multiply an attribute value with 100 (Hello/Fwd time and
	 * max age).
	 * @param attName - the attribute to set
	 */
	private void setMultipliedValue(String attName, Integer newValue)
	{
		// The value is stored in hundredths, so 2 seconds is written as 200.
		newValue=new Integer(new Double(newValue.doubleValue()*100.0).intValue());
		resource.setAttribute(moid, attName, newValue);
	}

	private void validateHelloTime(Integer value)
	{
		double maxHelloValue = 2200.0; // 22 sec
		double minHelloValue = 400.0; // 4 sec
		
		double newValue = value.doubleValue()*100.0;
		
		// Twice the proposed hello time plus one second must not exceed the stored max age and
		// must lie within 400..2200. For example, hello 2 gives 2*(200+100) = 600.
		double checkValue = 2.0 * (newValue + 100.0);

		Integer maxa = (Integer)resourceGetAttribute(moid, ATTR_MAXAGE);
		if(maxa.doubleValue() < checkValue || checkValue >maxHelloValue || checkValue < minHelloValue)
		{
			// The upper bound shown comes from max age. A stored 2000 gives floor(1800/200) = 9,
			// and the bound is capped at 10.
			int maxValue = (int) Math.floor(((maxa.doubleValue() -200)/200));
			maxValue=maxValue>10?10:maxValue;
			
			String message = " Invalid Hello Time value.\n The value must be in the range 1 to "+maxValue+".";
			throw new AttributesOperationException(message);
		}		
	}

	private void validateForwardDelay(Integer value)
	{
		double maxFwldValue = 5800.0; // 58 sec
		double minFwldValue = 600.0; // 6 sec
		
		double newValue = value.doubleValue()*100.0;
		
		// Twice the proposed delay minus one second must be at least max age and within 600..5800.
		// For example, delay 15 gives 2*(1500-100) = 2800.
		double checkValue = 2.0 * (newValue - 100.0);

		Integer maxa = (Integer)resourceGetAttribute(moid, ATTR_MAXAGE);
		if(maxa.doubleValue() > checkValue || checkValue>maxFwldValue || checkValue < minFwldValue)
		{
			// The lower bound shown is ceil((maxAge+200)/200), so a stored max age of 2000 gives
			// 11.
			int minValue = (int) Math.ceil(((maxa.doubleValue() + 200)/200));
			
			String message = " Invalid Forward Delay value.\n The value must be in the range "+minValue+" to 30.";
			throw new AttributesOperationException(message);
		}		
	}

	private void validateMaxAge(Integer value)
	{
		double maxMaxAgeValue = 4000.0; // 40 sec
		double minMaxAgeValue = 600.0; // 6 sec
		
		double checkValue = value.doubleValue()*100.0;
		
		// Max age must be at most 2*(forwardDelay-100), at least 2*(helloTime+100) and within
		// 600..4000, with every value in hundredths.
		AttributeList atts = resourceGetAttributes(moid, new String[]{ATTR_FORWDELAY, ATTR_HELLOTIME});
		
		Integer fwdl = (Integer)atts.getValue(ATTR_FORWDELAY);
		double fwdlLimit = 2.0 * (fwdl.doubleValue()-100.0);
		
		Integer hello = (Integer)atts.getValue(ATTR_HELLOTIME);
		double helloLimit = 2.0 * (hello.doubleValue()+100.0);

		if(fwdlLimit < checkValue || helloLimit > checkValue || checkValue>maxMaxAgeValue || checkValue < minMaxAgeValue)
		{
			// Both limits are converted to seconds and clamped to 6..40. For example, a stored
			// hello of 200 and a delay of 1500 give the range 6 to 28.
			int minValue = (int) Math.ceil(helloLimit / 100.0);
			int maxValue = (int) Math.floor(fwdlLimit / 100.0);

			minValue = minValue<(minMaxAgeValue / 100.0)?(int)(minMaxAgeValue / 100.0):minValue;
			maxValue = maxValue>(maxMaxAgeValue / 100.0)?(int)(maxMaxAgeValue / 100.0):maxValue;
			String message = " Invalid Max Age value.\n The value must be in the range "+minValue+" to "+maxValue+".";
			throw new AttributesOperationException(message);
		}		
	}
	
	@Override
	public MBeanInfo getMBeanInfo()
	{
		ManagedResource res = context.getResource();
		// get the STP type
		Integer stpType = (Integer)res.getAttribute(moid, ATTR_STPTYPE);
		// set feature stpdevice or stpvlan
		boolean stpDevice = (stpType!=null&&stpType.intValue() == 1) ? true : false;
		boolean stpVlan = (stpType!=null&&stpType.intValue() == 2) ? true : false;
		// Only StpType 1 enables stpdevice and only StpType 2 enables stpvlan. A null or any other
		// value disables both before the base info is returned.
		res.setFeatureEnabled(FEATURE_STPDEVICE, stpDevice);
		res.setFeatureEnabled(FEATURE_STPVLAN, stpVlan);
		
		return super.getMBeanInfo();
	}
}
