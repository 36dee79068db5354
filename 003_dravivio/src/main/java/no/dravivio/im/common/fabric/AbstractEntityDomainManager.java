package no.dravivio.im.common.fabric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.Logger;
import no.dravivio.common.StringUtil;
import no.dravivio.common.expr.IWhere;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.SPContainerId;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.im.common.xc.XcConstants;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;
import no.dravivio.mgt.util.ColumnNameFilter;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

/**
 * Base class for entity domain managers (I.e. fragments of a mbean server that
 * handle one or a number of modelled entities. Acts as a dispatcher for the
 * concrete entity handlers. Supports two modes of operation. If the
 * redirectAttsToHandlers is set to true the manager will redirect attribute
 * get/set calls, batchSet and batchDelete to the handlers, otherwise the
 * manager executes calls directly towards the management server.
 */

public abstract class AbstractEntityDomainManager extends DefaultDynamicMBean implements IEntityDomainManager {

	private static Logger logger = Logger.getLogger();

	/*
	 * True if attribute get/set, batchSet and batchDelete should be dispatched
	 * to the handlers instead of being sent directly towards the management
	 * server.
	 */
    private boolean redirectAttsToHandlers = false;

	/**
	 * The attribute names LinkExpansionClosure adds. Selecting any of them turns link expansion
	 * on.
	 */
	private static Set linkRelatedAtts = new HashSet();

	static {
		linkRelatedAtts.add("ANE");
		linkRelatedAtts.add("ANE");
		linkRelatedAtts.add("BNE");
		linkRelatedAtts.add("PNE");
	}

	/**
	 * Created lazily on first need and then reused. The link data it reads is not re-read for the
	 * life of this manager.
	 */
	private Closure appendLink = null;

	/** Maps handler id's to their handler. */
	private Map handlers = new HashMap();

	/**
	 * Defaults to sending attribute calls straight to the management server.
	 */
	public AbstractEntityDomainManager(MBeanInfo depInfo) {
		this(depInfo, false);
	}

	public AbstractEntityDomainManager(MBeanInfo depInfo, boolean redirectAtts) {
		super(depInfo);
		redirectAttsToHandlers = redirectAtts;
	}

	/**
	 * Delegates to the appropriate handler, or to the management server.
	 *
	 * @param moid
	 *            MOID of the object to update
	 * @param atts
	 *            AttributeList to set
	 * @return attributes of the object after the update
	 */

    public AttributeList setAttributes(MOID moid, AttributeList atts) throws MBeanException {
        AttributeList rc = null;
        // In redirect mode this returns null when no handler supports the MOID.
        if (redirectAttsToHandlers) {
            IObjectTypeHandler handler = findHandler(moid);
            if (handler != null) {
                rc = handler.setAttributes(moid, atts);
            }
        } else {
            context.getManagementServer().setAttributes(moid, atts);
            String[] attNames = atts.getNames();
            // Re-reads after setting, so the caller gets the server's values, including any link
            // expansion.
            rc = getAttributes(moid, attNames);
        }
        return rc;
    }

    /**
     * Delegates to the appropriate handler, or to the management server.
     *
     * @param moid
     *            MOID of the object to read
     * @param attributes
     *            Attribute names to read
     * @return the requested attributes
	 */
	public AttributeList getAttributes(MOID moid, String[] attributes) throws OperationException {
        AttributeList rc = null;
        if (redirectAttsToHandlers) {
            IObjectTypeHandler handler = findHandler(moid);
            if (handler != null) {
                rc = handler.getAttributes(moid, attributes);
            }
        } else {
			ManagementServer ms = context.getManagementServer();
			try {
                rc = ms.getAttributes(moid, attributes);
			} catch (MBeanException e) {
				QueryPathElement[] paths = { new QueryPathElement(null, null, null, moid, null) };
				ms.queryMBeans(new QueryPath(paths));
				try {
                    rc = ms.getAttributes(moid, attributes);
                } catch (MBeanException ex) {
                    throw new OperationException("Unable to retrieve attributes: " + ex.getMessage(), moid);
                }
			}
        }
        // Expand link-related attributes if any of them are requested
        Collection selectCol = new HashSet();
        // With a null attribute array, the result skips both expansion and column filtering.
        if (rc != null && attributes != null) {
            selectCol = Arrays.asList(attributes);
            if (CollectionUtils.containsAny(linkRelatedAtts, selectCol)) {
                if (appendLink == null) {
                    MOID neMoid = IMLookup.getNeMoid(getId());
                    appendLink = new LinkExpansionClosure(neMoid);
                }
                appendLink.execute(rc);
            }
            // Runs after expansion, so the filter also sees the ANE/BNE/PNE values the closure
            // added.
            ColumnNameFilter trans = new ColumnNameFilter(attributes);
            rc = (AttributeList) trans.transform(rc);
        }
        return rc;
	}

