package no.dravivio.im.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.ContextManager;
import no.dravivio.common.Env;
import no.dravivio.common.IncExFilter;
import no.dravivio.common.Logger;
import no.dravivio.common.OrderedMap;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.resource.TemplateResource;
import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.common.val.AxxMOIDEnumConstraint;
import no.dravivio.im.IMLookup;
import no.dravivio.im.util.builders.ConfigurationReader;
import no.dravivio.im.util.builders.MocBuilder;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.ReflectionException;
import no.dravivio.mgt.TableRef;
import no.dravivio.mgt.relation.RelationNotFoundException;
import no.dravivio.mgt.relation.RelationResult;
import no.dravivio.mgt.relation.RelationService;

/**
 * This is a utility class to ease working with MOID's, relations and attributes.
 * <br>
 * It is a singleton.
 */
public class IMUtil
{
	// The instance of this class
	private static IMUtil instance = null;
	private static final Logger log = Logger.getLogger(IMUtil.class);
	/** the object Id as a string */
	private static final String ID = "Id";
	private static final String DELIMITER = ".";
	/**
	 * Shared default child filter whose only key is "*".
	 */
	private static final IncExFilter allChildren = new IncExFilter(0, new String[]{"*"});
	/** point to the Root dir of IM, Axxmgt, ASG...
	 * This might vary so make sure to initialise it at startup time. */
	public static String resRoot = "../res/";
	/** Point to the root dir of configurations */
	public static String configRoot = resRoot + "config/";

	// Private since it is a singleton
	private IMUtil()
	{
		// instance is set before connect and resource loading, so a getInstance call made while
		// this constructor is still running returns this object instead of building a second one.
		instance = this;
		connect();
		// The repository resource is created and the .moc.xml files are parsed only when no
		// ResourceService exists yet. getLabel reads its labels from the "RepositoryObject"
		// resource registered here. configRoot was built from resRoot when the class loaded, so
		// changing resRoot later does not move it.
		if(!ResourceService.isCreated())
		{
			ResourceService.create();
			ResourceService.getInstance().addResource("RepositoryObject",
					new TemplateResource());
			new ConfigurationReader(new MocBuilder()).parseAll(configRoot, ".moc.xml", true);
		}
	}

	/**
	 * Get the instance of this class.
	 */
	public static IMUtil getInstance()
	{
		if(instance == null)
			new IMUtil();
		return instance;
	}

	/**
	 * connect fills all three fields together, and only while mgtService is still null.
	 */
	private ManagementServer mgtService = null;
	private RelationService relService = null;
	private ServiceLocator sLocator = null;

	/**
	 * Connect to the Management services.
	 */
	private void connect()
	{
		if(mgtService == null)
		{
			String mgt = Env.getInstance().getString("resources.ManagementServer", "ManagementServer");
			String rel = Env.getInstance().getString("resources.RelationService", "RelationService");
			sLocator = ServiceLocator.getInstance();
			mgtService = (ManagementServer)sLocator.lookup(mgt, true);
			relService = (RelationService)sLocator.lookup(rel, true);
		}
	}

	/**
	 * Get the management server instance.
	 */
	public ManagementServer getMgtService()
	{
		return mgtService;
	}

	/**
	 * Get the service locator.
	 */
	public ServiceLocator getServiceLocator()
	{
		return sLocator;
	}

	/**
	 * Get the Relation server instance.
	 */
	public RelationService getRelationService()
	{
		return relService;
	}

	/**
	 * Get the MOID for the first instance of this type.
	 */
	public MOID getMOID(String className) throws ClassNotFoundException
	{
		return getMBeanProxy(className).getId();
	}

	/**
	 * Get a proxy handle for the (first) object of this class.
	 */
	public Mo getMBeanProxy(String className) throws ClassNotFoundException
	{
		if(mgtService == null)
			connect();
		// Only the class name is given, so the query matches every instance and the first one
		// returned is used.
		MOID moid = new MOID(className, null, (RID)null);
		MOIDList list = mgtService.queryMBeans(moid);
		if(list != null && list.size() > 0)
			return MBeanProxy.createInstance(list.getMOID(0), mgtService);
		else
			throw new ClassNotFoundException("No instance found!");
	}

