/*
 * Manages topology links between SDH ports: creating them from create-info attributes, deleting
 * them with cleanup of their trunk relation and end PTPs, and querying either existing links or
 * the ports of one NE for free-port queries. Creation resolves both ports to PTPs, registers the
 * link with the management server and records it in a per-NE index. Once two NEs share more than
 * one link, it finds or creates a trunk and associates the shared links with it. A cached list of
 * all link MOIDs is loaded lazily on the first create or query, then kept in step with creates and
 * deletes. Query results come back through ExistingLinkIterator or FreePortIterator, which are
 * handed this handler.
 */
package no.dravivio.im.tplgy.link;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.Logger;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.Constants;
import no.dravivio.im.common.fabric.AbstractTypeHandler;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.ReflectionException;
import no.dravivio.mgt.relation.Relation;
import no.dravivio.mgt.relation.RelationNotFoundException;
import no.dravivio.mgt.relation.RelationService;
import no.dravivio.mgt.relation.RoleNotFoundException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.FastArrayList;

class TopologyLinkManager extends AbstractTypeHandler {
	/**
	 * Cached MOIDs of every TopologyLink, null until the first create or existing-link query fills
	 * it from queryMBeans; create adds to it and deleteLink removes from it.
	 */
	private MOIDList allLinks;
	private Logger logger;
	/**
	 * Attribute names offered as where-filters for existing-link queries; getWhereInfo copies this
	 * list and matches each name against the TopologyLink MBean attributes.
	 */
	public static final FastArrayList linkWheres = new FastArrayList();
	static {
		linkWheres.add("ANe");
		linkWheres.add("APort");
		linkWheres.add("ZNe");
		linkWheres.add("Id");
		linkWheres.add("ZPort");
		linkWheres.add("TrunkParent");
	}
	/**
	 * The only where-attribute offered for free-port queries, which need the A-side NE.
	 */
	public static final MBeanAttributeInfo singleNeWhere = new MBeanAttributeInfo("ANe", MOID.class.getName(),
										"The NE to query for free ports.", true, false, false);
	
	/**
	 * Columns a free-port query can return, handed out as-is by getSelectInfo(true).
	 */
	public static final MBeanAttributeInfo [] freeSelectable = new MBeanAttributeInfo [] {
		new MBeanAttributeInfo("Port", MOID.class.getName(), "A free port.", true, false, false),
		new MBeanAttributeInfo("Usage", AxxStringEnum.class.getName(), "What the port may be used as.", true, false, false),
		new MBeanAttributeInfo("SdhRate", AxxEnum.class.getName(), "What SDH LayerRate the port has..", true, false, false)
	};

	/**
	 * Pseudo-attribute for a link's trunk; queryExistingLinks appends its name when it builds a
	 * default select list.
	 */
	public static final MBeanAttributeInfo trunkParentAtt =
			new MBeanAttributeInfo("TrunkParent", MOID.class.getName(),
							"The trunk parent of a topology link.", true, false, false);


	public TopologyLinkManager() {
		logger = Logger.getLogger();
	}

	/**
	 * Maps an NE MOID to a sorted set of MOIDs of links ending on that NE; only create fills it,
	 * and access is guarded by locking the map itself.
	 */
	Map linksByNE = new HashMap();

	/**
	 * Runs under the map's lock, and getLinksForNE takes the same lock again (reentrant), so the
	 * lookup-or-create and the add happen as one step.
	 */
	void addLinkForNE(MOID ne, MOID link) {
		synchronized (linksByNE) {
			Set set = getLinksForNE(ne); 
			set.add(link);
		}
	}

	/**
	 * Never returns null: on first use for an NE an empty TreeSet is stored and returned. The set
	 * handed back is the live one held in the map, so callers see later additions. TreeSet needs
	 * MOID values to be mutually comparable.
	 */
	Set getLinksForNE(MOID ne) {
		Set rc = null;
		synchronized (linksByNE) {
			rc = (Set) linksByNE.get(ne);
			if (null == rc) {
				rc = new TreeSet();
				linksByNE.put(ne, rc);
			}
		}
		return rc;
	}

