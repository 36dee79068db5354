/*
 * Keeps an editable view of a DCC transparency table whose rows hold Id, Dcc_a, Dcc_b and Usage.
 * getValue loads the rows from the management server, or from the cache once it is filled, and
 * passes each row through LoadTransformer, which overlays the pending edits. setValue records a
 * user's new Dcc_b for a row in editMap and also queues matching edits for partner rows, so that
 * both ends of a pair stay consistent. It also keeps transparencyMembers, the set of DCC endpoints
 * already cross-connected. commit writes the pending Dcc_b values to the server and then empties
 * editMap.
 */
package no.dravivio.bs.mcn.ne.att;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import no.dravivio.bs.mcn.ne.AXXMETRO;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.common.val.AxxMOIDEnumConstraint;
import no.dravivio.common.val.AxxValue;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.wfm.TableView;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.map.LinkedMap;

public class AXXMETRODccTransparencyTable extends AbstractManagementInterfaceChildAttribute implements TableView {

    /**
     * Key strings of DCC endpoints that are in a transparency, from AXXMETRO.getDccKlm or from the
     * part of an object id after ':'. getValue fills it from rows with Usage 4, and setValue adds
     * and removes entries as edits are made.
     */
    private Set transparencyMembers;
	/**
	 * Columns requested from the server's row iterator in getValue.
	 */
	private String[] transAtts;
	/**
	 * Pending row edits keyed by row MOID; commit visits them in the TreeMap's key order, and both
	 * commit and clear empty it.
	 */
	private Map editMap;
	/**
	 * Rows as loaded from the server, keyed by Id in load order; while it is non-empty, getValue
	 * serves rows from here instead of the server.
	 */
	private Map cache;

	/**
	 * Usage values saved before a row is shown with Usage 4, keyed by row Id; LoadTransformer
	 * restores them for rows with no pending edit.
	 */
	protected Map original;

    public AXXMETRODccTransparencyTable() {
        super("TransparencyTable", "TRANSPARENCY_METRO", null);
		this.transparencyMembers = new TreeSet();
		this.transAtts = new String[] { "Id", "Dcc_a", "Dcc_b", "Usage" };
		this.editMap = new TreeMap();
		this.cache = new LinkedMap();

		this.original = new LinkedMap();
    }

	/**
	 * Gives an accurate answer only after getValue has loaded rows or setValue has recorded edits,
	 * since the set starts empty.
	 */
	public boolean isUsedInTransparency(MOID dcc) {
		String oid = AXXMETRO.getDccKlm(dcc);
		return transparencyMembers.contains(oid);
	}
	
	/**
	 * Resets all local state, so the next getValue reads the table from the server again.
	 */
	public void clear() {
		log.debug(this.getClass().getName() + ": clear");
        super.clear();
		cache.clear();
		editMap.clear();
		original.clear();
        transparencyMembers.clear();
    }

    /**
     * The view shows only Id and Dcc_b, although Dcc_a and Usage are also loaded.
     */
    public List getAllColumnNames() {
        List rc = new ArrayList();
        rc.add("Id");
        rc.add("Dcc_b");
        return rc;
    }

	public Map getAddMap() {
		// Adding rows is not supported; each call returns a new empty map, so changes to it have
		// no effect.
		return new HashMap(); // not needed
	}
	public Set getDeleteSet() {
        return new TreeSet(); // not needed
	}
	public Map getEditMap() {
		// Returns the live map; commit iterates and clears this same instance.
		return editMap;
	}