	/**
	 * Get a proxy handle for the (first) object matching this MOID.
	 */
	public Mo getMBeanProxy(MOID moid) throws ClassNotFoundException
	{
		if(mgtService == null)
			connect();
		// A MOID with any part missing is treated as a query, and the first match is used.
		if(moid.getClassname() == null || moid.getObjectId() == null || moid.getResourceId() == null)
		{
			// Incomplete MOID, resolve it by query
			MOIDList list = mgtService.queryMBeans(moid);
			moid = (list != null && list.size() > 0) ? list.getMOID(0) : null;
		}
		if(moid != null)
			return MBeanProxy.createInstance(moid, mgtService);
		else
			return null;
	}

	/**
	 * Use the OBJECT ID to get a proxy handle to an MO.
	 */
	public Mo getMBeanProxyOID(String oid) throws ClassNotFoundException
	{
		if(mgtService == null)
			connect();
		MOID moid = new MOID(null, oid, (RID)null);
		MOIDList list = mgtService.queryMBeans(moid);
		if(list == null || list.size() == 0)
			throw new ClassNotFoundException("No instance found!");
		return MBeanProxy.createInstance(list.getMOID(0), mgtService);
	}

	/**
	 * Get the MOID of the a sub attribute of an MO.<br>
	 * Assume UniAddTime of NEId is an MO of type TimeInstance.
	 * Then what you would be wanting could look like:<br>
	 * <code>
	 * MOID mo = getMOID(NeMOID, "NEInfo.UniAddTime")
	 * </code>
	 */
	public MOID getMOID(MOID moid, String name)
	{
		StringTokenizer tokenizer = new StringTokenizer(name, ".");
		Object value;

		try
		{
			// Each segment is read from the current MO, and an AttRef value moves the walk into
			// the referenced MO. For "NEInfo.NeId", with NEInfo an AttRef and NeId a plain value,
			// the result is the NEInfo MO, which is what getAttribute and setAttribute expect.
			while (tokenizer.hasMoreTokens())
			{
				name = tokenizer.nextToken();
				value = mgtService.getAttribute(moid, name);
				// A null value for any segment makes the whole path resolve to null.
				if(value == null)
					return null;
				//Several levels in the name
				if(value instanceof AttRef)
					moid = ((AttRef)value).getMoid();
			}
		}
		catch (no.dravivio.mgt.MBeanException e)
		{
			throw new ApplicationException("Faild getting attribute " + name + " on MO " +
					moid.toString(), e);
		}
		return moid;
	}

	/**
	 * Get the children MOID's for a specific type of children.
	 * @param moid MOID is for the parent MO
	 * @param type is the child MO type (i.e. pdh) If set to '*' then all are returned.
	 */
	public MOID[] getChildren(MOID moid, String type)
	{
		try
		{
			// Tables list their rows through the table MBean. Other MOs are asked for their
			// children through the parent/child relation.
			if(isTable(moid))
			{
				AxxMBTableMBean tableBean = (AxxMBTableMBean)MBeanProxy.createInstance(moid, mgtService);
				return tableBean != null
				? tableBean.getRows()
						: null;
			}

			RelationResult[] res = relService.getReferencedMBeans("*", "parent", moid,
					"child", type);
			// Null rather than an empty array when the relation service returns nothing.
			if(res == null)
				return null;

			MOID[] rows = new MOID[res.length];
			for(int i = 0; i < res.length; i++)
				rows[i] = res[i].getMOID();
			return rows;
		}
		catch (ClassNotFoundException e)
		{
			throw new ApplicationException("MO class for MO " + moid.toString() +
					" could not be found:" + e.getMessage(), e);
		}
		catch (RelationNotFoundException e)
		{
			throw new ApplicationException("Relations for for MO " + moid.toString() +
					" could not be found:" + e.getMessage(), e);
		}
	}

	/**
	 * Get all the children MOID's.
	 * @param moid MOID is for the parent MO
	 */
	public MOID[] getChildren(MOID moid)
	{
		return getChildren(moid, "*");
	}

	/**
	 * Get the parents MOID's for a specific type of parents.
	 * @param moid MOID is for the child MO
	 * @param type is the parent MO type. If set to '*' then all are returned.
	 */
	public MOID[] getParents(MOID moid, String type) throws Exception
	{
		RelationResult[] res = relService.getReferencedMBeans("*",
				"child",
				moid,
				"parent",
				type );


		if(res != null)
		{
			MOID[] rows = new MOID[res.length];
			for(int i = 0; i < res.length; i++)
				rows[i] = res[i].getMOID();
			return rows;
		}
		else
			return null;
	}

