/*
 * Model attribute "UniPort" for the CREATE_UNI1 action. On the first getValue it builds an
 * enumeration with a "<select port>" placeholder plus one entry per free LAN port, and the
 * Ethernet handler's "resolvePortTypes" call supplies each entry's attributes. setValue is
 * bracketed by UniPortInfoReady false/true and calls resolvePortInfo for the chosen port.
 * resolvePortInfo invokes "resolvePortSettings" and writes the layer, default priority, dot1ad
 * type, port-OK flag and an HTML summary into the model. getValue must run before a port is set,
 * because it creates sourceList, which setValue uses.
 */
package no.dravivio.bs.esc.v1;

import java.util.ArrayList;
import java.util.List;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.config.ContId;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.common.val.AxxAttributeListEnumConstraint;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.common.val.AxxMOIDEnumConstraint;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;

/**
 * Model attribute selection of one of the ports that is available for creating an uni
 */
public class PortsForUNI extends ModelAttribute
{
	/**
	 * Target of both invoke calls; its resource id also supplies the ContId for the NAEnum
	 * fallbacks.
	 */
	private MOID ethHandlerMoid = null;
	/**
	 * Created in the first getValue; if setValue gets a port Id before that, the exception is
	 * caught and logged and the value is not stored.
	 */
	private AxxMOIDEnum sourceList = null;
	/**
	 * Constructor and setting the available moid
	 * @param ethHandler
	 */
	public PortsForUNI(MOID ethHandler)
	{
		super("UniPort","CREATE_UNI1",null);
		ethHandlerMoid = ethHandler;
	}
	
	/**
	 * Gets the value, building the enumeration of free ports on first access
	 * @return Object
	 */
	@Override
	public Object getValue()
	{
		// Built once; later calls return the stored enumeration.
		if(super.getValue()==null)
		{
			// Starts from the no-port state, which also sets UniLayer to NAEnum.
			String info = resolvePortInfo(MOID.NULL);
			getModel().set("UniPortInfo",info);
			
			AxxAttributeListEnumConstraint enum_constr = new AxxAttributeListEnumConstraint();
			AttributeList defaultValue = new AttributeList();
			defaultValue.add("None","<select port>");
		    enum_constr.addValue("0000",defaultValue,"");
			ContId contId = new ContId(getModel().getResourceId().getId());
			AxxMOIDEnum lanxList = new AxxMOIDEnum("UNI_FREE_LANX_PORTS",contId);
		    sourceList = lanxList;
			AxxMOIDEnum[] enum_values = ((AxxMOIDEnumConstraint)lanxList.getConstraint()).getAxxValueSet();
			List holder = new ArrayList();
			for (int i = 0; i < enum_values.length; i++)
			{
				// Only labels that are MOIDs are sent to the handler.
				Object test = enum_values[i].getLabel();
				if(test instanceof MOID)
				{
					MOID m = (MOID)test;
					holder.add(m);
				}
			}
			MOID[] allPorts = new MOID[holder.size()];
			allPorts = (MOID[]) holder.toArray(allPorts);
			Object[] args = new Object[] {allPorts};
			// The signature is the array class name, matching the MOID[] argument.
			String[] sigs = new String[] {allPorts.getClass().getName()};
			AxxIterator portTypeIter = null;
			try
			{
				portTypeIter = (AxxIterator)getManagementServer().invoke(ethHandlerMoid,"resolvePortTypes",args,sigs);
			}
			catch(Exception e)
			{
				log.error("invoke of 'resolvePortTypes' failed",e);
			}
			// If the invoke failed the iterator is null and the list holds only the placeholder.
			while(portTypeIter != null && portTypeIter.hasNext())
			{
				Object[] next_n = portTypeIter.next_n(50);
				for (int i = 0; i < next_n.length; i++)
				{
					AttributeList next = (AttributeList) next_n[i];
					MOID pm = (MOID)next.getValue("Id");
					// The index part of the port MOID serves as the entry key.
					String idx = MOIDUtil.getIndexPart(pm);
					enum_constr.addValue(idx,next,"");
				}
				
			}
		
			
			AxxAttributeListEnum lanx_enum = new AxxAttributeListEnum();
			lanx_enum.setDynamicConstraint(enum_constr);
			lanx_enum.getValue();
			// Goes through this class's setValue, so port info for the entry the enum holds is
			// resolved and UniPortInfoReady is toggled.
			setValue(lanx_enum);
			
		}
		
		return super.getValue();
	}
	
	/**
	 * Sets the value and updates the port information in the model
	 * @param data
	 */
	@Override
	public void setValue(Object data)
	{
		// FlowClassificationAtt passes the same key, UniPortInfoReady, to WaitForAttribute.
		getModel().set("UniPortInfoReady",Boolean.FALSE);
		try
		{
			Object test = ((AxxAttributeListEnum)data).getLabel();
			// A label that is not an AttributeList stores nothing, but the ready flag is still set
			// back to true.
			if(test instanceof AttributeList)
			{
				AttributeList list = (AttributeList)((AxxAttributeListEnum)data).getLabel();
				MOID lx = (MOID)list.getValue("Id");
				if(lx!=null)
				{
					String portInfo = resolvePortInfo(lx);
					getModel().set("UniPortInfo",portInfo);
					sourceList.selectLabel(lx);
					getModel().set("UniPortValue",sourceList);
				}
				else
				{
					// The placeholder has no Id, so the port info resets to the no-port state.
					String portInfo = resolvePortInfo(MOID.NULL);
					getModel().set("UniPortInfo",portInfo);
				}
				super.setValue(data);
			}
		}
		catch(Exception e)
		{
			log.warn("set PortsForUNI failed",e);
		}
		// Set even when the update failed.
		getModel().set("UniPortInfoReady",Boolean.TRUE);
	}
	