	/**
	 * Steps: build create info, load the link cache if needed, create the link, index it under
	 * both NEs, then check for a trunk. Example: if A and Z already share one link, adding a
	 * second makes the intersection size 2, so a trunk is found or created and both links are
	 * associated with it. An MBeanException becomes an OperationException; an
	 * IllegalArgumentException, such as from assertData, is only logged and null is returned.
	 */
	public MOID create(AttributeList attributes) {
		LinkCreateInfo lci = new LinkCreateInfo(attributes);
		MOID rc = null;
		try {
			// Loading before the create means the new link is added to a full list rather than to
			// a list that would hold only it.
			if (null == allLinks) {
				MOID queryMoid = new MOID("no.dravivio.im.tplgy.link.TopologyLink",null,null);
				allLinks = HandlerHelper.getManagementServer().queryMBeans(queryMoid);
			}
			
			rc = createLink(lci);
			allLinks.add(rc);
			MOID aNE = IMLookup.getNeMoid(lci.getAPort());
			addLinkForNE(aNE, rc);
			MOID zNE = IMLookup.getNeMoid(lci.getZPort());
			addLinkForNE(zNE, rc);
			MOID trunk = null;
			// A trunk is handled only when more than one link joins the same two NEs; a single
			// link gets none.
			if (1 < CollectionUtils.intersection(getLinksForNE(aNE), getLinksForNE(zNE)).size()) {
				trunk = lookupOrCreateTrunk(aNE, zNE);
			}
			if (null != trunk) {
				MOIDList tmpList = new MOIDList();
				// The intersection is computed again and copied into a MOIDList so associate
				// receives every shared link, the new one included.
				tmpList.addAll(CollectionUtils.intersection(getLinksForNE(aNE), getLinksForNE(zNE)));
				((LinkManagerMBean) getFabric()).associate(trunk, tmpList);
			}
		} catch(MBeanException e) {
			logger.error("Failed to create link.", e.getTargetException());
			throw new OperationException("Failed to create link: " + e.getTargetException(), getFabric().getId());
		} catch(IllegalArgumentException iae) {
			logger.error("Failed to create link.", iae);
		}
		return rc;
	}

	/**
	 * Looks for a trunk with ane as A and zne as Z, then with the ends swapped, so either
	 * orientation is found. Only when both fail is one created, labelled "<A label> <-> <Z
	 * label>", after which the links queried with A=ane and Z=zne are associated with it. Any
	 * failure during creation is rethrown as an OperationException with the original as its cause.
	 */
	private MOID lookupOrCreateTrunk(MOID ane, MOID zne) {
		MOID rc = null;
		TrunkQuery tq = new TrunkQuery();
		tq.setA_NE(ane);
		tq.setZ_NE(zne);
		LinkManagerMBean lm = (LinkManagerMBean) IMLookup.getLinkManager();
		String [] select = {"Id", "ANe", "ZNe"};
		AxxIterator it = lm.query(LinkManagerMBean.KIND_TRUNK, select, tq);
		try {
			while (it.hasNext()) {
				// Reads in batches of ten but keeps only the first entry of each batch, so the
				// last batch read decides rc.
				Object [] o = it.next_n(10);
				if (0 < o.length) {
					rc = (MOID) ((AttributeList) o[0]).getValue("Id");
				}
			}
			it.close();
			if (null == rc) {
				tq.setA_NE(zne);
				tq.setZ_NE(ane);
				it = lm.query(LinkManagerMBean.KIND_TRUNK, select, tq);
				while (it.hasNext()) {
					Object [] o = it.next_n(1);
					if (0 < o.length) {
						rc = (MOID) ((AttributeList) o[0]).getValue("Id");
					}
				}
				it.close();
			}
		} finally {
			if (null != it) {
				it.close();
			}
		}
		if (null == rc) {
			TrunkCreateInfo tci = new TrunkCreateInfo();
			tci.setANe(ane);
			tci.setZNe(zne);
			
			tci.set("UserLabel", IMUtil.getInstance().getLabel(ane) + " <-> " + IMUtil.getInstance().getLabel(zne));
			try {
				rc = lm.create(2, tci, null);
				MOIDList links = new MOIDList();
				LinkQuery lq = new LinkQuery();
				lq.setA_NE(ane);
				lq.setZ_NE(zne);
				AxxIterator it2 = lm.query(LinkManagerMBean.KIND_LINK, select, lq);
				try {
					while (it2.hasNext()) {
						Object [] o = it2.next_n(5);
						for (int i = 0; i < o.length; i++) {
							links.add(((AttributeList) o[i]).getValue("Id"));
						}
					}
					it2.close();
				} finally {
					if (null != it2) {
						it2.close();
					}
				}
				lm.associate(rc, links);
			} catch (Exception e) {
				OperationException oe = new OperationException("Failed to auto-create Trunk");
				oe.initCause(e);
				throw oe;
			}
		}
		return rc;
	}