	/**
	 * Get the parents MOID's.
	 * @param moid MOID is for the child MO
	 */
	public MOID[] getParents(MOID moid) throws Exception
	{
		return getParents(moid, "*");
	}

	/**
	 * Get all the attribute details to the children of the given parent.
	 * @param parent the parent for which you need the children.
	 * @param childBSFilter the children to be searched for
	 * @param attribBSFilter the attributes to be included or excluded
	 * @return A map whose keys are maps of attribute names to attribute values and whose
	 *  values are the children's moid's, or null if no children were found.
	 */
	public Map getChildrenAttributes(MOID parent, IncExFilter childBSFilter,
			IncExFilter attribBSFilter)
	{
		OrderedMap map = new OrderedMap();

		// The default filter's only key is "*", which is passed as the relation name so that every
		// child relation is searched.
		if(childBSFilter == null)
			childBSFilter = allChildren;

		try
		{
			// For tables only the rows are used, and childBSFilter plays no part.
			if(isTable(parent))
			{
				AxxMBTableMBean tableBean = (AxxMBTableMBean)MBeanProxy.createInstance(parent, mgtService);
				MOID[] rows = tableBean.getRows();
				if(rows != null)
				{
					for(int i = 0; i < rows.length; i++)
					{
						// Each child is stored with its attribute map as the key and its MOID as
						// the value.
						map.put(getAttributes(rows[i], attribBSFilter), rows[i]);
					}
				}
			}else
			{
				for(Iterator iter = childBSFilter.keySet().iterator();iter.hasNext();)
				{
					RelationResult[] res = relService.getReferencedMBeans((String)iter.next(),
							"parent",
							parent,
							"child",
							"*");

					if(res != null)
					for(int i = 0; i < res.length; i++)
					{
						MOID moid = res[i].getMOID();
						map.put(getAttributes(moid, attribBSFilter), moid);
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			throw new ApplicationException("MO class for MO " + parent.toString() +
					" could not be found:" + e.getMessage(), e);
		}
		catch (RelationNotFoundException e)
		{
			throw new ApplicationException("Relations could not be found:" + e.getMessage(),
					e);
		}
		// An empty result is returned as null, never as an empty map.
		return map.size() == 0 ? null : map;
	}

	/**
	 * Get all the attribute details to the children of the given parent.
	 * @param parent the parent for which you need the children.
	 * @return A map whose keys are maps of attribute names to attribute values and whose
	 *  values are the children's moid's, or null if no children were found.
	 */
	public Map getChildrenAttributes(MOID parent)
	{
		return getChildrenAttributes(parent, null, null);
	}

	/**
	 * Get the attribute object for a given MO and name.
	 */
	public Object getAttribute(MOID moid, String name)
	{
		// A dotted name is first resolved to the MO holding the last segment, and only that
		// segment is read there. A null MOID from the walk yields null without a call.
		if(name.indexOf(DELIMITER) != -1)
		{
			moid = getMOID(moid, name.substring(0, name.lastIndexOf(DELIMITER)));
			name = name.substring(name.lastIndexOf(DELIMITER) + 1);
		}
		try
		{
			return moid == null ? null : mgtService.getAttribute(moid, name);
		}
		catch (no.dravivio.mgt.MBeanException e)
		{
			throw new ApplicationException("Failed getting attribute " + name + " on MO " +
					moid.toString(), e);
		}
	}

	/**
	 *   Get the attributes for a given MO.
	 *   @param moid The MO for which to present attributes.
	 *   @param filter A bit set filter deciding which attrbutes to include or exclude.
	 *   @param sorted Whether the attribute names are sorted, with the Id first.
	 *   @return A Map containing attribute name/value pairs.
	 */
	public Map getAttributes(MOID moid, IncExFilter filter, boolean sorted)
	{
		Map map = null;
		// Filt the array with get attributes
		MBeanInfo info = null;

		if(mgtService == null)
			connect();
		try
		{
			info = mgtService.getMBeanInfo(moid);
		}catch (ReflectionException e)
		{
			throw new ApplicationException("Could not retrieve MBean info for MO " + moid.toString(), e);
		}

		if(info != null)
		{
			map = new OrderedMap();
			MBeanAttributeInfo[] attr = info.getAttributes();
			boolean valid = true;

			if(attr != null)
			{
				String[] names = null;
				// A filter type of -1 means no filtering. Type 1 keeps the attributes not named in
				// the filter, and any other type keeps only the named ones.
				if(filter != null && filter.getType() != -1)
				{
					ArrayList tmp = new ArrayList();
					int type = filter.getType();
					String name;

					for (int i = 0; i < attr.length; i++)
					{
						name = attr[i].getName();
						valid = filter.containsKey(name);
						// type 1 excludes the filtered names
						if(type == 1)
							valid = ! valid;
						if(valid)
							tmp.add(name);
					}
					names = new String[tmp.size()];
					for(int i = 0; i < names.length; i++)
						names[i] = (String)tmp.get(i);
				}else
				{
					names = new String[attr.length];
					for(int i = 0; i < names.length; i++)
						names[i] = attr[i].getName();
				}

				// Failures while reading values are logged and not rethrown, so the caller may get
				// an empty or partly filled map.
				try
				{
					AttributeList list = mgtService.getAttributes(moid, names);
					Attribute a;
					for(int i = 0; i < list.size(); i ++)
					{
						a = list.getAttribute(i);
						map.put(a.getName(), a.getValue());
					}
					Object value;
					// When Id is present it is moved to the front, and the other entries keep
					// their order.
					if((value = map.remove(ID)) != null)
					{
						OrderedMap tmp = new OrderedMap();
						tmp.put(ID, value);
						tmp.putAll(map);
						map = tmp;
					}
				}catch(Exception e)
				{
					log.error("Unable to get attributes for MOID " + moid, e);
				}
			}
		}
		if(sorted && map != null)
		{
			ArrayList list = new ArrayList(map.keySet());
			Collections.sort(list);
			if(list.remove(ID))
				list.add(0, ID);
			OrderedMap newMap = new OrderedMap();
			for(Iterator i=list.iterator();i.hasNext();)
			{
				String id = (String)i.next();
				newMap.put(id, map.get(id));
			}
			map = newMap;
		}
		return map;
	}
	/**
	 *   Get the attributes for a given MO.
	 *   @param moid The MO for which to present attributes.
	 *   @param filter A bit set filter deciding which attrbutes to include or exclude.
	 *   @return A Map containing attribute name/value pairs.
	 */
	public Map getAttributes(MOID moid, IncExFilter filter)
	{
		return getAttributes(moid, filter, false);
	}
	/**
	 *   Get the attributes for a given MO.
	 *   @param moid The MO for which to present attributes.
	 *   @return A Map containing attribute name/value pairs.
	 */
	public Map getAttributes(MOID moid)
	{
		return getAttributes(moid, null, false);
	}

	/**
	 * Check if some MO is a table or not.
	 */
	public boolean isTable(MOID moid)
	{
		if(moid != null)
		{
			try
			{
				// The MO class must be loadable here. An unknown class name is reported as not a
				// table.
				Class clazz = Class.forName(moid.getClassname());
				if(!AxxMBTableMBean.class.isAssignableFrom(clazz))
					return false;
				return true;
			} catch (ClassNotFoundException e)
			{
				return false;
			}
		} else
			return false;
	}

	/**
	 * Check if some MO is a table or not based on the MOID string.
	 */
	public boolean isTable(String moid)
	{
		return isTable(MOID.createMOID(moid));
	}

	/**
	 * Set attribute values for some MO.<br>
	 * Throws an exception if setting the attributes fails.
	 */
	public void setAttributes(MOID moid, Map attributes) throws Exception
	{
		AttributeList list = mapToAttributeList(attributes);
		mgtService.setAttributes(moid, list);
	}

	/**
	 * Create a management API suited attribute list from a map.
	 */
	public AttributeList mapToAttributeList(Map map)
	{
		AttributeList list = new AttributeList();
		Iterator i = map.keySet().iterator();
		String key;
		Object value;
		while(i.hasNext())
		{
			key = (String)i.next();
			value = map.get(key);
			list.add(new Attribute(key, value));
		}
		return list;
	}

	private static String REMOTE_MODULE_CLASS = "no.dravivio.im.RemoteModule";

	/**
	 * Get the attached remote modules asociated to the resource of an NE MO.
	 * @param neMOID This is the MOID for the NE MO
	 * @return a list of remote module MOIDS
	 */
	public MOIDList getRemoteModules(MOID neMOID)
	{
		MOIDList list = mgtService.queryMBeans(
				new MOID(REMOTE_MODULE_CLASS, null, neMOID.getResourceId()));
		return list;
	}

	/**
	 * Get the attached remote modules asociated to a RID.
	 * @param rid this is the resource id
	 * @return a list of remote module MOIDS
	 */
	public MOIDList getRemoteModules(RID rid)
	{
		MOIDList list = mgtService.queryMBeans(
				new MOID(REMOTE_MODULE_CLASS, null, rid));
		return list;
	}

	/**
	 * Set the value of an attribute with the name being a set of MO name.attribute.attribute...
	 * for example "NEInfo.NeId". <br>
	 * This will follow the attribute references down the MO containment tree.
	 */
	public void setAttribute(MOID moid, String name, Object value) throws Exception
	{
		// Dotted names resolve as in getAttribute, and the last segment is the attribute set on
		// the resolved MO.
		if(name.indexOf(DELIMITER) != -1)
		{
			moid = getMOID(moid, name.substring(0, name.lastIndexOf(DELIMITER)));
			name = name.substring(name.lastIndexOf(DELIMITER) + 1);
		}
		mgtService.setAttribute(moid, new Attribute(name, value));
	}

	/**
	 * Get the IP Adresses of an MO.
	 */
	public String[] getIPAdresses(MOID neMoid)
	{
		String[] ips = null;

		// For this NE type the resource id itself is the IP address. All other types read
		// InterfaceIpAddress from each row of the IP MO's IpInterface table.
		if("no.dravivio.im.AXX155_R2.AXX155_R2".equals(neMoid.getClassname()))
			ips = new String[]{neMoid.getResourceId().toString()};    //the resource id is the IP address
		else
			try
			{
				MOID ipMoid = new MOID ("no.dravivio.im.AXXEDGE.ip.IP", "ip",
						neMoid.getResourceId());
				//pick IP address
				TableRef ipTable = (TableRef)getAttribute(ipMoid, "IpInterface");
				AxxMBTableMBean table = (AxxMBTableMBean)getMBeanProxy(ipTable.getMoid());
				MOID[] rows = table.getRows();
				if(rows != null)
				{
					Object o;
					// A row without an address leaves a null entry, so the array length equals the
					// row count. Lookup errors are logged and give a null result.
					ips = new String[rows.length];
					for(int i = 0; i < rows.length; i++)
					{
						o = getAttribute(rows[i], "InterfaceIpAddress");
						if(o != null)
							ips[i] = o.toString();
					}
				}
			}catch (OperationException e) {
				log.error("Unable to locate IP Adresses!", e);
			}catch (ClassNotFoundException e) {
				log.error("Unable to locate IP Adresses!", e);
			}catch (Exception e) {
				log.error("Unable to locate IP Adresses!", e);
			}
		return ips;
	}

	/**
	 * Get the IP Adresses of an MO as a comma separated string.
	 */
	public String getIPAdressesString(MOID neMoid)
	{
		String res = null;
		String[] a = getIPAdresses(neMoid);
		if(a != null)
		{
			StringBuffer sb = new StringBuffer();
			for(int i = 0; i < a.length; i++)
			{
				if(a[i] != null)
				{
					if(sb.length() > 0)
						sb.append(",");
					sb.append(a[i]);
				}
			}
			res = sb.toString();
		}

		return res;
	}

	/**
	 * See if a Feature is enabled.
	 */
	public boolean isFeatureEnabled(MOID eq, String id)
	{
		return mgtService.isEnabled(eq, id);
	}

	/**
	 * Get the NE type given a MO.
	 */
	public String getNeType(MOID moid)
	{
		return mgtService.getEquipmentType(moid.getResourceId());
	}

	/**
	 * Get the NE root MOID given a MO.
	 */
	public MOID getNe(MOID moid)
	{
		MOIDList list = IMLookup.getNeRoots();
		if(list != null)
		{
			RID rid = moid.getResourceId();
			int num = list.size();
			for(int i = 0; i < num; i++)
			{
				MOID item = list.getMOID(i);
				RID irid = item.getResourceId();
				// The first NE root with the same resource id wins. Roots without a resource id
				// are skipped.
				if(irid != null && irid.compareTo(rid) == 0)
					return item;
			}
		}
		return null;
	}

	/**
	 * Get the IM advised NE label given a MO.
	 */
	public String getLabel(MOID moid)
	{
		String label = null;
		if (moid != null)
		{
			String className = moid.getClassname();
			String eqType = getMgtService().getEquipmentType(moid.getResourceId());
			Env e, defaults = (Env)ResourceService.getInstance()
			.getResource("RepositoryObject", "default");
			String labelCode;
			// The label template is looked up for the class and equipment type, then for the class
			// alone, then in the default entry.
			if (className != null)
			{
				e = (Env)ResourceService.getInstance()
				.getResource("RepositoryObject", className, eqType);
				labelCode = e.getString("label");
				if(labelCode == null)
				{
					e = (Env)ResourceService.getInstance()
					.getResource("RepositoryObject", className, null);
					labelCode = e.getString("label");
				}

				if(labelCode == null)
					labelCode = defaults.getString("label");
				if(labelCode != null)
				{
					MOIDContext context = new MOIDContext(moid);
					label = ContextManager.resolveContext(labelCode, context, false);
				}
				// Unresolved label, use the fallback label
				if(label != null && label.indexOf("[?]") > -1)
				{
					labelCode = e.getString("fblabel");
					if(labelCode != null)
					{
						MOIDContext context = new MOIDContext(moid);
						label = ContextManager.resolveContext(labelCode, context, false);
					}else
						label = moid.getObjectId().toString();
				}
			}
			// With no class name, or when no template resolves, the object id becomes the label.
			if(label == null)
				label = moid.getObjectId().toString();
		}
		return label;
	}


	/**
	 *  Is the Subnetwork a simulator?
	 *  @param rid the resource id
	 *  @return true if simulator
	 */
    public boolean isSimulator(RID rid) {
        MOID query = new MOID("no.dravivio.im.AXXMETRO.device.Device", null, rid);
        MOIDList list = getMgtService().queryMBeans(query);

        // Exactly one Device MO must exist for the resource. Any failure reading NeBrand,
        // including a missing value, gives false.
        if(list != null && list.size() == 1)
        {
            try {
            	String value = (String)getAttribute(list.getMOID(0), "NEInfo.NeBrand");
            	if(!value.endsWith("SIMULATOR"))
            		return false;
            	return true;
            } catch (Exception e) {
                log.debug("isSimulator", e);
                return false;
            }
        }
        return false;
	}

	/**
	 * Method isEquipmentConnected.
	 * @param obj MOID presumeably somewhere in an equipment tree.
	 * @return boolean true if the associated device is connected. 
	 */
	public boolean isEquipmentConnected(MOID obj)
	{
		boolean rc = false;
		if(null != obj && null != obj.getResourceId())
		{
			// A resource id of "DBResource" always counts as connected. Otherwise the NE root's
			// Connected attribute decides, and a failed read gives false.
			if("DBResource".equals(obj.getResourceId().getId()))
				rc = true;
			else
			{
				MOID root = IMLookup.getNeMoid(obj);
				if(null != root)
				{
					try
					{
						Boolean _rc = (Boolean)getMgtService().getAttribute(root, "Connected");
						rc = _rc.booleanValue();
					}catch (MBeanException me)
					{
						rc = false;
					}
				}
			}
		}else 
			rc = false;
		return rc;
	}
	
	/**
	 * Creates an enumeration of MOIDs found in an iterator.<br>
	 * The labels will be the proxy labels for the given MOIDs.
	 * <table border=1>
	 * <tr><th></th><th></th></tr>
	 * <tr><td>Parameter</td><td>Description</td></tr>
	 * <tr><td>it</td><td>An iterator over attribute lists containing MOIDs.</td></tr>
	 * <tr><td>attribute</td><td>The attribute in the attribute list to be looked up.</td></tr>
	 *  </table>
	 * @return AxxMOIDEnum described above.
	 */
	public final AxxMOIDEnum createEnumFromIterator(AxxIterator it, String attribute)
	{
		AxxMOIDEnum rc = null;
		AxxMOIDEnumConstraint c = new AxxMOIDEnumConstraint();
		try
		{
			while(it.hasNext())
			{
				// Rows are fetched ten at a time until the iterator is exhausted.
				Object[] o = it.next_n(10);
				
				for(int i=0;i<o.length;i++)
				{
					AttributeList row = (AttributeList)o[i];
					MOID m = (MOID)row.getValue(attribute);
					String label = getLabel(m);
					// The label serves as both the key and the displayed text of each entry.
					c.addValue(label, m, label);
				}
			}
		} finally
		{
			if(null != it)
				it.close();
		}
		rc = new AxxMOIDEnum("", c);
		return rc;
	}

}