	/**
	 * Resolve the information
	 * @param lx
	 * @return String
	 */
	private String resolvePortInfo(MOID lx)
	{
		String speed = "";
		String flowc = "";
		Integer error = null;
		// For MOID.NULL nothing is invoked: speed and flow control stay empty, error stays null,
		// and UniPortOK becomes true.
		if(!lx.isNull())
		{
			try
			{
				Object[] args = new Object[] {lx};
				String[] sigs = new String[] {lx.getClass().getName()};
				AttributeList rc = (AttributeList)getManagementServer().invoke(ethHandlerMoid,"resolvePortSettings",args,sigs);
				speed = (String) rc.getValue("PortSpeed");
				flowc = (String) rc.getValue("FlowControl");
				error = (Integer) rc.getValue("ErrorMessage");
				AxxEnum defPortPri = (AxxEnum) rc.getValue("DefaultPortPriority");
				getModel().set("UniDefaultPortPriority",defPortPri); 
				
				AxxEnum uni_layer = (AxxEnum)rc.getValue("UniLayer");
				// The layer can be edited only when the handler offers more than one layer value.
				boolean layer_editable =  ((AxxEnumConstraint)uni_layer.getConstraint()).getAxxValueSet().length>1;
				getModel().set("UniEditLayer",layer_editable); // Set whether layer is editable
				if(layer_editable) // Remap to selection
				{
					AxxEnumConstraint layer_selection = new AxxEnumConstraint();
					layer_selection.addValue(0,"<select capability>","");
					layer_selection.addValue(1,"L1","");
					// Bridge mode 2 adds L2 (value 2), mode 1 adds CEP (5) and CNP (4), and any
					// other mode leaves only the placeholder and L1. These are the layer values
					// that FlowClassificationAtt filters on, and its default case turns 0 into
					// NAEnum.
					Integer bridgeMode = (Integer) getModel().getValue("SystemBridgeMode");
					if(bridgeMode.intValue()==2)
					{
						layer_selection.addValue(2,"L2","");
					}
					else if (bridgeMode.intValue()== 1)
					{
						layer_selection.addValue(5,"L2 - CEP","");
						layer_selection.addValue(4,"L2 - CNP","");
					}
					uni_layer = new AxxEnum();
					uni_layer.setDynamicConstraint(layer_selection);
					// Starts on the placeholder, so a layer must be chosen explicitly.
					uni_layer.setValue(0);
				}
				getModel().set("UniLayer",uni_layer);
				
				AxxEnum uni_pb_type = (AxxEnum)rc.getValue("UniPbType");
				getModel().set("UniDot1adPortType",uni_pb_type); 
				
				
			}
			catch(Exception e)
			{
				log.error("resolvePortInfo failed",e);
				// Code 999 maps to the "not retreived" message below and makes UniPortOK false.
				error = Integer.valueOf(999);
				ContId contId = new ContId(ethHandlerMoid.getResourceId().getId());
				getModel().set("UniLayer", new AxxEnum("NAEnum",contId));
			}
			
		}
		else
		{
			ContId contId = new ContId(ethHandlerMoid.getResourceId().getId());
			getModel().set("UniLayer", new AxxEnum("NAEnum",contId));
		}
		
		String err_msg = null;
		if(error!=null)
		{
			switch(error.intValue())
			{
				case 1: err_msg = "Port cannot be used as UNI since it is running in half duplex mode";break;
				case 2: err_msg = "Port cannot be used as UNI since it is member of a LAG";break;
				case 3: err_msg = "Port cannot be used as UNI since QinQ is enabled";break;
				case 4:	err_msg = "Port cannot be used as UNI since flowcontrol is on"; break;
				case 5:	err_msg = "Port cannot be used as UNI since protocol tunneling is enabled"; break;
				case 999: err_msg = "Port settings was not retreived!"; break;
				default: err_msg = "Unknown error code '"+error+"'!";
			}
		}
		
		getModel().set("UniPortOK",new Boolean(error==null));
		
		// The Information row is added only when an error code produced a message.
		StringBuffer sb = new StringBuffer();
		sb.append("<html>\n<body>\n");
		sb.append("<table width=\"100%\" cellpadding=\"2\" cellspacing=\"5\" border=\"0\">\n");
		sb.append("<tr>\n");
		sb.append("<td nowrap=\"true\" valign=\"top\" align=\"left\" width=\"30%\"><b>Port Speed</b></td>\n");
		sb.append("<td nowrap=\"true\" valign=\"top\" align=\"left\">").append(speed).append("</td>\n");
		sb.append("</tr>\n");
		sb.append("<tr>\n");
		sb.append("<td nowrap=\"true\" valign=\"top\" align=\"left\" width=\"30%\"><b>Flow Control</b></td>\n");
		sb.append("<td nowrap=\"true\" valign=\"top\" align=\"left\">").append(flowc).append("</td>\n");
		sb.append("</tr>\n");
		if(err_msg!=null)
		{
			sb.append("<tr>\n");
			sb.append("<td nowrap=\"true\" valign=\"top\" align=\"left\" width=\"30%\"><b>Information</b></td>\n");
			sb.append("<td nowrap=\"true\" valign=\"top\" align=\"left\"><b>").append(err_msg).append("</b></td>\n");
			sb.append("</tr>\n");
		}
		sb.append("</table>\n");
		sb.append("</body></html>");
		
		return sb.toString();
	}
}