	/**
	 * Returns 1, the default for entity domain managers.
	 */
	public Integer getPreferredBatchSize() {
		// Also used as the chunk size of every BatchResultIterator built here.
		return new Integer(1);
	}

	/**
	 * Creates an instance
	 *
	 * @param type
	 *            entity type
	 * @param attributes
	 *            Initial attributes
	 * @param feedback
	 *            Monitor used to report process details
	 * @return A handle to the created instance
	 */
	public MOID create(int type, AttributeList attributes, IStatusFeedback feedback) throws MBeanException,
			IllegalArgumentException {

		IObjectTypeHandler handler = findHandler(type);
		MOID result = null;
		if (handler != null) {
			result = handler.create(attributes, feedback);
		}
		return result;
	}

	/**
	 * Delegates to the appropriate handler. If the handler does not support
	 * batch creation, objects are created one by one, stopping at the first
	 * failure.
	 *
	 * @param type
	 *            entity type
	 * @param atts
	 *            Initial attributes
	 * @param fb
	 *            Feedback mechanism used to report process details. May be null.
	 * @return An iterator with the returned entities.
	 */
	public AxxIterator batchCreate(int type, AttributeList[] atts, IStatusFeedback fb) throws MBeanException,
			IllegalArgumentException {
		// Empty input returns before any handler lookup. A null fb is then replaced, so handlers
		// never receive null.
		if (atts.length == 0) {
			return new EmptyIterator();
		}

		fb = fb == null ? new EmptyFeedback() : fb;
		IObjectTypeHandler handler = findHandler(type);
		// A null result means the handler does not batch, and creation falls back to one object at
		// a time.
		Object o = handler == null ? null : handler.batchCreate(atts, fb);

		// These names are used both to re-read created objects and to decide on link expansion.
		MBeanAttributeInfo[] atts_info = getSelectInfo(type);

		String atts_names[] = new String[atts_info.length];
		for (int j = 0; j < atts_info.length; j++) {
			MBeanAttributeInfo att_info = atts_info[j];
			atts_names[j] = att_info.getName();
		}
		if (o == null) {
			List res = new ArrayList();

			// A failure is added as the last element and the loop stops. Objects created before it
			// remain.
			for (int i = 0; i < atts.length; i++) {
				try {
					AttributeList attList = atts[i];
					MOID moid = create(type, attList, fb);
					AttributeList createdAttList = getAttributes(moid, atts_names);

					MoAttributeList moList = new MoAttributeList(moid, createdAttList);
					res.add(moList);
				} catch (Exception e) {
					AttributesOperationException e2 = new AttributesOperationException(getId(), e.getMessage());
					e2.initCause(e);
					res.add(e2);
					break;
				}
			}
			o = new BatchResultIterator(res.iterator(), getPreferredBatchSize());
		}

		if (o != null) {
			Collection selectCol = Arrays.asList(atts_names);
			if (CollectionUtils.containsAny(linkRelatedAtts, selectCol)) {
				if (appendLink == null) {
					MOID neMoid = IMLookup.getNeMoid(getId());
					appendLink = new LinkExpansionClosure(neMoid);
				}
				// Wraps the result iterator so appendLink runs on the returned entries.
				o = new AxxIteratorWrapper((AxxIterator) o, appendLink);
			}
		}
		return (AxxIterator) o;
	}