	/**
	 * Validates the create info, derives the link's object id when none is given, turns both ports
	 * into PTPs (creating them when needed), builds the attribute list and registers a new
	 * TopologyLink MBean. If assertData fails, an IllegalArgumentException carrying the info's
	 * status text is thrown.
	 */
	public MOID createLink(LinkCreateInfo setupInfo) throws MBeanException, IllegalArgumentException {

		if (logger.isDebugEnabled()) {
			logger.debug("createLink:\n" + setupInfo.toColumnString());
		}
		MOID APort = null;
		MOID ZPort = null;
		Integer direction = null;
		String additionalInfo = null;
		String thisOid = null;
		String userLabel = null;
		Integer media = null;
		MOID rc = null;

		if (!setupInfo.assertData()) {
			throw new IllegalArgumentException("Insufficient data: " + setupInfo.getStatus());
		}

		userLabel = setupInfo.getUserLabel();
		media = (Integer) setupInfo.getPhysicalMedia().getValue();
		APort = setupInfo.getAPort();
		ZPort = setupInfo.getZPort();
		direction = (Integer) setupInfo.getDirection().getValue();
		thisOid = setupInfo.getOid();
		// Default id is built from the SDH ports of both ends: A with object id "x" and resource
		// "1" and Z with "y" and "2" give "TopologyLink:x/1_y/2".
		if (null == thisOid) {
			MOID aSdh = assertSdh(APort);
			MOID zSdh = assertSdh(ZPort);
			thisOid = "TopologyLink:" + aSdh.getObjectId()+"/"+aSdh.getResourceId() +"_"
									+ zSdh.getObjectId()+"/"+zSdh.getResourceId();
		}
		// assertPtp throws ApplicationException when a port is already taken, which stops creation
		// before any link MBean exists.
		MOID aPTP = assertPtp("A", APort);
		MOID zPTP = assertPtp("Z", ZPort);
		additionalInfo = setupInfo.getAdditionalInformation();

		MOID newLink = new MOID("no.dravivio.im.tplgy.link.TopologyLink", thisOid, null);

		ManagementServer ms = LinkManager.getManagementServer();
		AttributeList attribs = new AttributeList();
		Attribute newAtt = null;

		newAtt = new Attribute("UserLabel", userLabel);
		attribs.add(newAtt);

		newAtt = new Attribute("Direction", new AxxEnum(direction.intValue(),"no.dravivio.im.tplgy.link.PTP:Direction"));
		attribs.add(newAtt);

		newAtt = new Attribute("PhysicalMedia", new AxxEnum(media.intValue(),"no.dravivio.im.tplgy.link.TopologyLink:PhysicalMedia"));
		attribs.add(newAtt);

		// The SDH rate from the create info is turned into the link's LayerRate by LinkUtility.
		newAtt = new Attribute("LayerRate", LinkUtility.sdhRateToLayerRate(setupInfo.getLayerRate()));
		attribs.add(newAtt);

		newAtt = new Attribute("AdditionalInformation", additionalInfo);
		attribs.add(newAtt);

		newAtt = new Attribute("APort",aPTP);		
		attribs.add(newAtt);

		newAtt = new Attribute("ZPort", zPTP);
		attribs.add(newAtt);

		attribs.set("Origin", setupInfo.getValue("Origin"));
		// The management server builds the MBean with the attribute list as its single constructor
		// argument, typed AttributeList.
		rc = ms.create(newLink, new Object[] { attribs }, new String[] { AttributeList.class.getName() } );

		if (logger.isDebugEnabled()) {
			logger.debug("Link created:  " + rc);
		}
		return rc;
	}