    /**
     * Expects data to be an AttributeList holding an Id MOID and possibly Dcc_b; an update without
     * Dcc_b changes nothing.
     */
    public void setValue(Object data) {
        AttributeList atts = (AttributeList) data;
		if (log.isDebugEnabled())
			log.debug("setValue:\n" + atts.toColumnString());
        MOID id = (MOID) atts.getValue("Id");
        id = MOID.createMOID(id.toString()); // remove possible resourceId
		AttributeList _atts = null;
		AxxMOIDEnum oldDccB = null;
		AxxValue dccB = (AxxValue) atts.getValue("Dcc_b");
		// A Dcc_b already used in a transparency is dropped, which turns the whole update into a
		// no-op.
		if (null != dccB && transparencyMembers.contains(dccB.getValue())) {
			if (log.isDebugEnabled())
				log.debug("Already used in transparency: " + dccB);
			dccB = null;
		}
		if (null != dccB) {
			dccB = (AxxValue) dccB.clone();
			if (null != id) {
				// The previous edit for this row is taken out so it can be merged with the new
				// values and put back, or left out if the update is ignored.
				_atts = (AttributeList) editMap.remove(id);
			}
			if (null != _atts) { // already in editMap
				oldDccB = (AxxMOIDEnum) _atts.getValue("Dcc_b");
				_atts.setAll(atts);
				atts = _atts;
				if ("0.0.0".equals(oldDccB.value())) {
					// b handle is about to be set, must remove reference from table
					AttributeList origBtarget = findAttributesForB(cache, AXXMETRO.getDccKlm(id));
					AxxMOIDEnum origB_b = (AxxMOIDEnum) origBtarget.getValue("Dcc_b");
					if (dccB.getValue().equals(origB_b.value())) {
						editMap.remove(origBtarget.getValue("Id"));
					}
				}
			}
			// Clearing b on a row whose cached b is already 0.0.0 changes nothing, so the
			// attributes are emptied and not stored.
			if ("0.0.0".equals(dccB.getValue())) {
				AttributeList cachedRow = findAttributesForA(cache, AXXMETRO.getDccKlm(id));
				AxxMOIDEnum origB = (AxxMOIDEnum) cachedRow.getValue("Dcc_b");
				if ("0.0.0".equals(origB.getValue())) {
					if (log.isDebugEnabled())
						log.debug("Removing transparency cross-connect to " + oldDccB);
					atts.clear(); // just ignore this update
				}
			}
			// A stored edit always carries Usage 4, and the b it replaces leaves the member set.
			if (!atts.isEmpty()) {
				AxxEnum usage = null;
				usage = (AxxEnum) atts.getValue("Usage");
				if (null != usage) {
					usage.setValue(4);
					atts.set("Usage", usage);
				}
				if (log.isDebugEnabled())
					log.debug("Put in editmap:\n" + atts.toColumnString());
				editMap.put(id, atts);
				if (null != oldDccB) {
					if (log.isDebugEnabled())
						log.debug("Removing from transparency members: " + oldDccB.value());
					transparencyMembers.remove(oldDccB.value()); // should never be null, but cache may be outdated
				}
			} if (!dccB.getValue().equals("0.0.0")) {
				if (log.isDebugEnabled()) {
					log.debug("Added to transparency members: " + dccB.getValue());
				}
				transparencyMembers.add(dccB.getValue());
				try {
					// Reads this row's Dcc_a from the server; on MBeanException the rest of the
					// pairing is skipped silently.
					MOID m = (MOID) getManagementServer().getAttribute(id, "Dcc_a");
					String s = m.getObjectId().getId();
					s = s.substring(s.indexOf(':') + 1);
					// all set, transparency for this row set
					if (log.isDebugEnabled())
						log.debug("Added to transparency members: " + s);
					transparencyMembers.add(s);
					// editMap has atleast 2 rows matching this position

					AttributeList bEditList = findAttributesForA(editMap, (String) dccB.getValue());
					if (null != bEditList) {
						AxxMOIDEnum bb = (AxxMOIDEnum) bEditList.getValue("Dcc_b");
						// If the partner's pending b is 0.0.0 and the cache already pairs some
						// row's b with this a, both edits are dropped because the cached state
						// already holds the pair; otherwise the partner's b is pointed back at
						// this row.
						if ("0.0.0".equals(bb.getValue())) {
							// ok, we're setting a new b and this row (the one we write to)
							// has b-link in editMap with 'abandoned' b, bleh...
							AttributeList cacheBList = findAttributesForB(cache, s);
							if (null != cacheBList) {
								// ok, we'll set 'b' to an existing 'a' and we're past dangerous
								// ground...
								editMap.remove(id);
								editMap.remove(cacheBList.getValue("Id"));
							} else {
								bb.setValue(s);
							}
						} else {
							log.debug("Not sure this is possible...");
						}
					} else {
						// With no pending partner edit, any cached row whose b currently points at
						// this row gets an edit that resets its b to 0.0.0 with Usage 1; that
						// edit's Usage and Dcc_a come from the cached row whose Id matches s.
						AttributeList bCacheAtts = findAttributesForA(cache, s);
						AttributeList aCacheAtts = findAttributesForB(cache, s);
						if (null != aCacheAtts) {
							AttributeList editAtts = new AttributeList();
							MOID _id = (MOID) aCacheAtts.getValue("Id");
							editAtts.set("Id", _id);
							AxxMOIDEnum nullDccb = (AxxMOIDEnum) dccB.clone();
							nullDccb.setValue("0.0.0");
							editAtts.set("Dcc_b", nullDccb);
							AxxEnum usage = (AxxEnum) ((AxxEnum) bCacheAtts.getValue("Usage")).clone();
							usage.setValue(1);
							editAtts.set("Usage", usage);
							editAtts.set("Dcc_a", bCacheAtts.getValue("Dcc_a"));
							if (log.isDebugEnabled()) {
								log.debug("Removing existing transparency: adding to editMap:\n" + editAtts.toColumnString());
							}
							editMap.remove(_id);
							editMap.put(_id, editAtts);
						}
					}
				} catch (MBeanException ex) {
					// oh well, but this is 'b' and should be existing in mib, I guess...
					// the intermediate tables will have problems working with this...
				}
			} else { // dccB.getValue().equals("0.0.0")
				try {
					// Clearing b: a previous pending b other than 0.0.0 stops being a member.
					if (null != oldDccB) {
						if (!"0.0.0".equals(oldDccB.value())) {
							if (log.isDebugEnabled())
								log.debug("Removing from transparency members: " + oldDccB.value());
							transparencyMembers.remove(oldDccB.value());
						}
					}
					if (null != oldDccB) {
						// setting "0.0.0" on editMap field: removing from editMap entirely
						final String oid = oldDccB.value();
						if (log.isDebugEnabled())
							log.debug("Looking for editMap entry " + oldDccB.value());
						// Finds the editMap key whose object id ends with the old b, meaning the
						// partner's pending edit, so that edit can be dropped too.
						MOID key = (MOID) CollectionUtils.find(editMap.keySet(), new Predicate() {
							public boolean evaluate(Object item) {
								MOID candidate = (MOID) item;
								return candidate.getObjectId().getId().endsWith(oid);
							}
						});
						if (null != key) {
							// ok, this is the normal case
							if (log.isDebugEnabled())
								log.debug("Removing from editMap: " + key);
							editMap.remove(key);
						}
					} else {
						// setting "0.0.0" on cached field: setting usage to b in a.
						AttributeList cacheAtts = (AttributeList) cache.get(id);
						AxxMOIDEnum origDccB = (AxxMOIDEnum) cacheAtts.getValue("Dcc_b");
						AttributeList cacheBAtts = findAttributesForB(cache, AXXMETRO.getDccKlm(id));
						if (!origDccB.equals(dccB)) {
							AttributeList[] toEdit = new AttributeList[] { cacheAtts, cacheBAtts };
							AttributeList editAtts;
							for (int i = 0; i < toEdit.length; i++) {
								editAtts = new AttributeList();
								MOID _id = (MOID) toEdit[i].getValue("Id");
								editAtts.set("Id", _id);
								editAtts.set("Dcc_b", dccB);
								AxxEnum usage = (AxxEnum) ((AxxEnum) toEdit[i].getValue("Usage")).clone();
								usage.setValue(1);
								editAtts.set("Usage", usage);
								editAtts.set("Dcc_a", toEdit[i].getValue("Dcc_a"));
								if (log.isDebugEnabled()) {
									log.debug("Removing existing transparency: adding to editMap:\n" + editAtts.toColumnString());
								}
								editMap.remove(_id);
								editMap.put(_id, editAtts);
							}
						}
					}
					// The server's current b and a for this row then leave the member set, which
					// frees both endpoints for other rows before commit.
					oldDccB = (AxxMOIDEnum) getManagementServer().getAttribute(id, "Dcc_b");
					if (log.isDebugEnabled())
						log.debug("Removing from transparency members: " + oldDccB.value());
					transparencyMembers.remove(oldDccB.value());
					MOID oldDccA = (MOID) getManagementServer().getAttribute(id, "Dcc_a");
					String oldAKlm = AXXMETRO.getDccKlm(oldDccA);
					if (log.isDebugEnabled())
						log.debug("Removing from transparency members: " + oldAKlm);
					transparencyMembers.remove(oldAKlm);
				} catch (MBeanException ex) {
					// doesn't matter - means we can't have this in cache
					log.warn("Unable to update transparency cache - wizard may not be up to date.");
				}
			}
		}
		if (log.isDebugEnabled())
			log.debug("Transparency members: " + transparencyMembers);
    }