	/**
	 * Delegates to the appropriate handler. Otherwise attributes are set one
	 * object at a time, stopping at the first failure.
	 *
	 * @param atts
	 *            Attributes to set
	 * @param fb
	 *            Feedback mechanism
	 * @return Actual attributes
	 */
	public AxxIterator batchSet(MoAttributeList[] atts, IStatusFeedback fb) throws MBeanException,
			IllegalArgumentException {

		if (atts.length == 0) {
			return new EmptyIterator();
		}

		fb = fb == null ? new EmptyFeedback() : fb;
		Object o = null;
		if (redirectAttsToHandlers) {
			// The handler is chosen from the first MOID only. Every entry is assumed to belong to
			// it.
			MOID moid = atts[0].getMOID();
			IObjectTypeHandler handler = findHandler(moid);
			if (handler != null) {
				o = handler.batchSet(atts, fb);
			}
		}
		if (o == null) {
			List res = new ArrayList();
			for (int i = 0; i < atts.length; i++) {
				try {

					MoAttributeList moList = atts[i];
					// setAttributes itself redirects per object when redirect mode is on.
					AttributeList resList = setAttributes(moList.getMOID(), moList.getAttributeList());
					MoAttributeList moResList = new MoAttributeList(moList.getMOID(), resList);

					res.add(moResList);

				} catch (Exception e) {
					AttributesOperationException e2 = new AttributesOperationException(getId(), e.getMessage());
					e2.initCause(e);
					res.add(e2);
					break;
				}
			}
			o = new BatchResultIterator(res.iterator(), getPreferredBatchSize());
		}

		if (o != null) {

			MOID moid = atts[0].getMOID();
			IObjectTypeHandler handler = findHandler(moid);

			MBeanAttributeInfo[] atts_info = null;
			// Without a handler, the attribute names come from the MBean info of the first MOID.
			if (handler == null) {
				atts_info = IMUtil.getInstance().getMgtService().getMBeanInfo(moid).getAttributes();
			} else {
				atts_info = handler.getSelectInfo();
			}

			String atts_names[] = new String[atts_info.length];
			for (int j = 0; j < atts_info.length; j++) {
				MBeanAttributeInfo att_info = atts_info[j];
				atts_names[j] = att_info.getName();
			}

			Collection selectCol = Arrays.asList(atts_names);
			if (CollectionUtils.containsAny(linkRelatedAtts, selectCol)) {
				if (appendLink == null) {
					MOID neMoid = IMLookup.getNeMoid(getId());
					appendLink = new LinkExpansionClosure(neMoid);
				}
				o = new AxxIteratorWrapper((AxxIterator) o, appendLink);
			}
		}

		return (AxxIterator) o;
	}

	/**
	 * Delegates to the appropriate handler. Otherwise objects are deleted one
	 * at a time, stopping at the first failure.
	 *
	 * @param moids
	 *            Objects to delete
	 * @param cascade
	 *            True if dependent object should be deleted too
	 * @param fb
	 *            Feedback mechanism to report back
	 * @return Delete result objects
	 */
	public AxxIterator batchDelete(MOIDList moids, Boolean cascade, IStatusFeedback fb) throws MBeanException, IllegalArgumentException {

		if (moids.size() == 0) {
			return new EmptyIterator();
		}

		fb = fb == null ? new EmptyFeedback() : fb;

		Object o = null;
		if (redirectAttsToHandlers) {
			MOID moid = moids.getMOID(0);
			IObjectTypeHandler handler = findHandler(moid);
			if (handler != null) {
				o = handler.batchDelete(moids, cascade, fb);
			}
		}
		// Same fallback as batchSet, stopping at the first failure. Delete results get no link
		// expansion.
		if (o == null) {
			List res = new ArrayList();
			for (int i = 0; i < moids.size(); i++) {
				try {
					MOID moid = moids.getMOID(i);
					AttributeList resAttList = delete(moid, cascade, fb);
					MoAttributeList moAttList = new MoAttributeList(moid, resAttList);

					res.add(moAttList);
				} catch (Exception e) {
					AttributesOperationException e2 = new AttributesOperationException(getId(), e.getMessage());
					e2.initCause(e);
					res.add(e2);
					break;
				}
			}
			return new BatchResultIterator(res.iterator(), getPreferredBatchSize());
		} else {
			return (AxxIterator) o;
		}

	}

	/**
	 * Delegates to the appropriate handler.
	 *
	 * @param victim
	 *            The delete target
	 * @param cascade
	 *            True if dependent object should be deleted too.
	 * @param fb
	 *            Feedback mechanism to report back.
	 * @return Attributes representing the deleted object.
	 */
	public AttributeList delete(MOID victim, Boolean cascade, IStatusFeedback fb) throws MBeanException,
			IllegalArgumentException {
		// Returns null when no handler supports the victim.
		AttributeList result = null;
		IObjectTypeHandler handler = findHandler(victim);
		if (handler != null) {
			result = handler.delete(victim, cascade, fb);
		}
		return result;
	}

