/*
 * Keeps the stored records for SDH cross-connects in step with what the SNMP agent reports.
 * queryMBeans takes a one-element query path and picks an SNMP index table and a target class from
 * the element's class and context. It hands them to query, which builds the expected MOIDs from
 * the table's first column and compares them with those already in the container database. query
 * passes stale entries to remove and missing ones to createXcMBeans, which creates each MBean and
 * links it to the queried object as its child. queryMBeans is synchronized, so one loader instance
 * runs one synchronization at a time.
 */
package no.dravivio.im.AXXEDGE.xc;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.db.MBeanContainerDB;
import no.dravivio.mgt.query.Loader;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;
import no.dravivio.mgt.relation.InvalidRelationIdException;
import no.dravivio.mgt.relation.Relation;
import no.dravivio.mgt.relation.RelationServiceDB;
import no.dravivio.mgt.relation.Role;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Category;

public class XcSynchLoader extends Loader {
	static Category cat = Category.getInstance("im.AXXEDGE.xc.XcSynchLoader");
	private static final String pkg = "no.dravivio.im.AXXEDGE.xc";

	private static final String REL_TYPE = "AXXRelation";
	private static final String ROLE_CHILD = "child";
	private static final String ROLE_PARENT = "parent";

	/**
	 * Context markers that are compared with the context of the queried MOID to choose an SNMP
	 * table.
	 */
	private static final String CTX_TU12VC12 = "<Tu12Vc12>";
	private static final String CTX_TU3VC3 = "<Tu3Vc3>";
	private static final String CTX_AU4VC4 = "<Au4Vc4>";
	private static final String CTX_AU44CVC44C = "<Au44cVc44c>";
	private static final String CTX_WAN = "<Wan>";

	/*
	 * Class name strings
	 */
	protected static final String CL_GROUP = pkg + ".XcGroup";
	protected static final String CL_PPXC = pkg + ".PPXC";
	protected static final String CL_WAN = pkg + ".WANXC";
	protected static final String CL_WANUP = pkg + ".UpWANXC";
	protected static final String CL_WANDOWN = pkg + ".DownWANXC";

	/*
	 * SNMP tables to be used for locating xcgroup entries (parents)
	 */
	protected String TU12VC12_PP_ENTRY = "axxEdgeSdhXcTu12Vc12PpEntry";
	protected String TU3VC3_PP_ENTRY = "axxEdgeSdhXcTu3Vc3PpEntry";
	protected String AU4VC4_PP_ENTRY = "axxEdgeSdhXcAu4Vc4PpEntry";
	protected String AU44CVC44C_PP_ENTRY = "axxEdgeSdhXcAu44cVc44cPpEntry";

	protected String TU12VC12_WAN_ENTRY = "axxEdgeSdhXcTu12Vc12WanEntry";
	protected String AU4VC4_WAN_ENTRY = "AxxEdgeSdhXcAu4Vc4WanEntry";
	protected String AU44CVC44C_WAN_ENTRY = "AxxEdgeSdhXcAu44cVc44cWanEntry";
	protected String TU3VC3_WAN_ENTRY = "axxEdgeSdhXcTu3Vc3WanEntry";

	/*
	 * SNMP tables to be used for locating up/down wan children
	 */
	protected String TU12VC12_WANUP_ENTRY = TU12VC12_PP_ENTRY;
	/**
	 * Up and down WAN children are found in the same point-to-point tables as PPXC entries, so
	 * each of these fields just copies the matching PP field.
	 */
	protected String AU4VC4_WANUP_ENTRY = AU4VC4_PP_ENTRY;
	protected String AU44CVC44C_WANUP_ENTRY = AU44CVC44C_PP_ENTRY;
	protected String TU3VC3_WANUP_ENTRY = TU3VC3_PP_ENTRY;

	protected String TU12VC12_WANDOWN_ENTRY = TU12VC12_PP_ENTRY;
	protected String AU4VC4_WANDOWN_ENTRY = AU4VC4_PP_ENTRY;
	protected String AU44CVC44C_WANDOWN_ENTRY = AU44CVC44C_PP_ENTRY;
	protected String TU3VC3_WANDOWN_ENTRY = TU3VC3_PP_ENTRY;