	/**
	 * dir picks the attribute name "APort" or "ZPort"; any other value leaves it null. The PTP is
	 * created from the SDH port; if it already exists, the port may be reused only when no
	 * bidirectional link uses it on either side and no unidirectional link uses it on the same
	 * side, and the existing PTP MOID is then returned. Example: a port that is the A side of a
	 * unidirectional link may become the Z side of a new one, but not its A side.
	 */
	private MOID assertPtp(String dir, MOID port) throws MBeanException {
		String att = null;
		if ("A".equals(dir)) {
			att = "APort";
		} else if ("Z".equals(dir)) {
			att = "ZPort";
		}
		MOID rc = null;
		try {
			rc = HandlerHelper.createPtpFromSdhPort(att, port);
		} catch (InstanceAlreadyExistsException iaee) {			
			MOID usedIn = getAssociatedBiDirLink(port);
			if (null != usedIn) {
				throw new ApplicationException("Cannot use port " + port + " - it is already " +
						"used in the bidirectional link " + usedIn);
			}
			usedIn = getUsedAsSideIn(att, port);
			if (null != usedIn) {
				throw new ApplicationException("Cannot use port " + port + " as " + att + " - it is already " +
						"used as " + att + " in the uni-directional link " + usedIn);				
			}
			rc = HandlerHelper.getPtpMoidFromPort(port);
		}
		return rc;
	}

	/**
	 * Returns the id of a unidirectional link whose att attribute equals the port, or null; if
	 * several match, the last one read wins.
	 */
	private MOID getUsedAsSideIn(String att, MOID port) throws OperationException, MBeanException {
		MOID rc = null;
		String [] theSelect = { "Id", "Direction" };
		AttributeList theWhere = new AttributeList();
		theWhere.add(att, port);
		theWhere.add("Direction", new AxxEnum(Constants.PTP_DIR_UNIDIRECTIONAL.intValue(),"no.dravivio.im.tplgy.link.PTP:Direction"));

		AxxIterator it = queryExistingLinks(theSelect, theWhere);
		while (it.hasNext()) {
			Object [] o = it.next_n(1);
			if (0 < o.length) {
				AttributeList al = (AttributeList) o[0];
				Attribute tmp = al.getAttribute("Id");
				rc = (MOID) tmp.getValue();
			}
		}
		return rc;
	}

	/**
	 * APort is checked before ZPort, and the first bidirectional link found is returned.
	 */
	private MOID getAssociatedBiDirLink(MOID port) throws OperationException, MBeanException {
		MOID rc = null;
		rc = getAssociatedBiDirLinkForSide("APort", port);
		if (null == rc) {
			rc = getAssociatedBiDirLinkForSide("ZPort", port);
		}
		return rc;
	}

	private MOID getAssociatedBiDirLinkForSide(String sideAtt, MOID port) throws OperationException, MBeanException {
		MOID rc = null;
		String [] theSelect = { "Id", sideAtt, "Direction" };
		AttributeList theWhere = new AttributeList();
		Attribute att = new Attribute(sideAtt, port);
		theWhere.add(att);
		AxxEnum dir = new AxxEnum(Constants.PTP_DIR_BIDIRECTIONAL.intValue(),"no.dravivio.im.tplgy.link.PTP:Direction");
		att = new Attribute("Direction", dir);
		theWhere.add(att);

		AxxIterator it = queryExistingLinks(theSelect, theWhere);
		// Stops at the first match; each row's returned Direction is checked again, so only rows
		// that come back bidirectional are accepted.
		while (it.hasNext() && (null == rc)) {
			Object [] o = it.next_n(1);
			if (0 < o.length) {
				AttributeList al = (AttributeList) o[0];
				Attribute resAtt = al.getAttribute("Direction");
				AxxEnum en = (AxxEnum) resAtt.getValue();
				if (Constants.PTP_DIR_BIDIRECTIONAL.intValue() == en.value()) {
					resAtt = al.getAttribute("Id");
					rc = (MOID) resAtt.getValue();
				}
			}
		}
		return rc;
	}