	public AttributeList delete(IMultiStatusFeedback fb, MOID victim, Boolean cascade) throws MBeanException, IllegalArgumentException {
		AttributeList result = null;
		IObjectTypeHandler handler = findHandler(victim);
		if (handler != null) {
			result = handler.delete(fb, victim, cascade);
		}
		return result;
	}

	/**
	 * Delegates to the appropriate handler.
	 *
	 * @param type
	 *            Entity type
	 * @param select
	 *            Attribute names to be included in the query result
	 * @param where
	 *            Constraint
	 * @return An iterator onto the result set
	 */
	public AxxIterator query(int type, String[] select, IWhere where) {

		IObjectTypeHandler handler = findHandler(type);
		AxxIterator result;
		if (handler != null) {
			result = handler.query(select, where);
			// The column filter is applied only to a non-empty select.
			if (select != null && select.length > 0) {
				result = new AxxIteratorWrapper(result, new ColumnNameFilter(select));
			}
		} else {
			// An unknown type gives an empty iterator rather than null.
			result = new AxxIteratorWrapper(Collections.EMPTY_LIST);
		}
		return result;
	}

	/**
	 * Logs and returns null for unregistered types, so callers must check the result.
	 */
	protected IObjectTypeHandler findHandler(int type) {
		IObjectTypeHandler result = (IObjectTypeHandler) handlers.get(new Integer(type));
		if (result == null) {
			logger.warn("Unknown handler type " + type);
		}
		return result;
	}

	protected IObjectTypeHandler findHandler(final MOID moid) {

		// Returns the first handler whose supports accepts the MOID. The order comes from HashMap,
		// so overlapping handlers give no defined choice.
		Predicate pred = new Predicate() {
			public boolean evaluate(Object o) {
				boolean result = false;
				if (o != null) {
					IObjectTypeHandler handler = (IObjectTypeHandler) o;
					result = handler.supports(moid);
				}
				return result;
			}
		};

		IObjectTypeHandler result = (IObjectTypeHandler) CollectionUtils.find(handlers.values(), pred);
		if (result == null) {
			// The exception is thrown and caught only to put a stack trace of the caller into the
			// warning.
			try {
				throw new Exception();
			} catch (Exception e) {
				logger.warn("Could not find handler for " + moid.getClassname(), e);
			}
		}
		return result;
	}

	/**
	 * Registering a type again replaces the earlier handler. An AbstractTypeHandler gets this
	 * manager as its fabric.
	 */
	protected void registerHandler(int type, IObjectTypeHandler handler) {
		if (handler instanceof AbstractTypeHandler) {
			((AbstractTypeHandler) handler).setFabric(this);
		}
		handlers.put(new Integer(type), handler);
	}

	/**
	 * Joins names with commas, e.g. {"A","B"} gives "A,B". An empty array gives "".
	 */
	protected final String selectToString(String[] select) {
		StringBuffer rc = new StringBuffer();
		for (int i = 0; i < select.length; i++) {
			String s = select[i];
			rc.append(s);
			if (i < (select.length - 1)) {
				rc.append(",");
			}

		}
		return rc.toString();
	}

	/**
	 * Maps each local port key to the far port and each far port to its NE. This lets A, B and
	 * Protection endpoints be turned into opposite NEs.
	 */
	protected class LinkExpansionClosure implements Closure, XcConstants {

		private Logger log = Logger.getLogger();

		// Is slot used to identify remote ports
		private boolean useSlot = true;

		private Map ports = new HashMap();
		private Map portNes = new HashMap();
		private MOID thisNe = null;

		/**
		 * The owner is the enclosing manager (subclasses pass it explicitly).
		 */
		public LinkExpansionClosure(AbstractEntityDomainManager owner, MOID neMoid) {
			this(neMoid);
		}

		public LinkExpansionClosure(MOID neMoid) {
			IEntityDomainManager fab = (IEntityDomainManager) IMLookup.getLinkManager();
			if (fab != null) {
				// Reads once with this NE as the A end and once as the Z end, so links on either
				// side are found.
				read(fab, neMoid, "ANe", "APort", "ZNe", "ZPort");
				read(fab, neMoid, "ZNe", "ZPort", "ANe", "APort");
			} else {
				// With no link manager the maps stay empty and execute adds nothing.
				log.debug("Skip reading link info, no link fabric found");
			}
			thisNe = neMoid;
		}