	/**
	 * Group, PPXC and WAN go through both overloads of registerPattern, while the up and down WAN
	 * classes go only through the one-argument form.
	 */
	public XcSynchLoader() {
		registerPattern(CL_GROUP, null);
		registerPattern(CL_PPXC, null);
		registerPattern(CL_WAN, null);

		registerPattern(XcSynchLoader.CL_GROUP);
		registerPattern(XcSynchLoader.CL_PPXC);
		registerPattern(XcSynchLoader.CL_WAN);
		registerPattern(XcSynchLoader.CL_WANUP);
		registerPattern(XcSynchLoader.CL_WANDOWN);
	}

	/**
	 * Only a query path of exactly one element is handled; any other length, or any unmatched
	 * class and context pair, gives an empty list, never null.
	 */
	public synchronized MOIDList queryMBeans(QueryPath query) {
		MOIDList result = null;

		QueryPathElement[] path = query.getQueryPathElements();
		if (path.length==1) {
			MOID from = path[0].getElementMOID();
			String classname = from.getClassname();
			String context = from.getContext();
			// With no usable context (null or shorter than two characters), the table name is the
			// element's object id up to its first colon, so the id must contain a colon; for
			// example "axxEdgeSdhXcTu12Vc12PpEntry:1.2" gives the table
			// "axxEdgeSdhXcTu12Vc12PpEntry", and the element's own class is kept.
			if (context==null || context.length()<2) {
				String tableOid = from.getObjectId().getId();
				tableOid = tableOid.substring(0, tableOid.indexOf(":"));
				result = query(from, tableOid, classname);
				return result;
			}

			/*
			 * XcGroup is parent to all types of xcs
			 */
			if (classname.equals(CL_GROUP)) {
				if (context.equals(CTX_TU12VC12)) {
					result = query(from, TU12VC12_PP_ENTRY, CL_PPXC);
				}else
				if (context.equals(CTX_TU3VC3)) {
					result = query(from, TU3VC3_PP_ENTRY, CL_PPXC);
				}else
				if (context.equals(CTX_AU4VC4)) {
					result = query(from, AU4VC4_PP_ENTRY, CL_PPXC);
				}else
				if (context.equals(CTX_AU44CVC44C)) {
					result = query(from, AU44CVC44C_PP_ENTRY, CL_PPXC);
				}else
				if (context.equals(CTX_WAN)) {
					// A group in WAN context lists its WAN children from the Tu12Vc12 WAN table
					// only.
					result = query(from, TU12VC12_WAN_ENTRY, CL_WAN);
				}

			}else
			if (classname.equals(CL_WAN)) {
				// For WANXC only the Tu12Vc12 context is mapped; other contexts leave result null
				// and fall through to the empty list.
				if (context.equals(CTX_TU12VC12)) {
					result = query(from, TU12VC12_WAN_ENTRY, CL_WAN);
				}
			}else
			if (classname.equals(CL_WANUP)) {
				if (context.equals(CTX_TU12VC12)) {
					result = query(from, TU12VC12_WANUP_ENTRY, CL_WANUP);
				}else
				if (context.equals(CTX_TU3VC3)) {
					result = query(from, TU3VC3_WANUP_ENTRY, CL_WANUP);
				}else
				if (context.equals(CTX_AU4VC4)) {
					result = query(from, AU4VC4_WANUP_ENTRY, CL_WANUP);
				}else
				if (context.equals(CTX_AU44CVC44C)) {
					result = query(from, AU44CVC44C_WANUP_ENTRY, CL_WANUP);
				}
			}else
			if (classname.equals(CL_WANDOWN)) {
				if (context.equals(CTX_TU12VC12)) {
					result = query(from, TU12VC12_WANDOWN_ENTRY, CL_WANDOWN);
				}else
				if (context.equals(CTX_TU3VC3)) {
					result = query(from, TU3VC3_WANDOWN_ENTRY, CL_WANDOWN);
				}else
				if (context.equals(CTX_AU4VC4)) {
					result = query(from, AU4VC4_WANDOWN_ENTRY, CL_WANDOWN);
				}else
				if (context.equals(CTX_AU44CVC44C)) {
					result = query(from, AU44CVC44C_WANDOWN_ENTRY, CL_WANDOWN);
				}
			}else

			/*
			 * PPXC is child of XcGroup
			 */
			if (classname.equals(CL_PPXC)) {
				// A PPXC is re-read from its whole table, so refreshing one entry brings every
				// sibling of that class in the same context up to date.
				if (context.equals(CTX_TU12VC12)) {
					result = query(from, TU12VC12_PP_ENTRY, CL_PPXC);
				}else
				if (context.equals(CTX_TU3VC3)) {
					result = query(from, TU3VC3_PP_ENTRY, CL_PPXC);
				}else
				if (context.equals(CTX_AU4VC4)) {
					result = query(from, AU4VC4_PP_ENTRY, CL_PPXC);
				}else
				if (context.equals(CTX_AU44CVC44C)) {
					result = query(from, AU44CVC44C_PP_ENTRY, CL_PPXC);
				}
			}

		}

		/*
		 * Return empty list if no query matched
		 */
		if (result==null)
			result = new MOIDList();

		return result;
	}