	public AttributeList delete(MOID link, Boolean cascade) throws MBeanException {
		AttributeList rc;

		rc = null;
		this.deleteLink(link);

		return rc;
	}

	/**
	 * Order matters: both PTP MOIDs are read while the link still exists, child relations are
	 * removed while the trunk is remembered, the link is deleted, an underused trunk is dropped,
	 * and then each PTP that no link refers to any more is deleted. A MOID whose class is not
	 * TopologyLink is rejected with IllegalArgumentException.
	 */
	public void deleteLink(MOID moid) throws MBeanException {
		if (logger.isDebugEnabled()) {
			logger.debug("Deleting topological link: " + moid);
		}
		if ( "no.dravivio.im.tplgy.link.TopologyLink".equals(moid.getClassname()) ) {
			checkSncAssociation(moid);

			ManagementServer ms = LinkManager.getManagementServer();

			MOID aPTP = null;
			MOID zPTP = null;
			try {
				// If the read fails, the value stays null and cleanup of that PTP is skipped.
				aPTP = (MOID) ms.getAttribute(moid, "APtp");
			} catch(Exception e) {
				//This exception is ignored
			}
			try {
				zPTP = (MOID) ms.getAttribute(moid, "ZPtp");
			} catch(Exception e) {
				//This exception is ignored
			}

			RelationService rs = LinkManager.getRelationService();
			// Relations in which this link is the child; the parent role of the first one is taken
			// as the trunk, and all of them are removed.
			Map m = rs.findReferencingRelations(moid, "AXXRelation", "child");
			MOID trunk = null;
			if (null != m) {
				if (!m.isEmpty()) {
					Relation r = (Relation) m.values().iterator().next();
					try {
						trunk = r.getRole("parent");
					} catch (RoleNotFoundException e) {
						// ignore
					}
				}
				try {
					rs.removeRelation(m);
				} catch(RelationNotFoundException e) {
					logger.error("Exception when deleting relations where " + moid + " is child.", e);
				}
			}
			try {
				// If the MBean is already gone, the exception skips the cache removal below as
				// well.
				ms.delete(moid);
				if (null != allLinks) {
					allLinks.remove(moid);
				}
			} catch(InstanceNotFoundException infe) {
				// ignore
			}

			// a trunk left with fewer than two links is removed
			if (null != trunk) {
				// LinkCount is read after the link and its relation are gone, so it counts only
				// the remaining links. Example: a trunk that had 2 links now has 1, and since 1 <
				// 2 it is deleted through the fabric with cascade false.
				Integer linkCount = (Integer) LinkManager.getManagementServer().getAttribute(trunk, "LinkCount");
				if (2 > linkCount.intValue()) {			
					this.getFabric().delete(trunk, Boolean.FALSE, null);
				}
			}

			// The PTP is deleted when no remaining link refers to it through APort or
			// ZPort. A failed delete is only logged.
			if (null != aPTP) {
				// Counted after the link was deleted, so the deleted link no longer adds to it;
				// only a count of 0 removes the PTP.
				int refCount = getPtpRefCount(aPTP);
				if (1 > refCount) {
					if (logger.isDebugEnabled()) {
						logger.debug("Deleting APtp: " + aPTP);
					}
					try {
						ms.delete(aPTP);
					} catch(OperationException  e2) {
						logger.warn("Exception when deleting PTP: " + aPTP, e2);
					}
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("APtp not deleted (refCount = " + refCount + "): " + aPTP);
					}
				}
			}

			if (null != zPTP) {
				int refCount = getPtpRefCount(zPTP);
				if (1 > refCount) {
					if (logger.isDebugEnabled()) {
						logger.debug("Deleting ZPtp: " + zPTP);
					}
					try {
						ms.delete(zPTP);
					} catch(OperationException  e2) {
						logger.warn("Exception when deleting PTP: " + zPTP, e2);
					}
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("ZPtp not deleted (refCount = " + refCount + "): " + zPTP);
					}
				}				
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Link deleted: " + moid);
			}
		} else {
			throw new IllegalArgumentException("Not a TopologyLink: " + moid);
		}
	}

	private void checkSncAssociation(MOID link) throws MBeanException {
	}

	/**
	 * Counts the links whose APort is the PTP plus those whose ZPort is the PTP, so a link holding
	 * it at both ends counts twice. On a query error the error is logged and Integer.MAX_VALUE is
	 * returned, so the PTP is kept.
	 */
	private int getPtpRefCount(MOID ptp) {
		int rc = 0;
		
		try {
			String [] theSelect = { "APtp", "ZPtp" };
			AttributeList theWhere = new AttributeList();
			theWhere.add("APort", ptp);
			AxxIterator it;
			try {
				it = this.queryExistingLinks(theSelect, theWhere);
				while (it.hasNext()) {
					// Rows are read in batches of 30 and each batch adds its length, so rc counts
					// matching links.
					Object [] o = it.next_n(30);
					rc += o.length;
				}			
			} catch(InstanceNotFoundException e) {
				// ignore
			}
			// The same where list is reused with APort swapped for ZPort for the second count.
			theWhere.removeAttribute("APort");
			theWhere.add("ZPort", ptp);
			try {
				it = this.queryExistingLinks(theSelect, theWhere);
				while (it.hasNext()) {
					Object [] o = it.next_n(30);
					rc += o.length;
				}
			} catch(InstanceNotFoundException infe) {
				// ignore
			}
		} catch(OperationException | MBeanException e) {
			logger.warn("Failed to count references to PTP: " + ptp, e);
			rc = Integer.MAX_VALUE;
		}
		return rc;		
	}


	/**
	 * For existing links, returns the TopologyLink MBean attribute infos whose names are in
	 * linkWheres, in MBean order; remove returns true only the first time a name is seen, so each
	 * is copied once. For free-port queries, returns a clone of singleNeWhere. If getMBeanInfo
	 * throws ReflectionException, the error is logged and the empty array is returned.
	 */
	public MBeanAttributeInfo[] getWhereInfo(boolean forFree) {
		MBeanAttributeInfo [] rc = new MBeanAttributeInfo[0];
		FastArrayList arr = new FastArrayList();
		arr.addAll(linkWheres);
		if (!forFree) {
			boolean copy = false;
			try {
				MOID m = new MOID("no.dravivio.im.tplgy.link.TopologyLink",null,null);
				MBeanAttributeInfo tmp [] = LinkManager.getManagementServer().getMBeanInfo(m).getAttributes();
				rc = new MBeanAttributeInfo[arr.size()];
				int n=0;
				for (int i = 0; i < tmp.length; i++) {
					MBeanAttributeInfo info = tmp[i];
					copy = arr.remove(info.getName());
					if (copy) {
						rc[n] = info;
						n++;
					}
					rc[n] = (MBeanAttributeInfo) trunkParentAtt.clone();
				}
			} catch(ReflectionException e) {
				Logger.getLogger().error("Exception occurred", e);
			}
		} else {
			MBeanAttributeInfo aNeInfo = (MBeanAttributeInfo) singleNeWhere.clone();
			rc = new MBeanAttributeInfo[] {aNeInfo};
		}
		return rc;
	}

	/**
	 * Whether the query is for free ports is decided from the type that LinkManager extracts from
	 * the where, which must be an AttributeList; an MBeanException is rethrown as
	 * OperationException with its target.
	 */
	public AxxIterator query(String[] select, IWhere where) {
		boolean forFree = LinkManager.getFreeBitSet(LinkManager.extractType((AttributeList) where));

		AxxIterator rc = null;
		try {
			rc = queryLinks(select, (AttributeList) where, forFree);
		} catch(MBeanException e) {
			throw new OperationException("Exception during query: " + e.getTargetException());
		}

		return rc;
	}

	public AxxIterator queryLinks(String [] select, AttributeList where, boolean forFree) throws IndexOutOfBoundsException, OperationException, MBeanException {

		AxxIterator rc = null;
		if (!forFree) {
			rc = queryExistingLinks(select, where);
		} else {
			// A free-port query must name an ANe; its value is converted by LinkUtility unless it
			// is null.
			Attribute att = where.getAttribute("ANe");
			if (null == att) {
				throw new OperationException("IllegalArgument: No A_NE specified.");
			}
			MOID theNe = (MOID)	att.getValue();
			if (null != theNe) {
				theNe = LinkUtility.convertMoid(theNe);
			}
			rc = queryFreePorts(select, theNe);
		}

		return rc;
	}

	/**
	 * Queries every SDH port MBean with the NE's resource id, using the port class that matches
	 * the NE, and passes them with the select and NE to FreePortIterator.
	 */
	protected AxxIterator queryFreePorts(String [] select, MOID theNe) throws OperationException, MBeanException {
		ManagementServer ms = LinkManager.getManagementServer();
		String portClass = assertSdhPortClass(theNe.getClassname());
		MOID portMoid = new MOID(portClass, null, theNe.getResourceId());
		MOIDList list = ms.queryMBeans(portMoid);
		return new FreePortIterator(list, select, theNe, this);
	}

	/**
	 * Starts from a default port class and replaces it when the NE class can be assigned to either
	 * of two checked NE classes; the second check runs last, so it wins if both match. A class
	 * that cannot be loaded leaves the current value.
	 */
	private String assertSdhPortClass(String neClass) {
		String rc = "no.dravivio.im.AXXEDGE.sdh.SDHPort";
		try {
			Class cls = Class.forName(neClass);
			Class axx155r2_class = Class.forName("no.dravivio.im.AXX155_R2.AXX155_R2");
			if (axx155r2_class.isAssignableFrom(cls)) {
				rc = "no.dravivio.im.AXX155_R2.sdh.SDHPort";
			}
		} catch(ClassNotFoundException cnfe) {}
		try {
			Class cls = Class.forName(neClass);
			Class axx155r2_class = Class.forName("no.dravivio.im.AXXMETRO.AXXMETRO");
			if (axx155r2_class.isAssignableFrom(cls)) {
				rc = "no.dravivio.im.AXXMETRO.sdh.SDHPort";
			}
		} catch(ClassNotFoundException cnfe) {}
		return rc;
	}

	/**
	 * Picks the source list: when TrunkParent is given (converted first) or Id names a Trunk
	 * class, it is the children of that trunk's relations; otherwise it is a copy of the cached
	 * list of all links. A trunk Id is removed from the caller's where so it does not filter out
	 * the children. An empty list yields an EmptyIterator.
	 */
	protected AxxIterator queryExistingLinks(String[] select, AttributeList where) throws OperationException, MBeanException {
		AxxIterator rc = new EmptyIterator();
		ManagementServer ms = LinkManager.getManagementServer();
		MOID trunk = null;
		Attribute att = where.getAttribute("TrunkParent");
		if (null != att) {
			trunk = (MOID) att.getValue();
			if (null != trunk) {
				trunk = LinkUtility.convertMoid(trunk);
			}
		} else {
			att = where.getAttribute("Id");
			if (null != att) {
				MOID tmp = (MOID) att.getValue();
				try {
					Class tmpCls = Class.forName(tmp.getClassname());
					if ((null != tmpCls) && Trunk.class.isAssignableFrom(tmpCls)) {
						trunk = tmp;
						where.removeAttribute("Id");
					}
				} catch (ClassNotFoundException e) {
					// not a trunk - the Id stays in the where and is filtered on
				}
			}			
		}
		MOIDList list = null;
		if (null == trunk) {
			MOID queryMoid = new MOID("no.dravivio.im.tplgy.link.TopologyLink",null,null);
			if (null == allLinks) {
				allLinks = ms.queryMBeans(queryMoid);
			}
			list = new MOIDList(allLinks); // defensive copy
			// A null or empty select becomes every attribute of the first link plus TrunkParent,
			// e.g. {UserLabel, Direction} turns into {UserLabel, Direction, TrunkParent}.
			if (!list.isEmpty() && ((null == select) || (0 == select.length))) {
				select = HandlerHelper.getAttributes(list.getMOID(0));
				String [] tmp = select;
				select = new String[tmp.length+1];
				System.arraycopy(tmp, 0, select, 0, tmp.length);
				select[tmp.length] = "TrunkParent";
			}
		} else {
			try {
				// Each relation with the trunk as parent adds its child role; a missing role fails
				// the whole query as an OperationException naming the trunk.
				Map m = LinkManager.getRelationService().findReferencingRelations(trunk, "AXXRelation", "parent");
				list = new MOIDList();
				Iterator it = m.keySet().iterator();
				while (it.hasNext()) {
					Object o = it.next();
					Relation rel = (Relation) m.get(o);
					list.add(rel.getRole("child"));
				}
			} catch (RoleNotFoundException e) {
				throw new OperationException(e.getMessage(), trunk);
			}
		}
		if (!list.isEmpty()) {
			rc = new ExistingLinkIterator(list, select, where, this);
		}

		return rc;
	}

	/**
	 * For free-port queries the shared static array itself is returned; otherwise the TopologyLink
	 * MBean attributes, or an empty array after logging any error.
	 */
	public MBeanAttributeInfo[] getSelectInfo(boolean queryForFree) {
		MBeanAttributeInfo[] rc = new MBeanAttributeInfo[0];
		if (queryForFree) {
			rc = freeSelectable;
		} else {
			MOID dummy = new MOID("no.dravivio.im.tplgy.link.TopologyLink",null,null);
			try {
				MBeanInfo mbi = LinkManager.getManagementServer().getMBeanInfo(dummy);
				rc = mbi.getAttributes();
			} catch(Exception e) {
				logger.error("Exception occurred when inspecting class no.dravivio.im.tplgy.link.TopologyLink",e);
			}
		}
		return rc;
	}

	public MOID create(AttributeList parameters, IStatusFeedback fb) throws MBeanException, IllegalArgumentException {
		return this.create(parameters);
	}

	public AttributeList delete(MOID victim, Boolean cascade, IStatusFeedback fb) throws MBeanException, IllegalArgumentException {
		return this.delete(victim, cascade);
	}

	public AttributeList setAttributes(MOID moid, AttributeList atts) throws MBeanException {
		LinkManager.getManagementServer().setAttributes(moid, atts);
		return atts;
	}

	/**
	 * Instead of throwing, a failure maps each requested name to the exception and marks the list
	 * as containing exceptions.
	 */
	public AttributeList getAttributes(MOID moid, String [] attributes) {
		AttributeList rc;
		try {
			rc = LinkManager.getManagementServer().getAttributes(moid, attributes);
		} catch(Exception e) {
			rc = new AttributeList();
			for (int i = 0; i < attributes.length; i++) {
				rc.set(attributes[i], e);
				
			}
			rc.setContainsException(true);
		}
		return rc;
	}

	/**
	 * A port whose class name contains "SDHPort" is returned as is; for any other port its "PTP"
	 * attribute is read and used as the SDH port.
	 */
	protected MOID assertSdh(MOID port) throws MBeanException {
		MOID rc = null;
		if (-1 < port.getClassname().indexOf("SDHPort")) {
			rc = port;
		} else {
			rc = (MOID) LinkManager.getManagementServer().getAttribute(port, "PTP");
		}
		return rc;
	}
}