	/**
	 * Returns the first row whose Dcc_b value equals klm, or null if there is none; every row in
	 * the map must have Dcc_b set.
	 */
	private AttributeList findAttributesForB(Map map, final String klm) {
		AttributeList rc = null;
		rc = (AttributeList) CollectionUtils.find(map.values(), new Predicate() {
			public boolean evaluate(Object item) {
				AttributeList row = (AttributeList) item;
				AxxMOIDEnum otherB = (AxxMOIDEnum) row.getValue("Dcc_b");
				return otherB.value().equals(klm);
			}
		});
		return rc;
	}

	/**
	 * Returns the first row whose Id maps through getDccKlm to klm, or null if there is none.
	 */
	private AttributeList findAttributesForA(Map map, final String klm) {
		AttributeList rc = null;
		rc = (AttributeList) CollectionUtils.find(map.values(), new Predicate() {
			public boolean evaluate(Object item) {
				AttributeList row = (AttributeList) item;
				MOID otherA = (MOID) row.getValue("Id");
				return AXXMETRO.getDccKlm(otherA).equals(klm);
			}
		});
		return rc;
	}

    /**
     * Example: row A's edit with b=B is written and adds B and A to connected, so row B's mirror
     * edit with b=A is counted as committed without a second write. Returns true only when every
     * attribute was counted; editMap is cleared even after failures.
     */
    public boolean commit(IStatusFeedback fb) {
		int total = 0, committed = 0;
		List connected = new ArrayList();
		for (Iterator iter = getEditMap().values().iterator();iter.hasNext();) {
			AttributeList atts = (AttributeList) iter.next();
			// Removing Id leaves only the attributes to write; this changes the stored list, which
			// is discarded afterwards.
			Attribute att = atts.removeAttribute("Id");
			if (null != att) {
				MOID id = (MOID) att.getValue();
				// total counts every attribute, and only Dcc_b is ever written; Usage and Dcc_a
				// count as committed without being sent.
				for (Iterator i = atts.iterator(); i.hasNext();total++) {
					Attribute attObj = (Attribute) i.next();
					if ("Dcc_b".equals(attObj.getName())
							&& ("0.0.0".equals(((AxxMOIDEnum) attObj.getValue()).value())
									|| !connected.contains(((AxxMOIDEnum) attObj.getValue()).value()))) {
						try {
							ManagementServer ms = getManagementServer();
							AxxMOIDEnum v = (AxxMOIDEnum) attObj.getValue();
		                    fb.setStatusText("Connecting " + "Dcc_a".toUpperCase() + "/" + IMUtil.getInstance().getLabel((MOID) ms.getAttribute(id, "Dcc_a")) + " to " + attObj.getName().toUpperCase() + "/" + v.value());
							ms.setAttribute(id, attObj);
							connected.add(((AxxMOIDEnum) attObj.getValue()).value());
                            String oid = id.getObjectId().getId();
                            oid = oid.substring(oid.indexOf(':') + 1);
							connected.add(oid);
							committed++;
						} catch (MBeanException ex) {
							fb.setStatusText("FAIL: unable to set attribute");
						}
					} else {
						committed++;
					}
				}
			}
		}
        editMap.clear();
        return total == committed;
    }