	private MOIDList query(MOID from, String tableOid, String classname) {
		final MOIDList result = new MOIDList();

		// This reads the resource field, because the local cast of the same object is declared
		// only below.
		RID rid = resource.getRID();
		String context = from.getContext();

		SnmpResource resource = (SnmpResource) this.resource;
		SnmpAdapter adapter = resource.getAdapter();
		SnmpTable idxTable = adapter.getIndexTable(tableOid, null);
		// A table with no columns leaves result empty, so every existing MBean of this class in
		// this context ends up in toRemove.
		if ( idxTable.getColumnCount()>0 ) {
			List<Object> lst = idxTable.getColumn(0);
			Iterator indices = lst.iterator();
			while (indices.hasNext()) {
				String idx = (String)indices.next();
				String fromOid = from.getObjectId().getId();
				// For context "<Tu12Vc12>", id "<Tu12Vc12>:5" and index "3", the id holds ">:", so
				// the new id is "<Tu12Vc12>:3"; with a null context and id "Entry:1" it becomes
				// "Entry:3", the table name followed by the index.
				String oid = (context==null) ? "" : context;
				oid += (fromOid.indexOf(">:")>0) ? ":"+idx : tableOid+":"+idx;
				MOID moid = new MOID(classname, oid, rid);
				result.add(moid);
			}
		}

		// Existing entries are matched by class and context alone, so the difference below covers
		// every instance in this context, not just the children of from.
		MOID pattern = new MOID(classname, context, rid);
		final MOIDList existing = resource.getContainerDB()
				.find(pattern, (QueryPath)null);

		// Both differences depend on MOID equality; only MOIDs new to this table are created, and
		// those no longer reported are dropped.
		final Collection toRemove = CollectionUtils.subtract(existing, result);
		final Collection toAdd = CollectionUtils.subtract(result, existing);

		// Stale entries are removed before new ones are created.
		remove(toRemove);
		createXcMBeans(resource, from, toAdd);

		// The full expected list is returned, not only the newly added MOIDs.
		return result;
	}


	/**
	 * For each MOID, the MBean is created and a parent/child relation from from to it is added;
	 * failures are logged and the loop goes on with the next MOID.
	 */
	public static void createXcMBeans(
			ManagedResource resource,
			MOID from,
			Collection toAdd)
	{
		RelationServiceDB relDB = resource.getRelationDB();
		MBeanContainerDB conDB = resource.getContainerDB();
		Role fromRole = new Role(ROLE_PARENT, from);

		Iterator iter = toAdd.iterator();
		while (iter.hasNext()) {
			MOID moid = (MOID)iter.next();
			// The relation id joins the parent and child strings, so the same pair always yields
			// the same id.
			String relId = from.toString()+moid.toString();
			Role toRole = new Role(ROLE_CHILD, moid);
			Relation rel = new Relation(relId, REL_TYPE, fromRole, toRole);
			boolean mbeanCreated = false;
			try {
				// An MBean that already exists is kept, and only its relation is added.
				try {
					conDB.create(moid);
					mbeanCreated = true;
				}
				catch (InstanceAlreadyExistsException iaee) {
					// MBean already exists; only the relation is added
				}
				relDB.addRelation(rel);
			} catch (MBeanException e) {
				cat.error("Failed creating "+moid, e);
			} catch (InvalidRelationIdException e) {
				// A rejected relation counts as an error only when the MBean was created in this
				// call; for an MBean that already existed it is logged as a warning.
				if(mbeanCreated){
					cat.error("Failed creating relation "+rel, e);
				}else{
					cat.warn("Failed to create relation on already existing XC MBean:\n"+rel, e);
				}
			}
		}
	}


}