		private void read(IEntityDomainManager fab, MOID neMoid, String thisRole, String thisPort, String otherRole, String otherPort) {
			String[] select = { thisPort, otherRole, otherPort };
			AttributeList where = new AttributeList();
			where.add(thisRole, neMoid);
			where.add("QueryType", new Integer(64));

			AxxIterator iter = fab.query(1, select, where);
			// Reads in chunks of 10. The do-while calls next_n once even when the result is empty.
			do {

				Object[] data = iter.next_n(10);
				for (int i = 0; i < data.length; i++) {
					try {
						AttributeList list = (AttributeList) data[i];
						MOID other_ne = (MOID) list.getValue(otherRole);
						MOID this_port = (MOID) list.getValue(thisPort);
						MOID other_port = (MOID) list.getValue(otherPort);

						// Check for non null
						// and not self references
						if (other_ne != null && !other_ne.equals(neMoid)) {
							String oid = this_port.getObjectId().getId();
							String sp = StringUtil.substringFrom(oid, ':', 1);
							// The last row read decides whether keys include the slot.
							useSlot = sp.indexOf('.') != -1;
							ports.put(sp, other_port);
							portNes.put(other_port, other_ne);
						}
					} catch (Exception e) {
						log.error("Failed reading link for " + neMoid, e);
					}
				}
			} while (iter.hasNext());
		}

		/**
		 * Returns null for a null container or a port with no recorded link.
		 */
		private MOID getOppositeNe(SPContainerId containerId) {
			MOID result = null;
			if (containerId != null) {
				// Use this to correlate instead of link ref (ANe, APort/ZNe,
				// ZPort), may differ on within-ne links.
				StringBuffer keySb = new StringBuffer();
				// The key is slot "." port, e.g. slot 3, port 2 gives "3.2", or just "2" when
				// useSlot is false.
				if (useSlot) {
					keySb.append(containerId.getSlot());
					keySb.append(".");
				}
				keySb.append(containerId.getPort());
				String key = keySb.toString();
				MOID otherPort = (MOID) ports.get(key);
				if (otherPort != null) {
					result = (MOID) portNes.get(otherPort);
				}

				// Self-reference (within-ne)?
				if (result != null && result.equals(thisNe)) {

					// Correlate on the opposite port instead
					String id = otherPort.getObjectId().getId();
					key = id.substring(id.indexOf(":") + 1);
					otherPort = (MOID) ports.get(key);
					if (otherPort != null) {
						result = (MOID) portNes.get(otherPort);
					}
				}
			}
			return result;
		}

		/**
		 * Accepts a MoAttributeList or a plain AttributeList and changes its attribute list in
		 * place.
		 */
		public void execute(Object input) {

			AttributeList list = null;
			if (input instanceof MoAttributeList) {
				list = ((MoAttributeList) input).getAttributeList();
			} else {
				// AttributeList
				list = (AttributeList) input;
			}
			SPContainerId tpa = (SPContainerId) list.getValue("A");
			SPContainerId tpb = (SPContainerId) list.getValue("B");

			SPContainerId tpp = null;
			// Protection may be absent or of another type. Any failure leaves tpp null, and no PNE
			// is added.
			try {
				tpp = (SPContainerId) list.getValue("Protection");
			} catch (Exception e) {
			}

			MOID opp_ane = getOppositeNe(tpa);
			MOID opp_bne = getOppositeNe(tpb);
			MOID opp_pne = tpp == null ? null : getOppositeNe(tpp);

			// Only resolved NEs are added. Unresolved endpoints leave the list unchanged.
			if (opp_ane != null)
				list.add("ANE", opp_ane);
			if (opp_bne != null)
				list.add("BNE", opp_bne);
			if (opp_pne != null)
				list.add("PNE", opp_pne);
		}
	}

	// Do absolutely nothing
	protected static class EmptyFeedback implements IStatusFeedback {

		public void setStatusText(String msg) {
		}

		public void setStatusText(String arg0, int arg1) {
		}

		public void setStatusProgress(int arg0) {
		}

		public void setStatus(Object arg0, Object arg1) {
		}
	}
}