    /**
     * Reading from the server needs the management interface MOID; rows are cached one at a time
     * as the returned iterator is consumed, so an iterator read only partly leaves a partial
     * cache.
     */
    public Object getValue() {
        MOID tableMoid = null;
		AxxIterator it = null;
        if (!cache.isEmpty()) {
			log.debug(this.getClass().getName() + ": Load from cache");
            // Cached rows go through LoadTransformer's clone branch; the MoAttributeList rows that
            // come from the server take the other branch.
            it = new AxxIteratorWrapper(cache.values().iterator(), new LoadTransformer());
        } else {
            try {
				log.debug(this.getClass().getName() + ": Load from NE");
                AttRef r = (AttRef) getManagementServer().getAttribute(getManagementIFMOID(), "Transparency");
                AxxMBTableMBean table = (AxxMBTableMBean) IMLookup.createProxy(r.getMoid());
				it = table.getRowIterator(transAtts);
				
	            it = new AxxIteratorWrapper(it, new LoadTransformer() {
	        		public Object transform(Object o) {
	        			AttributeList atts = (AttributeList) super.transform(o);
	        			cache.put(atts.getValue("Id"), atts);
	        			AxxEnum usage = (AxxEnum) atts.getValue("Usage");
	        			// Rows with Usage 4 record both of their endpoints as members and save
	        			// their Usage in original.
	        			if (4 == usage.value()) {
	        				if (log.isDebugEnabled())
	        					log.debug("Previously cross-connected entry:\n" + atts.toColumnString());
	        				// we don't really have to know A and B stuff, just this:
							AxxMOIDEnum dcc_b = (AxxMOIDEnum) atts.getValue("Dcc_b");
							transparencyMembers.add(dcc_b.value());
							MOID dcc_a = (MOID) atts.getValue("Dcc_a");
							transparencyMembers.add(AXXMETRO.getDccKlm(dcc_a));
	        				original.put(atts.getValue("Id"), usage.clone());
	        			}
	        			return atts;
	        		}
	        	});
            } catch (Exception ex) {
                throw new RuntimeException("Could not load MBean table " + tableMoid, ex);
            }
        }
		return it;
    }

	/**
	 * Has three cases: a row with its own pending edit takes that edit's Dcc_b, with Usage
	 * switched between 1 and 4 to match it. A row that is the b of another row's pending edit has
	 * its Dcc_b pointed back at that row. Any other row gets back the Usage saved in original, if
	 * there is one.
	 */
	private class LoadTransformer implements Transformer {
		public Object transform(Object o) {
			AttributeList atts = null;
			if (o instanceof MoAttributeList) {
				atts = ((MoAttributeList) o).getAttributeList();
			} else {
				atts = (AttributeList) ((AttributeList) o).clone();
			}
			MOID id = (MOID) atts.getValue("Id");
        	if (log.isDebugEnabled()) log.debug("Transform: " + id);
        	if (null != editMap.get(id)) {
        		if (log.isDebugEnabled()) log.debug("editMap contains: " + id);
        		// TODO: set attributes here globally, the AX*TableBeans are
        		// not needed if the iterator is capable of 'editMap contains map key'
        		AttributeList localAtts = (AttributeList) editMap.get(id);
        		AxxMOIDEnum dccB = (AxxMOIDEnum) localAtts.getValue("Dcc_b");
        		atts.set("Dcc_b", dccB);
        		AxxEnum usage = (AxxEnum) atts.getValue("Usage");
        		// Changes go to the clone placed into atts, not to the object read from the row.
        		usage = (AxxEnum) usage.clone();
        		atts.set("Usage", usage);
        		if (!"0.0.0".equals(dccB.value())) {
        			if (1 == usage.value())
        				usage.setValue(4);
        		} else if ("0.0.0".equals(dccB.value())) {
        			if (4 == usage.value())
        				usage.setValue(1);
        		}
        	} else {
				String oid = id.getObjectId().getId();
				String _oid = oid.substring(oid.indexOf(':') + 1);
	            if (log.isDebugEnabled()) log.debug("Looking for 'B' usage of " + _oid);
	            // The match is on the part of the object id after ':', the same form that setValue
	            // stores as Dcc_b values.
	            AttributeList hit = findAttributesForB(editMap, _oid);
	            if (null != hit) {
	            	//ok, we'll let 'id' be 'b' of 'moid'
	            	MOID otherA = (MOID) hit.getValue("Id");
		            if (log.isDebugEnabled()) log.debug("Found editMap entry: " + otherA);
		            String __oid = otherA.getObjectId().getId();
					__oid = __oid.substring(__oid.indexOf(':') + 1);
	            	AxxMOIDEnum en = new AxxMOIDEnum("DCC_B");
	            	AxxMOIDEnumConstraint c = new AxxMOIDEnumConstraint("DCC_B");
	            	// Builds a constraint with a single choice, the editing row, using that row's
	            	// id part and resource id.
	            	MOID tmp = new MOID("no.dravivio.im.AXXMETRO.sdh.DCC", "40:" + __oid, otherA.getResourceId());
	            	c.addValue(__oid, tmp, __oid);
					en.setDynamicConstraint(c);
					en.selectLabel(tmp);

					atts.set("Dcc_b", en);
	
	        		AxxEnum usage = (AxxEnum) atts.getValue("Usage");
	        		usage = (AxxEnum) usage.clone();
	        		atts.set("Usage", usage);
	        		// Membership decides the Usage shown: 4, with the previous value saved in
	        		// original, or else 1.
	        		if (isUsedInTransparency(id)) {
		                if (log.isDebugEnabled()) log.debug("Putting id usage in original map: " + id + " - usage set to 4");
	        			original.put(id, usage.clone());
	        			usage.setValue(4);
	        		} else {
		                if (log.isDebugEnabled()) log.debug("Setting usage to 1 for " + id);
	        			usage.setValue(1);
	        		}
	            } else {
	            	AxxEnum originalUsage = (AxxEnum) original.get(id);
            		if (null != originalUsage) {
	                    if (log.isDebugEnabled()) log.debug("Setting usage to " + originalUsage.getLabel() + " for " + id + ", from usage map");
		        		atts.set("Usage", originalUsage);
            		}
	            }
        	}
			return atts;
		}
	}
}
